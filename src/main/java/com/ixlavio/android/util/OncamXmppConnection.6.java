package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.OncamCallAction;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingListener;

public class OncamXmppConnection {
    /**
     * The context is static and shared by every callback here. All broadcasts go through it.
     */
    private static Context mContext;
    private static final String TAG = OncamXmppConnection.class.getSimpleName();
    private AsyncNetworkThread mXmppThread = AsyncNetworkThread.getInstance("_xmpp");
    private ArrayList<ConversationMessage> mConversationMessageList = new ArrayList<ConversationMessage>();
    /**
     * This list is wrapped in a synchronized list because it is read from the XMPP thread and may
     * be filled elsewhere. Looping over it by index still needs care.
     */
    private List<PeopleInfo> mPeopleInfoList = Collections
            .synchronizedList(new ObservableList<PeopleInfo>());
    private ArrayList<RoomMemberInfo> mCurrentMemberList = new ArrayList<RoomMemberInfo>();

    private class PingResponseListener implements PingListener {

        @Override
        public void pingSuccess(long timeReceived) {

            // Broadcasts are posted to the main thread instead of being sent from the ping
            // callback thread.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                    .post(new Runnable() {
                        public void run() {
                            Intent intent = new Intent("xmpp_socket_ping");
                            intent.putExtra("ping_response", "success");
                            mContext.sendBroadcast(intent);
                        }
                    });

        }

        /**
         * A failed ping sends no broadcast, so listeners only ever see "success".
         */
        @Override
        public void pingFailed(long timeRequested) {
        }
    }

    // Fires an XMPP ping unless a command is still pending
    private class PingTimerTask extends TimerTask {

        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            // The ping is skipped while a queued command is still in flight. That traffic already
            // shows the socket is alive.
            if (!CommandQueueManager.getInstance(mContext).hasActiveCommand()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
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
                                    DateFormatUtils.formatDate(
                                            peopleInfo.getLastContacted().getTime(),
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
}
