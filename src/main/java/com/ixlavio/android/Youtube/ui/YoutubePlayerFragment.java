/*
 * Hosts a video player page in a WebView through a YTPlayerController, and keeps the seek bar,
 * time label, play icon and saved playback state in step with the callbacks that controller
 * delivers. onCreateView builds the views and the controller; cueVideo or loadVideo then start a
 * video and reset the PlaybackState that later callbacks update. Once playing, a handler asks for
 * the current time every POLL_INTERVAL_MS until stopProgressUpdates sets idle. onPause records
 * whether the video was playing, and onResume or showing the fragment again reloads a saved id so
 * onVideoLoaded can seek back and replay or pause. layoutPlayerView sizes the root view from the
 * tile, videos area, orientation and fullscreen flags.
 */
package com.ixlavio.android.Youtube.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.ResultCallback;
import com.ixlavio.android.Youtube.VideoInfo3;
import com.ixlavio.android.Youtube.YoutubeSearchTask;
import com.ixlavio.android.Youtube.player.PlaybackListener;
import com.ixlavio.android.Youtube.player.PlayerLifecycleListener;
import com.ixlavio.android.Youtube.player.PlayerStateListener;
import com.ixlavio.android.Youtube.player.PlayerVideoListener;
import com.ixlavio.android.Youtube.player.YTPlayerController;
import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that loads an embedded video player in a WebView, drives its seek bar and play/pause controls and clears the player when hidden
 */
@SuppressLint({
		"SetJavaScriptEnabled",
		"JavascriptInterface"
})
public class YoutubePlayerFragment extends Fragment implements PlayerLifecycleListener, PlaybackListener, PlayerStateListener, PlayerVideoListener {
	private static final String TAG = YoutubePlayerFragment.class.getSimpleName();

	// Child indexes walked level by level by UiUtils.getChildAtPath in hideMinimalProgressBar.
	private static final int[] PROGRESS_BAR_PATH = {0, 0, 3};
	private static final int[] ZERO_INSETS = {0, 0, 0, 0};

	// Tile position and size are set together by setTile. layoutPlayerView places the view at
	// tileX,tileY, and onPlaying resizes it to tileWidth by tileHeight when tileSet is true.
	public int tileX;
	public int tileY;
	public int tileHeight;
	public int tileWidth;
    public boolean tileSet = false;
    // When true, layoutPlayerView ignores every other size setting and uses the whole display.
    public boolean fullscreen = false;

	private ViewGroup.MarginLayoutParams marginParams;

	private WebView webView;
	// Delay between time requests made by progressRunnable while playback is not idle.
	public static final int POLL_INTERVAL_MS = 300;

	// Replaced for each new video by cueVideo and loadVideo and set to null in onDestroy; holds
	// what onVideoLoaded needs to restore after a reload.
	private PlaybackState playbackState;
	private RelativeLayout controlBar;
	private TextView timeLabel;
	private SeekBar seekBar;
	private PlaybackListener playerListener;
	private PlayerLifecycleListener controllerListener;
	// Set by suspendPlayer or suspendPlayerFlag and cleared by unsuspendPlayer. While true, the
	// seek bar and time label are not updated and the Youku touch overlay passes touches through.
	private boolean suspended;
	private PlayerVideoListener externalListener;
	YTPlayerController playerController; // Video Player
	private ImageView playPauseIcon;
	private boolean fillEntireParent;
	private int videosAreaWidth;
	private int videosAreaHeight;
	private boolean layoutPending;
	private boolean playPending;
	private SurfaceView surfaceView;
	private View touchOverlay;
	private ProgressBar loadingIndicator;
	private Handler handler = new Handler();
	// True whenever progress polling is stopped; it gates seek bar updates in onPosition and lets
	// onStateUpdate restart polling.
	private boolean idle = true;
	private boolean seekRequested;
	private boolean pauseRequested;
	// True only while onTapped runs; the touch listeners installed for a suspended player let
	// events through only then.
	public boolean performingClick = false;
	// Reference position in seconds for the drift check in onPosition. 0 means no reference, so
	// cueVideo and loadVideo reset it to 0, and onPlaying turns 0 into 1.
	private int playbackSeconds = 0;

	// Null until cueVideo or loadVideo has run, and again after onDestroy.
	public String getVideoId() {
		String id = null;
		if (playbackState != null)
			id = playbackState.videoId;
		return id;
	}

    @Override
    public void onDuration(final int duration) {
        // If the fragment is detached, getActivity() is null; the resulting exception is caught
        // and printed here rather than reaching the caller.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A hidden control bar or a suspended player leaves the seek bar maximum
                    // unchanged, and in that case the duration is not recorded in playbackState
                    // either.
                    if (!suspended)
                        if (controlBar != null && controlBar.getVisibility() == View.VISIBLE) {
                            seekBar.setMax(duration);
                            if (playbackState != null)
                                playbackState.duration = duration;
                        }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onPosition(final int position) {
		// seekTime is kept even while suspended, so onVideoLoaded can seek back to it after a
		// reload.
		if (playbackState != null)
			playbackState.seekTime = position;
		if (!idle)
			playerController.setCurrentSeconds(position);
		if (!suspended)
			if (controlBar != null && controlBar.getVisibility() == View.VISIBLE) {
				try {
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// idle is checked again on the UI thread because
								// stopProgressUpdates may have run between posting and running.
								if (!idle) {
									seekBar.setProgress(position);
									updateTimeLabel(position);
								}
							}
						});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		try {
			Activity activity = getActivity();
			if (activity != null && activity instanceof OncamLiveChat) {
				OncamLiveChat liveChat = (OncamLiveChat) activity;
				// Viewers who neither own the video nor have free seek are paused when the
				// reported position drifts more than 15 seconds from playbackSeconds. With a
				// reference of 100, a report of 120 pauses and 112 does not; a reference of 0
				// disables the check.
				if (!liveChat.isVideoOwner() && !liveChat.isFreeSeekEnabled())
					if (isPlaying() && playbackSeconds != 0 && Math.abs(position - playbackSeconds) > 15)
						pauseOnSeek();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStateUpdate(int state, float rate) {
		/**
		 * UNSTARTED = -1 ENDED = 0 PLAYING = 1 PAUSED = 2 BUFFERING = 3
		 */
		try {
			// Only the first PLAYING report after an idle period calls onPlaying, because
			// onPlaying clears idle; later PLAYING reports during polling are ignored, and any
			// exception is swallowed.
			int youTubeState = state;
			if (youTubeState == 1)
				if (idle)
					onPlaying();
		} catch (Exception exp) {

		}
	}

	@Override
	public void onPlayerReady() {
		if (controllerListener != null)
			controllerListener.onPlayerReady();
	}

	@Override
	public void onPlayerReleased() {
		if (controllerListener != null)
			controllerListener.onPlayerReleased();
	}

	@Override
	public void onPlaying() {
		// A nonzero value switches on the drift check in onPosition even when no reference came
		// from seekToPosition or setPlaybackSeconds.
		if (playbackSeconds == 0)
			playbackSeconds = 1;
		UiUtils.logLn("PG: YT: OncamYoutubeFragment: onPlaying");
		if (playbackState != null)
			playbackState.state = PlaybackState.STATE_PLAYING;
		// Sizes the root view to the tile with no margins. A missing view returns early, so the
		// listener is not told, idle stays true and polling does not start.
		if (tileSet) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tileWidth, tileHeight);
			View view = getView();
			if (view == null) {
				UiUtils.logLn("PG: Youtube view is null: ***** THIS SHOULD NOT HAPPEN ***** ");
				return;
			}
			view.setLayoutParams(layoutParams);
		}
		if (playerListener != null)
			playerListener.onPlaying();
		// idle must be false before posting, or progressRunnable would stop on its first run.
		idle = false;
		handler.postDelayed(progressRunnable, POLL_INTERVAL_MS);
		setPlayIconVisible(false);
	}

	@Override
	public void onPaused() {
		UiUtils.logLn("PG: YT: OncamYoutubeFragment: onPaused");
		// A pause shows the blinking play icon as a resume button, while onStopped hides it.
		stopProgressUpdates();
		setPlayIconVisible(true);
		if (playerListener != null)
			playerListener.onPaused();
	}

	@Override
	public void onStopped() {
		UiUtils.logLn("PG: YT: OncamYoutubeFragment: onStopped");
		stopProgressUpdates();
		setPlayIconVisible(false);
		if (playerListener != null)
			playerListener.onStopped();
	}

	@Override
	public void onBuffering(boolean isBuffering) {
		UiUtils.logLn("PG: YT: OncamYoutubeFragment: onBuffering");
		if (playbackState != null) {
			playbackState.state = PlaybackState.STATE_BUFFERING;
		}
		if (playerListener != null)
			playerListener.onBuffering(isBuffering);
	}

	@Override
	public void onSeek(int duration) {
		UiUtils.logLn("PG: YT: OncamYoutubeFragment: onBuffering");
		// The value is in milliseconds, because both seekTo and the seek bar pass seconds times
		// 1000.
		if (playerListener != null)
			playerListener.onSeek(duration);
	}

	/**
	 * Before a Youku video is told to play, the page is asked for its current time, so the
	 * position the watchers sync to is fresh.
	 */
	@Override
	public void onRequestTime() {
		if (playerController != null)
			playerController.requestCurrentTime();
	}

	@Override
	public void onVideoLoading() {
		if (externalListener != null)
			externalListener.onVideoLoading();
	}

	@Override
	public void onVideoStopped() {
		if (externalListener != null)
			externalListener.onVideoStopped();
	}

	// Restores the state saved before a reload: it hides the loader, seeks to the last reported
	// position if above 0, then plays when the saved state was playing or buffering, or pauses
	// when it was paused. A fresh state (-1, seekTime 0) does neither.
	@Override
	public void onVideoLoaded(String videoId) {
		if (externalListener != null)
			externalListener.onVideoLoaded(videoId);
		setLoadingVisible(false);
		if (playbackState != null) {
			if (playerController != null) {
				// The seek comes before play so playback resumes at the saved position, e.g. 95,
				// rather than from the start.
				if (playbackState.seekTime > 0) {
					UiUtils.logLn("PM : 2467 : OncamYouTubeFragment : onLoaded : seekTime : " + playbackState.seekTime);
					playerController.seekTo(playbackState.seekTime);
				}
				if (playbackState.state == PlaybackState.STATE_PLAYING || playbackState.state == PlaybackState.STATE_BUFFERING) {
					UiUtils.logLn("PM : 2467 : OncamYouTubeFragment : onLoaded : play");
					playerController.playVideo();
				}
				if (playbackState.state == PlaybackState.STATE_PAUSED) {
					playerController.pauseVideo();
					UiUtils.logLn("PM : 2467 : OncamYouTubeFragment : onLoaded : pause");
				}
			}
		}
	}

	@Override
	public void onVideoCued() {
		if (externalListener != null)
			externalListener.onVideoCued();
	}

	@Override
	public void onVideoReady() {
		if (externalListener != null)
			externalListener.onVideoReady();
	}

	@Override
	public void onVideoEnded() {
		setPlayIconVisible(false);
		stopProgressUpdates();
		// STATE_ENDED makes fetchThumbnail capture the web view instead of building a URL, and
		// keeps onVideoLoaded from replaying after a reload.
		if (playbackState != null)
			playbackState.state = PlaybackState.STATE_ENDED;
		if (externalListener != null)
			externalListener.onVideoEnded();
	}

	@Override
	public void onVideoError(String videoId) {
		if (externalListener != null)
			externalListener.onVideoError(videoId);
	}

	public void setTile(int x, int y, int width, int height) {
		Log.DEBUG(TAG, "setTile(" + x + ", " + y + ", " + width + ", " + height + ")");
        // Only stores the values; they take effect at the next layoutPlayerView (from onCreateView
        // or applyLayout) and, for the size, in onPlaying.
        tileSet = true;
		tileX = x;
		tileY = y;
		tileWidth = width;
		tileHeight = height;
	}

	public void setVideosArea(int width, int height) {
		Log.DEBUG(TAG, "setVideosArea(" + width + ", " + height + ")");
		// The area bounds the portrait and fill layouts, and in landscape it decides whether the
		// tile fits inside; both stay 0 until this is called.
		videosAreaWidth = width;
		videosAreaHeight = height;
	}

	public void setFillEntireParent(boolean value) {
		Log.DEBUG(TAG, "setFillEntireParent(" + value + ")");
		this.fillEntireParent = value;
	}

	public void setMarginLayoutParams(ViewGroup.MarginLayoutParams marginParams) {
		Log.TRACE(TAG, "");
		this.marginParams = marginParams;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedState) {
		// The view is inflated with no parent, so its layout params come only from
		// layoutPlayerView, which needs getActivity() to be non-null.
		View view = inflater.inflate(R.layout.yt_player_layout, null);
		layoutPending = false;
		layoutPlayerView(view);
		webView = (WebView) view.findViewById(R.id.player_webview);
		controlBar = (RelativeLayout) view.findViewById(R.id.player_control_base);
		timeLabel = (TextView) view.findViewById(R.id.yt_player_time);
		seekBar = (SeekBar) view.findViewById(R.id.yt_seek_bar);
		playPauseIcon = (ImageView) view.findViewById(R.id.play_pause_icon);
		touchOverlay = view.findViewById(R.id.transparentView);
		loadingIndicator = (ProgressBar) view.findViewById(R.id.video_loader_indicator);
		// Initialize a new player controller

		playerController = new YTPlayerController(getActivity(), webView);
		// The fragment receives playback, state and video callbacks from the controller.
		// setupPlayerViews runs afterwards, so its onPlayerReady reaches a listener registered
		// before the view existed.
		playerController.setPlaybackListener(this);
		playerController.setStateListener(this);
		playerController.setVideoListener(this);
		setupPlayerViews();
		return view;
	}

	private void bindTouchOverlay(final String videoId) {
		// The overlay takes touches only for a Youku id with a known state and an unsuspended
		// player; it then consumes every event, and lifting the finger toggles play and pause.
		// Otherwise it returns false so touches reach the views below.
		touchOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (CommonUtils.isYouku(videoId) && !suspended && playbackState != null && playbackState.state != -1) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						UiUtils.logLn("PG: YT: transparentView");
						if (playerController != null) {
							if (playerController.isPlaying())
								playerController.pauseVideo();
							else
								playerController.playVideo();
						}
					}
					return true;
				}
				return false;
			}
		});
	}

	public void updateTimeLabel(int position) {
		// Position is in seconds: 3725 gives 1 h, 2 min, 5 s and shows 1:02:05, while 125 shows
		// 02:05 with no hour part.
		int seconds = (position % 60);
		int minutes = (position / 60) % 60;
		int hours = (position / 60) / 60;
		StringBuilder timeStrBuilder = new StringBuilder();
		if (hours != 0) {
			timeStrBuilder.append(String.format("%d:", hours % 60));
		}
		timeStrBuilder.append(String.format("%02d:%02d", minutes, seconds));
		String positionStr = timeStrBuilder.toString();
		timeLabel.setText(positionStr);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Loading a blank page stops the player page when the view is torn down.
		if (webView != null)
			webView.loadUrl("about:blank");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding blanks the page and clears history and cache, so showing again must reload the
		// saved id. pauseTimers and resumeTimers act on every WebView in the process.
		if (hidden && webView != null) {
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.freeMemory();
			webView.pauseTimers();
		} else if (!hidden && webView != null) {
			webView.resumeTimers();
			if (playbackState != null && playbackState.videoId != null) {
				// playerState is set to -1, the unstarted value listed in onStateUpdate, before
				// the in-place reload; onVideoLoaded then restores position and play state.
				playerController.playerState = -1;
				playerController.loadVideoInPlace(playbackState.videoId);
			}
		}
	}

	public void setLoadingVisible(boolean visible) {
		if (loadingIndicator != null) {
			if (visible)
				loadingIndicator.setVisibility(View.VISIBLE);
			else
				loadingIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	}

	public void onTapped() {
		// The flag is raised only for this synchronous call, so the suspended-mode touch listeners
		// see it as true only while the click is performed.
		performingClick = true;
		webView.performClick();
		performingClick = false;
	}

	public void suspendPlayer() {
		suspendPlayerFlag();
		// Hides the controls and replaces the web view's touch listener, so every touch is
		// consumed unless performingClick is set.
		if (controlBar != null)
			controlBar.setVisibility(View.GONE);
		if (webView != null)
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					if (!performingClick) {
						return true;
					}
					return false;
				}
			});
	}

	/**
	 * Sets up various initial values and listeners
	 */
	private void setupPlayerViews() {
		// Does nothing until the web view exists. The seek bar and play icon are wired only for an
		// unsuspended player, while a suspended one gets the touch blocker.
		if (webView != null) {
			if (!suspended) {
				controlBar.setVisibility(View.VISIBLE);
				seekBar.setThumb(getResources().getDrawable(R.drawable.ic_scrubber));
				seekBar.setBackgroundColor(Color.BLACK);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Holds the last reported position so the seek is sent once, when the drag
					// ends.
					int progress;

					@Override
					public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
						progress = pos;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Polling stops during a drag so position reports do not move the thumb
						// under the finger. Because idle is now true, the next PLAYING report
						// restarts polling through onStateUpdate.
						stopProgressUpdates();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// progress is in seconds; onSeek is given milliseconds, e.g. 42
						// becomes 42000.
						playerController.setCurrentSeconds(progress);
						playerController.seekTo(progress);
						onSeek(progress * 1000);
					}
				});
				playPauseIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setPlayIconVisible(false);
						playerController.playVideo();
						// Marking the state as playing makes onVideoLoaded replay after a reload.
						playbackState.state = PlaybackState.STATE_PLAYING;
					}
				});
			} else {
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent e) {
						if (!performingClick) {
							return true;
						}
						return false;
					}
				});
			}
			// Runs in both modes; wide viewport with overview mode makes the page zoom out to fit
			// the view width.
			setLoadingVisible(false);
			webView.setPadding(0, 0, 0, 0);
			WebSettings settings = webView.getSettings();
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setAppCacheEnabled(true);
			settings.setAllowFileAccess(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			settings.setPluginState(WebSettings.PluginState.ON);
			settings.setUseWideViewPort(true);
			settings.setAppCachePath("/data/data/" + getActivity().getPackageName() + "/cache");
			// setMediaPlaybackRequiresUserGesture exists from API 17. Turning it off lets
			// playVideo start playback without a tap.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				settings.setMediaPlaybackRequiresUserGesture(false);
			}
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setWebChromeClient(new PlayerChromeClient());
			webView.setWebViewClient(new PlayerWebViewClient());
			// Tells a registered controllerListener that the player views are ready; each call
			// that finds a web view notifies again.
			onPlayerReady();
		}
	}

	public boolean isWebViewReady() {
		return webView != null;
	}

	public void cueVideo(String videoId) {
		// A null id is only logged and reported to Crashlytics; the state, seek bar and player are
		// left as they were.
		if (videoId == null) {
			android.util.Log.e(TAG, "This should not happen\nVideo id is null in loadVideo method");
			Crashlytics.logException(new RuntimeException("This should not happen\nVideo id is null in cueVideo method"));
		} else {
			// Clearing playbackSeconds disables the drift check until the new video plays or a
			// reference is set.
			playbackSeconds = 0;
			// reset the state
			playbackState = new PlaybackState();
			playbackState.videoId = videoId;
			stopProgressUpdates();
			// reset seekbar
			if (seekBar != null) {
				seekBar.setMax(0);
				seekBar.setProgress(0);
				updateTimeLabel(0);
			}
			// cueVideo hands the id to the controller's loadVideo, while loadVideo below uses
			// loadVideoInPlace. Both reset state and show the loader, which onVideoLoaded hides.
			playerController.loadVideo(videoId);
			setLoadingVisible(true);
			// The overlay is rebound for each id because its handler tests whether this id is
			// Youku.
			bindTouchOverlay(videoId);
		}
	}

	public interface ThumbnailCallback {
		void onFinished();
	}

	// Sets a URL or a bitmap on thumbnailResult before onFinished. A playing, paused or buffering
	// video gives a URL where one exists; any other state, including none, -1 or ended, captures
	// the web view's current drawing.
	public void fetchThumbnail(final ThumbnailResult thumbnailResult, final ThumbnailCallback callback) {
		if (webView != null) {
			if (playbackState != null && (playbackState.state == PlaybackState.STATE_PLAYING ||
					playbackState.state == PlaybackState.STATE_PAUSED || playbackState.state == PlaybackState.STATE_BUFFERING)) {
				final String videoId = playbackState.videoId;
				// No web view, a null id or an empty search result ends the call without
				// onFinished being called.
				if (videoId != null) {
					if (CommonUtils.isYouku(videoId)) {
						// The search looks up this single id asynchronously. It uses the first
						// result's ThumbnailURL, or a capture of the web view if that is null.
						YoutubeSearchTask task = new YoutubeSearchTask(getActivity(), false, new ResultCallback() {
							@SuppressWarnings("unchecked")
							@Override
							public void onResult(Object value) {
								List<VideoInfo3> videos = (List<VideoInfo3>) value;
								if (videos != null && !videos.isEmpty()) {
									VideoInfo3 videoInfo3 = videos.get(0);
									String playerUrl = videoInfo3.ThumbnailURL;
									if (playerUrl == null) {
                                        Picture picture = webView.capturePicture();
                                        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        picture.draw(canvas);
                                        thumbnailResult.setThumbnail(bitmap);
                                        callback.onFinished();
									} else {
										thumbnailResult.setThumbnailUrl(playerUrl);
										callback.onFinished();
									}
								}
							}
						}, videoId, false, null);
						task.setVideoIdMode(true);
						task.execute();
					} else {
						// Other ids get a fixed image-host URL with the id inserted, and
						// onFinished is called synchronously here.
						String playerUrl = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
						thumbnailResult.setThumbnailUrl(playerUrl);
						callback.onFinished();
					}
				}
			} else {
				Picture picture = webView.capturePicture();
				Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				picture.draw(canvas);
				thumbnailResult.setThumbnail(bitmap);
				callback.onFinished();
			}
		}
	}

	public void loadVideo(String videoId) {
		if (videoId == null) {
			android.util.Log.e(TAG, "This should not happen\nVideo id is null in loadVideo method");
			Crashlytics.logException(new RuntimeException("This should not happen\nVideo id is null in loadVideo method"));
		} else {
			playbackSeconds = 0;
			// reset the state
			playbackState = new PlaybackState();
			playbackState.videoId = videoId;
			stopProgressUpdates();
			// reset seekbar
			if (seekBar != null) {
				seekBar.setMax(0);
				seekBar.setProgress(0);
				updateTimeLabel(0);
			}
			// Unlike cueVideo, this goes through loadVideoInPlace, the same call that onResume and
			// onHiddenChanged use to restore a video.
			playerController.loadVideoInPlace(videoId);
			setLoadingVisible(true);
			bindTouchOverlay(videoId);
		}
	}

	public void pauseOnSeek() {
		pauseRequested = true;
		if (playerController != null)
			playerController.pauseVideo();
	}

	public void playWhenReady() {
		// Before onCreateView there is no web view, so only playPending is recorded and nothing
		// plays.
		if (isWebViewReady()) {
			if (playerController != null)
				playerController.playVideo();
		} else
			playPending = true;
	}

	public boolean isPlaying() {
		if (isWebViewReady())
			return playerController.isPlaying();
		return false;
	}

	public int getPosition() {
		// Returns the controller's position in milliseconds, unlike the seconds used by seekTo and
		// the seek bar.
		return playerController.getCurrentMillis();
	}

	public void suspendPlayerFlag() {
		suspended = true;
	}

	public void seekTo(int progress) {
		// Takes seconds. With 42, the controller seeks to 42, listeners get 42000 through onSeek,
		// and the seek bar thumb moves to 42.
		playerController.setCurrentSeconds(progress);
		playerController.seekTo(progress);
		onSeek(progress * 1000);
        if (seekBar != null)
		    seekBar.setProgress(progress);
	}

	public void resume() {
		playerController.playVideo();
	}

	public void pause() {
		playerController.pauseVideo();
		setPlayIconVisible(true);
	}

	public void seekToPosition(int playbackPosition) {
		// Takes milliseconds and seeks to whole seconds, e.g. 95500 becomes 95; the same value
		// becomes the drift reference in onPosition.
		seekRequested = true;
		playbackSeconds = playbackPosition / 1000;
		playerController.seekTo(playbackPosition / 1000);
	}

	public void setPlaybackSeconds(int position) {
		// Converts milliseconds to seconds with truncation, e.g. 15999 gives 15, for use as the
		// drift reference.
		playbackSeconds = position / 1000;
	}

	public void setControllerListener(PlayerLifecycleListener listener) {
		controllerListener = listener;
		// If the view already exists, the new listener is told at once. Otherwise setupPlayerViews
		// finds no web view, and the notice waits for onCreateView.
		if (isWebViewReady()) {
			onPlayerReady();
		} else {
			setupPlayerViews();
		}
	}

	private void hideMinimalProgressBar() {
		Log.TRACE(TAG, "");
		try {
			View playerView = getView();
			ViewGroup rootView = (ViewGroup) playerView;
			// Walks child index 0, then 0, then 3 from the root view; a missing child or a failed
			// cast lands in the catch and is only logged.
			View progressBarContainer = UiUtils.getChildAtPath(rootView, PROGRESS_BAR_PATH);
			progressBarContainer.setVisibility(View.GONE);
		} catch (Exception e) {
			Log.ERROR(TAG, "Failed to disable minimal style progress bar. Exception:" + e.getMessage());
		}
	}

	// state stays -1 until a callback or onPause sets one of these values; seekTime and duration
	// are in the seek bar's unit, as reported by onPosition and onDuration.
	private class PlaybackState {
		static final int STATE_ENDED = 0;
		static final int STATE_PLAYING = 1;
		static final int STATE_PAUSED = 2;
		static final int STATE_BUFFERING = 3;
		public String videoId;
		public boolean loaded;
		public int state = -1;
		public int seekTime = 0;
		public int duration = 0;
	}

	// Depth-first search that logs the index path to each ImageView, e.g. 0, 2, 1 for the second
	// child of the third child of the first child. Each branch gets its own copy of the path, so
	// siblings do not share entries.
	private void logImageViewPaths(ViewGroup layout, List<Integer> path) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ImageView) {
				String pathStr = "";
				for (Integer pathIndex : path) {
					pathStr += pathIndex.intValue() + ", ";
				}
				pathStr += i;
				Log.DEBUG(TAG, "ImageView found at " + pathStr);
			}
			if (child instanceof ViewGroup) {
				List<Integer> newPath = new ArrayList<Integer>(path);
				newPath.add(i);
				logImageViewPaths((ViewGroup) child, newPath);
			}
		}
	}

	public void applyLayout() {
		Log.TRACE(TAG, "");
		// Without a view the layout is only flagged as pending; onCreateView lays out
		// unconditionally anyway and clears the flag.
		if (getView() == null)
			layoutPending = true;
		else
			layoutPlayerView(getView());
	}

	// Fullscreen takes the display size, and portrait takes the videos-area width and half its
	// height. Landscape takes the whole area when filling, the tile when it fits inside the area,
	// and otherwise a tile-width view with its height cut down from the display.
	private void layoutPlayerView(View view) {
		final Point size = new Point();
		final Display display = getActivity().getWindowManager().getDefaultDisplay();
		display.getSize(size);
		Log.DEBUG(TAG, "size.x:" + size.x + ",size.y: " + size.y + ",tilewidth:" + tileWidth + ",tileheight:" + tileHeight + ",tilex:" + tileX + ",tiley:" + tileY
				+ ",videosAreaWidth:" + videosAreaWidth + ",videosAreaHeight:" + videosAreaHeight);
		if (!fullscreen) {
			if (size.x < size.y) { //portrait orientation
				Log.DEBUG(TAG, "portrait for 1-1 call");
				// With a 1080 by 1200 videos area this is 1080 by 600, and the non-fill case adds
				// a top margin of 1200 / 6 = 200.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(videosAreaWidth, videosAreaHeight / 2);
				if (fillEntireParent) {
					Log.DEBUG(TAG, "special mode for 1-1 call (some overlay layout is opened such as invite layout or youtube search layout");
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else
					layoutParams.setMargins(0, 0 + videosAreaHeight / 6, 0, 0);
				view.setLayoutParams(layoutParams);
			} else { //landscape orientation
				if (fillEntireParent) {
					Log.DEBUG(TAG, "special mode for group call (some overlay layout is opened such as invite layout or youtube search layout");
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(videosAreaWidth, videosAreaHeight);
					layoutParams.setMargins(0, 0, 0, 0);
					view.setLayoutParams(layoutParams);
				} else {
					// Both tile sides must be smaller than the area; a tile equal to the area in
					// either side takes the single-chatter branch.
					if (tileWidth < videosAreaWidth && tileHeight < videosAreaHeight) {
						Log.DEBUG(TAG, "landscape for group call");
						DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
						int tempWidth = 0;
						int tempHeight = 0;
						// tempWidth ends up as the shorter screen side and tempHeight as the
						// longer one, whatever the current orientation.
						if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
							tempWidth = displayMetrics.heightPixels;
							tempHeight = displayMetrics.widthPixels;
						} else {
							tempWidth = displayMetrics.widthPixels;
							tempHeight = displayMetrics.heightPixels;
						}
						ViewGroup.LayoutParams layOutParams = getActivity().findViewById(R.id.youtube_layout).getLayoutParams();
						if (layOutParams != null && layOutParams instanceof RelativeLayout.LayoutParams) {
							// The youtube_layout container loses its margins and takes the
							// landscape size (longer side wide, shorter side high) when the tile
							// is at the origin or getLmmdNv(false) has more than one entry.
							boolean useRemainingSpace = false;
							if (tileX == 0 && tileY == 0) {
								((RelativeLayout.LayoutParams) layOutParams).setMargins(0, 0, 0, 0);
								useRemainingSpace = true;
							} else {
								if (ClientConnection.getLmmdNv(false).size() > 1) {
									((RelativeLayout.LayoutParams) layOutParams).setMargins(0, 0, 0, 0);
									useRemainingSpace = true;
								}
							}
							if (useRemainingSpace) {
								layOutParams.width = tempHeight;
								layOutParams.height = tempWidth;
							}
						}
						UiUtils.logLn("PG: 3520: OncamYouTubeFragment: tilewidth: " + tileWidth + ", tileheight: " + tileHeight + ", left: " + tileX + ", top: " + tileY);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tileWidth, tileHeight);
						layoutParams.setMargins(tileX, tileY, 0, 0);
						view.setLayoutParams(layoutParams);
					} else {
						Log.DEBUG(TAG, "there is only 1 chatter in the group call so his video is fullscreen");
						// unitPlusMargins reduces to size.y / 6, so for a 1920 by 1080 display it
						// is 180. If the 50dp and 20dp dimens resolve to 150 and 60 px, the height
						// is 1080 - 390 = 690.
						float videoRatio = ((float) size.x) / ((float) size.y);
						float unitPlusMargins = size.x / 6f / videoRatio;
						int responseBarForMarginHeight = getResources().getDimensionPixelSize(R.dimen.dimen_50dp);
						int margins = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
						int width = tileWidth;
						int height = (int) (size.y - (unitPlusMargins + responseBarForMarginHeight + margins));
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
						layoutParams.setMargins(0, 0, 0, 0);
						view.setLayoutParams(layoutParams);
					}
				}
			}
		} else {
			Log.DEBUG(TAG, "user tapped the YouTube player fullscreen button");
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size.x, size.y);
			layoutParams.setMargins(0, 0, 0, 0);
			view.setLayoutParams(layoutParams);
		}
	}

	public void setPlayIconVisible(boolean visible) {
		Activity activity = getActivity();
		// Does nothing before onCreateView or once detached; showing starts the blink animation,
		// and hiding also clears it.
		if (activity != null && playPauseIcon != null) {
			if (visible) {
				Animation animation = AnimationUtils.loadAnimation(activity, R.anim.blink);
				playPauseIcon.setVisibility(View.VISIBLE);
				playPauseIcon.startAnimation(animation);
			} else {
				playPauseIcon.setVisibility(View.GONE);
				playPauseIcon.clearAnimation();
			}
		}
	}

	private void bindSurfaceView() {
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.TRACE(TAG, "");
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		UiUtils.logLn("PM : 2467 : OncamYouTubeFragment : onResume : " + (webView != null && playbackState != null && playbackState.videoId != null));
		// Reloads the saved id whenever the fragment resumes with a web view and a state;
		// onVideoLoaded then seeks to seekTime and replays or pauses as onPause recorded.
		if (webView != null && playbackState != null && playbackState.videoId != null) {
			UiUtils.logLn("PM : 2467 : OncamYouTubeFragment : onResume : loadVideo : " + playbackState.videoId);
			playerController.playerState = -1;
			playerController.loadVideoInPlace(playbackState.videoId);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The state is read before pausing below. Pausing first would make isPlaying false and
		// always record paused, so a resume would not replay.
		if (playerController != null && playbackState != null) {
			if (playerController.isPlaying()) {
				playbackState.state = PlaybackState.STATE_PLAYING;
			} else {
				playbackState.state = PlaybackState.STATE_PAUSED;
			}
		}
		if (playerController != null)
			if (playerController.isPlaying())
				playerController.pauseVideo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopProgressUpdates();
		// With the state dropped, getVideoId returns null and callbacks stop updating a saved
		// state.
		playbackState = null;
	}

	public void stopProgressUpdates() {
		Log.TRACE(TAG, "");
		// idle also blocks onPosition's seek bar updates and the controller's setCurrentSeconds,
		// and lets onStateUpdate restart polling on the next PLAYING report.
		idle = true;
		handler.removeCallbacks(progressRunnable);
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run asks the controller for the time and reschedules itself. The idle check
			// ends the chain even if a run was already queued when stopProgressUpdates removed
			// callbacks.
			if (playerController != null && (!idle)) {
				playerController.requestCurrentTime();
				handler.postDelayed(progressRunnable, POLL_INTERVAL_MS);
			}
		}
	};

	public void unsuspendPlayer() {
		suspended = false;
	}

	public void setPlayerListener(PlaybackListener playerListener) {
		this.playerListener = playerListener;
	}

	public void setExternalListener(PlayerVideoListener listener) {
		this.externalListener = listener;
	}

	class PlayerWebViewClient extends WebViewClient {

		/**
		 * Every navigation is loaded inside this web view and reported as handled, so links do not
		 * open another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	class PlayerChromeClient extends WebChromeClient {
	}
}
