/*
 * Ties together the five DAOs of this schema. Static helpers create or drop all their tables, and
 * the open-helper subclasses call these helpers when Android creates, upgrades or downgrades the
 * database. A DaoMaster instance registers each DAO class so that newSession can build DaoSession
 * objects from the collected configs. The classes registered here must be the same ones DaoSession
 * looks up, or its constructor finds no config.
 */
package com.ixlavio.android.usercache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the database version; raising it makes Android call onUpgrade
     * on existing databases, which in DropAllOpenHelper deletes all stored rows.
     */
    public static final int SCHEMA_VERSION = 1010;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        UserContactDao.createTable(db, ifNotExists);
        ChatHistoryDao.createTable(db, ifNotExists);
        CallHistoryDao.createTable(db, ifNotExists);
        DownloadDao.createTable(db, ifNotExists);
        VideoRecordingDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        UserContactDao.dropTable(db, ifExists);
        ChatHistoryDao.dropTable(db, ifExists);
        CallHistoryDao.dropTable(db, ifExists);
        DownloadDao.dropTable(db, ifExists);
        VideoRecordingDao.dropTable(db, ifExists);
    }
    
    public static abstract class CreateTablesOpenHelper extends SQLiteOpenHelper {

        public CreateTablesOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate runs only for a new database; a table already
            // present would make execSQL throw.
            createAllTables(db, false);
        }
    }
    
    /** Drops and recreates all tables on upgrade and downgrade. */
    public static class DropAllOpenHelper extends CreateTablesOpenHelper {
        public DropAllOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists true tolerates tables that the old schema lacked; onCreate then rebuilds
            // every table empty.
            dropAllTables(db, true);
            onCreate(db);
        }
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Downgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds that DAO's config from the open database; newSession hands
        // these configs to DaoSession.
        registerDaoClass(UserContactDao.class);
        registerDaoClass(ChatHistoryDao.class);
        registerDaoClass(CallHistoryDao.class);
        registerDaoClass(DownloadDao.class);
        registerDaoClass(VideoRecordingDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // The default Session identity scope makes loading the same key twice within one session
        // return the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
