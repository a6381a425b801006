package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.DaoIdentified;
import com.ixlavio.android.model.PpvCallInfo;
import com.ixlavio.android.model.PrivateGroupCallFav;
import com.ixlavio.android.model.PrivateGroupCallInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.PublicCallInfo;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.ui.dialog.DialogActivity;
import com.ixlavio.android.ui.v4.OncamChatRoomActivity;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.usercache.UserDaoUtils;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ping.PingListener;
import org.json.JSONObject;

public class OncamXmppConnection {

    private static final String TAG = OncamXmppConnection.class.getSimpleName();


    private class PingTimerTask extends TimerTask {
        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            if (!CommandQueueManager.getInstance2(mContext).hasActiveCommand()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }
    }

    private class PingResponseListener implements PingListener {
        @Override
        public void pingFailed(long timestamp) {
        }

        @Override
        public void pingSuccess(long timestamp) {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("xmpp_socket_ping");
                    intent.putExtra("ping_response", "success");
                    mContext.sendBroadcast(intent);
                }
            });
        }
    }

    private ArrayList<PrivateRoomInfo> mPrivateRoomList = new ArrayList<>();
    private static Context mContext;


    private void updateHistoryPresence(CallHistoryDto dto) {

        long timestamp = dto.getCallHistoryTimestamp();
         /* Do not process wrong timestamp*/
        if (timestamp != 0){

            if(!dto.getCallHistoryUser().equals(CommonUtils.getCurrentUserId()) && dto.getCallHistoryCallstatus().equals("incoming")) {
                dto.setCallHistoryCallstatus("missed");
            }
            CallHistoryDao callDao = CacheHelper.getInstance(mContext).getCallHistoryDao();

            //  check if an entry for this call already exists
            CallHistoryDto callHistoryDto = (CallHistoryDto) callDao.queryBuilder().where(
                    CallHistoryDao.Properties.Callid_H.eq(dto.getCallHistoryCallid()),
                    CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).unique();
            //Workaround for getting the avatar image
            try {
                if (dto.getCallHistoryCalltype() != null && dto.getCallHistoryCalltype().equals("groupcall") && dto.getCallHistoryGroupname() != null && !dto.getCallHistoryGroupname().isEmpty()) {

                    List<UserContact> l = CacheHelper.getInstance(mContext).getUserContactDao().
                            queryBuilder().where(UserContactDao.Properties.ContactType.eq("group"), UserContactDao.Properties.UserId.eq(dto.getCallHistoryGroupname()),
                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
                    if(l != null &&!l.isEmpty())
                    {
                        dto.setCallHistoryUrl(l.get(0).getUrl1());
                    }

                }
            } catch (Exception e){

            }

            if(callHistoryDto == null) {
                try {
                    callDao.insertInTx(dto);
                }
                catch(SQLiteConstraintException ex){
                    // the entry was stored meanwhile: update it instead
                    callHistoryDto = (CallHistoryDto) callDao.queryBuilder().where(
                            CallHistoryDao.Properties.Callid_H.eq(dto.getCallHistoryCallid()),
                            CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).unique();
                    if (callHistoryDto != null) {
                        callHistoryDto.setCallHistoryIsLive(dto.getCallHistoryIsLive());
                        callDao.updateInTx(callHistoryDto);
                    }
                }
                if(dto.getCallHistoryUser().equals(CommonUtils.getCurrentUserId()) && dto.getCallHistoryCalltype().equals("privategroupcall")) {
                    requestCalllHistoryonFirstPresence(1);
                }
            }
            else {
                callHistoryDto.setCallHistoryIsLive(dto.getCallHistoryIsLive());
                callHistoryDto.setCallHistoryCallstatus(dto.getCallHistoryCallstatus());

                if(dto.getCallHistoryCalltype() != null && !callHistoryDto.getCallHistoryCalltype().equals(dto.getCallHistoryCalltype()))
                {
                    callHistoryDto.setCallHistoryCalltype(dto.getCallHistoryCalltype());
                    callHistoryDto.setCallHistoryMemberslist(dto.getCallHistoryMemberslist());
                }
                callDao.updateInTx(callHistoryDto);
            }

            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("VideoCallHistory");
                    intent.putExtra("insert", 1);
                    if(CommonUtils.isActivityOpened(mContext, DialogActivity.class.getSimpleName())) {
                        intent.putExtra("isBGRefresh", true);
                    }
                    mContext.sendBroadcast(intent);
                    updateRecentListUsingCallHistory();
                }
            });
        }
        else{
            UiUtils.logLn("PM: 2868 HISTORY : PresenceDto Wrong CallID=" + dto.getCallHistoryCallid());
        }
    }

    private DaoIdentified getRecentListEntry(CallHistoryPresence presence) {
        DaoIdentified e = null;
        if (presence.calltype.equals("groupcall")) {
            e = getPrivateRoomInfo(presence);
        } else if (presence.calltype.equals("privategroupcall")) {
            e = getPrivateGroupCallInfo(presence);
        } else if (presence.calltype.equals("privategroupcallfav")) {
            e = getPrivateGroupCallFavInfo(presence);
        } else if (presence.calltype.equals("publiccall")) {
            e = getPublicCallInfo(presence);
        } else if (presence.calltype.equals("ppvpubliccall")) {
            e = getPpvCallInfo(presence);
        }

        return e;
    }

    private DaoIdentified getPpvCallInfo(CallHistoryPresence presence) {
        Log.TRACE(TAG, "");

        PpvCallInfo ppvInfo = new PpvCallInfo();
        ppvInfo.roomId = presence.callid;
        ppvInfo.hostFirstName = presence.host_firstname;
        ppvInfo.hostLastName = presence.host_lastname;
        ppvInfo.url = presence.avatarUrl;
        ppvInfo.hostId = presence.host;
        ppvInfo.hostUsername = presence.host_username;

        return ppvInfo;
    }

    private DaoIdentified getPublicCallInfo(CallHistoryPresence presence) {
        Log.TRACE(TAG, "");

        PublicCallInfo publicInfo = new PublicCallInfo();
        publicInfo.public_call_id = presence.callid;
        publicInfo.hostFirstName = presence.host_firstname;
        publicInfo.hostLastName = presence.host_lastname;
        publicInfo.hostUsername = presence.host_username;
        publicInfo.hostId = presence.host;
        publicInfo.url = presence.avatarUrl;
        publicInfo.isLive = true;

        return publicInfo;
    }

    private DaoIdentified getPrivateGroupCallFavInfo(CallHistoryPresence presence) {
        Log.TRACE(TAG, "");

        PrivateGroupCallFav fav = new PrivateGroupCallFav();
        fav.roomId = presence.callid;
        fav.hostLastName = presence.host_lastname;
        fav.hostFirstName = presence.host_firstname;
        fav.url = presence.avatarUrl;
        fav.moderatorId = presence.host;
        fav.hostUsername = presence.host_username;
        return fav;
    }

    private PrivateRoomInfo getPrivateRoomInfo(CallHistoryPresence presence) {
        Log.TRACE(TAG, "");

        PrivateRoomInfo info = new PrivateRoomInfo();
        info.roomId = presence.callid;
        info.groupId = presence.groupname;
        info.name = CommonUtils.getPreexistingGroupNameByIdThreadSafe(mContext, presence.groupname);
        if (info.name == null) {
            info.name = presence.host_firstname + " " + presence.host_lastname;
        }
        info.url = presence.avatarUrl;
        info.moderatorId = presence.host;
        info.firstName = presence.host_firstname;
        info.lastName = presence.host_lastname;
        info.isLive = true;
        info.username = presence.host_username;

        return info;
    }

    private DaoIdentified getPrivateGroupCallInfo(CallHistoryPresence callHistoryPresence) {
        Log.TRACE(TAG, "");

        PrivateGroupCallInfo info = new PrivateGroupCallInfo();
        info.roomId = callHistoryPresence.callid;
        info.url = callHistoryPresence.avatarUrl;
        info.moderatorId = callHistoryPresence.host;
        List<PrivateGroupCallInfo.FullName> participants = new ArrayList<>();
        List<String> participantsIds = new ArrayList<>();
        if (callHistoryPresence.privateGroupCallMembersList != null) {
            for (CallHistoryPresence.MembersListEntry member : callHistoryPresence.privateGroupCallMembersList) {
                PrivateGroupCallInfo.FullName fullName = new PrivateGroupCallInfo.FullName();
                fullName.firstName = member.firstName;
                fullName.lastName = member.lastName;
                participants.add(fullName);
                participantsIds.add(member.id);
            }
        }
        participantsIds.add(info.moderatorId);
        participantsIds.remove(String.valueOf(OncamApplication.getInstance().getSession().getLoggedInUserId()));
        info.participants = participants;
        info.participantsIds = participantsIds;
        info.hostUsername = callHistoryPresence.host_username;
        return info;
    }

    public void removeSnapMediaFromRecent(final String jid) {

        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    UserContactDao userDao = CacheHelper.getInstance(mContext).getUserContactDao();
                    List<UserContact> userContacts = userDao.queryBuilder().where(
                            UserContactDao.Properties.UserId.eq(jid.split("@")[0]), UserContactDao.Properties.ContactType.eq("media")).list();
                    if (userContacts.size() > 0) {
                        for(int count = 0; count < userContacts.size(); count++) {
                            userDao.deleteInTx(userContacts.get(count));
                        }
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                            @Override
                            public void run() {
                                sendRefreshRecentListBroadcast();
                            }
                        });
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


    }

    private void removeEntryFromRecent(DaoIdentified privateGroupCallInfo) {
        if (privateGroupCallInfo == null) {
            Log.ERROR(TAG, "not possible to remove entry from recent");
        } else {
            UserContactDao dao = CacheHelper.getInstance(mContext).getUserContactDao();
            final String id = privateGroupCallInfo.getId();

            List<UserContact> userContacts = dao.queryBuilder().where(
                    UserContactDao.Properties.UserId.eq(id), UserContactDao.Properties.ContactType.eq("group"),
                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();

            UserContact contact;
            if (userContacts.size() > 0) {
                contact = userContacts.get(0);
            } else {
                contact = privateGroupCallInfo.getDao();
            }
            contact.setContactType("group");
            contact.setSection("0");
            if (contact.isDueForArchiving() && contact.getGroupId() == null) {
                contact.setLive(false);

                if (privateGroupCallInfo.getDao() != null && privateGroupCallInfo.getDao().getLastContacted() != null) {
                    contact.setLastContacted(privateGroupCallInfo.getDao().getLastContacted());
                } else {
                    contact.setLastContacted(new Date().getTime());
                }
                archivedDuplicateSafeDelete(dao, contact);
                if (contact.getFullName() != null && !contact.getFullName().isEmpty()) {
                    dao.insertOrReplaceInTx(contact);
                }

            } else {
                if (userContacts.size() > 0) {
                    dao.deleteInTx(contact);
                }
            }
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    sendRefreshRecentListBroadcast();
                }
            });
        }

    }

    private void archivedDuplicateSafeDelete(UserContactDao dao, UserContact userContact) {
        Long key = userContact.getArchivedDuplicateId(dao);
        if (key != null) {
            dao.deleteByKeyInTx(key);
        }
    }

    public void sendRefreshRecentListBroadcast() {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("RefreshRecentList");
                intent.putExtra("message", "notifystatus");
                mContext.sendBroadcast(intent);
            }
        });
    }

    private void sendChatFilterBroadcast(final Message pMessage,
                                         final String pGroupchatsentId, final String pMessageId, final String pTimeStamp,
                                         final boolean pOwn) {

        if (pMessage == null) {
            return;
        }
        final String roomId = pMessage.getFrom().split("@conference.chatserver.example")[0];

        if (roomId != null) {

            final String subType = pMessage.getSubtype();
            final String messageBody = pMessage.getBody();
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    String url = null;
                    String duration = null;
                    boolean downloaded = false;

                    if (subType != null && subType.equalsIgnoreCase("audio")) {

                        Log.DEBUG(TAG,
                                "GroupChat Recieved : its audio message");
                        try {
                            JSONObject object = new JSONObject(messageBody);
                            url = object.getString("url");
                            duration = object.getString("duration");
                            String fileName = CommonUtils.getFileNameFromUrl(url);
                            if (CommonUtils.isDownloadedMediaFile(CommonUtils.getAudioFileDirPath(),
                                    fileName)) {
                                downloaded = true;
                            }
                        } catch (Exception e) {
                            Log.ERROR(TAG,
                                    "GroupChat Recieved : Error parsing audio message");
                            e.printStackTrace();
                        }
                    } else {
                        Log.DEBUG(TAG,
                                "GroupChat Recieved : it isnt audio message");
                    }
                    Intent intent = new Intent("chatRoomFilter");

                    intent.putExtra("groupchatsentId", pGroupchatsentId);
                    intent.putExtra("roomId", roomId);
                    intent.putExtra("newGroupMessage", messageBody);
                    intent.putExtra("newGroupMessage_Timestamp", pTimeStamp);
                    intent.putExtra("newGroupMessage_url", url);
                    intent.putExtra("newGroupMessage_duration", duration);
                    intent.putExtra("newGroupMessage_downloaded", downloaded);
                    intent.putExtra("newGroupMessage_own", pOwn);
                    intent.putExtra("newGroupMessage_msgId",
                            pMessageId);
                    intent.putExtra("newGroupMessage_msg_subtype",
                            subType);
                    mContext.sendBroadcast(intent);

                }
            });
        }


    }

    private void saveUnreadConversation(Message pMessage, String pSenderId) {

        if (pMessage == null) {
            return;
        }
        final String roomId = pMessage.getFrom().split("@conference.chatserver.example")[0];

        if (roomId != null) {

            String liveId = OncamApplication.getInstance().getOncamLiveCallId();

            //skip messages that belong to the current live call
            if (liveId == null || liveId.isEmpty() || liveId.equals("-1") || liveId.equals("0") || !roomId.contains(liveId)) {
                UnreadConversation unreadConversation = new UnreadConversation();
                unreadConversation.senderId = roomId;
                unreadConversation.lastmessage = pMessage.getBody();
                unreadConversation.unreadCount = CommonUtils.getCurrentUserId().equals(pSenderId) ? 0:1;
                unreadConversation.timestamp = System.currentTimeMillis() - 1000;
                unreadConversation.messageType = pMessage.getSubtype();
                unreadConversation.mediaUrl = null;
                unreadConversation.mediaDuration = null;

                if (unreadConversation.messageType != null &&
                        (unreadConversation.messageType.equals("audio") ||
                                unreadConversation.messageType.equals("video"))) {
                    try {
                        JSONObject object = new JSONObject(pMessage.getBody());
                        unreadConversation.mediaUrl = object.getString("url");
                        unreadConversation.mediaDuration = object.getString("duration");
                    } catch (Exception e) {
                        Log.ERROR(TAG,
                                "GroupChat Recieved : Error parsing audio " +
                                        "message");
                        e.printStackTrace();
                    }
                } else if (unreadConversation.messageType != null &&
                        unreadConversation.messageType.equals("image")) {
                    unreadConversation.mediaUrl = pMessage.getBody();
                }

                OncamApplication.getInstance().getSession().getUnreadConversationStore().saveUnreadMessage(unreadConversation);
                updateRecentListFromMessage(unreadConversation.senderId);

                sendUnreadMessageNotiBroadcast();
            }
        }

    }

    private void showGroupMessageDialog(Message pMessage) {
        if(pMessage == null) {
            return;
        }
        String rid = pMessage.getFrom().split("@conference.chatserver.example")[0];

        if (rid != null) {

            //Look the room up in the cached list first
            PrivateRoomInfo roomInfo = null;
            for (int index = 0; index < mPrivateRoomList.size(); index++) {
                if(mPrivateRoomList.get(index).roomId.equals(rid)) {
                    roomInfo = mPrivateRoomList.get(index);
                    break;
                }
            }

            if (roomInfo != null) {
                showGroupMessageDialogForRoom(roomInfo, pMessage);
            }
            else {
                final String roomId = rid;
                DbTaskExecutor.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        PrivateRoomInfo roomInfo = UserDaoUtils.getInstance(mContext).getPrivateRoomInfoByGroupId(roomId);
                        showGroupMessageDialogForRoom(roomInfo, pMessage);
                    }
                });

            }
        }
    }

    public void showGroupMessageDialogForRoom(PrivateRoomInfo roomInfo, Message pMessage) {
        if ( roomInfo == null || pMessage == null ) {
            return;
        }

        String rid = pMessage.getFrom().split("@conference.chatserver.example")[0];

        if ( rid != null ) {

            String roomName = roomInfo.name;
            String roomAvatar = roomInfo.url;

            if (roomName == null || roomAvatar == null) {
                Log.DEBUG(TAG, "GroupChat Recieved : room name or avatar null");
                return;
            }

            String msgType = pMessage.getSubtype();

            boolean isAudVid = false;

            if (msgType != null && (msgType.equals("audio") || msgType.equals("video") || msgType.equals("image"))) {
                //do not show any dialog
                isAudVid = true;
            }

            if (!isInCall() && !isAudVid) {
                showChatRoomMessageDialog(rid, roomName, roomAvatar, pMessage.getBody(), pMessage.getSubtype());
            }
        }
    }

    public void showChatRoomMessageDialog(final String userid,
                                           final String username,
                                           final String roomavatar,
                                           final String message,
                                           final String messageType) {


        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(mContext, OncamChatRoomActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("userid", userid);
                    intent.putExtra("username", username);
                    intent.putExtra("roomavatar", roomavatar);
                    intent.putExtra("message", message);

                    UiUtils.showConversationDialog(mContext, intent, messageType);
                    Log.DEBUG(TAG, "GroupChat Recieved : Displaying " +
                            "text msg in header of app");
                } catch (Exception e) {
                    Log.ERROR(TAG, "GroupChat Recieved : Error " +
                            "displaying message in header");
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendUnreadMessageNotiBroadcast() {

        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("GotNewUnreadConversation");
                intent.putExtra("message", "notifystatus");
                mContext.sendBroadcast(intent);
            }
        });
    }

    private void sendRefreshQRGroupInfoBroadcast(String roomId, String roomAvatar, String roomName, String moderatorId) {
        Log.DEBUG(TAG,
                "sendRefreshQRGroupInfoBroadcast()  -:- roomId ==> " + roomId + " -:- url ==> "+roomAvatar+" -:- name ==> "+roomName+" -:- moderatorId ==> "+moderatorId);
        Intent intent = new Intent("QRGroupJoinedList");
        intent.putExtra("userid", roomId);
        intent.putExtra("username", roomName);
        intent.putExtra("roomavatar", roomAvatar);
        intent.putExtra("moderatorId", moderatorId);
        mContext.sendBroadcast(intent);
    }

    private void addEntryToRecent(DaoIdentified privateGroupCallInfo) {
        if (privateGroupCallInfo == null) {
            Log.ERROR(TAG, "not possible to add entry to recent");
        } else {
            UserContactDao dao = CacheHelper.getInstance(mContext).getUserContactDao();
            UserContact contact = privateGroupCallInfo.getDao();
            contact.setContactType("group");
            contact.setSection("0");

            if (contact.getLastContacted() != null) {
                contact.setLastContacted(contact.getLastContacted());
            } else {
                contact.setLastContacted(new Date().getTime());
            }
            archivedDuplicateSafeDelete(dao, contact);
            dao.insertInTx(contact);
            sendRefreshRecentListBroadcast();
        }
    }
}
