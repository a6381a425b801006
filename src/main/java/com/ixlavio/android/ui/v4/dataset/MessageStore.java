/*
 * Wraps a chat database helper: open() must run before the database field holds a writable handle,
 * and close() releases that handle through the helper.
 */
package com.ixlavio.android.ui.v4.dataset;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.jivesoftware.smack.packet.Message;

public class MessageStore {
	
	private SQLiteDatabase database;
	private final ChatDatabaseHelper helper;
	
	public MessageStore(Context applicationContext)  {
		helper = new ChatDatabaseHelper(applicationContext);
	}
	
	public void open() throws SQLException {
		database = helper.getWritableDatabase();
	}
	
	public void close() {
		helper.close();
	}
	
	public void storeMessage(Message msg) {
		
	}

}
