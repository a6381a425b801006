/*
 * Runs a people search screen. A query comes from the action-bar search view, the launching intent
 * or a picked suggestion; submitting it resets paging and asks the app service for page 1, and
 * scrolling near the end asks for later pages through the same loadListData path. Replies are
 * filtered, deduplicated by id and merged into peopleList on the UI thread, and ContactsAdapter
 * draws that list. Tapping the follow icon flips the state at once, tells the service and the XMPP
 * connection, and flips it back on failure. A broadcast receiver applies follow changes by
 * username, and searchId makes replies to an older query get dropped.
 */
package com.ixlavio.android.ui.v4;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.PeopleCategory;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * The activity is its own query listener, and onQueryTextSubmit is where every new search starts.
 */
public class OncamContactsSearchActivity extends OncamFragmentBaseActivity implements SearchView.OnQueryTextListener{

	private static final String logTag = OncamContactsSearchActivity.class.getSimpleName();
	
	/**
	 * Holds a row's child views in the row's tag, so a recycled row does not look them up again.
	 */
	private class ViewHolder {
		ImageView avatar;
		TextView nameView;
		TextView usernameView;
		ImageView followMark;
		ImageView bottomLine;
	}
	
	/**
	 * Reads peopleList under its own lock, the same lock loadListData holds while it clears or
	 * appends items.
	 */
	private class ContactsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			synchronized (peopleList) {
				return peopleList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized (peopleList) {
				return peopleList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the list is cleared and refilled.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		
			ViewHolder vh;
			// A new row is inflated and its holder stored; a recycled row reuses the stored
			// holder.
			if(convertView == null){
				convertView = LayoutInflater.from(OncamContactsSearchActivity.this).inflate(R.layout.v4_basic_follower_list_element, null);
				vh = new ViewHolder();
				vh.avatar = (ImageView)convertView.findViewById(R.id.list_item_avatar);
				vh.nameView = (TextView) convertView.findViewById(R.id.list_item_text);
				vh.usernameView = (TextView) convertView.findViewById(R.id.list_item_text_username);
				vh.followMark = (ImageView) convertView.findViewById(R.id.list_item_activity_mark);
				vh.bottomLine = (ImageView)convertView.findViewById(R.id.list_bottomline);
				
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			
			vh.bottomLine.setVisibility(View.GONE);
			
			final PeopleInfo people = (PeopleInfo) getItem(position);
			if(people != null){

				UiUtils.setFullName(vh.nameView, people.name);
				vh.usernameView.setText("@"+ people.username);
				// Both the selected state and the image are set on every bind, so a recycled row
				// never keeps the previous person's follow look.
				vh.followMark.setSelected(people.isFollow);
				vh.followMark.setImageResource(people.isFollow ? R.drawable.ic_following : R.drawable.ic_follow);

				ImageLoader.getInstance().displayImage(people.image, vh.avatar, imageOptions);
				// Listeners are set again on every bind so they capture this row's person and
				// position, not those of the row's earlier use.
				vh.followMark.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The flip comes before the request so the icon changes at once;
						// toggleFollow sends this new value and undoes the flip if the call fails.
						people.isFollow = !people.isFollow;
						notifyDataSetChanged();
						toggleFollow(v,  position);
					}
				});
				vh.avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url1 = people.getUrl1();
						// Falls back to url2 when url1 is null or empty.
						if(url1 == null || url1.isEmpty() || url1.equals("")){
							url1 = people.getUrl2();
						}
						
						// searchView stays null until the options menu has been built.
						if(searchView != null) {
							UiUtils.hideSoftKeyboard(OncamContactsSearchActivity.this, searchView);
							searchView.clearFocus();
						}
						// CLEAR_TOP reuses a profile activity already in the task and closes those
						// above it, instead of stacking another copy.
						Intent i = new Intent(OncamContactsSearchActivity.this, OncamProfileActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
										.putExtra("userid", people.id)
										.putExtra("username", people.username)
										.putExtra("firstname", people.firstName)
										.putExtra("lastname", people.lastName)				
										.putExtra("photourl", url1);	
										
						startActivity(i);
					}
				});
			}
			return convertView;
		}
	}
	
	private ListView listView;
	private ScrollListener scrollListener;
	private ProgressBar progressBar;
	private ContactsAdapter adapter;
	/**
	 * One-based page number, set back to 1 on each submit and raised by ScrollListener.
	 */
	private int page = 1;
	private String query = "";
	/**
	 * Raised on each submit; loadListData captures it so that late replies to an earlier query are
	 * ignored.
	 */
	private int searchId = 0;
	private DisplayImageOptions imageOptions;
	/**
	 * Also serves as the lock for all reads and merges done by the adapter and loadListData.
	 */
	private ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
	private SearchView searchView = null;
	private UpdateReceiver updateReceiver = new UpdateReceiver();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.INFO(logTag, "");
		setContentView(R.layout.v4_base_listview);

		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisc(true).build();

		listView = (ListView) findViewById(R.id.list);
		scrollListener = new ScrollListener();
		listView.setOnScrollListener(scrollListener);

		adapter = new ContactsAdapter();

		listView.setAdapter(adapter);
		
		// Receives follow-state updates sent under this action; it is unregistered in onDestroy.
		registerReceiver(updateReceiver, new IntentFilter("UpdateContactsSearchResult"));

		progressBar = (ProgressBar) findViewById(R.id.content_loader);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.INFO(logTag, "");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any failure to unregister is swallowed, so onDestroy never throws here.
		try{
			unregisterReceiver(updateReceiver);
		}catch(Exception e){}
	}
	
	/**
	 * Both progress helpers post to the UI thread, so service callbacks on other threads can call
	 * them.
	 */
	private void showProgress() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideProgress() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void onResume() {
		Log.INFO(logTag, "");
		super.onResume();
		
		// Closes the screen as soon as the application reports its null state.
		if(((OncamApplication) getApplication()).isAppNullState()){
			finish();
			return;
		}
	}
	 
	@Override
	public void onPause() {
		Log.INFO(logTag, "");
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.INFO(logTag, "");
		
		final MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.search_menu, menu);
		
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		
		// searchView is assigned only here, so code guarded by searchView != null does nothing
		// before the menu exists.
		searchView = (SearchView) menu.findItem(R.id.search_menu_item).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(this);
		
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}
			
			@Override
			public boolean onSuggestionClick(int position) {
				// Returns true only when the suggestion's intent data was read and submitted; any
				// exception returns false, leaving the click to the SearchView default.
				boolean toReturn = false;
				try {
			        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
			        cursor.moveToPosition(position);
			        // The suggestion's intent-data column is used as the query text.
			        String result = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
			        onQueryTextSubmit(result);
			        toReturn = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return toReturn;
			}
		});
		
		searchView.requestFocus();
		searchView.setIconified(false);
		searchView.requestFocusFromTouch();
		
		// An initial query in the "search_string" extra is submitted at once, because passing true
		// to setQuery submits it through onQueryTextSubmit.
		final String startQuery = getIntent().getStringExtra("search_string");
		if(startQuery != null && startQuery.length() > 0) {
			Log.DEBUG(logTag, "Activity started with initial query: "+startQuery);
			searchView.setQuery(startQuery, true);
		} else {
			Log.DEBUG(logTag, "Activity started without initial query");
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.INFO(logTag, "");

		// Returns true for every item; only home does anything, which is to close the screen.
		super.onOptionsItemSelected(item);
		
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				break;

		}
		return true;
	}
	
	/**
	 * isPullToRefresh goes to the service unchanged: a submit passes true, scroll paging passes
	 * false.
	 */
	private void loadListData(final boolean isPullToRefresh){
		
		Log.INFO(logTag, "");
		
		// Captures the search generation at request time; the UI runnable compares it with the
		// current searchId.
		final int requestSearchId = searchId;
		try {
			showProgress();
			OncamApplication.getInstance().getService().v4_findPeopleToList(isPullToRefresh, OncamApplication.getInstance().getSession(), query, page, new IOncamHTTPResponse.Stub() {

				@Override
				public void onResult(final boolean isClearData, HTTPObject obj, Bundle response) throws RemoteException {
					Log.INFO(logTag, "loadListData : onResult");

					// received stays empty when obj is null, as when onError calls onResult with
					// nulls; the clearing step can still run, so an error on page 1 empties the
					// old results.
					final List<PeopleInfo> received = new ArrayList<PeopleInfo>();

					if (obj != null) {

						PeopleCategory result = ((com.ixlavio.android.model.PeopleCategory) obj);
						if (result.peopleinfolist != null) {
							received.addAll(result.peopleinfolist);
							removeSelfFromList(received);
						}
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideProgress();

							if (requestSearchId != searchId) {
								return;
							}

							synchronized (peopleList) {
								// A clear flag from the service or page 1 replaces the list; later
								// pages append. Example: page 1 gives ids 3 and 5, page 2 gives 5
								// and 8; the list ends as 3, 5, 8 because containsPeople skips the
								// second 5.
								if ((isClearData) || (page == 1)) {
									peopleList.clear();
								}
								if (received != null) {
									for (PeopleInfo people : received) {
										if (!containsPeople(people)) {
											peopleList.add(people);
										}
									}
								}
							}

							refreshList();
						}
					});

				}

				@Override
				public void onError(ParcelableException pe) throws RemoteException {
					Log.ERROR(logTag, "loadListData : onError");
					
					hideProgress();
					// Goes through onResult with no data so that the stale-reply check, the page-1
					// clear and hideProgress still happen.
					onResult(false, null, null);
				}

				@Override
				public void onBulkResult(boolean isFromCache, HTTPObject[] objs, Bundle response)
						throws RemoteException {
					Log.INFO(logTag, "loadListData : onBulkResult");
					
					// Bulk replies are not merged; they only hide the progress bar.
					hideProgress();
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
			hideProgress();
		}
	}
	
	/**
	 * Linear scan by id; the caller already holds the peopleList lock.
	 */
	private boolean containsPeople(PeopleInfo p) {
		boolean toReturn = false;
		for(PeopleInfo people : peopleList) {
			if(people.id == p.id) {
				toReturn = true;
				break;
			}
		}
		
		return toReturn;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing starts nothing; searches start only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if(searchView != null) {
			final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			searchView.clearFocus();
			listView.requestFocus();
		}
		// Resets paging, moves to a new search generation and rearms the scroll listener, so the
		// first onScroll with more than zero rows can trigger paging again.
		page = 1;
		searchId++;
		this.query = query;
		this.scrollListener.pageSize = 15;
		this.scrollListener.lastTotalCount = 0;
		loadListData(true);

		return false;
	}
	
	// Drops the signed-in user from the search results.
	private void removeSelfFromList(List<PeopleInfo> list) {
		for (PeopleInfo peopleInfo : list) {
			// Compares the session user id, as a string, with each person's getId(). Only the
			// first match is removed, and the loop breaks right after removing it, because
			// continuing a for-each over a changed ArrayList would throw
			// ConcurrentModificationException.
			if (String.valueOf(OncamApplication.getInstance().getSession().getUserId()).equals(peopleInfo.getId())) {
				list.remove(peopleInfo);
				break;
			}
		}
	}

	// Loads the next page once the list is scrolled close to its end.
	public class ScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Number of rows from the end at which onScroll asks for the next page.
		 */
		private int pageSize = 15;
		private int lastTotalCount = 0;
		private boolean canLoad = true;
		
		public ScrollListener() {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			// Works in two steps: growth of totalItemCount arms a load and records the count, then
			// the load fires once the visible rows come within pageSize of the end. Example: total
			// 20, visible 8, first 0 gives 12 <= 15, so page 2 is requested; then nothing more
			// until the total exceeds 20.
			if(canLoad && totalItemCount > lastTotalCount) {
				canLoad = false;
				lastTotalCount = totalItemCount;
			}
			
			if(canLoad == false && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + pageSize))) {
				Log.INFO(logTag, "");
				// page is advanced before the call, so loadListData sends the next page number.
				page++;
				loadListData(false);
				canLoad = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
	
	private void refreshList(){
		
		Log.INFO(logTag, "");
		adapter.notifyDataSetChanged();
		
	}

	/**
	 * Builds a command IQ asking for the "forward" permission type for the given user. It sends
	 * the IQ on the "_xmpp" background thread and then asks for that user's roster entry.
	 */
	private void sendPermissionQuery(final int userId)
	{
		Log.INFO(logTag, "");
		final IQ iq = new IQ() { 
			public String getChildElementXML() { 
				return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='get'>" +
						"<x xmlns='jabber:x:data' type='submit'>" + 
						"<field var='perm_type'><value>forward</value></field>" +
						"</x>" + 
						"</command>";
			}
		};
		
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(userId + "@perm.messaging.example");
		iq.setType(IQ.Type.GET);
		Log.INFO(logTag,"IQ xml : "+iq.toXML());
		AsyncNetworkThread.getInstance("_xmpp").post(new AsyncNetworkThread.ResultTask() {

			@Override
			public Object call() throws Exception{
				// Does nothing when there is no connection; call returns null either way.
				if(OncamXmppConnection.getInstance().getConnection()!=null){
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
					OncamXmppConnection.getInstance().sendXmppToGetUserRoster("" + userId);
				}
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(logTag,"Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		
		});
	}
	
	private void toggleFollow(final View v, final int position) {
		Log.INFO(logTag, "");
		
		try {
			showProgress();

			// Reads the value the click handler already flipped; position must still point at the
			// same person.
			final PeopleInfo people = peopleList.get(position);
			
			// Unfollowing removes the person from the XMPP roster before the service call is made.
			if(people.isFollow == false){
				OncamXmppConnection.getInstance().removeUserFromRoster(people.id + "@messaging.example");
				OncamXmppConnection.getInstance().refreshPeopleInfos();
			}
			
			OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getUserId(), people.id, people.isFollow, new IOncamHTTPResponse.Stub() {
				
				@Override
				public void onResult(boolean isClearData, HTTPObject obj, Bundle response) throws RemoteException {
					// After the service succeeds, the permission query is posted to the main-named
					// network thread.
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable(){

						@Override
						public void run() {
							sendPermissionQuery(people.id);
						}
					});
					hideProgress();
					Log.INFO(logTag, "sendWebServiceForSetFollowState : onResult");
				}
				
				@Override
				public void onError(ParcelableException pe) throws RemoteException {
					Log.ERROR(logTag, "sendWebServiceForSetFollowState : onError");
					hideProgress();
					
					// Revert the optimistic follow toggle.
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						
						@Override
						public void run() {
							// Flips the same person back to undo the toggle made in the click
							// handler.
							people.isFollow = !people.isFollow;
							adapter.notifyDataSetChanged();
						}
					});
				}
				
				@Override
				public void onBulkResult(boolean isFromCache, HTTPObject[] objs, Bundle response) throws RemoteException {
					Log.INFO(logTag, "sendWebServiceForSetFollowState : onBulkResult");
					hideProgress();
				}
			});
		} catch (RemoteException e) {
			Log.ERROR(logTag, "");
			e.printStackTrace();
			hideProgress();
			
			// On a binder failure the row at position is flipped back; this looks the person up by
			// position, not through the captured object.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
				
				@Override
				public void run() {
					peopleList.get(position).isFollow = !peopleList.get(position).isFollow;
					adapter.notifyDataSetChanged();
				}
			});
			
		}
	}
	
	private class UpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			
			UiUtils.logLn("PG: 2943: OncamContactsSearchActivity: RefreshBroadcastReceiver: onReceive");
			// A missing "follow" extra counts as false, and a broadcast without a username is
			// ignored.
			final boolean isFollowState = intent.getBooleanExtra("follow", false);
			final String username = intent.getStringExtra("username");
			
			if(username != null) {
				updateFollowState(username, isFollowState);
			}
		}
	}
	
	/**
	 * Sets isFollow on every list item whose username equals the broadcast one, so duplicate
	 * entries all change.
	 */
	private void updateFollowState(final String username, final boolean isFollow) {
		adapter.notifyDataSetChanged();
		
		for(PeopleInfo item : peopleList){
			if(item.username.equals(username)){
				item.isFollow = isFollow;
			}
		}
	}
}
