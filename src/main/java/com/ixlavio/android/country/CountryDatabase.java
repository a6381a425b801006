/*
 * Opens a prepackaged SQLite database through SQLiteAssetHelper as a process-wide singleton. The
 * first getInstance call also opens a readable database and creates a query builder, exposing both
 * through public static fields.
 */
package com.ixlavio.android.country;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class CountryDatabase extends SQLiteAssetHelper {

	private static final String DB_NAME = "iso";
	private static final int DB_VERSION = 4;

	public static SQLiteDatabase readableDb = null;
	public static SQLiteQueryBuilder queryBuilder = null;

	private static CountryDatabase instance = null;

	private CountryDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static final CountryDatabase getInstance(Context context) {
		synchronized (CountryDatabase.class) {
			if (instance == null) {
				instance = new CountryDatabase(context);
				// These static fields stay null until getInstance has run once. Context arguments
				// passed on later calls are ignored.
				readableDb = instance.getReadableDatabase();
				queryBuilder = new SQLiteQueryBuilder();
			}
		}
		return instance;
	}

}
