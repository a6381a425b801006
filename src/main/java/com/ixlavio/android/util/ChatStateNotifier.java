/*
 * Sends XMPP chat-state notifications (composing, paused, active, inactive) for the current
 * one-to-one chat or group room. sendComposing sends composing once and arms a five-second handler
 * timeout; each further call restarts that timeout, and if it fires, onComposeTimeout sends
 * paused. sendPaused and cancelComposing both remove the pending timeout, and setGroupChat clears
 * the composing flag and decides how sendChatState addresses the message. Packets are built on the
 * caller's thread and sent on the "_xmpp" AsyncNetworkThread, with the connection checked both
 * before building and again just before sending.
 */
package com.ixlavio.android.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

public class ChatStateNotifier {

    public static final class HandlerMessages {

        public static final int COMPOSE_TIMEOUT_WHAT = 0;

    }

    /**
     * Idle time after the last sendComposing before paused is sent on its own.
     */
    private static final int COMPOSING_TIMEOUT_MS = 5000;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ChatStateNotifier instance;

    protected AsyncNetworkThread networkThread;

    /**
     * True from sending composing until paused is sent or composing is cancelled; it stops
     * composing being re-sent on every keystroke.
     */
    private boolean composing;

    private boolean groupChat;

    // Handler for clearing compose after no activity for a set period of time
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // The no-argument Handler binds to the Looper of the thread that first calls getInstance,
        // so the timeout runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {
                case HandlerMessages.COMPOSE_TIMEOUT_WHAT: {
                    onComposeTimeout();
                    break;
                }
            }
        }

    };

    private ChatStateNotifier() {
        // Uses the same network thread name as XmppRequests.
        networkThread = AsyncNetworkThread.getInstance("_xmpp");
    }

    public boolean isGroupChat() {
        return groupChat;
    }

    public static ChatStateNotifier getInstance() {
        if (instance == null) {
            synchronized (ChatStateNotifier.class) {
                if (instance == null) {
                    instance = new ChatStateNotifier();
                }
            }
        }
        return instance;
    }

    public void setGroupChat(boolean groupChat) {
        //reset values and states
        this.composing = false;
        this.groupChat = groupChat;
    }

    private boolean isComposing() {
        return composing;
    }

    /**
     * Sends a broadcast for PAUSED state
     */
    public void sendPaused() {
        // Removing the timeout first keeps a pending timeout from sending a second paused after
        // this one.
        handler.removeMessages(HandlerMessages.COMPOSE_TIMEOUT_WHAT);
        if (composing) {
            composing = false;
            sendChatState(ChatState.paused);
        }
    }

    /**
     * Sends a broadcast for COMPOSING state and refreshes the timeout for the PAUSED state
     */
    public void sendComposing() {
        // Reset timeout
        handler.removeMessages(HandlerMessages.COMPOSE_TIMEOUT_WHAT);
        // Example: calls at 0 s and 3 s leave a single timeout, so paused is sent at 8 s.
        handler.sendEmptyMessageDelayed(HandlerMessages.COMPOSE_TIMEOUT_WHAT, COMPOSING_TIMEOUT_MS);

        if (!isComposing()) {
            // Only send notification if not currently composing
            composing = true;
            sendChatState(ChatState.composing);
        }
    }

    /**
     * Cancels compose notifications, so that no paused state is sent by the timeout.
     */
    public void cancelComposing() {
        composing = false;

        handler.removeMessages(HandlerMessages.COMPOSE_TIMEOUT_WHAT);
    }

    /**
     * Sends paused without checking composing, because only a pending timeout armed by
     * sendComposing can reach here.
     */
    private void onComposeTimeout() {
        composing = false;
        sendChatState(ChatState.paused);
    }

    public void sendActiveOrInactive(boolean active) {
        if(active) {
            sendChatState(ChatState.active);
        }
        else {
            sendChatState(ChatState.inactive);
        }

    }

    private void sendChatState(ChatState state) {
        // When not connected and authenticated the state is dropped; nothing is queued for later.
        if(OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            final org.jivesoftware.smack.packet.Message message;
            String recipient = null;

            final ChatStateExtension extension = new ChatStateExtension(state);
            if(isGroupChat()) {

                // Group chats go to the room JID built from the current room id and carry type
                // groupchat, with no sender set.
                recipient = OncamXmppConnection.getInstance().getCurrentRoomId()
                        + "@conference.xmpp.service.example";

                message = new org.jivesoftware.smack.packet.Message(
                        recipient,
                        org.jivesoftware.smack.packet.Message.Type.groupchat);
            } else {

                recipient = OncamXmppConnection.getInstance()
                        .getCurrentUserChatId();
                message = new org.jivesoftware.smack.packet.Message(
                        recipient,
                        org.jivesoftware.smack.packet.Message.Type.chat);
                // One-to-one messages name the connection's own user as sender.
                message.setFrom(OncamXmppConnection.getInstance().getConnection().getUser());
            }

            // A null, blank or "0" recipient means no conversation is open, so nothing is sent and
            // the case is only logged.
            if (recipient != null && !recipient.trim().equals("") && !recipient.trim().equals("0")) {
                message.addExtension(extension);

                // The send runs on the network thread, and the connection is checked again there
                // because it may drop before the task runs.
                networkThread.post(new AsyncNetworkThread.ResultTask() {
                    @Override
                    public Object call() throws Exception {
                        return send();
                    }

                    public Void send() throws Exception {
                        if(OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                            OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                        }
                        return null;
                    }

                    @Override
                    public void onException(Exception e) {
                        e.printStackTrace();
                    }
                });

            } else {
                UiUtils.logLn("PG: CHAT: unable to send compose due to invalid recipient");
            }

        }

    }

}
