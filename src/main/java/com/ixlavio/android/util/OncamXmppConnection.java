package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import com.google.android.gcm.GCMRegistrar;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.gson.Gson;
import com.ixlavio.android.AppConstants.GroupSelection;
import com.ixlavio.android.AppConstants;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.download.DownloadManager;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.DaoIdentified;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.OncamCallAction;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PpvCallInfo;
import com.ixlavio.android.model.PrivateGroupCallFav;
import com.ixlavio.android.model.PrivateGroupCallInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.PublicCallInfo;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.model.VideoRecording;
import com.ixlavio.android.network.WSCallback;
import com.ixlavio.android.network.WSConfig;
import com.ixlavio.android.network.WSPoolManager;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.controls.IncomingCallPanel;
import com.ixlavio.android.ui.dialog.DialogActivity;
import com.ixlavio.android.ui.v4.OncamChatRoomActivity;
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.ui.v4.OncamDropinsActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto.CallHistoryDtoHelper;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.usercache.DownloadDto;
import com.ixlavio.android.usercache.UserContact.UserIdFunctions;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.usercache.UserDaoUtils;
import com.ixlavio.android.usercache.VideoRecordingDao;
import com.ixlavio.android.usercache.VideoRecordingDto;
import com.ixlavio.android.util.AsyncNetworkThread.ThreadNameSuffix;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import com.ixlavio.android.util.xmpp.RosterPaginator;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import me.pushy.sdk.Pushy;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.CallHistoryPresenceFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.CallHistory;
import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.CallResponse;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.OncamSearchPacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.PermNotfPacket.Notf;
import org.jivesoftware.smack.packet.PermNotfPacket;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PublicNotificationPacket;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.SecretRoster;
import org.jivesoftware.smack.packet.SnapMessage;
import org.jivesoftware.smack.packet.TopRoom;
import org.jivesoftware.smack.packet.TopUsers;
import org.jivesoftware.smack.packet.VideoMessage;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.commands.AdHocCommand.Action;
import org.jivesoftware.smackx.commands.AdHocCommand.Status;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.AdHocCommandData.DropInMuteData;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemCommon;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemForDropInCall;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemForDropInPermission;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemForFeedPost;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemForHistory;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.packet.AutoRecordingItems;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.DropinBlockFavouritePermission;
import org.jivesoftware.smackx.packet.FavoriteRoomItems;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.MuteRoomResponse;
import org.jivesoftware.smackx.packet.PPVPermission;
import org.jivesoftware.smackx.packet.PrivateRoomItems;
import org.jivesoftware.smackx.packet.PublicCallMuteResponse;
import org.jivesoftware.smackx.packet.RoomMembers;
import org.jivesoftware.smackx.packet.UserActiveResponse;
import org.jivesoftware.smackx.ping.PingListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;
import org.jivesoftware.smackx.provider.DropinBlockUnBlockPermissionProvider;
import org.jivesoftware.smackx.provider.PPVPermissionProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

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
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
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
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            
            @Override
            public void run() {
                try {
                    
                    Map<String, Object> params = new HashMap<String, Object>();
                    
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
            CommandQueueManager.getInstance(mContext).enqueueCommand(CommandQueueManager.PING_FAILED);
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

	// Connects the xmpp connection and then starts the login process
	public synchronized void connectCommon(Context context,
			final XMPPConnection connection) {

		// Reset on every connect; it is set back to true only at the end of a successful login.
		fatchAutoRecording = false;

		mContext = context.getApplicationContext();

		wipeLiveRoomsList();// wipe Live rooms info
		Log.DEBUG(TAG, "Establishing xmpp connection");

		String username = OncamApplication.getInstance().getSession().getUserInfo()
				.getUserId().toString();
		String password = OncamApplication.getInstance().getSession().getUserInfo()
				.getJabberPassword();
		UiUtils.logLn("PG: XMPP: OncamApplication-UserInfo: Username: "
				+ username + ": Password: " + (password == null ? null : "****"));

		// Credentials are valid only if the username is non-blank and not "0" and the password is
		// non-blank; otherwise the stored UserInfo is tried.
		if (username == null || username.trim().length() < 1
				|| username.trim().equals("0") || password == null
				|| password.trim().length() < 1) {
			// Session has bad credentials, lets try to load previous
			// credentials
			UserInfo loadUserInfo = UiUtils.loadUserInfo(mContext);
			if (loadUserInfo != null) {
				username = loadUserInfo.getUserId().toString();
				password = loadUserInfo.getJabberPassword();
			}
			UiUtils.logLn("PG: XMPP: UiUtils-UserInfo: Username: " + username
					+ ": Password: " + (password == null ? null : "****"));

			if (username == null || username.trim().length() == 0
					|| username.trim().equals("0")) {
				UiUtils.logLn("PG: XMPP: Unable to find UserInfo, so xmpp connection command aborted");
				CommandQueueManager.getInstance(mContext)
						.stopCurrentCommand();
			} else {
				// The loaded UserInfo goes into the session once its username is usable, even if
				// its password is blank; the next check still stops that case.
				OncamApplication.getInstance().getSession()
						.setUserInfo(loadUserInfo);
			}
		}

		if (username == null || username.trim().length() < 1
				|| username.trim().equals("0") || password == null
				|| password.trim().length() < 1) {
			UiUtils.logLn("PG: XMPP: Unable to connect due to bad credentials (connectCommon)"
					+ ": username: " + username + " : password: "
					+ (password == null ? null : "****"));
			return;
		}

		try {
			// Old listeners are removed before connecting so that calling connectCommon again on
			// the same connection does not stack duplicate listeners; new ones are added only
			// after connect succeeds.
			if (oncamConnectionListener != null)
				connection.removeConnectionListener(oncamConnectionListener);
			connection.removeAllPacketListeners();
			connection.connect();
			setConnectionVisibility(true);
			setListeners(connection);
			Log.INFO(TAG, "Connected to " + connection.getHost());
		} catch (XMPPException ex) {
			ex.printStackTrace();
			TimerManager.getInstance().cancelTimer(4);
			CommandQueueManager.getInstance(mContext).enqueueCommand(CommandQueueManager.CONNECT_EXCEPTION);
			Intent intent = new Intent("xmppConnectionFailed");
			mContext.sendBroadcast(intent);
			setConnectionVisibility(false);
			Log.ERROR(TAG, "Failed to connect to " + connection.getHost());
			Log.ERROR(TAG, ex.toString());
			Log.TRACE(TAG, "connectXmpp end");
			return;
		}

		// IQ providers are registered after connect and before login, so replies with these
		// element and namespace pairs are parsed from login on.
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("command", "http://jabber.org/protocol/commands",
				new AdHocCommandDataProvider());
		pm.addIQProvider("query", "ejabberd:iq:ppvcallhost",
				new PPVPermissionProvider());
		pm.addIQProvider("query", "dropin_call_mute",
				new DropinBlockUnBlockPermissionProvider());

		// Pushy is used for the push token in China, GCM elsewhere
		final String loginUserId = username;
		final String loginPassword = password;
		CountryDetector detector = new CountryDetector(mContext,
				new CountryDetector.ResultListener() {

					@Override
					public void onResult(String result, int level,
							int usedCountryId) {
						String pushTockenForLogin = "";
						if ((result != null)
								&& (result.equalsIgnoreCase("cn"))) {
							try {
								pushTockenForLogin = Pushy
										.register(OncamApplication
												.getInstance());
							} catch (Exception e) {
								e.printStackTrace();
								UiUtils.logLn("PG: PUSHY_GCM: Unable to register Pushy pn");

							}
							UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamXmppConnection: connectCommon: "
									+ pushTockenForLogin);
						} else {
							try {
								pushTockenForLogin = GCMRegistrar
										.getRegistrationId(OncamApplication
												.getInstance());
							} catch (Exception e) {
								e.printStackTrace();
								UiUtils.logLn("PG: PUSHY_GCM: Unable to register GCM pn");

							}
							UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamXmppConnection: connectCommon: "
									+ pushTockenForLogin);
						}
						String platformTag = "AND";
						// The platform tag is prefixed to the token, e.g. token "abc" becomes
						// "ANDabc"; if registration fails the token stays empty and the resource
						// is just "AND".
						pushTockenForLogin = platformTag + pushTockenForLogin;
						// Login runs inside the country detector callback rather than directly in
						// connectCommon, so connectCommon can return before the login has
						// happened.
						doLogin(mContext, connection, loginUserId,
								loginPassword, pushTockenForLogin);
					}
				});
		detector.detect();

	}

	private void doLogin(Context context, final XMPPConnection connection,
			String username, String password, String pushTockenForLogin) {
		boolean isRosterExisitng = false;
		try {
			if (username == null || username.trim().length() < 1
					|| username.trim().equals("0") || password == null
					|| password.trim().length() < 1) {
				UiUtils.logLn("PG: XMPP: Unable to login due to bad credentials (doLogin)"
						+ ": username: " + username + " : password: "
						+ (password == null ? null : "****"));
				CommandQueueManager.getInstance(mContext)
						.stopCurrentCommand();
				return;
			}

			Log.INFO(TAG, "Username: " + username + " : Password: " + "****");
			// PLAIN is set as a supported SASL mechanism before login is attempted.
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			// The push token is sent as the login resource.
			if (!connection.isAuthenticated())
				connection.login(username, password, pushTockenForLogin);
			Log.INFO(TAG, "Logged in as " + connection.getUser());

			// A non-empty roster from an earlier session is merged into the new connection's
			// roster object, so cached entries survive a reconnect; this also makes
			// isRosterExisitng true, which skips the follower and friend count fetches below.
			if (mOncamRoster != null && !mOncamRoster.getEntriesMap().isEmpty()) {
				TimerManager.getInstance().setAllStatus(4, TimerManager.STATUS_ABORTED);
				Roster newRosterObjectInSmack = connection.getRoster_();
				newRosterObjectInSmack
						.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				connection.getReverseRoster_();

				newRosterObjectInSmack.updateRoster(mOncamRoster);
				mOncamRoster = newRosterObjectInSmack;
				isRosterExisitng = true;
			} else {
				TimerManager.getInstance().setAllStatus(4, TimerManager.STATUS_ABORTED);
				mOncamRoster = connection.getRoster();
				mOncamRoster
						.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				isRosterExisitng = false;
			}
		} catch (XMPPException ex) {
			ex.printStackTrace();
			Log.ERROR(TAG, "Failed to log in as " + username);
			Log.ERROR(TAG, ex.toString());
			setConnectionVisibility(false);
			TimerManager.getInstance().cancelTimer(4);
			CommandQueueManager.getInstance(context).enqueueCommand(CommandQueueManager.LOGIN_EXCEPTION);
			Log.TRACE(TAG, "connectXmpp end");
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.ERROR(TAG, "Failed to log in as " + username);
			Log.ERROR(TAG, ex.toString());
			setConnectionVisibility(false);
			TimerManager.getInstance().cancelTimer(4);
			CommandQueueManager.getInstance(context).enqueueCommand(CommandQueueManager.LOGIN_EXCEPTION);

			Log.TRACE(TAG, "connectXmpp end");
			return;
		}

		setRosterListener();
		if (!isRosterExisitng) {
			getXmppFollowersCountForDropin(sFollowersRequestIds, 2, 3, 2, 3);
			getXmppFriendsCountForDropin();
		}

		UiUtils.hideNotification(mContext, 0);
		// Any earlier ping timer is cancelled first so only one ping schedule runs across
		// reconnects.
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
				UiUtils.logLn("PG: HTTP_XMPP_PING: unable to cancel timer: "
						+ e);
			}
		}
		timer = new Timer();

		httpPingTimeTask = new PingTimerTask();
		// The first ping fires at once, then every 27 * 1000 = 27000 ms.
		timer.scheduleAtFixedRate(httpPingTimeTask, 0L, 27 * 1000L);

		sendXmppToFetchPermission();
		RosterPaginator.getInstance().startRosterFetch();
		fetchRoomListinThread();

		fetchSecretListinThread();

		MultiUserChat.addInvitationListener(connection,
				new InvitationListener() {
					@Override
					public void invitationReceived(Connection arg0,
							String arg1, String arg2, String arg3, String arg4,
							Message message) {
						UiUtils.logLn("PM: 2867 : addInvitationListener invitationReceived "
								+ message.toXML());
						if (message != null && message.getTo() != null
								&& message.getFrom() != null) {
							// only invitations addressed to the current user
							if (message
									.getTo()
									.split("@")[0]
									.endsWith(OncamApplication.getInstance()
											.getSession().getUserId() + "")) {
								NewGroupLastContacted.put(
										message.getFrom().split("@")[0],
										(System.currentTimeMillis()));
								fetchRoomInfoByIds(Arrays.asList(message
										.getFrom().split("@")[0]));
							}
						}

					}
				});
		Log.TRACE(TAG, "connectXmpp end");
		fatchAutoRecording(true);
		doPendingXmppTask();
	}

	public void doPendingXmppTask() {
		UiUtils.logLn("PM: 3454 : doPendingXmppTask start");
		// Work runs on the helper thread so the caller is not blocked; paused roster paging
		// resumes before pending roster and room requests are fetched.
		mXmppHelperThread.post(new Runnable() {
			@Override
			public void run() {
				UiUtils.logLn("PM: 3454 : doPendingXmppTask mXmppHelperThread post start");
				RosterPaginator.getInstance().resumeIfPaused();
				fetchPendingRosterReq();
				fetchPendingRoomReq();
				UiUtils.logLn("PM: 3454 : doPendingXmppTask mXmppHelperThread post end");
			}
		});
		UiUtils.logLn("PM: 3454 : doPendingXmppTask end");
	}

	// Removes other users' call history and marks live calls as ended
	private void updateLiveHistory(){
		
		DbTaskExecutor.getInstance().submit(
				new Runnable() {
					@Override
					public void run() {
						try{
							CallHistoryDao callHistoryDao = CacheHelper.getInstance(mContext).getCallHistoryDao();
							// With no logged-in user ("0") other users' rows are kept; only the
							// live flags below are cleared.
							if (!CommonUtils.getCurrentUserId().equalsIgnoreCase("0")) {
								List<CallHistoryDto> histories = callHistoryDao.queryBuilder().where(
										CallHistoryDao.Properties.ContactOwner_H.notEq(CommonUtils.getCurrentUserId()))
										.list();
								if (!histories.isEmpty()) {
									callHistoryDao.deleteInTx(histories);
									UiUtils.logLn("PM: updateLiveHistory delete another user callhistory "+histories.size());
								}
							}
			
							List<CallHistoryDto> callHistoryDto = callHistoryDao.queryBuilder()
									.where(CallHistoryDao.Properties.IsLive_H.eq(1L),
											CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
									.list();
							
							for (CallHistoryDto historyDto : callHistoryDto) {
								historyDto.setCallHistoryIsLive(0L);

							}
							callHistoryDao.updateInTx(callHistoryDto);
						}catch(Exception e){
							e.printStackTrace();
						}
					}

				});
		
		
		
	
		// This broadcast is posted independently of the database task above, so receivers cannot
		// rely on the call history rows being updated yet.
		final Intent wipeIntent = new Intent("WipeLiveCall");
		AsyncNetworkThread.getInstance(
				AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
				new Runnable() {

					@Override
					public void run() {
						UiUtils.logLn("PG: 3606: OncamXmppConnection: updateLiveHistor: WipeLiveCall");
						mContext.sendBroadcast(wipeIntent);
					}
				});
	}

    /*
     * 处理XMPP的连接封装 Handle XMPP connection encapsulation
     *
     */

    /**
     * Registers every packet, ping and connection listener on the given connection. Call it once
     * per connection: each call adds a fresh set of listeners and none are removed here. A null
     * connection only logs an error.
     */
    public void setListeners(XMPPConnection connection) {
        Log.TRACE(TAG, "");

        if (connection != null) {
            Log.DEBUG(TAG, "adding xmpp listeners");
            
            this.oncamConnectionListener = new ConnectionStateListener();
            connection.addConnectionListener(oncamConnectionListener);

            PingManager pingManager = PingManager.getInstanceFor(connection);
            this.oncamPingListener = new PingResponseListener();
            pingManager.registerPingListener(this.oncamPingListener);
            // The ping interval is read from the manager right after the listener is registered.
            pingInterval = pingManager.getPingIntervall();

            PacketListener packetListener  = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					Log.DEBUG(TAG, packet.toXML());
                    processOncamPacket(packet);
					if(packet.getPacketID().equals("v3")){
						Log.DEBUG(TAG, packet.toXML());
					}
				}
            };
			// IQ results go to processOncamPacket, and IQ errors to processOncamErrorIQPacket
			// below.
			connection.addPacketListener(packetListener, new IQTypeFilter(IQ.Type.RESULT));

            PacketListener errorPacketListener  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Log.DEBUG(TAG, packet.toXML());
                    processOncamErrorIQPacket(packet);
                    if(packet.getPacketID().equals("v3")){
                        Log.DEBUG(TAG, packet.toXML());
                    }
                }
            };
            connection.addPacketListener(errorPacketListener, new IQTypeFilter(IQ.Type.ERROR));

            PacketListener errorMessageListener  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Log.ERROR(TAG, packet.toXML());
                }
            };
            // Error-type messages are only logged.
            connection.addPacketListener(errorMessageListener, new MessageTypeFilter(Message.Type.error));
            
            
            
            PacketListener videoMessageListener  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                	UiUtils.logLn("PM: snap.messaging.example : "+packet.toXML());
                	snapImageProcess(packet);
                }
            };
            // This filter runs toXML() on every packet and matches the text anywhere in the
            // stanza, addresses included. An accepted packet still reaches every other listener
            // whose filter matches, so a chat message containing that text is handled by the chat
            // listener too.
            connection.addPacketListener(videoMessageListener, new PacketFilter() {

				@Override
				public boolean accept(Packet packet) {
					if(packet.toXML().contains("snap.messaging.example") || (packet instanceof VideoMessage)){
						return true;
					}
					else{
						return false;
					}
					
				}
			});

            //Chat packets
            MessageTypeFilter chatFilter = new MessageTypeFilter(Message.Type.chat);
            PacketListener chatPacketListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {

                    Message message = (Message) packet;
                    // Chat state is handled for every chat packet, "post" included, before any
                    // branching.
                    performChatState(message);

                    String xmlMessage = message.toXML();
                    String packetId = packet.getPacketID();
                    Log.INFO(TAG, "Message.Type.chat : message : " + xmlMessage);

                    // "post" is checked first so that post messages, even with a body, never reach
                    // conversation storage.
                    if(message.getSubtype() != null && message.getSubtype().equalsIgnoreCase("post")){
                        //post messages are not handled here
                    }
                    else if (message.getBody() == null && message.getAck() == null) {

                        String msgSubType = message.getSubtype();

                        // A chat message with no body, no ack and no subtype is dropped without a
                        // log line.
                        if (msgSubType != null) {

                            if (msgSubType.equalsIgnoreCase("recording")) {
                                Log.DEBUG(TAG, "Message.Type.chat : recording subtype");

                                UiUtils.logLn("PM ONE-TO-ONE XMPP_RCV : "+message.toXML());

                                String recordingEvent = "";
                                String uploadId = "";
                                String fileName = "";
                                String uploadLen = "";
                                String text = "";

                                // The parser keeps only the most recent TEXT event and copies it
                                // into a field when uploadid, filename or len closes. An element
                                // with no text therefore takes whatever text came before it:
                                // "<uploadid>42</uploadid><filename/>" leaves fileName as "42".
                                try {
                                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                    factory.setNamespaceAware(true);
                                    XmlPullParser xpp = factory.newPullParser();
                                    xpp.setInput(new StringReader ( xmlMessage ));
                                    int eventType = xpp.getEventType();
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        if(eventType == XmlPullParser.START_DOCUMENT) {
                                            //nothing to do at the document start
                                        }
                                        else if(eventType == XmlPullParser.START_TAG) {
                                            String tagName = xpp.getName();
                                            // Only the last matching start tag is kept, so if
                                            // several event tags appear, the last one wins. If
                                            // none match, recordingEvent stays "".
                                            if( tagName.equalsIgnoreCase("recordingstart") ||
                                                    tagName.equalsIgnoreCase("recordingstop") ||
                                                    tagName.equalsIgnoreCase("recordingfail") ||
                                                    tagName.equalsIgnoreCase("ack") ){
                                                recordingEvent = tagName;
                                            }
                                        }
                                        else if(eventType == XmlPullParser.END_TAG) {
                                            String tagName = xpp.getName();
                                            if( tagName.equalsIgnoreCase("uploadid")) {
                                                uploadId = text;
                                            }
                                            else if(tagName.equalsIgnoreCase("filename") ) {
                                                fileName = text;
                                            }
                                            else if(tagName.equalsIgnoreCase("len")) {
                                                uploadLen = text;
                                            }
                                        }
                                        else if(eventType == XmlPullParser.TEXT) {
                                            text = xpp.getText();
                                        }
                                        eventType = xpp.next();
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    Log.ERROR(TAG, "Message.Type.chat : xml parsing error");
                                }

                                // parseName returns the node part before "@". For example,
                                // "123@host/res" gives "123".
                                String from = StringUtils.parseName(message.getFrom());
                                String messagePacketId = message.getPacketID();
                                Log.DEBUG(TAG, "Message.Type.chat : from: " + from);
                                Log.DEBUG(TAG, "Message.Type.chat : packetId: " + messagePacketId);
                                Log.DEBUG(TAG, "Message.Type.chat : recording event: " + recordingEvent);
                                Log.DEBUG(TAG, "Message.Type.chat : uploadid: " + uploadId);
                                Log.DEBUG(TAG, "Message.Type.chat : filename: " + fileName);
                                Log.DEBUG(TAG, "Message.Type.chat : len: " + uploadLen);

                                final Intent intent = new Intent();
                                intent.putExtra("recordingEventFrom", from);
                                intent.putExtra("recordingEventPacketid", messagePacketId);
                                intent.putExtra("recordingEventType", recordingEvent);
                                intent.putExtra("recordingEventUploadid", uploadId);
                                intent.putExtra("recordingEventFilename", fileName);
                                intent.putExtra("recordingEventLen", uploadLen);


                                // A non-empty file name selects the download action. Anything else
                                // is sent as "recordingEventReceived". fileName starts as "", so
                                // it is null only if assigned null.
                                if (fileName != null && fileName.length() > 0) {

                                    //trigger downloading task
                                    String partnerId = from;

                                    int friendId;
                                    try {
                                        // The sender node must parse as an int. A non-numeric
                                        // sender becomes -1 and the method returns below without
                                        // sending any broadcast.
                                        friendId = Integer.parseInt(partnerId);
                                    } catch (Exception e) {
                                        Log.ERROR(TAG, "Invalid userId");
                                        e.printStackTrace();
                                        friendId = -1;
                                    }

                                    //if user is invalid or yourself, skip
                                    if (friendId == -1 || friendId == OncamApplication.getInstance().getSession().getMyUserId()){
                                        // This return leaves processPacket, so download events
                                        // from yourself or from an invalid sender are dropped
                                        // completely.
                                        return;
                                    }

                                    intent.setAction("ONE_TO_ONE_RECORING_HANDLER_DOWNLOAD");
                                } else {
                                    intent.setAction("recordingEventReceived");
                                }

                                // The intent is complete before posting, so the runnable sends
                                // exactly what was built above.
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                        new Runnable() {

                                            public void run() {
                                                mContext.sendBroadcast(intent);
                                            }
                                        }
                                );
                            } else if (msgSubType.equalsIgnoreCase("notification")) {
                                Log.DEBUG(TAG, "Message.Type.chat : notification subtype");

                                String uuid = message.getUuid();
                                String room = message.getRoom();
                                String url = message.getUrl();

                                String from = StringUtils.parseName(message.getFrom());
                                String messagePacketId = message.getPacketID();
                                Log.DEBUG(TAG, "Message.Type.chat : from: " + from);
                                Log.DEBUG(TAG, "Message.Type.chat : packetId: " + messagePacketId);
                                Log.DEBUG(TAG, "Message.Type.chat : room: " + room);
                                Log.DEBUG(TAG, "Message.Type.chat : url: " + url);
                                Log.DEBUG(TAG, "Message.Type.chat : uuid: " + uuid);

                                //insert the raw video
                                VideoRecording rawVideo = new VideoRecording();
                                // The recording is cached before the broadcast, with
                                // downloadAttempt reset to 0 and the stamp set to local time in
                                // milliseconds. The cached from and to are full addresses, while
                                // the broadcast carries only the node part.
                                rawVideo.urlStateStamp =  System.currentTimeMillis();
                                rawVideo.from = message.getFrom();
                                rawVideo.to = message.getTo();
                                rawVideo.subtype = message.getSubtype();
                                rawVideo.uuid = message.getUuid();
                                rawVideo.uploadId = message.getUploadId();
                                rawVideo.room = message.getRoom();
                                rawVideo.url = message.getUrl();
                                rawVideo.downloadAttempt = 0;
                                OncamApplication.getInstance().getSession().getRecordingCache().updateRecordingVideo(rawVideo);

                                final Intent intent = new Intent("videoNotificationEventReceived");
                                intent.putExtra("videoNotificationEventFrom", from);
                                intent.putExtra("videoNotificationEventPacketid", messagePacketId);
                                intent.putExtra("videoNotificationEventRoom", room);
                                intent.putExtra("videoNotificationEventUrl", url);
                                intent.putExtra("videoNotificationEventUuid", uuid);

                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                        new Runnable() {

                                            public void run() {
                                                mContext.sendBroadcast(intent);
                                            }
                                        }
                                );
                            } else {
                                // Other subtypes without a body are only logged.
                                Log.WARNING(TAG, "Message.Type.chat : null body");
                            }
                        }
                    } else {
                        Log.DEBUG(TAG, "Message.Type.chat : non-null body");
                        String from = StringUtils.parseName(message.getFrom());
                        String to = StringUtils.parseName(message.getTo());

                        refreshRecentContacted(from);

                        ConversationMessage receivedMsg = new ConversationMessage();
                        receivedMsg.setMsgId(packetId);
                        // A sender or receiver node that is not numeric ends processing without
                        // storing the message. refreshRecentContacted(from) has already run by
                        // then.
                        try {
                            receivedMsg.setFromUserId(CommonUtils.toInt(from));
                            receivedMsg.setToUserId(CommonUtils.toInt(to));
                        }
                        catch (Exception e){
                            Log.ERROR(TAG, "Message.Type.chat : Exception");
                            e.printStackTrace();
                            return;
                        }
                        receivedMsg.setMessage(message.getBody());
                        receivedMsg.setDate(new Date());
                        receivedMsg.setTimestamp(message.getTimestamp());
                        receivedMsg.setAck(message.getAck());
                        receivedMsg.setDest(message.getDest());

                        String subtype = message.getSubtype();
                        // The audio body is JSON with "url" and "duration". If parsing fails, the
                        // message is still stored with empty text and whatever fields were set
                        // before the error.
                        if(subtype != null && subtype.equalsIgnoreCase("audio")){
                            receivedMsg.setMessage("");
                            receivedMsg.setSubtype("audio");

                            //Parse the message parameters
                            try {
                                JSONObject jsonObject = new JSONObject(message.getBody());
                                receivedMsg.mMediaMessage.url = jsonObject.getString("url");
                                receivedMsg.mMediaMessage.duration = jsonObject.getString("duration");

                                //check whether the file is already downloaded
                                String fileName = CommonUtils.getFileNameFromUrl(receivedMsg.mMediaMessage.url);
                                if(!CommonUtils.isDownloadedMediaFile(CommonUtils.getAudioFileDirPath(), fileName)){
                                    receivedMsg.setDownloaded(false);
                                }
                                else{
                                    receivedMsg.setDownloaded(true);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (subtype != null && subtype.equalsIgnoreCase("image")) {
                            receivedMsg.setMessage("");
                            receivedMsg.setSubtype("image");
                            // For images the body itself is the URL, and duration is fixed at "5".
                            receivedMsg.mMediaMessage.duration = "5";  //default duration is 5 seconds

                            //Parse the message parameters
                            receivedMsg.mMediaMessage.url = message.getBody();
                        }
                        else if(subtype != null && subtype.equalsIgnoreCase("calllog")){
                            receivedMsg.setMessage("");
                            receivedMsg.setSubtype("calllog");

                            //Parse the message parameters
                            try {
                                // getString throws on a missing key. Every field after the missing
                                // one stays unset, but the message is still stored.
                                JSONObject jsonObject = new JSONObject(message.getBody());
                                receivedMsg.mCallLogMessage.callId = jsonObject.getString("callid");
                                receivedMsg.mCallLogMessage.caller = jsonObject.getString("caller");
                                receivedMsg.mCallLogMessage.receiver = jsonObject.getString("receiver");
                                receivedMsg.mCallLogMessage.calltype = jsonObject.getString("calltype");
                                receivedMsg.mCallLogMessage.timestamp = jsonObject.getString("timestamp");
                                receivedMsg.mCallLogMessage.status = jsonObject.getString("status");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Every subtype reaches storage, including unknown ones, which keep the
                        // original body as text.
                        addConversationMessage(receivedMsg, xmlMessage);
                    }
                }
            };
            connection.addPacketListener(chatPacketListener, chatFilter);

            //Logout message packet
            MessageTypeFilter headlineFilter1 = new MessageTypeFilter(Message.Type.headline);
            PacketListener headlinePacketListener1  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {

                    Message message = (Message)packet;
                    final String subtype = message.getSubtype();

                    // Only the "logout" subtype is acted on, and only when country detection
                    // returns "cn". Any other code, or null, does nothing.
                    if(subtype != null && subtype.equals("logout")){
                    	

                        final CountryDetector detector = new CountryDetector(mContext, new CountryDetector.ResultListener() {
								@Override
								public void onResult(String countryCode, int mcc, int mnc) {
		
										if (countryCode != null && countryCode.equalsIgnoreCase("cn")) {
											// If the app is open, the UI is told through an
											// "xmpp_logout" broadcast. Otherwise the state machine
											// moves straight to the log-off state.
											if (CommonUtils.isAppOpened() && !CommonUtils.isAppClosed(mContext)) {
												AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
														new Runnable() {
															@Override
															public void run() {
																// App state is checked again here because it can
																// change before the posted runnable runs.
																if (CommonUtils.isAppOpened() && !CommonUtils.isAppClosed(mContext)) {
																	final Intent intent = new Intent("xmpp_logout");
																	mContext.sendBroadcast(intent);
																}
															}
														});
		
											} else {
												OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.logOffState, mContext);
												
											}
										}
								}
						});
                        detector.detect();
                    }
                }
            };
            connection.addPacketListener(headlinePacketListener1, headlineFilter1);

            //Groupchat status Packets

            MessageTypeFilter groupChatFilter = new MessageTypeFilter(Message.Type.groupchat);
            connection.addPacketListener(new PacketListener() {
                                             public void processPacket(Packet packet) {
                                                 Message message = (Message) packet;
                                                 // Group chat state is handled for every groupchat
                                                 // packet before any branching.
                                                 performGroupChatState(message);
                                                 String packetId = packet.getPacketID();

                                                 Log.DEBUG(TAG, "GroupChat Recieved " + message.toXML());

                                                 PacketExtension extension = message.getExtension("namespace_avatar");
                                                 if(extension != null){
                                                     Log.DEBUG(TAG, "GroupChat Recieved : Avatar " + extension.toXML());

                                                     if (message.getFrom() != null) {
                                                         // The group id is the node part of the sender,
                                                         // trimmed. The extension XML is passed as the
                                                         // avatar, with a null name.
                                                         String groupId = message.getFrom().split("@")[0].trim();
                                                         updateGroupContact(groupId, null, extension.toXML());
                                                     }
                                                 }
                                                 else if(message.getSubtype() != null && message.getSubtype().equals("like")) {
                                                     //in-live chat room

                                                     String roomid = message.getFrom().split("@")[0];
                                                     String userid = message.getTo().split("@")[0];
                                                     String who_send = "-1";

                                                     if(message.getFrom().split("/").length > 1){
                                                         who_send = message.getFrom().split("/")[1];
                                                     }
                                                     String sent = message.getTimestamp();

                                                     // Likes are only broadcast for the room currently
                                                     // open. They are sent directly, not posted to the
                                                     // main-named thread.
                                                     if(getCurrentRoomId() != null && roomid.equals(getCurrentRoomId())){
                                                         Intent intent = new Intent("live_chatroom_heart_like");
                                                         intent.putExtra("roomid", roomid);
                                                         intent.putExtra("userid", userid);
                                                         intent.putExtra("who_send", who_send);
                                                         intent.putExtra("sent", sent);
                                                         mContext.sendBroadcast(intent);
                                                     }

                                                 }
                                                 else {
                                                     Log.DEBUG(TAG, "GroupChat Recieved : extension == null");

                                                     if (message.getBody() != null) {
                                                         Log.DEBUG(TAG, "GroupChat Recieved : body != null");

                                                         String from = message.getFrom();
                                                         // A message with both a body and a subject returns
                                                         // here. That exit also skips the member_add and
                                                         // member_remove checks further down.
                                                         if (message.getSubject() != null) {
                                                             Log.DEBUG(TAG, "GroupChat Recieved : subject != null");
                                                             return;
                                                         } else {
                                                             Log.DEBUG(TAG, "GroupChat Recieved : subject == null");

                                                             // Only rooms on the conference domain are handled.
                                                             // Other senders fall through without being saved or
                                                             // refreshed.
                                                             if (message.getFrom().contains("@conference.messaging.example")) {

                                                                 String groupId = "";

                                                                 Log.DEBUG(TAG, "GroupChat Recieved : from: " + "@conference.messaging.example");

                                                                 String userId = "";

                                                                 // the sender id is the resource part of the room jid
                                                                 if (from.contains("/")) {
                                                                     String[] temp = from.split("/");
                                                                     userId = temp[temp.length - 1];
                                                                     groupId = from.split("@conference.messaging.example")[0];
                                                                 } else {
                                                                     groupId = from.split("@conference.messaging.example")[0];
                                                                 }

                                                                 // The message is saved as unread before choosing
                                                                 // which UI to notify, whether or not it is the
                                                                 // user's own.
                                                                 saveUnreadConversation(message, userId);

                                                                 message.getBody();

                                                                 String myUserId = String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId());

                                                                 Log.DEBUG(TAG, "GroupChat Recieved : UI_THREAD");

                                                                 if (!userId.equals(myUserId)) {
                                                                     Log.DEBUG(TAG, "GroupChat Recieved : userId: " + userId + ", groupId: " + groupId + ", mCurrentRoomId: " + mCurrentRoomId);

                                                                     if (groupId.equals(mCurrentRoomId)) {
                                                                         // For others' messages in the open room the
                                                                         // timestamp is the current time in milliseconds
                                                                         // times 1000, less 1000, not the server value. For
                                                                         // example, 2000 ms gives 1999000. Own echoed
                                                                         // messages below pass message.getTimestamp()
                                                                         // instead.
                                                                         sendChatFilterBroadcast(message, userId, packetId, String.valueOf(System.currentTimeMillis() * 1000 - 1000), false);
                                                                     }
                                                                     else{
                                                                         // Messages from others in a room that is not open
                                                                         // are shown as a dialog instead of being broadcast.
                                                                         showGroupMessageDialog(message);
                                                                     }
                                                                 } else {
                                                                     //own message is received
                                                                     Log.DEBUG(TAG, "GroupChat Recieved : own user message. userId: " + userId + ", groupId: " + groupId + ", mCurrentRoomId: " + mCurrentRoomId);
                                                                     // Own messages are only broadcast when a chat room
                                                                     // or live chat activity is open on that same room.
                                                                     // Otherwise only the unread save and the list
                                                                     // refresh happen.
                                                                     if(CommonUtils.isActivityOpened(mContext, OncamChatRoomActivity.class.getSimpleName()) ||
                                                                             CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName()) ){

                                                                         if(groupId.equals(mCurrentRoomId)){
                                                                             //the msg is received from the opened chat group.
                                                                             sendChatFilterBroadcast(message, userId, packetId, message.getTimestamp(), true);

                                                                         }
                                                                         else{
                                                                             Log.DEBUG(TAG, "GroupChat Recieved : no chat Activity is opened in the received group");
                                                                         }
                                                                     }
                                                                     else{
                                                                         //no chat activity is opened in the received group.

                                                                         Log.DEBUG(TAG, "GroupChat Recieved : no chat Activity is opened in the received group");

                                                                     }
                                                                 }
                                                                 // The recent list is refreshed for every conference
                                                                 // message with a body, own or not.
                                                                 sendRefreshRecentListBroadcast();
                                                             }
                                                         }
                                                     }
                                                     else{

                                                         // A message with no body but a subject is a group
                                                         // name change. The avatar is passed as null so only
                                                         // the name is updated.
                                                         if(message.getSubject() != null) {
                                                             if( message.getFrom() != null ) {
                                                                 String groupid = message.getFrom().split("@")[0].trim();
                                                                 String groupName = message.getSubject();
                                                                 updateGroupContact(groupid, groupName, null);
                                                             }
                                                         }
                                                     }

                                                     // member_add and member_remove are only checked in
                                                     // this last branch. Packets carrying the avatar
                                                     // extension or the "like" subtype never reach them.
                                                     if(message.getSubtype() != null && message.getSubtype().trim().equals("member_add")) {
                                                         UiUtils.logLn("PG: 2881: OncamXmppConnection: member added: xml: " + packet.toXML() );
                                                         //a participant is added.
                                                         String groupid = packet.getFrom().split("@")[0];


                                                         try {
                                                             // The lookup filters on contact type "group", the
                                                             // group id and the current user as owner. Any
                                                             // database error is swallowed, and the recent-list
                                                             // refresh and broadcasts below still run.
                                                             UserContactDao userContactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                                                             List<UserContact> userContacts = userContactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("group"),
                                                                     UserContactDao.Properties.UserId.eq(groupid),
                                                                     UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();

                                                             if(!userContacts.isEmpty()){

                                                                 for (UserContact userContact : userContacts){
                                                                     // The count only changes when it is already above 1,
                                                                     // so a stored count of 0 or 1 stays as it is.
                                                                     if (userContact.getMemberNum() > 1){
                                                                         userContact.setMemberNum(userContact.getMemberNum() + 1);
                                                                     }
                                                                 }
                                                                 // All matched contacts are written in one
                                                                 // transaction.
                                                                 userContactDao.updateInTx(userContacts);
                                                             }
                                                         }
                                                         catch (Exception e){
                                                             // ignored
                                                         }

                                                         //refresh recent list item
                                                         updateRecentListFromUsers(Arrays.asList(groupid));

                                                         // While in a call, no member list fetch or UI
                                                         // broadcast happens. The database and recent-list
                                                         // updates above have already run.
                                                         if(!isInCall()){
                                                             if( packet != null &&
                                                                     packet.getFrom() != null &&
                                                                     groupid != null && groupid.trim().length() != 0 ) {

                                                                 // A member list fetch is sent only when the changed
                                                                 // group is the current room.
                                                                 if(mCurrentRoomId != null && mCurrentRoomId.equals(groupid) && !isInCall()) {
                                                                     //update room member list of the current room
                                                                     sendXmppMessageForFetchingRoomMemberList(groupid);
                                                                 }

                                                                 if(!isInCall()) {
                                                                     Intent intent1 = new Intent("MemberRoleChanged");
                                                                     intent1.putExtra("groupid", groupid);
                                                                     mContext.sendBroadcast(intent1);
                                                                 }
                                                             }

                                                         }
                                                     }
                                                     else if(message.getSubtype() != null && message.getSubtype().trim().equals("member_remove")) {
                                                         UiUtils.logLn("PG: 2881: OncamXmppConnection: member removed: xml: " + packet.toXML() );
                                                         //a participant is removed.
                                                         String groupid = packet.getFrom().split("@")[0];

                                                         try {

                                                             UserContactDao userContactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                                                             List<UserContact> userContacts = userContactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("group"),
                                                                     UserContactDao.Properties.UserId.eq(groupid),
                                                                     UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();

                                                             if(!userContacts.isEmpty()){

                                                                 for (UserContact userContact : userContacts){
                                                                     // The count only drops while above 1, so it never
                                                                     // goes below 1.
                                                                     if (userContact.getMemberNum() > 1){
                                                                         userContact.setMemberNum(userContact.getMemberNum() - 1);
                                                                     }
                                                                 }
                                                                 userContactDao.updateInTx(userContacts);
                                                             }
                                                         }
                                                         catch (Exception e){
                                                             // ignored
                                                         }

                                                         //refresh recent list item
                                                         updateRecentListFromUsers(Arrays.asList(groupid));

                                                         if (message.getMemberJid() != null) {
                                                             String memberJid = message.getMemberJid().split("@")[0];
                                                             //remove participant from room member list
                                                             if( !getRoomMemberInfos().isEmpty() ) {
                                                                 for( RoomMemberInfo info : getRoomMemberInfos() ) {
                                                                     // This is a prefix match on the member jid, so "12"
                                                                     // also matches a member whose jid starts with "123".
                                                                     // Only the first match is removed.
                                                                     if( info.jid.startsWith(memberJid) ) {
                                                                         getRoomMemberInfos().remove(info);
                                                                         // The break must follow remove(). Carrying on a
                                                                         // for-each over an ArrayList or any other fail-fast
                                                                         // list after changing it throws
                                                                         // ConcurrentModificationException.
                                                                         break;
                                                                     }
                                                                 }
                                                             }

                                                             // The UI broadcast needs a member jid in the message
                                                             // and no active call.
                                                             if(!isInCall()){
                                                                 //send broadCast to update UI
                                                                 if( groupid != null && groupid.trim().length() != 0  ) {
                                                                     Intent intent2 = new Intent("FetchedRoomMemberList");
                                                                     intent2.putExtra("groupid", groupid);
                                                                     mContext.sendBroadcast(intent2);
                                                                 }
                                                             }
                                                         }
                                                     }
                                                 }
                                             }
                                         }
                                , groupChatFilter);

            //Headline Packets
            MessageTypeFilter headlineFilter = new MessageTypeFilter(Message.Type.headline);
            PacketListener headlinePacketListener  = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					
					Message message = (Message) packet;

                    String xmlMessage = message.toXML();
                    Log.DEBUG(TAG, "Message.Type.headline : message : " + xmlMessage);

                    String body = message.getBody();

					// An empty or null body always ends here with a warning, even when a missed
					// call was counted.
					if(body == null || body.isEmpty()) {

                        // The missed-call extension bumps the missed-call counter under its key
                        // and action.
                        PacketExtension extension = message.getExtension("oncam:call:missed");

                        Log.DEBUG(TAG, "Message.Type.headline : missed call : " + xmlMessage);

                        if( extension != null ) {
                            Log.DEBUG(TAG, "Message.Type.headline : broadcast missed call : " + xmlMessage);
                            increaseNotificationSquareValue("KEY_MISSED_CALL", "ACTION_MISSED_CALL");
                        }

					    Log.WARNING(TAG, "Message.Type.headline : null body");
                        return;
                    }
					else{

                        Log.DEBUG(TAG, "User Avatar change Recieved : Avatar " + body);
                        if( message.getFrom() != null ) {
                            // A non-empty headline body is taken as the sender's new avatar, keyed
                            // by the trimmed node part.
                            String userid = message.getFrom().split("@")[0].trim();
                            updateUserContact(userid, body);
                        }

					}
				}
			};
			connection.addPacketListener(headlinePacketListener, headlineFilter);

            //Group Presence Packets.
            PacketListener callHistoryPresencePacketListener  = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Log.DEBUG(TAG, packet.toXML());
                    try {
                        // Exceptions are caught here so one malformed presence cannot escape the
                        // listener.
                        processCallHistoryPresencePacket(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonUtils.printStackTrace(e);
                    }
                }
            };
            connection.addPacketListener(callHistoryPresencePacketListener, new CallHistoryPresenceFilter());


            PacketListener groupLeftPacketListener = new PacketListener() {
                @Override
                public void processPacket(final Packet packet) {

                    String userid = StringUtils.parseName(packet.getFrom());
                    // Only numeric sender nodes drive the gone-state UI. The database task below
                    // runs for every unavailable presence.
                    if (userid != null && TextUtils.isDigitsOnly(userid)) {

                        // Only the first open screen in this order is checked: conversation, then
                        // chat room, then live chat.
                        if (CommonUtils.isActivityOpened(mContext, OncamConversationActivity.class.getSimpleName())) {
                            //OncamConversationActivity is opened
                            String chatuserId = getCurrentUserChatId();
                            if (chatuserId != null) {
                                // Both sides are compared as node parts, without domain or
                                // resource.
                                chatuserId = chatuserId.split("@")[0];
                                if (chatuserId != null && chatuserId.equals(userid)) {

                                    final String userId = userid;
                                    //send gone state message to the OncamConversationActivity
                                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                            new Runnable() {
                                                @Override
                                                public void run() {

                                                    Intent intent = new Intent("ChatStateAlarm");
                                                    intent.putExtra("from", userId);
                                                    intent.putExtra("ChatState", ChatState.gone.toString());
                                                    mContext.sendBroadcast(intent);

                                                }
                                            });
                                }
                            }

                        } else if (CommonUtils.isActivityOpened(mContext, OncamChatRoomActivity.class.getSimpleName())) {
                            //OncamChatRoomActivity is opened

                            boolean isInGroupMember = false;

                            if (mCurrentMemberList != null && !mCurrentMemberList.isEmpty()) {
                                for (RoomMemberInfo info : mCurrentMemberList) {
                                    // This uses exact equality with info.jid, unlike the prefix
                                    // match used for member removal.
                                    if (userid.equals(info.jid)) {
                                        isInGroupMember = true;
                                        break;
                                    }
                                }
                            }

                            if (isInGroupMember) {
                                final String userId = userid;
                                //send gone state message to the OncamChatRoomActivity
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent("GroupChatStateAlarm");
                                                intent.putExtra("from", userId);
                                                intent.putExtra("groupid", getCurrentRoomId());
                                                intent.putExtra("ChatState", ChatState.gone.toString());
                                                mContext.sendBroadcast(intent);
                                            }
                                        });
                            }

                        } else if (CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName())) { //in live chat room
                            String ytpublisherid = getYtPublisherId();
                            if (ytpublisherid != null && ytpublisherid.equals(userid)) {
                                final String userId = userid;
                                //send broadcast to live chat UI
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent("YtPublisher");
                                                intent.putExtra("from", userId);
                                                mContext.sendBroadcast(intent);
                                            }
                                        });
                            }
                        }
                    }

                    // The removal check runs on the database executor, off the listener thread.
                    // packet is final so the task can read it.
                    DbTaskExecutor.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MUCUser extension = (MUCUser)packet.getExtension("x", "http://jabber.org/protocol/muc#user");

                                // This is a suffix match on the full from address. An own user id
                                // of 5 also matches a from address ending in "15".
                                if(packet.getFrom().endsWith("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId())){
                                    // An unavailable presence for this user with affiliation
                                    // "none" is taken as this user being removed from the group.
                                    if(extension != null && extension.getItem() != null && extension.getItem().getAffiliation() != null && extension.getItem().getAffiliation().equalsIgnoreCase("none")) {
                                        String fromname = ((Presence) packet).getFrom();
                                        // If the from address lacks the conference domain, indexOf
                                        // returns -1 and substring throws. The Throwable catch
                                        // below then ends the task quietly.
                                        final String roomid = fromname.substring(0, fromname.indexOf("@conference.messaging.example"));

                                        // The group is removed locally first. The dialog is shown
                                        // only when the stored moderator differs from the contact
                                        // owner, but the refresh and "ExitGroup" broadcasts go out
                                        // whenever something was removed.
                                        List<UserContact> lstContact = removeGroupFromLocal(roomid);
                                        if (!lstContact.isEmpty()) {
                                            if ((!lstContact.get(0).getModeratorId().equals(lstContact.get(0).getContactOwner()))) {
                                                String groupname = lstContact.get(0).getFullName();
                                                final String removedMsg = String.format(mContext.getResources().getString(R.string.you_were_removed_from_xyz_group), "" + groupname);
                                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            UiUtils.showRemoveFromGroupDialog(mContext, removedMsg);
                                                        } catch (Exception e) {
                                                            // ignored
                                                        }
                                                    }
                                                });
                                            }

                                            //refresh the recent list
                                            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent("RefreshRecentList");
                                                    intent.putExtra("message", "notifystatus");
                                                    mContext.sendBroadcast(intent);

                                                    //notify user is removed from group
                                                    Intent intent2 = new Intent("ExitGroup");
                                                    intent2.putExtra("groupid", roomid);
                                                    mContext.sendBroadcast(intent2);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            catch (Throwable t){
                                t.printStackTrace();
                            }
                        }
                    });
                }
            };
            // This accepts every unavailable presence, from users and rooms alike.
            PacketFilter unavailablePacketFilter = new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    boolean accept = false;
                    if (packet instanceof Presence) {
                        Presence presence = (Presence) packet;
                        accept = Presence.Type.unavailable.equals(presence.getType());
                    }
                    return accept;
                }
            };

            connection.addPacketListener(groupLeftPacketListener, unavailablePacketFilter);

            //receives Success Message after the QR code Verification
            PacketListener qrSuccessListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    try {
                        // The success element is looked up as "qr_pass_success" in the
                        // "jabber:client" namespace. The cast to Presence below holds because the
                        // filter admits only presences.
                        Object packet_extension = packet.getExtension("qr_pass_success", "jabber:client"); // element name, namespace
                        if (packet_extension != null) {
                            MUCUser extension = (MUCUser)packet.getExtension("x", "http://jabber.org/protocol/muc#user");
                            // Only a "member" affiliation counts as a successful join. Any other
                            // affiliation is ignored.
                            if (extension != null && extension.getItem() != null && extension.getItem().getAffiliation() != null
                                    && extension.getItem().getAffiliation().equalsIgnoreCase("member")) {
                                String fromname = ((Presence) packet).getFrom();
                                final String roomid = fromname.substring(0, fromname.indexOf("@conference.messaging.example"));
                                Intent intent = new Intent("QRGroupJoined");
                                intent.putExtra("qr_invite", "qr_join_success");
                                intent.putExtra("roomid", roomid);
                                mContext.sendBroadcast(intent);
                            }
                        }
                    }
                    catch (Throwable t){
                        t.printStackTrace();
                    }
                }
            };
            // This accepts only presences that carry the QR success extension.
            PacketFilter qrVerificationSuccessPacketFilter = new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    boolean accept = false;
                    if (packet instanceof Presence) {
                        Presence presence = (Presence) packet;
                        packet.getExtensions();
                        Object ext = presence.getExtension("qr_pass_success", "jabber:client");
                        accept = (ext != null);
                    }
                    return accept;
                }
            };
            connection.addPacketListener(qrSuccessListener, qrVerificationSuccessPacketFilter);

        }
        else {
            Log.ERROR(TAG, "null xmpp connection object");
        }
    }

    // processing contact info
    private void updateUserContact(String userId, String imageUrl) {
        Log.DEBUG(TAG, "update user contact");
        for (int i = 0; i < mPeopleInfoList.size(); i++) {
            // The stored id carries a domain, so only the part before "@" is compared. Callers
            // must pass the bare user id.
            String senderId = mPeopleInfoList.get(i).userid.split("@")[0].trim();
            if (senderId != null && senderId.equals(userId)) {
                if (imageUrl != null) {
                    mPeopleInfoList.get(i).url = imageUrl;
                    mPeopleInfoList.get(i).setUrl1(imageUrl);
                }
                Log.DEBUG(TAG, "user info updated");
            }
        }

        // Database work runs on the DB executor, and the broadcast is then posted to the main
        // thread. The broadcast goes out even when the query or update threw, and its url may be
        // null.
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try{
                    UserContactDao contactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                    List<UserContact> existingContacts = contactDao.queryBuilder()
                            .where(UserContactDao.Properties.UserId.eq(userId),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
                            .list();

                    List<UserContact> updatedContacts = new ArrayList<>();
                    for (UserContact contact : existingContacts) {
                        if (contact.getUserId().equals(userId)) {
                            if (imageUrl != null) {
                                contact.setUrl1(imageUrl);
                            }
                            updatedContacts.add(contact);
                        }
                    }

                    Log.DEBUG(TAG, "updated contacts == " + updatedContacts.size());
                    if (!updatedContacts.isEmpty()) {
                        contactDao.updateInTx(updatedContacts);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable(){
                    @Override
                    public void run() {
                        Log.DEBUG(TAG, "processPacket(headline)  -:- broadcasting image url");
                        Intent intent = new Intent("Profile_PhotoFilter");
                        intent.putExtra("Profile_PhotoUrl", imageUrl);
                        intent.putExtra("userId", "" + userId);
                        mContext.sendBroadcast(intent);
                    }
                });
            }
        });
    }

    private void updateGroupContact(final String roomId, final String subject, String photoUrl) {
        // Nothing to apply, so neither the list, the database nor any broadcast is touched.
        if (roomId == null || (subject == null && photoUrl == null)) {
            return;
        }

        for (int i = 0; i < mPrivateRoomList.size(); i++) {
            if (mPrivateRoomList.get(i).roomId.equals(roomId)) {
                if (subject != null) {
                    mPrivateRoomList.get(i).name = subject;
                }
                if (photoUrl != null) {
                    mPrivateRoomList.get(i).url = photoUrl;
                }
            }
        }

        // The parameter is not final, so this copy is what the inner runnables capture.
        final String finalphotoUrl = photoUrl;
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the main-thread runnable can read it. It stays empty
                // when the query fails, which suppresses the recent-list refresh but not the room
                // broadcast.
                List<UserContact> updatedContacts = new ArrayList<>();
                try{
                    UserContactDao contactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                    List<UserContact> existingContacts = contactDao.queryBuilder()
                            .where(UserContactDao.Properties.UserId.eq(roomId),
                                    UserContactDao.Properties.ContactType.eq("group"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
                            .list();


                    for (UserContact contact : existingContacts) {
                        if (contact.getUserId().equals(roomId)) {
                            if (finalphotoUrl != null) {
                                contact.setUrl1(finalphotoUrl);
                            }
                            if (subject != null) {
                                contact.setFullName(subject);
                            }
                            updatedContacts.add(contact);
                        }
                    }

                    if (!updatedContacts.isEmpty()) {
                        contactDao.updateInTx(updatedContacts);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable(){
                    @Override
                    public void run() {
                        // The recent list is refreshed only when at least one stored group row
                        // changed.
                        if (!updatedContacts.isEmpty()) {
                            sendRefreshRecentListBroadcast();
                        }

                        Intent intent = new Intent("privateRoomGetPhotoUrl");
                        intent.putExtra("roomId", roomId);

                        if (subject != null) {
                            intent.putExtra("PrivateRoomSubject", subject);
                        }
                        if (finalphotoUrl != null) {
                            intent.putExtra("GroupPhotoUrl", finalphotoUrl);
                        }
                        mContext.sendBroadcast(intent);
                    }
                });
            }
        });
    }

    public void sendXmppMessageForSendMediaImageMessage(int sentTo, List<String> selectedPeople, String imageInfo, String url) {
        final int selectTo = sentTo;
        final List<String> selectedContacts = selectedPeople;
        String snapSendTo = "pictures.im.example";
        final SnapMessage finalMessage = new SnapMessage();
        finalMessage.setTo(snapSendTo);
        finalMessage.setBody(url);
        if (sentTo == 10001) // followers
        {
            finalMessage.setType(SnapMessage.Type.followers);
        } else if (sentTo == 10002) // favorites
        {
            finalMessage.setType(SnapMessage.Type.favorites);
        } else {
            // Group and negroup sends need at least one selected entry. An empty selection, or any
            // code other than the four handled ones, returns without sending.
            if (selectedPeople.size() < 1)
                return;

            if (sentTo == 10004) // group
            {
                // Only the first selected entry is used, as the group id.
                String groupId = selectedPeople.get(0);
                finalMessage.setType(SnapMessage.Type.egroup);
                finalMessage.setMembers(groupId);
            } else if (sentTo == 10003) // negroup
            {
                String members = "";

                if (selectedPeople.size() == 1) {
                    String receiver = selectedPeople.get(0);
                    members = receiver + "@im.example";
                } else {
                    members = selectedPeople.get(0) + "@im.example";

                    for (int i = 1; i < selectedPeople.size(); i++) {
                        members = members + "," + selectedPeople.get(i) + "@im.example";
                    }
                }

                finalMessage.setType(SnapMessage.Type.negroup);
                finalMessage.setMembers(members);
            } else {
                return;
            }
        }

        mXmppThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                try {
                    // With no connection the packet is dropped silently. Send errors are caught
                    // here, so they do not reach onException.
                    if (getConnection() != null) {
                        getConnection().sendPacket(finalMessage);
                    }
                } catch (Exception e) {
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet to ");
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onResult(Object obj) {
                // Only group and negroup sends update the recent list. It is built from the
                // selected ids, which for group is the group id alone.
                if (selectTo == 10003 || selectTo == 10004) {

                    UiUtils.logLn("PG3155 sendXmppMessageForSendMediaImageMessage selectedContacts size:"+selectedContacts.size());
                    getInstance().updateRecentListFromUsers(selectedContacts);
                }
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    public void sendXmppMessageForSendMediaVideoMessage(boolean isAuto,
                                                        int sentTo, List<String> selectedPeople, String filepath, float len, int mode) {
        final int selectTo = sentTo;
        final List<String> selectedContacts = selectedPeople;
        String deviceType = "";
        if (isAuto)
            deviceType = "<device_type>android</device_type>";
        // With len 4.5, mode 1 and filepath "a.mp4", the result starts
        // "<metadata><len>4.5</len><mode>1</mode><files>a.mp4</files>".
        String metaData = "<metadata><len>" + len + "</len><mode>" + mode
                + "</mode><files>" + filepath
                + "</files><emojiinfos/><textinfor/><filterinfor/></metadata>";
        String options = null;
        if (sentTo == 10001) // followers
        {
            // The upload id is the current epoch time in milliseconds, so two sends within the
            // same millisecond share an id.
            long uploadId = new Date().getTime();
            options = "<options xmlns='http://jabber.org/protocol/upload'><uploadid>"
                    + uploadId
                    + "</uploadid><type>video</type>" + deviceType + "<sharetype>"
                    + SnapMessage.Type.followers
                    + "</sharetype><receivers>"
                    + SnapMessage.Type.followers
                    + "</receivers>" + "<stream name='media'/>"
                    + metaData + "</options>";
        } else if (sentTo == 10002) // favorites
        {
            long uploadId = new Date().getTime();
            options = "<options xmlns='http://jabber.org/protocol/upload'><uploadid>"
                    + uploadId
                    + "</uploadid><type>video</type>" + deviceType + "<sharetype>"
                    + SnapMessage.Type.favorites
                    + "</sharetype><receivers>"
                    + SnapMessage.Type.favorites
                    + "</receivers>" + "<stream name='media'/>"
                    + metaData + "</options>";
        } else {
            if (selectedPeople.size() < 1)
                return;

            // Group uploads name the group in groupid and leave receivers empty. Negroup uploads
            // list the members in receivers.
            if (sentTo == 10004) // group
            {
                String groupId = selectedPeople.get(0);
                long uploadId = new Date().getTime();
                options = "<options xmlns='http://jabber.org/protocol/upload'><uploadid>"
                        + uploadId
                        + "</uploadid><type>video</type>" + deviceType + "<sharetype>"
                        + SnapMessage.Type.egroup
                        + "</sharetype><groupid>"
                        + groupId
                        + "</groupid><receivers/>" + "<stream name='media'/>"
                        + metaData + "</options>";
            } else if (sentTo == 10003) // negroup
            {
                String members = "";

                if (selectedPeople.size() == 1) {
                    String receiver = selectedPeople.get(0);
                    members = receiver + "@im.example";
                } else {
                    members = selectedPeople.get(0) + "@im.example";

                    for (int i = 1; i < selectedPeople.size(); i++) {
                        members = members + "," + selectedPeople.get(i) + "@im.example";
                    }
                }

                long uploadId = new Date().getTime();
                options = "<options xmlns='http://jabber.org/protocol/upload'><uploadid>"
                        + uploadId
                        + "</uploadid><type>video</type>"+deviceType+"<sharetype>"
                        + SnapMessage.Type.negroup
                        + "</sharetype><receivers>"
                        + members
                        + "</receivers>" + "<stream name='media'/>"
                        + metaData + "</options>";
            } else {
                return;
            }
        }
        final String finalOptions = options;
        // The options string is returned verbatim as the IQ child element, with no further
        // escaping.
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return finalOptions;
            }
        };
        // The sender is the session user id with the same domain suffix used for members.
        String from = OncamApplication.getInstance().getSession().getUserId() + "@im.example";
        iq.setFrom(from);
        iq.setTo("files.im.example");
        iq.setType(IQ.Type.SET);

        final IQ finalMessage = iq;
        mXmppThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                try {
                    if (getConnection() != null) {
                        getConnection().sendPacket(finalMessage);
                    }
                } catch (Exception e) {
                    android.util.Log.d(TAG, "Exception thrown while sending xmpp packet to ");
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onResult(Object obj) {
                if (selectTo == 10003 || selectTo == 10004) {

                    UiUtils.logLn("PG3155 sendXmppMessageForSendMediaVideoMessage selectedContacts size:"+selectedContacts.size());

                    getInstance().updateRecentListFromUsers(selectedContacts);
                }
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    private void snapImageProcess(Packet packet) {
        try {
            String ownNumber = packet.getTo().split("@")[0].trim();
            // The local part of the recipient must be numeric and equal the session user id. Any
            // other value returns early, and a non-numeric one throws into the outer catch, so the
            // packet is dropped either way.
            if (Integer.valueOf(ownNumber) != (OncamApplication.getInstance().getSession().getUserId())) {
                return;
            }
            if (packet instanceof SnapMessage) {
                final SnapMessage smsg = (SnapMessage) packet;
                final UnreadConversation newMessage = new UnreadConversation();
                // The stored time is 1000 ms before receipt. A packet handled at 10000 ms is
                // stamped 9000.
                newMessage.timestamp = System.currentTimeMillis() - 1000;
                newMessage.senderId = smsg.getFrom().split("@")[0] + "@chatweb.ixlavio.com";
                try {
                    // A sender whose local part is not numeric is recorded as -1, while senderId
                    // still holds the text form.
                    newMessage.from = Integer.parseInt(smsg.getFrom().split("@")[0]);
                } catch (Exception e) {
                    newMessage.from = -1;
                }
                newMessage.mediaDuration = "5";
                newMessage.unreadCount = 1;
                newMessage.messageType = "image";
                newMessage.mediaUrl = smsg.getBody();

                // For egroup snaps the members field replaces the sender, so the unread entry and
                // the recent list are keyed by it rather than by the sender.
                if (smsg.getType() == SnapMessage.Type.egroup) {
                    newMessage.senderId = smsg.getMembers();
                }

                // A snap without a body is neither saved nor counted in the notification badge.
                if (newMessage.mediaUrl != null) {
                    OncamApplication.getInstance().getSession().getUnreadMessageStore().saveUnreadMediaMessage(newMessage);
                    // Only follower snaps from someone not yet in the people list need their
                    // contact info fetched first.
                    if (smsg.getType() == SnapMessage.Type.followers) {
                        if (!searchPeopleList(newMessage.senderId)) {
                            CommonUtils.getSnapFollowerContactInfo(OncamApplication.getInstance(), newMessage.senderId);
                        } else {
                            updateRecentListFromMessage(newMessage.senderId);
                        }
                    } else {
                        updateRecentListFromMessage(newMessage.senderId);
                    }
                    increaseNotificationSquareValue("NEW_REQUESTED_SNAPPING", "GotNewRequestedSnapping");
                }
            } else if (packet instanceof VideoMessage) {
                final VideoMessage mmsg = (VideoMessage) packet;
                int auto = mmsg.getMode();
                String type = mmsg.getType();
                // A video of type "auto" with a non-empty call id goes to
                // onlineAutoRecordingHandle whatever its mode. isAutoRecordedVideo additionally
                // requires mode 0, so the two tests are not interchangeable.
                if (type != null && type.equals("auto") && mmsg.getCallId() != null && !mmsg.getCallId().isEmpty()) {
                    onlineAutoRecordingHandle(mmsg);
                } else {
                    final UnreadConversation newMessage = new UnreadConversation();
                    newMessage.timestamp = System.currentTimeMillis() - 1000;
                    newMessage.senderId = mmsg.getFrom().split("@")[0] + "@chatweb.ixlavio.com";
                    try {
                        newMessage.from = Integer.parseInt(mmsg.getFrom().split("@")[0]);
                    } catch (Exception e) {
                        newMessage.from = -1;
                    }

                    newMessage.mediaDuration = "" + mmsg.getLen();
                    newMessage.unreadCount = 1;
                    newMessage.messageType = "video";
                    newMessage.deviceType = mmsg.getDeviceType();


                    if (isAutoRecordedVideo(mmsg)) {
                        newMessage.isAutoRecording = 1;
                    }

                    // The first file becomes mediaUrl and every later file overwrites mediaUrl1.
                    // With files a, b and c, mediaUrl1 ends up as c.
                    if (mmsg.getFiles().size() > 0) {
                        Iterator<String> iterator = mmsg.getFiles().iterator();
                        int index = 0;
                        String file = "";
                        while (iterator.hasNext()) {
                            file = iterator.next();
                            // auto recordings and S3 links already carry a full url
                            if (index == 0) {
                                if (isAutoRecordedVideo(mmsg) || file.contains("s3.amazonaws.com")) {
                                    newMessage.mediaUrl = file;
                                } else {
                                    // Plain file names are relative, so DOWNLOAD_URL is prepended.
                                    // A name "x.mp4" becomes DOWNLOAD_URL + "x.mp4".
                                    newMessage.mediaUrl = HTTPServiceAPI.DOWNLOAD_URL + file;
                                }
                            } else {
                                if (isAutoRecordedVideo(mmsg) || file.contains("s3.amazonaws.com")) {
                                    newMessage.mediaUrl1 = file;
                                } else {
                                    newMessage.mediaUrl1 = HTTPServiceAPI.DOWNLOAD_URL + file;
                                }
                            }
                            index++;
                        }
                    }

                    // For auto recordings the sender key is replaced by the call id only when it
                    // is non-blank. Otherwise a group id, if present, keys the message to the
                    // group.
                    if (isAutoRecordedVideo(mmsg)) {
                        if (mmsg.getCallId() != null && !mmsg.getCallId().trim().isEmpty())
                            newMessage.senderId = mmsg.getCallId();
                    } else if (mmsg.getGroupid() != null && mmsg.getGroupid().trim().length() > 0) {
                        newMessage.senderId = mmsg.getGroupid();
                    }

                    // Auto-recorded videos are never stored or notified here, even with a url.
                    // Other videos without a first file url are skipped too.
                    if (newMessage.mediaUrl != null && !isAutoRecordedVideo(mmsg)) {
                        OncamApplication.getInstance().getSession().getUnreadMessageStore().saveUnreadMediaMessage(newMessage);
                        // Group videos update the recent list directly. A one-to-one sender
                        // missing from the people list triggers a contact fetch instead.
                        if (mmsg.getGroupid() != null && !mmsg.getGroupid().isEmpty()) {
                            updateRecentListFromMessage(newMessage.senderId);
                        } else if (!searchPeopleList(newMessage.senderId)) {
                            CommonUtils.getSnapFollowerContactInfo(OncamApplication.getInstance(), newMessage.senderId);
                        } else {
                            updateRecentListFromMessage(newMessage.senderId);
                        }
                        increaseNotificationSquareValue("NEW_REQUESTED_SNAPPING", "GotNewRequestedSnapping");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isAutoRecordedVideo(VideoMessage message) {
        int mode = message.getMode();
        return mode == 0 && message.getType() != null && "auto".equals(message.getType());
    }

    private void processCallHistoryPresencePacket(Packet p) {
        UiUtils.logLn("PM: CallHistoryPresencePacket : " + p.toXML());
        final CallHistoryPresence presence = (CallHistoryPresence) p;
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DaoIdentified recentEntry = getRecentListEntry(presence);
                    // An available presence adds the call to the recent list. Any other type first
                    // records the entry under its call id in Call_End_Presence_Packet, then
                    // removes it.
                    if (presence.presenceType == Presence.Type.available) {
                        addEntryToRecent(recentEntry);
                    } else {
                        Call_End_Presence_Packet.put(presence.callid, recentEntry);
                        removeEntryFromRecent(recentEntry);
                    }

                    CallHistoryDto historyDto = CallHistoryDto.CallHistoryDtoHelper.fromPresence(presence);

                    try {
                        String callid = historyDto.getCallHistoryCallid();

                        // A pending member list for this call is applied once and then removed, so
                        // a second presence for the same call keeps the list from the DTO.
                        String clist = FOR_HOST_TEMP_MEMBER.get(callid);
                        if (clist != null) {
                            historyDto.setCallHistoryMemberslist(clist);
                            FOR_HOST_TEMP_MEMBER.remove(callid);
                        }
                    } catch (Exception ee) {
                    }

                    updateHistoryPresence(historyDto);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateHistoryPresence(CallHistoryDto dto) {

        long timestamp = dto.getCallHistoryTimestamp();
         /* Do not process wrong timestamp*/
        if (timestamp != 0){

            if(!dto.getCallHistoryUser().equals(CommonUtils.getCurrentUserId()) && dto.getCallHistoryCallstatus().equals("incoming")) {
                dto.setCallHistoryCallstatus("missed");
            }
            CallHistoryDao callDao = CacheHelper.getInstance(mContext).getCallHistoryDao();

            //  check if an entry for this call already exists
            CallHistoryDto callHistoryDto = callDao.queryBuilder().where(
                    CallHistoryDao.Properties.Callid_H.eq(dto.getCallHistoryCallid()),
                    CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).unique();
            //Workaround for getting the avatar image
            try {
                if (dto.getCallHistoryCalltype() != null && dto.getCallHistoryCalltype().equals("groupcall") && dto.getCallHistoryGroupname() != null && !dto.getCallHistoryGroupname().isEmpty()) {

                    List<UserContact> l = CacheHelper.getInstance(mContext).getUserContactDao().
                            queryBuilder().where(UserContactDao.Properties.ContactType.eq("group"), UserContactDao.Properties.UserId.eq(dto.getCallHistoryGroupname()),
                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
                    if(l != null &&!l.isEmpty())
                    {
                        dto.setCallHistoryUrl(l.get(0).getUrl1());
                    }

                }
            } catch (Exception e){

            }

            if(callHistoryDto == null) {
                try {
                    callDao.insertInTx(dto);
                }
                catch(SQLiteConstraintException ex){
                    // the entry was stored meanwhile: update it instead
                    callHistoryDto = callDao.queryBuilder().where(
                            CallHistoryDao.Properties.Callid_H.eq(dto.getCallHistoryCallid()),
                            CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).unique();
                    if (callHistoryDto != null) {
                        callHistoryDto.setCallHistoryIsLive(dto.getCallHistoryIsLive());
                        callDao.updateInTx(callHistoryDto);
                    }
                }
                if(dto.getCallHistoryUser().equals(CommonUtils.getCurrentUserId()) && dto.getCallHistoryCalltype().equals("privategroupcall")) {
                    requestCalllHistoryonFirstPresence(1);
                }
            }
            else {
                callHistoryDto.setCallHistoryIsLive(dto.getCallHistoryIsLive());
                callHistoryDto.setCallHistoryCallstatus(dto.getCallHistoryCallstatus());

                if(dto.getCallHistoryCalltype() != null && !callHistoryDto.getCallHistoryCalltype().equals(dto.getCallHistoryCalltype()))
                {
                    callHistoryDto.setCallHistoryCalltype(dto.getCallHistoryCalltype());
                    callHistoryDto.setCallHistoryMemberslist(dto.getCallHistoryMemberslist());
                }
                callDao.updateInTx(callHistoryDto);
            }

            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("VideoCallHistory");
                    intent.putExtra("insert", 1);
                    if(CommonUtils.isActivityOpened(mContext, DialogActivity.class.getSimpleName())) {
                        intent.putExtra("isBGRefresh", true);
                    }
                    mContext.sendBroadcast(intent);
                    updateRecentListUsingCallHistory();
                }
            });
        }
        else{
            UiUtils.logLn("PM: 2868 HISTORY : PresenceDto Wrong CallID=" + dto.getCallHistoryCallid());
        }
    }

    private DaoIdentified getRecentListEntry(CallHistoryPresence presence) {
        DaoIdentified e = null;
        if (presence.calltype.equals("groupcall")) {
            e = getPrivateRoomInfo(presence);
        } else if (presence.calltype.equals("privategroupcall")) {
            e = getPrivateGroupCallInfo(presence);
        } else if (presence.calltype.equals("privategroupcallfav")) {
            e = getPrivateGroupCallFavInfo(presence);
        } else if (presence.calltype.equals("publiccall")) {
            e = getPublicCallInfo(presence);
        } else if (presence.calltype.equals("ppvpubliccall")) {
            e = getPpvCallInfo(presence);
        }

        return e;
    }

    private DaoIdentified getPpvCallInfo(CallHistoryPresence presence) {
        Log.TRACE(TAG, "");

        PpvCallInfo ppvInfo = new PpvCallInfo();
        ppvInfo.roomId = presence.callid;
        ppvInfo.hostFirstName = presence.host_firstname;
        ppvInfo.hostLastName = presence.host_lastname;
        ppvInfo.url = presence.avatarUrl;
        ppvInfo.hostId = presence.host;
        ppvInfo.hostUsername = presence.host_username;

        return ppvInfo;
    }

    private DaoIdentified getPublicCallInfo(CallHistoryPresence presence) {
        Log.TRACE(TAG, "");

        PublicCallInfo publicInfo = new PublicCallInfo();
        publicInfo.public_call_id = presence.callid;
        publicInfo.hostFirstName = presence.host_firstname;
        publicInfo.hostLastName = presence.host_lastname;
        publicInfo.hostUsername = presence.host_username;
        publicInfo.hostId = presence.host;
        publicInfo.url = presence.avatarUrl;
        publicInfo.isLive = true;

        return publicInfo;
    }

    private DaoIdentified getPrivateGroupCallFavInfo(CallHistoryPresence presence) {
        Log.TRACE(TAG, "");

        PrivateGroupCallFav fav = new PrivateGroupCallFav();
        fav.roomId = presence.callid;
        fav.hostLastName = presence.host_lastname;
        fav.hostFirstName = presence.host_firstname;
        fav.url = presence.avatarUrl;
        fav.moderatorId = presence.host;
        fav.hostUsername = presence.host_username;
        return fav;
    }

    private PrivateRoomInfo getPrivateRoomInfo(CallHistoryPresence presence) {
        Log.TRACE(TAG, "");

        PrivateRoomInfo info = new PrivateRoomInfo();
        info.roomId = presence.callid;
        info.groupId = presence.groupname;
        info.name = CommonUtils.getPreexistingGroupNameByIdThreadSafe(mContext, presence.groupname);
        if (info.name == null) {
            info.name = presence.host_firstname + " " + presence.host_lastname;
        }
        info.url = presence.avatarUrl;
        info.moderatorId = presence.host;
        info.firstName = presence.host_firstname;
        info.lastName = presence.host_lastname;
        info.isLive = true;
        info.username = presence.host_username;

        return info;
    }

    private DaoIdentified getPrivateGroupCallInfo(CallHistoryPresence callHistoryPresence) {
        Log.TRACE(TAG, "");

        PrivateGroupCallInfo info = new PrivateGroupCallInfo();
        info.roomId = callHistoryPresence.callid;
        info.url = callHistoryPresence.avatarUrl;
        info.moderatorId = callHistoryPresence.host;
        List<PrivateGroupCallInfo.FullName> participants = new ArrayList<>();
        List<String> participantsIds = new ArrayList<>();
        if (callHistoryPresence.privateGroupCallMembersList != null) {
            for (CallHistoryPresence.MembersListEntry member : callHistoryPresence.privateGroupCallMembersList) {
                PrivateGroupCallInfo.FullName fullName = new PrivateGroupCallInfo.FullName();
                fullName.firstName = member.firstName;
                fullName.lastName = member.lastName;
                participants.add(fullName);
                participantsIds.add(member.id);
            }
        }
        participantsIds.add(info.moderatorId);
        participantsIds.remove(String.valueOf(OncamApplication.getInstance().getSession().getLoggedInUserId()));
        info.participants = participants;
        info.participantsIds = participantsIds;
        info.hostUsername = callHistoryPresence.host_username;
        return info;
    }

    public void removeSnapMediaFromRecent(final String jid) {

        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    UserContactDao userDao = CacheHelper.getInstance(mContext).getUserContactDao();
                    List<UserContact> userContacts = userDao.queryBuilder().where(
                            UserContactDao.Properties.UserId.eq(jid.split("@")[0]), UserContactDao.Properties.ContactType.eq("media")).list();
                    if (userContacts.size() > 0) {
                        for(int count = 0; count < userContacts.size(); count++) {
                            userDao.deleteInTx(userContacts.get(count));
                        }
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                            @Override
                            public void run() {
                                sendRefreshRecentListBroadcast();
                            }
                        });
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


    }

    private void removeEntryFromRecent(DaoIdentified privateGroupCallInfo) {
        if (privateGroupCallInfo == null) {
            Log.ERROR(TAG, "not possible to remove entry from recent");
        } else {
            UserContactDao dao = CacheHelper.getInstance(mContext).getUserContactDao();
            final String id = privateGroupCallInfo.getId();

            List<UserContact> userContacts = dao.queryBuilder().where(
                    UserContactDao.Properties.UserId.eq(id), UserContactDao.Properties.ContactType.eq("group"),
                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();

            UserContact contact;
            if (userContacts.size() > 0) {
                contact = userContacts.get(0);
            } else {
                contact = privateGroupCallInfo.getDao();
            }
            contact.setContactType("group");
            contact.setSection("0");
            if (contact.isDueForArchiving() && contact.getGroupId() == null) {
                contact.setLive(false);

                if (privateGroupCallInfo.getDao() != null && privateGroupCallInfo.getDao().getLastContacted() != null) {
                    contact.setLastContacted(privateGroupCallInfo.getDao().getLastContacted());
                } else {
                    contact.setLastContacted(new Date().getTime());
                }
                archivedDuplicateSafeDelete(dao, contact);
                if (contact.getFullName() != null && !contact.getFullName().isEmpty()) {
                    dao.insertOrReplaceInTx(contact);
                }

            } else {
                if (userContacts.size() > 0) {
                    dao.deleteInTx(contact);
                }
            }
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    sendRefreshRecentListBroadcast();
                }
            });
        }

    }

    private void archivedDuplicateSafeDelete(UserContactDao dao, UserContact userContact) {
        Long key = userContact.getArchivedDuplicateId(dao);
        if (key != null) {
            dao.deleteByKeyInTx(key);
        }
    }

    public void sendRefreshRecentListBroadcast() {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("RefreshRecentList");
                intent.putExtra("message", "notifystatus");
                mContext.sendBroadcast(intent);
            }
        });
    }

    private void sendChatFilterBroadcast(final Message pMessage,
                                         final String pGroupchatsentId, final String pMessageId, final String pTimeStamp,
                                         final boolean pOwn) {

        if (pMessage == null) {
            return;
        }
        final String roomId = pMessage.getFrom().split("@conference.chatserver.example")[0];

        if (roomId != null) {

            final String subType = pMessage.getSubtype();
            final String messageBody = pMessage.getBody();
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    String url = null;
                    String duration = null;
                    boolean downloaded = false;

                    if (subType != null && subType.equalsIgnoreCase("audio")) {

                        Log.DEBUG(TAG,
                                "GroupChat Recieved : its audio message");
                        try {
                            JSONObject object = new JSONObject(messageBody);
                            url = object.getString("url");
                            duration = object.getString("duration");
                            String fileName = CommonUtils.getFileNameFromUrl(url);
                            if (CommonUtils.isDownloadedMediaFile(CommonUtils.getAudioFileDirPath(),
                                    fileName)) {
                                downloaded = true;
                            }
                        } catch (Exception e) {
                            Log.ERROR(TAG,
                                    "GroupChat Recieved : Error parsing audio message");
                            e.printStackTrace();
                        }
                    } else {
                        Log.DEBUG(TAG,
                                "GroupChat Recieved : it isnt audio message");
                    }
                    Intent intent = new Intent("chatRoomFilter");

                    intent.putExtra("groupchatsentId", pGroupchatsentId);
                    intent.putExtra("roomId", roomId);
                    intent.putExtra("newGroupMessage", messageBody);
                    intent.putExtra("newGroupMessage_Timestamp", pTimeStamp);
                    intent.putExtra("newGroupMessage_url", url);
                    intent.putExtra("newGroupMessage_duration", duration);
                    intent.putExtra("newGroupMessage_downloaded", downloaded);
                    intent.putExtra("newGroupMessage_own", pOwn);
                    intent.putExtra("newGroupMessage_msgId",
                            pMessageId);
                    intent.putExtra("newGroupMessage_msg_subtype",
                            subType);
                    mContext.sendBroadcast(intent);

                }
            });
        }


    }

    private void saveUnreadConversation(Message pMessage, String pSenderId) {

        if (pMessage == null) {
            return;
        }
        final String roomId = pMessage.getFrom().split("@conference.chatserver.example")[0];

        if (roomId != null) {

            String liveId = OncamApplication.getInstance().getOncamLiveCallId();

            //skip messages that belong to the current live call
            if (liveId == null || liveId.isEmpty() || liveId.equals("-1") || liveId.equals("0") || !roomId.contains(liveId)) {
                UnreadConversation unreadConversation = new UnreadConversation();
                unreadConversation.senderId = roomId;
                unreadConversation.lastmessage = pMessage.getBody();
                unreadConversation.unreadCount = CommonUtils.getCurrentUserId().equals(pSenderId) ? 0:1;
                unreadConversation.timestamp = System.currentTimeMillis() - 1000;
                unreadConversation.messageType = pMessage.getSubtype();
                unreadConversation.mediaUrl = null;
                unreadConversation.mediaDuration = null;

                if (unreadConversation.messageType != null &&
                        (unreadConversation.messageType.equals("audio") ||
                                unreadConversation.messageType.equals("video"))) {
                    try {
                        JSONObject object = new JSONObject(pMessage.getBody());
                        unreadConversation.mediaUrl = object.getString("url");
                        unreadConversation.mediaDuration = object.getString("duration");
                    } catch (Exception e) {
                        Log.ERROR(TAG,
                                "GroupChat Recieved : Error parsing audio " +
                                        "message");
                        e.printStackTrace();
                    }
                } else if (unreadConversation.messageType != null &&
                        unreadConversation.messageType.equals("image")) {
                    unreadConversation.mediaUrl = pMessage.getBody();
                }

                OncamApplication.getInstance().getSession().getUnreadConversationStore().saveUnreadMessage(unreadConversation);
                updateRecentListFromMessage(unreadConversation.senderId);

                sendUnreadMessageNotiBroadcast();
            }
        }

    }

    private void showGroupMessageDialog(Message pMessage) {
        if(pMessage == null) {
            return;
        }
        String rid = pMessage.getFrom().split("@conference.chatserver.example")[0];

        if (rid != null) {

            //Look the room up in the cached list first
            PrivateRoomInfo roomInfo = null;
            for (int index = 0; index < mPrivateRoomList.size(); index++) {
                if(mPrivateRoomList.get(index).roomId.equals(rid)) {
                    roomInfo = mPrivateRoomList.get(index);
                    break;
                }
            }

            if (roomInfo != null) {
                showGroupMessageDialogForRoom(roomInfo, pMessage);
            }
            else {
                final String roomId = rid;
                DbTaskExecutor.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        PrivateRoomInfo roomInfo = UserDaoUtils.getInstance(mContext).getPrivateRoomInfoByGroupId(roomId);
                        showGroupMessageDialogForRoom(roomInfo, pMessage);
                    }
                });

            }
        }
    }

    public void showGroupMessageDialogForRoom(PrivateRoomInfo roomInfo, Message pMessage) {
        if ( roomInfo == null || pMessage == null ) {
            return;
        }

        String rid = pMessage.getFrom().split("@conference.chatserver.example")[0];

        if ( rid != null ) {

            String roomName = roomInfo.name;
            String roomAvatar = roomInfo.url;

            if (roomName == null || roomAvatar == null) {
                Log.DEBUG(TAG, "GroupChat Recieved : room name or avatar null");
                return;
            }

            String msgType = pMessage.getSubtype();

            boolean isAudVid = false;

            if (msgType != null && (msgType.equals("audio") || msgType.equals("video") || msgType.equals("image"))) {
                //do not show any dialog
                isAudVid = true;
            }

            if (!isInCall() && !isAudVid) {
                showChatRoomMessageDialog(rid, roomName, roomAvatar, pMessage.getBody(), pMessage.getSubtype());
            }
        }
    }

    public void showChatRoomMessageDialog(final String userid,
                                           final String username,
                                           final String roomavatar,
                                           final String message,
                                           final String messageType) {


        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(mContext, OncamChatRoomActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("userid", userid);
                    intent.putExtra("username", username);
                    intent.putExtra("roomavatar", roomavatar);
                    intent.putExtra("message", message);

                    UiUtils.showConversationDialog(mContext, intent, messageType);
                    Log.DEBUG(TAG, "GroupChat Recieved : Displaying " +
                            "text msg in header of app");
                } catch (Exception e) {
                    Log.ERROR(TAG, "GroupChat Recieved : Error " +
                            "displaying message in header");
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendUnreadMessageNotiBroadcast() {

        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("GotNewUnreadConversation");
                intent.putExtra("message", "notifystatus");
                mContext.sendBroadcast(intent);
            }
        });
    }

    private void sendRefreshQRGroupInfoBroadcast(String roomId, String roomAvatar, String roomName, String moderatorId) {
        Log.DEBUG(TAG,
                "sendRefreshQRGroupInfoBroadcast()  -:- roomId ==> " + roomId + " -:- url ==> "+roomAvatar+" -:- name ==> "+roomName+" -:- moderatorId ==> "+moderatorId);
        Intent intent = new Intent("QRGroupJoinedList");
        intent.putExtra("userid", roomId);
        intent.putExtra("username", roomName);
        intent.putExtra("roomavatar", roomAvatar);
        intent.putExtra("moderatorId", moderatorId);
        mContext.sendBroadcast(intent);
    }

    private void addEntryToRecent(DaoIdentified privateGroupCallInfo) {
        if (privateGroupCallInfo == null) {
            Log.ERROR(TAG, "not possible to add entry to recent");
        } else {
            UserContactDao dao = CacheHelper.getInstance(mContext).getUserContactDao();
            UserContact contact = privateGroupCallInfo.getDao();
            contact.setContactType("group");
            contact.setSection("0");

            if (contact.getLastContacted() != null) {
                contact.setLastContacted(contact.getLastContacted());
            } else {
                contact.setLastContacted(new Date().getTime());
            }
            archivedDuplicateSafeDelete(dao, contact);
            dao.insertInTx(contact);
            sendRefreshRecentListBroadcast();
        }
    }

    /**
     * The call is recorded as "livecall_reject" before receivers hear about it. The notification
     * is cancelled using the call id's hashCode as its id.
     */
    private void sendLiveCallEndBroadcast(OncamCallAction action) {
        Log.DEBUG(TAG, "CallType: " + action.getType().toLowerCase() + ", callId: " + action.getCallId());
        final Intent i = new Intent("livecall_end");
        OncamApplication.getInstance().setCallStateMapFor(action.getCallId(), "livecall_reject");
        i.putExtra("call_type", action.getType().toLowerCase());
        i.putExtra("private_call_id", action.getCallId());
        // This must use the same id the ongoing notification was posted with.
        CommonUtils.cancelOngoingBGNotification(mContext, action.getCallId().hashCode());
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                .post(new Runnable() {
                    public void run() {
                        mContext.sendBroadcast(i);
                    }
                });
    }

    /**
     * This is synchronized with addConversationMessage, because both walk and change
     * mConversationMessageList.
     */
    private synchronized void performChatState(Message message) {
        PacketExtension pe = message.getExtension("http://jabber.org/protocol/chatstates");

        if (pe == null) {
            return;
        }

        try {

            // valueOf throws for an element name that is not a ChatState. The catch below drops
            // such packets silently.
            final ChatState chatState = ChatState.valueOf(pe.getElementName());
            final String from = StringUtils.parseName(message.getFrom());

            // The match is a substring test against the current chat id. A null chat id ends in
            // the catch, so the state is dropped.
            if (getCurrentUserChatId().contains(from)) {

                // An "active" state from the chat partner marks every acked message as "2".
                // Messages with a null ack are left as they are.
                if (chatState == ChatState.active) {
                    for (int i = 0; i < mConversationMessageList.size(); i++) {
                        final ConversationMessage msg = mConversationMessageList.get(i);
                        if (msg.getAck() != null && !msg.getAck().trim().equals("2")) {

                            msg.setAck("2");
                        }
                    }
                }

                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                        .post(new Runnable() {
                            public void run() {
                                // The chat-state broadcast is sent only for one-to-one chat
                                // messages. Groupchat states are handled in performGroupChatState.
                                if (message.getType().equals(Message.Type.chat)) {
                                    Intent i = new Intent("ChatStateAlarm");
                                    i.putExtra("from", from);
                                    i.putExtra("ChatState", chatState.toString());
                                    mContext.sendBroadcast(i);
                                }
                            }
                        });
            }
        } catch (Exception e) {}
    }

    private synchronized void performGroupChatState(Message message) {
        PacketExtension pe = message.getExtension("http://jabber.org/protocol/chatstates");

        if (pe == null) {
            return;
        }

        try {
            final ChatState chatState = ChatState.valueOf(pe.getElementName());
            String from = message.getFrom();
            // The nickname is the resource after the last "/", so "room@conf/42" gives "42". With
            // no "/", it is the whole JID.
            final String nickname = from.substring(from.lastIndexOf("/") + 1);
            final String roomId = StringUtils.parseName(message.getFrom());

            String currentRoomId = getCurrentRoomId();
            // Only states for the open room are passed on, and the user's own echoed states are
            // ignored.
            if (roomId != null && currentRoomId != null && roomId.equals(currentRoomId)
                    && !nickname.equals(CommonUtils.getCurrentUserId())) {

                String usarId = null;
                if (mCurrentMemberList != null && !mCurrentMemberList.isEmpty()) {
                    // The member's jid is compared with the nickname to find a display first name.
                    // The name stays null if the member list is empty or has no match.
                    for (RoomMemberInfo memberInfo : mCurrentMemberList) {
                        if (nickname.equals(memberInfo.jid)) {
                            usarId = memberInfo.firstname;
                            break;
                        }
                    }
                }
                final String senderFirstName = usarId;

                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                        .post(new Runnable() {
                            public void run() {
                                // "composing" from an unknown member is suppressed. Other states
                                // are still broadcast, with a null from_id.
                                if (message.getType().equals(Message.Type.groupchat)
                                        && !(chatState == ChatState.composing
                                                && senderFirstName == null)) {
                                    Intent i = new Intent("GroupChatStateAlarm");
                                    i.putExtra("from_id", senderFirstName);
                                    i.putExtra("from", nickname);
                                    i.putExtra("groupid", roomId);
                                    i.putExtra("ChatState", chatState.toString());
                                    mContext.sendBroadcast(i);
                                }
                            }
                        });
            }

        } catch (Exception e) {}
    }

    /**
     * The branches are tried in order and only the first match runs. The order is: call log, own
     * audio echo, ack for the open chat, incoming message for the open chat, then any other
     * message that is not an ack.
     */
    private synchronized void addConversationMessage(ConversationMessage cMessage,
            String messageString) {
        boolean alreadyExists = false;
        Log.DEBUG(TAG, "adding conversation to list");
        // Call log entries are not stored. They only make the open conversation refresh.
        if (cMessage.getSubtype() != null && cMessage.getSubtype().equals("calllog")) {
            final Intent i = new Intent("conversation");
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                    .post(new Runnable() {
                        public void run() {
                            mContext.sendBroadcast(i);
                        }
                    });
        } else if ((CommonUtils
                .isActivityOpened(mContext, OncamConversationActivity.class.getSimpleName())
                || CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName()))
                && cMessage.getFromUserId() == cMessage.getToUserId()
                && cMessage.getFromUserId() == OncamApplication.getInstance().getSession().getUserId()
                && cMessage.getSubtype() != null && cMessage.getSubtype().equals("audio")
                && cMessage.mMediaMessage.url != null) {

            // This branch handles the user's own audio message coming back (from, to and session
            // user all equal) while a chat screen is open. It updates the stored entry matched by
            // message id, or else the first audio entry with the same media URL. Nothing is added
            // to the list.
            for (int i = 0; i < mConversationMessageList.size(); i++) {
                ConversationMessage newCMessage = mConversationMessageList.get(i);
                if (newCMessage.getMsgId() != null && !"".equals(newCMessage.getMsgId())
                        && newCMessage.getMsgId().equalsIgnoreCase(cMessage.getMsgId())) {
                    mConversationMessageList.get(i).setTimestamp(cMessage.getTimestamp());
                    mConversationMessageList.get(i).setAck(cMessage.getAck());
                    break;
                } else if (mConversationMessageList.get(i).getSubtype() != null
                        && mConversationMessageList.get(i).getSubtype().equals("audio")
                        && cMessage.mMediaMessage.url
                                .equals(mConversationMessageList.get(i).mMediaMessage.url)) {
                    mConversationMessageList.get(i).setTimestamp(cMessage.getTimestamp());
                    mConversationMessageList.get(i).setAck(cMessage.getAck());
                    break;
                }
            }
            final Intent i = new Intent("conversation");
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                    .post(new Runnable() {
                        public void run() {
                            mContext.sendBroadcast(i);
                        }
                    });

        } else if ((CommonUtils
                .isActivityOpened(mContext, OncamConversationActivity.class.getSimpleName())
                || CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName()))
                && cMessage.getFromUserId() == cMessage.getToUserId() && cMessage.getAck() != null
                && (cMessage.getAck().equals("2") || cMessage.getAck().equals("1")
                        || cMessage.getAck().equals("0"))
                && cMessage.getDest() != null && getCurrentUserChatId() != null
                && cMessage.getDest().equals(getCurrentUserChatId())) {

            // This branch handles an ack for the open chat. The entry is matched by message id
            // first, or else by the same recipient, same non-empty text and a timestamp that is
            // null or equal. Only the first match is updated.
            for (int i = 0; i < mConversationMessageList.size(); i++) {

                ConversationMessage msg = mConversationMessageList.get(i);

                if (msg.getMsgId() != null && !"".equals(msg.getMsgId())
                        && msg.getMsgId().equalsIgnoreCase(cMessage.getMsgId())) {
                    if (cMessage.getTimestamp() != null && !cMessage.getTimestamp().isEmpty()) {
                        msg.setTimestamp(cMessage.getTimestamp());
                    } else {
                        // An empty or null timestamp falls back to the message date in epoch
                        // milliseconds.
                        msg.setTimestamp(String.valueOf(cMessage.getDate().getTime()));
                    }

                    msg.setAck(cMessage.getAck());
                    break;

                } else if (cMessage.getDest().contains("" + msg.getToUserId())
                        && cMessage.getMessage() != null && !cMessage.getMessage().isEmpty()
                        && cMessage.getMessage().equals(msg.getMessage()) && (msg.getTimestamp() == null
                                || msg.getTimestamp().equals(cMessage.getTimestamp()))) {
                    if (cMessage.getTimestamp() != null && !cMessage.getTimestamp().isEmpty()) {
                        msg.setTimestamp(cMessage.getTimestamp());
                    } else {
                        msg.setTimestamp(String.valueOf(cMessage.getDate().getTime()));
                    }
                    msg.setAck(cMessage.getAck());
                    break;
                }
            }
            final Intent i = new Intent("conversation");
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                    .post(new Runnable() {
                        public void run() {
                            mContext.sendBroadcast(i);
                        }
                    });

            // The message is stored as outgoing with unreadCount 0. Pure audio or video without
            // text is skipped.
            if (CommonUtils
                    .isActivityOpened(mContext, OncamConversationActivity.class.getSimpleName())
                    && (cMessage.getMessage() != null || cMessage.getSubtype() == null
                            || (!cMessage.getSubtype().equalsIgnoreCase("audio")
                                    && !cMessage.getSubtype().equalsIgnoreCase("video")))) {
                UnreadConversation unreadMessage = new UnreadConversation();
                unreadMessage.senderId = cMessage.getDest();
                unreadMessage.lastmessage = cMessage.getMessage();
                unreadMessage.unreadCount = 0;
                unreadMessage.isOutgoingMessage = true;
                try {
                    // If the date is missing, or reading it throws, the fallback is one second
                    // before now.
                    unreadMessage.timestamp = Long.valueOf(cMessage.getDate().getTime());
                } catch (Exception e) {
                    unreadMessage.timestamp = System.currentTimeMillis() - 1000;
                }
                unreadMessage.messageType = cMessage.getSubtype();
                unreadMessage.mediaUrl = cMessage.mMediaMessage.url;
                unreadMessage.mediaDuration = cMessage.mMediaMessage.duration;
                OncamApplication.getInstance().getSession().getUnreadMessageStore()
                        .saveUnreadMessageFromCurrentUser(unreadMessage);
            }
        } else if ((CommonUtils
                .isActivityOpened(mContext, OncamConversationActivity.class.getSimpleName())
                || CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName()))
                && getCurrentUserChatId() != null
                && getCurrentUserChatId().contains(String.valueOf(cMessage.getFromUserId()))) {

            // This is an incoming message from the user being chatted with. isEqualMessage drops
            // duplicates, so a resent packet is shown only once.
            for (int i = 0; i < mConversationMessageList.size(); i++) {
                if (mConversationMessageList.get(i).isEqualMessage(cMessage)) {
                    alreadyExists = true;
                    break;
                }
            }
            if (!alreadyExists)
                mConversationMessageList.add(cMessage);

            final Intent i = new Intent("conversation");
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                    .post(new Runnable() {
                        public void run() {
                            mContext.sendBroadcast(i);
                        }
                    });

            if (cMessage.getMessage() != null || cMessage.getSubtype() == null
                    || (!cMessage.getSubtype().equalsIgnoreCase("audio")
                            && !cMessage.getSubtype().equalsIgnoreCase("video"))) {
                // Video is detected in the raw XML with both quote styles, because the attribute
                // may be serialised with either.
                if (CommonUtils.isActivityOpened(mContext,
                        OncamConversationActivity.class.getSimpleName())
                        && !messageString.contains("subtype='video'")
                        && !messageString.contains("subtype=\"video\"")) {
                    UnreadConversation unreadMessage = new UnreadConversation();
                    unreadMessage.senderId = String.valueOf(cMessage.getFromUserId());
                    unreadMessage.lastmessage = cMessage.getMessage();
                    unreadMessage.unreadCount = 1;
                    try {
                        unreadMessage.timestamp = Long.valueOf(cMessage.getDate().getTime());
                    } catch (Exception e) {
                        unreadMessage.timestamp = System.currentTimeMillis() - 1000;
                    }

                    unreadMessage.messageType = cMessage.getSubtype();
                    unreadMessage.mediaUrl = cMessage.mMediaMessage.url;
                    unreadMessage.mediaDuration = cMessage.mMediaMessage.duration;

                    OncamApplication.getInstance().getSession().getUnreadMessageStore()
                            .saveUnreadMessage(unreadMessage);
                }
            }
        } else if (cMessage.getAck() == null || (!cMessage.getAck().equals("2")
                && !cMessage.getAck().equals("1"))) {

            // This branch handles messages outside the open chat. Acks "1" and "2" are excluded so
            // receipts are not treated as new messages.
            boolean isVideoMessage = false;
            int index = -1;

            for (int i = 0; i < mPeopleInfoList.size(); i++) {
                // The people list stores full JIDs. The part before "@" is compared as a number
                // with the sender id, so "42@host" matches sender 42.
                String peopleUserId = mPeopleInfoList.get(i).userid.split("@")[0];

                if (peopleUserId != null && !peopleUserId.equals("")
                        && CommonUtils.toInt(
                                mPeopleInfoList.get(i).userid.split("@")[0]) == cMessage.getFromUserId()) {
                    index = i;
                    break;
                }
            }
            // If the sender is not in the people list, nothing is stored or shown.
            if (index != -1) {
                PeopleInfo peopleInfo = mPeopleInfoList.get(index);

                UnreadConversation unreadMessage = new UnreadConversation();
                unreadMessage.senderId = peopleInfo.userid;
                // Media-only messages get an empty lastmessage rather than null.
                if (cMessage.getMessage() != null && !cMessage.getMessage().isEmpty()) {
                    unreadMessage.lastmessage = cMessage.getMessage();
                } else {
                    unreadMessage.lastmessage = "";
                }

                unreadMessage.unreadCount = 1;
                try {
                    unreadMessage.timestamp = Long.valueOf(cMessage.getDate().getTime());
                } catch (Exception e) {
                    unreadMessage.timestamp = System.currentTimeMillis() - 1000;
                }
                unreadMessage.messageType = cMessage.getSubtype();
                unreadMessage.mediaUrl = cMessage.mMediaMessage.url;
                unreadMessage.mediaDuration = cMessage.mMediaMessage.duration;

                // Audio, video and image messages refresh the recent list but never open the
                // header dialog below.
                if (unreadMessage.messageType != null && (unreadMessage.messageType.equals("audio")
                        || unreadMessage.messageType.equals("video")
                        || unreadMessage.messageType.equals("image"))) {
                    isVideoMessage = true;

                    updateRecentListFromMessage(unreadMessage.senderId);

                }

                // Video messages, detected in the raw XML, are neither stored as unread nor
                // announced.
                if (!messageString.contains("subtype='video'")
                        && !messageString.contains("subtype=\"video\"")) {
                    OncamApplication.getInstance().getSession().getUnreadMessageStore()
                            .saveUnreadMessage(unreadMessage);
                    updateRecentListFromMessage(unreadMessage.senderId);

                    sendUnreadMessageNotiBroadcast();

                    // Only non-media messages pop the conversation dialog. It is posted to the
                    // main thread because it touches UI.
                    if (!isVideoMessage) {
                        try {
                            final Intent intent = new Intent(mContext,
                                    OncamConversationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("conversation", peopleInfo);
                            intent.putExtra("userid", peopleInfo.userid);
                            intent.putExtra("username", peopleInfo.username);
                            intent.putExtra("firstname", peopleInfo.firstName);
                            intent.putExtra("lastname", peopleInfo.lastName);
                            intent.putExtra("userimage1", peopleInfo.getUrl1());
                            intent.putExtra("userimage2", peopleInfo.getUrl2());
                            intent.putExtra("message", cMessage.getMessageText());
                            intent.putExtra("onlineofflinestatus", peopleInfo.onlineOfflinestatus);
                            intent.putExtra("lastContacted",
                                    DateUtils2.formatDate(
                                            peopleInfo.getLastContacted(),
                                            "MMM d, yyyy"));
                            AsyncNetworkThread
                                    .getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                                    .post(new Runnable() {
                                        public void run() {
                                            UiUtils.showConversationDialog(mContext, intent,
                                                    cMessage.getSubtype());
                                        }
                                    });
                            Log.DEBUG(TAG, "Displaying text msg in header of app");
                        } catch (Exception e) {
                            Log.ERROR(TAG, "Error displaying message in header");
                            e.printStackTrace();
                        }
                    }

                }

            }
        }
    }

    private void sendXmppMessageForPrivateRoomJoin(ArrayList<PrivateRoomInfo> rooms) {
        mXmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                Log.DEBUG(TAG, "sending xmpps to join " + rooms.size() + " groups");
                String userId = String.valueOf(
                        OncamApplication.getInstance().getSession().getUserId());

                // The rooms are joined one by one on the XMPP thread, so a slow join delays the
                // rooms after it.
                for (int i = 0; i < rooms.size(); i++) {
                    String roomId = "";
                    try {
                        // The connection is checked before every room. Losing it stops the whole
                        // loop, while a failure on a single room is logged and the next room is
                        // tried.
                        if (getConnection() == null || !getConnection().isConnected()) {
                            Log.ERROR(TAG, "null xmpp connection object");
                            return null;
                        }

                        roomId = rooms.get(i).roomId;

                        // The room JID is the room id plus the conference domain, and the user id
                        // is used as the nickname.
                        MultiUserChat multiUserChat = new MultiUserChat(getConnection(),
                                roomId + "@conference.messaging.example");
                        multiUserChat.join(userId);

                    } catch (Exception e) {
                        Log.ERROR(TAG, "Exception thrown while sending xmpp packet to join group "
                                + roomId);
                        e.printStackTrace();
                    }
                }
                Log.DEBUG(TAG, "sent xmpps to join " + rooms.size() + " groups");
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }

        });
    }

    public void sendXmppMessageForPrivateRoomJoinUsingQR(final String roomId) {
        mXmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                Log.DEBUG(TAG, "sending xmpps to join " + roomId + " room");
                String userId = String.valueOf(
                        OncamApplication.getInstance().getSession().getUserId());

                XMPPConnection connection = OncamXmppConnection.getInstance().getConnection();
                if (connection != null) {
                    try {
                        MultiUserChat multiUserChat = new MultiUserChat(connection,
                                roomId + "@conference.messaging.example");
                        multiUserChat.addPresenceInterceptor(new PacketInterceptor() {
                            @Override
                            public void interceptPacket(Packet packet) {
                                final PacketExtension ext = packet
                                        .getExtension("x",
                                                "http://jabber.org/protocol/muc");
                                // replace the MUC extension with one carrying the QR pass
                                packet.removeExtension(ext);
                                // The element name and namespace are left empty, so lookups by
                                // name or namespace do not find this extension. Only toXML()
                                // matters: it goes out in place of the removed MUC "x" element and
                                // adds the qr_pass child to the join presence.
                                packet.addExtension(new PacketExtension() {

                                    @Override
                                    public String getElementName() {
                                        return "";
                                    }

                                    @Override
                                    public String getNamespace() {
                                        return "";
                                    }

                                    @Override
                                    public String toXML() {
                                        return "<x xmlns='http://jabber.org/protocol/muc'> <qr_pass/></x>";
                                    }
                                });

                            }
                        });
                        multiUserChat.join(userId);
                    } catch (Exception e) {
                        // Only a failed join reports QRGroupInvalid. A null connection returns
                        // without any broadcast.
                        Intent i = new Intent("QRGroupInvalid");
                        mContext.sendBroadcast(i);
                        Log.ERROR(TAG, "Exception thrown while sending xmpp packet to join group "
                                + roomId);
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }

        });
    }

    public String sendXmppMessageForFetchingRoomMemberList(String roomId) {
        // clearing old list
        clearRoomMemberInfos();
        // request the current room members
        final String queryString = "<query xmlns='http://jabber.org/protocol/muc#members'/>";
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return queryString;
            }
        };

        // The IQ is addressed to the room's conference JID, and GET asks the room for its member
        // list.
        iq.setTo(roomId + "@conference.messaging.example");
        iq.setType(IQ.Type.GET);

        // The packet ID is read before the send is queued, so the caller gets it back right away
        // and can match the room's response IQ to it. The packet may not have been sent yet when
        // this returns.
        final String pcktId = iq.getPacketID();

        mXmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                // With no connection the request is silently dropped, but the packet ID is still
                // returned.
                if (getConnection() != null) {
                    Log.INFO(TAG, "iq message : " + iq.toXML());
                    getConnection().sendPacket(iq);
                }
                return null;
            }

            @Override
            public void onResult(Void result) {
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }

        });
        return pcktId;
    }

    public void fetchRoomListinThread() {
        // Skipped entirely while in a call. Unlike room-info requests, it is not queued.
        if (!isInCall()) {
            mXmppThread.post(new AsyncNetworkThread.ResultTask() {
                @Override
                public Object call() throws Exception {
                    return fetchRoomList();
                }

                @Override
                public void onResult(Object result) {
                    onRoomListResult((String) result);
                }

                @Override
                public void onException(Exception e) {
                    Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }

                public String fetchRoomList() throws Exception {
                    String result = null;

                    if (getConnection() == null) {
                        return null;
                    } else {
                        IQ getRoomIQ = new IQ() {
                            @Override
                            public String getChildElementXML() {
                                return "<query xmlns=\"http://jabber.org/protocol/muc#rooms\"/>";

                            }
                        };
                        getRoomIQ.setTo("conference.chat-server.example");
                        getRoomIQ.setType(IQ.Type.GET);

                        Log.DEBUG("fetch room", getRoomIQ.toXML());

                        getConnection().sendPacket(getRoomIQ);

                        // This packet id is what onRoomListResult records as All_Group, so the
                        // reply can be told apart from a selected-room request. With no connection
                        // it is null.
                        result = getRoomIQ.getPacketID();
                    }

                    return result;
                }

                public void onRoomListResult(String result) {
                    //result is xmpp packetId
                    FatchGroupTypeXmppPacketIds.put(result, AppConstants.GroupSelection.All_Group);

                    Log.DEBUG(TAG, "fetchRoomListinThread() -:- result ==> " + result);
                }
            }
            );
        }
    }

    public void fetchQRJoinedRoomInfo(String roomId) {
        // Records the room and its contact time before fetching. If a call is active, the fetch is
        // only queued.
        mQRJoinedRoomId = roomId;
        NewGroupLastContacted.put(roomId, System.currentTimeMillis());
        List<String> list = new ArrayList<String>();
        list.add(roomId);
        fetchRoomInfoByIds(list);
    }

    public void fetchRoomInfoByIds(final List<String> roomIds) {
        // While in a call, nothing is sent; each id is queued and fetched later by
        // fetchPendingRoomReq. A null or empty list queues nothing.
        if (isInCall()) {
            // Defer the request until the call is over
            if (roomIds != null && !roomIds.isEmpty()) {
                for (String roomId : roomIds) {
                    addToPendingFetchRoom(roomId);
                }
            }
        } else {
            mXmppThread.post(new AsyncNetworkThread.ResultTask() {
                @Override
                public Object call() throws Exception {
                    return fetchRoomInfo();
                }

                @Override
                public void onResult(Object result) {
                    onRoomInfoResult((String) result);
                }

                @Override
                public void onException(Exception e) {
                    Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }

                public String fetchRoomInfo() throws Exception {
                    String result = null;
                    if (getConnection() == null) {
                        return null;
                    } else {
                        StringBuilder nameList = new StringBuilder();
                        nameList.append("<query xmlns=\"http://jabber.org/protocol/muc#rooms\">");
                        nameList.append("<names>");
                        // roomIds is read here on the xmpp thread, not when the task is posted, so
                        // later changes by the caller to this list show up in the query.
                        for (int i = 0; i < roomIds.size(); i++) {
                            nameList
                                    .append("<item>")
                                    .append(escapeXml(roomIds.get(i)))
                                    .append("</item>");
                        }
                        nameList.append("</names>")
                                .append("</query>");

                        String queryXml = nameList.toString();

                        IQ getRoomIQ = new IQ() {
                            @Override
                            public String getChildElementXML() {
                                return queryXml;

                            }
                        };

                        getRoomIQ.setTo("conference.chat-server.example");
                        getRoomIQ.setType(IQ.Type.GET);
                        // The id is set and recorded as Selected_Group before sending, so a reply
                        // arriving at once can already be matched to this request.
                        getRoomIQ.setPacketID(IQ.nextID());
                        // Only the most recent room-info request id is kept; each call overwrites
                        // it.
                        mPacketIdForRoomRequest = getRoomIQ.getPacketID();
                        FatchGroupTypeXmppPacketIds.put(getRoomIQ.getPacketID(), AppConstants.GroupSelection.Selected_Group);
                        getConnection().sendPacket(getRoomIQ);

                        result = getRoomIQ.getPacketID();
                    }

                    return result;
                }

                public void onRoomInfoResult(String result) {
                    Log.DEBUG(TAG, "fetchRoomInfoByIds() -:- result ==> " + result);
                }
            });
        }
    }

    public void fetchPendingRoomReq() {
        if (isConnectedAndAuthenticated()) {
            // The pending ids are handed to fetchRoomInfoByIds before the pending store is
            // cleared.
            List<String> pendingFetchRoom = getAllPendingFetchRoom();
            if (pendingFetchRoom != null && !pendingFetchRoom.isEmpty()) {
                fetchRoomInfoByIds(pendingFetchRoom);
                removeAllFromPendingFetchRoom();
            }
        }
    }

    public void fetchSecretListinThread() {
        UiUtils.logLn("PG:2865 Remove Secret roster - fetching");

        // Sent only when the secret section is enabled and no call is active. Otherwise the
        // request is dropped, not deferred.
        if (CommonUtils.isSecretSectionEnabled() && !isInCall()) {
            mXmppThread.post(new AsyncNetworkThread.ResultTask() {
                @Override
                public Object call() throws Exception {
                    return fetchSecretRoster();
                }

                @Override
                public void onResult(Object result) {
                    onSecretResult((Void) result);
                }

                @Override
                public void onException(Exception e) {
                    Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }

                public Void fetchSecretRoster() throws Exception {
                    if (getConnection() != null) {
                        IQ getRoomIQ = new IQ() {
                            @Override
                            public String getChildElementXML() {
                                return "<query xmlns=\"secret_roster\"/>";

                            }
                        };
                        // The secret roster query goes to the main server host, not the conference
                        // host used for room queries.
                        getRoomIQ.setTo("chat-server.example");
                        getRoomIQ.setType(IQ.Type.GET);
                        Log.DEBUG("fetch secret room", getRoomIQ.toXML());

                        getConnection().sendPacket(getRoomIQ);
                    }
                    // No packet id is tracked for this request, and onSecretResult does nothing
                    // with the result.
                    return null;
                }

                public void onSecretResult(Void result) {
                }
            }
            );
        }
    }

    public void setRosterListener() {
        if (getOncamRoster() != null) {
            getOncamRoster().addRosterListener(new RosterListener() {
                @Override
                public void entriesAdded(Collection<String> addresses) {
                    UiUtils.logLn("PM: RosterListener entriesAdded" + addresses);
                    refreshPeopleInfos(false);
                }

                @Override
                public void entriesDeleted(Collection<String> addresses) {
                    UiUtils.logLn("PM: RosterListener entriesDeleted" + addresses);
                }

                @Override
                public void entriesUpdated(Collection<String> addresses) {
                    UiUtils.logLn("PM: RosterListener entriesUpdated" + addresses);
                    // With null or empty addresses the flag stays true and only the recent list is
                    // refreshed. A single unknown user triggers a full people refresh.
                    boolean mPeopleContainsAllUser = true;
                    if (addresses != null && !addresses.isEmpty()) {
                        for (String userId : addresses) {
                            mPeopleContainsAllUser = (mPeopleContainsAllUser && isUserContainsInPeopleInfoList(userId));
                        }
                    }

                    UiUtils.logLn("PM: RosterListener entriesUpdated mPeopleContainsAllUser = " + mPeopleContainsAllUser);

                    if (mPeopleContainsAllUser) {
                        refreshRecentList();
                    } else {
                        refreshPeopleInfos(false);
                    }
                }

                @Override
                public void presenceChanged(Presence presence) {
                    UiUtils.logLn("PM: RosterListener presenceChanged");
                    Log.DEBUG(TAG, "Presence changed: " + presence.getFrom() + " " + presence);
                    // Keeps the part before '@' as the user id. A sender with no '@' is used
                    // whole.
                    updateUserPresence(null, presence.getFrom().split("@")[0], presence.isAvailable());
                }
            }
            );
        }
    }

    private boolean isUserContainsInPeopleInfoList(String userId) {
        for (int i = 0; i < mPeopleInfoList.size(); i++) {
            if (mPeopleInfoList.get(i).userid.equals(userId)) {
                return true;
            }
        }

        return false;
    }

    public void moveUserToRecentGroup(String userId) {
        Log.DEBUG(TAG, "moveUserToRecentGroup(" + userId + ")");
        PeopleInfo profile = null;
        for (int i = 0; i < mPeopleInfoList.size(); i++) {
            if (mPeopleInfoList.get(i).userid.equals(userId)) {
                Log.DEBUG(TAG, "User found at index " + i);
                profile = mPeopleInfoList.get(i);
                // Only online users move; an offline user returns with the list unchanged.
                if (profile.onlineOfflinestatus == 1)
                    Log.DEBUG(TAG, "User is online.");
                else {
                    Log.DEBUG(TAG, "User is offline.");
                    return;
                }
                // Removed before re-adding at index 0 so the user appears once, at the top. An
                // unknown userId leaves the list unchanged.
                mPeopleInfoList.remove(i);
                break;
            }
        }
        if (profile != null) {
            Log.DEBUG(TAG, "Moving the user to the RECENT group.");
            mPeopleInfoList.add(0, profile);
        }
    }

    private static boolean isRecent(Date date, long now) {
        return isRecent(date.getTime(), now);
    }

    /**
     * Escapes the five XML special characters so a room id cannot break or inject markup into the
     * query, e.g. "a&b" becomes "a&amp;b". Null is returned as null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean isRecent(long time, long now) {
        // toDays truncates, so 10 days 23 hours counts as 10 and is recent, while 11 days is not.
        // A time later than now gives a negative value and also counts as recent.
        return TimeUnit.MILLISECONDS.toDays(now - time) <= 10;
    }

    public boolean sendStartCallXmpp(IQ iq) {
        boolean isSuccess = false;

        // Returns false without sending when not connected and authenticated. On success the IQ is
        // stored under its packet id after it is sent.
        if (isConnectedAndAuthenticated()) {
            getConnection().sendPacket(iq, 0);
            putPacket(iq.getPacketID(), iq);
            isSuccess = true;
        }

        return isSuccess;
    }

	// Dispatches one incoming packet. It first checks request ids, then packet class, then packet
	// id substrings, and last namespace substrings in the raw XML. Order matters, because the
	// first match wins and most branches cast the packet to the type they expect. UI lists are
	// changed and broadcasts are sent on the main thread. Database work runs on the DB executor.
	@SuppressWarnings({ "unchecked", "null" })
	private void processOncamPacket(final Packet packet) {
		Log.INFO(TAG, "");

		final String packetXml = packet.toXML();
		final String packetId = packet.getPacketID();
		// A packet whose id matches a request still held by getPacketById is treated as that
		// request's answer. The request is dropped from the store and "StartCallXmpp" is
		// broadcast. There is no return here, so the packet still goes through the type and
		// namespace dispatch below.
		if (packetId != null && getPacketById(packetId) != null) {
			// this is a response to a request (we have a packet w same id
			// sent)
			removePacketById(packetId);
			final Intent startCallIntent = new Intent("StartCallXmpp");
			AsyncNetworkThread.getInstance(
					ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(startCallIntent);
						}
					});
		}

		if (packet instanceof AutoRecordingItems) {
			fatchAutoRecording = false;

			UiUtils.logLn("processOncamPacket : Auto recording "
					+ packet.toXML());
			final AutoRecordingItems autoItems = (AutoRecordingItems) packet;

			// Only non-empty RESULT replies touch the database. The flag above is cleared for
			// every AutoRecordingItems packet, errors included.
			if (autoItems.getType() == IQ.Type.RESULT && !autoItems.getItems().isEmpty()) {

				DbTaskExecutor.getInstance()
						.execute(new DbTaskExecutor.DbTask() {
							@Override
							public void run() {
								try {
									VideoRecordingDao videoRecordingDao = CacheHelper
											.getInstance(
													OncamApplication
															.getContext())
											.getVideoRecordingDao();

									Map<String,VideoRecordingDto> serverMap = VideoRecordingDto.Factory.mapFromAutoItems(autoItems);

									// insert the server items that are not stored locally yet,
									// only for small batches
									if (!serverMap.isEmpty() && serverMap.size() <= 25) {
										Set<String> servAutoIds = serverMap.keySet();
										// Local matches are limited to the current owner and type
										// "auto". Any server id not found under those filters is
										// inserted as new.
										List<String> localAutoIds =
											VideoRecordingDto.Factory
											.getIds(videoRecordingDao
													.queryBuilder()
													.where(	VideoRecordingDao.Properties.id.in(servAutoIds),
															VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()),
															VideoRecordingDao.Properties.type.eq("auto")
													).list());

										List<VideoRecordingDto> newEntries = new ArrayList<VideoRecordingDto>();
										for (String servAutoId : servAutoIds) {
											if (!localAutoIds.contains(servAutoId)) {
												newEntries.add(serverMap.get(servAutoId));
											}
										}
										if (!newEntries.isEmpty()) {
											videoRecordingDao.insertInTx(newEntries);
										}
									}

									recordingQueuing("auto");
									fatchAutoRecording(false);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
			}
		} else if (packet instanceof CallResponse) {
			UiUtils.logLn("PG: XMPP: CALL SUCCESSFULLY PLACED: callId: "
					+ ((CallResponse) packet).getCallId());
		} else if (packet instanceof CallHistory) {
			final CallHistory callHistory = (CallHistory) packet;

			DbTaskExecutor.getInstance().submit(new Runnable() {

				@Override
				public void run() {
					List<CallHistoryDto> serverItems = new ArrayList<CallHistoryDto>();

					for (CallHistory.Item item : callHistory.callHistoryItems) {
						// Items without a call id are dropped, because the call id is the key for
						// the whole local merge.
						if (item.callid == null || item.callid.isEmpty()) {
							continue;
						}
						serverItems.add(
							CallHistoryDto.CallHistoryDtoHelper
							.fromHistoryItem(item));
					}

					try {
						CallHistoryDao callHistoryDao = CacheHelper
								.getInstance(mContext).getCallHistoryDao();

						// load the local items for all received call ids
						UiUtils.logLn("PM: 2868 HISTORY : SERVER SIZE="+serverItems.size());

						Map<String, CallHistoryDto>
							insertions = new HashMap<String, CallHistoryDto>();
						Map<String, CallHistoryDto>
							updations = new HashMap<String, CallHistoryDto>();

						Set<String> callIdSet = CallHistoryDtoHelper.collectCallIds(serverItems);

						// Only local rows owned by the signed-in user count as existing. A
						// matching call id under another owner is inserted as new.
						List<CallHistoryDto> localItems = callHistoryDao.queryBuilder()
									.where(CallHistoryDao.Properties.Callid_H.in(callIdSet), 
											CallHistoryDao.Properties.ContactOwner_H
												.eq(String.valueOf(OncamApplication.getInstance()
													.getSession().getCurrentUser().getUserId()))).list();

						ImmutableListMultimap<String, CallHistoryDto> localItemsIndex = Multimaps.index(localItems, CallHistoryDtoHelper.callIdFunction());

						for (CallHistoryDto serverItem : serverItems) {

							// The same call id can arrive several times in one history packet. The
							// first server DTO for a new id is kept. Later duplicates only replace
							// its member list when theirs is longer. They only fill its timestamp
							// when the kept one is still 0.
							if (localItemsIndex.get(serverItem.getCallHistoryCallid()).isEmpty()) {

								// nothing found, item will be inserted

								if (!insertions.containsKey(serverItem.getCallHistoryCallid())) {

									insertions.put(serverItem.getCallHistoryCallid(), serverItem);

								} else if (CallHistoryDtoHelper.hasLongerMembersList(insertions.get(serverItem.getCallHistoryCallid()), serverItem)) {

									// new override members lists
									insertions.get(serverItem.getCallHistoryCallid()).setCallHistoryMemberslist(serverItem.getCallHistoryMemberslist());

								}

								// Timestamps are filled, never overwritten. A stored 0 followed by
								// a server 1700 becomes 1700. A stored 1500 followed by a server
								// 1700 stays 1500.
								if (insertions.get(serverItem.getCallHistoryCallid()).getCallHistoryTimestamp() == 0
										&& serverItem.getCallHistoryTimestamp() > insertions.get(serverItem.getCallHistoryCallid()).getCallHistoryTimestamp()) {

									insertions.get(serverItem.getCallHistoryCallid()).setCallHistoryTimestamp(serverItem.getCallHistoryTimestamp());

								}

							} else {

								// Local rows are indexed by call id and may hold several rows for
								// one id. Only the first row is compared and patched.
								CallHistoryDto dbItem = localItemsIndex.get(serverItem.getCallHistoryCallid()).get(0);

								boolean needsUpdate = false;

								// fill in data the local item is missing
								if (dbItem.getCallHistoryTimestamp() == 0
									&& serverItem.getCallHistoryTimestamp() > dbItem.getCallHistoryTimestamp()) {

									dbItem.setCallHistoryTimestamp(serverItem.getCallHistoryTimestamp());
									needsUpdate = true;

								}

								if (CallHistoryDtoHelper.hasLongerMembersList(dbItem, serverItem)) {

									dbItem.setCallHistoryMemberslist(serverItem.getCallHistoryMemberslist());
									needsUpdate = true;

								}

								if (CallHistoryDtoHelper.hasUrl(dbItem, serverItem)) {

									dbItem.setCallHistoryUrl(serverItem.getCallHistoryUrl());
									needsUpdate = true;

								}

								// add to updations if needed
								if (needsUpdate) {

									// One pending update is kept per call id, holding the server
									// DTO. Later duplicates merge into it with the same
									// member-list and zero-timestamp rules used for insertions.
									if (!updations.containsKey(serverItem.getCallHistoryCallid())) {

										updations.put(serverItem.getCallHistoryCallid(), serverItem);

									} else {

										if (CallHistoryDtoHelper.hasLongerMembersList(updations.get(serverItem.getCallHistoryCallid()), serverItem)) {

											// new override members lists
											updations.get(serverItem.getCallHistoryCallid()).setCallHistoryMemberslist(serverItem.getCallHistoryMemberslist());

										}

										if (updations.get(serverItem.getCallHistoryCallid()).getCallHistoryTimestamp() == 0
												&& serverItem.getCallHistoryTimestamp() > updations.get(serverItem.getCallHistoryCallid()).getCallHistoryTimestamp()) {

											updations.get(serverItem.getCallHistoryCallid()).setCallHistoryTimestamp(serverItem.getCallHistoryTimestamp());

										}

									}

								}

							}

						}

						// Failures of the batch insert and update are swallowed. This lets the
						// "VideoCallHistory" broadcast and the recent-list refresh below still
						// run.
						if (!insertions.isEmpty()) {
							try {
								callHistoryDao.insertInTx(insertions.values());
							} catch (Exception e) {
							}
						}

						if (!updations.isEmpty()) {
							try {
								callHistoryDao.updateInTx(updations.values());
							} catch (Exception e) {
							}
						}

						UiUtils.logLn("PM: 2868 HISTORY : LOCAL UPDATED Insertion=" + insertions.size()+" Updation="+updations.size());
						// This is sent for every history packet, even when nothing changed. It
						// carries the count of usable server items and the number of inserted
						// rows.
						final Intent intent6 = new Intent("VideoCallHistory");
						intent6.putExtra("item", serverItems.size());
						intent6.putExtra("insert", insertions.size());

						AsyncNetworkThread
								.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
								.post(new Runnable() {
									@Override
									public void run() {
										mContext.sendBroadcast(intent6);
									}
								});

						// The recent list is rebuilt from call history only when at least one row
						// was inserted or updated.
						if (!insertions.isEmpty() || !updations.isEmpty()) {
							AsyncNetworkThread
									.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											updateRecentListUsingCallHistory();
										}
									});
						}

						fatchAutoRecording(false);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
			// The return skips the callAction parse and namespace dispatch further down.
			// Call-history packets are handled only by the task above.
			return;

		} else if (packet instanceof TopRoom) {
			final TopRoom topRoom = (TopRoom) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mTopRoomsList = topRoom.getItems();
							Intent intent6 = new Intent("topRooms");
							mContext.sendBroadcast(intent6);
						}
					});
			return;

		} else if (packet instanceof TopUsers) {
			final TopUsers topUsers = (TopUsers) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mTopUsersList = topUsers.getItems();
							Intent intent6 = new Intent("topUsers");
							mContext.sendBroadcast(intent6);
						}
					});
			return;

		} else if (packetId != null && packetId.contains("p_calls_following")) {
			android.util.Log.i("publicperm", packetXml);
			final RosterPacket rosterPacket = (RosterPacket) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mFollowing.clear();
							mFollowing.addAll(rosterPacket.getRosterItems());
						}
					});
			final Intent notifIntent = new Intent("publicNotificationData");
			notifIntent.putExtra("publicdataset_id", packet.getPacketID());
			notifIntent.putExtra("data", packetXml);

			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(notifIntent);
						}
					});
			return;
		} else if (packetId != null && packetId.contains("MeGranted")) {
			// The merged list is built from three parts: the people stored for this group, the
			// list already in memory, and the new roster entries. After deduplication a response
			// can add people, but it never drops those already held.
			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("MeGranted"));
			peopleList.addAll(mMeGrantedPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							// The list is replaced on the main thread before the broadcast, so
							// receivers read the new content.
							mMeGrantedPeopleList.clear();
							mMeGrantedPeopleList.addAll(uniquePeople);
							Log.TRACE(TAG,"received Me Granted People List of size:" + mMeGrantedPeopleList.size());
							Intent intent6 = new Intent("MeGranted");
							mContext.sendBroadcast(intent6);
						}
					});
			return;
		} else if (packetId != null && packetId.contains("MeNonGranted")) {

			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("MeNonGranted"));
			peopleList.addAll(mMeNonGrantedPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread
			.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
			.post(new Runnable() {
				@Override
				public void run() {
					mMeNonGrantedPeopleList.clear();
					mMeNonGrantedPeopleList.addAll(uniquePeople);
					Log.TRACE(TAG,"received Me Non Granted People List of size:"+ mMeNonGrantedPeopleList.size());
					Intent intent6 = new Intent("MeNonGranted");
					mContext.sendBroadcast(intent6);
				}
			});
			return;

		} else if (packetId != null && packetId.contains("ThemGranted")) {
			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("ThemGranted"));
			peopleList.addAll(mThemGrantedPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							mThemGrantedPeopleList.clear();
							mThemGrantedPeopleList.addAll(uniquePeople);
							Log.TRACE(TAG,"received Them Granted People List of size:"+ mThemGrantedPeopleList.size());
							Intent intent6 = new Intent("ThemGranted");
							mContext.sendBroadcast(intent6);
						}
					});
			return;
		} else if (packetId != null && packetId.contains("ThemNonGranted")) {

			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("ThemNonGranted"));
			peopleList.addAll(mThemNonGrantedPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							mThemNonGrantedPeopleList.clear();
							mThemNonGrantedPeopleList.addAll(uniquePeople);
							Log.TRACE(TAG,"received Them Non Granted People List of size:" + mThemNonGrantedPeopleList.size());
							Intent intent6 = new Intent("ThemNonGranted");
							mContext.sendBroadcast(intent6);
						}
					});
			return;
		} else if (packetId != null && packetId.contains("RequestPending")) {

			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("RequestPending"));
			peopleList.addAll(mRequestPendingPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							mRequestPendingPeopleList.clear();
							mRequestPendingPeopleList.addAll(uniquePeople);
							Log.DEBUG(TAG,"xmpp server responded with new list of pending dropin permission requests. List size: "+ mRequestPendingPeopleList.size());
							Intent intent6 = new Intent("RequestPending");
							mContext.sendBroadcast(intent6);
						}
					});
			return;
		}

		// Parsed once from the raw XML and shared by the command, muc#self and fallback branches.
		// It is parsed even for packets that never use it.
		final OncamCallAction callAction = doParseCallAction(packetXml);

		// This check stands alone, not in the else-if chain, so a favorite-rooms packet is also
		// checked against the namespaces below.
		if (packetXml.contains("jabber:iq:favoriterooms")) {
			UiUtils.logLn("\n\n Favorite Rooms List: \n\n");
			DbTaskExecutor.getInstance().submit(new Runnable() {

				@Override
				public void run() {
					try
					{
						List<FavoriteRoomItems.Item> serverItems = 
								Lists.newArrayList(((FavoriteRoomItems) packet).getItems());
						final ArrayList<PrivateRoomInfo> roomList = new ArrayList<PrivateRoomInfo>();
						UserContactDao userContactDao = 
								CacheHelper.getInstance(mContext).getUserContactDao();

						List<String> favRemoves = new ArrayList<String>();

						List<UserContact> favRoomInfos = 
								userContactDao.queryBuilder()
								.where(UserContactDao.Properties.Section.eq("2"),
										UserContactDao.Properties.ContactOwner.eq(
												String.valueOf(OncamApplication.getInstance()
													.getSession().getCurrentUser().getUserId()))).list();

						for (UserContact favRoomInfo : favRoomInfos) {

							PrivateRoomInfo info = new PrivateRoomInfo(favRoomInfo);

							// Key is moderator id plus room name. The server admin has the domain
							// suffix removed before the same key is built. Rooms already stored
							// locally in section "2" are therefore left out of the broadcast.
							favRemoves.add(
									info.moderatorId+info.name);
						}

						for (int i = 0; i < serverItems.size() ; i ++) {
							PrivateRoomInfo roomInfo = new PrivateRoomInfo();
							roomInfo.roomId = serverItems.get(i)._name;
							roomInfo.name = serverItems.get(i)._subject;
							roomInfo.url = serverItems.get(i)._avatar;
							roomInfo.moderatorId = serverItems.get(i)._admin;

							roomInfo.isJoined = false;
							if (!favRemoves.contains(
									roomInfo.moderatorId.replace(
											"@chat.service.example", "")+
											roomInfo.name)	) {

								roomList.add(roomInfo);

							}
						}
						AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									Intent intent6 = new Intent("favoriterooms");
									intent6.putExtra("rooms", roomList);

									mContext.sendBroadcast(intent6);
								}
							});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			});

		}

		// Private 1-1 Calls 2001
		// Group Calls 2002
		// Private Group Calls 2005

		if (packetXml.contains("http://jabber.org/protocol/muc#rooms")) { 
			// Private group call, Private Group Chat Updates
			if (!isInCall() && packet.getPacketID() != null) {
				DbTaskExecutor.getInstance().submit(new Runnable() {

					@Override
					public void run() {
						try {

							String roomPacketId = packet.getPacketID();
							List<PrivateRoomItems.Item> serverItems = 
									Lists.newArrayList(((PrivateRoomItems) packet).getItems());

							UserContactDao userContactDao = 
									CacheHelper.getInstance(mContext).getUserContactDao();

							final ArrayList<PrivateRoomInfo> roomList = new ArrayList<PrivateRoomInfo>();

							List<UserContact> groupItems = 
									new ArrayList<UserContact>();


							List<UserContact> removals = new ArrayList<UserContact>();

							List<String> serverGroupIds = new ArrayList<String>();

							// "Now" is used as the reference for isRecent on every group in this
							// packet.
							long thresholdTs = new Date().getTime();
							String extractedPrivateRoomIds = "";

							// Local groups of the current user are indexed by user id, which holds
							// the room id, so duplicate rows for one room are visible together.
							ImmutableListMultimap<String, UserContact> localItmesIndex = 
									Multimaps.index(
											userContactDao.queryBuilder().where(
													UserContactDao.Properties.ContactType.eq(
															"group"),
															UserContactDao.Properties.ContactOwner.eq(
																	String.valueOf(OncamApplication.getInstance()
																			.getSession().getCurrentUser().getUserId()))).list(), UserContact.UserIdFunctions.userIdFunction());

							for (int i = 0; i < serverItems.size(); i ++) {

								PrivateRoomInfo roomInfo = new PrivateRoomInfo();
								roomInfo.setPrivateRoomItems(serverItems.get(i));

								String privateRoomId = roomInfo.roomId;
								// get local row list with same contactid

								List<UserContact> sameServerGroupId = localItmesIndex.get(privateRoomId);

								Long lastContactedInv = null;
								UserContact groupInfo = null;

								if (sameServerGroupId != null && sameServerGroupId.size() > 0) {

									// the first matching row is kept, the other duplicates are removed

									UserContact contact = sameServerGroupId.get(0);

									// The first local row keeps its database id, so
									// insertOrReplace overwrites that row in place instead of
									// adding another.
									Long userContactDbId = contact.getId();
									lastContactedInv = contact.getLastContacted();

									groupInfo = roomInfo.getDao();
									groupInfo.setId(userContactDbId);

									// A group with no last-contacted time gets
									// CommonUtils.getBackDate, so it always has a value to
									// compare.
									if (lastContactedInv == null) {
										groupInfo.setLastContacted(CommonUtils.getBackDate().getTime());
									} else {
										groupInfo.setLastContacted(lastContactedInv);
									}

									for (int others = 1; others < sameServerGroupId.size(); others++) {

										removals.add(sameServerGroupId.get(others));

									}

								} else {

									groupInfo = roomInfo.getDao();
									groupInfo.setLastContacted(CommonUtils.getBackDate().getTime());

								}

								groupInfo.setContactType("group");
								groupInfo.setSection("2");

								// A time noted for a room just joined is applied once, and only if
								// it is later than the stored one. It is then removed from the
								// shared static map.
								Long newlyJoinedGroupTs = NewGroupLastContacted.get(privateRoomId);
								if (newlyJoinedGroupTs != null) {
									if (groupInfo.getLastContacted() == null 
											|| groupInfo.getLastContacted() < newlyJoinedGroupTs) {
										groupInfo.setLastContacted(newlyJoinedGroupTs);
									}
									NewGroupLastContacted.remove(privateRoomId);
								}

								// A recent group is written twice: a copy in section "0" and the
								// main row in section "2".
								if (isRecent(groupInfo.getLastContacted(), thresholdTs)) {
									// a recently contacted group is placed on both sections
									UserContact recHistoryItem = new UserContact(groupInfo);
									recHistoryItem.setSection("0");
									groupItems.add(recHistoryItem);
								}

								groupItems.add(groupInfo);

								serverGroupIds.add(privateRoomId);
								roomList.add(roomInfo);
								// Builds a comma-separated id list with no trailing comma. For
								// rooms a, b, c the result is "a,b,c".
								if (i + 1 == serverItems.size()) {
									extractedPrivateRoomIds += roomInfo.roomId;
								}else{
									extractedPrivateRoomIds += roomInfo.roomId+",";
								}
							}

							// Replacing rows runs before the duplicate rows are deleted. The kept
							// row has the first duplicate's id, so it is never among the removals.
							userContactDao.insertOrReplaceInTx(groupItems);
							userContactDao.deleteInTx(removals);


							// Pruning runs only for a full group fetch, because only then is the
							// server list complete. A partial reply would otherwise delete groups
							// it simply did not list.
							if (FatchGroupTypeXmppPacketIds.get(packet.getPacketID()) == GroupSelection.All_Group) {

								List<UserContact> dbGroups = 
										userContactDao.queryBuilder()
										.where(UserContactDao.Properties.ContactType.eq(
														"group"),
														UserContactDao.Properties.ContactOwner.eq(
																String.valueOf(OncamApplication.getInstance()
																		.getSession().getCurrentUser().getUserId()))
										).list();

								List<UserContact> removeDbGroups = new ArrayList<UserContact>();

								// after a full group fetch, local groups the server no longer
								// lists are deleted, except live ones
								for (UserContact dbGroup : dbGroups) {
									if (!serverGroupIds.contains(dbGroup.getUserId())) {
										removeDbGroups.add(dbGroup);
									}
								}

								// Groups with a call type that are live stay, even when the server
								// no longer lists them.
								List<UserContact>  delete = new ArrayList<UserContact>(removeDbGroups);

								for (UserContact recgroup : removeDbGroups) {
									if (recgroup.getCalltype() != null
											&& recgroup.isLive()) {
										delete.remove(recgroup);
									}
								}

								userContactDao.deleteInTx(delete);

							}

							ListSorter.sortRoomsByName(roomList);

							AsyncNetworkThread
									.getInstance(
											ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											mPrivateRoomList.clear();
											mPrivateRoomList.addAll(roomList);
											sendRefreshRecentListBroadcast();

										}
									});

							// if the packet is QR Code Join Private Room
							if (mPacketIdForRoomRequest != null
									&& packet.getPacketID() != null && packet.getPacketID().equals(mPacketIdForRoomRequest) 
									&& mQRJoinedRoomId != null && !mQRJoinedRoomId.isEmpty() ) {

								for (int i = 0; i < roomList.size(); i++) {
									if (roomList.get(i).roomId != null
											&& mQRJoinedRoomId.equals(roomList.get(i).roomId)) {
										final PrivateRoomInfo info = roomList
												.get(i);

										new Handler(Looper.getMainLooper())
												.post(new Runnable() {
													@Override
													public void run() {
														sendRefreshQRGroupInfoBroadcast(info.roomId,
																info.url,
																info.name,
																info.moderatorId);
													}
												});
										break;
									}

								}

								mQRJoinedRoomId = mPacketIdForRoomRequest = null;

							} else if (!extractedPrivateRoomIds.equals("") && !isInCall()) {

								// Rooms are joined and reported to the web server only when the
								// reply is not a full group fetch.
								if (FatchGroupTypeXmppPacketIds.get(roomPacketId) == null 
										|| !FatchGroupTypeXmppPacketIds.get(roomPacketId).equals(GroupSelection.All_Group)){
									sendXmppMessageForPrivateRoomJoin(roomList);
									setJoinGroupToWebServer(extractedPrivateRoomIds);
								}
							}

							// The fetch-type entry is removed after the reply is handled, so the
							// map does not grow with answered ids.
							FatchGroupTypeXmppPacketIds.remove(roomPacketId);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

		} else if (packetXml.contains("http://jabber.org/protocol/commands")) {
			final AdHocCommandData historyObject = (AdHocCommandData) packet;

			// In group history an ItemCommon marks an error reply. History items read before it
			// are discarded, and the error is broadcast instead.
			if (historyObject.getNode().equals("grpstorage")) {

				final ArrayList<ItemForHistory> historyItems = new ArrayList<ItemForHistory>();
				boolean isError = false;
				Iterator<Object> iterator = historyObject.getItems();
				final ItemCommon common = new ItemCommon();
				while (iterator.hasNext()) {
					Object item = iterator.next();
					if (item instanceof ItemCommon) {
						common._desc = ((ItemCommon) item)._desc;
						common._error = ((ItemCommon) item)._error;
						common._status = ((ItemCommon) item)._status;
						isError = true;
						break;
					}
					historyItems.add((ItemForHistory) item);
				}
				if (isError && historyItems != null) {
					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									Log.DEBUG(TAG,"ClearHistoryPrivateRoom");
									final Intent intent6 = new Intent("clearHistoryPrivateRoom");
									intent6.putExtra("clearHistoryPrivateRoom_Status",common._status);
									intent6.putExtra("clearHistoryPrivateRoom_Error",common._error);
									intent6.putExtra("clearHistoryPrivateRoom_Desc",common._desc);
									if (historyObject.getFrom() != null) {
										intent6.putExtra("clearHistoryPrivateRoom_Id",historyObject.getFrom().split("@")[0]);
									}

									mContext.sendBroadcast(intent6);
								}
							});

					return;
				}
				Log.DEBUG(TAG, "rows: " + historyItems.size());
				if (historyItems != null && !historyItems.isEmpty()) {
					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									Log.DEBUG(TAG,"mCurrentRoomHistory data changed");
									for (int i = 0; i < historyItems.size(); i++) {
										ItemForHistory itemHistory = historyItems.get(i);
										// Dedupes against history already held, by ItemForHistory
										// equality. New pages are appended rather than replacing
										// the list.
										if (!mCurrentRoomHistory.contains(itemHistory)) {
											mCurrentRoomHistory.add(itemHistory);
										}
									}
									Intent intent6 = new Intent("FetchedRoomHistory");
									intent6.putExtra("groupchatsentId", packetId);
									mContext.sendBroadcast(intent6);
								}
							});
				}
			} else if (historyObject.getNode().equals("11storage")) {

				// A delete action with a submitted form is a notice that messages were deleted,
				// not a history page. Timestamps and message ids are sent only when present.
				if (historyObject.getAction() != null
						&& historyObject.getAction() == Action.delete
						&& historyObject.getForm().getType() != null
						&& historyObject.getForm().getType().equalsIgnoreCase("submit")) {
					Iterator<FormField> formItemIterator = historyObject.getForm().getFields();

					final ArrayList<String> timestamps = new ArrayList<String>();
					final ArrayList<String> messageId = new ArrayList<String>();
					while (formItemIterator.hasNext()) {
						FormField item = formItemIterator.next();
						if (item.getVariable() != null
								&& item.getVariable().equalsIgnoreCase("timestamp")) {
							Iterator<String> values = item.getValues();
							while (values != null && values.hasNext()) {
								timestamps.add(values.next());
							}
						}
						if (item.getVariable() != null
								&& item.getVariable().equalsIgnoreCase("messageid")) {
							Iterator<String> values = item.getValues();
							while (values != null && values.hasNext()) {
								messageId.add(values.next());
							}
						}
					}

					if (!timestamps.isEmpty() || !messageId.isEmpty()) {
						AsyncNetworkThread
								.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
								.post(new Runnable() {
									@Override
									public void run() {
										Intent intent6 = new Intent("ConversationMessageDeleted");
										if (timestamps != null && !timestamps.isEmpty()) {
											intent6.putStringArrayListExtra("ConversationMessageDeleted",timestamps);
										}
										if (messageId != null && !messageId.isEmpty()) {
											intent6.putStringArrayListExtra("ConversationMessageDeletedMessageID", messageId);
										}

										String from = historyObject.getFrom();
										intent6.putExtra("from", from);

										mContext.sendBroadcast(intent6);
									}
								});
					}
				} else {
					try {
						final ArrayList<ConversationMessage> messages = new ArrayList<ConversationMessage>();
						Iterator<Object> iterator = historyObject.getItems();
						while (iterator.hasNext()) {
							Object item = iterator.next();

							String body = ((ItemForHistory) item)._body;
							// Bodies that look like JSON with a token and a callType are
							// signalling payloads, not chat text.
							if (body.contains("{") && body.contains("}")
									&& body.contains("token")
									&& body.contains("callType")) {
								// skip JSON call payloads
								continue;
							}

							ConversationMessage message = new ConversationMessage();

							message.setFromUserId(CommonUtils
									.toInt(((ItemForHistory) item)._name));
							message.setToUserId(OncamApplication.getInstance()
									.getSession().getCurrentUserId());

							message.setMessage(((ItemForHistory) item)._body);
							// The server timestamp is divided by 1000 before it becomes a
							// millisecond Date. For example, 1700000000000000 becomes
							// 1700000000000 ms.
							message.setDate(new Date(Long
									.parseLong(((ItemForHistory) item)._timestamp) / 1000));
							message.setAck(((ItemForHistory) item)._ack);
							message.setTimestamp(((ItemForHistory) item)._timestamp);
							String stype = ((ItemForHistory) item)._stype;
							message.setMsgId(((ItemForHistory) item)._msgID);

							// Audio and call-log bodies are JSON, so the text is cleared and the
							// fields are filled from the JSON. A parse failure leaves an empty
							// message of that subtype.
							if (stype != null
									&& stype.equalsIgnoreCase("audio")) {
								message.setMessage("");
								message.setSubtype("audio");
								try {
									JSONObject jsonObject = new JSONObject(
											((ItemForHistory) item)._body);

									message.mMediaMessage.url = jsonObject
											.getString("url");
									message.mMediaMessage.duration = jsonObject
											.getString("duration");

								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (stype != null
									&& stype.equalsIgnoreCase("calllog")) {
								message.setMessage("");
								message.setSubtype("calllog");
								try {
									JSONObject jsonObject = new JSONObject(
											((ItemForHistory) item)._body);

									message.mCallLogMessage.callId = jsonObject
											.getString("callid");
									message.mCallLogMessage.caller = jsonObject
											.getString("caller");
									message.mCallLogMessage.receiver = jsonObject
											.getString("receiver");
									message.mCallLogMessage.calltype = jsonObject
											.getString("calltype");
									message.mCallLogMessage.timestamp = jsonObject
											.getString("timestamp");
									message.mCallLogMessage.status = jsonObject
											.getString("status");

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							messages.add(message);
						}

						Log.DEBUG(TAG, "rows: " + messages.size());
						if (messages != null && !messages.isEmpty()) {
							AsyncNetworkThread
									.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											Log.DEBUG(TAG,"CurrentConversationHistory data changed");
											for (int i = 0; i < messages.size(); i++) {
												ConversationMessage itemHistory = messages.get(i);

												// Last seen is taken from the first message of the
												// first non-empty page and is never updated
												// afterwards.
												if (mCurrentUserLastSeen.equals("")) {
													mCurrentUserLastSeen = "" + itemHistory.getTimestamp();
												}

												if (!mConversationMessageList.contains(itemHistory)) {
													// to avoid duplicate

													if (itemHistory.getSubtype() != null && itemHistory.getSubtype().equals("audio")) {

														final String url = itemHistory.mMediaMessage.url;

														final String name = CommonUtils.getFileNameFromUrl(url);
														final String dir = CommonUtils.getAudioFileDirPath();
														// Missing audio files are fetched in the background.
														// The message is marked downloaded when the task
														// has put the file on disk, and "conversation" is
														// broadcast so the view refreshes.
														if (!CommonUtils.isDownloadedMediaFile(dir, name)) {

															itemHistory.setDownloaded(false);
															final ConversationMessage c = itemHistory;
															AsyncTask<Object, Object, Object>  downloadTask = new AsyncTask<Object, Object, Object>() {
																@Override
																protected Object doInBackground(Object... params) {
																	CommonUtils.downloadFileByUrl(url,dir);
																	return null;
																}

																@Override
																protected void onPostExecute(Object result) {
																	c.setDownloaded(CommonUtils.isDownloadedMediaFile(dir, name));
																	final Intent intent6 = new Intent("conversation");
																	mContext.sendBroadcast(intent6);
																}
															};
															downloadTask.execute();

														} else {
															itemHistory.setDownloaded(true);
														}
													}

													// Audio is kept only with a URL. Text is kept only
													// when it is non-empty and is not a cached-binary
													// link.
													if (itemHistory.getSubtype() != null
															&& itemHistory.getSubtype().equals("audio")
															&& itemHistory.mMediaMessage != null
															&& itemHistory.mMediaMessage.url != null
															&& !itemHistory.mMediaMessage.url.isEmpty()) {

														mConversationMessageList.add(itemHistory);
													} else if (itemHistory.getMessage() != null
															&& !itemHistory.getMessage().isEmpty()
															&& !itemHistory .getMessage()
															.contains("https://www.service.example/mservice/index?method=getCachedBin&hash=")) {
														mConversationMessageList.add(itemHistory);
													}
												}
											}
											// Pages can arrive in any order, so the whole list is
											// re-sorted by date after every merge.
											ListSorter.sortMessagesByDate(mConversationMessageList);
											final Intent intent6 = new Intent("ConversationFetchedHistory");
											mContext.sendBroadcast(intent6);
										}
									});
						}
					} catch (Exception e) {
						CommonUtils.printStackTrace(e);
					}
				}
			} else if (historyObject.getNode().equals("dropincall")) {
				// Only the last item of the drop-in call reply is used.
				Iterator<Object> iterator = historyObject.getItems();
				ItemForDropInCall callItem = null;
				while (iterator.hasNext()) {
					Object item = iterator.next();
					callItem = (ItemForDropInCall) item;
				}
				final Intent intent = new Intent("DropinRequestUpdated");
				intent.putExtra("return", callItem._return);
				intent.putExtra("desc", callItem._desc);

				AsyncNetworkThread
						.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
						.post(new Runnable() {
							@Override
							public void run() {
								mContext.sendBroadcast(intent);
							}
						});
			} else if (historyObject.getNode().equals("perm")) {
				Iterator<Object> iterator = historyObject.getItems();
				ItemCommon value = null;
				ItemForDropInPermission permissionItem = null;
				while (iterator.hasNext()) {
					Object item = iterator.next();
					// A permissions item wins over a status item. The status is reported only when
					// no permissions item came.
					if (item instanceof ItemCommon) {
						value = (ItemCommon) item;
					} else if (item instanceof ItemForDropInPermission) {
						permissionItem = (ItemForDropInPermission) item;
					}
				}
				Log.INFO(TAG, "Received FetchingDropInPermission");
				if (permissionItem != null) {
					final Intent intent = new Intent("FetchedProfilePermission");
					intent.putExtra("p_priv_call", permissionItem._p_priv_call);
					intent.putExtra("p_pub_call", permissionItem._p_pub_call);
					intent.putExtra("p_follow", permissionItem._p_follow);
					intent.putExtra("p_priv_chat", permissionItem._p_priv_chat);
					intent.putExtra("p_dropin", permissionItem._p_dropin);
					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});
				} else if (value != null) {
					// The sender's roster is refetched only while the drop-ins screen is open.
					if (CommonUtils.isActivityOpened(mContext,OncamDropinsActivity.class.getSimpleName())) {
						String userId = historyObject.getFrom().split("@")[0];
						sendXmppToGetUserRoster(userId);
					}

					final Intent intent = new Intent("ProfilePermissionUpdated");
					intent.putExtra("status", value._status);
					intent.putExtra("desc", value._desc);

					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});
				}

				UiUtils.logLn("PM: mPeopleInfoList historyObject.getNode().equals('perm') size "
						+ mPeopleInfoList.size());
				// The people infos are refreshed after every perm reply, whichever branch ran.
				refreshPeopleInfos();
			} else if (historyObject.getNode().equals("feeds")) {
				final ArrayList<AdHocCommandData.ItemForFeedPost> feedPosts = new ArrayList<AdHocCommandData.ItemForFeedPost>();
				Iterator<Object> iterator = historyObject.getItems();
				while (iterator.hasNext()) {
					Object item = iterator.next();
					feedPosts.add((ItemForFeedPost) item);
				}
				Log.DEBUG(TAG, "rows: " + feedPosts.size());
				AsyncNetworkThread
						.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
						.post(new Runnable() {
							@Override
							public void run() {
								Log.DEBUG(TAG,"ProfilePostList data changed");
								mProfilePostList.addAll(feedPosts);
								Intent intent6 = new Intent("FetchedProfilePostList");
								mContext.sendBroadcast(intent6);
							}
						});
			} 

			/*
			 * All types of call and checking which type of call user gets
			 */

			else if (historyObject.getNode().equals("checkdropincall")) {
				try {
					// A completed status is the answer to a call this client placed. Every other
					// status carries an incoming call action.
					if (historyObject.getStatus() != null
							&& historyObject.getStatus() == Status.completed) {
						UiUtils.logLn("PG: CALL_SUCCESSFULLY_PLACED");

					} else {
						if (OncamApplication.getInstance().isInDropin()) {
							Log.DEBUG(TAG, "User is in dropin");
						}
						// The call state is set to incoming before the type is known, for every
						// non-completed packet.
						OncamApplication.getInstance().setCallStateMapFor(
								callAction.getCallId(),
								"livecall_incoming");

						if (callAction.getCallId() != null) {
							OncamApplication
									.getInstance()
									.setPnMessage(
											callAction.getCallId(),
											callAction.getPnText(),
											callAction.getYoutubeVideoId(),
											(byte) 1);
						}
						// go for which type of incoming Call
						if (callAction.getType().equalsIgnoreCase(
								"dropin")) {
							Log.DEBUG(TAG, "type is dropin");
							onIncomingDropinReceived(
									callAction,
									2008);
						} else if (callAction
								.getType()
								.equalsIgnoreCase(
										"dropin_state")) {
							Log.DEBUG(TAG, "type is dropin_state");
							JSONObject jsonObject = new JSONObject(
									callAction.getMessage());
							Log.DEBUG(TAG, "Parsing dropin_state");

							String mic = "", speaker = "";
							if (jsonObject.has("mic")) {
								Log.DEBUG(TAG, "has mic");
								mic = jsonObject.getString("mic");
								Log.DEBUG(TAG, "mic: " + mic);
							}
							if (jsonObject.has("speaker")) {
								Log.DEBUG(TAG, "has speaker");
								speaker = jsonObject
										.getString("speaker");
								Log.DEBUG(TAG, "speaker: " + speaker);
							}
							final Intent intent = new Intent(
									"dropinstate");
							intent.putExtra("dropin_mic", mic);
							intent.putExtra("dropin_speaker", speaker);
							AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
										@Override
										public void run() {
											mContext.sendBroadcast(intent);
										}
									});
							Log.DEBUG(TAG, "broadcast sent: mic:" + mic + ",speaker:" + speaker);

						} else if (callAction.getType().equalsIgnoreCase("call")) {
							Log.DEBUG(TAG, "type is call");
							// Private 1-1 Call
							AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
										@Override
										public void run() {
											try {
												// The private call starts on the main thread and is
												// skipped while the user is in a drop-in. The
												// history row is written on the DB thread regardless
												// of that.
												if (!OncamApplication.getInstance().isInDropin()) {
													performPrivateCall(2001,callAction, 
															false);
												}
											} catch (Exception e) {
												Log.ERROR(TAG,"Exception performing private one to one incoming call");
												e.printStackTrace();
											}
										}

									});

							DbTaskExecutor.getInstance().submit(
								new Runnable() {

									@Override
									public void run() {
										try {
											CallHistoryDto callHistory =
													CallHistoryDtoHelper.fromCallAction(callAction);
											updateHistoryPresence(callHistory);

										} catch(Exception e) {

										}

									}
								});

						} else if (callAction.getType().equalsIgnoreCase(
								"privategroupcallfav")) {
							// for friends call receiving
							Log.DEBUG(TAG, "type is privategroupcallfav");
							if (callAction.getCallType().equals(
									"init")) {
								Log.DEBUG(TAG, "calltype is init");
								String hostId = callAction.getFrom()
										.split("@")[0];
								String privateCallId = callAction
										.getCallId();
								if (privateCallId != null
										&& !privateCallId.equals("")) {
									checkFavoritesCallMessage(callAction,
											hostId, privateCallId, false);
								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction
								.getType()
								.equalsIgnoreCase(
										"privategroupcall")) {
							// for Private Group Call receiving from private Groups
							Log.DEBUG(TAG, "type is privategroupcall");
							if (callAction.getCallType().equals(
									"init")) {
								Log.DEBUG(TAG, "calltype is init");
								// Private group call
								if (!OncamApplication.getInstance()
										.isInDropin()) {
									performPrivateCall(2005,callAction, false);
								}
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}

						}

						else if (callAction.getType().equalsIgnoreCase(
								"publiccall")) {
							Log.DEBUG(TAG, "type is publiccall");
							// for Public Call receiving from followers
							if (callAction.getCallType().equals(
									"init")) {
								Log.DEBUG(TAG, "calltype is init");
								String hostId = callAction.getFrom()
										.split("@")[0];
								String incomingJid = callAction.getFrom();
								String privateCallId = callAction
										.getCallId();
								String youtubeVideoId = callAction
										.getYoutubeVideoId();
								if (privateCallId != null
										&& !privateCallId.equals("")) {
									checkPublicCallMessage(callAction
											.getMessage(), incomingJid,
											hostId, privateCallId, null,
											false, false, false, "", 0, "",
											youtubeVideoId);
								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals(
									"end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction
								.getType()
								.equalsIgnoreCase(
										"ppvpubliccall")) {
							Log.DEBUG(TAG, "type is ppvpubliccall");
							// for PPV Public Call
							if (callAction.getCallType().equals(
									"init")) {
								startPpvPublicCall(callAction);
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						}

						else if (callAction.getType().equalsIgnoreCase("joincall")) {
							// For a pay-per-view join, an error on the packet selects the paid
							// path and no error selects the free path. This broadcast is sent on
							// the current thread, not posted.
							if (callAction.getCallType().equals("ppvpubliccall")) {
								Log.TRACE(TAG,"JoinPpv packet:" + packet.toXML());
								Intent intent = null;
								if (packet.getError() != null) {
									intent = new Intent("joinPpvPaid");
								} else {
									intent = new Intent("joinPpvForFree");
								}
								intent.putExtra(
										"call_id",
										callAction.getCallId());
								intent.putExtra( "ppvDuration", callAction.getPPVDuration());
								intent.putExtra("ppvDescription",callAction.getPPVTopic());
								mContext.sendBroadcast(intent);
							}
						}

						else if (callAction.getType()
								.equalsIgnoreCase(
										"forwardcall")) 
						{

							Log.DEBUG(TAG, "type is forwardcall");
							String hostId = callAction.getFrom().split("@")[0];
							String message = callAction.getMessage();
							String hostUserId = callAction.getHostId();
							String privateCallId = callAction.getCallId();
							String youtubeVideoId = callAction.getYoutubeVideoId();
							String forwarderhostId = hostId;

							// A missing host id becomes "" so that the length check below rejects
							// it.
							if (hostUserId == null)
								hostUserId = "";

							Log.DEBUG(TAG, "host userId: " + hostUserId + ", forwarder userId: " + forwarderhostId);

							if (privateCallId != null && !privateCallId.equals("")) {
								if (hostUserId.length() > 0) {									
									// For a forwarded call the host's JID is built from the host
									// id. The sender of the packet is passed as the forwarder.
									checkPublicCallMessage(message,
											hostUserId + "@chat.service.example",
											forwarderhostId, privateCallId, null, false, true, false, "", 0, "", youtubeVideoId);
								} else {
									Log.ERROR(TAG, "empty hostid");
								}
							} else {
								Log.ERROR(TAG, "ERROR: empty privateCallId");
							}
						}
						else if (callAction.getType().equalsIgnoreCase("groupcall")) 
						{
							// for GroupCall
							Log.DEBUG(TAG, "type is groupcall");
							if (callAction.getCallType().equals("init")) {
								// GroupCall
								Log.DEBUG(TAG, "calltype is init");
								performPrivateCall(2002,callAction, false);
							} else if (callAction.getCallType().equals( "end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						}

						else if (callAction.getType().equalsIgnoreCase("acceptcall")) 
						{
							// for Accepted Call from receiver
							Log.DEBUG(TAG, "type is acceptcall");
							final Intent intent = new Intent("livecall_accept");
							intent.putExtra("private_call_id",callAction.getCallId());

							AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}

							});

						} else if (callAction.getType().equalsIgnoreCase("rejectcall")) {
							// for Call reject (end) from receiver
							Log.DEBUG(TAG, "type is rejectcall");
							final Intent intent = new Intent("livecall_reject");

							JSONObject jsonObject = new JSONObject(callAction.getMessage());
							String endcallMode = "";
							if (jsonObject.has("endcall_mode")) {
								endcallMode = jsonObject.getString("endcall_mode");
							}
							intent.putExtra("endcall_mode",endcallMode);

							AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});

						} else if (callAction.getType().equalsIgnoreCase("noanswer")) {
							// no answer from receiver
							Log.DEBUG(TAG, "type is noanswer");
							final Intent intent = new Intent("livecall_noanswer");

							AsyncNetworkThread
									.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											mContext.sendBroadcast(intent);
										}
									});

						} else if (callAction.getType().equalsIgnoreCase("endcall")) {
							// for end call
							Log.DEBUG(TAG, "type is endcall, endaction is "+ callAction.getEndAction()+ ", forward is "+ callAction.getForward());
							OncamApplication.getInstance().setCallStateMapFor(
									callAction.getCallId(),
									"livecall_reject");

							// a receiver-side end of a call that was not forwarded needs no end broadcast
							if (callAction.getEndAction() != null
									&& callAction.getEndAction().equalsIgnoreCase(
											"receiverend")
									&& (callAction.getForward() == null || !callAction
											.getForward().equalsIgnoreCase("true"))) {
								Log.DEBUG(TAG, "no need to end call");
							} else {
								Log.DEBUG(TAG, "sending end call broadcast");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction.getType().equalsIgnoreCase("callinvite")) {
							Log.DEBUG(TAG, "type is callinvite");
							// parse call invite
							parseCallInvite(callAction);
						} else if (callAction.getType().equalsIgnoreCase("dropinfollowers")) {
							// for dropin call to followers
							Log.DEBUG(TAG, "type is dropinfollowers");
							if (callAction.getCallType().equals("init")) {
								Log.DEBUG(TAG, "calltype is init");
								String privateCallId = callAction.getCallId();
								if (privateCallId != null && !privateCallId.equals("")) {
									onIncomingDropinReceived(callAction,2009);
								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction.getType().equalsIgnoreCase( "dropinfavorites")) {
							// for dropin call to friends
							Log.DEBUG(TAG, "type is dropinfavorites");
							if (callAction.getCallType().equals("init")) {
								Log.DEBUG(TAG, "calltype is init");
								String privateCallId = callAction.getCallId();
								if (privateCallId != null && !privateCallId.equals("")) {
									onIncomingDropinReceived(callAction,2010);
								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals( "end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction
								.getType()
								.equalsIgnoreCase(
										"dropinprivategroup")) {
							// for dropin call to a private group
							Log.DEBUG(TAG, "type is dropinprivategroup");
							if (callAction.getCallType().equals(
									"init")) {
								Log.DEBUG(TAG, "calltype is init");
								String privateCallId = callAction.getCallId();
								if (privateCallId != null && !privateCallId.equals("")) {
									onIncomingDropinReceived(callAction,2011);

								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						}

						Log.DEBUG(TAG, "End document");
					}
				} catch (Exception e) {
					Log.ERROR(TAG, "Exception parsing checkdropincall xmpp node");
					e.printStackTrace();
				}

			}

			/*
			 * parsing for private call Request forward
			 */

			else if (historyObject.getNode().equals("forward")) {
				try {
					Log.DEBUG(TAG, "forward node");

					if (callAction.getType().equalsIgnoreCase( "callinvite")) {
						Log.DEBUG(TAG, "type is callinvite");
						// parse call invite
						parseCallInvite(callAction);
					}

					Log.DEBUG(TAG, "End document");
				} catch (Exception e) {
					Log.ERROR(TAG, "Exception parsing forward xmpp node");
					e.printStackTrace();
				}

			}

			/*
			 * parsing for drop in call mute action
			 */

			else if (historyObject.getNode().equals("dropinmute")) {

				Iterator<Object> iterator = historyObject.getItems();
				DropInMuteData muteData = null;
				while (iterator.hasNext()) {
					Object item = iterator.next();
					muteData = (DropInMuteData) item;
				}

				if (muteData != null && muteData._itemForDropInMute != null
						&& muteData._title.equals("drop in value")) {

					final Intent intent = new Intent("Fetched_DropInCallMute");
					intent.putExtra("return", muteData._itemForDropInMute._return);
					intent.putExtra("mute_time",
							muteData._itemForDropInMute._mute_time);
					AsyncNetworkThread
							.getInstance(
									ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});
				} else if (muteData != null
						&& muteData._itemForDropInMute != null
						&& (muteData._title.equals("drop in muted") || muteData._title
								.equals("drop in unmuted"))) {

					final Intent intent = new Intent("Updating_DropInCallMute");
					intent.putExtra("mute_time",
							muteData._itemForDropInMute._mute_time);
					AsyncNetworkThread
							.getInstance(
									ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});
				}

			} else {
				parseOncamIq(callAction);
			}

		} else if (packetXml.contains("http://jabber.org/protocol/muc#owner")) { 
			// Private group chat created
			boolean hasForm = false;
			// An owner reply that carries a DataForm is not treated as a created room, so only
			// form-less replies broadcast "privateRoomAdded".
			if(packet instanceof MUCOwner){
				for(PacketExtension element: ((MUCOwner) packet).getExtensions()){
					if(element instanceof DataForm){
						hasForm = true;
						break;
					}
				}
			}
			if(!hasForm){

				final Intent intent = new Intent("privateRoomAdded");
				intent.putExtra("GroupAddPendingId", packet.getPacketID());

				if (packet.getFrom() != null) {
					intent.putExtra("Room_Id",packet.getFrom().split("@")[0]);
				}
				AsyncNetworkThread
						.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
						.post(new Runnable() {
							@Override
							public void run() {
								mContext.sendBroadcast(intent);
							}
						});
			}


		} else if (packetXml.contains("http://jabber.org/protocol/muc#roomtype")) {
			// Private group chat set to private
			final Intent intent = new Intent("privateRoomSetPrivate");
			intent.putExtra("PrivateSetPendingId", packet.getPacketID());

			if (packet.getFrom() != null) {
				intent.putExtra("Room_Id", packet.getFrom().split("@")[0]);
			}
			AsyncNetworkThread.getInstance(
					ThreadNameSuffix.MAIN_THREAD_NAME).post(
					new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(intent);
						}
					});

		} else if (packetXml.contains("http://jabber.org/protocol/muc#members")) {
			// Private group chat member list
			final ArrayList<RoomMemberInfo> memberRoomList = new ArrayList<RoomMemberInfo>();
			List<RoomMembers.Item> serverItems = Lists.newArrayList(((RoomMembers) packet).getItems());
			for (int i = 0; i < serverItems.size(); i++) {
				android.util.Log.i("iq room", serverItems.get(i)._firstname);
				RoomMemberInfo roomInfo = new RoomMemberInfo();
				String tempJid = serverItems.get(i)._jid;
				// A jid without "@" leaves roomInfo.jid unset.
				if (tempJid.contains("@")) {
					roomInfo.jid = tempJid.split("@")[0];
				}
				roomInfo.affiliation = serverItems.get(i)._affiliation;
				roomInfo.firstname = serverItems.get(i)._firstname;
				roomInfo.lastname = serverItems.get(i)._lastname;
				roomInfo.username = serverItems.get(i)._username;
				roomInfo.url1 = serverItems.get(i)._url1;
				roomInfo.url2 = serverItems.get(i)._url2;

				memberRoomList.add(roomInfo);
			}

			Log.DEBUG(TAG, "rows: " + memberRoomList.size());
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							Log.DEBUG(TAG,"mCurrentMemberList data changed");
							mCurrentMemberList.clear();
							mCurrentMemberList.addAll(memberRoomList);
							final Intent intent6 = new Intent("FetchedRoomMemberList");
							intent6.putExtra("fetchRoomMemberPacketid",""+packet.getPacketID());
							mContext.sendBroadcast(intent6);
						}
					});

		} else if (packetXml.contains("http://jabber.org/protocol/muc#admin")) {
			// Private group chat member role changed
			final Intent intent = new Intent("MemberRoleChanged");

			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(intent);
						}
					});

		} 

		else if (packetXml.contains("http://jabber.org/protocol/muc#self")) 
		{
			// Private Group chat Delete
			DbTaskExecutor.getInstance().submit(new Runnable() {

				@Override
				public void run() {
					try {
						// Only a "result" reply removes the group locally. The broadcast is sent
						// for every reply, with the type defaulting to "result" when it is
						// missing.
						if (callAction.getMsgType().equals("result")) {
							removeGroupFromLocal(callAction.getFrom().split("@")[0]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					final Intent intent6 = new Intent("RemovingMemberByGuest");
					intent6.putExtra("type", callAction.getMsgType() == null ? "result"
							: callAction.getMsgType());

					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent6);
								}
							});

				}

			});

		} else if (packetXml.contains("http://jabber.org/protocol/muc#mute")) {
			// Private Group Chat Mute response
			MuteRoomResponse muteRoomResponse = (MuteRoomResponse) packet;
			final Intent intent6 = new Intent(
					"MuteRoomChanged");
			intent6.putExtra("mute_type",
					muteRoomResponse.typeStr);
			intent6.putExtra("mute_value",
					muteRoomResponse.valueStr);
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(intent6);
						}
					});
		} else if (packetXml
				.contains("http://jabber.org/protocol/muc#create")) {
			// Private Group Chat Create
			handleMUCCreation(packet);
		}

		else if (packetXml
				.contains("http://jabber.org/protocol/lastactive")) {
			UserActiveResponse activeResponse = (UserActiveResponse) packet;
			if (activeResponse.getIsSetResponse()) {

			}

		} else if (packetXml.contains("jabber:iq:roster:sum")) {
			// the roster info will follow
			UiUtils.logLn("roster count" + packetXml);
			parseRosterSumPacket(packetXml);

		} else if (packetXml.contains("jabber:iq:publicperm:roster")) {
			android.util.Log.i("publicperm", packetXml);
			final PublicNotificationPacket notificationPacket = (PublicNotificationPacket) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mPublicNotificationItem.clear();
							mPublicNotificationItem.addAll(notificationPacket.getRosterItems());
						}
					});
			final Intent notifIntent = new Intent("publicNotificationData");
			notifIntent.putExtra("publicdataset_id", packet.getPacketID());

			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(notifIntent);
						}
					});
		} else if (packetXml.contains("public_call_mute")) {
			// handling public call mute response
			final PublicCallMuteResponse muteResponse = (PublicCallMuteResponse) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {

							Intent intent6 = null;
							if (muteResponse.successStr != null) {
								intent6 = new Intent(
										"Updating_PublicCallMute");
								intent6.putExtra("success", "success");
							} else if (muteResponse.failedStr != null
									&& muteResponse.descStr != null) {
								intent6 = new Intent(
										"Updating_PublicCallMute");
								intent6.putExtra("failed", "failed");
								intent6.putExtra("desc", muteResponse.descStr);
							} else if (muteResponse.muteStr != null
									&& muteResponse.tsStr != null) {
								intent6 = new Intent(
										"Fetched_PublicCallMute");
								intent6.putExtra("mute", "mute");
								intent6.putExtra("ts", muteResponse.tsStr);
							}

							if (intent6 != null) {
								mContext.sendBroadcast(intent6);
							}
						}
					});
		} else if (packetXml.contains("perm_notf")) {
			if (packet instanceof PermNotfPacket) {
				String userid = CommonUtils.getCurrentUserId();
				PermNotfPacket permNotfPacket = (PermNotfPacket) packet;
				// The first notification item decides which permission type is handled.
				Notf pkt = permNotfPacket.getPermNotfItems().get(0);
				if (pkt.type.equals("p_follow")) {
					updateUserPremission((PermNotfPacket) packet);
				} else if (permNotfPacket.isGrantedDropinToThisUser(userid)) {
					increaseNotificationSquareValue(
							"NEW_GRANTED_DROPINS",
							"GotNewGrantedDropin");
					String user = permNotfPacket.getFrom().split("@")[0];
					updateDropinPermission(user, permNotfPacket);
				} else if (permNotfPacket.isReceivedRequestDropin(userid)) {
					increaseNotificationSquareValue(
							"NEW_REQUESTED_DROPINS",
							"GotNewRequestedDropin");
					String user = permNotfPacket.getFrom().split("@")[0];
					for (PeopleInfo people : mPeopleInfoList) {
						if (people.userid.split("@")[0].equals(user)) {
							ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
							peopleList.addAll(getPeopleListGranted("RequestPending"));
							peopleList.addAll(mRequestPendingPeopleList);
							// "fromme" adds the person to the pending list. "fromroster" only
							// updates that person's roster flag.
							if(pkt.type.equals("fromme"))
								peopleList.add(people);
							else if(pkt.type.equals("fromroster"))
								people.setFromRoster(pkt.toggle);
							mRequestPendingPeopleList.clear();
							mRequestPendingPeopleList.addAll(CommonUtils.getUniquePeopleList(peopleList));

							final Intent intent = new Intent(
									"RequestPending");
							mContext.sendBroadcast(intent);
							break;
						}
					}
				} else {

					if ((permNotfPacket.getPermNotfItems()) != null
							&& !permNotfPacket.getPermNotfItems().isEmpty()) {
						String to = permNotfPacket.getTo().split("@")[0];
						String from = permNotfPacket.getFrom().split("@")[0];
						if (to != null && from != null) {
							// Notifications whose recipient id ends with the sender id are
							// skipped.
							if (!to.endsWith(from)) {
								if (pkt.type.equals("p_priv_call")) {
									for (PeopleInfo people : mPeopleInfoList) {
										if (people.userid != null &&  people.userid.split("@")[0].equals(from)) {
											// privCall values come in pairs, 0/2 and 1/3. A toggle
											// of "0" picks the first of the pair and any other
											// toggle picks the second. For example, "1" with
											// toggle "1" becomes "3". Other values are left as
											// they are.
											if (people.privCall.equals("0")
													|| people.privCall.equals("2")) {
												people.privCall = pkt.toggle
															.equals("0") ? "0"
															: "2";
											} else if (people.privCall.equals("1")
													|| people.privCall.equals("3"))
												people.privCall = pkt.toggle
														.equals("0") ? "1"
														: "3";

											break;
										}
									}

								}else if (pkt.type.equals("p_dropin")) 
								{
									updateDropinPermission(from,permNotfPacket);
								}
							}
						}
					}

				}
			}

			// The profile permission broadcast goes out for every perm_notf packet, including ones
			// that are not PermNotfPacket.
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							sendProfilePermissionBroadcast();
						}
					});


		} else if (packetXml.contains("secret_roster")) {
			List<SecretRoster.Item> list = Lists.newArrayList(((SecretRoster) packet).getRosterItems());
			final ArrayList<PeopleInfo> peopleInfoList = new ArrayList<PeopleInfo>();
			for (int i = 0; i < list.size(); i++) {
				SecretRoster.Item item = list.get(i);
				PeopleInfo info = new PeopleInfo();
				info.userid = item.user;
				info.username = item.name;
				info.setUrl1(item.url1);
				info.setUrl2(item.url2);
				info.setFirstName(item.firstName);
				info.setLastName(item.lastName);
				// Subscription is set to "both" only when both dropin and privCall are "1".
				// Otherwise it is left unset.
				if (item.dropin.equals("1") && item.privCall.equals("1")) {
					info.setSubscription("both");
				}
				peopleInfoList.add(info);
			}

			ListSorter.sortByName(peopleInfoList);
			Log.DEBUG(TAG, "rows: " + list.size());
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							Log.DEBUG(TAG,"mSecretList data changed");
							mSecretList.clear();
							mSecretList.addAll(peopleInfoList);
						}
					});
		} else if (packetXml.contains("oncam:search")) {
			// search result packets
			final String searchPacketId = packet.getPacketID();
			OncamSearchPacket searchPacket = (OncamSearchPacket) packet;
			List<OncamSearchPacket.Item> list = Lists.newArrayList(searchPacket.getRosterItems());
			final ArrayList<OncamSearchPacket.Item> searchItems = new ArrayList<OncamSearchPacket.Item>();
			searchItems.addAll(list);
			Log.DEBUG(TAG, "oncam:search list packet received with id " + searchPacketId
					+ " and rows: " + searchItems.size());
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							Log.DEBUG(TAG,"mDropinsSearchAll data changed");
							mDropinsSeachAll.clear();
							mDropinsSeachAll.addAll(searchItems);
							Intent intent6 = new Intent("dropinsSearchAllUsersData");
							intent6.putExtra("dropinssearchdataset_id", searchPacketId);
							mContext.sendBroadcast(intent6);
						}
					});
		} else if (packetXml.contains("ejabberd:iq:ppvcallhost")) {
			try {

				PPVPermission permission = (PPVPermission) packet;

				SharedPreferences preferences = mContext
						.getSharedPreferences("ppv_permission",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("is_ppv_call_allowed",
						Boolean.parseBoolean(permission.getValue()));
				// commit writes synchronously on the packet thread. The mute flag below uses
				// apply, which writes in the background.
				editor.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (packetXml.contains("dropin_call_mute")) {

			DropinBlockFavouritePermission blockFavItem = (DropinBlockFavouritePermission) packet;

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("BLOCK_DROPIN_NONFAVS",
					blockFavItem.getFavourite());
			editor.apply();

		} else {
			// Packets that match no namespace above are handed to the generic IQ parser.
			parseOncamIq(callAction);
		}
	}

	private List<UserContact> removeGroupFromLocal(String roomId) {
		final UserContactDao userContactDao= CacheHelper.getInstance(mContext).getUserContactDao();
		List<PrivateRoomInfo> tempRoomList = new ArrayList<>();
		// Matches are collected first and removed after the loop, because removing while iterating
		// the list would throw ConcurrentModificationException.
		for (PrivateRoomInfo roomInfo : mPrivateRoomList) {
			if (roomInfo.roomId.equals(roomId)){
				tempRoomList.add(roomInfo);
			}
		}
		if (!tempRoomList.isEmpty()){
			mPrivateRoomList.removeAll(tempRoomList);
		}

		// Only group rows owned by the current user are deleted. The returned list holds what was
		// deleted and is empty when nothing matched.
		List <UserContact>  userContactList = userContactDao.queryBuilder().where(UserContactDao.
				Properties.UserId.eq(roomId),
				UserContactDao.Properties.ContactType.eq("group"),
				UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().
				getSession().getCurrentUser().getUserId()))).list();
		if (!userContactList.isEmpty()) {
			userContactDao.deleteInTx(userContactList);
		}
		// Unread state is reset even when no cached row existed.
		OncamApplication.getInstance().getSession().getUnreadStatusManager().resetUnreadStatus(roomId);
		return userContactList;
	}

	private void parseRosterSumPacket(String xml) {
		String sumRequestId = null;
		int rosterSum = 0;
		boolean isCount = false;
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				try {
					name = xpp.getName();
					if (eventType == XmlPullParser.START_TAG) {
						if ("iq".equalsIgnoreCase(name)) {
							// The request id comes from the iq start tag; without it nothing is
							// cached or broadcast.
							sumRequestId = xpp.getAttributeValue("", "id");
						} else if ("count".equalsIgnoreCase(name)) {
							isCount = true;
						}
					} else if (eventType == XmlPullParser.TEXT) {
						if (isCount) {
							try {
								// A count that is not a number is reported as 0 rather than
								// dropping the packet.
								rosterSum = Integer.parseInt(xpp.getText());
								isCount = false;
							} catch (Exception e) {
								android.util.Log.e(TAG, "exception in roster count", e);
								rosterSum = 0;
								isCount = false;
							}
						}

					}
					eventType = xpp.next();
				} catch (Exception e){
					Log.ERROR(TAG, "xml parsing error in roster count");
					// Stops at the first parser error but keeps the id and count read so far.
					break;
				}
			}
		} catch (Exception e){
			Log.ERROR(TAG, "xml parsing error in roster count");
		}

		// A packet with an id but no count element still reports a sum of 0; a negative count
		// suppresses both the cache write and the broadcast.
		if (sumRequestId != null && rosterSum >= 0){
			// write the friends and followers count to cache so that this can be shown on the first menu screen
			refreshFriendsFollowersCount(sumRequestId, rosterSum);

			final Intent intent = new Intent("action_roster_sum");
			intent.putExtra("roster_sum_response_id", sumRequestId);
			intent.putExtra("roster_sum_response_count", rosterSum);
			// Broadcasts are posted to the main-thread handler rather than sent from the parsing
			// thread.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
				@Override
				public void run() {
					mContext.sendBroadcast(intent);
				}
			});
		}
	}

	public void updateRecentListFromMessage(final String fromUser) {
		//	update current time as lastContacted in private message
		if (fromUser != null){
			DbTaskExecutor.getInstance().submit(new Runnable() {
				@Override
				public void run() {
					try {
						final long currentTime = new Date().getTime();
						// Keeps the part before "@", e.g. "alice@host/res" becomes "alice".
						String toUser = fromUser.split("@")[0];
						UserContactDao userContactDao= CacheHelper.getInstance(mContext).getUserContactDao();
						List <UserContact>  userContactList = userContactDao.queryBuilder().where(UserContactDao.Properties.UserId.eq(toUser),
								UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();
						if(userContactList != null && !userContactList.isEmpty()){
							List<UserContact> updatedContacts = new ArrayList<>();
							for (UserContact contact : userContactList) {
								if (contact.getContactType() != null) {
									if (contact.getContactType().equals("group")
											|| contact.getContactType().equals("favorite")
											) {
										if (contact.getSection().equals("2")
												|| contact.getSection().equals("1")){
											// A section "1" or "2" contact also gets a section "0"
											// copy stamped with the current time. Both the copy
											// and the updated original are written by
											// insertOrReplaceInTx.
											UserContact newContact = new UserContact(contact);
											newContact.setSection("0");
											newContact.setLastContacted(currentTime);
											updatedContacts.add(newContact);
										}
										if (contact.getLastContacted() == null) {
											contact.setLastContacted(currentTime);
											updatedContacts.add(contact);
										} else if (contact.getLastContacted() < currentTime) {
											contact.setLastContacted(currentTime);
											updatedContacts.add(contact);
										}
									}
								}
							}
							if (!updatedContacts.isEmpty()) {
								userContactDao.insertOrReplaceInTx(updatedContacts);
							}
						}
					} catch (Exception e) {
						UiUtils.logLn("Error occurred during transation " + e);
					} finally {
						// Posted from finally, so the recent list is refreshed even when the
						// update throws.
						AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
								.post(new Runnable() {
							@Override
							public void run() {
								sendRefreshRecentListBroadcast();
							}
						});
					}
				}
			});
		}
	}

	// get the microseconds before 10 days
	private long getBeforeTenDaysMicro() {
		long currentTime = new Date().getTime();
		long tenDaysInMillis = DateUtils.DAY_IN_MILLIS * 10;
		// Call history timestamps are in microseconds, so the cutoff is converted too. For
		// example, now = 1,000,000,000,000 ms minus ten days (864,000,000 ms) gives
		// 999,136,000,000 ms, which becomes 999,136,000,000,000 µs.
		long tenDaysInMicro = (currentTime - tenDaysInMillis) * 1000;
		return tenDaysInMicro;
	}

	// get the latest recent non-custom group of the given call type from callhistory
	private void updateRecentNonCustomGroups(final CallHistoryDao callHistoryDao, final UserContactDao userContactDao,
											 final String callType) {
		long beforeTenDays = getBeforeTenDaysMicro();
		// Ordered newest first, so get(0) below is the latest call of this type within the last
		// ten days.
		final List<CallHistoryDto> publicCallHistoryList = callHistoryDao.queryBuilder().where(CallHistoryDao.Properties.User_H.eq(CommonUtils.getCurrentUserId()),
				CallHistoryDao.Properties.Timestamp_H.ge(beforeTenDays),
				CallHistoryDao.Properties.Calltype_H.eq(callType),
				CallHistoryDao.Properties.ContactOwner_H.eq(CommonUtils.getCurrentUserId()))
				.orderDesc(CallHistoryDao.Properties.Timestamp_H).list();
		if (!publicCallHistoryList.isEmpty()){
			// get the latest call of this type
			CallHistoryDto latestPublicCall = publicCallHistoryList.get(0);
			List<UserContact> publicGroupFromChatHistory  = userContactDao.queryBuilder()
					.where(UserContactDao.Properties.ModeratorId.eq(CommonUtils.getCurrentUserId()),
							UserContactDao.Properties.ContactType.eq("group"),
							UserContactDao.Properties.CallType.eq(latestPublicCall.getCallHistoryCalltype()),
							UserContactDao.Properties.Section.eq("0"),
                            UserContactDao.Properties.ContactOwner.eq(CommonUtils.getCurrentUserId()))
					.list();
			// Microseconds to milliseconds, so lastContacted is comparable with values set
			// elsewhere from new Date().getTime().
			long lastContactTime = latestPublicCall.getCallHistoryTimestamp()/1000;
			// With no section "0" group of this call type moderated by the current user, one is
			// built from the latest call only.
			if (!publicGroupFromChatHistory.isEmpty()){
				for (UserContact recentGroup : publicGroupFromChatHistory) {
					if (recentGroup.getLastContacted() == null
							|| recentGroup.getLastContacted() < lastContactTime) {
						recentGroup.setLastContacted(lastContactTime);
						userContactDao.updateInTx(recentGroup);
					}
				}
			} else {
				UserContact newGroup = CallHistoryDtoHelper.toUserContact(latestPublicCall);
				newGroup.setLastContacted(lastContactTime);
				newGroup.setSection("0");
				newGroup.setContactType("group");
				userContactDao.insert(newGroup);
			}
		}
	}

	/**
	 * Updates the recent contact list from the call history of the last ten days.
	 */
	private void updateRecentListUsingCallHistory(){
		updateRecentListUsingCallHistory(false);
	}

	private void updateRecentListUsingCallHistory(final boolean forceUpdate){
		DbTaskExecutor.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				try {
					UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory Start "+System.currentTimeMillis());
					long currentUserId = OncamApplication.getInstance().getSession().getCurrentUser().getUserId();
					// A user id of 0 skips all work, and no broadcast is sent.
					if (currentUserId != 0) {

						UserContactDao userContactDao = CacheHelper.getInstance(mContext).getUserContactDao();
						CallHistoryDao callHistoryDao = CacheHelper.getInstance(mContext).getCallHistoryDao();
						// get the time before 10 days
						long beforeTenDaysTimeStamp = getBeforeTenDaysMicro();
						// get the current time
						long currentTime = new Date().getTime();
						// get all the history from callhistory in last 10 days
						List<CallHistoryDto> callHistoryList = callHistoryDao.queryBuilder().where(
								CallHistoryDao.Properties.Timestamp_H.ge(beforeTenDaysTimeStamp),
                                CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
								.orderDesc(CallHistoryDao.Properties.Timestamp_H)
								.list();
						// get the recent history based on the type
						ImmutableListMultimap<String, CallHistoryDto> callHistoryTypeIndex = Multimaps.index(callHistoryList, CallHistoryDtoHelper.callTypeFunction());
						ImmutableList<CallHistoryDto> recentCallgroupHistoryList = callHistoryTypeIndex.get("groupcall");
						ImmutableList<CallHistoryDto> recentUserHistoryList = callHistoryTypeIndex.get("call");
						ImmutableList<CallHistoryDto> recentPrivateGroupCallHistoryList = callHistoryTypeIndex.get("privategroupcall");

						Map<String, Long> recentCallgroupList = new HashMap<>();
						Map<String, Long> recentUserList = new HashMap<>();

						// parse the call group call history list
						if (recentCallgroupHistoryList != null && !recentCallgroupHistoryList.isEmpty()) {
							for (CallHistoryDto callGroupMap : recentCallgroupHistoryList) {
								// Keeps the largest timestamp per group name. The list is already
								// newest first, but the comparison keeps the result right whatever
								// the order.
								if (recentCallgroupList.get(callGroupMap.getCallHistoryGroupname()) == null){
									recentCallgroupList.put(callGroupMap.getCallHistoryGroupname(), callGroupMap.getCallHistoryTimestamp());
								} else if (recentCallgroupList.get(callGroupMap.getCallHistoryGroupname())
										< callGroupMap.getCallHistoryTimestamp()){
									recentCallgroupList.put(callGroupMap.getCallHistoryGroupname(), callGroupMap.getCallHistoryTimestamp());

								}
							}
						}

						// parse the user call history list
						if (recentUserHistoryList != null && !recentUserHistoryList.isEmpty()) {
							for (CallHistoryDto user : recentUserHistoryList) {
								if (recentUserList.get(user.getCallHistoryUser()) == null) {
									recentUserList.put(user.getCallHistoryUser(), user.getCallHistoryTimestamp());
								} else if (recentUserList.get(user.getCallHistoryUser())
										< user.getCallHistoryTimestamp()) {
									recentUserList.put(user.getCallHistoryUser(), user.getCallHistoryTimestamp());
								}
							}
						}

						// parse the user private call history list
						if (recentPrivateGroupCallHistoryList != null && !recentPrivateGroupCallHistoryList.isEmpty()) {
							// Every member of a private group call counts as a recent user, with
							// the call's timestamp, merged into the same map as one-to-one calls.
							for (CallHistoryDto pPrivateDto : recentPrivateGroupCallHistoryList) {
								if (pPrivateDto.getCallHistoryMemberslistIds() != null && !pPrivateDto.getCallHistoryMemberslistIds().isEmpty()) {
									for (String member : pPrivateDto.getCallHistoryMemberslistIds()) {
										if (recentUserList.get(member) == null) {
											recentUserList.put(member, pPrivateDto.getCallHistoryTimestamp());
										} else if (recentUserList.get(member) < pPrivateDto.getCallHistoryTimestamp()){
												recentUserList.put(member, pPrivateDto.getCallHistoryTimestamp());

										}
									}
								}
							}
						}
						UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory End1  "+System.currentTimeMillis());

						// list to update the user group and favorites section
						List<UserContact> updatedContactList = new ArrayList<>();
						// list of new recent entries for groups and favorites
						List<UserContact> insertContactList  = new ArrayList<>();

						if (!recentCallgroupList.isEmpty()){
							// Indexes the current user's cached group rows by user id, so one id
							// can map to several rows (for example a section "0" copy and a
							// section "2" row).
							ImmutableListMultimap<String, UserContact> groupContactListIndex = Multimaps.index(userContactDao.queryBuilder()
									.where(UserContactDao.Properties.ContactType.eq("group"),
											UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
									.list(), UserIdFunctions.userIdFunction());
							for (String userId: recentCallgroupList.keySet()){
								List<UserContact> userContacts = groupContactListIndex.get(userId);
								// Map values are call history microseconds; dividing by 1000 turns
								// them into milliseconds to match lastContacted and currentTime.
								long newLastContacted = recentCallgroupList.get(userId)/1000;
								if (userContacts !=null && !userContacts.isEmpty()) {
									boolean isContactFound = false;// check if recent contact already added to show in recent list

									UserContact nonLiveContact = null;

									for (UserContact userContact : userContacts) {
										// A section "0" or live row means the id is already shown,
										// so no new copy is made; only a section "2" row can be
										// copied for groups.
										if (userContact.getSection().equals("0")||
												userContact.isLive()){
											isContactFound = true;
										} else if (userContact.getSection().equals("2") ){
											nonLiveContact = userContact;
										}
										// Every row for this id only moves lastContacted forward,
										// including the section "0" copy; an older value is never
										// written back.
										if (userContact.getLastContacted() == null) {
											userContact.setLastContacted(newLastContacted);
											updatedContactList.add(userContact);

										} else if (userContact.getLastContacted() < newLastContacted) {
											userContact.setLastContacted(newLastContacted);
											updatedContactList.add(userContact);
										}
									}

									// insert a recent copy only when the group has no recent or live entry yet
									if (!isContactFound && nonLiveContact != null){
										// isRecent sees the lastContacted value just raised in the
										// loop above, not the stored one.
										if (!isRecent(nonLiveContact.getLastContacted(), currentTime))
											continue;

										UserContact newContact = new UserContact(nonLiveContact);
										newContact.setSection("0");
										insertContactList.add(newContact);
									}
								}
							}
						}
						// update the favorites section
						if (!recentUserList.isEmpty()){
							ImmutableListMultimap<String, UserContact> favContactListIndex = Multimaps.index(userContactDao.queryBuilder()
									.where(UserContactDao.Properties.ContactType.eq("favorite"),
											UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
									.list(), UserIdFunctions.userIdFunction());
							for (String userId: recentUserList.keySet()){
								List<UserContact> userContacts = favContactListIndex.get(userId);
								// Same microsecond-to-millisecond conversion as for groups, so
								// lastContacted stays in milliseconds.
								long newLastContacted = recentUserList.get(userId)/1000;
								if (userContacts != null && !userContacts.isEmpty()) {
									boolean isContactFound = false;

									UserContact nonLiveContact = null;
									for (UserContact userContact : userContacts) {
										if (userContact.getSection().equals("0")||
												userContact.isLive()){
											isContactFound = true;
											}else if (userContact.getSection().equals("1")){
											nonLiveContact = userContact;
										}
										if (userContact.getLastContacted() == null) {
											userContact.setLastContacted(newLastContacted);
											updatedContactList.add(userContact);
										} else if (userContact.getLastContacted() < newLastContacted) {
											userContact.setLastContacted(newLastContacted);
											updatedContactList.add(userContact);
										}
									}
									// insert a recent copy only when the favorite has no recent or live entry yet
									if (!isContactFound && nonLiveContact != null){
										if (!isRecent(nonLiveContact.getLastContacted(), currentTime))
											continue;
										UserContact newContact = new UserContact(nonLiveContact);
										newContact.setSection("0");
										insertContactList.add(newContact);
									}
								}
							}
						}
						UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory End2  "+System.currentTimeMillis());
						// update the non custom recent groups
						updateRecentNonCustomGroups(callHistoryDao, userContactDao, "publiccall");
						updateRecentNonCustomGroups(callHistoryDao, userContactDao, "privategroupcallfav");
						updateRecentNonCustomGroups(callHistoryDao, userContactDao, "ppvpubliccall");
						UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory End3  "+System.currentTimeMillis());
						// Do the db update based on the list len
						if (!updatedContactList.isEmpty()) {
							userContactDao.updateInTx(updatedContactList);
						}
						if (!insertContactList.isEmpty()){
							userContactDao.insertInTx(insertContactList);
						}
						UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory End4  "+System.currentTimeMillis());
						// update the recent roaster list only if there is an update in local db or the update is forced
						if (!updatedContactList.isEmpty() || !insertContactList.isEmpty() || forceUpdate) {
							AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											sendRefreshRecentListBroadcast();
										}
									});
						}
					}
				} catch (Exception e) {
					// Any failure ends the run without a broadcast; batched writes not yet made
					// are dropped.
					e.printStackTrace();
				}
			}
		});
	}

	// make an xmpp call with type callhistory
	private void requestCalllHistoryonFirstPresence(final int offset) {
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
					// limit is the number of results to be fetched in single call, at most 5
					final String callHistoryXml =
							"<callhistory xmlns=\"oncam:call:history\" limit = \""
									+ (offset<=5?offset:5) + "\" offset=\"0\" />";
					IQ iqPacket = new IQ() {
						@Override
						public String getChildElementXML() {
							return callHistoryXml;
						}
					};
					iqPacket.setTo("chat.service.example");
					iqPacket.setType(IQ.Type.GET);
					try {
						// Send failures are swallowed here, so onException only sees errors thrown
						// outside this try.
						OncamXmppConnection.getInstance().getConnection().sendPacket(iqPacket);
					} catch (Exception e) {
						// not throwing any exception for this case.
					}
				}
				return null;
			}

			@Override
			public void onResult(Void aVoid) {
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	public void callEndCallHistory(){
		// Asks for the three most recent history entries.
		requestCalllHistoryonFirstPresence(3);
	}

	public void requestCalllHistoryonFirstPresence(){
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
					final String callHistoryXml =
							"<callhistory xmlns=\"oncam:call:history\" limit = \"1\" offset=\"0\" />";
					IQ iqPacket = new IQ() {
						@Override
						public String getChildElementXML() {
							return callHistoryXml;
						}
					};
					iqPacket.setTo("chat.service.example");
					iqPacket.setType(IQ.Type.GET);
					try {
						OncamXmppConnection.getInstance().getConnection().sendPacket(iqPacket);
					} catch (Exception e) {
						// not throwing any exception for this case.
					}
				}
				return null;
			}

			@Override
			public void onResult(Void aVoid) {
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	public void increaseNotificationSquareValue(String packetType, final String notificationAction){
		// Locks on the object registered for packetType, so concurrent increments of the same type
		// don't lose a count. packetType must be a key of NOTIFICATION_TYPES, since synchronizing
		// on null throws NullPointerException.
		synchronized (AppPreferences.NOTIFICATION_TYPES.get(packetType)) {

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			int notificationCount = sp.getInt(packetType, 0) + 1;
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(packetType, notificationCount);
			// apply() updates the in-memory preferences at once and writes to disk later, so the
			// next increment under the lock reads the new value.
			editor.apply();
		}
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(notificationAction);
				mContext.sendBroadcast(intent);
			}
		});


	}

	// start a PPV public call from a call action
	private void startPpvPublicCall(OncamCallAction action){
		Log.DEBUG(TAG, "calltype is init");
		String callId;
		String privateCallId;
		String from = action.getFrom();
		String fromUser = from.split("@")[0];
		String message = action.getMessage();
		String parentGroupId = null;
		Boolean isFriendsPrivateGroup = false;
		boolean isModeratedPublic= false;
        String ppvType = action.getPPVTopic();
        int ppvDuration = action.getPPVDuration();
        String ppvquality = action.getPPVPermission();
        String youtubeVideoId = action.getYoutubeVideoId();
		// callId keeps the full sender address, while fromUser is only the part before "@".
		callId = from;
		privateCallId = action.getCallId();
		// A missing or empty call id ends here without starting the call.
		if(privateCallId == null || privateCallId.equals("")) {
			Log.ERROR(TAG, "ERROR: empty privateCallId");
			return;
		}
		checkPublicCallMessage(message, callId, fromUser, privateCallId,
				parentGroupId, isFriendsPrivateGroup, isModeratedPublic, true, ppvType, ppvDuration, ppvquality, youtubeVideoId);
	}

    /*
     * Parses call-action IQ XML into OncamCallAction and routes incoming private, public and drop-in
     * calls to a call screen or a broadcast, depending on whether the user is already in a call.
     */

	private void parseOncamIq(OncamCallAction result) {
		// a "drop-in-call value has been updated" message needs no further handling
		if (result.getType() == null && result.getMessage() != null && result.getMessage().equals("drop-in-call value has been updated")) {
		}
		Log.DEBUG(TAG, "End document");
	}

	/**
	 * Reads iq attributes, field attributes and the field text into one OncamCallAction. It also
	 * broadcasts a payment result when an applestatus field is seen.
	 */
	private OncamCallAction doParseCallAction(String xmlString) {
		Log.INFO(TAG, "");

		// to contain the call action data
		OncamCallAction callAction = new OncamCallAction();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlString));

			// local storage
			String term = "";

			// event type of the parser
			int eventType = xpp.getEventType();

			// parser goes through the xml
			// it stops when we reach the end
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// each case is a "tag" within the xml code.
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// start parsing
				} else if (eventType == XmlPullParser.START_TAG) {
					// we found a start tag
					String tagname = xpp.getName();

					// attributes of the "iq" tag
					if (tagname.equalsIgnoreCase("iq")) {
						String callId = xpp.getAttributeValue("", "id");
						String to = xpp.getAttributeValue("", "to");
						String callerId = xpp.getAttributeValue("", "from");
						String msgType = xpp.getAttributeValue("", "type");

						// set values in callAction
						callAction.setId(callId);
						callAction.setTo(to);
						callAction.setFrom(callerId);
						callAction.setMsgType(msgType);
					}
					// all variables
					else if (tagname.equalsIgnoreCase("field")) {
						int attribCount = xpp.getAttributeCount();
						if (attribCount > 0) {
							// variable name
							String attribName = xpp.getAttributeValue("", "var");

							if (attribName.equalsIgnoreCase("content")) {
								term = "content";

								String type = xpp.getAttributeValue("", "type");
								String callType = xpp.getAttributeValue("", "calltype");
								String hostid = xpp.getAttributeValue("", "hostid");
								String callid = xpp.getAttributeValue("", "callid");
								String invitetype = xpp.getAttributeValue("", "invitetype");
								String endaction = xpp.getAttributeValue("", "endaction");
								String forward = xpp.getAttributeValue("", "forward");
								String yt_video_id = xpp.getAttributeValue("", "yt_video_id"); // YOUTUBE
								String pn_text = xpp.getAttributeValue("", "pn_text");
								
								callAction.setType(type);
								callAction.setCallType(callType);
								callAction.setInviteType(invitetype);
								callAction.setHostId(hostid);
								callAction.setCallId(callid);
								callAction.setEndAction(endaction);
								callAction.setForward(forward);
								callAction.setYoutubeVideoId(yt_video_id);
								callAction.setPnText(pn_text);
							} else {
								term = xpp.getAttributeValue("", "var");
							}
						}
					}
					// values
					else if (tagname.equalsIgnoreCase("value")) {
						String term_value = xpp.getText();
					}
					// token
					else if (tagname.equalsIgnoreCase("token")) {
						final String token = xpp.getText();
						callAction.setToken(token);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// end tag
				} else if (eventType == XmlPullParser.TEXT) {
					final String value = xpp.getText();
					// term holds the var of the latest field tag. Every TEXT event after it, until
					// the next field tag, goes to the setter that name selects.
					if (term.equalsIgnoreCase("content")) {
						callAction.setMessage(value);
					} else if (term.equalsIgnoreCase("start_time")) {
						// Long.parseLong and Integer.parseInt throw on non-numeric text. The catch
						// below then ends parsing, leaving only the values set so far.
						long ppvStartTime = Long.parseLong(value);
						callAction.setPPVStartTime(ppvStartTime);
					} else if (term.equalsIgnoreCase("duration")) {
						int ppvDuration = Integer.parseInt(value);
						callAction.setPPVDuration(ppvDuration);
					} else if (term.equalsIgnoreCase("description")) {
						String ppvDescription = value;
						callAction.setPPVDescription(ppvDescription);
					} else if (term.equalsIgnoreCase("grant_permission")) {
						String ppvPermission = value;
						callAction.setPPVPermission(ppvPermission);
					} else if (term.equalsIgnoreCase("applestatus")) {
						Log.DEBUG(TAG, "received payment response, value=" + value);
						Intent payment_intent = new Intent("payment_response");
						// Only the exact text "1" marks the payment as successful. Any other value
						// still sends the broadcast, but without the extra.
						if (value.equals("1")) {
							payment_intent.putExtra("is_ppv_payment_successful", true);
						}
						mContext.sendBroadcast(payment_intent);
					}
				}

				// next event type of the parser
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.ERROR(TAG, "xml parsing error");
		}

		// return the structured call action so it can be used elsewhere
		return callAction;
	}

	// call type codes: 2001 live chat, 2002 pre-existing group, 2004 all favorites, 2005 selected favorites
	private synchronized void performPrivateCall(int callTypeCode, OncamCallAction callAction, boolean is_invite_call) throws JSONException {
		// Synchronized, so incoming private calls are handled one at a time, including the
		// background wait below.
		Log.DEBUG(TAG, "callTypeCode: " + callTypeCode + ", isInvite: " + is_invite_call);

		// The caller id is the part of from before "@": a from of "42@host" gives 42. A
		// non-numeric part throws NumberFormatException before anything is shown.
		final String callerIdStr = callAction.getFrom().split("@")[0];
		final int callerIdInt = Integer.parseInt(callerIdStr);

		String message = callAction.getMessage();
		String callerId = callAction.getFrom();
		String groupId = null;
		String callId = callAction.getCallId();
		String inviteType = callAction.getInviteType();
		String userImage = null;
		String username = "";

		// The message must be a JSON object. Otherwise JSONException reaches the caller, and no
		// screen is launched and no broadcast is sent.
		JSONObject json = new JSONObject(message);

		if (json.has("groupid")) {
			groupId = json.getString("groupid");
		}
		if (json.has("userImage")) {
			userImage = json.getString("userImage");
		}
		if (json.has("username")) {
			Log.DEBUG(TAG, "has username");
			username = json.getString("username");
		}
		Log.DEBUG(TAG, "username: " + username);

		// go to the call screen (OncamLiveChat) if the user isn't inside another call
		if (!CommonUtils.isScreenLocked(mContext)) {
			if (!CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName())
			&& !OncamApplication.getInstance().isInOncamLiveCall()) {
				UiUtils.logLn("PG: 3278: No need to check call for auto join");
				Log.DEBUG(TAG, "user isnt inside another call");

				final String capturedCallId = callId;
				final String capturedUsername = username;
				final String capturedGroupId = groupId;

				Runnable r = new Runnable() {
					@Override
					public void run() {
						if (callTypeCode == 2001) {
							// A missing call id is passed as "-1", so the call screen always gets
							// a non-null id.
							OncamLiveChat.startPrivateCall(mContext, capturedCallId == null ? "-1" : capturedCallId, capturedUsername, message, callerId, false, is_invite_call, true, callAction.getYoutubeVideoId()); // YOUTUBE

						} else if (callTypeCode == 2005) {
							OncamLiveChat.startSelectedFavoritesCall(mContext, capturedCallId == null ? "-1" : capturedCallId, capturedUsername, message, callerId, capturedGroupId, false, is_invite_call, callTypeCode, callAction.getYoutubeVideoId());

						} else {
							OncamLiveChat.startGroupCall(mContext, capturedCallId == null ? "-1" : capturedCallId, capturedUsername, message, callerId, capturedGroupId, false, is_invite_call, callTypeCode, callAction.getYoutubeVideoId());

						}

					}
				};

				UiUtils.logLn("PM : 3576 : State_BindService_From_Background " + OncamApplication.getInstance().getService());
				UserInfo user = UiUtils.loadUserInfo(mContext);
				// A registered user whose service is not bound yet takes this path. Binding is
				// requested on the main looper, then this thread polls for the service and the
				// main activity, and the call screen is launched only if both appear in time.
				if (user != null // if we have a registered user
						&& user.getUserId() != 0
						&& OncamApplication.getInstance().getService() == null // and our service is not running
				) {

					UiUtils.logLn("PM : 3576 : State_BindService_From_Background " + user);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.bindServiceOnlyState);
						}
					});

					// Each wait loop runs at most 20 × 250 ms = 5 s, so this branch can block the
					// calling thread, and hold this object's lock, for about 10 s in all.
					int waitCount = 20;
					int c = 0;
					for (; c < waitCount; c++) {
						Object service = OncamApplication.getInstance().getService();
						if (service != null) {
							// The elapsed time is counted in whole passes: a service found on pass
							// c = 3 logs 750 ms.
							int timeTaken = 250 * c;
							UiUtils.logLn("PM : 3576 : State_BindService_From_Background service started in " + timeTaken + "ms " + OncamApplication.getInstance().getService());
							break;
						}
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// The second wait checks after each sleep for a bound service, a non-empty
					// activity stack and an open OncamMainActivity. If these never hold together
					// within 5 s, no call screen is launched and nothing is broadcast.
					c = 0;
					for (; c < waitCount; c++) {

						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (OncamApplication.getInstance().getService() != null
								&& OncamApplication.getInstance().getNoOfActivityInStack() > 0
								&& CommonUtils.isActivityOpened(mContext, OncamMainActivity.class.getSimpleName())) {

							// A non-null entry for this call id means an end presence was recorded
							// for the call, so the call screen is not launched.
							Object presence_reject = Call_End_Presence_Packet.get(callId);

							if (presence_reject == null) {
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(r);

								UiUtils.logLn("PM : 3576 : State_BindService_From_Background Incoming call screen");
							} else {
								UiUtils.logLn("PM : 3576 : State_BindService_From_Background Incoming call screen will not launtch " + presence_reject);
							}

							break;
						}
					}

				} else {
					// This branch is also reached when no registered user is loaded. The call
					// screen is posted at once, without waiting for the service.
					UiUtils.logLn("PM : 3576 : State_BindService_From_Background service started");
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(r);
				}

			} else {
				Log.DEBUG(TAG, "user is inside another call");

				Intent incomingCallIntent = new Intent("livecall_incoming");
				// The call state is recorded before the broadcast is posted.
				OncamApplication.getInstance().setCallStateMapFor(callId, "livecall_incoming");

				incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				incomingCallIntent.putExtra("liveVideoIncoming", true);
				incomingCallIntent.putExtra("host_userId", CommonUtils.toInt(callerIdStr));
				incomingCallIntent.putExtra("message", message);
				incomingCallIntent.putExtra("userid", callerId);

				if (userImage != null) {
					incomingCallIntent.putExtra("userImage", userImage);
				}

				incomingCallIntent.putExtra("username", username);
				incomingCallIntent.putExtra("private_call_id", (callId == null) ? "-1" : callId);

				incomingCallIntent.putExtra("groupid", groupId);
				incomingCallIntent.putExtra("invite_call", is_invite_call);
				incomingCallIntent.putExtra("invite_type", inviteType);

				// At most one extra marks the group call kind. 2001 adds none and goes through the
				// auto-join check instead.
				if (2002 == callTypeCode) {
					incomingCallIntent.putExtra("preexisting_group_call", true);
				} else if (2004 == callTypeCode) {
					incomingCallIntent.putExtra("public_allfavorite_call", true);
				} else if (2005 == callTypeCode) {
					incomingCallIntent.putExtra("public_selectedfavorite_call", true);
				} else if (2001 == callTypeCode) {

					UiUtils.logLn("PG: 3278: We need to check call for auto join");
					UiUtils.logLn("PG: 3278: callType    : " + OncamApplication.getInstance().getLiveCallType());
					UiUtils.logLn("PG: 3278: my Id       : " + CommonUtils.getCurrentUserIdInt());
					UiUtils.logLn("PG: 3278: callerIdInt : " + callerIdInt);

					// A new 2001 call from the peer of the current 2001 call goes to the open chat
					// as LIVE_CALL_AUTO_JOIN. The early return means firstname and lastname are
					// never added to it.
					if (OncamApplication.getInstance().getLiveCallType() == 2001 && OncamApplication.getInstance().getPeerUserId() == callerIdInt) {
						UiUtils.logLn("PG: 3278: Info forwarded to OncamLiveChat");
						// send a broadcast to the OncamLiveChatActivity
						incomingCallIntent.setAction("LIVE_CALL_AUTO_JOIN");
						AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
							public void run() {
								mContext.sendBroadcast(incomingCallIntent);
							}
						});
						return;
					}
				}

				if (json.has("firstname")) {
					String firstname = json.getString("firstname");
					incomingCallIntent.putExtra("firstname", firstname);
				}

				if (json.has("lastname")) {
					String lastname = json.getString("lastname");
					incomingCallIntent.putExtra("lastname", lastname);
				}

				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
					public void run() {
						mContext.sendBroadcast(incomingCallIntent);
					}
				});
			}

		} else {
			Log.DEBUG(TAG, "screen is locked");

		}
	}

	/**
	 * Checks for / handles official messages regarding favorites.
	 */
	private void checkFavoritesCallMessage(OncamCallAction callAction, String callerId, String messageType, boolean is_invite_call) {
		Log.TRACE(TAG, "");

		// check for error cases:
		if (callerId == null) {
			Log.ERROR(TAG, "null callerId");
			return;
		}

		performFavoritesCallMessage(callAction, callerId, messageType, is_invite_call);

	}

	private void performFavoritesCallMessage(OncamCallAction callAction, String callerId, String messageType, boolean is_invite_call) {
		Log.TRACE(TAG, "");

		try {
			// Favorites calls always use type code 2004. Any exception, including a bad caller id
			// or bad JSON, is logged here and dropped.
			performPrivateCall(2004, callAction, is_invite_call);
		} catch (Exception e) {
			Log.ERROR(TAG, "Exception trying to perform incoming favorites call");
			e.printStackTrace();
		}
	}

	/**
	 * Checks for / handles official messages regarding public.
	 */
	public static void checkPublicCallMessage(String message, String callerId, String hostId, String callId, String username, boolean is_invite_call, boolean is_forward_call, boolean isPPVCall, String ppvTopic, int ppvTime, String permission, String youtube_video_id) {
		Log.TRACE(TAG, "");

		// check for error cases:
		if (hostId == null) {
			Log.ERROR(TAG, "null callerId");
			return;
		}

		try {
			performPublicCallMessage(message, callerId, hostId, callId, username, is_invite_call, is_forward_call, isPPVCall, ppvTopic, ppvTime, permission, youtube_video_id);
		}

		catch (NumberFormatException e) {
			Log.ERROR(TAG, "NumberFormatException");
			e.printStackTrace();
		}

		catch (Exception e) {
			Log.ERROR(TAG, "Exception");
			e.printStackTrace();
		}
	}

	private static void performPublicCallMessage(String message, String callerId, String hostId, String callId, String username, boolean is_invite_call, boolean is_forward_call, boolean isPPVCall, String ppvTopic, int ppvTime, String permission, String youtube_video_id) {
		Log.TRACE(TAG, "");

		// we have the callerId,
		// get user info to display on incomingCall
		goOncamIncomingPublicCallActivity(message, callerId, callId, username, is_invite_call, is_forward_call, hostId, isPPVCall, ppvTopic, ppvTime, permission, youtube_video_id);

	}

	private static void goOncamIncomingPublicCallActivity(String message, String callerId, String callId, String username, boolean is_invite_call, boolean is_forward, String forwarder_id, boolean isPPVCall, String ppvTopic, int ppvTime, String permission, String youtube_video_id) {
		try {

			// A non-empty username argument wins over the message JSON. Otherwise forwarded calls
			// read value_hostUsername and other calls read username.
			if (null != username && username.length() > 0) {
				// username passed as param. ignore one from "message"
				Log.DEBUG(TAG, "GCMusername passed");
			} else {
				JSONObject json = new JSONObject(message);

				if (is_forward) {
					if (json.has("value_hostUsername")) {
						Log.DEBUG(TAG, "has Value_hostUsername");
						username = json.getString("value_hostUsername");
					}
				} else {
					if (json.has("username")) {
						Log.DEBUG(TAG, "has username");
						username = json.getString("username");
					}
				}
			}
			// username is never null past this point, so the extra and the call screen argument
			// get "" rather than null.
			if (null == username) {
				username = "";
			}
			Log.DEBUG(TAG, "username: " + username);

			// go to the call screen if the user isn't inside another call

			if (!CommonUtils.isScreenLocked(mContext)) {
				if (!CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName()) && !OncamApplication.getInstance().isInOncamLiveCall()) {
					// When not in a call, the public call screen opens only if the app is open.
					// Otherwise the return drops the call without a broadcast.
					if (CommonUtils.isAppOpened() && !OncamApplication.getInstance().isInOncamLiveCall()) {
						OncamLiveChat.startPublicCall(mContext, callId, message, callerId, username, false, is_invite_call, is_forward, forwarder_id, isPPVCall, ppvTopic, ppvTime, permission, youtube_video_id);
					}
					return;
				}

				String userImage = null;

				JSONObject json = new JSONObject(message);

				if (json.has("userImage")) {
					userImage = json.getString("userImage");
				}

				Intent incomingCallIntent = new Intent("livecall_incoming");

				// indicate this is a new livecall
				incomingCallIntent.putExtra("liveVideoIncoming", true);
				incomingCallIntent.putExtra("public_call", true);
				incomingCallIntent.putExtra("message", message);
				incomingCallIntent.putExtra("userid", callerId);
				// host_userId is the numeric part of callerId before "@", as in
				// performPrivateCall.
				incomingCallIntent.putExtra("host_userId", CommonUtils.toInt(callerId.split("@")[0]));
				incomingCallIntent.putExtra("invite_call", is_invite_call);
				if (is_forward) {
					incomingCallIntent.putExtra("is_forward_call", is_forward);
					incomingCallIntent.putExtra("forwarder_id", forwarder_id);
				}
				if (userImage != null) {
					incomingCallIntent.putExtra("userImage", userImage);
				}
				incomingCallIntent.putExtra("username", username);

				incomingCallIntent.putExtra("private_call_id", callId);

				incomingCallIntent.putExtra("youtube_video_id", youtube_video_id);

				if (json.has("firstname")) {
					String firstname = json.getString("firstname");
					incomingCallIntent.putExtra("firstname", firstname);
				}

				if (json.has("lastname")) {
					String lastname = json.getString("lastname");
					incomingCallIntent.putExtra("lastname", lastname);
				}

				if (isPPVCall) {
					incomingCallIntent.putExtra("host_isppv", true);
					incomingCallIntent.putExtra("host_topic", ppvTopic);
					incomingCallIntent.putExtra("host_time", ppvTime);
					incomingCallIntent.putExtra("permission", permission);
				}

				final Intent intent = incomingCallIntent;
				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
					public void run() {
						mContext.sendBroadcast(intent);
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Handles incoming drop-in notifications; 2008 is the favorites drop-in type. */
	private void onIncomingDropinReceived(final OncamCallAction callAction, final int DropinType) {
		Log.TRACE(TAG, "");

		// hostId is the part of from before "@". A null from throws here, outside the try, so it
		// is not caught in this method.
		final String hostId = callAction.getFrom().split("@")[0];
		final String callId = callAction.getCallId();

		try {
			String message = callAction.getMessage();

			String username = "";
			String firstname = "";
			String lastname = "";

			JSONObject json = new JSONObject(message);

			if (json.has("username")) {
				Log.DEBUG(TAG, "has username");
				username = json.getString("username");
			}
			if (json.has("firstname")) {
				Log.DEBUG(TAG, "has firstname");
				firstname = json.getString("firstname");
			}
			if (json.has("lastname")) {
				Log.DEBUG(TAG, "has lastname");
				lastname = json.getString("lastname");
			}

			Log.DEBUG(TAG, "username: " + username + ", firstname: " + firstname + ", lastname: " + lastname);

			if (null == username || username.length() <= 0) {
				Log.WARNING(TAG, "<<<< WARNING: invalid username!!!!! >>>>");
			}

			if (CommonUtils.isOncamLive(mContext)) {
				Log.WARNING(TAG, "user is in another call");

				// While in a call, 2008 drop-ins go to the open drop-in as a check broadcast, or
				// are rejected to the server when no drop-in is active. Any other type gets a
				// no-answer reply over XMPP.
				if (DropinType == 2008) {

					if (OncamApplication.getInstance().isInDropin()) {

						final Intent newDropinRequestIntent = new Intent("livecall_new_dropin_request_check");
						// host_userId is put as a String here, unlike the int used in
						// livecall_incoming broadcasts.
						newDropinRequestIntent.putExtra("host_userId", hostId);
						newDropinRequestIntent.putExtra("host_userName", username);
						newDropinRequestIntent.putExtra("Private_Call_Id", callId);
						newDropinRequestIntent.putExtra("DropinType", DropinType);

						newDropinRequestIntent.putExtra("FirstName", callAction.getFirstName());
						newDropinRequestIntent.putExtra("LastName", callAction.getLastName());
						newDropinRequestIntent.putExtra("callFrom", callAction.getFrom());
						newDropinRequestIntent.putExtra("Message", callAction.getMessage());

						AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
							public void run() {
								mContext.sendBroadcast(newDropinRequestIntent);
							}
						});

					} else {

						sendRejectDropInCallToWebServer(callAction.getCallId(), callAction.getFrom());

					}
				} else {
					String sid = callAction.getFrom().split("@")[0];
					OncamDropinTransparentActivity.sendNoAnswerXmpp(callAction.getCallId(), sid);
				}

			} else { // user isn't inside a call

				// The sound plays only when the app is not closed. The drop-in screen is started
				// either way.
				if (!CommonUtils.isAppClosed(mContext)) {

					Log.DEBUG(TAG, "playing incoming dropin sound");

					// The player releases itself once the sound finishes.
					final MediaPlayer dropinSound = MediaPlayer.create(mContext, R.raw.call_dropin);
					dropinSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							Log.DEBUG(TAG, "releasing mp object");
							dropinSound.release();
						}
					});
					dropinSound.start();

				}

				// bring up the drop in screen
				final String dropinAlertMessage = callAction.getMessage();

				JSONObject jsonData = new JSONObject(dropinAlertMessage);

				if (jsonData.has("username")) {
					Log.DEBUG(TAG, "has username");
					username = jsonData.getString("username");
				}
				if (jsonData.has("firstname")) {
					Log.DEBUG(TAG, "has firstname");
					firstname = jsonData.getString("firstname");
				}
				if (jsonData.has("lastname")) {
					Log.DEBUG(TAG, "has lastname");
					lastname = jsonData.getString("lastname");
				}

				Log.DEBUG(TAG, "username: " + username + ", firstname: " + firstname + ", lastname: " + lastname);

				if (null == username || username.length() <= 0) {
					Log.WARNING(TAG, "<<<< WARNING: invalid username!!!!! >>>>");
				}
				
				if (DropinType == 2008) {
					final String capturedUsername = username;
					final String capturedLastname = lastname;
					
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						public void run() {
							// The boolean argument is true when the app is not open.
							OncamLiveChat.startFavoritesDropin(mContext, callAction.getCallId(), callAction.getFrom(), capturedUsername, !CommonUtils.isAppOpened(), null, callAction.getMessage(), capturedUsername, capturedLastname);
						}
					});

				} else {
					final String capturedUsername = username;
					
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						public void run() {
							OncamLiveChat.startDropin(mContext, callAction.getCallId(), callAction.getFrom(), capturedUsername, DropinType, !CommonUtils.isAppOpened());
						}
					});
				}
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "Exception");
			e.printStackTrace();
		}
	}

    private void parseCallInvite(final OncamCallAction data) {
        Log.TRACE(TAG, "");
        // Invite types are matched ignoring case. An unknown type is only logged, and a null type
        // throws.
        if (data.getInviteType().equalsIgnoreCase("publiccall")) {
            Log.INFO(TAG, "invitetype is publiccall");
            // The sender is the part of the from address before "@", or the whole address if it
            // has no "@".
            String publicCallInviteFrom = data.getFrom().split("@")[0];
            String publicCallInviteBody = data.getMessage();
            String publicCallInviteRoomName = data.getFrom();
            String publicCallId = data.getCallId();
            String youtubeVideoId = data.getYoutubeVideoId();

            // Public, favorite and dropin invites are dropped when the call id is null or empty.
            // Group and plain call invites are not checked.
            if (publicCallId != null && !publicCallId.equals("")) {
                checkPublicCallMessage(publicCallInviteBody, publicCallInviteRoomName, publicCallInviteFrom, publicCallId,
                        null, true, false, false, "", 0, "", youtubeVideoId);
            } else {
                Log.ERROR(TAG,  "ERROR: empty privateCallId");
            }
        } else if (data.getInviteType().equalsIgnoreCase("groupcall")) {
            Log.DEBUG(TAG, "invitetype is groupcall");
            try {
                // A JSONException from the call setup is only logged, and the invite is dropped.
                performPrivateCall(2002,
                        data, true);
            } catch (JSONException e) {
                Log.ERROR(TAG, "ERROR: performing private group invite call");
                e.printStackTrace();
            }
        } else if (data.getInviteType().equalsIgnoreCase("privategroupcall")) {
            Log.DEBUG(TAG, "invitetype is privategroupcall");
            try {
                performPrivateCall(2005,
                        data, true);
            } catch (JSONException e) {
                Log.ERROR(TAG, "ERROR: performing private selected invite call");
                e.printStackTrace();
            }
        } else if (data.getInviteType().equalsIgnoreCase("privategroupcallfav")) {
            Log.DEBUG(TAG, "invitetype is privategroupcalfav");
            String invitefromusername = data.getFrom().split("@")[0];
            String callid = data.getCallId();
            if (callid != null && !callid.equals("")) {
                checkFavoritesCallMessage(data, invitefromusername, callid, true);
            } else {
                Log.ERROR(TAG,  "ERROR: empty privateCallId");
            }

        } else if (data.getInviteType().equalsIgnoreCase("call")) {
            Log.DEBUG(TAG, "invitetype is call");
            try {
                // Plain "call" invites use the same code as "privategroupcall".
                performPrivateCall(2005,
                        data, true);
            } catch (JSONException e) {
                Log.ERROR(TAG, "ERROR: performing private invite call");
                e.printStackTrace();
            }
        } else if (data.getInviteType().equalsIgnoreCase("dropin") ||
                data.getInviteType().equalsIgnoreCase("dropinprivategroup")) {
            Log.DEBUG(TAG, "invitetype is " + data.getInviteType());
            String callid = data.getCallId();
            if (callid != null && !callid.equals("")) {
                onIncomingDropinReceived(data, 2011);
            } else {
                Log.ERROR(TAG,  "ERROR: empty privateCallId");
            }
        } else {
            Log.ERROR(TAG, "bad invite type: " + data.getInviteType());
        }
    }

    private ArrayList<PeopleInfo> getEntityFromRoster(
            Roster roster, boolean isContact) {
        ArrayList<PeopleInfo> newList = new ArrayList<>();

        // A null roster yields an empty list. Otherwise the result is sorted by name.
        if (roster != null) {
            // Move entries to a List we can safely iterate over.
            CopyOnWriteArrayList<RosterEntry> entries = new CopyOnWriteArrayList<>(roster.getEntries());
            for (RosterEntry entry : entries) {
                // Only entries with a mutual subscription ("both") become people. Others, and
                // entries with no type, are left out.
                if (entry.getType() != null && entry.getType() == RosterPacket.ItemType.both) {
                    PeopleInfo ppl = new PeopleInfo();
                    ppl.userid = entry.getUser();
                    ppl.username = entry.getName();
                    ppl.setFromMe(entry.getFromMe());
                    ppl.setFromRoster(entry.getFromRoster());
                    ppl.setLastContacted(DateUtils2.parseUnixSeconds(entry.getLastContacted()));
                    ppl.setUrl1(entry.getUrl1());
                    ppl.setUrl2(entry.getUrl2());
                    ppl.setFirstName(entry.getFirstName());
                    ppl.setLastName(entry.getLastName());
                    ppl.setSubscription(entry.getType().toString());
                    ppl.setFollow(entry.getFollow());
                    ppl.privCall = entry.getPrivCall();
                    ppl.dropin = entry.getDropin();

                    newList.add(ppl);

                }
            }
            Log.DEBUG(TAG, "rows: " + newList.size());
            ListSorter.sortByName(newList);
        }

        return newList;
    }

    private ArrayList<PeopleInfo> getPeopleInfoFromRosterEntry(List<RosterEntry> contacts) {
        Log.INFO(TAG, "");
        ArrayList<PeopleInfo> allPpls = new ArrayList<>();

        // Each entry is converted on its own. An entry that throws, for example because
        // mOncamRoster is null or lastContacted is null, is dropped and the rest continue.
        for (RosterEntry entry : contacts) {
            try {
                PeopleInfo ppl = new PeopleInfo();
                ppl.userid = entry.getUser();
                ppl.username = entry.getName();

                Presence presence = mOncamRoster.getPresence(ppl.userid);

                ppl.onlineOfflinestatus = (presence.isAvailable()) ? 1 : 0;
                ppl.setFromMe(entry.getFromMe());
                ppl.setFromRoster(entry.getFromRoster());
                ppl.setLastContacted(DateUtils2.parseUnixSeconds(entry.getLastContacted()));
                ppl.setUrl1(entry.getUrl1());
                ppl.setUrl2(entry.getUrl2());
                ppl.setFirstName(entry.getFirstName());
                ppl.setLastName(entry.getLastName());
                ppl.setSubscription(entry.getType().toString());
                ppl.privCall = entry.getPrivCall();
                ppl.dropin = entry.getDropin();

                // An online person gets the current time. Anyone else gets their last contacted
                // time.
                ppl.lastOnlineTime = presence.isAvailable() ? new Date().getTime() : ppl.getLastContacted().getTime();
                allPpls.add(ppl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.DEBUG(TAG, "rows: " + allPpls.size());
        return allPpls;
    }

    public void refreshPeopleInfos() {
        UiUtils.logLn("PM: mPeopleInfoList refreshPeopleInfos size " + mPeopleInfoList.size());
        refreshPeopleInfos(false);
    }

    /**
     * Checks if the user is in a live call or dropin
     */
    public boolean isInCall() {
        return OncamApplication.getInstance().isInOncamLiveCall() || OncamApplication.getInstance().isInDropin();
    }

    private void refreshPeopleInfos(final boolean usingPush) {
        if (!isInCall()) {
            // The whole refresh is skipped during a live call or dropin. The roster is read on the
            // _xmpp thread, and the list is replaced on the main thread.
            mXmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
                @Override
                public Void call() throws Exception {
                    if (getConnection() != null) {
                        Log.DEBUG(TAG, "refreshPeopleInfos(" + usingPush + ")");

                        Roster roster = mOncamRoster;
                        // If the cached roster is missing or empty, the connection's roster is
                        // used instead.
                        if (roster == null || (roster != null && roster.getEntryCount() == 0)) {
                            roster = mConnection.getRoster();
                        }

                        final ArrayList<PeopleInfo> people = getEntityFromRoster(roster, false);

                        // return roster and do the rest in the  main thread
                        Log.DEBUG(TAG, "fetched people lists in background");
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.DEBUG(TAG, "peopleInfos data changed");
                                // The list is cleared and refilled before refreshRecentList runs,
                                // so the database pass reads the new roster contents.
                                mPeopleInfoList.clear();
                                mPeopleInfoList.addAll(people);
                                UiUtils.logLn("PM: mPeopleInfoList refreshPeopleInfos(boolean) size " + mPeopleInfoList.size());
                                refreshRecentList();
                                Log.DEBUG(TAG, "mPeopleInfoList rows: " + mPeopleInfoList.size());
                                // Only refreshes started by a push send the profile permission
                                // broadcast.
                                if (usingPush) {
                                    sendProfilePermissionBroadcast();
                                }
                            }
                        });

                    }
                    return null;
                }

                @Override
                public void onException(Exception ex) {
                    Log.ERROR(TAG, "Exception thrown in _xmpp thread.");
                    ex.printStackTrace();
                }
            });
        }
    }

    /*
    Returns the contacts whose user id matches the given one
     */
    private List<UserContact> xsearchUserContact(List<UserContact> contacts, String userId) {
        List<UserContact> result = new ArrayList<>();
        for(UserContact contact : contacts) {
            // Returns every contact with a matching id, or an empty list if none match. A contact
            // with a null user id throws.
            if(contact.getUserId().equals(userId))
                result.add(contact);
        }
        return result;
    }

    public void showmPeopleInfoList(){
    }
    private void refreshRecentList() {
        Log.TRACE(TAG, "");

        // With an empty people list no task is submitted, so the secret contacts are not refreshed
        // either.
        if (!mPeopleInfoList.isEmpty()) {

            DbTaskExecutor.getInstance().submit(new Runnable() {
                @Override
                public void run() {

                    try {
                        int runCount = refreshRecentListCount++;
                        UiUtils.logLn("PM: Refresh Time refreshRecentList Start " + runCount + " : " + System.currentTimeMillis());
                        // Without a session, a signed-in user or a roster, the task does nothing. Every
                        // query below filters rows by that user's id as owner.
                        if (OncamApplication.getInstance().getSession() != null &&
                                (OncamApplication.getInstance().getSession().getUser() != null) &&
                                mOncamRoster != null) {
                            // Despite its name, onehour holds the current time in milliseconds; it
                            // is the reference time passed to every isRecent call below.
                            long onehour = new Date().getTime();

                            final UserContactDao contactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                            final ArrayList<UserContact> itemsToUpdateOrInsert = new ArrayList<>();
                            final ArrayList<UserContact> itemsToDelete = new ArrayList<>();

                            // updates or inserts
                            final List<String> updateInserts = new ArrayList<>();

                            // get list of peopleinfo media type from db
                            ImmutableListMultimap<String, UserContact> mediaLists = Multimaps.index(
                                    contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("media"),
                                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
                                            .list(),
                                    UserContact.UserIdFunctions.userIdFunction());
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End1  " + runCount + " : " + System.currentTimeMillis());

                            // get list of peopleinfo favorite type from db
                            ImmutableListMultimap<String, UserContact> favoriteLists = Multimaps.index(
                                    contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("favorite"),
                                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
                                            .list(),
                                    UserContact.UserIdFunctions.userIdFunction());

                            showmPeopleInfoList();
                            UiUtils.logLn("PM: Refresh Time refreshRecentList size  " + mPeopleInfoList.size());

                            for (int i = 0; i < mPeopleInfoList.size(); i++) {
                                PeopleInfo peopleInfo = mPeopleInfoList.get(i);

                                Presence presence = mOncamRoster.getPresence(peopleInfo.userid);
                                peopleInfo.onlineOfflinestatus = (presence.isAvailable()) ? 1 : 0;

                                // lastOnlineTime becomes now if the roster reports the person
                                // available. It never stays below lastContacted and is then raised
                                // to the stored favorite's value. Example: lastOnlineTime 1000,
                                // lastContacted 2000 and a stored value of 1500 give 2000.
                                peopleInfo.lastOnlineTime = presence.isAvailable() ? new Date().getTime() : peopleInfo.lastOnlineTime;
                                if(peopleInfo.lastOnlineTime < peopleInfo.getLastContacted().getTime()) {
                                    peopleInfo.lastOnlineTime = peopleInfo.getLastContacted().getTime();
                                }

                                final String userId = UiUtils.getUserIdFromJid(peopleInfo.userid);

                                final List<UserContact> favorites = favoriteLists.get(userId);

                                final UserContact pi;
                                if (favorites.size() > 0) {
                                    UserContact favorite = favorites.get(0);
                                    if (peopleInfo.lastOnlineTime < favorite.getLastOnlineTime()) {
                                        peopleInfo.lastOnlineTime = favorite.getLastOnlineTime();
                                    }

                                    // lastContacted takes the later of the in-memory and stored
                                    // values, so an older stored row never moves it back.
                                    long theLatestime = Math.max(peopleInfo.getLastContacted().getTime(), favorite.getLastContacted());
                                    peopleInfo.setLastContacted(new Date(theLatestime));

                                    // keep the stored row id so the row is replaced
                                    Long id = favorite.getId();
                                    pi = peopleInfo.getDao();
                                    pi.setId(id);

                                    for (int j = 1; j < favorites.size(); j++) {
                                        // delete here the duplicates per userId
                                        itemsToDelete.add(favorites.get(j));
                                    }
                                } else {
                                    pi = peopleInfo.getDao();
                                }
                                pi.setContactType("favorite");


                                // now if we have a video set the lastonline and lastcontacted for sorting purposes
                                final List<UserContact> medias = mediaLists.get(userId);

                                if(!medias.isEmpty()) {
                                    for (int x = 0; x < medias.size(); x++) {
                                        UserContact media = medias.get(x);
                                        itemsToDelete.add(media);
                                    }
                                    // pi already holds peopleInfo's merged lastContacted here, so
                                    // this max changes nothing unless the two differ.
                                    long theLatestime = Math.max(peopleInfo.getLastContacted().getTime(), pi.getLastContacted());
                                    peopleInfo.setLastContacted(new Date(theLatestime));
                                }

                                // A recent person gets two rows: a section "0" copy for the recent
                                // list and the section "1" row below for the friends list.
                                if(isRecent(peopleInfo.getLastContacted(), onehour)) {
                                    // place in recent list
                                    UserContact pirecent = new UserContact(pi);
                                    pirecent.setSection("0");
                                    itemsToUpdateOrInsert.add(pirecent);
                                }
                                // place in friends list
                                pi.setSection("1");
                                itemsToUpdateOrInsert.add(pi);
                                updateInserts.add(userId);
                            }
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End2  " + runCount + " : " + System.currentTimeMillis());

                            // every favorite not updated above must be removed in the db
                            List<UserContact> deleteItems = contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("favorite"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
                            final List<UserContact> cleanup = new ArrayList<>();
                            for (UserContact p : deleteItems) {
                                if (!updateInserts.contains(p.getUserId()))
                                    cleanup.add(p);
                            }

                            if (!cleanup.isEmpty()) {
                                contactDao.deleteInTx(cleanup);
                            }
                            // Clearing here means the secret cleanup below keeps only user ids
                            // seen in the secret loop. A favorite's id does not protect a secret
                            // row.
                            updateInserts.clear();
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End3  " + runCount + " : " + System.currentTimeMillis());

                            // get list of peopleinfo secret type from db
                            ImmutableListMultimap<String, UserContact> holdUserContacts = Multimaps.index(contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("secret"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
                                    .list(),
                                    UserContact.UserIdFunctions.userIdFunction());
                            for (int i = 0; i < mSecretList.size(); i++) {

                                final PeopleInfo peopleInfo = mSecretList.get(i);
                                Presence presence = mOncamRoster.getPresence(peopleInfo.userid);
                                peopleInfo.onlineOfflinestatus = (presence.isAvailable()) ? 1 : 0;

                                peopleInfo.lastOnlineTime = presence.isAvailable() ? new Date().getTime() : peopleInfo.lastOnlineTime;

                                if(peopleInfo.lastOnlineTime < peopleInfo.getLastContacted().getTime()) {
                                    peopleInfo.lastOnlineTime = peopleInfo.getLastContacted().getTime();
                                }


                                final String userId = UiUtils.getUserIdFromJid(peopleInfo.userid);

                                List<UserContact> favoriteList = holdUserContacts.get(userId);

                                final UserContact pi;
                                if (favoriteList.size() > 0) {
                                    UserContact secret = favoriteList.get(0);
                                    if (peopleInfo.lastOnlineTime < secret.getLastOnlineTime()) {
                                        peopleInfo.lastOnlineTime = secret.getLastOnlineTime();
                                    }
                                    // keep the stored row id so the row is replaced
                                    Long id = secret.getId();
                                    pi = peopleInfo.getDao();
                                    pi.setId(id);

                                    for (int j = 1; j < favoriteList.size(); j++) {
                                        // delete here the duplicates per userId
                                        itemsToDelete.add(favoriteList.get(j));
                                    }
                                } else {
                                    pi = peopleInfo.getDao();
                                }
                                final List<UserContact> medias = mediaLists.get(userId);
                                if(!medias.isEmpty()) {
                                    for (int x = 0; x < medias.size(); x++) {
                                        UserContact media = medias.get(x);
                                        itemsToDelete.add(media);
                                    }
                                    long theLatestime = Math.max(peopleInfo.getLastContacted().getTime(), pi.getLastContacted());
                                    peopleInfo.setLastContacted(new Date(theLatestime));
                                }

                                pi.setContactType("secret");
                                if(isRecent(peopleInfo.getLastContacted(), onehour)) {
                                    // A secret contact gets a single row, section "0" if recent
                                    // and section "3" otherwise.
                                    pi.setSection("0"); // place in recent list
                                } else {
                                    pi.setSection("3");
                                }
                                itemsToUpdateOrInsert.add(pi);
                                updateInserts.add(userId);
                            }

                            // This loop body runs at most once, and only when the owner has at
                            // least one media row; it adds every media row to the write list in
                            // one call.
                            for(int i = 0; i < mediaLists.size(); i++) {
                                itemsToUpdateOrInsert.addAll(mediaLists.values());
                                break;
                            }

                            // Inserts and replacements are written before any of the collected
                            // deletions. itemsToDelete holds duplicate favorite and secret rows
                            // and every media row.
                            contactDao.insertOrReplaceInTx(itemsToUpdateOrInsert);
                            contactDao.deleteInTx(itemsToDelete);
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End4  " + runCount + " : " + System.currentTimeMillis());

                            // every secret contact not updated above must be removed in the db
                            deleteItems = contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("secret"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
                            final List<UserContact> cleanupSecret = new ArrayList<>();

                            for (UserContact p : deleteItems) {
                                if (!updateInserts.contains(p.getUserId()))
                                    cleanupSecret.add(p);
                            }

                            if (!cleanupSecret.isEmpty()) {
                                contactDao.deleteInTx(cleanupSecret);
                            }

                            // deleted ends true if any secret row, duplicate, media row or stale
                            // group row was removed. The call history update at the end receives
                            // this flag.
                            boolean deleted = cleanupSecret.size() > 0 ? true : false; // shows we have decayed items to notify

                            if (!deleted) {
                                deleted = itemsToDelete.size() > 0 ? true : false;
                            }

                            // The list is emptied only after its contents were deleted above, so
                            // it can be reused for stale group rows.
                            itemsToDelete.clear();
                            // Group rows that are not live and sit in the recent section are
                            // deleted once isRecent rejects their lastContacted.
                            deleteItems = contactDao.queryBuilder().where(UserContactDao.Properties.IsLive.eq(0), UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.ContactType.eq("group"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
                            for (UserContact p : deleteItems) {
                                if(!isRecent(p.getLastContacted().longValue(), onehour)){
                                    itemsToDelete.add(p);
                                }
                            }
                            contactDao.deleteInTx(itemsToDelete);
                            if (!deleted) {
                                deleted = itemsToDelete.size() > 0 ? true : false;
                            }
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End   " + runCount + " : " + System.currentTimeMillis());
                            updateRecentListUsingCallHistory(deleted);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        }
    }

    public void refreshRecentContacted(String person) {
        for (int i = 0; i < mPeopleInfoList.size(); i++) {
            PeopleInfo people =mPeopleInfoList.get(i);
            String compareStringToPersonJabber = StringUtils.parseName(people.userid);
            // Names are compared by the local part of the jid. Only the first match in each list
            // is touched, and only when it has no lastContacted yet.
            if (compareStringToPersonJabber.equals(person)) {
                if (people.getLastContacted() == null) {
                    people.setLastContacted(CommonUtils.getBackDate());
                }
                break;
            }
        }

        for (int i = 0; i < mSecretList.size(); i++) {
            PeopleInfo people =mSecretList.get(i);
            String compareStringToPersonJabber = StringUtils
                    .parseName(people.userid);
            if (compareStringToPersonJabber.equals(person)) {
                if (people.getLastContacted() == null) {
                    people.setLastContacted(CommonUtils.getBackDate());

                }
                break;
            }
        }

        UiUtils.logLn("PM: mPeopleInfoList refreshRecentContacted size " + mPeopleInfoList.size());
        refreshRecentList();
        // The broadcast is posted to the main thread without waiting for the database task
        // submitted just above.
        final Intent intent = new Intent("RefreshRecentList");
        intent.putExtra("message", "notifystatus");

        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Sends a broadcast to trigger refreshing the user's profile permissions
     */
    public void sendProfilePermissionBroadcast() {
        Log.DEBUG(TAG, "sending profile permission broadcast");
        final Intent intent = new Intent("RefreshProfilePermission");
        // This sends on the caller's thread; the roster refresh calls it from the main thread.
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to trigger refreshing the user's dropin permissions
     */
    public void sendDropinPermissionBroadcast() {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                Log.DEBUG(TAG, "sending dropin permission broadcast");
                final Intent intent = new Intent("RefreshDropinPermission");
                mContext.sendBroadcast(intent);
            }
        });
    }

    /*
     * Builds and sends XMPP stanzas for the current session. Every send is posted to mXmppThread, and
     * the connection is checked when the task runs, not when it is posted. If there is no connection
     * at that moment, the packet is dropped without a retry.
     */

    /**
     * Fire-and-forget. Every callback only logs, so the caller never learns whether the join
     * succeeded. A null service is logged and nothing is sent.
     */
    private void setJoinGroupToWebServer(final String groupId) {
        Log.INFO(TAG, "");
        try {
            if (OncamApplication.getInstance().getService() == null) {
                android.util.Log.e(TAG, "This should not happen: Service is null");
            } else {
                OncamApplication.getInstance().getService()
                .v4_joinGroup(OncamApplication.getInstance().getSession().getUserId(), groupId, new IOncamHTTPResponse.Stub() {

                    @Override
                    public void onResult(boolean success, HTTPObject data, Bundle bundle) throws RemoteException {
                        Log.INFO(TAG, "onResult");
                    }

                    @Override
                    public void onError(ParcelableException e) throws RemoteException {
                        Log.ERROR(TAG, "onError");
                    }

                    @Override
                    public void onBulkResult(boolean success, HTTPObject[] data, Bundle bundle) throws RemoteException {
                        Log.INFO(TAG, "onBulkResult");
                    }
                });
            }
        }

        catch (RemoteException e) {
            Log.ERROR(TAG, "RemoteException");
            e.printStackTrace();

        }
    }

    public void sendRejectDropInCallToWebServer(String dri, final String memberId) {
        Log.INFO(TAG, "");
        try {
            OncamApplication.getInstance().getService().v4_rejectDropinCall(OncamApplication.getInstance().getSession(),
                    CommonUtils.toInt(memberId.split("@")[0]), CommonUtils.toLong(dri), new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean success, HTTPObject data, Bundle bundle) throws RemoteException {
                    Log.INFO(TAG, "v4_rejectDropinCall : onResult");
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] data, Bundle bundle) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    Log.ERROR(TAG, "v4_rejectDropinCall : onError");
                    OncamApplication.exceptionTrap(e.getException());
                }
            });
        }

        catch (RemoteException e) {
            Log.ERROR(TAG, "v4_rejectDropinCall : RemoteException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.ERROR(TAG, "v4_rejectDropinCall : Exception");
            e.printStackTrace();
        } finally {
            sendXmppMessageForRejectDropInCall(dri, memberId);
        }
    }

    private void sendXmppMessageForRejectDropInCall(String dri, String memberId) {
        Log.INFO(TAG, "");
        // The IQ is built and logged here, before posting, so the logged XML is exactly the packet
        // that is later sent.
        final IQ message = IncomingCallPanel.buildDeclineIq(dri, memberId.split("@")[0], false, false, false);
        Log.INFO(TAG, "IQ message is " + message.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            // Checks only that a connection object exists, not that it is authenticated.
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * A null or unknown uId returns false. The first case-insensitive username match decides the
     * result. Only onlineOfflinestatus == 1 counts as online; any other value counts as offline.
     */
    public static boolean isUserOnline(String uId) {
        boolean online = false;
        //check user
        if (uId != null) {
            for (int i = 0; i < OncamXmppConnection.getInstance().getPeopleInfos().size(); i++) {

                if (uId.equalsIgnoreCase(OncamXmppConnection.getInstance().getPeopleInfos().get(i).username)) {
                    if (OncamXmppConnection.getInstance().getPeopleInfos().get(i).onlineOfflinestatus == 1) {
                        online = true;
                    }
                    break;
                }
            }
        }
        return online;
    }

    /**
     * Collects numeric ids of contacts owned by the session user from sections "0" and "1". The
     * result has no duplicates and never contains the user's own id, and it keeps first-seen
     * order. When nothing qualifies it returns null, not an empty array.
     */
    public static int[] getFavoriteUsersIds(Context ctx) {
        int[] favList = null;
        ArrayList<PeopleInfo> subList = new ArrayList<PeopleInfo>();
        UserContactDao userContactDao = CacheHelper.getInstance(ctx).getUserContactDao();
        // The LIKE "%%" condition matches any non-null full name, so rows with a NULL full name
        // are left out.
        List<UserContact> subCategories = userContactDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("0"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId())),
                        UserContactDao.Properties.FullName.like("%%"))
                        .list();

        if (subCategories != null) {
            for (UserContact userContact : subCategories) {
                // Section "0" rows are kept only if they have no moderator id or their contact
                // type is "media". Rows with a moderator id need a non-null contact type.
                if (userContact.getModeratorId() == null) {
                    subList.add(new PeopleInfo(userContact));
                } else if (userContact.getContactType().equalsIgnoreCase("media")) {
                    subList.add(new PeopleInfo(userContact));
                }
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        // Section "1" rows are all kept, with no moderator or type filter.
        subCategories = userContactDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("1"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId())),
                        UserContactDao.Properties.FullName.like("%%"))
                        .list();

        if (subCategories != null) {
            for (UserContact userContact : subCategories) {
                subList.add(new PeopleInfo(userContact));
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }
        ArrayList<Integer> favorites = new ArrayList<Integer>();

        for (int i = 0; i < subList.size(); i++) {
            int idInt = -1;
            try {
                idInt = Integer.parseInt(subList.get(i).userid.split("@")[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // contains() scans the list, so deduplication is quadratic in the number of contacts.
            if (idInt > -1 && idInt != OncamApplication.getInstance().getSession().getUserId() && !favorites.contains(idInt)) {
                favorites.add(idInt);
            }
        }

        //convert into array
        if (favorites.size() > 0) {
            int i = 0;
            favList = new int[favorites.size()];
            Iterator<Integer> itr = favorites.iterator();
            while (i < favList.length) {
                favList[i] = itr.next();
                i++;
            }
            Log.DEBUG(TAG, favList.length + " favorites found");
        } else {
            Log.WARNING(TAG, "no favorites found");
        }
        return favList;
    }

    /*
     * Requests the number of friends.
     */

    public void sendXmppToGetNumberOfFriends() {
        Log.TRACE(TAG, "");
        // Like every sendXmppToGetSum request, this is dropped, not queued, while a call is
        // active.
        sendXmppToGetSum("p_follow='3'");
    }

    /*
     * Requests the number of followers.
     */

    public void sendXmppToGetNumberOfFollowers() {
        Log.TRACE(TAG, "");
        sendXmppToGetSum("p_follow='2,3'");
    }

    /*
     * Requests the number of followers who granted drop-in.
     */

    public void sendXmppToGetNumberOfFollowersWhoGrantedDropin() {
        Log.TRACE(TAG, "");
        sendXmppToGetSum("p_follow='2,3' p_dropin='2,3'");
    }

    /**
     * Returns the packet id so the caller can match the reply. The id is returned even when the
     * packet is never sent. Unlike most senders here, this one requires an authenticated
     * connection, not just a non-null one. It also ignores isInCall().
     */
    public String sendXmppToGetRosterVersion() {
        final IQ message = new IQ() {
            @Override
            public String getChildElementXML() {
                String responseInFormat = "<query xmlns='jabber:iq:roster:sum' p_follow='3' p_dropin='3' />";
                return responseInFormat;
            }
        };
        message.setType(IQ.Type.GET);
        String packetId = Packet.nextID();
        message.setPacketID(packetId);
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().isConnectedAndAuthenticated()){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
        return packetId;
    }

    /**
     * crit is spliced in raw and unescaped. It must be one or more well-formed attributes. For
     * example, "p_follow='3'" yields <query xmlns='jabber:iq:roster:sum' p_follow='3'/>. During a
     * call nothing is sent and nothing is remembered.
     */
    private void sendXmppToGetSum(final String crit) {
        if (!isInCall()) {
            final IQ message = new IQ() {
                @Override
                public String getChildElementXML() {
                    String responseInFormat = "<query xmlns='jabber:iq:roster:sum' " + crit + "/>";
                    return responseInFormat;
                }
            };
            // Set through the class, not on this message.
            IQ.setDefaultXmlns("jabber:client");
            message.setType(IQ.Type.GET);
            Log.INFO(TAG, "IQ message : " + message.toXML());
            mXmppThread.post(new AsyncNetworkThread.ResultTask(){
                @Override
                public Object call() throws Exception {
                    sendPacketIfConnected();
                    return null;
                }
                public Void sendPacketIfConnected() throws Exception{
                    if(OncamXmppConnection.getInstance().getConnection() != null){
                        OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    }
                    return null;
                }
                @Override
                public void onException(Exception e){
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Skipped entirely during a call, with no pending record, unlike roster fetches.
     */
    private void sendXmppToFetchPermission() {

        if (!isInCall()) {
            final IQ message = new IQ() {
                @Override
                public String getChildElementXML() {
                    String responseInFormat = "<query xmlns='ejabberd:iq:ppvcallhost'/>";
                    return responseInFormat;
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            message.setTo("xmpp.example");
            message.setType(IQ.Type.GET);
            Log.INFO(TAG, "IQ message : " + message.toXML());
            mXmppThread.post(new AsyncNetworkThread.ResultTask(){
                @Override
                public Object call() throws Exception {
                    sendPacketIfConnected();
                    return null;
                }
                public Void sendPacketIfConnected() throws Exception{
                    if(OncamXmppConnection.getInstance().getConnection() != null){
                        OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    }
                    return null;
                }
                @Override
                public void onException(Exception e){
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Returns the live field, not a copy, so callers see and cause later changes.
     */
    public List<TopUsers.Item> getTopUsersList() {
        return mTopUsersList;
    }

    /**
     * Returns the live field, not a copy.
     */
    public List<TopRoom.Item> getTopRoomsList() {
        return mTopRoomsList;
    }

    /*
     * Requests the top 100 list from the server.
     */

    public void fetchTop100Rooms() {
        // Unlike the roster and sum requests, this is sent whether or not a call is active.
        final IQ message = new IQ() {
            @Override
            public String getChildElementXML() {
                String responseInFormat = "<query xmlns=\"oncam:top100:users\"/> ";
                return responseInFormat;
            }
        };
        message.setTo("xmpp.example");
        message.setType(IQ.Type.GET);
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /*
     * For one-to-one live video chat
     */

    public void startRecording(final String uploadId, final int toUid) {
        final String toJid = toUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";
        // toXML is overridden to emit the whole stanza by hand, so the from, to, type and subtype
        // attributes come only from this string.
        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='A1' from='" + fromJid + "' to='" + toJid + "' type='chat' subtype='recording'><recordingstart><uploadid>"
                        + escapeXml(uploadId) + "</uploadid></recordingstart></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : startRecording : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * messageId is the id of the message being acknowledged and is echoed back escaped. Note the
     * parameter order: messageId comes last here but first in stopRecordingACK.
     */
    public void startRecordingACK(final String uploadId, final int topUid, final String messageId) {
        final String toJid = topUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";
        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='" + escapeXml(messageId) + "' from='" + fromJid + "' to='" + toJid
                        + "' type='chat' subtype='recording'><ack><uploadid>" + escapeXml(uploadId) + "</uploadid></ack></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : startRecordingACK : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    public void stopRecording(final String uploadId, final int topUid) {
        final String toJid = topUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";

        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='A1' from='" + fromJid + "' to='" + toJid + "' type='chat' subtype='recording'><recordingstop><uploadid>"
                        + escapeXml(uploadId) + "</uploadid></recordingstop></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : stopRecording : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * The parameter order differs from startRecordingACK: messageId comes first here. fileName and
     * length are sent as text and escaped, not validated.
     */
    public void stopRecordingACK(final String messageId, final String uploadId, final int topUid, final String fileName,
            final String length) {
        final String toJid = topUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";
        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='" + escapeXml(messageId) + "' from='" + fromJid + "' to='" + toJid
                        + "' type='chat' subtype='recording'><ack><uploadid>" + escapeXml(uploadId) + "</uploadid><filename>" + escapeXml(fileName) + "</filename><len>"
                        + escapeXml(length) + "</len></ack></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : stopRecordingACK : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    public void recordingfail(final String uploadId, final int topUid) {

        final String toJid = topUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";

        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='A1' from='" + fromJid + "' to='" + toJid + "' type='chat' subtype='recording'><recordingfail><uploadid>"
                        + escapeXml(uploadId) + "</uploadid></recordingfail></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : recordingfail : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * During a call the uid is parked in the pending set instead of being sent.
     * fetchPendingRosterReq sends it later.
     */
    public void sendXmppToGetUserRoster(final String uId) {
        if (isInCall()) {
            addToPendingFetchRoster(uId);
        } else {
            final IQ message = new IQ() {
                @Override
                public String getChildElementXML() {
                    String responseInFormat = "<query xmlns='jabber:iq:roster' user='" + escapeXml(uId) + "'/>";
                    return responseInFormat;
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            message.setType(IQ.Type.GET);
            Log.INFO(TAG, "IQ message : " + message.toXML());
            mXmppThread.post(new AsyncNetworkThread.ResultTask(){
                @Override
                public Object call() throws Exception {
                    sendPacketIfConnected();
                    return null;
                }
                public Void sendPacketIfConnected() throws Exception{
                    if(OncamXmppConnection.getInstance().getConnection() != null){
                        OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    }
                    return null;
                }
                @Override
                public void onException(Exception e){
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Two independent posts. The presence is sent only if authenticated, but
     * "xmppConnectedSuccess" is broadcast regardless. They run on different threads, so their
     * order is not guaranteed.
     */
    public void sendPresence() {
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                    OncamXmppConnection.this.getConnection().sendPacket(new Presence(Presence.Type.available));
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent("xmppConnectedSuccess");
                mContext.sendBroadcast(intent);
            }
        });

    }

    /**
     * Requests one page of 50 entries starting at index, e.g. index 100 gives cursor='100'
     * offset='50'. During a call it pauses the paginator and returns null instead of a packet id.
     * A returned id does not mean the packet was sent; it is sent only if connected and
     * authenticated.
     */
    public String sendXmppToGetRoster(final int index) {
        String uuid = null;
        if (isInCall()) {
            RosterPaginator lRosterPaginator = RosterPaginator.getInstance();
            lRosterPaginator.setPaused(true);
        } else {
            final IQ message = new IQ() {
                @Override
                public String getChildElementXML() {
                    String responseInFormat = "<query xmlns='jabber:iq:roster' cursor='" + index + "' offset='50'>";
                    responseInFormat += "</query>";
                    return responseInFormat;
                }
            };
            message.setType(IQ.Type.GET);
            uuid = Packet.nextID();
            message.setPacketID(uuid);
            mXmppThread.post(new AsyncNetworkThread.ResultTask(){
                @Override
                public Object call() throws Exception {
                    sendPacketIfConnected();
                    return null;
                }
                public Void sendPacketIfConnected() throws Exception{
                    if(OncamXmppConnection.getInstance().isConnectedAndAuthenticated()){
                        OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    }
                    return null;
                }
                @Override
                public void onException(Exception e){
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }
            });
        }
        return uuid;
    }

    /**
     * Does nothing unless connected and authenticated. Each pending uid is posted for sending and
     * then removed right away, before any reply arrives.
     */
    public void fetchPendingRosterReq() {
        if (isConnectedAndAuthenticated()) {

            Set<String> allPendingFetchRoster = getAllPendingFetchRoster();
            if (allPendingFetchRoster != null && !allPendingFetchRoster.isEmpty()) {
                Iterator<String> iterator = allPendingFetchRoster.iterator();
                while (iterator.hasNext()) {
                    String uId = iterator.next();
                    sendXmppToGetUserRoster(uId);
                    removeFromPendingFetchRoster(uId);
                }
            }
        }
    }

    
    /**
     * Matches on the part before '@', so the domain and resource are ignored; user must be
     * non-null.
     */
    public boolean searchPeopleList(String user){
    	if(!getPeopleInfos().isEmpty()) {
    		String searchUser = user.split("@")[0];
    		for (Iterator iterator = getPeopleInfos().iterator(); iterator
				.hasNext();) {
    			PeopleInfo peopleInfo = (PeopleInfo) iterator.next();
    			if(peopleInfo.userid.split("@")[0].equals(searchUser)) {
    				return true;
    			}
			}
    	}
    	
    	return false;
    	
    }
    
    public int isFriendOnline(String user){
    	if(!getPeopleInfos().isEmpty()) {
    		String searchUser = user.split("@")[0];
    		for (Iterator iterator = getPeopleInfos().iterator(); iterator
				.hasNext();) {
    			PeopleInfo peopleInfo = (PeopleInfo) iterator.next();
    			if(peopleInfo.userid.split("@")[0].equals(searchUser)) {
    				return peopleInfo.onlineOfflinestatus;
    			}
			}
    	}
    	
    	// A user missing from the list reads as 0, the same as offline.
    	return 0;
    }
    
    /**
     * A given presence overrides jid with its sender's local part; with a null presence, jid is
     * used as passed. The in-memory status changes at once; the database and the UI broadcast
     * follow asynchronously.
     */
    private void updateUserPresence(Presence presence, String jid, boolean toStore){
    	
    	if (presence != null) {
    		jid = presence.getFrom().split("@")[0];
    	}
    	
    	if (jid != null && !jid.isEmpty()){
	    	for(int i = 0; i < mPeopleInfoList.size(); i++) {
	    		if (mPeopleInfoList.get(i).userid.split("@")[0].equals(jid)) {
	    			mPeopleInfoList.get(i).onlineOfflinestatus = toStore ? 1 : 0;
	    			break;
	    		}
	    	}
    	}
    	final String userId = jid;
    	final boolean online = toStore;
    	//Need to update DB
		DbTaskExecutor.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				try {
					CacheHelper cacheHelper = CacheHelper
							.getInstance(mContext);
					UserContactDao contactDao = cacheHelper.getUserContactDao();

					List<UserContact> userContacts = contactDao
							.queryBuilder()
							.where(UserContactDao.Properties.UserId
									.eq(userId),
									UserContactDao.Properties.ContactOwner
											.eq(String.valueOf(OncamApplication
													.getInstance()
													.getSession()
													.getUser()
													.getUserId())))
							.list();
					if ((userContacts != null)
							&& !userContacts.isEmpty()) {
						UserContact userContact = null;
						for (int index = 0; index < userContacts.size(); index++) {
							userContact = userContacts.get(index);
							userContact.setIsOnline(online ? "1" : "0");
						}

						contactDao.updateInTx(userContacts);
						
						// Need to notify UI
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("RefreshOnlineStatus");
						// Integer.parseInt throws for a non-numeric id. The catch below then
						// swallows it after the database update is already written, so no
						// broadcast is sent.
						broadcastIntent.putExtra(
								"userid",
								Integer.parseInt(userId));
						broadcastIntent
								.putExtra("onlineofflinestatus", online ? 1 : 0);
						AsyncNetworkThread
								.getInstance(
										AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
								.post(new Runnable() {
									@Override
									public void run() {
										mContext.sendBroadcast(broadcastIntent);
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * Only the first notification item is read, so an empty item list throws. Stops at the first
     * person whose local part matches, and resets a pending "2" in fromRoster or fromMe to "0" on
     * both the person and the roster entry.
     */
    private void updateDropinPermission(String jidfrom, PermNotfPacket pkt) {
    	PermNotfPacket.Notf notfpkt = pkt.getPermNotfItems().get(0);
    	RosterEntry entry = null;
    	for(PeopleInfo peopInfo : mPeopleInfoList) {
    		if(peopInfo.userid != null) {
    			if(peopInfo.userid.split("@")[0].equals(jidfrom)){
    				
    				entry = mOncamRoster.getEntry(peopInfo.userid);
    				
    				if(peopInfo.getFromRoster().equals("2")) {
    					peopInfo.setFromRoster("0");
    					if(entry != null) {
    						entry.setFromRoster("0");
    					}
    				}
    				
    				if(peopInfo.getFromMe().equals("2")) {
    					peopInfo.setFromMe("0");
    					if(entry != null) {
    						entry.setFromMe("0");
    					}
    				}
    				
    				// The 1 part of dropin is kept; the toggle decides whether 2 is added
    				if(peopInfo.dropin.equals("0") || peopInfo.dropin.equals("2")) {
						// Example: dropin "1" with toggle "1" becomes "3"; dropin "3" with toggle
						// "0" becomes "1".
						peopInfo.dropin = notfpkt.toggle.equals("0") ? "0" : "2";
					} else if(peopInfo.dropin.equals("1") || peopInfo.dropin.equals("3")) {
						peopInfo.dropin = notfpkt.toggle.equals("0") ? "1" : "3";
					}
    				if(entry != null) {
    					entry.setDropin(peopInfo.dropin);
    				}
    				// Removing the person from the four cached lists lets the next
    				// getPeopleListGranted call place them again from the updated dropin value.
    				removeUserFromList(mThemGrantedPeopleList, peopInfo);
    				removeUserFromList(mThemNonGrantedPeopleList, peopInfo);
    				removeUserFromList(mMeGrantedPeopleList, peopInfo);
    				removeUserFromList(mMeNonGrantedPeopleList, peopInfo);
    				
    				
    				break;
    			}
    		}
    	}
    }
    
    private void removeUserFromList(List<PeopleInfo> list, PeopleInfo remove) {
		if((list != null) && (remove != null)) {
			for(int index = 0; index < list.size(); index++) {
				if(remove.userid.equalsIgnoreCase(list.get(index).userid)) {
					list.remove(index);
					break;
				}
			}
		}
    }
    
    private void updateUserPremission(PermNotfPacket pkt) {
    	
    	if(pkt != null) {
    		String jidfrom = pkt.getFrom();
    		String senderId = jidfrom.split("@")[0];
    		PermNotfPacket.Notf notfpkt = pkt.getPermNotfItems().get(0);
    		boolean toFollow = pkt.isFollowedThisUser(CommonUtils.getCurrentUserId());
    		
    		if (toFollow) {
    			// The new-followers counter is raised from the original packet's check, before the
    			// sender rewrite below.
    			increaseNotificationSquareValue("NEW_FOLLOWERS", "GotNewFollower");
    		}
    		
    		// A notification sent by the current user concerns the user named in it
    		if (senderId.equals(String.valueOf(OncamApplication
					.getInstance().getSession().getUser().getUserId()))) {
    			// From here on the method works on the named user. toFollow then depends only on a
    			// p_follow notification whose toggle is 1 or 3.
    			jidfrom = notfpkt.user + "@chat.example";
    			if (notfpkt.type != null && notfpkt.type.equals("p_follow")
    					&& notfpkt.toggle != null
    					&& (notfpkt.toggle.equals("1")
							|| notfpkt.toggle.equals("3"))) {
					toFollow = true;
				} else {
					toFollow = false;
				}
    		}
    		
    		
    		// Recomputed because jidfrom may have been rewritten above.
    		senderId = jidfrom.split("@")[0];
    		
    		if(toFollow) {
    			sFollowersCount++;
    			sendXmppToGetUserRoster(senderId);
    			for(PeopleInfo peopInfo : mPeopleInfoList) {
    				if(peopInfo.userid.split("@")[0].equals(senderId)) {
    					peopInfo.follow = notfpkt.toggle;
    					break;
    				}
    			}
    			
    			updateUserPresence(null, senderId, true);
    		} else {
    			sFollowersCount--;
    			
    			removeUserFromRoster(jidfrom);
    			
    			AsyncNetworkThread
				.getInstance(
						AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
				.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent("GotNewFollower");
						mContext.sendBroadcast(intent);
					}
				});
    		}
    		
    		UiUtils.logLn("PM: mPeopleInfoList updateUserPremission size " + mPeopleInfoList.size());
    		
    		refreshRecentList();
    	}
    }
    
    /**
     * Remove user from roster list
     * @param jid
     */
	public void removeUserFromRoster(String jid) {
		String userId = jid.split("@")[0];
		try {
    		RosterEntry rosterEntry = mOncamRoster.getEntry(jid);
    		if(rosterEntry != null) {
    			List<RosterEntry> listRosterEntries = mOncamRoster.getUnfiledEntryList();
    			if (!((listRosterEntries == null) || listRosterEntries.isEmpty())) {
    				if (listRosterEntries.contains(rosterEntry)) {
    					listRosterEntries.remove(rosterEntry);
    				}
    			}
    		}
    		Map<String, RosterEntry> ye = mOncamRoster.getEntriesMap();
    		
    		if(ye != null) {
    			ye.remove(jid);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	/**
    	 * finally remove from global list
    	 */
    	
		int indexToRemove = -1;
    	for(int index = 0; index < mPeopleInfoList.size(); index++) {
    		if(mPeopleInfoList.get(index).userid.split("@")[0].equals(userId)) {
    			indexToRemove = index;
    			break;
    		}
    	}
    	
    	if (indexToRemove != -1) {
			mPeopleInfoList.remove(indexToRemove);
		}
    	
		DbTaskExecutor.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				try {
					CacheHelper cacheHelper = CacheHelper
							.getInstance(mContext);
					UserContactDao contactDao = cacheHelper.getUserContactDao();

					List<UserContact> userContacts = contactDao
							.queryBuilder()
							.where(UserContactDao.Properties.UserId
									.eq(userId),
									UserContactDao.Properties.ContactOwner
											.eq(String.valueOf(OncamApplication
													.getInstance()
													.getSession()
													.getUser()
													.getUserId())))
							.list();
					if ((userContacts != null)
							&& !userContacts.isEmpty()) {
						contactDao.deleteInTx(userContacts);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    	
    }
    
    /**
     * Builds the list for a status (MeGranted, MeNonGranted, ThemGranted, ThemNonGranted or
     * RequestPending, ignoring case) from mPeopleInfoList plus the entries cached for that status.
     * The result is de-duplicated, sorted by name and stored as the new cache. Any other status
     * returns an empty list. People with a null name are skipped.
     */
    public ArrayList<PeopleInfo> getPeopleListGranted(String status) {
    	
    	ArrayList<PeopleInfo> peopleFilterList = new ArrayList<PeopleInfo>();
    	
    	for (PeopleInfo info : mPeopleInfoList) {
    		if(info == null || info.firstName == null || info.lastName == null) {
    			continue;
    		}
    		
    		if(status.equalsIgnoreCase("MeGranted")) {

				// MeGranted needs follow and dropin each to be "1" or "3".
				if (info.follow.equals("1") || info.follow.equals("3")) {
					if (info.dropin.equals("1") || info.dropin.equals("3")) {
						peopleFilterList.add(info);
					}
				}
    		} else if(status.equalsIgnoreCase("MeNonGranted")) {
    			if(info.follow.equals("1") || info.follow.equals("3")) {
    				if(info.dropin.equals("0") || info.dropin.equals("2")) {
    					peopleFilterList.add(info);
    				}
    			}
    		} else if(status.equalsIgnoreCase("ThemGranted")) {
				// ThemGranted ignores follow; any dropin of "2" or "3" qualifies.
				if (info.dropin.equals("2") || info.dropin.equals("3")) {
					peopleFilterList.add(info);
				}
			} else if (status.equalsIgnoreCase("ThemNonGranted")) {
				// Needs follow to be exactly "3" and isFollow to be false.
				if (info.follow.equals("3") && !(info.isFollow)) {
					if (info.dropin.equals("0") || info.dropin.equals("1")) {
						peopleFilterList.add(info);
					}
				}
			} else if(status.equalsIgnoreCase("RequestPending")) {
				if (info.follow.equals("1") || info.follow.equals("3")) {
					if (info.getFromRoster().equals("2")) {
						peopleFilterList.add(info);
					}
				}
			}
    	}
    	
    	// Merge in the entries kept from earlier calls
    	if (status.equalsIgnoreCase("MeGranted")) {
			peopleFilterList.addAll(mMeGrantedPeopleList);
			mMeGrantedPeopleList.clear();
		} else if (status.equalsIgnoreCase("MeNonGranted")) {
			peopleFilterList.addAll(mMeNonGrantedPeopleList);
			mMeNonGrantedPeopleList.clear();
		} else if (status.equalsIgnoreCase("ThemGranted")) {
			peopleFilterList.addAll(mThemGrantedPeopleList);
			mThemGrantedPeopleList.clear();
		} else if (status.equalsIgnoreCase("ThemNonGranted")) {
			peopleFilterList.addAll(mThemNonGrantedPeopleList);
		} else if (status.equalsIgnoreCase("RequestPending")) {
			peopleFilterList.addAll(mRequestPendingPeopleList);
		}
		
		// The cast requires getUniquePeopleList to return an ArrayList.
		peopleFilterList = CommonUtils.getUniquePeopleList(peopleFilterList);
        	
    	ListSorter.sortByName((List<PeopleInfo>) peopleFilterList);
    	
    	// The result replaces the cache, so entries added through the updatePeopleList methods
    	// carry into the next call.
    	if (status.equalsIgnoreCase("MeGranted")) {
			mMeGrantedPeopleList.clear();
			mMeGrantedPeopleList.addAll(peopleFilterList);
		} else if (status.equalsIgnoreCase("MeNonGranted")) {
			mMeNonGrantedPeopleList.clear();
			mMeNonGrantedPeopleList.addAll(peopleFilterList);
		} else if (status.equalsIgnoreCase("ThemGranted")) {
			mThemGrantedPeopleList.clear();
			mThemGrantedPeopleList.addAll(peopleFilterList);
		} else if (status.equalsIgnoreCase("ThemNonGranted")) {
			mThemNonGrantedPeopleList.clear();
			mThemNonGrantedPeopleList.addAll(peopleFilterList);
		} else if (status.equalsIgnoreCase("RequestPending")) {
			mRequestPendingPeopleList.clear();
			mRequestPendingPeopleList.addAll(peopleFilterList);
		}
    	
    	return peopleFilterList;

    }
    
    /**
     * remove(info) relies on PeopleInfo.equals, unlike the sibling methods, which match userid
     * ignoring case. A re-added person goes to the end until the next sort.
     */
    public void updatePeopleListMeGranted(PeopleInfo info, boolean remove) {
    	if(info != null) {
			mMeGrantedPeopleList.remove(info);
			if (!remove) {
				mMeGrantedPeopleList.add(info);
			}

			updatePeopleListRoster(info);    		
    	}
    }
    
    public void updatePeopleListMeNonGranted(PeopleInfo info, boolean remove) {
    	if(info != null) {
    		for(int index=0; index < mMeNonGrantedPeopleList.size(); index++) {
    			if(info.userid.equalsIgnoreCase(mMeNonGrantedPeopleList.get(index).userid)) {
    				mMeNonGrantedPeopleList.remove(index);
    				break;
    			}
    		}
			
			if(!remove) {
				mMeNonGrantedPeopleList.add(info);
			}
			
			updatePeopleListRoster(info);     			
    	}
    }
    
    /**
     * Unlike the other update methods, nothing is re-added here. The broadcast is sent on the
     * calling thread.
     */
    public void updatePeopleListPending(PeopleInfo info, boolean remove) {
    	if(info != null) {
    		for(int index=0; index < mRequestPendingPeopleList.size(); index++) {
    			if(info.userid.equalsIgnoreCase(mRequestPendingPeopleList.get(index).userid)) {
    				mRequestPendingPeopleList.remove(index);
    				break;
    			}
    		}
			
			updatePeopleListRoster(info);
			
			final Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction("RequestPending");
    		
    		mContext.sendBroadcast(broadcastIntent);
    	}
    }
    
    /**
     * Update people list roster
     * @param info
     */
    private void updatePeopleListRoster(PeopleInfo info) {
    	if(info != null) {
    		for(int index = 0; index < mPeopleInfoList.size(); index++) {
    			if(info.userid.equalsIgnoreCase(mPeopleInfoList.get(index).userid)) {
    				mPeopleInfoList.get(index).dropin = info.dropin;
    				if(mPeopleInfoList.get(index).getFromRoster().equals("2")) {
						mPeopleInfoList.get(index).setFromRoster("0");
	    				/**
	    				 * get roster entry
	    				 */
						RosterEntry en = mOncamRoster.getEntry(mPeopleInfoList.get(index).userid);
						if(en != null){
							en.setDropin(info.dropin);
							en.setFromRoster("0");
						}
					}
					break;
    			}
    		}
    		
    	}
    }
    
    /**
     * A fromMe of "2" is reset to "0" by updateDropinPermission when a permission notification
     * arrives.
     */
    public void updatePeopleListRequestDropin(PeopleInfo info) {
    	if(info != null) {
    		for(int index = 0; index < mPeopleInfoList.size(); index++) {
    			if(info.userid.equalsIgnoreCase(mPeopleInfoList.get(index).userid)) {
    				mPeopleInfoList.get(index).setFromMe("2");
    				/**
    				 * getRosterentry
    				 */
    				RosterEntry en = mOncamRoster.getEntry(mPeopleInfoList.get(index).userid);
    				if(en!=null){
    					en.setFromMe("2");
    				}
    				break;
    			}
    		}
    	}
    }

	/**
	 * @return the sFollowersCount
	 */
	public int getsFollowersCount() {
		return sFollowersCount;
	}

	/**
	 * @return the sFriendsCount
	 */
	public int getsFriendsCount() {
		return sFriendsCount;
	}
	
	/**
	 * A count reply is applied only if its id is still pending in a list; otherwise the stored
	 * count stays. Both lists are checked, so an id present in both would set both counts. The
	 * update runs on the main thread.
	 */
	private void refreshFriendsFollowersCount(final String id, final int count) {
		if (id != null) {
			AsyncNetworkThread
					.getInstance(
							AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							synchronized (sFollowersRequestIds) {	
								int index = sFollowersRequestIds.indexOf(id);
								if (index >= 0 ) {
									refreshCountList(sFollowersRequestIds, index);
								}
								sFollowersCount = (index >= 0 ) ? count : sFollowersCount;
							}
							synchronized (sFriendsRequestIds) {
								int index = sFriendsRequestIds.indexOf(id);
								if (index >= 0) {
									refreshCountList(sFriendsRequestIds, index);
								}
								
								sFriendsCount = (index >= 0) ? count : sFriendsCount; 
							}
						}
					});
		}
	}
	
	/**
	 * Keeps only the ids queued after the matched one, with duplicates removed; the matched id and
	 * all earlier ones are dropped, and order is lost. Example: [a, b, c, c] with fromIndex 1
	 * becomes {c}.
	 */
	private void refreshCountList(ArrayList<String> list, int fromIndex) {
		Set<String> refreshdList = new HashSet<String>();
		for (int i = fromIndex + 1; i < list.size(); ++i) {
			refreshdList.add(list.get(i));
		}
		list.clear();
		list.addAll(refreshdList);
	}
	
	/**
	 * A negative bound omits that value; two non-negative bounds are joined as "from,to". Example:
	 * follow 1 and 3 with dropin 1 and 3 gives p_follow='1,3' p_dropin='1,3'. The packet id is
	 * added to requestIds even when there is no connection and nothing was sent.
	 */
	public void getXmppFollowersCountForDropin(final ArrayList<String> requestIds, int followFrom, int followTo, int dropinFrom, int dropinTo) {
		Log.INFO(TAG, "");
		//<query xmlns='jabber:iq:roster:sum' p_follow='1,3' p_dropin='1,3'/>
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns='jabber:iq:roster:sum' ");
		
		if (followFrom >= 0 && followTo >= 0) {
			builder.append("p_follow='" + followFrom + "," + followTo + "'");
		} else if (followFrom >= 0) {
			builder.append("p_follow='" + followFrom + "'");
		}else if (followTo >= 0) {
			builder.append("p_follow='" + followTo + "'");
		}
		
		if (dropinFrom >= 0 && dropinTo >= 0) {
			builder.append(" p_dropin='" + dropinFrom + "," + dropinTo + "'");
		} else if (dropinFrom >= 0) {
			builder.append(" p_dropin='" + dropinFrom + "'");
		} else if (dropinTo >= 0) {
			builder.append(" p_dropin='" + dropinTo + "'");
		}
		
		builder.append("/>");
		
		final StringBuilder query = builder;
		
		IQ iq = new IQ() {
			
			@Override
			public String getChildElementXML() {
				return query.toString();
			}
		};
		
		// This is a static call, so the setting applies through the IQ class rather than to this
		// packet alone.
		IQ.setDefaultXmlns("jabber:client");
		iq.setType(IQ.Type.GET);

		Log.INFO(TAG, "IQ xml : " + iq.toXML());
		
		AsyncNetworkThread.getInstance("_xmpp").post(
				new AsyncNetworkThread.ResultTask() {

					@Override
					public Object call() throws Exception {
						return sendIq();
					}

					@Override
					public void onResult(Object id) {
						addRequestId((String) id);
					}

					public String sendIq() throws Exception {
						if (getInstance().getConnection() != null) {
							getInstance().getConnection().sendPacket(iq);
						}
						return iq.getPacketID();
					}
					
					public void addRequestId(String id) {
						requestIds.add(id);
					}

					@Override
					public void onException(Exception e) {
						Log.ERROR("Error",
								"Exception thrown while sending xmpp packet.");
						e.printStackTrace();
					}
					
				});
	}
	
	public void getXmppFriendsCountForDropin() {
		Log.INFO(TAG, "");
		// Sends p_follow='3' p_dropin='3' and tracks the packet id in sFriendsRequestIds.
		getXmppFriendsCountForDropin(sFriendsRequestIds, 3, 3);
	}
	
	/**
	 * A negative follow or dropin leaves that attribute out of the query.
	 */
	public void getXmppFriendsCountForDropin(final ArrayList<String> requestIds, final int follow, final int dropin) {
		Log.INFO(TAG, "");
		//<query xmlns='jabber:iq:roster:sum' p_follow='1' p_dropin='3'/>
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns='jabber:iq:roster:sum' ");
		
		if (follow >= 0) {
			builder.append("p_follow='" + follow  + "'");
		} 
		
		
		if (dropin >= 0) {
			builder.append(" p_dropin='" + dropin + "'");
		} 
		
		builder.append("/>");
		
		final StringBuilder query = builder;
		
		IQ iq = new IQ() {
			
			@Override
			public String getChildElementXML() {
				return query.toString();
			}
		};
		
		IQ.setDefaultXmlns("jabber:client");
		iq.setType(IQ.Type.GET);

		Log.INFO(TAG, "IQ xml : " + iq.toXML());
		
		AsyncNetworkThread.getInstance("_xmpp").post(
				new AsyncNetworkThread.ResultTask() {

					@Override
					public Object call() throws Exception {
						return sendIq();
					}

					@Override
					public void onResult(Object id) {
						addRequestId((String) id);
					}

					public String sendIq() throws Exception {
						if (getInstance().getConnection() != null) {
							getInstance().getConnection().sendPacket(iq);
						}
						return iq.getPacketID();
					}
					
					public void addRequestId(String id) {
						requestIds.add(id);
					}

					@Override
					public void onException(Exception e) {
						Log.ERROR("Error",
								"Exception thrown while sending xmpp packet.");
						e.printStackTrace();
					}
					
				});
	}

	/**
	 * @return the mCurrentUserLastSeen
	 */
	public String getmCurrentUserLastSeen() {
		return mCurrentUserLastSeen;
	}

	/**
	 * @param mCurrentUserLastSeen the mCurrentUserLastSeen to set
	 */
	public void setmCurrentUserLastSeen(String mCurrentUserLastSeen) {
		this.mCurrentUserLastSeen = mCurrentUserLastSeen;
	}

    public void updateRecentListFromUsers(final List<String> contacts) {
        if(contacts== null || contacts.isEmpty()) {
            return;
        }
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set once for the whole batch, not per contact
                    boolean isActive = false;
                    long timeStamp = new Date().getTime();

                    UserContactDao userContactDao = CacheHelper.getInstance(mContext).getUserContactDao();

                    List<UserContact> contactList = userContactDao.queryBuilder().where(UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();
                    ImmutableListMultimap<String, UserContact> contactsMultimap = Multimaps.index(contactList, UserContact.UserIdFunctions.userIdFunction());

                    if(contactList!= null && !contactList.isEmpty()) {
                        UserContact recentContactToMove = null;
                        List<UserContact> contactsToUpdate = new ArrayList<UserContact>();
                        for(String contactId: contacts) {
                            // Keeps only the part before "@", e.g. "123@host" gives "123". An
                            // empty id yields "" and is skipped.
                            String contact = contactId.split("@")[0];
                            if(contact== null || contact.isEmpty() || contact.equals("")){
                                continue;
                            }
                            List<UserContact> matchingContacts = contactsMultimap.get(contact);
                            UiUtils.logLn("PG3155 updateRecentListFromUsers contact:"+contact+": size:"+matchingContacts.size());
                            for(UserContact userContact: matchingContacts) {
                                // Precedence is (matching id AND group) OR favorite, so a favorite
                                // matches whatever its id check gives.
                                if((contact.equals(userContact.getUserId()) && userContact.getContactType().equals("group")) || userContact.getContactType().equals("favorite")){
                                    // Section "0" or a live contact counts as active and blocks
                                    // the move. Only sections "1" and "2" are candidates.
                                    if(!userContact.getSection().equals("0") && !userContact.isLive()) {
                                        if(userContact.getSection().equals("2") || userContact.getSection().equals("1")) {
                                            recentContactToMove = userContact;
                                        }
                                    } else {
                                        isActive = true;
                                    }
                                    // A null last-contacted time counts as older. The time only
                                    // moves forward, and each contact is queued at most once here.
                                    if(userContact.getLastContacted()== null){
                                        userContact.setLastContacted(timeStamp);
                                        contactsToUpdate.add(userContact);
                                    } else if(userContact.getLastContacted()< timeStamp) {
                                        userContact.setLastContacted(timeStamp);
                                        contactsToUpdate.add(userContact);
                                    }
                                }
                            }
                            // By this point the candidate's last-contacted time has already been
                            // set to timeStamp above, unless it was already later.
                            if(!isActive && recentContactToMove!= null && isRecent(recentContactToMove.getLastContacted().longValue(), timeStamp)) {
                                UserContact activeContact = new UserContact(recentContactToMove);
                                activeContact.setSection("0");
                                activeContact.setLastContacted(timeStamp);
                                // Removes the entry queued above so the row is written once, as
                                // its section "0" copy.
                                contactsToUpdate.remove(recentContactToMove);
                                contactsToUpdate.add(activeContact);
                                UiUtils.logLn("PG3155 updateRecentListFromUsers add contact:"+activeContact.getUserId()+":"+activeContact.getFirstName()+" "+activeContact.getLastName());
                            }
                        }
                        // All changes go in one transaction.
                        if(!contactsToUpdate.isEmpty()) {
                            userContactDao.updateInTx(contactsToUpdate);
                        }
                    }

                    // The refresh broadcast goes out on the main thread even when nothing changed.
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        @Override
                        public void run() {
                            sendRefreshRecentListBroadcast();
                        }
                    });

                } catch(Exception e) {
                    // Any failure, including in the lookup above, skips the refresh broadcast.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Guarded by the flag and by synchronized so only one auto-recording fetch is queued at a
     * time. Nothing runs during a live call. The flag stays set once a request is queued; only the
     * no-request path below clears it.
     */
    public synchronized void fatchAutoRecording(boolean isOnline){
        if(fatchAutoRecording || OncamApplication.getInstance().isInOncamLiveCall()){
            return;
        }

        fatchAutoRecording = true;
        boolean isActive = false;
        if (isOnline) {
            getInstance().getAutoRecordingFromServer(0, 25);
            isActive = true;
        }else {
            VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
            // Any auto recording still in "start" means downloads are in progress, so no fetch is
            // made.
            List<VideoRecordingDto> videoStartList = videoRecordingDao.queryBuilder().limit(1).where(VideoRecordingDao.Properties.status.in("start"), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list();
            if (videoStartList.isEmpty()) {
                // Ascending order with limit 1 picks the earliest non-zero timestamp for this
                // owner.
                List<VideoRecordingDto> recentRecord = videoRecordingDao.queryBuilder().limit(1).orderAsc(VideoRecordingDao.Properties.timestamp).where(VideoRecordingDao.Properties.timestamp.notEq("0"), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list();
                if (!recentRecord.isEmpty()) {
                    //Start getting auto recording from timestamp
                    long timeStamp = recentRecord.get(0).getTimestamp();
                    if (timeStamp != 0) {
                        // Check if we have recent call history
                        List<CallHistoryDto> recentCalls = CacheHelper.getInstance(OncamApplication.getContext()).getCallHistoryDao().queryBuilder().where(CallHistoryDao.Properties.Timestamp_H.notEq("0"), CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).orderAsc(CallHistoryDao.Properties.Timestamp_H).limit(1).list();
                        if (!recentCalls.isEmpty()) {
                            // Fetches from that timestamp only if it is not older than the
                            // earliest call-history entry.
                            if (timeStamp >= recentCalls.get(0).getCallHistoryTimestamp()) {
                                //Start getting auto recording from timestamp
                                isActive = true;
                                getInstance().getAutoRecordingFromServer(timeStamp, 25);
                            }
                        }
                    }
                }
            }
        }
        // No request was queued, so the flag is released and a later call can try again.
        if(!isActive) {
            fatchAutoRecording = false;
        }
    }

    private void onlineAutoRecordingHandle(final VideoMessage message){
        message.toXML();
            DbTaskExecutor.getInstance().execute(new DbTaskExecutor.DbTask() {
                @Override
                public void run() {
                    try {
                        VideoRecordingDto videoRecordingEntry = VideoRecordingDto.Factory.fromVideoMessage(message);
                        VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
                        //Check if the record exists and if does no insert in DB
                        if (videoRecordingEntry != null && videoRecordingDao.queryBuilder().where(VideoRecordingDao.Properties.id.in(videoRecordingEntry.getId()), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list().isEmpty()) {
                            videoRecordingDao.insertInTx(videoRecordingEntry);
                            // Queues downloads for every "new" auto row, not only this one.
                            recordingQueuing("auto");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Synchronized so two callers cannot both pick up the same "new" rows and queue them twice.
     */
    public synchronized void recordingQueuing( String filderType) {
        try {
            List<DownloadDto> downLoadDtos = new ArrayList<>();
            VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
            // Newest first, so downloads are enqueued newest-first.
            List<VideoRecordingDto> videoNewList = videoRecordingDao.queryBuilder().where(VideoRecordingDao.Properties.status.in("new"), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq(filderType)).orderDesc(VideoRecordingDao.Properties.timestamp).list();
            VideoRecordingDto.Factory.getIds(videoNewList);

            for (VideoRecordingDto video : videoNewList) {
                downLoadDtos.add(DownloadDto.DownloadFactory.fromVideoRecording(video));
                // Marked "start" so the next call does not queue it again and the offline fetch
                // check sees it as in progress.
                video.setStatus("start");
            }
            // Download rows are written before the status update. These are separate transactions,
            // so a failure between them leaves downloads recorded while the videos are still
            // "new".
            if (!downLoadDtos.isEmpty())
                CacheHelper.getInstance(OncamApplication.getContext()).getDownloadDao().insertInTx(downLoadDtos);

            if(!videoNewList.isEmpty())
                videoRecordingDao.updateInTx(videoNewList);

            DownloadManager.getInstance().enqueueAll(downLoadDtos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A size of 0 sends nothing.
     */
    private void getAutoRecordingFromServer(final long timeStamp, final int size){
        if(size== 0) {
            return;
        }
        mXmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                return sendRequest();
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public void handleResult(Void result) { }
            public Void sendRequest() throws Exception {
                // When not connected and authenticated the request is dropped without error, and
                // the fetch flag stays set.
                if(getInstance().isConnectedAndAuthenticated()) {
                    AutoRecordingItems autoRecordingItems = new AutoRecordingItems();
                    // Timestamp and count go as decimal strings, e.g. 0 and 25 give "0" and "25".
                    autoRecordingItems.setTimestamp(""+timeStamp);
                    autoRecordingItems.setCount(""+size);
                    autoRecordingItems.setTo("stream.chatweb.example");
                    autoRecordingItems.setType(IQ.Type.GET);
                    getInstance().getConnection().sendPacket(autoRecordingItems);
                }
                return null;
            }
            @Override
            public void onException(Exception e) {
                // Catch here to prevent crash from being thrown
                Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    // Asynchonusly delete Recordings
    public void removeAutoRecordingFromServer(final List<String> callIds){
        if(callIds== null || callIds.isEmpty()) {
            return;
        }
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
                    // Get delete Id's
                    List<VideoRecordingDto> recordingsToDelete = videoRecordingDao.queryBuilder()
                            .where(VideoRecordingDao.Properties.callid.in(callIds), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list();
                    if(recordingsToDelete!= null && !recordingsToDelete.isEmpty()) {
                        final List<String> videoIdsNotOwner = new ArrayList<String>();
                        for(VideoRecordingDto videoRecordingDto: recordingsToDelete) {
                            // Local ids carry a "_<userId>" suffix that the server ids lack, e.g.
                            // "abc_42" for user 42 gives "abc". replace strips every occurrence,
                            // not just a trailing one.
                            videoIdsNotOwner.add(videoRecordingDto.getId().replace("_"+CommonUtils.getCurrentUserId(), ""));
                        }
                        // The server delete is only posted here. The local rows are deleted next,
                        // whatever the server outcome.
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                            @Override
                            public void run() {
                                deleteAutoRecordingFromServer(videoIdsNotOwner);
                            }
                        });

                        videoRecordingDao.deleteInTx(recordingsToDelete);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
    // Asynchonusly delete Recordings
    public void removeAutoRecordingFromServerForStorage(final List<String> callIds){
        // The null and empty check runs inside the task, so this always submits work.
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if(callIds!= null && !callIds.isEmpty()) {
                        VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
                        // Get delete Id's
                        List<VideoRecordingDto> recordingsToDelete = videoRecordingDao.queryBuilder()
                                .where(VideoRecordingDao.Properties.callid.in(callIds), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list();
                        if (recordingsToDelete != null && !recordingsToDelete.isEmpty()) {
                            final List<String> videoIdsNotOwner = new ArrayList<String>();
                            for (VideoRecordingDto videoRecordingDto : recordingsToDelete) {
                                videoIdsNotOwner.add(videoRecordingDto.getId().replace("_" + CommonUtils.getCurrentUserId(), ""));
                            }
                            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                @Override
                                public void run() {
                                    deleteAutoRecordingFromServer(videoIdsNotOwner);
                                }
                            });
                        }
                    }
                    // Runs even when callIds is null or empty or nothing matched.
                    CommonUtils.clearVideoRecordingDao();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void deleteAutoRecordingFromServer(final List<String> ids){
        mXmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                return sendRequest();
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public void handleResult(Void result) { }
            public Void sendRequest() throws Exception {
                if(getInstance().isConnectedAndAuthenticated()) {
                    AutoRecordingItems autoRecordingItems = new AutoRecordingItems();

                    // Builds one SET request with an "upload" item per id. An empty list still
                    // sends a request with no items.
                    for(String id: ids) {
                        if(id== null || id== null) {
                            continue;
                        }
                        autoRecordingItems.addItem(new AutoRecordingItems.Item("upload", id));
                    }
                    autoRecordingItems.setNamespace("stream:media#delete");
                    autoRecordingItems.setTo("stream.chatweb.example");
                    autoRecordingItems.setType(IQ.Type.SET);
                    autoRecordingItems.setFrom(getInstance().getConnection().getUser());
                    UiUtils.logLn("PM : autoRecordingItems "+autoRecordingItems.toXML());
                    getInstance().getConnection().sendPacket(autoRecordingItems);
                }
                return null;
            }
            @Override
            public void onException(Exception e) {
                // Catch here to prevent crash from being thrown
                Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    private void handleMUCCreation(Packet packet) {
        // Assumes the packet is an IQ; any other packet type throws ClassCastException here.
        IQ iq= (IQ) packet;
        final Intent intent = new Intent("privateRoomCreated");
        if(iq.getType()!= null) {
            intent.putExtra("return", ""+iq.getType());
        } else {
            // A missing type is reported to receivers as "error".
            intent.putExtra("return", "error");
        }
        intent.putExtra("GroupAddPendingId", packet.getPacketID());

        if(packet.getFrom()!= null) {
            // The room id is the part of the sender before "@".
            intent.putExtra("Room_Id", packet.getFrom().split("@")[0]);
        }
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }

    private void processOncamErrorIQPacket(Packet packet) {
        String xmlMsg= packet.toXML();
        UiUtils.logLn("processOncamPacket : xmlMsg "+xmlMsg);
        // Only room-creation replies are handled; every other packet is ignored.
        if(!(xmlMsg.contains("http://jabber.org/protocol/muc#create"))){
            return;
        }
        handleMUCCreation(packet);
    }

    private class ConnectionStateListener implements ConnectionListener {

        /**
         * The code is queued whether or not the app is open. Only the user-facing signal differs:
         * a broadcast or a notification.
         */
        private void handleDisconnect(int code) {
            Log.TRACE(TAG, "");
            if(CommonUtils.isAppOpened()) {
                CommandQueueManager.getInstance(mContext).enqueueCommand(code);
                Intent intent = new Intent("xmppDisconnected");
                mContext.sendBroadcast(intent);
            } else {
                // On disconnect gives the user the choice to reconnect
                UiUtils.showNotificationWithClickAction(mContext, mContext.getString(R.string.reconnect_swipe), ReconnectReceiver.class, 0);
                CommandQueueManager.getInstance(mContext).enqueueCommand(code);
            }
        }

        @Override
        public void connectionClosed() {
            Log.DEBUG(TAG, "xmpp connection closed");
            // 4004 marks a normal close and 4005 a close on error. Both also wipe the live rooms
            // list.
            handleDisconnect(CommandQueueManager.CON_CLOSED);
            wipeLiveRoomsList();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.ERROR(TAG, "xmpp connection closed on error: " + e.getMessage());
            e.printStackTrace();
            handleDisconnect(CommandQueueManager.CON_CLOSED_ON_ERROR);
            wipeLiveRoomsList();
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.DEBUG(TAG, "xmpp reconnecting in " + String.valueOf(seconds) + "s");
        }

        @Override
        public void reconnectionSuccessful() {
            UiUtils.logLn("xmpp reconnection successful");
            Intent intent = new Intent("xmppReconnected");
            mContext.sendBroadcast(intent);
            UiUtils.hideNotification(mContext, 0);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.ERROR(TAG, "xmpp reconnection failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
