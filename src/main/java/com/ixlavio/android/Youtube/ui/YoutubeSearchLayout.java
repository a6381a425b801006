/*
 * Runs a video search panel inside a host activity. Each keystroke calls search, which picks a
 * task by locale and sends the results to updateSearchResults for the suggestion list. Tapping a
 * suggestion or pressing Done calls showVideoList. That method either starts YoutubeVideoList for
 * a result or, when the activity is a StatusCallback, switches to the in-layout video view and
 * loads videos through refreshVideos. One videos list is shared by the suggestion, video and
 * recent lists, so a click reads whichever results were loaded last. close either finishes the
 * activity or calls onReady.
 */
package com.ixlavio.android.Youtube.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.ResultCallback;
import com.ixlavio.android.Youtube.SavedVideoLoader;
import com.ixlavio.android.Youtube.VideoInfo3;
import com.ixlavio.android.Youtube.VideoSearchTask;
import com.ixlavio.android.Youtube.YoutubeSearchTask;
import com.ixlavio.android.adapter.VideoListAdapter;
import com.ixlavio.android.adapter.YoutubeListAdapter;
import com.ixlavio.android.callback.StatusCallback;
import com.ixlavio.android.usercache.YoutubeVideoDao;
import com.ixlavio.android.usercache.YoutubeVideoDto;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YoutubeSearchLayout {
	private final static String TAG = YoutubeSearchLayout.class.getSimpleName();

	/**
	 * Intent extra keys. The selected id and title go on the result intent in send-invitation
	 * mode, and REQUEST_FROM_KEY goes on both the launch intent and the result intent.
	 */
	public static final String SELECTED_VIDEO_KEY = "selectedVideoRetKey";
	public static final String SELECTED_VIDEO_TITLE_KEY = "selectedVideoTitleRetKey";
	public static final String REQUEST_FROM_KEY = "requestfrom";

	private Activity activity;
	/**
	 * Three code paths fill this list: updateSearchResults, showRecentResults and the saved-video
	 * loader. Every click handler indexes it by list position, so it must match the adapter that
	 * was loaded last.
	 */
	private List<VideoInfo3> videos = new ArrayList<VideoInfo3>();
	private RelativeLayout searchLayout, videoViewLayout;
	private EditText searchInput;
	private ImageView cancelButton, backButton;
	private ListView videosList, searchResultList, recentVideoList;
	private YoutubeListAdapter searchAdapter;
	private VideoListAdapter recentAdapter;
	/**
	 * Set only when the host activity implements StatusCallback. Its presence makes showVideoList
	 * stay in this layout and makes close call onReady instead of finishing the activity.
	 */
	private StatusCallback callback;
	private TextView titleText;
	/**
	 * Stays -1 unless a caller sets it, and is copied unchanged into the launch and result
	 * intents.
	 */
	public int requestFrom = -1;

	public YoutubeSearchLayout(Activity activity) {
		this.activity = activity;
		if (activity instanceof StatusCallback) {
			callback = (StatusCallback) activity;
		}

		searchLayout = (RelativeLayout) this.activity.findViewById(R.id.youtubevideolayout);
		videoViewLayout = (RelativeLayout) this.activity.findViewById(R.id.youtubevideoviewlayout);
		searchInput = (EditText) this.activity.findViewById(R.id.youtubesearch);
		cancelButton = (ImageView) this.activity.findViewById(R.id.youtubelistcancel);
		backButton = (ImageView) this.activity.findViewById(R.id.youtubelistback);
		videosList = (ListView) this.activity.findViewById(R.id.youtubevideoslist);
		titleText = (TextView) this.activity.findViewById(R.id.youtubevideotitle);
		searchResultList = (ListView) this.activity.findViewById(R.id.youtubevideolist);
		recentVideoList = (ListView) this.activity.findViewById(R.id.recentvideolistview);

		// The same locale check is used in search and refreshVideos to choose YoutubeSearchTask
		// over VideoSearchTask.
		if (CommonUtils.isChinaLocaleToKeep(this.activity)) {
			searchInput.setHint(R.string.search_youku_videos);
		}
		cancelButton.setVisibility(View.VISIBLE);

		// The back button and the title text get the same handler. It clears the results and both
		// adapters, swaps the video view for the search view, reruns the search on the current
		// text with isVideos true and reopens the keyboard. Both views are null-checked, so a
		// layout without them still builds.
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.TRACE(TAG, "");

					if (videos != null) {
						videos.clear();
					}
					if (searchAdapter != null) {
						searchAdapter.clear();
						searchAdapter.notifyDataSetChanged();
					}
					videoViewLayout.setVisibility(View.GONE);
					searchLayout.setVisibility(View.VISIBLE);
					if (recentAdapter != null) {
						recentAdapter.clear();
						recentAdapter.notifyDataSetChanged();
					}
					View searchView = YoutubeFilterController.getInstance().showSearchView();
					YoutubeFilterController.getInstance().showResultList(searchView);

					// search returns early on blank text, so going back with an empty box leaves
					// only the cleared lists.
					search(true);

					if (searchInput != null) {
						UiUtils.showSoftKeyboardIfNoHardwareKeyboard(YoutubeSearchLayout.this.activity,
								searchInput,
								InputMethodManager.SHOW_FORCED);
					}
				}
			});
		}
		if (titleText != null) {
			titleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.TRACE(TAG, "");

					if (videos != null) {
						videos.clear();
					}
					if (searchAdapter != null) {
						searchAdapter.clear();
						searchAdapter.notifyDataSetChanged();
					}
					videoViewLayout.setVisibility(View.GONE);
					searchLayout.setVisibility(View.VISIBLE);
					if (recentAdapter != null) {
						recentAdapter.clear();
						recentAdapter.notifyDataSetChanged();
					}
					View searchView = YoutubeFilterController.getInstance().showSearchView();
					YoutubeFilterController.getInstance().showResultList(searchView);

					search(true);

					if (searchInput != null) {
						UiUtils.showSoftKeyboardIfNoHardwareKeyboard(YoutubeSearchLayout.this.activity,
								searchInput,
								InputMethodManager.SHOW_FORCED);
					}
				}
			});
		}

		videos = new ArrayList<VideoInfo3>();
		// onTextChanged starts a new search task on every keystroke, and afterTextChanged then
		// tells the filter controller to show its results view. Each task reports through
		// updateSearchResults, which rechecks the box text when its results arrive.
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				YoutubeFilterController.getInstance().showFilterResults();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do Nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.TRACE(TAG, "");
				search(false);
			}

		});

		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The position indexes videos, which updateSearchResults set to the same list the
				// search adapter holds. The picked id is stored as the list's tag, and the title
				// becomes the query for showVideoList.
				if (videos != null && !videos.isEmpty()) {
					String title = videos.get(position).Title;
					String id1 = videos.get(position).VideoId;

					searchResultList.setTag(id1);

					YoutubeSearchLayout.this.showVideoList(title);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(TAG, "User clicked to close youtube search layout");
				close();
			}
		});

		// Focus gained or lost, the cancel button stays visible either way.
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				cancelButton.setVisibility(View.VISIBLE);
			}
		});

		searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is handled. Returning false lets the editor also run its
				// default handling. The check trims the text but the untrimmed text is passed on:
				// " cats " passes the check and is sent as " cats ".
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String filter = searchInput.getText().toString().trim();

					if (filter.length() > 0) {
						YoutubeSearchLayout.this.showVideoList(v.getText().toString());
					} else {
						Toast.makeText(YoutubeSearchLayout.this.activity,
								YoutubeSearchLayout.this.activity.getString(R.string.please_enter_search_keyword),
								Toast.LENGTH_LONG).show();
					}
				}
				return false;
			}
		});
	}

	public VideoListAdapter getRecentAdapter() {
		return this.recentAdapter;
	}

	/**
	 * Without a callback, the title goes to a new YoutubeVideoList activity started for a result.
	 * With one, the title is written into titleText, which refreshVideos reads back as its query,
	 * so setText must run before refreshVideos.
	 */
	private void showVideoList(String title) {
		Log.ERROR(TAG, "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" + title);
		if (callback == null) {
			Intent intent = new Intent(activity, YoutubeVideoList.class);
			intent.putExtra("title", title);
			intent.putExtra(REQUEST_FROM_KEY, this.requestFrom);

			YoutubeSearchLayout.this.activity.startActivityForResult(intent, YoutubeVideoList.REQUEST_CODE_SELECT_VIDEO);
		} else {
			YoutubeFilterController.getInstance().showVideoView();

			titleText.setText(title);
			videoViewLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);

			refreshVideos(true);
		}
	}

	public void setSearchLayoutHeight(int height) {

	}

	/**
	 * Hides both panels, then either finishes the host activity or tells the callback the layout
	 * closed. The keyboard is hidden last in both cases.
	 */
	public void close() {
		Log.TRACE(TAG, "");
		if (videoViewLayout != null) {
			videoViewLayout.setVisibility(View.GONE);
		}
		searchLayout.setVisibility(View.GONE);
		if (callback == null) {
			Log.DEBUG(TAG, "finishing activity");
			activity.finish();
		} else {
			Log.DEBUG(TAG, "triggering layout closed callback");
			callback.onReady();
		}
		UiUtils.hideSoftKeyboard(activity, searchInput);
	}

	/**
	 * The search panel is shown for every mode. The during-call mode also wipes the title, the
	 * shared videos, both adapters and the controller's search text before showing. The mode is
	 * then handed to setupRecentVideoList, where it decides what tapping a recent item does.
	 */
	public void show(String mode) {
		Log.TRACE(TAG, "");
		searchLayout.setVisibility(View.VISIBLE);

		if (mode != null && mode.equalsIgnoreCase("play youtube during call")) {
			if (titleText != null) {
				titleText.setText("");
			}
			if (videos != null) {
				videos.clear();
			}
			if (recentAdapter != null) {
				recentAdapter.clear();
				recentAdapter.notifyDataSetChanged();
			}
			if (searchAdapter != null) {
				searchAdapter.clear();
				searchAdapter.notifyDataSetChanged();
			}
            YoutubeFilterController.getInstance().clearSearchText();
            YoutubeFilterController.getInstance().setupViews();

			if (titleText != null) {
				titleText.requestFocus();
			}
		}

		UiUtils.showSoftKeyboardIfNoHardwareKeyboard(activity, searchInput);

		setupRecentVideoList(mode);
	}

	/**
	 * Counts as showing while either panel is visible, so the video view alone keeps it open.
	 */
	public boolean isShowing() {
		return searchLayout.getVisibility() == View.VISIBLE
				|| videoViewLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Empty or whitespace-only text starts no task. The keyword is captured at call time and
	 * passed to updateSearchResults as the highlight filter. The filter selections are also read
	 * once here, not when results arrive.
	 */
	public void search(boolean isVideos) {
		final String keyword = searchInput.getText().toString();

		if (keyword == null || keyword.trim().equals("")) {
			return;
		}

		Map<String, String> filterParams = YoutubeFilterController.getInstance().getFilterSelections();

		if (CommonUtils.isChinaLocaleToKeep(this.activity)) {
			YoutubeSearchTask youtubeSearchTask = new YoutubeSearchTask(activity,
					isVideos,
					new ResultCallback() {
						@Override
						public void onResult(Object result) {
							updateSearchResults(result, keyword);
						}
					}, keyword, false, filterParams);

			youtubeSearchTask.execute();
		} else {
			VideoSearchTask youtubeSearchTask = new VideoSearchTask(activity,
					isVideos,
					new ResultCallback() {
						@Override
						public void onResult(Object result) {
							updateSearchResults(result, keyword);
						}
					}, keyword, false, filterParams);

			youtubeSearchTask.execute();

		}
	}

	/**
	 * If the box has been emptied by the time results arrive, the results are dropped and the
	 * existing adapter is cleared. A null or empty result list leaves the previous suggestions and
	 * videos as they were.
	 */
	private void updateSearchResults(Object result, String keyword) {
		if (searchInput != null && searchInput.getText().toString().trim().length() == 0
				&& this.searchAdapter != null) {
			this.searchAdapter.clear();
			searchResultList.deferNotifyDataSetChanged();
		} else {
			Log.TRACE(TAG, "");
			@SuppressWarnings("unchecked")
			List<VideoInfo3> videoInfos = (List<VideoInfo3>) result;
			if (videoInfos != null) {
				if (videoInfos.size() > 0) {
					// The first non-empty result creates the adapter and attaches it. Later
					// results reuse it, replacing its items and its highlight keyword.
					if (searchAdapter == null) {
						Log.TRACE(TAG, "mAdapter is null, creating it");
						searchAdapter = new YoutubeListAdapter(activity, videoInfos, keyword);
						searchResultList.setAdapter(searchAdapter);
					} else {
						Log.TRACE(TAG, "mAdapter is non-null, updating content in existing");
						searchAdapter.clear();
						searchAdapter.addAll(videoInfos);
						searchAdapter.setFilter(keyword);
						searchAdapter.setItems(videoInfos);
						searchAdapter.notifyDataSetChanged();
					}
					// videos now refers to the same list the adapter was given, so click positions
					// line up with the rows.
					videos = videoInfos;
				}
			}
		}
	}

	/**
	 * Uses the current title text as the query, passing true where search passes false. Results go
	 * to showRecentResults and then into videosList.
	 */
	public void refreshVideos(boolean isVideos) {
		String title = titleText.getText().toString();
		UiUtils.hideSoftKeyboard(activity, searchInput);

		titleText.setText(title);

		final Map<String, String> filterParams = YoutubeFilterController.getInstance().getFilterSelections();

		if (CommonUtils.isChinaLocaleToKeep(this.activity)) {
			YoutubeSearchTask youtubeSearchTask = new YoutubeSearchTask(activity,
					isVideos,
					new ResultCallback() {
						@Override
						public void onResult(Object result) {
							showRecentResults(result);
						}
					}, title, true, filterParams);

			youtubeSearchTask.execute();
		} else {
			VideoSearchTask youtubeSearchTask = new VideoSearchTask(this.activity,
					isVideos,
					new ResultCallback() {
						@Override
						public void onResult(Object result) {
							showRecentResults(result);
						}
					}, title, true, filterParams);

			youtubeSearchTask.execute();
		}

		// A new listener is set on every call and replaces the previous one. Without a callback,
		// taps do nothing.
		videosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Log.TRACE(TAG, "");
				if (callback != null) {
					Log.DEBUG(TAG, "triggering callbacks");
					VideoInfo3 videoInfo = videos.get(position);
					// Metadata is saved under the session's user id before anything else happens.
					int sessionId = OncamApplication.getInstance().getSession().getUserId();
					YoutubeVideoDto youtubeVideoDto = YoutubeVideoDto.generateDTO(sessionId, videoInfo);
					YoutubeVideoDao youtubeVideoDao = YoutubeVideoDao.getInstance(activity.getApplicationContext());
					youtubeVideoDao.saveVideoMetadata(youtubeVideoDto);
					// close runs before onResult, so the layout is already hidden and onReady
					// already delivered when the callback gets the id and title.
					YoutubeSearchLayout.this.close();
					callback.onResult(videos.get(position).VideoId, videos.get(position).Title);
				}
			}
		});
	}

	/**
	 * Refills the shared list in place and puts a fresh adapter over it. The result must be a List
	 * of VideoInfo3, or the cast fails when the list is read. The loop only logs each video.
	 */
	private void showRecentResults(Object result) {
		videos.clear();
		videos.addAll((List<VideoInfo3>) result);
		recentAdapter = new VideoListAdapter(activity, videos);
		videosList.setAdapter(recentAdapter);

		// print returned information
		int videoCount = videos.size();
		for (int i = 0; i < videoCount; i++) {
			Log.INFO(TAG, "========================");
			Log.INFO(TAG, "Title    : " + videos.get(i).Title);
			Log.INFO(TAG, "VideoId  : " + videos.get(i).VideoId);
			Log.INFO(TAG, "Thumbnail: " + videos.get(i).ThumbnailURL);
		}
		Log.INFO(TAG, "Response From Asynchronous task");
	}

	/**
	 * The mode decides what a tap does. In send-invitation mode the tap returns id, title and
	 * requestFrom in a RESULT_OK intent and finishes the activity. In during-call mode it saves
	 * the metadata, closes the layout and calls the callback. Any other mode ignores taps.
	 */
	public void setupRecentVideoList(final String mode) {
		recentVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if ("play youtube and send invitation".equalsIgnoreCase(mode)) {
					String videoID = videos.get(position).VideoId;
					String videoTitle = videos.get(position).Title;
					Log.DEBUG(TAG, "user clicked video id " + videoID + ", with title: " + videoTitle);

					Intent returnIntent = new Intent();
					returnIntent.putExtra(SELECTED_VIDEO_KEY, videoID);
					returnIntent.putExtra(REQUEST_FROM_KEY, requestFrom);
					returnIntent.putExtra(SELECTED_VIDEO_TITLE_KEY, videoTitle);
					UiUtils.hideSoftKeyboard(activity, searchInput);
					activity.setResult(Activity.RESULT_OK, returnIntent);

					activity.finish();
				} else if ("play youtube during call".equalsIgnoreCase(mode)) {

					VideoInfo3 videoInfo = videos.get(position);
					int sessionId = OncamApplication.getInstance().getSession().getUserId();
					YoutubeVideoDto youtubeVideoDto = YoutubeVideoDto.generateDTO(sessionId, videoInfo);
					YoutubeVideoDao youtubeVideoDao = YoutubeVideoDao.getInstance(activity.getApplicationContext());
					youtubeVideoDao.saveVideoMetadata(youtubeVideoDto);
					YoutubeSearchLayout.this.close();
					callback.onResult(videos.get(position).VideoId, videos.get(position).Title);
				}
			}
		});

		// When saved videos arrive, they replace whatever search or video results were in videos,
		// and recentVideoList gets a new adapter over that list. The loader object is created and
		// not kept.
		ResultCallback resultCallback = new ResultCallback() {
			@Override
			public void onResult(Object result) {
				videos.clear();
				videos.addAll((List<VideoInfo3>) result);
				recentAdapter = new VideoListAdapter(activity, videos);
				recentVideoList.setAdapter(recentAdapter);
			}
		};

		new SavedVideoLoader(activity, resultCallback);
	}
}
