/*
 * Plays a list of unread conversations one after another as a full-screen overlay, showing each as
 * a photo or as one or two video players. Construction looks up the views, sets the countdown
 * total and starts the first item; playNext then shows an item and starts a CountDownTimer for its
 * length, whose onFinish advances the index and calls playNext again. A tap on the media frame
 * skips ahead the same way, and the countdown view shows the seconds left across the whole list.
 * When the list ends, the user closes the view or dismissAll is called, dismiss releases players,
 * reports to the PlayBackListener and deletes the files of the items already shown.
 */
package com.ixlavio.android.ui.v4.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.controls.CountingDownStateView;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.video.player.OncamTnumbnailImage;
import com.ixlavio.android.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * The last created instance is kept so that it can be closed from outside
 * through MediaPlaybackView.dismissAll().
 */
public class MediaPlaybackView extends BaseView implements View.OnClickListener {
	private final String tag = MediaPlaybackView.class.getSimpleName();
	private DisplayImageOptions playbackOptions;
	private ImageView imageView;

	private FrameLayout videoPlaybackFrameLayout;

	private List<UnreadConversation> conversations;

	/**
	 * Index of the item being shown; it only grows, and once it reaches the list size the next
	 * playNext dismisses the view.
	 */
	private int currentIndex = 0;
	private int totalDuration;

	private CountDownTimer countDownTimer;
	private View mediaFrameView;
	private ImageView closeImageView;
	private CountingDownStateView countingDownStateView;

	/**
	 * Set by a tap so that the first tick of the next timer counts only whole finished items; that
	 * tick clears it again.
	 */
	private boolean tappedNext = false;

	/**
	 * Running total, in milliseconds, of the durations of the items before the current one, each
	 * rounded to whole seconds and at least 1 second.
	 */
	private long finishedMediaDurationMilli = 0;

	private PlayBackListener playBackListener;

	/**
	 * Set on a tap so that skipping is blocked while an auto-recorded video is playing.
	 */
	boolean mediaPlaying = false;

	private OncamVideoFilePlayer primaryPlayer = null;
	private OncamVideoFilePlayer secondaryPlayer = null;

	private FrameLayout previewFrameLayout2;

	private FrameLayout previewFrameLayout1;

	private boolean autoRecording = false;

	/**
	 * When true and items remain at dismiss, the listener receives the unplayed items instead of
	 * onAllFinished, and the current item's files are kept.
	 */
	private boolean callBackPending = true;

	private boolean userOrientation = false;
	
	/**
	 * Only the three-argument constructor sets this, so only that path lowers the
	 * requested-snapping notification count and sends its broadcast for each item shown.
	 */
	private boolean notifyRequested;

	private static MediaPlaybackView currentInstance = null;

	/**
	 * Must be called before dismiss to take effect, because dismiss and deleteMediaFiles read the
	 * flag at that moment.
	 */
	public void setCallBackPandingList(boolean callBackPendingList) {
		this.callBackPending = callBackPendingList;
	}

	public MediaPlaybackView(Context context, List<UnreadConversation> convs,
			int totalDuration) {
		super(context);
		notifyRequested = true;
		setup(context, convs, totalDuration);
	}

	public MediaPlaybackView(Context context, List<UnreadConversation> convs,
			int totalDuration, boolean enableUserOrientation) {
		super(context);
		this.userOrientation = enableUserOrientation;
		setup(context, convs, totalDuration);
	}

	private void setup(Context context, List<UnreadConversation> convs,
			int totalDuration) {
		// Recorded before playback starts, so dismissAll can reach this view even while its first
		// item is loading.
		currentInstance = this;
		this.conversations = convs;
		refresh();
		this.totalDuration = totalDuration;
		// Uses countingDownStateView right after refresh(), so the views looked up in onPrepare
		// must already exist at this point.
		countingDownStateView.setCountValue(totalDuration);
		playNext();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playBackMediaFrameLayout:
			if (!autoRecording) {
				// The running timer is cancelled first; otherwise its onFinish would advance the
				// index a second time.
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				currentIndex++;
				UiUtils.logLn("PM : CountDownTimer : onclick : "
						+ currentIndex);
				
				tappedNext = true;
				playNext();
			}

			break;

		case R.id.playBackCloseImageView:
			this.dismiss();
			break;

		}

	}

	public void setPlayBackListener(PlayBackListener playBackListener) {
		this.playBackListener = playBackListener;
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();

		Log.INFO(this.tag, "");

		setContentView(R.layout.v4_oncam_media_view);

		videoPlaybackFrameLayout = (FrameLayout) findViewById(R.id.videoPlaybackFramLayout);
		imageView = (ImageView) findViewById(R.id.img_view);
		countingDownStateView = (CountingDownStateView) findViewById(R.id.txt_view);
		closeImageView = (ImageView) findViewById(R.id.playBackCloseImageView);
		mediaFrameView = findViewById(R.id.playBackMediaFrameLayout);
		previewFrameLayout2 = (FrameLayout) findViewById(R.id.previewFrameLayout2);
		previewFrameLayout1 = (FrameLayout) findViewById(R.id.previewFrameLayout1);
	}

	@Override
	protected void onUpdate() {
		super.onUpdate();

		Log.INFO(this.tag, "");

		playbackOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		closeImageView.setOnClickListener(this);
		mediaFrameView.setOnClickListener(this);
	}

	/**
	 * An index past the end dismisses the view after zeroing the counter. Otherwise the item is
	 * shown and timed, and the sender's stream points are updated. A null list does nothing.
	 */
	private void playNext() {

		if (conversations != null) {
			if (currentIndex >= conversations.size()) {

				if (countingDownStateView != null) {
					countingDownStateView.elapsed = 0;
					countingDownStateView.countValue = 0;
					countingDownStateView.invalidate();
				}

				// dismiss the view
				UiUtils.logLn("PM : CountDownTimer : onFinish");
				this.dismiss();

			} else {
				UnreadConversation conversation = conversations
						.get(currentIndex);
				showConversation(conversation);
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}

				// Calculate the previous duration
				final long mediaDurationSec;
				// The item just left is added to the finished total at its full rounded length,
				// even when it was skipped early by a tap.
				if (currentIndex > 0) {
					UnreadConversation prevConv = conversations
							.get(currentIndex - 1);
					int mediaDurationSec1 = Math.round(Float
							.valueOf(prevConv.mediaDuration));
					// A duration that rounds to 0 or below counts as 1 second. For durations
					// "2.4", "0", "3.6" the timers run 2 s, 1 s and 4 s, and the finished total is
					// 0, 2000 and then 3000.
					mediaDurationSec1 = mediaDurationSec1 <= 0 ? 1
							: mediaDurationSec1;
					// Do not calculate for first video.
					finishedMediaDurationMilli += 1000L * mediaDurationSec1;
				}

				int mediaDurationSec2 = Math.round(Float
						.valueOf(conversation.mediaDuration));
				mediaDurationSec2 = mediaDurationSec2 <= 0 ? 1
						: mediaDurationSec2;

				mediaDurationSec = 1000L * mediaDurationSec2;

				UiUtils.logLn("PM tick: finishMediaDurationMilli:"
						+ finishedMediaDurationMilli + " mediaDurationSec:"
						+ mediaDurationSec);

				// Ticks every 50 ms. The total is in milliseconds even though the variable name
				// says seconds.
				countDownTimer = new CountDownTimer(mediaDurationSec, 50) {
					@Override
					public void onTick(long millisUntilFinished) {

						if (countingDownStateView != null) {
							// Seconds left for the whole list: with totalDuration 10, finished
							// 2000, an item of 1000 ms and 600 ms until finish, pending is
							// 10000-(2000+400)=7600, drawn as ceil(7.6)=8 and never below 0.
							long pending = totalDuration * 1000
									- (tappedNext ? finishedMediaDurationMilli
											: finishedMediaDurationMilli
													+ mediaDurationSec
													- millisUntilFinished);
							countingDownStateView.elapsed = pending;
							int countVal = (int) Math.ceil(pending / 1000.00);
							countingDownStateView.countValue = countVal < 0 ? 0
									: countVal;
							countingDownStateView.invalidate();

							UiUtils.logLn("PM tick: pending:" + pending
									+ " countValue:" + countVal
									+ " mTotalDuration:" + totalDuration
									+ " clicked:" + tappedNext
									+ " finishMediaDurationMilli:"
									+ finishedMediaDurationMilli
									+ " mediaDurationSec:" + mediaDurationSec
									+ " millisUntilFinished:"
									+ millisUntilFinished);

							tappedNext = false;
						}
						// The listener gets the finished total plus the time left in this item,
						// not the time elapsed.
						if (playBackListener != null)
							playBackListener.onTick(finishedMediaDurationMilli
									+ millisUntilFinished);

					}

					@Override
					public void onFinish() {
						// The next item is played from inside the timer callback, which chains the
						// items without a loop.
						currentIndex++;
						UiUtils.logLn("PM : CountDownTimer : onFinish : "
								+ currentIndex);
						tappedNext = false;
						playNext();
					}
				};

				countDownTimer.start();

				// A failure to update points is only logged, so playback goes on.
				try {
					UserInfo userInfo = OncamApplication.getInstance()
							.getSession().getUserInfo();

					CommonUtils.updateStreamPoints(1, conversation.from,
							userInfo.getUserId(), conversation.messageType);
				} catch (Exception ex) {
					Log.ERROR(tag, "Exception thrown while set point.");
				}
			}
		}

	}

	/**
	 * Previous players and views are torn down first, so only one item's media is ever attached at
	 * a time.
	 */
	private void showConversation(UnreadConversation conversation) {
		// Shows either an image or a video depending on the message type

		if (conversation.isAutoRecording == 1) {
			autoRecording = true;
		} else {
			autoRecording = false;
		}

		countingDownStateView.setPlayingAutoRecordingVideo(autoRecording);
		mediaPlaying = false;

		imageView.setVisibility(View.GONE);

		releasePlayer(primaryPlayer);
		primaryPlayer = null;
		releasePlayer(secondaryPlayer);
		secondaryPlayer = null;

		clearLayout(videoPlaybackFrameLayout);
		clearLayout(previewFrameLayout1);
		clearLayout(previewFrameLayout2);

		if (conversation.messageType != null
				&& conversation.messageType.equals("video")) {

			File mediaPathFile1 = new File(conversation.sdCardMediaPath);
			File mediaPathFile2 = null;

			if (conversation.sdCardMediaPath1 != null) {
				mediaPathFile2 = new File(conversation.sdCardMediaPath1);
			}

			try {

				{
					// One on one recording

					OncamVideoFilePlayer.OncamPlayerMode playerType = OncamVideoFilePlayer.OncamPlayerMode.CameraRecording;
					// mediaPathFile1 is always non-null, so OneOnOneRecording is chosen whenever a
					// second path is present, even if that file is missing and only one player is
					// shown below.
					if (mediaPathFile1 != null && mediaPathFile2 != null) {
						playerType = OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording;
					}

					boolean isiOSRecorder = false;
					// A media URL containing "/ios::" in any letter case marks an iOS recording;
					// the iOS mode applies only to single-stream recordings.
					if (conversation.mediaUrl != null) {
						isiOSRecorder = conversation.mediaUrl.toLowerCase()
								.indexOf("/ios::") != -1;
					}

					if (isiOSRecorder
							&& playerType != OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording) {
						playerType = OncamVideoFilePlayer.OncamPlayerMode.IOSCameraRecording;
					}

					primaryPlayer = new OncamVideoFilePlayer(activity,
							mediaPathFile1.getAbsolutePath(), true, playerType);
					
					if (userOrientation) {
						primaryPlayer.enableUserOrientation(true);
					}
					primaryPlayer.setRecorderTypeIOS(isiOSRecorder);
					primaryPlayer
							.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {

								@Override
								public void onSeekVideoFrame(
										OncamTnumbnailImage oncamTnumbnailImage) {

								}

								@Override
								public void onProgress(long progressPercentage) {

								}

								@Override
								public void onPlayerInitialized(
										OncamVideoFilePlayer player) {

								}

								@Override
								public void onPlayerFatalError(
										OncamVideoFilePlayer player,
										Exception ex) {

								}

								@Override
								public void onInitialSeekVideoFrame(
										OncamTnumbnailImage oncamTnumbnailImage) {

								}

								@Override
								public void onPlayerStopped(
										OncamVideoFilePlayer player) {

								}

								@Override
								public void onPlayerStarted(
										OncamVideoFilePlayer player) {

								}
							});

					// With a second file on disk, both players go side by side in the two preview
					// frames; otherwise the primary player fills the main playback frame.
					if (mediaPathFile2 != null && mediaPathFile2.exists()) {

						secondaryPlayer = new OncamVideoFilePlayer(activity,
								mediaPathFile2.getAbsolutePath(), true,
								playerType);

						if (userOrientation) {
							secondaryPlayer.enableUserOrientation(true);
						}

						secondaryPlayer
								.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {

									@Override
									public void onSeekVideoFrame(
											OncamTnumbnailImage oncamTnumbnailImage) {

									}

									@Override
									public void onProgress(
											long progressPercentage) {

									}

									@Override
									public void onPlayerInitialized(
											OncamVideoFilePlayer player) {

									}

									@Override
									public void onPlayerFatalError(
											OncamVideoFilePlayer player,
											Exception ex) {

									}

									@Override
									public void onInitialSeekVideoFrame(
											OncamTnumbnailImage oncamTnumbnailImage) {

									}

									@Override
									public void onPlayerStopped(
											OncamVideoFilePlayer player) {

									}

									@Override
									public void onPlayerStarted(
											OncamVideoFilePlayer player) {

									}
								});

						previewFrameLayout1.addView(primaryPlayer
								.getPlayerView());

						previewFrameLayout2.addView(secondaryPlayer
								.getPlayerView());

					} else {
						// Set the updated layout here
						videoPlaybackFrameLayout
								.addView(primaryPlayer.getPlayerView());
					}

				}

			} catch (Exception ex) {
				// Returning here skips the notification update at the end of this method for this
				// item, while the timer keeps running.
				return;
			}

		} else if (conversation.messageType != null
				&& conversation.messageType.equals("image")) {
			imageView.setVisibility(View.VISIBLE);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				final File mediaPathFile = new File(conversation.sdCardMediaPath);

				if (mediaPathFile.exists()) {

					Bitmap bitmap = BitmapFactory.decodeFile(mediaPathFile
							.getAbsolutePath());
					// Landscape images are rotated to portrait
					if (bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
						bitmap = CommonUtils.rotateBitmap(bitmap, 90f);
					}
					imageView.setImageBitmap(bitmap);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		if (notifyRequested) {
			CommonUtils.decreaseNotificationByNum(activity,
					"NEW_REQUESTED_SNAPPING", 1);

			Intent intent = new Intent("GotNewRequestedSnapping");
			getContext().sendBroadcast(intent);
		}
	}

	private void fitTextureView(TextureView view, int videoWidth, int videoHeight) {
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;

		double videoRatio = (double) videoWidth / videoHeight;

		int adjustedWidth;
		int adjustedHeight;
		if (screenHeight < (int) (screenWidth * videoRatio)) {
			adjustedHeight = (int) (videoRatio * screenWidth);
			adjustedWidth = screenWidth;
		} else {
			adjustedWidth = (int) (screenHeight / videoRatio);
			adjustedHeight = screenHeight;
		}

		int xoff = (screenWidth - adjustedWidth) / 2;
		int yoff = (screenHeight - adjustedHeight) / 2;

		Matrix matrix = new Matrix();
		view.getTransform(matrix);
		matrix.setScale((float) adjustedWidth / screenWidth,
				(float) adjustedHeight / screenHeight);
		matrix.postTranslate(xoff, yoff);
		view.setTransform(matrix);
	}

	/**
	 * Cleanup runs before the listener is called, and countingDownStateView is nulled so that any
	 * late tick stops drawing.
	 */
	private void dismiss() {
		Log.TRACE(this.tag, "");
		currentInstance = null;
		setVisibility(GONE);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		releasePlayer(primaryPlayer);
		primaryPlayer = null;
		releasePlayer(secondaryPlayer);
		secondaryPlayer = null;

		clearLayout(videoPlaybackFrameLayout);
		clearLayout(previewFrameLayout1);
		clearLayout(previewFrameLayout2);
		countingDownStateView = null;
		if (playBackListener != null) {
			if (callBackPending && (currentIndex < conversations.size())) {

				// subList is a view of the list, so the remaining items are copied into a separate
				// ArrayList before they are handed over.
				List<UnreadConversation> sublist = conversations.subList(
						currentIndex, conversations.size());
				ArrayList<UnreadConversation> copy = new ArrayList<UnreadConversation>(
						sublist);

				playBackListener.onPendingConversations(copy);
			} else {
				playBackListener.onAllFinished();
			}
		}

		// Must run before currentIndex is reset below, since it decides from the current index
		// which files to delete.
		deleteMediaFiles();

		// Moves the index past the end so that a later playNext dismisses the view again instead
		// of showing an item.
		currentIndex = conversations.size();
	}

	/**
	 * Deletes files of items below cIndex. With 5 items and index 2: callBackPending keeps item 2
	 * (deletes 0–1), otherwise deletes 0–2. Past the end: all are deleted. An empty list deletes
	 * nothing.
	 */
	private void deleteMediaFiles() {
		// Remove the media files of the processed conversations.
		// The not processed ones are kept on dismiss.
		// Current Index : which is not processed.
		int cIndex = currentIndex;

		// Last item
		if (currentIndex >= conversations.size()) {
			cIndex = conversations.size();
		} else if (!callBackPending) {
			// Current Index : which is not processed.
			// Move it next.
			cIndex++;
		}

		for (int i = 0; i < cIndex; i++) {
			UnreadConversation item = conversations.get(i);

			if (item == null) {
				continue;
			}
			// 1. Delete thumbnails if any
			CommonUtils.deleteMediaFile(CommonUtils
					.getVideoThumbnailFileDirPath()
					+ "/"
					+ item.sdCardThumbnailPath);
			// 2. Delete Media path1 if any
			CommonUtils.deleteMediaFile(item.sdCardMediaPath);

			// 3. Delete Media path2 if any
			CommonUtils.deleteMediaFile(item.sdCardMediaPath1);
		}
	}

	/**
	 * Stops and then releases the player; errors are swallowed so that teardown can go on with the
	 * other player and the layouts.
	 */
	private void releasePlayer(OncamVideoFilePlayer onHoldVideoPlayer) {
		if (onHoldVideoPlayer != null) {
			try {
				onHoldVideoPlayer.stopPlayer();
				onHoldVideoPlayer.releasePlayer();
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Empties the frame but leaves it visible, ready for the next item's views.
	 */
	private void clearLayout(FrameLayout layout) {
		if (layout != null) {
			layout.removeAllViews();
			layout.invalidate();
			layout.setVisibility(FrameLayout.VISIBLE);
		}
	}

	public static void dismissAll() {
		try {
			if (currentInstance != null) {
				MediaPlaybackView targetInstance = currentInstance;
				// Forces the pending path, so an outside close passes any unplayed items to the
				// listener and keeps the current item's files.
				targetInstance.callBackPending = true;
				targetInstance.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns true to report that the back press was handled here.
		this.dismiss();
		return true;
	}

	public interface PlayBackListener {
		public void onAllFinished();

		public void onTick(long finishedMedia);

		public void onPendingConversations(List<UnreadConversation> convs);
	}

}
