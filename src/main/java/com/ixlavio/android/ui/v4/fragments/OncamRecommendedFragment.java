/*
 * Lists recommended users page by page and lets the user follow or unfollow each one.
 * onActivityCreated installs the adapter, asks the app's service for page 1 through
 * responseHandler, and adds a scroll listener that requests further pages. Each page response is
 * copied into a fresh list and posted to the UI thread. There updateUserList clears or extends the
 * shared list, under the userListRef lock, and adjusts currentPage. The adapter draws rows
 * straight from that list. A follow tap flips the icon at once, calls setFollowState, and lets
 * FollowResponseHandler settle the icon, the user's follow_status and the progress dialog on the
 * main thread.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.RecommendedUserData;
import com.ixlavio.android.model.RecommendedUserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamRecommendedUsersActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class OncamRecommendedFragment extends MeasuredListFragment
{
	private static final int FIRST_PAGE = 1;
	/**
	 * Starts at FIRST_PAGE, goes up by one for each non-empty page, and becomes -1 after an empty
	 * or null page.
	 */
	protected int currentPage = FIRST_PAGE;
	protected int userId = OncamApplication.getInstance().getSession().getUserId();
	protected UsersAdapter usersAdapter = new UsersAdapter();
	protected List<RecommendedUserInfo> userList = Collections.synchronizedList(new ArrayList<RecommendedUserInfo>());
	/**
	 * The list is written from updateUserList and read by the adapter. The AtomicReference object
	 * also serves as the lock in updateUserList.
	 */
	protected AtomicReference<List<RecommendedUserInfo>> userListRef = new AtomicReference<List<RecommendedUserInfo>>( userList );
	protected RecommendedUsersResponseHandler responseHandler = new RecommendedUsersResponseHandler();
	
	protected AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance( "_netsvc" );
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The avatar drawable stands in while loading, for an empty URL and on failure. Results
		// are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	private ProgressDialog progressDialog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle icicle = (savedInstanceState != null) ? savedInstanceState
				: getArguments();
		if (icicle == null) {
			getActivity().getIntent().getExtras();
		}
		
		getListView().setDivider(getResources().getDrawable(R.drawable.transperent_color));

		setAdapterSafely(usersAdapter);

		// Page 1 is requested before the scroll listener exists. The listener starts in its
		// loading state, so it waits for this page to grow the list before it asks for more.
		fetchRecommendedUsers(false, userId, currentPage);
		getListView().setOnScrollListener(new ScrollPaginationListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private DisplayImageOptions imageOptions;

	
	/**
	 * Callbacks arrive off the UI thread, so the update is posted. If the fragment is detached,
	 * getActivity() is null, and the resulting exception goes to exceptionTrap instead of escaping
	 * into the callback.
	 */
	public void postUsersResult(final boolean success, final List<RecommendedUserInfo> users)
	{
		try
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					updateUserList(success, users);
				}
			});
		} catch (Exception e)
		{
			OncamApplication.exceptionTrap(e);
		}
	}
	

	protected void updateUserList(boolean invalidate, List<RecommendedUserInfo> users)
	{
		synchronized( userListRef )
		{
			// On the first page, or when invalidate is set, the list is emptied first so the new
			// users replace it. Later pages are appended.
			if( invalidate || (currentPage == FIRST_PAGE) )
			{
				currentPage = FIRST_PAGE;
				userListRef.get().clear();
			}
			
			if ( users != null )
			{
				userListRef.get().addAll( users );
				
				// After a full first page, currentPage becomes 2. An empty page sets -1 to mark
				// that nothing more came.
				if( !users.isEmpty() ) {
					currentPage++;
				}
				else {
					currentPage = -1;
				}
			}
			else {
				currentPage = -1;
			}
		}
		
		// Called after the lock is released so the adapter re-reads the updated list.
		this.usersAdapter.notifyDataSetChanged();
		
		// The cast requires the host to be OncamRecommendedUsersActivity, whose loading view is
		// hidden once any result arrives.
		if( this.getActivity() != null ) {
			((OncamRecommendedUsersActivity) this.getActivity()).loadingView.setVisibility(View.GONE);
		}
	}

	protected void fetchRecommendedUsers(boolean invalidate, int userId, int pageNumber){
		try
		{
			// The same responseHandler serves every page, so each answer goes through
			// updateUserList.
			OncamApplication.getInstance().getService().v4_getRecommendedUsers( invalidate, 
																			OncamApplication.getInstance().getSession(), pageNumber, responseHandler );
		} catch (RemoteException e)
		{
			e.printStackTrace();
			// A failed call is reported as a failed null result, so updateUserList still runs and
			// the loading view is hidden.
			postUsersResult(false, null);
		}
	}

	public class ScrollPaginationListener implements AbsListView.OnScrollListener
	{

		/**
		 * How many items from the end of the list may remain before the next page is requested.
		 */
		private int threshold = 15;
		/**
		 * Counts pages that have arrived. The next request asks for pageIndex + 1.
		 */
		private int pageIndex = 0;
		private int lastTotalItemCount = 0;
		private boolean loading = true;

		public ScrollPaginationListener()
		{
		}

		public ScrollPaginationListener(int threshold)
		{
			this.threshold = threshold;
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// A page has arrived once totalItemCount grows past the last seen count. That ends the
			// loading state and counts the page. If a page comes back empty, the count never grows
			// and no further request is made.
			if (loading && (totalItemCount > lastTotalItemCount)) {
				loading = false;
				lastTotalItemCount = totalItemCount;
				pageIndex++;
			}
			// Example: page 1 brings 20 rows, 8 visible, first visible 0. 20 - 8 = 12 <= 0 + 15,
			// so page 2 is requested at once and loading is set again.
			if (!loading
					&& (totalItemCount - visibleItemCount <= (firstVisibleItem + threshold))) {
				fetchRecommendedUsers(false, userId, pageIndex + 1);
				loading = true;
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView arg0, int scrollState) {
			
		}

	}
	
	class UsersAdapter extends BaseAdapter {

		@Override
		public int getCount()
		{
			return OncamRecommendedFragment.this.userListRef.get().size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return OncamRecommendedFragment.this.userListRef.get().get( arg0 );
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = null;

			// Recycles convertView when the list supplies one, and inflates a new row only
			// otherwise.
			if (convertView != null) {
				view = convertView;
			} else {
				// inflate a new view
				LayoutInflater vi = LayoutInflater
						.from(OncamRecommendedFragment.this.getActivity());
				view = vi.inflate(R.layout.v4_basic_follower_list_element, null);
			}

			final ImageView img = (ImageView) view
					.findViewById(R.id.list_item_avatar);

			final TextView title = (TextView) view
					.findViewById(R.id.list_item_text);
			
			final TextView usernameText = (TextView) view
					.findViewById(R.id.list_item_text_username);
			
			final ImageView isfollow = (ImageView) view
					.findViewById(R.id.list_item_activity_mark);
			

			// Clears the old avatar and texts so a recycled row shows no previous user's data
			// while the new image loads.
			img.setImageBitmap(null);
			title.setText(R.string.empty);
			usernameText.setText(R.string.empty);
			isfollow.setVisibility(View.VISIBLE);
			
			
			final RecommendedUserInfo user = (RecommendedUserInfo ) getItem(position);
			
			// The tag is true (followed) whenever follow_status is anything other than "Follow",
			// ignoring case.
			isfollow.setTag(  ! user.follow_status.equalsIgnoreCase("Follow") );
			
			CommonUtils.changeImageForFollow(getActivity(), (Boolean )isfollow.getTag(), isfollow);
			
			if (null != user) {
				// The user is kept on the avatar view so the row's image is tied to its entry.
				img.setTag(user);
				ImageLoader.getInstance().displayImage(user.profile_image,
						img, imageOptions);
				
				isfollow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						System.out.print(user.follow_status);
						Log.d("isfollow",  "" + user.follow_status);
						
						boolean currentState;
						
						// currentState is the current follow state and requestedState is the state
						// being requested.
						currentState = user.follow_status.equalsIgnoreCase("Follow") ?false	
								: true;
						isfollow.setTag(currentState);
						
						// Example: follow_status "Follow" gives currentState false, so
						// requestedState is true and the icon switches to followed before the
						// server answers.
						boolean requestedState;
						requestedState = !currentState;
								
						
						 CommonUtils.changeImageForFollow(getActivity(), requestedState, isfollow);
						
						try {
							
							// Stored in the field so FollowResponseHandler can dismiss it when the
							// call returns.
							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage(getResources().getString(R.string.please_wait));
							progressDialog.show();
									
							OncamApplication.getInstance().getService().setFollowState((OncamApplication.getInstance().getSession().getUserId()),
									user.id, requestedState,
									new FollowResponseHandler( user, requestedState, isfollow, position ) );
						} catch (RemoteException e) {
							
							OncamApplication.exceptionTrap(e);
						}
	
						 usersAdapter.notifyDataSetChanged();
						
					}

				});

				
				UiUtils.setFullName( title , user.name);
				// The username is shown with a leading "@".
				usernameText.setText("@" + user.username);
			}

			return view;
		}

	}
	
	/**
	 * Remembers the requested state and the user so that, once the call returns, the icon
	 * and that user's entry can be updated.
	 */
	private class FollowResponseHandler extends IOncamHTTPResponse.Stub {
		/**
		 * Entry whose follow_status is rewritten once the call returns.
		 */
		RecommendedUserInfo user;
		/**
		 * Requested state; onError inverts it before reusing onResult.
		 */
		boolean following;
		ImageView followIcon;
		int position;

		public FollowResponseHandler( RecommendedUserInfo user, boolean newFollowState, ImageView followIcon, int position) {
			this.user = user;
			this.following = newFollowState;
			this.followIcon = followIcon;
			this.position = position; 
		}
		
		@Override
		public void onBulkResult( boolean success, HTTPObject[] objects, Bundle objectBundle ) throws RemoteException
		{
			
			
		}

		@Override
		public void onResult(boolean fromCache, HTTPObject object,
				Bundle objectBundle) throws RemoteException {
			
			
			// Posted to the main thread because it touches views. onError also ends here, with the
			// state reverted, so the icon shows the previous state when the call failed.
			final boolean isFollowing = following;
			AsyncNetworkThread.getInstance( AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME ).post(new Runnable() {
				
				@Override
				public void run()
				{
					CommonUtils.changeImageForFollow(getActivity(), isFollowing, followIcon);
					followIcon.setTag(isFollowing);
					
					final RecommendedUserInfo followedUser = user;
					
					// Lowercase "follow" still matches "Follow" under equalsIgnoreCase in getView,
					// so the redrawn row shows not-followed. Any other value, such as "unfollow",
					// shows followed.
					if(isFollowing) {
						 followedUser.follow_status = "unfollow";
					}
					else{
						 followedUser.follow_status = "follow";
					}

					if( (progressDialog != null) &&  progressDialog.isShowing() ){
							
							progressDialog.dismiss();
					}
					
					usersAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onError(ParcelableException e) throws RemoteException {

			OncamApplication.exceptionTrap(e.getException());
			// Example: a follow request (true) that fails becomes false, so the icon and status
			// return to not-followed.
			following = !following;
			onResult(false, null, null);
		}
	}
	
	
	private class RecommendedUsersResponseHandler extends IOncamHTTPResponse.Stub
	{
		@Override
		public void onBulkResult( boolean success, HTTPObject[] objects, Bundle objectBundle ) throws RemoteException
		{ }

		@Override
		public void onResult( boolean success, HTTPObject object, Bundle objectBundle ) throws RemoteException
		{
			// Always a non-null list, even when the response has no object or no user list, so an
			// empty page reaches updateUserList.
			List<RecommendedUserInfo> users = new ArrayList<RecommendedUserInfo>();
			
			if ( object != null )
			{
				// The cast assumes the service answers this request with RecommendedUserData.
				RecommendedUserData userData = (RecommendedUserData) object;
				if ( userData.recommendeduserinfolist != null )
					users.addAll( userData.recommendeduserinfolist );
			}
			
			postUsersResult( success, users );
		}

		@Override
		public void onError( ParcelableException e ) throws RemoteException
		{
			OncamApplication.exceptionTrap( e.getException() );
			// An error is passed on as an unsuccessful, empty page.
			onResult( false, null, null );
		}
	}
}
