package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import com.google.gson.Gson;
import com.ixlavio.android.AppConstants;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.network.WSCallback;
import com.ixlavio.android.network.WSConfig;
import com.ixlavio.android.network.WSPoolManager;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import com.ixlavio.android.util.xmpp.RosterPaginator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.OncamSearchPacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PublicNotificationPacket;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.TopRoom;
import org.jivesoftware.smack.packet.TopUsers;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.ping.PingListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Process-wide holder of the XMPP connection plus the room, roster and feed state built from it.
 * Obtain it through getInstance(); the constructor is private.
 */
public class OncamXmppConnection {

	private static final String TAG = OncamXmppConnection.class.getSimpleName();
	public static final String DOMAIN = "xmpp.example";
    public static final int PORT = 5222 ;

    private final static int NO_CONNECTION_NOTIFICATION_ID = 0;

	public static String HOST = "xmpp.example";

	private static OncamXmppConnection instance;

    public static final Map<String, String> FOR_HOST_TEMP_MEMBER = new HashMap<String, String>();
	public final static Map<String, Long> NewGroupLastContacted = new HashMap<String, Long>();
	private static Context mContext;
	public static final Map<String, Object> Call_End_Presence_Packet = new HashMap<String, Object>();

    private XMPPConnection        mConnection;
    private Roster                mOncamRoster;
    private AsyncNetworkThread    mXmppThread       = AsyncNetworkThread.getInstance("_xmpp");
    private AsyncNetworkThread    mXmppHelperThread = AsyncNetworkThread.getInstance("_xmpphelper");
    private int pingFailCounter = 0;

	private ArrayList<ConversationMessage> mConversationMessageList = new ArrayList<ConversationMessage>();

	private String                mCurrentUserChatId;
	private String				  ytPublisherId;

	private String                mCurrentUserLastSeen        = "";

	private ArrayList<AdHocCommandData.ItemForFeedPost> mProfilePostList = new ArrayList<AdHocCommandData.ItemForFeedPost>();

	private List <PeopleInfo> mPeopleInfoList 				= Collections.synchronizedList(new ObservableList<PeopleInfo>());
	private List <PeopleInfo> mMeGrantedPeopleList 			= Collections.synchronizedList(new ObservableList<PeopleInfo>());
	private List <PeopleInfo> mMeNonGrantedPeopleList 		= Collections.synchronizedList(new ObservableList<PeopleInfo>());
	private List <PeopleInfo> mThemGrantedPeopleList 		= Collections.synchronizedList(new ObservableList<PeopleInfo>());
	private List <PeopleInfo> mThemNonGrantedPeopleList 	= Collections.synchronizedList(new ObservableList<PeopleInfo>());
	private List <PeopleInfo> mRequestPendingPeopleList 	= Collections.synchronizedList(new ObservableList<PeopleInfo>());


	private Map <String, Packet> packetIdMap = Collections.synchronizedMap(new HashMap<String,Packet>());

	private ArrayList<PublicNotificationPacket.Item> mPublicNotificationItem = new ArrayList<PublicNotificationPacket.Item>();
	private ArrayList<RosterPacket.Item> mFollowing = new ArrayList<RosterPacket.Item>();
	private ArrayList<OncamSearchPacket.Item> mDropinsSeachAll = new ArrayList<OncamSearchPacket.Item>();

	private ArrayList<PrivateRoomInfo> mPrivateRoomList 	= new ArrayList<PrivateRoomInfo>();

	private ArrayList<PeopleInfo> mSecretList 			= new ArrayList<PeopleInfo>();

	private List <TopUsers.Item> mTopUsersList 		= new ArrayList<TopUsers.Item>();
	private List <TopRoom.Item> mTopRoomsList 		= new ArrayList<TopRoom.Item>();

	private ArrayList<RoomMemberInfo> mCurrentMemberList= new ArrayList<RoomMemberInfo>();

	private ArrayList<AdHocCommandData.ItemForHistory>  mCurrentRoomHistory= new ArrayList<AdHocCommandData.ItemForHistory>();


	private String mCurrentRoomSubject;
	private String mCurrentRoomId;
	private boolean mIsRoomJoin = false;

	 private String mPacketIdForRoomRequest;

	 private String mQRJoinedRoomId;

	 private boolean isConnectionVisible;

    /**
     * These counters and id lists are static, so they are shared by every caller rather than tied
     * to the instance.
     */
    private static int  sFriendsCount;
    private static int  sFollowersCount;
    private static ArrayList<String> sFollowersRequestIds = new ArrayList<String>();
    private static ArrayList<String> sFriendsRequestIds = new ArrayList<String>();

    private final Map<String, AppConstants.GroupSelection> FatchGroupTypeXmppPacketIds = new HashMap<String, AppConstants.GroupSelection>();
    private Set<String> pendingFetchRosterReqSet = Collections.synchronizedSet(new HashSet<String>());
    private Set<String> pendingFetchRoomReqSet = Collections.synchronizedSet(new HashSet<String>());

    private ConnectionStateListener oncamConnectionListener = null;
    private PingResponseListener oncamPingListener = null;
    private Timer timer;
    private PingTimerTask httpPingTimeTask = new PingTimerTask();
    private int pingInterval;
    int refreshRecentListCount = 0;
    private boolean fatchAutoRecording = false;

    /**
     * Only a successful ping is reported, as a "xmpp_socket_ping" broadcast posted to the main
     * thread. Failed pings are ignored here; the HTTP presence check in ping() does its own
     * failure counting.
     */
    private class PingResponseListener implements PingListener {
        @Override
        public void pingSuccess(long timeStamp) {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadName.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("xmpp_socket_ping");
                    intent.putExtra("ping_response", "success");
                    mContext.sendBroadcast(intent);                    
                }
            });
        }

        @Override
        public void pingFailed(long timeStamp) {
        }
    }
    
    /**
     * Skips the HTTP ping while CommandQueueManager has an active command, so a ping never runs
     * alongside a queued command.
     */
    private class PingTimerTask extends TimerTask {

        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            if (!CommandQueueManager.getInstance(mContext).hasActiveCommand()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }        
    }

	/**
	 * The paginator is handed this object at construction, so it always works against the single
	 * shared instance.
	 */
	private OncamXmppConnection() {
        RosterPaginator.getInstance().setConnection(this);
	}

	/**
	 * Lazy, synchronized singleton. The first call creates the instance and every later call
	 * returns the same one.
	 */
	public static synchronized OncamXmppConnection getInstance() {
		if (instance == null) {
			instance = new OncamXmppConnection();
		}
		return instance;
	}
	
	/**
	 * Lets callers test for an existing instance without creating one as a side effect.
	 */
	public static synchronized boolean isInstance() {
	    return instance != null? true : false;
	}

	/**
	 * The people lists are shared synchronizedList wrappers, not copies. Callers that iterate one
	 * must synchronize on the returned list.
	 */
	public List <PeopleInfo> getMeGrantedPeopleList() {
		return mMeGrantedPeopleList;
	}

	public List <PeopleInfo> getMeNonGrantedPeopleList() {
		return mMeNonGrantedPeopleList;
	}

	public List <PeopleInfo> getThemGrantedPeopleList() {
		return mThemGrantedPeopleList;
	}

	public List <PeopleInfo> getThemNonGrantedPeopleList() {
		return mThemNonGrantedPeopleList;
	}

	public List <PeopleInfo> getRequestPendingPeopleList() {
		return mRequestPendingPeopleList;
	}

	 /**
	  * Returns null while the connection is hidden. forceconnect hides it before disconnecting, so
	  * callers never get a connection that is being torn down.
	  */
	 public XMPPConnection getConnection() {
        return isConnectionVisible ? mConnection : null;
    }

	/**
	 * Builds the connection lazily and reuses it until forceconnect clears mConnection. The roster
	 * is not loaded at login and no presence is sent on login, so both must be requested
	 * explicitly after connecting.
	 */
	private XMPPConnection getConnectionInstance() {
	    if (mConnection == null) {
	        CommonUtils.setUpConfig();
	        ConnectionConfiguration config = new ConnectionConfiguration(HOST, PORT, DOMAIN);
	        config.setRosterLoadedAtLogin(false);
	        config.setSendPresence(false);
	        mConnection = new XMPPConnection(config);
	    }
	    return mConnection;
	}

    public synchronized void addToPendingFetchRoster(final String packetId) {
        pendingFetchRosterReqSet.add(packetId);
    }

    /**
     * Returns a snapshot copy, so callers can iterate it while ids are added or removed
     * concurrently. An empty pending set gives an empty copy.
     */
    public synchronized Set<String> getAllPendingFetchRoster() {
        CopyOnWriteArraySet<String> allRosterReq = new CopyOnWriteArraySet<String>();

        if (!pendingFetchRosterReqSet.isEmpty()) {
            allRosterReq.addAll(pendingFetchRosterReqSet);
        }
        return allRosterReq;
    }

    public synchronized void removeFromPendingFetchRoster(final String packetId) {
        pendingFetchRosterReqSet.remove(packetId);
    }

    public synchronized void addToPendingFetchRoom(final String packetId) {
        pendingFetchRoomReqSet.add(packetId);
    }

    /**
     * Same snapshot rule as getAllPendingFetchRoster. The set has no order, so the list order is
     * arbitrary.
     */
    public synchronized List<String> getAllPendingFetchRoom() {
        List<String> pendingRoomIDs = new CopyOnWriteArrayList<String>();

        if (!pendingFetchRoomReqSet.isEmpty()) {
            pendingRoomIDs.addAll(pendingFetchRoomReqSet);
        }
        return pendingRoomIDs;
    }

    public synchronized void removeFromPendingFetchRoom(final String packetId) {
        pendingFetchRoomReqSet.remove(packetId);
    }

    public synchronized void removeAllFromPendingFetchRoom() {
        pendingFetchRoomReqSet.clear();
    }

    private void setConnectionVisibility(final boolean isVisible) {
        this.isConnectionVisible = isVisible;
    }

    public boolean isConnecting() {
        return mConnection != null && mConnection.isConnecting();
    }

    public boolean isConnected() {
	    return mConnection != null && mConnection.isConnected();
	}

	public boolean isConnectedAndAuthenticated() {
	    return mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated();
	}

    public String getYtPublisherId() {
        return ytPublisherId;
    }

    public void setYtPublisherId(String ytPublisherId) {
        this.ytPublisherId = ytPublisherId;
    }
    
    public int getPingInterval() {
        return pingInterval;
    }
    
	public List <PeopleInfo> getPeopleInfos() {
		return mPeopleInfoList;
	}

	public ArrayList<PeopleInfo> getSecretPeopleInfos() {
		return mSecretList;
	}

    public ArrayList<PrivateRoomInfo> getPrivateRoomInfos() {
		return mPrivateRoomList;
	}

	public ArrayList<RoomMemberInfo> getRoomMemberInfos() {
		return mCurrentMemberList;
	}

	public void clearRoomMemberInfos() {
		mCurrentMemberList.clear();
	}

	public ArrayList<AdHocCommandData.ItemForHistory> getCurrentRoomHistory() {
		return mCurrentRoomHistory;
	}

	public void clearRoomTempHistory() {
		mCurrentRoomHistory.clear();
	}

	public void setCurrentRoomSubject(String roomName) {
		mCurrentRoomSubject = roomName;
	}

	public String getCurrentRoomSubject() {
		return mCurrentRoomSubject;
	}

	public void setCurrentRoomId(String roomid) {
		mCurrentRoomId = roomid;
	}

	public String getCurrentRoomId() {
		return mCurrentRoomId;
	}

	public ArrayList<PublicNotificationPacket.Item> getPublicNotificationData() {
		return mPublicNotificationItem;
	}

	public ArrayList<RosterPacket.Item> getFollowingData() {
		return mFollowing;
	}

    public ArrayList<OncamSearchPacket.Item> getDropinsSeachAllData() {
        return mDropinsSeachAll;
    }

    public void setRoomJoin(final boolean isJoin) {
		this.mIsRoomJoin = isJoin;
	}
	public boolean isRoomJoin() {
		return mIsRoomJoin;
	}
	
	private Roster getOncamRoster() {
		return mOncamRoster;
	}
	
	public ArrayList<ConversationMessage> getConversationList() {
		return mConversationMessageList;
	}
	
	public ArrayList<AdHocCommandData.ItemForFeedPost> getProfilePostList() {
		return mProfilePostList;
	}
	
	public String getCurrentUserChatId() {
		return mCurrentUserChatId;
	}

	public void setCurrentUserChatId(String userId) {
		mCurrentUserChatId = userId;
	}

    /**
     * The packet map is reached only through these synchronized accessors.
     */
    private synchronized void putPacket(String id, Packet packet) {
        packetIdMap.put(id, packet);
    }

    private synchronized Packet getPacketById(String packetId) {
        return packetIdMap.get(packetId);
    }

    private synchronized void removePacketById(String packetId) {
        packetIdMap.remove(packetId);
    }

    /**
     * The presence check runs on the main thread and the request goes through WSPoolManager. Every
     * failure path increments pingFailCounter and calls handlePingFail.
     */
    private void ping() {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadName.MAIN_THREAD_NAME).post(new Runnable() {
            
            @Override
            public void run() {
                try {
                    
                    Map<String, String> params = new HashMap<String, String>();
                    
                    // If the session has no usable id (null, blank or "0"), fall back to the
                    // stored user info. The session is updated only when that stored id is usable.
                    // A null id from the session throws here and the outer catch counts it as a
                    // failure.
                    String userId = OncamApplication.getInstance().getSession().getUserInfo().getUserId().toString();
                    if(userId == null || userId.trim().length() < 1 || userId.trim().equals("0")){
                        UserInfo userInfo = UiUtils.loadUserInfo(OncamXmppConnection.mContext);
                        if(userInfo != null)
                            userId = userInfo.getUserId().toString();
                        if(userId != null && userId.trim().length() != 0 && !userId.trim().equals("0")){
                            OncamApplication.getInstance().getSession().setUserInfo(userInfo);
                        }
                    }
                    // Here handlePingFail runs before the increment, so it acts on the count left
                    // by earlier failures.
                    if(userId == null || userId.trim().length() < 1 || userId.trim().equals("0")){
                        handlePingFail();
                        pingFailCounter++;
                        return;
                    }
                    params.put("userid", "" + userId);
                    params.put("pass", "");
                    WSConfig wsConfig = new WSConfig("https://"+HOST+":443", "/presence");
                    wsConfig.setMethod("post");
                    wsConfig.setContentType(WSConfig.ContentType.APPLICATION_JSON);
                    WSPoolManager.getInstance().execute(OncamXmppConnection.mContext, wsConfig, params, new WSCallback() {
                        @Override
                        public void onResponse(Context context, String response) {
                            Map<String, Object> map;
                            try {
                                UiUtils.logLn("PG: HTTP_XMPP_PING: response: "
                                        + response);
                                Gson gson = new Gson();
                                // A reply that parses to no map, or isn't JSON at all, throws into
                                // the catch below and counts as a failure.
                                map = gson.fromJson(response, Map.class);
                                Object statusObj = map.get("status");
                                // Only a status of "online" (trimmed, any case) resets the
                                // counter. A missing or different status counts as a failure.
                                if (statusObj != null
                                        && (statusObj.toString().trim())
                                                .equalsIgnoreCase("online")) {
                                    pingFailCounter = 0;
                                } else {
                                    pingFailCounter++;
                                    handlePingFail();
                                }
                            } catch (Exception e) {
                                ++pingFailCounter;
                                handlePingFail();
                                UiUtils.logLn("PG: HTTP_XMPP_PING: exception: "
                                        + e);
                            }
                        }
                    });
                } catch (Exception e) {
                    pingFailCounter++;
                    handlePingFail();
                    e.printStackTrace();
                    UiUtils.logLn("PG: HTTP_XMPP_PING: exp: "+e);
                }
               
                
            }
        });
    }

    /**
     * Escalation rule: the first failure (counter 1) retries the ping at once. A second
     * consecutive failure resets the counter to 0 and enqueues command 4008. Example: 0 -> fail ->
     * 1 (retry) -> fail -> 2 -> reset to 0 and enqueue.
     */
    private void handlePingFail() {
        if(pingFailCounter == 1){
            ping();
        }else if(pingFailCounter > 1){
            pingFailCounter = 0;
            CommandQueueManager.getInstance(mContext).enqueueCommand(4008);
        }
    }

	/**
	 * Call_End_Presence_Packet is cleared before the guards, so it is emptied even when an early
	 * return skips the database work and updateLiveHistory.
	 */
	private void wipeLiveRoomsList() {
		Call_End_Presence_Packet.clear();
        UiUtils.logLn("PG: TIMESTAMP: OncamXmppConnection: wipeLiveRoomsList "+System.nanoTime());
		Log.TRACE(TAG, "");
        if (OncamApplication.getInstance() == null) {
            Log.ERROR(TAG, "PG: wipeLiveRoomsList: Application is null, This should not happen");
            return;
        }

        if (OncamApplication.getInstance().getSession() == null) {
            Log.ERROR(TAG, "PG: wipeLiveRoomsList: Session is null, This should not happen");
            return;
        }

        if (OncamApplication.getInstance().getSession().getUserInfo() == null) {
            Log.ERROR(TAG, "PG: wipeLiveRoomsList: Userinfo is null, This should not happen");
            return;
        }

        if (OncamApplication.getInstance().getSession().getUserInfo().getUserId() == null) {
            Log.ERROR(TAG, "PG: wipeLiveRoomsList: UserId is null, This should not happen");
            return;
        }

        if (mContext == null) {
            Log.ERROR(TAG, "PG: wipeLiveRoomsList: mContext is null, This should not happen");
            return;
        }

        // Deletes, off the calling thread, this user's live group contacts in section "0", then
        // broadcasts a refresh of the recent list. The user id is read again when the task runs,
        // not when it was queued.
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
				try {
					UserContactDao dao = CacheHelper.getInstance(mContext)
							.getUserContactDao();

					dao.deleteInTx(dao
							.queryBuilder()
							.where(UserContactDao.Properties.Section
									.eq("0"),
									UserContactDao.Properties.ContactType
											.eq("group"),
									UserContactDao.Properties.IsLive.eq(Integer.valueOf(1)),
											UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
							.list());

                    sendRefreshRecentListBroadcast();
                } catch (Exception e) {
                    Log.ERROR(TAG, "wipeLiveRoomsList failed: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
		// Runs right away and does not wait for the queued deletion to finish.
		updateLiveHistory();
	}

    /**
     * Tears down any existing connection before reconnecting. Listeners are removed first so the
     * old connection can't call back into this object, and visibility is cleared before disconnect
     * so getConnection() returns null during teardown.
     */
    public synchronized void forceconnect(Context context) {
        UiUtils.logLn("RTM: forceconnect : start");

        if (mConnection != null) {
            if (oncamConnectionListener != null) {
                mConnection.removeConnectionListener(oncamConnectionListener);
            }

            if (oncamPingListener != null) {
                PingManager.getInstanceFor(mConnection).unregisterPingListener(oncamPingListener);
            }

            setConnectionVisibility(false);
            mConnection.disconnect();
            // Nulling the field makes getConnectionInstance build a fresh connection below instead
            // of reusing the disconnected one.
            mConnection = null;
            oncamPingListener = null;
            oncamConnectionListener = null;
        }

        // Connect to XMPP server.
        XMPPConnection connectionInstance = getConnectionInstance();
        UiUtils.logLn("RTM: Get connection Instance : " + connectionInstance);
        connectCommon(context, connectionInstance);
    }

    /**
     * Unlike forceconnect, this never replaces an existing connection. It connects only when the
     * current one is neither connected nor connecting, and otherwise does nothing.
     */
    public synchronized void connect(Context context) {
        Log.TRACE(TAG, "connectXmpp");

		// If there is no active connection, then connect
		XMPPConnection connectionXmpp = getConnectionInstance();
        if ((!(connectionXmpp.isConnected())) && (!(connectionXmpp.isConnecting()))) {
			connectCommon(context, connectionXmpp);
		} else {
			Log.DEBUG(TAG, "Already connected or connecting right now");
			Log.TRACE(TAG, "connectXmpp end");
		}
	}
}
