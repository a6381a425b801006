/*
 * Runs the screen for a group chat room. It keeps an in-memory list of room messages that its
 * inner adapter draws, and it sends text and recorded audio as multi-user-chat messages on the
 * shared network thread. Incoming messages and server-side history are merged into that list, with
 * duplicates dropped by message id or timestamp. Own outgoing messages are added to the list at
 * once, and receiveMessage later matches the server's echo to them and only stamps the server
 * timestamp. The room handle is created in joinRoom, which runs on every resume, so every send
 * path checks it for null first.
 */
package com.ixlavio.android.ui.v4.fragments.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamChatRoomActivity;
import com.ixlavio.android.ui.v4.components.RoundedBitmapDrawable;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ChatStateNotifier;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.XmppRequests;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.json.JSONObject;

/**
 * Group chat room fragment.
 * Displays the room's messages and sends text and audio messages to the room over XMPP.
 */
public class OncamChatRoomFragment extends AudioChatFragment {
  private static final String TAG = OncamChatRoomFragment.class.getSimpleName();

  /**
   * Host activity, cast once in onCreate; it supplies the group id used as the recipient and the
   * member display names.
   */
  private OncamChatRoomActivity activity;
  /**
   * Avatar loading options built in onCreate: the default avatar is shown while loading, for an
   * empty URI and on failure, and results are cached in memory and on disk.
   */
  private DisplayImageOptions imageOptions;
  /**
   * Room handle used for sending; it is null until the network-thread task in joinRoom creates it,
   * and it is replaced on every rejoin.
   */
  private MultiUserChat mMultiUserChat ;

  /**
   * Set once the user sends a text message from this fragment; nothing here resets it.
   */
  public boolean hasSentMessage = false;
  /**
   * Users who are currently composing, keyed by the intent's sender value with the sender id as
   * the value. The map is synchronized and is filled by updateTypingState and emptied by
   * clearTypingUsers. Only the values appear in the typing hint.
   */
  private Map<String, Object> typingUsers = Collections.synchronizedMap(new HashMap<String, Object>());
  /**
   * Backing list for the adapter and for getMessageList. Every change here happens in place on
   * this one instance, so the adapter must be notified after each change.
   */
  private ArrayList<ConversationMessage> messages = new ArrayList<ConversationMessage>();

  @Override
  protected void loadMoreMessages(String oldestId) {
    ((OncamChatRoomActivity)getActivity()).requestRoomHistory(oldestId);
  }

  @Override
  public ArrayList<ConversationMessage> getMessageList() {
    return messages;
  }

  @Override
  protected AudioChatFragment.MessageAdapter createAdapter() {
    return new ChatRoomMessageAdapter();
  }

  @Override
  protected void initOutgoingMessage(ConversationMessage msg) {
    msg.setUserFullName(UiUtils.abbreviateFullName(OncamApplication.getInstance().getSession().getUser().getFirstName(), OncamApplication.getInstance().getSession().getUser().getLastName()));
  }

  @Override
  protected String getRecipientId() {
    return activity.groupId;
  }

  @Override
  protected void postAudioMessageData(final ConversationMessage msg, final JSONObject data) {
    networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
      public Void call() throws Exception {
        // With no room handle or no connection, the message is only logged as an error; nothing is
        // queued or retried.
        if (mMultiUserChat != null && OncamXmppConnection.getInstance().getConnection() != null) {
          Message body = mMultiUserChat.createMessage();
          body.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
          if (!"".equals(msg.getMsgId())) {
            body.setPacketID(msg.getMsgId());
          }
          body.setBody(data.toString());
          body.setSubtype("audio");
          Log.INFO(TAG, body.toXML());
          if (mMultiUserChat != null) {
            android.util.Log.i("Chat " + body.getTo(), body.toXML());
            mMultiUserChat.sendMessage(body);
          }
        } else {
          Log.ERROR(TAG, "no connection to group text chat room");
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
   * Empties the typing set and hides the hint; the null check covers calls made before
   * onCreateView has bound the hint view.
   */
  public void clearTypingUsers() {
    typingUsers.clear();
    if(hintText != null)
      hintText.setVisibility(View.GONE);
  }

  /**
   * Applies one chat-state broadcast. A composing state for this room that carries a sender id
   * adds the sender; any other state, or another room, removes it. The hint is then rebuilt from
   * whoever is left.
   */
  public void updateTypingState(Intent intent) {
    String fromId = intent.getStringExtra("from_id");
    String groupId = intent.getStringExtra("groupid");
    if (intent != null && intent.hasExtra("from") && intent.hasExtra("ChatState")) {
      String from = intent.getStringExtra("from");
      ChatState chatstate = ChatState.valueOf(intent.getStringExtra("ChatState"));
      // The room test passes when the broadcast's group id occurs anywhere within this room's id.
      if (groupId != null && getRecipientId().contains(groupId) && chatstate == ChatState.composing && fromId != null) {
        typingUsers.put(from, fromId);
      } else {
        typingUsers.remove(from);
      }

      if (typingUsers.isEmpty()) {
        hintText.setVisibility(View.GONE);
      } else {
        try {
          // At most ten sender ids are listed. The list's toString form, such as "[12, 34, 56]",
          // has its brackets cut off to give "12, 34, 56".
          Object[] user_array = typingUsers.values().toArray();
          ArrayList<Object> user_list = null;
          if (user_array.length > 10) {
            Object[] mArray = Arrays.copyOf(user_array, 10);
            user_list = new ArrayList<Object>(Arrays.asList(mArray));
          } else {
            user_list = new ArrayList<Object>(Arrays.asList(user_array));
          }
          String users = user_list.toString();
          String[] nameParts = new String[2];
          nameParts[0] = users.substring(1, users.length()-1);

          // The singular string is used only when exactly one user is typing. Otherwise the last
          // comma is replaced by a space plus the localized "and" word, so "12, 34, 56" becomes
          // "12, 34 <and> 56" before the plural format is applied.
          if (user_array.length == 1) {
            nameParts[0] = getString(R.string.chat_is_typing, nameParts[0]);
            hintText.setText(nameParts[0]);
          } else {
            String joined_format = UiUtils.replaceLast(nameParts[0], ",", " " + getString(R.string.and));
            nameParts[0] = getString(R.string.chat_are_typing, joined_format);
            hintText.setText(nameParts[0]);
          }
          hintText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      // An intent without a sender or chat state hides the hint and leaves the typing set
      // unchanged.
      hintText.setVisibility(View.GONE);
    }
  }


  @Override
  protected void postAudioMessage(final JSONObject data) {
    networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
      public Void call() throws Exception {
        if (mMultiUserChat != null && OncamXmppConnection.getInstance().getConnection() != null) {
          Message body = mMultiUserChat.createMessage();
          body.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
          body.setBody(data.toString());
          body.setSubtype("audio");
          Log.INFO(TAG, body.toXML());
          if (mMultiUserChat != null) {
            android.util.Log.i("Chat " + body.getTo(), body.toXML());
            mMultiUserChat.sendMessage(body);
          }
        } else {
          Log.ERROR(TAG, "no connection to group text chat room");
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

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = (OncamChatRoomActivity) getActivity();
    Resources resources = getResources();
    int rounded_pixels = (int) resources.getDimension(R.dimen.dimen_8dp);
    imageOptions = new DisplayImageOptions.Builder()
    .showImageOnLoading(R.drawable.avatar)
    .showImageForEmptyUri(R.drawable.avatar)
    .showImageOnFail(R.drawable.avatar)
    .cacheInMemory(true)
    .cacheOnDisc(true)
    .build();
    ChatStateNotifier.getInstance().setGroupChat(true);
  }

  /** Sets up the emoji popup on the given container.
   */
  public void attachKeyboardDismissListener(View container){
    // Needs onCreateView to have run first, because it passes the bound input field and emoji
    // button.
    setupEmojiPopup(container, messageInput, emojiButton);
  }

  @Override
  public void onPause() {
    super.onPause();
    ChatStateNotifier.getInstance().sendPaused();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.v4_oncam_chatroom_fragment, null);

    messageInput = (EmojiconEditText) view.findViewById(R.id.v4_oncam_conversation_input_text);
    messageInput.setTag(R.string.type_message);

    // Despite its field name, this view is the send button; it and the recording button swap
    // visibility as the input gains or loses text.
    cancelButton = (ImageView) view.findViewById(R.id.v4_oncam_conversation_input_send);
    cancelButton.setTag(R.drawable.ic_action_send);

    emojiButton = (ImageView) view.findViewById(R.id.v4_oncam_conversation_input_smiley);
    attachButton = (ImageView) view.findViewById(R.id.v4_oncam_conversation_input_recording);
    attachButton.setTag(R.drawable.ic_voice);
    replayPanel = view.findViewById(R.id.v4_oncam_conversation_input_record_rel);
    bottomLayout = (RelativeLayout) view.findViewById(R.id.relative_audio_recording);
    recordTimer = (Chronometer) view.findViewById(R.id.chronometer_txt);

    recordTimeText = (TextView) view.findViewById(R.id.recording_cancel);
    recordPanel = view.findViewById(R.id.view_bucket_part);
    trashData = (ImageView) view.findViewById(R.id.v4_oncam_conversation_input_record_anim);
    trashLid = (ImageView) view.findViewById(R.id.img_bucket_lid);
    trashBody = (ImageView) view.findViewById(R.id.img_bucket_body);
    selectionBar = (RelativeLayout) view.findViewById(R.id.selected_top_bar);
    hintText = (TextView) view.findViewById(R.id.txt_chat_state);

    // Tapping the selection bar asks for confirmation before the selected messages are deleted.
    selectionBar.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.DEBUG(TAG, "User clicked to delete message of timestamp " + defaultTimestamp);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.v4_ask_delete_chat_message);
        builder.setPositiveButton(R.string.v4_confirm_delete_chat_message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Log.TRACE(TAG, "User clicked Delete in the popup");

            int toDeleteMessages = 0;
            String xData = "";
            // Each own message adds a message-id field and a timestamp field when those values are
            // present; for example, id m1 with timestamp 1700 adds two form fields. The message is
            // also removed from the local list at once, before the server answers.
            for (String key: selectedMessages.keySet()){
              ConversationMessage msg = selectedMessages.get(key);

              // Only messages whose sender id equals the session's user id are removed. Others are
              // just deselected when the selection is cleared.
              if(msg.getFromUserId() == OncamApplication.getInstance().getSession().getUserId()){
                ++toDeleteMessages;
                if(msg.getMsgId() != null && !msg.getMsgId().trim().isEmpty())
                  xData += "<field var='messageid'><value>" + msg.getMsgId() + "</value></field>";

                if(msg.getTimestamp() != null && !msg.getTimestamp().trim().isEmpty())
                  xData += "<field var='timestamp'><value>" + msg.getTimestamp() + "</value></field>";
                messageAdapter.removeByTimestamp(key);
              }
            }
            // The command is sent only if at least one own message produced a field. A selection
            // made up only of other users' messages is cleared locally and sends nothing.
            if (toDeleteMessages > 0 && !xData.isEmpty()) {
              sendDeleteCommand(xData);
            }
            selectedMessages.clear();
            selectionBar.setVisibility(View.GONE);
            messageAdapter.notifyDataSetChanged();
            dialog.cancel();
          }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Log.TRACE(TAG, "User clicked Cancel in the popup");
            selectedMessages.clear();
            messageAdapter.notifyDataSetChanged();
            selectionBar.setVisibility(View.GONE);
            dialog.cancel();
          }
        });
        Log.DEBUG(TAG, "Creating AlertDialog");
        AlertDialog alertDialog = builder.create();
        // With back and outside-touch cancel disabled, the user must pick one of the two buttons,
        // and each of them clears the selection and hides the bar.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        Log.DEBUG(TAG, "displaying delete message dialog");
        // Any failure to show the dialog is ignored, and the selection stays as it was.
        try {
          alertDialog.show();
        }catch (Exception ignore) {}
      }
    });

    emojiButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // When the popup is hidden and the keyboard is open, the popup is shown directly.
        // Otherwise the input is focused, the popup is queued with showAtBottomPending and the
        // soft keyboard is requested. A tap while the popup is showing dismisses it.
        if (emojiconsPopup!=null) {
          if (!emojiconsPopup.isShowing()) {

            if (emojiconsPopup.isKeyBoardOpen()) {
              emojiconsPopup.showAtBottom();
              setIconResource(emojiButton, R.drawable.ic_add);
            } else {
              messageInput.setFocusableInTouchMode(true);
              messageInput.requestFocus();
              emojiconsPopup.showAtBottomPending();
              final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
              inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
              setIconResource(emojiButton, R.drawable.ic_add);
            }
          } else {
            emojiconsPopup.dismiss();
          }
        }
      }
    });

    messageInput.setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter and D-pad center send on key down and consume the event, so no newline reaches the
        // input; all other keys and actions pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
            case (KeyEvent.KEYCODE_ENTER):
              sendTextMessage();
              return true;
            case (KeyEvent.KEYCODE_DPAD_CENTER):
              sendTextMessage();
              return true;
          }
        }
        return false;
      }
    });

    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The input is empty after sending, so the recording button replaces the send button
        // again.
        sendTextMessage();
        attachButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
      }
    });

    // The panels are measured unconstrained because their laid-out widths are not known yet. The
    // replay panel's measured width becomes the slide distance that cancels a recording.
    replayPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    recordTimeText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    final int replayWidth = replayPanel.getMeasuredWidth();

    attachButton.setOnTouchListener(new OnTouchListener() {
      @SuppressLint({ "ClickableViewAccessibility", "NewApi" })
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returns true for down, up, move and cancel so the whole gesture stays with this button;
        // any other action is not consumed.
        boolean click = true;
        float x = event.getX();
        float y = event.getY();
        int convertedX;

        switch (event.getAction()) {
          // A press starts a new recording into a fresh voice file path, kept in selectedMsgId for
          // the release, and starts the on-screen timer from this moment.
          case MotionEvent.ACTION_DOWN:
            recordTimeText.setTranslationX(0);
            touchDownX = event.getX();
            touchDownY = event.getY();
            selectedMsgId = getVoiceFilePath();
            showRecordingState();
            hasVibrated = false;
            vibrate();
            startRecording(selectedMsgId);
            recordTimer.setBase(SystemClock.elapsedRealtime());
            recordTimer.start();
            break;

          case MotionEvent.ACTION_UP:
            recordTimeText.setTranslationX(0);
            int delX = (int) (touchDownX - x);
            int delY = (int) (touchDownY - y);
            // A horizontal slide at least as wide as the replay panel discards the recording. For
            // example, with a 200 px panel, releasing 250 px to the left of the press point
            // cancels it.
            if (Math.abs(delX) >= replayWidth) {
              stopRecording();
              recordTimer.stop();
              resetRecordView(true);
            } else {
              hasVibrated = false;
              vibrate();
              hideAllRecordViews();
              stopRecording();
              // Elapsed time is truncated to whole seconds, and only recordings longer than one
              // second are sent. A 1.9 s hold gives 1 and is dropped; a 2.3 s hold gives 2 and is
              // sent with duration "2".
              int elapsedSeconds = (int) ((SystemClock.elapsedRealtime() - recordTimer.getBase())/1000);
              recordTimer.stop();
              if (elapsedSeconds > 1) {
                sendAudioFile(selectedMsgId, elapsedSeconds+"");
              }
            }
            break;

          case MotionEvent.ACTION_MOVE:
            // The time text follows the finger horizontally; moves within one pixel of the press
            // point leave it in place.
            convertedX = (int) (touchDownX - x);
            if ((convertedX > 1 || convertedX < -1)) {
              recordTimeText.setTranslationX(-convertedX);
            }
            break;
          // A cancelled gesture discards the recording in the same way as a long slide.
          case MotionEvent.ACTION_CANCEL:
            recordTimeText.setTranslationX(0);
            stopRecording();
            recordTimer.stop();
            resetRecordView(true);
            break;
          default:
            click = false;
            break;
        }
        return click;
      }
    });


    messageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-blank text shows the send button and sends a composing state on every edit.
        // Whitespace-only text keeps the recording button, and no paused state is sent here.
        if (messageInput.getText() != null && !messageInput.getText().toString().trim().equalsIgnoreCase("")) {
          attachButton.setVisibility(View.GONE);
          cancelButton.setVisibility(View.VISIBLE);
          ChatStateNotifier.getInstance().sendComposing();
        } else {
          attachButton.setVisibility(View.VISIBLE);
          cancelButton.setVisibility(View.GONE);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    return view;
  }

  public void reconnectRoom() {
    // Rejoins through the full joinRoom path; onResume calls this, so the room handle is recreated
    // each time the fragment returns.
    joinRoom();
  }

  @Override
  public void onResume() {
    super.onResume();
    reconnectRoom();
  }


  /**
   * Join chat room
   */
  public void joinRoom() {
    // Runs on the network thread. Without a connection nothing happens and mMultiUserChat keeps
    // any earlier handle, so sends either use that handle or log an error if there is none.
    networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
      public Void call() throws Exception {
        UiUtils.logLn("ChatRoom: muChat");
        if (OncamXmppConnection.getInstance().getConnection() != null) {
          // The room address is the room id joined to the conference domain, while the join
          // request itself goes through XmppRequests with the bare id.
          mMultiUserChat = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), getRecipientId() + "@conference.chat.example");
          XmppRequests.getInstance().joinRoom(getRecipientId());
        }
        return null;
      }
      @Override
      public void onException(Exception e) {
        Log.ERROR(TAG, "Exception thrown in _xmpp thread.");
        e.printStackTrace();
      }
    });
  }

  /**
   * Sends the text typed in the input field to the room.
   */
  private void sendTextMessage() {
    final String to_id = getRecipientId();
    final String msg = messageInput.getEditableText().toString().trim();
    // The input is cleared before the empty check, so whitespace-only text is wiped as well.
    messageInput.setText("");
    if(msg == null || msg.length() == 0) {
      return;
    }
    hasSentMessage = true;

    // The message is shown at once with a locally generated id and no timestamp; receiveMessage
    // fills in the server timestamp when the echo with the same id arrives.
    final ConversationMessage newMessage = new ConversationMessage();
    newMessage.setFromUserId(OncamApplication.getInstance().getSession().getUserId());
    newMessage.setMsgId(CommonUtils.generateUniqueMsgId());
    newMessage.setUserFullName(UiUtils.abbreviateFullName(OncamApplication.getInstance().getSession().getUser().getFirstName(), OncamApplication.getInstance().getSession().getUser().getLastName()));
    newMessage.setMessage(msg);
    newMessage.setDate(new Date());
    messages.add(newMessage);
    getListView().smoothScrollToPosition(messages.size());
    messageAdapter.notifyDataSetChanged();
    Log.INFO(TAG, "Sending text " + msg + " : to " + to_id);
    networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
      @Override
      public Void call() throws Exception {
        if (mMultiUserChat != null && OncamXmppConnection.getInstance().getConnection() != null) {
          Message body = mMultiUserChat.createMessage();
          // Using the local id as the packet id lets the echo be matched to this list entry.
          body.setPacketID(newMessage.getMsgId());
          body.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
          body.setBody(msg);
          if (mMultiUserChat != null) {
            android.util.Log.i("Chat " + body.getTo(), body.toXML());
            mMultiUserChat.sendMessage(body);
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
    // Composing is cancelled right after the send is queued, on the calling thread, before the
    // network task has run.
    ChatStateNotifier.getInstance().cancelComposing();
  }

  /**
   * Handles a message received in the room. For own messages only the timestamp
   * of the matching local message is updated; other messages are added if not yet listed.
   */
  public void receiveMessage(String userId, String text, String timestamp, String audioLocalURL, String audioDuration, boolean audioDownloaded, boolean isSelfMessage, String msgID) {

    // For an own echo the list is scanned in order and the first match wins: an equal non-empty
    // id, or for audio the same media URL, or for text the same body on an entry with no timestamp
    // or the same timestamp. If nothing matches, the echo is dropped and not added.
    if(isSelfMessage){
      for (int i=0 ; i < messages.size() ; ++i){
        if (msgID != null && messages.get(i).getMsgId() != null && !"".equals(messages.get(i).getMsgId()) && !"".equals(msgID)
          && messages.get(i).getMsgId().equalsIgnoreCase(msgID)
          ) {
          messages.get(i).setTimestamp(timestamp);
          messageAdapter.notifyDataSetChanged();
          break;
        } else if (audioLocalURL != null) {
          if (messages.get(i).getSubtype() != null && messages.get(i).getSubtype().equals("audio")) {
            if (audioLocalURL.equals(messages.get(i).mMediaMessage.url)) {
              messages.get(i).setTimestamp(timestamp);
              messageAdapter.notifyDataSetChanged();
              break;
            }
          }
        } else if (text != null && text.equals(messages.get(i).getMessage())) {
          if (messages.get(i).getTimestamp() == null || messages.get(i).getTimestamp().equals(timestamp)) {
            messages.get(i).setTimestamp(timestamp);
            messageAdapter.notifyDataSetChanged();
            break;
          }
        }
      }

      getListView().smoothScrollToPosition(messages.size());
      return;
    } else {
      ConversationMessage msg = buildMessage(userId, text, timestamp, audioLocalURL, audioDuration, audioDownloaded, msgID);

      // Taken before any append: the last visible index plus one is the number of rows down to the
      // bottom of the screen. With 10 rows and row 9 visible this gives 10; after an 11th message
      // is appended it equals size - 1, so the list scrolls. It does not scroll if the user had
      // scrolled up or the message was a duplicate.
      int listViewBottomPosition = getListView().getLastVisiblePosition() + 1;

      // buildMessage returns null for a missing or non-numeric user id, and such messages are
      // skipped.
      if (msg != null) {
        boolean msgFound = false;

        // Duplicates are found only by equal non-empty ids, compared case-insensitively, so a
        // message without an id is always appended.
        for (int i = 0; i < messages.size(); ++i) {
          if (msgID != null && messages.get(i).getMsgId() != null && !"".equals(messages.get(i).getMsgId()) && !"".equals(msgID)
            && messages.get(i).getMsgId().equalsIgnoreCase(msgID)
            ) {
            msgFound = true;
            break;
          }
        }

        if (!msgFound) {
          messages.add(msg);
          messageAdapter.notifyDataSetChanged();
        }
      }

      if (listViewBottomPosition == messages.size() - 1) {
        getListView().smoothScrollToPosition(messages.size());
      }
    }
  }

  /** Merges the current room history into the message list.
   */
  public synchronized void loadRoomHistory() {
    Log.TRACE(TAG, "");
    // Reads the connection's cached history, which clearMessages also empties; each item becomes a
    // message and is appended unless it is already listed.
    ArrayList<AdHocCommandData.ItemForHistory> roomHistory = OncamXmppConnection.getInstance().getCurrentRoomHistory();
    boolean needUpload = false;

    for (int i = 0; i < roomHistory.size(); i++) {

      AdHocCommandData.ItemForHistory data = roomHistory.get(i);
      String text = data._body;
      String timestamp = data._timestamp;

      String audioLocalURL = null;
      String audioDuration = null;
      boolean audioDownloaded = false;

      // For audio items the body is JSON with url and duration. If parsing fails, both stay null
      // and the item is built as a text message holding the raw body.
      if((data._stype != null) && data._stype.equalsIgnoreCase("audio")){
        try {
          JSONObject jsonObject = new JSONObject(text);
          audioLocalURL = jsonObject.getString("url");
          audioDuration = jsonObject.getString("duration");
        } catch (Exception e) {
          e.printStackTrace();
        }
        String localMediaFileName = CommonUtils.getFileNameFromUrl(audioLocalURL);
        String localMediaAudioPath = CommonUtils.getAudioFileDirPath();
        // The downloaded flag is decided from the local audio directory, so the adapter shows the
        // player at once for files that are already on disk.
        audioDownloaded = CommonUtils.isDownloadedMediaFile(localMediaAudioPath, localMediaFileName);
      }

      ConversationMessage msg = buildMessage(data._name, text, timestamp, audioLocalURL, audioDuration, audioDownloaded, data._msgID);

      if (msg != null) {
        boolean msgFound = false;

        for (int j = 0; j < messages.size(); ++j) {

          // An item counts as present if the ids match, or if its timestamp parses to the same
          // number as a listed message's timestamp. The timestamp test runs only for listed
          // messages that have a timestamp.
          if (messages.get(j).getMsgId() != null && msg.getMsgId() != null && !"".equals(messages.get(j).getMsgId()) && !"".equals(msg.getMsgId()) && messages.get(j).getMsgId().equalsIgnoreCase(msg.getMsgId())) {
            msgFound = true;
            break;
          } else if (messages.get(j).getTimestamp() != null && TimeUnit.MILLISECONDS.toMillis(Long.parseLong(messages.get(j).getTimestamp())) == TimeUnit.MILLISECONDS.toMillis(Long.parseLong(msg.getTimestamp()))) {
            msgFound = true;
            break;
          }
        }
        if (!msgFound) {
          messages.add(msg);
          needUpload = true;
        }
      }

    }
    // Sorting by date runs every time, even when nothing was added.
    ListSorter.sortMessagesByDate(messages);
    if(needUpload){
      messageAdapter.notifyDataSetChanged();
      int listSize = messages.size();
      // The selection lands on listSize % 10, or on 10 when that is zero: with 23 messages it is
      // row 3, with 20 it is row 10.
      getListView().setSelection(listSize % 10 ==0?10 : listSize%10);
    }

    // Clears the base class's loading flag whether or not anything was added.
    isLoadingMore = false;
  }

  public void deleteMessages(ArrayList<String> messageIds, int fromUserId){
    // Nothing happens for empty ids or a non-positive user id. Adapter errors are printed and
    // swallowed.
    if(messageIds == null || messageIds.isEmpty() || fromUserId <= 0)   return;

    try {
      // The adapter removes the listed ids only for this sender; after that any open selection is
      // dropped and the list is redrawn.
      messageAdapter.removeByIds(messageIds, fromUserId);
      if(!selectedMessages.isEmpty()){
        selectedMessages.clear();
        messageAdapter.notifyDataSetChanged();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes one message by id and sender through the adapter. A null id or a non-positive user id
   * is ignored, and adapter errors are printed.
   */
  public void deleteMessage(String messageId, int fromUserId) {
    if(messageId == null || fromUserId <= 0)    return;

    try {
      messageAdapter.removeByIdAndUser(messageId, fromUserId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a display message from raw room data, or returns null if the user id is missing, empty
   * or not an integer.
   */
  private ConversationMessage buildMessage(String userId, String text, String timestamp, String audioLocalURL, String audioDuration, boolean audioDownloaded, String msgID) {

    if (userId == null || userId.equals("")) {
      Log.ERROR(TAG, "Error: invalid userId");
      return null;
    }

    // Parsing timestamp in usec
    long milliseconds = 0l;
    try {
      // A null or unparseable timestamp leaves 0, which gives the epoch as the date. A microsecond
      // value such as 1700000000000000 becomes 1700000000000 ms.
      milliseconds = Long.parseLong(timestamp);
    } catch (Exception ignore) {
    }

    ConversationMessage msg = new ConversationMessage();
    msg.setDate(new Date(milliseconds / 1000l));
    // The raw timestamp string is kept unchanged; duplicate checks and own-echo matching compare
    // these strings or their parsed values.
    msg.setTimestamp(timestamp);
    msg.setMsgId(msgID);

    try {
      msg.setFromUserId(Integer.valueOf(userId));
    } catch (Exception e) {
      CommonUtils.printStackTrace(e);
      return null;
    }
    // The user name holds the numeric id string, and both this method and the adapter resolve the
    // display name from it.
    msg.setUserName(userId);

    // Audio messages carry empty text, the media URL and a duration that defaults to "0", and
    // their playback starts from the beginning.
    if (audioLocalURL != null) {
      msg.setMessage("");
      msg.setSubtype("audio");
      msg.mMediaMessage.url = audioLocalURL;
      msg.mMediaMessage.duration = audioDuration == null ? "0" : audioDuration;
      msg.setDownloaded(audioDownloaded);
      msg.setAudioPlayPosition(0);
    } else {
      msg.setMessage(text);
    }

    // The display name comes from the host activity's member list; the adapter tries this again
    // and falls back to a profile request when it is empty.
    msg.setUserFullName(activity.getMemberDisplayName(CommonUtils.toInt(msg.getUserName())));

    return msg;

  }

  /**
   * Sends packet request to delete messages in room group storage
   * @param commandAttrs data form fields naming the messages to delete
   */
  private void sendDeleteCommand(final String commandAttrs) {
    Log.INFO(TAG, "sendXmppMessageForDeleteMessage(" + commandAttrs + ")");
    // The payload is an XEP-0050 ad-hoc command with action delete on the grpstorage node. It
    // wraps an XEP-0004 submit form whose fields are the field elements the caller built.
    final IQ iq = new IQ() {
      @Override
      public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<command xmlns='http://jabber.org/protocol/commands' node='grpstorage' action='delete'>");
        sb.append("<x xmlns='jabber:x:data' type='submit'>");
        sb.append(commandAttrs);
        sb.append("</x>");
        sb.append("</command>");
        return sb.toString();
      }
    };
    IQ.setDefaultXmlns("jabber:client");
    try {
      // The command goes to the room's storage address; if setting that address throws, nothing is
      // sent.
      iq.setTo(getRecipientId() + "@storage.chat.example");
    } catch (Exception e) {
      Log.ERROR(TAG, "Error setting 'to' field");
      e.printStackTrace();
      return;
    }
    // Uses IQ type set, as ad-hoc command execution requires. The packet is built on the calling
    // thread and sent only on the network thread.
    iq.setType(IQ.Type.SET);
    Log.INFO(TAG, "iq message is : " + iq.toXML());

    networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
      @Override
      public Void call() throws Exception {
        // With no connection the packet is not sent and nothing is logged.
        if (OncamXmppConnection.getInstance().getConnection() != null) {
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
   * Empties the displayed list and the connection's cached room history, so a later
   * loadRoomHistory starts from nothing. The adapter is notified only if it exists.
   */
  public void clearMessages() {
    messages.clear();
    OncamXmppConnection.getInstance().getCurrentRoomHistory().clear();
    getMessageList().clear();
    if(messageAdapter != null)   messageAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onSelectionChanged() {
    // copy the selected messages to the clipboard
    if (selectedMessages.isEmpty()) {
      Log.ERROR(TAG, "Chat: copyToClipboard : no messages selected");
      return;
    }
    String str = "";
    ArrayList<ConversationMessage> msgArray = new ArrayList<ConversationMessage>();
    msgArray.addAll(selectedMessages.values());
    if (!msgArray.isEmpty()) {
      ArrayList<RoomMemberInfo> mRoomMembers = OncamXmppConnection.getInstance().getRoomMemberInfos();

      ListSorter.sortMessagesByDate(msgArray);

      for (ConversationMessage m : msgArray) {
        if (m.getSubtype() == null) {
          // The sender starts as the numeric user id and is replaced by the first name of the room
          // member whose jid equals that id string; unmatched senders stay numeric.
          String sender = m.getFromUserId() + "";
          for (int i = 0; i < mRoomMembers.size(); i++) {
            RoomMemberInfo info = mRoomMembers.get(i);
            if (info.jid.equals(sender)) {
              sender = info.firstname;
              break;
            }
          }

          if (!str.trim().isEmpty()) str = str + "\n";

          // A single selected message is copied as "name:text". With several, each line gets a
          // prefix such as "[Mar 05 02:30 PM] " and the lines are joined with newlines.
          if (msgArray.size() == 1) {
            str = str + sender + ":" + m.getMessageText();
          } else {
            str = str + "[" + DateUtils2.formatMillis(m.getDate().getTime(), "MMM dd hh:mm aa") + "] " + sender + ":" + m.getMessageText();
          }
        }
      }
    }

    ClipboardManager clipMan = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipMan != null) {
      // The clip is labelled GroupChat, and the toast reports how many messages were selected.
      clipMan.setPrimaryClip(ClipData.newPlainText("GroupChat", str));
      UiUtils.showToast(getActivity(), msgArray.size() + " ", R.string.chat_number_message_copied);
    }
  }

  /**
   * Adapter over the fragment's messages list. It draws text and audio rows, avatars, day
   * separators and sender names, and it connects rows to the base class's selection and playback
   * state.
   */
  class ChatRoomMessageAdapter extends AudioChatFragment.MessageAdapter {

    @Override
    public int getCount() {
      return messages.size();
    }

    @Override
    public Object getItem(int position) {
      return messages.get(position);
    }

    @Override
    public long getItemId(int i) {
      // Ids are positions, so they change whenever the list is sorted or items are removed.
      return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // Records the last position drawn in the base class's shared field.
      scrollLoadState = position;
      // Rows are recycled, so every view state set below is set on both branches; otherwise a row
      // could keep another message's state.
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_basic_chat_message_container, null);
      }

      TextView txtMessage = (TextView) convertView.findViewById(R.id.v4_chat_message_text);
      TextView txtTimestamp = (TextView) convertView.findViewById(R.id.v4_chat_message_timestamp);

      View messageContainer = convertView.findViewById(R.id.v4_basic_chat_message_inner);
      final ImageView leftavatar = (ImageView) convertView.findViewById(R.id.v4_basic_chat_message_avatar_left);
      final ImageView rightavatar = (ImageView) convertView.findViewById(R.id.v4_basic_chat_message_avatar_right);
      LinearLayout messageTextLayout = (LinearLayout) convertView.findViewById(R.id.layout_text);
      LinearLayout messageAudioLayout = (LinearLayout) convertView.findViewById(R.id.layout_audio);

      final ImageView playButton = (ImageView) convertView.findViewById(R.id.button_play);
      final TextView txtSeek = (TextView) convertView.findViewById(R.id.txt_seek);
      final SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.seekbar_audio);
      final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
      final TextView username_msg = (TextView) convertView.findViewById(R.id.v4_chat_user_txt);

      // Message can be:
      // 1- text
      // 2- audio

      final ConversationMessage item = (ConversationMessage) getItem(position);

      // Only the current user's messages are highlighted when selected; other users' messages stay
      // uncolored even when they are in the selection.
      boolean messageSelected = true;
      if (selectedMessages.isEmpty()) {
        messageSelected = false;
      } else {
          messageSelected = isMessageSelected(item);
      }

      if (OncamApplication.getInstance().getSession().getUserId() == item.getFromUserId() && messageSelected) {
        convertView.setBackgroundColor(getResources().getColor(R.color.lightblue_for_highlight_rows));
      } else {
        convertView.setBackgroundColor(0);
      }

      // Own messages show the left avatar and other users' messages the right one, while the
      // bubble set further down uses the opposite sides.
      if (OncamApplication.getInstance().getSession().getUserId() == item.getFromUserId()){
        leftavatar.setVisibility(View.VISIBLE);
        rightavatar.setVisibility(View.GONE);

        UiUtils.loadRoundedImage(item.getFromUserId(), getActivity(), leftavatar, imageOptions, new ImageLoadingListener() {
          @Override
          public void onLoadingStarted(String imageUri, View view) {

          }

          @Override
          public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

          }

          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
            if(bm != null){
              // The corner radius comes from the larger side d as (sqrt(2)*d/2 - d/2)/2, with d/2
              // in integer math. For d = 100 this is (70.71 - 50)/2 = 10.35, truncated to 10.
              int diameter = bm.getHeight() > bm.getWidth() ? bm.getHeight() : bm.getWidth();
              int pixels = (int) ((Math.sqrt(2.0) * diameter / 2.0 - diameter / 2) / 2.0);
              leftavatar.setImageDrawable(new RoundedBitmapDrawable(bm, diameter, diameter, pixels, 0, null));
            } else {
              // Without a bitmap, the default avatar drawable is rounded the same way, using the
              // larger of its intrinsic width and minimum height.
              Drawable defaultImage = getResources().getDrawable(R.drawable.avatar);
              int mdiameter = defaultImage.getIntrinsicWidth() > defaultImage.getMinimumHeight() ? defaultImage.getIntrinsicWidth() : defaultImage.getMinimumHeight();
              int pixel = (int) ((Math.sqrt(2.0) * mdiameter / 2.0 - mdiameter / 2) / 2.0);
              leftavatar.setImageDrawable(new RoundedBitmapDrawable(((BitmapDrawable)defaultImage).getBitmap(), mdiameter, mdiameter, pixel, 0, null));
            }
          }

          @Override
          public void onLoadingCancelled(String imageUri, View view) {

          }
        });

      }
      else {
        rightavatar.setVisibility(View.VISIBLE);
        leftavatar.setVisibility(View.GONE);
        UiUtils.loadRoundedImage(item.getFromUserId(), getActivity(), rightavatar, imageOptions, new ImageLoadingListener() {
          @Override
          public void onLoadingStarted(String imageUri, View view) {

          }

          @Override
          public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

          }

          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
            if(bm != null){
              // Same rounding as for the left avatar.
              int diameter = bm.getHeight() > bm.getWidth() ? bm.getHeight() : bm.getWidth();
              int pixels = (int) ((Math.sqrt(2.0) * diameter / 2.0 - diameter / 2) / 2.0);
              rightavatar.setImageDrawable(new RoundedBitmapDrawable(bm, diameter, diameter, pixels, 0, null));
            } else {
              Drawable defaultImage = getResources().getDrawable(R.drawable.avatar);
              int mdiameter = defaultImage.getIntrinsicWidth() > defaultImage.getMinimumHeight() ? defaultImage.getIntrinsicWidth() : defaultImage.getMinimumHeight();
              int pixel = (int) ((Math.sqrt(2.0) * mdiameter / 2.0 - mdiameter / 2) / 2.0);
              rightavatar.setImageDrawable(new RoundedBitmapDrawable(((BitmapDrawable) defaultImage).getBitmap(), mdiameter, mdiameter, pixel, 0, null));
            }
          }

          @Override
          public void onLoadingCancelled(String imageUri, View view) {

          }
        });
      }

      // A tap toggles selection only while a selection is already in progress, and a long press
      // starts one only when none is.
      convertView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.DEBUG(TAG, "User single-touched message of timestamp " + item.getTimestamp());
          if(!selectedMessages.isEmpty()){
            Log.DEBUG(TAG, "User initated multi selection ");
            toggleMessageSelection(v, item);
          }
        }
      });

      convertView.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          Log.DEBUG(TAG, "User long-touched message of timestamp " + item.getTimestamp());
          if(selectedMessages.isEmpty()){
            toggleMessageSelection(v, item);
          }
          return true;
        }
      });

      if (item.getSubtype() != null && item.getSubtype().equalsIgnoreCase("audio")) {
        // audio
        messageTextLayout.setVisibility(View.GONE);
        messageAudioLayout.setVisibility(View.VISIBLE);

        if (!item.isDownloaded()) {
          // download the audio file if it is not on disk yet
          progressBar.setVisibility(View.VISIBLE);
          seekBar.setVisibility(View.INVISIBLE);
          txtSeek.setVisibility(View.INVISIBLE);
          playButton.setVisibility(View.INVISIBLE);

          // file name is derived from the media url
          final String localMediaFileName = CommonUtils.getFileNameFromUrl(item.mMediaMessage.url);
          final String localMediaAudioPath = CommonUtils.getAudioFileDirPath();

          // The download starts only when a URL exists and no file is on disk yet; otherwise this
          // bind keeps the progress bar showing.
          if (item.mMediaMessage.url != null && !CommonUtils.isDownloadedMediaFile(localMediaAudioPath, localMediaFileName)) {
            new AsyncTask<Object, Object, Object>() {
              @Override
              protected Object doInBackground(Object... params) {
                CommonUtils.downloadFileByUrl(item.mMediaMessage.url, localMediaAudioPath);
                return null;
              }

              // Marks the item downloaded when the file is on disk after the task finishes, then
              // redraws so the player controls replace the progress bar.
              @Override
              protected void onPostExecute(Object result) {
                if (CommonUtils.isDownloadedMediaFile(localMediaAudioPath, localMediaFileName)) {
                  item.setDownloaded(true);
                  messageAdapter.notifyDataSetChanged();
                }
              }

            }.execute();
          }
        } else {
          progressBar.setVisibility(View.GONE);
          seekBar.setVisibility(View.VISIBLE);
          txtSeek.setVisibility(View.VISIBLE);
          playButton.setVisibility(View.VISIBLE);
        }
        playButton.setTag(item.mMediaMessage.url);
        seekBar.setTag(item.mMediaMessage.url);
        txtSeek.setTag(item.mMediaMessage.url);

        refreshProgressUi(item, seekBar, txtSeek);

        // Rows are recycled. If this row shows the message being played, the base class's current
        // controls are pointed at it. If the row last held the playing message but now shows
        // another one, those references are cleared so that playback updates stop drawing into it.
        if (currentMessage != null && item.mMediaMessage.url != null && item.mMediaMessage.url.equals(currentMessage.mMediaMessage.url)) {
          currentPlayButton = playButton;
          currentSeekBar = seekBar;
          currentDurationView = txtSeek;
        } else {
          if (currentPlayButton != null && currentPlayButton.equals(playButton)) {
            currentPlayButton = null;
            currentSeekBar = null;
            currentDurationView = null;
          }
        }

        // Only the row holding the current controls shows pause while the player runs; every other
        // audio row shows play.
        if (player != null && player.isPlaying()){
          if (currentPlayButton != null && currentPlayButton.equals(playButton)){
            playButton.setImageResource(R.drawable.ic_pause);
          } else {
            playButton.setImageResource(R.drawable.ic_play);
          }
        } else {
          playButton.setImageResource(R.drawable.ic_play);
        }

        playButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // The item is read from the list by position at click time, not taken from the item
            // captured when the row was bound.
            togglePlayback(messages.get(position), playButton, seekBar, txtSeek);
          }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void  onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int playPosition;
            // Only user drags count, and only once a player exists. Dragging the playing row seeks
            // the player. Otherwise the player's current position and the new bar progress are
            // stored on the item for the next time it is played.
            if (fromUser && player != null) {
              if (currentPlayButton != null && currentPlayButton.equals(playButton)) {
                if (player.isPlaying()){
                  playPosition = computePlayPositionAt(item, progress, seekBar);
                  player.seekTo(playPosition);
                } else {
                  item.setAudioPlayPosition(player.getCurrentPosition());
                  item.setSeekBarPosition(progress);
                }
              } else {
                item.setAudioPlayPosition(player.getCurrentPosition());
                item.setSeekBarPosition(progress);
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar arg0) {

          }

          @Override
          public void onStopTrackingTouch(SeekBar arg0) {

          }
        });

      } else {
        messageTextLayout.setVisibility(View.VISIBLE);
        messageAudioLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
      }

      // Messages from other users get the left bubble and left gravity.
      boolean fromOtherUser = (OncamApplication.getInstance().getSession().getUserId()!=item.getFromUserId());

      final int whichBubble = fromOtherUser ? R.drawable.left_bubble : R.drawable.right_bubble;
      final int gravity = fromOtherUser ? Gravity.LEFT : Gravity.RIGHT;

      RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.content_view);
      rl.setGravity(gravity);
      messageContainer.setBackgroundResource(whichBubble);

      txtMessage.setText(item.getMessageText());
      // The time shows hours and minutes only; the date appears in the day separator.
      txtTimestamp.setText(DateUtils2.formatMillis(item.getDate().getTime(), "hh:mm aa"));

      // Top information (date) bar visibility
      LinearLayout topInformationLayout = (LinearLayout) convertView.findViewById(R.id.v4_oncam_conversation_top_layout);
      TextView dayBarInformation = (TextView) topInformationLayout.findViewById(R.id.chat_lastday_txt);

      boolean visible = false;
      // A day separator appears on the first row and whenever this row's calendar day, compared as
      // yyyyMMdd strings, differs from the previous row's.
      if (position > 0) {
        ConversationMessage prevItem = (ConversationMessage) getItem(position - 1);
        visible =
          !DateUtils2.formatMillis(item.getDate().getTime(), "yyyyMMdd")
            .equals(
              DateUtils2.formatMillis(prevItem.getDate().getTime(), "yyyyMMdd"));
      } else {
        visible = true;
      }

      if (visible) {
        String dayInfo = DateUtils2.formatMillis(item.getDate().getTime(), "MMM d, yyyy");
        topInformationLayout.setVisibility(View.VISIBLE);
        dayBarInformation.setText(dayInfo);
      } else {
        topInformationLayout.setVisibility(View.GONE);
      }

      // An empty name is looked up again from the host's member list on every bind.
      if(CommonUtils.isEmptyString(item.getUserFullName())){
        item.setUserFullName(activity.getMemberDisplayName(CommonUtils.toInt(item.getUserName())));
      }
      if(item.getUserFullName() != null && !item.getUserFullName().equals("")) {
        UiUtils.setFullName(username_msg, item.getUserFullName());
      } else {
        // If there is still no name, the raw id is shown and, for a non-zero numeric id, the
        // profile is requested. The result is posted to the network thread named by the
        // main-thread suffix, where it updates the item and this row's name view.
        username_msg.setText(item.getUserName());
        int uid = CommonUtils.toInt(item.getUserName());
        if(uid != 0){
          try {
            OncamApplication.getInstance().getService().getProfileUserInfo(false, uid, new IOncamHTTPResponse.Stub() {
              @Override
              public void onResult(final boolean fromCache, final HTTPObject responseObject, Bundle extra2) throws RemoteException {
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new AsyncNetworkThread.ResultTask<Object>() {
                  @Override
                  public Object call() throws Exception {
                    Log.TRACE(TAG, "State_SyncUserInfo : call()");
                    UserInfo userInfo = (UserInfo) responseObject;
                    item.setUserFullName(UiUtils.abbreviateFullName(userInfo.getFirstName(),userInfo.getLastName()));
                    UiUtils.setFullName(username_msg, item.getUserFullName());
                    return null;
                  }
                });
              }

              @Override
              public void onError(ParcelableException exception) throws RemoteException {
                // Profile errors are only logged, and the row keeps showing the raw id.
                Log.ERROR(TAG, "getProfileUserInfo : onError");
                exception.getException().printStackTrace();
              }

              @Override
              public void onBulkResult(final boolean fromCache, HTTPObject[] responseObjects, Bundle extra2) throws RemoteException {
                Log.TRACE(TAG, "getProfileUserInfo : onBulkResult");
              }
            });
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
      }

      return convertView;
    }
  }

}
