package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.ixlavio.android.AppConstants.GroupSelection;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.OncamCallAction;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.ui.v4.OncamDropinsActivity;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.usercache.CallHistoryDto.CallHistoryDtoHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.usercache.VideoRecordingDao;
import com.ixlavio.android.usercache.VideoRecordingDto;
import com.ixlavio.android.util.AsyncNetworkThread.ThreadNameSuffix;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.CallHistory;
import org.jivesoftware.smack.packet.CallResponse;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamSearchPacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.PermNotfPacket;
import org.jivesoftware.smack.packet.PermNotfPacket.Notf;
import org.jivesoftware.smack.packet.PublicNotificationPacket;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.SecretRoster;
import org.jivesoftware.smack.packet.TopRoom;
import org.jivesoftware.smack.packet.TopUsers;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.commands.AdHocCommand.Action;
import org.jivesoftware.smackx.commands.AdHocCommand.Status;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.packet.AdHocCommandData.DropInMuteData;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemCommon;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemForDropInCall;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemForDropInPermission;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemForFeedPost;
import org.jivesoftware.smackx.packet.AdHocCommandData.ItemForHistory;
import org.jivesoftware.smackx.packet.AutoRecordingItems;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.DropinBlockFavouritePermission;
import org.jivesoftware.smackx.packet.FavoriteRoomItems;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.packet.MuteRoomResponse;
import org.jivesoftware.smackx.packet.PPVPermission;
import org.jivesoftware.smackx.packet.PrivateRoomItems;
import org.jivesoftware.smackx.packet.PublicCallMuteResponse;
import org.jivesoftware.smackx.packet.RoomMembers;
import org.jivesoftware.smackx.packet.UserActiveResponse;
import org.jivesoftware.smackx.ping.PingListener;
import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "null" })
public class OncamXmppConnection {

	private static final String TAG = OncamXmppConnection.class
			.getSimpleName();
	private ArrayList<ConversationMessage> mConversationMessageList = new ArrayList<ConversationMessage>();
	private String mCurrentUserLastSeen = "";
	private ArrayList<ItemForFeedPost> mProfilePostList = new ArrayList<AdHocCommandData.ItemForFeedPost>();
	// Synchronized wrappers, because these lists are read here off the main thread while the main
	// thread replaces their content.
	private List<PeopleInfo> mPeopleInfoList = Collections
			.synchronizedList(new ObservableList<PeopleInfo>());
	private List<PeopleInfo> mMeGrantedPeopleList = Collections
			.synchronizedList(new ObservableList<PeopleInfo>());
	private List<PeopleInfo> mMeNonGrantedPeopleList = Collections
			.synchronizedList(new ObservableList<PeopleInfo>());
	private List<PeopleInfo> mThemGrantedPeopleList = Collections
			.synchronizedList(new ObservableList<PeopleInfo>());
	private List<PeopleInfo> mThemNonGrantedPeopleList = Collections
			.synchronizedList(new ObservableList<PeopleInfo>());
	private List<PeopleInfo> mRequestPendingPeopleList = Collections
			.synchronizedList(new ObservableList<PeopleInfo>());
	private ArrayList<PublicNotificationPacket.Item> mPublicNotificationItem = new ArrayList<PublicNotificationPacket.Item>();
	private ArrayList<RosterPacket.Item> mFollowing = new ArrayList<RosterPacket.Item>();
	private ArrayList<OncamSearchPacket.Item> mDropinsSeachAll = new ArrayList<OncamSearchPacket.Item>();
	private ArrayList<PrivateRoomInfo> mPrivateRoomList = new ArrayList<PrivateRoomInfo>();
	private ArrayList<PeopleInfo> mSecretList = new ArrayList<PeopleInfo>();
	private List<TopUsers.Item> mTopUsersList = new ArrayList<TopUsers.Item>();
	private List<TopRoom.Item> mTopRoomsList = new ArrayList<TopRoom.Item>();
	private ArrayList<RoomMemberInfo> mCurrentMemberList = new ArrayList<RoomMemberInfo>();
	private ArrayList<ItemForHistory> mCurrentRoomHistory = new ArrayList<AdHocCommandData.ItemForHistory>();
	// Maps a group fetch's packet id to the selection that was asked for. Entries are removed once
	// the reply is processed.
	private final Map<String, GroupSelection> FatchGroupTypeXmppPacketIds = new HashMap<String, GroupSelection>();
	private Roster mOncamRoster;
	private boolean fatchAutoRecording = false;
	private String mPacketIdForRoomRequest;
	private String mQRJoinedRoomId;
	private static Context mContext;
	// Shared across instances. It holds the last-contacted time for rooms just joined until their
	// room list arrives.
	public static final Map<String, Long> NewGroupLastContacted = new HashMap<String, Long>();

	// A ping is sent only while the command queue is idle. A busy queue already shows the
	// connection is alive.
	private class PingTimerTask extends TimerTask {
		@Override
		public void run() {
			UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
			if (!CommandQueueManager.getInstance2(mContext)
					.hasActiveCommand()) {
				UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
				ping();
			}
		}
	}

	private class PingResponseListener implements PingListener {

		@Override
		public void pingFailed(long triggerTS) {
		}

		/**
		 * A failed ping does nothing. Only a success is broadcast, on the main thread.
		 */
		@Override
		public void pingSuccess(long millis) {
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent("xmpp_socket_ping");
							intent.putExtra("ping_response", "success");
							mContext.sendBroadcast(intent);
						}
					});
		}
	}

	// Dispatches one incoming packet. It first checks request ids, then packet class, then packet
	// id substrings, and last namespace substrings in the raw XML. Order matters, because the
	// first match wins and most branches cast the packet to the type they expect. UI lists are
	// changed and broadcasts are sent on the main thread. Database work runs on the DB executor.
	private void processOncamPacket(final Packet packet) {
		Log.INFO(TAG, "");

		final String packetXml = packet.toXML();
		final String packetId = packet.getPacketID();
		// A packet whose id matches a request still held by getPacketById is treated as that
		// request's answer. The request is dropped from the store and "StartCallXmpp" is
		// broadcast. There is no return here, so the packet still goes through the type and
		// namespace dispatch below.
		if (packetId != null && getPacketById(packetId) != null) {
			// this is a response to a request (we have a packet w same id
			// sent)
			removePacketById(packetId);
			final Intent startCallIntent = new Intent("StartCallXmpp");
			AsyncNetworkThread.getInstance(
					ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(startCallIntent);
						}
					});
		}

		if (packet instanceof AutoRecordingItems) {
			fatchAutoRecording = false;

			UiUtils.logLn("processOncamPacket : Auto recording "
					+ packet.toXML());
			final AutoRecordingItems autoItems = (AutoRecordingItems) packet;

			// Only non-empty RESULT replies touch the database. The flag above is cleared for
			// every AutoRecordingItems packet, errors included.
			if (autoItems.getType() == IQ.Type.RESULT && !autoItems.getItems().isEmpty()) {

				DbTaskExecutor.getInstance()
						.execute(new DbTaskExecutor.DbTask() {
							@Override
							public void run() {
								try {
									VideoRecordingDao videoRecordingDao = CacheHelper
											.getInstance(
													OncamApplication
															.getContext())
											.getVideoRecordingDao();

									Map<String,VideoRecordingDto> serverMap = VideoRecordingDto.Factory.mapFromAutoItems(autoItems);

									// insert the server items that are not stored locally yet,
									// only for small batches
									if (!serverMap.isEmpty() && serverMap.size() <= 25) {
										Set<String> servAutoIds = serverMap.keySet();
										// Local matches are limited to the current owner and type
										// "auto". Any server id not found under those filters is
										// inserted as new.
										List<String> localAutoIds =
											VideoRecordingDto.Factory
											.getIds(videoRecordingDao
													.queryBuilder()
													.where(	VideoRecordingDao.Properties.id.in(servAutoIds),
															VideoRecordingDao.Properties.owner.eq(CommonUtils.getCurrentUserId()),
															VideoRecordingDao.Properties.type.eq("auto")
													).list());

										List<VideoRecordingDto> newEntries = new ArrayList<VideoRecordingDto>();
										for (String servAutoId : servAutoIds) {
											if (!localAutoIds.contains(servAutoId)) {
												newEntries.add(serverMap.get(servAutoId));
											}
										}
										if (!newEntries.isEmpty()) {
											videoRecordingDao.insertInTx(newEntries);
										}
									}

									recordingQueuing("auto");
									fatchAutoRecording(false);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
			}
		} else if (packet instanceof CallResponse) {
			UiUtils.logLn("PG: XMPP: CALL SUCCESSFULLY PLACED: callId: "
					+ ((CallResponse) packet).getCallId());
		} else if (packet instanceof CallHistory) {
			final CallHistory callHistory = (CallHistory) packet;

			DbTaskExecutor.getInstance().submit(new Runnable() {

				@Override
				public void run() {
					List<CallHistoryDto> serverItems = new ArrayList<CallHistoryDto>();

					for (CallHistory.Item item : callHistory.callHistoryItems) {
						// Items without a call id are dropped, because the call id is the key for
						// the whole local merge.
						if (item.callid == null || item.callid.isEmpty()) {
							continue;
						}
						serverItems.add(
							CallHistoryDto.CallHistoryDtoHelper
							.fromHistoryItem(item));
					}

					try {
						CallHistoryDao callHistoryDao = CacheHelper
								.getInstance(mContext).getCallHistoryDao();

						// load the local items for all received call ids
						UiUtils.logLn("PM: 2868 HISTORY : SERVER SIZE="+serverItems.size());

						Map<String, CallHistoryDto>
							insertions = new HashMap<String, CallHistoryDto>();
						Map<String, CallHistoryDto>
							updations = new HashMap<String, CallHistoryDto>();

						Set<String> callIdSet = CallHistoryDtoHelper.collectCallIds(serverItems);

						// Only local rows owned by the signed-in user count as existing. A
						// matching call id under another owner is inserted as new.
						List<CallHistoryDto> localItems = callHistoryDao.queryBuilder()
									.where(CallHistoryDao.Properties.Callid_H.in(callIdSet), 
											CallHistoryDao.Properties.ContactOwner_H
												.eq(String.valueOf(OncamApplication.getInstance()
													.getSession().getCurrentUser().getUserId()))).list();

						ImmutableListMultimap<String, CallHistoryDto> localItemsIndex = Multimaps.index(localItems, CallHistoryDtoHelper.callIdFunction());

						for (CallHistoryDto serverItem : serverItems) {

							// The same call id can arrive several times in one history packet. The
							// first server DTO for a new id is kept. Later duplicates only replace
							// its member list when theirs is longer. They only fill its timestamp
							// when the kept one is still 0.
							if (localItemsIndex.get(serverItem.getCallHistoryCallid()).isEmpty()) {

								// nothing found, item will be inserted

								if (!insertions.containsKey(serverItem.getCallHistoryCallid())) {

									insertions.put(serverItem.getCallHistoryCallid(), serverItem);

								} else if (CallHistoryDtoHelper.hasLongerMembersList(insertions.get(serverItem.getCallHistoryCallid()), serverItem)) {

									// new override members lists
									insertions.get(serverItem.getCallHistoryCallid()).setCallHistoryMemberslist(serverItem.getCallHistoryMemberslist());

								}

								// Timestamps are filled, never overwritten. A stored 0 followed by
								// a server 1700 becomes 1700. A stored 1500 followed by a server
								// 1700 stays 1500.
								if (insertions.get(serverItem.getCallHistoryCallid()).getCallHistoryTimestamp() == 0
										&& serverItem.getCallHistoryTimestamp() > insertions.get(serverItem.getCallHistoryCallid()).getCallHistoryTimestamp()) {

									insertions.get(serverItem.getCallHistoryCallid()).setCallHistoryTimestamp(serverItem.getCallHistoryTimestamp());

								}

							} else {

								// Local rows are indexed by call id and may hold several rows for
								// one id. Only the first row is compared and patched.
								CallHistoryDto dbItem = localItemsIndex.get(serverItem.getCallHistoryCallid()).get(0);

								boolean needsUpdate = false;

								// fill in data the local item is missing
								if (dbItem.getCallHistoryTimestamp() == 0
									&& serverItem.getCallHistoryTimestamp() > dbItem.getCallHistoryTimestamp()) {

									dbItem.setCallHistoryTimestamp(serverItem.getCallHistoryTimestamp());
									needsUpdate = true;

								}

								if (CallHistoryDtoHelper.hasLongerMembersList(dbItem, serverItem)) {

									dbItem.setCallHistoryMemberslist(serverItem.getCallHistoryMemberslist());
									needsUpdate = true;

								}

								if (CallHistoryDtoHelper.hasUrl(dbItem, serverItem)) {

									dbItem.setCallHistoryUrl(serverItem.getCallHistoryUrl());
									needsUpdate = true;

								}

								// add to updations if needed
								if (needsUpdate) {

									// One pending update is kept per call id, holding the server
									// DTO. Later duplicates merge into it with the same
									// member-list and zero-timestamp rules used for insertions.
									if (!updations.containsKey(serverItem.getCallHistoryCallid())) {

										updations.put(serverItem.getCallHistoryCallid(), serverItem);

									} else {

										if (CallHistoryDtoHelper.hasLongerMembersList(updations.get(serverItem.getCallHistoryCallid()), serverItem)) {

											// new override members lists
											updations.get(serverItem.getCallHistoryCallid()).setCallHistoryMemberslist(serverItem.getCallHistoryMemberslist());

										}

										if (updations.get(serverItem.getCallHistoryCallid()).getCallHistoryTimestamp() == 0
												&& serverItem.getCallHistoryTimestamp() > updations.get(serverItem.getCallHistoryCallid()).getCallHistoryTimestamp()) {

											updations.get(serverItem.getCallHistoryCallid()).setCallHistoryTimestamp(serverItem.getCallHistoryTimestamp());

										}

									}

								}

							}

						}

						// Failures of the batch insert and update are swallowed. This lets the
						// "VideoCallHistory" broadcast and the recent-list refresh below still
						// run.
						if (!insertions.isEmpty()) {
							try {
								callHistoryDao.insertInTx(insertions.values());
							} catch (Exception e) {
							}
						}

						if (!updations.isEmpty()) {
							try {
								callHistoryDao.updateInTx(updations.values());
							} catch (Exception e) {
							}
						}

						UiUtils.logLn("PM: 2868 HISTORY : LOCAL UPDATED Insertion=" + insertions.size()+" Updation="+updations.size());
						// This is sent for every history packet, even when nothing changed. It
						// carries the count of usable server items and the number of inserted
						// rows.
						final Intent intent6 = new Intent("VideoCallHistory");
						intent6.putExtra("item", serverItems.size());
						intent6.putExtra("insert", insertions.size());

						AsyncNetworkThread
								.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
								.post(new Runnable() {
									@Override
									public void run() {
										mContext.sendBroadcast(intent6);
									}
								});

						// The recent list is rebuilt from call history only when at least one row
						// was inserted or updated.
						if (!insertions.isEmpty() || !updations.isEmpty()) {
							AsyncNetworkThread
									.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											updateRecentListUsingCallHistory();
										}
									});
						}

						fatchAutoRecording(false);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
			// The return skips the callAction parse and namespace dispatch further down.
			// Call-history packets are handled only by the task above.
			return;

		} else if (packet instanceof TopRoom) {
			final TopRoom topRoom = (TopRoom) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mTopRoomsList = topRoom.getItems();
							Intent intent6 = new Intent("topRooms");
							mContext.sendBroadcast(intent6);
						}
					});
			return;

		} else if (packet instanceof TopUsers) {
			final TopUsers topUsers = (TopUsers) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mTopUsersList = topUsers.getItems();
							Intent intent6 = new Intent("topUsers");
							mContext.sendBroadcast(intent6);
						}
					});
			return;

		} else if (packetId != null && packetId.contains("p_calls_following")) {
			android.util.Log.i("publicperm", packetXml);
			final RosterPacket rosterPacket = (RosterPacket) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mFollowing.clear();
							mFollowing.addAll(rosterPacket.getRosterItems());
						}
					});
			final Intent notifIntent = new Intent("publicNotificationData");
			notifIntent.putExtra("publicdataset_id", packet.getPacketID());
			notifIntent.putExtra("data", packetXml);

			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(notifIntent);
						}
					});
			return;
		} else if (packetId != null && packetId.contains("MeGranted")) {
			// The merged list is built from three parts: the people stored for this group, the
			// list already in memory, and the new roster entries. After deduplication a response
			// can add people, but it never drops those already held.
			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("MeGranted"));
			peopleList.addAll(mMeGrantedPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							// The list is replaced on the main thread before the broadcast, so
							// receivers read the new content.
							mMeGrantedPeopleList.clear();
							mMeGrantedPeopleList.addAll(uniquePeople);
							Log.TRACE(TAG,"received Me Granted People List of size:" + mMeGrantedPeopleList.size());
							Intent intent6 = new Intent("MeGranted");
							mContext.sendBroadcast(intent6);
						}
					});
			return;
		} else if (packetId != null && packetId.contains("MeNonGranted")) {

			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("MeNonGranted"));
			peopleList.addAll(mMeNonGrantedPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread
			.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
			.post(new Runnable() {
				@Override
				public void run() {
					mMeNonGrantedPeopleList.clear();
					mMeNonGrantedPeopleList.addAll(uniquePeople);
					Log.TRACE(TAG,"received Me Non Granted People List of size:"+ mMeNonGrantedPeopleList.size());
					Intent intent6 = new Intent("MeNonGranted");
					mContext.sendBroadcast(intent6);
				}
			});
			return;

		} else if (packetId != null && packetId.contains("ThemGranted")) {
			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("ThemGranted"));
			peopleList.addAll(mThemGrantedPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							mThemGrantedPeopleList.clear();
							mThemGrantedPeopleList.addAll(uniquePeople);
							Log.TRACE(TAG,"received Them Granted People List of size:"+ mThemGrantedPeopleList.size());
							Intent intent6 = new Intent("ThemGranted");
							mContext.sendBroadcast(intent6);
						}
					});
			return;
		} else if (packetId != null && packetId.contains("ThemNonGranted")) {

			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("ThemNonGranted"));
			peopleList.addAll(mThemNonGrantedPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							mThemNonGrantedPeopleList.clear();
							mThemNonGrantedPeopleList.addAll(uniquePeople);
							Log.TRACE(TAG,"received Them Non Granted People List of size:" + mThemNonGrantedPeopleList.size());
							Intent intent6 = new Intent("ThemNonGranted");
							mContext.sendBroadcast(intent6);
						}
					});
			return;
		} else if (packetId != null && packetId.contains("RequestPending")) {

			final ArrayList<PeopleInfo> uniquePeople = new ArrayList<PeopleInfo>();
			ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
			peopleList.addAll(getPeopleListGranted("RequestPending"));
			peopleList.addAll(mRequestPendingPeopleList);
			peopleList.addAll(getPeopleInfoFromRosterEntry(mOncamRoster.getRosterEntriesByPacket((RosterPacket) packet)));
			// pass unique entries only
			uniquePeople.addAll(CommonUtils.getUniquePeopleList(peopleList));
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							mRequestPendingPeopleList.clear();
							mRequestPendingPeopleList.addAll(uniquePeople);
							Log.DEBUG(TAG,"xmpp server responded with new list of pending dropin permission requests. List size: "+ mRequestPendingPeopleList.size());
							Intent intent6 = new Intent("RequestPending");
							mContext.sendBroadcast(intent6);
						}
					});
			return;
		}

		// Parsed once from the raw XML and shared by the command, muc#self and fallback branches.
		// It is parsed even for packets that never use it.
		final OncamCallAction callAction = doParseCallAction(packetXml);

		// This check stands alone, not in the else-if chain, so a favorite-rooms packet is also
		// checked against the namespaces below.
		if (packetXml.contains("jabber:iq:favoriterooms")) {
			UiUtils.logLn("\n\n Favorite Rooms List: \n\n");
			DbTaskExecutor.getInstance().submit(new Runnable() {

				@Override
				public void run() {
					try
					{
						List<FavoriteRoomItems.Item> serverItems = 
								Lists.newArrayList(((FavoriteRoomItems) packet).getItems());
						final ArrayList<PrivateRoomInfo> roomList = new ArrayList<PrivateRoomInfo>();
						UserContactDao userContactDao = 
								CacheHelper.getInstance(mContext).getUserContactDao();

						List<String> favRemoves = new ArrayList<String>();

						List<UserContact> favRoomInfos = 
								userContactDao.queryBuilder()
								.where(UserContactDao.Properties.Section.eq("2"),
										UserContactDao.Properties.ContactOwner.eq(
												String.valueOf(OncamApplication.getInstance()
													.getSession().getCurrentUser().getUserId()))).list();

						for (UserContact favRoomInfo : favRoomInfos) {

							PrivateRoomInfo info = new PrivateRoomInfo(favRoomInfo);

							// Key is moderator id plus room name. The server admin has the domain
							// suffix removed before the same key is built. Rooms already stored
							// locally in section "2" are therefore left out of the broadcast.
							favRemoves.add(
									info.moderatorId+info.name);
						}

						for (int i = 0; i < serverItems.size() ; i ++) {
							PrivateRoomInfo roomInfo = new PrivateRoomInfo();
							roomInfo.roomId = serverItems.get(i)._name;
							roomInfo.name = serverItems.get(i)._subject;
							roomInfo.url = serverItems.get(i)._avatar;
							roomInfo.moderatorId = serverItems.get(i)._admin;

							roomInfo.isJoined = false;
							if (!favRemoves.contains(
									roomInfo.moderatorId.replace(
											"@chat.service.example", "")+
											roomInfo.name)	) {

								roomList.add(roomInfo);

							}
						}
						AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									Intent intent6 = new Intent("favoriterooms");
									intent6.putExtra("rooms", roomList);

									mContext.sendBroadcast(intent6);
								}
							});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			});

		}

		// Private 1-1 Calls 2001
		// Group Calls 2002
		// Private Group Calls 2005

		if (packetXml.contains("http://jabber.org/protocol/muc#rooms")) { 
			// Private group call, Private Group Chat Updates
			if (!isInCall() && packet.getPacketID() != null) {
				DbTaskExecutor.getInstance().submit(new Runnable() {

					@Override
					public void run() {
						try {

							String roomPacketId = packet.getPacketID();
							List<PrivateRoomItems.Item> serverItems = 
									Lists.newArrayList(((PrivateRoomItems) packet).getItems());

							UserContactDao userContactDao = 
									CacheHelper.getInstance(mContext).getUserContactDao();

							final ArrayList<PrivateRoomInfo> roomList = new ArrayList<PrivateRoomInfo>();

							List<UserContact> groupItems = 
									new ArrayList<UserContact>();


							List<UserContact> removals = new ArrayList<UserContact>();

							List<String> serverGroupIds = new ArrayList<String>();

							// "Now" is used as the reference for isRecent on every group in this
							// packet.
							long thresholdTs = new Date().getTime();
							String extractedPrivateRoomIds = "";

							// Local groups of the current user are indexed by user id, which holds
							// the room id, so duplicate rows for one room are visible together.
							ImmutableListMultimap<String, UserContact> localItmesIndex = 
									Multimaps.index(
											userContactDao.queryBuilder().where(
													UserContactDao.Properties.ContactType.eq(
															"group"),
															UserContactDao.Properties.ContactOwner.eq(
																	String.valueOf(OncamApplication.getInstance()
																			.getSession().getCurrentUser().getUserId()))).list(), UserContact.UserIdFunctions.userIdFunction());

							for (int i = 0; i < serverItems.size(); i ++) {

								PrivateRoomInfo roomInfo = new PrivateRoomInfo();
								roomInfo.setPrivateRoomItems(serverItems.get(i));

								String privateRoomId = roomInfo.roomId;
								// get local row list with same contactid

								List<UserContact> sameServerGroupId = localItmesIndex.get(privateRoomId);

								Long lastContactedInv = null;
								UserContact groupInfo = null;

								if (sameServerGroupId != null && sameServerGroupId.size() > 0) {

									// the first matching row is kept, the other duplicates are removed

									UserContact contact = sameServerGroupId.get(0);

									// The first local row keeps its database id, so
									// insertOrReplace overwrites that row in place instead of
									// adding another.
									Long userContactDbId = contact.getId();
									lastContactedInv = contact.getLastContacted();

									groupInfo = roomInfo.getDao();
									groupInfo.setId(userContactDbId);

									// A group with no last-contacted time gets
									// CommonUtils.getBackDate, so it always has a value to
									// compare.
									if (lastContactedInv == null) {
										groupInfo.setLastContacted(CommonUtils.getBackDate().getTime());
									} else {
										groupInfo.setLastContacted(lastContactedInv);
									}

									for (int others = 1; others < sameServerGroupId.size(); others++) {

										removals.add(sameServerGroupId.get(others));

									}

								} else {

									groupInfo = roomInfo.getDao();
									groupInfo.setLastContacted(CommonUtils.getBackDate().getTime());

								}

								groupInfo.setContactType("group");
								groupInfo.setSection("2");

								// A time noted for a room just joined is applied once, and only if
								// it is later than the stored one. It is then removed from the
								// shared static map.
								Long newlyJoinedGroupTs = NewGroupLastContacted.get(privateRoomId);
								if (newlyJoinedGroupTs != null) {
									if (groupInfo.getLastContacted() == null 
											|| groupInfo.getLastContacted() < newlyJoinedGroupTs) {
										groupInfo.setLastContacted(newlyJoinedGroupTs);
									}
									NewGroupLastContacted.remove(privateRoomId);
								}

								// A recent group is written twice: a copy in section "0" and the
								// main row in section "2".
								if (isRecent(groupInfo.getLastContacted(), thresholdTs)) {
									// a recently contacted group is placed on both sections
									UserContact recHistoryItem = new UserContact(groupInfo);
									recHistoryItem.setSection("0");
									groupItems.add(recHistoryItem);
								}

								groupItems.add(groupInfo);

								serverGroupIds.add(privateRoomId);
								roomList.add(roomInfo);
								// Builds a comma-separated id list with no trailing comma. For
								// rooms a, b, c the result is "a,b,c".
								if (i + 1 == serverItems.size()) {
									extractedPrivateRoomIds += roomInfo.roomId;
								}else{
									extractedPrivateRoomIds += roomInfo.roomId+",";
								}
							}

							// Replacing rows runs before the duplicate rows are deleted. The kept
							// row has the first duplicate's id, so it is never among the removals.
							userContactDao.insertOrReplaceInTx(groupItems);
							userContactDao.deleteInTx(removals);


							// Pruning runs only for a full group fetch, because only then is the
							// server list complete. A partial reply would otherwise delete groups
							// it simply did not list.
							if (FatchGroupTypeXmppPacketIds.get(packet.getPacketID()) == GroupSelection.All_Group) {

								List<UserContact> dbGroups = 
										userContactDao.queryBuilder()
										.where(UserContactDao.Properties.ContactType.eq(
														"group"),
														UserContactDao.Properties.ContactOwner.eq(
																String.valueOf(OncamApplication.getInstance()
																		.getSession().getCurrentUser().getUserId()))
										).list();

								List<UserContact> removeDbGroups = new ArrayList<UserContact>();

								// after a full group fetch, local groups the server no longer
								// lists are deleted, except live ones
								for (UserContact dbGroup : dbGroups) {
									if (!serverGroupIds.contains(dbGroup.getUserId())) {
										removeDbGroups.add(dbGroup);
									}
								}

								// Groups with a call type that are live stay, even when the server
								// no longer lists them.
								List<UserContact>  delete = new ArrayList<UserContact>(removeDbGroups);

								for (UserContact recgroup : removeDbGroups) {
									if (recgroup.getCalltype() != null
											&& recgroup.isLive()) {
										delete.remove(recgroup);
									}
								}

								userContactDao.deleteInTx(delete);

							}

							ListSorter.sortPrivateRoomsByName(roomList);

							AsyncNetworkThread
									.getInstance(
											ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											mPrivateRoomList.clear();
											mPrivateRoomList.addAll(roomList);
											sendRefreshRecentListBroadcast();

										}
									});

							// if the packet is QR Code Join Private Room
							if (mPacketIdForRoomRequest != null
									&& packet.getPacketID() != null && packet.getPacketID().equals(mPacketIdForRoomRequest) 
									&& mQRJoinedRoomId != null && !mQRJoinedRoomId.isEmpty() ) {

								for (int i = 0; i < roomList.size(); i++) {
									if (roomList.get(i).roomId != null
											&& mQRJoinedRoomId.equals(roomList.get(i).roomId)) {
										final PrivateRoomInfo info = roomList
												.get(i);

										new Handler(Looper.getMainLooper())
												.post(new Runnable() {
													@Override
													public void run() {
														sendRefreshQRGroupInfoBroadcast(info.roomId,
																info.url,
																info.name,
																info.moderatorId);
													}
												});
										break;
									}

								}

								mQRJoinedRoomId = mPacketIdForRoomRequest = null;

							} else if (!extractedPrivateRoomIds.equals("") && !isInCall()) {

								// Rooms are joined and reported to the web server only when the
								// reply is not a full group fetch.
								if (FatchGroupTypeXmppPacketIds.get(roomPacketId) == null 
										|| !FatchGroupTypeXmppPacketIds.get(roomPacketId).equals(GroupSelection.All_Group)){
									sendXmppMessageForPrivateRoomJoin(roomList);
									setJoinGroupToWebServer(extractedPrivateRoomIds);
								}
							}

							// The fetch-type entry is removed after the reply is handled, so the
							// map does not grow with answered ids.
							FatchGroupTypeXmppPacketIds.remove(roomPacketId);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}

		} else if (packetXml.contains("http://jabber.org/protocol/commands")) {
			final AdHocCommandData historyObject = (AdHocCommandData) packet;

			// In group history an ItemCommon marks an error reply. History items read before it
			// are discarded, and the error is broadcast instead.
			if (historyObject.getNode().equals("grpstorage")) {

				final ArrayList<ItemForHistory> historyItems = new ArrayList<ItemForHistory>();
				boolean isError = false;
				Iterator<Object> iterator = historyObject.getItems();
				final ItemCommon common = new ItemCommon();
				while (iterator.hasNext()) {
					Object item = iterator.next();
					if (item instanceof ItemCommon) {
						common._desc = ((ItemCommon) item)._desc;
						common._error = ((ItemCommon) item)._error;
						common._status = ((ItemCommon) item)._status;
						isError = true;
						break;
					}
					historyItems.add((ItemForHistory) item);
				}
				if (isError && historyItems != null) {
					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									Log.DEBUG(TAG,"ClearHistoryPrivateRoom");
									final Intent intent6 = new Intent("clearHistoryPrivateRoom");
									intent6.putExtra("clearHistoryPrivateRoom_Status",common._status);
									intent6.putExtra("clearHistoryPrivateRoom_Error",common._error);
									intent6.putExtra("clearHistoryPrivateRoom_Desc",common._desc);
									if (historyObject.getFrom() != null) {
										intent6.putExtra("clearHistoryPrivateRoom_Id",historyObject.getFrom().split("@")[0]);
									}

									mContext.sendBroadcast(intent6);
								}
							});

					return;
				}
				Log.DEBUG(TAG, "rows: " + historyItems.size());
				if (historyItems != null && !historyItems.isEmpty()) {
					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									Log.DEBUG(TAG,"mCurrentRoomHistory data changed");
									for (int i = 0; i < historyItems.size(); i++) {
										ItemForHistory itemHistory = historyItems.get(i);
										// Dedupes against history already held, by ItemForHistory
										// equality. New pages are appended rather than replacing
										// the list.
										if (!mCurrentRoomHistory.contains(itemHistory)) {
											mCurrentRoomHistory.add(itemHistory);
										}
									}
									Intent intent6 = new Intent("FetchedRoomHistory");
									intent6.putExtra("groupchatsentId", packetId);
									mContext.sendBroadcast(intent6);
								}
							});
				}
			} else if (historyObject.getNode().equals("11storage")) {

				// A delete action with a submitted form is a notice that messages were deleted,
				// not a history page. Timestamps and message ids are sent only when present.
				if (historyObject.getAction() != null
						&& historyObject.getAction() == Action.delete
						&& historyObject.getForm().getType() != null
						&& historyObject.getForm().getType().equalsIgnoreCase("submit")) {
					Iterator<FormField> formItemIterator = historyObject.getForm().getFields();

					final ArrayList<String> timestamps = new ArrayList<String>();
					final ArrayList<String> messageId = new ArrayList<String>();
					while (formItemIterator.hasNext()) {
						FormField item = formItemIterator.next();
						if (item.getVariable() != null
								&& item.getVariable().equalsIgnoreCase("timestamp")) {
							Iterator<String> values = item.getValues();
							while (values != null && values.hasNext()) {
								timestamps.add(values.next());
							}
						}
						if (item.getVariable() != null
								&& item.getVariable().equalsIgnoreCase("messageid")) {
							Iterator<String> values = item.getValues();
							while (values != null && values.hasNext()) {
								messageId.add(values.next());
							}
						}
					}

					if (!timestamps.isEmpty() || !messageId.isEmpty()) {
						AsyncNetworkThread
								.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
								.post(new Runnable() {
									@Override
									public void run() {
										Intent intent6 = new Intent("ConversationMessageDeleted");
										if (timestamps != null && !timestamps.isEmpty()) {
											intent6.putStringArrayListExtra("ConversationMessageDeleted",timestamps);
										}
										if (messageId != null && !messageId.isEmpty()) {
											intent6.putStringArrayListExtra("ConversationMessageDeletedMessageID", messageId);
										}

										String from = historyObject.getFrom();
										intent6.putExtra("from", from);

										mContext.sendBroadcast(intent6);
									}
								});
					}
				} else {
					try {
						final ArrayList<ConversationMessage> messages = new ArrayList<ConversationMessage>();
						Iterator<Object> iterator = historyObject.getItems();
						while (iterator.hasNext()) {
							Object item = iterator.next();

							String body = ((ItemForHistory) item)._body;
							// Bodies that look like JSON with a token and a callType are
							// signalling payloads, not chat text.
							if (body.contains("{") && body.contains("}")
									&& body.contains("token")
									&& body.contains("callType")) {
								// skip JSON call payloads
								continue;
							}

							ConversationMessage message = new ConversationMessage();

							message.setFromUserId(CommonUtils
									.toInt(((ItemForHistory) item)._name));
							message.setToUserId(OncamApplication.getInstance()
									.getSession().getCurrentUserId());

							message.setMessage(((ItemForHistory) item)._body);
							// The server timestamp is divided by 1000 before it becomes a
							// millisecond Date. For example, 1700000000000000 becomes
							// 1700000000000 ms.
							message.setDate(new Date(Long
									.parseLong(((ItemForHistory) item)._timestamp) / 1000));
							message.setAck(((ItemForHistory) item)._ack);
							message.setTimestamp(((ItemForHistory) item)._timestamp);
							String stype = ((ItemForHistory) item)._stype;
							message.setMsgId(((ItemForHistory) item)._msgID);

							// Audio and call-log bodies are JSON, so the text is cleared and the
							// fields are filled from the JSON. A parse failure leaves an empty
							// message of that subtype.
							if (stype != null
									&& stype.equalsIgnoreCase("audio")) {
								message.setMessage("");
								message.setSubtype("audio");
								try {
									JSONObject jsonObject = new JSONObject(
											((ItemForHistory) item)._body);

									message.mMediaMessage.url = jsonObject
											.getString("url");
									message.mMediaMessage.duration = jsonObject
											.getString("duration");

								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (stype != null
									&& stype.equalsIgnoreCase("calllog")) {
								message.setMessage("");
								message.setSubtype("calllog");
								try {
									JSONObject jsonObject = new JSONObject(
											((ItemForHistory) item)._body);

									message.mCallLogMessage.callId = jsonObject
											.getString("callid");
									message.mCallLogMessage.caller = jsonObject
											.getString("caller");
									message.mCallLogMessage.receiver = jsonObject
											.getString("receiver");
									message.mCallLogMessage.calltype = jsonObject
											.getString("calltype");
									message.mCallLogMessage.timestamp = jsonObject
											.getString("timestamp");
									message.mCallLogMessage.status = jsonObject
											.getString("status");

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							messages.add(message);
						}

						Log.DEBUG(TAG, "rows: " + messages.size());
						if (messages != null && !messages.isEmpty()) {
							AsyncNetworkThread
									.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											Log.DEBUG(TAG,"CurrentConversationHistory data changed");
											for (int i = 0; i < messages.size(); i++) {
												ConversationMessage itemHistory = messages.get(i);

												// Last seen is taken from the first message of the
												// first non-empty page and is never updated
												// afterwards.
												if (mCurrentUserLastSeen.equals("")) {
													mCurrentUserLastSeen = "" + itemHistory.getTimestamp();
												}

												if (!mConversationMessageList.contains(itemHistory)) {
													// to avoid duplicate

													if (itemHistory.getSubtype() != null && itemHistory.getSubtype().equals("audio")) {

														final String url = itemHistory.mMediaMessage.url;

														final String name = CommonUtils.getFileNameFromUrl(url);
														final String dir = CommonUtils.getAudioFileDirPath();
														// Missing audio files are fetched in the background.
														// The message is marked downloaded when the task
														// ends, and "conversation" is broadcast so the view
														// refreshes.
														if (!CommonUtils.isDownloadedMediaFile(dir, name)) {

															itemHistory.setDownloaded(false);
															final ConversationMessage c = itemHistory;
															AsyncTask<Object, Object, Object>  downloadTask = new AsyncTask<Object, Object, Object>() {
																@Override
																protected Object doInBackground(Object... params) {
																	CommonUtils.downloadFileByUrl(url,dir);
																	return null;
																}

																@Override
																protected void onPostExecute(Object result) {
																	c.setDownloaded(true);
																	final Intent intent6 = new Intent("conversation");
																	mContext.sendBroadcast(intent6);
																}
															};
															downloadTask.execute();

														} else {
															itemHistory.setDownloaded(true);
														}
													}

													// Audio is kept only with a URL. Text is kept only
													// when it is non-empty and is not a cached-binary
													// link.
													if (itemHistory.getSubtype() != null
															&& itemHistory.getSubtype().equals("audio")
															&& itemHistory.mMediaMessage != null
															&& itemHistory.mMediaMessage.url != null
															&& !itemHistory.mMediaMessage.url.isEmpty()) {

														mConversationMessageList.add(itemHistory);
													} else if (itemHistory.getMessage() != null
															&& !itemHistory.getMessage().isEmpty()
															&& !itemHistory .getMessage()
															.contains("https://www.service.example/mservice/index?method=getCachedBin&hash=")) {
														mConversationMessageList.add(itemHistory);
													}
												}
											}
											// Pages can arrive in any order, so the whole list is
											// re-sorted by date after every merge.
											ListSorter.sortMessagesByDate(mConversationMessageList);
											final Intent intent6 = new Intent("ConversationFetchedHistory");
											mContext.sendBroadcast(intent6);
										}
									});
						}
					} catch (Exception e) {
						CommonUtils.printStackTrace(e);
					}
				}
			} else if (historyObject.getNode().equals("dropincall")) {
				// Only the last item of the drop-in call reply is used.
				Iterator<Object> iterator = historyObject.getItems();
				ItemForDropInCall item2 = null;
				while (iterator.hasNext()) {
					Object item = iterator.next();
					item2 = (ItemForDropInCall) item;
				}
				final Intent intent = new Intent("DropinRequestUpdated");
				intent.putExtra("return", item2._return);
				intent.putExtra("desc", item2._desc);

				AsyncNetworkThread
						.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
						.post(new Runnable() {
							@Override
							public void run() {
								mContext.sendBroadcast(intent);
							}
						});
			} else if (historyObject.getNode().equals("perm")) {
				Iterator<Object> iterator = historyObject.getItems();
				ItemCommon value = null;
				ItemForDropInPermission item2 = null;
				while (iterator.hasNext()) {
					Object item = iterator.next();
					// A permissions item wins over a status item. The status is reported only when
					// no permissions item came.
					if (item instanceof ItemCommon) {
						value = (ItemCommon) item;
					} else if (item instanceof ItemForDropInPermission) {
						item2 = (ItemForDropInPermission) item;
					}
				}
				Log.INFO(TAG, "Received FetchingDropInPermission");
				if (item2 != null) {
					final Intent intent = new Intent("FetchedProfilePermission");
					intent.putExtra("p_priv_call", item2._p_priv_call);
					intent.putExtra("p_pub_call", item2._p_pub_call);
					intent.putExtra("p_follow", item2._p_follow);
					intent.putExtra("p_priv_chat", item2._p_priv_chat);
					intent.putExtra("p_dropin", item2._p_dropin);
					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});
				} else if (value != null) {
					// The sender's roster is refetched only while the drop-ins screen is open.
					if (CommonUtils.isActivityOpened(mContext,OncamDropinsActivity.class.getSimpleName())) {
						String userId = historyObject.getFrom().split("@")[0];
						sendXmppToGetUserRoster(userId);
					}

					final Intent intent = new Intent("ProfilePermissionUpdated");
					intent.putExtra("status", value._status);
					intent.putExtra("desc", value._desc);

					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});
				}

				UiUtils.logLn("PM: mPeopleInfoList historyObject.getNode().equals('perm') size "
						+ mPeopleInfoList.size());
				// The people infos are refreshed after every perm reply, whichever branch ran.
				refreshPeopleInfos();
			} else if (historyObject.getNode().equals("feeds")) {
				final ArrayList<AdHocCommandData.ItemForFeedPost> feedPosts = new ArrayList<AdHocCommandData.ItemForFeedPost>();
				Iterator<Object> iterator = historyObject.getItems();
				while (iterator.hasNext()) {
					Object item = iterator.next();
					feedPosts.add((ItemForFeedPost) item);
				}
				Log.DEBUG(TAG, "rows: " + feedPosts.size());
				AsyncNetworkThread
						.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
						.post(new Runnable() {
							@Override
							public void run() {
								Log.DEBUG(TAG,"ProfilePostList data changed");
								mProfilePostList.addAll(feedPosts);
								Intent intent6 = new Intent("FetchedProfilePostList");
								mContext.sendBroadcast(intent6);
							}
						});
			} 

			/*
			 * All types of call and checking which type of call user gets
			 */

			else if (historyObject.getNode().equals("checkdropincall")) {
				try {
					// A completed status is the answer to a call this client placed. Every other
					// status carries an incoming call action.
					if (historyObject.getStatus() != null
							&& historyObject.getStatus() == Status.completed) {
						UiUtils.logLn("PG: CALL_SUCCESSFULLY_PLACED");

					} else {
						if (OncamApplication.getInstance().isInDropin()) {
							Log.DEBUG(TAG, "User is in dropin");
						}
						// The call state is set to incoming before the type is known, for every
						// non-completed packet.
						OncamApplication.getInstance().setCallStateMapFor(
								callAction.getCallId(),
								"livecall_incoming");

						if (callAction.getCallId() != null) {
							OncamApplication
									.getInstance()
									.setPnMessage(
											callAction.getCallId(),
											callAction.getPnText(),
											callAction.getYoutubeVideoId(),
											(byte) 1);
						}
						// go for which type of incoming Call
						if (callAction.getType().equalsIgnoreCase(
								"dropin")) {
							Log.DEBUG(TAG, "type is dropin");
							onIncomingDropinReceived(
									callAction,
									2008);
						} else if (callAction
								.getType()
								.equalsIgnoreCase(
										"dropin_state")) {
							Log.DEBUG(TAG, "type is dropin_state");
							JSONObject jsonObject = new JSONObject(
									callAction.getMessage());
							Log.DEBUG(TAG, "Parsing dropin_state");

							String mic = "", speaker = "";
							if (jsonObject.has("mic")) {
								Log.DEBUG(TAG, "has mic");
								mic = jsonObject.getString("mic");
								Log.DEBUG(TAG, "mic: " + mic);
							}
							if (jsonObject.has("speaker")) {
								Log.DEBUG(TAG, "has speaker");
								speaker = jsonObject
										.getString("speaker");
								Log.DEBUG(TAG, "speaker: " + speaker);
							}
							final Intent intent = new Intent(
									"dropinstate");
							intent.putExtra("dropin_mic", mic);
							intent.putExtra("dropin_speaker", speaker);
							AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
										@Override
										public void run() {
											mContext.sendBroadcast(intent);
										}
									});
							Log.DEBUG(TAG, "broadcast sent: mic:" + mic + ",speaker:" + speaker);

						} else if (callAction.getType().equalsIgnoreCase("call")) {
							Log.DEBUG(TAG, "type is call");
							// Private 1-1 Call
							AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
										@Override
										public void run() {
											try {
												// The private call starts on the main thread and is
												// skipped while the user is in a drop-in. The
												// history row is written on the DB thread regardless
												// of that.
												if (!OncamApplication.getInstance().isInDropin()) {
													performPrivateCall(2001,callAction, 
															false);
												}
											} catch (Exception e) {
												Log.ERROR(TAG,"Exception performing private one to one incoming call");
												e.printStackTrace();
											}
										}

									});

							DbTaskExecutor.getInstance().submit(
								new Runnable() {

									@Override
									public void run() {
										try {
											CallHistoryDto callHistory =
													CallHistoryDtoHelper.fromCallAction(callAction);
											updateHistoryPresence(callHistory);

										} catch(Exception e) {

										}

									}
								});

						} else if (callAction.getType().equalsIgnoreCase(
								"privategroupcallfav")) {
							// for friends call receiving
							Log.DEBUG(TAG, "type is privategroupcallfav");
							if (callAction.getCallType().equals(
									"init")) {
								Log.DEBUG(TAG, "calltype is init");
								String hostId = callAction.getFrom()
										.split("@")[0];
								String privateCallId = callAction
										.getCallId();
								if (privateCallId != null
										&& !privateCallId.equals("")) {
									checkFavoritesCallMessage(callAction,
											hostId, privateCallId, false);
								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction
								.getType()
								.equalsIgnoreCase(
										"privategroupcall")) {
							// for Private Group Call receiving from private Groups
							Log.DEBUG(TAG, "type is privategroupcall");
							if (callAction.getCallType().equals(
									"init")) {
								Log.DEBUG(TAG, "calltype is init");
								// Private group call
								if (!OncamApplication.getInstance()
										.isInDropin()) {
									performPrivateCall(2005,callAction, false);
								}
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}

						}

						else if (callAction.getType().equalsIgnoreCase(
								"publiccall")) {
							Log.DEBUG(TAG, "type is publiccall");
							// for Public Call receiving from followers
							if (callAction.getCallType().equals(
									"init")) {
								Log.DEBUG(TAG, "calltype is init");
								String hostId = callAction.getFrom()
										.split("@")[0];
								String incomingJid = callAction.getFrom();
								String privateCallId = callAction
										.getCallId();
								String youtubeVideoId = callAction
										.getYoutubeVideoId();
								if (privateCallId != null
										&& !privateCallId.equals("")) {
									checkPublicCallMessage(callAction
											.getMessage(), incomingJid,
											hostId, privateCallId, null,
											false, false, false, "", 0, "",
											youtubeVideoId);
								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals(
									"end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction
								.getType()
								.equalsIgnoreCase(
										"ppvpubliccall")) {
							Log.DEBUG(TAG, "type is ppvpubliccall");
							// for PPV Public Call
							if (callAction.getCallType().equals(
									"init")) {
								startPpvPublicCall(callAction);
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						}

						else if (callAction.getType().equalsIgnoreCase("joincall")) {
							// For a pay-per-view join, an error on the packet selects the paid
							// path and no error selects the free path. This broadcast is sent on
							// the current thread, not posted.
							if (callAction.getCallType().equals("ppvpubliccall")) {
								Log.TRACE(TAG,"JoinPpv packet:" + packet.toXML());
								Intent intent = null;
								if (packet.getError() != null) {
									intent = new Intent("joinPpvPaid");
								} else {
									intent = new Intent("joinPpvForFree");
								}
								intent.putExtra(
										"call_id",
										callAction.getCallId());
								intent.putExtra( "ppvDuration", callAction.getPPVDuration());
								intent.putExtra("ppvDescription",callAction.getPPVTopic());
								mContext.sendBroadcast(intent);
							}
						}

						else if (callAction.getType()
								.equalsIgnoreCase(
										"forwardcall")) 
						{

							Log.DEBUG(TAG, "type is forwardcall");
							String hostId = callAction.getFrom().split("@")[0];
							String message = callAction.getMessage();
							String hostUserId = callAction.getHostId();
							String privateCallId = callAction.getCallId();
							String youtubeVideoId = callAction.getYoutubeVideoId();
							String forwarderhostId = hostId;

							// A missing host id becomes "" so that the length check below rejects
							// it.
							if (hostUserId == null)
								hostUserId = "";

							Log.DEBUG(TAG, "host userId: " + hostUserId + ", forwarder userId: " + forwarderhostId);

							if (privateCallId != null && !privateCallId.equals("")) {
								if (hostUserId.length() > 0) {									
									// For a forwarded call the host's JID is built from the host
									// id. The sender of the packet is passed as the forwarder.
									checkPublicCallMessage(message,
											hostUserId + "@chat.service.example",
											forwarderhostId, privateCallId, null, false, true, false, "", 0, "", youtubeVideoId);
								} else {
									Log.ERROR(TAG, "empty hostid");
								}
							} else {
								Log.ERROR(TAG, "ERROR: empty privateCallId");
							}
						}
						else if (callAction.getType().equalsIgnoreCase("groupcall")) 
						{
							// for GroupCall
							Log.DEBUG(TAG, "type is groupcall");
							if (callAction.getCallType().equals("init")) {
								// GroupCall
								Log.DEBUG(TAG, "calltype is init");
								performPrivateCall(2002,callAction, false);
							} else if (callAction.getCallType().equals( "end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						}

						else if (callAction.getType().equalsIgnoreCase("acceptcall")) 
						{
							// for Accepted Call from receiver
							Log.DEBUG(TAG, "type is acceptcall");
							final Intent intent = new Intent("livecall_accept");
							intent.putExtra("private_call_id",callAction.getCallId());

							AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}

							});

						} else if (callAction.getType().equalsIgnoreCase("rejectcall")) {
							// for Call reject (end) from receiver
							Log.DEBUG(TAG, "type is rejectcall");
							final Intent intent = new Intent("livecall_reject");

							JSONObject jsonObject = new JSONObject(callAction.getMessage());
							String endcallMode = "";
							if (jsonObject.has("endcall_mode")) {
								endcallMode = jsonObject.getString("endcall_mode");
							}
							intent.putExtra("endcall_mode",endcallMode);

							AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});

						} else if (callAction.getType().equalsIgnoreCase("noanswer")) {
							// no answer from receiver
							Log.DEBUG(TAG, "type is noanswer");
							final Intent intent = new Intent("livecall_noanswer");

							AsyncNetworkThread
									.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {
										@Override
										public void run() {
											mContext.sendBroadcast(intent);
										}
									});

						} else if (callAction.getType().equalsIgnoreCase("endcall")) {
							// for end call
							Log.DEBUG(TAG, "type is endcall, endaction is "+ callAction.getEndAction()+ ", forward is "+ callAction.getForward());
							OncamApplication.getInstance().setCallStateMapFor(
									callAction.getCallId(),
									"livecall_reject");

							// a receiver-side end of a call that was not forwarded needs no end broadcast
							if (callAction.getEndAction() != null
									&& callAction.getEndAction().equalsIgnoreCase(
											"receiverend")
									&& (callAction.getForward() == null || !callAction
											.getForward().equalsIgnoreCase("true"))) {
								Log.DEBUG(TAG, "no need to end call");
							} else {
								Log.DEBUG(TAG, "sending end call broadcast");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction.getType().equalsIgnoreCase("callinvite")) {
							Log.DEBUG(TAG, "type is callinvite");
							// parse call invite
							parseCallInvite(callAction);
						} else if (callAction.getType().equalsIgnoreCase("dropinfollowers")) {
							// for dropin call to followers
							Log.DEBUG(TAG, "type is dropinfollowers");
							if (callAction.getCallType().equals("init")) {
								Log.DEBUG(TAG, "calltype is init");
								String privateCallId = callAction.getCallId();
								if (privateCallId != null && !privateCallId.equals("")) {
									onIncomingDropinReceived(callAction,2009);
								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction.getType().equalsIgnoreCase( "dropinfavorites")) {
							// for dropin call to friends
							Log.DEBUG(TAG, "type is dropinfavorites");
							if (callAction.getCallType().equals("init")) {
								Log.DEBUG(TAG, "calltype is init");
								String privateCallId = callAction.getCallId();
								if (privateCallId != null && !privateCallId.equals("")) {
									onIncomingDropinReceived(callAction,2010);
								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals( "end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						} else if (callAction
								.getType()
								.equalsIgnoreCase(
										"dropinprivategroup")) {
							// for dropin call to a private group
							Log.DEBUG(TAG, "type is dropinprivategroup");
							if (callAction.getCallType().equals(
									"init")) {
								Log.DEBUG(TAG, "calltype is init");
								String privateCallId = callAction.getCallId();
								if (privateCallId != null && !privateCallId.equals("")) {
									onIncomingDropinReceived(callAction,2011);

								} else {
									Log.ERROR(TAG, "ERROR: empty privateCallId");
								}
							} else if (callAction.getCallType().equals("end")) {
								// call end //
								Log.DEBUG(TAG, "calltype is end");
								sendLiveCallEndBroadcast(callAction);
							}
						}

						Log.DEBUG(TAG, "End document");
					}
				} catch (Exception e) {
					Log.ERROR(TAG, "Exception parsing checkdropincall xmpp node");
					e.printStackTrace();
				}

			}

			/*
			 * parsing for private call Request forward
			 */

			else if (historyObject.getNode().equals("forward")) {
				try {
					Log.DEBUG(TAG, "forward node");

					if (callAction.getType().equalsIgnoreCase( "callinvite")) {
						Log.DEBUG(TAG, "type is callinvite");
						// parse call invite
						parseCallInvite(callAction);
					}

					Log.DEBUG(TAG, "End document");
				} catch (Exception e) {
					Log.ERROR(TAG, "Exception parsing forward xmpp node");
					e.printStackTrace();
				}

			}

			/*
			 * parsing for drop in call mute action
			 */

			else if (historyObject.getNode().equals("dropinmute")) {

				Iterator<Object> iterator = historyObject.getItems();
				DropInMuteData item2 = null;
				while (iterator.hasNext()) {
					Object item = iterator.next();
					item2 = (DropInMuteData) item;
				}

				if (item2 != null && item2._itemForDropInMute != null
						&& item2._title.equals("drop in value")) {

					final Intent intent = new Intent("Fetched_DropInCallMute");
					intent.putExtra("return", item2._itemForDropInMute._return);
					intent.putExtra("mute_time",
							item2._itemForDropInMute._mute_time);
					AsyncNetworkThread
							.getInstance(
									ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});
				} else if (item2 != null
						&& item2._itemForDropInMute != null
						&& (item2._title.equals("drop in muted") || item2._title
								.equals("drop in unmuted"))) {

					final Intent intent = new Intent("Updating_DropInCallMute");
					intent.putExtra("mute_time",
							item2._itemForDropInMute._mute_time);
					AsyncNetworkThread
							.getInstance(
									ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent);
								}
							});
				}

			} else {
				parseOncamIq(callAction);
			}

		} else if (packetXml.contains("http://jabber.org/protocol/muc#owner")) { 
			// Private group chat created
			boolean hasForm = false;
			// An owner reply that carries a DataForm is not treated as a created room, so only
			// form-less replies broadcast "privateRoomAdded".
			if(packet instanceof MUCOwner){
				for(PacketExtension element: ((MUCOwner) packet).getExtensions()){
					if(element instanceof DataForm){
						hasForm = true;
						break;
					}
				}
			}
			if(!hasForm){

				final Intent intent = new Intent("privateRoomAdded");
				intent.putExtra("GroupAddPendingId", packet.getPacketID());

				if (packet.getFrom() != null) {
					intent.putExtra("Room_Id",packet.getFrom().split("@")[0]);
				}
				AsyncNetworkThread
						.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
						.post(new Runnable() {
							@Override
							public void run() {
								mContext.sendBroadcast(intent);
							}
						});
			}


		} else if (packetXml.contains("http://jabber.org/protocol/muc#roomtype")) {
			// Private group chat set to private
			final Intent intent = new Intent("privateRoomSetPrivate");
			intent.putExtra("PrivateSetPendingId", packet.getPacketID());

			if (packet.getFrom() != null) {
				intent.putExtra("Room_Id", packet.getFrom().split("@")[0]);
			}
			AsyncNetworkThread.getInstance(
					ThreadNameSuffix.MAIN_THREAD_NAME).post(
					new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(intent);
						}
					});

		} else if (packetXml.contains("http://jabber.org/protocol/muc#members")) {
			// Private group chat member list
			final ArrayList<RoomMemberInfo> memberRoomList = new ArrayList<RoomMemberInfo>();
			List<RoomMembers.Item> serverItems = Lists.newArrayList(((RoomMembers) packet).getItems());
			for (int i = 0; i < serverItems.size(); i++) {
				android.util.Log.i("iq room", serverItems.get(i)._firstname);
				RoomMemberInfo roomInfo = new RoomMemberInfo();
				String tempJid = serverItems.get(i)._jid;
				// A jid without "@" leaves roomInfo.jid unset.
				if (tempJid.contains("@")) {
					roomInfo.jid = tempJid.split("@")[0];
				}
				roomInfo.affiliation = serverItems.get(i)._affiliation;
				roomInfo.firstname = serverItems.get(i)._firstname;
				roomInfo.lastname = serverItems.get(i)._lastname;
				roomInfo.username = serverItems.get(i)._username;
				roomInfo.url1 = serverItems.get(i)._url1;
				roomInfo.url2 = serverItems.get(i)._url2;

				memberRoomList.add(roomInfo);
			}

			Log.DEBUG(TAG, "rows: " + memberRoomList.size());
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							Log.DEBUG(TAG,"mCurrentMemberList data changed");
							mCurrentMemberList.clear();
							mCurrentMemberList.addAll(memberRoomList);
							final Intent intent6 = new Intent("FetchedRoomMemberList");
							intent6.putExtra("fetchRoomMemberPacketid",""+packet.getPacketID());
							mContext.sendBroadcast(intent6);
						}
					});

		} else if (packetXml.contains("http://jabber.org/protocol/muc#admin")) {
			// Private group chat member role changed
			final Intent intent = new Intent("MemberRoleChanged");

			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(intent);
						}
					});

		} 

		else if (packetXml.contains("http://jabber.org/protocol/muc#self")) 
		{
			// Private Group chat Delete
			DbTaskExecutor.getInstance().submit(new Runnable() {

				@Override
				public void run() {
					try {
						// Only a "result" reply removes the group locally. The broadcast is sent
						// for every reply, with the type defaulting to "result" when it is
						// missing.
						if (callAction.getMsgType().equals("result")) {
							removeGroupFromLocal(callAction.getFrom().split("@")[0]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					final Intent intent6 = new Intent("RemovingMemberByGuest");
					intent6.putExtra("type", callAction.getMsgType() == null ? "result"
							: callAction.getMsgType());

					AsyncNetworkThread
							.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
							.post(new Runnable() {
								@Override
								public void run() {
									mContext.sendBroadcast(intent6);
								}
							});

				}

			});

		} else if (packetXml.contains("http://jabber.org/protocol/muc#mute")) {
			// Private Group Chat Mute response
			MuteRoomResponse muteRoomResponse = (MuteRoomResponse) packet;
			final Intent intent6 = new Intent(
					"MuteRoomChanged");
			intent6.putExtra("mute_type",
					muteRoomResponse.typeStr);
			intent6.putExtra("mute_value",
					muteRoomResponse.valueStr);
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(intent6);
						}
					});
		} else if (packetXml
				.contains("http://jabber.org/protocol/muc#create")) {
			// Private Group Chat Create
			handleMUCCreation(packet);
		}

		else if (packetXml
				.contains("http://jabber.org/protocol/lastactive")) {
			UserActiveResponse activeResponse = (UserActiveResponse) packet;
			if (activeResponse.getIsSetResponse()) {

			}

		} else if (packetXml.contains("jabber:iq:roster:sum")) {
			// the roster info will follow
			UiUtils.logLn("roster count" + packetXml);
			parseRosterSumPacket(packetXml);

		} else if (packetXml.contains("jabber:iq:publicperm:roster")) {
			android.util.Log.i("publicperm", packetXml);
			final PublicNotificationPacket notificationPacket = (PublicNotificationPacket) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mPublicNotificationItem.clear();
							mPublicNotificationItem.addAll(notificationPacket.getRosterItems());
						}
					});
			final Intent notifIntent = new Intent("publicNotificationData");
			notifIntent.putExtra("publicdataset_id", packet.getPacketID());

			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							mContext.sendBroadcast(notifIntent);
						}
					});
		} else if (packetXml.contains("public_call_mute")) {
			// handling public call mute response
			final PublicCallMuteResponse muteResponse = (PublicCallMuteResponse) packet;
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {

							Intent intent6 = null;
							if (muteResponse.successStr != null) {
								intent6 = new Intent(
										"Updating_PublicCallMute");
								intent6.putExtra("success", "success");
							} else if (muteResponse.failedStr != null
									&& muteResponse.descStr != null) {
								intent6 = new Intent(
										"Updating_PublicCallMute");
								intent6.putExtra("failed", "failed");
								intent6.putExtra("desc", muteResponse.descStr);
							} else if (muteResponse.muteStr != null
									&& muteResponse.tsStr != null) {
								intent6 = new Intent(
										"Fetched_PublicCallMute");
								intent6.putExtra("mute", "mute");
								intent6.putExtra("ts", muteResponse.tsStr);
							}

							if (intent6 != null) {
								mContext.sendBroadcast(intent6);
							}
						}
					});
		} else if (packetXml.contains("perm_notf")) {
			if (packet instanceof PermNotfPacket) {
				String userid = CommonUtils.getCurrentUserId();
				PermNotfPacket packet1 = (PermNotfPacket) packet;
				// The first notification item decides which permission type is handled.
				Notf pkt = packet1.getPermNotfItems().get(0);
				if (pkt.type.equals("p_follow")) {
					updateUserPremission((PermNotfPacket) packet);
				} else if (packet1.isGrantedDropinToThisUser(userid)) {
					increaseNotificationSquareValue(
							"NEW_GRANTED_DROPINS",
							"GotNewGrantedDropin");
					String user = packet1.getFrom().split("@")[0];
					updateDropinPermission(user, packet1);
				} else if (packet1.isReceivedRequestDropin(userid)) {
					increaseNotificationSquareValue(
							"NEW_REQUESTED_DROPINS",
							"GotNewRequestedDropin");
					String user = packet1.getFrom().split("@")[0];
					for (PeopleInfo people : mPeopleInfoList) {
						if (people.userid.split("@")[0].equals(user)) {
							ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
							peopleList.addAll(getPeopleListGranted("RequestPending"));
							peopleList.addAll(mRequestPendingPeopleList);
							// "fromme" adds the person to the pending list. "fromroster" only
							// updates that person's roster flag.
							if(pkt.type.equals("fromme"))
								peopleList.add(people);
							else if(pkt.type.equals("fromroster"))
								people.setFromRoster(pkt.toggle);
							mRequestPendingPeopleList.clear();
							mRequestPendingPeopleList.addAll(CommonUtils.getUniquePeopleList(peopleList));

							final Intent intent = new Intent(
									"RequestPending");
							mContext.sendBroadcast(intent);
							break;
						}
					}
				} else {

					if ((packet1.getPermNotfItems()) != null
							&& !packet1.getPermNotfItems().isEmpty()) {
						String to = packet1.getTo().split("@")[0];
						String from = packet1.getFrom().split("@")[0];
						if (to != null && from != null) {
							// Notifications whose recipient id ends with the sender id are
							// skipped.
							if (!to.endsWith(from)) {
								if (pkt.type.equals("p_priv_call")) {
									for (PeopleInfo people : mPeopleInfoList) {
										if (people.userid != null &&  people.userid.split("@")[0].equals(from)) {
											// privCall values come in pairs, 0/2 and 1/3. A toggle
											// of "0" picks the first of the pair and any other
											// toggle picks the second. For example, "1" with
											// toggle "1" becomes "3". Other values are left as
											// they are.
											if (people.privCall.equals("0")
													|| people.privCall.equals("2")) {
												people.privCall = pkt.toggle
															.equals("0") ? "0"
															: "2";
											} else if (people.privCall.equals("1")
													|| people.privCall.equals("3"))
												people.privCall = pkt.toggle
														.equals("0") ? "1"
														: "3";

											break;
										}
									}

								}else if (pkt.type.equals("p_dropin")) 
								{
									updateDropinPermission(from,packet1);
								}
							}
						}
					}

				}
			}

			// The profile permission broadcast goes out for every perm_notf packet, including ones
			// that are not PermNotfPacket.
			AsyncNetworkThread.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							sendProfilePermissionBroadcast();
						}
					});


		} else if (packetXml.contains("secret_roster")) {
			List<SecretRoster.Item> list = Lists.newArrayList(((SecretRoster) packet).getRosterItems());
			final ArrayList<PeopleInfo> peopleInfoList = new ArrayList<PeopleInfo>();
			for (int i = 0; i < list.size(); i++) {
				SecretRoster.Item item = list.get(i);
				PeopleInfo info = new PeopleInfo();
				info.userid = item.user;
				info.username = item.name;
				info.setUrl1(item.url1);
				info.setUrl2(item.url2);
				info.setFirstName(item.firstName);
				info.setLastName(item.lastName);
				// Subscription is set to "both" only when both dropin and privCall are "1".
				// Otherwise it is left unset.
				if (item.dropin.equals("1") && item.privCall.equals("1")) {
					info.setSubscription("both");
				}
				peopleInfoList.add(info);
			}

			ListSorter.sortByName(peopleInfoList);
			Log.DEBUG(TAG, "rows: " + list.size());
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							Log.DEBUG(TAG,"mSecretList data changed");
							mSecretList.clear();
							mSecretList.addAll(peopleInfoList);
						}
					});
		} else if (packetXml.contains("oncam:search")) {
			// search result packets
			final String searchPacketId = packet.getPacketID();
			OncamSearchPacket searchPacket = (OncamSearchPacket) packet;
			List<OncamSearchPacket.Item> list = Lists.newArrayList(searchPacket.getRosterItems());
			final ArrayList<OncamSearchPacket.Item> searchItems = new ArrayList<OncamSearchPacket.Item>();
			searchItems.addAll(list);
			Log.DEBUG(TAG, "oncam:search list packet received with id " + searchPacketId
					+ " and rows: " + searchItems.size());
			AsyncNetworkThread
					.getInstance(ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							Log.DEBUG(TAG,"mDropinsSearchAll data changed");
							mDropinsSeachAll.clear();
							mDropinsSeachAll.addAll(searchItems);
							Intent intent6 = new Intent("dropinsSearchAllUsersData");
							intent6.putExtra("dropinssearchdataset_id", searchPacketId);
							mContext.sendBroadcast(intent6);
						}
					});
		} else if (packetXml.contains("ejabberd:iq:ppvcallhost")) {
			try {

				PPVPermission item2 = (PPVPermission) packet;

				SharedPreferences preferences = mContext
						.getSharedPreferences("ppv_permission",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("is_ppv_call_allowed",
						Boolean.parseBoolean(item2.getValue()));
				// commit writes synchronously on the packet thread. The mute flag below uses
				// apply, which writes in the background.
				editor.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (packetXml.contains("dropin_call_mute")) {

			DropinBlockFavouritePermission blockFavItem = (DropinBlockFavouritePermission) packet;

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("BLOCK_DROPIN_NONFAVS",
					blockFavItem.getFavourite());
			editor.apply();

		} else {
			// Packets that match no namespace above are handed to the generic IQ parser.
			parseOncamIq(callAction);
		}
	}

}
