/*
 * Shows the signed-in user's following list as a sortable, searchable, alphabet-indexed list,
 * loaded page by page from the application's service. Page requests go out through
 * requestFollowersPage, and results come back on a binder stub. They are posted to the UI thread
 * and merged into allFollowers. The current filter (query) then rebuilds displayedFollowers, which
 * backs the adapter and the section index. Tapping a row's follow mark flips its state at once and
 * sends it to the service, and the flip is undone if the call fails. The search box filters as the
 * user types, and submitting only hides the keyboard.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.controls.AlphabetIndexController;
import com.ixlavio.android.ui.controls.EndlessScrollListener;
import com.ixlavio.android.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CollectionUtils;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Search input is routed through forward, which both the SearchView listener methods and outside
 * callers of ResultForwarder use.
 */
public class FollowersListFragment extends MeasuredListFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, ResultForwarder {

	private static final String TAG = FollowersListFragment.class.getSimpleName();
	/**
	 * Page numbering starts at 1, and nextPage equal to this value means the next result replaces
	 * the whole list instead of being appended.
	 */
	private static final int FIRST_PAGE = 1;

	// Search Action Bar Components
	private SearchView searchView = null;
	/**
	 * Last filter token applied by filterFollowers, reapplied whenever a new page arrives and
	 * passed on to the user search screen from the footer.
	 */
	private String query = null;
	/**
	 * Side alphabet index view, hidden while a filter is active and shown otherwise.
	 */
	public ListView contactListView;
	/**
	 * Footer row that opens the user search screen, visible only while the search box is expanded.
	 */
	private RelativeLayout addContactsFooter;

	/**
	 * Next page expected from the service, or -1 once an empty or failed result has arrived.
	 */
	private int nextPage = FIRST_PAGE;
	private int userId;
	/**
	 * Chooses between the followings and followers service calls; onCreate sets it to true.
	 */
	private boolean showFollowings;

	private EndlessScrollListener endlessScrollListener;
	private AlphabetIndexController sectionHelper;
	private FollowerListAdapter followerAdapter = new FollowerListAdapter();
	/**
	 * Every follower loaded so far across all pages. It is a synchronized list, and compound steps
	 * such as clear then addAll also hold its own lock.
	 */
	private List<FollowerInfo> allFollowers = Collections.synchronizedList(new ArrayList<FollowerInfo>());
	private FollowersResponseHandler responseHandler = new FollowersResponseHandler();
	/**
	 * Filtered and sorted view of allFollowers that the adapter, section index, item clicks and
	 * follow toggles all index by position.
	 */
	private List<FollowerInfo> displayedFollowers = new ArrayList<FollowerInfo>();
	private DisplayImageOptions avatarDisplayOptions;
	private Button scanQrButton;

	/**
	 * Both values must be set before onActivityCreated issues the first page request.
	 */
	private void setInitData(int ownerUserId, boolean showFollowings) {
		Log.DEBUG(TAG, "setInitData(" + ownerUserId + ", " + showFollowings + ")");
		userId = ownerUserId;
		this.showFollowings = showFollowings;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.TRACE(TAG, "");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.TRACE(TAG, "");
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.TRACE(TAG, "");

		// The footer is built in code here rather than in the fragment layout, so its avatar is
		// resized to 50dp by hand.
		addContactsFooter = (RelativeLayout) View.inflate(getActivity(), R.layout.v4_search_oncam_users_element_followers_add_contacts_screen, null);
		RoundedImageView avatarView = (RoundedImageView) addContactsFooter.findViewById(R.id.list_item_avatar);
		ViewGroup.LayoutParams params = avatarView.getLayoutParams();
		params.height = (int) getResources().getDimension(R.dimen.dimen_50dp);
		params.width = (int) getResources().getDimension(R.dimen.dimen_50dp);
		avatarView.setLayoutParams(params);

		// Must be called before setting the adapter
		getListView().addFooterView(addContactsFooter);
		getListView().setDivider(getResources().getDrawable(R.drawable.transperent_color));

		setAdapterSafely(followerAdapter);
		// Footer starts hidden and is shown by the search click listener and hidden again by the
		// close listener.
		addContactsFooter.setVisibility(View.GONE);
		getListView().setOnItemClickListener(this);

		// Load the first page
		requestFollowersPage(false, userId, nextPage);

		// Setting ability to load additional pages when reaching to last item
		endlessScrollListener = new EndlessScrollListener() {

			// The page number comes from EndlessScrollListener's own counting, not from nextPage.
			@Override
			public void onLoadMore(int page) {
				requestFollowersPage(false, userId, page);
			}
		};
		getListView().setOnScrollListener(endlessScrollListener);

		addContactsFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.DEBUG(TAG, "User clicked the Search Oncam Users text after searching for " + query);
				// Forwards the current filter text so the search screen opens with the same
				// string.
				getActivity().startActivity(new Intent(getActivity(), OncamContactsSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("search_string", query));
			}
		});

		contactListView = (ListView) getView().findViewById(R.id.contactlist_view_section);
		// sectionHelper must exist before any follower result reaches updateFollowersList, which
		// dereferences it without a check.
		sectionHelper = new AlphabetIndexController(getActivity(), contactListView, followerAdapter, getListView());

		sectionHelper.updateItems(displayedFollowers);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the fragment framework attaches the returned view
		// itself.
		View currentView = inflater.inflate(R.layout.v4_oncam_followers_fragment, null);
		scanQrButton = (Button) currentView.findViewById(R.id.scan_qr_code);
		scanQrButton.setOnClickListener(new ScanQrClickListener());

		return currentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		searchView = (SearchView) view.findViewById(R.id.contact_search_view);

		// Assumes current activity is the searchable activity
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		// The searchable configuration is looked up for the hosting activity's component.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setOnQueryTextListener(this);

		getView().findViewById(R.id.searchTextView).setOnClickListener(new SearchTextClickListener());

		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.DEBUG(TAG, "User clicked search icon");

				// Show the "Search Oncam Users" footer while searching
				addContactsFooter.setVisibility(View.VISIBLE);

				getView().findViewById(R.id.searchTextView).setVisibility(View.GONE);

			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				// Returning false lets SearchView carry out its default close, clearing the text
				// and collapsing to the icon.
				searchView.clearFocus();

				addContactsFooter.setVisibility(View.GONE);

				getView().findViewById(R.id.searchTextView).setVisibility(View.VISIBLE);
				return false;
			}

		});

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.INFO(TAG, "");
		setHasOptionsMenu(true);
		setMenuVisibility(true);

		// The same placeholder avatar is used while loading, for a missing URL and on failure, and
		// images are cached in memory and on disc.
		avatarDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).build();
		// The session's own user id is used, and showFollowings is set to true, so this screen
		// lists whom the user follows.
		setInitData(OncamApplication.getInstance().getSession().getUserId(), true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.TRACE(TAG, "");
		// The menu items are created by super, and the first of them is then hidden for this
		// screen.
		super.onCreateOptionsMenu(menu, inflater);

		// Hide the first menu item on this screen
		menu.getItem(0).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case android.R.id.home:
				// The action bar home button closes the hosting activity instead of navigating up.
				getActivity().finish();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean forward(boolean isFilterMode, boolean okFlag, String filterString, ActivityResultListener callback) {
		// In filter mode the adapter is re-filtered on each keystroke; otherwise, as on submit,
		// the keyboard is dismissed and focus moves to the list.
		if (isFilterMode) {
			// This function will be called when focus is on Search Box (in order to filter as user types) and not when search button of Virtual Keyboard is clicked

			// Filter
			if (followerAdapter != null && followerAdapter.filterFollowers(filterString)) {
				followerAdapter.notifyDataSetChanged();
			}
		} else if (searchView != null) {
			// search was executed
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS keeps the keyboard open if the user explicitly forced it up.
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			searchView.clearFocus();
			getListView().requestFocus();
		}

		// The section index list is only shown when no filter is applied
		if (contactListView != null) {
			// Example: filterString "a" hides the index, while "" or null shows it again, as after
			// clearSearch.
			if (filterString != null && filterString.length() > 0) {
				contactListView.setVisibility(View.GONE);
			} else {
				contactListView.setVisibility(View.VISIBLE);
			}
		}

		// Always true, so onQueryTextSubmit reports the query as handled and SearchView does not
		// launch its own search intent.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Called every time the query text is changed by the user.
		forward(true, false, newText, null);
		// Filtering is already done, and false lets SearchView go on with its default handling
		// such as suggestions.
		return false;
	}

	/**
	 * Submitting does not filter again; the text was already applied by onQueryTextChange.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Called when the query is explicitly submitted by the user, such as by pressing a "search" or "go" button on the keyboard, or selecting an item in the suggestion list (if there is one)
		return forward(false, false, query, null);
	}

	// MAIN QUERYING METHODS ********************************************************************************************************************************************************************************************************************************************
	private void requestFollowersPage(boolean isForceResync, int usrId, int pageToLoad) {

		// The result arrives asynchronously on responseHandler, never as a return value, so
		// several pages may be in flight at once.
		Log.DEBUG(TAG, "resyncFollowRequest(" + isForceResync + ", " + usrId + ", " + pageToLoad + ")");
		try {
			// When true the followings list is fetched for usrId, otherwise the followers list.
			if (showFollowings) {
				OncamApplication.getInstance().getService().getFollowingsList(isForceResync, usrId, OncamApplication.getInstance().getSession(), pageToLoad, responseHandler);
			} else {
				OncamApplication.getInstance().getService().getFollowersList(isForceResync, usrId, OncamApplication.getInstance().getSession(), pageToLoad, responseHandler);
			}
		} catch (RemoteException e) {
			Log.ERROR(TAG, "RemoteException calling followers webservice");
			e.printStackTrace();
			// A failed call reports the error but posts no result, so nextPage and the list stay
			// as they were.
			OncamApplication.exceptionTrap(e);
		}
	}

	private void postFollowersResult(final boolean isForceResync, final List<FollowerInfo> resultSet) {
		try {
			// Binder callbacks run off the UI thread, and adapter and view updates must run on it.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateFollowersList(isForceResync, resultSet);
				}
			});
		} catch (Exception e) {
			// After the fragment detaches, getActivity() returns null and the resulting exception
			// lands here, dropping the result.
			Log.WARNING(TAG, "Error: null Activity");
			e.printStackTrace();
		}
	}

	private void updateFollowersList(boolean isForceResync, List<FollowerInfo> resultSet) {
		Log.TRACE(TAG, "");
		// Holding the list's lock keeps nextPage and allFollowers consistent while a filter or
		// another result reads them.
		synchronized (allFollowers) {
			// Example: with nextPage 1, a five-item result clears the list, adds five and sets
			// nextPage to 2, and the next page then appends and sets it to 3.
			if (isForceResync || nextPage == FIRST_PAGE) {
				nextPage = FIRST_PAGE;
				allFollowers.clear();
			}

			if (resultSet != null) {
				allFollowers.addAll(resultSet);
				if (!resultSet.isEmpty()) {
					nextPage++;
				} else {
					// After -1, nextPage no longer equals FIRST_PAGE, so later results append
					// without clearing.
					nextPage = -1;
				}
			} else {
				nextPage = -1;
			}
		}

		// Rebuilding displayedFollowers with the stored filter keeps an active search applied to
		// newly loaded pages; the filter also notifies the adapter.
		followerAdapter.filterFollowers(query);

		if (searchView != null) {
			searchView.clearFocus();
		}

		// The allFollowers lock is released before this point, so filterFollowers can take its
		// locks in its own order.
		sectionHelper.updateItems(allFollowers);
	}

	/**
	 * Only bulk results carry follower pages; single results are ignored.
	 */
	private class FollowersResponseHandler extends IOncamHTTPResponse.Stub {

		@Override
		public void onResult(boolean success, HTTPObject result, Bundle mdc) throws RemoteException {
		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] results, Bundle mdc) throws RemoteException {
			// A null results array becomes an empty list, which updateFollowersList treats as the
			// end of paging by setting nextPage to -1.
			List<FollowerInfo> followers = new ArrayList<FollowerInfo>(results != null ? results.length : 0);
			if (results != null) {
				Log.DEBUG(TAG, "Received success result from followers webservice. Length: " + results.length);
				for (HTTPObject resultTmp : results) {
					// Each element is cast to FollowerInfo, so a result of another HTTPObject type
					// throws ClassCastException here.
					followers.add((FollowerInfo) resultTmp);
				}
			} else {
				Log.ERROR(TAG, "Received error result from followers webservice.");
			}
			// The service passes the request's isForceResync back as the first argument, so only a
			// forced resync, or a result while nextPage is still FIRST_PAGE, clears the list.
			postFollowersResult(success, followers);
		}

		@Override
		public void onError(ParcelableException e) throws RemoteException {
			e.getException().printStackTrace();
			OncamApplication.exceptionTrap(e.getException());
			// Errors reuse the bulk path with null results, so paging is ended the same way as for
			// an empty page.
			onBulkResult(false, null, null);
		}

	}

	/**
	 * Reads displayedFollowers directly, so any change to that list must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private class FollowerListAdapter extends BaseAdapter implements SectionIndexer {

		@Override
		public int getCount() {
			return displayedFollowers.size();
		}

		@Override
		public Object getItem(int position) {
			return displayedFollowers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View reusableView, ViewGroup parent) {

			// A recycled row is reused as is, and only a null one is inflated from the layout.
			View current = (reusableView == null ? LayoutInflater.from(getActivity()).inflate(R.layout.v4_basic_follower_list_element_add_contacts_screen, null) : reusableView);
			RoundedImageView avatarView = (RoundedImageView) current.findViewById(R.id.list_item_avatar);
			TextView rowTextView = (TextView) current.findViewById(R.id.list_item_text);
			TextView activityMark = (TextView) current.findViewById(R.id.list_item_activity_mark);

			// Clears the old avatar, name and mark first, so a recycled row never shows the
			// previous follower's data while the image loads.
			avatarView.setImageBitmap(null);
			rowTextView.setText(R.string.empty);
			activityMark.setVisibility(View.VISIBLE);

			final FollowerInfo follower = (FollowerInfo) getItem(position);
			if (follower != null) {
				// The mark's tag holds the opposite of the current follow state.
				activityMark.setTag(!follower.isFollow);
				CommonUtils.changeUIFollowGrayTextView(getActivity(), follower.isFollow, activityMark);

				avatarView.setTag(follower);

				ImageLoader.getInstance().displayImage(follower.thumbimage, avatarView, avatarDisplayOptions);

				// The toggle is optimistic: the state flips and redraws at once, and
				// sendSetFollowState reverts it if the service call fails.
				activityMark.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						follower.isFollow = !follower.isFollow;
						Log.DEBUG(TAG, "User clicked to " + (follower.isFollow ? "FOLLOW" : "UNFOLLOW") + " user " + follower.username + " (userId: " + follower.user_id + ")");
						followerAdapter.notifyDataSetChanged();
						// The position captured at bind time is resolved again in
						// displayedFollowers when the request is sent.
						sendSetFollowState(position, follower.isFollow);
					}
				});

				UiUtils.setFullName(rowTextView, follower.name);
			}

			return current;
		}

		/**
		 * Filters the followers by the filter string. A follower is accepted if its name or its username contains the filter string, ignoring case. An empty or null filter shows all followers.
		 * 
		 * @param filterToken
		 *            The filter string.
		 * 
		 * @return Always true.
		 */
		private boolean filterFollowers(final String filterToken) {

			// Lock order here is displayedFollowers then allFollowers, and any other code taking
			// both must use the same order.
			Log.DEBUG(TAG, "performFilter(" + filterToken + ")");

			if (filterToken != null && filterToken.length() != 0) {

				synchronized (displayedFollowers) {
					// Removing all currently shown followers
					displayedFollowers.clear();
					synchronized (allFollowers) {
						// The token is lowercased once with the default locale and the predicate
						// compares against this copy, not its own query argument.
						final String lowerQuery = filterToken.toLowerCase(Locale.getDefault());
						displayedFollowers.addAll(CollectionUtils.filter(allFollowers, filterToken, new CollectionUtils.BiPredicate<FollowerInfo, String>() {
							@Override
							public boolean test(String query, FollowerInfo element) {
								// Example: filter "Ann" matches name "Joanna" because "joanna"
								// contains "ann", and an element with a null name can still match
								// by username.
								return element != null && ((element.name != null && element.name.toLowerCase(Locale.getDefault()).contains(lowerQuery)) || (element.username != null && element.username.toLowerCase(Locale.getDefault()).contains(lowerQuery)));
							}
						}));
						// Both branches sort by first and last name, so row positions line up with
						// the alphabet sections.
						FollowerInfo.sortListByFirstNameLastName(displayedFollowers);
					}
				}
			} else {
				synchronized (displayedFollowers) {
					// Removing all currently shown followers
					displayedFollowers.clear();
					synchronized (allFollowers) {
						displayedFollowers.addAll(allFollowers);
						FollowerInfo.sortListByFirstNameLastName(displayedFollowers);
					}
				}
			}

			// Stored even when null or empty, so later pages come in unfiltered.
			query = filterToken;

			// Callers such as forward may notify again, which only redraws the list a second time.
			notifyDataSetChanged();

			return true;
		}

		@Override
		public Object[] getSections() {
			// Section titles come from sectionHelper, which was last fed through updateItems.
			return sectionHelper.getSectionTitles();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Positions are looked up in displayedFollowers, so sections follow the filtered and
			// sorted list.
			return sectionHelper.findPositionForSection(sectionIndex, displayedFollowers);
		}

		@Override
		public int getSectionForPosition(int position) {
			return sectionHelper.getSectionForPosition(position);
		}

	}

	class SearchTextClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Expands the SearchView from its icon and focuses it, then hides the placeholder text
			// that opened it.
			searchView.setIconifiedByDefault(true);
			searchView.setFocusable(true);
			searchView.setIconified(false);
			searchView.requestFocusFromTouch();
			getView().findViewById(R.id.searchTextView).setVisibility(View.GONE);

		}

	}

	class ScanQrClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Opens the QR scanning screen from the hosting activity.
			UiUtils.openScanQRCodeScreen(getActivity());
		}

	}

	private void sendSetFollowState(final int position, final boolean isFollowToSet) {
		Log.DEBUG(TAG, "sendWebServiceForSetFollowState(" + position + ", " + isFollowToSet + ")");
		// Captured before the call, so an error reverts the same object even if displayedFollowers
		// changes meanwhile.
		final FollowerInfo tappedFollower = displayedFollowers.get(position);

		try {
			// Sends the signed-in user's id and the target user's id with the new follow state;
			// success only logs.
			OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getUserId(), displayedFollowers.get(position).user_id, isFollowToSet, new IOncamHTTPResponse.Stub() {

				@Override
				public void onResult(boolean success, HTTPObject result, Bundle mdc) throws RemoteException {
					Log.DEBUG(TAG, "sendWebServiceForSetFollowState returned success (position: " + position + ", isFollow: " + isFollowToSet + ")");
				}

				@Override
				public void onError(ParcelableException e) throws RemoteException {
					Log.ERROR(TAG, "sendWebServiceForSetFollowState returned error (position: " + position + ", isFollow: " + isFollowToSet + ")");
					e.getException().printStackTrace();
					// The dialog and the revert are both posted to the thread that
					// AsyncNetworkThread returns for MAIN_THREAD_NAME, because this callback runs
					// on a binder thread.
					showErrorDialog(R.string.failed_updating_follow_state);
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

						@Override
						public void run() {
							// Flipping the flag again restores the state shown before the tap.
							tappedFollower.isFollow = !tappedFollower.isFollow;
							followerAdapter.notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onBulkResult(boolean success, HTTPObject[] results, Bundle mdc) throws RemoteException {
					Log.INFO(TAG, "sendWebServiceForSetFollowState");

				}

			});
		} catch (RemoteException e) {
			Log.ERROR(TAG, "sendWebServiceForSetFollowState RemoteException");
			e.printStackTrace();
			showErrorDialog(R.string.failed_updating_follow_state);
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

				@Override
				public void run() {
					// This path runs synchronously after the tap, so it reverts whichever follower
					// is at position at the moment the runnable runs.
					displayedFollowers.get(position).isFollow = !displayedFollowers.get(position).isFollow;
					followerAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private void showErrorDialog(final int message) {
		// Posted as a runnable so the dialog is built on that thread, not on the caller's.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				// The callback may arrive after the fragment has detached, and then no dialog is
				// shown.
				if (getActivity() != null) {
					Log.TRACE(TAG, "showAlertDialog");
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(message);
					builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.cancel();
						}
					});
					AlertDialog alert = builder.create();
					// Exceptions from show(), for example when the window is gone, are swallowed,
					// so the error goes unseen.
					try {
						alert.show();
					} catch (Exception e) {
						// nevermind
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The clicked position is used directly as an index into the filtered list, not into
		// allFollowers.
		FollowerInfo user = this.displayedFollowers.get(position);
		Log.DEBUG(TAG, "User clicked to enter profile screen of user " + user.username + " (userId: " + user.user_id + ")");
		startActivity(new Intent(getActivity(), OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("userid", user.user_id).putExtra("username", user.username).putExtra("firstname", user.firstName).putExtra("lastname", user.lastName).putExtra("photourl", user.thumbimage));
	}

	public void clearSearch() {
		if (searchView != null) {
			UiUtils.hideSoftKeyboard(getActivity(), searchView);
			// Passing false sets the text without submitting; the text change reaches
			// onQueryTextChange, which resets the filter and shows the index again.
			searchView.setQuery("", false);
			searchView.clearFocus();
		}
	}
}
