package com.ixlavio.android.ui.v4.dataset;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract shared by the contacts provider and its callers: the authority, plus the recents table
 * and its columns.
 */
public class ContactsContract2 {

	//
	// The authority of the contacts provider
	//

	public static final String AUTHORITY = "com.ixlavio.contacts.contract.v4";

	//
	// Table descriptions for the contacts provider
	//

	public static final class Recents implements BaseColumns {
		
		// table name/alias
		public static final String TABLE_NAME = "recents";
		
		// content URI
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		
		// Maximum recents we should store
		public static final int MAX_RECENTS = 10;
		
		// Column definitions
		public static final String ID_COLUMN = _ID;
		/**
		 * Keys callers put in ContentValues. TIMESTAMP decides which rows the provider trims.
		 * Under DESC, SQLite sorts nulls last, so rows without a timestamp are deleted first.
		 */
		public static final String SYSTEM_ID = "system_id";
		public static final String SYSTEM_LOOKUP_KEY = "system_lookup_key";
		public static final String DISPLAY_NAME = "display_name";
		public static final String TIMESTAMP = "timestamp";
		
	}
}
