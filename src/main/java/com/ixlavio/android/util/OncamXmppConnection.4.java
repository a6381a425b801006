package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.DaoIdentified;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.SnapMessage;
import org.jivesoftware.smack.packet.VideoMessage;
import org.jivesoftware.smackx.ping.PingListener;

public class OncamXmppConnection {
    private static final String TAG = OncamXmppConnection.class.getSimpleName();
    /**
     * Keyed by call id and consumed when the call's history presence arrives.
     */
    public static final Map<String, String> FOR_HOST_TEMP_MEMBER = new HashMap<String, String>();
    /**
     * Keyed by call id and holding the recent-list entry of ended calls.
     */
    public static final Map<String, Object> Call_End_Presence_Packet = new HashMap<String, Object>();

    private static Context mContext;
    private AsyncNetworkThread mXmppThread = AsyncNetworkThread.getInstance("_xmpp");

    /**
     * Wrapped so single calls are synchronized, but the indexed loops below take no lock across
     * iterations.
     */
    private List<PeopleInfo> mPeopleInfoList = Collections.synchronizedList(new ObservableList<PeopleInfo>());
    private ArrayList<PrivateRoomInfo> mPrivateRoomList = new ArrayList<PrivateRoomInfo>();

    // processing contact info
    private void updateUserContact(String userId, String imageUrl) {
        Log.DEBUG(TAG, "update user contact");
        for (int i = 0; i < mPeopleInfoList.size(); i++) {
            // The stored id carries a domain, so only the part before "@" is compared. Callers
            // must pass the bare user id.
            String senderId = mPeopleInfoList.get(i).userid.split("@")[0].trim();
            if (senderId != null && senderId.equals(userId)) {
                if (imageUrl != null) {
                    mPeopleInfoList.get(i).url = imageUrl;
                    mPeopleInfoList.get(i).setUrl1(imageUrl);
                }
                Log.DEBUG(TAG, "user info updated");
            }
        }

        // Database work runs on the DB executor, and the broadcast is then posted to the main
        // thread. The broadcast goes out even when the query or update threw, and its url may be
        // null.
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try{
                    UserContactDao contactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                    List<UserContact> existingContacts = contactDao.queryBuilder()
                            .where(UserContactDao.Properties.UserId.eq(userId),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
                            .list();

                    List<UserContact> updatedContacts = new ArrayList<>();
                    for (UserContact contact : existingContacts) {
                        if (contact.getUserId().equals(userId)) {
                            if (imageUrl != null) {
                                contact.setUrl1(imageUrl);
                            }
                            updatedContacts.add(contact);
                        }
                    }

                    Log.DEBUG(TAG, "updated contacts == " + updatedContacts.size());
                    if (!updatedContacts.isEmpty()) {
                        contactDao.updateInTx(updatedContacts);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable(){
                    @Override
                    public void run() {
                        Log.DEBUG(TAG, "processPacket(headline)  -:- broadcasting image url");
                        Intent intent = new Intent("Profile_PhotoFilter");
                        intent.putExtra("Profile_PhotoUrl", imageUrl);
                        intent.putExtra("userId", "" + userId);
                        mContext.sendBroadcast(intent);
                    }
                });
            }
        });
    }

    private void updateGroupContact(final String roomId, final String subject, String photoUrl) {
        // Nothing to apply, so neither the list, the database nor any broadcast is touched.
        if (roomId == null || (subject == null && photoUrl == null)) {
            return;
        }

        for (int i = 0; i < mPrivateRoomList.size(); i++) {
            if (mPrivateRoomList.get(i).roomId.equals(roomId)) {
                if (subject != null) {
                    mPrivateRoomList.get(i).name = subject;
                }
                if (photoUrl != null) {
                    mPrivateRoomList.get(i).url = photoUrl;
                }
            }
        }

        // The parameter is not final, so this copy is what the inner runnables capture.
        final String finalphotoUrl = photoUrl;
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the main-thread runnable can read it. It stays empty
                // when the query fails, which suppresses the recent-list refresh but not the room
                // broadcast.
                List<UserContact> updatedContacts = new ArrayList<>();
                try{
                    UserContactDao contactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                    List<UserContact> existingContacts = contactDao.queryBuilder()
                            .where(UserContactDao.Properties.UserId.eq(roomId),
                                    UserContactDao.Properties.ContactType.eq("group"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
                            .list();


                    for (UserContact contact : existingContacts) {
                        if (contact.getUserId().equals(roomId)) {
                            if (finalphotoUrl != null) {
                                contact.setUrl1(finalphotoUrl);
                            }
                            if (subject != null) {
                                contact.setFullName(subject);
                            }
                            updatedContacts.add(contact);
                        }
                    }

                    if (!updatedContacts.isEmpty()) {
                        contactDao.updateInTx(updatedContacts);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable(){
                    @Override
                    public void run() {
                        // The recent list is refreshed only when at least one stored group row
                        // changed.
                        if (!updatedContacts.isEmpty()) {
                            sendRefreshRecentListBroadcast();
                        }

                        Intent intent = new Intent("privateRoomGetPhotoUrl");
                        intent.putExtra("roomId", roomId);

                        if (subject != null) {
                            intent.putExtra("PrivateRoomSubject", subject);
                        }
                        if (finalphotoUrl != null) {
                            intent.putExtra("GroupPhotoUrl", finalphotoUrl);
                        }
                        mContext.sendBroadcast(intent);
                    }
                });
            }
        });
    }

    public void sendXmppMessageForSendMediaImageMessage(int sentTo, List<String> selectedPeople, String imageInfo, String url) {
        final int selectTo = sentTo;
        final List<String> selectedContacts = selectedPeople;
        String snapSendTo = "pictures.im.example";
        final SnapMessage finalMessage = new SnapMessage();
        finalMessage.setTo(snapSendTo);
        finalMessage.setBody(url);
        if (sentTo == 10001) // followers
        {
            finalMessage.setType(SnapMessage.Type.followers);
        } else if (sentTo == 10002) // favorites
        {
            finalMessage.setType(SnapMessage.Type.favorites);
        } else {
            // Group and negroup sends need at least one selected entry. An empty selection, or any
            // code other than the four handled ones, returns without sending.
            if (selectedPeople.size() < 1)
                return;

            if (sentTo == 10004) // group
            {
                // Only the first selected entry is used, as the group id.
                String groupId = selectedPeople.get(0);
                finalMessage.setType(SnapMessage.Type.egroup);
                finalMessage.setMembers(groupId);
            } else if (sentTo == 10003) // negroup
            {
                String members = "";

                if (selectedPeople.size() == 1) {
                    String receiver = selectedPeople.get(0);
                    members = receiver + "@im.example";
                } else {
                    members = selectedPeople.get(0) + "@im.example";

                    for (int i = 1; i < selectedPeople.size(); i++) {
                        members = members + "," + selectedPeople.get(i) + "@im.example";
                    }
                }

                finalMessage.setType(SnapMessage.Type.negroup);
                finalMessage.setMembers(members);
            } else {
                return;
            }
        }

        mXmppThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                try {
                    // With no connection the packet is dropped silently. Send errors are caught
                    // here, so they do not reach onException.
                    if (getConnection() != null) {
                        getConnection().sendPacket(finalMessage);
                    }
                } catch (Exception e) {
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet to ");
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onResult(Object obj) {
                // Only group and negroup sends update the recent list. It is built from the
                // selected ids, which for group is the group id alone.
                if (selectTo == 10003 || selectTo == 10004) {

                    UiUtils.logLn("PG3155 sendXmppMessageForSendMediaImageMessage selectedContacts size:"+selectedContacts.size());
                    getInstance().updateRecentListFromUsers(selectedContacts);
                }
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    public void sendXmppMessageForSendMediaVideoMessage(boolean isAuto,
                                                        int sentTo, List<String> selectedPeople, String filepath, float len, int mode) {
        final int selectTo = sentTo;
        final List<String> selectedContacts = selectedPeople;
        String deviceType = "";
        if (isAuto)
            deviceType = "<device_type>android</device_type>";
        // With len 4.5, mode 1 and filepath "a.mp4", the result starts
        // "<metadata><len>4.5</len><mode>1</mode><files>a.mp4</files>".
        String metaData = "<metadata><len>" + len + "</len><mode>" + mode
                + "</mode><files>" + filepath
                + "</files><emojiinfos/><textinfor/><filterinfor/></metadata>";
        String options = null;
        if (sentTo == 10001) // followers
        {
            // The upload id is the current epoch time in milliseconds, so two sends within the
            // same millisecond share an id.
            long uploadId = new Date().getTime();
            options = "<options xmlns='http://jabber.org/protocol/upload'><uploadid>"
                    + uploadId
                    + "</uploadid><type>video</type>" + deviceType + "<sharetype>"
                    + SnapMessage.Type.followers
                    + "</sharetype><receivers>"
                    + SnapMessage.Type.followers
                    + "</receivers>" + "<stream name='media'/>"
                    + metaData + "</options>";
        } else if (sentTo == 10002) // favorites
        {
            long uploadId = new Date().getTime();
            options = "<options xmlns='http://jabber.org/protocol/upload'><uploadid>"
                    + uploadId
                    + "</uploadid><type>video</type>" + deviceType + "<sharetype>"
                    + SnapMessage.Type.favorites
                    + "</sharetype><receivers>"
                    + SnapMessage.Type.favorites
                    + "</receivers>" + "<stream name='media'/>"
                    + metaData + "</options>";
        } else {
            if (selectedPeople.size() < 1)
                return;

            // Group uploads name the group in groupid and leave receivers empty. Negroup uploads
            // list the members in receivers.
            if (sentTo == 10004) // group
            {
                String groupId = selectedPeople.get(0);
                long uploadId = new Date().getTime();
                options = "<options xmlns='http://jabber.org/protocol/upload'><uploadid>"
                        + uploadId
                        + "</uploadid><type>video</type>" + deviceType + "<sharetype>"
                        + SnapMessage.Type.egroup
                        + "</sharetype><groupid>"
                        + groupId
                        + "</groupid><receivers/>" + "<stream name='media'/>"
                        + metaData + "</options>";
            } else if (sentTo == 10003) // negroup
            {
                String members = "";

                if (selectedPeople.size() == 1) {
                    String receiver = selectedPeople.get(0);
                    members = receiver + "@im.example";
                } else {
                    members = selectedPeople.get(0) + "@im.example";

                    for (int i = 1; i < selectedPeople.size(); i++) {
                        members = members + "," + selectedPeople.get(i) + "@im.example";
                    }
                }

                long uploadId = new Date().getTime();
                options = "<options xmlns='http://jabber.org/protocol/upload'><uploadid>"
                        + uploadId
                        + "</uploadid><type>video</type>"+deviceType+"<sharetype>"
                        + SnapMessage.Type.negroup
                        + "</sharetype><receivers>"
                        + members
                        + "</receivers>" + "<stream name='media'/>"
                        + metaData + "</options>";
            } else {
                return;
            }
        }
        final String finalOptions = options;
        // The options string is returned verbatim as the IQ child element, with no further
        // escaping.
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return finalOptions;
            }
        };
        // The sender is the session user id with the same domain suffix used for members.
        String from = OncamApplication.getInstance().getSession().getUserId() + "@im.example";
        iq.setFrom(from);
        iq.setTo("files.im.example");
        iq.setType(IQ.Type.SET);

        final IQ finalMessage = iq;
        mXmppThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                try {
                    if (getConnection() != null) {
                        getConnection().sendPacket(finalMessage);
                    }
                } catch (Exception e) {
                    android.util.Log.d(TAG, "Exception thrown while sending xmpp packet to ");
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onResult(Object obj) {
                if (selectTo == 10003 || selectTo == 10004) {

                    UiUtils.logLn("PG3155 sendXmppMessageForSendMediaVideoMessage selectedContacts size:"+selectedContacts.size());

                    getInstance().updateRecentListFromUsers(selectedContacts);
                }
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    private void snapImageProcess(Packet packet) {
        try {
            String ownNumber = packet.getTo().split("@")[0].trim();
            // The local part of the recipient must be numeric and equal the session user id. Any
            // other value returns early, and a non-numeric one throws into the outer catch, so the
            // packet is dropped either way.
            if (Integer.valueOf(ownNumber) != (OncamApplication.getInstance().getSession().getUserId())) {
                return;
            }
            if (packet instanceof SnapMessage) {
                final SnapMessage smsg = (SnapMessage) packet;
                final UnreadConversation newMessage = new UnreadConversation();
                // The stored time is 1000 ms before receipt. A packet handled at 10000 ms is
                // stamped 9000.
                newMessage.timestamp = System.currentTimeMillis() - 1000;
                newMessage.senderId = smsg.getFrom().split("@")[0] + "@im.example";
                try {
                    // A sender whose local part is not numeric is recorded as -1, while senderId
                    // still holds the text form.
                    newMessage.from = Integer.parseInt(smsg.getFrom().split("@")[0]);
                } catch (Exception e) {
                    newMessage.from = -1;
                }
                newMessage.mediaDuration = "5";
                newMessage.unreadCount = 1;
                newMessage.messageType = "image";
                newMessage.mediaUrl = smsg.getBody();

                // For egroup snaps the members field replaces the sender, so the unread entry and
                // the recent list are keyed by it rather than by the sender.
                if (smsg.getType() == SnapMessage.Type.egroup) {
                    newMessage.senderId = smsg.getMembers();
                }

                // A snap without a body is neither saved nor counted in the notification badge.
                if (newMessage.mediaUrl != null) {
                    OncamApplication.getInstance().getSession().getUnreadMessageStore().saveUnreadMediaMessage(newMessage);
                    // Only follower snaps from someone not yet in the people list need their
                    // contact info fetched first.
                    if (smsg.getType() == SnapMessage.Type.followers) {
                        if (!searchPeopleList(newMessage.senderId)) {
                            CommonUtils.getSnapFollowerContactInfo(OncamApplication.getInstance(), newMessage.senderId);
                        } else {
                            updateRecentListFromMessage(newMessage.senderId);
                        }
                    } else {
                        updateRecentListFromMessage(newMessage.senderId);
                    }
                    increaseNotificationSquareValue("NEW_REQUESTED_SNAPPING", "GotNewRequestedSnapping");
                }
            } else if (packet instanceof VideoMessage) {
                final VideoMessage mmsg = (VideoMessage) packet;
                int auto = mmsg.getMode();
                String type = mmsg.getType();
                // A video of type "auto" with a non-empty call id goes to
                // onlineAutoRecordingHandle whatever its mode. isAutoRecordedVideo additionally
                // requires mode 0, so the two tests are not interchangeable.
                if (type != null && type.equals("auto") && mmsg.getCallId() != null && !mmsg.getCallId().isEmpty()) {
                    onlineAutoRecordingHandle(mmsg);
                } else {
                    final UnreadConversation newMessage = new UnreadConversation();
                    newMessage.timestamp = System.currentTimeMillis() - 1000;
                    newMessage.senderId = mmsg.getFrom().split("@")[0] + "@im.example";
                    try {
                        newMessage.from = Integer.parseInt(mmsg.getFrom().split("@")[0]);
                    } catch (Exception e) {
                        newMessage.from = -1;
                    }

                    newMessage.mediaDuration = "" + mmsg.getLen();
                    newMessage.unreadCount = 1;
                    newMessage.messageType = "video";
                    newMessage.deviceType = mmsg.getDeviceType();


                    if (isAutoRecordedVideo(mmsg)) {
                        newMessage.isAutoRecording = 1;
                    }

                    // The first file becomes mediaUrl and every later file overwrites mediaUrl1.
                    // With files a, b and c, mediaUrl1 ends up as c.
                    if (mmsg.getFiles().size() > 0) {
                        Iterator<String> iterator = mmsg.getFiles().iterator();
                        int index = 0;
                        String file = "";
                        while (iterator.hasNext()) {
                            file = iterator.next();
                            // auto recordings and S3 links already carry a full url
                            if (index == 0) {
                                if (isAutoRecordedVideo(mmsg) || file.contains("s3.amazonaws.com")) {
                                    newMessage.mediaUrl = file;
                                } else {
                                    // Plain file names are relative, so DOWNLOAD_URL is prepended.
                                    // A name "x.mp4" becomes DOWNLOAD_URL + "x.mp4".
                                    newMessage.mediaUrl = HTTPServiceAPI.DOWNLOAD_URL + file;
                                }
                            } else {
                                if (isAutoRecordedVideo(mmsg) || file.contains("s3.amazonaws.com")) {
                                    newMessage.mediaUrl1 = file;
                                } else {
                                    newMessage.mediaUrl1 = HTTPServiceAPI.DOWNLOAD_URL + file;
                                }
                            }
                            index++;
                        }
                    }

                    // For auto recordings the sender key is replaced by the call id only when it
                    // is non-blank. Otherwise a group id, if present, keys the message to the
                    // group.
                    if (isAutoRecordedVideo(mmsg)) {
                        if (mmsg.getCallId() != null && !mmsg.getCallId().trim().isEmpty())
                            newMessage.senderId = mmsg.getCallId();
                    } else if (mmsg.getGroupid() != null && mmsg.getGroupid().trim().length() > 0) {
                        newMessage.senderId = mmsg.getGroupid();
                    }

                    // Auto-recorded videos are never stored or notified here, even with a url.
                    // Other videos without a first file url are skipped too.
                    if (newMessage.mediaUrl != null && !isAutoRecordedVideo(mmsg)) {
                        OncamApplication.getInstance().getSession().getUnreadMessageStore().saveUnreadMediaMessage(newMessage);
                        // Group videos update the recent list directly. A one-to-one sender
                        // missing from the people list triggers a contact fetch instead.
                        if (mmsg.getGroupid() != null && !mmsg.getGroupid().isEmpty()) {
                            updateRecentListFromMessage(newMessage.senderId);
                        } else if (!searchPeopleList(newMessage.senderId)) {
                            CommonUtils.getSnapFollowerContactInfo(OncamApplication.getInstance(), newMessage.senderId);
                        } else {
                            updateRecentListFromMessage(newMessage.senderId);
                        }
                        increaseNotificationSquareValue("NEW_REQUESTED_SNAPPING", "GotNewRequestedSnapping");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isAutoRecordedVideo(VideoMessage message) {
        int mode = message.getMode();
        return mode == 0 && message.getType() != null && "auto".equals(message.getType());
    }

    private void processCallHistoryPresencePacket(Packet p) {
        UiUtils.logLn("PM: CallHistoryPresencePacket : " + p.toXML());
        final CallHistoryPresence presence = (CallHistoryPresence) p;
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DaoIdentified recentEntry = getRecentListEntry(presence);
                    // An available presence adds the call to the recent list. Any other type first
                    // records the entry under its call id in Call_End_Presence_Packet, then
                    // removes it.
                    if (presence.presenceType == Presence.Type.available) {
                        addEntryToRecent(recentEntry);
                    } else {
                        Call_End_Presence_Packet.put(presence.callid, recentEntry);
                        removeEntryFromRecent(recentEntry);
                    }

                    CallHistoryDto historyDto = CallHistoryDto.CallHistoryDtoHelper.fromPresence(presence);

                    try {
                        String callid = historyDto.getCallHistoryCallid();

                        // A pending member list for this call is applied once and then removed, so
                        // a second presence for the same call keeps the list from the DTO.
                        String clist = FOR_HOST_TEMP_MEMBER.get(callid);
                        if (clist != null) {
                            historyDto.setCallHistoryMemberslist(clist);
                            FOR_HOST_TEMP_MEMBER.remove(callid);
                        }
                    } catch (Exception ee) {
                    }

                    updateHistoryPresence(historyDto);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private class PingTimerTask extends TimerTask {
        @Override
        public void run() {
            // Do not ping while a command is running in the background
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            // Skipping the ping while a queued command is active keeps the two from overlapping on
            // the connection.
            if (!CommandQueueManager.getInstance2(mContext).hasActiveCommand()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }
    }

    private class PingResponseListener implements PingListener {
        @Override
        public void pingSuccess(long pingRequestID){
            // Receivers get the success broadcast on the main thread. Failures send nothing.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent("xmpp_socket_ping");
                    intent.putExtra("ping_response", "success");
                    mContext.sendBroadcast(intent);
                }
            });

        }
        @Override
        public void pingFailed(long pingRequestID){

        }
    }

}
