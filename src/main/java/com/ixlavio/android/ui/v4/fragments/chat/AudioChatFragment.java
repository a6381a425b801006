/*
 * Provides the shared voice-message behaviour of a chat list screen. It records audio to a local
 * file and sends it as a placeholder message that is filled in after upload. It plays messages
 * back with a seek bar that advances in fixed steps, and it tracks multi-selection of rows.
 * Subclasses supply the message list, adapter and posting calls, and onActivityCreated wires the
 * list to the adapter and to the scroll and touch listeners. Playback state lives in shared
 * fields: one MediaPlayer, the current message and its row views, and durationMs, maxProgress and
 * progressIntervalMs, which initProgressRange sets and releasePlayer zeroes. updateProgress
 * reposts itself through the handler while the player plays, and onPause cancels those ticks and
 * releases the recorder and player.
 */
package com.ixlavio.android.ui.v4.fragments.chat;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.ui.v4.fragments.MeasuredListFragment;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.SnapUploader;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.UploadRequest;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared audio recording/playback UI logic for chat screens (v4).
 */
public abstract class AudioChatFragment extends MeasuredListFragment {
    private static final int PROGRESS_DELAY_MS = 150;
    /**
     * Upper bound on seek bar steps: clips longer than 99 seconds keep 99 steps and get a longer
     * tick interval instead of more steps.
     */
    private static final int MAX_PROGRESS_STEPS = 99;

    /**
     * Package-visible so AudioUploadResponseHandler logs under the same tag.
     */
    static final String TAG = AudioChatFragment.class.getSimpleName();

    // Shared UI references
    protected ImageView attachButton;
    protected ImageView cancelButton;
    protected ImageView emojiButton;
    protected RelativeLayout selectionBar;
    protected Chronometer recordTimer;
    protected TextView recordTimeText;
    protected View recordPanel;
    protected ImageView trashData;
    protected ImageView trashLid;
    protected ImageView trashBody;
    protected TextView hintText;
    protected EmojiconEditText messageInput;
    protected ImageView currentPlayButton;
    protected SeekBar currentSeekBar;
    protected TextView currentDurationView;
    /**
     * Together with currentPlayButton, identifies the clip loaded in player; togglePlayback treats
     * a tap as pause or resume only when both match the tapped row.
     */
    protected String currentAudioUrl;
    /**
     * Message loaded in player; refreshProgressUi uses maxProgress only for this message and falls
     * back to the declared duration for other rows.
     */
    protected ConversationMessage currentMessage;
    protected View replayPanel;
    protected RelativeLayout bottomLayout;
    protected String selectedMsgId;
    protected float touchDownX;
    protected float touchDownY;
    /**
     * Per-gesture state of the keyboard dismiss listener: ACTION_DOWN resets both, and the first
     * move that passes the drag test clears isClickCandidate so later moves in that gesture are
     * not tested again.
     */
    protected boolean isClickCandidate = true;
    protected Point touchDown = null;

    // Shared state/data
    protected EmojiconsPopup emojiconsPopup;
    /**
     * Non-null only between a successful startRecording and the next stopRecording; a failed start
     * releases it and sets it back to null.
     */
    protected MediaRecorder recorder = null;
    /**
     * A single player serves every row; togglePlayback releases and replaces it whenever a
     * different clip or button is tapped.
     */
    protected MediaPlayer player = null;
    /**
     * Bound to the looper of the thread that creates the fragment; it carries the progress ticks
     * posted by updateProgress.
     */
    protected final Handler handler = new Handler();
    protected String defaultTimestamp = "0";
    protected View pendingView = null;
    protected AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
    /**
     * Set once scrolling triggers loadMoreMessages; while it is true, further idle scroll events
     * do not request more.
     */
    protected boolean isLoadingMore = false;
    /**
     * Idle scrolls call loadMoreMessages only while this is 0.
     */
    protected int scrollLoadState = 0;
    /**
     * Guards the vibrate call in resetRecordView: it is set on the first reset, so later resets
     * stay silent until the flag is cleared.
     */
    protected boolean hasVibrated = false;
    /**
     * Keyed by message id, or by timestamp when the id is blank; wrapped in a synchronized map so
     * single calls are atomic across threads.
     */
    protected Map<String, ConversationMessage> selectedMessages = Collections.synchronizedMap(new HashMap<String, ConversationMessage>());
    protected MessageAdapter messageAdapter = null;

    /**
     * Tick interval, step count and clip length of the loaded clip. All three are zero while
     * unknown; releasePlayer zeroes them, and a durationMs of 0 makes refreshProgressUi and
     * computePlayPositionAt call initProgressRange again.
     */
    private int progressIntervalMs;
    private int maxProgress;
    private long durationMs;
    /**
     * The one pending progress tick; updateProgress removes it before posting a replacement so
     * ticks do not stack.
     */
    private ProgressRunnable progressRunnable;

    protected abstract ArrayList<ConversationMessage> getMessageList();

    protected abstract String getRecipientId();

    protected abstract MessageAdapter createAdapter();

    protected abstract void initOutgoingMessage(ConversationMessage message) throws RemoteException;

    protected abstract void postAudioMessageData(ConversationMessage message, JSONObject audioData);

    protected abstract void postAudioMessage(JSONObject audioData);

    protected abstract void loadMoreMessages(String timestamp);

    public EditText getMessageInput() {
        return messageInput;
    }

    /**
     * Wires the list: multiple choice mode for selection, the scroll listener for loading more,
     * the subclass adapter from createAdapter, and the keyboard dismiss touch listener. Subclasses
     * must be ready to build their adapter and list by this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }

        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnScrollListener(new ScrollListener());
        messageAdapter = createAdapter();
        setAdapterSafely(messageAdapter);

        attachKeyboardDismissListener(getListView());
    }

    protected void startRecording(String uploadFile) {
        // Releases any earlier recorder first so only one instance holds the microphone.
        stopRecording();
        try {
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, output format, encoder and its settings,
            // output file, then prepare and start. The result is AAC in an MPEG-4 container at 192
            // kbps and 44.1 kHz.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(192000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(uploadFile);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.ERROR("giftlist", "io problems while preparing [" + uploadFile + "]: " + e.getMessage());
            e.printStackTrace();
            // On failure the half-set-up recorder is released, the timer is stopped and the input
            // row is restored at once, without the trash animation.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            recordTimer.stop();
            resetRecordView(false);
        }
    }

    protected void stopRecording() {
        if (recorder != null) {
            try {
                // stop() throws if it is called before any audio was captured, for example after a
                // very short press; the exception is ignored, and finally still releases the
                // recorder.
                recorder.stop();
            } catch (Exception e) {
                // ignore
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Returns the input row from recording mode: the message field, emoji and attach buttons come
     * back, and the cancel button, timer and time label go away. With animate true the trash lid
     * closes over the recording and the panel hides when the lid animation ends; otherwise the
     * panel hides at once. trashData's background must be an AnimationDrawable.
     */
    protected void resetRecordView(boolean animate) {
        if (!hasVibrated) {
            hasVibrated = true;
            vibrate();
        }

        ((AnimationDrawable) trashData.getBackground()).stop();
        messageInput.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        attachButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        recordTimer.setVisibility(View.GONE);
        recordTimeText.setVisibility(View.GONE);

        CommonUtils.animationHideToRight(recordTimer, 5);
        CommonUtils.animationHideToRight(recordTimeText, 1);

        if (animate) {
            animateBucketDelete();
        } else {
            trashData.setVisibility(View.GONE);
            recordPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the lid and body and plays the three bucket animations together. Only the lid
     * animation has a listener, so its end decides when the recording indicator and panel
     * disappear.
     */
    public void animateBucketDelete() {
        Animation animationLid =
                AnimationUtils.loadAnimation(getActivity(), R.anim.bucket_lid);
        Animation animationData =
                AnimationUtils.loadAnimation(getActivity(), R.anim.bucket_data);
        Animation animationBody =
                AnimationUtils.loadAnimation(getActivity(), R.anim.bucket_body);

        trashLid.setVisibility(View.VISIBLE);
        trashBody.setVisibility(View.VISIBLE);

        animationLid.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                trashData.setVisibility(View.GONE);
                recordPanel.setVisibility(View.GONE);
            }
        });

        trashData.startAnimation(animationData);
        trashLid.startAnimation(animationLid);
        trashBody.startAnimation(animationBody);
    }

    /**
     * Handles a tap on a row's play button. Tapping the clip that is already loaded pauses or
     * resumes it. Any other clip saves the old clip's position, releases the player and starts the
     * new file from its saved position if it is on disk. Ends by calling updateProgress, which
     * starts the tick loop when the player is playing.
     */
    protected void togglePlayback(final ConversationMessage message, final ImageView playButton,
                                  final SeekBar seekBar, final TextView durationText) {
        String url = message.mMediaMessage.url;
        Log.INFO(TAG, "fileUrl : " + url);

        // A message without a url, such as an outgoing one still uploading, cannot be played.
        if (url == null) {
            Toast.makeText(getActivity(), R.string.null_audio_file_path, Toast.LENGTH_SHORT).show();
            return;
        }

        if (player != null && currentPlayButton != null && currentPlayButton.equals(playButton) &&
                currentAudioUrl != null && currentAudioUrl.equals(url)) {
            if (!player.isPlaying()) {
                // Resumes from the message's saved seek bar step, which computePlayPosition
                // converts to milliseconds.
                int playPosition = computePlayPosition(message, seekBar);
                player.seekTo(playPosition);
                player.start();
                playButton.setImageResource(R.drawable.ic_pause);
            } else {
                player.pause();
                playButton.setImageResource(R.drawable.ic_play);
            }
        } else {
            if (currentPlayButton != null) {
                currentPlayButton.setImageResource(R.drawable.ic_play);
            }

            currentAudioUrl = url;
            currentPlayButton = playButton;
            currentDurationView = durationText;

            // Saves the outgoing clip's position into its message and puts its seek bar back to
            // that message's saved step, so returning to it resumes where it stopped.
            if (currentMessage != null && player != null) {
                currentMessage.setAudioPlayPosition(player.getCurrentPosition());
            }
            if (currentSeekBar != null) {
                currentSeekBar.setProgress(currentMessage.getSeekBarPosition());
            }

            currentMessage = message;
            currentSeekBar = seekBar;
            // Zeroes durationMs, maxProgress and progressIntervalMs, so initProgressRange
            // recomputes them for the new clip.
            releasePlayer();
            player = new MediaPlayer();

            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                }
            });
            // At the end of a clip, pending ticks are cancelled and the row is reset to step 0
            // with the full declared duration shown.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.removeCallbacksAndMessages(null);
                    if (progressRunnable != null) {
                        handler.removeCallbacks(progressRunnable);
                    }
                    playButton.setImageResource(R.drawable.ic_play);
                    message.setAudioPlayPosition(0);
                    message.setSeekBarPosition(0);
                    seekBar.setProgress(0);
                    durationText.setText(DateUtils2.formatDurationString(message.mMediaMessage.duration));
                }
            });
            try {
                String audioFileName = CommonUtils.getFileNameFromUrl(url);
                final String audioFileDirPath = CommonUtils.getAudioFileDirPath();

                // If the file is not in the audio directory yet, it is downloaded in the
                // background. The method returns before playback and before updateProgress. The
                // message is flagged as downloaded once the task has put the file on disk.
                if (!CommonUtils.isDownloadedMediaFile(audioFileDirPath, audioFileName)) {
                    message.setDownloaded(false);
                    new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... arg0) {
                            CommonUtils.downloadFileByUrl(url, audioFileDirPath);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            if (CommonUtils.isDownloadedMediaFile(audioFileDirPath, audioFileName)) {
                                message.setDownloaded(true);
                            }
                        }
                    }.execute();
                    // The player created above is released, so no player remains for a file that
                    // is not yet on disk.
                    releasePlayer();
                    return;
                } else {
                    // The local file is prepared synchronously and then started from the saved
                    // position; initProgressRange runs after prepare so that player.getDuration is
                    // available.
                    player.setDataSource(audioFileDirPath + "/" + audioFileName);
                    player.prepare();
                    int playPosition = computePlayPosition(message, seekBar);
                    player.seekTo(playPosition);
                    player.start();
                    initProgressRange(message, seekBar);
                    playButton.setImageResource(R.drawable.ic_pause);
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "start() failed");
                e.printStackTrace();
            }
        }
        // Reached for pause, resume and a newly started clip; on pause the player is not playing,
        // so no new tick is posted.
        updateProgress(message, playButton, seekBar, durationText);
    }

    /**
     * One progress tick. If the bar still shows this message it is redrawn, then the message's
     * step advances by one, capped at maxProgress, and the player position is saved. While the
     * player is playing, the next tick is posted progressIntervalMs later.
     */
    protected synchronized void updateProgress(final ConversationMessage message, final ImageView playButton,
                                               final SeekBar seekBar, final TextView durationText) {
        Log.INFO(TAG, "");
        if (player != null) {
            // A bar whose tag is not this message's url is left as is, so a row now showing
            // another message is not overwritten.
            if (seekBar != null && seekBar.getTag() != null &&
                    seekBar.getTag().equals(message.mMediaMessage.url)) {
                refreshProgressUi(message, seekBar, durationText);
            }
            // One step per tick: for a 30 s clip that is 30 steps at 1000 ms each, so step 12 is
            // reached about 12 s in; at step 30 of 30 the step stays at 30.
            message.setSeekBarPosition(message.getSeekBarPosition() + 1 > maxProgress
                    ? maxProgress : message.getSeekBarPosition() + 1);
            message.setAudioPlayPosition(player.getCurrentPosition());
        }
        if (player != null && player.isPlaying()) {
            if (progressRunnable != null) {
                handler.removeCallbacks(progressRunnable);
            }
            // The next tick uses the current row fields rather than this call's arguments, so it
            // follows whatever row togglePlayback last made current.
            progressRunnable = new ProgressRunnable(message, currentPlayButton, currentSeekBar, currentDurationView);
            handler.postDelayed(progressRunnable, progressIntervalMs);
        }
    }

    /**
     * Stops and frees the player and clears the range fields; does nothing when no player exists.
     */
    protected void releasePlayer() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            durationMs = 0L;
            maxProgress = 0;
            progressIntervalMs = 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.TRACE(TAG, "");
        // Playback and recording do not continue once the screen is paused.
        handler.removeCallbacksAndMessages(null);
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }
        stopRecording();
        releasePlayer();
    }

    /**
     * Puts the input row into recording mode and starts the trash indicator's frame animation,
     * then slides the indicator, timer and time label in from the right.
     */
    protected void showRecordingState() {
        ((AnimationDrawable) trashData.getBackground()).start();
        messageInput.setVisibility(View.GONE);
        emojiButton.setVisibility(View.GONE);
        recordPanel.setVisibility(View.VISIBLE);
        trashData.setVisibility(View.VISIBLE);
        trashLid.setVisibility(View.GONE);
        trashBody.setVisibility(View.GONE);
        recordTimer.setVisibility(View.VISIBLE);
        recordTimeText.setVisibility(View.VISIBLE);

        CommonUtils.animationShowFromRight(trashData, 10);
        CommonUtils.animationShowFromRight(recordTimer, 5);
        CommonUtils.animationShowFromRight(recordTimeText, 1);
    }

    /**
     * Immediate variant of resetRecordView: every record view is hidden at once, with no vibration
     * and no trash animation.
     */
    protected void hideAllRecordViews() {
        ((AnimationDrawable) trashData.getBackground()).stop();
        messageInput.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        attachButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        recordTimer.setVisibility(View.GONE);
        recordTimeText.setVisibility(View.GONE);
        recordPanel.setVisibility(View.GONE);
        trashData.setVisibility(View.GONE);
        trashLid.setVisibility(View.GONE);
        trashBody.setVisibility(View.GONE);
    }

    /**
     * Asks the subclass for more messages when scrolling stops, passing the first adapter item's
     * date in epoch milliseconds as the timestamp.
     */
    public class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (!isLoadingMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                    scrollLoadState == 0) {
                // Set before the request so that later idle events do not request again.
                isLoadingMore = !isLoadingMore;
                // Item 0 must exist; the first item's getDate gives the boundary passed to
                // loadMoreMessages.
                ConversationMessage message = (ConversationMessage) messageAdapter.getItem(0);
                String date_str = String.valueOf(message.getDate().getTime());
                loadMoreMessages(date_str);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    }

    protected void vibrate() {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // One 100 ms pulse, triggered through resetRecordView when recording mode ends.
        vibrator.vibrate(100);
    }

    /**
     * Hides the soft keyboard when the user drags the list downwards. The drag is judged from the
     * first move of each gesture that goes more than 10 px vertically and more vertically than
     * sideways.
     */
    private void attachKeyboardDismissListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isClickCandidate = true;
                        touchDown = new Point((int) event.getX(), (int) event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchDown != null) {
                            if (isClickCandidate) {
                                // Example: down at (50, 100) and a move to (53, 115) gives 15 > 10
                                // and 15 > 3, and 100 - 115 = -15 <= 0, so the keyboard hides. A
                                // move to (53, 85) is upward and only ends the test.
                                if (Math.abs(touchDown.y - (int) event.getY()) > 10) {
                                    if (Math.abs(touchDown.y - (int) event.getY()) > Math
                                            .abs(touchDown.x - (int) event.getX())) {
                                        isClickCandidate = false;
                                        // Hide the keyboard when the list is dragged downwards
                                        if (touchDown.y - (int) event.getY() <= 0) {
                                            InputMethodManager imm = (InputMethodManager) getActivity()
                                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }

                // Returns false so the list still receives the event and keeps scrolling and
                // handling clicks.
                return false;
            }
        });
    }

    private void uploadAudioFile(final String uploadFile, final String duration, final ConversationMessage message) {
        if (uploadFile != null && !uploadFile.isEmpty()) {
            try {
                File fileToUpload = new File(uploadFile);
                if (fileToUpload.exists()) {
                    final UploadRequest request = UploadRequest.createUpload(fileToUpload, new UploadRequest.UploadListener() {

                        @Override
                        public void onUpdate(String id, int flag, Object value) {
                            if (flag == UploadRequest.DEFAULT_FLAG_OFF) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.failed_uploading_audio_to_webserver),
                                                Toast.LENGTH_LONG).show();
                                        // Removes the placeholder that sendAudioFile added to the
                                        // list.
                                        getMessageList().remove(message);
                                        messageAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else if (flag == UploadRequest.DEFAULT_FLAG_ON && value != null) {
                                value.toString();
                                final String url = "http://" + value.toString();
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String audioFileName = CommonUtils.getFileNameFromUrl(url);
                                        final String audioFileDirPath = CommonUtils.getAudioFileDirPath();
                                        final String target = audioFileDirPath + "/" + audioFileName;
                                        // Moves the recording into the audio directory under the
                                        // name taken from the url, so togglePlayback finds it with
                                        // isDownloadedMediaFile and plays it without downloading.
                                        new File(uploadFile).renameTo(new File(target));
                                        message.mMediaMessage.url = url;
                                        message.setDownloaded(true);
                                        messageAdapter.notifyDataSetChanged();
                                    }
                                });
                                // Built and posted right away on the listener's thread; the rename
                                // above runs later on the posted thread, with no order enforced
                                // between them.
                                JSONObject audio = new JSONObject();
                                try {
                                    audio.put("url", url);
                                    audio.put("duration", duration);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                postAudioMessageData(message, audio);
                            }
                        }

                    });
                    SnapUploader.getInstance().upload(request);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds an outgoing audio message to the list at once, with no url and not downloaded, then
     * starts its upload; uploadAudioFile later fills in the url or removes the message. If
     * initOutgoingMessage throws, nothing is added and the error is only logged.
     */
    protected void sendAudioFile(final String uploadFile, final String duration) {
        String recipientId = getRecipientId();
        Log.INFO(TAG, "Sending audio to " + recipientId);
        try {
            final ConversationMessage message = new ConversationMessage();

            message.setFromUserId(OncamApplication.getInstance().getSession().getUserId());
            initOutgoingMessage(message);
            message.setMessage("");
            message.setSubtype("audio");
            message.mMediaMessage.url = null;
            message.mMediaMessage.duration = duration;
            message.setDate(new Date());
            message.setDownloaded(false);
            message.setAudioPlayPosition(0);
            message.setTimestamp(null);
            message.setUserFullName(UiUtils.abbreviateFullName(
                    OncamApplication.getInstance().getSession().getUser().getFirstName(),
                    OncamApplication.getInstance().getSession().getUser().getLastName()));
            // A locally generated id; the timestamp is left null, so selection and removal key
            // this message by its id.
            message.setMsgId(CommonUtils.generateUniqueMsgId());
            getMessageList().add(message);
            messageAdapter.notifyDataSetChanged();

            uploadAudioFile(uploadFile, duration, message);
        } catch (RemoteException e) {
            Log.ERROR(TAG, "v4_uploadAudioMessageToXmppServer : RemoteException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.ERROR(TAG, "v4_uploadAudioMessageToXmppServer : Exception");
            e.printStackTrace();
        }
    }

    /**
     * Snapshot of one tick's arguments, so the handler can call updateProgress later with the same
     * message and views.
     */
    class ProgressRunnable implements Runnable {
        private ImageView playButton;
        private SeekBar seekBar;
        private ConversationMessage message;
        private TextView durationText;

        public ProgressRunnable(ConversationMessage message, ImageView playButton, SeekBar seekBar, TextView durationText) {
            this.message = message;
            this.playButton = playButton;
            this.seekBar = seekBar;
            this.durationText = durationText;
        }

        @Override
        public void run() {
            updateProgress(message, playButton, seekBar, durationText);
        }
    }

    /**
     * Removal helpers over the subclass list. Each scans from the end backwards, so removing an
     * element does not shift the indices still to be visited, and each notifies only when
     * something was removed.
     */
    protected abstract class MessageAdapter extends BaseAdapter {
        /**
         * Removes only the last message whose timestamp or message id equals the key, then stops.
         */
        protected void removeByTimestamp(String messageTimestamp) {
            Log.TRACE(TAG, "removeMessage(" + messageTimestamp + ")");
            boolean found = false;
            for (int i = getMessageList().size() - 1; i >= 0; i--) {
                final ConversationMessage x = getMessageList().get(i);
                if ((x.getTimestamp() != null && x.getTimestamp().equals(messageTimestamp)) ||
                        (x.getMsgId() != null && x.getMsgId().equals(messageTimestamp))) {
                    Log.DEBUG(TAG, "removed message at index " + i);
                    getMessageList().remove(x);
                    found = true;
                    break;
                }
            }
            if (found) {
                notifyDataSetChanged();
            }
        }

        /**
         * As removeByTimestamp, but the match must also come from fromUserId.
         */
        protected void removeByIdAndUser(String messageId, int fromUserId) {
            Log.TRACE(TAG, "removeMessage(" + messageId + ")");
            boolean found = false;
            for (int i = getMessageList().size() - 1; i >= 0; i--) {
                final ConversationMessage x = getMessageList().get(i);
                if (((x.getTimestamp() != null && x.getTimestamp().equals(messageId)) ||
                        (x.getMsgId() != null && x.getMsgId().equals(messageId))) && x.getFromUserId() == fromUserId) {
                    Log.DEBUG(TAG, "removed message at index " + i);
                    getMessageList().remove(x);
                    found = true;
                    break;
                }
            }
            if (found) {
                notifyDataSetChanged();
            }
        }

        /**
         * Removes every message, not just one, whose trimmed id equals one of messageIds and whose
         * sender is fromUserId; timestamps are not compared here.
         */
        protected void removeByIds(ArrayList<String> messageIds, int fromUserId) {
            Log.TRACE(TAG, "removeMessage(" + messageIds + ")");
            boolean found = false;
            for (String messageId : messageIds) {
                for (int i = getMessageList().size() - 1; i >= 0; i--) {
                    final ConversationMessage x = getMessageList().get(i);
                    if (x.getMsgId() != null && x.getMsgId().trim().equals(messageId) && x.getFromUserId() == fromUserId) {
                        Log.DEBUG(TAG, "removed message at index " + i);
                        found = true;
                        getMessageList().remove(x);
                    }
                }
            }
            if (found) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Derives the seek bar scale from the longer of the declared duration and the player's length.
     * The scale is in whole seconds, at least one step and capped at MAX_PROGRESS_STEPS, and the tick interval spreads
     * those steps over the clip. Example: a 30 s clip gives durationMs 30000, maxProgress 30 and a
     * 1000 ms interval. A 200 s clip gives maxProgress 99 and a 2020 ms interval.
     */
    private void initProgressRange(ConversationMessage message, SeekBar seekBar) {
        durationMs = CommonUtils.toInt(message.mMediaMessage.duration) * 1000;
        if (player != null) {
            durationMs = durationMs > player.getDuration() ? durationMs : player.getDuration();
        }
        maxProgress = (int) durationMs / 1000;
        if (maxProgress > MAX_PROGRESS_STEPS) {
            maxProgress = MAX_PROGRESS_STEPS;
        }
        // A clip with no known length still gets one step, so the division below never divides by
        // zero; for durationMs 0 that gives maxProgress 1 and an interval of 0.
        if (maxProgress < 1) {
            maxProgress = 1;
        }
        progressIntervalMs = (int) (durationMs / maxProgress);
        seekBar.setMax(maxProgress);
        seekBar.setProgress(message.getSeekBarPosition());
    }

    /**
     * Redraws a row's bar and label from the message's saved step, computing the range first when
     * a player exists but durationMs is still 0.
     */
    protected void refreshProgressUi(ConversationMessage message, SeekBar seekBar, TextView durationText) {
        if (player != null && durationMs <= 0L) {
            initProgressRange(message, seekBar);
        } else {
            // This branch runs when there is no player or the range is already known. It sets the
            // max to the known step count of the playing message, or to the declared seconds
            // capped at MAX_PROGRESS_STEPS.
            seekBar.setMax(player != null && message == currentMessage ? maxProgress
                    : Math.min(CommonUtils.toInt(message.mMediaMessage.duration), MAX_PROGRESS_STEPS));
        }
        seekBar.setProgress(message.getSeekBarPosition());
        seekBar.setSecondaryProgress(0);
        // Step 0 shows the full declared duration. Any other step passes the step count itself to
        // formatDurationString as the seconds value, for example step 12 as "12".
        if (message.getSeekBarPosition() == 0) {
            durationText.setText(DateUtils2.formatDurationString(
                    message.mMediaMessage.duration));
        } else {
            durationText.setText(DateUtils2.formatDurationString(
                    "" + message.getSeekBarPosition()));
        }
    }

    /**
     * Milliseconds to seek to for the message's own saved step.
     */
    protected int computePlayPosition(ConversationMessage message, SeekBar seekBar) {
        return computePlayPositionAt(message, message.getSeekBarPosition(), seekBar);
    }

    /**
     * Converts a seek bar step into a player position and writes both back to the message. Without
     * a message or player it returns 0 and changes nothing.
     */
    protected int computePlayPositionAt(ConversationMessage message, int progress, SeekBar seekBar) {
        int playProgressMillis = 0;
        if (message != null && player != null) {
            if (durationMs <= 0L) {
                initProgressRange(message, seekBar);
            }
            playProgressMillis = message.getAudioPlayPosition();
            // Otherwise the saved milliseconds stand and the step becomes their whole seconds:
            // 45200 ms gives step 45.
            int seekSteps = playProgressMillis / 1000;
            // When this holds, the saved millisecond position is discarded. It is recomputed as
            // progress over maxProgress, times the player length. Example: progress 12 of 30 steps
            // with a 30000 ms player length gives 12 * 30000 / 30 = 12000 ms.
            if (durationMs >= player.getDuration() && maxProgress > 0) {
                // Normalize seekbar progress to audio length
                playProgressMillis = (int) (((long) progress * player.getDuration()) / maxProgress);
                seekSteps = progress;
            }
            message.setSeekBarPosition(seekSteps);
            message.setAudioPlayPosition(playProgressMillis);
        }
        return playProgressMillis;
    }

    /**
     * Builds a new time-named file path in the audio directory for a recording, creating the
     * directory first if it is missing.
     */
    protected String getVoiceFilePath() {
        String fileDirPath = CommonUtils.getAudioFileDirPath();
        String fileName = CommonUtils.getAudioFileNameWithTime();

        UiUtils.logLn(TAG + " [SP][ANDROIDIV-3342] getVoiceMediaFilePath(1) -:- fileName ==> " + fileName + " -:- dirPath ==> " + fileDirPath);
        File file = new File(fileDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return fileDirPath + "/" + fileName;
    }


    /**
     * A message is selected when its key is in selectedMessages: its id when non-blank, otherwise
     * its timestamp. Null messages and an empty map give false.
     */
    protected boolean isMessageSelected(ConversationMessage msg) {
        UiUtils.logLn("PG:Chat isSelectedMessage Entry msg: " + (msg != null) + " selectedMsg size:" + selectedMessages.size());
        boolean selected = false;

        if (msg != null && !selectedMessages.isEmpty()) {
            String key = null;
            if (msg.getMsgId() != null && !msg.getMsgId().trim().isEmpty()) {
                key = msg.getMsgId();
                UiUtils.logLn("PG:Chat isSelectedMessage seleted MsgID:" + key);
            } else {
                key = msg.getTimestamp();
                UiUtils.logLn("PG:Chat isSelectedMessage seleted TimeStamp:" + key);
            }
            selected = isMessageIdSelected(key);
        } else {
            UiUtils.logLn("PG:Chat isSelectedMessage Exit msg: " + (msg != null) + " selectedMsg size:" + selectedMessages.size());
        }
        return selected;
    }

    /**
     * Null or blank keys are never selected.
     */
    protected boolean isMessageIdSelected(final String key) {
        boolean selected = false;

        if (key != null && !key.trim().isEmpty() && !selectedMessages.isEmpty()) {
            selected = selectedMessages.containsKey(key);
        }
        return selected;
    }

    /**
     * Stores the message under the same key rule as isMessageSelected; a second add with the same
     * key replaces the entry.
     */
    protected void addSelectedMessage(ConversationMessage msg) {
        UiUtils.logLn("PG:Chat addSelectedMessage Entry msg: " + (msg != null) + " selectedMsg size:" + selectedMessages.size());
        if (msg != null) {
            String key = null;
            if (msg.getMsgId() != null && !msg.getMsgId().trim().isEmpty()) {
                key = msg.getMsgId();
                UiUtils.logLn("PG:Chat addSelectedMessage seleted MsgID:" + key);
            } else {
                key = msg.getTimestamp();
                UiUtils.logLn("PG:Chat addSelectedMessage seleted TimeStamp:" + key);
            }
            selectedMessages.put(key, msg);
        }
        UiUtils.logLn("PG:Chat addSelectedMessage Exit msg: " + (msg != null) + " selectedMsg size:" + selectedMessages.size());
    }

    /**
     * Removes the entry under the key rule of isMessageSelected; a missing key leaves the map
     * unchanged.
     */
    protected void removeSelectedMessage(ConversationMessage msg) {
        UiUtils.logLn("PG:Chat removeSelectedMessage Entry msg: " + (msg != null) + " selectedMsg size:" + selectedMessages.size());
        if (msg != null) {
            String removeKey = null;
            if (msg.getMsgId() != null && !msg.getMsgId().trim().isEmpty()) {
                removeKey = msg.getMsgId();
                UiUtils.logLn("PG:Chat removeSelectedMessage seleted MsgID:" + removeKey);
            } else {
                removeKey = msg.getTimestamp();
                UiUtils.logLn("PG:Chat removeSelectedMessage seleted TimeStamp:" + removeKey);
            }
            selectedMessages.remove(removeKey);
        }
        UiUtils.logLn("PG:Chat removeSelectedMessage Exit msg: " + (msg != null) + " selectedMsg size:" + selectedMessages.size());
    }

    /**
     * Removes by raw key; null or blank keys are ignored.
     */
    protected void removeSelectedById(final String key) {
        if (key != null && !key.trim().isEmpty() && !selectedMessages.isEmpty()) {
            selectedMessages.remove(key);
        }
    }

    protected void onSelectionChanged() {
    }

    /**
     * Flips a row's selection, recolours the row and shows the selection bar while any message is
     * selected. A timestamp that does not parse or is not positive leaves everything unchanged.
     * Returns true in every case.
     */
    protected boolean toggleMessageSelection(View view, ConversationMessage conversationMessage) {
        Long timestamp = 0L;
        try {
            // Example: "abc" fails to parse, so timestamp stays 0 and the method returns before
            // touching the selection.
            timestamp = Long.parseLong(conversationMessage.getTimestamp());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (timestamp <= 0) {
            Log.DEBUG(TAG, "invalid timestamp");
            return true;
        }
        boolean isSelected = isMessageSelected(conversationMessage);
        // Selected rows get a transparent background and leave the map; unselected ones are added
        // and get the highlight colour.
        if (view != null && isSelected) {
            view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            removeSelectedMessage(conversationMessage);
        } else {
            addSelectedMessage(conversationMessage);
            view.setBackgroundColor(getResources().getColor(R.color.lightblue_for_highlight_rows));
        }
        if (!selectedMessages.isEmpty()) {
            selectionBar.setVisibility(View.VISIBLE);
        } else {
            selectionBar.setVisibility(View.GONE);
        }
        return true;
    }

    protected void setIconResource(ImageView iconView, int drawableId) {
        iconView.setImageResource(drawableId);
    }

    /**
     * Creates the emoji popup over rootView and connects it to the given edit text and button.
     * Dismissal restores the smiley icon, a keyboard close dismisses the popup, emoji taps insert
     * text, and the backspace key deletes like a keyboard.
     */
    protected void setupEmojiPopup(View rootView, final EmojiconEditText emojiconEditText, final ImageView emojiBtn) {
        emojiconsPopup = new EmojiconsPopup(rootView, getActivity());

        emojiconsPopup.setSizeForSoftKeyboard();

        //If the emoji popup is dismissed, change emojiButton to smiley icon
        emojiconsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                setIconResource(emojiBtn, R.drawable.smiley);
            }
        });

        //If the text keyboard closes, also dismiss the emoji popup
        emojiconsPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                if (emojiconsPopup.isShowing())
                    emojiconsPopup.dismiss();
            }
        });

        //On emoji clicked, add it to edittext
        emojiconsPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (emojiconEditText == null || emojicon == null) {
                    return;
                }

                int start = emojiconEditText.getSelectionStart();
                int end = emojiconEditText.getSelectionEnd();
                // With no cursor (start < 0) the emoji is appended. Otherwise it replaces the
                // selected range, using min and max so a selection made right to left works; for
                // example, start 7 and end 3 replace 3..7.
                if (start < 0) {
                    emojiconEditText.append(emojicon.getEmoji());
                } else {
                    emojiconEditText.getText().replace(Math.min(start, end),
                            Math.max(start, end), emojicon.getEmoji(), 0,
                            emojicon.getEmoji().length());
                }
            }
        });

        //On backspace clicked, emulate the KEYCODE_DEL key event
        emojiconsPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A synthetic DEL key-down marked as coming from the soft keyboard, so the edit
                // text deletes one character or emoji as a real key press would.
                KeyEvent event = new KeyEvent(
                        0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                emojiconEditText.dispatchKeyEvent(event);
            }
        });
    }

}
