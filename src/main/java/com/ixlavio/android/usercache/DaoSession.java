/*
 * Gives each session its own copy of every DAO config and DAO instance. The constructor clones the
 * configs from the map DaoMaster builds, gives each clone an identity scope of the requested type,
 * creates the five DAOs on those clones and registers each DAO under its entity class. clear
 * empties those scopes, and the getters hand out the DAOs. The DAO classes used here must match
 * those DaoMaster registers.
 */
package com.ixlavio.android.usercache;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAOs of the schema and their identity scopes.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userContactDaoConfig;
    private final DaoConfig chatHistoryDaoConfig;
    private final DaoConfig callHistoryDaoConfig;
	private final DaoConfig downloadDaoConfig;
	private final DaoConfig videoRecordingDaoConfig;

    
    private final UserContactDao userContactDao;
    private final ChatHistoryDao chatHistoryDao;
    private final CallHistoryDao callHistoryDao;
	private final DownloadDao downloadDao;
	private final VideoRecordingDao videoRecordingDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps identity scopes per session, so two sessions do not share cached entities;
        // if the map lacks this class, get returns null and the clone call throws
        // NullPointerException.
        userContactDaoConfig = daoConfigMap.get(UserContactDao.class).clone();
        userContactDaoConfig.initIdentityScope(type);

        chatHistoryDaoConfig = daoConfigMap.get(ChatHistoryDao.class).clone();
        chatHistoryDaoConfig.initIdentityScope(type);

        callHistoryDaoConfig = daoConfigMap.get(CallHistoryDao.class).clone();
        callHistoryDaoConfig.initIdentityScope(type);

		downloadDaoConfig = daoConfigMap.get(DownloadDao.class).clone();
		downloadDaoConfig.initIdentityScope(type);

		videoRecordingDaoConfig = daoConfigMap.get(VideoRecordingDao.class).clone();
		videoRecordingDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config has its scope, since each DAO takes its
        // scope from the config it is given.
        userContactDao = new UserContactDao(userContactDaoConfig, this);
        chatHistoryDao = new ChatHistoryDao(chatHistoryDaoConfig, this);
        callHistoryDao = new CallHistoryDao(callHistoryDaoConfig, this);
		downloadDao = new DownloadDao(downloadDaoConfig, this);
		videoRecordingDao = new VideoRecordingDao(videoRecordingDaoConfig, this);

        // Registering by entity class lets the session's generic entity methods find the matching
        // DAO.
        registerDao(UserContact.class, userContactDao);
        registerDao(ChatHistory.class, chatHistoryDao);
        registerDao(CallHistoryDto.class, callHistoryDao);
		registerDao(DownloadDto.class, downloadDao);
		registerDao(VideoRecordingDto.class,videoRecordingDao);
    }
    
    public void clear() {
        // Only cached entities are dropped; rows in the database stay, and later loads read them
        // again.
        userContactDaoConfig.getIdentityScope().clear();
        chatHistoryDaoConfig.getIdentityScope().clear();
        callHistoryDaoConfig.getIdentityScope().clear();
		downloadDaoConfig.getIdentityScope().clear();
		videoRecordingDaoConfig.getIdentityScope().clear();
    }

    public UserContactDao getUserContactDao() {
        return userContactDao;
    }

    public ChatHistoryDao getChatHistoryDao() {
        return chatHistoryDao;
    }

    public CallHistoryDao getCallHistoryDao() {
        return callHistoryDao;
    }

	public DownloadDao getDownloadDao(){
		return downloadDao;
	}
	public VideoRecordingDao getVideoRecordingDao(){
		return videoRecordingDao;
	}

}
