/*
 * Base open helper that, each time a connection opens and after the platform's own open handling,
 * turns off SQLite's synchronous setting so writes go on without waiting for data to reach
 * storage.
 */
package com.ixlavio.android.ui.v4.dataset;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlavio.android.OncamApplication;

public abstract class DatabaseHelperBase extends SQLiteOpenHelper {

	public DatabaseHelperBase(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onOpen(SQLiteDatabase db) 
	{
		super.onOpen(db);

		try {
			// Disable the synchronous setting on the database
			db.execSQL("PRAGMA synchronous = OFF");
		} catch (SQLException se) {
			OncamApplication.exceptionTrap(se);
		}
	}
}
