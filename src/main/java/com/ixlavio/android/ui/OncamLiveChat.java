package com.ixlavio.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.YoutubeManager;
import com.ixlavio.android.Youtube.ui.YoutubeSearchHelper;
import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.GiftInfo;
import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.model.RoomInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.OncamBackgroundDropinService;
import com.ixlavio.android.ui.controls.AddVideoPopupManager;
import com.ixlavio.android.ui.controls.CallTimer;
import com.ixlavio.android.ui.controls.FavoritesAdapter;
import com.ixlavio.android.ui.controls.IncomingCallPanel;
import com.ixlavio.android.ui.controls.IncomingPrivateCallScreenLogic;
import com.ixlavio.android.ui.controls.LiveChatAnimator;
import com.ixlavio.android.ui.controls.LiveChatLoader;
import com.ixlavio.android.ui.controls.LiveChatOverlay;
import com.ixlavio.android.ui.controls.PrivateCallController;
import com.ixlavio.android.ui.controls.UserListAdapter;
import com.ixlavio.android.ui.v4.IncomingCallView;
import com.ixlavio.android.ui.v4.components.PubSubManager;
import com.ixlavio.android.ui.v4.components.RoomNodeService;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.ui.v4.fragments.LiveChatDialogFragment;
import com.ixlavio.android.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.xmpp.PacketEntry;
import com.ixlavio.android.video.BaseGLSurfaceView;
import com.ixlavio.android.video.BaseVideoCapture;
import com.ixlavio.android.video.VideoRenderFactory;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.Node;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import tyrantgit.widget.HeartLayout;

/**
 * The live call screen: every video call (private 1:1, private group room, all favourites,
 * selected people, followers and pay-per-view calls), as host or guest, with the incoming call
 * screen, the in-call people list, the in-call chat and YouTube co-watching. Drop-ins are not
 * hosted here: the drop-in starters below open OncamDropinTransparentActivity (or, in the
 * background, OncamBackgroundDropinService).
 *
 * Call type codes: 2001 private 1:1, 2002 private group room, 2003 followers (public), 2004 all
 * favourites, 2005 selected people; drop-ins 2008 1:1, 2009 followers, 2010 favourites, 2011
 * selected people.
 */
public class OncamLiveChat extends OncamBaseActivity implements BaseGLSurfaceView.GLThreadListener,
		OncamGiftFragment.GiftSentListener
{
	private static final String TAG = OncamLiveChat.class.getSimpleName();

	/** Id of the call on screen, "-1" when none. */
	public static String activeCallId = "-1";

	/** Host of the pay-per-view call last picked from the live list (read when the join answer comes). */
	public static int ppvHostId = -1;
	public static String ppvHostUsername = "";
	public static String ppvHostName = "";

	private static OncamLiveChat instance = null;

	public static OncamLiveChat getInstance()
	{
		return instance;
	}

	/*************************** Starters: outgoing calls ***************************/

	/**
	 * Outgoing private 1:1 video call to userId (an xmpp id). The extras are the ones the call
	 * screen reads: the local user is the host, the peer is userids[0].
	 */
	public static void startOneToOneCall(Context context, int onlineStatus, String userId, String userName,
			String firstName, String lastName, String userImage1, String userImage2,
			String youtubeVideoId, String youtubeVideoTitle)
	{
		Intent intent = buildHostIntent(context, 2001, youtubeVideoId, youtubeVideoTitle);
		intent.putExtra("userid", userId);
		intent.putExtra("username", userName);
		intent.putExtra("firstname", firstName);
		intent.putExtra("lastname", lastName);
		intent.putExtra("userimage1", userImage1);
		intent.putExtra("userimage2", userImage2);
		intent.putExtra("onlineofflinestatus", onlineStatus == 1);
		intent.putExtra("userids", new int[] { CommonUtils.toInt(userId.split("@")[0]) });
		startCallScreen(context, intent);
	}

	public static void startPrivateCall(Context context, int onlineStatus, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, String youtubeVideoId, String youtubeVideoTitle)
	{ startOneToOneCall(context, onlineStatus, userId, userName, firstName, lastName, userImage1, userImage2, youtubeVideoId, youtubeVideoTitle); }

	public static void startCall(Context context, int onlineStatus, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, String youtubeVideoId, String youtubeVideoTitle)
	{ startOneToOneCall(context, onlineStatus, userId, userName, firstName, lastName, userImage1, userImage2, youtubeVideoId, youtubeVideoTitle); }

	public static void startOneOnOneCall(Context context, int onlineStatus, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, String youtubeVideoId, String youtubeVideoTitle)
	{ startOneToOneCall(context, onlineStatus, userId, userName, firstName, lastName, userImage1, userImage2, youtubeVideoId, youtubeVideoTitle); }

	public static void startFriendCall(Context context, int onlineStatus, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, String youtubeVideoId, String youtubeVideoTitle)
	{ startOneToOneCall(context, onlineStatus, userId, userName, firstName, lastName, userImage1, userImage2, youtubeVideoId, youtubeVideoTitle); }

	public static void startSingleGuestCall(Context context, int onlineStatus, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, String youtubeVideoId, String youtubeVideoTitle)
	{ startOneToOneCall(context, onlineStatus, userId, userName, firstName, lastName, userImage1, userImage2, youtubeVideoId, youtubeVideoTitle); }

	public static void startLiveCallWithGuest(Context context, int onlineStatus, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, String youtubeVideoId, String youtubeVideoTitle)
	{ startOneToOneCall(context, onlineStatus, userId, userName, firstName, lastName, userImage1, userImage2, youtubeVideoId, youtubeVideoTitle); }

	/**
	 * Outgoing group call: callType 2002 calls the members of the private group groupId, 2004
	 * all favourites (userIds), 2005 the selected people (userIds).
	 */
	public static void startGroupCall(Context context, String groupId, int[] userIds, int callType,
			String youtubeVideoId, String youtubeVideoTitle)
	{
		Intent intent = buildHostIntent(context, callType, youtubeVideoId, youtubeVideoTitle);
		intent.putExtra("groupid", groupId);
		intent.putExtra("userids", userIds);
		startCallScreen(context, intent);
	}

	public static void startRoomCall(Context context, String groupId, int[] userIds, int callType, String youtubeVideoId, String youtubeVideoTitle)
	{ startGroupCall(context, groupId, userIds, callType, youtubeVideoId, youtubeVideoTitle); }

	public static void startLiveCallWithGuests(Context context, String groupId, int[] userIds, int callType, String youtubeVideoId, String youtubeVideoTitle)
	{ startGroupCall(context, groupId, userIds, callType, youtubeVideoId, youtubeVideoTitle); }

	/** Goes live to the followers (public call, 2003). */
	public static void startFollowersCall(Context context, String youtubeVideoId, String youtubeVideoTitle)
	{
		startCallScreen(context, buildHostIntent(context, 2003, youtubeVideoId, youtubeVideoTitle));
	}

	public static void startHostCall(Context context, String youtubeVideoId, String youtubeVideoTitle)
	{ startFollowersCall(context, youtubeVideoId, youtubeVideoTitle); }

	public static void startLiveCall(Context context, String youtubeVideoId, String youtubeVideoTitle)
	{ startFollowersCall(context, youtubeVideoId, youtubeVideoTitle); }

	/** Pay-per-view public call: the followers pay to watch for the given minutes. */
	public static void startPpvCall(Context context, String description, int minutes,
			String youtubeVideoId, String youtubeVideoTitle)
	{
		Intent intent = buildHostIntent(context, 2003, youtubeVideoId, youtubeVideoTitle);
		intent.putExtra("ppv_call", true);
		intent.putExtra("host_topic", description);
		intent.putExtra("host_time", minutes);
		startCallScreen(context, intent);
	}

	private static Intent buildHostIntent(Context context, int callType, String youtubeVideoId, String youtubeVideoTitle)
	{
		UserInfo me = OncamApplication.getInstance().getSession().getUser();
		Intent intent = new Intent(context, OncamLiveChat.class);
		intent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
		intent.putExtra("host_userName", me == null ? "" : me.getUserName());
		intent.putExtra("incoming_or_outgoing_call", true);
		intent.putExtra("call_type", callType);
		intent.putExtra("youtube_video_id", youtubeVideoId);
		intent.putExtra("youtube_video_title", youtubeVideoTitle);
		return intent;
	}

	/*************************** Starters: incoming calls and joins ***************************/

	/**
	 * Opens the call screen as guest of the call callId hosted by callerId (an xmpp id). Unless
	 * joinNow, the incoming call screen rings first.
	 */
	private static void startIncomingLiveCall(Context context, String callId, String userName, String fullName,
			String message, String callerId, String groupId, int callType, boolean joinNow, boolean isInvite,
			boolean isForward, String forwarderId, boolean isPpv, String ppvTopic, int ppvTime,
			String permission, boolean loadAvatarInBackground, String youtubeVideoId)
	{
		Intent intent = new Intent(context, OncamLiveChat.class);
		intent.putExtra("incoming_or_outgoing_call", false);
		intent.putExtra("call_type", callType);
		intent.putExtra("private_call_id", callId == null ? "-1" : callId);
		intent.putExtra("host_userId", callerId == null ? -1 : CommonUtils.toInt(callerId.split("@")[0]));
		intent.putExtra("host_userName", userName);
		intent.putExtra("userid", callerId);
		intent.putExtra("username", userName);
		if (fullName != null)
			intent.putExtra("fullname", fullName);
		intent.putExtra("message", message == null ? "" : message);
		intent.putExtra("groupid", groupId);
		intent.putExtra("join_call", joinNow);
		intent.putExtra("invite_call", isInvite);
		intent.putExtra("forward_call", isForward);
		intent.putExtra("forwarder_id", forwarderId);
		intent.putExtra("ppv_call", isPpv);
		intent.putExtra("host_topic", ppvTopic);
		intent.putExtra("host_time", ppvTime);
		intent.putExtra("permission", permission);
		intent.putExtra("load_avatar_in_background", loadAvatarInBackground);
		intent.putExtra("youtube_video_id", youtubeVideoId);
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("userImage"))
				intent.putExtra("userImage", json.getString("userImage"));
			if (json.has("firstname"))
				intent.putExtra("firstname", json.getString("firstname"));
			if (json.has("lastname"))
				intent.putExtra("lastname", json.getString("lastname"));
		} catch (Exception e) {
			// the message carries no caller details
		}
		startCallScreen(context, intent);
	}

	/** Incoming private 1:1 call. */
	public static void startPrivateCall(Context context, String callId, String userName, String message, String callerId,
			boolean joinNow, boolean isInvite, boolean loadAvatarInBackground, String youtubeVideoId)
	{
		startIncomingLiveCall(context, callId, userName, null, message, callerId, null, 2001, joinNow, isInvite,
				false, null, false, "", 0, "", loadAvatarInBackground, youtubeVideoId);
	}

	public static void startIncomingCall(Context context, String callId, String userName, String message, String callerId, boolean joinNow, boolean isInvite, boolean loadAvatarInBackground, String youtubeVideoId)
	{ startPrivateCall(context, callId, userName, message, callerId, joinNow, isInvite, loadAvatarInBackground, youtubeVideoId); }

	/** Incoming group call (2002 group room, 2004 favourites, 2005 selected people). */
	public static void startGroupCall(Context context, String callId, String userName, String message, String callerId,
			String groupId, boolean joinNow, boolean isInvite, int callType, String youtubeVideoId)
	{
		startIncomingLiveCall(context, callId, userName, null, message, callerId, groupId, callType, joinNow, isInvite,
				false, null, false, "", 0, "", false, youtubeVideoId);
	}

	public static void startSelectedFavoritesCall(Context context, String callId, String userName, String message, String callerId, String groupId, boolean joinNow, boolean isInvite, int callType, String youtubeVideoId)
	{ startGroupCall(context, callId, userName, message, callerId, groupId, joinNow, isInvite, callType, youtubeVideoId); }

	public static void startIncomingGroupCall(Context context, String callId, String userName, String message, String callerId, String groupId, boolean joinNow, boolean isInvite, int callType, String youtubeVideoId)
	{ startGroupCall(context, callId, userName, message, callerId, groupId, joinNow, isInvite, callType, youtubeVideoId); }

	public static void joinLiveGroupCall(Context context, String callId, String userName, String message, String callerId, String groupId, boolean joinNow, boolean isInvite, int callType, String youtubeVideoId)
	{ startGroupCall(context, callId, userName, message, callerId, groupId, joinNow, isInvite, callType, youtubeVideoId); }

	/**
	 * Joins at once the live call of a private group: hosted by moderatorId, callId is the id the
	 * group's live contact row carries.
	 */
	public static void joinGroupCall(Context context, int moderatorId, String userName, String message, String callId,
			String callType, String groupId)
	{
		startIncomingLiveCall(context, callId, userName, null, message, moderatorId + "@chat.example", groupId,
				getCallTypeCode(callType, groupId), true, false, false, null, false, "", 0, "", false, null);
	}

	/** Incoming followers (public) call, possibly forwarded by forwarderId or pay-per-view. */
	public static void startPublicCall(Context context, String callId, String message, String callerId, String userName,
			boolean joinNow, boolean isInvite, boolean isForward, String forwarderId, boolean isPpv,
			String ppvTopic, int ppvTime, String permission, String youtubeVideoId)
	{
		startIncomingLiveCall(context, callId, userName, null, message, callerId, null, 2003, joinNow, isInvite,
				isForward, forwarderId, isPpv, ppvTopic, ppvTime, permission, false, youtubeVideoId);
	}

	/** Joins the pay-per-view call of the host picked from the live list (after the join answer). */
	public static void joinPpvCall(Context context, String callId, String message, String callerId, String userName,
			String fullName, boolean joinNow, boolean isInvite, boolean isForward, String forwarderId,
			boolean isPpv, String ppvTopic, int ppvTime, String permission, boolean loadAvatarInBackground,
			String youtubeVideoId)
	{
		startIncomingLiveCall(context, callId, userName, fullName, message, callerId, null, 2003, joinNow, isInvite,
				isForward, forwarderId, isPpv, ppvTopic, ppvTime, permission, loadAvatarInBackground, youtubeVideoId);
	}

	/** Joins, as guest and at once, a call that is live now (call history row, profile). */
	public static void joinLiveCall(Context context, int hostUserId, String hostUserName, String hostImageUrl,
			String callId, String callType, String groupId)
	{
		Intent intent = new Intent(context, OncamLiveChat.class);
		intent.putExtra("incoming_or_outgoing_call", false);
		intent.putExtra("call_type", getCallTypeCode(callType, groupId));
		intent.putExtra("private_call_id", callId == null ? "-1" : callId);
		intent.putExtra("host_userId", hostUserId);
		intent.putExtra("host_userName", hostUserName);
		intent.putExtra("userid", hostUserId + "@chat.example");
		intent.putExtra("username", hostUserName);
		intent.putExtra("userImage", hostImageUrl);
		intent.putExtra("groupid", groupId);
		intent.putExtra("join_call", true);
		intent.putExtra("message", "");
		startCallScreen(context, intent);
	}

	/**
	 * Joins a call from the live list. A pay-per-view room ("ppvpubliccall" as last argument:
	 * hostUserId, roomName, nickname, randomKey, callId, callType) first asks the server whether
	 * the local user may join; its answer (joinPpvPaid / joinPpvForFree) opens the call. Any other
	 * room (hostUserId, roomName, randomKey, callId, callType, groupId) is joined at once.
	 */
	public static void startLiveCall(Context context, int hostUserId, String roomName, String third, String fourth,
			String fifth, String sixth)
	{
		if ("ppvpubliccall".equalsIgnoreCase(sixth)) {
			ppvHostId = hostUserId;
			ppvHostUsername = roomName;
			ppvHostName = third;
			sendPpvJoinXmpp(fifth, hostUserId);
		} else {
			joinLiveCall(context, hostUserId, roomName, UiUtils.getProfileImageUrl(hostUserId), fourth, fifth, sixth);
		}
	}

	private static int getCallTypeCode(String callType, String groupId)
	{
		if (callType == null)
			return (groupId == null || groupId.isEmpty()) ? 2003 : 2002;
		if (callType.equalsIgnoreCase("call") || callType.equalsIgnoreCase("private"))
			return 2001;
		if (callType.equalsIgnoreCase("groupcall"))
			return 2002;
		if (callType.equalsIgnoreCase("privategroupcallfav"))
			return 2004;
		if (callType.equalsIgnoreCase("privategroupcall"))
			return 2005;
		return 2003;
	}

	private static void startCallScreen(Context context, Intent intent)
	{
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/*************************** Starters: drop-ins ***************************/

	/**
	 * Drops in on one person: opens the drop-in screen as host. Returns false, without opening
	 * anything, when the person is offline or a call or drop-in is already running.
	 */
	public static boolean startDropIn(Context context, boolean online, String userId, String userName,
			String firstName, String lastName, String userImage1, String userImage2, boolean forcePortrait)
	{
		if (!online) {
			Log.DEBUG(TAG, "user is offline");
			return false;
		}
		if (CommonUtils.isUserInCall(context)) {
			Log.DEBUG(TAG, "already in a call or dropin");
			return false;
		}
		UserInfo me = OncamApplication.getInstance().getSession().getUser();
		Intent intent = new Intent(context, OncamDropinTransparentActivity.class);
		intent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
		intent.putExtra("host_userName", me == null ? "" : me.getUserName());
		intent.putExtra("dropin_type", 2008);
		intent.putExtra("peer_id", CommonUtils.toInt(userId.split("@")[0]));
		intent.putExtra("userid", userId);
		intent.putExtra("username", userName);
		intent.putExtra("firstname", firstName);
		intent.putExtra("lastname", lastName);
		intent.putExtra("userimage1", userImage1);
		intent.putExtra("userimage2", userImage2);
		intent.putExtra("force_portrait", forcePortrait);
		startCallScreen(context, intent);
		return true;
	}

	public static boolean startDropInCall(Context context, boolean online, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, boolean forcePortrait)
	{ return startDropIn(context, online, userId, userName, firstName, lastName, userImage1, userImage2, forcePortrait); }

	public static boolean startDirectCall(Context context, boolean online, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, boolean forcePortrait)
	{ return startDropIn(context, online, userId, userName, firstName, lastName, userImage1, userImage2, forcePortrait); }

	public static boolean startLiveChat(Context context, boolean online, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, boolean forcePortrait)
	{ return startDropIn(context, online, userId, userName, firstName, lastName, userImage1, userImage2, forcePortrait); }

	public static boolean startUserDropIn(Context context, boolean online, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, boolean forcePortrait)
	{ return startDropIn(context, online, userId, userName, firstName, lastName, userImage1, userImage2, forcePortrait); }

	public static boolean startDropinChat(Context context, boolean online, String userId, String userName, String firstName, String lastName, String userImage1, String userImage2, boolean forcePortrait)
	{ return startDropIn(context, online, userId, userName, firstName, lastName, userImage1, userImage2, forcePortrait); }

	/**
	 * Group drop-in as host: 2009 followers, 2010 favourites, 2011 the given people. Returns false
	 * when a call or drop-in is already running.
	 */
	public static boolean startChat(Context context, int dropinType, int[] userIds)
	{
		if (CommonUtils.isUserInCall(context)) {
			Log.DEBUG(TAG, "already in a call or dropin");
			return false;
		}
		UserInfo me = OncamApplication.getInstance().getSession().getUser();
		Intent intent = new Intent(context, OncamDropinTransparentActivity.class);
		intent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
		intent.putExtra("host_userName", me == null ? "" : me.getUserName());
		intent.putExtra("dropin_type", dropinType);
		intent.putExtra("userids", userIds);
		startCallScreen(context, intent);
		return true;
	}

	public static boolean startMultiUserDropIn(Context context, int dropinType, int[] userIds)
	{ return startChat(context, dropinType, userIds); }

	public static boolean startDropInGroupCall(Context context, int dropinType, int[] userIds)
	{ return startChat(context, dropinType, userIds); }

	/**
	 * The intent of an incoming 1:1 drop-in from userId (user id or xmpp id): the drop-in screen,
	 * or the background drop-in service when the app is not in the foreground.
	 */
	public static Intent buildIntent(Context context, String callId, String userId, String userName,
			boolean inBackground, String photoUrl, String message, String firstName, String lastName)
	{
		Intent intent = new Intent(context, inBackground ? OncamBackgroundDropinService.class
				: OncamDropinTransparentActivity.class);
		String hostId = userId == null ? "" : userId.split("@")[0];
		intent.putExtra("host_userId", CommonUtils.toInt(hostId));
		intent.putExtra("host_userName", userName);
		intent.putExtra("userid", hostId + "@chat.example");
		intent.putExtra("private_call_id", callId == null ? "-1" : callId);
		intent.putExtra("dropin_type", 2008);
		intent.putExtra("photourl", photoUrl);
		intent.putExtra("message", message);
		intent.putExtra("firstname", firstName);
		intent.putExtra("lastname", lastName);
		if (!inBackground)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static void startIncomingDropin(Context context, String callId, String userId, String userName,
			boolean inBackground, String photoUrl, String message, String firstName, String lastName)
	{
		Intent intent = buildIntent(context, callId, userId, userName, inBackground, photoUrl, message, firstName, lastName);
		if (inBackground)
			context.startService(intent);
		else
			context.startActivity(intent);
	}

	public static void startFavoritesDropin(Context context, String callId, String userId, String userName, boolean inBackground, String photoUrl, String message, String firstName, String lastName)
	{ startIncomingDropin(context, callId, userId, userName, inBackground, photoUrl, message, firstName, lastName); }

	/** Incoming group drop-in (2009, 2010, 2011) hosted by userId. */
	public static void startIncomingGroupDropin(Context context, String callId, String userId, String userName,
			int dropinType, boolean inBackground)
	{
		Intent intent = buildIntent(context, callId, userId, userName, inBackground, null, null, null, null);
		intent.putExtra("dropin_type", dropinType);
		if (inBackground)
			context.startService(intent);
		else
			context.startActivity(intent);
	}

	public static void startDropin(Context context, String callId, String userId, String userName, int dropinType, boolean inBackground)
	{ startIncomingGroupDropin(context, callId, userId, userName, dropinType, inBackground); }

	/*************************** Call screen state ***************************/

	public Handler uiHandler = new UiHandler();
	/** The video capture posts its surface messages here (13), the same handler as uiHandler. */
	public Handler messageHandler = uiHandler;

	public ClientConnection clientConnection = new ClientConnection();
	public String callId = "-1";
	/** Call id the incoming call was announced with. */
	public String privateCallId = "-1";

	public boolean privateCall = false;
	public boolean groupCall = false;
	public boolean isGroupCall = false;
	public boolean isFriendsCall = false;
	public boolean isJoinCall = false;
	public boolean isInvite = false;
	public boolean isForwarded = false;
	public boolean isForwardedCall = false;
	public boolean isPpvCall = false;
	public boolean isFollowersCallInvite = false;
	public boolean startedAsIncomingPublicOrGroup = false;
	public boolean loadAvatarInBackground = false;
	public boolean inIncomingCallScreen = false;

	public volatile boolean connected = false;
	public volatile boolean disconnecting = false;
	public boolean callerReady = false;
	public boolean callEnded = false;
	public boolean firstGuestEntered = false;
	public boolean previewEnabled = false;
	public boolean pipMode = false;
	public boolean compactLayout = false;
	public boolean portraitMode = true;
	public boolean sendVideoFlag = true;
	public boolean isFrontCamera = true;
	public int videoLayoutMode = 0;
	public int screenWidth = 0;

	/** Call history record of this call: the context and id the history helpers take. */
	public Context callRecord;
	public String callRecordId;

	/** Views */
	public TwoWayView userList;
	public UserListAdapter userListAdapter;
	public BaseAdapter chatMembers;
	public UserListMenu userlistMenu;
	public FrameLayout videoContainer;
	public View remoteVideoView;
	public LinearLayout rightControls;
	public LinearLayout rightPanel;
	public LinearLayout bottomControls;
	public ImageButton recordButton;
	public View pulseView;
	public RelativeLayout callRequestLayout;
	public View chatLayout;
	public BaseVideoCapture videoStream;

	private ViewGroup rootLayout;
	private View outgoingCallLayout;
	private HeartLayout heartLayout;
	private Button expandButton;
	private TextView watchingText;
	private IncomingCallView waitingCallView;

	private int hostUserId = -1;
	private String hostUserName;
	private boolean hostMode = false;
	private boolean outgoing = false;
	private int callType = 2003;
	private int[] invitedIds;
	private final List<Integer> invitedUserIds = new ArrayList<Integer>();
	private final List<PacketEntry> sentPackets = new ArrayList<PacketEntry>();
	private RoomInfo roomInfo;

	private boolean endedByUser = false;
	private boolean closeRequested = false;
	private boolean startCallSent = false;
	private boolean recording = false;
	private boolean chatVisible = false;
	private boolean controlsVisible = true;
	private boolean youtubePublishing = false;
	private boolean youtubePlayerVisible = false;
	private int lastFrameId = 0;
	private int ringTicks = 0;

	private LiveChatLoader loader;
	private LiveChatAnimator animator;
	private LiveChatOverlay chatOverlay;
	private LiveChatDialogFragment chatFragment;
	private OncamGiftFragment giftFragment;
	private FavoritesAdapter favoritesAdapter;
	private PrivateCallController privateCallController;
	private IncomingCallPanel incomingCallPanel;
	private IncomingPrivateCallScreenLogic incomingPrivateCallLogic;
	private final CallTimer callTimer = new CallTimer();
	private YoutubeManager youtubeManager;
	private YoutubeSearchHelper youtubeSearchHelper;
	private String youtubeVideoId;
	private final Map<Integer, UserInfo> profileCache = Collections.synchronizedMap(new HashMap<Integer, UserInfo>());

	private final AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");
	private final CallReceiver callReceiver = new CallReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");

		OncamApplication app = OncamApplication.getInstance();
		if (app.isInDropinGuestActivity() || app.isInDropinHostActivity()) {
			Log.DEBUG(TAG, "finishing because a dropin is running");
			finish();
			return;
		}
		instance = this;
		callRecord = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.oncam_livechat);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		portraitMode = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

		readCallExtras(getIntent());
		activeCallId = outgoing ? "-1" : privateCallId;

		bindViews();

		AddVideoPopupManager.getInstance().bind(findViewById(R.id.addVideoContainer));
		userListAdapter = new UserListAdapter(this, hostUserId, hostMode, true, userList);
		userList.setAdapter(userListAdapter);
		chatMembers = userListAdapter;
		favoritesAdapter = new FavoritesAdapter(this);
		animator = new LiveChatAnimator(this);
		TopBarController.getInstance().attach(this);

		IntentFilter filter = new IntentFilter("livecall_end");
		filter.addAction("LIVE_CALL_AUTO_JOIN");
		filter.addAction("livecall_accept");
		filter.addAction("live_chatroom_heart_like");
		filter.addAction("livecall_incoming");
		filter.addAction("chatRoomFilter");
		registerReceiver(callReceiver, filter);

		if (youtubeVideoId != null && youtubeVideoId.length() > 0) {
			youtubeManager = new YoutubeManager(this, getHostUserIdString(), R.id.youtube_layout,
					metrics.widthPixels, metrics.heightPixels);
			// the first session is the local user's; the host shares the picked video, a guest
			// gets it from the host through the room node
			youtubeManager.addSession(getSelfUserId());
			if (hostMode)
				youtubeManager.loadVideo(youtubeVideoId, getIntent().getStringExtra("youtube_video_title"), getSelfUserId(), false);
		}

		if (outgoing) {
			callId = CommonUtils.generateUniqueCallId(true);
			activeCallId = callId;
			callRecordId = callId;
			app.setLiveCallState(true, callType, privateCall ? getOtherUserId() : -1, callId);
			if (privateCall) {
				privateCallController = new PrivateCallController(this, rootLayout);
				privateCallController.registerReceivers();
			}
			initVideoSurfaces();
			startConnection();
		} else {
			callId = privateCallId;
			callRecordId = privateCallId;
			if (callId == null || callId.equals("-1")) {
				Log.ERROR(TAG, "invalid callId");
				UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert, R.string.failed_title);
				finish();
				return;
			}
			app.setLiveCallState(true, callType, privateCall ? hostUserId : -1, callId);
			if (getIntent().getBooleanExtra("join_call", false)) {
				sendCallXmpp("joincall", callId, hostUserId, null);
				startAcceptedCall();
			} else {
				showIncomingCallScreen();
			}
		}
		refreshCallUi();
	}

	private void readCallExtras(Intent intent)
	{
		hostUserId = intent.getIntExtra("host_userId", -1);
		hostUserName = intent.getStringExtra("host_userName");
		hostMode = hostUserId == OncamApplication.getInstance().getSession().getUserId();
		outgoing = hostMode && intent.getBooleanExtra("incoming_or_outgoing_call", false);
		callType = intent.getIntExtra("call_type", 0);
		if (callType == 0) {
			if (intent.getBooleanExtra("preexisting_group_call", false))
				callType = 2002;
			else if (intent.getBooleanExtra("public_allfavorite_call", false))
				callType = 2004;
			else if (intent.getBooleanExtra("public_selectedfavorite_call", false))
				callType = 2005;
			else
				callType = intent.hasExtra("userids") ? 2001 : 2003;
		}
		privateCallId = intent.getStringExtra("private_call_id");
		if (privateCallId == null)
			privateCallId = "-1";
		invitedIds = intent.getIntArrayExtra("userids");

		privateCall = callType == 2001;
		groupCall = callType == 2002 || callType == 2004 || callType == 2005;
		isGroupCall = callType == 2002;
		isFriendsCall = callType == 2004;
		isJoinCall = callType == 2005;
		isInvite = intent.getBooleanExtra("invite_call", false);
		isForwarded = intent.getBooleanExtra("forward_call", false);
		isForwardedCall = isForwarded;
		isPpvCall = intent.getBooleanExtra("ppv_call", false);
		isFollowersCallInvite = callType == 2003 && isInvite;
		startedAsIncomingPublicOrGroup = !outgoing && !privateCall;
		loadAvatarInBackground = intent.getBooleanExtra("load_avatar_in_background", false);
		youtubeVideoId = intent.getStringExtra("youtube_video_id");
	}

	private void bindViews()
	{
		rootLayout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		LinearLayout callLayout = (LinearLayout) findViewById(R.id.call_layout);
		outgoingCallLayout = findViewById(R.id.outgoing_call_layout);
		userList = (TwoWayView) findViewById(R.id.userlisttop);
		chatLayout = findViewById(R.id.chat_overlay_layout);
		chatLayout.setVisibility(View.GONE);
		userlistMenu = new UserListMenu(findViewById(R.id.userlist_balloon));

		heartLayout = new HeartLayout(this);
		rootLayout.addView(heartLayout);

		// The video area and the call controls are built here: the video container in the call
		// column under the people list, the controls in one relative panel under it.
		videoContainer = new FrameLayout(this);
		callLayout.addView(videoContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f));
		remoteVideoView = new View(this);
		videoContainer.addView(remoteVideoView);
		// a tap on the video shows or hides the controls (they hide 2 s after a guest answers)
		remoteVideoView.setContentDescription(getString(R.string.video_call));
		remoteVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setControlsVisible(!controlsVisible);
			}
		});

		// a share of the column, not wrap_content: its bottom-aligned row would stretch it off screen
		RelativeLayout controls = new RelativeLayout(this);
		callLayout.addView(controls, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		rightControls = new LinearLayout(this);
		rightControls.setOrientation(LinearLayout.VERTICAL);
		controls.addView(rightControls, alignedParams(RelativeLayout.ALIGN_PARENT_RIGHT));
		rightPanel = new LinearLayout(this);
		rightPanel.setOrientation(LinearLayout.VERTICAL);
		controls.addView(rightPanel, alignedParams(RelativeLayout.ALIGN_PARENT_RIGHT));
		bottomControls = new LinearLayout(this);
		controls.addView(bottomControls, alignedParams(RelativeLayout.ALIGN_PARENT_BOTTOM));

		recordButton = new ImageButton(this);
		recordButton.setImageResource(R.drawable.ic_play_auto_recording);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRecording();
			}
		});
		controls.addView(recordButton, alignedParams(RelativeLayout.ALIGN_PARENT_LEFT));

		pulseView = new View(this);
		pulseView.setVisibility(View.GONE);
		controls.addView(pulseView, alignedParams(RelativeLayout.CENTER_IN_PARENT));

		callRequestLayout = (RelativeLayout) findViewById(R.id.incoming_call_layout);
		// the words under the round call buttons tap them too
		tapsButton(R.id.call_cancel_label, R.id.call_cancel_button);
		tapsButton(R.id.decline_label, R.id.decline_button);
		tapsButton(R.id.answer_label, R.id.answer_button);

		Button endButton = new Button(this);
		endButton.setText(R.string.call_end);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(TAG, "User clicked to end the call");
				endCall(true);
			}
		});
		bottomControls.addView(endButton);

		Button chatButton = new Button(this);
		chatButton.setText(R.string.call_chat);
		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChatOverlay();
			}
		});
		bottomControls.addView(chatButton);

		Button heartButton = new Button(this);
		heartButton.setText(R.string.call_heart);
		heartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendHeart();
			}
		});
		bottomControls.addView(heartButton);

		// the gifts go to the call's room (sendGift) and into its chat (onGiftSent)
		giftFragment = (OncamGiftFragment) getFragmentManager().findFragmentById(R.id.v4_oncam_gift_fragment);
		giftFragment.setGiftSentListener(this);
		giftFragment.hideFragment();
		Button giftButton = new Button(this);
		giftButton.setText(R.string.gift);
		giftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				giftFragment.showGiftList();
			}
		});
		bottomControls.addView(giftButton);

		Button inviteButton = new Button(this);
		inviteButton.setText(R.string.invite);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!connected) {
					Toast.makeText(OncamLiveChat.this, getString(R.string.please_wait_call_is_connecting),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!favoritesAdapter.isInviteLayoutVisible()) {
					loadInviteCandidates();
					favoritesAdapter.showInviteLayout();
				}
			}
		});
		rightControls.addView(inviteButton);

		expandButton = new Button(this);
		rightPanel.addView(expandButton);
		watchingText = new TextView(this);
		rightPanel.addView(watchingText);
	}

	private void tapsButton(int labelId, final int buttonId)
	{
		findViewById(labelId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(buttonId).performClick();
			}
		});
	}

	private static RelativeLayout.LayoutParams alignedParams(int rule)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(rule);
		return params;
	}

	private void initVideoSurfaces()
	{
		if (videoStream != null)
			return;
		Log.DEBUG(TAG, "Initializing video surfaces layout");
		isFrontCamera = UiUtils.getCameraFacing();
		videoStream = VideoRenderFactory.createVideoCaptureAndPlayback(this, isFrontCamera);
		videoContainer.addView(videoStream);
		videoContainer.addView(videoStream.initCameraPlaybackView());
	}

	private void showIncomingCallScreen()
	{
		inIncomingCallScreen = true;
		callRequestLayout.setVisibility(View.VISIBLE);
		if (privateCall || groupCall) {
			incomingPrivateCallLogic = new IncomingPrivateCallScreenLogic(this, rootLayout);
		} else {
			if (isPpvCall) {
				// a pay-per-view call offers its description and purchase instead of answer/decline
				findViewById(R.id.incoming_call_buttons).setVisibility(View.GONE);
				findViewById(R.id.view_notification_part).setVisibility(View.GONE);
				findViewById(R.id.ppv_info_layout).setVisibility(View.VISIBLE);
			}
			incomingCallPanel = new IncomingCallPanel(this, rootLayout, isPpvCall);
		}
	}

	/*************************** Connection ***************************/

	private void startConnection()
	{
		loader = new LiveChatLoader(this);
		OncamApplication.getInstance().setCallStateMapFor(callId, "livecall_connecting");
		if (hostMode) {
			int peer = (privateCall && invitedIds != null && invitedIds.length > 0) ? invitedIds[0] : -1;
			loader.startLoading(callId, hostUserId, hostUserName, true, callType == 2003, peer, invitedIds, true);
		} else {
			loader.startLoading(callId, hostUserId, hostUserName, false, callType == 2003, -1, null, true);
		}
	}

	/** Accepted on the incoming call screen (or joined at once): connects as guest. */
	public void startAcceptedCall()
	{
		Log.TRACE(TAG, "");
		inIncomingCallScreen = false;
		callRequestLayout.setVisibility(View.GONE);
		// the ring stops; a pay-per-view panel stays for its preview countdown and purchase
		if (incomingPrivateCallLogic != null)
			incomingPrivateCallLogic.release();
		if (incomingCallPanel != null && !isPpvCall)
			incomingCallPanel.releaseResources();
		initVideoSurfaces();
		startConnection();
		refreshCallUi();
	}

	/** The incoming call panel's answer button. */
	public void onCallAccepted()
	{
		if (!isFinishing()) {
			animator.initialAnimation();
			startAcceptedCall();
		}
	}

	private void onConnectionEstablished(boolean reconnection)
	{
		Log.DEBUG(TAG, "The connection to the live call was established; reconnection " + reconnection);
		if (loader != null)
			loader.finishLoading(true);
		connected = true;
		OncamApplication.getInstance().setCallStateMapFor(callId, "livecall_connected");
		if (hostMode) {
			if (privateCall) {
				privateCallController.tryNotifyReceiver();
			} else if (!startCallSent) {
				sendStartCallXmpp();
			}
			uiHandler.sendEmptyMessageDelayed(31, ClientConnection.START_XMPP_TIMEOUT);
		} else {
			clientConnection.makeVisible();
			if (reconnection && !privateCall)
				sendCallXmpp("joincall", callId, hostUserId, null);
			callTimer.start();
		}
		CommonUtils.setMicMuteState(this, false);
		uiHandler.sendEmptyMessageDelayed(26, ClientConnection.NO_AV_CHECK_INTERVAL);
		openChatRoom();
		refreshCallUi();
	}

	/** Both users are in the private 1:1 call. */
	public void onCallConnected()
	{
		Log.DEBUG(TAG, "peer accepted the call");
		// the ringing ends: the controller's no-answer timer goes only with its receivers
		privateCallController.unregisterReceivers();
		callTimer.start();
		firstGuestEntered = true;
		refreshCallUi();
	}

	/** The 1:1 host is connected and the peer is being rung. */
	public void enterCallMode()
	{
		previewEnabled = false;
		callerReady = true;
		refreshCallUi();
	}

	public void onStartCallSent()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					Log.DEBUG(TAG, "the startcall xmpp packet was sent");
					startCallSent = true;
					uiHandler.removeMessages(31);
				}
			}
		});
	}

	public synchronized void trackPacket(PacketEntry packetEntry)
	{
		sentPackets.add(packetEntry);
	}

	public void onLoadingTimeout()
	{
		Log.DEBUG(TAG, "incoming call could not connect in time");
		endWithAlert(R.string.popup_connection_problem);
	}

	/*************************** Call XMPP ***************************/

	/** yt_video_id of a co-watched video, read by the callee from the start packet. */
	public String getCallAttributes()
	{
		return (youtubeVideoId == null || youtubeVideoId.length() == 0) ? ""
				: " yt_video_id='" + StringUtils.escapeForXML(youtubeVideoId) + "'";
	}

	public String getMediaAttributes()
	{
		return " media='" + (sendVideoFlag ? "video" : "audio") + "'";
	}

	private String getCallTypeName()
	{
		if (isPpvCall)
			return "ppvpubliccall";
		switch (callType) {
		case 2001: return "call";
		case 2002: return "groupcall";
		case 2004: return "privategroupcallfav";
		case 2005: return "privategroupcall";
		default: return "publiccall";
		}
	}

	/** Tells the invited people (or the followers) that this host's call started. */
	private void sendStartCallXmpp()
	{
		final JSONObject json = new JSONObject();
		UserInfo host = OncamApplication.getInstance().getSession().getUserInfo();
		try {
			if (host != null) {
				json.put("userImage", host.getProfilePictureUrl());
				json.put("username", host.getUserName());
				json.put("firstname", host.getFirstName());
				json.put("lastname", host.getLastName());
			}
			json.put("callId", callId);
			json.put("callType", getCallTypeName());
			String groupId = getIntent().getStringExtra("groupid");
			if (groupId != null)
				json.put("groupid", groupId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// a pay-per-view call carries its description and minutes in fields of their own
		String ppvFields = "";
		if (isPpvCall) {
			String topic = getIntent().getStringExtra("host_topic");
			ppvFields = "</field><field var='description'><value>" + StringUtils.escapeForXML(topic == null ? "" : topic)
					+ "</value></field><field var='duration'><value>" + getIntent().getIntExtra("host_time", 0) + "</value>";
		}
		sendCallXmpp(getCallTypeName(), callId, OncamApplication.getInstance().getSession().getUserId(),
				"calltype='init'" + getCallAttributes() + getMediaAttributes() + ">" + membersXml(invitedIds)
				+ "<value>" + StringUtils.escapeForXML(json.toString()) + "</value>" + ppvFields);
		onStartCallSent();
	}

	private static String membersXml(int[] ids)
	{
		if (ids == null || ids.length == 0)
			return "";
		StringBuilder members = new StringBuilder("<members>");
		for (int i = 0; i < ids.length; i++) {
			members.append(ids[i]);
			if (i < ids.length - 1)
				members.append(", ");
		}
		return members.append("</members>").toString();
	}

	/**
	 * Sends a checkdropincall command about callId to the forward service of toUserId. body, when
	 * given, ends the field's start tag (extra attributes, '>') and gives its content.
	 */
	private void sendCallXmpp(final String type, final String callId, final int toUserId, final String body)
	{
		final String content = body != null ? body : ("calltype='" + getCallTypeName() + "' hostid='" + hostUserId + "'><value></value>");
		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'><field var='content' type='" + type
						+ "' callid='" + callId + "' " + content + "</field></x></command>";
			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(toUserId + "@forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		Log.INFO(TAG, "IQ message is " + iq.toXML());
		xmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null)
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/** Asks whether the local user may join the pay-per-view call callId of hostUserId. */
	private static void sendPpvJoinXmpp(final String callId, final int hostUserId)
	{
		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'><field var='content' type='joincall' calltype='ppvpubliccall' callid='"
						+ callId + "' hostid='" + hostUserId + "'><value></value></field></x></command>";
			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(hostUserId + "@forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null)
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/*************************** Ending ***************************/

	public boolean isEndedByUser()
	{
		return endedByUser;
	}

	/**
	 * Ends the call: the host ends it for everyone, a guest leaves it. selfEnded tells whether
	 * the local user ended it.
	 */
	public void endCall(boolean selfEnded)
	{
		Log.DEBUG(TAG, "endCall(" + selfEnded + ")");
		if (callEnded)
			return;
		if (selfEnded)
			endedByUser = true;
		if (selfEnded && privateCallController != null) {
			// the 1:1 caller's controller tells the peer, then calls back endCall(false)
			privateCallController.endPrivateCall(true);
			return;
		}
		callEnded = true;
		if (connected || outgoing) {
			if (hostMode && !privateCall)
				sendCallXmpp(getCallTypeName(), callId, OncamApplication.getInstance().getSession().getUserId(),
						"calltype='end' endaction='hostend'><value></value>" + membersXml(invitedIds));
			else if (!hostMode)
				sendCallXmpp("endcall", callId, hostUserId, "endaction='receiverend'><value></value>");
		}
		closeCallUi(selfEnded);
	}

	public void finishCall(boolean selfEnded)
	{
		endCall(selfEnded);
	}

	public void prepareToCloseCallUI(boolean selfEnded)
	{
		callEnded = true;
		closeCallUi(selfEnded);
	}

	public void leaveRoom(boolean selfEnded)
	{
		disconnecting = true;
		closeCallUi(selfEnded);
	}

	private void endWithAlert(int messageId)
	{
		endCall(false);
		UiUtils.popupAlertActivity(getApplicationContext(), R.string.alert, messageId);
	}

	public synchronized void closeCallUi(boolean selfEnded)
	{
		Log.DEBUG(TAG, "closeCallUi(" + selfEnded + ")");
		if (closeRequested)
			return;
		closeRequested = true;
		endedByUser = endedByUser || selfEnded;
		callEnded = true;
		releaseResources();
		if (!isFinishing())
			finish();
	}

	public boolean canShowPopup()
	{
		return !endedByUser && !isFinishing();
	}

	private void releaseResources()
	{
		callTimer.stop();
		uiHandler.removeCallbacksAndMessages(null);
		if (loader != null)
			loader.stopPlayback();
		if (privateCallController != null) {
			try {
				privateCallController.unregisterReceivers();
			} catch (Exception e) {
			}
			privateCallController = null;
		}
		if (incomingCallPanel != null) {
			incomingCallPanel.releaseResources();
			incomingCallPanel = null;
		}
		if (incomingPrivateCallLogic != null) {
			incomingPrivateCallLogic.release();
			incomingPrivateCallLogic = null;
		}
		if (chatFragment != null) {
			chatFragment.leaveRoom();
			OncamXmppConnection.getInstance().setCurrentRoomId("");
		}
		if (videoStream != null)
			videoStream.destroy();
		clientConnection.destroy(endedByUser);
		CommonUtils.cancelOngoingBGNotification(this);
		OncamApplication.getInstance().setCallStateMapFor(callId, "livecall_end");
		OncamApplication.getInstance().setLiveCallState(false, 0, -1, "-1");
		activeCallId = "-1";
	}

	/**
	 * The activity's end, and (GLThreadListener) the end of the call video's GL thread: that one
	 * comes on the GL thread and frees nothing here.
	 */
	@Override
	public void onDestroy()
	{
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.DEBUG(TAG, "video GL thread ended");
			return;
		}
		super.onDestroy();
		Log.TRACE(TAG, "onDestroy");
		try {
			unregisterReceiver(callReceiver);
		} catch (Exception e) {
		}
		if (animator != null)
			animator.release();
		if (instance == this) {
			if (!closeRequested)
				closeCallUi(false);
			AddVideoPopupManager.getInstance().reset();
			TopBarController.getInstance().release();
			instance = null;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (!isFinishing() && !callEnded)
		{
			String text = getString(outgoing ? R.string.notifications_outgoing_call : R.string.notifications_incoming_call);
			CommonUtils.notifyWhenInBackGround(this, getString(R.string.oncam_application), text, text);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CommonUtils.cancelOngoingBGNotification(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// the pay-per-view purchase flow of the incoming call panel
		if (incomingCallPanel != null)
			incomingCallPanel.handleActivityResult(requestCode, resultCode, data);
		// the gift list's buy points
		giftFragment.handleBillingResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		if (chatVisible) {
			setChatVisible(false);
		} else if (favoritesAdapter != null && favoritesAdapter.isInviteLayoutVisible()) {
			favoritesAdapter.hideInviteLayout();
		} else if (!giftFragment.isHidden()) {
			giftFragment.hideFragment();
		} else {
			endCall(true);
		}
	}

	/** xmpp_reconnect / xmpp_socket_ping: after a reconnection the guest rejoins the call. */
	public void handleXmppBroadcast(Intent intent)
	{
		if (intent == null || intent.getAction() == null)
			return;
		Log.DEBUG(TAG, "xmpp broadcast " + intent.getAction());
		if (intent.getAction().equals("xmpp_reconnect") && connected && !hostMode && !privateCall)
			sendCallXmpp("joincall", callId, hostUserId, null);
		// in the call's room: the video this user shares goes to the others through the room node
		if ("RoomJoined".equals(intent.getStringExtra("msg")) && youtubeManager != null && youtubePublishing)
			youtubeManager.sendLoadingMessage();
	}

	private class CallReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.INFO(TAG, "action is " + action);
			if (action.equals("livecall_end")) {
				if (!hostMode && OncamDropinTransparentActivity.isMatchingLiveCallEnd(callId, intent))
					endWithAlert(R.string.end_title);
			} else if (action.equals("LIVE_CALL_AUTO_JOIN")) {
				// the peer of this 1:1 calls back: it is already on this screen
				Log.DEBUG(TAG, "peer called again during the call");
			} else if (action.equals("livecall_incoming")) {
				showWaitingCall(intent);
			} else if (action.equals("live_chatroom_heart_like")) {
				if (!getSelfUserId().equals(intent.getStringExtra("who_send")))
					heartLayout.addStream("+1");
			} else if (action.equals("chatRoomFilter")) {
				// a line of this call's chat room from another person (own lines show when sent)
				String roomId = intent.getStringExtra("roomId");
				if (chatFragment != null && roomId != null && roomId.startsWith(chatFragment.getRoomName())
						&& !intent.getBooleanExtra("newGroupMessage_own", false))
					chatFragment.receiveMessage(intent.getStringExtra("groupchatsentId"),
							intent.getStringExtra("newGroupMessage"), intent.getStringExtra("newGroupMessage_Timestamp"),
							false, userListAdapter, intent.getStringExtra("newGroupMessage_msgId"),
							intent.getStringExtra("newGroupMessage_msg_subtype"));
			} else if (action.equals("livecall_accept")) {
				if (hostMode && !privateCall && callId.equals(intent.getStringExtra("private_call_id"))) {
					firstGuestEntered = true;
					refreshCallUi();
				}
			}
		}
	}

	/**
	 * Another call comes in during this one: the caller is shown over the call. Ignore tells the
	 * caller the local user is busy; end call ends this call and opens the new one's incoming
	 * call screen.
	 */
	private void showWaitingCall(final Intent intent)
	{
		if (callEnded || isFinishing())
			return;
		final String newCallId = intent.getStringExtra("private_call_id");
		final String callerId = intent.getStringExtra("userid");
		if (newCallId == null || callerId == null || newCallId.equals(callId))
			return;
		if (waitingCallView != null)
			rootLayout.removeView(waitingCallView);

		String first = intent.getStringExtra("firstname");
		String last = intent.getStringExtra("lastname");
		String name = (first != null && last != null) ? first + " " + last : intent.getStringExtra("username");
		waitingCallView = new IncomingCallView(this);
		waitingCallView.setCaller(intent.getStringExtra("userImage"), name, R.string.is_calling_you);
		waitingCallView.setClickListeners(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(TAG, "waiting call ignored");
				final IQ iq = IncomingCallPanel.buildDeclineIq(newCallId, callerId, false, false, false);
				xmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
					@Override
					public Void call() throws Exception {
						if (OncamXmppConnection.getInstance().getConnection() != null)
							OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
						return null;
					}

					@Override
					public void onException(Exception e) {
						Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
					}
				});
				rootLayout.removeView(waitingCallView);
				waitingCallView = null;
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(TAG, "ending this call to take the waiting one");
				int code = 2001;
				if (intent.getBooleanExtra("preexisting_group_call", false))
					code = 2002;
				else if (intent.getBooleanExtra("public_allfavorite_call", false))
					code = 2004;
				else if (intent.getBooleanExtra("public_selectedfavorite_call", false))
					code = 2005;
				endCall(true);
				startIncomingLiveCall(getApplicationContext(), newCallId, intent.getStringExtra("username"), null,
						intent.getStringExtra("message"), callerId, intent.getStringExtra("groupid"), code, false,
						intent.getBooleanExtra("invite_call", false), false, null, false, "", 0, "", false, null);
			}
		});
		rootLayout.addView(waitingCallView);
		waitingCallView.bindContent();
	}

	/*************************** UI handler ***************************/

	private class UiHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				Log.INFO(TAG, "MSG_PLAYBACK_STARTED");
				refreshCallUi();
				break;
			case 6:
			case 9:
				recording = true;
				recordButton.setSelected(true);
				break;
			case 7:
			case 10:
			case 11:
				recording = false;
				recordButton.setSelected(false);
				break;
			case 8:
				recording = false;
				recordButton.setSelected(false);
				Toast.makeText(OncamLiveChat.this, getString(R.string.failed_title), Toast.LENGTH_SHORT).show();
				break;
			case 13:
				Log.INFO(TAG, "MSG_CAMERA_SURFACE_CREATED");
				if (videoStream != null) {
					videoStream.renderingWithOpenGLStarted();
					if (connected)
						videoStream.publishingStarted();
					else
						videoStream.startCapture();
				}
				break;
			case 14:
				Log.INFO(TAG, "MSG_PUBLISHING_STARTED");
				if (videoStream != null)
					videoStream.publishingStarted();
				break;
			case 15:
				Log.INFO(TAG, "MSG_PUBLISHING_STOPPED");
				if (videoStream != null && !hostMode)
					videoStream.publishingStopped();
				break;
			case 16:
				onConnectionEstablished(false);
				break;
			case 17:
				onConnectionEstablished(true);
				break;
			case 18:
				Log.INFO(TAG, "MSG_CONNECTION_DROPPED");
				if (connected) {
					disconnecting = true;
					uiHandler.sendEmptyMessageDelayed(19, ClientConnection.RECONNECTION_TIMEOUT);
				}
				break;
			case 19:
				if (disconnecting) {
					Log.ERROR(TAG, "Disconnect timeout completed. Ending the call");
					endWithAlert(R.string.popup_connection_problem);
				}
				break;
			case 20:
				Log.INFO(TAG, "MSG_CONNECTION_FAILED");
				if (loader != null)
					loader.finishLoading(false);
				else
					endWithAlert(R.string.failed_title);
				break;
			case 21:
				Log.INFO(TAG, "MSG_CONNECTION_RESTORED");
				disconnecting = false;
				uiHandler.removeMessages(19);
				break;
			case 22:
				Log.INFO(TAG, "MSG_HOST_ENTERED");
				uiHandler.removeMessages(24);
				break;
			case 23:
				Log.INFO(TAG, "MSG_HOST_LEFT");
				if (!isFinishing()) {
					if (privateCall) {
						endWithAlert(R.string.popup_caller_lost_connection);
					} else if (!hostMode) {
						UiUtils.showInfoDialog(getString(R.string.popup_host_left), null, OncamLiveChat.this, null);
						uiHandler.sendEmptyMessageDelayed(24, ClientConnection.HOST_LEFT_CHK_INTERVAL_FOR_GROUPCALL);
					}
				}
				break;
			case 24:
				endWithAlert(R.string.popup_caller_lost_connection);
				break;
			case 25:
				Log.INFO(TAG, "MSG_HOST_IS_OFF");
				if (!isFinishing())
					endWithAlert(R.string.host_is_off);
				break;
			case 26:
				lastFrameId = clientConnection.getFrameId();
				uiHandler.sendEmptyMessageDelayed(27, ClientConnection.NO_AV_CHECK_INTERVAL);
				break;
			case 27:
				if (!isFinishing()) {
					int currentFrameId = clientConnection.getFrameId();
					if (currentFrameId == lastFrameId && privateCall && firstGuestEntered) {
						uiHandler.sendEmptyMessage(23);
					} else {
						lastFrameId = currentFrameId;
						uiHandler.sendEmptyMessageDelayed(27, ClientConnection.NO_AV_CHECK_INTERVAL);
					}
				}
				break;
			case 31:
				if (!isFinishing() && !startCallSent) {
					Log.DEBUG(TAG, "timeout reached and startcall xmpp packet not yet sent");
					clientConnection.forceAudioOnlyPublishing(0);
				}
				break;
			default:
				break;
			}
		}
	}

	/*************************** Room and people ***************************/

	public void updateRoomInfo(RoomInfo roomInfo)
	{
		if (roomInfo == null || isFinishing())
			return;
		this.roomInfo = roomInfo;
		if (roomInfo.userlist != null) {
			userListAdapter.onUserListUpdated(roomInfo.userlist);
			if (roomInfo.userlist.size() > 1)
				firstGuestEntered = true;
			for (UserInfo user : roomInfo.userlist)
				cacheUser(user);
		}
		updateWatchingCount();
		TopBarController.getInstance().resizeForCount();
	}

	public void updateWatchingCount()
	{
		int count = roomInfo == null ? userListAdapter.getCount() : Math.max(roomInfo.watcher_count, userListAdapter.getCount());
		watchingText.setText(String.valueOf(count));
	}

	public void onUpdateRoomResult(boolean success)
	{
		Log.DEBUG(TAG, "room update " + (success ? "done" : "failed"));
		if (!success)
			Toast.makeText(this, getString(R.string.failed_title), Toast.LENGTH_SHORT).show();
	}

	public void onMakeRoomPublicResult(boolean success)
	{
		Log.DEBUG(TAG, "room made public: " + success);
		if (success) {
			callType = 2003;
			groupCall = false;
		}
	}

	/** Invites the people picked in the favourites list into this call. */
	public void onInviteUsers(int[] userIds)
	{
		if (userIds == null || userIds.length == 0)
			return;
		for (int id : userIds)
			if (!invitedUserIds.contains(id))
				invitedUserIds.add(id);
		if (!hostMode || privateCall)
			return;
		if (callType != 2003) {
			int[] admitted = new int[invitedUserIds.size()];
			for (int i = 0; i < admitted.length; i++)
				admitted[i] = invitedUserIds.get(i);
			clientConnection.updateRoom(admitted);
		}
		sendCallXmpp("callinvite", callId, OncamApplication.getInstance().getSession().getUserId(),
				"calltype='init' invitetype='" + getCallTypeName() + "'" + getCallAttributes() + "><value></value>"
				+ membersXml(userIds));
	}

	private void loadInviteCandidates()
	{
		favoritesAdapter.clearFavorites();
		ArrayList<UserInfo> candidates = new ArrayList<UserInfo>();
		try {
			List<UserContact> contacts = CacheHelper.getInstance(this).getUserContactDao().queryBuilder().where(
					UserContactDao.Properties.Section.eq("1"),
					UserContactDao.Properties.ContactOwner.eq(getSelfUserId())).list();
			if (contacts != null)
				for (UserContact contact : contacts) {
					UserInfo user = new UserInfo(contact);
					if (!userListAdapter.containsUser(user.getUserId()))
						candidates.add(user);
				}
		} catch (Exception e) {
			Log.ERROR(TAG, "Error loading invite users list");
			e.printStackTrace();
		}
		favoritesAdapter.setFavorites(candidates);
	}

	public void onFavoritesLayoutHidden()
	{
		refreshCallUi();
	}

	public void refreshCallLayout()
	{
		TopBarController.getInstance().refreshLayout();
		refreshCallUi();
	}

	public void showUserProfile(UserInfo userInfo)
	{
		if (userInfo == null)
			return;
		cacheUser(userInfo);
		AddVideoPopupManager.getInstance().show();
	}

	private void cacheUser(UserInfo user)
	{
		if (user != null && user.getUserId() != null)
			profileCache.put(user.getUserId(), user);
	}

	/** Loads the profile of the user (id) into the cache on a worker thread. */
	public void cacheUserProfile(final String userId)
	{
		final int id = CommonUtils.toInt(userId);
		if (profileCache.containsKey(id))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UserInfo user = OncamApplication.getInstance().getSession().getUserManager().getUserInfo(id, true, true);
					if (user != null)
						profileCache.put(id, user);
				} catch (Exception e) {
					Log.ERROR(TAG, "could not load profile " + userId);
				}
			}
		}).start();
	}

	public String getUserProfilePicURL(int userId)
	{
		UserInfo user = profileCache.get(userId);
		if (user == null && userListAdapter != null)
			user = userListAdapter.getUserById(userId);
		return (user == null || user.getProfilePictureUrl() == null) ? UiUtils.getProfileImageUrl(userId)
				: user.getProfilePictureUrl();
	}

	public String getUserProfilePicURL(String userId)
	{
		return getUserProfilePicURL(CommonUtils.toInt(userId.split("@")[0]));
	}

	public String getPictureUrlForUser(String xmppId)
	{
		return getUserProfilePicURL(xmppId);
	}

	/*************************** Ids and names ***************************/

	public boolean isHostMode()
	{
		return hostMode;
	}

	public boolean isCaller()
	{
		return isOutgoingCall();
	}

	public boolean isOutgoingCall()
	{
		return outgoing;
	}

	public boolean isOneToOne()
	{
		return isOneToOneChat();
	}

	public boolean isOneToOneChat()
	{
		return privateCall;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public int getChatId()
	{
		return hostUserId;
	}

	public String getSelfUserId()
	{
		return String.valueOf(OncamApplication.getInstance().getSession().getUserId());
	}

	public String getHostUserIdString()
	{
		return String.valueOf(hostUserId);
	}

	public String getHostUserName()
	{
		return hostUserName;
	}

	private int getOtherUserId()
	{
		if (!hostMode)
			return hostUserId;
		if (invitedIds != null && invitedIds.length > 0)
			return invitedIds[0];
		return userListAdapter.getFirstOtherUserId();
	}

	public String getOtherUserIdString()
	{
		return String.valueOf(getOtherUserId());
	}

	public String getOtherUserPictureUrl()
	{
		String url = hostMode ? getIntent().getStringExtra("userimage1") : getIntent().getStringExtra("userImage");
		return (url == null || url.length() == 0) ? getUserProfilePicURL(getOtherUserId()) : url;
	}

	public String getDisplayName()
	{
		String first = getIntent().getStringExtra("firstname");
		String last = getIntent().getStringExtra("lastname");
		if (first != null && last != null)
			return first + " " + last;
		if (first != null)
			return first;
		String name = getIntent().getStringExtra("username");
		return name == null ? "" : name;
	}

	/** Paid incoming call mode: a pay-per-view call to a viewer. */
	public boolean isPaidUserForCallMode()
	{
		return isPpvCall;
	}

	/** Group calls are allowed from the people among the local user's favourites. */
	public boolean isAllowGroupCall()
	{
		int[] favorites = OncamXmppConnection.getFavoriteUsersIds(this);
		if (favorites != null)
			for (int id : favorites)
				if (id == hostUserId)
					return true;
		return false;
	}

	/*************************** Layout ***************************/

	public View getRootLayout()
	{
		return rootLayout;
	}

	public HeartLayout getHeartLayout()
	{
		return heartLayout;
	}

	public Button getExpandButton()
	{
		return expandButton;
	}

	public CallTimer getCallController()
	{
		return callTimer;
	}

	public boolean isLandscape()
	{
		return !portraitMode;
	}

	public boolean isTextureMaxWidth()
	{
		return !portraitMode;
	}

	public boolean isTileMoveEnabled()
	{
		return hostMode && !privateCall;
	}

	public boolean isVideoShowing()
	{
		return connected && videoStream != null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		portraitMode = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		TopBarController.getInstance().updateLayout(!portraitMode);
	}

	/** Shows what the call state needs: the ringing/calling parts before, the call parts after. */
	public void refreshCallUi()
	{
		boolean inCall = !inIncomingCallScreen && !callEnded;
		outgoingCallLayout.setVisibility(inCall && privateCall && outgoing && !firstGuestEntered ? View.VISIBLE : View.GONE);
		videoContainer.setVisibility(inCall ? View.VISIBLE : View.GONE);
		bottomControls.setVisibility(inCall && controlsVisible ? View.VISIBLE : View.GONE);
		rightControls.setVisibility(inCall && controlsVisible && hostMode && !privateCall ? View.VISIBLE : View.GONE);
		rightPanel.setVisibility(inCall && controlsVisible && !privateCall ? View.VISIBLE : View.GONE);
		recordButton.setVisibility(inCall && connected && hostMode ? View.VISIBLE : View.GONE);
		remoteVideoView.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
		updateWatchingCount();
	}

	/** After the accept animation: the incoming screen gives way to the call. */
	public void prepareCallUi()
	{
		inIncomingCallScreen = false;
		callRequestLayout.setVisibility(View.GONE);
	}

	public void onRingTick()
	{
		onIncomingCallTick();
	}

	/** Every 50 ms while ringing: the pulse fades out once a second. */
	public void onIncomingCallTick()
	{
		ringTicks++;
		pulseView.setVisibility(View.VISIBLE);
		pulseView.setAlpha(1f - (ringTicks % 20) / 20f);
	}

	public void setControlsVisible(boolean visible)
	{
		controlsVisible = visible;
		refreshCallUi();
	}

	public void hideTopControls()
	{
		userList.setVisibility(View.GONE);
	}

	public void restoreTopControls()
	{
		userList.setVisibility(View.VISIBLE);
	}

	public boolean shouldShowUserlistMenu()
	{
		return hostMode && !privateCall && !firstGuestEntered;
	}

	public void onInviteViewHidden()
	{
		refreshCallUi();
	}

	public void showRemoteVideo()
	{
		remoteVideoView.setVisibility(View.VISIBLE);
	}

	public void minimizeCapture()
	{
		pipMode = true;
		refreshCallUi();
	}

	public void applyStreamScale(float scale)
	{
		Log.DEBUG(TAG, "stream adapted to " + scale);
		if (videoStream != null)
			videoStream.adaptFPS(scale);
	}

	public void applyLmmd(int brightness, int contrast, int blacklevel, int sharpness, int saturation, int gamma, boolean remote)
	{
		Log.DEBUG(TAG, "lmmd " + brightness + " " + contrast + " " + blacklevel + " " + sharpness + " " + saturation + " " + gamma);
	}

	/** The publishers of the room: marks them in the people list; a guest in it becomes a chatter. */
	public void applyLmmdList(ArrayList<LMMD> lmmds, boolean incomplete)
	{
		if (isFinishing() || lmmds == null)
			return;
		userListAdapter.updatePublishingFromLmmd(lmmds);
		if (!hostMode && videoStream != null) {
			boolean chatter = false;
			for (LMMD item : lmmds)
				if (item.uid == CommonUtils.getCurrentUserIdInt())
					chatter = true;
			if (videoStream.isChatter() != chatter)
				videoStream.setChatter(chatter);
		}
	}

	private void toggleRecording()
	{
		String file = getFilesDir() + "/" + callId + ".mp4";
		if (recording)
			clientConnection.stopGroupRecording(file);
		else
			clientConnection.startGroupRecording(file);
	}

	/*************************** In-call chat and hearts ***************************/

	private void openChatRoom()
	{
		if (chatFragment != null)
			return;
		chatFragment = LiveChatDialogFragment.newInstance();
		chatFragment.setActivity(this);
		chatFragment.setOwnerName(hostUserName);
		chatFragment.openRoom(getHostUserIdString(), hostUserId, privateCall ? "call" : "live", roomNodes, roomPayloads);
	}

	private void openChatOverlay()
	{
		openChatRoom();
		if (chatOverlay == null)
			chatOverlay = new LiveChatOverlay(this, chatFragment.getChatAdapter());
		chatOverlay.show();
	}

	/** A gift was sent from the gift list: it goes into the call's chat, shown here as sent. */
	@Override
	public void onGiftSent(GiftInfo giftInfo)
	{
		ConversationMessage message = chatFragment != null ? chatFragment.createGiftMessage(giftInfo) : null;
		if (message != null) {
			chatFragment.getChatAdapter().messages.add(message);
			chatFragment.getChatAdapter().notifyDataSetChanged();
		}
	}

	public LiveChatDialogFragment getChatFragment()
	{
		return chatFragment;
	}

	public void sendChatMessage(EmojiconEditText editText)
	{
		if (chatFragment != null)
			chatFragment.sendTextMessage(editText);
	}

	public void setChatVisible(boolean visible)
	{
		chatVisible = visible;
		chatLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean isChatInputVisible()
	{
		return chatOverlay != null && chatOverlay.isShowing();
	}

	public void onChatOverlayShown()
	{
		setControlsVisible(false);
	}

	public void onChatOverlayHidden()
	{
		setControlsVisible(true);
	}

	public void onSwipeLeft()
	{
		setChatVisible(false);
	}

	/** A heart for the host: shown here, sent to the call's chat room, and a stream point. */
	private void sendHeart()
	{
		heartLayout.addStream("+1");
		String roomId = OncamXmppConnection.getInstance().getCurrentRoomId();
		if (roomId != null) {
			final org.jivesoftware.smack.packet.Message like = new org.jivesoftware.smack.packet.Message(
					roomId + "@conference.messaging.example", org.jivesoftware.smack.packet.Message.Type.groupchat);
			like.setSubtype("like");
			xmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
				@Override
				public Void call() throws Exception {
					if (OncamXmppConnection.getInstance().getConnection() != null)
						OncamXmppConnection.getInstance().getConnection().sendPacket(like);
					return null;
				}

				@Override
				public void onException(Exception e) {
					Log.ERROR(TAG, "Exception thrown while sending the like.");
				}
			});
		}
		if (!hostMode)
			CommonUtils.updateStreamPoints(1, hostUserId, OncamApplication.getInstance().getSession().getUserId(),
					String.valueOf(callType));
	}

	/*************************** YouTube co-watching ***************************/

	public YoutubeManager getYoutubeManager()
	{
		return youtubeManager;
	}

	public YoutubeSearchHelper getYoutubeHandler()
	{
		if (youtubeSearchHelper == null)
			youtubeSearchHelper = new YoutubeSearchHelper(this);
		return youtubeSearchHelper;
	}

	/** Whether this is a live (many-user) call rather than a private 1:1 call. */
	public boolean isLiveCall()
	{
		return !privateCall;
	}

	public boolean isVideoOwner()
	{
		return youtubePublishing;
	}

	/** Only the host may seek a shared video in a live call; both may in a 1:1 call. */
	public boolean isFreeSeekEnabled()
	{
		return privateCall || hostMode;
	}

	/** The player area. */
	public RelativeLayout getPlayerLayout()
	{
		View view = findViewById(R.id.youtube_layout);
		return view instanceof RelativeLayout ? (RelativeLayout) view : null;
	}

	/** The area the player is swiped in. */
	public RelativeLayout getSwipableLayout()
	{
		View player = findViewById(R.id.youtube_layout);
		return (player != null && player.getParent() instanceof RelativeLayout) ? (RelativeLayout) player.getParent() : null;
	}

	/** The local user started or stopped sharing a video. */
	public void setYoutubePublishing(boolean publishing)
	{
		youtubePublishing = publishing;
	}

	/** The player was shown or hidden: the videos give way to it. */
	public void setYoutubePlayerVisible(boolean playerVisible)
	{
		youtubePlayerVisible = playerVisible;
		videoContainer.setVisibility(playerVisible ? View.INVISIBLE : View.VISIBLE);
	}

	/** Publishes the player state to the call's room node, where the other people get it. */
	public void publishYoutubeState(HashMap<String, String> payload)
	{
		if (chatFragment == null) {
			Log.WARNING(TAG, "no room yet, youtube state not sent");
			return;
		}
		final StringBuilder xml = new StringBuilder("<payload xmlns='oncam:youtube:sync'>");
		for (Map.Entry<String, String> entry : payload.entrySet()) {
			if (entry.getValue() != null)
				xml.append('<').append(entry.getKey()).append('>').append(StringUtils.escapeForXML(entry.getValue()))
						.append("</").append(entry.getKey()).append('>');
		}
		xml.append("</payload>");
		final String nodePath = "/home/" + chatFragment.getRoomName();
		final IQ publish = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<pubsub xmlns='http://jabber.org/protocol/pubsub'><publish node='" + StringUtils.escapeForXML(nodePath)
						+ "'><item>" + xml + "</item></publish></pubsub>";
			}
		};
		publish.setTo("pubsub.chatweb.example");
		publish.setType(IQ.Type.SET);
		xmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null)
					OncamXmppConnection.getInstance().getConnection().sendPacket(publish);
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while publishing the youtube state.");
			}
		});
	}

	/** The room node of the call: its published items come to roomPayloads. */
	private final RoomNodeService roomNodes = new RoomNodeService() {
		@Override
		public void subscribe(String nodePath, RoomNodeService.Callback callback) {
			Node node = new Node(OncamXmppConnection.getInstance().getConnection(), nodePath);
			PubSubManager.getInstance().register(node, callback);
			try {
				node.subscribe(OncamXmppConnection.getInstance().getConnection().getUser());
			} catch (Exception e) {
				Log.ERROR(TAG, "subscribing to the room node failed: " + e.getMessage());
			}
		}

		@Override
		public void fetchHistory(String nodePath, RoomNodeService.Callback callback) {
			// earlier items come as events like the new ones once the node is listened to
			subscribe(nodePath, callback);
		}
	};

	/** A YouTube state another person of the call published: the player follows it. */
	private final RoomNodeService.Callback roomPayloads = new RoomNodeService.Callback() {
		@Override
		public void onPayload(String payload) {
			String from = payloadValue(payload, "from");
			String state = payloadValue(payload, "PlayerState");
			if (from == null || state == null || from.equals(getSelfUserId()) || isFinishing())
				return;
			if (youtubeManager == null) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				youtubeManager = new YoutubeManager(OncamLiveChat.this, getHostUserIdString(), R.id.youtube_layout,
						metrics.widthPixels, metrics.heightPixels);
				youtubeManager.addSession(getSelfUserId());
			}
			if (state.equals("loading"))
				youtubeManager.loadVideo(payloadValue(payload, "VideoId"), payloadValue(payload, "VideoTitle"), from, true);
			else if (state.equals("playing"))
				youtubeManager.playUser(from);
			else if (state.equals("paused"))
				youtubeManager.pauseUser(from);
			else if (state.equals("closed"))
				youtubeManager.closeUser(from);
		}
	};

	private static String payloadValue(String payload, String name)
	{
		int start = payload.indexOf("<" + name + ">");
		int end = payload.indexOf("</" + name + ">");
		if (start < 0 || end < start)
			return null;
		return payload.substring(start + name.length() + 2, end);
	}

	/*************************** The people list menu ***************************/

	/** The balloon shown over a row of the people list (profile, follow). */
	public static class UserListMenu
	{
		private final View balloon;

		UserListMenu(View balloon)
		{
			this.balloon = balloon;
			if (balloon != null)
				balloon.setVisibility(View.GONE);
		}

		public void show()
		{
			if (balloon != null)
				balloon.setVisibility(View.VISIBLE);
		}

		public void hide(View row)
		{
			if (balloon != null)
				balloon.setVisibility(View.GONE);
		}
	}
}
