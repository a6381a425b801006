/*
 * Shows a searchable list fed by the app's remote service. At start it asks for the top hashtags;
 * a tapped hashtag or forwarded search text asks for events by that hashtag instead. Two binder
 * callback stubs turn each response into a list and post it to the UI thread. There, applyHashtags
 * or applyTopPeople fill a synchronized list and set a new adapter. The loading flag is set before
 * each request and cleared when a response arrives, and forward uses it with searchText to drop
 * repeated searches. onActivityCreated must run before any response, since it creates the progress
 * dialog that both apply methods dismiss.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.HashtagData;
import com.ixlavio.android.model.TopPeopleInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.ParcelableException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class HashtagSearchFragment extends MeasuredListFragment implements ResultForwarder {

	/**
	 * Responses may come in off the UI thread, so every path only builds a list and hands it to
	 * postTopPeople.
	 */
	private class TopPeopleCallback extends IOncamHTTPResponse.Stub {

		@Override
		public void onError(ParcelableException e) throws RemoteException {
			OncamApplication.exceptionTrap(e.getException());
			// An error reuses the bulk path with ok false and no data. The current list is kept,
			// but loading is cleared and the progress dialog is dismissed.
			onBulkResult(false, null, null);
		}

		@Override
		public void onResult(boolean ok, HTTPObject result, Bundle args) throws RemoteException {
			TopPeopleInfo data = (TopPeopleInfo) result;
			List<TopPeopleInfo> newList = new ArrayList<TopPeopleInfo>(1);
			newList.add(data);
			postTopPeople(ok, newList);
		}

		@Override
		public void onBulkResult(boolean ok, HTTPObject[] result, Bundle args) throws RemoteException {
			// A null array yields a null list, which applyTopPeople treats as nothing to add.
			List<TopPeopleInfo> newList = null;
			if (result != null) {
				newList = new ArrayList<TopPeopleInfo>(result.length);
			}
			if (result != null) {
				for (HTTPObject obj : result) {
					newList.add((TopPeopleInfo) obj);
				}
			}
			postTopPeople(ok, newList);
		}
	}

	private class HashtagCallback extends IOncamHTTPResponse.Stub {

		@Override
		public void onError(ParcelableException e) throws RemoteException {
			OncamApplication.exceptionTrap(e.getException());
			// Same as the people callback: an error keeps the hashtag list but still clears
			// loading and dismisses the dialog.
			onBulkResult(false, null, null);
		}

		@Override
		public void onResult(boolean ok, HTTPObject result, Bundle args) throws RemoteException {
			HashtagData data = (HashtagData) result;
			List<HashtagData> newList = new ArrayList<HashtagData>(1);
			newList.add(data);
			postHashtags(ok, newList);
		}

		@Override
		public void onBulkResult(boolean ok, HTTPObject[] result, Bundle args) throws RemoteException {
			List<HashtagData> newList = null;
			if (result != null) {
				newList = new ArrayList<HashtagData>(result.length);
			}
			if (result != null) {
				for (HTTPObject obj : result) {
					newList.add((HashtagData) obj);
				}
			}
			postHashtags(ok, newList);
		}
	}

	/**
	 * Reads through hashtagsRef on every call, so it shows whatever the list holds when the row is
	 * drawn; item ids are just positions.
	 */
	class HashtagAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return hashtagsRef.get().size();
		}

		@Override
		public Object getItem(int position) {
			return hashtagsRef.get().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// Both adapters inflate the same row layout, so a recycled row from either one fits.
			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.v4_basic_search_list_element, null);
			} else {
				view = convertView;
			}

			final HashtagData item = (HashtagData) getItem(position);
			TextView text = (TextView) view.findViewById(R.id.list_item_text);

			// The row text is the hash string resource followed by the hashtag value.
			text.setText(getString(R.string.hash) + item.value);
			// A new listener is set on every bind, replacing the one on a recycled row, so a click
			// always searches the item now shown.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					searchHashtag(item);
				}
			});

			return view;
		}
	}

	/**
	 * People rows show only the name and have no click handler.
	 */
	class TopPeopleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return topPeopleRef.get().size();
		}

		@Override
		public Object getItem(int position) {
			return topPeopleRef.get().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.v4_basic_search_list_element, null);
			} else {
				view = convertView;
			}

			final TopPeopleInfo item = (TopPeopleInfo) getItem(position);
			TextView text = (TextView) view.findViewById(R.id.list_item_text);

			text.setText(item.name);

			return view;
		}
	}

	private HashtagCallback hashtagCallback = new HashtagCallback();
	/**
	 * hashtagsRef is created holding this list and is never set elsewhere in the shown code. So
	 * locking on hashtags in applyHashtags guards the same list the adapter reads.
	 */
	private List<HashtagData> hashtags = Collections.synchronizedList(new ArrayList<HashtagData>());
	private AtomicReference<List<HashtagData>> hashtagsRef = new AtomicReference<List<HashtagData>>(hashtags);
	private AtomicBoolean loading = new AtomicBoolean(false);

	/**
	 * The last text accepted by forward, after short text has been turned into null; null stands
	 * for the top hashtags.
	 */
	private String searchText = null;

	private TopPeopleCallback peopleCallback = new TopPeopleCallback();
	private List<TopPeopleInfo> topPeople = Collections.synchronizedList(new ArrayList<TopPeopleInfo>());
	private AtomicReference<List<TopPeopleInfo>> topPeopleRef = new AtomicReference<List<TopPeopleInfo>>(topPeople);

	private ProgressDialog progressDialog;

	/**
	 * Runs on the UI thread via postHashtags. With ok true the list is replaced; with ok false
	 * data is only appended. For example, 3 items plus ok true with 2 new ones gives 2; ok false
	 * with null keeps 3.
	 */
	protected void applyHashtags(boolean ok, List<HashtagData> moreData) {

		synchronized (hashtags) {
			if (ok) {
				hashtagsRef.get().clear();
			}
			if (null != moreData) {
				hashtagsRef.get().addAll(moreData);
			}
		}

		// A fresh adapter is set on every apply, so the list shows whichever kind of response
		// arrived last.
		setAdapterSafely(new HashtagAdapter());
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();

		progressDialog.dismiss();
	}

	protected void applyTopPeople(boolean ok, List<TopPeopleInfo> moreData) {

		synchronized (topPeople) {
			if (ok) {
				topPeopleRef.get().clear();
			}
			if (null != moreData) {
				topPeopleRef.get().addAll(moreData);
			}
		}

		// Swaps in the people adapter, so results from a hashtag search replace the hashtag rows
		// on screen.
		setAdapterSafely(new TopPeopleAdapter());
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();

		progressDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_oncam_search_hash_tag_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created before the first request, since loadHashtagEvents and both apply methods use it.
		progressDialog = new ProgressDialog(getActivity());

		Bundle bundle;
		// Saved state with a "search" key comes first, then the arguments, then the activity's
		// extras. Without a "search" key the top hashtags load.
		if (savedInstanceState == null || !savedInstanceState.containsKey("search")) {
			bundle = getArguments();
		} else {
			bundle = savedInstanceState;
		}

		if (bundle == null) {
			bundle = getActivity().getIntent().getExtras();
		}

		String startSearch = null;
		if (bundle != null && bundle.containsKey("search")) {
			startSearch = bundle.getString("search");
		}

		// An adapter is set before the request, so the list has one while waiting for the
		// response.
		setAdapterSafely(new HashtagAdapter());

		// A null startSearch requests the top hashtags; any other value requests events for that
		// hashtag.
		loadHashtagEvents(1, startSearch, isUserVisible());
	}

	protected void searchHashtag(HashtagData item) {
		// Tapping reruns page 1 with the tapped value but leaves searchText as it was.
		loadHashtagEvents(1, item.value, isUserVisible());
	}

	private void loadHashtagEvents(int page, String hashtag, boolean activityVisible) {

		// The dialog is set up only when the user can see the fragment. It is shown after the
		// request is issued, and only if the fragment is still visible.
		if (activityVisible && progressDialog != null) {

			progressDialog.setIndeterminate(true);
			progressDialog.setTitle(R.string.loading);
		}

		try {

			// The flag is set before the call, so a callback that runs during the call clears it
			// afterwards rather than being overwritten.
			loading.set(true);

			if (hashtag == null) {
				OncamApplication.getInstance().getService().v4_getTopHashtag(true, OncamApplication.getInstance().getSession(), hashtagCallback);
			} else {
				// The first argument is true only for page 1. Results go to peopleCallback, so
				// they fill the people list.
				OncamApplication.getInstance().getService().v4_getUpcomingEventsListByHashtag(page > 1 ? false : true, OncamApplication.getInstance().getSession().getUserId(),
						page, hashtag, peopleCallback);
			}

			if (activityVisible && progressDialog != null && isUserVisible()) {
				progressDialog.show();
			}

		} catch (RemoteException e) {
			OncamApplication.exceptionTrap(e);
		}
	}

	public void postHashtags(final boolean ok, final List<HashtagData> result) {
		// Loading is cleared even when the fragment is detached; in that case the response is
		// discarded without touching any view.
		loading.set(false);

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Applying touches the list adapter and the dialog, so it is moved onto the UI thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				applyHashtags(ok, result);
			}
		});
	}

	public void postTopPeople(final boolean ok, final List<TopPeopleInfo> result) {

		// Same hand-off as postHashtags, for the people list.
		loading.set(false);

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				applyTopPeople(ok, result);
			}
		});
	}

	/**
	 * Returns true when the text was handled; uihandler then receives ok together with the
	 * possibly nulled text.
	 */
	@Override
	public boolean forward(boolean ok, boolean finished, String result, ActivityResultListener uihandler) {

		boolean done = true;

		// When a finished search arrives while a request is in flight and the text is unchanged
		// (or none was set yet), it is dropped: false is returned and uihandler is not called.
		// The loading flag is only read here.
		if (finished && loading.get() && (searchText == null || searchText.equalsIgnoreCase(result))) {
			done = false;
		} else {

			try {

				// The comparison ignores case, so "Jazz" after "jazz" counts as unchanged; a null
				// result always triggers a request.
				if (result == null || !result.equalsIgnoreCase(searchText)) {

					// Too short search text falls back to the top hashtags
					if (result == null || 3 > result.length()) {
						// For example, "ab" shows the toast, requests the top hashtags, and is
						// stored as null.
						OncamApplication.debugToast(getString(R.string.searchable_data_must_contain_minimum_symbols));
						result = null;
					}
					loadHashtagEvents(1, result, isUserVisible());
				} else {

					// For unchanged text no new request is sent; the dialog is only shown again
					// while the earlier request is still loading.
					if (loading.get() && progressDialog != null) {

						progressDialog.setIndeterminate(true);
						progressDialog.setTitle(R.string.loading);
						progressDialog.show();
					}

				}

				searchText = result;
			} finally {
				// Called in finally, so uihandler hears back even if starting the request throws.
				uihandler.onResult(ok, result, null);
			}
		}

		return done;
	}
}
