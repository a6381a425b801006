/*
 * Runs a drop-in call as a background service. onStartCommand reads the host and call data from
 * the starting intent and checks the speaker. It then either connects through a LiveChatLoader, or
 * tells the other side and stops. Connection events arrive as numbered messages on UIHandler, room
 * updates through updateRoomInfo and chatter data through onIncomingLmmdNv; each becomes a local
 * broadcast for the drop-in activity, or a stopSelf with a closedBecause flag set. callType
 * chooses between the one-to-one path, driven by an IncomingDropinHandler, and the group path,
 * driven by a livecall_end receiver and static XMPP helpers, and can switch from one-to-one to
 * group mid-call. onDestroy tears everything down and broadcasts why the service ended.
 */
package com.ixlavio.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.model.RoomInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.controls.IncomingDropinHandler;
import com.ixlavio.android.ui.controls.LiveChatLoader;
import com.ixlavio.android.ui.dialog.DialogDropInBgChatterPermission;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;

public class OncamBackgroundDropinService extends Service {

	private static final String TAG = OncamBackgroundDropinService.class.getSimpleName();

	/**
	 * Present only on the one-to-one path: created in onStartCommand, and released in
	 * onPrivateToPrivateGroupChange or onDestroy.
	 */
	private IncomingDropinHandler incomingDropinLogic;

	private String mHostUserName;
	private String mHostAvatarUrl;
	private String mUserId;
	private String mHostFirstName;
	private String mHostLastName;
	private String mXmppMessage;
	private String mPrivateCallId;
	/**
	 * -1 means unknown. The group path stops the service if the intent gives a negative id; a
	 * one-to-one call only gets a value when it switches to group. getNotiId also returns it as
	 * the notification id.
	 */
	private int hostUserId = -1;

	/**
	 * Created by connect; onDestroy finishes loading and stops playback only if it exists, because
	 * the service can stop before connecting.
	 */
	private LiveChatLoader loader = null;

	public ClientConnection connection = new ClientConnection();
	/**
	 * Guards against a second onStartCommand repeating the setup; later starts return at once.
	 */
	private boolean started = false;
	/**
	 * Set in onDestroy so that a late connectionSuccess skips its visible-connection and
	 * notification work and onPrivateToPrivateGroupChange does nothing.
	 */
	private boolean destroyed = false;

	private boolean isConnected = false;
	/**
	 * True from a drop (handler code 18 while connected) until a later success or restore;
	 * onDestroy passes it to connection.destroy for one-to-one calls.
	 */
	public boolean isDisconnection = false;
	private boolean isPublishing = false;
	/**
	 * Set once MaximizedBroadcastReceiver starts the video activity and never cleared here. After
	 * that, host-off, host-left and chatter events go to the activity by broadcast, and ringer
	 * changes are no longer applied.
	 */
	private boolean isActivityStarted = false;

	private boolean isMicAvailable = false;
	private boolean isSpeakerAvailable = false;

	private Bundle intentExtras;
	/**
	 * Written in onStartCommand and onPrivateToPrivateGroupChange; the four is...Dropin predicates
	 * read it.
	 */
	private volatile int callType;

	private int lastFrameId = 0;

	/**
	 * Reported in the dropin_service_destroyed broadcast; each is set just before its matching
	 * stopSelf.
	 */
	private boolean closedBecauseOtherUserDisconnected = false;
	private boolean closedBecauseConnectionFailed = false;
	private boolean closedBecauseHostIsOff = false;
	private boolean closedBecauseHostLeft = false;

	/**
	 * Cleared on the first RoomInfo whose userlist has a non-null first entry, so the host on/off
	 * check runs once.
	 */
	private boolean waitingFirstUserList = true;

	/**
	 * Replaced wholesale on each RoomInfo and handed to the video activity when it starts.
	 */
	private ArrayList<UserInfo> userList = new ArrayList<UserInfo>();

	private LocalBroadcastManager localBroadcaster;
	private MaximizedBroadcastReceiver maximizedBroadcastReceiver = new MaximizedBroadcastReceiver();
	/**
	 * Registered only on the group path or after a switch to group, so it stays null for a plain
	 * one-to-one call.
	 */
	private DropinBroadcastReceiver globalBroadcastReceiver = null;
	private SilentModeBroadcastReceiver silentModeBroadcastReceiver = new SilentModeBroadcastReceiver();

	/**
	 * Whether the current user may speak, as set by doChatterAdjustment; the activity receives it
	 * as wasChatterInBg.
	 */
	private boolean chatter = false;

	public void setChatter(boolean chatter) {
		this.chatter = chatter;
	}

	public boolean isChatter() {
		return chatter;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.TRACE(TAG, "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		OncamApplication.getInstance().setIsInDropinService(true);

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		Log.TRACE(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UiUtils.dismissDropInChatterPermissionDialog(this);
		OncamApplication.getInstance().setIsInDropinService(false);
		Log.DEBUG(TAG, "onDestroy(); Disconnection? " + isDisconnection);
		destroyed = true;
		// Passes true for group calls and for one-to-one calls that are not in a dropped state;
		// only a dropped one-to-one call passes false.
		connection.destroy(!isOneToOneDropin() || !isDisconnection);
		CommonUtils.cancelOngoingBGNotification(this);

		unregisterReceiver(silentModeBroadcastReceiver);
		unregisterReceiver(maximizedBroadcastReceiver);

		// A one-to-one call ends through its handler. A group call sends guest-end over XMPP only
		// if the group receiver was registered, which happens on connecting or on a switch to
		// group.
		if (isOneToOneDropin()) {
			if (incomingDropinLogic != null) {
				incomingDropinLogic.destroy(true);
			}
		} else {
			if (globalBroadcastReceiver != null) {
				unregisterReceiver(globalBroadcastReceiver);
				OncamDropinTransparentActivity.sendGuestEndXmpp(mPrivateCallId, hostUserId);
			}
		}

		if (loader != null) {
			loader.finishLoading(false);
			loader.stopPlayback();
		}
		// isSpeakerAvailable was computed with afChangeListener, so focus is released through that
		// listener only in that case.
		if (isSpeakerAvailable) {
			((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(afChangeListener);
		}
		// Pending delayed handler messages are removed so none fires after teardown.
		stopHostLeftCounter();
		stopNoAVChecks();
		removeConnProblemMsgs();

		// All four flags default to false, so a stop for any other reason reports none of them.
		Intent intent = new Intent("dropin_service_destroyed");
		intent.putExtra("dropin_service_closed_other_user_disconnected", closedBecauseOtherUserDisconnected);
		intent.putExtra("dropin_service_closed_connection_failed", closedBecauseConnectionFailed);
		intent.putExtra("dropin_service_closed_host_is_off", closedBecauseHostIsOff);
		intent.putExtra("dropin_service_closed_host_left", closedBecauseHostLeft);
		localBroadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.TRACE(TAG, "onStartCommand");
		if (started) {
			Log.TRACE(TAG, "already started");
			return Service.START_NOT_STICKY;
		} else {
			started = true;
		}
		Log.TRACE(TAG, "onStartCommand");

		// During a phone call, mic and speaker stay false, which sends the call down the
		// speaker-not-available branch below.
		if (!CommonUtils.isUserInCall(this)) {
			isMicAvailable = CommonUtils.isMicrophoneAvailable(this);
			isSpeakerAvailable = CommonUtils.isSpeakerAvailable(this, afChangeListener);
		}

		mHostUserName = intent.getStringExtra("host_userName");
		mHostAvatarUrl = intent.getStringExtra("photourl");
		mUserId = intent.getStringExtra("userid");
		mHostFirstName = intent.getStringExtra("firstname");
		mHostLastName = intent.getStringExtra("lastname");
		mXmppMessage = intent.getStringExtra("message");

		// The speaker mute argument is the inverse of silent mode: normal gives true, silent gives
		// false. SilentModeBroadcastReceiver applies the same rule on later changes; the mic
		// always starts muted.
		if (!CommonUtils.isSilentMode(this)) {
			CommonUtils.setSpeakerMuteState(this, true);
		} else {
			CommonUtils.setSpeakerMuteState(this, false);
		}
		CommonUtils.setMicMuteState(this, true);

		// The ringer action is sticky, so registering delivers the current mode at once; the
		// receiver ignores that first delivery.
		registerReceiver(silentModeBroadcastReceiver,
				new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
		registerReceiver(maximizedBroadcastReceiver,
				new IntentFilter("maximized_dropin_with_service"));

		intentExtras = intent.getExtras();
		// Any type other than 2009, 2010 or 2011, including a missing extra, becomes 2008, the
		// one-to-one type. Example: dropin_type 5 becomes 2008.
		callType = intent.getIntExtra("dropin_type", 2008);
		if (!isDropinToFollowers() && !isDropinToFavorites() && !isDropinToSelected()) {
			callType = 2008;
		}
		Log.DEBUG(TAG, "callType? " + callType);

		// One-to-one: the handler is built from all extras, listens for the call's end and sends
		// the accept. Group: a negative host id, a null call id or "-1" stops the service
		// immediately.
		if (isOneToOneDropin()) {
			incomingDropinLogic = new IncomingDropinHandler(this, intentExtras);
			incomingDropinLogic.registerEndReceiver();
			incomingDropinLogic.sendAcceptIq();
		} else {
			hostUserId = intent.getIntExtra("host_userId", -1);
			if (hostUserId < 0) {
				Log.ERROR(TAG, "Unable to get host_userId");
				stopSelf();
				return Service.START_NOT_STICKY;
			}
			mPrivateCallId = intent.getStringExtra("private_call_id");
			if (mPrivateCallId == null || mPrivateCallId.equals("-1")) {
				Log.ERROR(TAG, "invalid callId");
				stopSelf();
				return Service.START_NOT_STICKY;
			}
			Log.DEBUG(TAG, "callId is " + mPrivateCallId);
		}

		// Without a speaker the call is not joined: the other side gets a mic/speaker message or a
		// no-answer XMPP, and the service stops.
		if (isSpeakerAvailable) {
			Log.DEBUG(TAG, "speaker available");

			if (isOneToOneDropin()) {
				connect(incomingDropinLogic.privateCallId, incomingDropinLogic.hostUserId, incomingDropinLogic.hostUserName);
			} else {
				// The livecall_end receiver is registered before the accept is sent, so an end
				// notice that follows the accept reaches it.
				registerGlobalBroadcastReceiver();
				OncamDropinTransparentActivity.sendAcceptCallXmpp(mPrivateCallId, hostUserId);
				connect(mPrivateCallId, hostUserId, intent.getStringExtra("host_userName"));
			}

		} else {
			Log.DEBUG(TAG, "speaker not available");

			if (isOneToOneDropin()) {
				incomingDropinLogic.sendMicSpeakerMessage(isMicAvailable, isSpeakerAvailable);
			} else {
				OncamDropinTransparentActivity.sendNoAnswerXmpp(mPrivateCallId, Integer.toString(hostUserId));
			}

			stopSelf();
		}

		Log.TRACE(TAG, "returning from onStartCommand");
		// START_NOT_STICKY: if the process is killed, the system does not restart the service with
		// this intent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * The loader's public flag is isDropinToFollowers(); handler code 16 later leads to
	 * connectionSuccess.
	 */
	private void connect(String privateCallId, int hostUserId, String hostUserName) {
		loader = new LiveChatLoader(this);
		loader.startLoading(privateCallId, hostUserId, hostUserName, false, isDropinToFollowers(), -1, null, true);
	}

	/**
	 * Runs on handler code 16. It ends the loader and marks the call connected. Unless destroyed,
	 * a one-to-one call records the frame id, posts message 27 thirty seconds ahead
	 * (stopNoAVChecks cancels it) and reports mic/speaker state. The connection is made visible,
	 * kept audio-only while no activity is shown, and a notification is posted whose tap reopens
	 * the call.
	 */
	private void connectionSuccess() {
		Log.DEBUG(TAG, "The connection to the dropin was established");

		loader.finishLoading(true);

		isConnected = true;
		if (!destroyed) {
			if (isOneToOneDropin()) {
				lastFrameId = connection.getFrameId();
				UIHandler.sendEmptyMessageDelayed(27, 30000L);
				incomingDropinLogic.sendMicSpeakerMessage(isMicAvailable, isSpeakerAvailable);
			}
			connection.makeVisible();
			if (!isActivityStarted) {
				connection.enableAudioOnly();
			}
			CommonUtils.notifyWhenInBackGround(this, getDropinIntent(),
					getString(R.string.oncam_application), getString(R.string.noti_dropin_in_progress), getString(R.string.noti_dropin_in_progress));
		}
		// For one-to-one this asks for mic permission while in background, or informs the activity
		// if it is shown.
		if (isOneToOneDropin()) {
			doChatterAdjustment(true);
		}
	}

	/**
	 * Rebuilds the start extras for the notification tap; dropin_type is fixed at 2008 whatever
	 * the current callType.
	 */
	private Intent getDropinIntent() {
		Intent intent = new Intent(this, OncamMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("host_userId", hostUserId);
		intent.putExtra("host_userName", mHostUserName);
		intent.putExtra("private_call_id", mPrivateCallId);
		intent.putExtra("dropin_type", 2008);
		intent.putExtra("photourl", mHostAvatarUrl);
		intent.putExtra("userid", mUserId);
		intent.putExtra("firstname", mHostFirstName);
		intent.putExtra("lastname", mHostLastName);
		intent.putExtra("message", mXmppMessage);
		return intent;
	}

	/**
	 * -1 for a one-to-one call that has not switched to group, since hostUserId is only set on the
	 * group path.
	 */
	public int getNotiId() {
		return hostUserId;
	}

	//this broadcast receiver is only necessary when its not a one-to-one dropin
	private void registerGlobalBroadcastReceiver() {
		Log.TRACE(TAG, "");
		globalBroadcastReceiver = new DropinBroadcastReceiver();
		registerReceiver(globalBroadcastReceiver, new IntentFilter("livecall_end"));
	}

	public void updateRoomInfo(RoomInfo roomInfo) {
		Log.INFO(TAG, "");
		if (roomInfo == null) {
			Log.ERROR(TAG, "null RoomInfo");
			return;
		}
		Log.DEBUG(TAG, "updateRoomInfo: is public: " + roomInfo.isPublic + ", is one-to-one: " + roomInfo.isOneToOne);
		// On the first valid list, the host is off when the first user is neither flagged host nor
		// has hostUserId. Example: first user id 7, not host, hostUserId 9 gives off. A shown
		// activity is told; otherwise a group call stops with closedBecauseHostIsOff and a
		// one-to-one call carries on.
		if (waitingFirstUserList && roomInfo.userlist != null && roomInfo.userlist.size() > 0
				&& roomInfo.userlist.get(0) != null) {
			Log.DEBUG(TAG, "Its the first time that RoomInfo is received with valid userlist. Checking for host on/off");
			Log.DEBUG(TAG, "First user in list is " + roomInfo.userlist.get(0).getUserName() + " (userId = "
					+ roomInfo.userlist.get(0).getUserId() + ", getIsHost: " + roomInfo.userlist.get(0).getIsHost() + ")");
			waitingFirstUserList = false;
			if (!roomInfo.userlist.get(0).getIsHost() && roomInfo.userlist.get(0).getUserId() != hostUserId) {
				Log.WARNING(TAG, "Host is off");
				if (isActivityStarted) {
					Intent intent = new Intent("dropin_service_host_is_off");
					localBroadcaster.sendBroadcast(intent);
				} else if (!isOneToOneDropin()) {
					closedBecauseHostIsOff = true;
					stopSelf();
				}
			} else {
				Log.DEBUG(TAG, "Host is on");
			}
		} else if (waitingFirstUserList) {
			Log.DEBUG(TAG, "UserInfo received without userlist");
		}

		// A public/private mismatch is only logged. A private call whose one-to-one flag differs
		// from the room's switches to group if the room is no longer one-to-one.
		if (isDropinToFollowers() != roomInfo.isPublic) {
			Log.ERROR(TAG, "ERROR: Public/Private state changed to " +
					(roomInfo.isPublic ? "Public" : "Private"));
		} else if (!isDropinToFollowers() && isOneToOneDropin() != roomInfo.isOneToOne) {
			Log.DEBUG(TAG, "Private/PrivateGroup state changed to " +
					(roomInfo.isOneToOne ? "OneToOne" : "PrivateGroup"));
			if (!roomInfo.isOneToOne) {
				onPrivateToPrivateGroupChange();
			} else {
				Log.ERROR(TAG, "ERROR: private group dropin can't become one-to-one dropin.");
			}
		}

		// A null list returns here, after the checks above, leaving the previous userList in
		// place.
		if (roomInfo.userlist == null) {
			Log.ERROR(TAG, "null userlist");
			return;
		}
		Log.DEBUG(TAG, "current number of users: " + userList.size() + "; new number of users: " + roomInfo.userlist.size());
		userList.clear();
		userList.addAll(roomInfo.userlist);
		Intent intent = new Intent("dropin_service_userlist_updated");
		intent.putParcelableArrayListExtra("dropin_service_new_userlist", userList);
		localBroadcaster.sendBroadcast(intent);
		// A one-to-one call that sees more than two users, for example three, also switches to
		// group even if the room still says one-to-one.
		if (userList.size() > 2 && isOneToOneDropin()) {
			Log.DEBUG(TAG, "client detected that the private 1:1 dropin became private group dropin");
			onPrivateToPrivateGroupChange();
		}
	}

	public void onIncomingLmmd(int color_score, int t2d, int n, int px, int tc, int tg,
			boolean handleVerticalOrientations) {
		Log.DEBUG(TAG, "onIncomingLmmd(" + color_score + ", " + t2d + ", " + n
				+ ", " + px + ", " + tc + ", " + tg + ", " + handleVerticalOrientations + ")");
		if (color_score > 0 && t2d > 0 && n >= 0 && px >= 0 && tc > 0 && tg > 0 && !isOneToOneDropin()) {
		}
	}

	public void onIncomingLmmdNv(ArrayList<LMMD> lmmdNvList, boolean isPubliSession) {
		// The user is a chatter exactly when some entry's uid equals the current user id; a null
		// or empty list means not a chatter.
		boolean chatterState = false;
		if (lmmdNvList != null && !lmmdNvList.isEmpty()) {
			for (LMMD data : lmmdNvList) {
				if (data.uid == CommonUtils.getCurrentUserIdInt()) {
					chatterState = true;
					break;
				}
			}
		}
		doChatterAdjustment(chatterState);
	}

	/**
	 * In background only a change matters: gaining chatter opens the unmute permission dialog,
	 * losing it closes the dialog and mutes the mic. With the activity shown, every call stores
	 * the state and sends dropin_service_chatter through Context.sendBroadcast, not the local
	 * broadcaster.
	 */
	private void doChatterAdjustment(boolean chatterState) {
		if (!isActivityStarted) {
			if (chatter != chatterState) {
				setChatter(chatterState);
				if (isChatter()) {
					askPermission();
				} else {
					kickPermission();
				}
			}
		} else {
			setChatter(chatterState);

			Intent intent = new Intent("dropin_service_chatter");
			intent.putExtra("isChatter", chatterState);
			sendBroadcast(intent);
		}
	}

	private void askPermission() {
		Intent intent = new Intent(this, DialogDropInBgChatterPermission.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("msg", getString(R.string.dropin_bg_chatter_unmute));
		startActivity(intent);
	}

	private void kickPermission() {
		UiUtils.dismissDropInChatterPermissionDialog(this);
		CommonUtils.setMicMuteState(this, true);
	}

	/**
	 * Changes the call to type 2011 and cancels the message-27 checks. It copies call and host ids
	 * from the one-to-one handler, then releases it with destroy(false), unlike destroy(true) in
	 * onDestroy. It then registers for livecall_end and stores the type in intentExtras, so a
	 * later activity start carries it.
	 */
	private void onPrivateToPrivateGroupChange() {
		Log.TRACE(TAG, "");
		if (destroyed) {
			return;
		}
		callType = 2011;
		stopNoAVChecks();
		if (incomingDropinLogic != null) {
			mPrivateCallId = incomingDropinLogic.privateCallId;
			hostUserId = incomingDropinLogic.hostUserId;
			incomingDropinLogic.destroy(false);
			incomingDropinLogic = null;
		}
		registerGlobalBroadcastReceiver();
		intentExtras.putInt("dropin_type", callType);

		Intent intent = new Intent("dropin_service_switched_to_group");
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Once onStartCommand has run, callType is one of 2008 to 2011; only 2011 is assigned later.
	 */
	public boolean isOneToOneDropin() {
		return callType == 2008;
	}

	private boolean isDropinToFollowers() {
		return callType == 2009;
	}

	private boolean isDropinToFavorites() {
		return callType == 2010;
	}

	private boolean isDropinToSelected() {
		return callType == 2011;
	}

	/**
	 * Forwards the new capture frame rate to local listeners unchanged.
	 */
	public void adaptCaptureFPS(float newFPS) {
		Log.TRACE(TAG, "adaptCaptureFPS(" + newFPS + ")");
		Intent intent = new Intent("dropin_service_fps_adapted");
		intent.putExtra("dropin_service_new_fps", newFPS);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Cancels a pending code-23 (host left) message.
	 */
	private void stopHostLeftCounter() {
		Log.INFO(TAG, "");
		if (UIHandler != null) {
			UIHandler.removeMessages(23);
		}
	}

	/**
	 * Cancels pending code-18 (connection dropped) messages.
	 */
	public void removeConnProblemMsgs() {
		Log.TRACE(TAG, "removeConnProblemMsgs");
		if (UIHandler != null) {
			UIHandler.removeMessages(18);
		}
	}


	private void stopNoAVChecks() {
		Log.INFO(TAG, "");
		if (UIHandler != null) {
			UIHandler.removeMessages(27);
		}
	}

	/**
	 * Created without a Looper argument, so it is bound to the main thread that constructs the
	 * service. Each code updates state and then forwards a local broadcast or stops the service.
	 */
	public Handler UIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent;
			switch (msg.what) {
			case 16:
				Log.TRACE(TAG, "MSG_CONNECTION_SUCCESS");
				isDisconnection = false;
				connectionSuccess();
				// Drop messages still queued from before the success are discarded.
				removeConnProblemMsgs();
				break;
			case 20:
				Log.TRACE(TAG, "MSG_CONNECTION_FAILED");
				closedBecauseConnectionFailed = true;
				// The ongoing notification is removed before stopping; onDestroy cancels it again.
				CommonUtils.cancelOngoingBGNotification(OncamBackgroundDropinService.this);
				stopSelf();
				break;
			case 18:
				Log.TRACE(TAG, "MSG_CONNECTION_DROPPED");
				// A drop before the first successful connection is ignored.
				if (isConnected) {
					isDisconnection = true;
					intent = new Intent("dropin_service_conn_dropped");
					localBroadcaster.sendBroadcast(intent);
				}
				break;
			case 21:
				Log.INFO(TAG, "MSG_CONNECTION_RESTORED");
				isDisconnection = false;
				removeConnProblemMsgs();
				intent = new Intent("dropin_service_conn_restored");
				localBroadcaster.sendBroadcast(intent);
				break;
			case 14:
				Log.INFO(TAG, "MSG_PUBLISHING_STARTED");
				isPublishing = true;
				intent = new Intent("dropin_service_publishing_started");
				localBroadcaster.sendBroadcast(intent);
				break;
			case 15:
				Log.INFO(TAG, "MSG_PUBLISHING_STOPPED");
				isPublishing = false;
				intent = new Intent("dropin_service_publishing_stopped");
				localBroadcaster.sendBroadcast(intent);
				break;
			case 23:
				Log.TRACE(TAG, "MSG_HOST_LEFT");
				// Host left: a one-to-one call always ends. A group call ends only in background;
				// otherwise the activity is told and decides.
				if (isOneToOneDropin()) {
					closedBecauseOtherUserDisconnected = true;
					stopSelf();
					break;
				}
				if (isActivityStarted) {
					intent = new Intent("dropin_service_host_disconnected");
					localBroadcaster.sendBroadcast(intent);
				} else {
					closedBecauseHostLeft = true;
					stopSelf();
				}
				break;
			case 22:
				Log.INFO(TAG, "MSG_HOST_ENTERED");
				// Host-entered is forwarded only for group calls.
				if (!isOneToOneDropin()) {
					intent = new Intent("dropin_service_host_entered");
					localBroadcaster.sendBroadcast(intent);
				}
				break;
			}
		}
	};

	/**
	 * While in background, applies ringer changes: silent or vibrate passes false as the speaker
	 * mute argument, and normal, also the default when the extra is missing, passes true. The mic
	 * stays muted; once the activity is shown nothing is changed.
	 */
	private class SilentModeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.DEBUG(TAG, "onReceive action: " + action);
			boolean micMuted = true;
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int mode = bundle.getInt(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
				Log.DEBUG(TAG, "receiver EXTRA_RINGER_MODE: " + mode);
				if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
					Log.DEBUG(TAG, "device changed to silence or vibrate mode");
					micMuted = true;
				} else {
					Log.DEBUG(TAG, "device didnt change to silence nor vibrate mode");
					micMuted = false;
				}

				// The sticky first delivery is skipped because onStartCommand already set the mute
				// state.
				if (isInitialStickyBroadcast()) {
					Log.DEBUG(TAG, "ignoring initial state because we already handled it, " +
							"so here we are only interested in state changes");
					return;
				}

				if (!isActivityStarted) {
					CommonUtils.setMicMuteState(OncamBackgroundDropinService.this, true);
					CommonUtils.setSpeakerMuteState(OncamBackgroundDropinService.this, !micMuted);
				}
			} else {
				Log.ERROR(TAG, "null extras");
			}
		}
	}

	/**
	 * Stops a group call with closedBecauseHostLeft when a livecall_end matching this call id
	 * arrives.
	 */
	private class DropinBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.DEBUG(TAG, "onReceive action: " + action);
			if (action.equals("livecall_end")
					&& OncamDropinTransparentActivity.isMatchingLiveCallEnd(mPrivateCallId, intent)) {
				closedBecauseHostLeft = true;
				stopSelf();
			}
		}
	}

	/**
	 * Starts the video activity once, when the app is maximized and the chatter permission dialog
	 * is not open. Mic and speaker are muted and audio-only mode ends if connected. The activity
	 * receives connected state, publishing state (always true for one-to-one), the user list,
	 * chatter state and the extras including any updated dropin_type.
	 */
	private class MaximizedBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.TRACE(TAG, "onReceive");
			String action = intent.getAction();
			if (action.equals("maximized_dropin_with_service")) {
				Log.DEBUG(TAG, "User maximized the app");
				if (!CommonUtils.isActivityOpened(context, DialogDropInBgChatterPermission.class.getSimpleName())
						&& !isActivityStarted) {
					Log.DEBUG(TAG, "starting the dropin Activity to show the video to the user");
					CommonUtils.setMicMuteState(OncamBackgroundDropinService.this, true);
					CommonUtils.setSpeakerMuteState(OncamBackgroundDropinService.this, true);
					if (isConnected) {
						connection.disableAudioOnly();
					}
					isActivityStarted = true;
					Intent videoIntent = new Intent(OncamBackgroundDropinService.this,
							OncamDropinTransparentActivity.class);
					videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					videoIntent.putExtra("from_dropin_service", isConnected);
					videoIntent.putExtra("dropin_service_is_publishing",
							isOneToOneDropin() || isPublishing);
					videoIntent.putParcelableArrayListExtra("dropin_service_new_userlist", userList);
					videoIntent.putExtra("wasChatterInBg", chatter);
					videoIntent.putExtras(intentExtras);
					startActivity(videoIntent);
				}
			}
		}
	}

	/**
	 * Passed to CommonUtils.isSpeakerAvailable and to abandonAudioFocus; focus changes are only
	 * logged.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener =
			new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				Log.DEBUG(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				Log.DEBUG(TAG, "AUDIOFOCUS_GAIN");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				Log.DEBUG(TAG, "AUDIOFOCUS_LOSS");
			}
		}
	};
}
