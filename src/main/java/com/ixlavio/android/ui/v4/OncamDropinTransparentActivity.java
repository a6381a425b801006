/*
 * Runs a live video drop-in call, as host or guest, in a one-to-one form or in one of three group
 * forms chosen by an integer type from the launching intent. onCreate decides the mode and builds
 * the views. When a background drop-in service launched it, it registers for that service's local
 * broadcasts; otherwise a one-to-one call drives its own host or guest panel. It then calls
 * startConnection. Connection progress arrives as what-codes on messageHandler, which runs the
 * timeouts, the audio/video checks and call ending. XMPP command IQs announce start, invite, join,
 * accept and end on a shared "_xmpp" network thread. releaseResources is the common teardown and
 * sets finished at its end, so later calls skip its body.
 */
package com.ixlavio.android.ui.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.model.RoomInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.OncamBackgroundDropinService;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.controls.AddVideoPopupManager;
import com.ixlavio.android.ui.controls.DropinCallController2;
import com.ixlavio.android.ui.controls.FavoritesAdapter;
import com.ixlavio.android.ui.controls.IncomingDropinHandler;
import com.ixlavio.android.ui.controls.LiveChatLoader;
import com.ixlavio.android.ui.controls.UserListAdapter;
import com.ixlavio.android.ui.dialog.OptionListDialog;
import com.ixlavio.android.ui.v4.components.ComponentLogTags;
import com.ixlavio.android.ui.v4.view.MediaPlaybackView;
import com.ixlavio.android.ui.v4.view.OncamCameraSpaceView;
import com.ixlavio.android.ui.v4.view.SharePreviewPlayerView;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.video.BaseVideoCapture;
import com.ixlavio.android.video.GLES2VideoCaptureAndPlayback;
import com.ixlavio.android.video.VideoRenderFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;
import org.webrtc.voiceengine.WebRtcAudioRecord;

import tyrantgit.widget.HeartLayout;

/**
 * Registers itself as a native-layer listener under NATIVE_LISTENER_TYPE so that
 * onNativeEventReceived sees remote audio and video frame events.
 */
public class OncamDropinTransparentActivity extends SherlockFragmentActivity implements OncamApplication.NativeEventListener
{
	/**
	 * Slot key for registering and unregistering this activity with the application's native event
	 * listeners; onCreate and onDestroy must use the same value.
	 */
	private static final int NATIVE_LISTENER_TYPE = 0;
	/**
	 * Native event target meaning a remote video frame; it sets remoteVideoReceived and posts
	 * what-code 3.
	 */
	private static final int NATIVE_EVENT_VIDEO_FRAME = 200;
	/**
	 * Native event target meaning a remote audio frame; it only sets remoteAudioReceived, which
	 * the what-code 26 check reads.
	 */
	private static final int NATIVE_EVENT_AUDIO_FRAME = 201;
	private static final String TAG = OncamDropinTransparentActivity.class.getSimpleName();
	/**
	 * The call type. isOneToOne, isFollowersDropin, isFavoritesDropin and isSelectedUsersDropin
	 * test it against 2008, 2009, 2010 and 2011. convertToPrivateGroup rewrites it to 2011, so
	 * every type test changes its answer after a conversion. It is volatile so that any thread
	 * reads the value after the rewrite.
	 */
	private volatile int dropinType;

	/**
	 * Created in initVideoSurfaces and null before that, which is why the pause, close and YUV
	 * paths check it for null.
	 */
	private BaseVideoCapture videoCapture;
	private Thread workerThread;
	
	/**1:1*/
	private DropinCallController2 oneToOneHostPanel;
	/**
	 * Exists only for a one-to-one guest that was not launched by the background service.
	 * convertToPrivateGroup destroys it and sets it to null.
	 */
	private IncomingDropinHandler guestOneToOnePanel;
	/**
	 * Receives the other user's profile picture as YUV data in one-to-one calls; see YuvCallback.
	 */
	private CommonUtils.YuvFrameListener yuvListener;

	private HeartLayout heartLayout;

	public boolean hostMode;

	/**
	 * Named network thread for outgoing XMPP packets. The static senders get the instance with the
	 * same "_xmpp" name, so all packets are queued on one thread.
	 */
	private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");
	/**
	 * Set by onStartFollowersDropin and onStartFavoritesDropin. tryStartCall needs both this flag
	 * and connected, so whichever of the two comes second is the one that sends the start packet.
	 */
	private boolean startCallReady = false;

	public UserListAdapter userListAdapter = null;
	private FavoritesAdapter inviteView = null;
	/**
	 * Set when a call became a private group. sendEndCallXmpp then lists the host id as members
	 * instead of the ids from the intent.
	 */
	private boolean groupConverted = false;

	private Button flagButton;
	/**
	 * Set by onUpdateRoomResult when a one-to-one room grew into a group. The next sendInviteXmpp
	 * reads it to choose the invite type and then clears it.
	 */
	private boolean roomBecameGroup = false;
	/**
	 * FIFO queue paired with clientConnection.updateRoom calls. onUpdateRoomResult pops the first
	 * entry for each result, so results must arrive in request order.
	 */
	private List<Runnable> pendingRunnables = new ArrayList<Runnable>();
	/**
	 * Users the host invited who are not yet in the user list. updateUserList tries to
	 * auto-promote each one and drops it from this list once that succeeds.
	 */
	private List<Integer> invitedUserIds = new ArrayList<Integer>();

	/**layout*/
	private AbsoluteLayout rootLayout = null;
	private RelativeLayout topBar = null;
	private TextView watchingText = null;
	private TextView titleText = null;
	private EditText searchEdit = null;
	private TextView declineText;
	private ImageView declineButton;
	private FrameLayout videoContainer = null;
	private RelativeLayout videosLayout = null;

	/**Popups*/	
	private LiveChatLoader connectDialog = null;
	private AlertDialog hostOffDialog;
	private AlertDialog connectionProblemDialog;

	/**App Info*/
	private int hostUserId;
	private RoomInfo roomInfo;
	private boolean pendingAction;
	/**
	 * Guards scheduleBubbleAction: while the flag is true, further bubble drops are ignored, so at
	 * most one bubble message is queued.
	 */
	public synchronized boolean isPendingAction() {return pendingAction;}
	public synchronized void setPendingAction(boolean pendingAction){this.pendingAction = pendingAction;}
	
	/**
	 * The media connection to the drop-in room. It is destroyed or set inactive in
	 * releaseResources, and its frame id feeds the what-code 27 stall check.
	 */
	public ClientConnection clientConnection = new ClientConnection();
	public String callId;

	/**Dropin status*/
	private volatile boolean selfEnded = false;
	/**
	 * Set true once onConnectionEstablished runs. The invite button, onInviteUsers and
	 * tryStartCall all require it.
	 */
	public boolean connected = false;
	private boolean reconnecting = false;
	/**
	 * True between the first connection drop and either a restore or the end of the timeout.
	 * releaseResources also reads it to choose the argument for clientConnection.destroy.
	 */
	public boolean disconnecting = false;
	private boolean startCallSent = false;
	private boolean forcedAudioOnly = false;
	private boolean publishing = false;
	private int frameCountSnapshot = 0;
	/**
	 * Frame id snapshot taken by the what-code 26 check. What-code 27 compares the current frame
	 * id against it every 30 seconds to detect a stalled stream.
	 */
	private int lastFrameId = 0;
	private boolean remoteVideoReceived = false;
	private boolean remoteAudioReceived = false;
	/**
	 * Set when a one-to-one host's first request to start the a/v counter was deferred; the next
	 * request then schedules it.
	 */
	private boolean avCounterPending = false;
	private boolean paused = false;
	/**
	 * True when onCreate found another call already running, and also after releaseResources has
	 * run once. Either way, later releaseResources calls skip all of their work.
	 */
	private boolean finished = false;
	/**
	 * Lets updateRoomInfo run its host-on/off check only on the first room info that carries a
	 * usable user list.
	 */
	private boolean firstRoomInfo = true;

	/**REPORT & BLOCK */
	private com.ixlavio.android.ui.dialog.OptionListDialog reportDialog = null;

	private Intent liveChatIntent = null;
	/**
	 * Set when an incoming one-to-one request replaces this call. onDestroy then starts
	 * liveChatIntent instead of doing its normal cleanup.
	 */
	private boolean liveChatPending = false;
	/**
	 * Set when the other side ended or replaced the call. releaseResources then sends no end
	 * packets and skips the drop-in end broadcast.
	 */
	private boolean callEndedRemotely = false;
	/**Dropin service*/
	public boolean fromDropinService = false;
	private DropinCallBroadCastReciever dropinCallReceiver = new DropinCallBroadCastReciever();
	private DropinActionReceiver dropinActionReceiver = new DropinActionReceiver();
	/**
	 * Registered only for guests not launched by the service, as an app-wide receiver for
	 * "livecall_end". releaseResources unregisters it when it is not null.
	 */
	private DropinActionReceiver liveCallEndReceiver = null;

	/**Unlock fix*/
	private ComponentLogTags unlockMonitor = new ComponentLogTags();

	/**Bubbles*/
	private final int MSG_BUBBLE_ACTION = 999999;

	public HeartLayout getHeartLayout ()
	{
		return heartLayout;
	}
	
	public boolean isHostMode ()
	{
		return hostMode;
	}
	
	/**
	 * Handler on the looper of the thread that constructs the activity. It runs
	 * handleBubbleRelease for bubble drops that scheduleBubbleAction queued with a short delay.
	 */
	private Handler dragHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);

			Bundle data = null;	
			switch (msg.what)
			{
			case MSG_BUBBLE_ACTION:
				data = msg.getData();
				// The "HOST" key carries the isMine flag that scheduleBubbleAction put in, and
				// handleBubbleRelease receives it as its host argument.
				boolean host = data.getBoolean("HOST", false);
				String userId = data.getString("UID", "");
				handleBubbleRelease(host, userId);
				break;
			default:  
				break;  
			}
		}

	};

	/**
	 * Order matters in onCreate. The forbidden check comes first. Mode and call id come before any
	 * receiver, panel or connection uses them. initVideoSurfaces runs before startConnection,
	 * because the messages that connection produces reach handlers that use videoCapture. Several
	 * early returns end the call: a missing host id, or a missing or "-1" guest call id.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.TRACE(TAG, "onCreate");
		
		((OncamApplication) getApplication()).registerNativeLayerEventListener
		(NATIVE_LISTENER_TYPE, this);
		
		UiUtils.dismissDropInChatterPermissionDialog(this);

		// Another drop-in or live call already holds an app-wide flag. Setting finished first
		// turns the release inside closeUI into a no-op, so this instance does not clear the flags
		// or the connection of the call that is already running.
		finished = isDropinForbidden();
		if(finished)
		{
			Log.DEBUG(TAG, "finishing because dropin is forbidden");
			closeUI(false);
			return;
		}

		OncamCameraSpaceView.discardCurrentPreview();
		SharePreviewPlayerView.reset();
		MediaPlaybackView.dismissAll();

		// With no extra this gives -1, which later ends the call through the hostUserId < 0 branch
		// without an alert.
		hostUserId = getIntent().getIntExtra("host_userId", -1);

		// Host mode holds when the intent's host is the session user; for example, host_userId 42
		// with session user 42 makes this user the host. Only the host generates a fresh call id;
		// a guest reads its call id from the intent later.
		hostMode = (hostUserId == OncamApplication.getInstance().getSession().getUserId());
		Log.DEBUG(TAG, "isHostMode:" + hostMode);
		if(hostMode)
		{
			callId = CommonUtils.generateUniqueCallId(true);
			OncamApplication.getInstance().setIsInDropinHostActivity(true);
		}
		else
		{
			OncamApplication.getInstance().setIsInDropinGuestActivity(true);
		}

		/**Set layout*/
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.v4_oncam_dropin_transparent_layout);
		
		/**Mute media volume*/
		setVolumeControlStream (AudioManager.STREAM_VOICE_CALL);
		CommonUtils.setSpeakerMuteState(this, true);

		AddVideoPopupManager.getInstance().bind(findViewById(R.id.addVideoContainer));

		/**Heart layout**/
		heartLayout = (HeartLayout) findViewById(R.id.heartLayoutStreamPoint);
		
		rootLayout = (AbsoluteLayout) findViewById(R.id.rootlayout);
		Button inviteButton = (Button)findViewById(R.id.inviteleftbtn);
		topBar = (RelativeLayout) findViewById(R.id.topbar);
		TwoWayView userListView = (TwoWayView) findViewById(R.id.userlisttop);
		watchingText = (TextView) findViewById(R.id.watching);
		titleText = (TextView) findViewById(R.id.titletop);
		ImageView searchIcon = (ImageView) findViewById(R.id.searchtop);
		searchEdit = (EditText) findViewById(R.id.userlistsearch);
		declineText = (TextView) findViewById(R.id.decline_text);
		declineButton = (ImageView) findViewById(R.id.decline_button);

		flagButton = (Button) findViewById(R.id.flag_icon_btn);
		flagButton.setOnClickListener(new FlagClickListener());
		// Only guests see the flag button, which opens the report and block sheet for the host.
		if (hostMode == false)
		{
			flagButton.setVisibility(View.VISIBLE);
		}
		
		/**Toggle camera*/
		((Button)findViewById(R.id.togglecamerabtn)).setOnClickListener(new View.OnClickListener() 
		{ 
			@Override
			public void onClick(View v)
			{
				Log.DEBUG(TAG, "toggle camera button clicked");
				toggleCamera();
			}
		});

		/**unlock fix*/
		unlockMonitor.addListener(new ComponentLogTags.UnlockListener()
		{
			@Override
			public void onUnlock() {

				Log.TRACE(TAG, "" + ComponentLogTags.UNLOCK_TAG);
				// The preview is restarted only when the activity is resumed, the capture view
				// exists and the video layout is visible; otherwise the surface is expected to be
				// recreated when it is shown again.
				if( !paused &&
						videoCapture        != null &&
						videosLayout.getVisibility() == View.VISIBLE )
				{
					Log.DEBUG( TAG, ComponentLogTags.UNLOCK_TAG
							+ "Device was unlocked and there is a visible surface. "
							+ "Force calling surfaceCreated as an workaround for "
							+ "the known android OS internal bug");
					videoCapture.unfreezeCameraPreview();
				}
				else
				{
					Log.DEBUG(TAG, ComponentLogTags.UNLOCK_TAG
							+ "Ignore, no visible surface. surfaceCreated will "
							+ "be called automatically when visible");
				}
			}
		});// UNLOCK monitor

		unlockMonitor.register(this);

		// A missing extra defaults to 2008, so an intent without a type is treated as one-to-one.
		dropinType = getIntent().getIntExtra("dropin_type", 2008);
		Log.DEBUG(TAG, "callType: " + dropinType);

		CommonUtils.setMicMuteState(this, true);

		inviteView = new FavoritesAdapter(this);

		// Only a host of a one-to-one or selected-users call gets a working invite button. A click
		// shows a toast and does nothing until the call is connected and, for one-to-one, the host
		// panel reports a session.
		if(hostMode && (isOneToOne() || isSelectedUsersDropin()))
		{
			inviteButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if( !connected ||
							(isOneToOne() && !hasOneToOneSession()))
					{
						Toast.makeText(OncamDropinTransparentActivity.this,
								getString(R.string.please_wait_call_is_connecting),
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					
					Log.INFO(TAG, "button to show invite layout clicked");
					if(!inviteView.isInviteLayoutVisible())
					{
						loadInviteCandidates();
						inviteView.showInviteLayout();
					}
					else
					{
						Log.DEBUG(TAG, "already opened");
					}
				}
			});
		}
		else
		{
			inviteButton.setVisibility(View.INVISIBLE);
		}

		/**Dropin is started as an intent of the dropin android service*/
		fromDropinService = getIntent()
				.getBooleanExtra("from_dropin_service", false);

		// Set only for a one-to-one guest who is already in another call; such a guest is closed
		// right after setup instead of connecting.
		boolean busy = false;

		// The service path registers the same receiver for eleven local actions. releaseResources
		// removes all of them with one LocalBroadcastManager.unregisterReceiver call.
		if(fromDropinService)
		{
			Log.DEBUG(TAG, "dropin background service active");
			// The service tells whether it is already publishing video; what-code 13 uses this
			// flag to restart publishing after the camera surface is recreated.
			publishing = getIntent().getBooleanExtra(
					"dropin_service_is_publishing", false);

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_destroyed"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_conn_dropped"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_conn_restored"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_fps_adapted"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_host_is_off"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_host_disconnected"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_host_entered"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_userlist_updated"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_publishing_started"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_publishing_stopped"));

			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("dropin_service_switched_to_group"));
		}
		else//no dropin background service
		{
			Log.DEBUG(TAG, "no dropin background service active");

			//first audio playback frame arrived broadcast
			LocalBroadcastManager.getInstance(this).
			registerReceiver(dropinActionReceiver,
					new IntentFilter("first_audio_playback_frame_arrived"));

			/**
			 * In 1:1 dropins check if the host/guest is in another oncam call 
			 */
			if(isOneToOne())
			{
				// A one-to-one host panel starts the call itself. A guest first checks whether the
				// user is busy and then sends the accept IQ; if busy, the call is cancelled
				// further down.
				if(hostMode)
				{
					oneToOneHostPanel = new DropinCallController2(this, getIntent().getExtras());
					oneToOneHostPanel.registerReceivers();
					oneToOneHostPanel.startCall();
				}
				else
				{
					busy = CommonUtils.isUserInCall(this);

					guestOneToOnePanel = new IncomingDropinHandler(this, getIntent().getExtras());
					guestOneToOnePanel.registerEndReceiver();
					guestOneToOnePanel.sendAcceptIq();
				}
			}
		}
			
		// hostUserId was already used for hostMode above; a negative id now ends the call without
		// an alert.
		if(hostUserId < 0)
		{
			Log.ERROR(TAG, "Unable to get host_userId");
			endWithAlert(R.string.failed_title, false);
			return;
		}
		else 
		{
			// Guests not launched by the service listen app-wide for "livecall_end".
			// DropinActionReceiver acts on it only for group calls whose call id matches.
			if (!hostMode && !fromDropinService)
			{
				liveCallEndReceiver = new DropinActionReceiver();
				registerReceiver(liveCallEndReceiver, new IntentFilter("livecall_end"));
				
			}
			
			if(isOneToOne())
			{
				Log.DEBUG(TAG, "starting 1:1 dropin as " + (hostMode ? "host" : "guest"));	
			}
			else
			{
				topBar.setVisibility(View.VISIBLE);
				
				// For group types only the host marks the start as ready. Selected-users calls
				// also use onStartFavoritesDropin, and tryStartCall then sends the packet that
				// matches the type.
				if(isFollowersDropin())
				{
					Log.DEBUG(TAG, "starting followers dropin as " + 
						(hostMode ? "host" : "guest"));
					
					if(hostMode){
						onStartFollowersDropin();
					}
				}
				else if(isFavoritesDropin())
				{
					Log.DEBUG(TAG, "starting favorites dropin as " + 
						(hostMode ? "host" : "guest"));

					//send the startcall xmpp
					if(hostMode)
					{
						onStartFavoritesDropin();	
					}
				}
				else if(isSelectedUsersDropin())
				{
					Log.DEBUG(TAG, "starting selected users dropin as " + 
						(hostMode ? "host" : "guest"));

					//send the startcall xmpp
					if(hostMode)
					{
						onStartFavoritesDropin();	
					}
				}
			}

			try {
				// A guest credits one stream point to the watched host and shows a "+1" heart
				// after 2000 ms. An exception here is only logged, so it does not abort setup.
				if(!hostMode)
				{
					UserInfo userInfo = OncamApplication.getInstance().getSession().getUserInfo();

					int watchedUserId = hostUserId;
					CommonUtils.updateStreamPoints(1, watchedUserId, userInfo.getUserId(), ""+dropinType);

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							heartLayout.addStream("+1");
						}
					}, 2000);

				}
			} catch (Exception e) {
				Log.ERROR(TAG, "Exception thrown while set point.");
			}
			
			if(!hostMode)
			{
				// A guest joins an existing call, so its id must come from the intent; a missing
				// id or "-1" ends the call without an alert.
				callId = getIntent().getStringExtra("private_call_id");
				if(callId == null || callId.equals("-1"))
				{
					Log.ERROR(TAG, "invalid callId");
					endWithAlert(R.string.failed_title, false);
					return;
				}
				Log.DEBUG(TAG, "callId is " + callId);
				
				// Group guests not launched by the service send the accept to the host here;
				// one-to-one guests already sent theirs through the guest panel.
				if(!fromDropinService && !isOneToOne())
				{
					sendAcceptCallXmpp(callId,hostUserId);	
				}	
			}

			userListAdapter = new UserListAdapter(this, hostUserId, hostMode, userListView);
			userListView.setAdapter(userListAdapter);
			
			// The service passes its current user list in the intent, so the list shows members
			// before the first update broadcast arrives.
			if(fromDropinService)
			{
				updateUserList(getUserListFromIntent(getIntent()));//initial userlist
			}
			updateWatchingCount();
			updateTitle();

			searchIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.INFO(TAG, "search top icon clicked");
					searchEdit.setFocusable(true);
					searchEdit.setFocusableInTouchMode(true);
					searchEdit.requestFocus();
					searchEdit.setText("");
					InputMethodManager imm = (InputMethodManager) 
							(getSystemService(Context.INPUT_METHOD_SERVICE));
					imm.showSoftInput(searchEdit, 0); 
				}
			});

			// Filtering runs only when the keyboard's search action is pressed, not on each
			// keystroke, and the keyboard is hidden first.
			searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) 
					{
						InputMethodManager imm = (InputMethodManager) 
								(getSystemService(Context.INPUT_METHOD_SERVICE));
						imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

						userListAdapter.applyFilter(searchEdit.getText().toString());

						handled = true;
					}
					return handled;
				}
			});

			//initializations for video
			initVideoSurfaces();

			/**We have our own yuv listener object*/
			if(yuvListener == null)
			{
				yuvListener = new YuvCallback();
			}

			UiUtils.logLn("PG: YUV: OncamDropinTransparentActivity: yuv request");

			// Only one-to-one calls request the other user's profile picture as YUV data;
			// YuvCallback passes it to videoCapture.setRemoteImage.
			if(hostMode)
			{
				if(isOneToOne())
					CommonUtils.reqForYuvOfProfilePic(this, yuvListener, getOtherUserId());
			}
			else
			{
				if(isOneToOne())
				{
					// Parses hostUserId back from its string form, so this is the same value as
					// hostUserId.
					int uid = Integer.parseInt(getHostUserIdString());
					CommonUtils.reqForYuvOfProfilePic(this, yuvListener, uid);
				}
			}

			// A busy guest tells the caller that mic and speaker are off and closes without
			// marking the call as self-ended.
			if(busy)
			{
				Log.DEBUG(TAG, "canceling");
				guestOneToOnePanel.sendMicSpeakerMessage(false, false);
				closeUI(false);
			}
			else
			{
				Log.DEBUG(TAG, "connecting");
				startConnection();
			}
		}
		
		/**  Report inappropraite  */
		reportDialog = new OptionListDialog(this,
				getResources().getStringArray(R.array.report_inappropriate));
		/** Set Dialog Title */
		reportDialog.setTitle( getResources().getString(R.string.report_inappropriate_title) );
		reportDialog.setListener( new OptionListDialog.ItemSelectListener() {

			@Override
			public void onItemSelected(int res) {

				AlertDialog.Builder dialogBuilder =
						new AlertDialog.Builder(OncamDropinTransparentActivity.this);//1. Instantiate an AlertDialog.Builder with its
				dialogBuilder.setMessage
				(R.string.report_inappropriate_confirmation);//2. Chain together various setter methods to set the dialog characteristics
				dialogBuilder.setPositiveButton(R.string.ok, null);

				reportInappropriate (res + 1);

				dialogBuilder.show(); //3.Show dialog
			}
		});

		// Announces app-wide that a drop-in is running; releaseResources sends
		// "livecall_dropin_end" unless the call was ended remotely.
		sendBroadcast(new Intent("livecall_dropin"));

		// Chatter state changes come from the service only in service mode; onDestroy unregisters
		// this receiver under the same condition.
		if(fromDropinService)
		{
			this.registerReceiver(chatterReceiver,
					new IntentFilter("dropin_service_chatter"));
		}
	}

	/**
	 * 
	 * @param type
	 */
	private void reportInappropriate (int type)
	{
		Log.INFO (TAG, "");

		try {
			OncamApplication.getInstance().getService().reportInappropriate
			(OncamApplication.getInstance().getSession(), type,
					new IOncamHTTPResponse.Stub()
			{
				@Override
				public void onResult(boolean arg0, HTTPObject arg1, Bundle arg2)
						throws RemoteException
				{
					Log.INFO(TAG, "SendInappropriate : onResult");
				}

				@Override
				public void onBulkResult(boolean arg0, HTTPObject[] arg1, Bundle arg2)
						throws RemoteException {}
				@Override
				public void onError(ParcelableException arg0) throws RemoteException
				{
					Log.ERROR(TAG, "SendInappropriate : onError");
					OncamApplication.exceptionTrap(arg0.getException());
				}
			});
		}
		catch (RemoteException e) 
		{
			Log.ERROR( TAG,"SendInappropriate : RemoteException");
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			Log.ERROR( TAG,"SendInappropriate : Exception");
			e.printStackTrace();
		}
	}

	/**
	 * Needs a positive id and an authenticated XMPP connection; otherwise a no-connection toast is
	 * shown. It first revokes the p_dropin permission by XMPP, then calls the block service. On
	 * success it ends the call through the main network thread; on error the exception is trapped
	 * and the call stays open.
	 */
	private void blockUser (final int hostUserId)
	{
		if(hostUserId <= 0 || !OncamXmppConnection.getInstance().isConnectedAndAuthenticated())
		{
			Toast.makeText
			(OncamDropinTransparentActivity.this, 
					getString(com.ixlavio.android.R.string.no_internet_connection), 
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			sendPermissionCommand("" + hostUserId, "p_dropin", false);

			IOncamHTTPResponse.Stub listner = new IOncamHTTPResponse.Stub()
			{
				@Override
				public void onResult(boolean arg0, HTTPObject arg1, Bundle arg2)
						throws RemoteException
				{
					AsyncNetworkThread.getInstance
					(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable()
				{
						@Override
						public void run() 
						{
							finishCall(false);
						}

				});
				}

				@Override
				public void onBulkResult(boolean arg0, HTTPObject[] arg1, Bundle arg2)
						throws RemoteException 
				{

				}
				@Override
				public void onError(ParcelableException arg0) throws RemoteException
				{
					OncamApplication.exceptionTrap(arg0.getException());

					AsyncNetworkThread.getInstance
					(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable()
				{
						@Override
						public void run() {}
				});
				}
				
			};

			try
			{
				OncamApplication.getInstance().getService().v4_blockUser
				(true, OncamApplication.getInstance().getSession(), hostUserId, listner);
			}
			catch (Exception e) 
			{

				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @param targetId
	 * @param permission
	 * @param isAllow
	 */
	public void sendPermissionCommand(final String targetId, final String permission, final boolean isAllow)
	{
		Log.INFO(TAG, "");

		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				StringBuilder message = new StringBuilder();
				message.append("<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>")
				.append("<x xmlns='jabber:x:data' type='submit'>")
				.append("<field var='perm'><value>")
				.append(permission)
				.append("</value></field>")
				.append("<field var='value'><value>").append((isAllow)? "1" : "0").append("</value></field>")
				.append("</x>")
				.append("</command>");
				return message.toString();
			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(targetId+"@perm.chatweb.example");
		iq.setType(IQ.Type.SET);

		Log.INFO (TAG, "IQ xml : " + iq.toXML());
		xmppThread.post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception 
			{
				if(OncamXmppConnection.getInstance().getConnection()!=null)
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

	/**
	 * Allocates memory and resources to display video surfaces and the camera preview dialog
	 */
	private void initVideoSurfaces()
	{
		Log.DEBUG(TAG, "Initializing video surfaces layout");
		videoContainer = new FrameLayout(this);

		videosLayout = (RelativeLayout) findViewById(R.id.videos);

		videoCapture = VideoRenderFactory.createVideoCaptureAndPlayback
		(this, UiUtils.getCameraFacing());

		// One-to-one users and hosts start as chatters. A group guest starts as a viewer until an
		// LMMD list or a chatter broadcast changes that through updateChatterState.
		if(isOneToOne() || hostMode)
		{
			videoCapture.setChatter(true);
		}

		/**Add the videoCaptureView*/
		videoContainer.addView(videoCapture);

		videosLayout.addView(videoContainer);
		videosLayout.setVisibility(View.VISIBLE);

		/**Add the picture in the camera preview dialog*/
		videoContainer.addView(videoCapture.initCameraPlaybackView());
	}

	/**
	 * Fills the invite list with followings and followers that allow dropins
	 * and are not yet in the room
	 */
	private void loadInviteCandidates()
	{
		Log.TRACE(TAG, "");
		inviteView.clearFavorites();

		try 
		{
			Set<UserInfo> peopleInfos = new HashSet<UserInfo>();
			UserContactDao userContactDao = CacheHelper.getInstance
					(OncamDropinTransparentActivity.this).getUserContactDao();

			List<UserContact> contacts = userContactDao.queryBuilder().where(
					UserContactDao.Properties.Section.eq("0"),
					UserContactDao.Properties.ContactOwner.eq
					(String.valueOf(OncamApplication.getInstance().getSession().getUserId()))
					).list();

			if(contacts != null)
			{
				for (UserContact userContact : contacts) {
					if( userContact.getModeratorId() != null
							|| userContact.getDropin() == null
							|| !(
									userContact.getDropin().equals("2") ||
									userContact.getDropin().equals("3")
									)
							)
					{
						continue;
					}
					peopleInfos.add(new UserInfo(userContact));
				}
			}else
			{
				Log.DEBUG(TAG, "null peopleInfos");
			}
			contacts = userContactDao.queryBuilder().where(
					UserContactDao.Properties.Section.eq("1"),
					UserContactDao.Properties.ContactOwner.eq
					(String.valueOf(OncamApplication.getInstance().getSession().getUserId()))
					).list();
			if(contacts != null)
			{
				for (UserContact userContact : contacts) {
					if( userContact.getDropin() == null
							|| !(
									userContact.getDropin().equals("2") ||
									userContact.getDropin().equals("3")
									)
							)  
					{
						continue;
					}
					peopleInfos.add(new UserInfo(userContact));
				}
			}else
			{
				Log.DEBUG(TAG, "null peopleInfos");
			}

			if(roomInfo != null)
			{
				for (UserInfo userInfo  : roomInfo.userlist) 
				{
					peopleInfos.remove(userInfo);
				}
			}

			ArrayList<UserInfo> filteredFollowings = new ArrayList<UserInfo>();
			if(peopleInfos != null && !peopleInfos.isEmpty())
			{
				filteredFollowings.addAll(peopleInfos);
			}
			inviteView.setFavorites(filteredFollowings);
		}
		catch (Exception e) 
		{
			Log.ERROR(TAG, "Error loading invite users list");
			e.printStackTrace();
		}
	}

	/**
	 * True when the app already marks a drop-in host activity, a drop-in guest activity or a live
	 * call. releaseResources clears the first two flags.
	 */
	private boolean isDropinForbidden()
	{
		boolean result = false;

		OncamApplication app = OncamApplication.getInstance();

		result = 	app.isInDropinGuestActivity() 	||
				app.isInDropinHostActivity() 	||
				app.isInOncamLiveCall();

		return result;
	}

	/**
	 * 
	 * @return userId is String
	 */
	public String getSelfUserId()
	{
		return OncamApplication.getInstance().getSession().getUserInfo().getUserId().toString();
	}

	/**
	 * 
	 * @return userId is String
	 */
	public String getHostUserIdString()
	{
		return hostUserId + "";
	}

	public String getHostUserName()
	{
		return getIntent().getStringExtra("host_userName");
	}

	/**
	 * Prefers the host panel's full name, then the caller name from the intent extras, and finally
	 * the other user's real name from the user list; it returns "" when the user is not in the
	 * list.
	 */
	public String getDisplayName()
	{
		String ret = "";
		if(oneToOneHostPanel != null)
		{
			ret = oneToOneHostPanel.getFullName();
		}
		else if(guestOneToOnePanel != null)
		{
			ret = IncomingDropinHandler.getCallerDisplayName(getIntent().getExtras());
		}

		if(CommonUtils.isEmptyString(ret))
		{
			UserInfo userInfo = userListAdapter.getUserById(getOtherUserId());

			ret = (userInfo == null)? "" : userInfo.getRealname();
		}

		return ret;
	}

	public String getOtherUserIdString()
	{
		return Integer.toString(getOtherUserId());
	}

	/**
	 * A one-to-one host uses the panel's first image and falls back to the second when the first
	 * is null or empty. Everyone else looks the picture up in the user list by the other user's
	 * id.
	 */
	public String getOtherUserPictureUrl()
	{
		String id = Integer.toString(getOtherUserId());
		String ret = "";

		if(oneToOneHostPanel != null)
		{
			ret = oneToOneHostPanel.getUserImage1();
			if(ret == null || ret.length() <= 0)
			{
				ret = oneToOneHostPanel.getUserImage2();
			}
		}
		else
		{
			ret = getPictureUrlForUser(id);
		}

		return ret;
	}

	/**
	 * Uses the part before "@", so "17@host" and "17" both look up user 17. A non-numeric id
	 * throws inside the try, is printed, and gives "".
	 */
	public String getPictureUrlForUser(String xmppid)
	{
		String ret = "";
		try
		{
			String splitted[] = xmppid.split("@");
			int userId = Integer.parseInt(splitted[0]);

			UserInfo userInfo = userListAdapter.getUserById(userId);

			ret = (userInfo == null)? "" : userInfo.getProfilePictureUrl();
		}
		catch(Exception ex)
		{
			CommonUtils.printStackTrace(ex);
		}

		return ret;
	}

	/**
	 * The host may drag any bubble; a guest may drag only their own. The decline target is shown
	 * only for an allowed drag.
	 */
	public void onStartDraggingBubble(boolean isMine,String userId) 
	{
		android.util.Log.i(TAG, "onStartDraggingBubble");
		boolean dragAllowed = false;
		if(hostMode)
		{
			dragAllowed = true;
		}
		else
		{
			String myUserId = getSelfUserId();

			if(isMine || myUserId.equals(userId))
			{
				dragAllowed = true;	
			}
		}

		if(dragAllowed)
		{
			declineButton.setVisibility(View.VISIBLE);
		}
	}

	public void onEndDraggingBubble() 
	{
		android.util.Log.i(TAG, "onEndDraggingBubble");
		declineButton.setVisibility(View.GONE);
	}

	/**
	 * Builds a square of half-width diameter around the bubble centre. For example, x 100, y 200
	 * and diameter 30 give the rect 70,170 to 130,230. It is tested against the decline button's
	 * hit rect, and the button shows the cancel icon while they overlap. It returns true only for
	 * an allowed drag that overlaps.
	 */
	public boolean onBubbleHover(float x, float y, float diameter,boolean isMine, String userId)
	{
		boolean onDropinTarget = false;
		Rect hitRectDispose = new Rect();
		declineButton.getHitRect(hitRectDispose);

		Rect hitRectImage = new Rect();
		int left = Math.round(x - diameter);
		int top = Math.round(y - diameter);
		int right = Math.round(x + diameter);
		int bottom = Math.round(y + diameter);
		hitRectImage.set(left, top, right, bottom);

		boolean dragAllowed = false;
		if(hostMode)
		{
			dragAllowed = true;
		}
		else
		{
			String myUserId = getSelfUserId();

			if(isMine || myUserId.equals(userId))
			{
				dragAllowed = true;	
			}
		}

		if(!dragAllowed)
		{
			return onDropinTarget;
		}

		if(Rect.intersects(hitRectDispose, hitRectImage))
		{
			declineButton.setBackgroundResource(R.drawable.ic_cancel_drop_in);
			onDropinTarget = true;

		}
		else
		{
			declineButton.setBackgroundResource(R.drawable.call_decline);
		}

		return onDropinTarget;
	}


	public void endCallFromDrag() 
	{
		finishCall(true);
	}

	/**
	 * In one-to-one calls, any drop ends the whole call: through finishCall in service mode,
	 * otherwise through the host or guest panel. In groups, dropping your own bubble ends the
	 * call. A host dropping another user removes that chatter. A guest dropping a bubble flagged
	 * as host ends the call. A non-numeric userId throws inside the try and is only printed.
	 */
	private void handleBubbleRelease(final boolean host, final String userId)
	{
		if(isOneToOne())
		{
			Log.DEBUG(TAG, "Dragged to X");
			if(fromDropinService)
			{
				endCallFromDrag();
			}
			else
			{
				if(hostMode)
				{
					oneToOneHostPanel.endDropinCall(false, true);
				}else
				{
					guestOneToOnePanel.finishIncomingDropin(true);
				}
			}

			return;
		}
		else
		{
			try 
			{
				int uid = Integer.parseInt(userId);
				String myUserId = getSelfUserId();
				if(myUserId.equals(userId))
				{
					if(hostMode)
					{
						//end the dropin room as host
						endCallFromDrag();
					}
					else
					{
						//end dropin call as guest
						endCallFromDrag();
					}
				}
				else
				{
					if(hostMode)
					{
						int pos = this.userListAdapter.indexOfUser(uid);
						if(pos >= 0)
						{
							userListAdapter.removeChatter(pos);
						}
					}
					else if(host)
					{
						//end dropin call as guest
						endCallFromDrag();
					}
				}
			} 
			catch (Exception e)
			{
				CommonUtils.printStackTrace(e);
			}
		}
	}

	/**
	 * Sends the drop after 100 ms with the isMine flag stored as "HOST"; only one drop is queued
	 * while pendingAction is true.
	 */
	public void scheduleBubbleAction(float x, float y, float diameter, boolean isMine, String userId) 
	{
		if(isPendingAction() == false)
		{
			setPendingAction(true);
			Message msg = Message.obtain(dragHandler, MSG_BUBBLE_ACTION);
			Bundle b = new Bundle();
			b.putBoolean("HOST", isMine);
			b.putString("UID", userId);
			msg.setData(b);
			dragHandler.sendMessageDelayed(msg, 100);
		}
	}

	/**
	 * 
	 * @param userId
	 */
	public void kickUser(String userId)
	{
		try
		{
			if(hostMode && !isOneToOne())
			{
				String splitted[] = userId.split("@");
				int uid = Integer.parseInt(splitted[0]);
				int pos = this.userListAdapter.indexOfUser(uid);
				if(pos >= 0)
				{
					userListAdapter.removeChatter(pos);
				}
			}
		}
		catch (Exception e)
		{
			CommonUtils.printStackTrace(e);
		}

		return;
	}


	/**
	 * In service mode the service is already connected, so what-code 16 is posted at once and
	 * onConnectionEstablished runs without a loader. Otherwise LiveChatLoader connects. A
	 * one-to-one host passes the peer id, a one-to-one guest passes the host data from the guest
	 * panel, and group calls pass the followers flag and the invited ids.
	 */
	private void startConnection()
	{
		if(fromDropinService)
		{
			//we know dropin service is already connected
			messageHandler.sendEmptyMessage(16);

			messageHandler.sendEmptyMessage(2);
		}
		else
		{
			connectDialog = new LiveChatLoader(this);

			//start message
			if(isOneToOne())
			{
				if(hostMode)
				{
					connectDialog.startLoading(callId, hostUserId, getHostUserName(),
							true, false, getOtherUserId(), null, true);
				}
				else
				{
					connectDialog.startLoading(callId, guestOneToOnePanel.hostUserId,
							guestOneToOnePanel.hostUserName, false, false, -1, null, true);
				}
			}
			else
			{
				connectDialog.startLoading(callId, hostUserId, getHostUserName(), 
						hostMode, isFollowersDropin(), -1, getUserIdsExtra(), true);
			}
		}
	}

	/**
	 * Order: the loader is finished and the a/v counter started, connected is set, then host or
	 * guest work runs. A host notifies the one-to-one panel or tries the group start, and then
	 * arms the start-packet timeout. A guest not in service mode becomes visible, sends its mic
	 * and speaker state in one-to-one, or rejoins by XMPP when reconnecting to a group.
	 */
	private void onConnectionEstablished()
	{
		Log.DEBUG(TAG, "The connection to the dropin was established");
		
		// connectDialog exists only outside service mode, so in service mode the a/v counter is
		// started only through onCallStartRequested.
		if(connectDialog != null)
		{
			connectDialog.finishLoading(true);
			startAvCheckCounter();
		}

		connected = true;
		if(hostMode)
		{
			if(isOneToOne())
			{
				oneToOneHostPanel.onBothConnected();
			}
			else
			{
				tryStartCall();
			}
			startXmppTimeoutCounter();
		}
		else if(!fromDropinService)
		{
			clientConnection.makeVisible();
			if(isOneToOne())
			{
				guestOneToOnePanel.sendMicSpeakerMessage(true, true);
			}
			else if(reconnecting)
			{
				Log.DEBUG(TAG, "Local user is guest and he is reconnecting");
				sendJoinCallXmpp(callId);
			}
		}
		
		// Group guests stay muted here; their mic is unmuted only through updateChatterState.
		if(isOneToOne() || isHostMode())
		{
			CommonUtils.setMicMuteState(this, false);
		}
	}

	/**
	 * reconnecting is tracked only for group calls; onConnectionEstablished and
	 * startXmppTimeoutCounter read it.
	 */
	private void onConnectionEstablished(boolean reconnection)
	{
		Log.TRACE(TAG, "connectionEstablished(" + reconnection + ")");

		if(!isOneToOne())
		{
			reconnecting = reconnection;
		}
		onConnectionEstablished();
		dismissHostOffPopup();
		clearConnectionProblems();
	}

	/**
	 * Reads the host panel, so callers check for a one-to-one host call before they ask.
	 */
	public boolean hasOneToOneSession()
	{
		return oneToOneHostPanel.connected;
	}

	public void onCallStartRequested()
	{
		Log.TRACE(TAG, "");
		startAvCheckCounter();
	}

	public void onMicStateChanged(boolean state)
	{
		Log.DEBUG(TAG, "onXmppMicStateReceived(" + state + ")");
	}

	/**
	 * For a one-to-one host, the first call only marks the counter as pending, and a later call
	 * schedules it; for example, connection then onCallStartRequested. Every other case, and the
	 * second one-to-one host call, posts what-code 26 after 30000 ms.
	 */
	private void startAvCheckCounter()
	{
		if(isOneToOne() && 
				hostMode && !avCounterPending)
		{
			Log.DEBUG(TAG, "Will start the 20 seconds counter once client connection " +
					"established and receiver connected");
			avCounterPending = true;
		}
		else
		{
			Log.DEBUG(TAG, "All requirements met. Starting the 20 secs counter now");
			messageHandler.sendEmptyMessageDelayed
			(26, 30000L);
		}
	}

	/**
	 * Arms what-code 31 after 15000 ms, unless finishing or reconnecting to a group call. If the
	 * start packet is not sent by then, publishing is forced to audio only.
	 */
	private void startXmppTimeoutCounter()
	{
		if(!isFinishing() && (isOneToOne() || !reconnecting))
		{
			Log.TRACE(TAG, "");
			messageHandler.sendEmptyMessageDelayed
			(31, 15000L);
		}
	}

	/**
	 * Called once the start call xmpp was sent to the other users.
	 * Cancels the timeout and restores the normal publishing mode if
	 * audio only publishing was forced.
	 */
	public void onStartCallSent()
	{
		runOnUiThread( new Runnable ()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					Log.DEBUG(TAG, "this host client successfully sent the startcall xmpp packet now");
					startCallSent = true;

					if (forcedAudioOnly)
					{
						Log.DEBUG(TAG, "restoring normal publishing mode");
						clientConnection.forceAudioVideoPublishing();
						forcedAudioOnly = false;
					}

					cancelXmppTimeout();
				}
			}
		});
	}
	
	public synchronized void requestRemoteFrame()
	{
		videoCapture.requestRenderRemoteFrame();
	}

	private void toggleCamera()
	{
		videoCapture.toggleCamera();
	}

	/**
	 * A null application state closes the UI at once. The new-request receiver is registered on
	 * each resume and unregistered on each pause.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.TRACE(TAG, "");

		paused = false;
		if(((OncamApplication)getApplication()).isAppNullState())
		{
			Log.ERROR(TAG, "app in null state");
			closeUI(false);
			return;
		}

		registerReceiver(dropinCallReceiver, new IntentFilter("livecall_new_dropin_request_check"));

		videoCapture.resumeCameraPlaybackView();

		CommonUtils.cancelOngoingBGNotification(this);
	}

	/**
	 * When the activity is finishing, resources are released here, before the GL view pauses. A
	 * background notification is posted on every pause and cancelled on the next resume or
	 * destroy.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		Log.TRACE(TAG, "");

		//for lock-unlock bug
		paused = true;

		//for lock-unlock bug
		if(videoCapture != null)
		{
			videoCapture.pauseCameraPlaybackView();
		}

		if(isFinishing())
		{
			Log.DEBUG(TAG, "Activity being destroyed, so closing client " +
					"connection before OpenGL's onPause.");
			releaseResources();
		}

		try
		{
			// Guarded because onResume may have returned before registering, for example in the
			// null-state case.
			unregisterReceiver(dropinCallReceiver);	
		}
		catch (Exception e) {}

		CommonUtils.notifyWhenInBackGround(this,
				getString(R.string.oncam_application),
				getString(R.string.noti_dropin_in_progress),
				getString(R.string.noti_dropin_in_progress));
	}

	/**
	 * Called to end the whole activity
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.TRACE(TAG, "onDestroy");

		releaseResources();

		AddVideoPopupManager.getInstance().reset();

		if(liveChatPending && liveChatIntent != null)
		{
			liveChatPending = false;
			if(CommonUtils.isAppOpened())
			{
				startActivity(liveChatIntent);
			}
			else
			{
				startService(liveChatIntent);
			}
		}
		else
		{
			((OncamApplication) getApplication()).unregisterNativeLayerEventListener
			(NATIVE_LISTENER_TYPE);

			if(fromDropinService)
			{
				try
				{
					unregisterReceiver(chatterReceiver);	
				}
				catch (Exception e) {}
			}

			CommonUtils.cancelOngoingBGNotification(this);
		}
	}

	/**
	 * Teardown order: audio mode, permission dialog, capture view, receivers, then the connection
	 * by mode, end packets, timers, the unlock monitor and the app-wide flag. The whole body is
	 * skipped once finished is set.
	 */
	private void releaseResources ()
	{
		WebRtcAudioRecord.unregisterMuteBroadcastReceiver();
		
		UiUtils.setCameraFacing(true);

		if(!finished)
		{
			Log.DEBUG(TAG, "destroy(); Disconnection? " + disconnecting);
			UiUtils.logLn("PG: ");

			((AudioManager)this.getSystemService(
					Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);

			UiUtils.dismissDropInChatterPermissionDialog(this);

			/** Destroy Rendering thread*/
			if(videoCapture != null)
			{
				Log.DEBUG(TAG, "Destroying videoCaptureView");
				videoCapture.destroy();
				Log.DEBUG(TAG, "Destroyed videoCaptureView");
			}
			
			try
			{
				LocalBroadcastManager.getInstance(this).
				unregisterReceiver(dropinActionReceiver);
				
				if(liveCallEndReceiver != null)
				{
					unregisterReceiver(liveCallEndReceiver);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			// In service mode the service owns the connection, so it is set inactive and the
			// service stopped instead of destroyed here.
			if(fromDropinService)
			{
				clientConnection.setInactive();
				stopService(new Intent(this, OncamBackgroundDropinService.class));
			}
			else if(isOneToOne())
			{
				clientConnection.destroy(!disconnecting);

				if(hostMode)
				{
					oneToOneHostPanel.destroy(true);
				}
				else
				{
					guestOneToOnePanel.destroy(true);
				}
			}
			else
			{
				// The argument is false only for a host that is disconnecting; a guest always
				// passes true. For example, a host after a connection drop passes false.
				clientConnection.destroy((!hostMode || !disconnecting));

				// End packets go out only for a call this user ended. A host also skips them when
				// disconnected or when the call was ended remotely; a guest skips them only when
				// the call was ended remotely.
				if(selfEnded)
				{
					Log.DEBUG(TAG, "calling webservices/xmpps for end of dropin if not ending from disconnection");
					if(hostMode)
					{
						if(!disconnecting && !callEndedRemotely)
						{
							Log.DEBUG(TAG, "host mode, end of " + getDropinTypeName());

							logHostEnd();
	
							sendEndCallXmpp();	
						}
					}
					else
					{
						Log.DEBUG(TAG, "guest mode, end of " + getDropinTypeName());
						if(!callEndedRemotely)
						{
							sendGuestEndXmpp(callId, hostUserId);
						}
					}
				}
				else
				{
					Log.WARNING(TAG, "isSelfEnded boolean is false");
				}
			}

			if(connectDialog != null)
			{
				connectDialog.finishLoading(false);
				connectDialog.stopPlayback();
			}
			
			if(!callEndedRemotely)
			{
				sendBroadcast(new Intent("livecall_dropin_end"));	
			}
			
			// Removes every delayed what-code that could otherwise fire on a finished activity and
			// end it a second time.
			cancelHostLeftTimeouts();
			cancelAvCheck();
			cancelXmppTimeout();
			cancelFrameCheck();
			cancelPublishingCheck();
			removeConnProblemMsgs();

			unlockMonitor.unregister(this);

			// Clears the flag checked by isDropinForbidden, so a later drop-in can start.
			if(hostMode)
			{
				OncamApplication.getInstance().setIsInDropinHostActivity(false);
			}
			else
			{
				OncamApplication.getInstance().setIsInDropinGuestActivity(false);
			}

			finished = true;

			OncamXmppConnection.getInstance().callEndCallHistory();
		}
	}

	/**
	 * Back presses are ignored; the call ends only through the call UI or remote events.
	 */
	@Override
	public void onBackPressed()
	{
	}


	/**
	 * 
	 * @param roomInfo
	 */
	public void updateRoomInfo(RoomInfo roomInfo)
	{
		Log.INFO(TAG, "");

		if(roomInfo == null)
		{
			Log.ERROR(TAG, "updateRoomInfo: null RoomInfo");
			return;
		}

		this.roomInfo = roomInfo;
		Log.DEBUG(TAG, "updateRoomInfo: is public: " 
				+ roomInfo.isPublic + ", is one-to-one: " + roomInfo.isOneToOne);

		if(!hostMode)
		{
			// The host is treated as off only when the first user is not flagged as host and is
			// not hostUserId; for example, a first user with id 42 that equals hostUserId counts
			// as on.
			if(firstRoomInfo && roomInfo.userlist != null &&
					roomInfo.userlist.size() > 0 &&
					roomInfo.userlist.get(0) != null)
			{
				Log.DEBUG(TAG, "Its the first time that RoomInfo is received with valid userlist. Checking for host on/off");
				Log.DEBUG(TAG, "First user in list is " + roomInfo.userlist.get(0).getUserName() + " (userId = " + roomInfo.userlist.get(0).getUserId() + ", getIsHost: " + roomInfo.userlist.get(0).getIsHost() + ")");
				firstRoomInfo = false;

				if(!roomInfo.userlist.get(0).getIsHost())
				{
					if(roomInfo.userlist.get(0).getUserId().intValue() != hostUserId)
					{
						Log.WARNING(TAG, "Host is off");

						if(!isOneToOne())
							handleHostOff();
					}
					else
					{
						Log.DEBUG(TAG, "Host is on");
					}
				}
				else
				{
					Log.DEBUG(TAG, "Host is on");
				}
			}
			else if(firstRoomInfo)
			{
				Log.DEBUG(TAG, "UserInfo received without userlist");
			}

			// A public room must be a followers call. For other types, a one-to-one call whose
			// room is no longer one-to-one converts to a private group; the reverse is only
			// logged.
			if(isFollowersDropin() != roomInfo.isPublic)
			{
				Log.ERROR(TAG, "ERROR: Public/Private state changed to " + 
						(roomInfo.isPublic? "Public" : "Private"));
			}
			else if(!isFollowersDropin())
			{
				if(isOneToOne() != roomInfo.isOneToOne)
				{
					Log.DEBUG(TAG, "Private/PrivateGroup state changed to " 
							+ (roomInfo.isOneToOne? "OneToOne" : "PrivateGroup"));

					if(!roomInfo.isOneToOne)
					{
						convertToPrivateGroup();
					}
					else
					{
						Log.ERROR(TAG, "ERROR: private group dropin can't become one-to-one dropin.");
					}
				}
			}
		}

		updateUserList(roomInfo.userlist);

		if(inviteView != null && inviteView.isInviteLayoutVisible())
		{
			loadInviteCandidates();
		}
	}

	public void  onIncomingLmmd (final int dirtyRectBw,
			final int dirtyRectBh,
			final int dirtyRectTlx,
			final int dirtyRectTly,
			final int bw,
			final int bh,
			final boolean incomplete)
	{
		Log.DEBUG(TAG, "onIncomingLmmd(" +
				dirtyRectBw 	+ ", " +
				dirtyRectBh 	+ ", " +
				dirtyRectTlx 	+ ", " +
				dirtyRectTly 	+ ", " +
				bw 				+ ", " +
				bh 				+ ", " +
				incomplete 		+ ")" );

		if (!isFinishing()  && dirtyRectBw > 0 && dirtyRectBh > 0 &&
				dirtyRectTlx >= 0 && dirtyRectTly >= 0 && bw > 0 && bh > 0 && !isOneToOne())
		{
		}
	}


	/**
	 * Updates the chatter state depending on whether the local user is in the received list
	 */
	public void onLmmdReceived(ArrayList<LMMD> mmdList, boolean incomplete)
	{
		if(isFinishing())
		{
			Log.DEBUG(TAG, "ignoring lmmdnv");
		}
		else if(!isOneToOne() && !isHostMode())
		{
			boolean isChatter = false;

			if(mmdList != null && !mmdList.isEmpty())
			{
				for (LMMD item  : mmdList) 
				{
					if(item.uid == CommonUtils.getCurrentUserIdInt())
					{
						isChatter = true;
						break;
					}
				}
			}

			updateChatterState(isChatter);
		}
	}

	/**
	 * Acts only when the state changes. Any change unmutes the mic before the capture view
	 * switches mode.
	 */
	private void updateChatterState(final boolean isChatter)
	{
		if(	videoCapture != null && 
				(videoCapture.isChatter() != isChatter))
		{
			CommonUtils.setMicMuteState(this, false);
			videoCapture.setChatter(isChatter);
		}
	}

	/**
	 * A null list is ignored. For a one-to-one host, more than one user tells the panel the peer
	 * joined. Each pending invitee is auto-promoted and removed from invitedUserIds once that
	 * succeeds.
	 */
	private void updateUserList(ArrayList<UserInfo> userlist)
	{
		if(userlist == null)
		{
			Log.ERROR(TAG, "null userlist");
			return;
		}

		Log.DEBUG(TAG, "current number of users: " + userListAdapter.getCount() +
				"; new number of users: " + userlist.size());

		userListAdapter.setUsers(userlist);
		updateTitle();

		if(hostMode)
		{
			if(isOneToOne() && userListAdapter.getCount() > 1)
			{
				oneToOneHostPanel.onPeerInUserList();
			}

			ListIterator<Integer> it = invitedUserIds.listIterator();
			while(it.hasNext())
			{
				int invitedUserId = it.next();
				//try autopromoting
				if(userListAdapter.autoPromoteUser(invitedUserId))
				{
					it.remove();
				}
			}
		}
	}

	/**
	 * An empty list shows as 1 watcher. More than 2 users in a one-to-one call means the room
	 * grew, so it converts to a private group.
	 */
	public void updateWatchingCount()
	{
		Log.INFO(TAG, "");
		int total = userListAdapter.getCount();
		if(total == 0)
		{
			total = 1;
		}
		String watchers = CommonUtils.getAbbreviatedNumber(total);
		Log.DEBUG(TAG, "Number of live users = " + watchers);
		watchingText.setText(getString(R.string.livecall_watching) + " " + watchers);

		if(total > 2 && isOneToOne())
		{
			Log.DEBUG(TAG, "client detected that the private 1:1 dropin became private group dropin");

			convertToPrivateGroup();
		}
	}

	/**
	 * Group calls show the host name from the list. A one-to-one host shows getDisplayName. A
	 * one-to-one guest shows the intent's first and last name when both are present, otherwise the
	 * list's host name.
	 */
	private void updateTitle()
	{
		String name = userListAdapter.getHostName();

		if(!isOneToOne())
		{
			Log.DEBUG(TAG, "top bar title: " + name);
			titleText.setText(name);
		}
		else
		{
			if(hostMode)
			{
				String displayName = getDisplayName();

				titleText.setText(displayName); 
			}
			else
			{

				String first = getIntent().getStringExtra("firstname");
				String last = getIntent().getStringExtra("lastname");

				if(first != null && last != null)
				{
					titleText.setText(first + " " + last); 
				}
				else
				{
					titleText.setText(name); 
				}
			}
		}
	}

	/**
	 * Sends invites first. A host then tracks new ids that are not already pending and not in the
	 * list, so updateUserList can promote them later.
	 */
	private void inviteUsers(int[] inviteUserIds)
	{
		Log.DEBUG(TAG, "inviteUsers array size: " + inviteUserIds.length);

		sendInviteXmpp(inviteUserIds);

		if(hostMode)
		{
			for(int i = 0; i < inviteUserIds.length; i++)
			{
				if(!invitedUserIds.contains(inviteUserIds[i]) && 
						!userListAdapter.containsUser(inviteUserIds[i]))
				{
					invitedUserIds.add(inviteUserIds[i]);
				}
			}
		}
	}

	/**
	 * 
	 * @param userIds
	 */
	public void onInviteUsers (final int[] userIds)
	{
		Log.TRACE(TAG, "");

		if (connected && isFollowersDropin())
		{
			Log.DEBUG(TAG, "inviting " + userIds.length + " users");
			inviteUsers(userIds);
		}
		else if(connected && 
				(!isOneToOne() || hasOneToOneSession()) &&
				clientConnection.updateRoom(userIds))
		{
			Log.DEBUG(TAG, "updateRoom returned without error. Waiting result delegate.");
			//add to list to invite when the room update succeeds
			pendingRunnables.add
			(new Runnable()
			{
				@Override
				public void run()
				{
					if(isFinishing() == false)
					{
						Log.DEBUG(TAG, "inviting " + userIds.length + " users");
						inviteUsers(userIds);
					}
				}
			});
		}
		else
		{
			showInviteError();
		}
	}

	private void showInviteError ()
	{
		String msg = getString(R.string.livecall_favorites_invite_error);

		Log.ERROR(TAG, msg);
		UiUtils.showInfoDialog(msg, null, this, null);
	}

	/**
	 * 
	 * @param result
	 */
	public void onUpdateRoomResult (final boolean result)
	{
		Log.DEBUG(TAG, "resultOfUpdateRoom(" + result + ")");

		if (isFinishing())
		{
			//do nothing
		}
		else if(pendingRunnables.size() <= 0)
		{
			Log.ERROR(TAG, "Runnables List shouldn't be empty");
		}
		else
		{
			Log.DEBUG(TAG, "Runnables List is filled");
			Runnable r = pendingRunnables.remove(0);//pop first

			if(result)
			{
				if(isOneToOne())
				{
					Log.DEBUG(TAG, "client detected that the private 1:1 dropin became private group dropin");

					roomBecameGroup = true;
					convertToPrivateGroup();
				}

				messageHandler.post(r);
			}
			else
			{
				showInviteError();
			}
		}
	}

	/**
	 * 
	 * @param inviteeIds
	 */
	private void sendInviteXmpp(final int[] inviteeIds)
	{
		Log.INFO(TAG, "");

		if(inviteeIds == null || inviteeIds.length == 0)
		{
			Log.ERROR(TAG, "invalid invitee array");
			return;
		}

		String type = null;

		if (isOneToOne() || roomBecameGroup) //room became private group for the host
		{
			if (inviteeIds.length > 1)
			{
				type = "dropinprivategroup";
			}
			else
			{
				type = "dropin";
			}
		}
		else
		{
			type = "dropinprivategroup";
		}

		roomBecameGroup = false;

		final String inviteType = type;

		final JSONObject inviteJson = new JSONObject();
		try
		{
			inviteJson.put("token","onCalltoken");
			inviteJson.put("invitetype",inviteType);
			inviteJson.put("callType",inviteType);
			inviteJson.put("callId",callId);

			inviteJson.put("userImage", OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl());
			inviteJson.put("username", OncamApplication.getInstance().getSession().getUserInfo().getUserName());
			inviteJson.put("firstname", OncamApplication.getInstance().getSession().getUserInfo().getFirstName() );
			inviteJson.put("lastname", OncamApplication.getInstance().getSession().getUserInfo().getLastName());
		}
		catch (JSONException e)
		{
			Log.ERROR(TAG, "error filling JSON object");
			e.printStackTrace();
		}

		xmppThread.post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception
			{
				for(int c = 0; c<inviteeIds.length; c++)
				{
					IQ iq = new IQ()
					{
						@Override
						public String getChildElementXML()
						{
							return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='callinvite' invitetype='"+ inviteType + "'"+" callid='"+callId+"'><value>" + StringUtils.escapeForXML(inviteJson.toString()) + "</value></field></x></command>";
						}
					};
					iq.setDefaultXmlns("jabber:client");
					iq.setType(IQ.Type.SET);

					iq.setTo(inviteeIds[c]+"@forward.chatweb.example");
					Log.INFO(TAG, "CALLINVITEMESSAGE : " + iq.toXML());
					try
					{
						if(OncamXmppConnection.getInstance().getConnection()!=null){
							OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
						}
					} 
					catch (Exception e) 
					{
						Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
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

	/**
	 * Does nothing while finishing. The host's capture view is told about the group invite, the
	 * type becomes 2011, and the top bar and title switch to group form. The other user is
	 * promoted in the list, the stall check stops, and the one-to-one panel is destroyed.
	 */
	private void convertToPrivateGroup()
	{
		Log.TRACE(TAG, "");

		if(isFinishing())
		{
			return;
		}

		if(hostMode)
		{
			((GLES2VideoCaptureAndPlayback)videoCapture).inviteDropin();
		}

		// Read before dropinType changes: in host mode getOtherUserId reads "peer_id" only while
		// the call is one-to-one, and the first of "userids" afterwards.
		int otherUserId = getOtherUserId();
		dropinType = 2011;
		groupConverted = true;
		reconnecting = false;
		topBar.setVisibility(View.VISIBLE);
		updateTitle();

		if(hostMode)
		{
			Log.DEBUG(TAG, "Marking user B (" + otherUserId + ") with '-' icon in userlist");
			try
			{
				if(userListAdapter.autoPromoteUser(otherUserId))
				{
					Log.DEBUG(TAG, "Success marking user B (" + otherUserId + ") with '-' icon in userlist");
				}
				else
				{
					Log.ERROR(TAG, "Error marking user B (" + otherUserId + ") with '-' icon in userlist");
				}
			}
			catch(Exception ex)
			{
				Log.ERROR(TAG, "Exception marking user B (" + otherUserId + ") with '-' icon in userlist");
				ex.printStackTrace();
			}
		}

		cancelFrameCheck();

		if(guestOneToOnePanel != null)
		{
			guestOneToOnePanel.destroy(false);
			guestOneToOnePanel = null;
		}
		else if(oneToOneHostPanel != null)
		{
			oneToOneHostPanel.destroy(false);
			oneToOneHostPanel = null;
		}
	}

	/**
	 * 
	 * @return the id of the other user, or -1 if it can't be read from the intent
	 */
	private int getOtherUserId()
	{
		int otherUserId = -1;

		if(hostMode)
		{
			if(isOneToOne())
			{
				otherUserId = getIntent().getIntExtra("peer_id", 0);
			}
			else
			{
				try
				{
					int[] userIdArray = getUserIdsExtra();
					otherUserId = userIdArray[0];	
				}
				catch (Exception e)
				{
					Log.ERROR(TAG, "Exception getting id of other user");
					e.printStackTrace();
				}	
			}
		}
		else
		{
			otherUserId = hostUserId;
		}

		return otherUserId;
	}

	private int[] getUserIdsExtra()
	{
		return getIntent()
				.getExtras()
				.getIntArray("userids");
	}

	/**
	 * 
	 * @param intent
	 * @return
	 */
	private ArrayList<UserInfo> getUserListFromIntent (Intent intent)
	{
		ArrayList<UserInfo> ret = null;

		try 
		{
			ret = intent.getParcelableArrayListExtra
			("dropin_service_new_userlist");
		} 
		catch (Exception e) 
		{
			Log.ERROR(TAG, "Exception getting userlist from Intent");
			e.printStackTrace();
		}

		return ret;
	}

	public boolean isOneToOne()
	{
		return (dropinType == 2008);
	}

	private boolean isFollowersDropin()
	{
		return (dropinType == 2009);
	}

	private boolean isFavoritesDropin()
	{
		return (dropinType == 2010);
	}

	public boolean isSelectedUsersDropin()
	{
		return (dropinType == 2011);
	}

	/**
	 * 
	 * @param newFps
	 */
	public void adaptFps(float newFps)
	{
		videoCapture.adaptFPS(newFps);
	}

	/**
	 * Only the first drop sets disconnecting and arms what-code 19 after 30000 ms; a restore
	 * clears both before it fires.
	 */
	private void startDisconnectTimeout()
	{
		if(!disconnecting)
		{
			Log.DEBUG(TAG, "starting disconnect timeout counter");
			disconnecting = true;
			messageHandler.sendEmptyMessageDelayed
			(19, 30000L);
		}
	}

	private void clearConnectionProblems()
	{
		Log.TRACE(TAG, "");

		removeConnProblemMsgs();
		disconnecting = false;
	}

	private void handleHostOff ()
	{
	}

	private void dismissHostOffPopup ()
	{
		if(hostOffDialog != null && hostOffDialog.isShowing())
		{
			Log.DEBUG(TAG, "Hiding host is off popup");
			try
			{
				hostOffDialog.cancel();	
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Reuses one dialog, showing it again if hidden. Nothing is shown while finishing.
	 */
	public void showConnectionProblemPopup()
	{
		Log.TRACE(TAG, "showConnectionProblemPopup");

		if(!isFinishing())
		{
			if (connectionProblemDialog == null)
			{
				Log.DEBUG(TAG, "showing connection problem popup");

				connectionProblemDialog = UiUtils.showInfoDialog(getString(R.string.popup_connection_problem), null, this, null);
			}
			else if (!connectionProblemDialog.isShowing())
			{
				Log.DEBUG(TAG, "showing connection problem popup");
				try
				{
					connectionProblemDialog.show();	
				}
				catch (Exception e) {}
			}
		}
	}

	private boolean closeRequested = false;
	/**
	 * selfEnded is set before releaseResources because it decides whether end packets are sent.
	 * Exceptions are only printed.
	 */
	public void finishCall(boolean selfEnded)
	{
		try {
			this.selfEnded = selfEnded;
			closeRequested = true;
			releaseResources();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rendering stops on every call. The release and finish run once, only when no close was
	 * requested and the activity is not already finishing, and the camera is released
	 * synchronously before releaseResources.
	 */
	public synchronized void closeUI(boolean selfEnded)
	{
		android.util.Log.i(TAG, "  C L O S E   U I   ");

		try {
			if(videoCapture != null) {
				videoCapture.StopRenderingVideoFrames();
			}
		} catch (Exception e) {

		}

		if(!closeRequested && !isFinishing() ) {


			Log.DEBUG(TAG, "closeUI(" + selfEnded + ")");
			this.selfEnded = selfEnded;
			closeRequested = true;

			if(videoCapture != null){
				videoCapture.testSyncrounousReleaseCam();
			}

			releaseResources();
			finish();
		}
	}

	/**
	 * 
	 * @param msgId
	 */
	public void endWithAlert(int msgId, boolean showAlert)
	{
		Log.TRACE(TAG, "");

		finishCall(showAlert);

		if (showAlert == true)
		{
			UiUtils.popupAlertActivity
			(getApplicationContext(), R.string.alert, msgId);
		}
	}

	/************************** Timeout CANCELING METHODS *******************************/	

	private void cancelPublishingCheck()
	{
		Log.INFO(TAG, "");
		if (messageHandler != null)
		{
			messageHandler.removeMessages(4);
		}
	}

	/**
	 * Removes the drop and drop-timeout messages, and also the host-left messages.
	 */
	private void removeConnProblemMsgs()
	{
		Log.TRACE(TAG, "removeConnProblemMsgs");

		if(messageHandler != null)
		{
			messageHandler.removeMessages(18);
			messageHandler.removeMessages(19);
		}

		cancelHostLeftTimeouts();
	}

	private void cancelHostLeftTimeouts()
	{
		Log.INFO(TAG, "");

		if(messageHandler != null)
		{
			messageHandler.removeMessages(24);
			messageHandler.removeMessages(23);
		}
	}

	private void cancelAvCheck()
	{
		Log.INFO(TAG, "");

		if(messageHandler != null)
		{
			messageHandler.removeMessages(26);
		}
	}

	private void cancelXmppTimeout()
	{
		Log.INFO(TAG, "");

		if(messageHandler != null)
		{
			messageHandler.removeMessages(31);
		}
	}

	private void cancelFrameCheck()
	{
		Log.INFO(TAG, "");

		if(messageHandler != null)
		{
			messageHandler.removeMessages(27);
		}
	}

	/**
	 * 
	 * @param current
	 * @param intent
	 * @return
	 */
	public static boolean isMatchingLiveCallEnd
	(
			String current, Intent intent
			)
	{
		boolean result = false;

		String type =
				intent.getExtras().getString("call_type", null);
		String callId =
				intent.getExtras().getString("private_call_id", null);

		Log.DEBUG(TAG, "LiveCall_End broadcast received. callType: " + type + ", callId: " + callId + ", current CallId: " + current);

		if(callId != null && callId.equals(current))
		{
			Log.DEBUG(TAG, "ending call due to received endcall xmpp packet");
			result = true;
		}
		else
		{
			Log.WARNING(TAG, "callId is different than current callId");	
		}

		return result;
	}

	/**
	 * Needs both connected and startCallReady; the second to arrive triggers the send. A
	 * reconnecting host rejoins by XMPP instead of announcing the call again.
	 */
	private void tryStartCall()
	{
		if(isFinishing())
		{
			Log.DEBUG(TAG, "already finished");
			return;
		}

		if(connected == true && startCallReady)
		{
			Log.DEBUG(TAG, "All conditions met");
			if(!reconnecting)
			{
				Log.DEBUG(TAG, "Notifying receivers now");
				if(isFollowersDropin())
				{
					sendFollowersDropinXmpp(callId);
				}
				else if(isFavoritesDropin())
				{
					sendFavoritesDropinXmpp(callId);
				}
				else if(isSelectedUsersDropin())
				{
					sendSelectedUsersXmpp(callId);
				}
			}
			else
			{
				Log.DEBUG(TAG, "Dont notify receivers " +
						"because local host user is reconnecting to this call");
				sendJoinCallXmpp(callId);
			}
		}
		else
		{
			Log.DEBUG(TAG, "Cant call start xmpp now. Will do it once all conditions are valid.");
		}
	}

	/**
	 * Sent to the host's own id on the forward service, which carries the host profile JSON to
	 * followers. onStartCallSent runs after the send attempt, even when no connection existed.
	 */
	private void sendFollowersDropinXmpp(final String callId)
	{
		final JSONObject response = new JSONObject();

		UserInfo host = OncamApplication.getInstance().getSession().getUserInfo();

		if(host != null)
		{
			try 
			{
				response.put("userImage", host.getProfilePictureUrl());
				response.put("username", host.getUserName());
				response.put("firstname", host.getFirstName());
				response.put("lastname", host.getLastName());
				response.put("userImage", host.getProfilePictureUrl());
				response.put("callType", "dropinfollowers");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='dropinfollowers' calltype='init' callid='"+callId+"'><value>" + StringUtils.escapeForXML(String.valueOf(response)) + "</value></field></x></command>";
			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(OncamApplication.getInstance().getSession().getUserId()+"@forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		Log.INFO (TAG, "IQ message is " + iq.toXML());

		xmppThread.post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception {
				Log.DEBUG(TAG, "sending xmpp for dropin on followers");
				if(OncamXmppConnection.getInstance().getConnection()!=null){
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				Log.DEBUG(TAG, "sent");
				onStartCallSent();
				return null;
			}
			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	private void onStartFavoritesDropin()
	{
		Log.INFO(TAG, "");
		startCallReady = true;
		tryStartCall();
	}

	/**
	 * Same packet as the followers start, with type "dropinfavorites" and without "userImage"
	 * repeated.
	 */
	private void sendFavoritesDropinXmpp(final String callId)
	{
		final JSONObject response = new JSONObject();

		UserInfo host = OncamApplication.getInstance().getSession().getUserInfo();

		if(host != null)
		{
			try 
			{
				response.put("userImage", host.getProfilePictureUrl());
				response.put("username", host.getUserName());
				response.put("firstname", host.getFirstName());
				response.put("lastname", host.getLastName());
				response.put("callType", "dropinfavorites");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='dropinfavorites' calltype='init' callid='"+callId+"'><value>" + StringUtils.escapeForXML(String.valueOf(response)) + "</value></field></x></command>";
			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(OncamApplication.getInstance().getSession().getUserId()+"@forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		Log.INFO (TAG, "IQ message is " + iq.toXML());

		xmppThread.post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception {
				Log.DEBUG(TAG, "sending xmpp for dropin on favorites");
				if(OncamXmppConnection.getInstance().getConnection()!=null){
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				Log.DEBUG(TAG, "sent");
				onStartCallSent();
				return null;
			}
			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * Also lists the invited ids as members; for example, ids 5, 9 and 12 give "5, 9, 12". No ids
	 * ends the call with an alert and sends nothing.
	 */
	private void sendSelectedUsersXmpp(final String callId)
	{
		final JSONObject response = new JSONObject();

		UserInfo host = OncamApplication.getInstance().getSession().getUserInfo();

		if(host != null)
		{
			try 
			{
				response.put("userImage", host.getProfilePictureUrl());
				response.put("username", host.getUserName());
				response.put("firstname", host.getFirstName());
				response.put("lastname", host.getLastName());
				response.put("callType", "dropinprivategroup");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		int userIds[] = getUserIdsExtra();
		if(userIds == null || userIds.length <= 0)
		{
			Log.ERROR(TAG, "invalid admitted guests array");
			endWithAlert(R.string.failed_title, true);
			return;
		}

		String membersStr = "";
		for(int i = 0; i < userIds.length; i++)
		{
			membersStr += (Integer.toString(userIds[i]));
			if(i < userIds.length -1 )
			{
				membersStr += ", ";
			}
		}

		final String sMembers = membersStr;

		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='dropinprivategroup' calltype='init' callid='"+callId+"'><value>" + StringUtils.escapeForXML(String.valueOf(response)) + "</value><members>" + sMembers + "</members></field></x></command>";
			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(OncamApplication.getInstance().getSession().getUserId()+"@forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		Log.INFO (TAG, "IQ message is " + iq.toXML());

		xmppThread.post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception {
				Log.DEBUG(TAG, "sending xmpp for dropin on selected users");
				if(OncamXmppConnection.getInstance().getConnection()!=null){
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				Log.DEBUG(TAG, "sent");
				onStartCallSent();
				return null;
			}
			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	private void onStartFollowersDropin()
	{
		Log.INFO(TAG, "");
		startCallReady = true;
		tryStartCall();
	}

	private void logHostEnd()
	{
		Log.INFO(TAG, "");
	}

	/**
	 * Only selected-users calls carry members. An unconverted call lists the intent ids, and a
	 * converted call, or one without ids, lists only hostUserId. The type name is empty for
	 * one-to-one calls.
	 */
	private void sendEndCallXmpp()
	{
		final String callType = getDropinTypeName();
		String members = "";

		if(isSelectedUsersDropin())
		{
			int[] userIds = getUserIdsExtra();
			if(groupConverted == false &&
					userIds != null && userIds.length > 0)
			{
				members += "<members>";
				for(int i = 0; i < userIds.length; i++)
				{
					members += Integer.toString(userIds[i]);
					if(i < userIds.length - 1)
						members += ", ";
				}
			}
			else
			{
				members += "<members>" + Integer.toString(hostUserId);
			}

			members += "</members>";
		}

		final String users = members;

		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='"
						+callType+"' calltype='end' callid='"+callId+"'><value>whatever you want to send, put here</value>" + users + "</field></x></command>";
			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(OncamApplication.getInstance().getSession().getUserId()+"@forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		Log.INFO (TAG, "IQ message is " + iq.toXML());

		xmppThread.post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception {
				Log.DEBUG(TAG, "sending xmpp for ending group dropin call types");
				if(OncamXmppConnection.getInstance().getConnection()!=null){
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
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

	/**
	 * Called by the native layer with frame events; it sets the flags read by the a/v check.
	 */
	@Override
	public void onNativeEventReceived(OncamApplication.NativeEvent event)
	{
		if(event.getTarget() == NATIVE_EVENT_VIDEO_FRAME)
		{
			remoteVideoReceived = true;
			messageHandler.sendEmptyMessage(3);
		}
		else if(event.getTarget() == NATIVE_EVENT_AUDIO_FRAME)
		{
			remoteAudioReceived = true;
		}
	}

	public boolean isRemoteVideoReceived()
	{
		return remoteVideoReceived;
	}

	/**
	 * 
	 * @param callId
	 * @param userId
	 */
	public static void sendAcceptCallXmpp(final String callId, int userId) {
		final IQ iq = new IQ(){
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='acceptcall' callid='"
				+callId+"'><value>whatever you want to send, put here</value></field></x></command>";

			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(userId+"@forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		Log.INFO (TAG, "IQ message is " + iq.toXML());

		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception 
			{
				Log.DEBUG(TAG, "sending xmpp for accepting group dropin call types");
				if(OncamXmppConnection.getInstance().getConnection()!=null)
				{
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				return null;
			}
			@Override
			public void onException(Exception e) 
			{
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * 
	 * @param callId
	 * @param userId
	 */
	public static void sendGuestEndXmpp(final String callId, int userId) 
	{
		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='endcall' endaction='receiverend' forward='false' callid='"
				+callId+"'><value>whatever you want to send, put here</value></field></x></command>";

			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(userId+"@forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		Log.INFO (TAG, "IQ message is " + iq.toXML());

		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception 
			{
				Log.DEBUG(TAG, "sending xmpp for guest ending group dropin call types");
				if(OncamXmppConnection.getInstance().getConnection()!=null)
				{
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				return null;
			}
			@Override
			public void onException(Exception e) 
			{
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * 
	 * @param callId
	 */
	private void sendJoinCallXmpp(final String callId)
	{
		Log.INFO(TAG, "");
		final String type = getDropinTypeName();
		final String forward = hostMode ? "" : "forward='false'";
		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='joincall' calltype='" 
						+ type + "' callid='" + callId + "' hostid='" + hostUserId + "' " + forward + "><value></value></field></x></command>";
			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo("forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		Log.INFO (TAG, "IQ message is : " + iq.toXML());

		xmppThread.post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception 
			{
				Log.TRACE(TAG, "call()");

				if(OncamXmppConnection.getInstance().getConnection()!=null)
				{
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}

				Log.DEBUG(TAG, "sending iq");
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * 
	 * @param callId
	 * @param toUserXmppId
	 */
	public static void sendNoAnswerXmpp(final String callId, String toUserXmppId) 
	{
		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='content' type='noanswer' callid='"
				+callId+"'><value>whatever you want to send, put here</value></field></x></command>";

			}
		};
		iq.setDefaultXmlns("jabber:client");
		iq.setTo(toUserXmppId+"@forward.chatweb.example");
		iq.setType(IQ.Type.SET);
		Log.INFO (TAG, "IQ message is " + iq.toXML());

		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask ()
		{
			@Override
			public Object call() throws Exception 
			{
				Log.DEBUG(TAG, "sending xmpp for noanswer group dropin types");
				if(OncamXmppConnection.getInstance().getConnection()!=null)
				{
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				return null;
			}
			@Override
			public void onException(Exception e) 
			{
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * Returns "" for one-to-one calls, since only the three group types have a name.
	 */
	private String getDropinTypeName()
	{
		String ret = "";
		if(isFollowersDropin())
		{
			ret = "dropinfollowers"; 
		}
		else if(isFavoritesDropin())
		{
			ret = "dropinfavorites";
		}
		else if(isSelectedUsersDropin())
		{
			ret = "dropinprivategroup";
		}

		return ret;
	}

	/**
	 * Handles a new drop-in request that arrives during this call. It removes the sender's id from
	 * the incoming call id and hostUserId from the current one, and compares the rest as numbers.
	 * For example, "5001" from user "5" gives 1 and "9002" with host 9 gives 2. On a tie it
	 * compares the user ids instead.
	 */
	public class DropinCallBroadCastReciever extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String callId = intent.getExtras().getString(
					"Private_Call_Id");
			String userName = intent.getExtras().getString(
					"host_userName");
			String userId = intent.getExtras().getString(
					"host_userId");
			String firstName = intent.getExtras().getString(
					"FirstName");
			String lastName = intent.getExtras().getString(
					"LastName");
			String callerTitle = intent.getExtras().getString(
					"Message");
			int callType = intent.getExtras().
					getInt("DropinType", -1);
			String callFrom = intent.getExtras().
					getString("callFrom");

			long remoteCallId ;
			long currentCallId;

			remoteCallId = Long.parseLong(callId.replace(userId, ""));
			currentCallId = Long.parseLong(OncamDropinTransparentActivity.this.callId.replace(""+hostUserId, ""));

			//same call id: compare the host ids instead
			if(currentCallId == remoteCallId) {
				remoteCallId = Long.parseLong(userId);
				currentCallId = hostUserId;
			}

			// Only a request from this one-to-one call's other user with the lower number replaces
			// the call. Any other request is rejected through the web server.
			if ( (callType == 2008) &&
					isOneToOne() &&
					getOtherUserId() == Integer.parseInt(userId) &&
					remoteCallId < currentCallId)
			{
				//the other user of this 1:1 is calling: end this call and take the new one
				callEndedRemotely = true;
				liveChatPending = true;
				finishCall(false);
				// finish() only schedules destruction, so this intent is in place by the time
				// onDestroy reads it.
				liveChatIntent = OncamLiveChat.buildIntent(
						context, callId, userId, userName, !CommonUtils.isAppOpened(), null, callerTitle,
						firstName, lastName);
			}
			else {
				OncamXmppConnection.getInstance().sendRejectDropInCallToWebServer(callId, callFrom);
			}
		}
	}
	
	/**
	 * Maps the service's local actions and "livecall_end" onto messageHandler what-codes or direct
	 * calls, so state changes run on the main thread.
	 */
	private class DropinActionReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.DEBUG(TAG, "onReceive action: " + action);

			if(action.equals("dropin_service_destroyed"))
			{
				// The destroy reasons are checked in order: one-to-one peer lost, connection
				// failed, host off, host left. Any other destroy closes the UI as self-ended.
				if(isOneToOne() && intent.getBooleanExtra(
						"dropin_service_closed_other_user_disconnected", false))
				{
					Log.DEBUG(TAG, "the dropin service was destroyed because the other " +
							"user non-intentionally disconnected from this 1:1 dropin. Ending and showing popup.");

					messageHandler.sendEmptyMessage
					(23);
				}
				else if(intent.getBooleanExtra(
						"dropin_service_closed_connection_failed", false))
				{
					Log.DEBUG(TAG, "the dropin service was destroyed because the connection failed " +
							"to be established. Ending and showing popup.");

					messageHandler.sendEmptyMessage
					(20);
				}
				else if(intent.getBooleanExtra(
						"dropin_service_closed_host_is_off", false))
				{
					Log.DEBUG(TAG, "the dropin service was destroyed because the host was off " +
							"when local user joined. Ending and showing popup.");

					messageHandler.sendEmptyMessage
					(25);
				}
				else if(intent.getBooleanExtra(
						"dropin_service_closed_host_left", false))
				{
					Log.DEBUG(TAG, "the dropin service was destroyed because the host ended the call.");

					closeUI(true);
				}
				else
				{
					Log.DEBUG(TAG, "the dropin service was destroyed");
					closeUI(true);
				}
			}
			else if(action.equals("dropin_service_conn_dropped"))
			{
				Log.DEBUG(TAG, "the dropin service connection dropped");
				messageHandler.sendEmptyMessage
				(18);
			}
			else if(action.equals("dropin_service_conn_restored"))
			{
				Log.DEBUG(TAG, "the dropin service connection restored");
				messageHandler.sendEmptyMessage
				(21);
			}
			else if(action.equals("dropin_service_fps_adapted"))
			{
				Log.DEBUG(TAG, "the dropin service fps adapted");
				// Uses 15 fps when the broadcast carries no value.
				adaptFps(intent.getFloatExtra
						("dropin_service_new_fps",
								15.0f));
			}
			else if(action.equals("dropin_service_host_is_off"))
			{
				UiUtils.logLn("PG: HOST_IS_OFF: OncamDropinTransparentActivity: OncamConfig.BroadcastReceiverActionData.Dropin_Service_Host_Is_Off");
				Log.DEBUG(TAG, "the dropin service detected host is off");

				if(!isOneToOne())
				{
					handleHostOff();
				}
			}
			else if(action.equals("dropin_service_host_disconnected"))
			{
				Log.DEBUG(TAG, "the dropin service detected host disconnected");
				messageHandler.sendEmptyMessage
				(23);
			}
			else if(action.equals("dropin_service_host_entered"))
			{
				Log.DEBUG(TAG, "the dropin service detected host entered");
				messageHandler.sendEmptyMessage
				(22);
			}
			else if(action.equals("dropin_service_userlist_updated"))
			{
				Log.DEBUG(TAG, "the dropin service userlist updated");
				updateUserList(getUserListFromIntent(intent));
			}
			else if(action.equals("dropin_service_publishing_started"))
			{
				Log.DEBUG(TAG, "the dropin service publishing started");
				messageHandler.sendEmptyMessage
				(14);
			}
			else if(action.equals("dropin_service_publishing_stopped"))
			{
				Log.DEBUG(TAG, "the dropin service publishing stopped");
				messageHandler.sendEmptyMessage
				(15);
			}
			else if(action.equals("dropin_service_switched_to_group"))
			{
				Log.DEBUG(TAG, "the dropin service switched from one to one dropin into group dropin");

				if(isOneToOne())
				{
					convertToPrivateGroup();
				}
			}
			else if(action.equals("first_audio_playback_frame_arrived")) 
			{
				Log.DEBUG(TAG, "First audio playback frame arrived");
				remoteAudioReceived = true;
			}
			else if(!isOneToOne() && 
					action.equals("livecall_end"))
			{
				if ( isMatchingLiveCallEnd( callId, intent ) ) 
				{
					finishCall(true);
				}
			}
		}
	}

	/**
	 * Acts on the clicked view's tag: "REPORT_ABUSE" opens the report dialog and "BLOCK_USER"
	 * blocks the host. Views without a tag are ignored and keep the sheet open.
	 */
	class ReportBlockClickListener implements View.OnClickListener {
		Dialog dialog;

		ReportBlockClickListener (Dialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v)
		{
			Object obj = v.getTag();

			if(obj == null)
			{
				return; 
			}

			if(dialog != null)
			{
				dialog.dismiss();
			}


			if(obj.toString().equals ("REPORT_ABUSE"))
			{
				if(reportDialog != null)
				{
					reportDialog.buildDialog().show();	
				}
			}
			else if(obj.toString().equals ("BLOCK_USER"))
			{
				blockUser (hostUserId);
			}
			else if(obj.toString().equals ("SETTINGS_CANCEL"))
			{

			}


		}
	};


	/**
	 * Shows a full-width bottom sheet with a transparent background. Its attributes are set after
	 * show(), and each option gets a listener that dismisses the sheet.
	 */
	class FlagClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v)
		{
			final Dialog dialog = new Dialog(OncamDropinTransparentActivity.this,
					com.ixlavio.android.R.style.CustomDialog){};
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable (true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);

			lp.copyFrom(window.getAttributes());
			lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setAttributes(lp);


			dialog.setContentView(R.layout.dropin_flag_dialog_layout);

			TextView reportAbuse = (TextView) dialog.findViewById(
					com.ixlavio.android.R.id.report_abuse);

			TextView blockUser = (TextView) dialog.findViewById(
					com.ixlavio.android.R.id.block_user);

			TextView cancel = (TextView) dialog.findViewById(
					com.ixlavio.android.R.id.cancel);

			reportAbuse.setOnClickListener(new ReportBlockClickListener (dialog));
			blockUser.setOnClickListener(new ReportBlockClickListener (dialog));
			cancel.setOnClickListener(new ReportBlockClickListener (dialog));
		}
	};

	/**
	 * Stores the last YUV frame and passes it to the capture view. Empty data or a zero width or
	 * height is ignored.
	 */
	class YuvCallback implements CommonUtils.YuvFrameListener
	{
		byte[] yuvData;
		int yuvWidth;
		int yuvHeight;

		@Override
		public void onYuvReceived(byte[]  yuv, int width, int height) 
		{
			this.yuvData = yuv;
			this.yuvWidth = width;
			this.yuvHeight = height;

			UiUtils.logLn("PG: YUV: OncamDropinTransparentActivity: YUVCallback: onComplete: yuv: " + yuv + " width: " + width + " height: "+height);

			updateRemoteImage();
		}

		private void updateRemoteImage()
		{
			UiUtils.logLn("PG: YUV: OncamDropinTransparentActivity: YUVCallback: updateYUV: ");

			if(videoCapture != null)
			{
				UiUtils.logLn("PG: YUV: OncamDropinTransparentActivity: YUVCallback: updateYUV: yuv: " + yuvData + " width: " + yuvWidth + " height: "+yuvHeight);

				if( yuvData != null && yuvData.length > 0 && yuvWidth != 0 && yuvHeight != 0)
				{
					try
					{
						videoCapture.setRemoteImage(yuvData, yuvWidth, yuvHeight);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Registered only in service mode; updates the chatter state from the "isChatter" extra unless
	 * the activity is finishing.
	 */
	class ChatterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("dropin_service_chatter") && !isFinishing())
			{
				boolean isChatter = intent
						.getBooleanExtra("isChatter", false);

				updateChatterState(isChatter);
			}
		}
	};
	ChatterReceiver chatterReceiver = new ChatterReceiver();

	/**
	 * Main-thread state machine for connection and call events. Each what-code is posted by the
	 * receivers, by startConnection or by the delayed timers, and the cancel helpers remove the
	 * delayed ones.
	 */
	public Handler messageHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case 3:

				Log.INFO(TAG, "MSG_FIRST_PLAYBACK_FRAME_READY");
				break;

			// Camera surface recreated: the playback view is re-added when inactive. Publishing
			// resumes for a connected one-to-one call or a publishing user; otherwise one-to-one
			// users and hosts restart capture.
			case 13:

				Log.INFO(TAG, "MSG_CAMERA_SURFACE_CREATED");

				if(!videoCapture.isCameraPlaybackViewActive())
				{
					videoContainer.addView(videoCapture.initCameraPlaybackView());
				}

				videoCapture.renderingWithOpenGLStarted();

				if((isOneToOne() && connected) || publishing)
				{
					Log.DEBUG(TAG, "Ensuring video publishing is started, as " +
							"user may have come from minimized to foreground state.");
					videoCapture.publishingStarted();
				}
				else if(isOneToOne() || hostMode)
				{
					videoCapture.startCapture();
				}
				break;

			case 14:

				Log.INFO(TAG, "MSG_PUBLISHING_STARTED");
				videoCapture.publishingStarted();
				publishing = true;
				break;

			// Only guests stop publishing; a host keeps publishing.
			case 15:

				Log.INFO(TAG, "MSG_PUBLISHING_STOPPED");

				if(!hostMode)
				{
					videoCapture.publishingStopped();
					publishing = false;
				}

				break;

			case 16:

				Log.INFO(TAG, "MSG_CONNECTION_SUCCESS");
				onConnectionEstablished(false);
				break;

			case 17:

				Log.INFO(TAG, "MSG_RECONNECTION_SUCCESS");
				onConnectionEstablished(true);
				break;

			// A drop while connected starts the 30 second disconnect timeout. Group calls also
			// restart the 30 second host-left timeout.
			case 18:
				Log.INFO(TAG, "MSG_CONNECTION_DROPPED");

				if(connected)
				{
					startDisconnectTimeout();
				}

				if(!isOneToOne())
				{
					messageHandler.removeMessages(24);
					messageHandler.sendEmptyMessageDelayed
					(24, 30000L);
				}

				break;

			case 19:
				Log.INFO(TAG, "MSG_CONNECTION_DROPPED_TIMEOUT");

				if(disconnecting)
				{
					Log.ERROR(TAG, "Disconnect timeout completed. Ending the call");
					endWithAlert(R.string.popup_connection_problem, true);
				}
				break;

			case 20:
				Log.INFO(TAG, "MSG_CONNECTION_FAILED");

				endWithAlert(R.string.failed_title, false);
				break;

			// A host rejoins with a usable call id; for example, "0", "-1" or blank ids send
			// nothing. Pending problem timers are then cleared.
			case 21:
				Log.INFO(TAG, "MSG_CONNECTION_RESTORED");
				if(hostMode == true)
				{
					UiUtils.logLn("PG: OSP-311: OncamDropinTransparentActivity: UIMsg.MSG_CONNECTION_RESTORED: ");

					if((callId != null) &&
							(callId.trim().length() != 0) &&
							(callId.trim().equals("0") != true) &&
							(callId.trim().equals("-1") != true))
					{
						UiUtils.logLn("PG: OSP-311: OncamDropinTransparentActivity: UIMsg.MSG_CONNECTION_RESTORED: sending join call xmpp");
						sendJoinCallXmpp(callId);
					}
				}

				clearConnectionProblems();
				break;

			case 22:
				Log.INFO(TAG, "MSG_HOST_ENTERED");

				if(!isOneToOne() == true)
				{
					cancelHostLeftTimeouts();
					dismissHostOffPopup();
				}

				break;

			// One-to-one calls end with an alert at once. Group calls show a popup and end after
			// 60000 ms unless the host returns and what-code 22 cancels it.
			case 23:
				Log.INFO(TAG, "MSG_HOST_LEFT");

				if(!isFinishing())
				{
					if(isOneToOne())
					{
						Log.DEBUG(TAG, "The other user got non-intentional disconnect from " +
								"this dropin. Ending the dropin and showing popup to the user.");

						endWithAlert(R.string.popup_caller_lost_connection, true);
					}
					else
					{
						Log.DEBUG(TAG, "The host user left this group dropin. Starting 5 mins counter " +
								"and showing popup to the user.");

						UiUtils.showInfoDialog(getString(R.string.popup_host_left), null, OncamDropinTransparentActivity.this, null);

						messageHandler.sendEmptyMessageDelayed
						(24, 60000L);
					}
				}

				break;

			case 24:
				Log.INFO(TAG, "MSG_FIVE_MINUTES_PASSED_AFTER_HOST_LEFT");

				endWithAlert(R.string.popup_caller_lost_connection, true);
				break;
			case 25:
				UiUtils.logLn("PG: HOST_IS_OFF: LiveChatListener: DropInHandler: MSG_HOST_IS_OFF");

				Log.INFO(TAG, "MSG_HOST_IS_OFF");

				if(!isFinishing())
				{
					Log.DEBUG(TAG, "showing host_is_off popup and closing the call UI");
					endWithAlert(R.string.host_is_off, false);
				}
				break;
			// Neither audio nor video after 30 seconds ends a one-to-one call through what-code 23
			// and ends a group host's call. A group guest stays. With input present, it snapshots
			// the frame id and starts the repeating what-code 27 check.
			case 26:
				Log.INFO(TAG, "MSG_20_SECS_AFTER_CONNECTION_ESTABLISHED");

				if(!isFinishing())
				{
					if(!remoteVideoReceived && !remoteAudioReceived)
					{
						Log.ERROR(TAG, "No a/v input 30 seconds " +
								"after connection established (or after the remote user connected)");

						if (isOneToOne())
						{
							messageHandler.sendEmptyMessage(23);
						}
						else if (hostMode)
						{
							Log.DEBUG(TAG, "Ending the call");
							endWithAlert(R.string.popup_connection_problem, true);
						}

					}
					else
					{
						Log.DEBUG(TAG, "there is a/v input 30 seconds " +
								"after connection established (or after the remote user connected)");

						lastFrameId = clientConnection.getFrameId();
						messageHandler.sendEmptyMessageDelayed
						(27, 30000L);
					}
				}
				break;

			// An unchanged frame id after 30 seconds treats the stream as lost through what-code
			// 23; otherwise it stores the new id and checks again.
			case 27:
				Log.INFO(TAG, "MSG_CHECK_NO_AV");

				UiUtils.logLn("");
				if(!isFinishing())
				{
					int currentFrameId =  clientConnection.getFrameId();
					Log.DEBUG(TAG, "currentFrameId: " + currentFrameId + ", lastFrameId: " + lastFrameId);
					if(currentFrameId == lastFrameId)
					{
						messageHandler.sendEmptyMessage(23);
					}
					else
					{
						lastFrameId = currentFrameId;
						messageHandler.sendEmptyMessageDelayed
						(27, 30000L);
					}
				}

				break;

			// If no start packet was sent in time, publishing drops to audio only; onStartCallSent
			// restores audio and video.
			case 31:
				Log.INFO(TAG, "MSG_START_XMPP_TIMEOUT");

				if (!isFinishing())
				{
					if(startCallSent)
					{
						Log.DEBUG(TAG, "startcall xmpp packet succesfully sent within the timeout");
					}
					else
					{
						Log.DEBUG(TAG, "timoeut reached and startcall xmpp packet not yet sent");
						clientConnection.forceAudioOnlyPublishing
						(0);

						forcedAudioOnly = true;
					}
				}

				break;

			default:
				break;
			}
		}
	};

};
