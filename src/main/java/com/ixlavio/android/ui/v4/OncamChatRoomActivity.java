/*
 * Shows one group chat room and keeps the shared OncamXmppConnection pointed at it. Each incoming
 * intent either joins the room directly, using the name and avatar from its extras, or, for a QR
 * room, asks the connection for the room details and waits for a "QRGroupJoinedList" broadcast; a
 * 45-second timeout closes the activity if that broadcast never comes. After joining, the room is
 * marked as current on the connection, and the action bar shows its title and a rounded avatar.
 * Each resume sends a history IQ on a background network thread. Broadcast receivers pass
 * messages, typing states, deletions, member lists and history to the chat fragment, and menu
 * actions start drop-in calls, group calls or join a cached live call.
 */
package com.ixlavio.android.ui.v4;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.fragments.chat.OncamChatRoomFragment;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.RoundedImageViewAnimated;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.XmppRequests;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.ChatState;

public class OncamChatRoomActivity extends OncamFragmentBaseActivity {

	private final String logTag = OncamChatRoomActivity.class.getSimpleName();

	private OncamChatRoomFragment		chatFragment;
	/**
	 * Shared network thread named "_xmpp"; requestRoomHistory posts its packet send here so the UI
	 * thread does not block on the connection.
	 */
	private AsyncNetworkThread			networkThread	= AsyncNetworkThread
														.getInstance( "_xmpp" );

	/**
	 * Room state comes from the launching intent or the QR join broadcast. The group config result
	 * and the photo-URL broadcast can update it later. groupId is the key for every XMPP request,
	 * cache query and receiver check in this class.
	 */
	public String						groupName;
	public String						groupId;
	public String						groupAvatar;
	public String						fallbackText;
	/**
	 * True while a QR room's details are still being fetched. The joined-room receiver sets it
	 * back to false, and the history request in onResume and the live-call lookup in the menu both
	 * depend on it.
	 */
	public boolean						isQrGroupChat;
	/**
	 * Set to true only when a FetchedRoomMemberList broadcast arrives, and nothing here sets it
	 * back. It gates drop-in, participant parsing for group calls and display-name lookup.
	 */
	private boolean						roomMembersLoaded = false;
	/**
	 * Created lazily the first time history arrives before the member list. Because it is created
	 * only once, the 2-second fallback is scheduled at most once per activity instance.
	 */
	private Handler						historyTimeoutHandler = null;
	private DisplayImageOptions			avatarOptions;
	//Live video call related fields
	//TODO Implement using only one object instead of several
	private boolean						isLiveCallAvailable;
	/**
	 * Filled by onCreateOptionsMenu from the cached live-call contact, and read by the video menu
	 * item when isLiveCallAvailable is true.
	 */
	private String						userId;
	private String						moderatorId;
	private String						userUrl;
	private String						userName;

	/**
	 * conversationReceiver and recentListReceiver are registered in onResume and removed in
	 * onPause. clearHistoryReceiver and exitGroupReceiver live from onCreate to onDestroy.
	 */
	private ConversationBroadCastReciever			conversationReceiver	= new ConversationBroadCastReciever();
	private RefreshMenuReceiver						recentListReceiver		= new RefreshMenuReceiver();
	private ClearHistoryReceiver					clearHistoryReceiver	= new ClearHistoryReceiver();
	private ExitGroupBroadCastReceiver				exitGroupReceiver		= new ExitGroupBroadCastReceiver();
	/**
	 * Copy of the group name as the launching intent gave it, before any rename from the config
	 * screen.
	 */
	public String												previousGroupName;

	/**
	 * roomTimeoutMessage is the what-code used both to post the QR wait and to cancel it. The QR
	 * wait lasts dropInTimeoutMillis, which is 45 seconds.
	 */
	public final int	roomTimeoutMessage		= 1001;
	public final long	joinTimeoutMillis		= 30000;
	public final long	dropInTimeoutMillis	= 45000;

	// Handler for room join timeout
	private final Handler		timeoutHandler = new Handler()
						{
							@Override
							public void handleMessage( Message msg )
							{
								switch ( msg.what )
								{
									// The QR room details never arrived in time, so the progress
									// dialog is dismissed and the activity closes.
									case roomTimeoutMessage:
									{
										hideProgressDialog();
										finish();
									}
									break;
								}

							}
						};
	// Receiver for the QR-joined room info
	private BroadcastReceiver				joinedRoomReceiver	= new BroadcastReceiver()
		{

			@Override
			public void onReceive( Context arg0, Intent intent )
			{
				// remove timeout handler
				Log.DEBUG( logTag, "mQRJoinedRoomInfoReceiver.onReceive()"
						+ "  -:- intent ==> " + intent );
				// The pending timeout is cancelled before the action is checked, so the timeout no
				// longer closes the activity once any broadcast reaches this receiver.
				timeoutHandler.removeMessages( roomTimeoutMessage );

				if ( "QRGroupJoinedList".equals( intent.getAction() ) )
				{

					// The joined room's details replace the id that the launching intent supplied.
					groupId = intent.getStringExtra( "userid" );
					groupName = intent.getStringExtra( "username" );
					groupAvatar = intent.getStringExtra( "roomavatar" );

					// The flag is cleared before applyRoomJoin runs, so that method sends joinRoom
					// and later resumes treat this as a normal room.
					isQrGroupChat = false;

					Log.DEBUG( logTag, "mQRJoinedRoomInfoReceiver.onReceive()"
							+ "  -:- intent ==> " + intent + " -:- groupId ==> "
							+ groupId + " -:- groupName ==> " + groupName
							+ " -:- groupImage ==> " + groupAvatar );

					hideProgressDialog();
					applyRoomJoin();
				}
			}
		};

	/**
	 * Looks up the current user's cached contact row for this room with section "0", type "group"
	 * and IsLive 1. unique() returns null when no row matches, and onCreateOptionsMenu treats a
	 * non-null row as a live call the user can join.
	 */
	private UserContact getRoomContact(){
		return CacheHelper.getInstance(this).getUserContactDao()
				.queryBuilder().where(UserContactDao.Properties.Section.eq("0"),
						UserContactDao.Properties.ContactType.eq("group"),
						UserContactDao.Properties.GroupId.eq(groupId),
						UserContactDao.Properties.IsLive.eq(1),
						UserContactDao.Properties.ContactOwner.eq(
								String.valueOf(OncamApplication.getInstance().getSession()
										.getCurrentUser().getUserId()))
				).unique();
	}

	/**
	 * Handles reconnect broadcasts. A TimerResponse of 6 rejoins the room and re-enables the text,
	 * recording and send views. A msg of "ConnectionLost", compared ignoring case, turns those
	 * views off instead.
	 */
	public void handleReconnectIntent( Intent intent )
	{
		if ( intent != null )
		{
			UiUtils.logLn( "RTM: ReConnectBroadcastReceiver : onReceive called : "
					+ intent );

			intent.getIntExtra( "RequestCode", -1 );
			int timerResponse = intent.getIntExtra( "TimerResponse",
					-1 );
			String msg = intent.getStringExtra( "msg" );
			intent.getStringExtra( "ping_response" );
			if ( timerResponse == 6 )
			{
				if ( chatFragment != null )
				{
					chatFragment.reconnectRoom();
					UiUtils.toggleUIAccToXmppCon( chatFragment, true, false,
							R.id.v4_oncam_conversation_input_text,
							R.id.v4_oncam_conversation_input_recording,
							R.id.v4_oncam_conversation_input_send );
				}
			}
			else if ( msg != null && msg.equalsIgnoreCase( "ConnectionLost" ) )
			{
				if ( chatFragment != null )
				{
					chatFragment.animateBucketDelete();
				}
				UiUtils.toggleUIAccToXmppCon( chatFragment, false, false,
						R.id.v4_oncam_conversation_input_text,
						R.id.v4_oncam_conversation_input_recording,
						R.id.v4_oncam_conversation_input_send );
			}
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Log.TRACE( logTag, "");
		OncamApplication app = (OncamApplication ) getApplication();
		// When the application has lost its state, the activity finishes and the app state machine
		// is sent to reOpenState. The early return skips setContentView, so nothing below runs on
		// that path.
		if(app.isAppNullState()){
			finish();
			app.getFSM().dispatchState(AppStateFlow.reOpenState);
			return;
		}
		setContentView( R.layout.v4_oncam_chatroom_layout );

		// The fragment is declared in the layout, so it can only be found after setContentView.
		chatFragment = (OncamChatRoomFragment ) getSupportFragmentManager()
				.findFragmentById( R.id.v4_oncam_chat_fragment );

		// Used by loadRoomAvatar. The default avatar is shown while loading, for an empty URI and
		// on failure, and loaded images are cached in memory and on disk.
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading( R.drawable.avatar )
				.showImageForEmptyUri( R.drawable.avatar )
				.showImageOnFail( R.drawable.avatar ).cacheInMemory( true )
				.cacheOnDisc( true ).build();

		// These receivers are registered for the whole lifetime of the activity, so they still act
		// while it is paused. exitGroupReceiver takes both "ExitGroup" and
		// "privateRoomGetPhotoUrl" and tells them apart by action.
		registerReceiver( joinedRoomReceiver, new IntentFilter(
				"QRGroupJoinedList" ) );

		registerReceiver( clearHistoryReceiver, new IntentFilter(
				"clearHistoryPrivateRoom" ) );

		registerReceiver( exitGroupReceiver, new IntentFilter(
				"ExitGroup" ) );

		registerReceiver(
				exitGroupReceiver,
				new IntentFilter(
						"privateRoomGetPhotoUrl" ) );
		// The first launch goes through the same path as later intents, so both clear old messages
		// and join the room the same way.
		onNewIntent( getIntent() );

		final View chatRootLayout = findViewById( R.id.chatRootLayout );
		chatFragment.attachKeyboardDismissListener( chatRootLayout );
	}

	@Override
	public void onBackPressed()
	{
		// Calls finish() directly instead of the default back behaviour, so the activity always
		// closes on back.
		super.finish();
	}

	@Override
	protected void onNewIntent( Intent intent )
	{

		super.onNewIntent( intent );

		// Old messages are cleared first so that a reused activity does not keep showing the
		// previous room's conversation.
		if ( chatFragment != null )
		{
			chatFragment.clearMessages();
		}

		// The intent must carry extras; if getExtras() returned null, the next line would throw.
		final Bundle params = intent.getExtras();

		isQrGroupChat = params.getBoolean( "qr_group_chat_room" );
		groupId = params.getString( "userid" );
		UiUtils.hideConversationAlertDialog_back( this );

		// QR path: the 45-second timeout is posted before the fetch. groupName and groupAvatar
		// stay as they were until the joined-room receiver fills them in and calls applyRoomJoin.
		if ( isQrGroupChat )
		{
			timeoutHandler.sendEmptyMessageDelayed( roomTimeoutMessage,
					dropInTimeoutMillis );
			OncamXmppConnection.getInstance().fetchQRJoinedRoomInfo( groupId );
			showProgressDialog();
		}
		else
		{
			groupName = params.getString( "username" );
			groupAvatar = params.getString( "roomavatar" );

			previousGroupName = groupName;

			applyRoomJoin();
		}

		Log.DEBUG( logTag, "groupId:" + groupId + ",groupName:" + groupName
				+ ",groupImage:" + groupAvatar + ",forQRGroupJoined:"
				+ isQrGroupChat );

		// Cancels the background notification whose id is groupId.hashCode(), so it must match the
		// id used when that notification was posted.
		if ( groupId != null )
		{
			CommonUtils.cancelOngoingBGNotification( OncamChatRoomActivity.this,
					groupId.hashCode() );
		}
	}

	/**
	 * Resets the unread status for the room and sends joinRoom when the QR flag is clear. It then
	 * records the room as joined and current on the shared connection singleton, which onDestroy
	 * later clears, and refreshes the action bar.
	 */
	private void applyRoomJoin()
	{
		OncamApplication.getInstance().getSession().getUnreadStatusManager()
				.resetUnreadStatus( groupId );

		if ( !isQrGroupChat )
		{
			XmppRequests.getInstance().joinRoom( groupId );
		}

		OncamXmppConnection.getInstance().setRoomJoin( true );
		OncamXmppConnection.getInstance().setCurrentRoomId( groupId );
		OncamXmppConnection.getInstance().setCurrentRoomSubject( groupName );
		// Home is enabled without the up arrow; tapping it opens the group config screen through
		// onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled( false );
		getActionBar().setHomeButtonEnabled( true );

		updateActionBar();
	}

	private void updateActionBar(){
		// The default avatar is set first so the logo is never blank while loadRoomAvatar fetches
		// the real image asynchronously.
		getActionBar().setLogo( R.drawable.avatar );
		getActionBar().setTitle( groupName );

		loadRoomAvatar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UiUtils.hideConversationAlertDialog_back( this );
		// Forces onCreateOptionsMenu to run again, which queries the live-call contact again and
		// updates the video icon.
		invalidateOptionsMenu();
		// One receiver instance is registered under six filters; the single unregisterReceiver
		// call in onPause removes all of them.
		registerReceiver( conversationReceiver, new IntentFilter(
				"chatRoomFilter" ) );
		registerReceiver( conversationReceiver, new IntentFilter(
				"FetchedRoomMemberList" ) );
		registerReceiver( conversationReceiver, new IntentFilter(
				"FetchedRoomHistory" ) );
		registerReceiver( conversationReceiver, new IntentFilter(
				"GroupChatStateAlarm" ) );
		registerReceiver( conversationReceiver, new IntentFilter(
				"ConversationMessageDeleted" ) );
		registerReceiver( conversationReceiver, new IntentFilter(
				"ConversationMessageDeletedMessageID" ) );
		registerReceiver( recentListReceiver, new IntentFilter(
				"RefreshRecentList" ) );

		UiUtils.logLn( "ChatRoom: Activity muChat" );
		if ( chatFragment != null )
		{
			chatFragment.reconnectRoom();
		}

		// For non-QR rooms, the shared history buffer is cleared and history is requested again on
		// every resume. The null timestamp is sent as an empty value.
		if ( !isQrGroupChat )
		{
			// Request the chat history
			OncamXmppConnection.getInstance().setRoomJoin( true );
			OncamXmppConnection.getInstance().setCurrentRoomId( groupId );

			OncamXmppConnection.getInstance().setCurrentRoomSubject(
					groupName );
			OncamXmppConnection.getInstance().getCurrentRoomHistory().clear();
			requestRoomHistory( null );
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver( conversationReceiver );
		unregisterReceiver( recentListReceiver );
	}

	@Override
	protected void onDestroy()
	{
		// Removes any pending QR timeout so its handler cannot call finish() after destruction.
		timeoutHandler.removeMessages( roomTimeoutMessage );
		if ( chatFragment != null )
		{
			// If the user sent anything in this room, the recent-conversation list is updated from
			// it before leaving.
			if(chatFragment.hasSentMessage)
			{
				OncamXmppConnection.getInstance().updateRecentListFromMessage( groupId);
			}
		}

		// unregisterReceiver throws for a receiver that is not registered; the two resume-time
		// receivers are normally already removed by onPause. Separate try blocks keep one failure
		// from skipping the other unregistrations.
		try
		{
			unregisterReceiver( joinedRoomReceiver );
			unregisterReceiver( conversationReceiver );
			unregisterReceiver( recentListReceiver );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		try
		{
			unregisterReceiver( clearHistoryReceiver );
		}
		catch ( Exception e )
		{}

		try
		{
			unregisterReceiver( exitGroupReceiver );
		}
		catch ( Exception e )
		{}

		// The connection is a singleton, so the joined flag and the current room id and subject
		// are reset to keep other screens from treating this room as open.
		OncamXmppConnection.getInstance().setRoomJoin( false );
		OncamXmppConnection.getInstance().setCurrentRoomId( "" );
		OncamXmppConnection.getInstance().setCurrentRoomSubject( "" );

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case android.R.id.home:
			{
				// Request code 102 ties this launch to the handling in onActivityResult. The
				// config screen gets the current id, name and avatar.
				startActivityForResult(
						new Intent( this, OncamGroupConfigActivity.class )
								.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP )
								.putExtra( "userid", groupId )
								.putExtra( "username", groupName )
								.putExtra( "photourl", groupAvatar ),
						102 );
				return true;
			}
			case R.id.dropin:
			{
				startDropIn();
				break;
			}
			case R.id.video:
			{
				// When a live call was found, moderatorId is converted with Integer.valueOf. A
				// non-numeric value throws, and the catch below logs it. Otherwise a new group
				// call is started.
				if(isLiveCallAvailable){
					Log.DEBUG(logTag, "user clicked to join private group call");
					try
					{
						String message = UiUtils.prepareLiveCallXmppMessage( userUrl );
						OncamLiveChat.joinGroupCall( this, Integer.valueOf( moderatorId ), userName, message,
								userId, "groupcall", groupId );
					}
					catch ( Exception e )
					{
						CommonUtils.printStackTrace( e );
					}
				}else{
					Log.DEBUG(logTag, "user clicked to start private group call");
					startGroupCall();
				}

				return true;
			}
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public boolean onCreateOptionsMenu(
			Menu menu )
	{
		Log.TRACE( logTag, "" );
		// The code relies on item order in private_room_menu: index 1 gets either the join icon or
		// the video-call icon, and index 0 is always hidden.
		getSupportMenuInflater().inflate( R.menu.private_room_menu, menu );

		// For QR rooms no cache lookup is done, so the live-call fields keep whatever values they
		// already had.
		if(!isQrGroupChat){
			UserContact contact = getRoomContact();
			if(contact != null){
				//Live call available. Populate global variables

				isLiveCallAvailable = true;
				moderatorId = contact.getModeratorId();
				userName = contact.getUserName();
				userId = contact.getUserId();
				userUrl = contact.getUrl1();

				menu.getItem( 1 ).setIcon( R.drawable.btn_join );
			}else{
				isLiveCallAvailable = false;
				menu.getItem( 1 ).setIcon( R.drawable.ic_action_video_call );
			}
		}

		menu.getItem( 0 ).setVisible( false );

		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		Log.DEBUG( logTag, "request code: " + requestCode +
				", result code: " + resultCode);

		// For request 102 with RESULT_OK, a "groupchanged" result copies each non-empty returned
		// name or avatar into the fields and refreshes the action bar; any other OK result
		// finishes the activity. Empty values leave the current ones in place.
		if( requestCode == 102 &&
				resultCode == Activity.RESULT_OK )
		{

			// These locals shadow the fields; the fields are assigned through this. only after the
			// empty checks.
			String groupName = "";
			String groupAvatar = "";
			boolean groupChanged = false;

			if(data != null){
				groupChanged = data.getBooleanExtra( "groupchanged", false );
				groupName = data.getStringExtra( "groupname" );
				groupAvatar = data.getStringExtra( "groupavatar" );
			}

			if(groupChanged){
				Log.DEBUG( logTag, "group changed");

				if(!CommonUtils.isEmptyString( groupName )){
					Log.DEBUG( logTag, "group name: " + groupName);
					this.groupName = groupName;
				}

				if(!CommonUtils.isEmptyString( groupAvatar)){
					Log.DEBUG( logTag, "group avatar: " + groupAvatar);
					this.groupAvatar = groupAvatar;
				}

				//The room name/avatar was changed. Refresh action bar
				updateActionBar();
			}else{
				Log.DEBUG( logTag, "group didnt change");

				finish();
			}
		}
		// Every return from the config screen, whatever its result code, clears the shared history
		// and requests it again.
		if(requestCode == 102){
			OncamXmppConnection.getInstance().getCurrentRoomHistory().clear();
			requestRoomHistory( null );
		}
	}

	/**
	 * Requests the room's chat history.
	 * 
	 * @param xmppTimeStamp timestamp to fetch the history from, or null
	 */
	public void requestRoomHistory( String xmppTimeStamp )
	{
		// A null timestamp becomes an empty value element in the request.
		final String value = ( xmppTimeStamp == null ) ? "" : xmppTimeStamp;

		// An ad-hoc command IQ for the "grpstorage" node that submits a timestamp field and a
		// count field of 10.
		final IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='grpstorage' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'>"
						+ "<field var='timestamp'>"
						+ "<value>"
						+ value
						+ "</value>"
						+ "</field>"
						+ "<field var='count'>"
						+ "<value>10</value>"
						+ "</field>"
						+ "</x>" + "</command>";
			}
		};
		IQ.setDefaultXmlns( "jabber:client" );
		// Addressed to the room's storage service: the groupId followed by the storage host.
		iq.setTo( this.groupId + "@storage.chatserver.example" );
		iq.setType( IQ.Type.SET );
		Log.INFO( logTag,"iq message is : " + iq.toXML() );
		// The send happens on the "_xmpp" thread. When the connection is null, the call returns
		// without sending anything, and exceptions from sendPacket reach onException, which logs
		// them.
		networkThread.post( new AsyncNetworkThread.ResultTask<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				if ( OncamXmppConnection.getInstance().getConnection() != null )
				{
					OncamXmppConnection.getInstance().getConnection().sendPacket( iq );
				}
				return null;
			}

			@Override
			public void onException( Exception e )
			{
				Log.ERROR( logTag, "Exception thrown while sending xmpp packet." );
				e.printStackTrace();
			}
		} );
	}

	/**
	 * Copies the boxed ids into an int array and starts a multi-user drop-in with request code
	 * 2011.
	 */
	private void startDropInCall( List<Integer> participantIds ){

		Log.DEBUG(logTag, "starting dropin call to " +
				participantIds.size() + " selected users");

		int[] participantIdsArray = new int[participantIds.size()];
		for ( int i = 0; i < participantIds.size(); i++ ) {
			participantIdsArray[i] = participantIds.get( i );
		}

		OncamLiveChat.startMultiUserDropIn( this, 2011, participantIdsArray );
	}

	/**
	 * Starts a one-to-one drop-in. The user counts as online when onlineOfflinestatus is 1. If the
	 * call starts and an image view was passed, that view is hidden; the caller in this class
	 * passes null.
	 */
	private void startDropInToUser(PeopleInfo info, RoundedImageViewAnimated peopleImage){
		if(info == null){
			Log.ERROR(logTag, "null info");
			return;
		}

		Log.DEBUG(logTag, "Starting dropin to user " +
				info.username + ", xmppId: " + info.userid);

		if(OncamLiveChat.startUserDropIn( this, info.onlineOfflinestatus == 1,
				info.userid, info.username, info.firstName, info.lastName,
				info.getUrl1(), info.getUrl2(), true ) ){
			if(peopleImage != null) peopleImage.setVisibility( View.INVISIBLE );	// hide people Image
		}
	}

	/**
	 * Builds the full chat address from the numeric id and searches the granted people list, then
	 * the non-granted one. The first entry whose userid matches is returned, or null if neither
	 * list has it. For example, id 42 is compared as "42" plus the server suffix.
	 */
	private PeopleInfo findPeopleInfo(int userId){
		Log.INFO( logTag, "" );
		PeopleInfo people = null;
		String xmppKey = userId + "@chatserver.example";

		for ( int i = 0; i < OncamXmppConnection.getInstance().getThemGrantedPeopleList().size(); i++ ) {
			people = OncamXmppConnection.getInstance().getThemGrantedPeopleList().get( i );

			if ( xmppKey.equals( people.userid ) ) {
				return people;
			}
		}

		Log.DEBUG( logTag, "ThemNonGranted size: " + OncamXmppConnection.getInstance().getThemNonGrantedPeopleList().size() );

		for ( int i = 0; i < OncamXmppConnection.getInstance().getThemNonGrantedPeopleList().size(); i++ ) {
			people = OncamXmppConnection.getInstance().getThemNonGrantedPeopleList().get( i );

			if ( xmppKey.equals( people.userid ) ) {
				return people;
			}
		}

		return null;
	}

	/**
	 * Does nothing until the member list has loaded. Members with a negative id or the user's own
	 * id are skipped. Exactly one remaining member starts a single drop-in, several start a
	 * multi-user drop-in, and none starts nothing. For example, members [own, 7, 9] give [7, 9],
	 * which starts a multi-user drop-in.
	 */
	private void startDropIn(){
		if(roomMembersLoaded) {

			ArrayList<RoomMemberInfo> roomMemberInfos = OncamXmppConnection.getInstance().getRoomMemberInfos();

			int user_id;
			List<Integer> participantIds = new ArrayList<>();

			for ( int i = 0; i < roomMemberInfos.size(); i++ )
			{
				user_id = Integer.parseInt( roomMemberInfos.get( i ).jid );

				if ( user_id < 0 ||
						user_id == OncamApplication.getInstance().getSession().getOwnUserId() ) continue;

				participantIds.add( user_id );
			}

			int numSelected = participantIds.size();
			Log.DEBUG( logTag, "user clicked to dropin on " + numSelected + " selected users" );

			//TODO Do verification on which interface should be used based on resources
			if ( numSelected == 1 ) {
				PeopleInfo info = findPeopleInfo( participantIds.get( 0 ) );
				startDropInToUser( info, null );
			}else if ( numSelected > 1 ) {
				startDropInCall( participantIds );
			}
		}
	}

	private void startGroupCall(){
		// Reads the cached section "2" group row whose UserId is this room's id. Only the first
		// row's member count is checked.
		List<UserContact> roomInfos = CacheHelper.getInstance(this).getUserContactDao()
				.queryBuilder().where(UserContactDao.Properties.ContactType.eq("group"),
						UserContactDao.Properties.Section.eq( "2" ),
						UserContactDao.Properties.UserId.eq( groupId ),
						UserContactDao.Properties.ContactOwner.eq(
								String.valueOf(OncamApplication.getInstance().getSession()
										.getCurrentUser().getUserId()))
				).list();

		// A member count of 2 or more passes, and so does 0. For example, a count of 1 shows the
		// no_member_in_group dialog, and no cached row at all shows the same dialog.
		if(!roomInfos.isEmpty() && ( roomInfos.get( 0 ).getMemberNum() >= 2 ||
				roomInfos.get( 0 ).getMemberNum() == 0 )){ //Room has at least two users to be called
			// Without a loaded member list, the call still starts, but with a null participant
			// array.
			if(roomMembersLoaded) { //Room member list was fetched. Parse info before making the call

				ArrayList<RoomMemberInfo> roomMemberInfos = OncamXmppConnection.getInstance().getRoomMemberInfos();

				if(roomMemberInfos != null){

					int user_id;
					List<Integer> participantIds = new ArrayList<>();

					//Fields used to get params from first member found on the list
					String firstname = "";
					String lastname = "";
					String url1 = "";
					String url2 = "";
					String username = "";
					String xmppId = "";
					boolean firstUserInfoInitialized = false;

					for ( int i = 0; i < roomMemberInfos.size(); i++ )
					{
						try{
							// A jid that cannot be parsed becomes -1 and is then skipped the same
							// way as the user's own id.
							user_id = Integer.parseInt( roomMemberInfos.get( i ).jid );
						}catch (Exception ex){
							ex.printStackTrace();
							user_id = -1;
						}

						//Don't add myself to participants list
						if ( user_id == -1 ||
								user_id == OncamApplication.getInstance().getSession().getOwnUserId())
							continue;

						participantIds.add( user_id );

						// The first valid member's address, name and photo URLs are captured and
						// written to the debug log.
						if(!firstUserInfoInitialized){ //First valid participant found
							firstUserInfoInitialized = true;

							xmppId = roomMemberInfos.get(i).jid + "@chatserver.example";
							username = roomMemberInfos.get(i).username;
							firstname = roomMemberInfos.get( i ).firstname;
							lastname = roomMemberInfos.get( i ).lastname;
							url1 = roomMemberInfos.get( i ).url1;
							url2 = roomMemberInfos.get( i ).url2;

						}

					}

					if(participantIds.size() > 0){
						//Add participants list to array
						int[] participantIdsArray = new int[participantIds.size()];
						Iterator<Integer> iterator = participantIds.iterator();
						for ( int i = 0; i < participantIdsArray.length; i++ ) {
							participantIdsArray[i] = iterator.next();
						}
						Log.DEBUG(logTag, "first guest params: " + xmppId + ", " + username + ", " + firstname +
								", " + lastname + ", " + url1 + ", " + url2);

						// This branch only chooses which debug message is written; the
						// startGroupCall below is made the same way either way.
						if(participantIdsArray.length > 1 || CommonUtils.isEmptyString( username )){
							Log.DEBUG(logTag, "more than one guest or invalid username on first guest");
						}else{
							Log.DEBUG(logTag, "only one guest. Start as pre-existing group call anyway");
						}

						// Starts the group call with request code 2002 and every participant
						// except the current user.
						OncamLiveChat.startGroupCall(this, groupId, participantIdsArray,
								2002, null, null);
					}else{
						Log.ERROR( logTag, "empty member infos");
						showErrorDialog( R.string.unavailable_private_group_call);
					}
				}else{
					Log.ERROR( logTag, "null member infos" );
					showErrorDialog( R.string.unavailable_private_group_call);
				}

			}else{ //Room members list wasnt loaded. Start video call anyway
				Log.WARNING(logTag, "Room member list is empty");
				OncamLiveChat.startGroupCall(this, groupId, null, 2002,
						null, null);
			}
		}else{
			showErrorDialog( R.string.no_member_in_group);
		}
	}

	/**
	 * Returns "" unless the member list has loaded and a member's parsed jid equals the argument
	 * with a non-empty first or last name; that name pair is then abbreviated. The search stops at
	 * the first matching jid, even if that member has no name.
	 */
	public String getMemberDisplayName(int jid){
		String displayName = "";

		if(roomMembersLoaded) {
			ArrayList<RoomMemberInfo> roomMemberInfos = OncamXmppConnection.getInstance().getRoomMemberInfos();

			int user_id = 0;

			if ( roomMemberInfos != null )
			{
				for ( int i = 0; i < roomMemberInfos.size(); i++ )
				{
					try
					{
						user_id = Integer.parseInt( roomMemberInfos.get( i ).jid );
					}
					catch ( Exception ex )
					{
						ex.printStackTrace();
						user_id = -1;
					}

					if ( user_id == jid )
					{
						String firstname = roomMemberInfos.get( i ).firstname;
						String lastname = roomMemberInfos.get( i ).lastname;

						if(!CommonUtils.isEmptyString( firstname )
								|| !CommonUtils.isEmptyString( lastname)){

							displayName = UiUtils.abbreviateFullName(
									firstname, lastname);

						}

						break;
					}

				}
			}
		}

		return displayName;
	}

	/**
	 * Does nothing when groupAvatar is null. Otherwise the logo is reset to the default avatar and
	 * the image is loaded asynchronously; a failed or cancelled load leaves the default in place.
	 */
	private void loadRoomAvatar(){
		Log.TRACE(logTag, "showAvatar");

		if ( groupAvatar != null )
		{
			// The action bar is captured so the listener can set the logo once loading completes.
			final ActionBar actionBar = this.getActionBar();

			getActionBar().setLogo( R.drawable.avatar );

			ImageLoader.getInstance().loadImage( groupAvatar,
					avatarOptions, new ImageLoadingListener()
			{

				@Override
				public void onLoadingStarted( String imageUri, View view )
				{

				}

				@Override
				public void onLoadingFailed( String imageUri, View view,
											 FailReason failReason )
				{

				}

				@Override
				public void onLoadingComplete( String imageUri, View view,
											   Bitmap loadedImage )
				{
					final Drawable defAvatar = getResources()
							.getDrawable( R.drawable.avatar );
					// Create rounded bitmap with same dimensions of the Drawable default image
					int bmpSize = ( ( defAvatar.getIntrinsicWidth() > defAvatar
							.getIntrinsicHeight() ) ? defAvatar
							.getIntrinsicWidth() : defAvatar
							.getIntrinsicHeight() );
					if ( loadedImage != null )
					{
						actionBar.setLogo( UiUtils
								.createRoundedBitmapDrawable(
										OncamChatRoomActivity.this,
										loadedImage, bmpSize ) );
					}
					else
					{
						actionBar.setLogo( UiUtils
								.createRoundedBitmapDrawable(
										OncamChatRoomActivity.this,
										( (BitmapDrawable ) defAvatar )
												.getBitmap(), bmpSize ) );

					}

				}

				@Override
				public void onLoadingCancelled( String arg0, View arg1 )
				{

				}
			} );
		}
	}

	/**
	 * An "ExitGroup" broadcast for this room closes the activity unless it is already finishing. A
	 * photo-URL broadcast for this room updates the avatar and the title independently, each only
	 * when its extra is present.
	 */
	public class ExitGroupBroadCastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( action.equalsIgnoreCase( "ExitGroup" ) )
			{
				String groupid = intent.getStringExtra( "groupid" );
				if ( groupid != null && groupid.equals( groupId ))
				{
					if ( !isFinishing() )
					{
						finish();
					}
				}
			}
			else if ( action
					.equalsIgnoreCase( "privateRoomGetPhotoUrl" ) )
			{
				final String roomId = intent
						.getStringExtra( "roomId" );
				if ( roomId != null && roomId.equals( groupId ) )
				{
					String photoUrl = intent
							.getStringExtra( "GroupPhotoUrl" );
					if ( photoUrl != null )
					{
						groupAvatar = photoUrl;
						loadRoomAvatar();
					}
					String subject = intent
							.getStringExtra( "PrivateRoomSubject" );
					if ( subject != null )
					{
						groupName = subject;
						getActionBar().setTitle(groupName);
					}
				}
			}
		}
	}

	/**
	 * Clears the shown messages and requests the history again when the broadcast names this room
	 * and the fragment is attached. The room-id extra must be present, because equals is called on
	 * it directly.
	 */
	class ClearHistoryReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context arg0, Intent intent )
		{
			if ( intent.getAction().equalsIgnoreCase( "clearHistoryPrivateRoom" )
					&& intent.getStringExtra( "clearHistoryPrivateRoom_Id" )
					.equals( groupId ))
			{
				if ( chatFragment != null && chatFragment.isAdded() )
				{
					chatFragment.clearMessages();
					requestRoomHistory( null );
				}
			}
		}

	}

	/**
	 * Dispatches the resume-time broadcasts by action: new messages, member list arrival, history
	 * arrival, typing-state changes and message deletions. Every branch assumes chatFragment is
	 * non-null.
	 */
	public class ConversationBroadCastReciever extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{

			final String action = intent.getAction();
			Log.DEBUG( logTag, "action is: " + action );
			
			if ( action.equalsIgnoreCase( "chatRoomFilter" ) )
			{
				final String from = intent.getStringExtra( "groupchatsentId" );
				String message = intent.getStringExtra( "newGroupMessage" );
				String timestamp = intent
						.getStringExtra( "newGroupMessage_Timestamp" );
				final String mediaUrl = intent
						.getStringExtra( "newGroupMessage_url" );

				String duration = intent
						.getStringExtra( "newGroupMessage_duration" );

				boolean downloaded = intent
						.getBooleanExtra( "newGroupMessage_downloaded", false );
				final boolean own = intent.getBooleanExtra(
						"newGroupMessage_own", false );
				String msgId = intent.getStringExtra( "newGroupMessage_msgId" );

				// quick hack for clearing typing state when message is received
				Intent typingStateClear = new Intent();
				typingStateClear.putExtra("from", from);
				typingStateClear.putExtra("groupid", groupId);
				typingStateClear.putExtra("ChatState", ChatState.paused.toString() );

				chatFragment.updateTypingState(typingStateClear);

				chatFragment.receiveMessage( from, message, timestamp, mediaUrl,
						duration, downloaded, own, msgId );
			}
			else if ( action.equalsIgnoreCase( "FetchedRoomMemberList" ) )
			{
				// Members list arrived; display the history now
				Log.DEBUG(logTag, "Members list was retrieved now");
				// Member names are now available, so the history is shown; it may already have
				// been shown by the fallback timer.
				roomMembersLoaded = true;
				chatFragment.loadRoomHistory();
			}
			else if ( action.equalsIgnoreCase( "FetchedRoomHistory" ) )
			{
				//History was received. Display it as soon as the member list was fetched
				//or a timeout is reached
				if(roomMembersLoaded){
					Log.DEBUG(logTag, "Already got members list. We can display " +
							"the chat history now.");
					chatFragment.loadRoomHistory();
				}else{
					Log.DEBUG(logTag, "Didnt got members list. We will display " +
							"the chat history once we get members list (or once timeout " +
							"occurs).");

					if(historyTimeoutHandler == null){ //Initialize if necessary
						historyTimeoutHandler = new Handler();

						historyTimeoutHandler.postDelayed( new Runnable()
						{
							@Override
							public void run()
							{
								if(!roomMembersLoaded && !isFinishing()){
									Log.WARNING(logTag, "Timeout reached before " +
											"members list was fetched");
									chatFragment.loadRoomHistory();
								}
							}
						}, 2000 );
					}

					// The member-list request is sent on every early history broadcast, while the
					// fallback timer is created only once.
					OncamXmppConnection.getInstance().sendXmppMessageForFetchingRoomMemberList(groupId);
				}

			}
			else if ( action.equals("GroupChatStateAlarm") )
			{
				chatFragment.updateTypingState(intent);

			}
			else if ( action.equals( "ConversationMessageDeleted" ) )
			{
				// A deletion carries two lists under different keys. The sender id is the part of
				// "from" before "@" parsed as an int, so "42@host" gives 42. The first list goes
				// to deleteMessages in one call, and the second goes to deleteMessage one entry at
				// a time.
				ArrayList<String> deletedTimeStamp = intent.getExtras()
						.getStringArrayList( "ConversationMessageDeletedMessageID" );
				String from = intent.getStringExtra( "from" );
				String senderJid = from.split( "@" )[0];
				int jid = Integer.parseInt( senderJid );
				//TODO verify code below:
				try
				{
					UiUtils.logLn( "PG:Chat delete with MessageId" );
					if ( deletedTimeStamp != null
							&& !deletedTimeStamp.isEmpty() )
					{
						chatFragment.deleteMessages(
								deletedTimeStamp, jid );
					}

				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				// A separate try block lets the per-message deletions run even when the bulk
				// deletion above throws.
				try
				{
					if ( deletedTimeStamp != null
							&& !( deletedTimeStamp.isEmpty() ) )
					{
						deletedTimeStamp.clear();
					}
					deletedTimeStamp = intent.getExtras()
							.getStringArrayList(
									"ConversationMessageDeleted" );
					if ( deletedTimeStamp != null
							&& !deletedTimeStamp.isEmpty() )
					{
						for ( String string : deletedTimeStamp )
						{
							chatFragment.deleteMessage( string, jid );
						}
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds the options menu so the video item's icon follows the latest live-call entry in the
	 * cache.
	 */
	private class RefreshMenuReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			invalidateOptionsMenu();
		}
	}

	// Error dialog
	private void showErrorDialog(final int resId)
	{
		// Posts to the main-thread instance so callers on other threads can show the dialog. Any
		// exception from show() is swallowed, and the dialog is then simply not shown.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				if (OncamChatRoomActivity.this != null) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OncamChatRoomActivity.this);
					alertDialogBuilder.setMessage(resId);
					alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = alertDialogBuilder.create();
					try {
						alert.show();
					} catch (Exception e) {
						//Invalid context. Cant show dialog
					}
				}
			}
		});
	}

}
