/*
 * Shows the signed-in user's favourite contacts from the local contact cache as a searchable list,
 * and opens a profile when a row is tapped. The adapter's filterFavorites rebuilds the shared
 * favoriteUsers list from two cache queries. The list view, the search callbacks and the refresh
 * broadcast all read that list or trigger its rebuild. The adapter is created in
 * onActivityCreated, which also runs the first load with an empty filter. The receiver is
 * registered only between onResume and onPause, which come after that point, so a refresh always
 * finds an adapter. Typing filters the list live, while submitting only hides the keyboard and
 * moves focus to the list.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.FavoriteUserInfo;
import com.ixlavio.android.ui.v4.OncamAddContactsActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoriteContactsFragment extends MeasuredListFragment implements
		AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, ResultForwarder {
	private static final String LOG_TAG = FavoriteContactsFragment.class
			.getSimpleName();

	/**
	 * Rows backing both the adapter and onItemClick; filterFavorites clears and refills it in
	 * place, so list positions index straight into it.
	 */
	private List<FavoriteUserInfo> favoriteUsers= new ArrayList<FavoriteUserInfo>();
	private DisplayImageOptions imageOptions;

	/**
	 * One instance is kept so onPause unregisters the same object that onResume registered.
	 */
	private BroadcastReceiver refreshReceiver = new RefreshRecentListReceiver();

	private FavoriteContactsAdapter favoriteContactsAdapter;
	/**
	 * Set in onCreateOptionsMenu and null until the menu is built, which forward checks before
	 * touching the keyboard.
	 */
	private SearchView searchView = null;

	/**
	 * Reapplies the current search, so a broadcast refresh keeps the user's filter. favoriteContactsAdapter must
	 * already exist, which happens in onActivityCreated.
	 */
	private void refreshPeopleList() {
		Log.DEBUG(LOG_TAG,
				"refreshPeopleList (search: " + favoriteContactsAdapter.lastFilter + ")");
		favoriteContactsAdapter.filterFavorites(favoriteContactsAdapter.lastFilter);
		favoriteContactsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.TRACE(LOG_TAG, "");
		// UNREGISTER reciever
		getActivity().unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.TRACE(LOG_TAG, "");

		// The action string must match the one checked in RefreshRecentListReceiver.onReceive;
		// registering here and unregistering in onPause means refreshes are only handled while the
		// fragment is resumed.
		IntentFilter intent = new IntentFilter("RefreshRecentList");

		// REGISTER
		getActivity().registerReceiver(refreshReceiver, intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.TRACE(LOG_TAG, "");
		favoriteContactsAdapter = new FavoriteContactsAdapter();
		setAdapterSafely(favoriteContactsAdapter);
		getListView().setOnItemClickListener(this);

		// First load: lastFilter is still "", so the LIKE pattern becomes "%%" and every contact
		// of the two queried sections is listed.
		refreshPeopleList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;

		v = inflater.inflate(R.layout.v4_oncam_my_favourite_contacts_fragment, null);

		Log.TRACE(LOG_TAG, "");

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.INFO(LOG_TAG, "");

		setHasOptionsMenu(true);
		setMenuVisibility(true);
		
		// Used by getView for each row's avatar; loading, empty-URL and failed images all fall
		// back to the avatar drawable.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisc(true).build();
		
		// The sync dialog is shown on each creation; if the activity's state is already saved,
		// show throws IllegalStateException, which is only logged so the fragment still starts.
		if(getActivity() != null) {
			FragmentManager fm = getActivity().getFragmentManager();
			ForceSyncDialog editNameDialog = new ForceSyncDialog();
			try {
				editNameDialog.show(fm, "fragment_edit_name");
			} catch (IllegalStateException e) {
				Log.DEBUG(
						LOG_TAG,
						"Can't show popup: the activity isn't in foreground. Exception: "
								+ e.getMessage());
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contacts_menu, menu);
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		// R.id.search_contacts must have a SearchView as its action view; this fragment becomes
		// its query listener, so typing and submitting both end up in forward.
		searchView = (SearchView) menu.findItem(R.id.search_contacts)
				.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));
		searchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true marks the item as handled here; any other id is left to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(getActivity());
			break;
		case R.id.add_contact:
			getActivity().startActivity(
					new Intent(getActivity(), OncamAddContactsActivity.class));
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	
	@Override
	public boolean forward(boolean onTextChanged, boolean submit, String value,
			ActivityResultListener listener) {

		// onTextChanged separates a keystroke (refilter) from a submit (dismiss the keyboard); the
		// submit and listener arguments are not read.
		if (onTextChanged) {
			// filterFavorites always returns true, so each keystroke re-queries the cache and
			// redraws the list.
			if (favoriteContactsAdapter.filterFavorites(value)) {
				favoriteContactsAdapter.notifyDataSetChanged();
			}
		} else {
			if (searchView != null) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				searchView.clearFocus();
				// Focus moves from the search field to the list once the keyboard is hidden.
				getListView().requestFocus();
			}
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		forward(true, false, newText, null);
		// false lets the SearchView carry on with its default handling of the change.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return forward(false, false, query, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes favoriteUsers directly, which holds only while the list has no header
		// rows.
		FavoriteUserInfo user = favoriteUsers.get(position);
		Log.TRACE(LOG_TAG, "User clicked in the user "+user.username+" (userId: "+user.user_id+")");
		// CLEAR_TOP brings an existing profile activity to the front instead of stacking another;
		// the row's id, names, photo URL and username go along as extras.
		startActivity(new Intent(getActivity(), OncamProfileActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("userid", user.user_id)
				.putExtra("firstname", user.firstName)
				.putExtra("lastname", user.lastName)
				.putExtra("photourl", user.image_url)
				.putExtra("username", user.username));
	}
	private class FavoriteContactsAdapter extends BaseAdapter {
		/**
		 * Starts as "" so the first load, and any refresh before a search, matches every name.
		 */
		String lastFilter = "";

		@Override
		public int getCount() {
			return favoriteUsers.size();
		}

		@Override
		public Object getItem(int i) {
			return favoriteUsers.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as the id, so ids change whenever the list is refiltered.
			return i;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ImageView avatar;
			TextView text;
			TextView nameText;
			ImageView dropinButton;

			if (v == null) {
				LayoutInflater inflator = LayoutInflater.from(getActivity());
				v = inflator.inflate(R.layout.v4_favourite_list_element, null);
			}

			avatar = (ImageView) v.findViewById(R.id.list_item_avatar);
			text = (TextView) v.findViewById(R.id.list_item_text);
			nameText = (TextView) v.findViewById(R.id.list_item_text_username);
			dropinButton = (ImageView) v.findViewById(R.id.dropin_button);

			// Rows are recycled, so every field is reset before binding; otherwise a reused row
			// could keep the previous contact's avatar, name or drop-in button.
			avatar.setImageResource(R.drawable.avatar);
			text.setText(R.string.empty);
			nameText.setText(R.string.empty);
			dropinButton.setVisibility(View.INVISIBLE);

			FavoriteUserInfo favoriteUserInfo = (FavoriteUserInfo) getItem(position);

			if (favoriteUserInfo != null) {
				if(favoriteUserInfo.isDropinAllowed){
					dropinButton.setVisibility(View.VISIBLE);
				} else {
					dropinButton.setVisibility(View.INVISIBLE);
				}
				UiUtils.setFullName(text, favoriteUserInfo.firstName, favoriteUserInfo.lastName);
				nameText.setText("@"+favoriteUserInfo.username);

				ImageLoader.getInstance().displayImage(
						favoriteUserInfo.image_url, avatar, imageOptions);
			}
			
			return (v);
		}

		private boolean filterFavorites(String filter) {
			Log.TRACE(LOG_TAG, "performFilter(" + filter + ")");

			// Rebuilt from scratch on each call: section 0 rows first, then section 1 rows, both
			// limited to contacts owned by the current user whose full name contains filter; for
			// example, filter "an" gives the pattern "%an%".
			favoriteUsers.clear();
			UserContactDao mdao = CacheHelper.getInstance(getActivity()).getUserContactDao();
			// Section "0": favourites; contacts linked to a moderator are skipped
			List<UserContact> favList = mdao.queryBuilder().where(UserContactDao.Properties.Section.eq(String.valueOf(0)),UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),UserContactDao.Properties.FullName.like("%"+filter+"%")).list();
			if (favList != null) {
				for (Iterator<UserContact> iterator = favList.iterator(); iterator.hasNext();) {
					UserContact userContact = iterator.next();
					// Only section-0 contacts without a moderator id are kept; a row that fails to
					// convert is logged and skipped rather than aborting the load.
					if (userContact.getModeratorId() == null) {
						try {
							favoriteUsers.add(new FavoriteUserInfo(userContact));
						} catch (Exception e) {
							CommonUtils.printStackTrace(e);
						}
					}
				}
				
				
			} else {
				Log.DEBUG(LOG_TAG, "null peopleInfos");
			}
			// Section-1 contacts are appended after all section-0 rows and get no moderator check.
			List<UserContact> colList = mdao.queryBuilder().where(UserContactDao.Properties.Section.eq(String.valueOf(1)),UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),UserContactDao.Properties.FullName.like("%"+filter+"%")).list();
			if (colList != null) {
				for (Iterator<UserContact> iterator = colList.iterator(); iterator.hasNext();) {
					UserContact userContact = iterator.next();
					try{
						favoriteUsers.add(new FavoriteUserInfo(userContact));
					}catch(Exception e){
						CommonUtils.printStackTrace(e);
					}
				}
			} else {
				Log.DEBUG(LOG_TAG, "null peopleInfos");
			}

			// Saved only after both queries ran, so a later refresh repeats exactly this search.
			lastFilter = filter;
			return true;
		}
	}

	private class RefreshRecentListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.DEBUG(LOG_TAG, "onReceive action: " + action);

			// Compared case-insensitively with the same action the IntentFilter in onResume uses.
			if (action.equalsIgnoreCase("RefreshRecentList")) {
				Log.DEBUG(LOG_TAG, "refresh broadcast received");
				refreshPeopleList();
			}
		}
	}

}
