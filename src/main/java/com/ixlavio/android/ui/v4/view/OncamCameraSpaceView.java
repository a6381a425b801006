/*
 * Runs the camera page of a pager-based main screen: onPrepare looks up views and onUpdate wires
 * listeners, while a BaseVideoCapture lives inside cameraFrame, which sits inside videosLayout. A
 * single tap on the snap button takes a picture that comes back through onImageLoaded, is saved as
 * a scaled JPEG in the background and is shown as a preview. A long press hands the camera to
 * CaptureRecorder, which records through MediaRecorder onto a TextureView until release or
 * timeout, then rebuilds the capture and shows a video preview. The send button springs open a
 * SharePopupView; a chosen share uploads the file through SnapUploader and sends XMPP messages
 * carrying the returned URL. Lifecycle methods register broadcast receivers, refresh badges and
 * create or destroy the capture, and the synchronized snapInProgress flag keeps a second capture
 * from starting.
 */
package com.ixlavio.android.ui.v4.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.callback.BitmapCallback;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.VideoRecording;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.controls.DropinMuteController;
import com.ixlavio.android.ui.controls.GestureTouchListener;
import com.ixlavio.android.ui.controls.TakeSnapButton;
import com.ixlavio.android.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.android.ui.v4.OncamDropInMeRequestListActivity;
import com.ixlavio.android.ui.v4.OncamDropinsActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamNotificationTypeListActivity;
import com.ixlavio.android.ui.v4.OncamNotificationsListActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.OncamPublicCallNotificationsActivity;
import com.ixlavio.android.ui.v4.OncamSettingsActivity;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.ui.v4.components.ComponentLogTags;
import com.ixlavio.android.ui.v4.components.SharePopupView;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.SnapUploader;
import com.ixlavio.android.util.StreamPointsLoader;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.UploadRequest;
import com.ixlavio.android.video.BaseVideoCapture;
import com.ixlavio.android.video.GLES2VideoCapture;
import com.ixlavio.android.video.VideoRenderFactory;
import com.ixlavio.android.video.player.OncamTnumbnailImage;
import com.ixlavio.android.video.player.OncamVideoFilePlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements BitmapCallback so that videoCapture.takePicture(this) hands the captured frame back
 * to onImageLoaded.
 */
public class OncamCameraSpaceView extends BaseView implements BitmapCallback {

    /**
     * Registered in onStart for "profile_picture_updated" and unregistered in onDestroy; it
     * reloads the avatar from the session user's current picture URL.
     */
    private class ProfilePictureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadProfilePicture();
        }
    }

    /**
     * Registered in onStart for "Stream_Score"; on each broadcast it only asks StreamPointsLoader
     * to fetch points.
     */
    class StreamScoreReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StreamPointsLoader.getPoints();
        }
    }

    private static final String TAG = OncamCameraSpaceView.class.getSimpleName();
    // camera
    private BaseVideoCapture videoCapture;

    // last created view, used by discardCurrentPreview()
    private static OncamCameraSpaceView instance = null;
    private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");

    // snap shot
    private String imagePath = null;

    // preview
    private FrameLayout firstPreviewFrame;
    private FrameLayout secondPreviewFrame;
    private RelativeLayout previewFrame;
    private ImageView photoPreviewImage;
    /**
     * Holds "image" after onImageLoaded and "video" after showVideoPreview; sharePreview picks the
     * file to upload from it and returns without uploading for any other value, including this
     * initial empty string.
     */
    private String mediaType = "";
    /**
     * Set by showVideoPreview, either after a recording or when restorePendingMedia reopens a
     * pending ".mov" file; sharePreview uploads it when mediaType is "video".
     */
    private File videoFile = null;
    /**
     * Container of the media preview together with its send and cancel controls;
     * isSendRecordingShown reports on its visibility.
     */
    private RelativeLayout sendRecordingLayout;
    private View streamScoreLayout;
    private ImageView cancelRecordingButton;
    private Button dismissPopupButton;
    private Button sendRecordingButton;
    private SharePopupView sharePopupView;
    /**
     * Compression quality on the 0 to 100 scale, used when onImageLoaded writes the snapshot as
     * JPEG.
     */
    public static final int JPEG_QUALITY = 90;

    /**
     * True from the moment a tap or long press starts a capture until stopSnapping; read and
     * written only through the synchronized methods below.
     */
    private boolean snapInProgress=false;

    /**
     * Player for a single-file preview, or the first of two side-by-side files; both
     * setFramePreviewVisible and setRelativePreviewVisible release it and set it to null, so any
     * call to them ends playback.
     */
    private OncamVideoFilePlayer primaryPlayer = null;
    private OncamVideoFilePlayer secondaryPlayer = null;
    private TakeSnapButton snapButton;
    private VideoRecording videoRecording = null;
    /**
     * Filled from the preview player's fileDuration when it initialises and sent along with every
     * video share message.
     */
    private float videoDuration = 0;
    /**
     * Recording limit in milliseconds; it sets the CountDownTimer length and the snap button's
     * progress maximum, and stopRecording derives the recorded length as this value minus
     * remainingMillis.
     */
    private int maxRecordingDuration = 10000;

    /**
     * Media waiting for a decision; restorePendingMedia reopens it on onStart, while the cancel
     * button and sharePreview set it back to null so it is not restored.
     */
    private File imageFile = null;

    /**
     * Its touch listener consumes every event, so while showYoutubeVideo keeps it visible nothing
     * underneath reacts to touches.
     */
    private ImageView blackBackground;

    private DisplayImageOptions imageOptions;

    /**
     * Together with sharePopupOpening it feeds isPopupBusy, which stops showControlPanel from
     * opening the panel.
     */
    private boolean mediaPreviewShowing;

    private boolean sharePopupOpening;

    /**
     * refresh() comes from BaseView; instance is assigned afterwards, so the static
     * discardCurrentPreview always targets the most recently constructed view.
     */
    public OncamCameraSpaceView(Context context) {
        super(context);
        Log.INFO(TAG, "");
        refresh();
        instance = this;
    }

    private boolean active = true;
    private Point screenPoint = null;
    /**
     * Only prepareRecorder reads this: with the front camera, 0 selects an orientation hint of 270
     * and any other value selects 90.
     */
    private int deviceOrientation = 0;
    private FrameLayout cameraFrame = null;
    private RelativeLayout videosLayout = null;
    private boolean receiverRegistered = false;
    /**
     * Registered in onStart for five actions and unregistered in onDestroy; each action refreshes
     * one badge or the share contacts.
     */
    private ActionReceiver actionReceiver = new ActionReceiver();
    /**
     * Cleared in onStart and set in onDestroy; onDeviceUnlock only restarts the preview while it
     * is false.
     */
    private boolean isPaused = false;

    /**
     * Synchronized on this view, so the tap and long-press handlers see the same flag value that
     * startSnapping and stopSnapping write.
     */
    public synchronized boolean isSnapping() {
        return snapInProgress;
    }

    /**
     * Sets the flag, disables the flash and camera-toggle buttons so the camera is not switched
     * mid-capture, and locks pager swiping; stopSnapping re-enables the buttons but leaves the
     * pager locked until a share or discard unlocks it.
     */
    public synchronized void startSnapping() {
        snapInProgress = true;
        flashButton.setEnabled(false);
        toggleCameraButton.setEnabled(false);
        ((OncamMainActivity) activity).mPager.lockSwiping();
    }

    /**
     * The flag clears at once, but re-enabling the buttons is posted to the AsyncNetworkThread
     * named MAIN_THREAD_NAME, so the buttons come back slightly later than isSnapping turns false.
     */
    public synchronized void stopSnapping() {
        snapInProgress = false;
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                flashButton.setEnabled(true);
                toggleCameraButton.setEnabled(true);
            }
        });
    }

    /**
     * The stored value is only read when the next recording is prepared, so a change during a
     * recording does not affect that recording.
     */
    public void setDeviceOrientation(int ornt) {
        deviceOrientation = ornt;
    }

    /**
     * Serves both as the flash button's click listener and as the FlashStateListener passed to
     * videoCapture.flashOnOff, whose callback updates the button icon.
     */
    private FlashToggler flashListener = new FlashToggler();

    /**
     * Receives every touch on the snap button ahead of gesture detection, so that ACTION_UP or
     * ACTION_CANCEL ends a recording started by a long press.
     */
    CaptureRecorder videoRecordingTouchListener = new CaptureRecorder();

    /**
     * Returns true only when the layout has been looked up and is VISIBLE; INVISIBLE and GONE both
     * count as hidden.
     */
    public boolean isSendRecordingShown() {
        if (sendRecordingLayout != null) {
            if (sendRecordingLayout.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the int count stored under the given preference key, defaulting to 0; for a non-zero
     * count the text is written with a plus sign, so 3 becomes "+3", and the layout is set to GONE
     * in both branches.
     */
    private void updateBadgeCount(String pref, ViewGroup layout, TextView textView) {

        int count = PreferenceManager.getDefaultSharedPreferences(activity).getInt(pref, 0);
        if (count == 0) {
            layout.setVisibility(GONE);
        } else {
            layout.setVisibility(GONE);
            textView.setText("+" + count);
        }
    }

    /**
     * Static and holding only a WeakReference, so the pending service callback does not keep the
     * view reachable; every UI step checks ref.get() again because the view may be collected
     * between the reply and the posted Runnable.
     */
    private static void setNotificationsCount(OncamCameraSpaceView obj) {
        final WeakReference<OncamCameraSpaceView> ref = new WeakReference<OncamCameraSpaceView>(obj);
        @SuppressWarnings("deprecation")
        IOncamHTTPResponse service_callback = new IOncamHTTPResponse.Stub() {

            @Override
            public void onResult(final boolean flag, final HTTPObject obj, Bundle bundle) throws RemoteException {
                // A missing "notif_count" key reads as 0, which takes the first branch below.
                final int notifCount = bundle.getInt("notif_count", 0);
                Log.INFO(TAG, "Notifications count:" + notifCount);
                if (ref.get() != null) {
                    // The reply can come in on a Binder thread, so the view changes are posted to
                    // notificationsLayout and run on its UI thread.
                    ref.get().notificationsLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ref.get() != null) {
                                if (notifCount == 0) {
                                    ref.get().notificationsLayout.setVisibility(GONE);
                                } else {
                                    ref.get().notificationsLayout.setVisibility(GONE);
                                    ref.get().notificationsCountText.setText(String.valueOf(notifCount));
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(ParcelableException ex) throws RemoteException {
                Log.ERROR(TAG, "Error setting notifications count");
                OncamApplication.exceptionTrap(ex.getException());
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ref.get() != null) {
                            ref.get().notificationsLayout.setVisibility(GONE);
                        }
                    }
                });
            }

            @Override
            public void onBulkResult(boolean truth, HTTPObject[] result, Bundle bundle) throws RemoteException {

            }
        };
        // Starts the request with the current session; a RemoteException here is only logged and
        // printed, so the layout keeps whatever state it already had.
        try {
            OncamApplication app = OncamApplication.getInstance();
            OncamSession session = app.getSession();
            app.getService().getNotificationsCount(session, service_callback);
        } catch (RemoteException e) {
            Log.ERROR(TAG, "RemoteException setting notifications count");
            e.printStackTrace();
        }

    }

    private ImageView previewOverlay;
    private LinearLayout blackScreenLayout;
    private ImageView doodleImage;
    private RelativeLayout coachMarkOneLayout;
    private RelativeLayout coachMarkThreeLayout;
    private TextView coachGotItText;
    private TextView coachGotItCm4Text;

    private RelativeLayout controlPanelLayout;

    private RoundedImageView avatarView;
    private TextView realNameText;
    private TextView userNameText;
    private RelativeLayout muteDropinRow;
    private RelativeLayout timerDropinLayout;
    private TextView timerDropinText;
    private TextView liveViewsText;
    private TextView favouritesText;
    private RelativeLayout mutePublicCallRow;
    private RelativeLayout timerPublicCallLayout;
    private TextView timerPublicCallText;
    private Button contactsTab;
    private Button dropinsTab;
    private Button publicCallsTab;
    private Button settingsTab;
    private ImageView flashButton;
    private ImageView exploreButton;
    private ImageView toggleCameraButton;
    private ImageView closeButton;
    private ImageView notificationsButton;
    private RelativeLayout notificationsLayout;
    private TextView notificationsCountText;
    private RelativeLayout followersLayout;
    private TextView followersText;
    private RelativeLayout dropInOnThemLayout;
    private TextView dropInOnThemText;
    private RelativeLayout snapLayout;
    private TextView snapText;
    private RelativeLayout dropInRequestLayout;
    private TextView dropInRequestText;
    private RelativeLayout disableEventsLayout;
    private String profilePictureUrl;
    private String userName;

    private String realName;

    /**
     * Kept in a field so that onDestroy can unregister the same instance that onStart registered.
     */
    private ProfilePictureReceiver profilePictureReceiver = new ProfilePictureReceiver();

    private StreamScoreReceiver streamScoreReceiver=new StreamScoreReceiver();

    /**
     * Inflates the layout, resets the zoom level and looks up every view field the rest of the
     * class uses, so other methods that touch views depend on this having run; it also sets up
     * flash support, mute labels, the preview controls and the touch handlers.
     */
    @Override
    protected void onPrepare() {
        super.onPrepare();
        Log.INFO(TAG, "");

        setContentView(R.layout.v4_oncam_camera_space_view);
        // prepareRecorder reads this zoom level back and applies it to the recording camera, so a
        // freshly prepared view starts recording unzoomed.
        UiUtils.setCurrentZoomLevel(0);

        blackBackground = (ImageView) this.findViewById(R.id.black_background);
        // Returning true consumes the whole gesture, which keeps touches from reaching views
        // underneath while the black background is shown.
        blackBackground.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        blackScreenLayout = (LinearLayout) this.findViewById(R.id.v4_oncam_blackscreen);


        // Built in code rather than taken from the layout; initVideoCapture adds it to
        // videosLayout, and capture views and the recording TextureView are added to and removed
        // from it.
        cameraFrame = new FrameLayout(activity);
        cameraFrame.setBackgroundColor(Color.BLACK);

        videosLayout = (RelativeLayout) this.findViewById(R.id.videos);

        // Shown during a recording by setDisableEventsVisible(false) and hidden again when the
        // recording stops.
        disableEventsLayout = (RelativeLayout) findViewById(R.id.view_to_disable_events_during_recording);

        notificationsCountText = (TextView) findViewById(R.id.v4_goto_notifications_txt);
        notificationsLayout = (RelativeLayout) findViewById(R.id.v4_goto_notifications_layout);
        followersText = (TextView) findViewById(R.id.v4_goto_followers_txt);
		followersLayout = (RelativeLayout) findViewById(R.id.v4_goto_followers_layout);
        dropInOnThemLayout = (RelativeLayout) findViewById(R.id.v4_goto_dropinonthem_layout);
		dropInOnThemText = (TextView) findViewById(R.id.v4_goto_dropinonthem_txt);
        snapLayout = (RelativeLayout) findViewById(R.id.v4_goto_snap_layout);
		snapText = (TextView) findViewById(R.id.v4_goto_snap_txt);
        closeButton = (ImageView) findViewById(R.id.camera_space_view_close);
        closeButton.setOnClickListener(new GoToHomeClickListener());
        dropInRequestLayout = (RelativeLayout) findViewById(R.id.v4_goto_dropinrequest_layout);
        dropInRequestText = (TextView) findViewById(R.id.v4_goto_dropinrequest_txt);
        doodleImage = (ImageView) this.findViewById(R.id.doodle);
		coachMarkOneLayout = (RelativeLayout) findViewById(R.id.v4_cm1_common);
        coachGotItText = (TextView) coachMarkOneLayout.findViewById(R.id.v4_coach_gotit);
		coachMarkThreeLayout = (RelativeLayout) findViewById(R.id.v4_cm3);
        coachGotItCm4Text = (TextView) coachMarkThreeLayout.findViewById(R.id.v4_coach_gotit_cm4);
        controlPanelLayout = (RelativeLayout) findViewById(R.id.v4_control_panel);
        avatarView = (RoundedImageView) findViewById(R.id.v4_control_panel_avatar);
        realNameText = (TextView) findViewById(R.id.v4_control_panel_realname);
        userNameText = (TextView) findViewById(R.id.v4_control_panel_username);
		muteDropinRow = (RelativeLayout) findViewById(R.id.v4_control_panel_mute_dropin_row);
        timerDropinLayout = (RelativeLayout) findViewById(R.id.v4_control_panel_timer_dropin);
        liveViewsText = (TextView) findViewById(R.id.no_of_live_views);
        timerDropinText = (TextView) findViewById(R.id.v4_control_panel_timer_dropin_text);
		mutePublicCallRow = (RelativeLayout) findViewById(R.id.v4_control_panel_mute_publiccall_row);
        timerPublicCallLayout = (RelativeLayout) findViewById(R.id.v4_control_panel_timer_publiccall);
        timerPublicCallText = (TextView) findViewById(R.id.v4_control_panel_timer_publiccall_text);
        contactsTab = (Button) findViewById(R.id.v4_control_panel_tab_contacts);
        dropinsTab = (Button) findViewById(R.id.v4_control_panel_tab_dropins);
        publicCallsTab = (Button) findViewById(R.id.v4_control_panel_tab_publiccalls);
        settingsTab = (Button) findViewById(R.id.v4_control_panel_tab_settings);
        exploreButton = (ImageView) findViewById(R.id.v4_goto_explore_btn);
		flashButton = (ImageView) findViewById(R.id.camera_space_view_flash);
        toggleCameraButton = (ImageView) findViewById(R.id.v4_goto_toggle_camera_btn);
        notificationsButton = (ImageView) findViewById(R.id.v4_control_panel_notifications);
		favouritesText = (TextView) findViewById(R.id.text_dropin_favourites);
        streamScoreLayout = findViewById(R.id.v4_stream_score_layout);

        // Without a hardware flash the button is hidden and flashEnabled stays false, which makes
        // every FlashToggler method return early.
        if (activity.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashListener.flashEnabled = true;
            this.flashButton.setOnClickListener(flashListener);
        } else {
            this.flashButton.setVisibility(GONE);
            flashListener.flashEnabled = false;
        }

        // The mute setting is stored as a long and cast to int; 0 means not muted and hides the
        // timer with INVISIBLE, which keeps its layout space, and the label comes from
        // DropinMuteController for the same flag.
        int muteFlag = (int) new AppPreferences().getLong("dropinMuted", 0L);

        if (muteFlag == 0) {
            timerDropinLayout.setVisibility(INVISIBLE);

        } else {
            timerDropinLayout.setVisibility(VISIBLE);
        }
        timerDropinText.setText(DropinMuteController.getMuteOptionLabel(muteFlag));

        // The public-call row reads the same "dropinMuted" preference again and shows the label
        // built from muteFlag, so both rows always show the same state.
        if ((int) new AppPreferences().getLong("dropinMuted", 0L) == 0) {
            timerPublicCallLayout.setVisibility(INVISIBLE);

        } else {
            timerPublicCallLayout.setVisibility(VISIBLE);
        }
        timerPublicCallText.setText(DropinMuteController.getMuteOptionLabel(muteFlag));

        // Has to run before the snap button listener below, because snapButton is only assigned
        // inside initPreviewViews.
        initPreviewViews();
        
        // While the snap button is visible this overlay consumes every touch, so taps elsewhere do
        // not reach the views beneath it during a recording.
        disableEventsLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (snapButton!=null && snapButton.getVisibility()==VISIBLE){
                    return true;
                }

                return false;
            }
        });


        // Each snap button event goes first to videoRecordingTouchListener, which watches for
        // ACTION_UP or ACTION_CANCEL, and then to GestureTouchListener, which turns the stream
        // into a long press or a single tap.
        snapButton.setOnTouchListener(new GestureTouchListener(this.activity) {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                videoRecordingTouchListener.onTouch(v, event);
                return super.onTouch(v, event);
            }


            @Override
            public void onLongPress2(MotionEvent e) {
                // startSnapping is called before startRecording, so a second gesture arriving
                // while the recorder is being set up sees isSnapping() true and is ignored.
                if (!isSnapping()) {
                    startSnapping();
                    videoRecordingTouchListener.startRecording(e);
                }
            }

            @Override
            public void onSingleTap() {
                // The result comes back in onImageLoaded, which calls stopSnapping on every path:
                // a null bitmap, no save path, or after the preview is shown.
                if (!isSnapping()) {
                    startSnapping();
                    videoCapture.takePicture(OncamCameraSpaceView.this);
                } else {
                    Toast.makeText(activity,
                            activity.getString(R.string.snapping_already_on_progress),
                            Toast.LENGTH_LONG).show();
                }
            }


        });


        // Touches on the video area: a single tap hides the control panel when it is showing, and
        // pinch gestures zoom the capture.
        videosLayout.setOnTouchListener(new GestureTouchListener(this.activity) {

            @Override
            public void onDoubleTap2() {
                super.onDoubleTap2();
            }

            @Override
            public void onSingleTap() {
                super.onSingleTap();

                if (isControlPanelVisible()) {
                    hideControlPanel();
                }

            }

            @Override
            public void onZoom(float scale) {
                UiUtils.logLn("PM : 2412 : onScale : " + scale);

                // One zoom step per callback: a scale of 0.9 calls zoomOut, 1.1 calls zoomIn, and
                // exactly 1 also calls zoomIn.
                if (scale < 1) {
                    videoCapture.zoomOut();
                } else {
                    videoCapture.zoomIn();
                }

            }



        });


        streamScoreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!liveViewsText.getText().toString().trim().isEmpty()){

                }

            }
        });


    }

    /**
     * Receives the snapshot, locks pager swiping, picks a save path and remembers it in imagePath
     * and imageFile, then writes a scaled JPEG in the background while the main thread shows the
     * original bitmap as the preview.
     */
    @Override
    public void onImageLoaded(final Bitmap bitmap) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(bitmap!=null) {
                    ((OncamMainActivity) activity).mPager.lockSwiping();
                }
            }
        });


        // A null bitmap, such as a failed capture or a file restorePendingMedia could not decode,
        // only clears the snap flag.
        if (bitmap == null)
            stopSnapping();
        else {
            Log.INFO(TAG, "");
            String savePath = CommonUtils.getPathForSavingImage(activity,
                    "MUSTACHE_", ".jpg");
            // Without a save path nothing is written or previewed, and the snap flag is cleared so
            // the user can try again.
            if (savePath == null) {
                stopSnapping();
                return;
            }
            imagePath = savePath;

            // Setting imageFile lets restorePendingMedia reopen this snapshot on the next onStart
            // until it is shared or cancelled.
            imageFile = new File(imagePath);

            final File f = new File(imagePath);

            Log.INFO(TAG, "saving image to" + imagePath);

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected Void doInBackground(Void... params) {
                    Bitmap copyBitmap = null;
                    if (bitmap != null) {
                        // Stretches the frame to a 1.75 aspect ratio along its long side: 720x1280
                        // becomes 720x1260 and 1280x720 becomes 1260x720. createScaledBitmap
                        // stretches rather than crops.
                        int targetWidth = bitmap.getWidth();
                        int targetHeight = bitmap.getHeight();
                        if (targetHeight > targetWidth) {
                            targetHeight = (int) (targetWidth * 1.75F);
                        } else {
                            targetWidth = (int) (targetHeight * 1.75);
                        }
                        copyBitmap = Bitmap.createScaledBitmap(bitmap,
                                targetWidth, targetHeight, true);

                    }

                    // The scaled copy is written at JPEG_QUALITY; on IOException imagePath is
                    // cleared, which stops a later share of this image, and the finally block
                    // closes the stream again, ignoring the second close's error.
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(f);
                        copyBitmap.compress(Bitmap.CompressFormat.JPEG,
                                JPEG_QUALITY, out);
                        out.flush();
                        out.close();

                    } catch (IOException e) {
                        imagePath = null;
                        UiUtils.showSavingPictureErrorToast(activity);
                        Log.ERROR(TAG, "IOException during saving bitmap", e);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    return null;
                }

                // Runs on the UI thread after the write and adds the file to the media store as
                // image/jpeg, but only if it exists.
                protected void onPostExecute(final Void unused) {
                    if (f != null) {
                        if (f.exists()) {
                            MediaScannerConnection.scanFile(activity,
                                    new String[]{f.toString()},
                                    new String[]{"image/jpeg"}, null);
                        }
                    }
                }
            }.execute();


            // Hiding the video containers also releases any players; the send layout is toggled
            // VISIBLE, GONE, VISIBLE and invalidated to force a fresh layout pass, and the preview
            // shows the original bitmap, not the scaled copy.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                public void run() {
                    Log.DEBUG(TAG, "setting image bitmap");
                    setRelativePreviewVisible(previewFrame, false);
                    setFramePreviewVisible(firstPreviewFrame, false);
                    setFramePreviewVisible(secondPreviewFrame, false);

                    sendRecordingLayout.setVisibility(VISIBLE);
                    sendRecordingLayout.setVisibility(GONE);
                    sendRecordingLayout.setVisibility(VISIBLE);
                    sendRecordingLayout.invalidate();
                    photoPreviewImage.setVisibility(VISIBLE);
                    photoPreviewImage.setImageBitmap(bitmap);
                    // sharePreview reads this value to decide that imagePath, not videoFile, is
                    // the file to upload.
                    mediaType = "image";

                    stopSnapping();
                }
            });
        }
    }

    /**
     * Looks up the preview and share controls, loads the popup's contacts and wires the send,
     * dismiss and cancel buttons together with the popup's share callback.
     */
    private void initPreviewViews() {
        sendRecordingLayout = (RelativeLayout) this.findViewById(R.id.send_recording_layout);
        photoPreviewImage = (ImageView) this.findViewById(R.id.photopreview_img);
        previewFrame = (RelativeLayout) findViewById(R.id.previewFrameLayout);
        secondPreviewFrame = (FrameLayout) findViewById(R.id.previewFrameLayout2);
        firstPreviewFrame = (FrameLayout) findViewById(R.id.previewFrameLayout1);
        // FIT_XY stretches the snapshot to fill the preview, ignoring its aspect ratio.
        photoPreviewImage.setScaleType(ImageView.ScaleType.FIT_XY);
        cancelRecordingButton = (ImageButton) this.findViewById(R.id.cancelrecordingImageButton);
        sendRecordingButton = (Button) this.findViewById(R.id.sendrecording_btn);
        sharePopupView = (SharePopupView) findViewById(R.id.v4_publiccall_popup_portrait);
        dismissPopupButton = (Button) this.findViewById(R.id.dismisspopup_btn);
        snapButton = (TakeSnapButton) findViewById(R.id.recordCounter);


        sharePopupView.loadContacts();

        // share option processing
        SharePopupView.ShareActionListener listener = new SharePopupView.ShareActionListener() {
            @Override
            public void onShareAction(int type, List<SharePopupView.ShareTarget> selected) {
                ((OncamMainActivity) activity).mPager.unlockSwiping();
                if (videoRecording == null)
                    sharePreview(type, selected, mediaType);
                releasePlayer(primaryPlayer);
                primaryPlayer = null;
                releasePlayer(secondaryPlayer);
                secondaryPlayer = null;
                // 10005: popup dismissed without sharing
                if(type!= 10005){
                    hideSendControls();
                    setRelativePreviewVisible(previewFrame, false);
                    setFramePreviewVisible(firstPreviewFrame, false);
                    setFramePreviewVisible(secondPreviewFrame, false);
                    photoPreviewImage.setImageDrawable(null);
                    sendRecordingLayout.setVisibility(View.INVISIBLE);
                }
            }
        };
        // SharePopupView reports share actions through this field, so it must be set before the
        // popup is shown.
        sharePopupView.parentListener = listener;


        // Clears the previous selection and search before opening, so each share starts from an
        // empty choice.
        sendRecordingButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sharePopupView.clearSelected();
                sharePopupView.clearSearch();
                showSharePopup();
            }
        });

        // Option 10005 only takes the spring-close branch of sharePreview, which reads neither the
        // target list nor the media type, so both can be null.
        dismissPopupButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sharePreview(10005, null, null);
            }
        });

        // imageFile is cleared before discarding so the next onStart does not restore the
        // discarded media.
        cancelRecordingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFile = null;
                discardPreview();
            }
        });
    }

    /**
     * Returns to the live camera: unlocks swiping, resets the send controls, releases both
     * players, hides and empties the preview containers and the photo, and forgets videoRecording;
     * the media file itself is left on disk.
     */
    private void discardPreview() {

        ((OncamMainActivity) activity).mPager.unlockSwiping();
        hideSendControls();
        releasePlayer(primaryPlayer);
        primaryPlayer = null;
        releasePlayer(secondaryPlayer);
        secondaryPlayer = null;
        setRelativePreviewVisible(previewFrame, false);
        setFramePreviewVisible(firstPreviewFrame, false);
        setFramePreviewVisible(secondPreviewFrame, false);
        photoPreviewImage.setImageDrawable(null);
        sendRecordingLayout.setVisibility(View.INVISIBLE);
        videoRecording = null;
    }

    /**
     * Swaps the controls into popup mode: dismiss button visible, send button hidden, popup
     * visible. hideSendControls below is the exact reverse.
     */
    private void showSendControls() {
        dismissPopupButton.setVisibility(View.VISIBLE);
        sendRecordingButton.setVisibility(View.INVISIBLE);
        sharePopupView.setVisibility(View.VISIBLE);
    }

    private void hideSendControls() {
        dismissPopupButton.setVisibility(View.INVISIBLE);
        sendRecordingButton.setVisibility(View.VISIBLE);
        sharePopupView.setVisibility(View.INVISIBLE);
    }

    /**
     * Any option except 10005 uploads the previewed file and, once the upload succeeds, messages
     * the chosen targets with the resulting URL; option 10005 only animates the share popup
     * closed.
     */
    public void sharePreview(final int option, final List<SharePopupView.ShareTarget> popupSelectedHashMap, final String mediaType) {
        Log.INFO(TAG, "");
        // 10005 closes the share popup without sharing
        if (option != 10005) {
            // Clearing imageFile here stops restorePendingMedia from reopening media already
            // handed to the uploader, and clearing popupAnimating lets the popup open again even
            // if a spring was still running.
            imageFile = null;
            hideSendControls();
            popupAnimating = false;
            if (imagePath != null || videoFile != null) {

                try {

                    final File file;
                    // mediaType selects the file; for any value other than "video" or "image" the
                    // method returns before any upload is queued.
                    if (mediaType.equals("video")) {
                        file = videoFile;
                    } else if (mediaType.equals("image")) {
                        file = new File(imagePath);
                    } else {
                        return;
                    }

                    // The listener receives upload progress: DEFAULT_FLAG_OFF means failure and
                    // shows a toast on the UI thread, and DEFAULT_FLAG_ON with a non-null arg
                    // means success, with arg.toString() giving the uploaded URL.
                    UploadRequest request = UploadRequest.createUpload(file, new UploadRequest.UploadListener() {

                        @Override
                        public void onUpdate(String id, int type, Object arg) {
                            if (type == UploadRequest.DEFAULT_FLAG_OFF) {
                                //upload failed
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(activity,
                                                activity.getString(R.string.sharing_failed),
                                                Toast.LENGTH_LONG).show();

                                    }
                                });
                            } else if (type == UploadRequest.DEFAULT_FLAG_ON) {

                                if (arg != null) {

                                    // Once uploaded, the local file is deleted because the
                                    // messages carry only the URL.
                                    if (file != null) {
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }

                                    String s3Url = arg.toString();

                                    // Users share one message sent with the chosen option, while
                                    // each group gets its own message with option 10004 and a
                                    // one-element list. Selecting users A and B plus groups G1 and
                                    // G2 sends [A, B] once, then [G1] and [G2]; targets of any
                                    // other type are skipped.
                                    if (popupSelectedHashMap != null) {
                                        List<String> users = new ArrayList<String>();
                                        List<String> groups = new ArrayList<String>();

                                        for (SharePopupView.ShareTarget sharePopupItem : popupSelectedHashMap) {
                                            if (sharePopupItem.type == SharePopupView.ShareTargetType.Group) {
                                                groups.add(sharePopupItem.userId);
                                            } else if (sharePopupItem.type == SharePopupView.ShareTargetType.User) {
                                                users.add(sharePopupItem.userId);
                                            }
                                        }

                                        if (!users.isEmpty()) {
                                            if (mediaType.equals("video")) {
                                                OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(true, option, users, s3Url, videoDuration, 1);
                                            } else if (mediaType.equals("image")) {
                                                OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(option, users, "image", s3Url);

                                            }
                                        }
                                        //send message to each group separately
                                        for (String groupId : groups) {
                                            List<String> group = new ArrayList<String>();
                                            group.add(groupId);
                                            if (mediaType.equals("video")) {
                                                OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(true, 10004, group, s3Url, videoDuration, 1);
                                            } else if (mediaType.equals("image")) {
                                                OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(10004, group, "image", s3Url);
                                            }
                                        }
                                    } else {
                                        // With no target list the message goes out with a null
                                        // recipient list and the chosen option.
                                        if (mediaType.equals("video")) {
                                            OncamXmppConnection.getInstance().sendXmppMessageForSendMediaVideoMessage(true, option, null, s3Url, videoDuration, 1);
                                        } else if (mediaType.equals("image")) {
                                            OncamXmppConnection.getInstance().sendXmppMessageForSendMediaImageMessage(option, null, "image", s3Url);
                                        }
                                    }

                                }
                            }

                        }
                    });
                    // The request is queued on the shared SnapUploader; any exception while
                    // building it is only printed, and no toast is shown.
                    SnapUploader.getInstance().upload(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // popupAnimating keeps a second close or an open from starting while a spring runs.
            // The spring goes 0 to 1 and value = 1 - current, so the popup shrinks from scale 1 to
            // 0 while setY moves it to current * height / 2; with height 800 at current 0.5 the
            // scale is 0.5 and y is 200. Unlike showSharePopup, setY gets no top offset here.
            if (!popupAnimating) {
                popupAnimating = true;
                final int height = sharePopupView.getHeight();
                SpringSystem springSystem = SpringSystem.create();
                Spring spring = springSystem.createSpring();
                spring.addListener(new SimpleSpringListener() {
                    @Override
                    public void onSpringUpdate(Spring spring) {
                        float value = 1 - (float) spring.getCurrentValue();
                        float scale = value;
               
                        // Squaring only happens when the spring overshoots past its start and
                        // value exceeds 1, which exaggerates the bounce: 1.1 becomes 1.21.
                        if (scale > 1)
                            scale *= scale;

                        sharePopupView.setScaleX(scale);
                        sharePopupView.setScaleY(scale);
                        float x = (1 - value);
                        float y = height / 2.0F;
                        float translate = x * y;

                        sharePopupView.setY(translate);
                    }

                    // At rest the controls switch back to the send button and popupAnimating
                    // clears, which is what allows showSharePopup to run again.
                    @Override
                    public void onSpringAtRest(Spring spring) {
                        hideSendControls();
                        popupAnimating = false;
                        super.onSpringAtRest(spring);
                    }

                    @Override
                    public void onSpringEndStateChange(Spring spring) {

                        super.onSpringEndStateChange(spring);
                    }
                });
                spring.setEndValue(1);
            }
        }

    }

    /**
     * Shared by the open and close animations; while it is true both do nothing, and it is reset
     * by onSpringAtRest and by sharePreview's upload branch.
     */
    private boolean popupAnimating;

    /**
     * Makes the controls visible first, then grows the popup from scale 0 to 1 while sliding it
     * from top + height / 2 up to top. With height 800 and top 100, current 0.5 gives scale 0.5
     * and y 300, and current 1 gives scale 1 and y 100.
     */
    public void showSharePopup(){
        if (!popupAnimating) {
            showSendControls();
            popupAnimating = true;
            final int height = sharePopupView.getHeight();
            final float top = sharePopupView.getTop();
            SpringSystem springSystem = SpringSystem.create();
            Spring spring = springSystem.createSpring();
            spring.addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    float scale = value;
                    if (scale > 1)
                        scale *= scale;

                    sharePopupView.setScaleX(scale);
                    sharePopupView.setScaleY(scale);
                    float x = (1 - value);
                    float y = height / 2.0F;
                    float translate = top + (x * y);

                    sharePopupView.setY(translate);
                }

                @Override
                public void onSpringAtRest(Spring spring) {
                    popupAnimating=false;
                    // Toggling to GONE and back to VISIBLE requests a new layout pass once the
                    // popup has reached its final scale and position.
                    sharePopupView.setVisibility(View.GONE);
                    sharePopupView.setVisibility(View.VISIBLE);
                    super.onSpringAtRest(spring);
                }
            });
            spring.setEndValue(1);
        }
    }

    /**
     * Uses the session's device id and passes no callback, so the result is not observed; a
     * RemoteException goes to the caller, whose catch in onUpdate prints it.
     */
    public void markNotificationsRead() throws RemoteException {
        OncamApplication app = OncamApplication.getInstance();
        OncamSession session = app.getSession();
        String device_id = session.getDeviceId();
        app.getService().markAllNotificationsAsRead(session, device_id, null);

    }
    /**
     * Builds the avatar image options (placeholder for loading, empty and failed loads, memory and
     * disk caching, EXIF rotation), wires every header and control-panel click, shows the profile
     * data, creates the capture and makes the control panel swipeable. initVideoCapture adds
     * cameraFrame to videosLayout, and Android rejects adding a view that already has a parent.
     */
    @Override
    protected void onUpdate() {
        super.onUpdate();
        Log.INFO(TAG, "");

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Asks the service to mark all notifications read, printing any error, then moves the
        // pager to page 0 with animation.
        notificationsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.TRACE(TAG, "user clicked notifications header icon");
                try {
                    markNotificationsRead();
                } catch (Exception e) {

                    e.printStackTrace();
                }

                ((OncamMainActivity)activity).mPager.setCurrentItem(0,true);
            }
        });
        
        followersLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.TRACE(TAG, "user clicked followers header icon");
				// Opens the aggregated list for type 115; SINGLE_TOP reuses the activity when it
				// is already on top instead of stacking a copy.
				Intent intent = new Intent(activity, OncamNotificationTypeListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("aggregated_type", 115);
                activity.startActivity(intent);
			}
		});

        dropInRequestLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.TRACE(TAG, "user clicked notifications header icon");
                Intent intent = new Intent(activity, OncamDropInMeRequestListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
        });

        dropInOnThemLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.TRACE(TAG, "user clicked followers header icon");
				Intent intent = new Intent(activity, OncamDropinsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("start_in_dropin_on_them", true);
                activity.startActivity(intent);
			}
		});
        
        // Moves to pager page 1, marks NEW_REQUESTED_SNAPPING as read and broadcasts
        // "GotNewRequestedSnapping", which actionReceiver handles by recomputing the snap badge
        // from preferences.
        snapLayout.setOnClickListener(new OnClickListener() {        	
			@Override
			public void onClick(View view) {				
			   
				((OncamMainActivity)activity).mPager.setCurrentItem(1,true);
				CommonUtils.markNotificationAsRead(activity, "NEW_REQUESTED_SNAPPING");
				Intent intent = new Intent("GotNewRequestedSnapping");
				activity.sendBroadcast(intent);
			}
		});
        
       // Shared by the avatar, username and real name; opens the user's own profile using the
       // session user id, and CLEAR_TOP finishes any activities above an existing profile
       // instance.
       OnClickListener profileClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "User clicked to go to his profile screen");
                Intent intent = new Intent(activity, OncamProfileActivity.class);
                intent.putExtra("userid", OncamApplication.getInstance().getSession()
                                .getUserId());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        };

        avatarView.setOnClickListener(profileClickListener);
        userNameText.setOnClickListener(profileClickListener);
        realNameText.setOnClickListener(profileClickListener);

        // The four tabs each open their own screen with CLEAR_TOP, so returning to an already open
        // instance removes the activities stacked above it.
        contactsTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "User clicked to go to contacts screen");
                Intent intent = new Intent(activity, OncamContactsFavouritesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });

        dropinsTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "User clicked to go to control dropins screen");
                Intent intent = new Intent(activity, OncamDropinsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });

        publicCallsTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "User clicked to go to control public calls screen");
                Intent intent = new Intent(activity, OncamPublicCallNotificationsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
            }
        });

        settingsTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "User clicked to go to settings screen");
                Intent intent = new Intent(activity, OncamSettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });

        // Moves the pager to page 3 with animation rather than starting an activity.
        exploreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to go to leaderboards screen");
                ((OncamMainActivity)activity).mPager.setCurrentItem(3, true);
            }

        });

        toggleCameraButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to toggle camera");
                toggleCamera();
            }
        });

        notificationsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openNotifications();
            }
        });

        // Each of these three stores the value it showed, which is what refreshProfileIfChanged
        // compares against later.
        loadProfilePicture();
        showRealName();
        showUserName();
		initVideoCapture();
        setSlideListener(controlPanelLayout);
    }

    /**
     * Type 6 stores true, type 7 stores false and any other type changes nothing; apply() writes
     * the preference asynchronously, while the blocked-people text is updated at once.
     */
    private void setBlockNonFavsStatusDropin(int type){
        if (type == 6) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("BLOCK_DROPIN_NONFAVS", true);
            editor.apply();
            showBlockedPeopleText(true);
        } else if (type == 7) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("BLOCK_DROPIN_NONFAVS", false);
            editor.apply();
            showBlockedPeopleText(false);
        }
    }

    /**
     * Reads the stored flag, which defaults to false and hides the text, and shows or hides the
     * blocked-people text to match.
     */
    private void applyBlockNonFavsSetting(){
        boolean blocked = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("BLOCK_DROPIN_NONFAVS", false);
        showBlockedPeopleText(blocked);
    }

    private void openNotifications() {
        Intent intent = new Intent(activity, OncamNotificationsListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Passes the stored count of coach marks already seen to showCoachMark.
     */
    public void startCoachMarks() {
        Log.TRACE(TAG, "");
        int viewed = getNumOfCoachViewed();
        showCoachMark(viewed);
    }

    private void showCoachMark(int coachViewed) {
    }

    /**
     * The no-argument Handler posts to the calling thread's looper; after 5000 ms the viewed count
     * goes up by one.
     */
    private void scheduleCoachMark() {
        Log.TRACE(TAG, "");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.DEBUG(TAG, "Five seconds passed since previous coachmark");
                incrementCoachViewed();
            }
        }, 5000);
    }

    /**
     * Reads the counter under "coachCameraView", which starts at 0 before any coach mark has been
     * seen.
     */
    private static int getNumOfCoachViewed() {
        return new AppPreferences().getInt("coachCameraView", 0);
    }

    /**
     * The counter stops at 4: a stored 2 is saved as 3 and shown, while a stored 4 would become 5,
     * so the method returns without saving or showing anything.
     */
    private void incrementCoachViewed() {
        Log.TRACE(TAG, "");
        int coachViewed = getNumOfCoachViewed();
        Log.DEBUG(TAG, "number of coach marks already viewed: " + coachViewed);
        coachViewed++;
        if (coachViewed > 4) {
            return;
        }
        AppPreferences pref = new AppPreferences();
        pref.edit().putInt("coachCameraView", coachViewed).apply();
        showCoachMark(coachViewed);
    }

    /**
     * Does nothing while isPopupBusy() is true or the panel is already visible; otherwise it makes
     * the panel visible before the slide-in animation starts.
     */
    private void showControlPanel() {
        if (isPopupBusy()) {
            Log.DEBUG(TAG, "popup being opened or closed");
            return;
        }
        if (!isControlPanelVisible()) {
            Log.DEBUG(TAG, "showing control panel");
            controlPanelLayout.setVisibility(VISIBLE);
            onPanelShown();
            CommonUtils.animationShowFromBottom(controlPanelLayout);
        }
    }

    /**
     * Sets INVISIBLE before the slide-out animation, so isControlPanelVisible reports false
     * immediately.
     */
    private void hideControlPanel() {
        if (isControlPanelVisible()) {
            Log.DEBUG(TAG, "hiding control panel");
            controlPanelLayout.setVisibility(INVISIBLE);
            onPanelHidden();
            CommonUtils.animationHideToBottom(controlPanelLayout);
        }
    }

    /**
     * Same as hideControlPanel but without animation; onPause uses it when the page is left.
     */
    private void hideControlPanelOnDeselect() {
        if (isControlPanelVisible()) {
            Log.DEBUG(TAG, "hiding control panel due to screen deselected");
            controlPanelLayout.setVisibility(INVISIBLE);
            onPanelHidden();
        }
    }

    private boolean isControlPanelVisible() {
        return controlPanelLayout.getVisibility() == VISIBLE;
    }

    /**
     * Installed on the control panel: a tap toggles it, a swipe up shows it and a swipe down hides
     * it.
     */
    private void setSlideListener(View v) {
        v.setOnTouchListener(new GestureTouchListener(activity) {

            @Override
            public void onSingleTap() {
                super.onSingleTap();

                if (controlPanelLayout.getVisibility() == VISIBLE) {
                    hideControlPanel();
                } else {
                    showControlPanel();
                }


            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
                showControlPanel();
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
                hideControlPanel();
            }
        });
    }

    private void onPanelShown() {
        Log.INFO(TAG, "");
    }

    private void onPanelHidden() {
        Log.INFO(TAG, "");

    }

    /**
     * Destroys the capture only when it is still attached to a parent and then removes it from
     * cameraFrame; the doodle image is shown unless the black background is covering the screen.
     */
    public void onStop() {
        Log.INFO(TAG, "");
        //camera
        if (videoCapture != null) {
            if (videoCapture.getParent() != null) {
                videoCapture.destroy();
                cameraFrame.removeView(videoCapture);
            }
        }

        if (!isBlackBackgroundVisible()) {
            doodleImage.setVisibility(VISIBLE);
        }

        onPanelShown();
    }

    /**
     * Page distance 0 means the pager is on page 2; the existing capture is replaced by a new one
     * for the saved camera facing and added to cameraFrame, and nothing is created while
     * videoCapture is null.
     */
    public void restoreCamera() {
        Log.INFO(TAG, "");
        int distance = getCurrentPageDistance();
        if (distance == 0) {
            //pager page is visible
            if (videoCapture != null) {
                videoCapture = VideoRenderFactory.createVideoCapture(activity, UiUtils.getCameraFacing());
                cameraFrame.addView(videoCapture);
            }
        }

        doodleImage.setVisibility(GONE);
        onPanelHidden();
    }

    private String youtubeVideoUrl;
    private String youtubeVideoTitle;

    /**
     * Switches the pager to page 2 without animation if needed, locks swiping, stores the URL and
     * title, refreshes the share contacts and shows the black background that swallows touches.
     */
    public void showYoutubeVideo(String youtubeVideoUrl, String youtubeVideoTitle) {
        Log.DEBUG(TAG, "onYoutubeVideoSelected(" + youtubeVideoUrl + ", " + youtubeVideoTitle + ")");

        int currentItem = ((OncamMainActivity)activity).mPager.getCurrentItem();
        if (currentItem != 2) {
            Log.DEBUG(TAG, "current mPager item: " + ((OncamMainActivity)activity).mPager.getCurrentItem());
            ((OncamMainActivity)activity).mPager.setCurrentItem(2, false);

        }

        ((OncamMainActivity)activity).mPager.lockSwiping();


        this.youtubeVideoUrl = youtubeVideoUrl;
        this.youtubeVideoTitle = youtubeVideoTitle;

        hideSharePopup();

        blackBackground.setVisibility(VISIBLE);
    }

    public boolean isBlackBackgroundVisible() {
        return blackBackground.getVisibility() == VISIBLE;
    }

    /**
     * Reverses showYoutubeVideo: clears the stored URL and title, hides the black background and
     * unlocks swiping when the pager exists.
     */
    private void hideYoutubeVideo() {
        Log.TRACE(TAG, "");
        this.youtubeVideoUrl = null;
        this.youtubeVideoTitle = null;
        blackBackground.setVisibility(GONE);
        if (((OncamMainActivity)activity).mPager != null) {
            ((OncamMainActivity)activity).mPager.unlockSwiping();
        }
    }

    /**
     * The flash icon and state are turned off first; the camera only switches while the control
     * panel is hidden. The zoom resets to 0 and the new facing is saved, so later captures and
     * recordings, which read UiUtils.getCameraFacing, use the new camera.
     */
    private void toggleCamera() {

        flashListener.turnFlashOff();

        if (!isControlPanelVisible()) {
            Log.INFO(TAG, "");

            UiUtils.setCurrentZoomLevel(0);

            boolean frontFacing = videoCapture.getCameraFacing();
            videoCapture.toggleCamera();
            UiUtils.setCameraFacing(!frontFacing);
        }

    }

    /**
     * Attaches cameraFrame to videosLayout and creates a capture for the saved facing; the capture
     * itself is not added to cameraFrame here, that happens in onStart, onResume or restoreCamera.
     */
    private void initVideoCapture() {
        Log.INFO(TAG, "");
        videosLayout.addView(cameraFrame);
        videoCapture = VideoRenderFactory.createVideoCapture(activity, UiUtils.getCameraFacing());
    }


    /**
     * True while the share popup is opening or a media preview is showing; showControlPanel
     * refuses to open the panel during that time.
     */
    private boolean isPopupBusy() {
        return sharePopupOpening || mediaPreviewShowing;
    }

    private void setPreviewVisible(View surface, boolean b) {
    }

    /**
     * Only refreshes the popup's contacts, when the popup exists; visibility is handled by
     * hideSendControls and the spring animations.
     */
    public void hideSharePopup() {
        Log.TRACE(TAG, "");

        if (sharePopupView != null) {
            sharePopupView.refreshContacts();
        }
    }

    public void dismissSharePopup() {
        Log.TRACE(TAG, "");
        if (sharePopupView != null) {
            sharePopupView.refreshContacts();
        }
    }

    /**
     * When a capture exists, it is replaced and added to cameraFrame; the snap flag is cleared in
     * case a capture was interrupted, and the notification count is fetched again.
     */
    public void onResume() {
        Log.TRACE(TAG, "");

        if (videoCapture != null) {
            videoCapture = VideoRenderFactory.createVideoCapture(activity, UiUtils.getCameraFacing());
            cameraFrame.addView(videoCapture);
        }

        stopSnapping();
        hideSharePopup();
        setNotificationsCount(this);

    }

    /**
     * The flash is released first, while the capture still exists to switch it off; then the
     * attached capture is destroyed and removed, and the control panel is hidden without
     * animation.
     */
    public void onPause() {
        Log.TRACE(TAG, "");
       
        flashListener.releaseFlash();
        if (videoCapture != null) {
            if (videoCapture.getParent() != null) {
                videoCapture.destroy();
                cameraFrame.removeView(videoCapture);
            }
        }

        hideControlPanelOnDeselect();
    }

    /**
     * Distance of the pager from page 2, the camera page: page 0 gives 2, page 2 gives 0 and page
     * 3 gives 1.
     */
    private int getCurrentPageDistance() {

        return Math.abs(((OncamMainActivity)activity).mPager.getCurrentItem() - 2);
    }

    /**
     * Only restarts the preview when the view is not paused and the pager is on page 2; otherwise
     * it only logs.
     */
    public void onDeviceUnlock(){

        int distance = getCurrentPageDistance();
        Log.DEBUG(TAG, ComponentLogTags.LOG_PREFIX + "onDeviceUnlock: page distance: " + distance +  ", isPaused? " + isPaused);
        if(!isPaused && distance == 0){
            // screen unlocked while the camera surface is visible, so the preview has to be restarted
            Log.DEBUG(TAG, ComponentLogTags.LOG_PREFIX + "Device was unlocked and there is a visible surface. Force calling surfaceCreated as an workaround for the known android OS internal bug");
            videoCapture.unfreezeCameraPreview();
        } else {
            Log.DEBUG(TAG, ComponentLogTags.LOG_PREFIX + "Ignore, no visible surface. surfaceCreated will be called automatically when visible");
        }

    }
    /**
     * Sets the saved facing on a GLES2 capture, reloads the avatar, registers the three receivers,
     * refreshes the notification count, badges, profile and block setting, rebuilds the capture
     * when page 2 is showing, and restores pending media last so its preview is drawn after the
     * camera is set up.
     */
    public void onStart() {
        Log.TRACE(TAG, "");
        if (videoCapture != null && videoCapture instanceof GLES2VideoCapture) {
            GLES2VideoCapture gLes2VideoCapture = ((GLES2VideoCapture)videoCapture);
            gLes2VideoCapture.setbFront(UiUtils.getCameraFacing());
        }
        isPaused = false;
        ImageLoader.getInstance().displayImage(OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl(), avatarView, imageOptions);
        hideSharePopup();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("xmppConnectedSuccess");
        actionFilter.addAction("GotNewFollower");
        actionFilter.addAction("GotNewGrantedDropin");
        actionFilter.addAction("GotNewRequestedDropin");
        actionFilter.addAction("GotNewRequestedSnapping");
        // These registrations are undone only in onDestroy, where each unregister is wrapped
        // separately.
        activity.registerReceiver(actionReceiver,actionFilter);
        activity.registerReceiver(profilePictureReceiver, new IntentFilter("profile_picture_updated"));
        activity.registerReceiver(streamScoreReceiver,new IntentFilter("Stream_Score"));

        setNotificationsCount(this);

		// Each badge is recomputed from its preference key, the same keys actionReceiver re-reads
		// when the matching broadcast arrives.
		updateBadgeCount("NEW_FOLLOWERS", followersLayout, followersText);
		updateBadgeCount("NEW_GRANTED_DROPINS", dropInOnThemLayout, dropInOnThemText);
		updateBadgeCount("NEW_REQUESTED_DROPINS", dropInRequestLayout, dropInRequestText);
		updateBadgeCount("NEW_REQUESTED_SNAPPING", snapLayout, snapText);
        refreshProfileIfChanged();
        applyBlockNonFavsSetting();

        int distance = getCurrentPageDistance();
        if (distance == 0) {
            //pager page is visible
            if (videoCapture != null) {
                videoCapture = VideoRenderFactory.createVideoCapture(activity, UiUtils.getCameraFacing());
                cameraFrame.addView(videoCapture);
            }
        }

        restorePendingMedia();
    }

    /**
     * Only a non-null, existing, non-empty imageFile is restored: a ".mov" name reopens the video
     * preview, anything else is decoded and passed to onImageLoaded, where a failed decode gives
     * null and just clears the snap flag; exceptions are swallowed.
     */
    private void restorePendingMedia(){
        if (imageFile != null) {
            if (imageFile.exists() && imageFile.length() > 0) {
                if (imageFile.getAbsolutePath().endsWith(".mov")) {
                    videoFile = imageFile;
                    showVideoPreview(videoFile);
                } else {
                    imagePath = imageFile.getAbsolutePath();
                    try {
                        onImageLoaded(BitmapFactory.decodeFile(imagePath));
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
    /**
     * Compares the values stored by the last load or show call with the session user's current
     * ones and refreshes only the parts that changed; a value still null, never loaded, is
     * skipped.
     */
    public void refreshProfileIfChanged() {
        OncamApplication app = OncamApplication.getInstance();
        OncamSession session = app.getSession();

        if(profilePictureUrl != null){
            if(!profilePictureUrl.equals(session.getUser().getProfilePictureUrl())){
                loadProfilePicture();
            }
        }

        if(userName != null){
            if(!userName.equals(session.getUser().getUserName())){
                showUserName();
            }
        }

        if(realName != null){
            if(!realName.equals(session.getUser().getRealname())){
                showRealName();
            }
        }
    }

    /**
     * Stores the URL that refreshProfileIfChanged compares against, then lets ImageLoader show it
     * with the avatar placeholders from imageOptions.
     */
    private void loadProfilePicture(){
        OncamApplication app = OncamApplication.getInstance();
        OncamSession session = app.getSession();
        profilePictureUrl = session.getUser().getProfilePictureUrl();
        ImageLoader.getInstance().displayImage(profilePictureUrl, avatarView, imageOptions);
    }

    public void showUserName(){
        OncamApplication app = OncamApplication.getInstance();
        OncamSession session = app.getSession();
        userName = session.getUser().getUserName();
        userNameText.setText("@"+userName);
    }

    /**
     * Stores the real name that refreshProfileIfChanged compares against and lets UiUtils format
     * it into the text view.
     */
    private void showRealName(){
        OncamApplication app = OncamApplication.getInstance();
        OncamSession session = app.getSession();
        realName = session.getUser().getRealname();
        UiUtils.setFullName(realNameText, realName);
    }

    /**
     * isPaused makes onDeviceUnlock ignore later unlocks; each receiver is unregistered in its own
     * try, so one that fails does not stop the rest, then onPause tears down the camera and
     * discardCurrentPreview clears the preview of the last constructed view.
     */
    public void onDestroy() {
        Log.INFO(TAG, "");
        isPaused = true;
        receiverRegistered = false;
        try {
            activity.unregisterReceiver(actionReceiver);
        } catch (Exception ex) {

        }
        try {
            activity.unregisterReceiver(profilePictureReceiver);
        } catch (Exception ex) {

        }

        try {
            activity.unregisterReceiver(streamScoreReceiver);
        } catch (Exception ex){

        }

        onPause();
        discardCurrentPreview();
    }

    /**
     * Destroys an attached capture but, unlike onPause, leaves it inside cameraFrame.
     */
    public void releaseCamera() {
        //camera
        if (videoCapture != null) {
            if (videoCapture.getParent() != null) {
                videoCapture.destroy();
            }
        }
    }

    /**
     * Same as releaseCamera: destroys an attached capture without removing it from cameraFrame.
     */
    public void releaseCameraPreview() {
        if (videoCapture != null) {
            if (videoCapture.getParent() != null) {
                videoCapture.destroy();
            }
        }
    }

    public void onDimensionsChanged(int width, int height) {
    }


    /**
     * Pairs an opened Camera with its index, so prepareRecorder looks up the CamcorderProfile for
     * the same camera it recorded from.
     */
    @SuppressWarnings("deprecation")
    public class CameraHolder {
        Camera camera;
        int cameraId;
    }


    /**
     * Maps each registered action to a refresh: "xmppConnectedSuccess" reloads the share contacts
     * and each "GotNew..." action recomputes its badge; any other action is only logged.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            String action = arg1.getAction();
            Log.INFO(TAG, "BroadcastReceiver Action : " + action);
            if (action.equals("xmppConnectedSuccess")) {
                hideSharePopup();
            } else if (action.equals("GotNewFollower")) {
                updateBadgeCount("NEW_FOLLOWERS", followersLayout, followersText);
            } else if (action.equals("GotNewGrantedDropin")) {
                updateBadgeCount("NEW_GRANTED_DROPINS", dropInOnThemLayout, dropInOnThemText);
            } else if (action.equals("GotNewRequestedDropin")) {
                updateBadgeCount("NEW_REQUESTED_DROPINS", dropInRequestLayout, dropInRequestText);
            } else if (action.equals("GotNewRequestedSnapping")) {
                updateBadgeCount("NEW_REQUESTED_SNAPPING", snapLayout, snapText);
            }

        }

    }


    /**
     * flashEnabled is set in onPrepare from the hardware flash feature; the on or off state lives
     * in UiUtils, and the button icon follows it.
     */
    class FlashToggler implements View.OnClickListener, FlashStateListener {
    	
    	public boolean flashEnabled = false;

		/**
		 * Called back by videoCapture.flashOnOff; the icon update is posted to the main looper so
		 * the button is only touched on the UI thread.
		 */
		@Override
		public void onFlashStateChanged(final boolean flashOn) {

            if (flashEnabled) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (flashOn) {
                            turnFlashOn();
                        } else {
                            turnFlashOff();
                        }
                    }
                });
            }
		}
		

		/**
		 * Updates only the stored state and the icon; the camera hardware is not touched here,
		 * which is why toggleCamera can call it before switching cameras.
		 */
		public void turnFlashOff(){
			
			if(!flashEnabled) return;
			
			UiUtils.setFlashOn(false);
			flashButton.setImageResource(R.drawable.ic_flash_off);
		}

		public void turnFlashOn(){
			if(!flashEnabled) return;
			UiUtils.setFlashOn(true);
            flashButton.setImageResource(R.drawable.ic_flash_on);
		}
		
		/**
		 * When the flash is on and a capture exists, asks the capture to switch it off with this
		 * object as listener, whose callback then sets the icon to off.
		 */
		public void releaseFlash(){
			// stop the current flash
			if(!flashEnabled) return;
			
			if(UiUtils.isFlashOn() && videoCapture != null){
				videoCapture.flashOnOff(false, this);				
			}
		}
		
		/**
		 * On the rear camera a click flips the flash from its stored state; on the front camera a
		 * dialog tells the user to switch to the rear camera.
		 */
		@Override
		public void onClick(View v) {

            if (!flashEnabled) return;

            if (videoCapture == null) return;

            if (!UiUtils.getCameraFacing()) {

                if (UiUtils.isFlashOn()) {
                    UiUtils.logLn("PM: Flash Off");
                    videoCapture.flashOnOff(false, this);

                } else {
                    UiUtils.logLn("PM: Flash On");
                    videoCapture.flashOnOff(true, this);
                }


            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setMessage(R.string.switch_to_rear_camera_to_use_flash);
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // dismiss the alert dialog
                    }
                });

                Dialog mAlertDialog = alertDialog.create();
                // The no-title feature is requested before show(), since window features cannot be
                // requested once the dialog content exists.
                mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mAlertDialog.show();
            }
		}
	}

    /**
     * Moves the pager to page 0 with animation; used by the close button.
     */
    private class GoToHomeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ((OncamMainActivity)activity).mPager.setCurrentItem(0,true);
        }
    }

    /**
     * Implemented by FlashToggler, which videoCapture.flashOnOff notifies once the flash has
     * changed.
     */
    public interface FlashStateListener {
        public void onFlashStateChanged(boolean flashOn);
    }



    /**
     * Showing also sets the fixed blocked-people text; hiding uses GONE, so the text frees its
     * layout space.
     */
    public void showBlockedPeopleText(boolean visible) {
        if (visible) {
			favouritesText.setVisibility(View.VISIBLE);
			favouritesText.setText(R.string.blocked_people_text);
        } else {
            favouritesText.setVisibility(View.GONE);
        }
    }


    // scales the texture view to cover the screen at the video's aspect ratio
    private void updateTextureViewSize(TextureView textureView,int mVideoWidth , int mVideoHeight) {

        UiUtils.logLn("PG: 2883: OncamCameraSpaceView: updateTextureViewSize: mVideoWidth : " +  mVideoWidth);
        UiUtils.logLn("PG: 2883: OncamCameraSpaceView: updateTextureViewSize: mVideoHeight: " + mVideoHeight);

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        UiUtils.logLn("PG: 2883: OncamCameraSpaceView: updateTextureViewSize: screenWidth : " + screenWidth);
        UiUtils.logLn("PG: 2883: OncamCameraSpaceView: updateTextureViewSize: screenHeight: " + screenHeight);

        // Scales the preview to cover the screen: a 640x480 size gives ratio 1.333 and, on a
        // 1080x1920 screen, 1080 * 1.333 = 1440 is not above 1920, so the else branch sets width
        // 1920 / 1.333 = 1440 and height 1920, centred with an x offset of (1080 - 1440) / 2 =
        // -180.
        double ratio = (double)mVideoWidth / (double)mVideoHeight;

        int mScaledWidth = 0;
        int mScaledHeight = 0;

        if (screenHeight < (int) (screenWidth * ratio)) {
            mScaledHeight = (int) (screenWidth * ratio);
            mScaledWidth = screenWidth;
        } else {
            mScaledWidth = (int) (screenHeight / ratio);
            mScaledHeight = screenHeight;
        }

        int mXOffSet = (screenWidth - mScaledWidth) / 2;
        int mYOffSet = (screenHeight - mScaledHeight) / 2;


        // setScale replaces the copied transform entirely, so the result depends only on the
        // computed scale and offset; the scale is the scaled size over the screen size, 1.333 by 1
        // in the example above.
        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        txform.setScale((float) mScaledWidth/screenWidth , (float) mScaledHeight / screenHeight);
        txform.postTranslate(mXOffSet, mYOffSet);

        UiUtils.logLn("PG: 2883: OncamCameraSpaceView: updateTextureViewSize: aspectRatio : " + ratio);
        UiUtils.logLn("PG: 2883: OncamCameraSpaceView: updateTextureViewSize: xoff: " + mXOffSet);
        UiUtils.logLn("PG: 2883: OncamCameraSpaceView: updateTextureViewSize: yoff: " + mYOffSet);
        UiUtils.logLn("PG: 2883: OncamCameraSpaceView: updateTextureViewSize: newWidth : " + mScaledWidth);
        UiUtils.logLn("PG: 2883: OncamCameraSpaceView: updateTextureViewSize: newHeight: " + mScaledHeight);

        textureView.setTransform(txform);


    }

    boolean resumeFlag=false;
    /**
     * Taken from videoCapture.getOptimalSize when a recording starts; used as the camera preview
     * size, the recorder video size and the preview player's camera parameters.
     */
    Point previewSize=null;
    /**
     * Set once the camera accepts previewSize; nothing in this class resets it to false, so it
     * stays true for later recordings.
     */
    boolean previewSizeSet=false;
    @SuppressWarnings("deprecation")
    protected CameraHolder openCamera(int cameraIdToOpen) throws RuntimeException {

        CameraHolder cameraHolder=new CameraHolder();
      
        int numberOfCameras = Camera.getNumberOfCameras();

        cameraHolder.camera = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraIdToOpen) {

                try {
                    cameraHolder.camera = Camera.open(i);
                    cameraHolder.cameraId = i;
                } catch (RuntimeException ex) {

                }
                if (cameraHolder.camera != null) {
                    return cameraHolder;
                }

            }
        }

        for (int i = 0; i < numberOfCameras; i++) {

            try {
                cameraHolder.camera = Camera.open(i);
                cameraHolder.cameraId = i;
            } catch (RuntimeException ex) {

            }
            if (cameraHolder.camera != null) {
                break;
            }
        }

        return cameraHolder;

    }

    /**
     * Records the file as both videoFile and imageFile, so restorePendingMedia can reopen it, sets
     * mediaType to "video" and shows a single-file preview.
     */
    private void showVideoPreview(File videoFile) {

        String videoDirectoryPath = CommonUtils.getVideoFileDirPath();

        File fFile = new File(videoDirectoryPath, System.nanoTime() + ".mov");
        this.videoFile = videoFile;
        imageFile = this.videoFile;
        mediaType = "video";
        showPreview(videoFile, null, true);

    }

    /**
     * Releases old players, shows the preview containers and send layout, and 500 ms later builds
     * the players: one file plays in previewFrame in CameraRecording mode, and two files play side
     * by side in OneOnOneRecording mode. Any failure clicks the dismiss button; swiping is locked
     * at once.
     */
    private void showPreview(final File file1, final File file2, final boolean showAction) {
        if(file1!=null){
            UiUtils.logLn("PM Preview : File : " + file1.getName() + "(size=" + file1.length() + ")");
        }
        if(file2!=null){
            UiUtils.logLn("PM Preview : File1 : " + file2.getName() + "(size=" + file2.length() + ")");
        }
        // The photo preview is hidden so the video player views are not covered by a previous
        // snapshot.
        photoPreviewImage.setVisibility(View.GONE);

        if (primaryPlayer != null) {
            primaryPlayer.releasePlayer();
            primaryPlayer = null;
        }

        if (secondaryPlayer != null) {
            secondaryPlayer.releasePlayer();
            secondaryPlayer = null;
        }

        // Each of these calls also releases both players and removes the old child views, so the
        // containers are empty before new player views arrive.
        setRelativePreviewVisible(previewFrame, true);
        setFramePreviewVisible(firstPreviewFrame, true);
        setFramePreviewVisible(secondPreviewFrame, true);

        sendRecordingLayout.setVisibility(View.VISIBLE);
        sendRecordingLayout.setVisibility(View.GONE);
        sendRecordingLayout.setVisibility(View.VISIBLE);
        sendRecordingLayout.invalidate();

        // The players are built on the calling thread's looper after a 500 ms delay, not in this
        // call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               
                try {

                    OncamVideoFilePlayer.OncamPlayerMode mode = OncamVideoFilePlayer.OncamPlayerMode.CameraRecording;
                    if (file1 != null && file2 != null) {
                        mode = OncamVideoFilePlayer.OncamPlayerMode.OneOnOneRecording;
                    }

                    // A null file1 throws here and lands in the catch, which clicks the dismiss
                    // button.
                    primaryPlayer = new OncamVideoFilePlayer(activity, file1.getAbsolutePath(), true, mode);
                    primaryPlayer.setCameraParameterUsed(showAction, previewSize);
                    primaryPlayer.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {

                        @Override
                        public void onSeekVideoFrame(OncamTnumbnailImage image) {

                        }

                        @Override
                        public void onProgress(long playerDuration) {
                        }

                        @Override
                        public void onPlayerStarted(OncamVideoFilePlayer player) {
                        }

                        @Override
                        public void onPlayerStopped(OncamVideoFilePlayer player) {
                        }

                        @Override
                        public void onPlayerInitialized(OncamVideoFilePlayer player) {
                            // Both listeners store the duration the share messages send; when two
                            // files play, the last one to initialise wins.
                            videoDuration = player.fileDuration();
                            android.util.Log.d(TAG, "File duration = " + player.fileDuration() + " sec");
                        }

                        @Override
                        public void onInitialSeekVideoFrame(OncamTnumbnailImage image) {

                        }

                        @Override
                        public void onPlayerFatalError(OncamVideoFilePlayer player, Exception e) {

                        }


                    });
                    if (file2 != null) {
                        secondaryPlayer = new OncamVideoFilePlayer(activity, file2.getAbsolutePath(), true, mode);
                        secondaryPlayer.setCameraParameterUsed(showAction, previewSize);
                        secondaryPlayer.setOncamVideoFilePlayerListener(new OncamVideoFilePlayer.OncamVideoFilePlayerListener() {
                            @Override
                            public void onSeekVideoFrame(OncamTnumbnailImage image) {

                            }

                            @Override
                            public void onProgress(long playerDuration) {
                            }

                            @Override
                            public void onPlayerStarted(OncamVideoFilePlayer player) {
                            }

                            @Override
                            public void onPlayerStopped(OncamVideoFilePlayer player) {
                            }

                            @Override
                            public void onPlayerInitialized(OncamVideoFilePlayer player) {
                                videoDuration = player.fileDuration();
                                android.util.Log.d(TAG, "File duration = " + player.fileDuration() + " sec");
                            }

                            @Override
                            public void onInitialSeekVideoFrame(OncamTnumbnailImage image) {

                            }

                            @Override
                            public void onPlayerFatalError(OncamVideoFilePlayer player, Exception e) {

                            }

                        });

                        firstPreviewFrame.addView(primaryPlayer.getPlayerView());
                        secondPreviewFrame.addView(secondaryPlayer.getPlayerView());
                    } else {
                        previewFrame.addView(primaryPlayer.getPlayerView());
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    dismissPopupButton.performClick();
                }

            }
        }, 500);

        ((OncamMainActivity)activity).mPager.lockSwiping();
    }

    /**
     * Releases both players first in every case; when showing, old children are removed before the
     * frame becomes visible, and when hiding it goes GONE before being emptied. Returns true if a
     * primary player existed or the frame is shown.
     */
    private boolean setFramePreviewVisible(FrameLayout frameLayout, boolean visible) {
        boolean ret = false;
        if (frameLayout != null) {
            if (primaryPlayer != null) {
                releasePlayer(primaryPlayer);
                ret = true;
            }
            primaryPlayer = null;
            if (secondaryPlayer != null) {
                releasePlayer(secondaryPlayer);
            }
            secondaryPlayer = null;

            if (visible) {
                frameLayout.removeAllViews();
                frameLayout.setVisibility(VISIBLE);
                ret = true;
            } else {
                frameLayout.setVisibility(GONE);
                frameLayout.removeAllViews();
                frameLayout.invalidate();
            }
        }
        return ret;
    }

    /**
     * Static entry point that acts on the last constructed view; exceptions are printed, and the
     * result is true in every case.
     */
    public static boolean discardCurrentPreview() {
        try {
            if (instance != null) {
                instance.discardPreview();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Same sequence as setFramePreviewVisible for the RelativeLayout container, without a result.
     */
    private void setRelativePreviewVisible(RelativeLayout relativeLayout, boolean visible) {
        if (relativeLayout != null) {

            if (primaryPlayer != null) {
                releasePlayer(primaryPlayer);
            }
            primaryPlayer = null;
            if (secondaryPlayer != null) {
                releasePlayer(secondaryPlayer);
            }
            secondaryPlayer = null;

            if (visible) {
                relativeLayout.removeAllViews();
                relativeLayout.setVisibility(VISIBLE);
            } else {
                relativeLayout.setVisibility(GONE);
                relativeLayout.removeAllViews();
                relativeLayout.invalidate();
            }
        }
    }

    /**
     * Stops and then releases the player; exceptions are swallowed so the rest of a teardown still
     * runs.
     */
    private void releasePlayer(OncamVideoFilePlayer oncamVideoFilePlayer){
        if(oncamVideoFilePlayer!=null){
            try {
                oncamVideoFilePlayer.stopPlayer();
                oncamVideoFilePlayer.releasePlayer();
            }catch (Exception ex){

            }
        }
    }

    // records video through MediaRecorder while the snap button is held
    class CaptureRecorder implements OnTouchListener {
        /**
         * A new file per recording, named from System.nanoTime() with a ".mov" suffix, which is
         * the suffix restorePendingMedia uses to recognise a video.
         */
        File outputFile = null;

        boolean recording = false;
        /**
         * Set by every ACTION_UP or ACTION_CANCEL; if the finger lifts before the surface is
         * ready, beginRecording sees it and stops 200 ms after starting.
         */
        boolean stopRequested = false;

        MediaRecorder mediaRecorder;
        Camera camera;

        boolean frontCamera = false;

        TextureView previewTextureView;

        SurfaceTexture surfaceTexture;
        Surface previewSurface = null;

        CountDownTimer countDownTimer;
        /**
         * Last remaining time reported by the countdown; it stays 0 until the first tick, so a
         * recording stopped before any tick shows no preview.
         */
        long remainingMillis = 0;

        int currentZoomLevel = 0;



        /**
         * Only release or cancel is handled here; returning false leaves the event to
         * GestureTouchListener for tap and long-press detection.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_UP:{
                    UiUtils.logLn("Recording puran : ACTION_UP");
                    stopRecording();
                }
                break;
                case MotionEvent.ACTION_CANCEL: {
                    UiUtils.logLn("Recording puran : ACTION_CANCEL");
                    stopRecording();
                }
                break;

            }
            return false;
        }

        /**
         * The recording flag makes repeated calls harmless. The order matters: the timer stops,
         * the recorder stops and is released, the Camera is released so the new capture can open
         * it, the TextureView goes, a capture for the same facing is added, and only then is the
         * preview shown.
         */
        private void stopRecording(){
            stopRequested = true;

            if (recording) {
                recording = false;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownTimer = null;

                snapButton.setProgress(0);



                if (mediaRecorder != null) {

                    try {
                        // stop() can throw when little or nothing was recorded; it is caught so
                        // release() and the camera handover still happen.
                        mediaRecorder.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mediaRecorder.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mediaRecorder = null;

                }

                camera.release();

                cameraFrame.removeView(previewTextureView);

                videoCapture = VideoRenderFactory.createVideoCapture(activity, frontCamera);
                cameraFrame.addView(videoCapture);

                UiUtils.setCameraFacing(frontCamera);
                setDisableEventsVisible(true);
                stopSnapping();

                // The recorded length is maxRecordingDuration minus remainingMillis: with 10000
                // ms, remaining 9600 gives 400 ms and no preview, while remaining 9000 gives 1000
                // ms and a preview.
                if(remainingMillis!=0) {

                    // recordings of 500 ms or less are ignored
                    if ((maxRecordingDuration - remainingMillis) > 500) {
                        showVideoPreview(outputFile);

                    }
                }
            }
        }

        /**
         * The parameter is inverted: true hides the overlay, and false shows it and turns off
         * motion-event splitting so a second finger cannot reach another child while recording.
         */
        private void setDisableEventsVisible(boolean visible){
            if(visible){
                disableEventsLayout.setVisibility(View.GONE);
            }else{
                disableEventsLayout.setVisibility(View.VISIBLE);
                disableEventsLayout.setMotionEventSplittingEnabled(false);
            }

        }

        /**
         * Makes sure the video directory exists, opens the camera for the requested facing, picks
         * a profile (QUALITY_LOW before Honeycomb, otherwise 480P when available, else LOW),
         * applies preview size, zoom and flash, then hands the camera to the recorder with a 10 s
         * and 64 MiB limit.
         */
        private void prepareRecorder(boolean front) {

            String videoDirectoryPath = CommonUtils.getVideoFileDirPath();
            File fDir = new File(videoDirectoryPath);
            if (!fDir.exists()) {
                fDir.mkdirs();
            }
            outputFile = new File(fDir, System.nanoTime() + ".mov");

            CameraHolder cameraHolder;
            if(front){
                cameraHolder=openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }else{
                cameraHolder=openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
            }

            camera=cameraHolder.camera;
            Camera.Parameters parameters=camera.getParameters();


            CamcorderProfile profile;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                UiUtils.logLn("PG: 2882: Build.VERSION_CODES.HONEYCOMB");
                profile = CamcorderProfile.get(cameraHolder.cameraId, CamcorderProfile.QUALITY_LOW);
            } else {
                if (CamcorderProfile.hasProfile(cameraHolder.cameraId, CamcorderProfile.QUALITY_480P)) {
                    UiUtils.logLn("PG: 2882: CamcorderProfile.QUALITY_480P");
                    profile = CamcorderProfile.get(cameraHolder.cameraId, CamcorderProfile.QUALITY_480P);
                } else {
                    UiUtils.logLn("PG: 2882: CamcorderProfile.QUALITY_LOW");
                    profile = CamcorderProfile.get(cameraHolder.cameraId, CamcorderProfile.QUALITY_LOW);
                }
            }


            try{
                // The preview size is only applied when both sides are non-zero; if the camera
                // rejects it the exception is logged and previewSizeSet keeps its old value.
                if(previewSize!=null && previewSize.x!=0 && previewSize.y!=0){
                    parameters.setPreviewSize(previewSize.x, previewSize.y);
                    camera.setParameters(parameters);
                    previewSizeSet=true;
                }
            }catch (Exception ex){

                UiUtils.logLn("PG: 2883: Unable to set camera parameter");
                ex.printStackTrace();
            }

            currentZoomLevel = UiUtils.getCurrentZoomLevel();

            UiUtils.setCameraZoom(camera, currentZoomLevel);

            // Carries the flash state chosen on the capture over to the recording camera.
            UiUtils.flashOnOff(getContext(), camera, UiUtils.isFlashOn());

            // Rotates the on-screen preview by 90 degrees for the portrait layout; the file's
            // orientation is set separately through setOrientationHint below.
            camera.setDisplayOrientation(90);

            // The Camera has to be unlocked before MediaRecorder can take it over through
            // setCamera.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            // The sources have to be set before setProfile, which sets the output format and
            // encoders from the profile.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // setVideoSize comes after setProfile because the profile sets its own video size,
            // which this call then overrides with the preview size.
            if(previewSizeSet){
                mediaRecorder.setProfile(profile);
                mediaRecorder.setVideoSize(previewSize.x, previewSize.y);
            }else{
                mediaRecorder.setProfile(profile);
            }

            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());

            mediaRecorder.setMaxDuration(10000);
            // 64 * 1024 * 1024 is 67,108,864 bytes, the most the recorder will write to one file.
            mediaRecorder.setMaxFileSize(64 * 1024 * 1024);

            // Front camera with deviceOrientation 0 gets 270; the front camera at any other
            // orientation and the back camera always get 90.
            if (front) {
                if (deviceOrientation == 0) {
                    mediaRecorder.setOrientationHint(270);
                } else {
                    mediaRecorder.setOrientationHint(90);
                }
            } else {
                mediaRecorder.setOrientationHint(90);
            }
        }

        /**
         * Ignored while already recording. It resets the stop state, shows the touch-blocking
         * overlay, reads the preview size and facing from the current capture before destroying
         * it, then adds a TextureView; prepareRecorder configures the recorder now, while
         * beginRecording waits for the TextureView's surface.
         */
        public void startRecording(MotionEvent event) {

            if (!recording) {
                recording = true;
                remainingMillis = 0;
                stopRequested = false;
                setDisableEventsVisible(false);


                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) snapButton.getLayoutParams();

                previewSize = videoCapture.getOptimalSize();
                frontCamera = videoCapture.getCameraFacing();
                videoCapture.destroy();
                cameraFrame.removeView(videoCapture);


                mediaRecorder = new MediaRecorder();
                previewTextureView = new TextureView(activity);
                previewTextureView.setSurfaceTextureListener(new PreviewSurfaceListener());
                cameraFrame.addView(previewTextureView);

                prepareRecorder(frontCamera);

            }

        }

        /**
         * Runs from onSurfaceTextureAvailable: applies the preview scale, gives the recorder a
         * Surface built on the texture, prepares and starts it, then drives the snap button from a
         * countdown.
         */
        private void beginRecording() {

            // stopRecording sets mediaRecorder to null, so a surface that arrives after a stop
            // finds nothing to start and only clears the snap flag.
            if (mediaRecorder == null) {
                stopSnapping();
                return;
            }

            if(previewSizeSet){
                updateTextureViewSize(previewTextureView, previewSize.x, previewSize.y);
            }

            previewSurface  = new Surface(surfaceTexture);
            mediaRecorder.setPreviewDisplay(previewSurface);

            try {
                // On a failed prepare the stop is posted instead of run inline, and the recorder
                // is never started.
                mediaRecorder.prepare();

            } catch (IllegalStateException e) {
                e.printStackTrace();
                stopRecordingLater();
                return;

            } catch (IOException e1) {
                e1.printStackTrace();
                stopRecordingLater();
                return;
            }

            mediaRecorder.start();

            snapButton.setMax(maxRecordingDuration);
            snapButton.setProgress(0);

            // Ticks every 20 ms and shows elapsed time as progress: with 7000 ms remaining the bar
            // reads 3000 of 10000; onFinish fills the bar and stops the recording.
            countDownTimer = new CountDownTimer(maxRecordingDuration, 20) {
                public void onTick(long millisUntilFinished) {

                    remainingMillis = millisUntilFinished;
                    snapButton.setProgress(maxRecordingDuration - (int) millisUntilFinished);
                }

                public void onFinish() {
                    snapButton.setProgress(maxRecordingDuration);
                    stopRecording();
                }
            };

            countDownTimer.start();

            // Handles a release that came in while the surface was still being created; the
            // recording then stops about 200 ms after it started.
            if (stopRequested) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                }, 200);
            }
        }


        // beginRecording runs inside onSurfaceTextureAvailable; stopping there would remove
        // previewTextureView during its own callback.
        private void stopRecordingLater() {
            // The no-argument Handler posts to the looper of the thread running the TextureView
            // callback, so stopRecording runs after that callback returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    stopRecording();
                }
            });
        }

        /**
         * Connects the TextureView's lifecycle to the recording: when the texture becomes
         * available recording starts, and when it is destroyed the preview Surface is released.
         */
        class PreviewSurfaceListener implements TextureView.SurfaceTextureListener{


            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Stored before beginRecording, which wraps this texture in the Surface given to
                // MediaRecorder.
                surfaceTexture=surface;
                beginRecording();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

                if (previewSurface != null) {
                    try {
                        previewSurface.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Returning false tells TextureView not to release the SurfaceTexture itself when
                // the view is destroyed.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        }
    }

}
