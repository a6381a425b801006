/*
 * Keeps one shared YouTube player fragment for a chat activity and switches it between per-user
 * video sessions, which are keyed by user id. A load request runs from loadVideo through
 * setUserVideo and cueUser to prepareUser. That makes VideoSession.cueVideo create or reuse the
 * fragment, unsuspend or suspend it, place it in the container, and register the session for
 * player lifecycle events. When the player is ready, onPlayerReady wires up the two shared
 * listeners and either cues or loads the session's video. Those listeners publish playing, paused
 * and seeking payloads through OncamLiveChat. The fields playerFragment, currentSession,
 * seekPosition, pendingCueUserId and publishing hold the state all these paths share. Each change
 * is also reported to the native side through the native methods at the end.
 */
package com.ixlavio.android.Youtube;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.ixlavio.android.Youtube.player.PlayerLifecycleListener;
import com.ixlavio.android.Youtube.player.PlayerVideoListener;
import com.ixlavio.android.Youtube.ui.YoutubePlayerFragment;
import com.ixlavio.android.Youtube.ui.YoutubeThumbnailFragment;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public class YoutubeManager {

    /**
     * Stored by setChatMode into chatMode.
     */
    public enum ChatMode {
        ONETOONE,
        GROUPSINGLE,
        GROUPMULTI
    }

    /**
     * One instance is created in the constructor and handed to every session, so loadingCount and
     * loadingCallback are shared by all sessions. Loaded, cued and started events report state 1
     * to onYTPlaybackChangedState, and stopped and ended events report state 0.
     */
    private final class VideoListener implements PlayerVideoListener {
        /**
         * Counts onVideoLoading calls since onPlayerReady last reset it to zero.
         */
        private int loadingCount;
        private LoadingCallback loadingCallback;

        @Override
        public void onVideoLoading() {
            UiUtils.logLn("PG: YT : " + System.currentTimeMillis() + " onLoading : ");
            loadingCount++;
            // Only the first loading event after a reset fires the callback. With a count of 1 the
            // callback runs; at 2, 3 and so on nothing more happens.
            if (loadingCount == 1 && loadingCallback != null) {
                loadingCallback.onLoadingStarted();
            }
        }

        @Override
        public void onVideoLoaded(String videoId) {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onLoaded : " + videoId);
            Log.INFO(TAG, "onLoaded(): "  + videoId);

            // The manager's native method receives 1 here, from onVideoCued and from
            // onVideoStarted, and receives 0 from onVideoStopped and onVideoEnded.
            YoutubeManager.this.onYTPlaybackChangedState(1);

            if (listener != null)
                listener.onError(videoId);
        }

        @Override
        public void onVideoCued() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onAdStarted ");
            YoutubeManager.this.onYTPlaybackChangedState(1);
        }

        // Not a PlayerVideoListener event: the player reports a started video through onPlaying.
        public void onVideoStarted() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onVideoStarted : ");
            Log.INFO(TAG, "");
            YoutubeManager.this.onYTPlaybackChangedState(1);
        }

        @Override
        public void onVideoStopped() {
            Log.INFO(TAG, "");
            YoutubeManager.this.onYTPlaybackChangedState(0);
        }

        @Override
        public void onVideoEnded() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onVideoEnded : ");
            Log.INFO(TAG, "");
            YoutubeManager.this.onYTPlaybackChangedState(0);
        }

        @Override
        public void onVideoError(String reason) {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " onError : " + reason);
        }

        /**
         * listener is null until setListener is called, and then readiness is not forwarded.
         */
        @Override
        public void onVideoReady() {
            if (listener != null)
                listener.onStart();
        }

    }
    interface LoadingCallback {
        void onLoadingStarted();
    }

    /**
     * Turns player state changes into payload maps with PlayerState, VideoId, from and TimeStamp,
     * and publishes them through the activity. In a live call every change is sent. Otherwise a
     * change is sent only when the current session belongs to the local user, so peers' videos
     * shown here do not echo their state back.
     */
    private final class PlaybackStateListener implements com.ixlavio.android.Youtube.player.PlaybackListener {
        /**
         * Assigned in onPlayerReady; until then, buffering events change nothing on screen.
         */
        private ShowHideAction showHideAction;

        @Override
        public void onBuffering(boolean isBuffering) {
            Log.INFO(TAG, "onBuffering(): " + String.valueOf(isBuffering));

            // Only the change to not-buffering runs the action that shows the player over the
            // thumbnail; a true value only logs.
            if (!isBuffering && showHideAction != null)
                showHideAction.execute();
        }

        @Override
        public void onPaused() {
            Log.INFO(TAG, "");

            HashMap<String, String> payload = new HashMap<String, String>();
            // The cast throws ClassCastException if the activity is not an OncamLiveChat, even
            // though isLiveChatMode tolerates other activities.
            OncamLiveChat oncamLiveChat = (OncamLiveChat) activity;
            payload.put("PlayerState", "paused");
            payload.put("VideoId", currentVideoId);
            payload.put("from", localUserId);
            payload.put("TimeStamp", CommonUtils.getNtpTimestampString());

            // In a live call the pause is published whatever the current session is. Outside one,
            // a missing current session or a foreign one stops it.
            if (isLiveChatMode()) {
                oncamLiveChat.publishYoutubeState(payload);
                return;
            } else if (currentSession == null || !currentSession.userId.equals(localUserId))
                return;

            oncamLiveChat.publishYoutubeState(payload);
        }

        @Override
        public void onPlaying() {
            Log.INFO(TAG, "");

            // The fragment's layout is reapplied first, because the playing video must sit at its
            // current tile.
            YoutubeManager.this.refreshPlayerLayout();

            HashMap<String, String> payload = new HashMap<String, String>();
            OncamLiveChat oncamLiveChat = (OncamLiveChat) activity;

            payload.put("PlayerState", "playing");
            payload.put("VideoId", currentVideoId);
            payload.put("from", localUserId);
            payload.put("TimeStamp", CommonUtils.getNtpTimestampString());

            if (isLiveChatMode()) {
                oncamLiveChat.publishYoutubeState(payload);

                // publishing is true only after loadVideo ran for the local user without fromPeer.
                // Only then does playback start the sync manager's refresh.
                if (publishing) {
                    YoutubeSyncManager.getInstance().startRefresh();
                }
            } else if (currentSession != null && currentSession.userId.equals(localUserId)) {

                Log.DEBUG(TAG, "sending playing payload");
                oncamLiveChat.publishYoutubeState(payload);

                if (publishing) {
                    YoutubeSyncManager.getInstance().startRefresh();
                }
            }

            // Call seek to if time is set
            if (seekPosition != 0) {
                // seekPosition is set by onPlayerReady from the session's resumeMillis when
                // resuming. It is applied on the first playing event and then cleared, so later
                // play events do not jump back. Example: resumeMillis 42000 gives seekPosition
                // 42000, the first onPlaying seeks to 42000, and the value becomes 0.
                Log.TRACE(TAG, "seeking to millis" + seekPosition);
                if (playerFragment != null) {
                    playerFragment.seekToPosition(seekPosition);
                }
                seekPosition = 0;
            }

            if (listener != null) {
                listener.onFinish();
            }
        }

        @Override
        public void onSeek(int millis) {
            Log.INFO(TAG, "onSeekTo(): " + String.valueOf(millis));
            HashMap<String, String> payload = new HashMap<String, String>();
            OncamLiveChat oncamLiveChat = (OncamLiveChat) activity;

            payload.put("PlayerState", "seeking");
            payload.put("VideoId", currentVideoId);
            payload.put("from", localUserId);
            payload.put("TimeStamp", CommonUtils.getNtpTimestampString());
            // The seek position in milliseconds from the player is converted by
            // CommonUtils.convertMillisToSecs before being sent as SeekTime.
            payload.put("SeekTime", CommonUtils.convertMillisToSecs(millis));

            if (isLiveChatMode()) {
                oncamLiveChat.publishYoutubeState(payload);
                return;
            } else if (currentSession == null || !currentSession.userId.equals(CommonUtils.getCurrentUserId()))
                return;

            // Outside a live call, a seek is sent only when the current session's user equals
            // CommonUtils.getCurrentUserId(); onPaused and onPlaying compare with localUserId
            // instead.
            oncamLiveChat.publishYoutubeState(payload);
        }

        @Override
        public void onStopped() {
            Log.INFO(TAG, "");
        }
    }

    /**
     * Per-user video state: the video id, the tile bounds, the saved resume position and the mode.
     * A session also becomes the fragment's controller listener in cueVideo, which is how
     * onPlayerReady reaches the session whose video was last prepared.
     */
    class VideoSession implements PlayerLifecycleListener {
        /**
         * mode and previousMode take these values in playUser, pauseUser, stopUser and closeUser.
         * closeUser passes STATE_IDLE to onUserChangedYoutubeState, while other callers pass the
         * literals 0, 1 and 2.
         */
        public static final int STATE_IDLE             = 0;
        public static final int STATE_PLAYING          = 1;

        public static final int STATE_PAUSED           = 2;
        public static final int STATE_BUFFERING        = 3;
        public static final int STATE_CUED             = 4;
        public static final int STATE_CLOSED           = 5;

        public static final int STATE_LOADING          = 6;
        public static final int STATE_LOADED           = 7;

        /**
         * Every use in this class checks for null, so with no thumbnail the player is shown and
         * hidden alone.
         */
        public YoutubeThumbnailFragment thumbnail;

        /**
         * Computed by updateVideoLayout in addSession and replaced by setUserLayout or
         * applyLayoutForUser. cueVideo reads it to place the tile, so it must not be null there.
         */
        public ThumbnailHelper.Bounds layout;

        public YoutubeManager manager;
        private VideoListener loadListener;
        private PlaybackStateListener playbackListener;


        boolean hidden;
        boolean initialized;

        /**
         * Set only by onPlayerAttached. While they are unset, cueVideo falls back to the manager's
         * activity and container.
         */
        private int containerId;
        private Activity activity;


        String videoId;
        String ownerId;
        String userId;
        String videoTitle;

        /**
         * The play flag of the last cueVideo call. onPlayerReady uses it to choose loadVideo
         * (start playing) or cueVideo (show only), and then resets it to false.
         */
        private boolean loadRequested;
        /**
         * Written by showThumbnail and by seekUser when the user's video is not in a ready player.
         * getPosition returns it in that case, and onPlayerReady turns a nonzero value into the
         * pending seek.
         */
        private int resumeMillis;
        boolean loadedFromPeer;

        public boolean thumbnailVisible;
        boolean locked;

        /**
         * Recorded by playUser, pauseUser, stopUser and closeUser.
         */
        int mode = STATE_IDLE;
        int previousMode = STATE_IDLE;

        public void setListeners(VideoListener  loadListener, PlaybackStateListener  playbackListener) {
            this.loadListener = loadListener;
            this.playbackListener = playbackListener;
        }

        @Override
        public void onPlayerReady() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " Youtubemanager : UserInfo : onInitializationSuccess ");
            // Resetting here makes the next loading event count as the first.
            loadListener.loadingCount = 0;
            loadListener.loadingCallback = new LoadingCallback() {
                @Override
                public void onLoadingStarted() {
                }
            };

            playbackListener.showHideAction = new ShowHideAction() {
                @Override
                public void execute() {
                    Log.TRACE(TAG, "");

                    // activity here is the session's own field, which only onPlayerAttached sets,
                    // not the manager's.
                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

                    if (playerFragment != null && playerFragment.isHidden()) {
                        ft.show(playerFragment);
                    }

                    if (thumbnail != null && !thumbnail.isHidden()) {
                        ft.hide(thumbnail);
                    }

                    // A transaction is committed only when the player needed showing or the
                    // thumbnail needed hiding; an empty one is dropped.
                    if (!ft.isEmpty()) { ft.commit(); }

                    notifyVisibility(true);
                }
            };

            // The shared load and playback listeners are attached only once the player reports
            // ready.
            if (playerFragment != null) {
                playerFragment.setExternalListener(this.loadListener);
                playerFragment.setPlayerListener(this.playbackListener);
            }

            Log.TRACE(TAG, "");

            // A cue that was scheduled before the player was ready takes precedence
            if (pendingCueUserId != null) {
                String pendingUserId = pendingCueUserId;
                // Cleared before the call so that, if cueUser has to defer again, the user id it
                // stores is not wiped out afterwards.
                pendingCueUserId = null;
                // The pending user is cued with this session's loadRequested flag, because this is
                // the session whose player became ready.
                cueUser(pendingUserId, loadRequested);
            } else if (!loadRequested) {
                // With no pending cue, a false loadRequested means cue only: the video is prepared
                // but not started.
                if (playerFragment != null) {
                    if (videoId != null) {
                        playerFragment.cueVideo(videoId);
                    } else {
                        android.util.Log.e(TAG, "This should not happen\nVideo id is null in cueVideo method");
                        Crashlytics.logException(new RuntimeException(
                                "This should not happen : \n youTubePlayerFragment.cueVideo(videoIdLoaded); video id is null here : "
                                        + loadRequested));
                    }
                }
                loadRequested = false;
            } else {
                // RESUME PLAY
                if (resumeMillis != 0) {
                    // The saved position becomes seekPosition, which the first onPlaying applies
                    // once loadVideo starts playback.
                    seekPosition = resumeMillis;
                }

                if (playerFragment != null) {
                    if (videoId != null) {
                        // Unlike cueVideo above, loading starts playback, which leads to the
                        // onPlaying event that applies the seek.
                        playerFragment.loadVideo(videoId);
                    } else {
                        android.util.Log.e(TAG, "This should not happen\nVideo id is null in loadVideo method");
                        Crashlytics.logException(new RuntimeException("This should not happen : \n youTubePlayerFragment.cueVideo(videoIdLoaded); video id is null here : " + loadRequested));
                    }
                }
                loadRequested = false;
            }

            if (playerFragment != null && playerFragment.getView() != null) {
                Log.TRACE(TAG, "showing video:" + videoId + "position x:" + playerFragment.getView().getLeft() + "position y:" + playerFragment.getView().getTop());
            }


        }

        @Override
        public void onPlayerReleased() {
            UiUtils.logLn("PG: YT: " + System.currentTimeMillis() + " Youtubemanager : UserInfo : onInitializationFailure ");
        }

        /**
         * Display size defaults to 100 by 100 when neither the session nor the manager has an
         * activity.
         */
        public void updateVideoLayout() {
            Point size = new Point();
            size.x = 100;
            size.y = 100;
            if (activity != null) {
                activity.getWindowManager().getDefaultDisplay().getSize(size);
            } else if (YoutubeManager.this.activity != null) {
                YoutubeManager.this.activity.getWindowManager().getDefaultDisplay().getSize(size);
            }

            layout = new ThumbnailHelper.Bounds();
            // Both orientations give the same bounds. Example: videosHeight 600 on a display 1080
            // wide gives x 0, y 100, width 1080, height 300.
            if (size.x < size.y) {
                layout.x = 0;
                layout.y = YoutubeManager.this.videosHeight / 6;
                layout.height = YoutubeManager.this.videosHeight / 2;
                layout.width = size.x;

            } else {
                layout.x = 0;
                layout.y = YoutubeManager.this.videosHeight / 6;
                layout.height = YoutubeManager.this.videosHeight / 2;
                layout.width = size.x;
            }
        }

        /**
         * Creates the shared fragment if needed and places it at this session's layout. It
         * registers the session for lifecycle events and adds the fragment to a container if not
         * added yet. Any exception is logged and returns early, so native state 2 is reported only
         * on success.
         */
        public void cueVideo(boolean play) {
            Log.DEBUG(TAG, "cueVideo(" + play + ")");

            try {
                this.loadRequested = play;

                if (playerFragment == null) {
                    // A new fragment gets the native creation notice and then the stored fill and
                    // area settings, because those setters only reach a fragment that already
                    // exists.
                    playerFragment = ThumbnailHelper.createThumbnailView(this.layout);
                    onYTPlayerCreated();
                    setFillEntireParent(fillEntireParent);
                    setVideosArea(videosWidth, videosHeight);
                }

                // The player is live in a live call, or when this session is the current user's
                // own. A peer's video in another call gets a suspended player. A null userId
                // throws here, and the catch below ends the method.
                if (isLiveChatMode()) {
                    playerFragment.unsuspendPlayer();
                } else if (userId.equals(CommonUtils.getCurrentUserId())) {
                    playerFragment.unsuspendPlayer();
                } else {
                    playerFragment.suspendPlayer();
                }

                playerFragment.setTile(layout.x, layout.y, layout.width, layout.height);

                onYTPlayerLayoutChanged(layout.x, layout.y, layout.width, layout.height, publisherId);

                // Registers this session as the fragment's controller listener on the UI thread,
                // after applyLayout has run.
                runOnPlayer(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            playerFragment.setControllerListener(VideoSession.this);
                        } catch (Exception e) {
                            Log.DEBUG(TAG, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });

                if (!playerFragment.isAdded()) {
                    // Uses the session's own activity and container, which are set only by
                    // onPlayerAttached, or the manager's when the session was never attached. Any
                    // exception here is caught and logged. The method then returns before
                    // reporting state 2.
                    FragmentTransaction ft = (activity != null ? activity : YoutubeManager.this.activity).getFragmentManager().beginTransaction();
                    ft.add(activity != null ? containerId : YoutubeManager.this.containerId, playerFragment);

                    if (thumbnail != null)
                        ft.hide(thumbnail);

                    ft.commit();
                }

                notifyVisibility(true);

            } catch (Exception e) {
                Log.DEBUG(TAG, e.getMessage());
                e.printStackTrace();
                return;
            }

            // Reached only when no exception was caught above.
            onUserChangedYoutubeState(userId, 2);
        }

        /**
         * Saves the player's current position into resumeMillis before hiding the player, so a
         * later resume can seek back. The manager's activity is used. Without a thumbnail, an
         * empty transaction is committed and the player stays visible.
         */
        public void showThumbnail() {
            Log.TRACE(TAG, "");

            if (playerFragment != null) {

                // Example: a player at 42000 leaves resumeMillis 42000, which onPlayerReady later
                // turns into the pending seek.
                resumeMillis = playerFragment.getPosition();
                FragmentTransaction ft = YoutubeManager.this.activity.getFragmentManager().beginTransaction();
                if (thumbnail != null) {
                    ft.hide(playerFragment).show(thumbnail);
                }

                ft.commit();
            }

            notifyVisibility(true);

            onUserChangedYoutubeState(userId, 0);
        }

        /**
         * commitAllowingStateLoss lets the hide go through even after the activity has saved its
         * state, as may happen during closeUser.
         */
        public void hideThumbnail() {
            Log.TRACE(TAG, "");

            if (thumbnail != null && !thumbnail.isHidden()) {
                FragmentTransaction ft = YoutubeManager.this.activity.getFragmentManager().beginTransaction();
                ft.hide(thumbnail);
                ft.commitAllowingStateLoss();
            }
        }

        /**
         * A thumbnail counts as shown only while it is attached and not hidden; hasVisibleVideo
         * relies on this.
         */
        public boolean isThumbnailShown() {
            return thumbnail != null && thumbnail.isAdded() && !thumbnail.isHidden();
        }

        public void onRelease() {
        }

        public void onPlayerEvent(String event, String reason) {

        }

        /**
         * Called from setUserVideo for a session that already exists. The stored activity and
         * container are then preferred by cueVideo, and the native side learns the session's
         * current video id.
         */
        public void onPlayerAttached(Activity activity, YoutubeManager manager, String ownerId, int containerId) {
            Log.TRACE(TAG, "");

            this.activity = activity;
            this.containerId = containerId;

            notifyVisibility(true);

            refreshPlayerLayout();

            onUserChangedYoutubeVideo(userId, videoId);
        }


        public void onPublishChanged(boolean publishing) {
        }

        public void refreshLayout() {
            Log.TRACE(TAG, "");
            refreshPlayerLayout();
        }
    }

    private static final String TAG = com.ixlavio.android.Youtube.YoutubeManager. class.getSimpleName();

    public static final boolean ENABLED = true;

    public static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    private YoutubeManager self = null;

    /**
     * The listener gets onStart when the player is ready, onFinish after each playing event and
     * onError with the video id when a video has loaded.
     */
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    interface ShowHideAction {
        void execute();
    }

    /**
     * One session per user id; addSession ignores a user that is already present.
     */
    HashMap<String, VideoSession> sessions;
    private String  currentPublisherId;
    String  currentVideoId;
    String  currentVideoTitle;

    /**
     * Used by sendLoadingMessage to build the timestamp; closeUser and closeUserFromChat reset it
     * to 0.
     */
    private double  playbackPosition;
    /**
     * User whose cue was deferred because the player was not ready; onPlayerReady consumes it and
     * a newer deferral replaces it.
     */
    private String  pendingCueUserId;
    String  pendingVideoId;
    /**
     * The user whose layout changes move the player tile. It starts as an empty string so
     * equalsIgnoreCase has a receiver before any video loads.
     */
    String  publisherId;
    String  lastVideoId;
    /**
     * Set from the first session ever added and not reset by removeSession or clearSessions.
     */
    String  localUserId;
    Double  lastPosition;
    boolean firstUser;
    String  roomId;

    ChatMode chatMode;
    /**
     * The single player fragment shared by all sessions; closeUser and closeUserFromChat remove it
     * and set it to null.
     */
    private YoutubePlayerFragment playerFragment;

    Activity activity;
    /**
     * Session whose video was last prepared by prepareUser; cleared together with playerFragment
     * when the player is removed.
     */
    VideoSession currentSession;

    int containerId;
    private int videosWidth;
    private int videosHeight;

    /**
     * Milliseconds to seek to on the next playing event; 0 means no seek.
     */
    private int seekPosition;
    private VideoListener loadListener;
    private PlaybackStateListener playbackListener;

    private boolean fillEntireParent;
    /**
     * True while the local user publishes a video; it gates the sync refresh and the closed
     * message.
     */
    private boolean publishing;
    private SearchListener listener;

    HashMap<String, String> states;
    private boolean pendingFlag;

    String quality;
    boolean playing;

    /**
     * ownerId is kept as roomId. The native onYTManagerCreated is called last, after all fields
     * are set. No fragment exists yet, so setVideosArea only stores the sizes.
     */
    public YoutubeManager(Activity activity, String ownerId, int containerId, int videosWidth, int videosHeight) {
        Log.TRACE(TAG, "");

        this.self = this;

        this.activity = activity;
        this.roomId = ownerId;
        this.containerId = containerId;

        pendingVideoId = null;

        currentVideoId = null;
        currentVideoTitle = null;
        localUserId = null;
        firstUser = true;
        lastPosition = 0D;

        sessions = new HashMap<String, VideoSession>();

        setVideosArea(videosWidth, videosHeight);

        loadListener = new VideoListener();
        playbackListener = new PlaybackStateListener();

        states = new HashMap<String, String>();
        quality = "low";
        playing = false;

        publisherId = "";

        // Notify the native side
        onYTManagerCreated();
    }


    public void seekTo(int pos) {
        if (playerFragment != null) {
            playerFragment.seekTo(pos);
        }
    }

    public void pausePlayer() {
        if (playerFragment != null) {
            playerFragment.pause();
        }
    }

    public void resumePlayer() {
        if (playerFragment != null) {
            playerFragment.resume();
        }
    }

    /**
     * Returns false for any activity that is not an OncamLiveChat, without casting.
     */
    private boolean isLiveChatMode() {
        return ( activity instanceof OncamLiveChat? ((OncamLiveChat) activity).isLiveCall() : false);
    }
    /**
     * Suspends the player for a peer unless the local user is publishing or the id is blank or
     * "-1". Example: " 42 " trims to "42" and suspends the player; "  " returns early. Any
     * exception is only printed.
     */
    public void adjustForPeer(String peerUserId) {
        UiUtils.logLn("PG: 3026: YoutubeManager: doAdjustmentForOne2One2Group: peerId: "+peerUserId);

        if (publishing || peerUserId == null || peerUserId.trim().length() == 0) {
            return;
        }

        if(peerUserId.trim().equals("-1"))
            return;

        try{

            YoutubePlayerFragment youtubePlayerFragment = getPlayerFragment();
            if(youtubePlayerFragment != null)
                youtubePlayerFragment.suspendPlayer();

            UiUtils.logLn("PG: 3026: YoutubeManager: doAdjustmentForOne2One2Group: publisherOfCurrentVideo: "+currentPublisherId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCurrentPublisherId() {
        return currentPublisherId;
    }

    public void setCurrentPublisherId(String currentPublisherId) {
        this.currentPublisherId = currentPublisherId;
    }

    public double getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(double playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    /**
     * A string that does not parse, such as "abc", leaves the previous position unchanged; "12.5"
     * sets 12.5.
     */
    public void setPlaybackPositionText(String playbackPositionString) {
        try{

            setPlaybackPosition(Double.parseDouble(playbackPositionString));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getCurrentVideoId() {
        return currentVideoId;
    }

    public void setChatMode(ChatMode chatMode) {
        this.chatMode = chatMode;
    }

    public YoutubePlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    /**
     * New sessions start with layout bounds from the current video area and the shared listeners.
     * The first user ever added becomes the local user, whatever order callers use.
     */
    public void addSession(String userId) {
        if (sessions.containsKey(userId)) {
            return;
        }

        VideoSession session = new VideoSession();
        session.manager = this;
        session.userId = userId;
        session.initialized = true;
        session.loadedFromPeer = false;

        session.updateVideoLayout();
        session.setListeners(loadListener, playbackListener);

        sessions.put(userId, session);

        // The first session added belongs to the local user
        if (firstUser) {
            this.localUserId = userId;
            firstUser = false;
        }
    }

    /**
     * Unknown ids are ignored; known ones get onRelease before removal.
     */
    public void removeSession(String userId) {
        if (!sessions.containsKey(userId))
            return;

        VideoSession session = sessions.get(userId);
        releaseSession(session);
        sessions.remove(userId);
    }

    /**
     * Empties the map without calling releaseSession, and leaves localUserId and currentSession as
     * they are.
     */
    public void clearSessions() {

        sessions.clear();
    }

    public void releaseSession(VideoSession session) {
        session.onRelease();
    }

    /**
     * Marks the session as playing, creating it if needed.
     */
    public void playUser(String userId) {
        Log.TRACE(TAG, "");

        VideoSession session = sessions.get(userId);
        if (session == null) {
            addSession(userId);
            session = sessions.get(userId);
        }

        if (session != null) {
            session.mode = VideoSession.STATE_PLAYING;
            session.previousMode = VideoSession.STATE_LOADING;
        }

        // Cues with autoplay when another user's video is current or no player exists. Example:
        // the current session is "a" and "b" is requested, so cueUser("b", true) runs. For "a"
        // with a paused player, playWhenReady is called instead.
        if (currentSession == null || !currentSession.userId.equals(userId) || playerFragment == null) {
            cueUser(userId, true);
        } else if (!playerFragment.isPlaying()) {
            playerFragment.playWhenReady();
        }
    }

    /**
     * Stops the sync refresh first and marks the session paused.
     */
    public void pauseUser(String userId) {
        // stop refresh
        YoutubeSyncManager.getInstance().stopRefresh();

        Log.TRACE(TAG, "");

        VideoSession session = sessions.get(userId);
        if (session == null) {
            addSession(userId);
            session = sessions.get(userId);
        }

        if (session != null) {
            session.mode = VideoSession.STATE_PAUSED;
            session.previousMode = VideoSession.STATE_LOADING;
        }

        // When the user's video is not in the player, only the session's mode is updated.
        if (currentSession == null || !currentSession.userId.equals(userId) || playerFragment == null) {
        } else if (playerFragment.isPlaying()) {
            playerFragment.pauseOnSeek();
        }
    }

    /**
     * Only stops the refresh and records modes on the session; the player itself is left as it is.
     */
    public void stopUser(String userId) {
        // stop refresh
        YoutubeSyncManager.getInstance().stopRefresh();

        VideoSession session = sessions.get(userId);

        if (session == null) {
            addSession(userId);
            session = sessions.get(userId);
        }

        if (session != null) {
            session.mode = VideoSession.STATE_CUED;
            session.previousMode = VideoSession.STATE_LOADED;
        }
    }

    /**
     * Tears the player down whatever video it shows. It clears the publisher everywhere, notifies
     * the native side and stops refresh. Then it marks the session closed, removes the fragment,
     * hides the session's thumbnail, sends the closed message for the local publisher, and reports
     * the player hidden once nothing visible is left.
     */
    public void closeUser(String userId) {
        OncamXmppConnection.getInstance().setYtPublisherId(null);

        onUserChangedYoutubeState(userId, VideoSession.STATE_IDLE);
        onYTPlaybackChangedState(0);

        // stop refresh
        YoutubeSyncManager.getInstance().stopRefresh();

        setCurrentPublisherId(null);
        setPlaybackPosition(0D);


        Log.DEBUG(TAG, "close(" + userId + "), userID_local: " + localUserId );

        VideoSession session = sessions.get(userId);
        if (session == null) {
            addSession(userId);
            session = sessions.get(userId);
        }

        if (session != null) {
            session.mode = VideoSession.STATE_CLOSED;
        }

        // The player is removed whatever user's video it shows, so currentSession is cleared with
        // it.
        if (playerFragment != null) {
            Log.DEBUG(TAG, "hiding the youtube player");
            playerFragment.stopProgressUpdates();
            FragmentManager fragmentManager = activity.getFragmentManager();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(playerFragment);
            ft.commitAllowingStateLoss();
            // Running the removal now means a following cue creates a fresh fragment instead of
            // racing the pending removal.
            fragmentManager.executePendingTransactions();
            playerFragment = null;
            currentSession = null;
        }

        if (session != null) {
            session.hideThumbnail();
            session.videoId = null;
        }

        // publishing is read before setPublishing(false) resets it. The closed message goes out
        // only if the local user was publishing and the call is not a live one.
        if (userId != null && userId.equals(localUserId)) {
            if (this.publishing && !((OncamLiveChat) activity).isLiveCall()) {
                sendClosedMessage();
            }
            setPublishing(false);
        }

        if (!hasVisibleVideo()) {
            Log.DEBUG(TAG, "there isn't any youtube publisher anymore");
            notifyVisibility(false);
        }

    }

    /**
     * Closes from a chat message, so it acts more narrowly than closeUser. Refresh stops only if
     * this user is the current publisher. The player is removed only if it shows this user's
     * video, is ready and visible. In a live call a closed message goes out from the local user
     * for any closing user.
     */
    public void closeUserFromChat(String userId) {
        OncamXmppConnection.getInstance().setYtPublisherId(null);

        onUserChangedYoutubeState(userId, VideoSession.STATE_IDLE);
        onYTPlaybackChangedState(0);

        // String.valueOf turns a null userId into the text "null", so the comparison cannot throw.
        if (currentPublisherId != null && currentPublisherId.equals(String.valueOf(userId))) {
            // stop refresh
            YoutubeSyncManager.getInstance().stopRefresh();
        }

        setCurrentPublisherId(null);
        setPlaybackPosition(0D);

        Log.DEBUG(TAG, "close(" + userId + "), userID_local: " + localUserId );

        VideoSession session = sessions.get(userId);
        if (session == null) {
            addSession(userId);
            session = sessions.get(userId);
        }

        if (session != null) {
            session.mode = VideoSession.STATE_CLOSED;
        }

        // A player that is hidden, not ready or showing another user's video is kept, and so is
        // currentSession.
        if (currentSession != null && userId != null && userId.equals(currentSession.userId) && playerFragment != null && playerFragment.isWebViewReady() && !playerFragment.isHidden()) {
            Log.DEBUG(TAG, "hiding the youtube player");
            playerFragment.stopProgressUpdates();
            FragmentManager fragmentManager = activity.getFragmentManager();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(playerFragment);
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            playerFragment = null;
            currentSession = null;
        }

        if (session != null) {
            session.hideThumbnail();
            session.videoId = null;
        }
        // livechat mode handling
        if (isLiveChatMode()) {
            // Publishing is reset before the message is sent from the local user id, even when the
            // closing user is a peer.
            setPublishing(false);
            sendClosedMessageFrom(localUserId);
        } else if (userId != null && userId.equals(localUserId)) {
            if (this.publishing) {
                sendClosedMessage();
            }
            setPublishing(false);
        }

        if (!hasVisibleVideo()) {
            Log.DEBUG(TAG, "there isn't any youtube publisher anymore");
            notifyVisibility(false);
        }

    }

    /**
     * Stops refresh and publishes a closed state for currentVideoId from the local user.
     */
    public void sendClosedMessage() {
        // stop refresh
        YoutubeSyncManager.getInstance().stopRefresh();

        Log.DEBUG(TAG, "sending video closed xmpp");
        HashMap<String, String> payload = new HashMap<String, String>(); // Closed
        OncamLiveChat oncamLiveChat = ((OncamLiveChat) activity);

        payload.put("PlayerState", "closed");
        payload.put("VideoId", currentVideoId);
        payload.put("from", localUserId);
        payload.put("TimeStamp", CommonUtils.getNtpTimestampString());

        oncamLiveChat.publishYoutubeState(payload);
    }

    /**
     * Same payload as sendClosedMessage, but with a caller-chosen sender.
     */
    public void sendClosedMessageFrom(String sendFromUser) {
        // stop refresh
        YoutubeSyncManager.getInstance().stopRefresh();

        Log.DEBUG(TAG, "sending video closed xmpp");
        HashMap<String, String> payload = new HashMap<String, String>(); // Closed
        OncamLiveChat oncamLiveChat = ((OncamLiveChat) activity);

        payload.put("PlayerState", "closed");
        payload.put("VideoId", currentVideoId);
        payload.put("from", sendFromUser);
        payload.put("TimeStamp", CommonUtils.getNtpTimestampString());

        oncamLiveChat.publishYoutubeState(payload);
    }

    /**
     * Rebuilds the current state with a fresh timestamp and the player's position, for peers that
     * need the current position.
     */
    public void resendPlaybackState() {
        Log.DEBUG(TAG, "Resend play youtube messages with updated position and timestamps");
        HashMap<String, String> payload = new HashMap<String, String>();
        OncamLiveChat oncamLiveChat = ((OncamLiveChat) activity);

        // The outer test alone lets a null player through, but the check below then returns
        // without sending. In effect a message goes out only when a player exists and either it is
        // playing or the call is not a live one.
        if (playerFragment == null || playerFragment.isPlaying() || !oncamLiveChat.isLiveCall()) {
            if (playerFragment != null && playerFragment.isPlaying()) {
                payload.put("PlayerState", "playing");
            } else {
                payload.put("PlayerState", "paused");
            }
            if (localUserId == null || currentVideoId == null || playerFragment == null)
                return;

            payload.put("VideoId", currentVideoId);
            payload.put("from", localUserId);
            payload.put("TimeStamp", CommonUtils.getNtpTimestampString());
            // SeekTime is the player's live position in milliseconds, converted to the unit
            // CommonUtils.convertMillisToSecs produces.
            payload.put("SeekTime", CommonUtils.convertMillisToSecs(playerFragment.getPosition()));

            oncamLiveChat.publishYoutubeState(payload);
        }
    }

    /**
     * Seeks the user's video to the given position. If the user's video is not the one
     * shown in a ready player, the position is stored in the user's session instead.
     */
    public void seekUser(String userId, int pos) {
        if (currentSession != null && currentSession.userId.equals(userId)
                && playerFragment != null && playerFragment.isWebViewReady()) {
            playerFragment.seekToPosition(pos);
        } else {
            VideoSession session = sessions.get(userId);
            if (session != null) {
                session.resumeMillis = pos;
            }
        }
    }

    /**
     * Sets the playback position of the player if it shows the user's video and is ready.
     */
    public void seekUserPlayer(String userId, int pos) {
        if (currentSession != null && currentSession.userId.equals(userId)) {
            if (playerFragment != null && playerFragment.isWebViewReady()) {
                playerFragment.setPlaybackSeconds(pos);
            }
        }
    }
    /**
     * Returns the live player position for the shown user, otherwise the saved resumeMillis, and 0
     * for an unknown user.
     */
    public int getPosition(String userId) {
        int value = 0;
        if (currentSession != null && currentSession.userId.equals(userId)
                && playerFragment != null && playerFragment.isWebViewReady()) {
            value = playerFragment.getPosition();
        } else {
            VideoSession session = sessions.get(userId);
            if (session != null) {
                value = session.resumeMillis;
            }
        }

        return value;
    }

    /**
     * Loads a video for the given publisher and cues it in the player.
     *
     * @param videoIdLoaded the video to load
     * @param title         the video title
     * @param userId        publisher id
     * @param fromPeer      true if message from peer
     */
    public void loadVideo(String videoIdLoaded, String title, String userId, boolean fromPeer) {
        // The publisher id is set on the XMPP connection and native state 1 is reported before any
        // checks. Those updates stay in place even when the same video is already loaded.
        OncamXmppConnection.getInstance().setYtPublisherId(userId);

        Log.DEBUG(TAG, "loadVideoWithId(" + videoIdLoaded + ", " + title + ", " + userId + ")");

        // The container view is looked up and made visible; a missing view id would throw here.
        onUserChangedYoutubeState(userId, 1);

        View cell = activity.findViewById(containerId);
        cell.setVisibility(View.VISIBLE);

        this.publisherId = userId;
        setCurrentPublisherId(userId);

        VideoSession session;

        if (sessions.containsKey(userId)) {
            session = sessions.get(userId);
            // Loading the video a session already has returns without cueing again. A different id
            // replaces the session's video.
            if (session.videoId != null && session.videoId.equals(videoIdLoaded)) {
                Log.DEBUG(TAG, "Already loaded");

                return;
            }
        } else {
            addSession(userId);
            session = sessions.get(userId);
            // A new session gets fixed bounds: width 900, height 500, x 100, y 0. publisherId
            // already equals this user, so an existing player is moved to them.
            setUserLayout(900, 500, 100, 0, userId);
        }

        // The session exists by now, so setUserVideo takes its attach path, and cueUser then
        // prepares this session without autoplay.
        setUserVideo(videoIdLoaded, title, userId);
        cueUser(userId, false);

        // Only the local user's own load, not one echoed from a peer, sets the current video and
        // turns on publishing.
        if (!session.userId.equals(localUserId) || fromPeer) {
            Log.DEBUG(TAG, "not local user. userId_local: " + localUserId );
        } else {
            Log.DEBUG(TAG, "local user");
            this.currentVideoId = videoIdLoaded;
            this.currentVideoTitle = title;

            setPublishing(true);
        }

        // The player layout is raised above its siblings in the swipable layout so the video is
        // not covered.
        if (activity instanceof OncamLiveChat) {

            RelativeLayout playerView = ((OncamLiveChat) activity).getPlayerLayout();
            RelativeLayout swipable = ((OncamLiveChat) activity).getSwipableLayout();
            if (swipable != null && playerView != null) {
                swipable.bringChildToFront(playerView);
            }
        }

    }

    /**
     * Announces the local user's video as loading, with the title escaped for XML when known.
     */
    public void sendLoadingMessage() {
        HashMap<String, String> payload = new HashMap<String, String>(); // Loading
        OncamLiveChat oncamLiveChat = ((OncamLiveChat) activity);

        payload.put("PlayerState", "loading");
        payload.put("VideoId", currentVideoId);
        payload.put("from", localUserId);
        double playerPosition = getPlaybackPosition();
        // A stored playback position shifts the timestamp; with position 0 the plain current
        // timestamp is used.
        payload.put("TimeStamp", playerPosition == 0 ? CommonUtils.getNtpTimestampString() : CommonUtils.getNtpTimestampString(playerPosition));
        if(currentVideoTitle!=null){
            payload.put("VideoTitle", StringUtils.escapeForXML(currentVideoTitle));
        }
        oncamLiveChat.publishYoutubeState(payload);
    }

    /**
     * With no current session the user is prepared at once. With one, an unready player defers the
     * user to onPlayerReady, and a ready player first saves the current video's position through
     * showThumbnail.
     */
    public void cueUser(String userId, boolean play) {
        Log.TRACE(TAG, "");

        if(currentSession != null) {

            if (playerFragment == null || !playerFragment.isWebViewReady()) {
                Log.WARNING(TAG, "youTubePlayerFragment is not initialized yet, scheduling cuing for later");
                // Only the latest deferred user is kept; the play flag is not stored and comes
                // from the ready session's loadRequested.
                pendingCueUserId = userId;
            } else {
                // Saves the outgoing video's position into its resumeMillis and reports it as
                // state 0 before the player switches users.
                currentSession.showThumbnail();

                prepareUser(userId , play);
            }

        }else {
            prepareUser(userId , play);
        }
    }
    private void prepareUser(String userId , boolean play){

        Log.TRACE(TAG, "");

        // An unknown user is logged and ignored, leaving currentSession unchanged.
        VideoSession session = sessions.get(userId);
        if (session == null) {
            Log.ERROR(TAG, "null userId");
            return;
        }
        else {
            session.cueVideo(play);
            // currentSession is set even when cueVideo caught an exception and gave up part way.
            currentSession = session;
        }
    }

    public void setPublisher(String userId) {
        UiUtils.logLn("PM : 3610 : privateToPublicSetPublisher userId="+userId);
    }

    /**
     * A new session gets the video and is marked as loaded from a peer, without being attached. An
     * existing session records lastVideoId and the room as owner, and is attached.
     */
    public void setUserVideo(String videoId, String title, String userId ) {
        VideoSession session = sessions.get(userId);
        if (session == null) {
            addSession(userId);
            session = sessions.get(userId);
            session.videoId = videoId;
            session.videoTitle = title;
            // Only this branch sets loadedFromPeer; loadVideo always reaches the other branch
            // because it creates the session first.
            session.loadedFromPeer = true;

        } else {
            this.lastVideoId = videoId;
            session.videoId = videoId;
            session.ownerId = roomId;

            session.onPlayerAttached(activity, this, roomId, containerId);
        }
    }

    public void ignoreUpdate(String userId, String payload) {
    }

    /**
     * Takes width and height first, but Bounds takes x and y first. Unknown users are ignored.
     */
    public void setUserLayout(int width, int height, int x, int y, String userId) {
        Log.TRACE(TAG, "");

        VideoSession session = sessions.get(userId);
        if (session != null) {
            // Example: setUserLayout(900, 500, 100, 0, u) stores x 100, y 0, width 900, height
            // 500.
            session.layout = new ThumbnailHelper.Bounds(x, y, width, height);

            // Only the publisher's layout moves the player; other users' bounds wait until their
            // video is cued.
            if (this.publisherId.equalsIgnoreCase(userId)) {
                if (playerFragment != null) {
                    playerFragment.setTile(session.layout.x, session.layout.y, session.layout.width, session.layout.height);

                    onYTPlayerLayoutChanged(session.layout.x, session.layout.y, session.layout.width, session.layout.height, publisherId);
                }
                refreshPlayerLayout();
            }
        }
    }

    /**
     * Stored so a fragment created later by cueVideo gets the same area.
     */
    public void setVideosArea(int videosWidth, int videosHeight) {
        Log.DEBUG(TAG, "setVideosArea(" + videosWidth + ", " + videosHeight + ")");

        this.videosWidth = videosWidth;
        this.videosHeight = videosHeight;

        if (playerFragment != null) {
            playerFragment.setVideosArea(videosWidth, videosHeight);

        }
    }

    public int getVideosWidth() {
        return videosWidth;
    }

    public int getVideosHeight() {
        return videosHeight;
    }

    public void setFillEntireParent(boolean fillEntireParent) {
        Log.DEBUG(TAG, "setFillEntireParent(" + fillEntireParent + ")");
        this.fillEntireParent = fillEntireParent;
        if (playerFragment != null) {
            playerFragment.setFillEntireParent(fillEntireParent);
        }
    }

    /**
     * The native side hears of the new bounds at once. The view's layout params change later on
     * the UI thread, and only if the fragment has a tile set.
     */
    public void layoutPlayer(final int x, final int y, final int width, final int height) {
        if (playerFragment != null) {
            try {
                onYTPlayerLayoutChanged(x, y, width, height, publisherId);

                // Captured so the posted work uses the fragment as it is now, even if
                // playerFragment is nulled before it runs.
                final YoutubePlayerFragment youtubePlayerFragment1 = playerFragment;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (youtubePlayerFragment1 != null) {
                            try {
                                if (youtubePlayerFragment1.tileSet) {
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                                    layoutParams.setMargins(x, y, 0, 0);
                                    youtubePlayerFragment1.getView().setLayoutParams(layoutParams);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void refreshPlayerLayout() {
        Log.TRACE(TAG, "");
        runOnPlayer(null);
    }

    /**
     * Posts applyLayout and then the optional action to the UI thread. With no fragment nothing is
     * posted and the action never runs, so callers must create the fragment first, as cueVideo
     * does.
     */
    private void runOnPlayer(final Runnable action) {
        Log.TRACE(TAG, "");

        if (playerFragment != null) {
            try {
                // Captured so a later close that nulls playerFragment does not affect work already
                // posted.
                final YoutubePlayerFragment youtubePlayerFragment = playerFragment;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (youtubePlayerFragment != null) {
                            try {
                                youtubePlayerFragment.applyLayout();

                                if (action != null)
                                    action.run();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * True when the player or any session's thumbnail is attached and not hidden.
     */
    private boolean hasVisibleVideo() {
        // Runs pending fragment transactions so isAdded and isHidden reflect the commits just
        // made.
        activity.getFragmentManager().executePendingTransactions();

        if (playerFragment != null && playerFragment.isAdded() && !playerFragment.isHidden()) {
            Log.DEBUG(TAG, "the youtube player is visible");
            return true;
        }

        for (VideoSession session : sessions.values()) {
            if (session != null && session.isThumbnailShown()) {
                Log.DEBUG(TAG, "there is at least an youtube thumbnail visible");
                return true;
            }
        }

        Log.DEBUG(TAG, "there isn't any visible youtube thumbnail nor youtube player");
        return false;
    }

    /**
     * Keeps the flag and the activity's own publishing state in step.
     */
    private void setPublishing(boolean publishing) {
        Log.DEBUG(TAG, "onPublishingChange(" + publishing + ")");

        this.publishing = publishing;
        ((OncamLiveChat) activity).setYoutubePublishing(publishing);
    }

    /**
     * The activity must be an OncamLiveChat, or the cast throws.
     */
    private void notifyVisibility(boolean playerVisible) {
        Log.DEBUG(TAG, "onVisibilityChange(" + playerVisible + ")");
        ((OncamLiveChat) activity).setYoutubePlayerVisible(playerVisible);
    }

    /**
     * Static entry points taking a user id; they only log it.
     */
    public static void StaticOnTapYTThumbnail(String userId) {
        android.util.Log.i(TAG, "   J A V A     StaticOnTapYTThumbnail " + userId);
    }

    /**
     * On the UI thread, stores the user's bounds and moves the tile when the user is the
     * publisher. If a tile is already set, it also resizes the view through margins. Example: x
     * 10, y 20, w 300, h 200 gives params 300 by 200 with left margin 10 and top margin 20.
     */
    private void applyLayoutForUser(final int x, final int y, final int width, final int height, final String userId) {
        try {
            final YoutubePlayerFragment youtubePlayerFragment = playerFragment;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (youtubePlayerFragment != null) {
                        try {
                            VideoSession session = sessions.get(userId);

                            if (session != null) {
                                session.layout = new ThumbnailHelper.Bounds(x, y, width, height);

                                if (publisherId.equalsIgnoreCase(userId)) {
                                    if (youtubePlayerFragment != null) {
                                        youtubePlayerFragment.setTile(session.layout.x, session.layout.y, session.layout.width, session.layout.height);
                                    }
                                }

                                // With tileSet, the tile is set again to the given bounds, even if
                                // the publisher branch above already set it.
                                if (youtubePlayerFragment.tileSet) {
                                    youtubePlayerFragment.setTile(x, y, width, height);

                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                                    layoutParams.setMargins(x, y, 0, 0);
                                    youtubePlayerFragment.getView().setLayoutParams(layoutParams);

                                    youtubePlayerFragment.getView().invalidate();
                                    android.util.Log.d(TAG, "   J A V A     layout = [x = " +
                                            x + ", y = " + y + ", w = " + width + ", height = " + height + "]");
                                }

                                youtubePlayerFragment.applyLayout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the user id; the bounds are not applied.
     */
    public static void StaticLayoutYoutubePlayer(String userId, int x, int y, int width, int height) {
        android.util.Log.d(TAG, "   J A V A     StaticLayoutYoutubePlayer " + userId);
    }
    
    /**
     * Implemented in native code. The constructor calls onYTManagerCreated, so the native library
     * must be loaded first or UnsatisfiedLinkError is thrown.
     */
    public native void onYTManagerCreated();
    public native void onYTPlayerCreated();
    public native void onYTPlayerLayoutChanged(int x, int y, int width, int height, String ownerId);
    public native void onYTPlaybackChangedState(int state);
    public native void onUserChangedYoutubeState(String userId, int state);
    public native void onUserChangedYoutubeVideo(String userId, String videoId);
}
