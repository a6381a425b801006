/*
 * Opens the "usercache-db" SQLite database once per process and hands out one DAO per cached
 * table, all taken from a single DaoSession. getInstance builds the instance on its first call.
 * The constructor opens a writable database, builds the DaoMaster and its session, then fetches
 * the five DAOs, which the getters return unchanged. The string constants are not read anywhere in
 * this class.
 */
package com.ixlavio.android.usercache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlavio.android.OncamApplication;

// Singleton giving access to the DAOs of the local user cache database.
// The section constants tell apart the kinds of cached contacts:
// - RECENTSECTION, FAVORITESECTION, GROUPSECTION, SECRETSECTION
public class CacheHelper {
	
	/**
	 * Created lazily by getInstance, which is synchronized on the class, so two threads making the
	 * first call at once still build only one instance.
	 */
	private static CacheHelper _selfInstance;
	private Context _context;
	private DaoMaster.DropAllOpenHelper _devHelper;
	private DaoMaster _daoMaster;
	private DaoSession _daoSession;
	/**
	 * Static, so it holds the database opened by whichever instance was constructed last.
	 */
	private static SQLiteDatabase _db;
	private UserContactDao _userContactDao;
	private ChatHistoryDao _chatHistoryDao;
	private CallHistoryDao _callHistoryDao;
	private DownloadDao _downloadDao;
	private VideoRecordingDao _videoRecordingDao;
	
	public static final String FAVORITECONTACT ="favorite";
	public static final String MEDIACONTACT = "media";
	public static final String SECRETCONTACT = "secret";
	public static final String GROUPCONTACT = "group";
	public static final String RECENTSECTION = "0";
	public static final String FAVORITESECTION = "1";
	public static final String GROUPSECTION = "2";
	public static final String SECRETSECTION = "3";
	
	public synchronized static CacheHelper getInstance(Context context) 
	{
		// The context argument is ignored and the application context is always used, so an
		// Activity passed in is never held by the singleton.
		if (_selfInstance == null) {
			_selfInstance = new CacheHelper(OncamApplication.getInstance().getApplicationContext());
		}
		return _selfInstance;
	}
	
	public CacheHelper(Context context){
		_context = context;
		_devHelper = new DaoMaster.DropAllOpenHelper(_context, "usercache-db", null);
		// getWritableDatabase opens or creates the database file and throws if it cannot be
		// opened. The DaoMaster and session below are built on this handle.
		_db = _devHelper.getWritableDatabase();
		_daoMaster = new DaoMaster(_db);
		_daoSession = _daoMaster.newSession();
		
		_userContactDao = _daoSession.getUserContactDao();
		_chatHistoryDao = _daoSession.getChatHistoryDao();
		_callHistoryDao = _daoSession.getCallHistoryDao();
		_downloadDao = _daoSession.getDownloadDao();
		_videoRecordingDao = _daoSession.getVideoRecordingDao();
	}
	
	public UserContactDao getUserContactDao(){
		return _userContactDao;
	}
	
	public ChatHistoryDao getChatHistoryDao(){
		return _chatHistoryDao;
	}
	
	public CallHistoryDao getCallHistoryDao(){
		return _callHistoryDao;
	}
	
	public DownloadDao getDownloadDao(){
		return _downloadDao;
	}
	
	public VideoRecordingDao getVideoRecordingDao(){
		return _videoRecordingDao;
	}
}
