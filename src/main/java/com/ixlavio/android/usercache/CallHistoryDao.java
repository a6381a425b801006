/*
 * Maps CallHistoryDto objects to rows of the CALL_HISTORY table through greenDAO's AbstractDao,
 * keyed by the call id string. The Properties ordinals, the column order in createTable, the
 * cursor offsets in both readEntity methods and the bind indices in bindValues all follow one
 * column order, with each bind index being the ordinal plus one, so a column change must be made
 * in all of them together. Reads turn SQL NULL into an empty string or 0, so loaded entities carry
 * no nulls. The base class calls the protected hooks while it loads and stores entities.
 */
package com.ixlavio.android.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CALL_HISTORY.
 */
public class CallHistoryDao extends AbstractDao<CallHistoryDto, String> {

    /**
     * The SQL in createTable and dropTable writes the table name out literally rather than using
     * this constant, so a rename has to touch both places.
     */
    public static final String TABLENAME = "CALL_HISTORY";

    private DaoSession daoSession;


    /**
     * Properties of entity CallHistoryDto.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true argument marks ordinal 0 as the primary key. Each ordinal is the column's
         * position relative to the offset that readEntity is given.
         */
        public final static Property Callid_H = new Property(0, String.class, "callHistoryCallid", true, "CALL_HISTORY_CALL_ID");
        public final static Property User_H = new Property(1, String.class, "callHistoryUser", false, "CALL_HISTORY_USER");
        public final static Property Firstname_H = new Property(2, String.class, "callHistoryFirstname", false, "CALL_HISTORY_FIRST_NAME");
        public final static Property Lastname_H = new Property(3, String.class, "callHistoryLastname", false, "CALL_HISTORY_LAST_NAME");
        public final static Property Username_H = new Property(4, String.class, "callHistoryUsername", false, "CALL_HISTORY_USER_NAME");
        public final static Property Url_H = new Property(5, String.class, "callHistoryUrl", false, "CALL_HISTORY_URL");
        public final static Property Calltype_H = new Property(6, String.class, "callHistoryCalltype", false, "CALL_HISTORY_CALL_TYPE");
        public final static Property Callstatus_H = new Property(7, String.class, "callHistoryCallstatus", false, "CALL_HISTORY_CALL_STATUS");
        public final static Property Groupname_H = new Property(8, String.class, "callHistoryGroupname", false, "CALL_HISTORY_GROUP_NAME");
        public final static Property Memberslist_H = new Property(9, String.class, "callHistoryMemberslist", false, "CALL_HISTORY_MEMBERS_LIST");
        /**
         * Long properties match the INTEGER columns, so readEntity reads them with getLong and
         * bindValues writes them with bindLong.
         */
        public final static Property Timestamp_H = new Property(10, Long.class, "callHistoryTimestamp", false, "CALL_HISTORY_TIMESTAMP");
        public final static Property ContactOwner_H = new Property(11, String.class, "callHistoryOwner", false, "CALL_HISTORY_OWNER");
        public final static Property IsLive_H = new Property(12, Long.class, "callHistoryIsLive", false, "CALL_HISTORY_IS_LIVE");
    };


    /**
     * Builds the DAO without a session, so the daoSession field stays null.
     */
    public CallHistoryDao(DaoConfig config) {
        super(config);
    }
    
    public CallHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept in this class's own field as well as being passed to the base class.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS 'CALL_HISTORY'
        // (...)", so running it against a database that already has the table does nothing instead
        // of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The table-level PRIMARY KEY makes the call id unique, so a plain insert of a second row
        // with an existing call id fails on the constraint. The column names here must match the
        // column names given in Properties.
        db.execSQL("CREATE TABLE " + constraint + "'CALL_HISTORY' (" + //
                "'CALL_HISTORY_CALL_ID' TEXT," + // 0: callHistoryCallid
                "'CALL_HISTORY_USER' TEXT," + // 1: callHistoryUser
                "'CALL_HISTORY_FIRST_NAME' TEXT," + // 2: callHistoryFirstname
                "'CALL_HISTORY_LAST_NAME' TEXT," + // 3: callHistoryLastname
                "'CALL_HISTORY_USER_NAME' TEXT," + // 4: callHistoryUsername
                "'CALL_HISTORY_URL' TEXT," + // 5: callHistoryUrl
                "'CALL_HISTORY_CALL_TYPE' TEXT," + // 6: callHistoryCalltype
                "'CALL_HISTORY_CALL_STATUS' TEXT," + // 7: callHistoryCallstatus
                "'CALL_HISTORY_GROUP_NAME' TEXT," + // 8: callHistoryGroupname
                "'CALL_HISTORY_MEMBERS_LIST' TEXT," + // 9: callHistoryMemberslist
                "'CALL_HISTORY_TIMESTAMP' INTEGER," + // 10: callHistoryTimestamp
                "'CALL_HISTORY_OWNER' TEXT," + // 11: callHistoryOwner
                "'CALL_HISTORY_IS_LIVE' INTEGER," +// 12: callHistoryIsLive
                " PRIMARY KEY (CALL_HISTORY_CALL_ID));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CALL_HISTORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(CallHistoryDto entity) {
        // Adds nothing to the base class behaviour.
        super.attachEntity(entity);
    }

    /** @inheritdoc */
    @Override
    protected CallHistoryDto readEntity(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor row, so column i is read at
        // offset + i; with offset 0 the timestamp is column 10. NULL strings become "" and NULL
        // numbers become 0.
        CallHistoryDto entity = new CallHistoryDto( //
            cursor.isNull(offset + 0) ? "" : cursor.getString(offset + 0), // callHistoryCallid
            cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // callHistoryUser
            cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // callHistoryFirstname
            cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // callHistoryLastname
            cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4), // callHistoryUsername
            cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5), // callHistoryUrl
            cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6), // callHistoryCalltype
            cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7), // callHistoryCallstatus
            cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8), // callHistoryGroupname
            cursor.isNull(offset + 9) ? "" : cursor.getString(offset + 9), // callHistoryMemberslist
            cursor.isNull(offset + 10) ? 0 : cursor.getLong(offset + 10), // callHistoryTimestamp
            cursor.isNull(offset + 11) ? "" : cursor.getString(offset + 11), // callHistoryOwner
            cursor.isNull(offset + 12) ? 0 : cursor.getLong(offset + 12) // callHistoryIsLive
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    protected String readKey(Cursor cursor, int offset) {
        // Reads only column 0, the call id, and gives "" when it is NULL, which is the same value
        // readEntity stores in the entity.
        return cursor.isNull(offset + 0) ? "" : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, CallHistoryDto entity, int offset) {
        // Refills an existing entity in place with the same mapping as the constructor-based
        // readEntity, so the two methods must change together.
        entity.setCallHistoryCallid(cursor.isNull(offset + 0) ? "" : cursor.getString(offset + 0));
        entity.setCallHistoryUser(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
        entity.setCallHistoryFirstname(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setCallHistoryLastname(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setCallHistoryUsername(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
        entity.setCallHistoryUrl(cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5));
        entity.setCallHistoryCalltype(cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6));
        entity.setCallHistoryCallstatus(cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7));
        entity.setCallHistoryGroupname(cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8));
        entity.setCallHistoryMemberslist(cursor.isNull(offset + 9) ? "" : cursor.getString(offset + 9));
        // A NULL timestamp is read as 0, so a stored 0 and a missing time look the same.
        entity.setCallHistoryTimestamp(cursor.isNull(offset + 10) ? 0 : cursor.getLong(offset + 10));
        entity.setCallHistoryOwner(cursor.isNull(offset + 11) ? "" : cursor.getString(offset + 11));
        entity.setCallHistoryIsLive(cursor.isNull(offset + 12) ? 0 : cursor.getLong(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CallHistoryDto entity) {
        // The statement is reused across entities, so its old parameter values are cleared before
        // the new ones are bound.
        stmt.clearBindings();
 
        // Index 1 is the first parameter and takes the call id. Each index is the Property ordinal
        // plus one, so index 11 takes the timestamp at ordinal 10.
        stmt.bindString(1, entity.getCallHistoryCallid());
        stmt.bindString(2, entity.getCallHistoryUser());
        stmt.bindString(3, entity.getCallHistoryFirstname());
        stmt.bindString(4, entity.getCallHistoryLastname());
        stmt.bindString(5, entity.getCallHistoryUsername());
        stmt.bindString(6, entity.getCallHistoryUrl());
        stmt.bindString(7, entity.getCallHistoryCalltype());
        stmt.bindString(8, entity.getCallHistoryCallstatus());
        stmt.bindString(9, entity.getCallHistoryGroupname());
        stmt.bindString(10, entity.getCallHistoryMemberslist());
        // Numbers are bound with bindLong to match the INTEGER columns.
        stmt.bindLong(11, entity.getCallHistoryTimestamp());
        stmt.bindString(12, entity.getCallHistoryOwner());
        stmt.bindLong(13, entity.getCallHistoryIsLive());		
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(CallHistoryDto entity, long rowId) {
        // Keeps the call id that came with the entity, which is the key the row was stored under
    	if(entity.getCallHistoryCallid() == null)
    		entity.setCallHistoryCallid(rowId+"");
        // For example, an entity inserted with an empty id keeps the key "" that its row was stored
        // under.
        return entity.getCallHistoryCallid();
    }
    
    @Override
   protected String getKey(CallHistoryDto entity) {
       // A null entity gives "" rather than null; any other entity gives its call id as it stands.
       return entity == null ? "" : entity.getCallHistoryCallid();
    }  
    

    @Override
   protected boolean isEntityUpdateable() {
      // Tells the base class that entities of this DAO may be updated in place.
      return true;
   }
    
   
}
