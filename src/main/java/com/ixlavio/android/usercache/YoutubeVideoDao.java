/*
 * Stores per-user YouTube video metadata in the YoutubeVideo SQLite table and reads it back,
 * newest first. One lazily created instance opens writable and readable handles from DBHelper once
 * and shares them across calls. saveVideoMetadata upserts by VIDEO_ID and USER_ID, and the two
 * read methods map the same rows to either YoutubeVideoDto or VideoInfo3. Exceptions are caught
 * inside each method, so callers get a status string or a possibly partial list rather than a
 * thrown error.
 */
package com.ixlavio.android.usercache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.api.client.util.DateTime;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.Youtube.VideoInfo3;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class YoutubeVideoDao {
	SQLiteDatabase sqLiteWritableDatabase;
	SQLiteDatabase sqLiteReadableDatabase;
	/**
	 * Volatile so that the double-checked creation in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile YoutubeVideoDao youtubeVideoDao;
	Context context;
	
	
	public static YoutubeVideoDao getInstance(Context context) {
		if (youtubeVideoDao == null) {
			synchronized (YoutubeVideoDao.class) {
				if (youtubeVideoDao == null) {
					// Built from the application context obtained through OncamApplication, not
					// from the context argument.
					youtubeVideoDao = new YoutubeVideoDao(
							OncamApplication.getInstance()
									.getApplicationContext());
				}
			}
		}

		return youtubeVideoDao;
	}

	private YoutubeVideoDao(Context context) {
		this.context = context;
		DBHelper dbHelper = DBHelper.getDBHelper(context);
		// Both handles come from the same helper and are opened once here, so later calls reuse
		// them.
		sqLiteWritableDatabase = dbHelper.getWritableDatabase();
		sqLiteReadableDatabase = dbHelper.getReadableDatabase();
	}
	
	/**
	 * Returns "success" after an insert or update, and "error" when an exception is raised before
	 * either path sets the result; Count must be non-null, since longValue is called on it.
	 */
	public String saveVideoMetadata(YoutubeVideoDto youtubeVideoDto)
	{
		Cursor cursor = null;
		String result="error";
		try {
			int id = youtubeVideoDto.UserId;
			String selection = "VIDEO_ID=? and USER_ID=?";
			 
			String[] selectionArgs = { youtubeVideoDto.VideoId, id + "" };
			// Looks for an existing row with the same video and user, passing both values as bound
			// arguments; the user id is converted to text, so 12 becomes "12".
			cursor = sqLiteReadableDatabase.query("YoutubeVideo", // The table
					// to
					// query
					null, // The array of columns to return (pass null to get
							// all)
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			// if the videoResponseMetadata doesn't already exist then add it to the tables.
			if (!cursor.moveToNext()) {
				sqLiteWritableDatabase.beginTransaction();
				try {
					final ContentValues values = new ContentValues();
					values.put("USER_ID", youtubeVideoDto.UserId);
					values.put("TITLE", youtubeVideoDto.Title);
					values.put("VIDEO_ID", youtubeVideoDto.VideoId);
					values.put("THUMBNAIL_URL",youtubeVideoDto.ThumbnailURL);
					values.put("CHANNEL_ID", youtubeVideoDto.ChannelId);
					// TIMESTAMP is the save time and is refreshed on every save, and the read
					// methods sort by it when they return rows newest first.
					values.put("TIMESTAMP", System.currentTimeMillis());
					values.put("COUNT", youtubeVideoDto.Count.longValue());
					sqLiteWritableDatabase.insert("YoutubeVideo", null, values);
					sqLiteReadableDatabase.setTransactionSuccessful();
				} finally {
					sqLiteWritableDatabase.endTransaction();
				}
				result="success";
			} else {// Update
				sqLiteWritableDatabase.beginTransaction();
				try {
					final ContentValues values = new ContentValues();
					values.put("USER_ID", youtubeVideoDto.UserId);
					values.put("TITLE", youtubeVideoDto.Title);
					values.put("VIDEO_ID", youtubeVideoDto.VideoId);
					values.put("THUMBNAIL_URL",youtubeVideoDto.ThumbnailURL);
					values.put("CHANNEL_ID", youtubeVideoDto.ChannelId);
					values.put("TIMESTAMP", System.currentTimeMillis());
					values.put("COUNT", youtubeVideoDto.Count.longValue());
					
					// Update the column based on the USER_ID and VIDEO_ID
					sqLiteWritableDatabase.update("YoutubeVideo", values,
							selection, selectionArgs);
					sqLiteReadableDatabase.setTransactionSuccessful();
				} finally {
					sqLiteWritableDatabase.endTransaction();
				}
				result="success";
			}
			cursor.close();
		} catch (Exception exception) {
			
		}
		return result;
	}
	
	/**
	 * Returns every saved row for the user, most recently saved first; an exception stops the loop
	 * and returns whatever was collected so far.
	 */
	public List<YoutubeVideoDto> getAllSavedVideos(int userId)
	{
		List<YoutubeVideoDto> savedVideos = new ArrayList<YoutubeVideoDto>();
		try
		{
			 String[] selectionArgs = { userId + "" };
				String selection="USER_ID = ?";
				Cursor cursor = sqLiteReadableDatabase.query(
						"YoutubeVideo", // The table to query
						null, // The columns to return
						selection, // The columns for the WHERE clause
						selectionArgs, // The values for the WHERE clause
						null, // don't group the rows
						null, // don't filter by row groups
						"TIMESTAMP DESC" // The sort order
						);
				
				while (cursor.moveToNext()) {
					YoutubeVideoDto youtubeVideoDto = new YoutubeVideoDto();
					// Columns are looked up by name, so the table must have OID, USER_ID, TITLE,
					// VIDEO_ID, THUMBNAIL_URL, CHANNEL_ID, TIMESTAMP and COUNT.
					Integer oid = cursor.getInt(cursor
							.getColumnIndex("OID"));
					Integer userId1 = cursor.getInt(cursor
							.getColumnIndex("USER_ID"));
					String title = cursor.getString(cursor
							.getColumnIndex("TITLE"));
					String videoId = cursor.getString(cursor
							.getColumnIndex("VIDEO_ID"));
					String thumbnailURL = cursor.getString(cursor
							.getColumnIndex("THUMBNAIL_URL"));
					String channelId = cursor.getString(cursor
							.getColumnIndex("CHANNEL_ID"));
					Long timestamp = cursor.getLong(cursor
							.getColumnIndex("TIMESTAMP"));
					Long count = cursor.getLong(cursor
							.getColumnIndex("COUNT"));
					youtubeVideoDto.Oid=oid;
					youtubeVideoDto.UserId=userId1;
					youtubeVideoDto.Title=title;
					youtubeVideoDto.VideoId=videoId;
					youtubeVideoDto.ThumbnailURL=thumbnailURL;
					youtubeVideoDto.ChannelId=channelId;
					// The stored epoch milliseconds become a DateTime, and COUNT is widened back
					// to BigInteger.
					youtubeVideoDto.DateTime = new DateTime(timestamp);
					youtubeVideoDto.Count = BigInteger.valueOf(count);
					savedVideos.add(youtubeVideoDto);					
				}
				cursor.close();
		}
		catch(Exception exception)
		{
			
		}
		return savedVideos;
				
	}
	
	
	// method to retrieve videos metadata in the database
		public List<VideoInfo3> getAllSavedVideoMetadata(int roomId) {
			List<VideoInfo3> videoMetadata = new ArrayList<VideoInfo3>();
			try {
				String[] selectionArgs = { roomId + "" };
				String selection = "USER_ID = ?";
				Cursor cursor = sqLiteReadableDatabase.query("YoutubeVideo", null, selection,
						selectionArgs, null, null, "TIMESTAMP DESC", null);
				while (cursor.moveToNext()) {

					VideoInfo3 videoInfo3 = new VideoInfo3();

					Integer oid = cursor.getInt(cursor.getColumnIndex("OID"));
					Integer userId1 = cursor.getInt(cursor
							.getColumnIndex("USER_ID"));
					String title = cursor.getString(cursor
							.getColumnIndex("TITLE"));
					String videoId = cursor.getString(cursor
							.getColumnIndex("VIDEO_ID"));
					String thumbnailUrl = cursor.getString(cursor
							.getColumnIndex("THUMBNAIL_URL"));
					String channelId = cursor.getString(cursor
							.getColumnIndex("CHANNEL_ID"));
					Long timestamp = cursor.getLong(cursor
							.getColumnIndex("TIMESTAMP"));
					Long count = cursor.getLong(cursor.getColumnIndex("COUNT"));

					videoInfo3.ChannelId = channelId;
					videoInfo3.Count=BigInteger.valueOf(count);
					videoInfo3.VideoId = videoId;
					videoInfo3.ThumbnailURL = thumbnailUrl;
					// create a DateTime object
					com.google.api.client.util.DateTime dateTime = new com.google.api.client.util.DateTime(
							timestamp);
					videoInfo3.DateTime = dateTime;
					videoInfo3.Title = title;

					videoMetadata.add(videoInfo3);

				}
				cursor.close();
			} catch (Exception exception) {
				// Unlike the other methods, this one prints a failure with its stack trace; the
				// list built so far is still returned.
				exception.printStackTrace();
			}
			return videoMetadata;
		}
	

	
}
