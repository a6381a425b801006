/*
 * Serves a table of recent contacts from the singleton contacts database. onCreate opens one
 * writable handle into a field that insert and query share. Insert adds a row and trims the table
 * to its newest ten within one transaction, query runs a plain table query, and the other
 * operations return fixed values.
 */
package com.ixlavio.android.ui.v4.dataset;

import static com.ixlavio.android.ui.v4.dataset.ContactsContract2.AUTHORITY;
import static com.ixlavio.android.ui.v4.dataset.ContactsContract2.Recents.TABLE_NAME;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

public class OncamContactsProvider extends OncamContentProvider {

	//
	// The URI Matcher codes we use for queries
	//

	private static final int ALL_RECENTS_CODE = 100;
	private static final int RECENTS_CODE = 101;

	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {

		// recents
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAME, RECENTS_CODE);

	}

	//
	// local private variable
	//

	private SQLiteDatabase database = null;

	//
	// delete
	//

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	//
	// getType
	//

	@Override
	public String getType(Uri uri) {
		return null;
	}

	//
	// insert
	//

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri rc = null;

		switch (URI_MATCHER.match(uri)) {
		case RECENTS_CODE:
			rc = insertRecent(uri, values);
			break;
		default:
			rc = null;
		}

		return rc;
	}

	private Uri insertRecent(Uri uri, ContentValues values) {

		Uri recentUri = null;

		try {

			database.beginTransaction();

			// Inserting before the trim lets the new row be ranked too. The trim's LIMIT 10, -1
			// skips the ten newest timestamps and selects all the rest, so 12 rows leave 10. A new
			// row that ranks below the newest ten is deleted at once, yet its URI is still
			// returned.
			long id = database.insert(TABLE_NAME, null, values);
			// Returning here skips setTransactionSuccessful, so endTransaction in the finally
			// block rolls the transaction back.
			if (id == -1) {
				return null;
			}
			// keep only the newest entries
			database.execSQL("DELETE FROM "
					+ TABLE_NAME
					+ " WHERE "
					+ ContactsContract2.Recents.ID_COLUMN
					+ " IN (SELECT "
					+ ContactsContract2.Recents.ID_COLUMN
					+ " FROM "
					+ TABLE_NAME
					+ " ORDER BY "
					+ ContactsContract2.Recents.TIMESTAMP
					+ " DESC LIMIT "
					+ ContactsContract2.Recents.MAX_RECENTS + ", -1)");

			database.setTransactionSuccessful();

			recentUri = Uri.withAppendedPath(uri, "" + id);

		} finally {
			database.endTransaction();
		}

		return recentUri;

	}

	//
	// query
	//

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor result = null;

		switch (URI_MATCHER.match(uri)) {

		case RECENTS_CODE: {

			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
			sqb.setTables(TABLE_NAME);

			// Treat a blank sort order as none
			String so = sortOrder;
			// A blank sort order becomes null so that no ORDER BY is added; for example, two
			// spaces behave like no sort order at all.
			if (sortOrder != null && sortOrder.trim().length() == 0) {
				so = null;
			}

			result = sqb.query(database, projection, selection, selectionArgs,
					null, null, so);

			break;
		}

		default:

			throw new IllegalArgumentException("unsupported uri: " + uri);
		}

		return result;
	}

	//
	// update
	//

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	//
	// getHelper
	//

	protected SQLiteOpenHelper getHelper() {
		return ContactsDatabaseHelper.getInstance(getContext());
	}

	//
	// onCreate
	//

	@Override
	public boolean onCreate() {

		try {
			// The handle is opened once here and reused by insert and query for the provider's
			// lifetime; if the first attempt throws, one retry follows before a SQLiteException is
			// raised.
			database = getHelper().getWritableDatabase();

			if (!database.isOpen()) {
				database = getHelper().getWritableDatabase();
			}

		} catch (Exception e) {

			// try again
			try {
				database = getHelper().getWritableDatabase();

			} catch (Exception e1) {

				String err = "Error while getting database.";
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					err += " MANUFACTURER : " + Build.MANUFACTURER;

				throw new SQLiteException(err, e1);
			}
		}

		return database != null;
	}
}
