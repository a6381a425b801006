package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PermNotfPacket;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ping.PingListener;

public class OncamXmppConnection {
	private static final String TAG = OncamXmppConnection.class.getSimpleName();
    private static Context mContext;
    private Roster mOncamRoster;
    private String mCurrentUserLastSeen = "";
    
    private static int sFollowersCount;
    private static int sFriendsCount;
    private static ArrayList<String> sFollowersRequestIds = new ArrayList<String>();
    private static ArrayList<String> sFriendsRequestIds = new ArrayList<String>();
    

    private List<PeopleInfo> mPeopleInfoList = Collections.synchronizedList(new ObservableList<PeopleInfo>());
    
    private List<PeopleInfo> mMeGrantedPeopleList = Collections.synchronizedList(new ObservableList<PeopleInfo>());
    private List<PeopleInfo> mMeNonGrantedPeopleList = Collections.synchronizedList(new ObservableList<PeopleInfo>());
    private List<PeopleInfo> mThemGrantedPeopleList = Collections.synchronizedList(new ObservableList<PeopleInfo>());
    private List<PeopleInfo> mThemNonGrantedPeopleList = Collections.synchronizedList(new ObservableList<PeopleInfo>());
   
    private List<PeopleInfo> mRequestPendingPeopleList = Collections.synchronizedList(new ObservableList<PeopleInfo>());
    
    /**
     * Broadcasts a successful socket ping on the main thread.
     */
    private class PingResponseListener implements PingListener {
        @Override
        public void pingFailed(long l) {}

        @Override
        public void pingSuccess(long l) {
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

    /**
     * Fires a ping unless the command queue is busy.
     */
    private class PingTimerTask extends TimerTask {
        @Override
        public void run() {
            UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
            // Skipping the ping while the queue is busy means a timer tick can pass with no ping
            // at all.
            if (!CommandQueueManager.getInstance(mContext).isBusy()) {
                UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
                ping();
            }
        }
    }
    
    /**
     * Matches on the part before '@', so the domain and resource are ignored; user must be
     * non-null.
     */
    public boolean searchPeopleList(String user){
    	if(!getPeopleInfos().isEmpty()) {
    		String searchUser = user.split("@")[0];
    		for (Iterator iterator = getPeopleInfos().iterator(); iterator
				.hasNext();) {
    			PeopleInfo peopleInfo = (PeopleInfo) iterator.next();
    			if(peopleInfo.userid.split("@")[0].equals(searchUser)) {
    				return true;
    			}
			}
    	}
    	
    	return false;
    	
    }
    
    public int isFriendOnline(String user){
    	if(!getPeopleInfos().isEmpty()) {
    		String searchUser = user.split("@")[0];
    		for (Iterator iterator = getPeopleInfos().iterator(); iterator
				.hasNext();) {
    			PeopleInfo peopleInfo = (PeopleInfo) iterator.next();
    			if(peopleInfo.userid.split("@")[0].equals(searchUser)) {
    				return peopleInfo.onlineOfflinestatus;
    			}
			}
    	}
    	
    	// A user missing from the list reads as 0, the same as offline.
    	return 0;
    }
    
    /**
     * A given presence overrides jid1 with its sender's local part; with a null presence, jid1 is
     * used as passed. The in-memory status changes at once; the database and the UI broadcast
     * follow asynchronously.
     */
    private void updateUserPresence(Presence presence, String jid1, boolean toStore){
    	
    	if (presence != null) {
    		jid1 = presence.getFrom().split("@")[0];
    	}
    	
    	if (jid1 != null && !jid1.isEmpty()){
	    	for(int i = 0; i < mPeopleInfoList.size(); i++) {
	    		if (mPeopleInfoList.get(i).userid.split("@")[0].equals(jid1)) {
	    			mPeopleInfoList.get(i).onlineOfflinestatus = toStore ? 1 : 0;
	    			break;
	    		}
	    	}
    	}
    	final String userId = jid1;
    	final boolean online = toStore;
    	//Need to update DB
		DbTaskExecutor.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				try {
					CacheHelper cacheHelper = CacheHelper
							.getInstance(mContext);
					UserContactDao contactDao = cacheHelper.getUserContactDao();

					List<UserContact> userContacts = contactDao
							.queryBuilder()
							.where(UserContactDao.Properties.UserId
									.eq(userId),
									UserContactDao.Properties.ContactOwner
											.eq(String.valueOf(OncamApplication
													.getInstance()
													.getSession()
													.getUser()
													.getUserId())))
							.list();
					if ((userContacts != null)
							&& !userContacts.isEmpty()) {
						UserContact userContact = null;
						for (int index = 0; index < userContacts.size(); index++) {
							userContact = userContacts.get(index);
							userContact.setIsOnline(online ? "1" : "0");
						}

						contactDao.updateInTx(userContacts);
						
						// Need to notify UI
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("RefreshOnlineStatus");
						// Integer.parseInt throws for a non-numeric id. The catch below then
						// swallows it after the database update is already written, so no
						// broadcast is sent.
						broadcastIntent.putExtra(
								"userid",
								Integer.parseInt(userId));
						broadcastIntent
								.putExtra("onlineofflinestatus", online ? 1 : 0);
						AsyncNetworkThread
								.getInstance(
										AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
								.post(new Runnable() {
									@Override
									public void run() {
										mContext.sendBroadcast(broadcastIntent);
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * Only the first notification item is read, so an empty item list throws. Stops at the first
     * person whose local part matches, and resets a pending "2" in fromRoster or fromMe to "0" on
     * both the person and the roster entry.
     */
    private void updateDropinPermission(String jidfrom, PermNotfPacket pkt) {
    	PermNotfPacket.Notf notfpkt = (PermNotfPacket.Notf) pkt.getPermNotfItems().get(0);
    	RosterEntry entry = null;
    	for(PeopleInfo peopInfo : mPeopleInfoList) {
    		if(peopInfo.userid != null) {
    			if(peopInfo.userid.split("@")[0].equals(jidfrom)){
    				
    				entry = mOncamRoster.getEntry(peopInfo.userid);
    				
    				if(peopInfo.getFromRoster().equals("2")) {
    					peopInfo.setFromRoster("0");
    					if(entry != null) {
    						entry.setFromRoster("0");
    					}
    				}
    				
    				if(peopInfo.getFromMe().equals("2")) {
    					peopInfo.setFromMe("0");
    					if(entry != null) {
    						entry.setFromMe("0");
    					}
    				}
    				
    				// The 1 part of dropin is kept; the toggle decides whether 2 is added
    				if(peopInfo.dropin.equals("0") || peopInfo.dropin.equals("2")) {
						// Example: dropin "1" with toggle "1" becomes "3"; dropin "3" with toggle
						// "0" becomes "1".
						peopInfo.dropin = notfpkt.toggle.equals("0") ? "0" : "2";
					} else if(peopInfo.dropin.equals("1") || peopInfo.dropin.equals("3")) {
						peopInfo.dropin = notfpkt.toggle.equals("0") ? "1" : "3";
					}
    				if(entry != null) {
    					entry.setDropin(peopInfo.dropin);
    				}
    				// Removing the person from the four cached lists lets the next
    				// getPeopleListGranted call place them again from the updated dropin value.
    				removeUserFromList(mThemGrantedPeopleList, peopInfo);
    				removeUserFromList(mThemNonGrantedPeopleList, peopInfo);
    				removeUserFromList(mMeGrantedPeopleList, peopInfo);
    				removeUserFromList(mMeNonGrantedPeopleList, peopInfo);
    				
    				
    				break;
    			}
    		}
    	}
    }
    
    private void removeUserFromList(List<PeopleInfo> list, PeopleInfo remove) {
		if((list != null) && (remove != null)) {
			for(int index = 0; index < list.size(); index++) {
				if(remove.userid.equalsIgnoreCase(list.get(index).userid)) {
					list.remove(index);
					break;
				}
			}
		}
    }
    
    private void updateUserPremission(PermNotfPacket pkt) {
    	
    	if(pkt != null) {
    		String jidfrom = pkt.getFrom();
    		String jidfrom1 = jidfrom.split("@")[0];
    		PermNotfPacket.Notf notfpkt = (PermNotfPacket.Notf) pkt.getPermNotfItems().get(0);
    		boolean toFollow = pkt.isFollowedThisUser(CommonUtils.getCurrentUserId());
    		
    		if (toFollow) {
    			// The new-followers counter is raised from the original packet's check, before the
    			// sender rewrite below.
    			increaseNotificationSquareValue("NEW_FOLLOWERS", "GotNewFollower");
    		}
    		
    		// A notification sent by the current user concerns the user named in it
    		if (jidfrom1.equals(String.valueOf(OncamApplication
					.getInstance().getSession().getUser().getUserId()))) {
    			// From here on the method works on the named user. toFollow then depends only on a
    			// p_follow notification whose toggle is 1 or 3.
    			jidfrom = notfpkt.user + "@chat.example";
    			if (notfpkt.type != null && notfpkt.type.equals("p_follow")
    					&& notfpkt.toggle != null
    					&& (notfpkt.toggle.equals("1")
							|| notfpkt.toggle.equals("3"))) {
					toFollow = true;
				} else {
					toFollow = false;
				}
    		}
    		
    		
    		// Recomputed because jidfrom may have been rewritten above.
    		jidfrom1 = jidfrom.split("@")[0];
    		
    		if(toFollow) {
    			sFollowersCount++;
    			sendXmppToGetUserRoster(jidfrom1);
    			for(PeopleInfo peopInfo : mPeopleInfoList) {
    				if(peopInfo.userid.split("@")[0].equals(jidfrom1)) {
    					peopInfo.follow = notfpkt.toggle;
    					break;
    				}
    			}
    			
    			updateUserPresence(null, jidfrom1, true);
    		} else {
    			sFollowersCount--;
    			
    			removeUserFromRoster(jidfrom);
    			
    			AsyncNetworkThread
				.getInstance(
						AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
				.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent("GotNewFollower");
						mContext.sendBroadcast(intent);
					}
				});
    		}
    		
    		UiUtils.logLn("PM: mPeopleInfoList updateUserPremission size " + mPeopleInfoList.size());
    		
    		refreshRecentList();
    	}
    }
    
    /**
     * Remove user from roster list
     * @param jid
     */
	public void removeUserFromRoster(String jid) {
		String userId = jid.split("@")[0];
		try {
    		RosterEntry rosterEntry = mOncamRoster.getEntry(jid);
    		if(rosterEntry != null) {
    			List<RosterEntry> listRosterEntries = mOncamRoster.getUnfiledEntryList();
    			if (!((listRosterEntries == null) || listRosterEntries.isEmpty())) {
    				if (listRosterEntries.contains(rosterEntry)) {
    					listRosterEntries.remove(rosterEntry);
    				}
    			}
    		}
    		Map<String, RosterEntry> ye = mOncamRoster.getEntriesMap();
    		
    		if(ye != null) {
    			ye.remove(jid);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	/**
    	 * finally remove from global list
    	 */
    	
		int indexToRemove = -1;
    	for(int index = 0; index < mPeopleInfoList.size(); index++) {
    		if(mPeopleInfoList.get(index).userid.split("@")[0].equals(userId)) {
    			indexToRemove = index;
    			break;
    		}
    	}
    	
    	if (indexToRemove != -1) {
			mPeopleInfoList.remove(indexToRemove);
		}
    	
		DbTaskExecutor.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				try {
					CacheHelper cacheHelper = CacheHelper
							.getInstance(mContext);
					UserContactDao contactDao = cacheHelper.getUserContactDao();

					List<UserContact> userContacts = contactDao
							.queryBuilder()
							.where(UserContactDao.Properties.UserId
									.eq(userId),
									UserContactDao.Properties.ContactOwner
											.eq(String.valueOf(OncamApplication
													.getInstance()
													.getSession()
													.getUser()
													.getUserId())))
							.list();
					if ((userContacts != null)
							&& !userContacts.isEmpty()) {
						contactDao.deleteInTx(userContacts);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    	
    }
    
    /**
     * Builds the list for a status (MeGranted, MeNonGranted, ThemGranted, ThemNonGranted or
     * RequestPending, ignoring case) from mPeopleInfoList plus the entries cached for that status.
     * The result is de-duplicated, sorted by name and stored as the new cache. Any other status
     * returns an empty list. People with a null name are skipped.
     */
    public ArrayList<PeopleInfo> getPeopleListGranted(String status) {
    	
    	ArrayList<PeopleInfo> peopleFilterList = new ArrayList<PeopleInfo>();
    	
    	for (PeopleInfo info : mPeopleInfoList) {
    		if(info == null || info.firstName == null || info.lastName == null) {
    			continue;
    		}
    		
    		if(status.equalsIgnoreCase("MeGranted")) {

				// MeGranted needs follow and dropin each to be "1" or "3".
				if (info.follow.equals("1") || info.follow.equals("3")) {
					if (info.dropin.equals("1") || info.dropin.equals("3")) {
						peopleFilterList.add(info);
					}
				}
    		} else if(status.equalsIgnoreCase("MeNonGranted")) {
    			if(info.follow.equals("1") || info.follow.equals("3")) {
    				if(info.dropin.equals("0") || info.dropin.equals("2")) {
    					peopleFilterList.add(info);
    				}
    			}
    		} else if(status.equalsIgnoreCase("ThemGranted")) {
				// ThemGranted ignores follow; any dropin of "2" or "3" qualifies.
				if (info.dropin.equals("2") || info.dropin.equals("3")) {
					peopleFilterList.add(info);
				}
			} else if (status.equalsIgnoreCase("ThemNonGranted")) {
				// Needs follow to be exactly "3" and isFollow to be false.
				if (info.follow.equals("3") && !(info.isFollow)) {
					if (info.dropin.equals("0") || info.dropin.equals("1")) {
						peopleFilterList.add(info);
					}
				}
			} else if(status.equalsIgnoreCase("RequestPending")) {
				if (info.follow.equals("1") || info.follow.equals("3")) {
					if (info.getFromRoster().equals("2")) {
						peopleFilterList.add(info);
					}
				}
			}
    	}
    	
    	// Merge in the entries kept from earlier calls
    	if (status.equalsIgnoreCase("MeGranted")) {
			peopleFilterList.addAll(mMeGrantedPeopleList);
			mMeGrantedPeopleList.clear();
		} else if (status.equalsIgnoreCase("MeNonGranted")) {
			peopleFilterList.addAll(mMeNonGrantedPeopleList);
			mMeNonGrantedPeopleList.clear();
		} else if (status.equalsIgnoreCase("ThemGranted")) {
			peopleFilterList.addAll(mThemGrantedPeopleList);
			mThemGrantedPeopleList.clear();
		} else if (status.equalsIgnoreCase("ThemNonGranted")) {
			peopleFilterList.addAll(mThemNonGrantedPeopleList);
		} else if (status.equalsIgnoreCase("RequestPending")) {
			peopleFilterList.addAll(mRequestPendingPeopleList);
		}
		
		// The cast requires getUniquePeopleList to return an ArrayList.
		peopleFilterList = (ArrayList<PeopleInfo>) CommonUtils.getUniquePeopleList(peopleFilterList);
        	
    	ListSorter.sortByName((List<PeopleInfo>) peopleFilterList);
    	
    	// The result replaces the cache, so entries added through the updatePeopleList methods
    	// carry into the next call.
    	if (status.equalsIgnoreCase("MeGranted")) {
			mMeGrantedPeopleList.clear();
			mMeGrantedPeopleList.addAll(peopleFilterList);
		} else if (status.equalsIgnoreCase("MeNonGranted")) {
			mMeNonGrantedPeopleList.clear();
			mMeNonGrantedPeopleList.addAll(peopleFilterList);
		} else if (status.equalsIgnoreCase("ThemGranted")) {
			mThemGrantedPeopleList.clear();
			mThemGrantedPeopleList.addAll(peopleFilterList);
		} else if (status.equalsIgnoreCase("ThemNonGranted")) {
			mThemNonGrantedPeopleList.clear();
			mThemNonGrantedPeopleList.addAll(peopleFilterList);
		} else if (status.equalsIgnoreCase("RequestPending")) {
			mRequestPendingPeopleList.clear();
			mRequestPendingPeopleList.addAll(peopleFilterList);
		}
    	
    	return peopleFilterList;

    }
    
    /**
     * remove(info) relies on PeopleInfo.equals, unlike the sibling methods, which match userid
     * ignoring case. A re-added person goes to the end until the next sort.
     */
    public void updatePeopleListMeGranted(PeopleInfo info, boolean remove) {
    	if(info != null) {
			mMeGrantedPeopleList.remove(info);
			if (!remove) {
				mMeGrantedPeopleList.add(info);
			}

			updatePeopleListRoster(info);    		
    	}
    }
    
    public void updatePeopleListMeNonGranted(PeopleInfo info, boolean remove) {
    	if(info != null) {
    		for(int index=0; index < mMeNonGrantedPeopleList.size(); index++) {
    			if(info.userid.equalsIgnoreCase(mMeNonGrantedPeopleList.get(index).userid)) {
    				mMeNonGrantedPeopleList.remove(index);
    				break;
    			}
    		}
			
			if(!remove) {
				mMeNonGrantedPeopleList.add(info);
			}
			
			updatePeopleListRoster(info);     			
    	}
    }
    
    /**
     * Unlike the other update methods, nothing is re-added here. The broadcast is sent on the
     * calling thread.
     */
    public void updatePeopleListPending(PeopleInfo info, boolean remove) {
    	if(info != null) {
    		for(int index=0; index < mRequestPendingPeopleList.size(); index++) {
    			if(info.userid.equalsIgnoreCase(mRequestPendingPeopleList.get(index).userid)) {
    				mRequestPendingPeopleList.remove(index);
    				break;
    			}
    		}
			
			updatePeopleListRoster(info);
			
			final Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction("RequestPending");
    		
    		mContext.sendBroadcast(broadcastIntent);
    	}
    }
    
    /**
     * Update people list roster
     * @param info
     */
    private void updatePeopleListRoster(PeopleInfo info) {
    	if(info != null) {
    		for(int index = 0; index < mPeopleInfoList.size(); index++) {
    			if(info.userid.equalsIgnoreCase(mPeopleInfoList.get(index).userid)) {
    				mPeopleInfoList.get(index).dropin = info.dropin;
    				if(mPeopleInfoList.get(index).getFromRoster().equals("2")) {
						mPeopleInfoList.get(index).setFromRoster("0");
	    				/**
	    				 * get roster entry
	    				 */
						RosterEntry en = mOncamRoster.getEntry(mPeopleInfoList.get(index).userid);
						if(en != null){
							en.setDropin(info.dropin);
							en.setFromRoster("0");
						}
					}
					break;
    			}
    		}
    		
    	}
    }
    
    /**
     * A fromMe of "2" is reset to "0" by updateDropinPermission when a permission notification
     * arrives.
     */
    public void updatePeopleListRequestDropin(PeopleInfo info) {
    	if(info != null) {
    		for(int index = 0; index < mPeopleInfoList.size(); index++) {
    			if(info.userid.equalsIgnoreCase(mPeopleInfoList.get(index).userid)) {
    				mPeopleInfoList.get(index).setFromMe("2");
    				/**
    				 * getRosterentry
    				 */
    				RosterEntry en = mOncamRoster.getEntry(mPeopleInfoList.get(index).userid);
    				if(en!=null){
    					en.setFromMe("2");
    				}
    				break;
    			}
    		}
    	}
    }

	/**
	 * @return the sFollowersCount
	 */
	public int getsFollowersCount() {
		return sFollowersCount;
	}

	/**
	 * @return the sFriendsCount
	 */
	public int getsFriendsCount() {
		return sFriendsCount;
	}
	
	/**
	 * A count reply is applied only if its id is still pending in a list; otherwise the stored
	 * count stays. Both lists are checked, so an id present in both would set both counts. The
	 * update runs on the main thread.
	 */
	private void refreshFriendsFollowersCount(final String id, final int count) {
		if (id != null) {
			AsyncNetworkThread
					.getInstance(
							AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {
						@Override
						public void run() {
							synchronized (sFollowersRequestIds) {	
								int index = sFollowersRequestIds.indexOf(id);
								if (index >= 0 ) {
									refreshCountList(sFollowersRequestIds, index);
								}
								sFollowersCount = (index >= 0 ) ? count : sFollowersCount;
							}
							synchronized (sFriendsRequestIds) {
								int index = sFriendsRequestIds.indexOf(id);
								if (index >= 0) {
									refreshCountList(sFriendsRequestIds, index);
								}
								
								sFriendsCount = (index >= 0) ? count : sFriendsCount; 
							}
						}
					});
		}
	}
	
	/**
	 * Keeps only the ids queued after the matched one, with duplicates removed; the matched id and
	 * all earlier ones are dropped, and order is lost. Example: [a, b, c, c] with fromIndex 1
	 * becomes {c}.
	 */
	private void refreshCountList(ArrayList<String> list, int fromIndex) {
		Set<String> refreshdList = new HashSet<String>();
		for (int i = fromIndex + 1; i < list.size(); ++i) {
			refreshdList.add(list.get(i));
		}
		list.clear();
		list.addAll(refreshdList);
	}
	
	/**
	 * A negative bound omits that value; two non-negative bounds are joined as "from,to". Example:
	 * follow 1 and 3 with dropin 1 and 3 gives p_follow='1,3' p_dropin='1,3'. The packet id is
	 * added to requestIds even when there is no connection and nothing was sent.
	 */
	public void getXmppFollowersCountForDropin(final ArrayList<String> requestIds, int followFrom, int followTo, int dropinFrom, int dropinTo) {
		Log.INFO(TAG, "");
		//<query xmlns='jabber:iq:roster:sum' p_follow='1,3' p_dropin='1,3'/>
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns='jabber:iq:roster:sum' ");
		
		if (followFrom >= 0 && followTo >= 0) {
			builder.append("p_follow='" + followFrom + "," + followTo + "'");
		} else if (followFrom >= 0) {
			builder.append("p_follow='" + followFrom + "'");
		}else if (followTo >= 0) {
			builder.append("p_follow='" + followTo + "'");
		}
		
		if (dropinFrom >= 0 && dropinTo >= 0) {
			builder.append(" p_dropin='" + dropinFrom + "," + dropinTo + "'");
		} else if (dropinFrom >= 0) {
			builder.append(" p_dropin='" + dropinFrom + "'");
		} else if (dropinTo >= 0) {
			builder.append(" p_dropin='" + dropinTo + "'");
		}
		
		builder.append("/>");
		
		final StringBuilder query = builder;
		
		IQ iq = new IQ() {
			
			@Override
			public String getChildElementXML() {
				return query.toString();
			}
		};
		
		// This is a static call, so the setting applies through the IQ class rather than to this
		// packet alone.
		IQ.setDefaultXmlns("jabber:client");
		iq.setType(IQ.Type.GET);

		Log.INFO(TAG, "IQ xml : " + iq.toXML());
		
		AsyncNetworkThread.getInstance("_xmpp").post(
				new AsyncNetworkThread.ResultTask() {

					@Override
					public Object call() throws Exception {
						return sendIq();
					}

					@Override
					public void onResult(Object id) {
						addRequestId((String) id);
					}

					public String sendIq() throws Exception {
						if (getInstance().getConnection() != null) {
							getInstance().getConnection().sendPacket(iq);
						}
						return iq.getPacketID();
					}
					
					public void addRequestId(String id) {
						requestIds.add(id);
					}

					@Override
					public void onException(Exception e) {
						Log.ERROR("Error",
								"Exception thrown while sending xmpp packet.");
						e.printStackTrace();
					}
					
				});
	}
	
	public void getXmppFriendsCountForDropin() {
		Log.INFO(TAG, "");
		// Sends p_follow='3' p_dropin='3' and tracks the packet id in sFriendsRequestIds.
		getXmppFriendsCountForDropin(sFriendsRequestIds, 3, 3);
	}
	
	/**
	 * A negative follow or dropin leaves that attribute out of the query.
	 */
	public void getXmppFriendsCountForDropin(final ArrayList<String> requestIds, final int follow, final int dropin) {
		Log.INFO(TAG, "");
		//<query xmlns='jabber:iq:roster:sum' p_follow='1' p_dropin='3'/>
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns='jabber:iq:roster:sum' ");
		
		if (follow >= 0) {
			builder.append("p_follow='" + follow  + "'");
		} 
		
		
		if (dropin >= 0) {
			builder.append(" p_dropin='" + dropin + "'");
		} 
		
		builder.append("/>");
		
		final StringBuilder query = builder;
		
		IQ iq = new IQ() {
			
			@Override
			public String getChildElementXML() {
				return query.toString();
			}
		};
		
		IQ.setDefaultXmlns("jabber:client");
		iq.setType(IQ.Type.GET);

		Log.INFO(TAG, "IQ xml : " + iq.toXML());
		
		AsyncNetworkThread.getInstance("_xmpp").post(
				new AsyncNetworkThread.ResultTask() {

					@Override
					public Object call() throws Exception {
						return sendIq();
					}

					@Override
					public void onResult(Object id) {
						addRequestId((String) id);
					}

					public String sendIq() throws Exception {
						if (getInstance().getConnection() != null) {
							getInstance().getConnection().sendPacket(iq);
						}
						return iq.getPacketID();
					}
					
					public void addRequestId(String id) {
						requestIds.add(id);
					}

					@Override
					public void onException(Exception e) {
						Log.ERROR("Error",
								"Exception thrown while sending xmpp packet.");
						e.printStackTrace();
					}
					
				});
	}

	/**
	 * @return the mCurrentUserLastSeen
	 */
	public String getmCurrentUserLastSeen() {
		return mCurrentUserLastSeen;
	}

	/**
	 * @param mCurrentUserLastSeen the mCurrentUserLastSeen to set
	 */
	public void setmCurrentUserLastSeen(String mCurrentUserLastSeen) {
		this.mCurrentUserLastSeen = mCurrentUserLastSeen;
	}

}
