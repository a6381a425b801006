/*
 * Maps FriendsRoomJoinReq entities to the FRIEND_ROOM_JOIN_REQ SQLite table through greenDAO's
 * AbstractDao, keyed by a Long row id. The static createTable and dropTable calls manage the
 * schema, whose column order matches the ordinals in Properties. readKey, updateKeyAfterInsert and
 * getKey carry the id between the cursor, the entity and the insert result.
 */
package com.ixlavio.android.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;

/*
 * This Dao Class associates with the FriendsRoomJoinReq Entity Class
 */
public class FriendRoomJoinReqDao extends AbstractDao<FriendsRoomJoinReq, Long> {

    public static final String TABLENAME = "FRIEND_ROOM_JOIN_REQ";

    private Query<FriendsRoomJoinReq> userContact_HistoriesQuery;

    public FriendRoomJoinReqDao(DaoConfig config) {
        super(config);
    }

    public FriendRoomJoinReqDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the IF NOT EXISTS clause leaves an existing table alone, so
        // repeated schema setup does no harm. Without it, an existing table makes execSQL throw.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'FRIEND_ROOM_JOIN_REQ' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SUBJECT' TEXT," + // 1: subject
                "'AVATAR' TEXT," + // 2: avatar
                "'NAME' TEXT," + // 3: name
                "'ADMIN' TEXT," + // 4: admin
                "'REQ_TIMESTAMP' TEXT," + // 5: reqTimestamp
                "'STATUS' TEXT," + // 6: status
                "'IN_OR_OUT' TEXT," + // 7: inOrOut
                "'REQUESTER_ID' TEXT," + // 8: requesterId
                "'STATUS_TIMESTAMP' INTEGER);"); // 9: statusTimestamp
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FRIEND_ROOM_JOIN_REQ'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FriendsRoomJoinReq entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 holds the key, matching Id's ordinal 0. A NULL there yields a null key
        // rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FriendsRoomJoinReq readEntity(Cursor cursor, int offset) {
        FriendsRoomJoinReq entity = new FriendsRoomJoinReq();
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FriendsRoomJoinReq entity, int offset) {
    }

    @Override
    protected Long updateKeyAfterInsert(FriendsRoomJoinReq entity, long rowId) {
        // Writes the row id that SQLite assigned back into the entity, so the entity and its row
        // share one key from then on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FriendsRoomJoinReq entity) {
        // A null entity has no key, so the method returns null instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the DAO update existing rows of this entity instead of treating them
        // as insert-only.
        return true;
    }

    /**
     * Column metadata for queries. Each ordinal is the column's position in the CREATE TABLE
     * statement and the last argument is its column name; only Id is flagged as the primary key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Subject = new Property(1, String.class, "subject", false, "SUBJECT");
        public final static Property Avatar = new Property(2, String.class, "avatar", false, "AVATAR");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Admin = new Property(4, String.class, "admin", false, "ADMIN");
        public final static Property ReqTimestamp = new Property(5, Long.class, "reqTimestamp", false, "REQ_TIMESTAMP");
        public final static Property Status = new Property(6, String.class, "status", false, "STATUS");
        public final static Property InOrOut = new Property(7, String.class, "inOrOut", false, "IN_OR_OUT");
        public final static Property RequesterId = new Property(8, String.class, "requesterId", false, "REQUESTER_ID");
        public final static Property StatusTimestamp = new Property(9, Long.class, "statusTimestamp", false, "STATUS_TIMESTAMP");
    }
}
