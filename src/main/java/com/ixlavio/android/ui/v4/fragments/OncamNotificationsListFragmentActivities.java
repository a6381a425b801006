/*
 * Shows a paged, date-sorted list that mixes grouped notification rows with tagged feed posts.
 * Group rows come from the HTTP service call v4_getAggregatedNotifications. Posts come from an
 * XMPP ad-hoc command whose reply arrives as a "FetchedProfilePostList" broadcast. Both results
 * are staged in pendingItems and merged into items only once neither load is outstanding. Most
 * completion work is posted to the AsyncNetworkThread MAIN_THREAD_NAME thread, and the scroll
 * listener asks both sources for their next page together. Creating the fragment also marks all
 * notifications read.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.model.AggregatedNotification;
import com.ixlavio.android.model.AggregatedNotificationType;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.NewsFeedActionPair;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamNotificationTypeListActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.components.PullToRefreshListView;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.AdHocCommandData;

public class OncamNotificationsListFragmentActivities extends BaseFragment
{

	private final static String TAG = OncamNotificationsListFragmentActivities.class.getSimpleName();

	/**
	 * Created on the first showProgress call and reused after that; it is never recreated.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * The list and its adapter are built in onCreateView; the network callbacks use them later
	 * through refreshAdapter.
	 */
	private ListView listView;
	private NotificationsAdapter adapter;

	/**
	 * Dedicated thread for sending XMPP packets, so the send in loadPostList does not run on the
	 * caller's thread.
	 */
	private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");

	private DisplayImageOptions imageOptions;

	/**
	 * Registered only between onResume and onPause.
	 */
	private PostListBroadCastReceiver postListReceiver = new PostListBroadCastReceiver();

	/**
	 * Backing list the adapter reads; it holds AggregatedNotificationType and ItemForFeedPost
	 * objects, re-sorted by date on each merge.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	private PullToRefreshListView refreshListView;
	
	/**
	 * Both page counters start at 1 and advance together in OnScrollPagingListener; the aggregated
	 * call sends aggregatedPage with a page size of 25, the post query derives a 10-item range
	 * from postPage.
	 */
	private int aggregatedPage = 1;
	private int postPage = 1;

	/**
	 * Both start true because onCreateView starts both loads at once; while either is true,
	 * refreshAdapter defers the merge and the scroll listener will not request another page.
	 */
	private boolean aggregatedLoading = true;
	private boolean postsLoading = true;
	/**
	 * Set in onPause to whether a post reply was still outstanding, and read in onResume to decide
	 * whether to re-request the page.
	 */
	private boolean pausedWhileLoading = false;

	/**
	 * Rows fetched for the current page, held here until both loads finish so items changes in one
	 * sorted step.
	 */
	private ArrayList<Object> pendingItems = new ArrayList<Object>();

	/**
	 * One accumulating group per notification type, null until that type first returns users; the
	 * number in Index_Type selects the description text in getView.
	 */
	private AggregatedNotificationType dropinRequestGroup;
	private AggregatedNotificationType grantTxtGroup;
	private AggregatedNotificationType grantTxtPrivGroup;
	private AggregatedNotificationType grantTxtPrivDropinGroup;
	private AggregatedNotificationType followGroup;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// A RemoteException from marking everything read is only logged, so the fragment is still
		// built.
		super.onCreate(savedInstanceState);

		try
		{
			markAllRead();
		}
		catch (RemoteException e)
		{
			Log.ERROR(TAG, "RemoteException marking all notifications as read.");
			e.printStackTrace();
		}
				
		// Every avatar state (loading, empty URI, failure) shows the same placeholder, and loaded
		// images are cached in memory and on disc.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar) // resource
																								// or
																								// drawable
		.showImageForEmptyUri(R.drawable.avatar) // resource or drawable
		.showImageOnFail(R.drawable.avatar) // resource or drawable
		.cacheInMemory(true).cacheOnDisc(true).build();
	}

	/**
	 * Delegates to markAllNotificationsRead; onCreate catches the RemoteException either may
	 * throw.
	 */
	private void markAllRead() throws RemoteException
	{

		markAllNotificationsRead();
	}

	private void markAllNotificationsRead() throws RemoteException
	{
		// Reads the device id from the current session and passes both to the service to mark
		// every notification read.
		OncamApplication app = OncamApplication.getInstance();
		OncamSession session = app.getSession();

		String deviceId = session.getDeviceId();

		app.getService().markAllNotificationsAsRead(session, deviceId, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.INFO(TAG, "");

		// Inflated with a null parent, so the layout's root parameters are not applied against the
		// container.
		View root = inflater.inflate(R.layout.v4_base_listview, null);

		listView = (ListView) root.findViewById(R.id.list);
		listView.setOnScrollListener(new OnScrollPagingListener());

		adapter = new NotificationsAdapter();
		listView.setAdapter(adapter);
		// Only group rows react to a tap; feed post rows fall through and open nothing here, and
		// their avatar handles taps instead.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id)
			{
				Object selectedItem = adapter.getItemAtPosition(position);
				if(selectedItem instanceof AggregatedNotificationType)
				{
					AggregatedNotificationType typeObj = (AggregatedNotificationType) selectedItem;
					
					Log.INFO(TAG, "Clicked ListItem : AggregatedNotificationType : " + typeObj.Index_Type);
					Intent intent = new Intent(getActivity(), OncamNotificationTypeListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The type list activity receives the group's Index_Type, for example 115 for
					// the follow group.
					intent.putExtra("aggregated_type", typeObj.Index_Type);
					startActivity(intent);
				}
			}
		});

		// The dialog is shown only for this first load. Paging does not show it again.
		showProgress();
		// Both requests start together, and the two loading flags stay true until each finishes,
		// so the first merge waits for both.
		loadAggregatedList();
		loadPostList();

		return root;
	}

	@Override
	public void onResume()
	{

		// Because the receiver is only registered while resumed, a reply broadcast during a pause
		// is never delivered here.
		getActivity().registerReceiver(postListReceiver,
				new IntentFilter("FetchedProfilePostList"));
		// A post list reply may have been sent while paused, so the page is requested again. Posts
		// that reply left on the connection are dropped first, so they are not added twice.
		if (pausedWhileLoading && postsLoading)
		{
			OncamXmppConnection.getInstance().getProfilePostList().clear();
			loadPostList();
		}

		super.onResume();
	}

	@Override
	public void onPause()
	{

		getActivity().unregisterReceiver(postListReceiver);
		// Captures whether the post reply is still pending at this moment, since that reply may be
		// missed while unregistered.
		pausedWhileLoading = postsLoading;

		super.onPause();
	}
	
	/**
	 * Requests one page of grouped notifications. Every outcome (result, bulk result, error, or an
	 * exception from the call) clears aggregatedLoading, ends the pull refresh and dismisses the
	 * dialog.
	 */
	private void loadAggregatedList()
	{
		Log.INFO(TAG, "");
		// Load aggregated list of notifications
		IOncamHTTPResponse.Stub onHttpResponseInterface = new IOncamHTTPResponse.Stub()
		{

			@Override
			public void onResult(boolean status, final HTTPObject result, Bundle extended) throws RemoteException
			{
				Log.INFO(TAG, "Aggregated list was retrieved.");
				// The result is handled on the MAIN_THREAD_NAME thread, so the group fields,
				// pendingItems and the adapter are touched on one thread instead of the service
				// callback thread.
				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
				{

					@Override
					public void run()
					{
						// A null result skips grouping but still clears the flag, so
						// refreshAdapter can still merge any posts that are waiting.
						AggregatedNotification aggregated_notifications = (AggregatedNotification) result;
						if (aggregated_notifications != null)
						{
							// A group row is queued for items only on its first non-empty batch.
							// Later pages append users to the same object, so each group appears
							// at most once, and its userList is never empty once it is listed.
							if(aggregated_notifications.typeRequestDropin != null && aggregated_notifications.typeRequestDropin.userList.size() > 0)
							{
								if(dropinRequestGroup == null)
								{
									dropinRequestGroup = new AggregatedNotificationType();
									// 111 selects the dropin-request strings in getView; the other
									// groups pair 112 to 115 with their own strings the same way.
									dropinRequestGroup.Index_Type = 111;
									pendingItems.add(dropinRequestGroup);
								}
								dropinRequestGroup.userList.addAll(aggregated_notifications.typeRequestDropin.userList);
							}
							if(aggregated_notifications.typeGrantTxt != null && aggregated_notifications.typeGrantTxt.userList.size() > 0)
							{
								if(grantTxtGroup == null)
								{
									grantTxtGroup = new AggregatedNotificationType();
									grantTxtGroup.Index_Type = 112;
									pendingItems.add(grantTxtGroup);
								}
								grantTxtGroup.userList.addAll(aggregated_notifications.typeGrantTxt.userList);
							}
							if(aggregated_notifications.typeGrantTxtPriv != null && aggregated_notifications.typeGrantTxtPriv.userList.size() > 0)
							{
								if(grantTxtPrivGroup == null)
								{
									grantTxtPrivGroup = new AggregatedNotificationType();
									grantTxtPrivGroup.Index_Type = 113;
									pendingItems.add(grantTxtPrivGroup);
								}
								grantTxtPrivGroup.userList.addAll(aggregated_notifications.typeGrantTxtPriv.userList);
							}
							if(aggregated_notifications.typeGrantTxtPrivDropin != null && aggregated_notifications.typeGrantTxtPrivDropin.userList.size() > 0)
							{
								if(grantTxtPrivDropinGroup == null)
								{
									grantTxtPrivDropinGroup = new AggregatedNotificationType();
									grantTxtPrivDropinGroup.Index_Type = 114;
									pendingItems.add(grantTxtPrivDropinGroup);
								}
								grantTxtPrivDropinGroup.userList.addAll(aggregated_notifications.typeGrantTxtPrivDropin.userList);
							}
							if(aggregated_notifications.typePnFollow != null && aggregated_notifications.typePnFollow.userList.size() > 0)
							{
								if(followGroup == null)
								{
									followGroup = new AggregatedNotificationType();
									followGroup.Index_Type = 115;
									pendingItems.add(followGroup);
								}
								followGroup.userList.addAll(aggregated_notifications.typePnFollow.userList);
							}
						}

						// Set directly rather than through endAggregatedLoading because this code
						// is already running on the MAIN_THREAD_NAME thread.
						aggregatedLoading = false;
						refreshAdapter();
						finishRefresh();
						hideProgress();
					}
				});
			}

			@Override
			public void onBulkResult(boolean status, HTTPObject[] result, Bundle extended) throws RemoteException
			{
				// The bulk and error callbacks end the refresh and the dialog, and clear
				// aggregatedLoading.
				endAggregatedLoading();
				finishRefresh();
				hideProgress();
			}

			@Override
			public void onError(ParcelableException e) throws RemoteException
			{
				Log.ERROR(TAG, "Error retrieving aggregated list.");
				OncamApplication.exceptionTrap(e.getException());
				endAggregatedLoading();
				finishRefresh();
				hideProgress();
			}
		};

		try
		{
			Log.INFO(TAG, "Calling web service to retrieve aggregated list.");
			// aggregatedPage is read at call time, so a scroll that has just incremented it
			// requests the next page of 25.
			OncamApplication.getInstance()
					.getService()
					.v4_getAggregatedNotifications(
							OncamApplication.getInstance().getSession().getUserId(),
							aggregatedPage, 25, onHttpResponseInterface);
		}
		catch (RemoteException e)
		{
			// If the call itself fails, no callback will come, so the same cleanup as onError runs
			// here to keep paging and the merge from waiting forever.
			OncamApplication.exceptionTrap(e);
			endAggregatedLoading();
			finishRefresh();
			hideProgress();
		}
		catch (Exception e)
		{
			OncamApplication.exceptionTrap(e);
			endAggregatedLoading();
			finishRefresh();
			hideProgress();
		}
	}
	
	/**
	 * Posts the pull-to-refresh completion; it does nothing while refreshListView is null.
	 */
	private void finishRefresh()
	{
		AsyncNetworkThread.getInstance(
				AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
				new Runnable()
				{
					@Override
					public void run()
					{
						if (refreshListView != null)
							refreshListView.onRefreshComplete();
					}
				});
	}

	/**
	 * Clears the flag and retries the merge on the MAIN_THREAD_NAME thread, in the same order as
	 * the success path, so callers on other threads never write the flag themselves.
	 */
	private void endAggregatedLoading()
	{
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
		{
			@Override
			public void run()
			{
				aggregatedLoading = false;
				refreshAdapter();
			}
		});
	}

	/**
	 * Used when the posts request cannot get a reply (no connection or a send exception), so the
	 * merge and paging are not held up waiting for a broadcast.
	 */
	private void endPostsLoading()
	{
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
		{
			@Override
			public void run()
			{
				postsLoading = false;
				refreshAdapter();
			}
		});
	}

	/**
	 * Merges only once both sources are done. For example, if the aggregated result comes first,
	 * postsLoading is still true and the call returns; the later post broadcast clears it, and
	 * then both batches are added, sorted and shown together.
	 */
	private void refreshAdapter()
	{
		Log.INFO(TAG, "");
		if (aggregatedLoading || postsLoading)
			return;

		// Group objects already in items keep receiving users from later pages in place, so
		// notifyDataSetChanged also refreshes their counts without re-adding them.
		items.addAll(pendingItems);
		pendingItems.clear();
		ListSorter.sortNotificationsByDate(items);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only sends the request for a page of tagged posts; the posts themselves arrive later through
	 * PostListBroadCastReceiver, not through this method's task.
	 */
	private void loadPostList()
	{

		Log.INFO(TAG, "");

		IQ iq = new IQ()
		{
			@Override
			public String getChildElementXML()
			{
				// postPage is read when the XML is built, not when the IQ is created. Page 1 gives
				// start 0 and offset 9, page 2 gives start 10 and offset 19.
				return "<command xmlns='http://jabber.org/protocol/commands' "
						+ "node='feeds' "
						+ "action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'>"
						+ "<field var='post_type'><value>tagged</value></field>"
						+ "<field var='start'><value>" + (postPage - 1) * 10 + "</value></field>"
						+ "<field var='offset'><value>" + ((postPage * 10) - 1) + "</value></field>"
						+ "</x>" + "</command>";
			}
		};

		// This is a static call on IQ, so it sets a class-level default rather than a value for
		// this packet only.
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo("feeds@storage.xmpp.example");
		iq.setType(IQ.Type.GET);

		// Building this log line calls getChildElementXML, which reads postPage at that moment.
		Log.INFO(TAG, "IQ xml : " + iq.toXML());

		xmppThread.post(new AsyncNetworkThread.ResultTask()
		{
			@Override
			public Object call() throws Exception
			{
				return sendPacket();
			}

			public Void sendPacket() throws Exception
			{
				// Without a connection nothing is sent, so the loading flag is cleared here
				// instead of waiting for a broadcast that cannot come.
				if (OncamXmppConnection.getInstance().getConnection() != null)
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				else
					endPostsLoading();

				return null;
			}

			@Override
			public void onException(Exception e)
			{
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
				endPostsLoading();
			}
		});
	}

	/**
	 * Queues the fetched posts for items and then clears the shared list on the connection, so
	 * the same posts are not added again with the next page.
	 */
	public class PostListBroadCastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			// The filter registered in onResume has only this action, but the action is checked
			// again before the shared list is used.
			String action = intent.getAction();

			Log.INFO(TAG, "PostListBroadCastReceiver action is : " + action);

			if (action.equals("FetchedProfilePostList"))
			{
				// Posts are queued only while a page is outstanding; a reply arriving when none is
				// pending is cleared and dropped.
				if (postsLoading)
					pendingItems.addAll(OncamXmppConnection.getInstance().getProfilePostList());
				OncamXmppConnection.getInstance().getProfilePostList().clear();
				
				// Written directly because the broadcast is delivered to this receiver's callback.
				// The pull refresh ends here, but the progress dialog does not.
				postsLoading = false;
				refreshAdapter();
				finishRefresh();
			}
		}
	}

	/**
	 * Builds the dialog once as indeterminate and not cancelable, so it stays up until
	 * hideProgress runs; only the aggregated-list paths call that.
	 */
	public void showProgress()
	{
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.loading));
		}
		
		progressDialog.show();
	}
	
	/**
	 * Dismissal is posted to the MAIN_THREAD_NAME thread, so the service callbacks may call this
	 * from any thread, and it is skipped if the dialog is not showing.
	 */
	public void hideProgress()
	{
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
		{

			@Override
			public void run()
			{
				if (this != null && progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Triggers the next page of both sources when the user nears the end of the list, and waits
	 * for new rows before it can trigger again.
	 */
	private class OnScrollPagingListener implements AbsListView.OnScrollListener
	{

		/**
		 * Pages are requested when no more than 25 rows remain below the visible ones.
		 */
		private int prefetchThreshold = 25;
		private int lastVisibleCount = 0;
		/**
		 * True while waiting for the row count to grow past lastVisibleCount; this keeps one
		 * page's rows from firing several requests.
		 */
		private boolean measuring = true;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount)
		{
			// Measuring ends only once the count exceeds the last recorded total. If a page adds
			// no rows, it stays true and no further page is requested.
			if (measuring)
			{
				if (totalItemCount > lastVisibleCount)
				{
					measuring = false;
					lastVisibleCount = totalItemCount;
				}
			}

			if (!measuring && !aggregatedLoading && !postsLoading)
			{
				// Rows left below the screen are totalItemCount - visibleItemCount -
				// firstVisibleItem. For example, with 30 rows, 8 visible and first 0, 22 <= 25
				// triggers a load.
				if (totalItemCount - visibleItemCount <= (prefetchThreshold + (firstVisibleItem)))
				{
					Log.INFO(TAG, "");
					// Both counters and both flags change together, so the two sources always
					// advance page by page in step.
					aggregatedPage++;
					postPage++;
					aggregatedLoading = true;
					postsLoading = true;
					loadAggregatedList();
					loadPostList();
					// Re-arms measuring with lastVisibleCount still at the old total, so no
					// request fires again until the new rows arrive.
					measuring = true;
				}
			}
		}
	}

	/**
	 * Draws items with one layout per row kind; every call inflates a fresh row, so the views
	 * captured in each branch belong to that row alone.
	 */
	private class NotificationsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is just the position; it changes whenever refreshAdapter re-sorts.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			Object obj = getItem(position);
			if (obj instanceof AggregatedNotificationType)
			{
				Log.INFO(TAG, "getView() : AggregatedNotificationType");
				
				final AggregatedNotificationType notificationType = ((AggregatedNotificationType) obj);
				convertView = getLayoutInflater(getArguments()).inflate(
						R.layout.v4_oncam_notifications_list_item, null);

				// Set avatar next to the notification
				final RoundedImageView avatar = (RoundedImageView) convertView
						.findViewById(R.id.rimg_profile_avatar);
				final TextView fullname = (TextView) convertView.findViewById(R.id.txt_fullname);
				final TextView username = (TextView) convertView.findViewById(R.id.txt_username);
				final TextView desc = (TextView) convertView.findViewById(R.id.txt_desc);
				final TextView time = (TextView) convertView.findViewById(R.id.txt_time);

				// Groups are listed only with a non-empty userList, so userList.get(0) is present;
				// the first user supplies the avatar, names and time.
				ImageLoader.getInstance().displayImage(
						notificationType.userList.get(0).image_url, avatar, imageOptions);
				UiUtils.setFullName(fullname, notificationType.userList.get(0).firstname,
						notificationType.userList.get(0).lastname);
				username.setText("@" + notificationType.userList.get(0).username);
				String descText = "";
				// The multi strings get the first user's firstname and the count of the others;
				// for example, 3 users in group 115 give notification_follow_multi with that name
				// and 2. An unmatched Index_Type leaves the description empty.
				switch (notificationType.Index_Type)
				{
					case 111:
						descText = notificationType.userList.size() == 1 ? getString(
								R.string.notification_requested_dropin_single,
								notificationType.userList.get(0).firstname) : getString(
								R.string.notification_requested_dropin_multi,
								notificationType.userList.get(0).firstname,
								notificationType.userList.size() - 1);
						break;
					case 112:
						descText = notificationType.userList.size() == 1 ? getString(
								R.string.notification_granted_txt_single,
								notificationType.userList.get(0).firstname) : getString(
								R.string.notification_granted_txt_multi,
								notificationType.userList.get(0).firstname,
								notificationType.userList.size() - 1);
						break;
					case 113:
						descText = notificationType.userList.size() == 1 ? getString(
								R.string.notification_granted_txt_privcall_single,
								notificationType.userList.get(0).firstname) : getString(
								R.string.notification_granted_txt_privcall_multi,
								notificationType.userList.get(0).firstname,
								notificationType.userList.size() - 1);
						break;
					case 114:
						descText = notificationType.userList.size() == 1 ? getString(
								R.string.notification_granted_txt_privcall_dropin_single,
								notificationType.userList.get(0).firstname) : getString(
								R.string.notification_granted_txt_privcall_dropin_multi,
								notificationType.userList.get(0).firstname,
								notificationType.userList.size() - 1);
						break;
					case 115:
						descText = notificationType.userList.size() == 1 ? getString(
								R.string.notification_follow_single,
								notificationType.userList.get(0).firstname) : getString(
								R.string.notification_follow_multi,
								notificationType.userList.get(0).firstname,
								notificationType.userList.size() - 1);
						break;
				}
				desc.setText(descText);
				time.setText(NewsFeedActionPair.getDateRight(
						OncamNotificationsListFragmentActivities.this.getActivity(),
						notificationType.userList.get(0).updated_at));

				// Opens the first user's profile using caller_id as the user id.
				avatar.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						startActivity(
								new Intent(getActivity(), OncamProfileActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
										.putExtra("userid",
												notificationType.userList.get(0).caller_id)
										.putExtra("firstname",
												notificationType.userList.get(0).firstname)
										.putExtra("lastname",
												notificationType.userList.get(0).lastname)
										.putExtra("photourl",
												notificationType.userList.get(0).image_url)
										.putExtra("username",
												notificationType.userList.get(0).username));
					}
				});
			}
			else if (obj instanceof org.jivesoftware.smackx.packet.AdHocCommandData.ItemForFeedPost)
			{
				Log.INFO(TAG, "getView() : ItemForFeedPost");
				final org.jivesoftware.smackx.packet.AdHocCommandData.ItemForFeedPost feedPost = (org.jivesoftware.smackx.packet.AdHocCommandData.ItemForFeedPost) obj;
				convertView = getLayoutInflater(getArguments()).inflate(
						R.layout.v4_oncam_profile_post_list_item, null);

				// Set avatar next to the post
				final RoundedImageView avatar = (RoundedImageView) convertView
						.findViewById(R.id.rimg_profile_avatar);
				final TextView fullname = (TextView) convertView.findViewById(R.id.txt_fullname);
				final TextView nickname = (TextView) convertView.findViewById(R.id.txt_nickname);
				final TextView desc = (TextView) convertView.findViewById(R.id.txt_desc);
				final TextView time = (TextView) convertView.findViewById(R.id.txt_time);

				ImageLoader.getInstance().displayImage(feedPost._url2, avatar, imageOptions);
				// Null names become empty strings for display, so the handle shows as a bare "@"
				// until the profile lookup below fills it.
				String firstname = feedPost._fname == null ? "" : feedPost._fname;
				String lastname = feedPost._lname == null ? "" : feedPost._lname;
				String uname = feedPost._username == null ? "" : feedPost._username;
				UiUtils.setFullName(fullname, firstname, lastname);
				nickname.setText("@" + uname);
				desc.setText(feedPost._body);
				time.setText(NewsFeedActionPair.getDateRight(
						OncamNotificationsListFragmentActivities.this.getActivity(),
						DateUtils2.parseDate(feedPost._ts, "yyyy-MM-dd HH:mm:ss")));

				// If any display field is null or empty, the poster's profile is fetched by the
				// numeric form of _userid; this repeats on every getView until those fields are
				// set.
				if (feedPost._username == null || feedPost._username.equals("")
						|| feedPost._fname == null || feedPost._fname.equals("")
						|| feedPost._lname == null || feedPost._lname.equals("")
						|| feedPost._url2 == null || feedPost._url2.equals(""))
				{
					try
					{

						OncamApplication
								.getInstance()
								.getService()
								.getProfileUserInfo(
										false,
										CommonUtils.toInt(feedPost._userid),
										new IOncamHTTPResponse.Stub()
										{

											@Override
											public void onResult(boolean status,
													final HTTPObject object, Bundle extended)
													throws RemoteException
											{
												// The UserInfo is applied on the MAIN_THREAD_NAME
												// thread. It writes into feedPost itself, so later
												// getView calls and the avatar tap see the filled
												// fields.
												AsyncNetworkThread
														.getInstance(
																AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
														.post(new AsyncNetworkThread.ResultTask<Object>()
														{

															@Override
															public Object call() throws Exception
															{
																Log.TRACE(TAG,
																		"State_SyncUserInfo : call()");
																UserInfo userInfo = (UserInfo) object;

																feedPost._username = userInfo
																		.getUserName();
																feedPost._fname = userInfo
																		.getFirstName();
																feedPost._lname = userInfo
																		.getLastName();
																feedPost._url1 = userInfo
																		.getProfileUrl();
																feedPost._url2 = userInfo
																		.getProfileUrl();

																// Only the two name views of this row are updated;
																// the avatar image picks up the new _url2 the next
																// time the row is built.
																UiUtils.setFullName(fullname,
																		feedPost._fname == null ? "" : feedPost._fname,
																		feedPost._lname == null ? "" : feedPost._lname);
																nickname.setText("@"
																		+ feedPost._username);

																return null;
															}

														});
											}

											@Override
											public void onError(ParcelableException e)
													throws RemoteException
											{
												Log.ERROR(
														TAG,
														"getProfileUserInfo : onError");
												e.getException().printStackTrace();
											}

											@Override
											public void onBulkResult(boolean status,
													HTTPObject[] result, Bundle extended)
													throws RemoteException
											{
												Log.TRACE(
														TAG,
														"getProfileUserInfo : onBulkResult");
											}

										});

					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}

				avatar.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						// The profile opens only after all four fields are non-empty, so a tap
						// before the lookup completes does nothing.
						if (feedPost._username != null && !feedPost._username.equals("")
								&& feedPost._fname != null && !feedPost._fname.equals("")
								&& feedPost._lname != null && !feedPost._lname.equals("")
								&& feedPost._url2 != null && !feedPost._url2.equals(""))
						{
							startActivity(new Intent(getActivity(), OncamProfileActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
									.putExtra("userid", CommonUtils.toInt(feedPost._userid))
									.putExtra("firstname", feedPost._fname)
									.putExtra("lastname", feedPost._lname)
									.putExtra("photourl", feedPost._url2)
									.putExtra("username", feedPost._username));
						}
					}
				});
			}

			return convertView;
		}
	}
}
