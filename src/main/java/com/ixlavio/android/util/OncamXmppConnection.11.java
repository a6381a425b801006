package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.OncamCallAction;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ping.PingListener;
import org.json.JSONException;

public class OncamXmppConnection {

    private static final String TAG = OncamXmppConnection.class.getSimpleName();

    private AsyncNetworkThread mXmppThread = AsyncNetworkThread.getInstance("_xmpp");

    private XMPPConnection mConnection;

    private Roster mOncamRoster;

    private static Context mContext;

    private List<PeopleInfo> mPeopleInfoList = Collections.synchronizedList(new ObservableList<PeopleInfo>());

    private ArrayList<PeopleInfo> mSecretList = new ArrayList<PeopleInfo>();

    private void parseCallInvite(final OncamCallAction data) {
        Log.TRACE(TAG, "");
        // Invite types are matched ignoring case. An unknown type is only logged, and a null type
        // throws.
        if (data.getInviteType().equalsIgnoreCase("publiccall")) {
            Log.INFO(TAG, "invitetype is publiccall");
            // The sender is the part of the from address before "@", or the whole address if it
            // has no "@".
            String publicCallInviteFrom = data.getFrom().split("@")[0];
            String publicCallInviteBody = data.getMessage();
            String publicCallInviteRoomName = data.getFrom();
            String publicCallId = data.getCallId();
            String youtubeVideoId = data.getYoutubeVideoId();

            // Public, favorite and dropin invites are dropped when the call id is null or empty.
            // Group and plain call invites are not checked.
            if (publicCallId != null && !publicCallId.equals("")) {
                checkPublicCallMessage(publicCallInviteBody, publicCallInviteRoomName, publicCallInviteFrom, publicCallId,
                        null, true, false, false, "", 0, "", youtubeVideoId);
            } else {
                Log.ERROR(TAG,  "ERROR: empty privateCallId");
            }
        } else if (data.getInviteType().equalsIgnoreCase("groupcall")) {
            Log.DEBUG(TAG, "invitetype is groupcall");
            try {
                // A JSONException from the call setup is only logged, and the invite is dropped.
                performPrivateCall(2002,
                        data, true);
            } catch (JSONException e) {
                Log.ERROR(TAG, "ERROR: performing private group invite call");
                e.printStackTrace();
            }
        } else if (data.getInviteType().equalsIgnoreCase("privategroupcall")) {
            Log.DEBUG(TAG, "invitetype is privategroupcall");
            try {
                performPrivateCall(2005,
                        data, true);
            } catch (JSONException e) {
                Log.ERROR(TAG, "ERROR: performing private selected invite call");
                e.printStackTrace();
            }
        } else if (data.getInviteType().equalsIgnoreCase("privategroupcallfav")) {
            Log.DEBUG(TAG, "invitetype is privategroupcalfav");
            String invitefromusername = data.getFrom().split("@")[0];
            String callid = data.getCallId();
            if (callid != null && !callid.equals("")) {
                checkFavoritesCallMessage(data, invitefromusername, callid, true);
            } else {
                Log.ERROR(TAG,  "ERROR: empty privateCallId");
            }

        } else if (data.getInviteType().equalsIgnoreCase("call")) {
            Log.DEBUG(TAG, "invitetype is call");
            try {
                // Plain "call" invites use the same code as "privategroupcall".
                performPrivateCall(2005,
                        data, true);
            } catch (JSONException e) {
                Log.ERROR(TAG, "ERROR: performing private invite call");
                e.printStackTrace();
            }
        } else if (data.getInviteType().equalsIgnoreCase("dropin") ||
                data.getInviteType().equalsIgnoreCase("dropinprivategroup")) {
            Log.DEBUG(TAG, "invitetype is " + data.getInviteType());
            String callid = data.getCallId();
            if (callid != null && !callid.equals("")) {
                onIncomingDropinReceived(data, 2011);
            } else {
                Log.ERROR(TAG,  "ERROR: empty privateCallId");
            }
        } else {
            Log.ERROR(TAG, "bad invite type: " + data.getInviteType());
        }
    }

    private ArrayList<PeopleInfo> getEntityFromRoster(
            Roster roster, boolean isContact) {
        ArrayList<PeopleInfo> newList = new ArrayList<>();

        // A null roster yields an empty list. Otherwise the result is sorted by name.
        if (roster != null) {
            // Move entries to a List we can safely iterate over.
            CopyOnWriteArrayList<RosterEntry> entries = new CopyOnWriteArrayList<>(roster.getEntries());
            for (RosterEntry entry : entries) {
                // Only entries with a mutual subscription ("both") become people. Others, and
                // entries with no type, are left out.
                if (entry.getType() != null && entry.getType() == RosterPacket.ItemType.both) {
                    PeopleInfo ppl = new PeopleInfo();
                    ppl.userid = entry.getUser();
                    ppl.username = entry.getName();
                    ppl.setFromMe(entry.getFromMe());
                    ppl.setFromRoster(entry.getFromRoster());
                    ppl.setLastContacted(DateUtils2.parseUnixSeconds(entry.getLastContacted()));
                    ppl.setUrl1(entry.getUrl1());
                    ppl.setUrl2(entry.getUrl2());
                    ppl.setFirstName(entry.getFirstName());
                    ppl.setLastName(entry.getLastName());
                    ppl.setSubscription(entry.getType().toString());
                    ppl.setFollow(entry.getFollow());
                    ppl.privCall = entry.getPrivCall();
                    ppl.dropin = entry.getDropin();

                    newList.add(ppl);

                }
            }
            Log.DEBUG(TAG, "rows: " + newList.size());
            ListSorter.sortByName(newList);
        }

        return newList;
    }

    private ArrayList<PeopleInfo> getPeopleInfoFromRosterEntry(List<RosterEntry> contacts) {
        Log.INFO(TAG, "");
        ArrayList<PeopleInfo> allPpls = new ArrayList<>();

        // Each entry is converted on its own. An entry that throws, for example because
        // mOncamRoster is null or lastContacted is null, is dropped and the rest continue.
        for (RosterEntry entry : contacts) {
            try {
                PeopleInfo ppl = new PeopleInfo();
                ppl.userid = entry.getUser();
                ppl.username = entry.getName();

                Presence presence = mOncamRoster.getPresence(ppl.userid);

                ppl.onlineOfflinestatus = (presence.isAvailable()) ? 1 : 0;
                ppl.setFromMe(entry.getFromMe());
                ppl.setFromRoster(entry.getFromRoster());
                ppl.setLastContacted(DateUtils2.parseUnixSeconds(entry.getLastContacted()));
                ppl.setUrl1(entry.getUrl1());
                ppl.setUrl2(entry.getUrl2());
                ppl.setFirstName(entry.getFirstName());
                ppl.setLastName(entry.getLastName());
                ppl.setSubscription(entry.getType().toString());
                ppl.privCall = entry.getPrivCall();
                ppl.dropin = entry.getDropin();

                // An online person gets the current time. Anyone else gets their last contacted
                // time.
                ppl.lastOnlineTime = presence.isAvailable() ? new Date().getTime() : ppl.getLastContacted().getTime();
                allPpls.add(ppl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.DEBUG(TAG, "rows: " + allPpls.size());
        return allPpls;
    }

    public void refreshPeopleInfos() {
        UiUtils.logLn("PM: mPeopleInfoList refreshPeopleInfos size " + mPeopleInfoList.size());
        refreshPeopleInfos(false);
    }

    /**
     * Checks if the user is in a live call or dropin
     */
    public boolean isInCall() {
        return OncamApplication.getInstance().isInOncamLiveCall() || OncamApplication.getInstance().isInDropin();
    }

    private void refreshPeopleInfos(final boolean usingPush) {
        if (!isInCall()) {
            // The whole refresh is skipped during a live call or dropin. The roster is read on the
            // _xmpp thread, and the list is replaced on the main thread.
            mXmppThread.post(new AsyncNetworkThread.ResultTask<Void>() {
                @Override
                public Void call() throws Exception {
                    if (getConnection() != null) {
                        Log.DEBUG(TAG, "refreshPeopleInfos(" + usingPush + ")");

                        Roster roster = mOncamRoster;
                        // If the cached roster is missing or empty, the connection's roster is
                        // used instead.
                        if (roster == null || (roster != null && roster.getEntryCount() == 0)) {
                            roster = mConnection.getRoster();
                        }

                        final ArrayList<PeopleInfo> people = getEntityFromRoster(roster, false);

                        // return roster and do the rest in the  main thread
                        Log.DEBUG(TAG, "fetched people lists in background");
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.DEBUG(TAG, "peopleInfos data changed");
                                // The list is cleared and refilled before refreshRecentList runs,
                                // so the database pass reads the new roster contents.
                                mPeopleInfoList.clear();
                                mPeopleInfoList.addAll(people);
                                UiUtils.logLn("PM: mPeopleInfoList refreshPeopleInfos(boolean) size " + mPeopleInfoList.size());
                                refreshRecentList();
                                Log.DEBUG(TAG, "mPeopleInfoList rows: " + mPeopleInfoList.size());
                                // Only refreshes started by a push send the profile permission
                                // broadcast.
                                if (usingPush) {
                                    sendProfilePermissionBroadcast();
                                }
                            }
                        });

                    }
                    return null;
                }

                @Override
                public void onException(Exception ex) {
                    Log.ERROR(TAG, "Exception thrown in _xmpp thread.");
                    ex.printStackTrace();
                }
            });
        }
    }

    /*
    Returns the contacts whose user id matches the given one
     */
    private List<UserContact> xsearchUserContact(List<UserContact> contacts, String userId) {
        List<UserContact> result = new ArrayList<>();
        for(UserContact contact : contacts) {
            // Returns every contact with a matching id, or an empty list if none match. A contact
            // with a null user id throws.
            if(contact.getUserId().equals(userId))
                result.add(contact);
        }
        return result;
    }

    public void showmPeopleInfoList(){
    }

    int refreshRecentListCount =0 ;
    private void refreshRecentList() {
        Log.TRACE(TAG, "");

        // With an empty people list no task is submitted, so the secret contacts are not refreshed
        // either.
        if (!mPeopleInfoList.isEmpty()) {

            DbTaskExecutor.getInstance().submit(new Runnable() {
                @Override
                public void run() {

                    try {
                        int runCount = refreshRecentListCount++;
                        UiUtils.logLn("PM: Refresh Time refreshRecentList Start " + runCount + " : " + System.currentTimeMillis());
                        // Without a session, a g() user or a roster, the task does nothing. Every
                        // query below filters rows by that user's id as owner.
                        if (OncamApplication.getInstance().getSession() != null &&
                                (OncamApplication.getInstance().getSession().g() != null) &&
                                mOncamRoster != null) {
                            // Despite its name, onehour holds the current time in milliseconds; it
                            // is the reference time passed to every isRecent call below.
                            long onehour = new Date().getTime();

                            final UserContactDao contactDao = CacheHelper.getInstance(mContext).getUserContactDao();
                            final ArrayList<UserContact> itemsToUpdateOrInsert = new ArrayList<>();
                            final ArrayList<UserContact> itemsToDelete = new ArrayList<>();

                            // updates or inserts
                            final List<String> updateInserts = new ArrayList<>();

                            // get list of peopleinfo media type from db
                            ImmutableListMultimap<String, UserContact> mediaLists = Multimaps.index(
                                    contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("media"),
                                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().g().getUserId())))
                                            .list(),
                                    UserContact.UserIdFunctions.userIdFunction());
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End1  " + runCount + " : " + System.currentTimeMillis());

                            // get list of peopleinfo favorite type from db
                            ImmutableListMultimap<String, UserContact> favoriteLists = Multimaps.index(
                                    contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("favorite"),
                                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().g().getUserId())))
                                            .list(),
                                    UserContact.UserIdFunctions.userIdFunction());

                            showmPeopleInfoList();
                            UiUtils.logLn("PM: Refresh Time refreshRecentList size  " + mPeopleInfoList.size());

                            for (int i = 0; i < mPeopleInfoList.size(); i++) {
                                PeopleInfo peopleInfo = mPeopleInfoList.get(i);

                                Presence presence = mOncamRoster.getPresence(peopleInfo.userid);
                                peopleInfo.onlineOfflinestatus = (presence.isAvailable()) ? 1 : 0;

                                // lastOnlineTime becomes now if the roster reports the person
                                // available. It never stays below lastContacted and is then raised
                                // to the stored favorite's value. Example: lastOnlineTime 1000,
                                // lastContacted 2000 and a stored value of 1500 give 2000.
                                peopleInfo.lastOnlineTime = presence.isAvailable() ? new Date().getTime() : peopleInfo.lastOnlineTime;
                                if(peopleInfo.lastOnlineTime < peopleInfo.getLastContacted().getTime()) {
                                    peopleInfo.lastOnlineTime = peopleInfo.getLastContacted().getTime();
                                }

                                final String userId = UiUtils.getUserIdFromJid(peopleInfo.userid);

                                final List<UserContact> favorites = favoriteLists.get(userId);

                                final UserContact pi;
                                if (favorites.size() > 0) {
                                    UserContact favorite = favorites.get(0);
                                    if (peopleInfo.lastOnlineTime < favorite.getLastOnlineTime()) {
                                        peopleInfo.lastOnlineTime = favorite.getLastOnlineTime();
                                    }

                                    // lastContacted takes the later of the in-memory and stored
                                    // values, so an older stored row never moves it back.
                                    long theLatestime = Math.max(peopleInfo.getLastContacted().getTime(), favorite.getLastContacted());
                                    peopleInfo.setLastContacted(new Date(theLatestime));

                                    // keep the stored row id so the row is replaced
                                    Long id = favorite.getId();
                                    pi = peopleInfo.getDao();
                                    pi.setId(id);

                                    for (int j = 1; j < favorites.size(); j++) {
                                        // delete here the duplicates per userId
                                        itemsToDelete.add(favorites.get(j));
                                    }
                                } else {
                                    pi = peopleInfo.getDao();
                                }
                                pi.setContactType("favorite");


                                // now if we have a video set the lastonline and lastcontacted for sorting purposes
                                final List<UserContact> medias = mediaLists.get(userId);

                                if(!medias.isEmpty()) {
                                    for (int x = 0; x < medias.size(); x++) {
                                        UserContact media = medias.get(x);
                                        itemsToDelete.add(media);
                                    }
                                    // pi already holds peopleInfo's merged lastContacted here, so
                                    // this max changes nothing unless the two differ.
                                    long theLatestime = Math.max(peopleInfo.getLastContacted().getTime(), pi.getLastContacted());
                                    peopleInfo.setLastContacted(new Date(theLatestime));
                                }

                                // A recent person gets two rows: a section "0" copy for the recent
                                // list and the section "1" row below for the friends list.
                                if(isRecent(peopleInfo.getLastContacted(), onehour)) {
                                    // place in recent list
                                    UserContact pirecent = new UserContact(pi);
                                    pirecent.setSection("0");
                                    itemsToUpdateOrInsert.add(pirecent);
                                }
                                // place in friends list
                                pi.setSection("1");
                                itemsToUpdateOrInsert.add(pi);
                                updateInserts.add(userId);
                            }
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End2  " + runCount + " : " + System.currentTimeMillis());

                            // every favorite not updated above must be removed in the db
                            List<UserContact> deleteItems = contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("favorite"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().g().getUserId()))).list();
                            final List<UserContact> cleanup = new ArrayList<>();
                            for (UserContact p : deleteItems) {
                                if (!updateInserts.contains(p.getUserId()))
                                    cleanup.add(p);
                            }

                            if (!cleanup.isEmpty()) {
                                contactDao.deleteInTx(cleanup);
                            }
                            // Clearing here means the secret cleanup below keeps only user ids
                            // seen in the secret loop. A favorite's id does not protect a secret
                            // row.
                            updateInserts.clear();
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End3  " + runCount + " : " + System.currentTimeMillis());

                            // get list of peopleinfo secret type from db
                            ImmutableListMultimap<String, UserContact> holdUserContacts = Multimaps.index(contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("secret"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().g().getUserId())))
                                    .list(),
                                    UserContact.UserIdFunctions.userIdFunction());
                            for (int i = 0; i < mSecretList.size(); i++) {

                                final PeopleInfo peopleInfo = mSecretList.get(i);
                                Presence presence = mOncamRoster.getPresence(peopleInfo.userid);
                                peopleInfo.onlineOfflinestatus = (presence.isAvailable()) ? 1 : 0;

                                peopleInfo.lastOnlineTime = presence.isAvailable() ? new Date().getTime() : peopleInfo.lastOnlineTime;

                                if(peopleInfo.lastOnlineTime < peopleInfo.getLastContacted().getTime()) {
                                    peopleInfo.lastOnlineTime = peopleInfo.getLastContacted().getTime();
                                }


                                final String userId = UiUtils.getUserIdFromJid(peopleInfo.userid);

                                List<UserContact> favoriteList = holdUserContacts.get(userId);

                                final UserContact pi;
                                if (favoriteList.size() > 0) {
                                    UserContact secret = favoriteList.get(0);
                                    if (peopleInfo.lastOnlineTime < secret.getLastOnlineTime()) {
                                        peopleInfo.lastOnlineTime = secret.getLastOnlineTime();
                                    }
                                    // keep the stored row id so the row is replaced
                                    Long id = secret.getId();
                                    pi = peopleInfo.getDao();
                                    pi.setId(id);

                                    for (int j = 1; j < favoriteList.size(); j++) {
                                        // delete here the duplicates per userId
                                        itemsToDelete.add(favoriteList.get(j));
                                    }
                                } else {
                                    pi = peopleInfo.getDao();
                                }
                                final List<UserContact> medias = mediaLists.get(userId);
                                if(!medias.isEmpty()) {
                                    for (int x = 0; x < medias.size(); x++) {
                                        UserContact media = medias.get(x);
                                        itemsToDelete.add(media);
                                    }
                                    long theLatestime = Math.max(peopleInfo.getLastContacted().getTime(), pi.getLastContacted());
                                    peopleInfo.setLastContacted(new Date(theLatestime));
                                }

                                pi.setContactType("secret");
                                if(isRecent(peopleInfo.getLastContacted(), onehour)) {
                                    // A secret contact gets a single row, section "0" if recent
                                    // and section "3" otherwise.
                                    pi.setSection("0"); // place in recent list
                                } else {
                                    pi.setSection("3");
                                }
                                itemsToUpdateOrInsert.add(pi);
                                updateInserts.add(userId);
                            }

                            // This loop body runs at most once, and only when the owner has at
                            // least one media row; it adds every media row to the write list in
                            // one call.
                            for(int i = 0; i < mediaLists.size(); i++) {
                                itemsToUpdateOrInsert.addAll(mediaLists.values());
                                break;
                            }

                            // Inserts and replacements are written before any of the collected
                            // deletions. itemsToDelete holds duplicate favorite and secret rows
                            // and every media row.
                            contactDao.insertOrReplaceInTx(itemsToUpdateOrInsert);
                            contactDao.deleteInTx(itemsToDelete);
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End4  " + runCount + " : " + System.currentTimeMillis());

                            // every secret contact not updated above must be removed in the db
                            deleteItems = contactDao.queryBuilder().where(UserContactDao.Properties.ContactType.eq("secret"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().g().getUserId()))).list();
                            final List<UserContact> cleanupSecret = new ArrayList<>();

                            for (UserContact p : deleteItems) {
                                if (!updateInserts.contains(p.getUserId()))
                                    cleanupSecret.add(p);
                            }

                            if (!cleanupSecret.isEmpty()) {
                                contactDao.deleteInTx(cleanupSecret);
                            }

                            // deleted ends true if any secret row, duplicate, media row or stale
                            // group row was removed. The call history update at the end receives
                            // this flag.
                            boolean deleted = cleanupSecret.size() > 0 ? true : false; // shows we have decayed items to notify

                            if (!deleted) {
                                deleted = itemsToDelete.size() > 0 ? true : false;
                            }

                            // The list is emptied only after its contents were deleted above, so
                            // it can be reused for stale group rows.
                            itemsToDelete.clear();
                            // Group rows that are not live and sit in the recent section are
                            // deleted once isRecent rejects their lastContacted.
                            deleteItems = contactDao.queryBuilder().where(UserContactDao.Properties.IsLive.eq(0), UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.ContactType.eq("group"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().g().getUserId()))).list();
                            for (UserContact p : deleteItems) {
                                if(!isRecent(p.getLastContacted().longValue(), onehour)){
                                    itemsToDelete.add(p);
                                }
                            }
                            contactDao.deleteInTx(itemsToDelete);
                            if (!deleted) {
                                deleted = itemsToDelete.size() > 0 ? true : false;
                            }
                            UiUtils.logLn("PM: Refresh Time refreshRecentList End   " + runCount + " : " + System.currentTimeMillis());
                            updateRecentListUsingCallHistory(deleted);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        }
    }

    public void refreshRecentContacted(String person) {
        for (int i = 0; i < mPeopleInfoList.size(); i++) {
            PeopleInfo people =mPeopleInfoList.get(i);
            String compareStringToPersonJabber = StringUtils.parseName(people.userid);
            // Names are compared by the local part of the jid. Only the first match in each list
            // is touched, and only when it has no lastContacted yet.
            if (compareStringToPersonJabber.equals(person)) {
                if (people.getLastContacted() == null) {
                    people.setLastContacted(CommonUtils.getBackDate());
                }
                break;
            }
        }

        for (int i = 0; i < mSecretList.size(); i++) {
            PeopleInfo people =mSecretList.get(i);
            String compareStringToPersonJabber = StringUtils
                    .parseName(people.userid);
            if (compareStringToPersonJabber.equals(person)) {
                if (people.getLastContacted() == null) {
                    people.setLastContacted(CommonUtils.getBackDate());

                }
                break;
            }
        }

        UiUtils.logLn("PM: mPeopleInfoList refreshRecentContacted size " + mPeopleInfoList.size());
        refreshRecentList();
        // The broadcast is posted to the main thread without waiting for the database task
        // submitted just above.
        final Intent intent = new Intent("RefreshRecentList");
        intent.putExtra("message", "notifystatus");

        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Sends a broadcast to trigger refreshing the user's profile permissions
     */
    public void sendProfilePermissionBroadcast() {
        Log.DEBUG(TAG, "sending profile permission broadcast");
        final Intent intent = new Intent("RefreshProfilePermission");
        // This sends on the caller's thread; the roster refresh calls it from the main thread.
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to trigger refreshing the user's dropin permissions
     */
    public void sendDropinPermissionBroadcast() {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                Log.DEBUG(TAG, "sending dropin permission broadcast");
                final Intent intent = new Intent("RefreshDropinPermission");
                mContext.sendBroadcast(intent);
            }
        });
    }

    // receives ping results and broadcasts successful ones
    private class PingResponseListener implements PingListener {

        /**
         * Failed pings are ignored, and only successes are broadcast.
         */
        @Override
        public void pingFailed(final long responsetime) {

        }

        @Override
        public void pingSuccess(final long responsetime) {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent("xmpp_socket_ping");
                    intent.putExtra("ping_response", "success");
                    mContext.sendBroadcast(intent);

                }
            });
        }


    }

    // Timer Task that sends a ping when no command is active.
    private class PingTimerTask extends TimerTask {

        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            // A ping is sent only when no command is active, so pings never overlap queued
            // commands.
            if (CommandQueueManager.getInstance2(mContext).hasActiveCommand() == false) {
                // see if we have a command in the queue, if not send ping
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }

    }

}
