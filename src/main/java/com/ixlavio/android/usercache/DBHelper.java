package com.ixlavio.android.usercache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database named "oncam" at version 1, holding the YoutubeVideo table.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static volatile DBHelper dbHelper;
	
	private static String databaseName = "oncam";
	private static int version = 1;
	
	private DBHelper(Context context) {
		super(context, databaseName, null, version);
	}
	
	/**
	 * Called when the database is created
	 */
	@Override public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created. IF NOT EXISTS keeps a repeated call
		// harmless.
		createTable(db, true);
	}
	
	/**
	 * Called when the database needs to be upgraded; does nothing
	 */
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Returns the shared database helper, creating it on first use
	 */
	public static DBHelper getDBHelper(Context context) {
		// The lock is taken only while no instance exists. The inner check stops a thread that
		// waited on the lock from creating a second one.
		if (dbHelper == null) {
			synchronized (DBHelper.class) {
				// Only the first caller's context is used; contexts passed later are ignored.
				if (dbHelper == null)
					dbHelper = new DBHelper(context);
			}
		}
		return dbHelper;
	}
	
	/**
	 * Creates the YoutubeVideo table, optionally only if it does not exist yet
	 */
	public static void createTable(SQLiteDatabase db, boolean exists) {
		// AUTOINCREMENT keeps OID values from being reused after deletes. An insert without
		// VIDEO_ID fails on its NOT NULL constraint.
		db.execSQL("CREATE TABLE " + (exists ? "IF NOT EXISTS " : "") + "'YoutubeVideo' ("
					+ "'OID' INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "'USER_ID' INTEGER, "
					+ "'TITLE' TEXT, "
					+ "'VIDEO_ID' TEXT NOT NULL, "
					+ "'THUMBNAIL_URL' TEXT, "
					+ "'CHANNEL_ID' TEXT, "
					+ "'TIMESTAMP' BIGINT, "
					+ "'COUNT' BIGINT )");
	}
}
