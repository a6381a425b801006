/*
 * Shows one user's followers or followings, fetched page by page from the app's remote service,
 * with live text filtering and a follow toggle on each row. onActivityCreated shows a progress
 * dialog, requests the first page and installs LoadMoreScrollListener, which asks for later pages
 * near the list's end. FollowListResponseHandler receives each batch, which is moved to the UI
 * thread, merged into followers by applyResults and filtered by currentQuery into
 * filteredFollowers. filteredFollowers is the list the adapter draws and setFollowState indexes. A
 * toggle flips the row at once and flips it back if the service call fails.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamFollowActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CollectionUtils;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FollowListFragment extends MeasuredListFragment implements
		SearchView.OnQueryTextListener, ResultForwarder {

	/**
	 * Page numbers start at 1; applyResults resets to this value, and requestFollowPage uses it to
	 * tell the first request, covered by the dialog, from later ones.
	 */
	private static final int PAGE_START = 1;

	private int userId;
	/**
	 * Chooses the followings call over the followers call in requestFollowPage.
	 */
	private boolean showFollowings;

	/**
	 * This variable 'TAG' is used to log and debug.
	 */
	private final String TAG = FollowListFragment.class.getSimpleName();

	/**
	 * Next page to fetch: incremented after each non-empty batch and set to -1 once a batch is
	 * empty or missing; only the first request in onActivityCreated reads it.
	 */
	private int page = 1;

	/**
	 * Set to true whenever a row's follow state is toggled; nothing here resets it.
	 */
	public boolean followChanged = false;

	private FollowListAdapter followListAdapter;

	private DisplayImageOptions imageOptions;

	/**
	 * Every row received so far; the list is synchronized and is also locked explicitly during the
	 * multi-step updates in applyResults and filterFollowers.
	 */
	private List<FollowerInfo> followers;
	private FollowListResponseHandler responseHandler;
	private ProgressDialog progressDialog;

	/**
	 * Subset of followers matching currentQuery; it backs the adapter, so adapter positions and
	 * setFollowState positions index this list, not followers.
	 */
	private List<FollowerInfo> filteredFollowers;
	/**
	 * Last query passed to filterFollowers, reapplied whenever a new page arrives so the filter
	 * holds while more rows load.
	 */
	private String currentQuery = null;

	/** Search view * */
	private EditText searchEditText = null;

	/**
	 * Host activity, used to show and hide its own progress indicator for later pages; cleared in
	 * onDestroy.
	 */
	private OncamFollowActivity followActivity;

	/**
	 * The lists, adapter and handler are built here so they exist before any lifecycle callback or
	 * service response uses them.
	 */
	public FollowListFragment() {
		super();

		followListAdapter = new FollowListAdapter();

		followers = Collections.synchronizedList(new ArrayList<FollowerInfo>());

		responseHandler = new FollowListResponseHandler();

		filteredFollowers = new ArrayList<FollowerInfo>();
	}

	/**
	 * Must be called before onActivityCreated, since that is when the first page for userId is
	 * requested.
	 */
	public void setFollowParams(int userId, boolean showFollowings) {
		this.userId = userId;
		this.showFollowings = showFollowings;
	}

	/**
	 * Starts in the loading state because the first page is already requested. Each time the
	 * adapter count grows past the last seen count, the pending page counts as arrived. Once the
	 * last visible row is within visibleThreshold of the end, the next page is requested. Example:
	 * a first page of 20 rows with 10 visible from row 0 gives pageCount 1, and 20 - 10 = 10 <= 0
	 * + 16, so page 2 is requested at once. If a request adds no rows, loading stays true and
	 * nothing more is requested.
	 */
	private class LoadMoreScrollListener implements AbsListView.OnScrollListener {
		int visibleThreshold = 16;
		int pageCount = 0, previousItemCount = 0;
		boolean loading = true;

		public LoadMoreScrollListener() {
		}

		public LoadMoreScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (loading) {
				if (totalItemCount > previousItemCount) {
					loading = false;
					previousItemCount = totalItemCount;
					pageCount++;
				}
			}

			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				requestFollowPage(false, userId, pageCount + 1);
				loading = true;
			}

		}

	}

	/**
	 * Each callback first hides the loading indicators; batches then reach the lists only through
	 * postFollowResults on the UI thread.
	 */
	private class FollowListResponseHandler extends IOncamHTTPResponse.Stub {

		@Override
		public void onResult(boolean success, HTTPObject httpObject,
				Bundle request) throws RemoteException {
			dismissLoading();
		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] data,
				Bundle request) throws RemoteException {

			dismissLoading();

			// Sized for the full batch, but may end up shorter because the signed-in user's own
			// entry is dropped.
			List<FollowerInfo> castedData = new ArrayList<FollowerInfo>(
					(data != null ? data.length : 0));
			if (data != null) {
				for (HTTPObject object : data) {
					// Each item is expected to be a FollowerInfo; any other type throws
					// ClassCastException here.
					FollowerInfo follower = (FollowerInfo) object;
					/*
					 * We don't display my own detail n the search result of my
					 * follower list and following list
					 */
					if (follower.user_id != OncamApplication
							.getInstance().getSession().getUserId()) {
						castedData.add(follower);
					}
				}
			}

			postFollowResults(success, castedData);
		}

		@Override
		public void onError(final ParcelableException e) throws RemoteException {
			dismissLoading();

			OncamApplication
					.exceptionTrap(e.getException());

			// An error becomes an empty failed batch, so applyResults sets page to -1 and the
			// adapter is refreshed with the rows already held.
			onBulkResult(false, null, null);
		}
	}

	/**
	 * Hides both the first-page dialog and the activity's indicator on the UI thread. The dialog
	 * is nulled after dismissing, so later pages only use the activity indicator. If the fragment
	 * is detached, getActivity() returns null and the resulting exception is ignored.
	 */
	private void dismissLoading() {
		try {
			FollowListFragment.this.getActivity().runOnUiThread(
					new Runnable() {

						@Override
						public void run() {
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							if (followActivity != null) {
								followActivity.hideProgress();
							}
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * The lists and adapter are updated on the UI thread; if the fragment has no activity, the
	 * failure is passed to exceptionTrap and the batch is not applied.
	 */
	private void postFollowResults(final boolean refresh,
			final List<FollowerInfo> results) {
		try {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					applyResults(refresh, results);
				}
			});
		} catch (Exception e) {
			OncamApplication.exceptionTrap(e);
		}
	}

	/**
	 * A refresh, or a batch arriving while page is still PAGE_START, replaces the list; otherwise
	 * the batch is appended. The filter is then reapplied, which also notifies the adapter.
	 */
	private void applyResults(final boolean refresh,
			final List<FollowerInfo> results) {
		synchronized (followers) {
			if (refresh || page == PAGE_START) {
				page = PAGE_START;
				followers.clear();
			}

			if (results != null) {
				followers.addAll(results);
				if (!results.isEmpty()) {
					page++;
				} else {
					// An empty batch marks the end of the data with page = -1.
					page = -1;
				}
			} else {
				page = -1;
			}
		}
		followListAdapter.filterFollowers(currentQuery);

		if (searchEditText != null) {
			searchEditText.clearFocus();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The host must be OncamFollowActivity; any other activity fails this cast.
        followActivity = (OncamFollowActivity)getActivity();
        setHasOptionsMenu(true);
        setMenuVisibility(true);

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true)
                .cacheOnDisc(true).build();

        // Non-cancelable dialog covering only the first page; later pages use the activity's
        // progress indicator instead.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.loading));
        progressDialog.setCancelable(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        Bundle arguments;
        // Retrieve arguments
        arguments = savedInstanceState == null ? getArguments()
                : savedInstanceState;

        if (arguments == null) {
            arguments = getActivity().getIntent().getExtras();
        }

        getListView().setDivider(getResources().getDrawable(R.drawable.transperent_color));
		setAdapterSafely(followListAdapter);

		if (progressDialog != null) {
			progressDialog.show();
		}
		// Requests the first page for the userId given through setFollowParams; the scroll
		// listener installed next asks for the pages after it.
		requestFollowPage(false, userId, page);
		getListView().setOnScrollListener(new LoadMoreScrollListener());
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		// Nothing is inflated here, so the menu must already contain R.id.search_menu_item with a
		// SearchView action view.
		SearchView searchView = (SearchView) menu.findItem(R.id.search_menu_item)
				.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));
		styleSearchView(searchView);
		searchView.setOnQueryTextListener(this);
	}

	private void styleSearchView(SearchView searchView) {
		// The inner text field is found by its platform resource name; the same EditText is later
		// used by forward and applyResults.
		int searchTextViewId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		searchEditText = (EditText) searchView
				.findViewById(searchTextViewId);
		searchView.setBackgroundResource(android.R.color.transparent);
		searchEditText.setTextColor(getResources().getColor(
				R.color.black));
		searchEditText
				.setBackgroundResource(R.drawable.edit_text_holo_light);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Results arrive later through responseHandler. If the service call throws RemoteException,
	 * the progress dialog and the activity progress indicator are hidden here.
	 */
	private void requestFollowPage(boolean refresh, int userId, int currentpage) {
		try {
			// Only later pages show the activity's indicator; the first page is covered by the
			// dialog shown in onActivityCreated.
			if (currentpage != PAGE_START && followActivity != null) {
				followActivity.showProgress();
			}
			if (showFollowings) {
				OncamApplication.getInstance().getService()
						.getFollowingsList(refresh, userId, OncamApplication.getInstance().getSession(), currentpage,
								responseHandler);
			} else {
				OncamApplication.getInstance().getService().getFollowersList(refresh,
						userId, OncamApplication.getInstance().getSession(),
						currentpage, responseHandler);
			}

		} catch (RemoteException e) {
			dismissLoading();
			if (followActivity != null) {
				followActivity.hideProgress();
			}
			OncamApplication.exceptionTrap(e);
		}
	}

	@Override
	public boolean forward(boolean onTextChanged, boolean submit, String value,
			ActivityResultListener listener) {
		// filterFollowers always returns true and already notifies the adapter, so each keystroke
		// redraws the list.
		if (onTextChanged) {
			if (followListAdapter.filterFollowers(value)) {
				followListAdapter.notifyDataSetChanged();
			}
		} else {
			// Submit only hides the keyboard and hands focus to the list, because filtering
			// already happened while typing.
			if (searchEditText != null) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				searchEditText.clearFocus();
				getListView().requestFocus();
			}
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		forward(true, false, query, null);
		// false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String queryText) {
		return forward(false, false, queryText, null);
	}

	private void setFollowState(final int position, final boolean value) {
		Log.INFO(TAG, "");
		// position is a filteredFollowers index, the same one getView received. The row is
		// captured before the call, so a revert flips this same object even if the list is
		// refiltered meanwhile.
		final FollowerInfo follower = filteredFollowers.get(position);
		try {
			// Sends the signed-in user's new follow state for this row's user; the success
			// callbacks below only log.
			OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getUserId(),
					filteredFollowers.get(position).user_id, value,
					new IOncamHTTPResponse.Stub() {

						@Override
						public void onError(ParcelableException arg0)
								throws RemoteException {
							Log.ERROR(TAG, "sendWebServiceForSetFollowState");
							showErrorDialog(R.string.failed_updating_follow_state);

							// Revert the optimistic toggle
							AsyncNetworkThread
									.getInstance(
											AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
									.post(new Runnable() {

										@Override
										public void run() {
											// Flips back the toggle made in the row's click
											// handler, restoring the state from before the tap.
											follower.isFollow = !follower.isFollow;
											followListAdapter.notifyDataSetChanged();
										}
									});
						}

						@Override
						public void onBulkResult(boolean success,
								HTTPObject[] data, Bundle request)
								throws RemoteException {
							Log.INFO(TAG, "sendWebServiceForSetFollowState");
						}

						@Override
						public void onResult(boolean success,
								HTTPObject httpObject, Bundle request)
								throws RemoteException {
							Log.INFO(TAG, "sendWebServiceForSetFollowState");
						}
					});
		} catch (RemoteException e1) {
			Log.ERROR(TAG, "");
			e1.printStackTrace();
			// A call that fails locally is handled like a service error: the dialog appears, then
			// the row is flipped back.
			showErrorDialog(R.string.failed_updating_follow_state);

			AsyncNetworkThread.getInstance(
					AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
					.post(new Runnable() {

						@Override
						public void run() {
							follower.isFollow = !follower.isFollow;
							followListAdapter.notifyDataSetChanged();
						}
					});
		}
	}

	/**
	 * Posted through AsyncNetworkThread so it can be called from service callbacks. It is skipped
	 * if the fragment has no activity by then, and a failing show is ignored.
	 */
	private void showErrorDialog(final int messageId) {
		AsyncNetworkThread.getInstance(
				AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
				new Runnable() {

					@Override
					public void run() {
						if (getActivity() != null) {
							Log.TRACE(TAG, "showAlertDialog");
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									getActivity());
							alertDialogBuilder.setMessage(messageId);
							alertDialogBuilder.setNeutralButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface myDialog,
												int which) {
											myDialog.cancel();
										}
									});

							AlertDialog alert = alertDialogBuilder.create();
							try {
								alert.show();
							} catch (Exception e) {
							}
						}
					}
				});
	}

	/**
	 * Draws filteredFollowers; getItemId always returns 0, so item ids carry no meaning here.
	 */
	private class FollowListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredFollowers.size();
		}

		@Override
		public Object getItem(int i) {
			return (filteredFollowers.get(i));
		}

		@Override
		public long getItemId(int i) {
			return (0);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ImageView image;
			TextView text;
			final ImageView followImage;
			TextView textUserName;

			if (v == null) {
				LayoutInflater inflator = LayoutInflater.from(getActivity());
				v = inflator.inflate(R.layout.v4_basic_follower_list_element,	null);
			}

			image = (ImageView) v.findViewById(R.id.list_item_avatar);
			text = (TextView) v.findViewById(R.id.list_item_text);
			textUserName = (TextView) v
					.findViewById(R.id.list_item_text_username);
			followImage = (ImageView) v
					.findViewById(R.id.list_item_activity_mark);

			// Recycled rows are reset first, so no previous user's avatar or names show while the
			// new ones load.
			image.setImageBitmap(null);
			text.setText(R.string.empty);
			textUserName.setText(R.string.empty);
			followImage.setVisibility(View.VISIBLE);

			final FollowerInfo follower = (FollowerInfo) getItem(position);

			followImage.setTag(!follower.isFollow);

			// setting the image for follow or unfollow button
			CommonUtils.changeImageForFollow(getActivity(), follower.isFollow,
					followImage);

			if (follower != null) {
				image.setTag(follower);

				ImageLoader.getInstance().displayImage(follower.thumbimage,
						image, imageOptions);

				View.OnClickListener onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.TRACE(TAG, "onClick");
						// SINGLE_TOP reuses a profile activity already at the top of the stack;
						// the extras carry the row's id, username, names and thumbnail URL.
						Intent intent = new Intent(getActivity(),
								OncamProfileActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
								.putExtra("userid", follower.user_id)
								.putExtra("username", follower.username)
								.putExtra("firstname", follower.firstName)
								.putExtra("lastname", follower.lastName)
								.putExtra("photourl",follower.thumbimage);
						startActivity(intent);
					}

				};

				image.setOnClickListener(onClickListener);

				followImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The row flips at once. setFollowState then sends the new state and
						// reverts the row on failure.
						followChanged = true;
						follower.isFollow = !follower.isFollow;
						FollowListAdapter.this.notifyDataSetChanged();
						setFollowState(position, follower.isFollow);
					}
				});

				// The displayed name comes from the single name field, while the profile extras
				// use firstName and lastName.
				UiUtils.setFullName(text, follower.name);
				textUserName.setText("@" + follower.username);
			}

			return (v);
		}

		private boolean filterFollowers(final String filter) {
			// A null or empty query means every row is shown. Both branches take the locks in the
			// same order, filteredFollowers first and then followers.
			if (filter == null || filter.length() == 0) {
				// no filter, we might as well show everything
				synchronized (filteredFollowers) {
					filteredFollowers.clear();
					synchronized (followers) {
						filteredFollowers.addAll(followers);
					}
				}
			} else {
				synchronized (filteredFollowers) {
					filteredFollowers.clear();

					synchronized (followers) {
						// Lowercased once with the default locale and compared against lowercased
						// name and username; for example, "Ann" matches a user named "joANNa". The
						// filterArg parameter is not read.
						final String lowerQuery = filter
								.toLowerCase(Locale.getDefault());

						filteredFollowers.addAll(CollectionUtils.filter(
								followers,
								filter,
								new CollectionUtils.BiPredicate<FollowerInfo, String>() {

									@Override
									public boolean test(String filterArg,
											FollowerInfo item) {
										return (item != null && (item
												.name
												.toLowerCase(Locale.getDefault())
												.contains(lowerQuery) || item
												.username
												.toLowerCase(Locale.getDefault())
												.contains(lowerQuery)));
									}
								}));
					}
				}
			}

			// Saved so applyResults can reapply the same query when a new page arrives.
			currentQuery = filter;
			notifyDataSetChanged();
			return true;
		}
	}
	@Override
	public void onDestroy() {
		// References are dropped so later service callbacks find no follow activity or search
		// field, and a showing dialog is dismissed before the fragment goes away.
		followActivity = null;
		searchEditText = null;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroy();
	};
}
