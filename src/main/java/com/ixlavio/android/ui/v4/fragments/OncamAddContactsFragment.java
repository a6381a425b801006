/*
 * Shows a paged list of recommended users, lets the viewer follow or unfollow each one, and loads
 * further pages as the list nears its end. onActivityCreated requests page one through the
 * application service. RecommendedCallback receives the reply off the UI thread, and postUsers
 * moves it to the UI thread, where applyUsers replaces or extends recommendedUsers and the adapter
 * rebuilds filteredUsers from it using lastFilter. LoadMoreScrollListener advances the shared page
 * counter and requests the next page. Follow clicks flip follow_status before calling the service,
 * and the failure paths flip it back.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.RecommendedUserData;
import com.ixlavio.android.model.RecommendedUserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CollectionUtils;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class OncamAddContactsFragment extends MeasuredListFragment {
	private final String tag = OncamAddContactsFragment.class.getSimpleName();
	
	/**
	 * One-based page counter shared by the scroll listener and applyUsers; while it is 1, any
	 * arriving result replaces the list instead of appending.
	 */
	protected int page = 1;
	/**
	 * Read once from the session when the fragment is built; requests themselves pass the session
	 * object, not this value.
	 */
	protected int userId = OncamApplication.getInstance().getSession().getUserId();
	protected UserAdapter userAdapter = new UserAdapter();
	
	/**
	 * recommendedUsers holds every loaded user, and filteredUsers is the subset the adapter shows;
	 * filter locks filteredUsers before recommendedUsers, and that order must be kept wherever
	 * both are locked.
	 */
	protected List<RecommendedUserInfo> recommendedUsers = Collections.synchronizedList(new ArrayList<RecommendedUserInfo>());
	protected List<RecommendedUserInfo> filteredUsers = Collections.synchronizedList(new ArrayList<RecommendedUserInfo>());

	// Network stuff
	protected RecommendedCallback responseHandler = new RecommendedCallback();
	protected AsyncNetworkThread networkThread =
		AsyncNetworkThread.getInstance("_netsvc");

	private ProgressDialog progressDialog;
	private DisplayImageOptions imageOptions;
	private LoadMoreScrollListener scrollListener;
	
	/**
	 * Called from the service callback thread; if the fragment is detached, the result is dropped.
	 */
	public void postUsers(final boolean isRefresh, final List<RecommendedUserInfo> users) {
		Log.INFO(tag, "");
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyUsers(isRefresh, users);
			}
		});
	}
	
	/**
	 * Clears and refills when isRefresh is true or page is 1, otherwise appends; re-running the
	 * adapter's lastFilter keeps an active search applied to the new data.
	 */
	protected void applyUsers(boolean isRefresh, List<RecommendedUserInfo> users) {
		Log.INFO(tag, "");
		synchronized(recommendedUsers) {
			if(isRefresh||page==1)
        recommendedUsers.clear();
			if(users!=null)
			  recommendedUsers.addAll(users);
		}
		userAdapter.filter(userAdapter.lastFilter);
		userAdapter.notifyDataSetChanged();
	}

	/* =========================
	 * HTTP API
	 * ========================= */
	protected void fetchRecommendedUsers(final boolean isRefresh, final int userId, final int page) {
	  Log.INFO(tag, "");
	  try {
	    // A RemoteException means no callback will arrive, so the progress dialog is dismissed
	    // here.
	    OncamApplication.getInstance().getService().v4_getRecommendedUsers(isRefresh, OncamApplication.getInstance().getSession(), page, responseHandler);
    } catch (RemoteException e) {
      e.printStackTrace();
      dismissProgress();
    }
  }


	/* =========================
	 * Lifecycle Overrides
	 * ========================= */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setHasOptionsMenu(true);
		setMenuVisibility(true);
		
   	// Loading, empty-URI and failure states all show the default avatar; images are cached in
   	// memory and on disk.
   	imageOptions = new DisplayImageOptions.Builder()
    .showImageOnLoading(R.drawable.avatar)
    .showImageForEmptyUri(R.drawable.avatar)
    .showImageOnFail(R.drawable.avatar)
  	.cacheInMemory(true)
  	.cacheOnDisc(true).build();

   	Log.INFO(tag, "");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.INFO(tag, "");
		
		Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
		if (arguments == null) {
			arguments = getActivity().getIntent().getExtras();
		}

		getListView().setDivider(getResources().getDrawable(R.drawable.transperent_color));
		getListView().setDividerHeight(20);
		
		setAdapterSafely(userAdapter);
		
	  scrollListener = new LoadMoreScrollListener();
	  getListView().setOnScrollListener(scrollListener);

		/* Fetch recommended users. */
		showProgress();
		// The dialog shown here is dismissed by RecommendedCallback or by the RemoteException path
		// in fetchRecommendedUsers.
		fetchRecommendedUsers(true, userId, page);
	}
	
	/**
	 * Requests one page per growth of the list: armed means waiting for the item count to exceed
	 * maxItemCount, and disarmed means waiting for the viewer to come within threshold items of
	 * the end.
	 */
	public class LoadMoreScrollListener implements AbsListView.OnScrollListener {
	  private int threshold = 15;
	  private int maxItemCount = 0;
	  
	  private boolean armed = true;

	  @Override
	  public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

	  @Override
	  public void onScroll(AbsListView view, int firstVisibleItem,
	      int visibleItemCount, int totalItemCount) {

      // Example: 20 items with 10 visible; the first onScroll records 20 and disarms, then
      // 20-10=10 <= 0+15 requests page 2 and re-arms. Later calls stay idle until more than 20
      // items exist, so an empty page stops further loading.
      if (armed && totalItemCount > maxItemCount) {
        maxItemCount = totalItemCount;
        armed = false;
      }
      
      if (!armed && (totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold)) {
        Log.INFO(tag, "");
        ++page;
        fetchRecommendedUsers(false, userId, page);
        armed = true;
      }
	  }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		Log.INFO(tag, "");
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Reuses the contacts menu and removes the add-contact and submenu items.
		inflater.inflate(R.menu.contacts_favourites_screen_menu, menu);
		menu.removeItem(R.id.add_contact);
		menu.removeItem(R.id.submenu);
	}
	
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home closes the activity; search opens the search activity with CLEAR_TOP and then returns
    // the superclass result.
    switch (item.getItemId()) {
    case android.R.id.home:
      getActivity().finish();
       return true;
    case R.id.search:
      startActivity(new Intent(getActivity(),
      OncamContactsSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
    return super.onOptionsItemSelected(item);   
  }

	
	/**
	 * Receives the setFollowState reply for one clicked user, holding the same object whose
	 * follow_status the click handler already flipped.
	 */
	private class FollowCallback extends IOncamHTTPResponse.Stub {
	  RecommendedUserInfo user;
	  boolean follow;
	  TextView nameView;
	  int position;

		public FollowCallback(RecommendedUserInfo user_, boolean follow_, int position_) {
		  user = user_;
		  follow = follow_;
		  nameView = nameView;
		  position = position_;
		}

		@Override
		public void onResult(boolean success, HTTPObject object, Bundle extras) throws RemoteException {
			Log.INFO(tag, "");

			// Runs whatever the success flag says, and the list refresh is posted through the
			// main-thread AsyncNetworkThread instance because this callback arrives off the UI
			// thread.
			OncamXmppConnection.getInstance().refreshPeopleInfos();
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					userAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] object, Bundle extras) throws RemoteException {
			Log.INFO(tag, "");
		}

		@Override
		public void onError(ParcelableException ex) throws RemoteException {
			Log.ERROR(tag, "");

			OncamApplication.exceptionTrap(ex.getException());
			
			// Revert the follow state toggled optimistically in the list.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
				@Override
				public void run() { 
					dismissProgress();
					// The clicked user's stored status is toggled back to undo the optimistic
					// change made in the click handler.
					RecommendedUserInfo u = user;
					u.follow_status = u.follow_status.equalsIgnoreCase("follow") ? "unfollow":"follow";
					userAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Turns a recommended-users reply into a list and forwards it; each path dismisses the
	 * progress dialog.
	 */
	private class RecommendedCallback extends IOncamHTTPResponse.Stub {
		@Override
		public void onResult(boolean success, HTTPObject object, Bundle extras) throws RemoteException {
			Log.INFO(tag, "");
			dismissProgress();
			
		  List<RecommendedUserInfo> users = new ArrayList<RecommendedUserInfo>();
		  if (object != null) {
		    // The reply is cast to RecommendedUserData; a null object or null inner list yields an
		    // empty list.
		    RecommendedUserData userData = (RecommendedUserData)object;
		    if(userData.recommendeduserinfolist!=null)
		    	users.addAll(userData.recommendeduserinfolist);
		  }
			// success is passed as postUsers' isRefresh, so a successful reply replaces the list
			// contents for any page.
			postUsers(success, users);
		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] object, Bundle extras) throws RemoteException {
			Log.INFO(tag, "");
			dismissProgress();
		}

		@Override
		public void onError(ParcelableException ex) throws RemoteException {
			Log.ERROR(tag, "");
			dismissProgress();
			OncamApplication.exceptionTrap(ex.getException());
			// Reuses onResult with failure and no data: an empty list is posted, which clears the
			// list only when page is 1.
			onResult(false, null, null);
		}
	}

	/**
	 * Serves filteredUsers to the list view; each read locks the list so a concurrent filter
	 * rebuild is not seen half done.
	 */
	class UserAdapter extends BaseAdapter {
    String lastFilter = "";

		@Override
		public int getCount() {
			synchronized (filteredUsers) {
				return filteredUsers.size();
			}
		}

		@Override
		public Object getItem(int idx) {
			synchronized (filteredUsers) {
				return filteredUsers.get(idx);
			}
		}

		@Override
		public long getItemId(int idx) {
			// The row position doubles as the id.
			return idx;
		}

		@Override
		public View getView(int idx, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_basic_follower_list_element, null);
			}

			ImageView avatarView = (ImageView) convertView.findViewById(R.id.list_item_avatar);
			TextView nameView = (TextView) convertView.findViewById(R.id.list_item_text);
			TextView usernameView = (TextView) convertView.findViewById(R.id.list_item_text_username);
			final ImageView activityMark = (ImageView) convertView.findViewById(R.id.list_item_activity_mark);

			// Recycled rows keep the previous user's contents, so each field is reset before
			// binding.
			avatarView.setImageBitmap(null);
			nameView.setText(R.string.empty);
			usernameView.setText(R.string.empty);
			activityMark.setVisibility(View.VISIBLE);

			final RecommendedUserInfo user= (RecommendedUserInfo) getItem(idx);

			// Any status other than "follow" (case-insensitive) counts as already following, so
			// "follow" means the row offers a follow action.
			boolean following= user.follow_status.equalsIgnoreCase("follow")?false:true;
			CommonUtils.changeImageForFollow(getActivity(), following, activityMark);
			
			final int position = idx;
			
			if (user != null) {
				avatarView.setTag(user);
				ImageLoader.getInstance().displayImage(user.profile_image, avatarView, imageOptions);
				activityMark.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					  // Example: status "follow" becomes "unfollow", the icon switches to
					  // following, and setFollowState is sent true with a FollowCallback whose
					  // follow flag is also true.
					  user.follow_status= user.follow_status.equalsIgnoreCase("follow") ? "unfollow":"follow";
					  CommonUtils.changeImageForFollow(getActivity(), !user.follow_status.equalsIgnoreCase("follow"), activityMark);
					  try {
					    showProgress();
			        OncamApplication.getInstance().getService().setFollowState(
				    		 OncamApplication.getInstance().getSession().getUserId(), 
				    		 user.id, 
				    		 !user.follow_status.equalsIgnoreCase("follow"), 
				    		 new FollowCallback(user, user.follow_status.equalsIgnoreCase("follow")?false:true, position));
			        } 
              catch (RemoteException ex) {
                OncamApplication.exceptionTrap(ex);
                dismissProgress();
                // The status flip is undone, because the service call never started.
                user.follow_status= user.follow_status.equalsIgnoreCase("follow") ? "unfollow":"follow";
                CommonUtils.changeImageForFollow(getActivity(), !user.follow_status.equalsIgnoreCase("follow"), activityMark);
              }
					  userAdapter.notifyDataSetChanged();
					}
				});
				UiUtils.setFullName(nameView, user.name);
				usernameView.setText("@" + user.username);
			}

			return convertView;
		}

		/**
		 * An empty or null query copies every user; otherwise keeps users whose username or name
		 * contains the query, compared in lower case under the default locale, so "ann" matches
		 * the name "Joanna". The query is stored for reuse by applyUsers, and the return value is
		 * always true.
		 */
		public boolean filter(String filter) {
		  if (filter == null || filter.length() == 0) {
		    synchronized (filteredUsers) {
		      filteredUsers.clear();

		      synchronized (recommendedUsers) {
		        filteredUsers.addAll(recommendedUsers);
		      }
		    }
		  } else {
		    synchronized (filteredUsers) {
		      filteredUsers.clear();

		      synchronized (recommendedUsers) {
		        final String lowerFilter = filter.toLowerCase(Locale.getDefault());
		        filteredUsers.addAll(CollectionUtils.filter(recommendedUsers,
		            filter, new CollectionUtils.BiPredicate<RecommendedUserInfo, String>() {
		              @Override
		              public boolean test(String query, RecommendedUserInfo info) {
		                if (info != null) {
		                  // Search for a name or user name that contains the filter
		                  if (info.username.toLowerCase(Locale.getDefault()).contains(lowerFilter) ||
		                      info.name.toLowerCase(Locale.getDefault()).contains(lowerFilter))
		                    return true;
		                }
		                return false;
		              }
		            }));
		      }
		    }
		  }
	    this.lastFilter = filter;
	    return true;
		}
	}

	/**
	 * Created lazily on first use and reused; it is not cancelable, so it stays up until
	 * dismissProgress runs.
	 */
	private void showProgress() {
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.please_wait));
		}

		progressDialog.show();
	}

	private void dismissProgress() {
		// Posted to the main thread so binder callbacks can call it; the checks make repeated
		// calls or calls after detach do nothing.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				if ((null != getActivity()) &&
				    (null != progressDialog) &&
				    progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}
}
