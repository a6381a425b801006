/*
 * Defines the schema of one chat messages table and hands it to the platform's SQLite open helper,
 * which calls onCreate the first time the database file is opened and onUpgrade when the stored
 * version is lower than DATABASE_VERSION.
 */
package com.ixlavio.android.ui.v4.dataset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlavio.android.util.Log;

public class ChatDatabaseHelper extends SQLiteOpenHelper {

	public static final String MESSAGES_TABLE = "ONCAMMESSAGES";
	public static final String ID_COLUMN = "_id";
	public static final String USER_ID_COLUMN = "_user_id";
	public static final String FROM_COLUMN = "_from";
	public static final String TO_COLUMN = "_to";
	public static final String BODY_COLUMN = "_body";
	public static final String TIMESTAMP_COLUMN = "_timestamp";
	public static final String IS_READ_COLUMN = "_isread";

	private static final String DATABASE_NAME = "oncamchat.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Every column other than the autoincrement key is text and not null, so an insert that lacks
	 * any of the six values is rejected.
	 */
	private static final String CREATE_TABLE_SQL =
			"create table " + MESSAGES_TABLE + "(" + ID_COLUMN + " integer primary key autoincrement, "
					+ USER_ID_COLUMN + " text not null,"
					+ FROM_COLUMN + " text not null,"
					+ TO_COLUMN + " text not null,"
					+ BODY_COLUMN + " text not null,"
					+ TIMESTAMP_COLUMN + " text not null,"
					+ IS_READ_COLUMN + " text not null"
					+ ");";

	public ChatDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.DEBUG(ChatDatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Dropping the table before calling onCreate lets the same create statement rebuild it, at
		// the cost of every stored message.
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE);
		onCreate(db);
	}
}
