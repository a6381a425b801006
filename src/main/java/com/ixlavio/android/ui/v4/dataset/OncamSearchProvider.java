/*
 * Answers search suggestion queries from in-memory cursors rather than a database. The URI matcher
 * maps each of five sections, in bare and one-segment form, to a code. Query switches on that
 * code, filling lookup rows from the session's cached hashtag autocomplete and returning empty
 * cursors shaped by section for the others. Write operations and getType return fixed values, and
 * onCreate has nothing to prepare.
 */
package com.ixlavio.android.ui.v4.dataset;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.HashtagData;

import java.util.List;

public class OncamSearchProvider extends OncamContentProvider {

	public static final String TAG = OncamSearchProvider.class.getSimpleName();

	public static final String AUTHORITY = "com.ixlavio.android.search";

	private static final int LOOKUP_CODE 			= 200;
	private static final int UPCOMING_CODE 			= 201;
	private static final int UPCOMING_PREFIX_CODE 	= 202;
	private static final int LIVE_CODE 				= 203;
	private static final int LIVE_PREFIX_CODE 		= 204;
	private static final int REPLAYS_CODE 			= 205;
	private static final int REPLAYS_PREFIX_CODE 	= 206;
	private static final int PEOPLE_CODE 			= 207;
	private static final int PEOPLE_PREFIX_CODE 	= 208;

	private static final int PATH_SEGMENTS 			= 3;
	
	public static final Uri LOOKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + Lookup.NAME);
	public static final Uri UPCOMING_URI = Uri.parse("content://" + AUTHORITY + "/" + Upcoming.NAME);
	public static final Uri LIVE_URI = Uri.parse("content://" + AUTHORITY + "/" + Live.NAME);
	public static final Uri REPLAYS_URI = Uri.parse("content://" + AUTHORITY + "/" + Replays.NAME);
	public static final Uri PEOPLE_URI = Uri.parse("content://" + AUTHORITY + "/" + People.NAME);

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, Lookup.NAME, LOOKUP_CODE);
		// Both lookup forms share one code, so any single trailing segment is accepted and
		// ignored; query reads the keyword from the selection arguments instead.
		URI_MATCHER.addURI(AUTHORITY, Lookup.NAME + "/*", LOOKUP_CODE);
		
		URI_MATCHER.addURI(AUTHORITY, Upcoming.NAME, UPCOMING_CODE);
		// Every other section gets a separate code for its one-segment form; a path with two extra
		// segments matches nothing, and query then throws.
		URI_MATCHER.addURI(AUTHORITY, Upcoming.NAME + "/*", UPCOMING_PREFIX_CODE);

		URI_MATCHER.addURI(AUTHORITY, Live.NAME, LIVE_CODE);
		URI_MATCHER.addURI(AUTHORITY, Live.NAME + "/*", LIVE_PREFIX_CODE);

		URI_MATCHER.addURI(AUTHORITY, Replays.NAME, REPLAYS_CODE);
		URI_MATCHER.addURI(AUTHORITY, Replays.NAME + "/*", REPLAYS_PREFIX_CODE);

		URI_MATCHER.addURI(AUTHORITY, People.NAME, PEOPLE_CODE);
		URI_MATCHER.addURI(AUTHORITY, People.NAME + "/*", PEOPLE_PREFIX_CODE);
		
	}

	/**
	 * 
	 * Constituent table columns
	 * 
	 */

	public static class Lookup {
		
		/**
		 * The name is the lowercased class name, here lookup, which forms both the URI path and
		 * the matcher patterns; the same pattern gives upcoming, live, replays and people below.
		 */
		@SuppressLint("DefaultLocale")
		public static final String NAME = Lookup.class.getSimpleName().toLowerCase();

		/**
		 * The column order must match the row arrays built in query: id, display text, intent
		 * action, intent data.
		 */
		public static final String[] SUGGEST_COLUMNS = {
			"_id",
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
		};

		public static final String[] ID_COLUMNS = {
			BaseColumns._ID
		};
		
	}

	public static class Upcoming {
		
		@SuppressLint("DefaultLocale")
		public static final String NAME = Upcoming.class.getSimpleName().toLowerCase();

		public static final String[] SUGGEST_COLUMNS = {
			"_id",
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
		};

		public static final String[] ID_COLUMNS = {
			BaseColumns._ID
		};
		
	}

	public static class Live {
		
		@SuppressLint("DefaultLocale")
		public static final String NAME = Live.class.getSimpleName().toLowerCase();

		public static final String[] SUGGEST_COLUMNS = {
			"_id",
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
		};

		public static final String[] ID_COLUMNS = {
			BaseColumns._ID
		};
		
	}

	public static class Replays {
		
		@SuppressLint("DefaultLocale")
		public static final String NAME = Replays.class.getSimpleName().toLowerCase();

		public static final String[] SUGGEST_COLUMNS = {
			"_id",
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
		};

		public static final String[] ID_COLUMNS = {
			BaseColumns._ID
		};
		
	}

	public static class People {
		
		@SuppressLint("DefaultLocale")
		public static final String NAME = People.class.getSimpleName().toLowerCase();

		public static final String[] SUGGEST_COLUMNS = {
			"_id",
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
		};

		public static final String[] ID_COLUMNS = {
			BaseColumns._ID
		};
		
	}

	/**
	 * 
	 * delete
	 * 
	 */

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// not implemented
		return 0;
	}

	/**
	 * 
	 * insert
	 * 
	 */

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// not implemented
		return null;
	}

	/**
	 * 
	 * update
	 * 
	 */

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// not implemented
		return 0;
	}

	/**
	 * 
	 * query
	 * 
	 */

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		MatrixCursor mc = null;
		String[] columns = null;

		switch (URI_MATCHER.match(uri)) {
			case LOOKUP_CODE:
			{
				columns = Lookup.SUGGEST_COLUMNS;
				
				String searchKeyword = null;
				// Only the first selection argument is used; with no arguments the keyword stays
				// null and the returned cursor is null.
				if(selectionArgs != null && selectionArgs.length>0) {
					searchKeyword = selectionArgs[0];
				}
				
				// Keywords shorter than three characters skip the lookup, so ab yields a null
				// cursor while abc queries the hashtag cache for the current user.
				if(searchKeyword != null && searchKeyword.length() >= 3) {
					List <HashtagData> searchList = OncamApplication.getInstance().getSession().getDataManager().getAutocompleteHashtagCached(OncamApplication.getInstance().getSession().getCurrentUser(), searchKeyword);
					
					if(searchList != null && searchList.size()>0) {
						// The cursor is created only when the list has entries, so an empty result
						// comes back as null rather than as an empty cursor.
						mc = new MatrixCursor(columns);
						for(HashtagData hashtagData : searchList) {
							// The hashtag value is both the shown text and the intent data, so
							// picking a suggestion sends ACTION_VIEW with that value.
							Object[] array = {hashtagData.id, hashtagData.value, Intent.ACTION_VIEW, hashtagData.value};
							mc.addRow(array);
						}
					}
				}
				break;
			}

			// prefix queries get the suggestion columns, plain ones only the id
			case UPCOMING_PREFIX_CODE:
				// There is no break here: execution continues into the next case, where columns is
				// already set and so survives the null check. The same fall-through repeats for
				// the other three sections, and each cursor returned has no rows.
				columns = Upcoming.SUGGEST_COLUMNS;
			case UPCOMING_CODE:
				columns = columns == null ? Upcoming.ID_COLUMNS : columns;
				mc = new MatrixCursor(columns);
				break;

			case LIVE_PREFIX_CODE:
				columns = Live.SUGGEST_COLUMNS;
			case LIVE_CODE:
				columns = columns == null ? Live.ID_COLUMNS : columns;
				mc = new MatrixCursor(columns);
				break;

			case REPLAYS_PREFIX_CODE:
				columns = Replays.SUGGEST_COLUMNS;
			case REPLAYS_CODE:
				columns = columns == null ? Replays.ID_COLUMNS : columns;
				mc = new MatrixCursor(columns);
				break;

			case PEOPLE_PREFIX_CODE:
				columns = People.SUGGEST_COLUMNS;
			case PEOPLE_CODE:
				columns = columns == null ? People.ID_COLUMNS : columns;
				mc = new MatrixCursor(columns);
				break;

			default:
				// Unmatched URIs, such as a path outside the five sections, raise an exception
				// rather than returning null.
				throw new IllegalArgumentException("unsupported uri: " + uri);
		}
		return mc;
	}

	@Override
	public boolean onCreate() {

		// Returns true with no setup, because every cursor is built during the query call.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
