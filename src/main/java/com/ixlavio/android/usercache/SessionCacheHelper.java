package com.ixlavio.android.usercache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Parcel;

import com.ixlavio.android.model.OnetoOneCallRecording;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.model.VideoRecording;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The session's local store: unread conversations and the media messages still to be downloaded
 * or played, the media recorded in recent calls, pending recordings, the last push bundle of each
 * user, the chatters of each room and the recent contacts. OncamSession hands it out under the
 * names its callers use (getDbHelper, getMessageCache, getRecentCallMediaCache, ...).
 *
 * Conversations are keyed by their sender id (a user id, JID or room id, as the caller gives it).
 * A media row is one message, known by its sender and media url; it counts as downloaded once its
 * sdCardMediaPath is set.
 */
public class SessionCacheHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "session-cache";
	private static final int DATABASE_VERSION = 1;

	private static final String UNREAD_MESSAGE = "UNREAD_MESSAGE";
	private static final String MEDIA_MESSAGE = "MEDIA_MESSAGE";
	private static final String CALL_MEDIA = "CALL_MEDIA";
	private static final String ONE_TO_ONE_RECORDING = "ONE_TO_ONE_RECORDING";
	private static final String RECORDING_VIDEO = "RECORDING_VIDEO";
	private static final String GCM_CACHE = "GCM_CACHE";
	private static final String CHATTER = "CHATTER";

	/** The columns of an UnreadConversation, as the three conversation tables keep it. */
	private static final String CONVERSATION_COLUMNS =
			"SENDER_ID TEXT NOT NULL, "
			+ "LAST_MESSAGE TEXT, "
			+ "MESSAGE_TYPE TEXT, "
			+ "UNREAD_COUNT INTEGER, "
			+ "TIMESTAMP INTEGER, "
			+ "MEDIA_URL TEXT, "
			+ "MEDIA_DURATION TEXT, "
			+ "SD_CARD_MEDIA_PATH TEXT, "
			+ "MEDIA_DOWNLOAD_ATTEMPT INTEGER, "
			+ "SENDER_FROM INTEGER, "
			+ "MEDIA_URL1 TEXT, "
			+ "SD_CARD_MEDIA_PATH1 TEXT, "
			+ "DEVICE_TYPE TEXT, "
			+ "READ_STATUS INTEGER, "
			+ "SD_CARD_THUMBNAIL_PATH TEXT, "
			+ "IS_AUTO_RECORDING INTEGER, "
			+ "IS_OUTGOING INTEGER";

	private static final String NOT_DOWNLOADED = " AND SD_CARD_MEDIA_PATH IS NULL";
	private static final String DOWNLOADED = " AND SD_CARD_MEDIA_PATH IS NOT NULL";

	private static SessionCacheHelper instance;

	private final Context context;

	private SessionCacheHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * The one store of the process; the first caller's context is kept (its application context).
	 */
	public static synchronized SessionCacheHelper getInstance(Context context) {
		if (instance == null) {
			instance = new SessionCacheHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + UNREAD_MESSAGE + " (" + CONVERSATION_COLUMNS + ", PRIMARY KEY (SENDER_ID))");
		db.execSQL("CREATE TABLE " + MEDIA_MESSAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CONVERSATION_COLUMNS + ")");
		db.execSQL("CREATE TABLE " + CALL_MEDIA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CONVERSATION_COLUMNS + ")");
		db.execSQL("CREATE TABLE " + ONE_TO_ONE_RECORDING + " (R_ID TEXT PRIMARY KEY, DATA BLOB NOT NULL)");
		db.execSQL("CREATE TABLE " + RECORDING_VIDEO + " ("
				+ "UPLOAD_ID TEXT PRIMARY KEY, "
				+ "START_TIME_STAMP INTEGER, "
				+ "URL_STATE_STAMP INTEGER, "
				+ "SENDER_FROM TEXT, "
				+ "SENDER_TO TEXT, "
				+ "RECORDING_CALL_TYPE TEXT, "
				+ "SUBTYPE TEXT, "
				+ "UUID TEXT, "
				+ "ROOM TEXT, "
				+ "URL TEXT, "
				+ "CALL_ID TEXT, "
				+ "SD_CARD_VIDEO_PATH TEXT, "
				+ "DOWNLOAD_ATTEMPT INTEGER, "
				+ "IS_DOWNLOADING INTEGER, "
				+ "URL1 TEXT, "
				+ "SD_CARD_VIDEO_PATH1 TEXT)");
		db.execSQL("CREATE TABLE " + GCM_CACHE + " (USER_ID TEXT PRIMARY KEY, BUNDLE TEXT NOT NULL)");
		db.execSQL("CREATE TABLE " + CHATTER + " (ROOM_ID TEXT NOT NULL, USER_ID TEXT NOT NULL, PRIMARY KEY (ROOM_ID, USER_ID))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/* Unread conversations ---------------------------------------------------------------------- */

	/**
	 * A message from someone else: it becomes the conversation's last message and adds its
	 * unreadCount to the conversation's.
	 */
	public synchronized void saveUnreadMessage(UnreadConversation message) {
		UnreadConversation stored = getUnreadMessage(message.senderId);
		int unreadCount = (stored != null ? stored.unreadCount : 0) + message.unreadCount;
		UnreadConversation summary = copy(message);
		summary.unreadCount = unreadCount;
		summary.readStatus = unreadCount > 0 ? 0 : 1;
		summary.isOutgoingMessage = false;
		getWritableDatabase().insertWithOnConflict(UNREAD_MESSAGE, null, toValues(summary),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * A message the user sent: it becomes the conversation's last message, and the conversation
	 * counts as read.
	 */
	public synchronized void saveUnreadMessageFromCurrentUser(UnreadConversation message) {
		UnreadConversation summary = copy(message);
		summary.unreadCount = 0;
		summary.readStatus = 1;
		summary.isOutgoingMessage = true;
		getWritableDatabase().insertWithOnConflict(UNREAD_MESSAGE, null, toValues(summary),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * A received media message (audio, video, image): kept to be downloaded and played, and
	 * counted in its conversation like any message. A message already kept is not kept twice.
	 */
	public synchronized void saveUnreadMediaMessage(UnreadConversation message) {
		if (findConversation(MEDIA_MESSAGE, mediaSelection(message), mediaKey(message), "_id") == null) {
			getWritableDatabase().insert(MEDIA_MESSAGE, null, toValues(message));
		}
		saveUnreadMessage(message);
	}

	/**
	 * The conversation of the given sender, or null.
	 */
	public UnreadConversation getUnreadMessage(String senderId) {
		if (senderId == null) {
			return null;
		}
		return findConversation(UNREAD_MESSAGE, "SENDER_ID=?", new String[]{senderId}, null);
	}

	/**
	 * The conversation as its last message shows it: the newest downloaded media message when it
	 * is newer than the conversation's text, with the conversation's unread state; otherwise the
	 * conversation itself.
	 */
	public UnreadConversation getUnreadMessageFromLast(String senderId) {
		if (senderId == null) {
			return null;
		}
		UnreadConversation summary = getUnreadMessage(senderId);
		UnreadConversation media = findConversation(MEDIA_MESSAGE, "SENDER_ID=?" + DOWNLOADED,
				new String[]{senderId}, "TIMESTAMP DESC, _id DESC");
		if (media == null || (summary != null && summary.timestamp > media.timestamp)) {
			return summary;
		}
		if (summary != null) {
			media.unreadCount = summary.unreadCount;
			media.readStatus = summary.readStatus;
		}
		return media;
	}

	/**
	 * Marks the conversation read; its last message stays.
	 */
	public synchronized void resetUnreadStatus(String senderId) {
		if (senderId == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("UNREAD_COUNT", 0);
		values.put("READ_STATUS", 1);
		getWritableDatabase().update(UNREAD_MESSAGE, values, "SENDER_ID=?", new String[]{senderId});
	}

	/**
	 * Forgets the conversation and its media messages (its history was cleared).
	 */
	public synchronized void clearUnreadMessage(String senderId) {
		if (senderId == null) {
			return;
		}
		getWritableDatabase().delete(UNREAD_MESSAGE, "SENDER_ID=?", new String[]{senderId});
		getWritableDatabase().delete(MEDIA_MESSAGE, "SENDER_ID=?", new String[]{senderId});
	}

	/* Media messages ---------------------------------------------------------------------------- */

	/**
	 * True while a media message of the sender waits to be downloaded or played (the recent
	 * chats row then shows its download, or "press and hold to open").
	 */
	public boolean hasPandingMediaMessage(String senderId) {
		if (senderId == null) {
			return false;
		}
		return findConversation(MEDIA_MESSAGE, "SENDER_ID=?", new String[]{senderId}, null) != null;
	}

	/**
	 * The oldest media message of the sender still to be downloaded, or null.
	 */
	public UnreadConversation getNextDownloadMediaMessage(String senderId) {
		if (senderId == null) {
			return null;
		}
		return findConversation(MEDIA_MESSAGE, "SENDER_ID=?" + NOT_DOWNLOADED, new String[]{senderId},
				"TIMESTAMP ASC, _id ASC");
	}

	public synchronized void updateMediaMessageDownloadCount(UnreadConversation message) {
		ContentValues values = new ContentValues();
		values.put("MEDIA_DOWNLOAD_ATTEMPT", message.mediaDownloadAttempt);
		getWritableDatabase().update(MEDIA_MESSAGE, values, mediaSelection(message), mediaKey(message));
	}

	public synchronized void updateMediaMessageLocalPath(UnreadConversation message) {
		ContentValues values = new ContentValues();
		values.put("SD_CARD_MEDIA_PATH", message.sdCardMediaPath);
		values.put("SD_CARD_MEDIA_PATH1", message.sdCardMediaPath1);
		getWritableDatabase().update(MEDIA_MESSAGE, values, mediaSelection(message), mediaKey(message));
	}

	public synchronized void removeMediaMessage(UnreadConversation message) {
		getWritableDatabase().delete(MEDIA_MESSAGE, mediaSelection(message), mediaKey(message));
	}

	/**
	 * Takes the sender's downloaded media messages out of the store, oldest first, to be played.
	 * Those not played come back through addMediaMessagesToUnreadList.
	 */
	public synchronized List<UnreadConversation> popDownlodedMediaMediaMessage(String senderId) {
		List<UnreadConversation> list = new ArrayList<UnreadConversation>();
		if (senderId == null) {
			return list;
		}
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(MEDIA_MESSAGE, null, "SENDER_ID=?" + DOWNLOADED, new String[]{senderId},
				null, null, "TIMESTAMP ASC, _id ASC");
		try {
			while (cursor.moveToNext()) {
				list.add(fromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		db.delete(MEDIA_MESSAGE, "SENDER_ID=?" + DOWNLOADED, new String[]{senderId});
		return list;
	}

	/**
	 * Puts media messages that were taken out but not played back into the sender's store.
	 */
	public synchronized void addMediaMessagesToUnreadList(String senderId, List<UnreadConversation> messages) {
		if (messages == null) {
			return;
		}
		for (UnreadConversation message : messages) {
			UnreadConversation row = copy(message);
			row.senderId = senderId;
			if (findConversation(MEDIA_MESSAGE, mediaSelection(row), mediaKey(row), "_id") == null) {
				getWritableDatabase().insert(MEDIA_MESSAGE, null, toValues(row));
			}
		}
	}

	public int getUnreadMediaMessageCountForType(String messageType) {
		return count(MEDIA_MESSAGE, "MESSAGE_TYPE=?", new String[]{messageType});
	}

	public synchronized void removeUnreadConversationForMedia(String messageType) {
		getWritableDatabase().delete(MEDIA_MESSAGE, "MESSAGE_TYPE=?", new String[]{messageType});
	}

	/* Recent call media (keyed by call id) ------------------------------------------------------ */

	/**
	 * Media recorded in a call, new and so unread. A medium already kept (same call and url) is
	 * replaced.
	 */
	public synchronized void saveUnreadRecentCallMedia(UnreadConversation media) {
		UnreadConversation row = copy(media);
		row.readStatus = 0;
		SQLiteDatabase db = getWritableDatabase();
		db.delete(CALL_MEDIA, mediaSelection(row), mediaKey(row));
		db.insert(CALL_MEDIA, null, toValues(row));
	}

	public boolean hasPendingRecentCallMedia(String callId) {
		if (callId == null) {
			return false;
		}
		return findConversation(CALL_MEDIA, "SENDER_ID=?" + NOT_DOWNLOADED, new String[]{callId}, null) != null;
	}

	/**
	 * The oldest medium of the call still to be downloaded, or null.
	 */
	public UnreadConversation getNextRecentCallMedia(String callId) {
		if (callId == null) {
			return null;
		}
		return findConversation(CALL_MEDIA, "SENDER_ID=?" + NOT_DOWNLOADED, new String[]{callId},
				"TIMESTAMP ASC, _id ASC");
	}

	/**
	 * The newest downloaded medium of the call, carrying in unreadCount how many of the call's
	 * downloaded media are unread; null if none is downloaded.
	 */
	public UnreadConversation getUnreadRecentCallMedia(String callId) {
		if (callId == null) {
			return null;
		}
		UnreadConversation media = findConversation(CALL_MEDIA, "SENDER_ID=?" + DOWNLOADED,
				new String[]{callId}, "TIMESTAMP DESC, _id DESC");
		if (media != null) {
			media.unreadCount = countUnreadCallMedia(callId);
		}
		return media;
	}

	/**
	 * The newest unread downloaded medium of the call, carrying the unread count; null if none.
	 */
	public UnreadConversation getLastUnreadRecentCallMedia(String callId) {
		if (callId == null) {
			return null;
		}
		UnreadConversation media = findConversation(CALL_MEDIA, "SENDER_ID=? AND READ_STATUS=0" + DOWNLOADED,
				new String[]{callId}, "TIMESTAMP DESC, _id DESC");
		if (media != null) {
			media.unreadCount = countUnreadCallMedia(callId);
		}
		return media;
	}

	/**
	 * The medium to play for the call: the newest unread one, which is marked read (its
	 * unreadCount tells it was unread), or else the newest one with unreadCount 0.
	 */
	public synchronized UnreadConversation playRecentCallMedia(String callId) {
		UnreadConversation media = getLastUnreadRecentCallMedia(callId);
		if (media == null) {
			media = getUnreadRecentCallMedia(callId);
			if (media != null) {
				media.unreadCount = 0;
			}
			return media;
		}
		ContentValues values = new ContentValues();
		values.put("READ_STATUS", 1);
		getWritableDatabase().update(CALL_MEDIA, values, mediaSelection(media), mediaKey(media));
		return media;
	}

	public synchronized void updateRecentCallMediaDownloadCount(UnreadConversation media) {
		ContentValues values = new ContentValues();
		values.put("MEDIA_DOWNLOAD_ATTEMPT", media.mediaDownloadAttempt);
		getWritableDatabase().update(CALL_MEDIA, values, mediaSelection(media), mediaKey(media));
	}

	public synchronized void updateRecentCallMediaPath(UnreadConversation media) {
		ContentValues values = new ContentValues();
		values.put("SD_CARD_MEDIA_PATH", media.sdCardMediaPath);
		values.put("SD_CARD_MEDIA_PATH1", media.sdCardMediaPath1);
		getWritableDatabase().update(CALL_MEDIA, values, mediaSelection(media), mediaKey(media));
	}

	public synchronized void updateRecentCallMediaDuration(UnreadConversation media) {
		ContentValues values = new ContentValues();
		values.put("MEDIA_DURATION", media.mediaDuration);
		getWritableDatabase().update(CALL_MEDIA, values, mediaSelection(media), mediaKey(media));
	}

	public synchronized void updateRecentCallThumbnailPath(UnreadConversation media) {
		ContentValues values = new ContentValues();
		values.put("SD_CARD_THUMBNAIL_PATH", media.sdCardThumbnailPath);
		getWritableDatabase().update(CALL_MEDIA, values, mediaSelection(media), mediaKey(media));
	}

	public synchronized void removeRecentCallMedia(UnreadConversation media) {
		getWritableDatabase().delete(CALL_MEDIA, mediaSelection(media), mediaKey(media));
	}

	public int getUnreadMediaCallHistoryCountForType(String messageType) {
		return count(CALL_MEDIA, "MESSAGE_TYPE=? AND READ_STATUS=0", new String[]{messageType});
	}

	/**
	 * The call ids that have unread media of the given type.
	 */
	public List<String> getUnreadCallHistoryMediaIds(String messageType) {
		List<String> ids = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(true, CALL_MEDIA, new String[]{"SENDER_ID"},
				"MESSAGE_TYPE=? AND READ_STATUS=0", new String[]{messageType}, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return ids;
	}

	public synchronized void removeUnreadConversationForCallHistory(String messageType) {
		getWritableDatabase().delete(CALL_MEDIA, "MESSAGE_TYPE=?", new String[]{messageType});
	}

	/* One-to-one call recordings (keyed by rId) ------------------------------------------------- */

	public List<OnetoOneCallRecording> getAllOneToOneRecording() {
		List<OnetoOneCallRecording> list = new ArrayList<OnetoOneCallRecording>();
		Cursor cursor = getReadableDatabase().query(ONE_TO_ONE_RECORDING, new String[]{"DATA"},
				null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				list.add(unmarshallRecording(cursor.getBlob(0)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public OnetoOneCallRecording getOneToOneRecording(String rId) {
		if (rId == null) {
			return null;
		}
		Cursor cursor = getReadableDatabase().query(ONE_TO_ONE_RECORDING, new String[]{"DATA"},
				"R_ID=?", new String[]{rId}, null, null, null);
		try {
			return cursor.moveToFirst() ? unmarshallRecording(cursor.getBlob(0)) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the recording once its own file is uploaded, and gives back the stored recording.
	 */
	public synchronized OnetoOneCallRecording updateLocalOneToOneRecordingUrl(OnetoOneCallRecording recording) {
		return saveOneToOneRecording(recording);
	}

	/**
	 * Stores the recording once the other side's file is known, and gives back the stored one.
	 */
	public synchronized OnetoOneCallRecording updateOneToOneRecordingRemoteFile(OnetoOneCallRecording recording) {
		return saveOneToOneRecording(recording);
	}

	public synchronized void deleteOneToOneRecording(String rId) {
		if (rId != null) {
			getWritableDatabase().delete(ONE_TO_ONE_RECORDING, "R_ID=?", new String[]{rId});
		}
	}

	private OnetoOneCallRecording saveOneToOneRecording(OnetoOneCallRecording recording) {
		Parcel parcel = Parcel.obtain();
		try {
			recording.writeToParcel(parcel, 0);
			ContentValues values = new ContentValues();
			values.put("R_ID", recording.getrId());
			values.put("DATA", parcel.marshall());
			getWritableDatabase().insertWithOnConflict(ONE_TO_ONE_RECORDING, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			parcel.recycle();
		}
		return getOneToOneRecording(recording.getrId());
	}

	private static OnetoOneCallRecording unmarshallRecording(byte[] data) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			return OnetoOneCallRecording.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/* Recordings announced for download (keyed by uploadId) ------------------------------------ */

	/**
	 * Stores an announced recording, or merges it into the one stored with the same uploadId.
	 */
	public synchronized void updateRecordingVideo(VideoRecording recording) {
		VideoRecording stored = getRecordingVideo(recording.uploadId);
		if (stored != null) {
			stored.updatePandingData(recording);
		} else {
			stored = recording;
			if (stored.startTimeStamp == 0) {
				stored.startTimeStamp = System.currentTimeMillis();
			}
		}
		getWritableDatabase().insertWithOnConflict(RECORDING_VIDEO, null, toValues(stored),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void deleteRecordingVideo(VideoRecording recording) {
		if (recording.uploadId != null) {
			getWritableDatabase().delete(RECORDING_VIDEO, "UPLOAD_ID=?", new String[]{recording.uploadId});
		}
	}

	/**
	 * The oldest recording not being downloaded, or whose download started more than
	 * VideoRecording.MAX_DOWNLOADING_ATTEMP_TIME ago; null if none.
	 */
	public VideoRecording getPadingDownloadVideoNotification() {
		long staleBefore = System.currentTimeMillis() - VideoRecording.MAX_DOWNLOADING_ATTEMP_TIME;
		Cursor cursor = getReadableDatabase().query(RECORDING_VIDEO, null,
				"IS_DOWNLOADING=0 OR URL_STATE_STAMP<?", new String[]{String.valueOf(staleBefore)},
				null, null, "START_TIME_STAMP ASC", "1");
		try {
			return cursor.moveToFirst() ? recordingFromCursor(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	private VideoRecording getRecordingVideo(String uploadId) {
		if (uploadId == null) {
			return null;
		}
		Cursor cursor = getReadableDatabase().query(RECORDING_VIDEO, null, "UPLOAD_ID=?",
				new String[]{uploadId}, null, null, null);
		try {
			return cursor.moveToFirst() ? recordingFromCursor(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	private static ContentValues toValues(VideoRecording recording) {
		ContentValues values = new ContentValues();
		values.put("UPLOAD_ID", recording.uploadId);
		values.put("START_TIME_STAMP", recording.startTimeStamp);
		values.put("URL_STATE_STAMP", recording.urlStateStamp);
		values.put("SENDER_FROM", recording.from);
		values.put("SENDER_TO", recording.to);
		values.put("RECORDING_CALL_TYPE", recording.recordingCallType);
		values.put("SUBTYPE", recording.subtype);
		values.put("UUID", recording.uuid);
		values.put("ROOM", recording.room);
		values.put("URL", recording.url);
		values.put("CALL_ID", recording.callId);
		values.put("SD_CARD_VIDEO_PATH", recording.sdCardVideoPath);
		values.put("DOWNLOAD_ATTEMPT", recording.downloadAttempt);
		values.put("IS_DOWNLOADING", recording.isDownloading);
		values.put("URL1", recording.url1);
		values.put("SD_CARD_VIDEO_PATH1", recording.sdCardVideoPath1);
		return values;
	}

	private static VideoRecording recordingFromCursor(Cursor cursor) {
		VideoRecording recording = new VideoRecording();
		recording.uploadId = getString(cursor, "UPLOAD_ID");
		recording.startTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("START_TIME_STAMP"));
		recording.urlStateStamp = cursor.getLong(cursor.getColumnIndexOrThrow("URL_STATE_STAMP"));
		recording.from = getString(cursor, "SENDER_FROM");
		recording.to = getString(cursor, "SENDER_TO");
		recording.recordingCallType = getString(cursor, "RECORDING_CALL_TYPE");
		recording.subtype = getString(cursor, "SUBTYPE");
		recording.uuid = getString(cursor, "UUID");
		recording.room = getString(cursor, "ROOM");
		recording.url = getString(cursor, "URL");
		recording.callId = getString(cursor, "CALL_ID");
		recording.sdCardVideoPath = getString(cursor, "SD_CARD_VIDEO_PATH");
		recording.downloadAttempt = cursor.getInt(cursor.getColumnIndexOrThrow("DOWNLOAD_ATTEMPT"));
		recording.isDownloading = cursor.getInt(cursor.getColumnIndexOrThrow("IS_DOWNLOADING"));
		recording.url1 = getString(cursor, "URL1");
		recording.sdCardVideoPath1 = getString(cursor, "SD_CARD_VIDEO_PATH1");
		return recording;
	}

	/* Push bundles, chatters, recent contacts -------------------------------------------------- */

	/**
	 * Keeps the last push bundle of the user (its string extras); null forgets it.
	 */
	public synchronized void updateGCMCache(String userId, Bundle bundle) {
		if (userId == null) {
			return;
		}
		if (bundle == null) {
			getWritableDatabase().delete(GCM_CACHE, "USER_ID=?", new String[]{userId});
			return;
		}
		JSONObject json = new JSONObject();
		try {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value != null) {
					json.put(key, String.valueOf(value));
				}
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		ContentValues values = new ContentValues();
		values.put("USER_ID", userId);
		values.put("BUNDLE", json.toString());
		getWritableDatabase().insertWithOnConflict(GCM_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The last push bundle kept for the user, or null.
	 */
	public Bundle getGCMBundleFromCache(String userId) {
		if (userId == null) {
			return null;
		}
		Cursor cursor = getReadableDatabase().query(GCM_CACHE, new String[]{"BUNDLE"}, "USER_ID=?",
				new String[]{userId}, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			JSONObject json = new JSONObject(cursor.getString(0));
			Bundle bundle = new Bundle();
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				bundle.putString(key, json.getString(key));
			}
			return bundle;
		} catch (JSONException e) {
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Records whether the user publishes (is a chatter) in the room.
	 */
	public synchronized void updateChatterCache(String roomId, String userId, boolean isChatter) {
		if (roomId == null || userId == null) {
			return;
		}
		if (isChatter) {
			ContentValues values = new ContentValues();
			values.put("ROOM_ID", roomId);
			values.put("USER_ID", userId);
			getWritableDatabase().insertWithOnConflict(CHATTER, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		} else {
			getWritableDatabase().delete(CHATTER, "ROOM_ID=? AND USER_ID=?", new String[]{roomId, userId});
		}
	}

	/**
	 * Puts the user at the top of the current user's recent list (section "0" of the user cache),
	 * adding the contact if it isn't there yet.
	 */
	public void addNewRecentContact(UserInfo user) {
		if (user == null || user.getUserId() == null) {
			return;
		}
		// The new contact carries the current user as its owner.
		UserContact contact = new UserContact(user);
		long now = new Date().getTime();
		UserContactDao dao = CacheHelper.getInstance(context).getUserContactDao();
		List<UserContact> contacts = dao.queryBuilder()
				.where(UserContactDao.Properties.UserId.eq(contact.getUserId()),
						UserContactDao.Properties.Section.eq(CacheHelper.RECENTSECTION),
						UserContactDao.Properties.ContactOwner.eq(contact.getContactOwner()))
				.list();
		if (contacts.isEmpty()) {
			// A user known only by a real name and picture (as a conversation opens it) is
			// named and shown by those.
			if (user.getFirstName() == null && user.getLastName() == null && user.getRealname() != null) {
				String realname = user.getRealname().trim();
				int space = realname.indexOf(' ');
				contact.setFullName(realname);
				contact.setFirstName(space < 0 ? realname : realname.substring(0, space));
				contact.setLastName(space < 0 ? "" : realname.substring(space + 1));
			}
			if (contact.getUrl1() == null) {
				contact.setUrl1(user.getProfilePic());
				contact.setUrl2(user.getProfilePic());
			}
			contact.setSection(CacheHelper.RECENTSECTION);
			contact.setContactType(CacheHelper.FAVORITECONTACT);
			contact.setLastContacted(now);
			dao.insert(contact);
		} else {
			for (UserContact recent : contacts) {
				recent.setLastContacted(now);
			}
			dao.updateInTx(contacts);
		}
	}

	/* Rows ------------------------------------------------------------------------------------- */

	private int countUnreadCallMedia(String callId) {
		return count(CALL_MEDIA, "SENDER_ID=? AND READ_STATUS=0" + DOWNLOADED, new String[]{callId});
	}

	private int count(String table, String selection, String[] selectionArgs) {
		Cursor cursor = getReadableDatabase().query(table, new String[]{"COUNT(*)"}, selection,
				selectionArgs, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	private UnreadConversation findConversation(String table, String selection, String[] selectionArgs,
												String orderBy) {
		Cursor cursor = getReadableDatabase().query(table, null, selection, selectionArgs, null, null,
				orderBy, "1");
		try {
			return cursor.moveToFirst() ? fromCursor(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Selects the media row of the message: its sender and media url (a url may be missing).
	 */
	private static String mediaSelection(UnreadConversation message) {
		return message.mediaUrl == null ? "SENDER_ID=? AND MEDIA_URL IS NULL" : "SENDER_ID=? AND MEDIA_URL=?";
	}

	private static String[] mediaKey(UnreadConversation message) {
		return message.mediaUrl == null ? new String[]{message.senderId}
				: new String[]{message.senderId, message.mediaUrl};
	}

	private static UnreadConversation copy(UnreadConversation message) {
		UnreadConversation copy = new UnreadConversation();
		copy.senderId = message.senderId;
		copy.lastmessage = message.lastmessage;
		copy.messageType = message.messageType;
		copy.unreadCount = message.unreadCount;
		copy.timestamp = message.timestamp;
		copy.mediaUrl = message.mediaUrl;
		copy.mediaDuration = message.mediaDuration;
		copy.sdCardMediaPath = message.sdCardMediaPath;
		copy.mediaDownloadAttempt = message.mediaDownloadAttempt;
		copy.from = message.from;
		copy.mediaUrl1 = message.mediaUrl1;
		copy.sdCardMediaPath1 = message.sdCardMediaPath1;
		copy.deviceType = message.deviceType;
		copy.readStatus = message.readStatus;
		copy.sdCardThumbnailPath = message.sdCardThumbnailPath;
		copy.isAutoRecording = message.isAutoRecording;
		copy.isOutgoingMessage = message.isOutgoingMessage;
		return copy;
	}

	private static ContentValues toValues(UnreadConversation message) {
		ContentValues values = new ContentValues();
		values.put("SENDER_ID", message.senderId);
		values.put("LAST_MESSAGE", message.lastmessage);
		values.put("MESSAGE_TYPE", message.messageType);
		values.put("UNREAD_COUNT", message.unreadCount);
		values.put("TIMESTAMP", message.timestamp);
		values.put("MEDIA_URL", message.mediaUrl);
		values.put("MEDIA_DURATION", message.mediaDuration);
		values.put("SD_CARD_MEDIA_PATH", message.sdCardMediaPath);
		values.put("MEDIA_DOWNLOAD_ATTEMPT", message.mediaDownloadAttempt);
		values.put("SENDER_FROM", message.from);
		values.put("MEDIA_URL1", message.mediaUrl1);
		values.put("SD_CARD_MEDIA_PATH1", message.sdCardMediaPath1);
		values.put("DEVICE_TYPE", message.deviceType);
		values.put("READ_STATUS", message.readStatus);
		values.put("SD_CARD_THUMBNAIL_PATH", message.sdCardThumbnailPath);
		values.put("IS_AUTO_RECORDING", message.isAutoRecording);
		values.put("IS_OUTGOING", message.isOutgoingMessage ? 1 : 0);
		return values;
	}

	private static UnreadConversation fromCursor(Cursor cursor) {
		UnreadConversation message = new UnreadConversation();
		message.senderId = getString(cursor, "SENDER_ID");
		message.lastmessage = getString(cursor, "LAST_MESSAGE");
		message.messageType = getString(cursor, "MESSAGE_TYPE");
		message.unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow("UNREAD_COUNT"));
		message.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("TIMESTAMP"));
		message.mediaUrl = getString(cursor, "MEDIA_URL");
		message.mediaDuration = getString(cursor, "MEDIA_DURATION");
		message.sdCardMediaPath = getString(cursor, "SD_CARD_MEDIA_PATH");
		message.mediaDownloadAttempt = cursor.getInt(cursor.getColumnIndexOrThrow("MEDIA_DOWNLOAD_ATTEMPT"));
		message.from = cursor.getInt(cursor.getColumnIndexOrThrow("SENDER_FROM"));
		message.mediaUrl1 = getString(cursor, "MEDIA_URL1");
		message.sdCardMediaPath1 = getString(cursor, "SD_CARD_MEDIA_PATH1");
		message.deviceType = getString(cursor, "DEVICE_TYPE");
		message.readStatus = cursor.getInt(cursor.getColumnIndexOrThrow("READ_STATUS"));
		message.sdCardThumbnailPath = getString(cursor, "SD_CARD_THUMBNAIL_PATH");
		message.isAutoRecording = cursor.getInt(cursor.getColumnIndexOrThrow("IS_AUTO_RECORDING"));
		message.isOutgoingMessage = cursor.getInt(cursor.getColumnIndexOrThrow("IS_OUTGOING")) == 1;
		return message;
	}

	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(index) ? null : cursor.getString(index);
	}
}
