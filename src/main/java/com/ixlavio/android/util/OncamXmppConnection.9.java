package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.OncamCallAction;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.usercache.CallHistoryDto.CallHistoryDtoHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContact.UserIdFunctions;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.xmpp.CommandQueueManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.ping.PingListener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OncamXmppConnection {
    private static Context mContext;
    private static final String TAG = OncamXmppConnection.class.getSimpleName();
	private ArrayList<PrivateRoomInfo> mPrivateRoomList = new ArrayList<PrivateRoomInfo>();

	// Broadcasts a successful ping response
	private class PingResultListener implements PingListener {
		@Override
		public void pingFailed(long time) {}

		@Override
		public void pingSuccess(long time) {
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

	private class PingTimerTask extends TimerTask {
        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            // Pings are skipped while the command queue has an active command.
            if (!CommandQueueManager.getInstance2(mContext).hasActiveCommand()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }
    }

	private List<UserContact> removeGroupFromLocal(String roomId) {
		final UserContactDao userContactDao= CacheHelper.getInstance(mContext).getUserContactDao();
		List<PrivateRoomInfo> tempRoomList = new ArrayList<>();
		// Matches are collected first and removed after the loop, because removing while iterating
		// the list would throw ConcurrentModificationException.
		for (PrivateRoomInfo roomInfo : mPrivateRoomList) {
			if (roomInfo.roomId.equals(roomId)){
				tempRoomList.add(roomInfo);
			}
		}
		if (!tempRoomList.isEmpty()){
			mPrivateRoomList.removeAll(tempRoomList);
		}

		// Only group rows owned by the current user are deleted. The returned list holds what was
		// deleted and is empty when nothing matched.
		List <UserContact>  userContactList = userContactDao.queryBuilder().where(UserContactDao.
				Properties.UserId.eq(roomId),
				UserContactDao.Properties.ContactType.eq("group"),
				UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().
				getSession().getCurrentUser().getUserId()))).list();
		if (!userContactList.isEmpty()) {
			userContactDao.deleteInTx(userContactList);
		}
		// Unread state is reset even when no cached row existed.
		OncamApplication.getInstance().getSession().getUnreadStatusManager().resetUnreadStatus(roomId);
		return userContactList;
	}

	private void parseRosterSumPacket(String xml) {
		String sumRequestId = null;
		int rosterSum = 0;
		boolean isCount = false;
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				try {
					name = xpp.getName();
					if (eventType == XmlPullParser.START_TAG) {
						if ("iq".equalsIgnoreCase(name)) {
							// The request id comes from the iq start tag; without it nothing is
							// cached or broadcast.
							sumRequestId = xpp.getAttributeValue("", "id");
						} else if ("count".equalsIgnoreCase(name)) {
							isCount = true;
						}
					} else if (eventType == XmlPullParser.TEXT) {
						if (isCount) {
							try {
								// A count that is not a number is reported as 0 rather than
								// dropping the packet.
								rosterSum = Integer.parseInt(xpp.getText());
								isCount = false;
							} catch (Exception e) {
								android.util.Log.e(TAG, "exception in roster count", e);
								rosterSum = 0;
								isCount = false;
							}
						}

					}
					eventType = xpp.next();
				} catch (Exception e){
					Log.ERROR(TAG, "xml parsing error in roster count");
					// Stops at the first parser error but keeps the id and count read so far.
					break;
				}
			}
		} catch (Exception e){
			Log.ERROR(TAG, "xml parsing error in roster count");
		}

		// A packet with an id but no count element still reports a sum of 0; a negative count
		// suppresses both the cache write and the broadcast.
		if (sumRequestId != null && rosterSum >= 0){
			// write the friends and followers count to cache so that this can be shown on the first menu screen
			refreshFriendsFollowersCount(sumRequestId, rosterSum);

			final Intent intent = new Intent("action_roster_sum");
			intent.putExtra("roster_sum_response_id", sumRequestId);
			intent.putExtra("roster_sum_response_count", rosterSum);
			// Broadcasts are posted to the main-thread handler rather than sent from the parsing
			// thread.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
				@Override
				public void run() {
					mContext.sendBroadcast(intent);
				}
			});
		}
	}

	public void updateRecentListFromMessage(final String fromUser) {
		//	update current time as lastContacted in private message
		if (fromUser != null){
			DbTaskExecutor.getInstance().submit(new Runnable() {
				@Override
				public void run() {
					try {
						final long currentTime = new Date().getTime();
						// Keeps the part before "@", e.g. "alice@host/res" becomes "alice".
						String toUser = fromUser.split("@")[0];
						UserContactDao userContactDao= CacheHelper.getInstance(mContext).getUserContactDao();
						List <UserContact>  userContactList = userContactDao.queryBuilder().where(UserContactDao.Properties.UserId.eq(toUser),
								UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();
						if(userContactList != null && !userContactList.isEmpty()){
							List<UserContact> updatedContacts = new ArrayList<>();
							for (UserContact contact : userContactList) {
								if (contact.getContactType() != null) {
									if (contact.getContactType().equals("group")
											|| contact.getContactType().equals("favorite")
											) {
										if (contact.getSection().equals("2")
												|| contact.getSection().equals("1")){
											// A section "1" or "2" contact also gets a section "0"
											// copy stamped with the current time. Both the copy
											// and the updated original are written by
											// insertOrReplaceInTx.
											UserContact newContact = new UserContact(contact);
											newContact.setSection("0");
											newContact.setLastContacted(currentTime);
											updatedContacts.add(newContact);
										}
										if (contact.getLastContacted() == null) {
											contact.setLastContacted(currentTime);
											updatedContacts.add(contact);
										} else if (contact.getLastContacted() < currentTime) {
											contact.setLastContacted(currentTime);
											updatedContacts.add(contact);
										}
									}
								}
							}
							if (!updatedContacts.isEmpty()) {
								userContactDao.insertOrReplaceInTx(updatedContacts);
							}
						}
					} catch (Exception e) {
						UiUtils.logLn("Error occurred during transation " + e);
					} finally {
						// Posted from finally, so the recent list is refreshed even when the
						// update throws.
						AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
								.post(new Runnable() {
							@Override
							public void run() {
								sendRefreshRecentListBroadcast();
							}
						});
					}
				}
			});
		}
	}

	// get the microseconds before 10 days
	private long getBeforeTenDaysMicro() {
		long currentTime = new Date().getTime();
		long tenDaysInMillis = DateUtils.DAY_IN_MILLIS * 10;
		// Call history timestamps are in microseconds, so the cutoff is converted too. For
		// example, now = 1,000,000,000,000 ms minus ten days (864,000,000 ms) gives
		// 999,136,000,000 ms, which becomes 999,136,000,000,000 µs.
		long tenDaysInMicro = (currentTime - tenDaysInMillis) * 1000;
		return tenDaysInMicro;
	}

	// get the latest recent non-custom group of the given call type from callhistory
	private void updateRecentNonCustomGroups(final CallHistoryDao callHistoryDao, final UserContactDao userContactDao,
											 final String callType) {
		long beforeTenDays = getBeforeTenDaysMicro();
		// Ordered newest first, so get(0) below is the latest call of this type within the last
		// ten days.
		final List<CallHistoryDto> publicCallHistoryList = callHistoryDao.queryBuilder().where(CallHistoryDao.Properties.User_H.eq(CommonUtils.getCurrentUserId()),
				CallHistoryDao.Properties.Timestamp_H.ge(beforeTenDays),
				CallHistoryDao.Properties.Calltype_H.eq(callType),
				CallHistoryDao.Properties.ContactOwner_H.eq(CommonUtils.getCurrentUserId()))
				.orderDesc(CallHistoryDao.Properties.Timestamp_H).list();
		if (!publicCallHistoryList.isEmpty()){
			// get the latest call of this type
			CallHistoryDto latestPublicCall = publicCallHistoryList.get(0);
			List<UserContact> publicGroupFromChatHistory  = userContactDao.queryBuilder()
					.where(UserContactDao.Properties.ModeratorId.eq(CommonUtils.getCurrentUserId()),
							UserContactDao.Properties.ContactType.eq("group"),
							UserContactDao.Properties.CallType.eq(latestPublicCall.getCallHistoryCalltype()),
							UserContactDao.Properties.Section.eq("0"),
                            UserContactDao.Properties.ContactOwner.eq(CommonUtils.getCurrentUserId()))
					.list();
			// Microseconds to milliseconds, so lastContacted is comparable with values set
			// elsewhere from new Date().getTime().
			long lastContactTime = latestPublicCall.getCallHistoryTimestamp()/1000;
			// With no section "0" group of this call type moderated by the current user, one is
			// built from the latest call only.
			if (!publicGroupFromChatHistory.isEmpty()){
				for (UserContact recentGroup : publicGroupFromChatHistory) {
					if (recentGroup.getLastContacted() == null
							|| recentGroup.getLastContacted() < lastContactTime) {
						recentGroup.setLastContacted(lastContactTime);
						userContactDao.updateInTx(recentGroup);
					}
				}
			} else {
				UserContact newGroup = CallHistoryDtoHelper.toUserContact(latestPublicCall);
				newGroup.setLastContacted(lastContactTime);
				newGroup.setSection("0");
				newGroup.setContactType("group");
				userContactDao.insert(newGroup);
			}
		}
	}

	/**
	 * Updates the recent contact list from the call history of the last ten days.
	 */
	private void updateRecentListUsingCallHistory(){
		updateRecentListUsingCallHistory(false);
	}

	private void updateRecentListUsingCallHistory(final boolean forceUpdate){
		DbTaskExecutor.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				try {
					UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory Start "+System.currentTimeMillis());
					long currentUserId = OncamApplication.getInstance().getSession().getCurrentUser().getUserId();
					// A user id of 0 skips all work, and no broadcast is sent.
					if (currentUserId != 0) {

						UserContactDao userContactDao = CacheHelper.getInstance(mContext).getUserContactDao();
						CallHistoryDao callHistoryDao = CacheHelper.getInstance(mContext).getCallHistoryDao();
						// get the time before 10 days
						long beforeTenDaysTimeStamp = getBeforeTenDaysMicro();
						// get the current time
						long currentTime = new Date().getTime();
						// get all the history from callhistory in last 10 days
						List<CallHistoryDto> callHistoryList = callHistoryDao.queryBuilder().where(
								CallHistoryDao.Properties.Timestamp_H.ge(beforeTenDaysTimeStamp),
                                CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
								.orderDesc(CallHistoryDao.Properties.Timestamp_H)
								.list();
						// get the recent history based on the type
						ImmutableListMultimap<String, CallHistoryDto> callHistoryTypeIndex = Multimaps.index(callHistoryList, CallHistoryDtoHelper.callTypeFunction());
						ImmutableList<CallHistoryDto> recentCallgroupHistoryList = callHistoryTypeIndex.get("groupcall");
						ImmutableList<CallHistoryDto> recentUserHistoryList = callHistoryTypeIndex.get("call");
						ImmutableList<CallHistoryDto> recentPrivateGroupCallHistoryList = callHistoryTypeIndex.get("privategroupcall");

						Map<String, Long> recentCallgroupList = new HashMap<>();
						Map<String, Long> recentUserList = new HashMap<>();

						// parse the call group call history list
						if (recentCallgroupHistoryList != null && !recentCallgroupHistoryList.isEmpty()) {
							for (CallHistoryDto callGroupMap : recentCallgroupHistoryList) {
								// Keeps the largest timestamp per group name. The list is already
								// newest first, but the comparison keeps the result right whatever
								// the order.
								if (recentCallgroupList.get(callGroupMap.getCallHistoryGroupname()) == null){
									recentCallgroupList.put(callGroupMap.getCallHistoryGroupname(), callGroupMap.getCallHistoryTimestamp());
								} else if (recentCallgroupList.get(callGroupMap.getCallHistoryGroupname())
										< callGroupMap.getCallHistoryTimestamp()){
									recentCallgroupList.put(callGroupMap.getCallHistoryGroupname(), callGroupMap.getCallHistoryTimestamp());

								}
							}
						}

						// parse the user call history list
						if (recentUserHistoryList != null && !recentUserHistoryList.isEmpty()) {
							for (CallHistoryDto user : recentUserHistoryList) {
								if (recentUserList.get(user.getCallHistoryUser()) == null) {
									recentUserList.put(user.getCallHistoryUser(), user.getCallHistoryTimestamp());
								} else if (recentUserList.get(user.getCallHistoryUser())
										< user.getCallHistoryTimestamp()) {
									recentUserList.put(user.getCallHistoryUser(), user.getCallHistoryTimestamp());
								}
							}
						}

						// parse the user private call history list
						if (recentPrivateGroupCallHistoryList != null && !recentPrivateGroupCallHistoryList.isEmpty()) {
							// Every member of a private group call counts as a recent user, with
							// the call's timestamp, merged into the same map as one-to-one calls.
							for (CallHistoryDto pPrivateDto : recentPrivateGroupCallHistoryList) {
								if (pPrivateDto.getCallHistoryMemberslistIds() != null && !pPrivateDto.getCallHistoryMemberslistIds().isEmpty()) {
									for (String member : pPrivateDto.getCallHistoryMemberslistIds()) {
										if (recentUserList.get(member) == null) {
											recentUserList.put(member, pPrivateDto.getCallHistoryTimestamp());
										} else if (recentUserList.get(member) < pPrivateDto.getCallHistoryTimestamp()){
												recentUserList.put(member, pPrivateDto.getCallHistoryTimestamp());

										}
									}
								}
							}
						}
						UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory End1  "+System.currentTimeMillis());

						// list to update the user group and favorites section
						List<UserContact> updatedContactList = new ArrayList<>();
						// list of new recent entries for groups and favorites
						List<UserContact> insertContactList  = new ArrayList<>();

						if (!recentCallgroupList.isEmpty()){
							// Indexes the current user's cached group rows by user id, so one id
							// can map to several rows (for example a section "0" copy and a
							// section "2" row).
							ImmutableListMultimap<String, UserContact> groupContactListIndex = Multimaps.index(userContactDao.queryBuilder()
									.where(UserContactDao.Properties.ContactType.eq("group"),
											UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
									.list(), UserIdFunctions.userIdFunction());
							for (String userId: recentCallgroupList.keySet()){
								List<UserContact> userContacts = groupContactListIndex.get(userId);
								// Map values are call history microseconds; dividing by 1000 turns
								// them into milliseconds to match lastContacted and currentTime.
								long newLastContacted = recentCallgroupList.get(userId)/1000;
								if (userContacts !=null && !userContacts.isEmpty()) {
									boolean isContactFound = false;// check if recent contact already added to show in recent list

									UserContact nonLiveContact = null;

									for (UserContact userContact : userContacts) {
										// A section "0" or live row means the id is already shown,
										// so no new copy is made; only a section "2" row can be
										// copied for groups.
										if (userContact.getSection().equals("0")||
												userContact.isLive()){
											isContactFound = true;
										} else if (userContact.getSection().equals("2") ){
											nonLiveContact = userContact;
										}
										// Every row for this id only moves lastContacted forward,
										// including the section "0" copy; an older value is never
										// written back.
										if (userContact.getLastContacted() == null) {
											userContact.setLastContacted(newLastContacted);
											updatedContactList.add(userContact);

										} else if (userContact.getLastContacted() < newLastContacted) {
											userContact.setLastContacted(newLastContacted);
											updatedContactList.add(userContact);
										}
									}

									// insert a recent copy only when the group has no recent or live entry yet
									if (!isContactFound && nonLiveContact != null){
										// isRecent sees the lastContacted value just raised in the
										// loop above, not the stored one.
										if (!isRecent(nonLiveContact.getLastContacted(), currentTime))
											continue;

										UserContact newContact = new UserContact(nonLiveContact);
										newContact.setSection("0");
										insertContactList.add(newContact);
									}
								}
							}
						}
						// update the favorites section
						if (!recentUserList.isEmpty()){
							ImmutableListMultimap<String, UserContact> favContactListIndex = Multimaps.index(userContactDao.queryBuilder()
									.where(UserContactDao.Properties.ContactType.eq("favorite"),
											UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
									.list(), UserIdFunctions.userIdFunction());
							for (String userId: recentUserList.keySet()){
								List<UserContact> userContacts = favContactListIndex.get(userId);
								// Same microsecond-to-millisecond conversion as for groups, so
								// lastContacted stays in milliseconds.
								long newLastContacted = recentUserList.get(userId)/1000;
								if (userContacts != null && !userContacts.isEmpty()) {
									boolean isContactFound = false;

									UserContact nonLiveContact = null;
									for (UserContact userContact : userContacts) {
										if (userContact.getSection().equals("0")||
												userContact.isLive()){
											isContactFound = true;
											}else if (userContact.getSection().equals("1")){
											nonLiveContact = userContact;
										}
										if (userContact.getLastContacted() == null) {
											userContact.setLastContacted(newLastContacted);
											updatedContactList.add(userContact);
										} else if (userContact.getLastContacted() < newLastContacted) {
											userContact.setLastContacted(newLastContacted);
											updatedContactList.add(userContact);
										}
									}
									// insert a recent copy only when the favorite has no recent or live entry yet
									if (!isContactFound && nonLiveContact != null){
										if (!isRecent(nonLiveContact.getLastContacted(), currentTime))
											continue;
										UserContact newContact = new UserContact(nonLiveContact);
										newContact.setSection("0");
										insertContactList.add(newContact);
									}
								}
							}
						}
						UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory End2  "+System.currentTimeMillis());
						// update the non custom recent groups
						updateRecentNonCustomGroups(callHistoryDao, userContactDao, "publiccall");
						updateRecentNonCustomGroups(callHistoryDao, userContactDao, "privategroupcallfav");
						updateRecentNonCustomGroups(callHistoryDao, userContactDao, "ppvpubliccall");
						UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory End3  "+System.currentTimeMillis());
						// Do the db update based on the list len
						if (!updatedContactList.isEmpty()) {
							userContactDao.updateInTx(updatedContactList);
						}
						if (!insertContactList.isEmpty()){
							userContactDao.insertInTx(insertContactList);
						}
						UiUtils.logLn("PM: Refresh Time updateRecentListUsingCallHistory End4  "+System.currentTimeMillis());
						// update the recent roaster list only if there is an update in local db or the update is forced
						if (!updatedContactList.isEmpty() || !insertContactList.isEmpty() || forceUpdate) {
							AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											sendRefreshRecentListBroadcast();
										}
									});
						}
					}
				} catch (Exception e) {
					// Any failure ends the run without a broadcast; batched writes not yet made
					// are dropped.
					e.printStackTrace();
				}
			}
		});
	}

	// make an xmpp call with type callhistory
	private void requestCalllHistoryonFirstPresence(final int offset) {
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
					// limit is the number of results to be fetched in single call, at most 5
					final String callHistoryXml =
							"<callhistory xmlns=\"oncam:call:history\" limit = \""
									+ (offset<=5?offset:5) + "\" offset=\"0\" />";
					IQ iqPacket = new IQ() {
						@Override
						public String getChildElementXML() {
							return callHistoryXml;
						}
					};
					iqPacket.setTo("chat.service.example");
					iqPacket.setType(IQ.Type.GET);
					try {
						// Send failures are swallowed here, so onException only sees errors thrown
						// outside this try.
						OncamXmppConnection.getInstance().getConnection().sendPacket(iqPacket);
					} catch (Exception e) {
						// not throwing any exception for this case.
					}
				}
				return null;
			}

			@Override
			public void onResult(Void aVoid) {
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	public void callEndCallHistory(){
		// Asks for the three most recent history entries.
		requestCalllHistoryonFirstPresence(3);
	}

	public void requestCalllHistoryonFirstPresence(){
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
					final String callHistoryXml =
							"<callhistory xmlns=\"oncam:call:history\" limit = \"1\" offset=\"0\" />";
					IQ iqPacket = new IQ() {
						@Override
						public String getChildElementXML() {
							return callHistoryXml;
						}
					};
					iqPacket.setTo("chat.service.example");
					iqPacket.setType(IQ.Type.GET);
					try {
						OncamXmppConnection.getInstance().getConnection().sendPacket(iqPacket);
					} catch (Exception e) {
						// not throwing any exception for this case.
					}
				}
				return null;
			}

			@Override
			public void onResult(Void aVoid) {
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	public void increaseNotificationSquareValue(String packetType, final String notificationAction){
		// Locks on the object registered for packetType, so concurrent increments of the same type
		// don't lose a count. packetType must be a key of NOTIFICATION_TYPES, since synchronizing
		// on null throws NullPointerException.
		synchronized (AppPreferences.NOTIFICATION_TYPES.get(packetType)) {

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			int notificationCount = sp.getInt(packetType, 0) + 1;
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(packetType, notificationCount);
			// apply() updates the in-memory preferences at once and writes to disk later, so the
			// next increment under the lock reads the new value.
			editor.apply();
		}
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(notificationAction);
				mContext.sendBroadcast(intent);
			}
		});


	}

	// start a PPV public call from a call action
	private void startPpvPublicCall(OncamCallAction action){
		Log.DEBUG(TAG, "calltype is init");
		String callId;
		String privateCallId;
		String from = action.getFrom();
		String fromUser = from.split("@")[0];
		String message = action.getMessage();
		String parentGroupId = null;
		Boolean isFriendsPrivateGroup = false;
		boolean isModeratedPublic= false;
        String ppvType = action.getPPVTopic();
        int ppvDuration = action.getPPVDuration();
        String ppvquality = action.getPPVPermission();
        String youtubeVideoId = action.getYoutubeVideoId();
		// callId keeps the full sender address, while fromUser is only the part before "@".
		callId = from;
		privateCallId = action.getCallId();
		// A missing or empty call id ends here without starting the call.
		if(privateCallId == null || privateCallId.equals("")) {
			Log.ERROR(TAG, "ERROR: empty privateCallId");
			return;
		}
		checkPublicCallMessage(message, callId, fromUser, privateCallId,
				parentGroupId, isFriendsPrivateGroup, isModeratedPublic, true, ppvType, ppvDuration, ppvquality, youtubeVideoId);
	}

}
