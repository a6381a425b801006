/*
 * Maps VideoRecordingDto objects to the VIDEO_RECORDING SQLite table for greenDAO, keyed by a text
 * ID. Column order is shared by four places that must stay aligned: the Properties ordinals, the
 * createTable column list, the cursor offsets in both readEntity methods, and the statement
 * indexes in bindValues, which are the ordinal plus one. Reads turn SQL NULL into an empty string
 * or zero. Writes turn null fields into empty strings, so only ID can be stored as NULL.
 */
package com.ixlavio.android.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class VideoRecordingDao extends AbstractDao<VideoRecordingDto, String> {

    public static final String TABLENAME = "VIDEO_RECORDING";
    private DaoSession daoSession;

    /**
     * String values stored in the TYPE column; each DTO factory picks one of them for its source
     * of recording.
     */
    public interface RecordingType {
        String TYPE_AUTO = "auto";
        String TYPE_MANUAL_GROUP_RECORDING = "manual_group_recording";
        String TYPE_MANUAL_PRIVATE_CALL_RECORDING = "manual_private_call_recording";
    }

    /**
     * Properties of entity VideoRecordingDto.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set; its ordinal must equal its cursor offset and be
         * one less than its bind index.
         */
        public final static Property id = new Property(0, String.class, "id", true, "ID");
        public final static Property timestamp = new Property(1, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property filesLocal = new Property(2, String.class, "filesLocal", false, "FILES_LOCAL");
        public final static Property filesRemote = new Property(3, String.class, "filesRemote", false, "FILES_REMOTE");
        public final static Property len = new Property(4, String.class, "len", false, "LEN");
        public final static Property mode = new Property(5, String.class, "mode", false, "MODE");
        public final static Property callid = new Property(6, String.class, "callid", false, "CALLID");
        public final static Property hostid = new Property(7, String.class, "hostid", false, "HOSTID");
        public final static Property type = new Property(8, String.class, "type", false, "TYPE");
        public final static Property status = new Property(9, String.class, "status", false, "STATUS");
        public final static Property owner = new Property(10, String.class, "owner", false, "OWNER");
    }

    public VideoRecordingDao(DaoConfig config) {
        super(config);
    }

    /**
     * Keeps the session as well; the single-argument constructor leaves it null.
     */
    public VideoRecordingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
        // on an existing schema does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'ID' TEXT PRIMARY KEY," + // 0: id
                "'TIMESTAMP' INTEGER," + // 1: timestamp
                "'FILES_LOCAL' TEXT," + // 2: filesLocal
                "'FILES_REMOTE' TEXT," + // 3: filesRemote
                "'LEN' TEXT," + // 4: len
                "'MODE' TEXT," + // 5: mode
                "'CALLID' TEXT," + // 6: callid
                "'HOSTID' TEXT," + // 7: hostid
                "'TYPE' TEXT," + // 8: type
                "'STATUS' TEXT," + // 9: status
                "'OWNER' TEXT);"); // 10: owner
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw an SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void attachEntity(VideoRecordingDto entity) {
        super.attachEntity(entity);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected VideoRecordingDto readEntity(Cursor cursor, int offset) {
        // Offset is the column where this entity starts in the cursor, so offset + 4 is LEN; NULL
        // text becomes "" and a NULL timestamp becomes 0, so fields read back are never null.
        VideoRecordingDto entity = new VideoRecordingDto( //
                cursor.isNull(offset + 0) ? "" : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? 0 : cursor.getLong(offset + 1), // timestamp
                cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // files_local
                cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // files_remote
                cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4), // len
                cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5), // mode
                cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6), // callid
                cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7), // hostid
                cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8), // type
                cursor.isNull(offset + 9) ? "" : cursor.getString(offset + 9), // status
                cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10) // owner
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String readKey(Cursor cursor, int offset) {
        // A NULL ID is returned as an empty string rather than null.
        return cursor.isNull(offset + 0) ? "" : cursor.getString(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void readEntity(Cursor cursor, VideoRecordingDto entity, int offset) {
        // Refreshes an existing object in place, using the same column-to-offset mapping and NULL
        // defaults as the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? "" : cursor.getString(offset + 0));
        entity.setTimestamp(cursor.isNull(offset + 1) ? 0 : cursor.getLong(offset + 1));
        entity.setFilesLocal(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setFilesRemote(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setLen(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
        entity.setMode(cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5));
        entity.setCallid(cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6));
        entity.setHostid(cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7));
        entity.setType(cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? "" : cursor.getString(offset + 9));
        entity.setOwner(cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(VideoRecordingDto entity, long rowId) {
        // Only an entity inserted with a null id gets a generated key: for rowId 17, the id
        // becomes "17".
        if (entity.getId() == null) {
            entity.setId(rowId + "");
            // A null id was stored as NULL; store the generated key too, so updates find the row.
            db.execSQL("UPDATE '" + TABLENAME + "' SET ID=? WHERE rowid=? AND ID IS NULL",
                    new Object[]{entity.getId(), rowId});
        }
        return entity.getId();
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String getKey(VideoRecordingDto entity) {
        // A null entity yields an empty key instead of throwing.
        return entity != null ? entity.getId() : "";
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, VideoRecordingDto entity) {
        // Clearing first matters because the ID slot is bound only for a non-null id; a slot left
        // unbound is NULL, which is why updateKeyAfterInsert later fills in the key.
        stmt.clearBindings();
        if (entity.getId() != null) {
            stmt.bindString(1, entity.getId());
        }
        // Unboxes the Long timestamp, so the DTO must have its timestamp set before it is written.
        stmt.bindLong(2, entity.getTimestamp());
        stmt.bindString(3, entity.getFilesLocal() == null ? "" : entity.getFilesLocal());
        stmt.bindString(4, entity.getFilesRemote() == null ? "" : entity.getFilesRemote());
        // A missing length is stored as "0", unlike the other text columns, which default to "".
        stmt.bindString(5, entity.getLen() == null ? "0" : entity.getLen());
        stmt.bindString(6, entity.getMode() == null ? "" : entity.getMode());
        stmt.bindString(7, entity.getCallid() == null ? "" : entity.getCallid());
        stmt.bindString(8, entity.getHostid() == null ? "" : entity.getHostid());
        stmt.bindString(9, entity.getType() == null ? "" : entity.getType());
        stmt.bindString(10, entity.getStatus() == null ? "" : entity.getStatus());
        stmt.bindString(11, entity.getOwner() == null ? "" : entity.getOwner());
    }


}
