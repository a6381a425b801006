package com.ixlavio.android.ui.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixlavio.android.ui.v4.components.SharePopupView;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.video.player.OncamTnumbnailImage;
import com.ixlavio.android.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.util.List;

/**
 * Plays a received or recorded clip again (one file, or the two sides of a call recording side by
 * side) over the main screen, with the share popup below it. The clip is on the server already, so
 * sharing hands its remote URL and duration to the callback; nothing is uploaded here. One
 * instance is current at a time (the main screen's, while it is resumed).
 */
public class SharePreviewPlayerView extends FrameLayout {

    private static final String TAG = SharePreviewPlayerView.class.getSimpleName();

    /** Close action of the share popup: the popup is dismissed without sharing. */
    private static final int ACTION_DISMISS = 10005;

    private static SharePreviewPlayerView currentInstance;

    public interface SharePreviewCallback {
        /** The preview was thrown away from outside (e.g. a drop-in started). */
        void onShareCleared();

        /** The share popup was closed without sharing. */
        void onShareDismissed(int mediaType, List<SharePopupView.ShareTarget> shareTarget, File mediaFile);

        /** The screen went away while the preview showed; it may be shown again later. */
        void onShareDeferred();

        void onShareSingle(int mediaType, List<SharePopupView.ShareTarget> shareTarget, File mediaFile,
                String remoteUrl, float duration);

        void onShareDual(int mediaType, List<SharePopupView.ShareTarget> shareTarget, File mediaFile1,
                String remoteUrl1, float duration1, File mediaFile2, String remoteUrl2, float duration2);
    }

    private final FrameLayout firstFrame;
    private final FrameLayout secondFrame;
    private final SharePopupView sharePopupView;

    private OncamVideoFilePlayer firstPlayer;
    private OncamVideoFilePlayer secondPlayer;
    private File firstFile;
    private File secondFile;
    private String firstUrl;
    private String secondUrl;
    private float firstDuration;
    private float secondDuration;
    private SharePreviewCallback callback;

    public SharePreviewPlayerView(Context context) {
        this(context, null);
    }

    public SharePreviewPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout frames = new LinearLayout(context);
        frames.setOrientation(LinearLayout.HORIZONTAL);
        firstFrame = new FrameLayout(context);
        secondFrame = new FrameLayout(context);
        frames.addView(firstFrame, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        frames.addView(secondFrame, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        content.addView(frames, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        sharePopupView = new SharePopupView(context);
        content.addView(sharePopupView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        sharePopupView.parentListener = new SharePopupView.ShareActionListener() {
            @Override
            public void onShareAction(int type, List<SharePopupView.ShareTarget> selected) {
                onShare(type, selected);
            }
        };

        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
    }

    public static void setCurrentInstance(SharePreviewPlayerView view) {
        currentInstance = view;
    }

    public static void clearCurrentInstance() {
        currentInstance = null;
    }

    /**
     * Throws away the preview of the current instance, if one shows.
     */
    public static void reset() {
        SharePreviewPlayerView view = currentInstance;
        if (view != null && view.isShowing()) {
            SharePreviewCallback cb = view.callback;
            view.close();
            if (cb != null) {
                cb.onShareCleared();
            }
        }
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void showPreview(File file, String remoteUrl, boolean cameraRecording, SharePreviewCallback callback) {
        show(file, remoteUrl, null, null, cameraRecording, callback);
    }

    public void showDualPreview(File file1, String remoteUrl1, File file2, String remoteUrl2,
            boolean cameraRecording, SharePreviewCallback callback) {
        show(file1, remoteUrl1, file2, remoteUrl2, cameraRecording, callback);
    }

    /**
     * Called when the screen pauses: a preview still showing is deferred, and the players are
     * freed either way.
     */
    public void release() {
        if (isShowing()) {
            SharePreviewCallback cb = callback;
            close();
            if (cb != null) {
                cb.onShareDeferred();
            }
        } else {
            releasePlayers();
        }
    }

    private void show(File file1, String url1, File file2, String url2, boolean cameraRecording,
            SharePreviewCallback callback) {
        releasePlayers();
        this.firstFile = file1;
        this.firstUrl = url1;
        this.secondFile = file2;
        this.secondUrl = url2;
        this.firstDuration = 0;
        this.secondDuration = 0;
        this.callback = callback;

        OncamVideoFilePlayer.OncamPlayerMode mode = file2 != null
                ? OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording
                : OncamVideoFilePlayer.OncamPlayerMode.CameraRecording;
        try {
            firstPlayer = createPlayer(file1, mode, cameraRecording, true);
            firstFrame.addView(firstPlayer.getPlayerView());
            if (file2 != null) {
                secondPlayer = createPlayer(file2, mode, cameraRecording, false);
                secondFrame.addView(secondPlayer.getPlayerView());
                secondFrame.setVisibility(View.VISIBLE);
            } else {
                secondFrame.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A clip that can't be played is still offered for sharing.
            Log.ERROR(TAG, "preview player failed: " + e.getMessage());
        }

        sharePopupView.clearSelected();
        sharePopupView.clearSearch();
        sharePopupView.loadContacts();
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    private OncamVideoFilePlayer createPlayer(File file, OncamVideoFilePlayer.OncamPlayerMode mode,
            boolean cameraRecording, final boolean first) throws NoSuchMethodException {
        OncamVideoFilePlayer player = new OncamVideoFilePlayer(getContext(), file.getAbsolutePath(), true, mode);
        player.setCameraParameterUsed(cameraRecording, null);
        player.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {
            @Override
            public void onPlayerInitialized(OncamVideoFilePlayer player) {
                if (first) {
                    firstDuration = player.fileDuration();
                } else {
                    secondDuration = player.fileDuration();
                }
            }

            @Override
            public void onPlayerStarted(OncamVideoFilePlayer player) {
            }

            @Override
            public void onPlayerStopped(OncamVideoFilePlayer player) {
            }

            @Override
            public void onPlayerFatalError(OncamVideoFilePlayer player, Exception e) {
                Log.ERROR(TAG, "preview player error: " + e.getMessage());
            }

            @Override
            public void onProgress(long progress) {
            }

            @Override
            public void onSeekVideoFrame(OncamTnumbnailImage image) {
            }

            @Override
            public void onInitialSeekVideoFrame(OncamTnumbnailImage image) {
            }
        });
        return player;
    }

    private void onShare(int type, List<SharePopupView.ShareTarget> selected) {
        SharePreviewCallback cb = callback;
        File file1 = firstFile;
        File file2 = secondFile;
        String url1 = firstUrl;
        String url2 = secondUrl;
        float duration1 = firstDuration;
        float duration2 = secondDuration;
        close();
        if (cb == null) {
            return;
        }
        if (type == ACTION_DISMISS) {
            cb.onShareDismissed(type, selected, file1);
        } else if (file2 != null) {
            cb.onShareDual(type, selected, file1, url1, duration1, file2, url2, duration2);
        } else {
            cb.onShareSingle(type, selected, file1, url1, duration1);
        }
    }

    private void close() {
        releasePlayers();
        callback = null;
        firstFile = null;
        secondFile = null;
        firstUrl = null;
        secondUrl = null;
        setVisibility(View.GONE);
    }

    private void releasePlayers() {
        if (firstPlayer != null) {
            firstPlayer.releasePlayer();
            firstPlayer = null;
        }
        if (secondPlayer != null) {
            secondPlayer.releasePlayer();
            secondPlayer = null;
        }
        firstFrame.removeAllViews();
        secondFrame.removeAllViews();
    }
}
