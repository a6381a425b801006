package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.controls.IncomingCallPanel;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import com.ixlavio.android.util.xmpp.RosterPaginator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.TopRoom;
import org.jivesoftware.smack.packet.TopUsers;
import org.jivesoftware.smackx.ping.PingListener;

/**
 * Builds and sends XMPP stanzas for the current session. Every send is posted to mXmppThread, and
 * the connection is checked when the task runs, not when it is posted. If there is no connection
 * at that moment, the packet is dropped without a retry.
 */
public class OncamXmppConnection {

    private static final String TAG = OncamXmppConnection.class.getSimpleName();

    private static Context mContext;
    /**
     * All outgoing packets go through this single "_xmpp" thread, so callers never write to the
     * socket themselves and sends run in the order they were posted.
     */
    private AsyncNetworkThread mXmppThread = AsyncNetworkThread.getInstance("_xmpp");
    private List<TopUsers.Item> mTopUsersList = new ArrayList<TopUsers.Item>();
    private List<TopRoom.Item> mTopRoomsList = new ArrayList<TopRoom.Item>();

    /**
     * Used for caller-supplied text spliced into hand-built XML. JIDs built from numeric ids are
     * concatenated unescaped.
     */
    private static String escapeXml(String value) {
        return org.jivesoftware.smack.util.StringUtils.escapeForXML(value);
    }

    // Pings the server unless the command queue reports it is busy
    private class PingTimerTask extends TimerTask {
        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            // A skipped tick is not retried. The next timer run checks the queue again.
            if (!CommandQueueManager.getInstance2(mContext).hasActiveCommand()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }
    }

    /**
     * Only success is reported. A failed ping sends no broadcast, so receivers see the same thing
     * as no ping at all.
     */
    private class PingResponseListener implements PingListener {
        @Override
        public void pingFailed(long arg0) {
        }

        @Override
        public void pingSuccess(long arg0) {
            // The broadcast is handed to the MAIN_THREAD_NAME thread instead of being sent from
            // the ping callback's thread.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                @Override
                public void run() {
                    Intent i = new Intent("xmpp_socket_ping");
                    i.putExtra("ping_response", "success");
                    mContext.sendBroadcast(i);
                }
            });
        }
    }

    /**
     * Fire-and-forget. Every callback only logs, so the caller never learns whether the join
     * succeeded. A null service is logged and nothing is sent.
     */
    private void setJoinGroupToWebServer(final String groupId) {
        Log.INFO(TAG, "");
        try {
            if (OncamApplication.getInstance().getService() == null) {
                android.util.Log.e(TAG, "This should not happen: Service is null");
            } else {
                OncamApplication.getInstance().getService()
                .v4_joinGroup(OncamApplication.getInstance().getSession().getUserId(), groupId, new IOncamHTTPResponse.Stub() {

                    @Override
                    public void onResult(boolean success, HTTPObject data, Bundle bundle) throws RemoteException {
                        Log.INFO(TAG, "onResult");
                    }

                    @Override
                    public void onError(ParcelableException e) throws RemoteException {
                        Log.ERROR(TAG, "onError");
                    }

                    @Override
                    public void onBulkResult(boolean success, HTTPObject[] data, Bundle bundle) throws RemoteException {
                        Log.INFO(TAG, "onBulkResult");
                    }
                });
            }
        }

        catch (RemoteException e) {
            Log.ERROR(TAG, "RemoteException");
            e.printStackTrace();

        }
    }

    public void sendRejectDropInCallToWebServer(String dri, final String memberId) {
        Log.INFO(TAG, "");
        try {
            OncamApplication.getInstance().getService().v4_rejectDropinCall(OncamApplication.getInstance().getSession(),
                    CommonUtils.toInt(memberId.split("@")[0]), CommonUtils.toLong(dri), new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean success, HTTPObject data, Bundle bundle) throws RemoteException {
                    Log.INFO(TAG, "v4_rejectDropinCall : onResult");
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] data, Bundle bundle) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    Log.ERROR(TAG, "v4_rejectDropinCall : onError");
                    OncamApplication.exceptionTrap(e.getException());
                }
            });
        }

        catch (RemoteException e) {
            Log.ERROR(TAG, "v4_rejectDropinCall : RemoteException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.ERROR(TAG, "v4_rejectDropinCall : Exception");
            e.printStackTrace();
        } finally {
            sendXmppMessageForRejectDropInCall(dri, memberId);
        }
    }

    private void sendXmppMessageForRejectDropInCall(String dri, String memberId) {
        Log.INFO(TAG, "");
        // The IQ is built and logged here, before posting, so the logged XML is exactly the packet
        // that is later sent.
        final IQ message = IncomingCallPanel.buildDeclineIq(dri, memberId.split("@")[0], false, false, false);
        Log.INFO(TAG, "IQ message is " + message.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            // Checks only that a connection object exists, not that it is authenticated.
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * A null or unknown uId returns false. The first case-insensitive username match decides the
     * result. Only onlineOfflinestatus == 1 counts as online; any other value counts as offline.
     */
    public static boolean isUserOnline(String uId) {
        boolean online = false;
        //check user
        if (uId != null) {
            for (int i = 0; i < OncamXmppConnection.getInstance().getPeopleInfos().size(); i++) {

                if (uId.equalsIgnoreCase(OncamXmppConnection.getInstance().getPeopleInfos().get(i).username)) {
                    if (OncamXmppConnection.getInstance().getPeopleInfos().get(i).onlineOfflinestatus == 1) {
                        online = true;
                    }
                    break;
                }
            }
        }
        return online;
    }

    /**
     * Collects numeric ids of contacts owned by the session user from sections "0" and "1". The
     * result has no duplicates and never contains the user's own id, and it keeps first-seen
     * order. When nothing qualifies it returns null, not an empty array.
     */
    public static int[] getFavoriteUsersIds(Context ctx) {
        int[] favList = null;
        ArrayList<PeopleInfo> subList = new ArrayList<PeopleInfo>();
        UserContactDao userContactDao = CacheHelper.getInstance(ctx).getUserContactDao();
        // The LIKE "%%" condition matches any non-null full name, so rows with a NULL full name
        // are left out.
        List<UserContact> subCategories = userContactDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("0"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId())),
                        UserContactDao.Properties.FullName.like("%%"))
                        .list();

        if (subCategories != null) {
            for (UserContact userContact : subCategories) {
                // Section "0" rows are kept only if they have no moderator id or their contact
                // type is "media". Rows with a moderator id need a non-null contact type.
                if (userContact.getModeratorId() == null) {
                    subList.add(new PeopleInfo(userContact));
                } else if (userContact.getContactType().equalsIgnoreCase("media")) {
                    subList.add(new PeopleInfo(userContact));
                }
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        // Section "1" rows are all kept, with no moderator or type filter.
        subCategories = userContactDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("1"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserId())),
                        UserContactDao.Properties.FullName.like("%%"))
                        .list();

        if (subCategories != null) {
            for (UserContact userContact : subCategories) {
                subList.add(new PeopleInfo(userContact));
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }
        ArrayList<Integer> favorites = new ArrayList<Integer>();

        for (int i = 0; i < subList.size(); i++) {
            int idInt = -1;
            try {
                idInt = Integer.parseInt(subList.get(i).userid.split("@")[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // contains() scans the list, so deduplication is quadratic in the number of contacts.
            if (idInt > -1 && idInt != OncamApplication.getInstance().getSession().getUserId() && !favorites.contains(idInt)) {
                favorites.add(idInt);
            }
        }

        //convert into array
        if (favorites.size() > 0) {
            int i = 0;
            favList = new int[favorites.size()];
            Iterator<Integer> itr = favorites.iterator();
            while (i < favList.length) {
                favList[i] = itr.next();
                i++;
            }
            Log.DEBUG(TAG, favList.length + " favorites found");
        } else {
            Log.WARNING(TAG, "no favorites found");
        }
        return favList;
    }

    /*
     * Requests the number of friends.
     */

    public void sendXmppToGetNumberOfFriends() {
        Log.TRACE(TAG, "");
        // Like every sendXmppToGetSum request, this is dropped, not queued, while a call is
        // active.
        sendXmppToGetSum("p_follow='3'");
    }

    /*
     * Requests the number of followers.
     */

    public void sendXmppToGetNumberOfFollowers() {
        Log.TRACE(TAG, "");
        sendXmppToGetSum("p_follow='2,3'");
    }

    /*
     * Requests the number of followers who granted drop-in.
     */

    public void sendXmppToGetNumberOfFollowersWhoGrantedDropin() {
        Log.TRACE(TAG, "");
        sendXmppToGetSum("p_follow='2,3' p_dropin='2,3'");
    }

    /**
     * Returns the packet id so the caller can match the reply. The id is returned even when the
     * packet is never sent. Unlike most senders here, this one requires an authenticated
     * connection, not just a non-null one. It also ignores isInCall().
     */
    public String sendXmppToGetRosterVersion() {
        final IQ message = new IQ() {
            @Override
            public String getChildElementXML() {
                String responseInFormat = "<query xmlns='jabber:iq:roster:sum' p_follow='3' p_dropin='3' />";
                return responseInFormat;
            }
        };
        message.setType(IQ.Type.GET);
        String packetId = Packet.nextID();
        message.setPacketID(packetId);
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().isConnectedAndAuthenticated()){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
        return packetId;
    }

    /**
     * crit is spliced in raw and unescaped. It must be one or more well-formed attributes. For
     * example, "p_follow='3'" yields <query xmlns='jabber:iq:roster:sum' p_follow='3'/>. During a
     * call nothing is sent and nothing is remembered.
     */
    private void sendXmppToGetSum(final String crit) {
        if (!isInCall()) {
            final IQ message = new IQ() {
                @Override
                public String getChildElementXML() {
                    String responseInFormat = "<query xmlns='jabber:iq:roster:sum' " + crit + "/>";
                    return responseInFormat;
                }
            };
            // Set through the class, not on this message.
            IQ.setDefaultXmlns("jabber:client");
            message.setType(IQ.Type.GET);
            Log.INFO(TAG, "IQ message : " + message.toXML());
            mXmppThread.post(new AsyncNetworkThread.ResultTask(){
                @Override
                public Object call() throws Exception {
                    sendPacketIfConnected();
                    return null;
                }
                public Void sendPacketIfConnected() throws Exception{
                    if(OncamXmppConnection.getInstance().getConnection() != null){
                        OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    }
                    return null;
                }
                @Override
                public void onException(Exception e){
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Skipped entirely during a call, with no pending record, unlike roster fetches.
     */
    private void sendXmppToFetchPermission() {

        if (!isInCall()) {
            final IQ message = new IQ() {
                @Override
                public String getChildElementXML() {
                    String responseInFormat = "<query xmlns='ejabberd:iq:ppvcallhost'/>";
                    return responseInFormat;
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            message.setTo("xmpp.example");
            message.setType(IQ.Type.GET);
            Log.INFO(TAG, "IQ message : " + message.toXML());
            mXmppThread.post(new AsyncNetworkThread.ResultTask(){
                @Override
                public Object call() throws Exception {
                    sendPacketIfConnected();
                    return null;
                }
                public Void sendPacketIfConnected() throws Exception{
                    if(OncamXmppConnection.getInstance().getConnection() != null){
                        OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    }
                    return null;
                }
                @Override
                public void onException(Exception e){
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Returns the live field, not a copy, so callers see and cause later changes.
     */
    public List<TopUsers.Item> getTopUsersList() {
        return mTopUsersList;
    }

    /**
     * Returns the live field, not a copy.
     */
    public List<TopRoom.Item> getTopRoomsList() {
        return mTopRoomsList;
    }

    /*
     * Requests the top 100 list from the server.
     */

    public void fetchTop100Rooms() {
        // Unlike the roster and sum requests, this is sent whether or not a call is active.
        final IQ message = new IQ() {
            @Override
            public String getChildElementXML() {
                String responseInFormat = "<query xmlns=\"oncam:top100:users\"/> ";
                return responseInFormat;
            }
        };
        message.setTo("xmpp.example");
        message.setType(IQ.Type.GET);
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /*
     * For one-to-one live video chat
     */

    public void startRecording(final String uploadId, final int toUid) {
        final String toJid = toUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";
        // toXML is overridden to emit the whole stanza by hand, so the from, to, type and subtype
        // attributes come only from this string.
        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='A1' from='" + fromJid + "' to='" + toJid + "' type='chat' subtype='recording'><recordingstart><uploadid>"
                        + escapeXml(uploadId) + "</uploadid></recordingstart></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : startRecording : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * messageId is the id of the message being acknowledged and is echoed back escaped. Note the
     * parameter order: messageId comes last here but first in stopRecordingACK.
     */
    public void startRecordingACK(final String uploadId, final int topUid, final String messageId) {
        final String toJid = topUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";
        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='" + escapeXml(messageId) + "' from='" + fromJid + "' to='" + toJid
                        + "' type='chat' subtype='recording'><ack><uploadid>" + escapeXml(uploadId) + "</uploadid></ack></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : startRecordingACK : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    public void stopRecording(final String uploadId, final int topUid) {
        final String toJid = topUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";

        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='A1' from='" + fromJid + "' to='" + toJid + "' type='chat' subtype='recording'><recordingstop><uploadid>"
                        + escapeXml(uploadId) + "</uploadid></recordingstop></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : stopRecording : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * The parameter order differs from startRecordingACK: messageId comes first here. fileName and
     * length are sent as text and escaped, not validated.
     */
    public void stopRecordingACK(final String messageId, final String uploadId, final int topUid, final String fileName,
            final String length) {
        final String toJid = topUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";
        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='" + escapeXml(messageId) + "' from='" + fromJid + "' to='" + toJid
                        + "' type='chat' subtype='recording'><ack><uploadid>" + escapeXml(uploadId) + "</uploadid><filename>" + escapeXml(fileName) + "</filename><len>"
                        + escapeXml(length) + "</len></ack></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : stopRecordingACK : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    public void recordingfail(final String uploadId, final int topUid) {

        final String toJid = topUid + "@xmpp.example";
        final String fromJid = OncamApplication.getInstance().getSession().getUserId() + "@xmpp.example";

        final Packet packet = new Packet() {

            @Override
            public String toXML() {
                return "<message id='A1' from='" + fromJid + "' to='" + toJid + "' type='chat' subtype='recording'><recordingfail><uploadid>"
                        + escapeXml(uploadId) + "</uploadid></recordingfail></message>";
            }
        };
        UiUtils.logLn("PM ONE-TO-ONE XMPP_SENT : recordingfail : " + packet.toXML());
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if(OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                    
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * During a call the uid is parked in the pending set instead of being sent.
     * fetchPendingRosterReq sends it later.
     */
    public void sendXmppToGetUserRoster(final String uId) {
        if (isInCall()) {
            addToPendingFetchRoster(uId);
        } else {
            final IQ message = new IQ() {
                @Override
                public String getChildElementXML() {
                    String responseInFormat = "<query xmlns='jabber:iq:roster' user='" + escapeXml(uId) + "'/>";
                    return responseInFormat;
                }
            };
            IQ.setDefaultXmlns("jabber:client");
            message.setType(IQ.Type.GET);
            Log.INFO(TAG, "IQ message : " + message.toXML());
            mXmppThread.post(new AsyncNetworkThread.ResultTask(){
                @Override
                public Object call() throws Exception {
                    sendPacketIfConnected();
                    return null;
                }
                public Void sendPacketIfConnected() throws Exception{
                    if(OncamXmppConnection.getInstance().getConnection() != null){
                        OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    }
                    return null;
                }
                @Override
                public void onException(Exception e){
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Two independent posts. The presence is sent only if authenticated, but
     * "xmppConnectedSuccess" is broadcast regardless. They run on different threads, so their
     * order is not guaranteed.
     */
    public void sendPresence() {
        mXmppThread.post(new AsyncNetworkThread.ResultTask(){
            @Override
            public Object call() throws Exception {
                sendPacketIfConnected();
                return null;
            }
            public Void sendPacketIfConnected() throws Exception{
                if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                    OncamXmppConnection.this.getConnection().sendPacket(new Presence(Presence.Type.available));
                }
                return null;
            }
            @Override
            public void onException(Exception e){
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent("xmppConnectedSuccess");
                mContext.sendBroadcast(intent);
            }
        });

    }

    /**
     * Requests one page of 50 entries starting at index, e.g. index 100 gives cursor='100'
     * offset='50'. During a call it pauses the paginator and returns null instead of a packet id.
     * A returned id does not mean the packet was sent; it is sent only if connected and
     * authenticated.
     */
    public String sendXmppToGetRoster(final int index) {
        String uuid = null;
        if (isInCall()) {
            RosterPaginator lRosterPaginator = RosterPaginator.getInstance();
            lRosterPaginator.setPaused(true);
        } else {
            final IQ message = new IQ() {
                @Override
                public String getChildElementXML() {
                    String responseInFormat = "<query xmlns='jabber:iq:roster' cursor='" + index + "' offset='50'>";
                    responseInFormat += "</query>";
                    return responseInFormat;
                }
            };
            message.setType(IQ.Type.GET);
            uuid = Packet.nextID();
            message.setPacketID(uuid);
            mXmppThread.post(new AsyncNetworkThread.ResultTask(){
                @Override
                public Object call() throws Exception {
                    sendPacketIfConnected();
                    return null;
                }
                public Void sendPacketIfConnected() throws Exception{
                    if(OncamXmppConnection.getInstance().isConnectedAndAuthenticated()){
                        OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                    }
                    return null;
                }
                @Override
                public void onException(Exception e){
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }
            });
        }
        return uuid;
    }

    /**
     * Does nothing unless connected and authenticated. Each pending uid is posted for sending and
     * then removed right away, before any reply arrives.
     */
    public void fetchPendingRosterReq() {
        if (isConnectedAndAuthenticated()) {

            Set<String> allPendingFetchRoster = getAllPendingFetchRoster();
            if (allPendingFetchRoster != null && !allPendingFetchRoster.isEmpty()) {
                Iterator<String> iterator = allPendingFetchRoster.iterator();
                while (iterator.hasNext()) {
                    String uId = iterator.next();
                    sendXmppToGetUserRoster(uId);
                    removeFromPendingFetchRoster(uId);
                }
            }
        }
    }
}
