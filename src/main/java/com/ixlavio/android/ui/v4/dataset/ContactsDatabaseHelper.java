package com.ixlavio.android.ui.v4.dataset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ContactsDatabaseHelper extends DatabaseHelperBase {

	//
	// define the database version and filename
	//

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "contacts_v4";

	private static ContactsDatabaseHelper instance = null;

	private ContactsDatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, DATABASE_VERSION);
	}

	/**
	 * Singleton access method
	 */
	public static ContactsDatabaseHelper getInstance(Context ctx) {

		synchronized (ContactsDatabaseHelper.class) {

			// The lock makes concurrent first calls build only one helper, and the context of the
			// first caller is the one kept.
			if (instance == null) {
				instance = new ContactsDatabaseHelper(ctx);
			}
		}

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
