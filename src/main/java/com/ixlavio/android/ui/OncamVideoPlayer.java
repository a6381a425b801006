/*
 * Plays either one video from a "uri" extra or a list of raw video resource IDs from "resources",
 * which the user steps through with play, previous and next buttons. onCreate sets the layout, and
 * onPostCreate finds the views and wires the listeners before passing the launching intent to
 * onNewIntent. onNewIntent sets up the controller, the video source, the control bar, the done
 * button and the splash overlay. Playback starts only in the prepared callback, which also takes a
 * full wake lock that completion or onDestroy releases. The done and back buttons both go through
 * finishPlayback, which can dispatch an event carried in the intent before the activity finishes.
 */
package com.ixlavio.android.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.InflateException;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.events.BaseEvent;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;

public class OncamVideoPlayer extends OncamChildActivity {
    private static final String TAG = OncamVideoPlayer.class.getSimpleName();
    private static final int PLAYBACK_REQUEST = 1;

    // UI
    private VideoView videoView = null;
    private ProgressBar progressBar = null;
    private MediaController mediaController = null;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private RelativeLayout controlBar = null;
    private FrameLayout overlay = null;
    private Button previousButton = null;
    private Button nextButton = null;
    private Button playButton = null;
    private Button doneButton = null;

    /**
     * Raw resource IDs taken from the "resources" extra. The field stays null when only a uri was
     * given, and an intent without the extra keeps the previous list.
     */
    private int[] resources = null;
    /**
     * Index into resources. onNewIntent resets it to 0, previous and next move it, and
     * resourceClickListener clamps it before use.
     */
    private int currentIndex = 0;

    private AudioManager audioManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock keeps the screen on and wakes it when acquired. It is taken in onPrepared and
        // released on completion or in onDestroy.
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG );

        videoView = (VideoView) findViewById(R.id.videoView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        controlBar = (RelativeLayout) findViewById(R.id.multiControlBar);
        previousButton = (Button) findViewById(R.id.btn_previous);
        nextButton = (Button) findViewById(R.id.btn_next);
        playButton = (Button) findViewById(R.id.btn_play);
        doneButton = (Button) findViewById(R.id.btn_done);

        // Hides the spinner and alerts the user. Returning false reports the error as not handled
        // by this listener.
        videoView.setOnErrorListener( new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                progressBar.setVisibility( View.GONE );
                OncamApplication.alert( getString( R.string.playback_error_alert ) );
                return false;
            }
        } );
        // Runs after every setVideoURI, whether it came from the uri extra or from a resource
        // click, so both paths autoplay once loading ends.
        videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility( View.GONE );

                if (null != wakeLock) {
                    wakeLock.acquire();
                }

                checkVolume( videoView );

                videoView.start();
            }
        } ) ;
        // Releasing a WakeLock that is not held throws a RuntimeException, so the release is
        // trapped instead of crashing the completion path.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (null != wakeLock) {
                    try {
                        wakeLock.release();
                    } catch (RuntimeException e) {
                        OncamApplication.exceptionTrap(e);
                    }
                }

                // Next shows only when a later item exists. With 3 resources, index 1 gives 2 > 1,
                // so next is visible; index 2 gives 2 > 2, which is false, so next is hidden.
                // Previous shows whenever a list exists, even at index 0.
                nextButton.setVisibility( (null != resources && resources.length-1 > currentIndex) ? View.VISIBLE : View.GONE );
                previousButton.setVisibility( null != resources ? View.VISIBLE : View.GONE );
                doneButton.setVisibility(View.VISIBLE);

                // Auto-finish needs both a hidden next button and the finishAfterPlayback extra. A
                // single uri video with that extra therefore closes at its end.
                if ( View.GONE == nextButton.getVisibility() && getIntent().getBooleanExtra("finishAfterPlayback", false)) {
                    finish();
                }
            }
        } );
        playButton.setOnClickListener( resourceClickListener );
        previousButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At index 0 this gives -1, which resourceClickListener clamps back to 0, so
                // previous on the first item replays the first item.
                --currentIndex;
                resourceClickListener.onClick(v);
            }
        } );
        nextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds check in resourceClickListener ignores an index past the end.
                ++currentIndex;
                resourceClickListener.onClick(v);
            }
        } );
        doneButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPlayback();
            }
        } );

        // This call must come last, because onNewIntent uses the views and buttons found above.
        onNewIntent(getIntent());
    }

    /**
     * Fetches the AudioManager lazily under the activity lock. Playback is never blocked here; the
     * method only raises an alert.
     */
    protected void checkVolume(VideoView videoView) {
        synchronized (this){
            if ( null == audioManager ) {
                audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
            }
        }

        // silent ringer, or vibrate with the music stream nearly muted
        boolean lowVolume = false;
        // Both sides of the bitwise | are evaluated, and the result equals a logical or. Vibrate
        // mode with music volume 1 gives true and raises the alert; normal ringer mode with music
        // volume 0 gives false.
        if (   (AudioManager.RINGER_MODE_SILENT == audioManager.getRingerMode())
            | (AudioManager.RINGER_MODE_VIBRATE == audioManager.getRingerMode() && 1 >= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
                ) {
            lowVolume = true;
        } else {
            lowVolume = false;
        }

        if ( lowVolume ) {
            OncamApplication.alert( getString( R.string.low_volume_alert ) );
        }
    }

    /**
     * Shared by play, previous and next. It plays the item at currentIndex and hides every control
     * and the overlay, and playback then starts in onPrepared. When resources is null or the index
     * is out of range, nothing changes and the buttons stay as they were.
     */
    View.OnClickListener resourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentIndex = Math.max( 0, currentIndex );

            if ( null != resources && resources.length > currentIndex && currentIndex >= 0 ) {
                // An android.resource URI of the form package/numeric ID addresses the raw
                // resource directly.
                videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + resources[currentIndex]));

                nextButton.setVisibility( View.GONE );
                previousButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                doneButton.setVisibility( View.GONE );
                // overlay is assigned in onNewIntent, which runs in onPostCreate before any button
                // can be clicked.
                overlay.setVisibility( View.GONE );
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back runs the same final-state dispatch as the done button before the default back
        // handling.
        finishPlayback();
        super.onBackPressed();
    }

    /**
     * When the intent has a "setFinalState" extra, that Serializable is cast to BaseEvent and
     * dispatched to the application's FSM. The activity then finishes.
     */
    protected void finishPlayback() {
        if ( getIntent().hasExtra("setFinalState") ) {
            BaseEvent event = (BaseEvent)getIntent().getSerializableExtra( "setFinalState" );
            OncamApplication.getInstance().getFSM().dispatch( event, OncamApplication.getInstance() );
        }
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent( intent );

        // Each new intent starts the resource list from its first entry.
        currentIndex = 0;

        // A fresh MediaController is attached per intent unless "hideControlBar" is true; passing
        // null detaches any earlier one.
        boolean hideMediaController = intent.getBooleanExtra( "hideControlBar", false );
        if ( ! hideMediaController ) {
            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController( mediaController );
        } else {
            mediaController = null;
            videoView.setMediaController(mediaController);
        }

        if ( intent.hasExtra( "uri" ) ) {
            // A uri extra starts loading at once, whereas resources wait for a button click.
            videoView.setVideoURI(Uri.parse(intent.getStringExtra("uri")));
        }

        if ( intent.hasExtra( "resources" ) ) {
            resources = intent.getIntArrayExtra("resources");
        }

        if ( intent.hasExtra( "video_id" ) ) {
            // The default of -1 matches the value that markVideoViewed skips.
            markVideoViewed(intent.getIntExtra("video_id", -1));
        }

        // showPlayButton defaults to whether a "resources" extra is present, so a resource list
        // shows the play button unless told otherwise.
        boolean showPlayButton = intent.getBooleanExtra("showPlayButton", intent.hasExtra("resources"));
        if ( showPlayButton ) {
            playButton.setVisibility( View.VISIBLE );
            previousButton.setVisibility( View.GONE );
            nextButton.setVisibility( View.GONE );
            controlBar.setVisibility( View.VISIBLE );
        } else {
            // Without the play button, the bar shows only for a non-empty list, which may be kept
            // from an earlier intent.
            controlBar.setVisibility(null != resources && resources.length > 0 ? View.VISIBLE : View.GONE );
        }

        if ( View.VISIBLE == controlBar.getVisibility() ) {
            // A visible control bar means nothing loads until the user presses a button, so the
            // spinner is hidden.
            progressBar.setVisibility( View.GONE );
        }

        doneButton.setVisibility(intent.getBooleanExtra("showDoneButton", false) ? View.VISIBLE : View.GONE);

        // The overlay is cleared and shown on each intent. It stays visible, possibly empty, until
        // a resource click hides it.
        overlay = (FrameLayout) findViewById(R.id.overlay);
        overlay.removeAllViews();
        overlay.setVisibility( View.VISIBLE );

        if ( intent.hasExtra("showSplashOverlay") ) {
            int resource = intent.getIntExtra("showSplashOverlay", 0);
            if ( 0 != resource ) {
                try {
                    // Inflation failures are trapped, so a bad layout ID leaves the overlay empty
                    // instead of crashing the activity.
                    overlay.addView( getLayoutInflater().inflate( resource, null ) );
                } catch (InflateException e) {
                    OncamApplication.exceptionTrap(e);
                } catch (NullPointerException e) {
                    OncamApplication.exceptionTrap(e);
                }
            } else {
                overlay.removeAllViews();
            }
        } else {
            overlay.removeAllViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops playback, then releases the lock if it is still held. Release throws when the lock
        // is not held, hence the catch.
        videoView.stopPlayback();

        if (null != wakeLock) {
            try {
                wakeLock.release();
            } catch (RuntimeException e) {
                OncamApplication.exceptionTrap( e );
            }
        }
    }

    /**
     * Reports the video as viewed through the app service with the current session. The callbacks
     * only log, and an ID of -1 sends nothing.
     */
    private void markVideoViewed(int videoId) {
        Log.DEBUG(TAG, "setVideoViewed" );
        if ( -1 != videoId ) {
            try {
                OncamApplication.getInstance().getService().v4_setVideoViewed(OncamApplication.getInstance().getSession(), videoId, new IOncamHTTPResponse.Stub() {
                    @Override
                    public void onResult(boolean success, HTTPObject object, Bundle extras) throws RemoteException {
                        Log.DEBUG( TAG, "setVideoViewed : success");
                    }

                    @Override
                    public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extras) throws RemoteException {
                        Log.DEBUG( TAG, "setVideoViewed : success");
                    }

                    @Override
                    public void onError(ParcelableException e) throws RemoteException {
                        Log.ERROR(TAG, "setVideoViewed : fail");
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
