package com.ixlavio.android.util;

import com.ixlavio.android.AppConstants;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;

public class OncamXmppConnection {
    private static final String TAG = OncamXmppConnection.class.getSimpleName();
    private String mQRJoinedRoomId;
    private AsyncNetworkThread mXmppThread = AsyncNetworkThread.getInstance("_xmpp");
    public static final Map<String, Long> NewGroupLastContacted = new HashMap<String, Long>();
    private List<PeopleInfo> mPeopleInfoList = Collections.synchronizedList(new ObservableList<PeopleInfo>());
    private final Map<String, AppConstants.GroupSelection> FatchGroupTypeXmppPacketIds = new HashMap<String, AppConstants.GroupSelection>();
    private String mPacketIdForRoomRequest;

    /**
     * Fired by a timer. It pings only when no command is active, so a ping never goes out while a
     * command is in progress.
     */
    private class PingTimerTask extends TimerTask {
        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            // Only ping when no command is currently being processed
            if (!CommandQueueManager.getInstance(mContext).hasActiveCommand()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }
    }

    public void fetchRoomListinThread() {
        // Skipped entirely while in a call. Unlike room-info requests, it is not queued.
        if (!isInCall()) {
            mXmppThread.post(new AsyncNetworkThread.ResultTask() {
                @Override
                public Object call() throws Exception {
                    return fetchRoomList();
                }

                @Override
                public void onResult(Object result) {
                    onRoomListResult((String) result);
                }

                @Override
                public void onException(Exception e) {
                    Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }

                public String fetchRoomList() throws Exception {
                    String result = null;

                    if (getConnection() == null) {
                        return null;
                    } else {
                        IQ getRoomIQ = new IQ() {
                            @Override
                            public String getChildElementXML() {
                                return "<query xmlns=\"http://jabber.org/protocol/muc#rooms\"/>";

                            }
                        };
                        getRoomIQ.setTo("conference.chat-server.example");
                        getRoomIQ.setType(IQ.Type.GET);

                        Log.DEBUG("fetch room", getRoomIQ.toXML());

                        getConnection().sendPacket(getRoomIQ);

                        // This packet id is what onRoomListResult records as All_Group, so the
                        // reply can be told apart from a selected-room request. With no connection
                        // it is null.
                        result = getRoomIQ.getPacketID();
                    }

                    return result;
                }

                public void onRoomListResult(String result) {
                    //result is xmpp packetId
                    FatchGroupTypeXmppPacketIds.put(result, AppConstants.GroupSelection.All_Group);

                    Log.DEBUG(TAG, "fetchRoomListinThread() -:- result ==> " + result);
                }
            }
            );
        }
    }

    public void fetchQRJoinedRoomInfo(String roomId) {
        // Records the room and its contact time before fetching. If a call is active, the fetch is
        // only queued.
        mQRJoinedRoomId = roomId;
        NewGroupLastContacted.put(roomId, System.currentTimeMillis());
        List<String> list = new ArrayList<String>();
        list.add(roomId);
        fetchRoomInfoByIds(list);
    }

    public void fetchRoomInfoByIds(final List<String> roomIds) {
        // While in a call, nothing is sent; each id is queued and fetched later by
        // fetchPendingRoomReq. A null or empty list queues nothing.
        if (isInCall()) {
            // Defer the request until the call is over
            if (roomIds != null && !roomIds.isEmpty()) {
                for (String roomId : roomIds) {
                    addToPendingFetchRoom(roomId);
                }
            }
        } else {
            mXmppThread.post(new AsyncNetworkThread.ResultTask() {
                @Override
                public Object call() throws Exception {
                    return fetchRoomInfo();
                }

                @Override
                public void onResult(Object result) {
                    onRoomInfoResult((String) result);
                }

                @Override
                public void onException(Exception e) {
                    Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }

                public String fetchRoomInfo() throws Exception {
                    String result = null;
                    if (getConnection() == null) {
                        return null;
                    } else {
                        StringBuilder nameList = new StringBuilder();
                        nameList.append("<query xmlns=\"http://jabber.org/protocol/muc#rooms\">");
                        nameList.append("<names>");
                        // roomIds is read here on the xmpp thread, not when the task is posted, so
                        // later changes by the caller to this list show up in the query.
                        for (int i = 0; i < roomIds.size(); i++) {
                            nameList
                                    .append("<item>")
                                    .append(escapeXml(roomIds.get(i)))
                                    .append("</item>");
                        }
                        nameList.append("</names>")
                                .append("</query>");

                        String queryXml = nameList.toString();

                        IQ getRoomIQ = new IQ() {
                            @Override
                            public String getChildElementXML() {
                                return queryXml;

                            }
                        };

                        getRoomIQ.setTo("conference.chat-server.example");
                        getRoomIQ.setType(IQ.Type.GET);
                        // The id is set and recorded as Selected_Group before sending, so a reply
                        // arriving at once can already be matched to this request.
                        getRoomIQ.setPacketID(IQ.nextID());
                        // Only the most recent room-info request id is kept; each call overwrites
                        // it.
                        mPacketIdForRoomRequest = getRoomIQ.getPacketID();
                        FatchGroupTypeXmppPacketIds.put(getRoomIQ.getPacketID(), AppConstants.GroupSelection.Selected_Group);
                        getConnection().sendPacket(getRoomIQ);

                        result = getRoomIQ.getPacketID();
                    }

                    return result;
                }

                public void onRoomInfoResult(String result) {
                    Log.DEBUG(TAG, "fetchRoomInfoByIds() -:- result ==> " + result);
                }
            });
        }
    }

    public void fetchPendingRoomReq() {
        if (isConnectedAndAuthenticated()) {
            // The pending ids are handed to fetchRoomInfoByIds before the pending store is
            // cleared.
            List<String> pendingFetchRoom = getAllPendingFetchRoom();
            if (pendingFetchRoom != null && !pendingFetchRoom.isEmpty()) {
                fetchRoomInfoByIds(pendingFetchRoom);
                removeAllFromPendingFetchRoom();
            }
        }
    }

    public void fetchSecretListinThread() {
        UiUtils.logLn("PG:2865 Remove Secret roster - fetching");

        // Sent only when the secret section is enabled and no call is active. Otherwise the
        // request is dropped, not deferred.
        if (CommonUtils.isSecretSectionEnabled() && !isInCall()) {
            mXmppThread.post(new AsyncNetworkThread.ResultTask() {
                @Override
                public Object call() throws Exception {
                    return fetchSecretRoster();
                }

                @Override
                public void onResult(Object result) {
                    onSecretResult((Void) result);
                }

                @Override
                public void onException(Exception e) {
                    Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                }

                public Void fetchSecretRoster() throws Exception {
                    if (getConnection() != null) {
                        IQ getRoomIQ = new IQ() {
                            @Override
                            public String getChildElementXML() {
                                return "<query xmlns=\"secret_roster\"/>";

                            }
                        };
                        // The secret roster query goes to the main server host, not the conference
                        // host used for room queries.
                        getRoomIQ.setTo("chat-server.example");
                        getRoomIQ.setType(IQ.Type.GET);
                        Log.DEBUG("fetch secret room", getRoomIQ.toXML());

                        getConnection().sendPacket(getRoomIQ);
                    }
                    // No packet id is tracked for this request, and onSecretResult does nothing
                    // with the result.
                    return null;
                }

                public void onSecretResult(Void result) {
                }
            }
            );
        }
    }

    public void setRosterListener() {
        if (getOncamRoster() != null) {
            getOncamRoster().addRosterListener(new RosterListener() {
                @Override
                public void entriesAdded(Collection<String> addresses) {
                    UiUtils.logLn("PM: RosterListener entriesAdded" + addresses);
                    refreshPeopleInfos(false);
                }

                @Override
                public void entriesDeleted(Collection<String> addresses) {
                    UiUtils.logLn("PM: RosterListener entriesDeleted" + addresses);
                }

                @Override
                public void entriesUpdated(Collection<String> addresses) {
                    UiUtils.logLn("PM: RosterListener entriesUpdated" + addresses);
                    // With null or empty addresses the flag stays true and only the recent list is
                    // refreshed. A single unknown user triggers a full people refresh.
                    boolean mPeopleContainsAllUser = true;
                    if (addresses != null && !addresses.isEmpty()) {
                        for (String userId : addresses) {
                            mPeopleContainsAllUser = (mPeopleContainsAllUser && isUserContainsInPeopleInfoList(userId));
                        }
                    }

                    UiUtils.logLn("PM: RosterListener entriesUpdated mPeopleContainsAllUser = " + mPeopleContainsAllUser);

                    if (mPeopleContainsAllUser) {
                        refreshRecentList();
                    } else {
                        refreshPeopleInfos(false);
                    }
                }

                @Override
                public void presenceChanged(Presence presence) {
                    UiUtils.logLn("PM: RosterListener presenceChanged");
                    Log.DEBUG(TAG, "Presence changed: " + presence.getFrom() + " " + presence);
                    // Keeps the part before '@' as the user id. A sender with no '@' is used
                    // whole.
                    updateUserPresence(null, presence.getFrom().split("@")[0], presence.isAvailable());
                }
            }
            );
        }
    }

    private boolean isUserContainsInPeopleInfoList(String userId) {
        for (int i = 0; i < mPeopleInfoList.size(); i++) {
            if (mPeopleInfoList.get(i).userid.equals(userId)) {
                return true;
            }
        }

        return false;
    }

    public void moveUserToRecentGroup(String userId) {
        Log.DEBUG(TAG, "moveUserToRecentGroup(" + userId + ")");
        PeopleInfo profile = null;
        for (int i = 0; i < mPeopleInfoList.size(); i++) {
            if (mPeopleInfoList.get(i).userid.equals(userId)) {
                Log.DEBUG(TAG, "User found at index " + i);
                profile = mPeopleInfoList.get(i);
                // Only online users move; an offline user returns with the list unchanged.
                if (profile.onlineOfflinestatus == 1)
                    Log.DEBUG(TAG, "User is online.");
                else {
                    Log.DEBUG(TAG, "User is offline.");
                    return;
                }
                // Removed before re-adding at index 0 so the user appears once, at the top. An
                // unknown userId leaves the list unchanged.
                mPeopleInfoList.remove(i);
                break;
            }
        }
        if (profile != null) {
            Log.DEBUG(TAG, "Moving the user to the RECENT group.");
            mPeopleInfoList.add(0, profile);
        }
    }

    private static boolean isRecent(Date date, long now) {
        return isRecent(date.getTime(), now);
    }

    /**
     * Escapes the five XML special characters so a room id cannot break or inject markup into the
     * query, e.g. "a&b" becomes "a&amp;b". Null is returned as null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean isRecent(long time, long now) {
        // toDays truncates, so 10 days 23 hours counts as 10 and is recent, while 11 days is not.
        // A time later than now gives a negative value and also counts as recent.
        return TimeUnit.MILLISECONDS.toDays(now - time) <= 10;
    }

    public boolean sendStartCallXmpp(IQ iq) {
        boolean isSuccess = false;

        // Returns false without sending when not connected and authenticated. On success the IQ is
        // stored under its packet id after it is sent.
        if (isConnectedAndAuthenticated()) {
            getConnection().sendPacket(iq, 0);
            putPacket(iq.getPacketID(), iq);
            isSuccess = true;
        }

        return isSuccess;
    }
}
