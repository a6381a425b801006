/*
 * A one-to-one chat screen built on AudioChatFragment, with text and hold-to-record voice messages
 * sent as XMPP chat packets on the base class's networkThread. Rows come straight from the
 * conversation list shared by the OncamXmppConnection singleton, so sending only appends to that
 * list and calls notifyDataSetChanged. A long press starts message selection, which copies text to
 * the clipboard; the top bar deletes the user's own selected messages locally and sends one delete
 * command IQ. A receiver registered in onResume reloads the contact's online data from the user
 * cache and redraws. onCreate must cast the host activity before onCreateView, the adapter and the
 * senders read its userId and firstName.
 */
package com.ixlavio.android.ui.v4.fragments.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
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
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.ui.v4.components.RoundedBitmapDrawable;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserDaoUtils;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ChatStateNotifier;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.json.JSONObject;

/**
 * Fills the base class's hooks: the message list, the adapter, the recipient id, how audio is
 * posted and how older history is requested.
 */
public class OncamConversationFragment extends AudioChatFragment {

    private static final String TAG = OncamConversationFragment.class
            .getSimpleName();
    private String chatJid;
    /**
     * Set in onCreate. It supplies userId, used as the recipient address, firstName for the typing
     * hint and clipboard labels, and the context for the delete dialog.
     */
    private OncamConversationActivity activity;
    private DisplayImageOptions imageOptions;
    /**
     * onChatStateChanged sets this to true on a remote active state and to false on inactive.
     */
    private boolean remoteComposing = false;
    /**
     * Becomes true after the first non-empty text is sent. Nothing in this class sets it back to
     * false.
     */
    public boolean messageSent = false;
    /**
     * Copied from the cached contact by loadContactInfo. It keeps its default when no contact is
     * found.
     */
    private String onlineStatus = "";
    private Long lastOnlineTime = 0L;
    /**
     * Registered in onResume and unregistered in both onPause and onDestroyView. Android throws
     * when a receiver that is not registered is unregistered, so both unregister calls swallow
     * exceptions.
     */
    private RefreshReceiver refreshReceiver = new OncamConversationFragment.RefreshReceiver();

    public void setChatJid(String chatJid) {
        this.chatJid = chatJid;
    }

    @Override
    protected ArrayList<ConversationMessage> getMessageList() {
        // This is the same list the adapter indexes and sendTextMessage appends to, so all three
        // always agree on item positions.
        return OncamXmppConnection.getInstance().getConversationList();
    }

    @Override
    protected AudioChatFragment.MessageAdapter createAdapter() {
        return new ConversationAdapter();
    }

    @Override
    protected void initOutgoingMessage(ConversationMessage msg) {

    }

    @Override
    protected String getRecipientId() {
        // Used as a full address. loadContactInfo cuts it at the first '@' with substring, so it
        // must contain '@' or that call throws.
        return activity.userId;
    }

    @Override
    protected void postAudioMessageData(ConversationMessage msg, JSONObject jobj) {
        /* Add Voice Message Data*/
        final Message packet = new Message(getRecipientId(), Message.Type.chat);
        packet.setSubtype("audio");
        packet.setBody(jobj.toString());
        // A non-empty local id becomes the packet id, so the packet and the list entry carry the
        // same id.
        if (!"".equals(msg.getMsgId())) {
            packet.setPacketID(msg.getMsgId());
        }
        Log.INFO(TAG, packet.toXML());
        // Runs off the UI thread. With no connection, call returns without sending, and a send
        // failure is only logged.
        networkThread.post(new AsyncNetworkThread.ResultTask() {
            public Void call() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                }
                return null;
            }

            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Only the typing hint is hidden here. The rest of the record views are handled by the base
     * class.
     */
    public void animateBucketDelete() {
        if (hintText != null) {
            hintText.setVisibility(View.GONE);
        }
    }


    @Override
    protected void postAudioMessage(JSONObject jobj) {
        // Same as postAudioMessageData but without a local message, so no packet id is set and the
        // packet keeps its default.
        final Message packet = new Message(getRecipientId(), Message.Type.chat);
        packet.setSubtype("audio");
        packet.setBody(jobj.toString());
        Log.INFO(TAG, packet.toXML());
        networkThread.post(new AsyncNetworkThread.ResultTask() {
            public Void call() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                }
                return null;
            }

            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be OncamConversationActivity, otherwise this cast throws
        // ClassCastException.
        activity = (OncamConversationActivity) getActivity();

        int radiusInFloat = (int) getResources().getDimension(R.dimen.dimen_8dp);

        // The bundled avatar is shown while loading, for an empty URI and on failure. Results are
        // cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true).build();

        // Switches the shared notifier to one-to-one mode before the composing, paused and active
        // calls made later in this fragment.
        ChatStateNotifier.getInstance().setGroupChat(false);
    }

    /**
     * Must run after onCreateView, because messageInput and emojiButton are only assigned there.
     */
    public void attachKeyboardDismissListener(final View contentView) {
        setupEmojiPopup(contentView, messageInput, emojiButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view below is stored in a field inherited from the base class, which drives the
        // recording, trash and hint animations with them.
        View view = inflater.inflate(R.layout.v4_oncam_conversation_fragment, null);
        messageInput = (EmojiconEditText) view.findViewById(R.id.v4_oncam_conversation_input_text);
        messageInput.setTag(R.string.type_message);
        cancelButton = (ImageView) view.findViewById(R.id.v4_oncam_conversation_input_send);
        cancelButton.setTag(R.drawable.ic_action_send);
        emojiButton = (ImageView) view.findViewById(R.id.v4_oncam_conversation_input_smiley);
        attachButton = (ImageView) view.findViewById(R.id.v4_oncam_conversation_input_recording);
        attachButton.setTag(R.drawable.ic_voice);
        replayPanel = view.findViewById(R.id.v4_oncam_conversation_input_record_rel);
        bottomLayout = (RelativeLayout) view
                .findViewById(R.id.relative_audio_recording);
        recordTimer = (Chronometer) view.findViewById(R.id.chronometer_txt);
        recordTimeText = (TextView) view.findViewById(R.id.recording_cancel);
        recordPanel = view.findViewById(R.id.view_bucket_part);

        trashData = (ImageView) view
                .findViewById(R.id.v4_oncam_conversation_input_record_anim);
        trashLid = (ImageView) view.findViewById(R.id.img_bucket_lid);
        trashBody = (ImageView) view.findViewById(R.id.img_bucket_body);

        hintText = (TextView) view.findViewById(R.id.txt_chat_state);

        selectionBar = (RelativeLayout) view.findViewById(R.id.selected_top_bar);
        // Tapping the selection bar opens a confirm dialog. Only Delete removes anything; both
        // buttons end selection mode.
        selectionBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to delete message of timestamp " + defaultTimestamp);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.v4_ask_delete_chat_own_message);
                    builder.setPositiveButton(R.string.v4_confirm_delete_chat_message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.TRACE(TAG, "User clicked Delete in the popup");

                            // Each own message adds a messageid field and a timestamp field, each
                            // only if its value is non-blank. For example, one own message with
                            // both values gives two field elements, and another user's message
                            // gives none.
                            String iqXmlData = "";
                            int numberSelected = 0;
                            for (String timeStampKey : selectedMessages.keySet()) {
                                ConversationMessage msg = selectedMessages.get(timeStampKey);
                                // Messages from other users are skipped here, so they are neither
                                // removed locally nor named in the request.
                                if (msg.getFromUserId() == OncamApplication.getInstance().getSession().getUserId()) {
                                    numberSelected++;
                                    if (msg.getMsgId() != null && !msg.getMsgId().trim().isEmpty())
                                        iqXmlData += ("<field var='messageid'><value>" + msg.getMsgId() + "</value></field>");
                                    if (msg.getTimestamp() != null && !msg.getTimestamp().trim().isEmpty())
                                        iqXmlData += ("<field var='timestamp'><value>" + msg.getTimestamp() + "</value></field>");
                                    // Local removal happens before the server request, keyed by
                                    // the same timestamp the selection map uses.
                                    messageAdapter.removeByTimestamp(timeStampKey);
                                }
                            }

                            // No IQ is sent when no own message had a usable id or timestamp.
                            if (!iqXmlData.trim().isEmpty()) {
                                sendDeleteRequest(iqXmlData);
                            }

                            // Clearing the map also drops any selected messages from other users,
                            // and the redraw removes their highlight.
                            selectedMessages.clear();
                            messageAdapter.notifyDataSetChanged();
                            selectionBar.setVisibility(View.GONE);
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.TRACE(TAG, "User clicked Cancel in the popup");
                            dialog.cancel();

                            selectedMessages.clear();
                            messageAdapter.notifyDataSetChanged();
                            selectionBar.setVisibility(View.GONE);
                        }
                    });

                    Log.DEBUG(TAG, "Creating AlertDialog");
                    AlertDialog alert = builder.create();
                    // The dialog can be closed only through its two buttons, so selection mode
                    // always ends through one of them.
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    Log.DEBUG(TAG, "displaying delete message dialog");
                    // If show throws, the error is ignored and the selection and bar stay as they
                    // were.
                    try {
                        alert.show();
                    } catch (Exception ex) {
                    }

            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Three cases: if the keyboard is already up, the popup opens over it. If not, the
                // input gets focus, the popup is queued with showAtBottomPending and the soft
                // keyboard is requested. If the popup is already showing, it is dismissed.
                if (emojiconsPopup != null) {
                    if (!emojiconsPopup.isShowing()) {
                        if (emojiconsPopup.isKeyBoardOpen()) {
                            emojiconsPopup.showAtBottom();
                            setIconResource(emojiButton, R.drawable.ic_add);
                        } else {
                            messageInput.setFocusableInTouchMode(true);
                            messageInput.requestFocus();
                            emojiconsPopup.showAtBottomPending();
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(messageInput,
                                    InputMethodManager.SHOW_IMPLICIT);
                            setIconResource(emojiButton, R.drawable.ic_add);
                        }
                    } else {
                        emojiconsPopup.dismiss();
                    }

                }
            }
        });

        messageInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled. Returning true for Enter and D-pad center consumes the
                // key, so no newline reaches the input. Every other key returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            sendTextMessage();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Despite its name, cancelButton is the send button. After sending, the row switches back
        // to the microphone.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
                attachButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        });

        // Measuring with UNSPECIFIED before layout gives the panel's natural width.
        // recordPanelWidth is read once and used as the swipe distance that discards a recording.
        replayPanel.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        recordTimeText.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        final int recordPanelWidth = replayPanel.getMeasuredWidth();

        attachButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = true;
                float x = event.getX(), y = event.getY();
                int currX;
                int distance;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        recordTimeText.setTranslationX(0);
                        // The touch-down point is kept so later events can measure how far the
                        // finger slid. selectedMsgId holds the new voice file path and is passed
                        // on to startRecording and sendAudioFile.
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
                    case MotionEvent.ACTION_MOVE:
                        // The hint text follows the finger horizontally, and 1-pixel jitter is
                        // ignored. For example, down at x=300 and now at x=250 gives currX=50, so
                        // the text moves 50 pixels left.
                        currX = (int) (touchDownX - x);
                        if (currX > 1 || currX < -1) {
                            recordTimeText.setTranslationX(-currX);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        recordTimeText.setTranslationX(0);
                        currX = (int) (touchDownX - x);
                        int currY = (int) (touchDownY - y);
                        distance = Math.abs(currX);
                        int dist1 = Math.abs(currY);
                        // A release closer than recordPanelWidth to the start keeps the recording.
                        // A longer slide discards it through resetRecordView. The vertical
                        // distance is computed but plays no part in the choice.
                        if (distance < recordPanelWidth) {
                            hasVibrated = false;
                            vibrate();
                            hideAllRecordViews();
                            stopRecording();
                            // The duration is whole elapsed seconds, truncated. For example, 2500
                            // ms gives 2 and is sent, while 1900 ms gives 1 and is dropped,
                            // because only durations above 1 are sent.
                            Long tsLong = SystemClock.elapsedRealtime() - recordTimer.getBase();
                            int duration = (int) (tsLong / 1000);
                            recordTimer.stop();
                            if (duration > 1) {
                                sendAudioFile(selectedMsgId, duration + "");
                            }
                            break;
                        } else {
                            stopRecording();
                            recordTimer.stop();
                            resetRecordView(true);
                        }
                        break;
                    // A cancelled gesture, such as the parent taking the touch, always discards
                    // the recording.
                    case MotionEvent.ACTION_CANCEL:
                        recordTimeText.setTranslationX(0);
                        stopRecording();
                        recordTimer.stop();
                        resetRecordView(true);
                        break;
                    default:
                        // Any other action returns false, so it is not consumed.
                        ret = false;
                        break;
                }
                return ret;
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank or whitespace-only text shows the microphone. Any other text shows send
                // and sends a composing notice on every change.
                if (messageInput.getText() == null || messageInput.getText().toString().trim().equalsIgnoreCase("")) {
                    attachButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                } else {
                    attachButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    ChatStateNotifier.getInstance().sendComposing();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }

    private void sendTextMessage() {
        String recipient = getRecipientId();
        // The input is cleared even when the trimmed text is empty, so a message of only spaces is
        // dropped silently.
        String messageStr = messageInput.getEditableText().toString()
                .trim();
        messageInput.setText("");
        if (messageStr != null && messageStr.length() != 0) {
            messageSent = true;

            ConversationMessage message = new ConversationMessage();
            message.setFromUserId(OncamApplication.getInstance()
                    .getSession().getUserId());
            // The recipient's local part, before '@', is parsed as the numeric id of the receiving
            // user.
            message.setToUserId(CommonUtils
                    .toInt(StringUtils.parseName(recipient)));
            message.setMessage(messageStr);
            message.setDate(new Date());
            message.setMsgId(CommonUtils.generateUniqueMsgId());

            // The message is added locally before the packet goes out. Its ack is still null, so
            // getView shows the sending spinner on it until an ack value is set.
            OncamXmppConnection.getInstance().getConversationList()
                    .add(message);
            messageAdapter.notifyDataSetChanged();
            getListView().smoothScrollToPosition(
                    OncamXmppConnection.getInstance()
                            .getConversationList().size());

            Log.INFO(TAG, "Sending text " + messageStr + " to " + recipient);

            final Message packet = new Message(recipient, Message.Type.chat);
            packet.setBody(messageStr);
            if (OncamXmppConnection.getInstance().getConnection() != null) {
                packet.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
            }
            // The packet id is the generated local message id, so both sides of the exchange share
            // one id.
            packet.setPacketID(message.getMsgId());

                    /* Sending Text Message to server*/
            networkThread.post(new AsyncNetworkThread.ResultTask() {
                public Void call() throws Exception {
                    if (OncamXmppConnection.getInstance().getConnection() != null) {
                        OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    }
                    return null;
                }

                public void onException(Exception e) {
                    Log.ERROR(TAG,
                            "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }
            });
            // Composing is cancelled right after the send is queued, not after it completes.
            ChatStateNotifier.getInstance().cancelComposing();
        }
    }

    public void refreshConversation() {
        // May be called from a background thread, so the redraw runs on the UI thread. It also
        // clears the base class's isLoadingMore flag.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageAdapter.notifyDataSetChanged();
                isLoadingMore = false;
            }
        });
    }

    @Override
    protected void loadMoreMessages(String mid) {
        ((OncamConversationActivity)getActivity()).requestChatHistory(mid);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The peer is told paused, then inactive, before the receiver is dropped.
        ChatStateNotifier.getInstance().sendPaused();
        ChatStateNotifier.getInstance().sendActiveOrInactive(false);
        try{
            getActivity().unregisterReceiver(refreshReceiver);
        }catch (Exception ex){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh receiver listens for the "RefreshRecentList" action while the fragment is
        // resumed.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("RefreshRecentList"));
        // A second redraw runs two seconds after resume, in addition to the one the list does
        // itself.
        if (isAdded())
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                }
            }, 2000);
        ChatStateNotifier.getInstance().sendActiveOrInactive(true);
    }


    private void loadContactInfo() {
        // The cache key is the recipient's local part; for example, "42@host" looks up "42". When
        // the contact is missing, the status fields keep their previous values.
        String to = getRecipientId();
        UserContact uc = UserDaoUtils
                .getInstance(getActivity()).getUserContactById(to.substring(0, to.indexOf("@")));
        if (uc != null) {
            UiUtils.logLn("Last Online Time : "
                    + "Name = " + uc.getFullName()
                    + " : LastContact = " + DateUtils2.formatMillis(uc.getLastContacted(), "MMM d, hh:mm aa")
                    + " : Last Online = " + DateUtils2.formatMillis(uc.getLastOnlineTime(), "MMM d, hh:mm aa"));

            onlineStatus = uc.getIsOnline();
            lastOnlineTime = uc.getLastOnlineTime();
        }
    }

    @Override
    public void onDestroyView()
    {
        try{
            // This runs after onPause has normally unregistered the receiver already, so the
            // exception from a second unregister is expected and ignored.
            getActivity().unregisterReceiver(refreshReceiver);
        }catch (Exception ex){

        }
        super.onDestroyView();
    }

    public void onChatStateChanged(Intent intent) {
        // The hint text is set on every call, but only a composing state from the recipient makes
        // it visible. Active and inactive set remoteComposing and leave the hint as it is. Any
        // other state, or a missing extra, hides it.
        hintText.setText(getString(R.string.chat_is_typing, activity.firstName));
        if (intent != null && intent.hasExtra("from") && intent.hasExtra("ChatState")) {
            String from = intent.getStringExtra("from");
            // valueOf throws IllegalArgumentException when the extra is not the exact name of a
            // ChatState constant.
            ChatState state = ChatState.valueOf(intent.getStringExtra("ChatState"));
            // The match is a substring test of the sender against the recipient id, not an
            // equality test.
            if (getRecipientId().contains(from) && state == ChatState.composing) {
                hintText.setVisibility(View.VISIBLE);
            } else if (getRecipientId().contains(from) && state == ChatState.active) {
                remoteComposing = true;
            } else if (getRecipientId().contains(from) && state == ChatState.inactive) {
                remoteComposing = false;
            } else {
                hintText.setVisibility(View.GONE);
            }
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    public void removeMessages(ArrayList<String> msgIds, int fromUserId) {
        // A null or empty id list, or a user id of zero or less, is ignored. After a batch update
        // any selection is cleared.
        if (msgIds != null && !msgIds.isEmpty() && fromUserId > 0) {
            // Adapter errors are printed and swallowed, so a failed removal leaves the list and
            // selection unchanged.
            try {
                messageAdapter.removeByIds(msgIds, fromUserId);
                if (!selectedMessages.isEmpty()) {
                    selectedMessages.clear();
                    messageAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeMessage(String msgId, int fromUserId) {
        // A null id or a user id of zero or less is ignored.
        if (msgId != null && fromUserId > 0) {
            try {
                // Errors are printed and swallowed, as in removeMessages. No selection reset is
                // done for a single removal.
                messageAdapter.removeByIdAndUser(msgId, fromUserId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendChatState(ChatState state) {
        // Builds a bodiless chat packet to the recipient that carries only a chat-state extension,
        // and sends it on networkThread.
        Log.INFO(TAG, "");
        ChatStateExtension extension = new ChatStateExtension(state);
        String recipient = getRecipientId();
        final Message packet = new Message(recipient, Message.Type.chat);
        packet.addExtension(extension);
        Log.INFO(TAG, "Message is : " + packet.toXML());
        networkThread.post(new AsyncNetworkThread.ResultTask() {
            public Void call() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                }
                return null;
            }

            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Wraps the field elements in an ad-hoc command form submission with action delete.
     */
    private void sendDeleteRequest(final String fieldsXml) {
        Log.INFO(TAG, "sendXmppMessageForDeleteMessage(" + fieldsXml + ")");
        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='11storage' action='delete'><x xmlns='jabber:x:data' type='submit'>"
                        + fieldsXml + "</x></command>";
            }
        };
        // This sets the default namespace statically, so it applies to every IQ built afterwards
        // in the process, not just this one.
        IQ.setDefaultXmlns("jabber:client");
        try {
            // The target is the recipient's local part on the storage host. If building it throws,
            // the method logs and returns without sending.
            iq.setTo(getRecipientId().split("@")[0] + "@storage.chatweb.example");
        } catch (Exception e) {
            Log.ERROR(TAG, "Error setting 'to' field");
            e.printStackTrace();
            return;
        }
        // A SET IQ. The empty onResult means any reply is ignored.
        iq.setType(IQ.Type.SET);
        Log.INFO(TAG, "iq message is : " + iq.toXML());
        networkThread.post(new AsyncNetworkThread.ResultTask() {
            public Void call() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                return null;
            }

            public void onResult(Object result) {
            }

            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onSelectionChanged() {
        if (selectedMessages.isEmpty()) {
            Log.ERROR(TAG, "Chat: copyToClipboard : no messages selected");
        } else {
            ArrayList<ConversationMessage> list = new ArrayList<>();
            list.addAll(selectedMessages.values());
            String copyText = "";
            if (list != null && !list.isEmpty()) {
                // Messages are copied in date order, not in the order they were selected.
                ListSorter.sortMessagesByDate(list);
                for (ConversationMessage msg : list) {
                    // Only messages with no subtype are copied, so audio and call-log entries are
                    // skipped.
                    if (msg.getSubtype() == null) {
                        // A newline is inserted only once copyText already holds text, so there is
                        // no leading blank line.
                        if (!copyText.trim().isEmpty()) {
                            copyText = copyText + "\n";
                        }
                        // The label defaults to the signed-in user's first name and is replaced by
                        // the peer's first name for messages the user did not send.
                        String firstName = OncamApplication.getInstance().getSession().getUser().getFirstName();
                        if (msg.getFromUserId() != OncamApplication.getInstance().getSession().getUserId()) {
                            firstName = activity.firstName;
                        }
                        // One selected message copies as name:text. With several, each line is
                        // [time in MMM dd hh:mm aa] name:text.
                        if (list.size() == 1) {
                            copyText = copyText + firstName + ":" + msg.getMessageText();
                        } else {
                            copyText = copyText + "[" + DateUtils2.formatMillis(msg.getDate().getTime(), "MMM dd hh:mm aa")
                                    + "] " + firstName + ":" + msg.getMessageText();
                        }
                    }
                }
            }
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("ChatCopy", copyText));
                // The toast count is the size of the whole selection, including audio and call-log
                // messages that were left out of the copied text.
                UiUtils.showToast(getActivity(), list.size() + " ",
                        R.string.chat_number_message_copied);
            }
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        /**
         * Each broadcast reloads the contact's status and then schedules a redraw two seconds
         * later. Broadcasts arriving while the fragment is detached are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                loadContactInfo();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Indexes the shared conversation list on every call, so the count and items always reflect
     * the list's current contents.
     */
    class ConversationAdapter extends MessageAdapter {

        public ConversationAdapter() {
            super();
            // Reads the recipient at construction time, so activity.userId must already be set
            // when the base class calls createAdapter.
            loadContactInfo();
        }

        @Override
        public int getCount() {
            return OncamXmppConnection.getInstance()
                    .getConversationList().size();
        }

        @Override
        public Object getItem(int pos) {
            return OncamXmppConnection.getInstance()
                    .getConversationList().get(pos);
        }

        @Override
        public long getItemId(int arg0) {
            // The row id is the position itself, so ids shift whenever the list changes.
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // The position being bound is written to the base class's scrollLoadState.
            scrollLoadState = position;
            View rowView = convertView;
            // Rows are recycled, so each piece of state below is set explicitly on every bind
            // instead of relying on the inflated defaults.
            if (rowView == null) {
                rowView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_basic_chat_message_container, null);
            }

            final TextView messageTextView = (TextView) rowView.findViewById(R.id.v4_chat_message_text);
            final TextView timestampTextView = (TextView) rowView
                    .findViewById(R.id.v4_chat_message_timestamp);
            final TextView session_txt = (TextView) rowView.findViewById(R.id.v4_chat_user_txt);
            final ImageView leftAvatar = (ImageView) rowView
                    .findViewById(R.id.v4_basic_chat_message_avatar_left);
            final ImageView rightAvatar = (ImageView) rowView
                    .findViewById(R.id.v4_basic_chat_message_avatar_right);

            final LinearLayout layout_text = (LinearLayout) rowView
                    .findViewById(R.id.layout_text);

            final ImageView imgAck = (ImageView) rowView
                    .findViewById(R.id.img_ack);

            final LinearLayout layout_audio = (LinearLayout) rowView
                    .findViewById(R.id.layout_audio);
            final ImageView buttonPlay = (ImageView) rowView
                    .findViewById(R.id.button_play);
            final TextView duration_txt = (TextView) rowView
                    .findViewById(R.id.txt_seek);
            final SeekBar seekbar = (SeekBar) rowView
                    .findViewById(R.id.seekbar_audio);
            final ProgressBar pbDownload = (ProgressBar) rowView
                    .findViewById(R.id.progress_bar);

            final ImageButton resend = (ImageButton) rowView.findViewById(R.id.imageButtonResend);
            final ProgressBar sending = (ProgressBar) rowView.findViewById(R.id.progressBarSending);
            // Spinner, resend button and user label start hidden. The ack handling below turns the
            // first two back on when needed.
            sending.setVisibility(View.GONE);
            resend.setVisibility(View.GONE);
            session_txt.setVisibility(View.GONE);

            final ConversationMessage msg = (ConversationMessage) getItem(position);

            boolean selected;
            // With nothing selected, the per-message lookup is skipped.
            if (selectedMessages.isEmpty())
                selected = false;
            else
                selected = isMessageSelected(msg);
            // Only the user's own selected messages are highlighted. Selected messages from others
            // stay transparent.
            if (OncamApplication.getInstance().getSession().getUserId() == msg.getFromUserId() && selected)
                rowView.setBackgroundColor(getResources().getColor(R.color.lightblue_for_highlight_rows));
            else
                rowView.setBackgroundColor(Color.TRANSPARENT);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap toggles selection only while selection mode is on. Otherwise it does
                    // nothing.
                    if (!selectedMessages.isEmpty()) {
                        toggleMessageSelection(v, msg);
                    }
                }
            });

            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.DEBUG(TAG, "User long-touched message of timestamp " + msg.getTimestamp());
                    // A long press starts selection mode only when nothing is selected yet, and
                    // always consumes the event.
                    if (selectedMessages.isEmpty())
                        toggleMessageSelection(v, msg);
                    return true;
                }
            });

            if (msg.getSubtype() != null && msg.getSubtype().equalsIgnoreCase("audio")) {
                layout_text.setVisibility(View.GONE);
                layout_audio.setVisibility(View.VISIBLE);
                // A downloaded clip shows its controls. Otherwise the row shows a spinner, and the
                // controls are INVISIBLE rather than GONE, so the row keeps its size.
                if (msg.isDownloaded()) {
                    pbDownload.setVisibility(View.GONE);
                    seekbar.setVisibility(View.VISIBLE);
                    duration_txt.setVisibility(View.VISIBLE);
                    buttonPlay.setVisibility(View.VISIBLE);
                } else {
                    pbDownload.setVisibility(View.VISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    duration_txt.setVisibility(View.INVISIBLE);
                    buttonPlay.setVisibility(View.INVISIBLE);

                    // Audio rows need a non-null mMediaMessage, which is dereferenced here.
                    final String namePath = CommonUtils.getFileNameFromUrl(msg.mMediaMessage.url);
                    final String audioDirPath = CommonUtils.getAudioFileDirPath();
                    // A download starts only when there is a URL and the file is not already in
                    // the audio directory.
                    if (msg.mMediaMessage.url != null
                            && !CommonUtils.isDownloadedMediaFile(audioDirPath, namePath)) {
                        new AsyncTask<Object, Object, Object>() {
                            @Override
                            protected Object doInBackground(Object... params) {
                                CommonUtils.downloadFileByUrl(msg.mMediaMessage.url, audioDirPath);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                // The message is marked downloaded only if the file is actually
                                // present afterwards. A failed download leaves the spinner in
                                // place.
                                if (CommonUtils.isDownloadedMediaFile(audioDirPath, namePath)) {
                                    msg.setDownloaded(true);
                                    messageAdapter.notifyDataSetChanged();
                                }
                            }
                        }.execute();
                    }
                }

                // The three audio controls are tagged with the clip URL before the base class
                // restores their progress.
                buttonPlay.setTag(msg.mMediaMessage.url);
                seekbar.setTag(msg.mMediaMessage.url);
                duration_txt.setTag(msg.mMediaMessage.url);
                refreshProgressUi(msg, seekbar, duration_txt);

                // A row showing the clip that is currently loaded becomes the target for progress
                // updates. A recycled row that was the target but now shows another clip is
                // released, so those updates stop reaching it.
                if (currentMessage != null && msg.mMediaMessage.url != null && msg.mMediaMessage.url.equals(currentMessage.mMediaMessage.url)) {
                    currentPlayButton = buttonPlay;
                    currentSeekBar = seekbar;
                    currentDurationView = duration_txt;
                } else {
                    if (currentPlayButton != null && currentPlayButton.equals(buttonPlay)) {
                        currentPlayButton = null;
                        currentSeekBar = null;
                        currentDurationView = null;
                    }
                }
                // Only the current row shows pause, and only while the player is playing. Every
                // other row shows play.
                if (player != null && player.isPlaying()) {
                    if (currentPlayButton != null && currentPlayButton.equals(buttonPlay)) {
                        buttonPlay.setImageResource(R.drawable.ic_pause);
                    } else {
                        buttonPlay.setImageResource(R.drawable.ic_play);
                    }
                } else {
                    buttonPlay.setImageResource(R.drawable.ic_play);
                }

                buttonPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message is looked up by position at click time, in the shared list.
                        ConversationMessage playChatMessage = OncamXmppConnection.getInstance().getConversationList().get(position);
                        togglePlayback(playChatMessage, buttonPlay, seekbar, duration_txt);
                    }
                });
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean touch) {
                        // Only changes made by the user act. On the current row while playing, the
                        // player seeks to the new point. Otherwise the position is stored on the
                        // message for later playback.
                        if (touch && player != null) {
                            int pos = 0;
                            if (currentPlayButton != null && currentPlayButton.equals(buttonPlay)) {
                                if (player.isPlaying()) {
                                    pos = computePlayPositionAt(msg, progress, seekbar);
                                    player.seekTo(pos);
                                } else {
                                    msg.setAudioPlayPosition(player.getCurrentPosition());
                                    msg.setSeekBarPosition(progress);
                                }
                            } else {
                                msg.setAudioPlayPosition(player.getCurrentPosition());
                                msg.setSeekBarPosition(progress);
                            }

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else if (msg.getSubtype() != null && msg.getSubtype().equals("calllog")) {
                layout_text.setVisibility(View.VISIBLE);
                layout_audio.setVisibility(View.GONE);
                pbDownload.setVisibility(View.GONE);
            } else {
                layout_text.setVisibility(View.VISIBLE);
                layout_audio.setVisibility(View.GONE);
                pbDownload.setVisibility(View.GONE);
            }

            // isToUser is true for messages sent by someone other than the signed-in user.
            boolean isToUser = false;
            if (OncamApplication.getInstance().getSession().getUserId() != msg.getFromUserId())
                isToUser = true;

            // Incoming messages show the left avatar and own messages the right. Both views load
            // the sender's picture, and one of them stays hidden.
            rightAvatar.setVisibility(isToUser ? View.GONE : View.VISIBLE);
            leftAvatar.setVisibility(isToUser ? View.VISIBLE : View.GONE);

            UiUtils.loadRoundedImage(msg.getFromUserId(), getActivity(), rightAvatar, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        // The side of the square is the larger dimension. The corner radius is
                        // half of the gap between a circle's radius and the half-side; for
                        // example, width 100 gives (70.71 - 50) / 2 = 10.36, which truncates to
                        // 10.
                        int width = loadedImage.getWidth();
                        if (loadedImage.getWidth() <= loadedImage.getHeight()) {
                            width = loadedImage.getHeight();
                        }
                        double padding = ((Math.sqrt(2) * width / 2) - (width / 2)) / 2;
                        int radiusInFloat = (int) padding;
                        rightAvatar.setImageDrawable(
                                new RoundedBitmapDrawable(loadedImage
                                        , width
                                        , width
                                        , radiusInFloat
                                        , 0
                                        , null));
                    } else {
                        // The fallback uses the bundled avatar, which must be a BitmapDrawable for
                        // the cast below. Its size compares intrinsic width with minimum height.
                        Drawable imgDrawble = getResources().getDrawable(R.drawable.avatar);
                        int width = imgDrawble.getIntrinsicWidth();
                        if (imgDrawble.getIntrinsicWidth() <= imgDrawble.getMinimumHeight()) {
                            width = imgDrawble.getMinimumHeight();
                        }
                        double padding = ((Math.sqrt(2) * width / 2) - (width / 2)) / 2;
                        int radiusInFloat = (int) padding;
                        rightAvatar.setImageDrawable(
                                new RoundedBitmapDrawable(
                                        ((BitmapDrawable) imgDrawble).getBitmap()
                                        , width
                                        , width
                                        , radiusInFloat
                                        , 0
                                        , null));
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

            // Same rounding and fallback as for the right avatar, applied to the left one.
            UiUtils.loadRoundedImage(msg.getFromUserId(), getActivity(), leftAvatar, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        int width = loadedImage.getWidth();
                        if (loadedImage.getWidth() <= loadedImage.getHeight()) {
                            width = loadedImage.getHeight();
                        }
                        double padding = ((Math.sqrt(2) * width / 2) - (width / 2)) / 2;
                        int radiusInFloat = (int) padding;

                        leftAvatar.setImageDrawable(
                                new RoundedBitmapDrawable(loadedImage
                                        , width
                                        , width
                                        , radiusInFloat
                                        , 0
                                        , null));
                    } else {
                        Drawable imgDrawble = getResources().getDrawable(R.drawable.avatar);
                        int width = imgDrawble.getIntrinsicWidth();
                        if (imgDrawble.getIntrinsicWidth() <= imgDrawble.getMinimumHeight()) {
                            width = imgDrawble.getMinimumHeight();
                        }
                        double padding = ((Math.sqrt(2) * width / 2) - (width / 2)) / 2;
                        int radiusInFloat = (int) padding;
                        leftAvatar.setImageDrawable(
                                new RoundedBitmapDrawable(
                                        ((BitmapDrawable) imgDrawble).getBitmap()
                                        , width
                                        , width
                                        , radiusInFloat
                                        , 0
                                        , null));
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

            // Incoming bubbles are aligned left, own bubbles right.
            int alignment;
            if (isToUser)
                alignment = Gravity.LEFT;
            else
                alignment = Gravity.RIGHT;
            RelativeLayout cl = (RelativeLayout) rowView.findViewById(R.id.content_view);
            cl.setGravity(alignment);
            // The ack icon is hidden for incoming rows. The branches below only change its image,
            // so it stays hidden for them.
            imgAck.setVisibility(isToUser ? View.INVISIBLE : View.VISIBLE);
            // No ack shows the sending spinner on own messages. "2", "1" and "0" select the
            // ic_read, ic_sent and ic_sent_grey icons. Any other value hides the icon and offers
            // resend on own messages.
            if (msg.getAck() == null) {
                if (!isToUser)
                    sending.setVisibility(View.VISIBLE);
                imgAck.setVisibility(View.INVISIBLE);
            } else if (msg.getAck().equals("2")) {
                imgAck.setImageResource(R.drawable.ic_read);
            } else if (msg.getAck().equals("1")) {
                imgAck.setImageResource(R.drawable.ic_sent);
            } else if (msg.getAck().equals("0")) {
                imgAck.setImageResource(R.drawable.ic_sent_grey);
            } else {
                imgAck.setVisibility(View.INVISIBLE);
                if (!isToUser)
                    resend.setVisibility(View.VISIBLE);
            }

            messageTextView.setText(msg.getMessageText());

            if (msg.getSubtype() != null && msg.getSubtype().equals("calllog")) {
                // The stored text is replaced by a formatted string built from the call type and
                // status, so call-log rows need a non-null mCallLogMessage.
                messageTextView.setText(getString(R.string.calllog_msg, msg.mCallLogMessage.calltype, msg.mCallLogMessage.status));
                if (msg.mCallLogMessage.calltype.equals("call")) {

                }
            }
            timestampTextView.setText(DateUtils2.formatMillis(msg
                    .getDate().getTime(), "MMM d, hh:mm aa"));

            LinearLayout relativeLayoutChatLastDay = (LinearLayout) rowView.findViewById(R.id.v4_oncam_conversation_top_layout);

            TextView chatLastDayTxtView = (TextView) relativeLayoutChatLastDay
                    .findViewById(R.id.chat_lastday_txt);

            // The date header shows on the first row and wherever the day, compared as yyyyMMdd,
            // differs from the previous row. For example, a message at 23:59 followed by one at
            // 00:01 the next day gets a header.
            boolean showDate = true;

            if (position > 0) {
                final ConversationMessage msg2 = ((ConversationMessage) getItem(position - 1));

                String date1;
                String date2;

                date1 = DateUtils2.formatMillis(msg
                        .getDate().getTime(), "yyyyMMdd");
                date2 = DateUtils2.formatMillis(msg2.getDate()
                        .getTime(), "yyyyMMdd");

                if (date1.equals(date2)) {
                    showDate = false;
                } else {
                    showDate = true;
                }
            }

            if (showDate) {
                String lastDayDateString = DateUtils2.formatMillis(msg
                        .getDate().getTime(), "MMM d, yyyy");
                relativeLayoutChatLastDay.setVisibility(View.VISIBLE);
                chatLastDayTxtView.setText(lastDayDateString);
            } else {
                relativeLayoutChatLastDay.setVisibility(View.GONE);
            }

            return rowView;
        }
    }
}
