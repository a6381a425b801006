package com.ixlavio.android.ui.v4.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.ui.controls.CountingDownStateView;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.OrientationManager;
import com.ixlavio.android.video.player.OncamTnumbnailImage;
import com.ixlavio.android.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoRecordingPlayerView extends BaseView implements View.OnClickListener, OrientationManager.OrientationCallback {
	private final String TAG = AutoRecordingPlayerView.class.getSimpleName();
	private int currentIndex = 0;
	private FrameLayout videoPlaybackLayout;
	private long accumulatedDuration = 0;
	private OncamVideoFilePlayer videoPlayer = null;
	private ImageView closeButton, playPauseButton, thumbImageView;
	private SeekBar progressSeekBar;
	private TextView progressText;
	Display display = null;
	private android.view.View touchView;
	private View seekIntroLayout, helperView1, helperView2;
	private CountingDownStateView countingDownView;
	private boolean callBackPending = true;
	OrientationManager orientationDetector = null;
	boolean verboseLogging = false;
	private PlaybackListener playBackListener;
	private List<UnreadConversation> conversations;
	private int durationSeconds;

	private static AutoRecordingPlayerView sInstance = null;

	public AutoRecordingPlayerView(Context context, List<UnreadConversation> conversations, int durationSeconds) {
		super(context);
		// Kept static so finishCurrent can end the view from elsewhere. finishPlayback clears it.
		sInstance = this;
		this.conversations = conversations;
		this.durationSeconds = durationSeconds;
		refresh();
		playNextConversation();
	}

	/**
	 * When false, finishPlayback reports onPlaybackFinished even if items remain.
	 */
	public void setCallBackPandingList(boolean pending) {
		callBackPending = pending;
	}

	/**
	 * Each message moves to the next conversation. Only onPlayerStopped sends one, so an item
	 * advances only when its player reports a stop.
	 */
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			currentIndex += 1;
			UiUtils.logLn("PM : CountDownTimer : onFinish : " + currentIndex);
			playNextConversation();
		};
	};

	@Override
	public void onClick(View v) {
		UiUtils.logLn("PM : 3177 : onClick" + v.getClass().getName());
		switch (v.getId()) {
		default:
			break;
		case R.id.playBackCloseImageView:
			// Dropping the handler before finishPlayback means a stop callback raised while the
			// player is released cannot advance to another conversation.
			timerHandler = null;
			finishPlayback();
			break;
		case R.id.playPauseImageView:
			togglePlayPause((ImageView) v);
			break;
		}
	}

	private void togglePlayPause(ImageView playPauseToggle) {
		if (playPauseToggle.getTag() == null || videoPlayer == null) {
			return;
		}

		if ((Integer) playPauseToggle.getTag() == 1) {
			UiUtils.logLn("PM : 3177 : playPauseClick pause");
			videoPlayer.pause();
			playPauseToggle.setImageResource(R.drawable.ic_play_auto_recording);
			playPauseToggle.setTag(2);

		} else if ((Integer) playPauseToggle.getTag() == 2) {
			UiUtils.logLn("PM : 3177 : playPauseClick play");
			videoPlayer.resume();
			playPauseToggle.setImageResource(R.drawable.ic_pause_auto_recording);
			playPauseToggle.setTag(1);
		}
	}

	public void setPlayBackListener(PlaybackListener playBackListener) {
		this.playBackListener = playBackListener;
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();
		Log.INFO(TAG, "");
		setContentView(R.layout.v4_oncam_autorecording_player);
		videoPlaybackLayout = (FrameLayout) findViewById(R.id.videoPlaybackFramLayout);
		progressText = (TextView) findViewById(R.id.progressTextView);
		seekIntroLayout = findViewById(R.id.seekIntroLinearLayout);
		countingDownView = (CountingDownStateView) findViewById(R.id.countingDownAutoRecording);
		helperView1 = findViewById(R.id.domyView1);
		helperView2 = findViewById(R.id.domyView2);
		progressSeekBar = (SeekBar) findViewById(R.id.playerSeekBar);
		closeButton = (ImageView) findViewById(R.id.playBackCloseImageView);
		playPauseButton = (ImageView) findViewById(R.id.playPauseImageView);
		thumbImageView = (ImageView) findViewById(R.id.progressVideoThumbImageView);

		touchView = findViewById(R.id.touchView);
		thumbImageView.setVisibility(View.GONE);
		playPauseButton.setClickable(true);

		UiUtils.logLn("PM : 3177 : initUI");
		ViewGroup.LayoutParams params = videoPlaybackLayout.getLayoutParams();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		// The playback frame is as tall as the display is wide, plus 20, and setupHelperView
		// measures its gap against the same value.
		params.height = display.getWidth() + 20;
		videoPlaybackLayout.setLayoutParams(params);

		touchView.setOnTouchListener(new SeekTouchListener());
		// the seek bar only displays progress, it ignores touches
		progressSeekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View seekbar, MotionEvent e) {
				return true;
			}
		});
	}

	@Override
	protected void onUpdate() {
		super.onUpdate();
		Log.INFO(TAG, "");
		UiUtils.logLn("PM : 3177 : OncamAutoRecordingPlayerView" + progressSeekBar + " : " + durationSeconds);
		// The bar works in milliseconds to match the values from onProgress.
		progressSeekBar.setMax(durationSeconds * 1000);

		countingDownView.setPlayingAutoRecordingVideo(true);
		countingDownView.setCountValue(durationSeconds);
		closeButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		UiUtils.logLn("PM : 3177 : initData");
	}

	private void playNextConversation() {
		if (conversations != null) {
			if (currentIndex >= conversations.size()) {
				UiUtils.logLn("PM : CountDownTimer : onFinish");
				finishPlayback();
			} else {
				UnreadConversation conversation = conversations.get(currentIndex);
				// Resets the padding so a non-video item, or a missing thumbnail, does not keep
				// the previous item's heights.
				setupHelperView(0);
				preparePlayer(conversation);

				if (currentIndex > 0) {
					// Whole seconds are rounded up with one extra: "3.2" gives round(3.7) = 4 and
					// "3.0" gives round(3.5) = 4. mediaDuration must parse as a float.
					int previousDuration = Math.round(Float.valueOf(conversations.get(currentIndex - 1).mediaDuration)
							+ 0.5f);
					// Running total of earlier items in ms. With durations "3.2" and "5", the
					// third item starts with 4000 + 6000 = 10000.
					accumulatedDuration += previousDuration * 1000L;
				}

				int currentDuration = Math.round(Float.valueOf(conversation.mediaDuration) + 0.5f);
				long currentDurationMilli = currentDuration * 1000L;
			}
		}
	}

	public void setupHelperView(UnreadConversation conversation) {
		try {
			if (conversation.sdCardThumbnailPath != null) {
				File imgFile = new File(CommonUtils.getVideoThumbnailFileDirPath(),
						conversation.sdCardThumbnailPath);
				if (imgFile.exists()) {
					// The bitmap is decoded only to read its size and is recycled at once. If
					// decoding returns null, the exception is caught and the helper heights stay
					// as set before.
					Bitmap b = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					float imgHeight = (float) b.getHeight();
					float imgwidth = (float) b.getWidth();
					b.recycle();

					if (imgHeight > 0 && imgwidth > 0) {
						// Fits the thumbnail to the screen width and splits the gap to the frame
						// height (width + 20) between the two helper views, plus 10. For a 640x480
						// image on a 1080 wide display: 810 vs 1100, gap 290, giving 145 + 10 =
						// 155 each.
						float calculateDisplayHeightOfActualImage = display.getWidth();
						if (calculateDisplayHeightOfActualImage > 0) {
							float displayHeightRatioWidth = (imgHeight / imgwidth);
							float displayHeight = displayHeightRatioWidth * calculateDisplayHeightOfActualImage;
							float heightDiff = Math
									.abs(displayHeight - (calculateDisplayHeightOfActualImage + 20));
							int finalHeight = (int) (heightDiff / 2);
							finalHeight += 10;

							setupHelperView(finalHeight);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupHelperView(int finalHeight) {
		RelativeLayout.LayoutParams LParams1 = (RelativeLayout.LayoutParams) helperView1.getLayoutParams();
		LParams1.height = finalHeight;
		helperView1.setLayoutParams(LParams1);

		RelativeLayout.LayoutParams LParams2 = (RelativeLayout.LayoutParams) helperView2.getLayoutParams();
		LParams2.height = finalHeight;
		helperView2.setLayoutParams(LParams2);
	}

	private void preparePlayer(UnreadConversation conversation) {
		File rightFile = null;
		releasePlayer(videoPlayer);
		videoPlayer = null;
		clearLayout(videoPlaybackLayout);

		// Only video items get a player and helper heights.
		if (conversation.messageType != null && conversation.messageType.equals("video")) {
			setupHelperView(conversation);
			File leftFile = new File(conversation.sdCardMediaPath);

			if (conversation.sdCardMediaPath1 != null)
				rightFile = new File(conversation.sdCardMediaPath1);
			try {
				// leftFile is never null here, so the mode depends only on whether a second media
				// path exists.
				OncamVideoFilePlayer.OncamPlayerMode playerMode = (leftFile != null && rightFile != null)
						? OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording
						: OncamVideoFilePlayer.OncamPlayerMode.CameraRecording;
				boolean iosRecording = conversation.mediaUrl != null
						&& conversation.mediaUrl.toLowerCase().indexOf("/ios::") != -1;
				// The iOS marker in mediaUrl, matched case-insensitively, changes the mode only
				// for single-camera recordings. One-on-one keeps its mode.
				if (iosRecording && playerMode != OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording) {
					playerMode = OncamVideoFilePlayer.OncamPlayerMode.IOSCameraRecording;
				}
				videoPlayer = new OncamVideoFilePlayer(getContext(), leftFile.getAbsolutePath(), false, playerMode);
				videoPlayer.setRecorderTypeIOS(iosRecording);
				videoPlayer.enableUserOrientation(true);

				videoPlayer.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {

					@Override
					public void onPlayerStopped(OncamVideoFilePlayer player) {
						UiUtils.logLn("PM : 3177 : onPlayerStopped");
						if (timerHandler != null && player == videoPlayer) {
							timerHandler.sendEmptyMessage(1);
						}
					}

					@Override
					public void onPlayerStarted(OncamVideoFilePlayer player) {
						UiUtils.logLn("PM : 3177 : onPlayerStarted");
						// Tag 1 means playing and 2 means paused. The tag is null until the first
						// start, so togglePlayPause ignores clicks before then.
						playPauseButton.setTag(1);
						playPauseButton.setImageResource(R.drawable.ic_pause_auto_recording);
						playPauseButton.setClickable(true);
					}

					@Override
					public void onSeekVideoFrame(OncamTnumbnailImage thumb) {
						UiUtils.logLn("PM : 3177 : onSeekVideoFrame " + thumb.getSeekTime());
						thumbImageView.setImageBitmap(thumb.toBitmap());
					}

					@Override
					public void onPlayerInitialized(OncamVideoFilePlayer player) {
						UiUtils.logLn("PM : 3177 : onPlayerInitialized");
					}

					@Override
					public void onPlayerFatalError(OncamVideoFilePlayer player, Exception e) {
						UiUtils.logLn("PM : 3177 : onPlayerFatalError");
						// The failed player may still report a stop; it is no longer current then,
						// so the item advances only once.
						if (timerHandler != null && player == videoPlayer) {
							videoPlayer = null;
							timerHandler.sendEmptyMessage(1);
						}
					}

					@Override
					public void onProgress(long millisec) {
						if (verboseLogging) UiUtils.logLn("PM : 3177 : onProgress " + millisec);
						progressText.setText(UiUtils.convertSecondsToDdHMmSs(millisec));
						progressSeekBar.setProgress((int) millisec);
						updateSeekProgress(millisec);
					}

					@Override
					public void onInitialSeekVideoFrame(OncamTnumbnailImage thumb) {
					}
				});

				videoPlaybackLayout.addView(videoPlayer.getPlayerView());
			} catch (Exception e) {
				e.printStackTrace();
				if (timerHandler != null) {
					timerHandler.sendEmptyMessage(1);
				}
			}
		} else if (timerHandler != null) {
			timerHandler.sendEmptyMessage(1);
		}
	}

	private void updateSeekProgress(long millisec) {
		// The countdown shows the remaining time against the bar's max. With max 30000 and
		// progress 12300, the 17700 ms left shows as ceil(17.7) = 18. Progress past max is clamped
		// to 0.
		countingDownView.elapsed = ((float) progressSeekBar.getMax() - ((float) millisec));
		int countDownVal = (int) Math.ceil(((float) (progressSeekBar.getMax() - millisec)) / 1000L);
		countingDownView.countValue = countDownVal < 0 ? 0 : countDownVal;
		countingDownView.invalidate(); // redraw the view now
	}

	private void finishPlayback() {
		Log.TRACE(TAG, "");
		timerHandler = null;
		sInstance = null;
		setVisibility(View.GONE);
		releasePlayer(videoPlayer);
		videoPlayer = null;
		clearLayout(videoPlaybackLayout);
		if (playBackListener != null) {
			// The pending list starts at currentIndex, so it includes the item that was playing.
			// With 5 items stopped during index 2, items 2, 3 and 4 are passed. The copy detaches
			// the result from the original list.
			if (callBackPending && currentIndex < conversations.size()) {
				playBackListener.onPendingConversations(new ArrayList<UnreadConversation>(conversations.subList(currentIndex,
						conversations.size())));
			} else {
				playBackListener.onPlaybackFinished();
			}
		}
		// Moves the index past the end. A later call to playNextConversation then takes the finish
		// branch, and finishPlayback no longer offers a pending list.
		currentIndex = conversations.size();
	}

	private void releasePlayer(OncamVideoFilePlayer player) {
		try {
			if (player != null) {
				player.stopPlayer();
				player.releasePlayer();
			}
		} catch (Exception e) {
		}
	}

	private void clearLayout(FrameLayout frm) {
		if (frm != null) {
			frm.removeAllViews();
			frm.invalidate();
			frm.setVisibility(View.VISIBLE);
		}
	}

	public static void finishCurrent() {
		try {
			if (sInstance != null) {
				// Forces the remaining items to be reported through onPendingConversations rather
				// than onPlaybackFinished.
				sInstance.callBackPending = true;
				sInstance.finishPlayback();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onBackPressed() {
		finishPlayback();
		return true; // stop deliver the event to other components
	}

	public void pausePlayer() {
		if (videoPlayer != null) {
			try {
				videoPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (orientationDetector != null) {
			orientationDetector.enable();
			UiUtils.logLn("PM : Player Orientaion : enable");
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (orientationDetector != null) {
			orientationDetector.disable();
			try {
				((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} catch (Exception ee) {
			}
			UiUtils.logLn("PM : Player Orientaion : disable");
		}
	}

	@Override
	public void onOrientationChanged(int orientation) {
		try {
			((Activity) getContext()).setRequestedOrientation(orientation);
		} catch (Exception eee) {
		}
		// In landscape the helper padding is hidden. In any other orientation it is shown again
		// with its last heights.
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			helperView1.setVisibility(RelativeLayout.GONE);
			helperView2.setVisibility(RelativeLayout.GONE);
		} else {
			helperView1.setVisibility(RelativeLayout.VISIBLE);
			helperView2.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	private enum SeekDirection {
		SeekNotDefined, SeekForward, SeekBackward
	}

	/**
	 * Every move of more than 5 px seeks 1000 ms. Reversing direction first resets the seek in
	 * progress. seek() gets +1000 for a backward drag and -1000 for a forward one.
	 */
	class SeekTouchListener implements android.view.View.OnTouchListener {
		private long seekStartTime = 0;
		private boolean seeking = false;
		SeekDirection seekDirection = SeekDirection.SeekNotDefined;
		private final float seekThreshold = 5;
		float lastTouchX = 0;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Touches are consumed but ignored while no player exists.
			if (videoPlayer == null)
				return true;

			float x = event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				thumbImageView.setVisibility(View.VISIBLE);
				progressSeekBar.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				seekIntroLayout.setVisibility(View.VISIBLE);
				seeking = true;
				videoPlayer.beginSeek();
				// falls through to handle the first move
			case MotionEvent.ACTION_MOVE:
				float deltaX = x - lastTouchX;
				int seekAmount = 0;
				if (seeking && Math.abs(deltaX) > seekThreshold) {
					if (deltaX > 0) {
						UiUtils.logLn("PM : onTouch : Forword");
						if (seekDirection == SeekDirection.SeekBackward) {
							videoPlayer.resetCurrentSeek();
						}
						seekDirection = SeekDirection.SeekForward;
						seekAmount = 1000;
					} else if (deltaX < 0) {
						UiUtils.logLn("PM : onTouch : Backword");
						if (seekDirection == SeekDirection.SeekForward) {
							videoPlayer.resetCurrentSeek();
						}
						seekDirection = SeekDirection.SeekBackward;
						seekAmount = 1000;
					}
					if (seekAmount != 0) {
						seekAmount = seekAmount
								* (seekDirection == SeekDirection.SeekBackward ? 1 : -1);
						UiUtils.logLn("PM : onTouch : seek = " + seekAmount);
						videoPlayer.seek(seekAmount);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Ends the seek and hides the seek overlay, thumbnail, time and bar shown on
				// ACTION_DOWN.
				seeking = false;
				videoPlayer.endSeek();
				seekDirection = SeekDirection.SeekNotDefined;
				seekIntroLayout.setVisibility(View.GONE);
				thumbImageView.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				progressSeekBar.setVisibility(View.GONE);
				lastTouchX = 0;
				break;
			}

			lastTouchX = event.getX();

			return true;
		}
	}
}
