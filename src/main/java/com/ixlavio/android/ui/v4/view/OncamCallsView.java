/*
 * Shows the current user's call history as an expandable list. Each group row merges calls that
 * share a user name, call type and members, and its children are the single calls, split under day
 * headings. Rows are first built from the local call-history cache by groupCallHistory, and more
 * pages are asked of the XMPP server as the list nears its end. A VideoCallHistory broadcast ends
 * that loading state and may reload the cache. Calls with recorded media download it through
 * RecentCallMediaDownloader, show a thumbnail with a play button, and play in an
 * AutoRecordingPlayerView or open a share preview whose callback sends the media over XMPP. The
 * same view drives an animated plus menu, the drop-in badges and a stream score badge.
 */
package com.ixlavio.android.ui.v4.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.ui.YoutubeSearchActivity;
import com.ixlavio.android.Youtube.ui.YoutubeVideoList;
import com.ixlavio.android.model.CallNotificationInfo;
import com.ixlavio.android.model.CallNotificationInfo.CallsDay;
import com.ixlavio.android.model.CallNotificationInfo.SingleEntryInCallsDay;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.network.WSFileManager;
import com.ixlavio.android.network.WSPoolManager;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.android.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.android.ui.v4.OncamDropInMeRequestListActivity;
import com.ixlavio.android.ui.v4.OncamDropinsActivity;
import com.ixlavio.android.ui.v4.OncamGroupAddMembersActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.OncamStreamScoreActivity;
import com.ixlavio.android.ui.v4.QRScanActivity;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.ui.v4.components.SharePopupView;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CollageLoader;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.DbTaskExecutor;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.CallHistory;
import org.jivesoftware.smack.packet.IQ;

/**
 * Many members cast activity to OncamMainActivity, so the view is meant to live in that activity;
 * only some of those casts sit in try blocks that swallow the ClassCastException.
 */
public class OncamCallsView extends BaseView {
	private static final String TAG = OncamCallsView.class.getSimpleName();

    /**
     * Message code and delay for timeoutHandler: the what value 800 marks the "history loading
     * ended" message, and 30 * 1000 gives a 30 000 ms cap on one page request.
     */
    public interface HistoryRefreshConstants {
    	 int refreshWhat = 800;
         long refreshTimeoutMs = 30 * 1000; 
    }
    
    /**
     * History requests are posted to this named worker, so building and sending the IQ never
     * blocks the main thread.
     */
    final private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");
   
    
    /**
     * The single list the adapter reads; onUpdate and reloadCallHistoryAsync clear and refill it
     * in place, and each refill is followed by notifyDataSetChanged so the list and the adapter
     * stay in step.
     */
    private final List<CallNotificationInfo> callNotifications = new ArrayList<CallNotificationInfo>();
    
    private LinearLayout mediaContainer;
    
    private View noCallHistoryView;

	private ExpandableListView callsList;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions thumbnailOptions;
    
    private CallHistoryAdapter callsAdapter;
    private ProgressDialog loadingDialog;
    
    private RecentCallMediaDownloader downloader;

    
    private TextView streamPointsText;
    private View streamPointsLayout;
    
    private ProgressBar progressBar;
    
    /**
     * Compared with the broadcast "item" count to detect the last page; fetchCallHistory writes
     * limit 25 into the request and adds 25 to historyOffset, so those literals and this field
     * have to agree for the end check to hold.
     */
    private final int maxCallsPerPage = 25;
    
    /**
     * Offset of the next page to ask for; fetchCallHistory adds 25 to it on the XMPP worker after
     * each sent request, and it returns to 0 in refreshCallHistoryDelayed and in the empty-cache
     * path of reloadCallHistoryAsync.
     */
    private int historyOffset = 0;
    /**
     * True from fetchCallHistory until the refresh message arrives; while it is set, onLoadMore
     * asks for nothing and returns false.
     */
    boolean historyLoading = false;
    /**
     * Whether or not more calls can be loaded from server.
     */
    private boolean canLoadMore = true;
    /**
     * Set when the last history answer held less than a page: the server has no older calls, so
     * scrolling asks no further page until the list grows.
     */
    private boolean historyEnded = false;
    /**
     * Set by onResume and onPause; while it is true the VideoCallHistory broadcast is ignored
     * unless it carries isBGRefresh.
     */
    private boolean paused = false;
    	
    /**
     * Non-null only while a recorded call plays inside mediaContainer; onBackPressed and onPause
     * forward to it, and its onFinished resets it to null.
     */
    private AutoRecordingPlayerView mediaQueuePlayer;
    
    private Typeface robotoTypeface;

    // Ends the loading state when the history request timed out or its result arrived.
    public final Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both paths that end a load arrive here: the delayed 30 s timeout and the immediate
            // message from the history broadcast or the offline branch of fetchCallHistory.
            if (msg != null) {
                switch (msg.what) {
                    case HistoryRefreshConstants.refreshWhat:
                        // An immediate message leaves the 30 s copy still queued; removing it
                        // stops that copy from firing later and ending a newer load early.
                        OncamCallsView.this.timeoutHandler.removeMessages(HistoryRefreshConstants.refreshWhat);
                        progressBar.setVisibility(View.GONE);
                        historyLoading = false;
                        // Clearing canLoadMore re-arms the scroll listener, so the next scroll
                        // near the end calls onLoadMore again.
                        canLoadMore = false;
                        break;
                    default:
                        break;
                }
            }
        }
    };
    
    public boolean isPaused(){
    	return paused;
    }
    
    public void setPaused(boolean p){
    	paused = p;
    }

    public OncamCallsView(Context context) {
        super(context);
        Log.INFO(TAG, "");
        refresh();
    }
    
    /**
     * One-time setup before any data is shown: typeface, image options, layout inflation, list
     * wiring, scroll paging, the stream-points views, the drop-in badges and the plus menu. Every
     * findViewById here needs setContentView to have run first.
     */
    @Override
    protected void onPrepare() {
        super.onPrepare();
        
        Log.TRACE(TAG, "");
        robotoTypeface = Typeface.createFromAsset(activity.getAssets(),
                "roboto_regular.ttf");
        // Avatar options fall back to the avatar drawable while loading, for an empty URL and on
        // failure, and cache in memory and on disk; the media loaders also use them to put the
        // caller image into the thumbnail while a download runs.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar).
                showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // Thumbnail options for local recording thumbnails, showing a white placeholder until the
        // file image is decoded.
        thumbnailOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_bg_white_thumbnail)
                .showImageForEmptyUri(R.drawable.ic_bg_white_thumbnail).
                showImageOnFail(R.drawable.ic_bg_white_thumbnail)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    	setContentView(R.layout.calls_layout);
    	View rootView = getRootView();
        noCallHistoryView = rootView.findViewById(R.id.noCallHistoryView);
    	
        callsList = (ExpandableListView) rootView.findViewById(R.id.list);
        
        // Both default indicators are removed because each group row draws its own expand icon on
        // infoButton.
        callsList.setChildIndicator(null);
		callsList.setGroupIndicator(null);
        callsList.setDividerHeight(0);
        mediaContainer = (LinearLayout) findViewById(R.id.view_media_part);
        downloader = new RecentCallMediaDownloader(getContext());
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		
		// A threshold of 5 rows and a starting page of 1: with 20 list rows, 8 visible and the
		// first visible at index 8, 20 - 8 = 12 <= 8 + 5 = 13, so a load is asked for.
		callsList.setOnScrollListener(new EndlessScrollListener(5, 1) {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Returning false keeps canLoadMore false, so the next scroll event near the end
                // tries again once the current request has finished.
                if (historyLoading) {
                    return false;
                }
                // When the last answer was a short page, true is returned without a request;
                // canLoadMore then stays true and no further page is asked until the row count
                // grows.
                if (historyEnded) {
                    return true;
                }
                fetchCallHistory();
                return true;
            }
        });
		
		streamPointsText = (TextView) findViewById(R.id.plusMenuStreamTextView);
		streamPointsLayout = findViewById(R.id.plusMenuStreamLayout);
		
		//dropin
		setupDropinNotifications();
		
		findPlusMenuViews();
    }
    
	

	/**
	 * The flag is inverted: true hides the popup button layout and false shows it.
	 */
	private void setPopupButtonVisible(boolean b) {
		if(b){
			findViewById(R.id.popupButtonLayout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.popupButtonLayout).setVisibility(View.VISIBLE);
		}
		
	}
    
    /**
     * Builds a fresh adapter, shows up to 50 cached calls at once, then starts a full cache reload
     * and a server page request.
     */
    @Override
    protected void onUpdate() {
    	super.onUpdate();
        Log.TRACE(TAG, "");
        
        // setAdapter on a new adapter drops the expanded state of every group.
        callsAdapter = new CallHistoryAdapter();
		callsList.setAdapter(callsAdapter);
		
		// Runs on the calling thread, newest first, so the first screen is filled before the
		// unlimited reload in reloadCallHistoryAsync ends.
		List<CallHistoryDto> callItems = CacheHelper.getInstance(getContext()).getCallHistoryDao().queryBuilder()
                .where(CallHistoryDao.Properties.ContactOwner_H.
                        eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
                .orderDesc(CallHistoryDao.Properties.Timestamp_H)
                .limit(50)
                .list();
		
		final List<CallHistory.Item> historyItems = new ArrayList<CallHistory.Item>();
        for (CallHistoryDto historyDto : callItems) {
            historyItems.add(CallHistoryDto.CallHistoryDtoHelper.toHistoryItem(historyDto));
        }

        callNotifications.clear();
        callNotifications.addAll(groupCallHistory(historyItems));
        // The overridden notifyDataSetChanged also shows noCallHistoryView when the list is empty.
        callsAdapter.notifyDataSetChanged();
        
        reloadCallHistoryAsync();

		// Asks for the page at the current historyOffset; it does nothing while the progress bar
		// is still visible from an earlier request.
		fetchCallHistory();
        streamPointsLayout.setOnClickListener(new OncamCallsView.StreamScoreClickListener());
	}
   
	
	/**
	 * Reads every cached call of the current user on DbTaskExecutor, groups them there, and swaps
	 * the result into callNotifications on the main thread.
	 */
	private void reloadCallHistoryAsync() {
		DbTaskExecutor.getInstance().submit(
                new Runnable() {
                 
					@Override
					public void run() {
						// No limit here, unlike the 50 rows read in onUpdate, so older cached
						// calls appear once this finishes.
						List<CallHistoryDto> historyDtos = CacheHelper.getInstance(getContext()).getCallHistoryDao().queryBuilder()
				                .where(CallHistoryDao.Properties.ContactOwner_H.
				                        eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
				                .orderDesc(CallHistoryDao.Properties.Timestamp_H)
				                .list();
						
						// An empty cache means nothing has been stored yet, so the main thread
						// restarts paging from offset 0 and asks the server.
						if (historyDtos != null && !historyDtos.isEmpty()) {
						} else {
							AsyncNetworkThread.getInstance(
		                             AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME
		                           ).post(new Runnable() {

		                               @Override
		                               public void run() {
		                            	   try{
		                            		   	// Hiding the bar first clears the guard that
		                            		   	// fetchCallHistory checks, so this page-one request
		                            		   	// goes out even if an earlier fetch had shown the
		                            		   	// bar.
		                            		   	progressBar.setVisibility(View.GONE);
		                            		   	historyOffset = 0;
		                            	   		fetchCallHistory();
		                            	   }catch(Exception ex)
		                            	   {
		                            		   
		                            	   }
		                              
		                               }
		                           });
							
						}
						
						// Conversion and grouping stay on the database thread; groupCallHistory
						// also runs a contact query for each group row, which is why this work is
						// kept off the main thread.
						final List<CallHistory.Item> historyItems = new ArrayList<CallHistory.Item>();
				        for (CallHistoryDto historyDto : historyDtos) {
				            historyItems.add(CallHistoryDto.CallHistoryDtoHelper.toHistoryItem(historyDto));
				        }

				     
				        final List<CallNotificationInfo> newCallNotifications = groupCallHistory(historyItems);
				        
				        // The swap is posted to the main thread so the adapter never reads a
				        // half-filled list; it is skipped while callsAdapter is still null, before
				        // onUpdate has run.
				        AsyncNetworkThread.getInstance(
	                             AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME
	                           ).post(new Runnable() {

	                               @Override
	                               public void run() {
	                            	   if (callsAdapter != null) {
	                                       callNotifications.clear();
	                                       callNotifications.addAll(newCallNotifications);
	                                       callsAdapter.notifyDataSetChanged();
	                                   }
	                              
	                               }
	                           });
				        
	                    // hideLoading posts its own dismissal to the main thread, so it can be
	                    // called from this worker.
	                    hideLoading();
					}
                }
			);
		
	}
    
    /**
     * Registers the history receiver for VideoCallHistory and WipeLiveCall; it is kept apart from
     * onResume so history broadcasts can still arrive while paused, and every call has to be
     * paired with unregisterCallReceiver.
     */
    public void registerCallReceiver() {
        IntentFilter filter = new IntentFilter("VideoCallHistory");
        filter.addAction("WipeLiveCall");
        activity.registerReceiver(callHistoryReceiver, filter);
    }
    
    /**
     * Mirrors onPause: it clears paused, reloads the cache, registers the two media receivers,
     * refreshes both drop-in badges and resumes deferred playback.
     */
    public void onResume() {
    	setPaused(false);
    	Log.TRACE(TAG, "");

        reloadCallHistoryAsync();
        activity.registerReceiver(autoRecordReceiver, new IntentFilter("GotNewRequestedAutoRecord"));
        refreshDropinBadge("NEW_REQUESTED_DROPINS", dropInMeContainer, dropInMeText);
        refreshDropinBadge("NEW_GRANTED_DROPINS", dropInGrantedContainer, dropInGrantedText);

		// A deferred recording is resumed only when the pager shows page 0; callId is null here,
		// so onFinished will not remove it from the recent list.
		if (pendingConversation != null) {
			if (((OncamMainActivity) activity).mPager.getCurrentItem() == 0) {
				startRecentCallPlayback(pendingConversation, null);
			}
		}
		
		activity.registerReceiver(recordingDownloadReceiver, new IntentFilter("RecordingDownloadCompleted"));
    }
    
    /**
     * Each unregister is wrapped because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so an unpaired pause does not crash.
     */
    public void onPause() {
    	setPaused(true);
    	Log.TRACE(TAG, "");
    	try {
            activity.unregisterReceiver(autoRecordReceiver);
            
        } catch (Exception e) {
        }
    	
    	try {
    	    // The pending 30 s timeout is dropped so it cannot fire while the view is paused.
    	    timeoutHandler.removeMessages(HistoryRefreshConstants.refreshWhat);
    	} catch(Exception ex){
    	    
    	}
    	try {
            activity.unregisterReceiver(recordingDownloadReceiver);
        }
        catch( Exception e ) {
        }
    	
    	// Only pauses the player; the view stays in mediaContainer so playback can go on after
    	// resume.
    	if (mediaQueuePlayer != null) {
    		mediaQueuePlayer.pausePlayer();
		}
    }

    
    /**
     * Pairs with registerCallReceiver; an unregister without a matching register throws, and that
     * exception is ignored.
     */
    public void unregisterCallReceiver() {
    	try {
            activity.unregisterReceiver(callHistoryReceiver);
        } catch (Exception e) {
        }
    }
    
    private void refreshCallList() {
    
        reloadCallHistoryAsync();

    }
    
    /**
     * Builds a key from the call type and the member ids in ascending order, such as
     * "privategroupcall 3 7" for members 7 and 3, so the same members in any order give the same
     * key.
     */
    private String buildGroupKey(final CallHistory.Item item) {
    	StringBuilder sb = new StringBuilder(item.calltype);
    	// The member list is sorted in place, so every later use of membersList, including the id
    	// and name arrays built in groupCallHistory, follows ascending user id.
    	Collections.sort(item.membersList, new Comparator() { 
			@Override
			public int compare(Object arg0, Object arg1) {
				return compareMembers((CallHistory.Item.GroupMember) arg0, (CallHistory.Item.GroupMember) arg1);
			} 

			public int compareMembers(CallHistory.Item.GroupMember member0, CallHistory.Item.GroupMember member1) {
				Integer i0 = Integer.valueOf(member0.userId);
				Integer i1 = Integer.valueOf(member1.userId);
				return i0.compareTo(i1);
			} 
		});
    	for (CallHistory.Item.GroupMember groupMember : item.membersList) {
            sb.append(" ").append(groupMember.userId);
        }
    	return sb.toString();
    }
    
    /**
     * True when a cached group contact of the current user (section "0", type "group") has the
     * call id as its user id and is marked live; each call runs one contact query.
     */
    private boolean isGroupLive(CallHistory.Item item){
        List<UserContact> groupContacts = CacheHelper.getInstance(activity).getUserContactDao().queryBuilder()
                .where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.ContactType.eq("group"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();
        for(UserContact groupContact : groupContacts){
            if (groupContact.getUserId().equals(item.callid) && groupContact.isLive()){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Merges the raw history items into one CallNotificationInfo per name key, fills names, times,
     * live flag and per-day child entries from the key's first item, and puts live rows first.
     */
    private List<CallNotificationInfo> groupCallHistory(final List<CallHistory.Item> callItems) {
		
    	final List<CallNotificationInfo> callNotifications = new ArrayList<CallNotificationInfo>();
    	
    	// Keys for user "u1": a private group call with members 7 and 3 gives "u1 privategroupcall
    	// 3 7", a group call in group g5 gives "u1 groupcall g5", and a plain call gives "u1
    	// call".
    	Function<CallHistory.Item, String> nameKeyFunction = new Function<CallHistory.Item, String>() {

    		private String nameKey(CallHistory.Item item) {
    			if ("privategroupcall".equals(item.calltype) && item.membersList != null && !item.membersList.isEmpty()) {
    				return item.username + " " + buildGroupKey(item);
    			} else if ("groupcall".equals(item.calltype)) {
    				return item.username + " " + item.calltype + " " + item.groupname;
    			} else {
    				return item.username + " " + item.calltype;
    			}
    		}
    		@Override
			public String apply(CallHistory.Item item) {
				return nameKey(item);
			}
		};
		
		// Multimaps.index keeps keys in order of first appearance and each key's items in input
		// order, so items.get(0) is the newest call when the input is ordered newest first.
		ImmutableListMultimap<String, CallHistory.Item> itemsByName = Multimaps.index(callItems, nameKeyFunction);
		for (String nameKey: itemsByName.keySet()) {
			
			final CallNotificationInfo callNotification = new CallNotificationInfo();
			final ImmutableList<CallHistory.Item> items = itemsByName.get(nameKey);
			final CallHistory.Item item = items.get(0);
    		// A caller id of -1 from parseUserId drops the whole key with no row.
    		int callerId = CommonUtils.parseUserId(item.user);
            if (callerId != -1) {
                // Any exception while filling this row, such as a null call status or a
                // non-numeric item.user, drops just this row and keeps the rest.
                try {
                    
                    // This runs first because it sets numOfCalls and pastCallsEntries, which the
                    // adapter uses for child counts and titles.
                    buildPastCallsEntries(callNotification, items);
                    callNotification.url = item.url;
                    callNotification.callId = item.callid;
                    callNotification.username = item.username;
                    callNotification.firstName = item.firstname;
                    callNotification.lastName = item.lastname;
                    callNotification.callerId = callerId;
                    callNotification.callType = item.calltype;
                    callNotification.groupId = item.groupname;
                    callNotification.isLive = isGroupLive(item);
                    callNotification.callStatus = item.callstatus;
                    // fillGroupMemberIds has to run before the two name builders, because both
                    // loop over groupCallMembersIds.length and index membersList with it.
                    if (item.membersList != null && !item.membersList.isEmpty()) {
                    	
                        fillGroupMemberIds(callNotification, item);
                        buildGroupFirstNames(callNotification, item);
                        buildGroupFullNames(callNotification, item);
                    } else {
                        // Without members the row uses the caller's own names, so bind can show
                        // them the same way as a group row.
                        callNotification.groupCallMembersFirstName = callNotification.firstName;
                        callNotification.groupCallMembersFullName = UiUtils.getFullName(callNotification.firstName + " " + callNotification.lastName);

                    }
                    fillCallTime(callNotification, item);
                    callNotifications.add(callNotification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    		
        }
		
		// Collections.sort is stable, so live rows move to the top and every other row keeps its
		// newest-first order.
		Collections.sort(callNotifications, new LiveFirstComparator());
		return callNotifications;
	}

	/**
	 * Arguments are swapped on purpose: comparing c1.isLive with c0.isLive puts true first. For c0
	 * live and c1 not, false.compareTo(true) is -1, so c0 sorts ahead.
	 */
	class LiveFirstComparator implements Comparator{ 
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareLiveFirst((CallNotificationInfo) arg0, (CallNotificationInfo) arg1);
		} 

		public int compareLiveFirst(CallNotificationInfo c0, CallNotificationInfo c1) {
			Boolean i0 = Boolean.valueOf(c1.isLive);
			Boolean i1 = Boolean.valueOf(c0.isLive);
			return i0.compareTo(i1);
		} 
	}
	
	/**
	 * Joins each member's capitalised "first last" name with ", " and skips members with no name;
	 * when nothing is left it falls back to the caller's full name.
	 */
	private void buildGroupFullNames(CallNotificationInfo callNotification, CallHistory.Item item) throws NumberFormatException {
		callNotification.groupCallMembersFullName = "";
		for (int i = 0; i < callNotification.groupCallMembersIds.length; i++) {
			String firstName = item.membersList.get(i).firstname;
			String lastName = item.membersList.get(i).lastname;
			String name = "";
			if (firstName != null) {
				name = UiUtils.firstLatterCapital(firstName);
			}
			if (lastName != null) {
				name = name + " " + UiUtils.firstLatterCapital(lastName);
			}
			if (!name.isEmpty()) {
				String firstFullName = UiUtils.getFullName(name);
				callNotification.groupCallMembersFullName = callNotification.groupCallMembersFullName + ( callNotification.groupCallMembersFullName.isEmpty() ? "" : ", ") + firstFullName;
			}
		}
		if (callNotification.groupCallMembersFullName.isEmpty()) {
			callNotification.groupCallMembersFullName = UiUtils.getFullName(callNotification.firstName + " " + callNotification.lastName);
		}
	}

	/**
	 * Joins the capitalised first names of members that have one, such as "Ann, Bo"; when none
	 * have a first name it falls back to the caller's first name.
	 */
	private void buildGroupFirstNames(CallNotificationInfo callNotification, CallHistory.Item item) throws NumberFormatException {
		callNotification.groupCallMembersFirstName = "";
		for (int i = 0; i < callNotification.groupCallMembersIds.length; i++) {
			String firstName = item.membersList.get(i).firstname;
			if (firstName != null) {
				String name = UiUtils.firstLatterCapital(firstName);
				callNotification.groupCallMembersFirstName = callNotification.groupCallMembersFirstName + (callNotification.groupCallMembersFirstName.isEmpty() ? "" : ", ") + name;
			}
		}
		if (callNotification.groupCallMembersFirstName.isEmpty()) {
			callNotification.groupCallMembersFirstName = callNotification.firstName;
		}
	}

	/**
	 * Copies member ids in membersList order, but swaps the current user's own id for the caller's
	 * id from item.user. For members [5, 9] seen by user 9 with caller 12, the array is [5, 12]. A
	 * non-integer item.user throws and groupCallHistory drops the row.
	 */
	private void fillGroupMemberIds(CallNotificationInfo callNotification, CallHistory.Item item) throws NumberFormatException {
		callNotification.groupCallMembersIds = new int[item.membersList.size()];
		for (int i = 0; i < callNotification.groupCallMembersIds.length; i++) {
			int userId = item.membersList.get(i).userId;
			if (userId != OncamApplication.getInstance().getSession().getUserId()) {
				callNotification.groupCallMembersIds[i] = userId;
			} else {
				callNotification.groupCallMembersIds[i] = Integer.valueOf(item.user);
			}
		}
	}

	/**
	 * The item timestamp, turned into a Date via DateUtils2.toSeconds, gives a clock time like
	 * "03:05 PM" for today, the yesterday string for one day back, a short weekday for 2 to 6
	 * days, and a short locale date otherwise.
	 */
	private void fillCallTime(CallNotificationInfo callNotification, CallHistory.Item item) {
		long callTimeMilliseconds = DateUtils2.toSeconds(item.timestamp);

        Date callTime = new Date(callTimeMilliseconds);
        Date now = new Date();
        long daysBetween = DateUtils2.daysBetween(callTime, now);
        if (daysBetween == 0) {
            callNotification.callTime = new SimpleDateFormat("hh:mm a", getResources().getConfiguration().locale).format(callTime);
        } else if (daysBetween == 1) {
            callNotification.callTime = getResources().getString(R.string.yesterday);
        } else if (daysBetween < 7) {
            callNotification.callTime = new SimpleDateFormat("E", getResources().getConfiguration().locale).format(callTime);
        } else {
            callNotification.callTime = DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale).format(callTime);
        }
	}
	
	/**
	 * Splits one row's items into day buckets, each with its entries. Items of today (incoming,
	 * missed) and Monday (outgoing) give "Today" with positions 0 and 1, "Monday" with position 2,
	 * and numOfCalls 3.
	 */
	private void buildPastCallsEntries(final CallNotificationInfo callNotification, final ImmutableList<CallHistory.Item> items) {
		callNotification.pastCallsEntries = new ArrayList<CallsDay>();
		// Unlike fillCallTime there is no "yesterday" here: one day back gets the full weekday
		// name, so the row time and the child day heading can read differently.
		Function<CallHistory.Item, String> dateKeyFunction = new Function<CallHistory.Item, String>() {
			private String dateKey(CallHistory.Item item) {
				
				long callTimeMilliseconds = DateUtils2.toSeconds(item.timestamp);
		        Date callTime = new Date(callTimeMilliseconds);

				Date now = new Date();
		        long daysBetween = DateUtils2.daysBetween(callTime, now);

		        if (daysBetween == 0) {
		            return getResources().getString(R.string.today);
		        } else if (daysBetween < 7) {
		            return new SimpleDateFormat("EEEE", getResources().getConfiguration().locale).format(callTime);
		        } else {
		            return DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale).format(callTime);
		        }
			}
			@Override
			public String apply(CallHistory.Item item) {
				return dateKey(item);
			}
		};
		ImmutableListMultimap<String, CallHistory.Item> itemsByDate = Multimaps.index(items, dateKeyFunction);
		
		for (String dateKey: itemsByDate.keySet()) {
			CallsDay day = new CallsDay();
			day.callsDayDate = dateKey;
			day.entryList = new ArrayList<SingleEntryInCallsDay>();
			Iterable<CallHistory.Item> itemsForDay = itemsByDate.get(dateKey);
			for (CallHistory.Item item : itemsForDay) {
				SingleEntryInCallsDay entryInDay = new SingleEntryInCallsDay();
				// Unknown statuses give an empty label, so the item is left out and takes no
				// position.
				entryInDay.callStatus = callStatusLabel(item.callstatus);
				if (!entryInDay.callStatus.isEmpty()) {
					long callTimeMilliseconds = DateUtils2.toSeconds(item.timestamp);
			        Date callTime = new Date(callTimeMilliseconds);
					entryInDay.callTime = new SimpleDateFormat("hh:mm a", 
					    getResources().getConfiguration().locale).format(callTime);
					entryInDay.callId = item.callid; 
					entryInDay.url = item.url;
					entryInDay.callerId = item.user;
					// Positions keep counting across days, so child positions 0 to numOfCalls - 1
					// map one-to-one onto entries, which getChild and getChildType rely on.
					entryInDay.position = callNotification.numOfCalls;
					day.entryList.add(entryInDay);
					callNotification.numOfCalls++;
				}
			}
			// A day whose items all had unknown statuses is still added, with an empty entry list,
			// and takes no child position.
			callNotification.pastCallsEntries.add(day);
		}
	}
	
	/**
	 * Maps incoming, outgoing and missed to their strings and returns "" for anything else; a null
	 * status throws here.
	 */
	private String callStatusLabel(String callstatus) {
		String callStatus = "";
		if (callstatus.equals("incoming")) {
			callStatus = getString(R.string.notifications_incoming_call);
		} else if (callstatus.equals("outgoing")) {
			callStatus = getString(R.string.notifications_outgoing_call);
		} else if (callstatus.equals("missed")) {
			callStatus = getString(R.string.missed_call);
		}
		return callStatus;
	}

	// Picks the arrow icon for the call direction; calls started by the current user count as outgoing.
	private int resolveArrowIcon(CallNotificationInfo notification) {
		// Checks run in order: a missed call gets the missed arrow only when not live, an outgoing
		// status gets the outgoing arrow, and any other status counts as outgoing only when
		// callerId is this user.
		int resid = R.drawable.ic_incoming_arrow;
		String callStatus = notification.callStatus;
		if ("missed".equals(callStatus)) {
			if (!notification.isLive) {
				resid = R.drawable.ic_incoming_arrow_missed;
			}
		} else if ("outgoing".equals(callStatus)) {
			resid = R.drawable.ic_outgoing_arrow;
		} else if (notification.callerId >= 0
				&& notification.callerId == OncamApplication.getInstance().getSession().getUserId()) {
			resid = R.drawable.ic_outgoing_arrow;
		}
		return resid;
	}

	/**
	 * Creates the non-cancelable dialog on first use; it has to be called on the main thread
	 * because it shows a dialog.
	 */
	public void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(activity);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage(getResources().getString(R.string.loading));
		}
		loadingDialog.show();
	}

	/**
	 * The dismissal is posted to the main thread, so any thread can call this; it does nothing if
	 * the dialog was never shown or is already gone.
	 */
	public void hideLoading() {
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Sends a request only when historyOffset is still 0, that is, when no page has gone out since
	 * the last reset.
	 */
	public void fetchCallHistoryIfFirstPage() {
		if (historyOffset == 0) {
			fetchCallHistory();
		}
	}

	/**
	 * After 1000 ms it hides the progress bar, which clears fetchCallHistory's guard, and restarts
	 * paging at offset 0; new Handler() needs the calling thread to have a looper.
	 */
	public void refreshCallHistoryDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				historyOffset = 0;
				fetchCallHistory();
			}
		}, 1000L);
	}

	// Requests the next page of call history from the XMPP server.
	final void fetchCallHistory() {
		// A visible progress bar marks a request in flight, so overlapping calls send nothing.
		if (progressBar.getVisibility() != View.VISIBLE) {
			UiUtils.logLn("PM: 2868 HISTORY OncamCallsView : Refresh=" + historyOffset);
			historyLoading = true;
			progressBar.setVisibility(View.VISIBLE);
			// The 30 s message ends the loading state even when no answer ever comes.
			timeoutHandler.sendEmptyMessageDelayed(HistoryRefreshConstants.refreshWhat, HistoryRefreshConstants.refreshTimeoutMs);
			Log.INFO(TAG, "");
			xmppThread.post(new AsyncNetworkThread.ResultTask() {
				@Override
				public Object call() throws Exception {
					// When not connected and authenticated, the refresh message is posted at once
					// to end loading; historyOffset is left as it was, so the same page is asked
					// for next time.
					if (!OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								timeoutHandler.sendEmptyMessage(HistoryRefreshConstants.refreshWhat);
							}
						});
					} else {
						// The offset is read before it is raised: the first request asks for 25
						// items at offset 0 and leaves historyOffset at 25 for the next one.
						final String childXml = "<callhistory xmlns=\"oncam:call:history\" limit = \"25\" offset=\""
								+ historyOffset + "\" />";
						historyOffset = historyOffset + 25;
						IQ iq = new IQ() {
							@Override
							public String getChildElementXML() {
								return childXml;
							}
						};
						iq.setTo("chat.server.example");
						iq.setType(IQ.Type.GET);
						Log.DEBUG("fetch history", iq.toXML());
						// The IQ reply is not read here and onResult is empty; the loading state
						// ends on the refresh message or the 30 s timeout.
						OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
					}
					return null;
				}

				@Override
				public void onResult(Object result) {
				}

				@Override
				public void onException(Exception e) {
					// Only logged; the queued timeout still clears historyLoading and the progress
					// bar later.
					Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
					e.printStackTrace();
				}
			});
		}
	}
	
	/**
	 * Groups are callNotifications rows; children are per-call entries found by position, and the
	 * first entry of each day also carries that day's heading.
	 */
	private class CallHistoryAdapter extends BaseExpandableListAdapter {

		ArrayList<Integer> groupPositions = new ArrayList<Integer>();
		@Override
		public int getChildTypeCount()
		{
			// Two child layouts: a day's first entry with its heading, and a plain entry; the
			// values come from ChildViewType ordinals.
			return 2;
		}

		@Override
		public int getChildType( int groupPosition, int childPosition )
		{
			CallNotificationInfo notification = (CallNotificationInfo) getGroup(groupPosition);
			List<CallsDay> callsDays = notification.pastCallsEntries;
	        int callsDaysCount = callsDays.size();
	        for (int i = 0; i < callsDaysCount; i++) {
	            CallsDay callsDay = callsDays.get(i);

	            int entryCount = callsDay.entryList.size();
	            for (int j = 0; j < entryCount; j++) {
	                if (callsDay.entryList.get(j).position == childPosition && j == 0) {
	                	return ChildViewType.CHILD_TITLE.ordinal();
	                }
	                else if( callsDay.entryList.get(j).position == childPosition ) {
	                	return ChildViewType.CHILD_ITEM.ordinal();
	                }
	            }
	        }
	        return ChildViewType.CHILD_TITLE.ordinal();
		}

		@Override
		public void notifyDataSetChanged() {
			// Beyond redrawing, an empty or missing list shows noCallHistoryView and a filled one
			// hides it.
			super.notifyDataSetChanged();
			if (callNotifications == null || callNotifications.size() == 0) {
				noCallHistoryView.setVisibility(View.VISIBLE);
			} else {
				noCallHistoryView.setVisibility(View.GONE);
			}
		}


		@Override
		public int getGroupCount() {
			return callNotifications == null ? 0 : callNotifications.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return callNotifications.get(groupPosition).numOfCalls;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return callNotifications.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
		    CallNotificationInfo notification = (CallNotificationInfo) getGroup(groupPosition);
            List<CallsDay> callsDays = notification.pastCallsEntries;
            int callsDaysCount = callsDays.size();
            for (int i = 0; i < callsDaysCount; i++) {
                CallsDay callsDay = callsDays.get(i);

                int entryCount = callsDay.entryList.size();
                for (int j = 0; j < entryCount; j++) {
                    if (callsDay.entryList.get(j).position == childPosition && j == 0) {
                        return new Object[] { callsDay.callsDayDate, callsDay.entryList.get(j)};
                    }
                    else if( callsDay.entryList.get(j).position == childPosition ) {
                        return callsDay.entryList.get(j);
                    }
                }
            }
            return null;
		}

		// Returns the day title and entry only when the child is the first entry of its day.
		public Object getChildObject(int groupPosition, int childPosition) {
		    
		    // Same walk as getChild, but it returns only the heading pair and gives null for
		    // entries that are not first in their day.
		    CallNotificationInfo notification = (CallNotificationInfo) getGroup(groupPosition);
            List<CallsDay> callsDays = notification.pastCallsEntries;
            int callsDaysCount = callsDays.size();
            for (int i = 0; i < callsDaysCount; i++) {
                CallsDay callsDay = callsDays.get(i);

                int entryCount = callsDay.entryList.size();
                for (int j = 0; j < entryCount; j++) {
                    if (callsDay.entryList.get(j).position == childPosition && j == 0) {
                        return new Object[] { callsDay.callsDayDate, callsDay.entryList.get(j)};
                    }
                }
            }
            return null;
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
		    return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final CallNotificationInfo notification = (CallNotificationInfo) getGroup(groupPosition);
			
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.v4_oncam_notifications_calls_list_item, parent, false);
                final GroupViewHolder holder = new GroupViewHolder();
                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.rimg_profile_avatar);
                holder.playButton = (ImageView) convertView.findViewById(R.id.playMainImageView);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_auto_record_thumb);
                holder.loadingIcon = (ImageView) convertView.findViewById(R.id.progress_loading);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_call_status);
                holder.duration = (TextView) convertView.findViewById(R.id.txt_call_video_duration);
                holder.groupDescription = (TextView) convertView.findViewById(R.id.tv_group_call_description);
                holder.allParticipants = (TextView) convertView.findViewById(R.id.allparticipantsTextView);
                holder.dotSeparator = convertView.findViewById(R.id.txt_desc_dot);
                holder.title = (TextView) convertView.findViewById(R.id.txt_fullname);
                holder.title.setTypeface(robotoTypeface);
                holder.description = (TextView) convertView.findViewById(R.id.txt_desc);
                holder.description.setTypeface(robotoTypeface);
                holder.time = (TextView) convertView.findViewById(R.id.txt_time);
                holder.time.setTypeface(robotoTypeface);
                holder.liveLabel = (TextView) convertView.findViewById(R.id.txt_live);
                holder.liveLabel.setTypeface(robotoTypeface);
                holder.infoButton = (ImageView) convertView.findViewById(R.id.tb_info);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.ll_call);
                holder.topSeparator = convertView.findViewById(R.id.view_top_separator);
                convertView.setTag(holder);
            }
            final GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
            // A recycled row may still hold another row's listeners and clickable avatar, so they
            // are cleared before bind decides again.
            holder.avatar.setOnClickListener(null);
            holder.avatar.setClickable(false);
            holder.playButton.setOnClickListener(null);
            holder.infoButton.setOnClickListener(null);
            if (isExpanded) {
            	holder.infoButton.setImageResource(R.drawable.ic_more_pressed);
            } else {
            	holder.infoButton.setImageResource(R.drawable.ic_more_normal);
            }
            
            // Participants are hidden by default; bind shows them again only for an expanded
            // private group row.
            holder.allParticipants.setVisibility(View.GONE);
            holder.allParticipants.setText("");
            holder.bind(notification, isExpanded);
            
            // Private group calls with two or more member ids show a collage of member images; all
            // others load the single avatar URL.
            if(notification.callType.equals("privategroupcall") && notification.groupCallMembersIds !=null && notification.groupCallMembersIds.length > 1)
            {
            	CollageLoader.getInstance().displayCollage(notification.url, holder.avatar, notification.groupCallMembersIds);
            	
            } else {
            	ImageLoader.getInstance().displayImage(notification.url, holder.avatar, avatarOptions);
            }
            // infoButton, not the whole row, toggles expansion; the row itself starts or joins a
            // call.
            holder.infoButton.setOnClickListener(new GroupClickListener( holder, groupPosition));
            holder.container.setOnClickListener(new CallItemClickListener(notification));
            
            bindGroupMedia(groupPosition, notification, holder);

            // Only the first row shows the top separator, so recycled rows have to reset it both
            // ways.
            if(groupPosition == 0) {
            	holder.topSeparator.setVisibility(View.VISIBLE);
            }
            else {
            	holder.topSeparator.setVisibility(View.GONE);
            }
			return convertView;
		}

		/**
		 * Expands or collapses the group it was built for; it does not use the holder it stores.
		 */
		public class GroupClickListener implements View.OnClickListener {
		    
		    int groupPosition;
		    GroupViewHolder holder;
		    
		    public GroupClickListener( final GroupViewHolder h, final int groupPos ) {
		        groupPosition = groupPos;
		        holder = h;
		    }
		    
		    @Override
		    public void onClick(View v) {
		        if(callsList.isGroupExpanded(groupPosition)) {
                    callsList.collapseGroup(groupPosition);
                }
                else {
                    callsList.expandGroup(groupPosition);
                }
		        
		    }
		    
		}
		
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			if( convertView == null ) {
				convertView = activity.getLayoutInflater().inflate( R.layout.v4_recent_call_sublist_item, parent, false );
				ChildViewHolder holder = new ChildViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.iv_recent_sublist_avatar);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_auto_record_thumb);
                holder.loadingIcon = (ImageView) convertView.findViewById(R.id.progress_loading);
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_recent_sublist_time);
                holder.statusText = (TextView) convertView.findViewById(R.id.tv_recent_sublist_call_status);
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_recent_sublist_title);
                holder.avatarContainer = convertView.findViewById(R.id.container_avatar);
                holder.titleContainer = convertView.findViewById(R.id.container_title);
                holder.playButton = (ImageView) convertView.findViewById(R.id.playMainImageView);
                holder.bottomPadding = convertView.findViewById(R.id.view_bottom_most_padding);
				convertView.setTag(holder);
			}
			
			final ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
			bindChildView(holder, groupPosition, childPosition);
			if(isLastChild) {
				holder.bottomPadding.setVisibility(View.VISIBLE);
			}
			else {
				holder.bottomPadding.setVisibility(View.GONE);
			}

			return convertView;
		}
		/**
		 * Binds one call entry: a heading row also shows the day, each entry shows its avatar,
		 * status and time, then its recorded media.
		 */
		public void bindChildView( final ChildViewHolder holder, final int groupPosition, final int childPosition ) { 
			final Object o = getChild(groupPosition, childPosition);
            
            if (o != null) {
                SingleEntryInCallsDay callsDayEntry;
                // Plain entries hide the heading container and any thumbnail left by a recycled
                // row.
                if( o instanceof SingleEntryInCallsDay ) {
                    callsDayEntry = (SingleEntryInCallsDay) o;

                    holder.thumbnail.setVisibility(View.GONE);
                    holder.loadingIcon.setVisibility(View.GONE);
                    holder.titleText.setVisibility(View.GONE);
                    holder.titleContainer.setVisibility(View.GONE);                    
                }
                else {
                    final Object[] obj = (Object[]) o;
                    final String callsDate = (String) obj[0];
                    holder.titleText.setText( callsDate );
                    callsDayEntry = (SingleEntryInCallsDay) obj[1];

                    holder.thumbnail.setVisibility(View.GONE);
                    holder.loadingIcon.setVisibility(View.GONE);
                }
                if( callsDayEntry != null ) {
                    // The avatar is shown only when the entry has a URL; otherwise it turns
                    // INVISIBLE so the row keeps its layout.
                    if (callsDayEntry.url != null && !callsDayEntry.url.isEmpty()) {
                        holder.avatar.setVisibility(View.VISIBLE);
                        holder.avatarContainer.setVisibility(View.VISIBLE);
                        final CallNotificationInfo callNotification = (CallNotificationInfo) getGroup(groupPosition);
                        if(callNotification.callType.equals("privategroupcall") && callNotification.groupCallMembersIds !=null && callNotification.groupCallMembersIds.length > 1)
                        {
                        	CollageLoader.getInstance().displayCollage(callsDayEntry.url, holder.avatar, callNotification.groupCallMembersIds);
                        	
                        } else {
                        	ImageLoader.getInstance().displayImage(callsDayEntry.url, holder.avatar, avatarOptions);
                        }
                    } else {
                        holder.avatar.setVisibility(View.INVISIBLE);
                        holder.avatarContainer.setVisibility(View.INVISIBLE);
                    }
                    // timeTextshows the status label and statusText the clock time, the opposite
                    // of what the field names say.
                    holder.timeText.setText( callsDayEntry.callStatus );
                    holder.statusText.setText( callsDayEntry.callTime );
                    
                    bindChildMedia(holder, callsDayEntry);
                }
            }

		}
	
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children never take selection; their play buttons carry their own click listeners.
			return false;
		}
		
		private class ChildViewHolder {
            
            ImageView avatar;
            ImageView thumbnail;
            ImageView loadingIcon;
            ImageView playButton;
            TextView timeText;
            TextView statusText;
            TextView titleText;
            View bottomPadding;
            View avatarContainer;
            View titleContainer;
        }
        
		private class GroupViewHolder {

            ImageView avatar;
            ImageView playButton;
            TextView title;
            TextView description;
            TextView time;
            TextView liveLabel;

            ImageView infoButton;
            ImageView thumbnail;
            ImageView loadingIcon;
            ImageView statusIcon;
            TextView duration;
            TextView groupDescription;
            TextView allParticipants;
            View dotSeparator;
            RelativeLayout container;
            View topSeparator;

            /**
             * Maps known call types to short strings; an unknown type is shown as its raw value.
             */
            private String describeCallType(final CallNotificationInfo notification) {
                String callType;
                if (notification.callType.equals("publiccall")) {
                    callType = getString(R.string.followers_in_small);
                } else if (notification.callType.equals("privategroupcall") || notification.callType.equals("groupcall")) {
                    callType = getString(R.string.notifications_group_call);
                } else if (notification.callType.equals("privategroupcallfav")) {
                    callType = getString(R.string.notifications_friends_call);
                } else if (notification.callType.equals("call")) {
                    callType = getString(R.string.notifications_private_call);
                } else if( notification.callType.equals("ppvpubliccall") ) {
                    callType = getString(R.string.notifications_ppv_call);
                } else if( notification.callType.equals("dropin")) {
                    callType = getString(R.string.dropin_in_small);
                } else if(notification.callType.equals("dropinprivategroup")) {
                    callType = getString(R.string.dropin_group_in_small);
                } else if( notification.callType.equals("dropinfavorites")) {
                    callType = getString(R.string.dropin_friends_in_small);
                } else if( notification.callType.equals( "dropinfollowers") ) {
                    callType = getString(R.string.dropin_followers_in_small);
                } else {
                    callType = notification.callType;
                }
                return callType;
            }

            /**
             * Fills title, type, time, live state, arrow icon, description and avatar click for
             * one row.
             */
            public void bind(final CallNotificationInfo notification,boolean isExpand) {
                StringBuilder titleBuilder = new StringBuilder();
                if (notification.callType.equals("groupcall")) {
                    String groupName = CommonUtils.getPreexistingGroupNameByIdThreadSafe(activity,
                            notification.groupId);
                    
                    // A group call whose group is not cached gets the generic group call string.
                    groupName = (groupName == null ? getResources().getString(R.string.group_call) : groupName);
                    titleBuilder.append(groupName);
                } else if (notification.callType.equals("privategroupcall")) {
                    titleBuilder.append(notification.groupCallMembersFirstName);
                    allParticipants.setText(""+notification.groupCallMembersFullName);
                    if(isExpand)
                    {                    	
                    	allParticipants.setVisibility(View.VISIBLE);
                    }else{
                    	allParticipants.setVisibility(View.GONE);
                    }
                } else {
                    // When either name is CJK, last and first name are joined with no space;
                    // otherwise as "first last".
                    if (UiUtils.isCJK(notification.firstName) || UiUtils.isCJK(notification.lastName)) {

                        titleBuilder.append(UiUtils.firstLatterCapital(notification.lastName + notification.firstName));
                    } else {
                        titleBuilder.append(UiUtils.firstLatterCapital(notification.firstName + " " + notification.lastName));
                    }
                }
                // The count is added only for more than one call, as in "Ann Lee (3)".
                if (notification.pastCallsEntries != null && notification.numOfCalls > 1) {
                    titleBuilder.append(" (").append(notification.numOfCalls).append(")");
                }
                if (titleBuilder != null) {
                    title.setText(titleBuilder);
                }
                description.setText(describeCallType(notification));
                time.setText(notification.callTime);
                // swap the colour of the call text if there is a missed call
                title.setTextColor(Color.BLACK);
                // and show LIVE if it's a live call

                if (notification.isLive) {
                    // A live row shows LIVE and hides duration and its dot separator.
                    liveLabel.setVisibility(View.VISIBLE);
                    dotSeparator.setVisibility(View.GONE);
                    duration.setVisibility(View.GONE);
                } else {
                    liveLabel.setVisibility(View.GONE);
                    // The title was reset to black above because rows are recycled, so only a
                    // missed, not-live row turns red.
                    if ("missed".equals(notification.callStatus)) {
                        title.setTextColor(Color.RED);
                    }
                }
                
                // and add an icon
                final int resid = resolveArrowIcon(notification);
                // resolveArrowIcon always returns one of its drawables, so this check only guards
                // against a zero id.
                if (resid > 0) {
                    statusIcon.setImageDrawable(getResources().getDrawable(resid));
                }
                
                if ( notification.description != null && !notification.description.isEmpty()) {
                	groupDescription.setText(notification.description);
                } else {
                	// Rows with no description show the no-description string, so a recycled row
                	// never keeps an old description.
                	groupDescription.setText(R.string.recent_call_no_description);
				}
                // The avatar opens a profile only for friends calls and public calls that are not
                // live and were not started by this user.
                if (notification.callType.equals("privategroupcallfav")) {
                	if (!CommonUtils.getCurrentUserId().equals("" + notification.callerId) && !notification.isLive) {
                		avatar.setClickable(true);
                        avatar.setOnClickListener(new ProfileClickListener(notification));
                    }
				} else if (notification.callType.equals("publiccall")) {
                	if (!notification.isLive && !CommonUtils.getCurrentUserId().equals(""+notification.callerId)) {
						avatar.setClickable(true);
						avatar.setOnClickListener(new ProfileClickListener(notification));
					}
				}
            }
        }
		
        /**
         * The click checks the current user again, so a listener left on a reused view still
         * cannot open the user's own profile.
         */
        public class ProfileClickListener implements View.OnClickListener {

            CallNotificationInfo info;

            public ProfileClickListener(final CallNotificationInfo info) {
                this.info = info;

            }

            @Override
            public void onClick(View v) {

                if (info.callType.equals("privategroupcallfav")) {
					if( !CommonUtils.getCurrentUserId().equals(""+info.callerId)) {
						Intent intent = new Intent(activity, OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
								"userid", info.callerId).putExtra("username", info.username);
						activity.startActivity(intent);
					}
                } else if (info.callType.equals("publiccall")) {
                	if( !CommonUtils.getCurrentUserId().equals(""+info.callerId)) {
						Intent intent = new Intent(activity, OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
								"userid", info.callerId).putExtra("username", info.username);
						activity.startActivity(intent);
		            }
				}

            }

        }
        
		/**
		 * A live row joins the running call; any other row starts a new call or answers by call
		 * type.
		 */
		public class CallItemClickListener implements View.OnClickListener {

            CallNotificationInfo info;

            public CallItemClickListener(final CallNotificationInfo info) {
                this.info = info;

            }

            @Override
            public void onClick(View v) {
            	Log.DEBUG(TAG, "is live? " + info.isLive);
                // if they click a live call then join it, regardless of who
                // started it
                if (info.isLive) {
                    joinLiveCall();
                }

                // if it's finished then start a new call from the history entry
                else {
                    startCallFromHistory();
                }

            }
            
			/**
			 * Dispatch by type: "call" calls the friend, "groupcall" calls the group, "dropin"
			 * starts a drop-in, and private group or drop-in group calls start only for their
			 * creator. Public, pay-per-view and drop-in-followers rows open the caller's profile
			 * when incoming and toast when outgoing. The friends variants only toast, and any
			 * other type does nothing.
			 */
			private void startCallFromHistory() {
				Log.DEBUG(TAG, "call type: " + info.callType);
				if (info.callType.equals("call")) {

					// The friend address is the caller id joined to the chat service host, and
					// info.url fills both image arguments.
					OncamLiveChat.startFriendCall(activity, 1,
							info.callerId + "@chat.server.example", info.username, info.firstName, info.lastName, info.url,
							info.url, null, null);

				} else if (info.callType.equals("privategroupcall")) {

					if( CommonUtils.getCurrentUserId().equals(""+info.callerId)) {
						OncamLiveChat.startGroupCall( activity, null, info.groupCallMembersIds, 2005, null, null );
					}
					else {
						showNoPermissionToast();
					}
				} else if (info.callType.equals("publiccall")) {
				    // Only incoming and outgoing statuses are handled; a missed public call does
				    // nothing.
				    if( info.callStatus.equals("incoming")) {
				    	Intent intent = new Intent(activity, OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
				    			"userid", info.callerId).putExtra("username", info.username);
				    	activity.startActivity(intent);
		            }
				    else if( info.callStatus.equals("outgoing")) {
				    	showSpamToast();
				    }
				} else if( info.callType.equals("ppvpubliccall")) {
					if( info.callStatus.equals("incoming")) {
						Intent intent = new Intent(activity, OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
								"userid", info.callerId).putExtra("username", info.username);
						activity.startActivity(intent);
					}
				    else if( info.callStatus.equals("outgoing")) {
				    	showSpamToast();
				    }
				} else if( info.callType.equals("groupcall")) {

					OncamLiveChat.startGroupCall( activity, info.groupId, null, 2002, null, null );

				} else if (info.callType.equals("privategroupcallfav")) {
					showSpamToast();
				} else if( info.callType.equals("dropin")) {
					OncamLiveChat.startDropInCall( activity, true, ""+info.callerId, info.username, info.firstName, info.lastName, info.url, info.url, true );
				} else if( info.callType.equals("dropinprivategroup")) {
					//call creator only
	                if( CommonUtils.getCurrentUserId().equals(""+info.callerId)) {
						OncamLiveChat.startDropInGroupCall( activity, 2011, info.groupCallMembersIds );
					}
					else {
						showNoPermissionToast();
					}
				} else if( info.callType.equals("dropinfollowers")) {
					//opening profile only
					if( info.callStatus.equals("incoming")) {
						Intent intent = new Intent(activity, OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
								"userid", info.callerId).putExtra("username", info.username);
						activity.startActivity(intent);
		            }
				    else if( info.callStatus.equals("outgoing")) {
				    	showSpamToast();
				    }
				} else if( info.callType.equals("dropinfavorites")) {
				    showSpamToast();
				}
			}
			
			private void showNoPermissionToast() {
				Log.TRACE(TAG, "");
				String msg = getString(R.string.no_permission_to_make_private_group_call);
				Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
				toast.show();
			}

            private void showSpamToast() {
                Log.TRACE(TAG, "");

                String msg = getString(R.string.notifications_dont_spam);
                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
                toast.show();
            }
			
			/**
			 * The stored URL is turned into the live-call message first, and an empty group id is
			 * passed as null.
			 */
			private void joinLiveCall() {
				Log.TRACE(TAG, "");
				String liveUrl = UiUtils.prepareLiveCallXmppMessage(info.url);
				OncamLiveChat.joinLiveCall( activity, info.callerId, info.username, liveUrl, info.callId, info.callType, (info.groupId == null || info.groupId.isEmpty()) ?  null : info.groupId);
			}
		}

		/**
		 * Returns early without a holder or call id; pending media is downloaded, otherwise the
		 * unread entry for the call decides the thumbnail.
		 */
		private void bindChildMedia(ChildViewHolder holder, SingleEntryInCallsDay entry) {
			String callId = entry.callId;
    		
			if (holder == null || callId == null || callId.isEmpty()) {
				return;
			}
    		
    		boolean hasUnloadedMedia = OncamApplication.getInstance().getSession().getRecentCallMediaCache().hasPendingRecentCallMedia(callId);
    		if(hasUnloadedMedia)
    		{
    			//load recent call media
    			loadChildMedia(entry, holder,  callId);
    		}
    		else
    		{
    			UnreadConversation unreadConversation = OncamApplication.getInstance().getSession().getRecentCallMediaCache().getUnreadRecentCallMedia(String.valueOf(callId));
    			bindChildUnread(holder, unreadConversation);
    		}
    	
		}

		/**
		 * Downloads the next pending media; while it runs the thumbnail shows the caller image,
		 * and when it ends the thumbnail is rebound and the whole list redrawn.
		 */
		private void loadChildMedia(final SingleEntryInCallsDay entry, final ChildViewHolder holder, final String callId) {
		    
			UnreadConversation conv = OncamApplication.getInstance().getSession().getRecentCallMediaCache().getNextRecentCallMedia(callId);
			if (conv != null) {
			    downloader.downloadRecentCallMedia(callId, new MediaDownloadListener() {
                    @Override
                    public void onMediaReady() {
                        synchronized (holder) {
                            ImageLoader.getInstance().displayImage(entry.url, holder.thumbnail , avatarOptions);
                        }
                    }

                    @Override
                    public void onMediaFinished(boolean succeed) {
                        bindUnreadThumbnail(holder, callId);
                        // Redrawing the whole adapter rebinds every visible row, so a holder
                        // reused meanwhile gets its own row's state back.
                        callsAdapter.notifyDataSetChanged();
                    }
                });
			}
			else
			{
				Log.TRACE(TAG,"");
				bindUnreadThumbnail(holder, callId);
			}
		}
		
		/**
		 * Shows the last unread recording's thumbnail with a play button when both media file and
		 * thumbnail exist; missing media falls back to the hidden state.
		 */
		private void bindUnreadThumbnail(ChildViewHolder holder, final String callId) {
			UnreadConversation unreadConversation = OncamApplication.getInstance().getSession().getRecentCallMediaCache().getLastUnreadRecentCallMedia(callId);

			if (unreadConversation != null) {
				String firstPath = null;
				boolean mediaPathExists = false;
				
				// The first media path is preferred, the second used only when the first is null.
				if (unreadConversation.sdCardMediaPath != null) {
					firstPath = unreadConversation.sdCardMediaPath;
				} else if (unreadConversation.sdCardMediaPath1 != null) {
					firstPath = unreadConversation.sdCardMediaPath1;
				}
				if (firstPath != null && !firstPath.isEmpty()) {
					mediaPathExists = CommonUtils.isMediaExists(firstPath);
					if (mediaPathExists) {
						String thumbnailPath = null;
						// Both the media file and its named thumbnail must exist; a missing
						// thumbnail counts as missing media.
						if (CommonUtils.isMediaExists(unreadConversation.sdCardThumbnailPath, "thumbnail" )) 
						{
	                        thumbnailPath = CommonUtils.getVideoThumbnailFileDirPath() +"/" + unreadConversation.sdCardThumbnailPath;
						} else {
							mediaPathExists = false;
						}

                        if ( mediaPathExists && thumbnailPath != null) {
                            ImageLoader.getInstance().displayImage(Uri.fromFile(new File(thumbnailPath)).toString(), holder.thumbnail, thumbnailOptions);
                            
                            holder.avatar.setVisibility(View.GONE);
                            holder.loadingIcon.setVisibility(View.GONE);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                            holder.playButton.setVisibility(View.VISIBLE);
                            holder.avatarContainer.setVisibility(View.VISIBLE);
                            holder.playButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    playRecentCallMedia(callId);

                                }
                            });

                        } else {
                        	// The media exists but no thumbnail path was found, so the white
                        	// placeholder is shown.
                        	holder.thumbnail.setImageResource(R.drawable.ic_bg_white_thumbnail);
                        }
					}

				}
				// When unreadConversation is null nothing here changes the holder.
				if (!mediaPathExists) {
					bindChildUnread(holder, null);
				}
			}
		}
		
		/**
		 * Swaps the avatar and thumbnail for the loading icon.
		 */
		private void showChildPlaceholder(ChildViewHolder holder) {
			holder.avatar.setVisibility(View.GONE);
			holder.thumbnail.setVisibility(View.GONE);
			holder.playButton.setVisibility(View.INVISIBLE);
			holder.loadingIcon.setVisibility(View.VISIBLE);
		}
    	
		/**
		 * An unread count above 0 binds the thumbnail keyed by senderId; otherwise play button,
		 * thumbnail and loading icon are hidden.
		 */
		private void bindChildUnread(ChildViewHolder holder, UnreadConversation unreadConversation) {
			if (unreadConversation != null && unreadConversation.unreadCount > 0) {
				bindUnreadThumbnail(holder, unreadConversation.senderId);
			} else {
			    holder.playButton.setVisibility(View.INVISIBLE);
				holder.thumbnail.setVisibility(View.INVISIBLE);
				holder.loadingIcon.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Scans the row's children in order: the first with pending media is downloaded; otherwise
		 * the unread entry of the last child checked drives the row thumbnail.
		 */
		private void bindGroupMedia(int groupPosition, CallNotificationInfo notification, GroupViewHolder holder) {
			if (holder == null) {
				return;
			}
			UnreadConversation unreadConversation = null;
			String callId = null;
			int count = getChildrenCount(groupPosition);
			boolean hasUnreadMedia = false;
			for (int i = 0; i < count; i++) {
			    Object child = getChild(groupPosition, i);
			    if (child == null) {
			        // A position with no entry stops the bind, leaving the holder as it was.
			        return;
			    }
                SingleEntryInCallsDay callsDayEntry;
                if( child instanceof SingleEntryInCallsDay ) {
                    callsDayEntry = (SingleEntryInCallsDay) child;
                }
                else {
                    final Object[] obj = (Object[]) child;
                    final String callsDate = (String) obj[0];
                    callsDayEntry = (SingleEntryInCallsDay) obj[1];
                }
				callId = callsDayEntry.callId;
				if (callsDayEntry == null) {
					continue;
				}
				// Pending media wins at once and breaks the scan, so later children are not
				// checked.
				hasUnreadMedia = OncamApplication.getInstance().getSession().getRecentCallMediaCache().hasPendingRecentCallMedia(callId);
				if (hasUnreadMedia) {
					callId = callsDayEntry.callId;
					break;
				}
				// Overwritten on each pass, so the last child scanned decides the unread state.
				unreadConversation = OncamApplication.getInstance().getSession().getRecentCallMediaCache().getUnreadRecentCallMedia(
				        String.valueOf(callId));
			}
			
			if (hasUnreadMedia) {
				loadGroupMedia(holder, notification, callId);
			} else {
				bindGroupUnread(holder, notification, unreadConversation);
			}
		}
	
		/**
		 * Same flow as loadChildMedia but for the group row, showing the row's URL as a
		 * placeholder thumbnail.
		 */
		private void loadGroupMedia(final GroupViewHolder holder, final CallNotificationInfo notification, final String callId) {
			UnreadConversation conv = OncamApplication.getInstance().getSession().getRecentCallMediaCache().getNextRecentCallMedia(callId);
			if (conv != null) {
				downloader.downloadRecentCallMedia(callId, new MediaDownloadListener() {
					@Override
					public void onMediaReady() {
						synchronized (holder) {
						    ImageLoader.getInstance().displayImage(notification.url, holder.thumbnail , avatarOptions);
						}
					}
	
					@Override
					public void onMediaFinished(boolean succeed) {
						bindGroupThumbnail(holder, notification, callId);
						callsAdapter.notifyDataSetChanged();
					}
				});
			}
			else
			{
				Log.TRACE(TAG, "");
				bindGroupThumbnail(holder, notification, callId);
			}
		}
		
		/**
		 * An unread count above 0 binds the thumbnail keyed by senderId; otherwise the row shows
		 * its avatar, hides media, duration and dot, and shows LIVE for live calls.
		 */
		private void bindGroupUnread(GroupViewHolder holder, CallNotificationInfo notification, UnreadConversation unreadConversation) {
			if (unreadConversation != null && unreadConversation.unreadCount > 0) {
				bindGroupThumbnail(holder, notification, unreadConversation.senderId);
			} else {
				holder.avatar.setVisibility(View.VISIBLE);
				holder.thumbnail.setVisibility(View.GONE);
				holder.playButton.setVisibility(View.GONE);
				holder.loadingIcon.setVisibility(View.GONE);
				holder.duration.setVisibility(View.GONE);
				holder.dotSeparator.setVisibility(View.GONE);
				if (notification.isLive) {
                    holder.liveLabel.setVisibility(View.VISIBLE);
                }
				
			}
		}
		
		private void showGroupPlaceholder(GroupViewHolder holder) {
			holder.avatar.setVisibility(View.GONE);
			holder.thumbnail.setVisibility(View.GONE);
			holder.playButton.setVisibility(View.GONE);
			holder.loadingIcon.setVisibility(View.VISIBLE);
		}
		
		/**
		 * With media and thumbnail on disk the row shows thumbnail, play button and duration; a
		 * live row hides the duration in favour of LIVE.
		 */
		private void bindGroupThumbnail(GroupViewHolder holder, CallNotificationInfo notification, final String callId) {
			UnreadConversation unreadConversation = OncamApplication.getInstance().getSession().getRecentCallMediaCache().getLastUnreadRecentCallMedia(callId);

			if (unreadConversation != null) {
        		String firstPath = null;
        		boolean mediaPathExists = false;
        		
        		if (unreadConversation.sdCardMediaPath != null) {
        			firstPath = unreadConversation.sdCardMediaPath;
        		} else if (unreadConversation.sdCardMediaPath1 != null) {
        			firstPath = unreadConversation.sdCardMediaPath1;
        		}
        		if (firstPath != null && !firstPath.isEmpty()) {
        			mediaPathExists = CommonUtils.isMediaExists(firstPath);
        			if (mediaPathExists) {
        			    // durationText gives null without unread media or a positive length;
        			    // holder.duration then gets a null text.
        			    String durationText = durationText(unreadConversation);
        			    if (durationText != null && !durationText.isEmpty()) {
        			        mediaPathExists = true;
        			    }
        				String thumbnailPath = null;
        				if (CommonUtils.isMediaExists(unreadConversation.sdCardThumbnailPath, "thumbnail" )) 
        				{
                            thumbnailPath = CommonUtils.getVideoThumbnailFileDirPath() +"/" + unreadConversation.sdCardThumbnailPath;
        				} else {
        					mediaPathExists = false;
        				}
        				// The play button plays by callId, which is the call id or the sender id,
        				// depending on which path led here.
        				if ( mediaPathExists && thumbnailPath != null) {
        					holder.duration.setText(durationText);
        					if( !notification.isLive ) {
        					    holder.duration.setVisibility(View.VISIBLE);
        	                    holder.dotSeparator.setVisibility(View.VISIBLE);
        					}
        					
        				    ImageLoader.getInstance().displayImage(Uri.fromFile(new File(thumbnailPath)).toString(), holder.thumbnail, thumbnailOptions);
        					holder.playButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    playRecentCallMedia(callId);

                                }
                            });
        					
        					holder.avatar.setVisibility(View.GONE);
        					holder.thumbnail.setVisibility(View.VISIBLE);
        					holder.playButton.setVisibility(View.VISIBLE);
        					holder.loadingIcon.setVisibility(View.GONE);
        					if( notification.isLive ) {
        					    holder.duration.setVisibility(View.GONE);
                                holder.dotSeparator.setVisibility(View.GONE);
                                holder.liveLabel.setVisibility(View.VISIBLE);

        	                }
        				} else {
        					// Media exists but no thumbnail: the duration and dot are hidden and
        					// the avatar stays as it was.
        					holder.duration.setVisibility(View.GONE);
        					holder.dotSeparator.setVisibility(View.GONE);
        				}
        			}

        		}
            	// Missing media falls back to the avatar state through bindGroupUnread with no
            	// conversation.
            	if ( (!mediaPathExists)) {
        			bindGroupUnread(holder, notification, null);
        		}
			}
		
		}
		
		/**
		 * Splits seconds into h:mm:ss or m:ss: 3725 gives "1:02:05" and 65 gives "1:05".
		 */
		public String formatDuration(long secondsDuration) {
		    long second = (secondsDuration) % 60;
		    long minute = (secondsDuration / 60) % 60;
		    long hour = (secondsDuration / (60 * 60)) % 24;
		  
		    return hour > 0 ? String.format("%d:%02d:%02d", hour, minute, second) : String.format("%d:%02d", minute, second);
		}
		
		/**
		 * Uses the stored duration unless it is empty or "0.0", then probes the file; it keeps
		 * whole seconds, so 4.9 gives "0:04", and anything under 1 s gives null.
		 */
		private String durationText(UnreadConversation unreadConversation) {
			if (unreadConversation == null || unreadConversation.unreadCount <= 0) {
			    return null;
			}
			float fDuration = -1;
			
			if (unreadConversation.mediaDuration != null && !unreadConversation.mediaDuration.isEmpty() && !"0.0".equals(unreadConversation.mediaDuration)) {
			    
			    fDuration = Float.valueOf(unreadConversation.mediaDuration);
			    
			} else if (unreadConversation.sdCardMediaPath != null &&  !unreadConversation.sdCardMediaPath.isEmpty()) {
			    fDuration = OncamVideoFilePlayer.getPlaybackDuration(unreadConversation.sdCardMediaPath);
	        	
			}
			if ( fDuration > 0) {
			    int secondsDuration = (int) fDuration;
				if( secondsDuration > 0 ) {
	            	return formatDuration(secondsDuration);
	            }
			}
			return null;
		}
		
	}
	
	/**
	 * Pages the list: it counts list rows, not groups, and shares the outer canLoadMore with
	 * timeoutHandler, so a finished load re-arms it.
	 */
	public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
        // The minimum amount of items to have below your current scroll
        // position before loading more.
        private int visibleThreshold = 1;
        // The current offset index of data you have loaded
        private int currentPage = 0;
        // The total number of items in the dataset after the last load
        private int previousTotal = 0;

        // Sets the starting page index
        private int startingPageIndex = 0;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        public EndlessScrollListener(int visibleThreshold, int startPage) {
            this.visibleThreshold = visibleThreshold;
            this.startingPageIndex = startPage;
            this.currentPage = startPage;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // A smaller total means the data was replaced, so the page counter and the last total
            // start over.
            if(totalItemCount < previousTotal ) {
            	// The list shrank, so it is assumed to be invalidated and is
                // reset back to the initial state
                currentPage = startingPageIndex;
                previousTotal = totalItemCount;
                // An empty list re-arms loading so the next rows can trigger paging.
                if( totalItemCount == 0 ) canLoadMore = true;
            }
            
            // If the dataset count has grown, the previous load finished:
            // update the current page number and total item count.
            if (canLoadMore && totalItemCount > previousTotal) {
                // Growth means the last load landed: loading disarms until the user nears the end
                // again.
                canLoadMore = false;
                previousTotal = totalItemCount;
                currentPage++;
            }

            // If the visibleThreshold is breached, onLoadMore fetches more data.
            if ( !canLoadMore && totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
        	    // onLoadMore's result becomes canLoadMore: false retries on the next scroll, true
        	    // waits for the list to grow.
        	    canLoadMore = onLoadMore(currentPage+1, totalItemCount);
            }
        }
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            
        }

        // Defines the process for actually loading more data based on page
        // Returns true if more data is being loaded; returns false if there is
        // no more data to load.
        public abstract boolean onLoadMore(int page, int totalItemsCount);
        
    }
	
    /**
     * Downloads recorded call media to local storage on WSPoolManager threads and writes paths,
     * duration and thumbnail back into the media cache.
     */
    public static class RecentCallMediaDownloader {
    	
    	/**
    	 * URL to request time; a synchronized map because pool threads write it while the main
    	 * thread reads it.
    	 */
    	private Map<String, Long> requestMap = Collections.synchronizedMap(new HashMap<String, Long>());
    	private Context context;
    	
    	public RecentCallMediaDownloader(Context context) {
    		this.context = context;
    	}
    	
    	/**
    	 * Downloads the next pending media for a call. A URL asked for within the last 120 s only
    	 * gets onMediaReady; otherwise onMediaReady and then onMediaFinished are posted to the
    	 * main thread.
    	 */
    	public void downloadRecentCallMedia(final String callId, final MediaDownloadListener listener) {
    		final UnreadConversation conversation = OncamApplication.getInstance().getSession().getRecentCallMediaCache().getNextRecentCallMedia(callId);
    		// Nothing is reported when there is no pending media or no URL, so the caller's
    		// listener is never called.
    		if (conversation == null || conversation.mediaUrl == null) {
    			return;
    		}
    		final String url;
    		final String url1;
    		
    		if (!( ""+conversation.mediaUrl).toLowerCase().contains("http")) {
				url = "http://" + conversation.mediaUrl;
				if (conversation.mediaUrl1 != null) {
					url1 = "http://" + conversation.mediaUrl1;
				} else {
					url1 = null;
				}
				
			} else {
				url = conversation.mediaUrl;
				url1 = conversation.mediaUrl1;
			}
    		if (isRecentlyRequested(url)) {
    			listener.onMediaReady();
    			return;
    		}
    		// The time is recorded before the task runs, so a quick second call sees the request
    		// as recent.
    		requestMap.put(url, System.currentTimeMillis());
    		
    		WSPoolManager.WSTask task = new WSPoolManager.WSTask() {
    			boolean succeed = true;
    			@Override
    			public void run() {
    			    // Ready is posted first so the caller can show a placeholder during the
    			    // download.
    			    AsyncNetworkThread.getInstance(
                            AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME
                           ).post(new Runnable() {

                               @Override
                               public void run() {
                                  listener.onMediaReady();
                              
                               }
                           });
    			
    				// The attempt is counted and stored before downloading, so a failure is
    				// already counted when the catch checks the limit.
    				conversation.mediaDownloadAttempt++;
    				OncamApplication.getInstance().getSession().getRecentCallMediaCache().updateRecentCallMediaDownloadCount(conversation);
    				
    				try {
    					if (url != null) {
    						
        					String fileDirectoryPath = null;
        					String extension = "";
        					// The folder comes from messageType; any other type gives no folder,
        					// nothing is written, and the task still reports success.
        					if (conversation.messageType.equals("audio")) {
        						fileDirectoryPath = CommonUtils.getAudioFileDirPath();
        					} else if (conversation.messageType.equals("video")) {
        						fileDirectoryPath = CommonUtils.getVideoFileDirPath();
        						// Video keeps the URL's last dot suffix, such as ".mp4" from
        						// ".../clip.mp4".
        						if (url.contains(".")) {
        							extension = url.substring(url.lastIndexOf("."));
        						}
        					} else if (conversation.messageType.equals("image")) {
    						    fileDirectoryPath = CommonUtils.getImageFileDirPath();
    						}
						
        					if (fileDirectoryPath != null) {
        					    File fileDirectory = new File(fileDirectoryPath);
        					    if ( !fileDirectory.exists() ) {
        					        fileDirectory.mkdirs();
        					    }
        						
        						// nanoTime gives each file a fresh name; the second file gets a
        						// later value.
        						long filename = System.nanoTime(); // to ensure the file is unique
        						
        						File file = new File(fileDirectory, filename + extension);
        						String absoluteFilePath = file.getAbsolutePath();
        						WSFileManager wsfm = new WSFileManager();
        						wsfm.downloadFileSync(url, absoluteFilePath);
        						
        						if (url1 != null) {
        							file = new File(fileDirectory, System.nanoTime() + extension);
            						absoluteFilePath = file.getAbsolutePath();
            						new WSFileManager().downloadFileSync(url1, absoluteFilePath);					
            						conversation.sdCardMediaPath1 = absoluteFilePath;
        						}
        						// The first path is rebuilt from the same name and extension,
        						// matching the file written above.
        						conversation.sdCardMediaPath = new File(fileDirectory, filename + extension).getAbsolutePath();
        						// The probed length is stored as a string, and durationText later
        						// reads it back with Float.valueOf.
        						conversation.mediaDuration = "" + OncamVideoFilePlayer.getPlaybackDuration(conversation.sdCardMediaPath);
        						OncamApplication.getInstance().getSession().getRecentCallMediaCache().updateRecentCallMediaPath(conversation);
        						OncamApplication.getInstance().getSession().getRecentCallMediaCache().updateRecentCallMediaDuration(conversation);
        						updateThumbnailForTimestamp(conversation, filename);
        					}									
    					}
    					
        				
    				} catch (Exception e) {
        				// Any exception marks failure; on the main thread a third failed attempt
        				// removes the media from the cache and lowers the auto-record count.
        				UiUtils.logLn(e.getMessage());
        				succeed = false;
        				AsyncNetworkThread.getInstance(
        				        AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
        				        .post(new AsyncNetworkThread.ResultTask() {
        				            @Override
        				            public Object call() throws Exception {
        				                if (conversation.mediaDownloadAttempt >= 3) {
        				                    //remove from db after 3 failed download attempts
        				                    OncamApplication.getInstance().getSession().getRecentCallMediaCache().removeRecentCallMedia(conversation);
        				                    CommonUtils.decrementAutoRecordCount(context, "KEY_NEW_REQUESTED_AUTO_RECORD");
        				                }
        				                return null;
        				            }    
        				        });
					}
    				// Only success clears the URL, so a failed URL stays blocked for 120 s by
    				// isRecentlyRequested.
    				if (succeed) {
    					requestMap.remove(url);
    				}
    				AsyncNetworkThread.getInstance(
                            AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME
                           ).post(new Runnable() {

                               @Override
                               public void run() {
                                  listener.onMediaFinished(succeed);
                              
                               }
                           });
    			}
    		};
    		WSPoolManager.getInstance().post(task);
    	}
    	
        /**
         * Asks CommonUtils.getVideoThumbnailName for a name from both media paths and stores it
         * when non-null; a null input or no media path returns it unchanged.
         */
        private UnreadConversation updateThumbnailPath(UnreadConversation unreadConversation, String mediaFileFirstNamePart) {
			if (unreadConversation == null) {
				return unreadConversation;
			}
			String mediaPath = null;
			if (unreadConversation.sdCardMediaPath != null) {
				mediaPath = unreadConversation.sdCardMediaPath;
			} else if (unreadConversation.sdCardMediaPath1 != null) {
				mediaPath = unreadConversation.sdCardMediaPath1;
			}
			
			if (mediaPath == null) {
				return unreadConversation;
			}
            
            
            unreadConversation.sdCardThumbnailPath = CommonUtils.getVideoThumbnailName(unreadConversation.sdCardMediaPath, unreadConversation.sdCardMediaPath1);
            if (unreadConversation.sdCardThumbnailPath != null) {
                OncamApplication.getInstance().getSession().getRecentCallMediaCache().updateRecentCallThumbnailPath(unreadConversation);
            }
			
			return unreadConversation;
		}
    	
        private UnreadConversation updateThumbnailForTimestamp(UnreadConversation unreadConversation, long timestamp) {
            
            return updateThumbnailPath(unreadConversation, String.valueOf(timestamp));
        }
		
		/**
		 * Takes the media file name up to its first dot, such as "12345" from "12345.mp4"; a name
		 * with no dot makes substring throw.
		 */
		private UnreadConversation updateThumbnailFromFile(UnreadConversation unreadConversation) {
			String mediaPath = null;
			if (unreadConversation.sdCardMediaPath != null) {
				mediaPath = unreadConversation.sdCardMediaPath;
			} else {
				mediaPath = unreadConversation.sdCardMediaPath1;
			}
			if (mediaPath != null) {
				String filename = new File(mediaPath).getName();
				String timestamp = filename.substring(0, filename.indexOf('.'));
				unreadConversation = updateThumbnailPath(unreadConversation, String.valueOf(timestamp));
			}
			return unreadConversation;
		}
    	
    	/**
    	 * Recent means asked for less than 120 000 ms ago: a request at t gives true at t + 60 000
    	 * and false at t + 130 000.
    	 */
    	public boolean isRecentlyRequested(String url) {
			Long requestedAt = requestMap.get(url);
			if (requestedAt == null) {
				return false;
			}
			if (System.currentTimeMillis() - requestedAt > 120000L) {
				return false;
			} else {
				return true;
			}
    		
    	}

    }
    
    /**
     * onMediaReady comes before a download starts; onMediaFinished comes once after it, with
     * success or failure.
     */
    public interface MediaDownloadListener {
		void onMediaReady();
		void onMediaFinished(boolean succeed);
	}
    
    /**
     * Created once with the view so the same instances can be registered and unregistered.
     */
    private VideoCallListBroadCastReceiver callHistoryReceiver = new VideoCallListBroadCastReceiver();
    private RecordingDownloadReceiver recordingDownloadReceiver = new RecordingDownloadReceiver();
    private AutoRecordedCallMediaReceiver autoRecordReceiver = new AutoRecordedCallMediaReceiver();
    
    /**
     * Redraws the list when a new requested auto-record arrives and the stored count is above 0.
     */
    public class AutoRecordedCallMediaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
 
            try {
                // incoming call media callback
                if (intent.getAction().equals("GotNewRequestedAutoRecord")) {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                    .post(new Runnable() {

                        @Override
                        public void run() {
                            
                            int value = CommonUtils.getAutoRecordCount(getContext(), "KEY_NEW_REQUESTED_AUTO_RECORD");
                            if (value > 0) {
                                callsAdapter.notifyDataSetChanged();
                            }
                        }
                        });

                } 
            } finally {
                // The loading dialog is hidden whatever the action was.
                hideLoading();
            }
        }
    }

	/**
	 * Handles history answers and live-call wipes; registered by registerCallReceiver, so it may
	 * run while paused.
	 */
	public class VideoCallListBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// isBGRefresh lets a background refresh run its check even while the view is paused.
			boolean isGroundLevelHistoryRefresh = intent.getBooleanExtra("isBGRefresh", false);
			if (action.equals("VideoCallHistory")) {

				if(isGroundLevelHistoryRefresh || !isPaused()) {
					// Ends the loading state at once: removes the timeout, hides the bar and
					// re-arms paging.
					timeoutHandler.sendEmptyMessage(HistoryRefreshConstants.refreshWhat);
					// A page answer carries its size ("item"); a call's own update carries none.
					int listed = intent.getIntExtra("item", -1);
					historyEnded = listed >= 0 && listed < maxCallsPerPage;
					// The cache is reloaded only when the broadcast reports inserted rows
					// ("insert" above 0) or nothing is listed yet and the answer listed calls
					// (an empty cache asks the server again, so an empty answer must not reload).
					if (intent.getIntExtra("insert", -1) > 0) {
						refreshCallList();
					} else if ((callNotifications == null || callNotifications.isEmpty()) && listed != 0) {
						refreshCallList();
					}
				}
			} else if( action.equals("WipeLiveCall")) {
			    // A wiped live call always reloads the cache, even while paused, so its LIVE state
			    // clears.
			    UiUtils.logLn("PG: 3606: OncamCallView: VideoCallListBroadCastReceiver: onReceive: WipeLiveCall");
				refreshCallList();
			}
		}
	}
	
	/**
	 * Redraws rows when a recording download ends, so new thumbnails show.
	 */
	private class RecordingDownloadReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	        // download completion callback
	        if (intent.getAction().equals("RecordingDownloadCompleted")) {
	            if ( callsAdapter != null) {
	                callsAdapter.notifyDataSetChanged();
	            }
	        }
	    }
	}
	
	public void logAttach() {
		Log.INFO(TAG, "");
	}
	/*---------------------------------------------------------
	 *	Plus Menu
	 ---------------------------------------------------------*/    
    private ImageView plusMenuButton;
    /**
     * The menu panel whose height is animated; its visibility shows whether the menu is open.
     */
    private View plusMenuLayout;
    private ListView plusMenuList;
    private View plusMenuShader;
    private final MenuClickHandler menuClickHandler = new MenuClickHandler();
    /**
     * Set by a menu click and cleared when the height animation ends, so taps during an animation
     * are ignored.
     */
    private boolean menuBusy = false;
    private View popupLayout;
    
    public boolean isPlusMenuOpen() {
    	Log.INFO(TAG, "");
    	// The menu counts as open while its layout is VISIBLE, which lasts until the closing
    	// animation ends.
    	return plusMenuLayout != null && plusMenuLayout.getVisibility() == View.VISIBLE;
    }
    
	/**
	 * Shrinks the menu from the popup's height to 0 over 200 ms and turns the plus button back
	 * over 150 ms; the animator listener hides the layout at the end.
	 */
	public void closePlusMenu() {

	        plusMenuShader.setAnimation(null);

            // ofInt is the static ValueAnimator factory; each value sets the menu height through
            // menuHeightListener.
            ValueAnimator va = ObjectAnimator.ofInt( 
                    new int[]{ popupLayout.getHeight(), 0 } 
            );
            
            va.addUpdateListener(menuHeightListener);
            
            va.setDuration( 200 );
            va.addListener(menuAnimatorListener);
            
            RotateAnimation rotate = new RotateAnimation( 0, -45,
                    plusMenuButton.getWidth()/2, plusMenuButton.getWidth()/2 );
            
            rotate.setInterpolator(new LinearInterpolator());

            rotate.setRepeatCount(0);
            rotate.setDuration(150);
            // menuRotation 0 tells both listeners the menu is closing: the button ends unrotated
            // and the layout is hidden.
            menuRotation = 0.0f;
            rotate.setAnimationListener(plusRotateListener);
            plusMenuButton.startAnimation(rotate);

            va.start();

			// close DropInPanel
	        try {
				((OncamMainActivity) activity).hideDropinPanel();
				((OncamMainActivity) activity).showBottomBar();
			} catch( Exception e ) {
				
			}
	}

	/**
	 * Grows the menu from 0 to the popup's height, turns the plus button 45 degrees, fades the
	 * shader in over 300 ms and hides the bottom bar.
	 */
	private void openPlusMenu() {

		plusMenuShader.setAnimation(null);
		plusMenuShader.setAlpha(1f);
		
		ValueAnimator va = ObjectAnimator.ofInt( new int[]{ 0, popupLayout.getHeight() } );
        va.addUpdateListener(menuHeightListener);
        va.setDuration( 200 );
        va.addListener(menuAnimatorListener);

		RotateAnimation rotate = new RotateAnimation( 0, 45,
                plusMenuButton.getWidth()/2, plusMenuButton.getWidth()/2 );

        rotate.setInterpolator( new LinearInterpolator() );
        rotate.setRepeatCount(0);
        rotate.setDuration(150);
        // Kept so the rotate listener can leave the button at 45 degrees once the view animation
        // ends.
        menuRotation = 45.0f;
        rotate.setAnimationListener( plusRotateListener );
        
        AlphaAnimation aa = new AlphaAnimation( 0.0f, 1.0f );
        aa.setDuration( 300L );
		plusMenuShader.setAnimation(aa);
		aa.start();

        plusMenuButton.startAnimation(rotate);

        va.start();

		((OncamMainActivity) activity).hideBottomBar();
	}

	/**
	 * Writes each animated value into the layout height, so the panel's height follows the
	 * animation.
	 */
	ValueAnimator.AnimatorUpdateListener menuHeightListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
		    final int animatedValue = (Integer)animation.getAnimatedValue();
		    final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) plusMenuLayout.getLayoutParams();
		    rlp.height = animatedValue; 
		    plusMenuLayout.setLayoutParams(rlp);
		   }
		};
	
	Animator.AnimatorListener menuAnimatorListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
			
		}
		@Override
		public void onAnimationRepeat(Animator animation) {

		}
		// Clears menuBusy and, when closing, hides the layout.
		@Override
		public void onAnimationEnd(Animator animation) {
			menuBusy = false;
            plusMenuLayout.clearAnimation();
            plusMenuLayout.setAnimation(null);
            
            if( menuRotation == 0.0f ) {
            	plusMenuLayout.setVisibility( View.GONE );
            }
		}
		@Override
		public void onAnimationCancel(Animator animation) {

		}
	};
	
	/**
	 * Target rotation after the plus button animation: 45 for open, 0 for closed.
	 */
	public float menuRotation = 0.0f;
	Animation.AnimationListener plusRotateListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		// A view animation does not change the real rotation, so the end value is set on the view
		// here.
		@Override
		public void onAnimationEnd(Animation animation) {
			plusMenuButton.clearAnimation();
			plusMenuButton.setAnimation(null);
			plusMenuButton.setRotation( menuRotation );	
		}
	};
	
	/**
	 * Resets the menu at once with no animation: button unrotated and layout hidden.
	 */
	public void resetPlusMenu() {
		plusMenuButton.setRotation( 0.0f );
		plusMenuLayout.setVisibility( View.GONE );
		
	}

	// handles plus menu
    class MenuClickHandler implements View.OnClickListener, AdapterView.OnItemClickListener{


        /**
         * Toggles the menu unless an animation is running; the layout has to be VISIBLE before the
         * opening animation so the height change shows.
         */
        @Override
        public void onClick(View v) {
            if(  menuBusy == false ) {
            	menuBusy = true;
                
                if( plusMenuLayout.getVisibility() == View.VISIBLE ) {
                    plusMenuLayout.setVisibility( View.VISIBLE );
                    closePlusMenu();
                }
                else {

        			try {
    	        		((OncamMainActivity) activity).showDropinPanel();
    		        } catch( Exception e ) {
    		        
    		        }
        			
                    plusMenuLayout.setVisibility( View.VISIBLE );
                    openPlusMenu();
                }
            }
		}

        /**
         * Runs the tapped action; most actions also close the menu, but the selfie action only
         * switches tab, leaving the drop-in panel and bottom bar as they are.
         */
        @Override
        public void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id ) {
        	if( menuBusy == false ) {
        		
        		menuBusy = true;
        		
                // The menu is hidden before the action so the new screen does not open behind a
                // visible menu.
                plusMenuButton.setRotation( 0.0f );
                plusMenuLayout.setVisibility( View.GONE );
                
               	try {
                    if(menuItems == null && position >= menuItems.size() && menuItems.get(position) == null) {
                    	return;
                    }
                    
                    // position indexes the same menuItems list the adapter shows, so rows and
                    // actions stay matched.
                    switch( menuItems.get(position).action ) {
                        case group_chat:
                            closePlusMenu();
                            openAddMembers();
                        break;
                        
                        case add_contacts:
                            closePlusMenu();
                            openContacts();
                        break;
                        
                        case scan_qr_code:
                            closePlusMenu();
                            openQrScanner();
                        break;
                    
                        case search_hint:
                            closePlusMenu();
                            openSearch();
                        break;
                        
                        case watch_videos_with_friends:
                            closePlusMenu();
                            openYoutubeSearch();
                    	break;
                    	
                        case drop_in_on_friends:
                            closePlusMenu();
                            openDropins();
                        break;
                        case snap_a_selfie:
                            openSnapSelfie();
                        break;
                    
                    }
                }
               	catch( Exception e ) {
               	}
                // menuBusy is cleared here as well as at the animation end, since the selfie
                // action starts no animation.
                menuBusy = false;
            }
        }
        
        private void openDropins() {
        	Intent intent = new Intent(activity, OncamDropinsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }

        private void openAddMembers() {
    		if (activity instanceof OncamMainActivity) {
    			Intent i = new Intent(activity, OncamGroupAddMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			i.putExtra("creatingnewgroup", true);
    			activity.startActivity(i);
    		}
        }
        
        private void openContacts() {
            Intent intent = new Intent(activity, OncamContactsFavouritesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        
        private void openQrScanner() {
            Intent intent = new Intent(activity, QRScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        
        private void openSearch() {
          Intent intent = new Intent(activity, OncamContactsSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          activity.startActivity(intent);
        }
        
        /**
         * Started for a result with the video request code, so the hosting activity gets the
         * chosen video.
         */
        private void openYoutubeSearch() {
        	activity.startActivityForResult(new Intent(activity, YoutubeSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("requestfrom", 0), 
        			YoutubeVideoList.REQUEST_CODE_SELECT_VIDEO); 
 
        }
        
        private void openSnapSelfie() {
            if( activity instanceof OncamMainActivity ) {
                ((OncamMainActivity)activity).selectTab(2);
            }
        }

        /**
         * Clears and refills the shared list in enum order, so repeated calls give no duplicates.
         */
        public List<MenuItem2> buildMenuItems() {
            menuItems.clear();
            menuItems.add(
                    new MenuItem2(
                            R.drawable.ic_group_plus_menu,
                            getString(R.string.group_chat),
                            MenuItem2.MenuAction.group_chat
                    )
            );

            menuItems.add(
                    new MenuItem2(
                            R.drawable.ic_add_user_plus_menu,
                            getString(R.string.add_contacts),
                            MenuItem2.MenuAction.add_contacts
                    )
            );

            menuItems.add(
                    new MenuItem2(
                            R.drawable.ic_scan_qr_code_plus_menu,
                            getString(R.string.scan_qr_code),
                            MenuItem2.MenuAction.scan_qr_code
                    )
            );

            menuItems.add(
                    new MenuItem2(
                            R.drawable.ic_search_plus_menu,
                            getString(R.string.search_hint),
                            MenuItem2.MenuAction.search_hint
                    )
            );

            menuItems.add(
                    new MenuItem2(
                            R.drawable.ic_youtube_plus_menu,
                            getString(R.string.watch_videos_with_friends),
                            MenuItem2.MenuAction.watch_videos_with_friends
                    )
            );
    		menuItems.add(
    				new MenuItem2(
    						R.drawable.ic_drop_in_plus_menu,
    						getString(R.string.drop_in_on_friends),
    						MenuItem2.MenuAction.drop_in_on_friends
    				)
    		);
    		menuItems.add(
    				new MenuItem2(
    						R.drawable.ic_selfie,
    						getString(R.string.snap_a_selfie),
    						MenuItem2.MenuAction.snap_a_selfie
    				)
    		);

    		return menuItems;
    	}
        
    }
    
	/**
	 * The one list used by both CallMenuAdapter and onItemClick.
	 */
	private final List<MenuItem2> menuItems = new ArrayList<MenuItem2>();
	
	/**
	 * One plus menu row: icon resource, label and the action that onItemClick switches on.
	 */
	private static class MenuItem2 {
		enum MenuAction {
			group_chat,
			add_contacts,
			scan_qr_code,
			search_hint,
			watch_videos_with_friends,
			drop_in_on_friends,
			snap_a_selfie
		}
		
		int iconRes;
		String label;
		MenuAction action;

        public MenuItem2( final int res, final String label, final MenuAction act ) {
			this.iconRes = res;
			this.label = label;
			action = act;
		}
	}
	
	/**
	 * Shows the menu items, reusing row views through a holder kept in each view's tag.
	 */
	class CallMenuAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<MenuItem2> menuItems;
		
		
		private class MenuItemViewHolder {
			ImageView icon;
			TextView label;
		}

		public CallMenuAdapter( Context context, List<MenuItem2> menuItems ) {
			inflater = LayoutInflater.from( context );
			this.menuItems = menuItems;
		}

		MenuItemViewHolder holder;

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return getMenuItem(arg0);
		}
		
		public MenuItem2 getMenuItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if( convertView == null )
			{				
				convertView = inflater.inflate(R.layout.v4_call_view_menu_item, null);

				holder = new MenuItemViewHolder();		
				holder.icon = (ImageView) convertView.findViewById(R.id.res);
				holder.label = (TextView) convertView.findViewById(R.id.title);

				convertView.setTag(holder);
			}
			else
			{
				holder = (MenuItemViewHolder) convertView.getTag();
			}
	
			holder.label.setText(getMenuItem(position).label);
			holder.icon.setImageResource(getMenuItem(position).iconRes);
	
			return convertView;
		}
	}
	
    /**
     * Finds the plus menu views and wires the click handler to both the button and the list;
     * popupLayout lives in the activity's layout, not in this view.
     */
    private void findPlusMenuViews() {
        plusMenuButton = (ImageView) findViewById(R.id.plusMenuImageView);
		plusMenuList = (ListView) findViewById(R.id.plusMenuItemListView);
		plusMenuLayout = findViewById(R.id.plusMenuLayout);
		plusMenuShader = findViewById(R.id.plusMenuItemListViewBgShader);
		
		popupLayout = activity.findViewById(R.id.popupLayout);

        plusMenuButton.setOnClickListener( menuClickHandler );
        plusMenuList.setOnItemClickListener(menuClickHandler);

        plusMenuList.setAdapter( new CallMenuAdapter( getContext(), menuClickHandler.buildMenuItems() ) );
    }
    
    /**
     * Last total passed to updateStreamScore; the score screen gets it on click.
     */
    int streamPoints = 0;
    
    /**
     * Stores the first total seen, replaces it with a new point when one differs, and shows "+N"
     * when N is not 0. With new 3 and total 40, the badge shows "+40" before the score view was
     * seen and "+3" after.
     */
    public void updateStreamScore(int newStreamPoint, int totalCalculatedStreamPoints) {
        UiUtils.logLn("PG3074: streampoints total:" + totalCalculatedStreamPoints + " newpoint:" + newStreamPoint);
        
        streamPoints = totalCalculatedStreamPoints;
    	AppPreferences appPreferences = new AppPreferences();
    	// The stored value is set only while it is 0, so the first total seen becomes the
    	// baseline.
    	if (appPreferences.getInt("stream_score_view", 0) == 0) {
    		appPreferences.edit().putInt("stream_score_view", totalCalculatedStreamPoints).apply();
    	} 
    	
        boolean bStreamScoreViewSeen = appPreferences.getBoolean("stream_score_open_view", false);
        
        int newPoint = 0;
        
        if (newStreamPoint != totalCalculatedStreamPoints && newStreamPoint > 0) {
        	appPreferences.edit().putInt("stream_score_view", newStreamPoint).apply();
        	newPoint = appPreferences.getInt("stream_score_view", 0);
        }
        
        // once the score view was opened only the newly viewed points are shown
        if (bStreamScoreViewSeen) {
        	totalCalculatedStreamPoints = newPoint;
        }
        
        // A zero count leaves the badge as it was; this method only ever shows it.
        if( totalCalculatedStreamPoints != 0 ) {
            streamPointsText.setText( "+" + totalCalculatedStreamPoints );
            streamPointsLayout.setVisibility( View.VISIBLE );
        }
        
    }
    
    class StreamScoreClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The badge hides when tapped and the score screen opens with the stored total.
			streamPointsLayout.setVisibility( View.GONE );
			Intent intent = new Intent(activity, OncamStreamScoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("totalPoint", streamPoints);
            activity.startActivity(intent);
		};
    }
    
    /**
     * While a recording plays, back goes to the player; otherwise false lets the host handle it.
     */
    @Override
	public boolean onBackPressed() {
		if (mediaQueuePlayer != null) {
    		return mediaQueuePlayer.onBackPressed();
		}
		return false;
	}
    
    /**
     * Unread recording to resume in onResume, set when playback or a share preview is left
     * unfinished.
     */
    private UnreadConversation pendingConversation = null;
    /**
     * Conversation in the share preview, moved to pendingConversation if sharing is deferred.
     */
    private UnreadConversation pendingShareConversation = null;

    /**
     * Asks the media cache for the call's recording and plays it; exceptions are only printed.
     */
    private void playRecentCallMedia(final String callId) {
        pendingConversation = null;

        try {
            UnreadConversation unreadConversation = OncamApplication.getInstance().getSession().getRecentCallMediaCache()
                .playRecentCallMedia(callId);
            
            startRecentCallPlayback(unreadConversation, callId);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Unread recordings play in a full-screen queue player; read ones open the share preview.
     */
    private void startRecentCallPlayback(final UnreadConversation unreadConversation, final String callId) {
        pendingConversation = null;

        try {
            if( unreadConversation != null ) {
                if( unreadConversation.unreadCount != 0 ) {
                    List<UnreadConversation> auto = new ArrayList<UnreadConversation>();
                    auto.add(unreadConversation);
                    
                    int duration = 0;
                    int offset = 0;
                    
                    // Sums each item's length in seconds, with at least 1 each: "4.6" gives 5 and
                    // "0.0" probes the file. A null duration string throws and nothing plays.
                    while( offset < auto.size() ) {
                        final UnreadConversation autoConv = auto.get(offset++);
                        final float floatDuration = Float.valueOf(autoConv.mediaDuration);
                        int mediaDuration = Math.round(floatDuration > 0.0f ? floatDuration
                            : OncamVideoFilePlayer.getPlaybackDuration(autoConv.sdCardMediaPath));
                        duration += mediaDuration > 0 ? mediaDuration : 1;
                    }
                    
                    ((OncamMainActivity) activity).mPager.disableSwipe();
                    ((OncamMainActivity) activity).hidePopupChrome();
                    
                    // The player gets the one-item list and total duration, and swipe and popup
                    // chrome are disabled first so playback stays full screen.
                    mediaQueuePlayer = new AutoRecordingPlayerView(activity, auto, duration);
                    
                    mediaQueuePlayer.setCallBackPandingList(false);
                    mediaQueuePlayer.setPlayBackListener(new PlaybackListener() {
                        
                        @Override
                        public void onPlaybackProgress(long millisecondsPlayed) {}
                        
                        @Override
                        public void onPlaybackList( List<UnreadConversation> pendingList ) {
                            // keep the first still unread conversation to resume it later
                            if( pendingList != null && ! pendingList.isEmpty() ) {
                                // Only an item still marked unread is kept to resume later.
                                if( pendingList.get(0).readStatus == 0 ) {
                                    pendingConversation = pendingList.get(0);
                                    
                                }
                            }
                            onFinished();
                        }
                        
                        // Removes the player and restores swipe, chrome and bottom bar, then
                        // lowers the auto-record count, redraws and removes the recording from the
                        // server by senderId.
                        @Override
                        public void onFinished() {
                            
                            mediaContainer.removeAllViews();
                            mediaQueuePlayer = null;
                            
                            // Only playback started from a row has a callId; a resumed
                            // conversation passes null and stays in the recent list.
                            if( callId != null )
                                OncamXmppConnection.getInstance().removeSnapMediaFromRecent(callId);
                            
                            ((OncamMainActivity) activity).mPager.enableSwipe();
                            ((OncamMainActivity) activity).showPopupChrome();
                            ((OncamMainActivity) activity).showBottomBar();
                            
                            CommonUtils.decrementAutoRecordCount(getContext(), "KEY_NEW_REQUESTED_AUTO_RECORD");
                            callsAdapter.notifyDataSetChanged();
                            OncamXmppConnection.getInstance().removeAutoRecordingFromServer(Arrays.asList(new String[] { unreadConversation.senderId }));
                        }
                    });
                    
                    // Added last, after the listener is set, so any finish callback finds it in
                    // place.
                    mediaContainer.addView(mediaQueuePlayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    ((OncamMainActivity) activity).hideBottomBar();
                    
                } else if( unreadConversation.unreadCount == 0 ) {
                    playUnreadConversation(unreadConversation);
                }
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    private ViewGroup dropInMeContainer;
    private ViewGroup dropInGrantedContainer;
    private TextView dropInMeText;
    private TextView dropInGrantedText;
    
    /**
     * Finds the two drop-in badges, fills them from stored counts and opens the request list or
     * the drop-ins screen on tap.
     */
    public void setupDropinNotifications() {
    	dropInMeContainer = (ViewGroup) findViewById(R.id.noti_dropin_me_container);
    	dropInGrantedContainer = (ViewGroup) findViewById(R.id.noti_dropin_granted_container);

    	dropInMeText = (TextView) findViewById(R.id.tv_noti_dropin_me);
    	dropInGrantedText = (TextView) findViewById(R.id.tv_noti_dropin_granted);
    	
    	refreshDropinBadge("NEW_REQUESTED_DROPINS", dropInMeContainer, dropInMeText);
    	refreshDropinBadge("NEW_GRANTED_DROPINS", dropInGrantedContainer, dropInGrantedText);

    	dropInMeContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.TRACE(TAG, "user clicked notifications header icon");
				Intent intent = new Intent(activity, OncamDropInMeRequestListActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
			}
		});
    	
    	dropInGrantedContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.TRACE(TAG, "user clicked followers header icon");
				Intent intent = new Intent(activity, OncamDropinsActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("start_in_dropin_on_them", true);
				activity.startActivity(intent);
			}
		});
    	
    }

	/**
	 * Refreshes only the badge whose action arrived; other actions are ignored.
	 */
	public void onDropinNotification(String action){
	    
		if("GotNewRequestedDropin".equals(action)){
			refreshDropinBadge("NEW_REQUESTED_DROPINS", dropInMeContainer, dropInMeText);
		} else  if("GotNewGrantedDropin".equals(action)){
			refreshDropinBadge("NEW_GRANTED_DROPINS", dropInGrantedContainer, dropInGrantedText);
		}

	}

	/**
	 * Reads the unread count from default shared preferences, 0 when missing.
	 */
	private void refreshDropinBadge(String pref, ViewGroup container, TextView text){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		int unreadCount = prefs.getInt(pref, 0);
		noti(unreadCount, container, text);
	}
	/**
	 * A positive count shows the badge as "+N"; zero or less hides it and clears its text.
	 */
	private void noti(int unreadCount, ViewGroup container, TextView text) {
		if(unreadCount > 0){
			container.setVisibility(View.VISIBLE);
			text.setText("+" + unreadCount);
		} else {
			container.setVisibility(View.GONE);
			text.setText("");
		}
		container.invalidate();
    }

	// Opens the share preview for an already read conversation, with the second media file when it exists.
	private void playUnreadConversation(UnreadConversation conversation) {
		File secondFile = null;
		pendingConversation = null;
		File firstFile = new File(conversation.sdCardMediaPath);
		if (conversation.sdCardMediaPath1 != null) {
			File file = new File(conversation.sdCardMediaPath1);
			if (file.exists()) {
				secondFile = file;
			}
		}
		// Kept so onShareDeferred can hand it to pendingConversation for onResume to play again.
		pendingShareConversation = conversation;
		if (secondFile != null) {
			((OncamMainActivity) activity).getSharePreviewPlayer().showDualPreview(firstFile, conversation.mediaUrl,
					secondFile, conversation.mediaUrl1, false, shareCallback);
		} else {
			((OncamMainActivity) activity).getSharePreviewPlayer().showPreview(firstFile, conversation.mediaUrl,
					false, shareCallback);
		}
	}
	
   /**
    * Sends shared recordings over XMPP and redraws the list; every outcome clears
    * pendingShareConversation.
    */
   SharePreviewPlayerView.SharePreviewCallback shareCallback = new SharePreviewPlayerView.SharePreviewCallback() {
        
        // Uses the longer of the two lengths and caps it at 10 s, with 10 also used for zero or
        // less: (4.2, -1) gives 4.2, (0, -1) gives 10 and (12, 3) gives 10.
        private float clampSeconds(float front, float back) {
            float duration = Math.max(front, back);

            if (duration <= 0 || duration > 10) {

                return 10;

            }

            return duration;
        }
        
		@Override
		public void onShareCleared() {
			if (callsAdapter != null) {
                callsAdapter.notifyDataSetChanged();
            }

            pendingShareConversation = null;
		}
		
		@Override
		public void onShareDismissed(final int mediaType, final List<SharePopupView.ShareTarget> shareTarget,final File mediaFile) {
		  
		    pendingShareConversation = null;
		}
		
		// Deferring moves the preview conversation to pendingConversation so onResume offers it
		// again.
		@Override
		public void onShareDeferred() {
		    if (pendingShareConversation != null) {
		        pendingConversation = pendingShareConversation;
		        pendingShareConversation = null;
		    }
		}
		
		// Sends one message to all selected users and one per group with the group media type;
		// with no target list one message goes out with no recipients.
		@Override
		public void onShareSingle(final int mediaType, final List<SharePopupView.ShareTarget> shareTarget,
				final File mediaFile, final String remoteUrl,
				final float duration) {
			if (remoteUrl != null) {

                final float clampedDuration = clampSeconds(duration, -1);

                if (shareTarget != null) {


                    // Targets are split so users share one message while each group gets its own.
                    List<String> friends = new ArrayList<String>();
                    List<String> groups = new ArrayList<String>();
                    for(SharePopupView.ShareTarget target : shareTarget) {
                        if(target.type == SharePopupView.ShareTargetType.Group ) {
                            groups.add(target.userId);
                        } else if(target.type == SharePopupView.ShareTargetType.User ) {
                            friends.add(target.userId);
                        }
                    }
                    if(!friends.isEmpty()) {
                        OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(false,
                                mediaType,
                                friends,
                                remoteUrl,
                                clampedDuration,
                                2);
                    }

                    for(String group : groups) {
                        List<String> oneGroup = new ArrayList<String>();
                        oneGroup.add(group);
                        OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(false,
                                10004,
                                oneGroup,
                                remoteUrl,
                                clampedDuration,
                                2);
                    }
                } else {

                    OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(false,
                            mediaType,
                            null,
                            remoteUrl,
                            clampedDuration,
                            2);
                }
            }

            if (callsAdapter != null) {
                callsAdapter.notifyDataSetChanged();
            }


            pendingShareConversation = null;
		}
		
		// Same as onShareSingle but with both URLs joined by ", " and the longer clamped length.
		@Override
		public void onShareDual(final int mediaType, final List<SharePopupView.ShareTarget> shareTarget,final File mediaFile1,
				final String remoteUrl1, final float duration1,
				final File mediaFile2, final String remoteUrl2,
				final float duration2) {

			if (remoteUrl1 != null || remoteUrl2 != null) {
                
                final String remoteUrlString;
                
                if( remoteUrl2 != null )
                    remoteUrlString = remoteUrl1 + ", " + remoteUrl2;
                else
                    remoteUrlString = remoteUrl1;

                final float clampedDuration = clampSeconds( duration1, duration2 );

                if (shareTarget != null) {


                    List<String> friends = new ArrayList<String>();
                    List<String> groups = new ArrayList<String>();
                    for(SharePopupView.ShareTarget target : shareTarget) {
                    	if(target.type == SharePopupView.ShareTargetType.Group ) {
                    		groups.add(target.userId);
                    	} else if(target.type == SharePopupView.ShareTargetType.User ) {
                    		friends.add(target.userId);
                    	}
                    }
                    if(!friends.isEmpty()) {
                    	OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(false,
                    			mediaType,
                    			friends,
                    			remoteUrlString,
                                clampedDuration,
                                2);
                    }
                    
                    for(String group : groups) {
                    	List<String> oneGroup = new ArrayList<String>();
                    	oneGroup.add(group);
                    	OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(false,
                    			10004,
                    			oneGroup,
                    			remoteUrlString,
                    			clampedDuration,
                    			2);
                    }
                } else {

                    OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(false,
                            mediaType,
                            null,
                            remoteUrlString,
                            clampedDuration,
                            2);
                }
            }

            if (callsAdapter != null) {
                callsAdapter.notifyDataSetChanged();
            }


            pendingShareConversation = null;

		}

		
	};

    /**
     * Ordinals 0 and 1 are the two child view types and have to stay below getChildTypeCount.
     */
    private enum ChildViewType {
        CHILD_TITLE,
        CHILD_ITEM
    }
}
