/*
 * Maps ChatHistory objects to rows of the CHAT_HISTORY SQLite table for greenDAO. Static methods
 * create and drop the table, and bindValues writes an entity's fields into a reused insert or
 * update statement. The readEntity and readKey methods rebuild entities from a cursor row,
 * starting at a given column offset. The column order in Properties, the CREATE TABLE statement,
 * the bind indexes (ordinal plus one) and the cursor offsets must stay in step for the columns
 * they cover. After an insert the SQLite row id becomes the entity's id, and a cached per-thread
 * query lists one owner's entries ordered by timestamp.
 */
package com.ixlavio.android.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table CHAT_HISTORY.
*/
public class ChatHistoryDao extends AbstractDao<ChatHistory, Long> {

    public static final String TABLENAME = "CHAT_HISTORY";

    /**
     * Properties of entity ChatHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag), kept in SQLite's _id column. The ordinals
         * equal the column positions written in createTable, from _id at 0 to HISTORY_ID at 9.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChatType = new Property(1, String.class, "chatType", false, "CHAT_TYPE");
        public final static Property ChatMessage = new Property(2, String.class, "chatMessage", false, "CHAT_MESSAGE");
        public final static Property ChatLength = new Property(3, String.class, "chatLength", false, "CHAT_LENGTH");
        public final static Property ChatTimeStamp = new Property(4, String.class, "chatTimeStamp", false, "CHAT_TIME_STAMP");
        public final static Property ChatDoubleCheck = new Property(5, String.class, "chatDoubleCheck", false, "CHAT_DOUBLE_CHECK");
        public final static Property ChatActor = new Property(6, String.class, "chatActor", false, "CHAT_ACTOR");
        public final static Property ChatActionOwner = new Property(7, String.class, "chatActionOwner", false, "CHAT_ACTION_OWNER");
        public final static Property ChatHistoryOwner = new Property(8, String.class, "chatHistoryOwner", false, "CHAT_HISTORY_OWNER");
        public final static Property HistoryId = new Property(9, Long.class, "historyId", false, "HISTORY_ID");
    };

    /**
     * Built by the first call of _queryUserContact_Histories and reused by every later call;
     * creation is guarded by the lock on this DAO.
     */
    private Query<ChatHistory> userContact_HistoriesQuery;

    public ChatHistoryDao(DaoConfig config) {
        super(config);
    }
    
    public ChatHistoryDao(DaoConfig config, DaoSession daoSession) {
        // Passing the session ties this DAO to the identity scope held in the session's cloned
        // config.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of making execSQL
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id declared INTEGER PRIMARY KEY is an alias of SQLite's rowid, so an insert with a null
        // id lets SQLite pick one, which updateKeyAfterInsert then copies back.
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CHAT_TYPE' TEXT," + // 1: chatType
                "'CHAT_MESSAGE' TEXT," + // 2: chatMessage
                "'CHAT_LENGTH' TEXT," + // 3: chatLength
                "'CHAT_TIME_STAMP' TEXT," + // 4: chatTimeStamp
                "'CHAT_DOUBLE_CHECK' TEXT," + // 5: chatDoubleCheck
                "'CHAT_ACTOR' TEXT," + // 6: chatActor
                "'CHAT_ACTION_OWNER' TEXT," + // 7: chatActionOwner
                "'CHAT_HISTORY_OWNER' TEXT," + // 8: chatHistoryOwner
                "'HISTORY_ID' INTEGER);"); // 9: historyId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there is a no-op rather than an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_HISTORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ChatHistory entity) {
        // The statement is reused across entities, so old bindings are cleared first; a null field
        // then stays unbound and is stored as NULL, instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite parameters are 1-based, so the bind index is the property ordinal plus one; a
            // null id leaves _id unbound so SQLite assigns the row id.
            stmt.bindLong(1, id);
        }
 
        String chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindString(2, chatType);
        }
 
        String chatMessage = entity.getChatMessage();
        if (chatMessage != null) {
            stmt.bindString(3, chatMessage);
        }
 
        String chatLength = entity.getChatLength();
        if (chatLength != null) {
            stmt.bindString(4, chatLength);
        }
 
        String chatTimeStamp = entity.getChatTimeStamp();
        if (chatTimeStamp != null) {
            stmt.bindString(5, chatTimeStamp);
        }
 
        String chatDoubleCheck = entity.getChatDoubleCheck();
        if (chatDoubleCheck != null) {
            stmt.bindString(6, chatDoubleCheck);
        }
 
        String chatActor = entity.getChatActor();
        if (chatActor != null) {
            stmt.bindString(7, chatActor);
        }
 
        String chatActionOwner = entity.getChatActionOwner();
        if (chatActionOwner != null) {
            stmt.bindString(8, chatActionOwner);
        }
 
        String chatHistoryOwner = entity.getChatHistoryOwner();
        if (chatHistoryOwner != null) {
            stmt.bindString(9, chatHistoryOwner);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column; a NULL _id yields null rather than the 0 that getLong would
        // give.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatHistory readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal and null-checked first, so SQL NULL
        // becomes Java null instead of 0 or an empty value.
        ChatHistory entity = new ChatHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chatType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // chatMessage
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // chatLength
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // chatTimeStamp
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // chatDoubleCheck
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // chatActor
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // chatActionOwner
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // chatHistoryOwner
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatHistory entity, int offset) {
        // Refreshes an existing instance in place, using the same offset layout and NULL handling
        // as the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChatType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setChatMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChatLength(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setChatTimeStamp(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setChatDoubleCheck(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setChatActor(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setChatActionOwner(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setChatHistoryOwner(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ChatHistory entity, long rowId) {
        // Runs after an insert: the row id SQLite assigned becomes the entity's id, e.g. an entity
        // inserted with a null id and given rowid 42 now has id 42, equal to its _id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatHistory entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this table through statements
        // filled by bindValues.
        return true;
    }
    
    /** Lists the chat entries with the given history owner, oldest first. */
    public List<ChatHistory> _queryUserContact_Histories(Long chatHistoryOwner) {
        // Locking on the DAO lets only one thread build the shared query; the null check inside
        // the lock keeps it from being built twice.
        synchronized (this) {
            if (userContact_HistoriesQuery == null) {
                QueryBuilder<ChatHistory> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real owner value is set on each call
                // before listing.
                queryBuilder.where(Properties.ChatHistoryOwner.eq(null));
                // CHAT_TIME_STAMP is TEXT, so ordering compares strings, e.g. "100" sorts before
                // "99" unless the stored values have equal width.
                queryBuilder.orderRaw("CHAT_TIME_STAMP ASC");
                userContact_HistoriesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query owned by the calling thread, so setting the parameter
        // here does not clash with other threads using the cached query.
        Query<ChatHistory> query = userContact_HistoriesQuery.forCurrentThread();
        // The argument is matched against CHAT_HISTORY_OWNER, the column bindValues writes.
        query.setParameter(0, chatHistoryOwner);
        // Loads all matching rows at once; an owner with no entries gives an empty list.
        return query.list();
    }

}
