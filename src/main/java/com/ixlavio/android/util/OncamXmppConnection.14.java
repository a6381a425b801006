package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.download.DownloadManager;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.usercache.DownloadDto;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.usercache.VideoRecordingDao;
import com.ixlavio.android.usercache.VideoRecordingDto;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.VideoMessage;
import org.jivesoftware.smackx.packet.AutoRecordingItems;
import org.jivesoftware.smackx.ping.PingListener;

public class OncamXmppConnection {

    private static final String TAG = OncamXmppConnection.class.getSimpleName();

    private static Context mContext;
    private AsyncNetworkThread mXmppThread = AsyncNetworkThread.getInstance("_xmpp");

    private boolean fatchAutoRecording=false;



    public void updateRecentListFromUsers(final List<String> contacts) {
        if(contacts== null || contacts.isEmpty()) {
            return;
        }
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set once for the whole batch, not per contact
                    boolean isActive = false;
                    long timeStamp = new Date().getTime();

                    UserContactDao userContactDao = CacheHelper.getInstance(mContext).getUserContactDao();

                    List<UserContact> contactList = userContactDao.queryBuilder().where(UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();
                    ImmutableListMultimap<String, UserContact> contactsMultimap = Multimaps.index(contactList, UserContact.UserIdFunctions.userIdFunction());

                    if(contactList!= null && !contactList.isEmpty()) {
                        UserContact recentContactToMove = null;
                        List<UserContact> contactsToUpdate = new ArrayList<UserContact>();
                        for(String contactId: contacts) {
                            // Keeps only the part before "@", e.g. "123@host" gives "123". An
                            // empty id yields "" and is skipped.
                            String contact = contactId.split("@")[0];
                            if(contact== null || contact.isEmpty() || contact.equals("")){
                                continue;
                            }
                            List<UserContact> matchingContacts = contactsMultimap.get(contact);
                            UiUtils.logLn("PG3155 updateRecentListFromUsers contact:"+contact+": size:"+matchingContacts.size());
                            for(UserContact userContact: matchingContacts) {
                                // Precedence is (matching id AND group) OR favorite, so a favorite
                                // matches whatever its id check gives.
                                if((contact.equals(userContact.getUserId()) && userContact.getContactType().equals("group")) || userContact.getContactType().equals("favorite")){
                                    // Section "0" or a live contact counts as active and blocks
                                    // the move. Only sections "1" and "2" are candidates.
                                    if(!userContact.getSection().equals("0") && !userContact.isLive()) {
                                        if(userContact.getSection().equals("2") || userContact.getSection().equals("1")) {
                                            recentContactToMove = userContact;
                                        }
                                    } else {
                                        isActive = true;
                                    }
                                    // A null last-contacted time counts as older. The time only
                                    // moves forward, and each contact is queued at most once here.
                                    if(userContact.getLastContacted()== null){
                                        userContact.setLastContacted(timeStamp);
                                        contactsToUpdate.add(userContact);
                                    } else if(userContact.getLastContacted()< timeStamp) {
                                        userContact.setLastContacted(timeStamp);
                                        contactsToUpdate.add(userContact);
                                    }
                                }
                            }
                            // By this point the candidate's last-contacted time has already been
                            // set to timeStamp above, unless it was already later.
                            if(!isActive && recentContactToMove!= null && isRecent(recentContactToMove.getLastContacted().longValue(), timeStamp)) {
                                UserContact activeContact = new UserContact(recentContactToMove);
                                activeContact.setSection("0");
                                activeContact.setLastContacted(timeStamp);
                                // Removes the entry queued above so the row is written once, as
                                // its section "0" copy.
                                contactsToUpdate.remove(recentContactToMove);
                                contactsToUpdate.add(activeContact);
                                UiUtils.logLn("PG3155 updateRecentListFromUsers add contact:"+activeContact.getUserId()+":"+activeContact.getFirstName()+" "+activeContact.getLastName());
                            }
                        }
                        // All changes go in one transaction.
                        if(!contactsToUpdate.isEmpty()) {
                            userContactDao.updateInTx(contactsToUpdate);
                        }
                    }

                    // The refresh broadcast goes out on the main thread even when nothing changed.
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        @Override
                        public void run() {
                            sendRefreshRecentListBroadcast();
                        }
                    });

                } catch(Exception e) {
                    // Any failure, including in the lookup above, skips the refresh broadcast.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Guarded by the flag and by synchronized so only one auto-recording fetch is queued at a
     * time. Nothing runs during a live call. The flag stays set once a request is queued; only the
     * no-request path below clears it.
     */
    public synchronized void fatchAutoRecording(boolean isOnline){
        if(fatchAutoRecording || OncamApplication.getInstance().isInOncamLiveCall()){
            return;
        }

        fatchAutoRecording = true;
        boolean isActive = false;
        if (isOnline) {
            getInstance().getAutoRecordingFromServer(0, 25);
            isActive = true;
        }else {
            VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
            // Any auto recording still in "start" means downloads are in progress, so no fetch is
            // made.
            List<VideoRecordingDto> videoStartList = videoRecordingDao.queryBuilder().limit(1).where(VideoRecordingDao.Properties.status.in("start"), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list();
            if (videoStartList.isEmpty()) {
                // Ascending order with limit 1 picks the earliest non-zero timestamp for this
                // owner.
                List<VideoRecordingDto> recentRecord = videoRecordingDao.queryBuilder().limit(1).orderAsc(VideoRecordingDao.Properties.timestamp).where(VideoRecordingDao.Properties.timestamp.notEq("0"), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list();
                if (!recentRecord.isEmpty()) {
                    //Start getting auto recording from timestamp
                    long timeStamp = recentRecord.get(0).getTimestamp();
                    if (timeStamp != 0) {
                        // Check if we have recent call history
                        List<CallHistoryDto> recentCalls = CacheHelper.getInstance(OncamApplication.getContext()).getCallHistoryDao().queryBuilder().where(CallHistoryDao.Properties.Timestamp_H.notEq("0"), CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).orderAsc(CallHistoryDao.Properties.Timestamp_H).limit(1).list();
                        if (!recentCalls.isEmpty()) {
                            // Fetches from that timestamp only if it is not older than the
                            // earliest call-history entry.
                            if (timeStamp >= recentCalls.get(0).getCallHistoryTimestamp()) {
                                //Start getting auto recording from timestamp
                                isActive = true;
                                getInstance().getAutoRecordingFromServer(timeStamp, 25);
                            }
                        }
                    }
                }
            }
        }
        // No request was queued, so the flag is released and a later call can try again.
        if(!isActive) {
            fatchAutoRecording = false;
        }
    }

    private void onlineAutoRecordingHandle(final VideoMessage message){
        message.toXML();
            DbTaskExecutor.getInstance().execute(new DbTaskExecutor.DbTask() {
                @Override
                public void run() {
                    try {
                        VideoRecordingDto videoRecordingEntry = VideoRecordingDto.Factory.fromVideoMessage(message);
                        VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
                        //Check if the record exists and if does no insert in DB
                        if (videoRecordingEntry != null && videoRecordingDao.queryBuilder().where(VideoRecordingDao.Properties.id.in(videoRecordingEntry.getId()), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list().isEmpty()) {
                            videoRecordingDao.insertInTx(videoRecordingEntry);
                            // Queues downloads for every "new" auto row, not only this one.
                            recordingQueuing("auto");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Synchronized so two callers cannot both pick up the same "new" rows and queue them twice.
     */
    public synchronized void recordingQueuing( String filderType) {
        try {
            List<DownloadDto> downLoadDtos = new ArrayList<>();
            VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
            // Newest first, so downloads are enqueued newest-first.
            List<VideoRecordingDto> videoNewList = videoRecordingDao.queryBuilder().where(VideoRecordingDao.Properties.status.in("new"), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq(filderType)).orderDesc(VideoRecordingDao.Properties.timestamp).list();
            VideoRecordingDto.Factory.getIds(videoNewList);

            for (VideoRecordingDto video : videoNewList) {
                downLoadDtos.add(DownloadDto.DownloadFactory.fromVideoRecording(video));
                // Marked "start" so the next call does not queue it again and the offline fetch
                // check sees it as in progress.
                video.setStatus("start");
            }
            // Download rows are written before the status update. These are separate transactions,
            // so a failure between them leaves downloads recorded while the videos are still
            // "new".
            if (!downLoadDtos.isEmpty())
                CacheHelper.getInstance(OncamApplication.getContext()).getDownloadDao().insertInTx(downLoadDtos);

            if(!videoNewList.isEmpty())
                videoRecordingDao.updateInTx(videoNewList);

            DownloadManager.getInstance().enqueueAll(downLoadDtos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A size of 0 sends nothing.
     */
    private void getAutoRecordingFromServer(final long timeStamp, final int size){
        if(size== 0) {
            return;
        }
        mXmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                return sendRequest();
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public void handleResult(Void result) { }
            public Void sendRequest() throws Exception {
                // When not connected and authenticated the request is dropped without error, and
                // the fetch flag stays set.
                if(getInstance().isConnectedAndAuthenticated()) {
                    AutoRecordingItems autoRecordingItems = new AutoRecordingItems();
                    // Timestamp and count go as decimal strings, e.g. 0 and 25 give "0" and "25".
                    autoRecordingItems.setTimestamp(""+timeStamp);
                    autoRecordingItems.setCount(""+size);
                    autoRecordingItems.setTo("stream.chatweb.example");
                    autoRecordingItems.setType(IQ.Type.GET);
                    getInstance().getConnection().sendPacket(autoRecordingItems);
                }
                return null;
            }
            @Override
            public void onException(Exception e) {
                // Catch here to prevent crash from being thrown
                Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    // Asynchonusly delete Recordings
    public void removeAutoRecordingFromServer(final List<String> callIds){
        if(callIds== null || callIds.isEmpty()) {
            return;
        }
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
                    // Get delete Id's
                    List<VideoRecordingDto> recordingsToDelete = videoRecordingDao.queryBuilder()
                            .where(VideoRecordingDao.Properties.callid.in(callIds), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list();
                    if(recordingsToDelete!= null && !recordingsToDelete.isEmpty()) {
                        final List<String> videoIdsNotOwner = new ArrayList<String>();
                        for(VideoRecordingDto videoRecordingDto: recordingsToDelete) {
                            // Local ids carry a "_<userId>" suffix that the server ids lack, e.g.
                            // "abc_42" for user 42 gives "abc". replace strips every occurrence,
                            // not just a trailing one.
                            videoIdsNotOwner.add(videoRecordingDto.getId().replace("_"+CommonUtils.getCurrentUserId(), ""));
                        }
                        // The server delete is only posted here. The local rows are deleted next,
                        // whatever the server outcome.
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                            @Override
                            public void run() {
                                deleteAutoRecordingFromServer(videoIdsNotOwner);
                            }
                        });

                        videoRecordingDao.deleteInTx(recordingsToDelete);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
    // Asynchonusly delete Recordings
    public void removeAutoRecordingFromServerForStorage(final List<String> callIds){
        // The null and empty check runs inside the task, so this always submits work.
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if(callIds!= null && !callIds.isEmpty()) {
                        VideoRecordingDao videoRecordingDao = CacheHelper.getInstance(OncamApplication.getContext()).getVideoRecordingDao();
                        // Get delete Id's
                        List<VideoRecordingDto> recordingsToDelete = videoRecordingDao.queryBuilder()
                                .where(VideoRecordingDao.Properties.callid.in(callIds), VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()), VideoRecordingDao.Properties.type.eq("auto")).list();
                        if (recordingsToDelete != null && !recordingsToDelete.isEmpty()) {
                            final List<String> videoIdsNotOwner = new ArrayList<String>();
                            for (VideoRecordingDto videoRecordingDto : recordingsToDelete) {
                                videoIdsNotOwner.add(videoRecordingDto.getId().replace("_" + CommonUtils.getCurrentUserId(), ""));
                            }
                            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                @Override
                                public void run() {
                                    deleteAutoRecordingFromServer(videoIdsNotOwner);
                                }
                            });
                        }
                    }
                    // Runs even when callIds is null or empty or nothing matched.
                    CommonUtils.clearVideoRecordingDao();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void deleteAutoRecordingFromServer(final List<String> ids){
        mXmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                return sendRequest();
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public void handleResult(Void result) { }
            public Void sendRequest() throws Exception {
                if(getInstance().isConnectedAndAuthenticated()) {
                    AutoRecordingItems autoRecordingItems = new AutoRecordingItems();

                    // Builds one SET request with an "upload" item per id. An empty list still
                    // sends a request with no items.
                    for(String id: ids) {
                        if(id== null || id== null) {
                            continue;
                        }
                        autoRecordingItems.addItem(new AutoRecordingItems.Item("upload", id));
                    }
                    autoRecordingItems.setNamespace("stream:media#delete");
                    autoRecordingItems.setTo("stream.chatweb.example");
                    autoRecordingItems.setType(IQ.Type.SET);
                    autoRecordingItems.setFrom(getInstance().getConnection().getUser());
                    UiUtils.logLn("PM : autoRecordingItems "+autoRecordingItems.toXML());
                    getInstance().getConnection().sendPacket(autoRecordingItems);
                }
                return null;
            }
            @Override
            public void onException(Exception e) {
                // Catch here to prevent crash from being thrown
                Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });

    }

    private void handleMUCCreation(Packet packet) {
        // Assumes the packet is an IQ; any other packet type throws ClassCastException here.
        IQ iq= (IQ) packet;
        final Intent intent = new Intent("privateRoomCreated");
        if(iq.getType()!= null) {
            intent.putExtra("return", ""+iq.getType());
        } else {
            // A missing type is reported to receivers as "error".
            intent.putExtra("return", "error");
        }
        intent.putExtra("GroupAddPendingId", packet.getPacketID());

        if(packet.getFrom()!= null) {
            // The room id is the part of the sender before "@".
            intent.putExtra("Room_Id", packet.getFrom().split("@")[0]);
        }
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }

    private void processOncamErrorIQPacket(Packet packet) {
        String xmlMsg= packet.toXML();
        UiUtils.logLn("processOncamPacket : xmlMsg "+xmlMsg);
        // Only room-creation replies are handled; every other packet is ignored.
        if(!(xmlMsg.contains("http://jabber.org/protocol/muc#create"))){
            return;
        }
        handleMUCCreation(packet);
    }

    private class ConnectionStateListener implements ConnectionListener {

        /**
         * The code is queued whether or not the app is open. Only the user-facing signal differs:
         * a broadcast or a notification.
         */
        private void handleDisconnect(int code) {
            Log.TRACE(TAG, "");
            if(CommonUtils.isAppOpened()) {
                CommandQueueManager.getInstance(mContext).enqueueCommand(code);
                Intent intent = new Intent("xmppDisconnected");
                mContext.sendBroadcast(intent);
            } else {
                // On disconnect gives the user the choice to reconnect
                UiUtils.showNotificationWithClickAction(mContext, mContext.getString(R.string.reconnect_swipe), ReconnectReceiver.class, 0);
                CommandQueueManager.getInstance(mContext).enqueueCommand(code);
            }
        }

        @Override
        public void connectionClosed() {
            Log.DEBUG(TAG, "xmpp connection closed");
            // 4004 marks a normal close and 4005 a close on error. Both also wipe the live rooms
            // list.
            handleDisconnect(4004);
            wipeLiveRoomsList();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.ERROR(TAG, "xmpp connection closed on error: " + e.getMessage());
            e.printStackTrace();
            handleDisconnect(4005);
            wipeLiveRoomsList();
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.DEBUG(TAG, "xmpp reconnecting in " + String.valueOf(seconds) + "s");
        }

        @Override
        public void reconnectionSuccessful() {
            UiUtils.logLn("xmpp reconnection successful");
            Intent intent = new Intent("xmppReconnected");
            mContext.sendBroadcast(intent);
            UiUtils.hideNotification(mContext, 0);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.ERROR(TAG, "xmpp reconnection failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private class PingResponseListener implements PingListener {

        @Override
        public void pingSuccess(long elapse) {
            // Posted to the main thread before broadcasting, as the other broadcasts here are.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("xmpp_socket_ping");
                    intent.putExtra("ping_response", "success");
                    mContext.sendBroadcast(intent);
                }
            });
        }

        @Override
        public void pingFailed(long elapse) {
        }
    }

    private class PingTimerTask extends TimerTask {

        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            // first check if we have any pending commands
            if(!CommandQueueManager.getInstance(mContext).hasActiveCommand()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }
    }

}
