/*
 * Shows a one-to-one chat screen for the user named in the launching intent. The same intent setup
 * runs from both onCreate and onNewIntent: it reads the contact fields, fills the action bar and
 * marks the contact as the current, recent and read chat. onResume clears the shared conversation
 * list, requests the latest history page and registers broadcast receivers; onPause unregisters
 * them. Those receivers refresh the OncamConversationFragment, update the last-seen subtitle,
 * remove deleted messages, rebuild the call menu or close the screen. The video and drop-in menu
 * items are shown only when the matching PeopleInfo entry grants permission.
 */
package com.ixlavio.android.ui.v4;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.fragments.chat.OncamConversationFragment;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class OncamConversationActivity extends OncamFragmentBaseActivity {
	private final String logTag = OncamConversationActivity.class
			.getSimpleName();
	private OncamConversationFragment chatFragment;
	private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
	private ConversationBroadCastReciever conversationReceiver = new ConversationBroadCastReciever();
	private PBroadCastReciever profileReceiver = new PBroadCastReciever();
	private UserFinishReceiver userFinishReceiver = new UserFinishReceiver();
	public String userId, userName, firstName;
	String lastName, userImage, lastContacted;

	private DisplayImageOptions displayOptions;

	/**
	 * Updates the chat input state when the XMPP connection is restored or lost.
	 * */
	public void handleReconnectBroadcast(Intent intent) {
		// Handles only two cases: a TimerResponse extra of 6 refreshes the conversation and
		// enables the three input views, and a "ConnectionLost" msg disables them. Any other
		// intent is ignored.
		if (intent != null) {
			UiUtils.logLn("RTM: ReConnectBroadcastReceiver : onReceive called : " + intent);
			intent.getIntExtra("RequestCode", -1);
			int timerResponse = intent.getIntExtra("TimerResponse", -1);
			String msg = intent.getStringExtra("msg");
			intent.getStringExtra("ping_response");
			if (timerResponse == 6) {
				if (chatFragment != null) {
					chatFragment.refreshConversation();
					UiUtils.toggleUIAccToXmppCon(chatFragment, true, false, R.id.v4_oncam_conversation_input_text,
							R.id.v4_oncam_conversation_input_recording, R.id.v4_oncam_conversation_input_send);
				}
			} else if (msg != null && msg.equalsIgnoreCase("ConnectionLost")) {
				if (chatFragment != null) {
					chatFragment.animateBucketDelete();
				}
				UiUtils.toggleUIAccToXmppCon(chatFragment, false, false, R.id.v4_oncam_conversation_input_text,
						R.id.v4_oncam_conversation_input_recording, R.id.v4_oncam_conversation_input_send);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(logTag, "");
		OncamApplication app = (OncamApplication) getApplication();
		// In the app's null state the screen closes and the state machine moves to reOpenState, so
		// no layout, fragment or receiver is set up.
		if(app.isAppNullState()){
			finish();
			app.getFSM().moveToState(AppStateFlow.reOpenState);
		}
		else{
			setContentView(R.layout.v4_oncam_conversation_layout);
			chatFragment = (OncamConversationFragment) getSupportFragmentManager()
					.findFragmentById(R.id.v4_oncam_chat_fragment);

			displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar)
			.showImageForEmptyUri(R.drawable.avatar)
			.showImageOnFail(R.drawable.avatar)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();

			// Runs the launch intent through the same setup path that later intents use, so fields
			// and the action bar are filled in one place.
			onNewIntent(getIntent());

			// Stays registered until onDestroy, unlike the receivers registered in onResume, so
			// the screen can be closed even while paused.
			registerReceiver(userFinishReceiver, new IntentFilter(
					"UpdateContactsSearchResult"));
			View view = findViewById(R.id.chatRootLayout);
			chatFragment.attachKeyboardDismissListener(view);
		}
	}


	@Override
	public void onBackPressed() {
		// Calls finish directly rather than the inherited back handling.
		super.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Everything runs in one try block, so a missing extras bundle or a non-numeric userId
		// logs the error and skips the remaining steps.
		try {
			Bundle data = intent.getExtras();
			userId = data.getString("userid");
			userName = data.getString("username");
			userImage = data.getString("userimage2");
			firstName = data.getString("firstname");
			lastName = data.getString("lastname");
			lastContacted = data.getString("lastContacted", null);

			UiUtils.hideConversationAlertDialog_back(this);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setLogo(R.drawable.avatar);
			getActionBar().setTitle(UiUtils.abbreviateFullName(firstName, lastName));

			// Clears any last-seen value left from a previous chat before the history reply stores
			// a new one.
			OncamXmppConnection.getInstance().setmCurrentUserLastSeen("");

			if (lastContacted != null && !lastContacted.equals("")) {
				getActionBar().setSubtitle(getString(R.string.last_seen_chat, lastContacted));
			}

			loadAvatarLogo();

			chatFragment.setChatJid(userImage);

			OncamXmppConnection.getInstance().setCurrentUserChatId(userId);
			OncamXmppConnection.getInstance().moveUserToRecentGroup(userId);

			// The numeric id is the part of userId before the first "@"; it is parsed as an int,
			// so a non-numeric prefix ends the setup here.
			OncamApplication.getInstance().getSession().getContactStore().addNewRecentContact(
					new UserInfo(Integer.parseInt(userId.split("@")[0]), userName,
							firstName + " " + lastName, userImage));
			if(userId != null)
				OncamApplication.getInstance().getSession().getContactStore().resetUnreadStatus(userId);

			if(userId != null)
				CommonUtils.cancelOngoingBGNotification(this, userId.split("@")[0].hashCode());
		} catch (Exception e) {
			CommonUtils.printStackTrace(e);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.hideConversationAlertDialog_back(this);
		registerReceiver(conversationReceiver, new IntentFilter("conversation"));
		registerReceiver(conversationReceiver, new IntentFilter(
				"ConversationMessageDeleted"));
		registerReceiver(conversationReceiver, new IntentFilter(
				"ConversationFetchedHistory"));
		registerReceiver(conversationReceiver, new IntentFilter("ChatStateAlarm"));
		// The conversation list is shared through OncamXmppConnection, so it is emptied before the
		// fresh history request with a null timestamp, which is sent as an empty value.
		OncamXmppConnection.getInstance().getConversationList().clear();
		requestChatHistory(null);
		registerReceiver(profileReceiver, new IntentFilter(
				"RefreshProfilePermission"));
		registerReceiver(profileReceiver, new IntentFilter("RefreshRecentList"));
		registerReceiver(profileReceiver, new IntentFilter("ThemGranted"));
		// Re-enables the item that a menu selection disabled. Drop-in is re-enabled only while
		// permission still holds.
		if(dropInItem != null && hasDropInPermission())
			dropInItem.setEnabled(true);
		if(videoItem != null)
			videoItem.setEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(userId != null)
			OncamApplication.getInstance().getSession().getContactStore().resetUnreadStatus(userId);
		// Unregisters both receivers here, so the later unregister in onDestroy can throw and is
		// wrapped in try.
		unregisterReceiver(conversationReceiver);
		unregisterReceiver(profileReceiver);
	}

	@Override
	protected void onDestroy() {
		// Only when the fragment reports a sent message is the recent list updated, using the name
		// part of the JID.
		if (chatFragment != null&&chatFragment.messageSent) {
			OncamXmppConnection.getInstance().updateRecentListFromMessage(StringUtils.parseName(userId));
		}

		try {
			unregisterReceiver(conversationReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(userFinishReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public class ConversationBroadCastReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.INFO(logTag, "action is : " + action);
			// After a refresh, the list auto-scrolls only when the last visible row is the one
			// before the newest. For example, with 15 messages and row 13 visible, it scrolls to
			// 15; otherwise the reader's position is kept.
			if (action.equalsIgnoreCase("conversation")) {
				chatFragment.onChatStateChanged(null);
				chatFragment.refreshConversation();
				if (chatFragment.getListView().getLastVisiblePosition() + 1 == OncamXmppConnection
						.getInstance().getConversationList().size() - 1) {
					chatFragment.getListView().smoothScrollToPosition(
							OncamXmppConnection.getInstance()
							.getConversationList().size());
				}
			} else if (action.equalsIgnoreCase("ConversationFetchedHistory")) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String tmp = OncamXmppConnection.getInstance().getmCurrentUserLastSeen();
						// The stored value is parsed as a number, divided by 1000 and formatted as
						// "MMM d, yyyy". A parse failure sets tmp to null, so the subtitle keeps
						// its previous text.
						if (!tmp.equals("")) {
							try {
								long timestamp = Long.parseLong(tmp);
								if (timestamp != 0) {
									timestamp /= 1000;
									lastContacted = DateUtils2.formatMillis(timestamp, "MMM d, yyyy");
								}
							} catch (Exception e) {
								tmp = null;
							}
							if (tmp != null && !tmp.equals("") && lastContacted != null && !lastContacted.equals("")) {
								getActionBar().setSubtitle(getString(R.string.last_seen_chat, lastContacted));
							}
						}
					}
				});

				chatFragment.refreshConversation();
				int size = OncamXmppConnection.getInstance()
						.getConversationList().size();
				// History arrives in pages of 10, so the selection lands on the remainder of the
				// list size. For example, 23 messages select row 3, and 20 messages select row 10.
				chatFragment.getListView().setSelection(
						size % 10 == 0 ? 10 : size % 10);
			} else if (action.equals("ChatStateAlarm")) {
				chatFragment.onChatStateChanged(intent);
			} else if (action.equals("ConversationMessageDeleted")) {
				ArrayList<String> listMessageId = intent.getExtras()
						.getStringArrayList("ConversationMessageDeletedMessageID");
				String from = intent.getStringExtra("from");
				try {
					// The first pass removes messages by id in a single call. It has its own try,
					// so a bad sender value or a failure here still lets the second pass run.
					int userId = Integer.parseInt(from.split("@")[0]);

					if (listMessageId != null && !listMessageId.isEmpty()) {
						UiUtils.logLn("PG:Chat delete with MessageId");
						chatFragment.removeMessages(listMessageId, userId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Delete chat messages by timestamp.
				try {
					if (listMessageId != null && !listMessageId.isEmpty())
						listMessageId.clear();

					listMessageId = intent.getExtras().getStringArrayList("ConversationMessageDeleted");

					int userId = Integer.parseInt(from.split("@")[0]);

					if (listMessageId != null && !listMessageId.isEmpty()) {
						UiUtils.logLn("PG:Chat delete with timestamp");
						for (String message : listMessageId) {
							chatFragment.removeMessage(message, userId);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	MenuItem dropInItem, videoItem;

	/**
	 * Opening video disables drop-in and opening drop-in disables video, so only one call path
	 * starts until onResume re-enables them.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			try {
				UiUtils.hideSoftKeyboard(this);
				// CLEAR_TOP brings an existing profile activity to the front. The user id is sent
				// as an int, taken from the "@" prefix.
				startActivity(new Intent(this, OncamProfileActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("userid", Integer.parseInt(userId.split("@")[0]))
				.putExtra("username", userName)
				.putExtra("firstname", firstName)
				.putExtra("lastname", lastName)
				.putExtra("photourl", userImage));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		case R.id.video:
			dropInItem.setEnabled(false);
			OncamLiveChat.startPrivateCall(this, 1, userId, userName, firstName,
					lastName, userImage, userImage, null, null);
			return true;
		case R.id.dropin:
			videoItem.setEnabled(false);
			if (hasDropInPermission()) {
				OncamLiveChat.startDropIn(this, true, userId, userName, firstName, lastName,
						userImage, userImage, true);
			} else {
				Toast.makeText(
						this,
						getString(R.string.you_dont_have_dropin_permission),
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.conversation_menu, menu);
		dropInItem = menu.findItem(R.id.dropin);
		videoItem = menu.findItem(R.id.video);

		// With permission, drop-in gets the parachute icon; without it, the item is hidden. Video
		// is shown or hidden by the private-call check.
		if(hasDropInPermission()) {
			dropInItem.setIcon(R.drawable.ic_drop_in_parachute);
		}
		else{
			dropInItem.setVisible(false);
		}
		if(hasPrivateCallPermission()){
			videoItem.setVisible(true);
		}
		else{
			videoItem.setVisible(false);
		}
		invalidateOptionsMenu();
		return true;
	}

	private boolean hasDropInPermission() {
		boolean hasDropInPermission = false;
		List<PeopleInfo> people = OncamXmppConnection.getInstance()
				.getPeopleInfos();
		// Scans the people list for the entry whose userid equals this chat's userId. The check is
		// true only if its dropin value is "3" or "2". A null userId, or an empty or null list,
		// gives false.
		if (userId != null && people != null && !people.isEmpty()) {

			for (PeopleInfo pi : people) {
				if (pi.userid != null && pi.userid.equals(userId)) {
					if (pi.dropin.equals("3") || pi.dropin.equals("2")) {
						hasDropInPermission = true;
						break;
					}
				}
			}
		}
		return hasDropInPermission;
	}

	private boolean hasPrivateCallPermission() {
		boolean hasPrivateCallPermission = false;
		List<PeopleInfo> people = OncamXmppConnection.getInstance().getPeopleInfos();
		// Same scan as the drop-in check, but it tests the privCall value for "3" or "2".
		if(userId != null && people != null && !people.isEmpty()){
			for (PeopleInfo pi : people) {
				if(pi.userid != null && pi.userid.equals(userId)){
					if(pi.privCall.equals("3") || pi.privCall.equals("2")){
						hasPrivateCallPermission = true;
						break;
					}
				}
			}
		}
		return hasPrivateCallPermission;
	}

	public class PBroadCastReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilding the menu makes onCreateOptionsMenu run the permission checks again after
			// profile or recent-list changes.
			invalidateOptionsMenu();
		}

	}

	private class UserFinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getBooleanExtra("follow", false);

			String username = intent.getStringExtra("username");

			// Only a broadcast naming this chat's userName closes the screen, and it does not
			// finish twice.
			if (username != null && username.equals(userName)) {
				if (!isFinishing())
					finish();
			}
		}
	}

	/**
	 * To get the last <number> of chat messages.
	 * */
	public void requestChatHistory(final String timestamp) {
		// A null timestamp becomes an empty string, and the value is XML-escaped before it goes
		// into the command.
		final String timeString = timestamp == null ? "" : timestamp;

		Log.INFO(logTag, "");

		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='11storage' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='timestamp'><value>"
						+ StringUtils.escapeForXML(timeString)
						+ "</value></field><field var='count'><value>10</value></field></x></command>";
			}
		};
		// setDefaultXmlns is static, so it affects every IQ built afterwards, not just this one.
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(userId.split("@")[0] + "@storage.chatweb.example");
		iq.setType(IQ.Type.GET);
		Log.INFO(logTag, "iq message is : " + iq.toXML());

		// Sends on the shared "_xmpp" network thread, away from the UI thread. With no connection,
		// nothing is sent. Send errors reach onException and are only logged.
		networkThread.post(new AsyncNetworkThread.ResultTask() {
			@Override
			public Object call() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null)
					OncamXmppConnection.getInstance().getConnection()
					.sendPacket(iq);
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(logTag,
						"Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * Changes the logo of the action bar
	 * */
	private void loadAvatarLogo() {
		final ActionBar actionBar = getActionBar();
		// Shows the placeholder avatar at once; the loader callback replaces it with a rounded
		// image later.
		getActionBar().setLogo(R.drawable.avatar);

		ImageLoader.getInstance().loadImage(userImage, displayOptions, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Finally create the rounded drawable and assign for it.
				Drawable drawable = getResources().getDrawable((R.drawable.avatar));
				// The rounding size is the larger side of the placeholder avatar. For example,
				// 96×80 gives 96, so loaded and fallback logos match in size.
				int largerDimen;
				if(drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight())
					largerDimen = drawable.getIntrinsicWidth();
				else
					largerDimen = drawable.getIntrinsicHeight();

				// A null bitmap falls back to rounding the placeholder avatar's own bitmap.
				if (loadedImage != null)
					actionBar.setLogo(UiUtils.createRoundedBitmapDrawable(OncamConversationActivity.this,
							loadedImage, largerDimen));
				else
					actionBar.setLogo(UiUtils.createRoundedBitmapDrawable(OncamConversationActivity.this,
							((BitmapDrawable)drawable).getBitmap(), largerDimen));
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
}
