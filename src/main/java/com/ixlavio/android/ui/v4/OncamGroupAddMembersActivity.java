/*
 * Lets the user pick contacts and either creates a new multi-user chat room from them or invites
 * them to an existing room given in the intent. On the creation path, createNewGroup uploads an
 * avatar through the API client and then creates and configures the room with Smack calls.
 * createSimplifiedGroup instead sends one custom create IQ that carries the config, subject,
 * avatar and member list. Broadcasts handled by PrivateGroupBroadCastReceiver move each flow
 * forward by matching packet ids against pendingIqId or configFormResult. Worker threads set three
 * volatile status flags, which WaitTask polls once a second so that onWaitResult can open the chat
 * room or show an error.
 */
package com.ixlavio.android.ui.v4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.ui.v4.fragments.OncamAddPrivateGroupFragment;
import com.ixlavio.android.ui.v4.fragments.OncamGroupAddMembersFragment;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * Add Members to current group
 */
public class OncamGroupAddMembersActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamGroupAddMembersActivity.class.getSimpleName();

    /**
     * Intent extra keys; onCreate reads the creating and private-chat flags, and onNewIntent reads
     * the group id, existing members and avatar URL only in invite mode.
     */
    public static final String NEW_GROUP_ID_EXTRA = "newgroupId";
    public static final String EXISTING_MEMBERS_EXTRA = "existingGroupmemeber";
    public static final String IS_CREATING_GROUP_EXTRA = "iscreatinggroup";
    public static final String CREATING_NEW_GROUP_EXTRA = "creatingnewgroup";
    public static final String GROUP_NAME_EXTRA = "groupname";
    public static final String AVATAR_URL_EXTRA = "avatarUrl";    
    public static final String IS_PRIVATE_CHAT_EXTRA = "isprivatechat";
    
    private ImageView backArrow;
    private TextView titleTextView;
    private TextView createNewGroupTextView;
    
    // A dialog that is shown while content is loading
	private ProgressDialog progressDialog;

	/**
	 * Bound in onNewIntent from the layout's fragment; it supplies the selected user ids and names
	 * and the group bitmap, so most actions return early or fail while it is null.
	 */
	OncamGroupAddMembersFragment membersFragment;

	// network thread for the XMPP work
	private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");

	/**
	 * Members handed in by the caller in invite mode; filled in onNewIntent.
	 */
	public ArrayList<RoomMemberInfo> existingMembers;
	/**
	 * Id of the room this screen works on: the passed-in id in invite mode, or the generated UUID
	 * once creation starts. It starts as an empty string, and the receiver drops any broadcast
	 * whose room id does not equal it.
	 */
	private volatile String newGroupId = "";
	boolean isCreatingNewGroup = false;
	boolean isPrivateChat = false;
	/**
	 * Status flags use -1 for pending, 1 for done and 0 for failed. They are volatile because
	 * worker threads, the network thread and WaitTask's background loop read and write them
	 * without locks.
	 */
	private volatile int roomCreatedStatus = -1;
	private volatile int wsCallStatus = -1;
	private volatile int inviteStatus = -1;

	/**
	 * UUID of the room being created; a non-null value marks a creation attempt for onDestroy and
	 * for the receiver's room-info refresh.
	 */
	private String groupRoomId;
	private String roomAvatar;
	private String roomSubject;
	/**
	 * Return value of sendConfigurationForm; sendPrivateRoomType continues only when a broadcast's
	 * pending id equals it.
	 */
	private String configFormResult;
	/**
	 * Packet id of the last create or room-type IQ sent. It is written through a main-thread post
	 * so that the receiver can compare it with the ids in incoming broadcasts.
	 */
	private String pendingIqId;

	/**
	 * Registered in onCreate for three actions and unregistered in onDestroy.
	 */
	private PrivateGroupBroadCastReceiver receiver = new PrivateGroupBroadCastReceiver();

	public boolean isCreatingNewGroup() {
		return isCreatingNewGroup;
	}
	
	public boolean isPrivateChat() {
		return isPrivateChat;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v4_oncam_addmembersgroup_layout);
		Intent intent = getIntent();
		// Both flags stay false without an intent, which selects invite mode; the combination
		// picks one of three modes: new group, private chat, or adding to an existing group.
		if(intent != null) {
			isCreatingNewGroup = intent.getBooleanExtra(CREATING_NEW_GROUP_EXTRA, false);
			isPrivateChat = intent.getBooleanExtra(IS_PRIVATE_CHAT_EXTRA, false);
		}

		createNewGroupTextView = (TextView)findViewById(R.id.createNewGroupTextView);
		backArrow = (ImageView)findViewById(R.id.backArrow);
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		
		// In new-group mode the layout's default title and button text are kept. Private chat only
		// retitles the screen and hides the action button, and invite mode relabels both.
		if(isCreatingNewGroup || isPrivateChat) {
			if(isPrivateChat) {
				// set the title to 'New Chat'
				titleTextView.setText(R.string.new_chat);
				// hide the create button
				createNewGroupTextView.setVisibility(View.GONE);
			}
			
		} else {
			titleTextView.setText(R.string.add_contacts);
			createNewGroupTextView.setText(R.string.invite);
		}
		
		// One listener class serves all three views and dispatches on the view id.
		createNewGroupTextView.setOnClickListener(new ActionClickListener());
		backArrow.setOnClickListener(new ActionClickListener());
		titleTextView.setOnClickListener(new ActionClickListener());
		
		// Run here so that the fragment is bound and, in invite mode, the group id is read; it
		// must come after the mode flags are set because it branches on them.
		onNewIntent(getIntent());
		// The same receiver instance is registered with three single-action filters, and one
		// unregisterReceiver call in onDestroy removes it.
		this.registerReceiver(receiver, new IntentFilter("privateRoomCreated"));
		this.registerReceiver(receiver, new IntentFilter("privateRoomAdded"));
		this.registerReceiver(receiver, new IntentFilter("privateRoomSetPrivate"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		//check that as we are coming back package may have unloaded the data so do proper cleanup. 
		if(((OncamApplication)getApplication()).isAppNullState()){
			finishWithResult(false);
		}
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered, so the failure is caught
		// and printed.
		try{
		this.unregisterReceiver(receiver);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		//If user come out without creating group Kill the room.,
		try{
			// A room whose creation started is destroyed on exit unless the upload, room creation
			// and invites all reached status 1; any error from the destroy call is swallowed.
			if(groupRoomId != null && ((wsCallStatus != 1) || (roomCreatedStatus != 1) || (inviteStatus != 1))) {
				MultiUserChat multiUserChat = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), groupRoomId+"@conference.chat.example");
				UiUtils.logLn("PM : CreateNewGroup : onDestroy Room destroy ");
				multiUserChat.destroy("reason", "");
			}
		}catch (Exception e) {
			
		}
	}

	@Override 
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The action bar is hidden because the layout's own back arrow, title and action text act
		// as the header.
		getSupportActionBar().hide();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// New-group and private-chat modes only need the fragment, while invite mode also passes
		// the group id and avatar URL to it.
		if(isCreatingNewGroup || isPrivateChat) {
			membersFragment = (OncamGroupAddMembersFragment)getSupportFragmentManager().findFragmentById(R.id.v4_oncam_followers_fragment);
		}
		else {

			setNewGroupId(intent.getStringExtra(OncamGroupAddMembersActivity.NEW_GROUP_ID_EXTRA));
			// The members come from getIntent(), whose extras must be present here.
			existingMembers = (ArrayList<RoomMemberInfo>)getIntent().getExtras().getSerializable(OncamGroupAddMembersActivity.EXISTING_MEMBERS_EXTRA);
			membersFragment = (OncamGroupAddMembersFragment)getSupportFragmentManager().findFragmentById(R.id.v4_oncam_followers_fragment);
			membersFragment.groupId = getNewGroupId();
			membersFragment.imageUrl = intent.getStringExtra(AVATAR_URL_EXTRA);
		}            		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// Home cancels the screen; send creates or invites exactly as the header action text does.
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithResult(false);
			break;

		case R.id.send:
			if(isCreatingNewGroup) {
				showProgressDialog();
				createNewGroup();
			}
			else {
				inviteMembers();
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item); 
			break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.recommended_user_menu, menu);
		return true;
	}
	/**
	 * Both toast helpers post to the main thread, so worker threads may call them.
	 */
	private void showToastResource(final int resId) {
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(OncamGroupAddMembersActivity.this, resId, Toast.LENGTH_SHORT).show();	
			}
		});
	}

	private void showToastMessage(final String message) {
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(OncamGroupAddMembersActivity.this, message, Toast.LENGTH_SHORT).show();	
			}
		});
	}

	public void createNewGroup(){
		// Flags are reset so that results from an earlier attempt cannot satisfy the new WaitTask.
		roomCreatedStatus = -1;
		wsCallStatus = -1;
		inviteStatus = -1;
		Bitmap groupBitmap;

		// The caller has already shown the progress dialog, so it is hidden before returning when
		// there is no authenticated connection.
		if(!OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
			UiUtils.showToast(this, R.string.not_able_to_connect_to_server);
			hideProgressDialog();
			return;
		}

		// The poller starts before any work so that it sees every status change; it gives up after
		// about 60 seconds.
		new WaitTask().execute();

		// The image is refreshed first so that getGroupBitmap returns the current collage; the
		// default avatar is used when none exists.
		membersFragment.updateGroupImage();

		groupBitmap = membersFragment.getGroupBitmap();
		if(groupBitmap == null) {
			groupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar );
		}

		// The bitmap is scaled to 128x128 and stored as JPEG at quality 90; these bytes are the
		// upload.
		Bitmap scaledBitmap = CommonUtils.getResizedBitmap(groupBitmap, 128, 128);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

		final byte[] byteArray = baos.toByteArray();

		// A random UUID names the new room and becomes newGroupId, so broadcasts for this room
		// pass the receiver's check.
		groupRoomId = UUID.randomUUID().toString();
		setNewGroupId(groupRoomId);
		OncamXmppConnection.NewGroupLastContacted.put(groupRoomId, System.currentTimeMillis());
		// The subject is the user's last name followed by ",name" for each selected member; for
		// example, last name X with picks Ann and Bo gives "X,Ann,Bo".
		roomSubject = OncamApplication.getInstance().getSession().getUser().getLastName();

		List<String> names = membersFragment.getSelectedNames();

		if (names != null && !names.isEmpty()) {
			for(String name : names)
				roomSubject += "," +name;
		}

		final int moderatorId = OncamApplication.getInstance().getSession().getUserId();

		UiUtils.logLn("PM : CreateNewGroup : Thread Start");

		// The upload and the Smack calls block, so they run on a separate thread rather than the
		// UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UiUtils.logLn("PM : CreateNewGroup : Start File Upload");

					// save in memory - used in the OncamChatRoom to extract the avatar
					roomAvatar = OncamApplication.getInstance().getSession().getApiClient().createGroup(groupRoomId, moderatorId, byteArray);
					// The upload counts as done only once createGroup returns without throwing.
					wsCallStatus = 1;

					UiUtils.logLn("PM : CreateNewGroup : File Uploaded = "+roomAvatar);
					MultiUserChat multiUserChat = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), groupRoomId+"@conference.chat.example");

					// Each isFinishing check stops before the next blocking step when the user has
					// left the screen.
					if(!isFinishing()){

						UiUtils.logLn("PM : CreateNewGroup : Send XMPP");
						// The room is created with the user's numeric id as nickname.
						multiUserChat.create(String.valueOf(OncamApplication.getInstance().getSession().getUserId()));
						UiUtils.logLn("PM : CreateNewGroup : Create Group");

						if(!isFinishing()) {
							// The answer form first takes the default for every non-hidden field,
							// then turns on persistence, subject changes by members and
							// invitations.
							Form _configForm = multiUserChat.getConfigurationForm();
							Form _submitForm = _configForm.createAnswerForm();

							for(Iterator i = _configForm.getFields(); i.hasNext();) {
								FormField fld = (FormField)i.next();
								if(!FormField.TYPE_HIDDEN.equals(fld.getType()) && fld.getVariable() != null){

									_submitForm.setDefaultAnswer(fld.getVariable());
								}
							}
							_submitForm.setAnswer("muc#roomconfig_persistentroom", true);
							_submitForm.setAnswer("muc#roomconfig_changesubject", true);
							_submitForm.setAnswer("muc#roomconfig_allowinvites", true);

							if(!isFinishing()) {
								// The result is kept for the later privateRoomAdded broadcast, and
								// the return skips the destroy below.
								configFormResult = multiUserChat.sendConfigurationForm(_submitForm);
								UiUtils.logLn("PM : CreateNewGroup : Form submited "+configFormResult);
								return;
							}
						}
						// This point is reached only when the screen began finishing after the
						// room was created, so the half-configured room is destroyed.
						UiUtils.logLn("PM : CreateNewGroup : thread Room destroy ");
						multiUserChat.destroy("reason", "");
					}
				} catch(Exception e) {
					UiUtils.logLn("PM : CreateNewGroup : Failed "+e.getMessage());
					e.printStackTrace();
					hideProgressDialog();
					if(!isFinishing())
						showErrorDialog(R.string.group_creation_failed);
				}
			}
		}).start();
	}


	public void createSimplifiedGroup(){
		roomCreatedStatus = -1;
		wsCallStatus = -1;
		inviteStatus = -1;

		// It returns silently without a fragment, with a toast without a connection, and silently
		// with no selected members, each time before the dialog is shown.
		if(membersFragment == null)
			return;
		if(!OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
			UiUtils.showToast(this, R.string.not_able_to_connect_to_server);
			return;
		}
		final List<String> membersId = membersFragment.getSelectedUserIds();
		if(membersId.size() == 0){
			return;
		}
		showProgressDialog();
		new WaitTask().execute();

		membersFragment.updateGroupImage();

		Bitmap groupBitmap = membersFragment.getGroupBitmap();
		if(groupBitmap == null) {
			groupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar );
		}

		Bitmap scaledBitmap = CommonUtils.getResizedBitmap(groupBitmap, 128, 128);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

		final byte[] byteArray = baos.toByteArray();

		groupRoomId = UUID.randomUUID().toString();
		setNewGroupId(groupRoomId);
		OncamXmppConnection.NewGroupLastContacted.put(groupRoomId, System.currentTimeMillis());
		roomSubject = OncamApplication.getInstance().getSession().getUser().getLastName();

		List<String> names = membersFragment.getSelectedNames();

		if (names != null && !names.isEmpty()) {
			for(String name : names)
				roomSubject += "," +name;
		}


		final int moderatorId = OncamApplication.getInstance().getSession().getUserId();
		UiUtils.logLn("PM : CreateNewGroup : Thread Start");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UiUtils.logLn("PM : CreateNewSimplifiedGroup : Start File Upload");

					// save in memory - used in the OncamChatRoom to extract the avatar
					roomAvatar = OncamApplication.getInstance().getSession().getApiClient().createGroup(groupRoomId, moderatorId, byteArray);
					wsCallStatus = 1;
					// The IQ goes to the room JID with the moderator id as the resource.
					String groupChatId = groupRoomId+"@conference.chat.example/"+String.valueOf(moderatorId);
					UiUtils.logLn("PM : CreateNewSimplifiedGroup : File Uploaded = "+roomAvatar);
					if (!isFinishing()) {

						// The data form is built by hand with four options, each set to "1", for
						// example "<field var = 'muc#roomconfig_changesubject'
						// ><value>1</value></field>".
						List<String> configProps = new ArrayList<String>();
						configProps.add("muc#roomconfig_changesubject");
						configProps.add("muc#roomconfig_persistentroom");
						configProps.add("muc#roomconfig_allowinvites");
						configProps.add("muc#roomconfig_membersonly");
						Iterator propsIterator = configProps.iterator();
						String configForm = "<config><x xmlns='jabber:x:data' type='submit'>";
						while (propsIterator.hasNext()) {
							configForm += "<field var = '" +(String)propsIterator.next()+ "' ><value>1</value></field>";
						}							
						configForm += "</x></config>";
						UiUtils.logLn("PM : CreateNewSimplifiedGroup submit form:  "+configForm);
						// member names are user-provided, so escape them before placing them in the XML
						String roomInfo = "<subject>" +StringUtils.escapeForXML(roomSubject)+ "</subject>"+"<avatar>"+roomAvatar+"</avatar>";
						StringBuilder membersBuilder = new StringBuilder();									
						membersBuilder.append("<members>");
						// Each selected id becomes a MUCUser item with affiliation "member" whose
						// JID is the id at the chat domain; the items are wrapped in a members
						// element.
						for(int i = 0; i < membersId.size();i++){
							MUCUser.Item memberItem = new MUCUser.Item("member", null);
							memberItem.setJid(membersId.get(i)+"@chat.example");
							memberItem.setActor(null);
							memberItem.setReason(null);							
							String itemXML = memberItem.customToXMLAttributes();
							membersBuilder.append(itemXML);
						}
						membersBuilder.append("</members>");
						UiUtils.logLn("PM : CreateNewSimplifiedGroup members :  "+membersBuilder.toString());
						// The payload is the form, then subject and avatar, then members;
						// sendCreateRoomIq wraps it in the create query.
						sendCreateRoomIq(groupChatId,configForm+roomInfo+membersBuilder.toString());
					} 
				} catch(Exception e) {
					UiUtils.logLn("PM : CreateNewSimplifiedGroup : Failed "+e.getMessage());
					e.printStackTrace();
					hideProgressDialog();
					showErrorDialog(R.string.group_creation_failed);
				}
			}
		}).start();

	}

	public void sendCreateRoomIq(final String roomName, final String subElement) {
		// The anonymous IQ subclass supplies only the child element: a muc#create query around the
		// given XML.
		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='http://jabber.org/protocol/muc#create'>"+subElement+"</query>";
			}
		};

		networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {

				// The sender, recipient and SET type are filled in on the network thread just
				// before sending.
				iq.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
				iq.setTo(roomName);
				iq.setType(IQ.Type.SET);

				// remember the packet id so that the broadcast result can be matched to it
				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

					@Override
					public void run() {
						pendingIqId = iq.getPacketID();
					}
				});

				// The reply is not handled here; it arrives as a privateRoomCreated broadcast that
				// the receiver matches against pendingIqId.
				OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				return null;
			}

			@Override
			public void onResult(Void result) {
			}

			@Override
			public void onException(Exception e) {
				// A send failure hides the dialog and shows the error unless the screen is already
				// finishing.
				hideProgressDialog();
				if(!isFinishing())
					showErrorDialog(R.string.group_creation_failed);
			}
		});
	}

	public void sendPrivateRoomType(final String pendingSuffix) {
		// A broadcast without a pending id is ignored.
		if (pendingSuffix == null) {
			return;
		}

		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='http://jabber.org/protocol/muc#roomtype'><room type=\"private\"/></query>";
			}
		};

		// Subject and room id are captured on the calling thread before the task is queued.
		final String roomName = roomSubject.trim();
		final String roomId = groupRoomId;

		networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {

				// The step continues only when the broadcast's pending id equals the id returned
				// by the config-form submit from createNewGroup; otherwise it does nothing.
				if ((configFormResult == null) || !configFormResult.equals(pendingSuffix)) {
					return null;
				}
				MultiUserChat multiUserChat = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), roomId+"@conference.chat.example");
				// The subject is set first, then a groupchat message carrying the avatar as an
				// unnamespaced extension is sent, and last the room-type IQ.
				multiUserChat.changeSubject(roomName);

				Message modifiedPropertiesMessage = new Message(multiUserChat.getRoom(), Message.Type.groupchat) {
					@Override
					protected synchronized String getExtensionsXML() {
						return "<avatar>"+roomAvatar+"</avatar>";
					}

					@Override
					public String getXmlns() {
						return "";
					}
				};
				// The message overrides getXmlns to return an empty string, and its extension XML
				// is the avatar element alone.
				OncamXmppConnection.getInstance().getConnection().sendPacket(modifiedPropertiesMessage);

				iq.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
				iq.setTo(multiUserChat.getRoom());
				iq.setType(IQ.Type.SET);

				// remember the packet id so that the broadcast result can be matched to it
				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

					@Override
					public void run() {
						pendingIqId = iq.getPacketID();
					}
				});

				// The reply to this IQ is expected as a privateRoomSetPrivate broadcast, matched
				// by onPrivateSetResult.
				OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				return null;
			}

			@Override
			public void onResult(Void result) {
			}

			// Errors are dropped, so a failure here ends in WaitTask's timeout.
			@Override
			public void onException(Exception e) {
			}
		});
	}

	/**
	 * The room counts as created, and invites start, only when the broadcast's pending id equals
	 * the room-type IQ's id; either id being null stops it.
	 */
	public void onPrivateSetResult(final String pendingSuffix, String roomId) {

		if(pendingSuffix == null)
			return;
		if (pendingIqId == null) {
			return;
		}

		if (pendingIqId.equals(pendingSuffix)) {
			roomCreatedStatus = 1;
			inviteMembers();
		}
	}


	private void inviteMembers(){
		if(membersFragment == null)
		    return;
		final List<String> members = membersFragment.getSelectedUserIds();

		// On the creation path the invite flag is set before sending, so completion does not wait
		// for the invitations.
		if(isCreatingNewGroup){
			inviteStatus = 1;
		}

		// call returns null when there is no connection or no selected member, and true after
		// every invitation is sent; onResult maps that to the finish result in invite mode.
		networkThread.post(new AsyncNetworkThread.ResultTask<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				MultiUserChat multiUserChat = null;
				if(OncamXmppConnection.getInstance().getConnection() == null) {
					return null;
				}

				if(members.size() == 0) {
					return null;
				}

				// The room JID comes from newGroupId, which in invite mode is the id passed in the
				// intent.
				multiUserChat = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), getNewGroupId()+"@conference.chat.example");

				String id = String.valueOf(OncamApplication.getInstance().getSession().getUserId());


				// One invitation with a fixed reason text is sent to each selected member's JID.
				for(int j = 0; j < members.size(); j++) 
					multiUserChat.invite(members.get(j)+"@chat.example", "Meet me in this excellent room -- from Morgan");

				return true;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
				// This flag makes WaitTask end with "XMPPInviteMemberCallFailed" on the creation
				// path.
				inviteStatus = 0;
			}

			@Override
			public void onResult(final Boolean result) {
				// In invite mode the screen closes with OK when invitations were sent, and with
				// CANCELED otherwise; on the creation path WaitTask drives what happens next.
				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
					@Override
					public void run() {
						inviteStatus = 1;
						if(!isCreatingNewGroup) {
							if(result != null)
								finishWithResult(true);
							else 
								finishWithResult(false);
						} 
					}
				});

			} 
		});
	}

	@Override
	public void onBackPressed() {
		// In creation mode back finishes without setting a result; otherwise it reports
		// RESULT_CANCELED.
		if(isCreatingNewGroup) {
			finish();
		}
		else {
			finishWithResult(false);
		}
	}

	public void finishWithResult(boolean isSuccess) {
		// On success the group bitmap is stored under "collageImage" on this activity's own
		// intent, and then the result code is set.
		if(isSuccess) {
			setResult(RESULT_OK);
			if(membersFragment != null) {
				getIntent().putExtra("collageImage", membersFragment.getGroupBitmap());
			}
		}
		else
			setResult(RESULT_CANCELED);

		finish();
	}

	/**
	 * The setter and getter wrap the volatile id shared with the network thread and the receiver.
	 */
	private void setNewGroupId(String groupId) {
		newGroupId = groupId;
	}

	private String getNewGroupId() {
		return newGroupId;
	}

	@Override
	public void showProgressDialog() {
		// The dialog is built once and reused, and it ignores cancel-by-touch; its back handler
		// dismisses it and finishes the screen. show is wrapped because it throws once the window
		// is gone.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				// create the progress dialog if it hasnt already been created
				if(progressDialog == null) {
					// back on the dialog dismisses it and closes this screen
					progressDialog = new ProgressDialog(OncamGroupAddMembersActivity.this) {
						@Override
						public void onBackPressed() {
							try { progressDialog.dismiss(); } catch (Exception e) {}
							finish();
						}
					};

					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getResources().getString(R.string.loading));
				}

				try { progressDialog.show(); } catch (Exception e) {}				
			}
		});
	}

	@Override
	public void hideProgressDialog() {
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				// It does nothing when the dialog was never created or is not showing.
				if(OncamGroupAddMembersActivity.this != null && progressDialog != null) {
					try {
						if(progressDialog.isShowing())
							progressDialog.dismiss();					
					} catch (Exception e) {}
				}
			}
		});
	}

	/**
	 * Posted to the main thread so that workers can call it; OK closes the dialog and finishes the
	 * screen.
	 */
	private void showErrorDialog(final int message) {
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				if(OncamGroupAddMembersActivity.this != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(OncamGroupAddMembersActivity.this);
					builder.setMessage(message);
					builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});

					AlertDialog alert = builder.create();
					try {
						alert.show();					
					} catch (Exception e) {}
				}
			}
		});
	}

	/**
	 * It polls the three flags once a second for at most 60 rounds and returns the first status
	 * found, checking in order: upload failed, room failed, invite failed, all done, screen
	 * finishing. If all three reach 1 on the fifth round it returns "AllCompleted"; if nothing
	 * changes it returns "TimeOut" after the sixtieth.
	 */
	class WaitTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {

			UiUtils.logLn("PM : CreateNewGroup : WaitingTimer doInBackground start");
			String status = "TimeOut";
			 
			// The counter counts down from 60 and is decremented before the checks, so the log
			// shows 59 through 0.
			for (int timeOutCounter = 60; timeOutCounter!= 0;) {
				timeOutCounter--;
				if(wsCallStatus == 0) {
					status = "WSCallFailed";
					break;
				}else if(roomCreatedStatus == 0) {
					status = "XMPPCallFailed";
					break;
				}
				if(inviteStatus == 0) {
					status = "XMPPInviteMemberCallFailed";
					break;
				}
				if(wsCallStatus == 1 && roomCreatedStatus == 1 && inviteStatus == 1) {
					status = "AllCompleted";
					break;
				}
				if(isFinishing()){
					status = "isFinishing";
					break;
				}
				UiUtils.logLn("PM : CreateNewGroup : WaitingTimer doInBackground counter="+timeOutCounter+" : "+wsCallStatus+" : "+roomCreatedStatus+" : "+inviteStatus);
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}			

			return status;
		}

		/**
		 * onPostExecute runs on the UI thread, so onWaitResult may start activities and show
		 * dialogs.
		 */
		@Override
		protected void onPostExecute(String result) {
			onWaitResult(result);
		}
	}

	/**
	 * On "AllCompleted" the screen only finishes during a call. Otherwise it opens the chat room
	 * with CLEAR_TOP, passing the room id as "userid", the subject as "username", the avatar and
	 * the moderator id. Any other status shows the error unless the screen is finishing.
	 */
	protected void onWaitResult(String result) {
		hideProgressDialog();
		if(result.equals("AllCompleted")) {
			UiUtils.logLn("PM : CreateNewGroup : Success "+result+" : "+wsCallStatus+" : "+roomCreatedStatus+ " : "+inviteStatus);

			if(OncamXmppConnection.getInstance().isInCall())
				finish();
			else {
				Intent intent = new Intent(OncamGroupAddMembersActivity.this, OncamChatRoomActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("userid", groupRoomId);
				intent.putExtra("username", roomSubject);
				intent.putExtra("roomavatar", roomAvatar);
				intent.putExtra("moderatorId", OncamApplication.getInstance().getSession().getUserId());
				startActivity(intent);
				finish();
			}
		}
		else{
			UiUtils.logLn("PM : CreateNewGroup : Failed "+result+" : "+wsCallStatus+" : "+roomCreatedStatus+ " : "+inviteStatus);
		    if(!isFinishing()) {
		    	showErrorDialog(R.string.group_creation_failed);
		    	}
		}
	}

	class ActionClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The action text creates or invites exactly as the menu send item does, and the title
			// and back arrow cancel.
			if(v.getId() == R.id.createNewGroupTextView) {
				if(isCreatingNewGroup) {
					showProgressDialog();
					createNewGroup();
				}
				else {
					inviteMembers();
				}
			}
			else if((v.getId() == R.id.titleTextView) ||
					(v.getId() == R.id.backArrow)) {
					finishWithResult(false);
			}
		}
	}
	

	public class PrivateGroupBroadCastReceiver extends BroadcastReceiver {
        /**
         * Extra keys that the broadcasts use for the room id and the two pending packet ids.
         */
        public static final String ROOM_ID = "Room_Id";

        public static final String GROUP_ADD_PENDING_ID = "GroupAddPendingId";

        public static final String PRIVATE_SET_PENDING_ID = "PrivateSetPendingId";

        @Override
        public void onReceive(Context context, Intent intent) {
            String roomId = intent.getStringExtra(ROOM_ID);
            String action = intent.getAction();
            UiUtils.logLn("PM : CreateNewGroup : PrivateGroupBroadCastReceiver action="+action+" groupId="+roomId+" newGroupId="+newGroupId);
            // Broadcasts for any room other than newGroupId are dropped, so nothing is handled
            // before a group id exists.
            if (roomId == null || !roomId.equals(newGroupId)) 
                return;

            OncamAddPrivateGroupFragment privateGroupFragment = (OncamAddPrivateGroupFragment)getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);

            // privateRoomAdded leads to the room-type step, privateRoomSetPrivate leads to the
            // invites, and privateRoomCreated answers the simplified create IQ.
            if(action.equalsIgnoreCase("privateRoomAdded")) {
               sendPrivateRoomType(intent.getStringExtra(GROUP_ADD_PENDING_ID));
            }else if(action.equalsIgnoreCase("privateRoomSetPrivate")) {
                onPrivateSetResult(intent.getStringExtra(PRIVATE_SET_PENDING_ID), intent.getStringExtra(ROOM_ID));
            }else if(action.equalsIgnoreCase("privateRoomCreated")) {
            	UiUtils.logLn("PM : CreateNewSimplifiedGroup Successfully");
            	String groupAddPendingId = intent.getStringExtra(GROUP_ADD_PENDING_ID);
            	String iqReturnType=intent.getStringExtra("return");
            	if(pendingIqId != null ) {
            		// Only a reply whose pending id equals pendingIqId, ignoring case, counts.
            		if(groupAddPendingId != null && pendingIqId.equalsIgnoreCase(groupAddPendingId)) {
            			roomCreatedStatus = 1;
            			inviteStatus  = 1;
            			hideProgressDialog();
	            		if((iqReturnType != null) && !iqReturnType.trim().isEmpty()){

	            		}
	            		// A "return" extra equal to the IQ result type closes the screen with OK.
	            		// Any other value resets the flags to -1 and shows the error.
	            		if(iqReturnType != null && iqReturnType.equalsIgnoreCase(IQ.Type.RESULT.toString()))
	            			finishWithResult(true);
	            		else{
	            			roomCreatedStatus = -1;
	            			inviteStatus  = -1;
	            			showErrorDialog(R.string.group_creation_failed);
	            		}
            		}
            	}
            }
           
            // After any broadcast for this room, once an IQ id and a created room id both exist,
            // the room's info is fetched again.
            if(pendingIqId != null && groupRoomId != null) {               
                OncamXmppConnection.getInstance().fetchRoomInfoByIds(Arrays.asList(groupRoomId));
            }
        }
    }

}
