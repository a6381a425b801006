/*
 * Runs a live text chat for a call in a full-screen dialog backed by an XMPP multi-user chat room.
 * createGroup, openRoom or openRoomIfJoined build the room name from owner, target and session
 * type, then build the MultiUserChat, create or subscribe to the room and join it on background
 * threads, retrying through the Handler until joined. Each successful join is broadcast to the
 * activity as "RoomJoined". Typed text is added to ChatMessageAdapter.messages and sent to the
 * room, while receiveMessage, called from outside, appends incoming lines or refreshes the
 * timestamps of replayed history. The joined, left and cancelled flags gate the sends and joins,
 * and a long press on an own message leads to a delete request plus local removal.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.GiftInfo;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.controls.UserListAdapter;
import com.ixlavio.android.ui.v4.components.CallbackRegistry;
import com.ixlavio.android.ui.v4.components.RoomNodeService;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Use the {@link LiveChatDialogFragment#newInstance} factory method to create
 * an instance of this fragment.
 * 
 */
public class LiveChatDialogFragment extends DialogFragment
{

	/**
	 * Delay before joinRoom is retried through MSG_REJOIN_ROOM after a failed join.
	 */
	public static final int REJOIN_DELAY_MS = 1000;
	private static final String ROOM_PREFIX = "temporaryroom";
	private static final String PRIVATE_SESSION_TYPE = "privatesession";
	private static final String LOG_TAG = LiveChatDialogFragment.class
			.getSimpleName();
	/**
	 * Delay between checks of the XMPP connection, and before retrying room setup, through
	 * MSG_JOIN_ROOM.
	 */
	public static final int RETRY_DELAY_MS = 1000;
	/**
	 * Written by applySessionType on the caller's thread and read by getRoomName on the background
	 * threads started here.
	 */
	private volatile String sessionType;
	private volatile int roomOwnerId;
	private String roomName;
	private MultiUserChat multiUserChat;
	/**
	 * Part of the room name until a caller sets it, so getRoomName yields "temporaryroom" + owner
	 * + "-1" + session type.
	 */
	private String targetUserId = "-1";
	/**
	 * Index 0 is kept for the room owner's name; other users get entries 1 to 5 in turn through
	 * addMessage.
	 */
	private static final int[] USER_COLORS = new int[] { -12748041, -1131725,
			-2679904, -4896268, -1163714, -3421237 };
	/**
	 * Next palette index to hand out; it starts at 1 because 0 belongs to the owner, and
	 * addMessage wraps it from 6 back to 1.
	 */
	private int colorIndex = 1;
	/**
	 * Maps a user name to the color it was first given; only addMessage fills it and nothing
	 * clears it.
	 */
	private HashMap<String, Integer> userColorMap = new HashMap<String, Integer>();

	private ChatMessageAdapter chatAdapter = null;

	private AlertDialog dialog;

	/**
	 * sendDeleteMessage posts its packet to this thread, looked up by the name "_xmpp", instead of
	 * sending on the UI thread.
	 */
	private AsyncNetworkThread networkThread = AsyncNetworkThread
			.getInstance("_xmpp");

	private RoomNodeService roomNodes;

	private RoomNodeService.Callback roomResultCallback;

	/**
	 * Compared case-insensitively with message user names for the owner color; empty until
	 * setOwnerName is called.
	 */
	private String ownerName = "";
	private EditText inputText;
	private ListView chatListView;

	public interface RoomChangeListener
	{
		public void onRoomChanged(String roomName);
	}

	public String getTargetUserId()
	{
		return targetUserId;
	}

	public void setTargetUserId(String targetUserId)
	{
		this.targetUserId = targetUserId;
	}

	private Activity activity;
	/**
	 * joined turns true only after a successful join in joinRoom, and left turns true when
	 * leaveRoom starts; openRoom resets both to false, while cancelled, set by cancel, is never
	 * reset, so joinRoom returns early for good after cancel.
	 */
	private boolean joined = false;
	private boolean left = false;
	private boolean cancelled = false;
	/**
	 * touchAllowed and touchStart are shared by the list's keyboard listener and every row's swipe
	 * listener, so each gesture is decided only once across both.
	 */
	private boolean touchAllowed = true;
	private Point touchStart = null;
	/**
	 * Timestamp of the own message chosen by long press; "0" means none is selected, and
	 * removeMessage resets it to "0".
	 */
	private String selectedTimestamp = "0";
	private View selectedView = null;
	private RelativeLayout selectedTopBar;
	/**
	 * Read once when the fragment is built, so it reflects the session at construction time.
	 */
	private int currentUserId = 0;
	private DisplayImageOptions avatarOptions;
	private boolean fetchHistory = false;

	// Handler used to enqueue delayed messages
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			// The no-argument Handler binds to the Looper of the thread that builds the fragment,
			// so joinRoomWhenConnected runs there while joinRoomAsync moves joinRoom onto a new
			// thread; MSG_RECONNECT is accepted but does nothing.
			switch (msg.what)
			{
				case HandlerMessage.MSG_JOIN_ROOM:
					joinRoomWhenConnected();
					break;

				case HandlerMessage.MSG_REJOIN_ROOM:
					joinRoomAsync();
					break;

				case HandlerMessage.MSG_RECONNECT:
					break;
			}
		}
	};

	/**
	 * Defines the messages used in the Handler.
	 * 
	 * 
	 */
	public final static class HandlerMessage
	{
		/**
		 * cancel removes pending messages of all three kinds.
		 */
		public static final int MSG_JOIN_ROOM = 1234;
		public static final int MSG_REJOIN_ROOM = 1236;
		public static final int MSG_RECONNECT = 1235;
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @return A new instance of fragment LiveChatDialogFragment.
	 */
	public static LiveChatDialogFragment newInstance()
	{
		return new LiveChatDialogFragment();
	}

	public LiveChatDialogFragment()
	{
		// Application resources are used because the fragment has no activity while it is being
		// constructed; avatars get corners rounded by the 10dp dimension and fall back to the
		// avatar drawable for loading, empty and failed images.
		Resources resources = OncamApplication.getInstance().getResources();

	
			float radius = resources.getDimension(R.dimen.dimen_10dp);
			avatarOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar)
					.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.cacheOnDisc(true)
					.displayer(new RoundedBitmapDisplayer((int) radius)).build();
		

		currentUserId = CommonUtils.getCurrentUserIdInt();
		chatAdapter = new ChatMessageAdapter();
	}

	public ListView getChatListView()
	{
		return chatListView;
	}

	/**
	 * Builds a gift message from the current session user and sends it with subtype "gift", using
	 * the message id as packet id. It returns the message only when the send call completed. It
	 * returns null for a missing or empty image URL, when the room was left or is not joined, or
	 * when sending throws. Unlike sendTextMessage it does not add the message to the list, so the
	 * caller decides that.
	 */
	public ConversationMessage createGiftMessage(GiftInfo messageDetails)
	{
		ConversationMessage giftMessage = null;

		if (messageDetails == null || messageDetails.image_url == null
				|| messageDetails.image_url.isEmpty())
			return null;

		ConversationMessage message = new ConversationMessage();
		message.setFromUserId(OncamApplication.getInstance().getSession()
				.getUserId());
		message.setMessage(messageDetails.image_url);
		message.setDate(new Date());
		message.setUserFullName(UiUtils.abbreviateFullName(OncamApplication
				.getInstance().getSession().getUser()
				.getFirstName(), OncamApplication.getInstance().getSession()
				.getUser().getLastName()));
		message.setUserName(OncamApplication.getInstance().getSession().getUser()
				.getUserName());
		message.setSubtype("gift");
		message.setMsgId(CommonUtils.generateUniqueMsgId());

		// SEND XMPP MESSAGE
		try
		{
			if (!this.left)
			{
				if (this.joined)
				{
					org.jivesoftware.smack.packet.Message xmppMessage;
					xmppMessage = multiUserChat.createMessage();
					xmppMessage.setPacketID(message.getMsgId());
					xmppMessage.setBody(messageDetails.image_url);
					xmppMessage.setSubtype("gift");
					multiUserChat.sendMessage(xmppMessage);

					giftMessage = message;

				}
				else
				{
					Log.WARNING(LOG_TAG, "isnt joined");
				}
			}
			else
			{
				Log.WARNING(LOG_TAG, "already left");
			}

		}
		catch (Exception e)
		{
			UiUtils.logLn(
					LOG_TAG + " [ANDROIDIV-3648] gift send xmpp exception (1) -:- e ==> " + e);
		}

		return giftMessage;

	}

	/**
	 * setLeft and setJoined let outside code change the flags that gate sending and joining.
	 */
	public void setLeft(boolean left)
	{
		this.left = left;
	}

	public void setJoined(boolean joined)
	{
		this.joined = joined;
	}

	/**
	 * "call" and "privategroupcall" both become "privatesession", so both kinds map to the same
	 * room name; any other value is kept as given, and a null value throws.
	 */
	private void applySessionType(String sessionType)
	{
		if (sessionType.equalsIgnoreCase("call")
				|| sessionType.equalsIgnoreCase("privategroupcall"))
		{
			sessionType = PRIVATE_SESSION_TYPE;
		}

		this.sessionType = sessionType;
	}

	/**
	 * Sets cancelled so later joinRoom calls return at once, and drops pending join, rejoin and
	 * reconnect messages; a background thread already past its checks still finishes its attempt.
	 */
	public void cancel()
	{
		this.cancelled = true;
		this.handler.removeMessages(HandlerMessage.MSG_JOIN_ROOM);
		this.handler.removeMessages(HandlerMessage.MSG_RECONNECT);
		this.handler.removeMessages(HandlerMessage.MSG_REJOIN_ROOM);
	}

	/**
	 * The activity is used for the RoomJoined broadcast, inflating bubble rows, loading avatars
	 * and swipe handling; until it is set, notifyRoomJoined sends nothing.
	 */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public ChatMessageAdapter getChatAdapter()
	{
		return chatAdapter;
	}

	/**
	 * True only after switchChatToBottomBar, because that sets the adapter type to
	 * VIEW_TYPE_BASIC, which is what this checks.
	 */
	public boolean isBottomBarLayout()
	{
		return chatAdapter.isBottomBarLayout();
	}

	public void switchChatToBottomBar()
	{
		chatAdapter.switchToBottomBar();
	}

	public int getMessageCount()
	{
		return chatAdapter.messages.size();
	}

	public String getLastUserName()
	{
		ConversationMessage lastMessage = getLastMessage();
		return lastMessage == null ? "" : lastMessage.getUserName();
	}

	/**
	 * Returns "" for an empty list, and for a "gift" subtype returns the gift string resource
	 * instead of the stored image URL.
	 */
	public String getLastMessageText(Context ctx)
	{
		ConversationMessage lastMessage = getLastMessage();

		// a gift message is shown as the gift text
		return lastMessage == null
				? ""
				: (lastMessage.getSubtype() != null && lastMessage
						.getSubtype().equals("gift"))
						? ctx.getResources().getString(R.string.gift)
						: lastMessage.getMessage();

	}

	/**
	 * Last entry of the adapter list, or null when it is empty.
	 */
	private ConversationMessage getLastMessage()
	{
		return getMessageCount() <= 0 ? null : chatAdapter.messages
				.get(getMessageCount() - 1);
	}

	/**
	 * null becomes "", so hasOwnerName is then false.
	 */
	public void setOwnerName(String ownerName)
	{
		this.ownerName = ownerName == null ? "" : ownerName;
	}

	public boolean hasOwnerName()
	{
		return ownerName != null && ownerName.length() > 0;
	}

	/**
	 * Null or empty names get the palette entry that addMessage will hand out next, the owner gets
	 * entry 0, and known names get their stored color. An unseen name is not stored here, so its
	 * color can change once another new user is added; with colorIndex 3, an unseen name returns
	 * USER_COLORS[3].
	 */
	public int getUserColor(String userName)
	{
		if (userName == null || userName.length() == 0)
		{
			return USER_COLORS[colorIndex];
		}
		else if (userName.equalsIgnoreCase(ownerName))
		{
			return USER_COLORS[0];
		}
		else
		{
			if (userColorMap.containsKey(userName))
			{
				return userColorMap.get(userName);
			}
			else
			{
				return USER_COLORS[colorIndex];
			}
		}
	}

	/**
	 * Inflates dialog_live_chat and wires the list to the shared chatAdapter, the delete bar, the
	 * Enter key and the send button. It returns a transparent dialog sized to fill the screen.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_live_chat, null);

		builder.setView(v);

		inputText = (EditText) v
				.findViewById(R.id.v4_oncam_conversation_input_text);
		inputText.setTag(R.string.type_message);

		ImageView inputSend = (ImageView) v
				.findViewById(R.id.v4_oncam_conversation_input_send);
		inputSend.setTag(R.drawable.ic_action_send);

		chatListView = (ListView) v.findViewById(R.id.list_chat);

		selectedTopBar = (RelativeLayout) v.findViewById(R.id.selected_top_bar);
		// The first people entry is only checked for null and logged; nothing else here reads it.
		List<PeopleInfo> peopleInfos = OncamXmppConnection.getInstance()
				.getPeopleInfos();
		PeopleInfo message = null;

		if (peopleInfos != null && peopleInfos.size() > 0)
		{
			message = peopleInfos.get(0);
		}

		if (message == null)
		{
			Log.DEBUG(LOG_TAG, "null info");
		}

		chatListView.setAdapter(chatAdapter);

		// Attached to the list so a downward drag hides the soft keyboard.
		attachKeyboardHideListener(chatListView);

		// The bar is shown by a long press on an own message; tapping it asks for confirmation
		// before deleting that message.
		selectedTopBar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.DEBUG(LOG_TAG, "User clicked to delete message of timestamp "
						+ selectedTimestamp);
				AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
				bld.setMessage(R.string.v4_ask_delete_chat_message);
				bld.setPositiveButton(R.string.v4_confirm_delete_chat_message,
						new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog,
									int which)
							{
								Log.TRACE(LOG_TAG,
										"User clicked Delete in the popup");
								// sendDeleteMessage must read selectedTimestamp before
								// removeMessage resets it to "0"; swapping the two lines would
								// send "0".
								sendDeleteMessage(selectedTimestamp);
								chatAdapter.removeMessage(selectedTimestamp);
								dialog.cancel();
							}
						});
				bld.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog,
									int which)
							{
								Log.TRACE(LOG_TAG,
										"User clicked Cancel in the popup");
								dialog.cancel();
							}
						});

				Log.DEBUG(LOG_TAG, "Creating AlertDialog");
				AlertDialog alert = bld.create();
				// Only the two buttons close this popup.
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
				Log.DEBUG(LOG_TAG, "displaying delete message dialog");
				// Any exception from show is ignored and the selection stays as it was.
				try
				{
					alert.show();
				}
				catch (Exception ex)
				{
				}
			}
		});

		inputText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only key-down is handled, so one Enter press sends once rather than on both down
				// and up; Enter and D-pad center are consumed, and other keys pass on.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							sendTextMessage(inputText);
							return true;
					}
				}

				return false;
			}
		});

		inputSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendTextMessage(inputText);
			}
		});

		// Create the AlertDialog object and return it
		dialog = builder.create();

		// onResume applies the full-screen size again.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));

		dialog.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		return dialog;
	}

	@Override
	public void onResume()
	{

		// DialogFragment shows its dialog during onStart, before this runs, so the window exists
		// here; the size is applied again and the positive and negative buttons are painted black
		// on white.
		this.dialog.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		Button positive = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positive.setTextColor(getResources().getColor(R.color.black));
		positive.setBackgroundColor(getResources().getColor(R.color.white));
		Button cancel = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		cancel.setTextColor(getResources().getColor(R.color.black));
		cancel.setBackgroundColor(getResources().getColor(R.color.white));

		super.onResume();
	}

	/**
	 * Stores the node service, callback and fetchHistory flag for later retries, then sets up the
	 * room on a new thread, doing nothing if already joined or left. When the current user is the
	 * owner, it creates the room with its user id as nickname, submits an empty "submit" form to
	 * accept defaults, and makes the room public. Other users subscribe to the room node before
	 * joining, and the owner subscribes inside joinRoom unless fetchHistory already led to a
	 * subscription.
	 */
	public void createGroup(final String targetUserId, final int ownerId,
			final String sessionType, final boolean fetchHistory,
			final RoomNodeService roomNodes,
			final RoomNodeService.Callback resultCallback)
	{
		UiUtils.logLn("PG: OncamLiveChatDialogFragment: createGroupByXMPP");
		Log.DEBUG(LOG_TAG, "createGroupByXMPP(" + ownerId + ", " + sessionType
				+ ")");
		this.roomNodes = roomNodes;
		this.roomResultCallback = resultCallback;
		this.fetchHistory = fetchHistory;

		roomOwnerId = ownerId;
		setTargetUserId(targetUserId);
		applySessionType(sessionType);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (joined)
					{
						Log.WARNING(LOG_TAG, "already joined");
					}
					else if (left)
					{
						Log.WARNING(LOG_TAG, "already left");
					}
					else
					{
						// set room name
						String roomName = getRoomName();
						LiveChatDialogFragment.this.roomName = roomName;
						// The JID is the room name at the conference domain;
						// joinRoomWhenConnected, makeRoomPublic and sendTextMessage use the same
						// form.
						multiUserChat = new MultiUserChat(
								OncamXmppConnection.getInstance()
										.getConnection(), roomName
										+ "@conference.messaging.example");

						Log.DEBUG(LOG_TAG, "room name is " + roomName);

						if (LiveChatDialogFragment.this.fetchHistory)
						{
							subscribeRoom(roomNodes, resultCallback);
						}

						// create the room if owner is current user
						if (ownerId == OncamApplication.getInstance()
								.getSession().getUserId())
						{

							Log.DEBUG(LOG_TAG, "creating the room...");
							try
							{

								multiUserChat.create(String
										.valueOf(OncamApplication
												.getInstance().getSession().getUserId()));
								Log.DEBUG(LOG_TAG,
										"created the room. Sending config form...");
								Form form = new Form("submit");
								multiUserChat.sendConfigurationForm(form);
								Log.DEBUG(LOG_TAG, "config form sent");

								makeRoomPublic();
							}
							catch (Exception e)
							{
								// A message containing "Missing acknowledge of room creation" is
								// taken to mean the room already exists, and the join still goes
								// ahead below.
								if (e.getMessage() != null
										&& e.getMessage()
												.contains(
														"Missing acknowledge of room creation"))
								{
									Log.DEBUG(
											LOG_TAG,
											"this room already exists: "
													+ e.getMessage());
								}
								else
								{
									Log.ERROR(
											LOG_TAG,
											"createGroupByXMPP : Exception when creating the room: "
													+ e.getMessage());
								}
								e.printStackTrace();
							}

						}

						if (ownerId != OncamApplication.getInstance()
								.getSession().getUserId())
						{
							subscribeRoom(roomNodes, resultCallback);
						}
						joinRoom(roomNodes, resultCallback);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}).start();

	}

	/**
	 * Drops pending join and rejoin messages first so repeated calls do not stack retries. When
	 * connected, a new thread builds the MultiUserChat, fetches history and joins; if building
	 * throws, MSG_JOIN_ROOM is posted again after RETRY_DELAY_MS. When not connected, it polls in
	 * 1000 ms steps until the connection is authenticated.
	 */
	private void joinRoomWhenConnected()
	{
		handler.removeMessages(HandlerMessage.MSG_JOIN_ROOM);
		handler.removeMessages(HandlerMessage.MSG_REJOIN_ROOM);
		if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						String roomName = getRoomName();
						LiveChatDialogFragment.this.roomName = roomName;
						multiUserChat = new MultiUserChat(
								OncamXmppConnection.getInstance()
										.getConnection(), roomName
										+ "@conference.messaging.example");

						Log.DEBUG(LOG_TAG, "room name is " + roomName);
					}
					catch (Exception e)
					{
						handler.sendEmptyMessageDelayed(
								HandlerMessage.MSG_JOIN_ROOM, RETRY_DELAY_MS);
						e.printStackTrace();
						return;
					}
					// Here history is fetched rather than subscribed; joinRoom subscribes only
					// when the current user owns the room and fetchHistory is false.
					fetchRoomHistory(roomNodes, roomResultCallback);
					joinRoom(roomNodes, roomResultCallback);
				}
			}).start();
		}
		else
		{
			handler.sendEmptyMessageDelayed(HandlerMessage.MSG_JOIN_ROOM,
					RETRY_DELAY_MS);
		}
	}

	/**
	 * Runs joinRoom off the Handler's thread with the service and callback saved by createGroup or
	 * openRoom.
	 */
	private void joinRoomAsync()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				joinRoom(roomNodes, roomResultCallback);
			}
		}).start();
	}

	/**
	 * Resets joined and left so a room left earlier can be joined again, then joins now or after
	 * RETRY_DELAY_MS depending on the connection. Unlike createGroup, it never creates the room
	 * and keeps the current fetchHistory value.
	 */
	public void openRoom(final String targetUserId, final int roomOwnerId,
			final String sessionType,
			final RoomNodeService roomNodes,
			final RoomNodeService.Callback resultCallback)
	{
		this.roomNodes = roomNodes;
		this.roomResultCallback = resultCallback;
		Log.DEBUG(LOG_TAG, "createGroupByXMPP(" + roomOwnerId + ", "
				+ sessionType + ")");
		this.roomOwnerId = roomOwnerId;
		setTargetUserId(targetUserId);
		applySessionType(sessionType);
		this.joined = false;
		this.left = false;

		if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated())
		{
			joinRoomWhenConnected();
		}
		else
		{
			handler.sendEmptyMessageDelayed(HandlerMessage.MSG_JOIN_ROOM,
					RETRY_DELAY_MS);
		}
	}

	/**
	 * If the current MultiUserChat is already in the room, only the RoomJoined broadcast is
	 * repeated; otherwise this behaves as openRoom.
	 */
	public void openRoomIfJoined(final String targetUserId,
			final int roomOwnerId, final String sessionType,
			final RoomNodeService roomNodes,
			final RoomNodeService.Callback resultCallback)
	{
		if (multiUserChat != null && multiUserChat.isJoined())
		{
			notifyRoomJoined();
		}
		else
		{
			openRoom(targetUserId, roomOwnerId, sessionType, roomNodes, resultCallback);
		}
	}

	/**
	 * Both node paths are "/home/" plus getRoomName(), e.g.
	 * "/home/temporaryroom1234privatesession" for owner 12, target "34" and session "call".
	 */
	private void subscribeRoom(final RoomNodeService roomNodes,
			final RoomNodeService.Callback resultCallback)
	{
		roomNodes.subscribe("/home/" + getRoomName(), resultCallback);
	}

	private void fetchRoomHistory(final RoomNodeService roomNodes,
			final RoomNodeService.Callback resultCallback)
	{
		roomNodes.fetchHistory("/home/" + getRoomName(), resultCallback);
	}

	/**
	 * Expects multiUserChat to be built by the caller. Checks run in the order left, joined,
	 * cancelled. Otherwise it joins with the user id as nickname, records the room as current,
	 * sets joined and broadcasts. Any exception posts MSG_REJOIN_ROOM after REJOIN_DELAY_MS, so
	 * retries continue once per second until a join succeeds, the room is left or cancel runs.
	 */
	private void joinRoom(final RoomNodeService roomNodes,
			final RoomNodeService.Callback resultCallback)
	{
		if (this.left)
		{
			Log.DEBUG(LOG_TAG, "already left");
		}
		else if (this.joined)
		{
			Log.WARNING(LOG_TAG, "already joined");
		}
		else if (cancelled)
		{
			return;
		}
		else
		{

			Log.DEBUG(LOG_TAG, "joining the room...");
			try
			{
				// An already joined MultiUserChat is not joined again, but the owner subscription
				// still runs.
				if (!multiUserChat.isJoined())
				{
					multiUserChat.join(String.valueOf(OncamApplication
							.getInstance().getSession().getUserId()));

					if (roomOwnerId == OncamApplication.getInstance()
							.getSession().getUserId() && !fetchHistory)
					{
						subscribeRoom(roomNodes, resultCallback);
					}
				}
				else if (roomOwnerId == OncamApplication.getInstance()
						.getSession().getUserId() && !fetchHistory)
				{
					subscribeRoom(roomNodes, resultCallback);
				}

				// save current room id
				OncamXmppConnection.getInstance().setCurrentRoomId(roomName);

				joined = true;

				Log.DEBUG(LOG_TAG, "joined the room");

				notifyRoomJoined();
			}
			catch (Exception e)
			{
				Log.ERROR(LOG_TAG, "joinRoom : Exception when joining the room");
				e.printStackTrace();
				handler.sendEmptyMessageDelayed(HandlerMessage.MSG_REJOIN_ROOM,
						REJOIN_DELAY_MS);
			}
		}
	}

	/**
	 * Sends an "xmpp_reconnect" broadcast with msg "RoomJoined" through the activity given to
	 * setActivity; with no activity nothing is sent.
	 */
	private void notifyRoomJoined()
	{
		// notify
		if (activity != null)
		{
			Intent intent = new Intent("xmpp_reconnect");
			intent.putExtra("msg", "RoomJoined");
			activity.sendBroadcast(intent);
		}
	}

	/**
	 * Sends a set-type IQ from the connection's own JID to the room JID, carrying a roomtype query
	 * that marks the room public with read-write permission for participants and viewers; failures
	 * are only logged. Called only after the room was created and configured.
	 */
	private void makeRoomPublic()
	{
		Log.TRACE(LOG_TAG, "");

		// send iq
		// makes group visible to public
		IQ publicRoomIq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<query xmlns='http://jabber.org/protocol/muc#roomtype'><room type=\"public\"><permission on_participant=\"rw\" on_viewer=\"rw\"/></room></query>";
			}
		};

		try
		{
			publicRoomIq.setFrom(OncamXmppConnection.getInstance()
					.getConnection().getUser());
			publicRoomIq.setTo(getRoomName()
					+ "@conference.messaging.example");
			publicRoomIq.setType(IQ.Type.SET);
			publicRoomIq.setPriority(0);

			Log.INFO(LOG_TAG, "publicRoomIq.toXML() : " + publicRoomIq.toXML());

			android.util.Log.v("", "sendMakeRoomPublicXmpp : "
					+ publicRoomIq.toXML());

			OncamXmppConnection.getInstance().getConnection()
					.sendPacket(publicRoomIq);

			Log.DEBUG(LOG_TAG, "sent publicRoomIq");
		}
		catch (Exception e)
		{
			Log.ERROR(LOG_TAG, "sendMakeRoomPublicXmpp : Exception");
			e.printStackTrace();
		}
	}

	/**
	 * The room lives in the conference domain the app's group-chat handling reads
	 * (OncamXmppConnection), so the room's lines come back to the call screen.
	 */
	public String getRoomName()
	{
		// Joins the prefix, owner id, target id and normalized session type with no separators;
		// owner 12, target "34" and session "call" give "temporaryroom1234privatesession". All
		// JIDs and node paths here derive from it.
		return ROOM_PREFIX + roomOwnerId
				+ this.getTargetUserId() + sessionType;
	}

	/**
	 * Only a vertical move of more than 10 px that outweighs the horizontal move counts, once per
	 * gesture, and it hides the keyboard when the finger moved down. Example: start (100, 200),
	 * move to (105, 230): 30 > 10 and 30 > 5, and 200 - 230 = -30 <= 0, so the keyboard hides.
	 * Returning false lets the list scroll as usual.
	 */
	private void attachKeyboardHideListener(View v)
	{
		// Set up touch listener for non-text box views to hide keyboard.
		v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						touchAllowed = true;
						touchStart = new Point((int) event.getX(),
								(int) event.getY());

						break;
					case MotionEvent.ACTION_MOVE:
						if (touchStart != null && touchAllowed)
						{
							if (Math.abs(touchStart.y - (int) event.getY()) > 10
									&& Math.abs(touchStart.y
											- (int) event.getY()) > Math
											.abs(touchStart.x
													- (int) event.getX()))
							{
								touchAllowed = false;
								if (touchStart.y - (int) event.getY() <= 0)
								{
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											inputText.getWindowToken(), 0);
								}
							}
						}
						break;

					case MotionEvent.ACTION_UP:
						break;
				}
				return false;
			}
		});
	}

	/**
	 * Public entry to buildConversationMessage for callers outside this class.
	 */
	public ConversationMessage createConversationMessage(String userId,
			String messageText, String timestamp, UserListAdapter userListAdapter, String msgId)
	{

		return buildConversationMessage(userId, messageText, timestamp,
				userListAdapter, msgId);
	}

	/**
	 * Returns null for a null or empty user id, and throws NumberFormatException when the id is
	 * not numeric. The date is the parsed timestamp divided by 1000 and used as milliseconds, so
	 * "1500000000000000" gives 1500000000000 ms; an unparsable timestamp gives time 0.
	 */
	private ConversationMessage buildConversationMessage(String userId,
			String messageText, String timestamp, UserListAdapter userListAdapter, String msgId)
			throws NumberFormatException
	{
		Log.TRACE(LOG_TAG, "");
		if (userId == null || userId.equals(""))
		{
			Log.ERROR(LOG_TAG, "Error: invalid userId");
			return null;
		}

		String userName = null;
		String fullName = null;
		long time = 0;
		try
		{
			time = Long.parseLong(timestamp);
		}
		catch (Exception ex)
		{
			time = 0;
		}

		ConversationMessage data = new ConversationMessage();
		data.setDate(new Date(time / 1000));
		data.setTimestamp(timestamp);
		data.setFromUserId(Integer.valueOf(userId));
		data.setMessage(messageText);
		data.setMsgId(msgId);

		// Names come first from the connection's people list, matched on the user id taken from
		// each JID, then from userListAdapter, and finally the raw id is used for both names; the
		// loop needs a non-null people list.
		List<PeopleInfo> peopleInfos = OncamXmppConnection.getInstance()
				.getPeopleInfos();

		boolean matched = false;
		for (int iPeople = 0; iPeople < peopleInfos.size(); iPeople++)
		{

			PeopleInfo peopleInfo = peopleInfos.get(iPeople);

			if (UiUtils.getUserIdFromJid(peopleInfo.userid).equals(userId))
			{

				userName = peopleInfo.username;
				fullName = UiUtils.abbreviateFullName(peopleInfo.firstName,
						peopleInfo.lastName);
				matched = true;
				break;
			}
		}

		if (!matched)
		{
			UserInfo userInfo = userListAdapter.getUserById(Integer
					.valueOf(userId));

			if (userInfo != null)
			{
				userName = userInfo.getUserName();
				fullName = userInfo.getRealname();
			}
			else
			{
				userName = userId;
				fullName = userId;
			}
		}

		data.setUserName(userName);

		data.setUserFullName(fullName);

		return data;
	}

	/**
	 * Clears the field before checking, so blank input is dropped silently. The message is added
	 * to the local list before sending and stays there even when the room is not joined, was left
	 * or the send throws. The packet id equals the local msgId, which receiveMessage uses to match
	 * the replayed history copy.
	 */
	public void sendTextMessage(EditText editText)
	{
		// groupchatId only feeds the log line below; roomName is null until a room has been set
		// up.
		String groupchatId = roomName + "@conference.messaging.example";

		String message = editText.getEditableText().toString();

		editText.setText("");

		if (message == null || message.trim().length() == 0)
		{
			return;
		}

		ConversationMessage messageData = new ConversationMessage();
		messageData.setFromUserId(OncamApplication.getInstance()
				.getSession().getUserId());
		messageData.setMessage(message);
		messageData.setDate(new Date());
		messageData.setUserFullName(UiUtils.abbreviateFullName(OncamApplication
				.getInstance().getSession().getUser()
				.getFirstName(), OncamApplication.getInstance().getSession()
				.getUser().getLastName()));
		messageData.setUserName(OncamApplication.getInstance().getSession()
				.getUser().getUserName());

		messageData.setMsgId(CommonUtils.generateUniqueMsgId());
		addMessage(messageData);

		Log.INFO(LOG_TAG, "Sending text " + message + " to " + groupchatId);

		// SEND XMPP MESSAGE
		try
		{
			if (!this.left)
			{
				if (this.joined)
				{
					org.jivesoftware.smack.packet.Message messageXmpp;
					messageXmpp = multiUserChat.createMessage();
					messageXmpp.setPacketID(messageData.getMsgId());
					messageXmpp.setBody(message);
					multiUserChat.sendMessage(messageXmpp);

					android.util.Log.i("joinPrese sent", messageXmpp.toXML());
				}
				else
				{
					Log.WARNING(LOG_TAG, "isnt joined");
				}
			}
			else
			{
				Log.WARNING(LOG_TAG, "already left");
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Live messages are built and appended with their subtype; if building fails, the exception is
	 * logged and addMessage receives null and only logs it. Delayed messages never add rows.
	 */
	public void receiveMessage(String fromUserId, String messageText,
			String stamp, boolean isDelayed, UserListAdapter userListAdapter, String msgId, String subtype)
	{
		ConversationMessage data = null;

		Log.TRACE(LOG_TAG, "");
		// if delayed (history), then check if the message has already been
		// received and has timestamp. If it was, then update the timestamp.
		// otherwise, ignore that message
		if (isDelayed)
		{
			// A delayed copy matches a row by equal non-empty msgId ignoring case, or by equal
			// text where the row has no timestamp or the same one. The first match takes the
			// server stamp and other delayed copies are dropped. A sent line with no timestamp,
			// replayed with stamp "42", gains "42", which long press needs before it can select
			// the line.
			for (int i = 0; i < chatAdapter.messages.size(); i++)
			{
				if (msgId != null && chatAdapter.messages.get(i).getMsgId() != null
						&& !"".equals(chatAdapter.messages.get(i).getMsgId())
						&& !"".equals(msgId)
						&& msgId.equalsIgnoreCase(chatAdapter.messages.get(i)
								.getMsgId()))
				{
					// message already exists in the list
					chatAdapter.messages.get(i).setTimestamp(stamp);
					chatAdapter.notifyDataSetChanged();
					Log.DEBUG(LOG_TAG, "refreshed text chat list");
					return;
				}
				else if (messageText != null
						&& messageText.equals(chatAdapter.messages.get(i)
								.getMessage())
						&& (chatAdapter.messages.get(i).getTimestamp() == null || chatAdapter.messages
								.get(i).getTimestamp().equals(stamp)))
				{
					// message already exists in the list
					chatAdapter.messages.get(i).setTimestamp(stamp);
					chatAdapter.notifyDataSetChanged();
					Log.DEBUG(LOG_TAG, "refreshed text chat list");
					return;
				}
			}
			return;
		}

		try
		{
			data = buildConversationMessage(fromUserId, messageText, stamp,
					userListAdapter, msgId);
			data.setSubtype(subtype);
		}
		catch (Exception ex)
		{
			Log.ERROR(LOG_TAG, "cant get conversation message");
			ex.printStackTrace();
		}

		addMessage(data);

	}

	/**
	 * Gives a first-seen non-owner name the current palette color and advances the index, wrapping
	 * from 6 to 1. The fifth new user gets USER_COLORS[5] and the sixth gets USER_COLORS[1] again.
	 * Empty names and the owner get no entry.
	 */
	private void addMessage(ConversationMessage data)
	{
		if (data != null)
		{
			String userName = data.getUserName();
			if (userName == null)
			{
				userName = "";
			}
			if (userName.length() > 0 && !userName.equalsIgnoreCase(ownerName)
					&& !userColorMap.containsKey(userName))
			{
				userColorMap.put(userName, USER_COLORS[colorIndex]);
				colorIndex++;

				if (colorIndex == USER_COLORS.length)
					colorIndex = 1;

			}

			chatAdapter.messages.add(data);
			chatAdapter.notifyDataSetChanged();
			Log.DEBUG(LOG_TAG, "added message of user " + userName
					+ " into list");
		}
		else
		{
			Log.ERROR(LOG_TAG, "message is null");
		}
	}

	/**
	 * On a new thread, sets left before calling leave, so sends and joins stop; joined is not
	 * cleared, and only openRoom or setLeft reset left. Repeated calls only log.
	 */
	public void leaveRoom()
	{
		Log.DEBUG(LOG_TAG, "");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (!joined)
					{
						Log.DEBUG(LOG_TAG, "isnt joined");
					}

					if (LiveChatDialogFragment.this.left)
					{
						Log.WARNING(LOG_TAG, "already left");
					}
					else
					{
						LiveChatDialogFragment.this.left = true;

						if (multiUserChat != null)
						{
							Log.DEBUG(
									LOG_TAG,
									"leaving... (is joined? "
											+ multiUserChat.isJoined() + ")");
							multiUserChat.leave();
							Log.DEBUG(LOG_TAG, "left");
						}
						else
						{
							Log.DEBUG(LOG_TAG, "isnt joined");
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Holds the chat rows in messages, which the fragment edits directly before calling
	 * notifyDataSetChanged. Every row shares one view type, layoutType; because getViewTypeCount
	 * is 2, switching it stops the list reusing views inflated for the other layout.
	 */
	public class ChatMessageAdapter extends BaseAdapter
	{
		public ArrayList<ConversationMessage> messages = new ArrayList<ConversationMessage>();
		private static final int VIEW_TYPE_BASIC = 0;
		private static final int VIEW_TYPE_BOTTOM_BAR = 1;

		/**
		 * Starts as VIEW_TYPE_BOTTOM_BAR; switchToBottomBar sets VIEW_TYPE_BASIC and nothing here
		 * switches back.
		 */
		private int layoutType = VIEW_TYPE_BOTTOM_BAR;

		ChatMessageAdapter()
		{
		}

		public boolean isBottomBarLayout()
		{
			return layoutType == VIEW_TYPE_BASIC;
		}

		public void switchToBottomBar()
		{
			Log.DEBUG(LOG_TAG, "switching layout type to bottom bar");
			layoutType = VIEW_TYPE_BASIC;
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position)
		{
			return layoutType;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getCount()
		{
			return messages.size();
		}

		@Override
		public Object getItem(int position)
		{
			return messages.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View v, final ViewGroup parent)
		{
			// The basic layout shows a name prefix and text; the other layout adds bubbles,
			// timestamps, date headers and long-press selection.
			boolean basicLayout = getItemViewType(position) == VIEW_TYPE_BASIC;

			if (v == null)
			{
				if (basicLayout)
				{
					v = LayoutInflater.from(parent.getContext()).inflate(
							R.layout.v4_text_chat_item_for_live_call_bottom_bar_change,
							null);
				}
				else
				{
					// the list lives in the call screen, which set itself as activity
					v = LayoutInflater
							.from(activity)
							.inflate(
									R.layout.v4_basic_live_chat_message_container,
									null);
				}

			}

			/** Added this here to get touch event on root layout */

			v.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							Log.DEBUG(LOG_TAG,
									"user started touch event in root layout");
							touchAllowed = true;
							touchStart = new Point((int) event.getX(),
									(int) event.getY());

							break;

						case MotionEvent.ACTION_MOVE:

							if (touchAllowed)
							{
								// This listener shares touchAllowed and touchStart with the list
								// listener. Only the first decisive move in a gesture acts. A
								// horizontal move of more than 10 px toward the left calls
								// onSwipeLeft, and returning false leaves long presses to the row.
								if (Math.abs(touchStart.x - (int) event.getX()) > 10
										&& Math.abs(touchStart.x
												- (int) event.getX()) > Math
												.abs(touchStart.y
														- (int) event.getY()))
								{

									touchAllowed = false;
									if (touchStart.x - (int) event.getX() > 0)
									{
										if (activity != null
												&& activity instanceof OncamLiveChat)
										{
											((OncamLiveChat) activity).onSwipeLeft();
										}
									}
								}
							}

							// The vertical check runs only when the horizontal one did not decide
							// the gesture, and it only logs.
							if (touchAllowed)
							{
								if (Math.abs(touchStart.y - (int) event.getY()) > 10
										&& Math.abs(touchStart.y
												- (int) event.getY()) > Math
												.abs(touchStart.x
														- (int) event.getX()))
								{

									touchAllowed = false;
									if (touchStart.y - (int) event.getY() != 0)
									{
										Log.DEBUG(LOG_TAG, "User slided up/down");
									}
								}
							}
							break;
					}
					return false;
				}
			});

			ConversationMessage message = (ConversationMessage) getItem(position);

			// check the UI components for the live chat and populate it
			// accordingly
			TextView textMsg = (TextView) v
					.findViewById(R.id.v4_chat_message_text);
			TextView textUsername = (TextView) v
					.findViewById(R.id.v4_chat_user_txt);

			ImageView imgvw = null;
			// Only when the parent list has the id chatListView are own messages shown with the
			// owner avatar and leftView; in any other parent every row uses the other-user avatar.
			if (parent.getId() == R.id.chatListView)
			{
				if (message.getFromUserId() == currentUserId)
				{
					imgvw = (ImageView) v.findViewById(R.id.device_owner_user_dp);
					v.findViewById(R.id.device_owner_user_dp)
							.setVisibility(View.VISIBLE);
					v.findViewById(R.id.user_dp).setVisibility(View.GONE);
					v.findViewById(R.id.leftView).setVisibility(View.VISIBLE);
					v.findViewById(R.id.rightView).setVisibility(View.GONE);
				}
				else
				{
					imgvw = (ImageView) v.findViewById(R.id.user_dp);
					v.findViewById(R.id.device_owner_user_dp)
							.setVisibility(View.GONE);
					v.findViewById(R.id.user_dp).setVisibility(View.VISIBLE);
					v.findViewById(R.id.leftView).setVisibility(View.GONE);
					v.findViewById(R.id.rightView).setVisibility(View.VISIBLE);
				}
			}

			else
			{
				imgvw = (ImageView) v.findViewById(R.id.user_dp);
				v.findViewById(R.id.device_owner_user_dp).setVisibility(
						View.GONE);
				v.findViewById(R.id.user_dp).setVisibility(View.VISIBLE);
				v.findViewById(R.id.leftView).setVisibility(View.GONE);
				v.findViewById(R.id.rightView).setVisibility(View.VISIBLE);
			}

			// load user avatar
			UiUtils.loadImage(message.getFromUserId(), activity,
					imgvw, avatarOptions);
			textMsg.setText(message.getMessageText());

			if (basicLayout)
			{

				// The basic layout always draws the name in USER_COLORS[5]; the per-user colors
				// are not applied here.
				textUsername.setText(message.getUserName() + ": ");
				textUsername.setTextColor(USER_COLORS[5]);

			}

			else
			{
				UiUtils.setFullName(textUsername, message.getUserFullName());

				TextView textTimestamp = (TextView) v
						.findViewById(R.id.v4_chat_message_timestamp);

				View subMessage = v.findViewById(R.id.v4_basic_chat_message_inner);
				ImageView avatarLeft = (ImageView) v
						.findViewById(R.id.v4_basic_chat_message_avatar_left);
				ImageView avatarRight = (ImageView) v
						.findViewById(R.id.v4_basic_chat_message_avatar_right);

				// A row is highlighted only for an own message whose timestamp equals the
				// selection, and "0" never counts; otherwise the view is made transparent, so
				// recycled views do not carry an old highlight.
				if (OncamApplication.getInstance().getSession().getUserId() == message
						.getFromUserId()
						&& message.getTimestamp() != null
						&& message.getTimestamp().equals(selectedTimestamp)
						&& !selectedTimestamp.equals("0"))
				{
					// user selected and own message. highlight
					v.setBackgroundColor(activity.getResources().getColor(
							R.color.lightblue_for_highlight_rows));
				}
				else
				{

					// user message has no time stamp or not selected.
					v.setBackgroundColor(Color.TRANSPARENT);
				}

				// Only own messages whose timestamp parses to a positive number can be selected,
				// so a just-sent line becomes selectable after history replay gives it a
				// timestamp. The previous selection is cleared, this view highlighted and the
				// delete bar shown; the press is always consumed.
				v.setOnLongClickListener(new View.OnLongClickListener()
				{

					public boolean onLongClick(View v)
					{

						Log.DEBUG(LOG_TAG,
								"User long-touched message of timestamp "
										+ message.getTimestamp());
						// only allow check for own messages
						if (OncamApplication.getInstance().getSession().getUserId() != message
								.getFromUserId())
						{
							Log.DEBUG(LOG_TAG, "Not own user's message");
						}
						else
						{
							long ts = 0;
							try
							{
								ts = Long.parseLong(message.getTimestamp());
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}

							if (ts <= 0)
							{
								Log.DEBUG(LOG_TAG, "invalid timestamp");
								return true;
							}

							// highlight this
							if (selectedView != null)
							{
								selectedView.setBackgroundColor(Color.TRANSPARENT);
							}
							selectedTimestamp = message.getTimestamp();
							v.setBackgroundColor(activity.getResources()
									.getColor(R.color.lightblue_for_highlight_rows));
							selectedView = v;

							selectedTopBar.setVisibility(View.VISIBLE);
						}
						return true;
					}
				});

				// isForLeft is true for other users' messages, which get the right avatar,
				// right_bubble and right gravity; own messages use the left avatar and
				// left_bubble.
				boolean isForLeft = OncamApplication.getInstance().getSession()
						.getUserId() != message.getFromUserId();
				avatarLeft.setVisibility(isForLeft ? View.GONE : View.VISIBLE);
				avatarRight.setVisibility(isForLeft ? View.VISIBLE : View.GONE);

				// load self image
				try
				{
					// avatarLeft always shows the current user's profile picture; load failures go
					// to exceptionTrap.
					ImageLoader.getInstance().displayImage(
							OncamApplication.getInstance().getSession().getUser()
									.getProfilePictureUrl(), avatarLeft);
				}
				catch (Exception exception)
				{
					OncamApplication.exceptionTrap(exception);
				}

				// load other user image
				UiUtils.loadImage(message.getFromUserId(),
						activity, avatarRight);

				int resource = isForLeft
						? R.drawable.right_bubble
						: R.drawable.left_bubble;
				int gravity = isForLeft
						? Gravity.RIGHT
						: Gravity.LEFT;
				RelativeLayout messageContainer = (RelativeLayout) v
						.findViewById(R.id.content_view);
				// to set left and right aligned
				messageContainer.setGravity(gravity);

				subMessage.setBackgroundResource(resource);
				Locale current = activity.getResources().getConfiguration().locale;
				// Time is formatted in 12-hour form with the app's current locale.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"hh:mm aa", current);
				String date = formatter.format(message.getDate());
				textTimestamp.setText(date);
				final RelativeLayout top_layout = (RelativeLayout) v
						.findViewById(R.id.v4_oncam_conversation_top_layout);
				final TextView day_txt = (TextView) top_layout
						.findViewById(R.id.chat_lastday_txt);
				// check if day of current message is not equal to previous
				boolean checkDay = true;
				// The first row always shows a date header. Later rows show one only when the
				// calendar date differs from the previous message.
				if (position > 0)
				{
					ConversationMessage previousMessage = (ConversationMessage) getItem(position - 1);
					// Compares day of month, month and year in the device time zone, so 23:50 on
					// one day followed by 00:10 on the next shows a new header.
					if (previousMessage.getDate().getDate() != message.getDate().getDate()
							|| previousMessage.getDate().getMonth() != message.getDate().getMonth()
							|| previousMessage.getDate().getYear() != message.getDate().getYear())
					{
						checkDay = true;// show date
					}
					else
					{
						checkDay = false; // dont show date
					}
				}
				if (checkDay)// check for day change
				{
					SimpleDateFormat formatday = new SimpleDateFormat(
							"MMM d, yyyy", current);
					String showDate = formatday.format(message.getDate());
					// show layout
					top_layout.setVisibility(View.VISIBLE);
					day_txt.setText(showDate);
				}
				else
				{
					top_layout.setVisibility(View.GONE);
				}

			}
			return v;
		}

		/**
		 * Removes every row whose timestamp equals the argument, walking backwards so removals do
		 * not shift indices still to be visited. The selection and delete bar are cleared even
		 * when nothing matched, and the list refreshes only if a row was removed.
		 */
		private void removeMessage(String msgid)
		{
			Log.TRACE(LOG_TAG, "removeMessage(" + msgid + ")");

			boolean removed = false;
			for (int i = messages.size() - 1; i >= 0; i--)
			{
				ConversationMessage message = messages.get(i);

				if (message.getTimestamp() != null
						&& message.getTimestamp().equals(msgid))
				{
					Log.DEBUG(LOG_TAG, "removed message at index " + i);
					removed = true;
					messages.remove(i);
				}
			}

			if (selectedView != null)
			{
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			}
			// hide layout
			selectedTimestamp = "0";
			selectedView = null;
			selectedTopBar.setVisibility(View.GONE);

			if (removed)
			{
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Clears registrations held by the CallbackRegistry instance when the fragment is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// remove callbacks
		CallbackRegistry.getInstance().unregister();
	}

	/**
	 * Builds a set-type command IQ for the "grpstorage" node carrying the timestamp, addressed to
	 * the room name at the storage domain, and posts the send to the "_xmpp" network thread. The
	 * packet goes out only if the fragment is joined, has not left and a connection exists;
	 * otherwise it only logs, and exceptions from sending reach onException.
	 */
	private void sendDeleteMessage(final String timestamp)
	{
		Log.INFO(LOG_TAG, "sendXmppMessageForDeleteMessage(" + timestamp + ")");

		IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='grpstorage' action='delete'><x xmlns='jabber:x:data' type='submit'><field var='timestamp'><value>"
						+ timestamp + "</value></field>" + "</x></command>";
			}
		};

		IQ.setDefaultXmlns("jabber:client");
		try
		{
			iq.setTo(roomName + "@storage.chatweb.example");
		}
		catch (Exception e)
		{
			Log.ERROR(LOG_TAG, "Error setting 'to' field");
			e.printStackTrace();
			return;
		}

		iq.setType(IQ.Type.SET);

		Log.INFO(LOG_TAG, "iq message is : " + iq.toXML());

		networkThread.post(new AsyncNetworkThread.ResultTask<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				return sendDeletePacket();
			}

			public Void sendDeletePacket() throws Exception
			{
				if (LiveChatDialogFragment.this.left)
				{
					Log.WARNING(LOG_TAG, "already left");
				}
				else if (!LiveChatDialogFragment.this.joined)
				{
					Log.WARNING(LOG_TAG, "isnt joined");
				}
				else
				{
					if (OncamXmppConnection.getInstance().getConnection() != null)
						OncamXmppConnection.getInstance().getConnection()
								.sendPacket(iq);
				}
				return null;
			}

			@Override
			public void onException(Exception e)
			{
				Log.ERROR(LOG_TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}

		});

	}
}
