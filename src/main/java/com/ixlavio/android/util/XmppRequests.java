/*
 * Singleton that queues outgoing XMPP requests on the "_xmpp" AsyncNetworkThread: a call-history
 * IQ, joining a group room, a favorite-rooms IQ and an avatar-change chat message. Each public
 * method posts a ResultTask whose call() builds and sends one packet and returns null, so the
 * result handlers receive nothing to act on and are empty. Errors thrown by call() go to the
 * task's onException, which only logs. Building and sending both happen on the network thread, so
 * callers return immediately and no reply is waited for here.
 */
package com.ixlavio.android.util;

import com.ixlavio.android.OncamApplication;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class XmppRequests {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile XmppRequests instance;
    private AsyncNetworkThread networkThread;

    private final static String LOG_TAG = XmppRequests.class.getSimpleName();

    public static XmppRequests getInstance() {
        if (instance == null) {
            synchronized (XmppRequests.class) {
                if (instance == null) {
                    instance = new XmppRequests();
                }
            }
        }
        return instance;
    }

    private XmppRequests() {
        networkThread = AsyncNetworkThread.getInstance("_xmpp");
    }

    public void fetchCallHistory() {
        Log.INFO(LOG_TAG, "");
        networkThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                return send();
            }

            @Override
            public void onResult(Object obj) {
                // The result is always null from send(), so the cast cannot fail.
                handleResult((Void) obj);
            }

            public void handleResult(Void result) {
            }

            public Void send() throws Exception {
                // Anonymous IQ whose getChildElementXML supplies the payload placed inside the iq
                // element.
                IQ callHistoryIq = new IQ() {

                    @Override
                    public String getChildElementXML() {
                        return "<callhistory xmlns=\"oncam:call:history\"/>";
                    }
                };
                // Addressed to the server domain as a get request; any answer is not read by this
                // task.
                callHistoryIq.setTo("xmpp.service.example");
                callHistoryIq.setType(IQ.Type.GET);
                Log.DEBUG("fetch history", callHistoryIq.toXML());
                OncamXmppConnection.getInstance().getConnection().sendPacket(callHistoryIq);

                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    /**
     * Joins the room JID roomId@conference domain, using the session user id as the nickname.
     */
    public void joinRoom(final String roomId) {

        networkThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                return send();
            }

            public Void send() throws Exception {

                Log.DEBUG(LOG_TAG, "sending xmpps to join " + roomId + " room");

                // Read on the network thread, so it reflects the session at send time, not at call
                // time.
                String userId = String.valueOf(OncamApplication.getInstance().getSession().getUserId());

                XMPPConnection conn = OncamXmppConnection.getInstance().getConnection();

                if (conn != null) {
                    // Join failures are caught here, so onException sees only errors outside the
                    // join, such as from the session lookup.
                    try {
                        MultiUserChat multiChat =
                                new MultiUserChat(conn, roomId + "@conference.xmpp.service.example");

                        multiChat.join(userId);

                    } catch (Exception e) {
                        Log.ERROR(LOG_TAG,
                                "Exception thrown while sending xmpp packet to join group " + roomId);
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(LOG_TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    public void onRoomListReceived(ArrayList<String> roomList, int from, int total) {

    }

    /**
     * Request a list of favorite rooms for the current user.
     */
    public void fetchFavoriteRooms() {
        networkThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                return send();
            }

            @Override
            public void onResult(Object obj) {
                handleResult((Void) obj);
            }

            public void handleResult(Void result) {
            }

            public Void send() throws Exception {
                // No connection means the request is skipped silently.
                if (OncamXmppConnection.getInstance().getConnection() == null)
                    return null;

                IQ favoriteRoomsIq = new IQ() {

                    @Override
                    public String getChildElementXML() {
                        return "<query xmlns=\"jabber:iq:favoriterooms\" />";
                    }
                };
                // The sender is set explicitly from the session user id rather than taken from the
                // connection.
                favoriteRoomsIq.setFrom(OncamApplication.getInstance().getSession().getUserId()
                        + "@xmpp.service.example");
                favoriteRoomsIq.setTo("conference.xmpp.service.example");
                favoriteRoomsIq.setType(IQ.Type.GET);
                UiUtils.logLn("PG:2308 : message : " + favoriteRoomsIq.toXML());
                OncamXmppConnection.getInstance().getConnection().sendPacket(favoriteRoomsIq);
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    public void sendProfileImageUpdate(final String imageUrl) {
        Log.INFO(LOG_TAG, "profile image updated");

        networkThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                return send();
            }

            @Override
            public void onResult(Object obj) {
                handleResult((Void) obj);
            }

            public void handleResult(Void result) {
            }

            public Void send() throws Exception {
                // Anonymous subclass only so getXmlns returns an empty string for this message.
                Message msg = new Message("xmpp.service.example", Message.Type.chat) {
                    @Override
                    public String getXmlns() {
                        return "";
                    }
                };

                msg.setFrom(OncamApplication.getInstance().getSession().getUserId()
                        + "@xmpp.service.example");

                // The subtype marks the message as an avatar change, and the body carries the new
                // image URL.
                msg.setSubtype("avatar");
                msg.setBody(imageUrl);

                android.util.Log.d(LOG_TAG, "sendProfileUpdateImage() -:- msg.toXML() ==> "
                        + msg.toXML());

                OncamXmppConnection.getInstance().getConnection().sendPacket(msg);

                return null;
            }

            @Override
            public void onException(Exception e) {
                // Only a fixed message is logged; the exception itself is not printed.
                Log.ERROR(LOG_TAG, "sendProfileUpdateImage : Exception");
            }
        });

    }

}
