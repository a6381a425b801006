/*
 * Persists DownloadDto objects in the ONCAM_DOWNLOAD table through greenDAO, keyed by a text
 * download id. Static methods create and drop the table, and bindValues writes all eleven fields
 * into a statement. readEntity and readKey rebuild objects from a cursor row, and
 * updateKeyAfterInsert supplies a key after inserts. Reading maps SQL NULL to an empty string or 0
 * instead of null, while writing requires every string field to be non-null.
 */
package com.ixlavio.android.usercache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DownloadDao extends AbstractDao<DownloadDto, String> {

	public static final String TABLENAME = "ONCAM_DOWNLOAD";

	public static class Properties {
		/**
		 * Ordinals 0 to 10 follow the column order in createTable; they give the cursor offsets in
		 * readEntity and, plus one, the bind indexes in bindValues.
		 */
		public final static Property Download_Id = new Property(0, String.class, "downloadId", true, "ONCAM_DOWNLOAD_ID");
		public final static Property Remote_Url = new Property(1, String.class, "remoteUrl", false, "ONCAM_DOWNLOAD_REMOTE_URL");
		public final static Property Local_Path = new Property(2, String.class, "localPath", false, "ONCAM_DOWNLOAD_LOCAL_PATH");
		public final static Property Offset = new Property(3, Long.class, "offset", false, "ONCAM_DOWNLOAD_OFFSET");
		public final static Property Download_Status = new Property(4, String.class, "downloadStatus", false, "ONCAM_DOWNLOAD_STATUS");
		public final static Property noOfAttempt = new Property(5, Long.class, "noOfAttempt", false,"ONCAM_DOWNLOAD_NO_OF_ATTEMPT");
		public final static Property totalLength = new Property(6, Long.class, "totalLength", false,"ONCAM_DOWNLOAD_TOTAL_LENGTH");
		/**
		 * Stored as an INTEGER; the constructing readEntity turns a nonzero value into true, while
		 * the in-place readEntity passes the stored number.
		 */
		public final static Property cancelable = new Property(7, Long.class, "cancelable", false,"ONCAM_DOWNLOAD_CANCELABLE");
		public final static Property Type = new Property(8, String.class, "type", false, "ONCAM_DOWNLOAD_TYPE");
		public final static Property Owner = new Property(9, String.class, "owner", false, "ONCAM_DOWNLOAD_OWNER");
		public final static Property Timestamp = new Property(10, Long.class, "timestamp", false, "ONCAM_DOWNLOAD_TIMESTAMP");
	};

	/**
	 * Set only by the session constructor; it stays null when the single-argument constructor is
	 * used.
	 */
	private DaoSession daoSession;

	public DownloadDao(DaoConfig config) {
		super(config);
	}

	public DownloadDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
		this.daoSession = daoSession;
	}

	public static void createTable(SQLiteDatabase db,boolean ifNotExists) {
		// With ifNotExists true, an existing table is left alone instead of making execSQL fail.
		String constraint = ifNotExists ? "IF NOT EXISTS ": "";
		// ONCAM_DOWNLOAD_ID is a TEXT primary key, so unlike an INTEGER key it is not the rowid;
		// the rowid SQLite assigns on insert is a separate number.
		db.execSQL("CREATE TABLE " + constraint + "'ONCAM_DOWNLOAD' (" + //
				"'ONCAM_DOWNLOAD_ID' TEXT PRIMARY KEY," + // 0: downloadId
				"'ONCAM_DOWNLOAD_REMOTE_URL' TEXT," + // 1: remoteUrl
				"'ONCAM_DOWNLOAD_LOCAL_PATH' TEXT," + // 2: localPath
				"'ONCAM_DOWNLOAD_OFFSET' INTEGER," + // 3: offset
				"'ONCAM_DOWNLOAD_STATUS' TEXT," + // 4: download Status
				"'ONCAM_DOWNLOAD_NO_OF_ATTEMPT' INTEGER," + // 5: noofAttempt
				"'ONCAM_DOWNLOAD_TOTAL_LENGTH' INTEGER," + // 6: totalLength
				"'ONCAM_DOWNLOAD_CANCELABLE' INTEGER," + // 7: cancelable
				"'ONCAM_DOWNLOAD_TYPE' TEXT," + // 8: type
				"'ONCAM_DOWNLOAD_OWNER' TEXT," + // 9: owner
				"'ONCAM_DOWNLOAD_TIMESTAMP' INTEGER);"); // 10: timestamp
	}
	
	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists){
		// With ifExists true, dropping a missing table is a no-op instead of an error.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS ": "") + "'ONCAM_DOWNLOAD'";
		db.execSQL(sql);
	}
	
	 @Override
	 protected void attachEntity(DownloadDto entity){
		// Adds nothing to the base class behaviour.
		super.attachEntity(entity);
	 }
	 
	@Override
	protected DownloadDto readEntity(Cursor cursor, int offset) {
		// Columns are read at offset plus ordinal. NULL text becomes "" and NULL numbers become 0,
		// e.g. a row with NULL ONCAM_DOWNLOAD_OFFSET loads with offset 0. Column 7 yields true
		// only when it is present and nonzero.
		DownloadDto entity = new DownloadDto(cursor.isNull(offset +0) ? "" : cursor.getString(offset + 0), cursor.isNull(offset +1) ? "" : cursor.getString(offset + 1),
				cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), cursor.isNull(offset + 3) ? 0: cursor.getLong(offset + 3),
				cursor.isNull(offset +4) ? "" : cursor.getString(offset + 4), cursor.isNull(offset +5) ? 0: cursor.getLong(offset + 5),
				cursor.isNull(offset +6) ? 0 : cursor.getLong(offset + 6), (!cursor.isNull(offset + 7)  && cursor.getLong(offset + 7) != 0),
				cursor.isNull(offset +8) ? "" : cursor.getString(offset + 8), cursor.isNull(offset +9) ? "" : cursor.getString(offset + 9),
				cursor.isNull(offset +10) ? 0 : cursor.getLong(offset + 10));
		return entity;
	}

	@Override
	protected String readKey(Cursor cursor, int offset) {
		// A NULL key column gives the empty string rather than null.
		return cursor.isNull(offset + 0) ? "" : cursor.getString(offset + 0);    
	}
	
	@Override
	protected void readEntity(Cursor cursor, DownloadDto entity, int offset) {
		// Refreshes an existing object with the same NULL-to-default rules as the constructing
		// readEntity, but column 7 is passed as the stored long rather than a boolean.
		entity.setAll(cursor.isNull(offset + 0) ? "":cursor.getString(offset + 0), cursor.isNull(offset +1) ? "": cursor.getString(offset + 1),
				cursor.isNull(offset + 2) ? "":cursor.getString(offset + 2), cursor.isNull(offset + 3) ? 0 : cursor.getLong(offset + 3),
				cursor.isNull(offset + 4) ? "" :cursor.getString(offset + 4), cursor.isNull(offset + 5) ? 0 : cursor.getLong(offset + 5),
				cursor.isNull(offset + 6) ? 0 : cursor.getLong(offset + 6), cursor.isNull(offset +7) ? 0 : cursor.getLong(offset + 7),
				cursor.isNull(offset + 8) ? "":cursor.getString(offset + 8), cursor.isNull(offset + 9) ? "":cursor.getString(offset + 9),
				cursor.isNull(offset + 10) ? 0 : cursor.getLong(offset + 10));
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, DownloadDto entity) {
		// greenDAO reuses the statement across entities, so earlier bindings are cleared first.
		stmt.clearBindings();

		// Every column is bound with no null check; SQLiteStatement.bindString throws
		// IllegalArgumentException on null, so the id and all other String fields must be set
		// before an insert or update.
		stmt.bindString(1, entity.getDownloadId());
		stmt.bindString(2, entity.getRemoteUrl());
		stmt.bindString(3, entity.getLocalPath());
		stmt.bindLong(4, entity.getOffset());
		stmt.bindString(5, entity.getDownloadStatus());
		stmt.bindLong(6, entity.getNoOfAttempt());
		stmt.bindLong(7, entity.getTotalLength());
		stmt.bindLong(8, entity.getCancelable());
		stmt.bindString(9, entity.getType());
		stmt.bindString(10, entity.getOwner());
		// The bind index is the ordinal plus one, e.g. timestamp, ordinal 10, goes to parameter
		// 11.
		stmt.bindLong(11, entity.getTimestamp());
	}

	 /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DownloadDto entity, long rowId) {
    	// A null id is replaced by the rowid as text, e.g. rowId 42 gives "42". A supplied id,
    	// even an empty one, is kept because the row is stored under it.
    	if (entity.getDownloadId() == null) {
			entity.setDownloadId("" + rowId);
        }
        // greenDAO uses the returned value as the entity's key after the insert.
        return entity.getDownloadId();
    }
    
	 @Override
    protected String getKey(DownloadDto entity) {
		// A null entity gives "" instead of null, the same value readKey returns for a NULL key
		// column.
		return entity != null ? entity.getDownloadId() : "";
	}

	 @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows, matched by download id.
        return true;
    }
}
