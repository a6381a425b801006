/*
 * Shows the signed-in user's own profile screen and handles the actions started from it. onPrepare
 * looks up the widgets in the layout. onUpdate fills them from the session, builds the two mute
 * controllers and their dialogs, starts a background QR-code render and attaches the click
 * listeners. Changing the avatar is a chain through the host activity: a photo source is picked,
 * the result comes back to onActivityResult, startCrop opens the crop screen, onCropResult decodes
 * and rotates the image, and uploadAvatar sends it. Follow counts and the new-follower badge are
 * read from preferences, so other code must store them there before the refresh methods run.
 */
package com.ixlavio.android.ui.v4.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.OtherUserProfileInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.controls.DropinMuteController;
import com.ixlavio.android.ui.controls.PublicCallMuteController;
import com.ixlavio.android.ui.dialog.BlockCallDialog;
import com.ixlavio.android.ui.dialog.UnblockCallDialog;
import com.ixlavio.android.ui.v4.OncamEditProfileActivity;
import com.ixlavio.android.ui.v4.OncamFollowActivity;
import com.ixlavio.android.ui.v4.OncamNotificationTypeListActivity;
import com.ixlavio.android.ui.v4.OncamNotificationsListActivity;
import com.ixlavio.android.ui.v4.OncamProfilePostListActivity;
import com.ixlavio.android.ui.v4.OncamSettingsActivity;
import com.ixlavio.android.ui.v4.OncamStreamScoreActivity;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DbTaskExecutor;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.UserInfoPrefs;
import com.ixlavio.android.util.XmppRequests;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Every widget field is null until onPrepare has run. The view starts the camera, gallery and crop
 * screens through this.activity, so those results reach the host activity, which must pass them on
 * to onActivityResult and onCropResult.
 */
public class ProfileView extends BaseView {

    /**
     * These are public so the host activity can tell which result is which. onActivityResult only
     * recognises these two codes, so they must differ from each other and from any other request
     * code the host uses.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 701;
    public static final int REQUEST_CODE_TAKE_IMAGE = 702;
    /**
     * The camera app writes its photo to this file through EXTRA_OUTPUT. onActivityResult then
     * looks for the file at the same path, so both places must build it from STORAGE_DIR and this
     * name.
     */
    private static final String TEMP_IMAGE_FILE_NAME = "profiletemp.jpg";
    /**
     * This is computed once, when the class loads, from the external storage root.
     */
    private static final String STORAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String TAG = ProfileView.class.getSimpleName();

    private View streamScoreLayout;

    private ImageView bellNotificationsImageView; // Notifications badge
    private TextView followersCountTextView; // Number of new notifications
    /**
     * updateNotificationBadge hides or shows this whole layout, whatever container is passed to
     * it.
     */
    private ViewGroup notificationsLayout;
    private ViewGroup notiFollowerContainer;

    /**
     * Built in onUpdate before populateProfile uses it. An empty URL or a failed load shows the
     * default avatar drawable. Images are cached in memory and on disk, and the EXIF orientation
     * is applied.
     */
    private DisplayImageOptions displayOptions;

    private boolean isPending;

    /**
     * The mute dialogs open when the option's label matches the unmuted label, and the unmute
     * dialogs open otherwise. All four are created in setupMuteDialogs and closed by
     * dismissDialogs.
     */
    private BlockCallDialog dropinMuteDialog;
    private BlockCallDialog publicCallMuteDialog;
    private UnblockCallDialog dropinUnmuteDialog;
    private UnblockCallDialog publicCallUnmuteDialog;

    /**
     * At most one saving dialog exists at a time. showSavingProgress replaces any earlier one, and
     * hideSavingProgress dismisses it and clears the field.
     */
    private ProgressDialog savingProgressDialog;
    private ProgressBar profileProgressBar;
    private FrameLayout loaderContainer;
    private View editImageOptionsContainer;
    private PhotoSourceClickListener photoSourceClickListener;
    /**
     * Created in setupMuteDialogs. Each controller gets its option's value TextView and writes the
     * mute label into it. The show-dialog methods later read that label back to decide whether the
     * option is muted.
     */
    public DropinMuteController dropinMuteController;
    public PublicCallMuteController publicCallMuteController;

    private ProfileOptionView followingOption;
    private ProfileOptionView followersOption;
    private ProfileOptionView muteDropinsOption;
    private ProfileOptionView mutePublicCallsOption;
    private ProfileOptionView qrCodeOption;
    private ProfileOptionView myPostOption;
    private ProfileOptionView settingsOption;
    private ProfileOptionView logoutOption;

    private ImageView userAvatarImageView;
    private ImageView myQrIconImageView;
    private ImageView editProfileImageView;

    private TextView usernameTextView;
    private TextView realnameTextView;
    private TextView shortBioTextView;

    private TextView noOfLiveViewsTextView;
    private TextView liveViewsTextView;

    /**
     * A single listener serves every clickable widget on the screen and branches on the id of the
     * view.
     */
    private ProfileClickListener clickListener = new ProfileClickListener();

    /**
     * -1 means no score has been set yet. While the value is -1, taps on streamScoreLayout are
     * ignored. setStreamScore stores any value, including other negative ones.
     */
    private int streamScore = -1;

    public ProfileView(Context context) {
        super(context);
        this.refresh();
    }

    @Override
    protected void onPrepare() {
        super.onUpdate();
        // The content view must be set before any findViewById call, or every lookup would return
        // null.
        this.setContentView(R.layout.v4_profile_view);
        this.userAvatarImageView = (ImageView) this.findViewById(R.id.userAvatarRoundedImageView);

        this.myQrIconImageView = (ImageView) this.findViewById(R.id.myQrIconImageView);
        this.editProfileImageView = (ImageView) this.findViewById(R.id.editProfileImageView);
        this.usernameTextView = (TextView) this.findViewById(R.id.usernameTextView);
        this.realnameTextView = (TextView) this.findViewById(R.id.realnameTextView);
        this.shortBioTextView = (TextView) this.findViewById(R.id.shortBioTextView);

        this.noOfLiveViewsTextView = (TextView) this.findViewById(R.id.noOfLiveViewsTextView);
        this.liveViewsTextView = (TextView) this.findViewById(R.id.liveViewsTextView);

        this.followingOption = (ProfileOptionView) this.findViewById(R.id.followingProfileOption);
        this.followersOption = (ProfileOptionView) this.findViewById(R.id.followersProfileOption);
        this.muteDropinsOption = (ProfileOptionView) this.findViewById(R.id.muteDropinsProfileOption);
        this.mutePublicCallsOption = (ProfileOptionView) this.findViewById(R.id.mutePublicCallsProfileOption);
        this.qrCodeOption = (ProfileOptionView) this.findViewById(R.id.qrCodeProfileOption);
        this.myPostOption = (ProfileOptionView) this.findViewById(R.id.myPostProfileOption);
        this.settingsOption = (ProfileOptionView) this.findViewById(R.id.settingsProfileOption);
        this.logoutOption = (ProfileOptionView) this.findViewById(R.id.logoutOption);
        this.streamScoreLayout = this.findViewById(R.id.streamScoreLayout);

        this.profileProgressBar = (ProgressBar) this.findViewById(R.id.profiledetails_progressBar);
        this.loaderContainer = (FrameLayout)this.findViewById(R.id.loader_container);
        this.editImageOptionsContainer = this.findViewById(R.id.edit_image_options_container);
        this.bellNotificationsImageView = (ImageView) this.findViewById(R.id.iv_bell_notifications);
        this.followersCountTextView = (TextView) this.findViewById(R.id.v4_goto_followers_txt_count);
        this.notificationsLayout = (ViewGroup) this.findViewById(R.id.v4_goto_notifications_layout);
        this.notiFollowerContainer = (ViewGroup) this.findViewById(R.id.noti_follower_container);

        this.photoSourceClickListener = new PhotoSourceClickListener();

        // The follow options keep a fixed label as their value, and their titles later get the
        // counts from refreshFollowCounts. The other options get only a title here. The mute
        // options have their values written by the controllers.
        this.followingOption.setValue(R.string.following);
        this.followersOption.setValue(R.string.followers);
        this.muteDropinsOption.setTitle(R.string.mute_drop_ins_profile);
        this.mutePublicCallsOption.setTitle(R.string.mute_public_calls_profile);
        this.qrCodeOption.setTitle(R.string.my_qr_code);
        this.myPostOption.setTitle(R.string.my_post);
        this.settingsOption.setTitle(R.string.settings);
        this.logoutOption.setTitle(R.string.logout);
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();
        // For example, a null or empty profile picture URL makes the avatar view show
        // R.drawable.avatar instead of staying blank.
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        this.populateProfile();
        this.setupMuteDialogs();
        this.loadQrCode();

        this.followingOption.setOnClickListener(this.clickListener);
        this.followersOption.setOnClickListener(this.clickListener);
        this.muteDropinsOption.setOnClickListener(this.clickListener);
        this.mutePublicCallsOption.setOnClickListener(this.clickListener);
        this.qrCodeOption.setOnClickListener(this.clickListener);
        this.myPostOption.setOnClickListener(this.clickListener);
        this.settingsOption.setOnClickListener(this.clickListener);
        this.logoutOption.setOnClickListener(this.clickListener);

        this.myQrIconImageView.setOnClickListener(this.clickListener);
        this.editProfileImageView.setOnClickListener(this.clickListener);
        this.streamScoreLayout.setOnClickListener(this.clickListener);
        this.userAvatarImageView.setOnClickListener(this.clickListener);
        this.notiFollowerContainer.setOnClickListener(this.clickListener);
        // setOnClickListener makes a view clickable even when the listener is null. The loader
        // overlay therefore takes taps while it is visible, instead of passing them to the views
        // beneath it during an upload.
        this.loaderContainer.setOnClickListener(null);

        // Both photo-source entries live inside editImageOptionsContainer, which a tap on the
        // avatar toggles.
        this.findViewById(R.id.tv_choose_image).setOnClickListener(this.photoSourceClickListener);
        this.findViewById(R.id.tv_take_image).setOnClickListener(this.photoSourceClickListener);

        // A touch anywhere on the outer container hides the open photo-source options and consumes
        // that touch. When the options are not visible the method returns false, and the touch is
        // handled as usual.
        this.findViewById(R.id.profile_outer_container).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                if(editImageOptionsContainer != null && editImageOptionsContainer.getVisibility() == View.VISIBLE) {
                    editImageOptionsContainer.setVisibility(View.INVISIBLE);
                    ret = true;
                }
                return ret;
            }
        });
    }

    /**
     * Splits the work across AsyncTask phases. onPreExecute reads the size on the UI thread,
     * doInBackground builds the bitmap off it, and onPostExecute sets the image back on the UI
     * thread.
     */
    private void loadQrCode()
    {
        new AsyncTask<Void, Void, Bitmap>() {
            int width;
            int height;
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                return generateQrBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                showQrBitmap(bitmap);
            }

            @Override
            protected void onPreExecute()
            {
                // The dimension is converted to pixels and truncated to int. Width and height come
                // from the same resource, so the code is square.
                width = (int)getResources().getDimension(R.dimen.dimen_40dp);
                height = (int)getResources().getDimension(R.dimen.dimen_40dp);
            }

            protected Bitmap generateQrBitmap(Void... params) {

                Bitmap qrCodeBitmap = null;

                try
                {
                    // The QR code holds only the user id as decimal text. The empty-string
                    // concatenation turns the numeric id into that text.
                    String userId = ""+ OncamApplication.getInstance().getSession().getUserId();

                    // The colour array is passed in the order black, then transparent.
                    qrCodeBitmap = UiUtils.generateQRBitmapFromString(width, height, userId,
                            new int[] { Color.BLACK,
                                    Color.TRANSPARENT });
                }
                catch (Exception e)
                {
                    // Any failure leaves the bitmap null, and showQrBitmap then keeps whatever
                    // image the icon already had.
                    e.printStackTrace();
                }
                return qrCodeBitmap;
            }

            protected void showQrBitmap(Bitmap bmp)
            {
                if(bmp != null)
                {
                    // Clears the icon to transparent first, so the earlier placeholder is replaced
                    // before the bitmap is set.
                    myQrIconImageView.setImageResource(android.R.color.transparent);
                    myQrIconImageView.setImageBitmap(bmp);
                }
            }
        }.execute();

    }

    /**
     * Asks both controllers to query their current mute status. It does nothing until
     * setupMuteDialogs has created both controllers, and nothing if either one is missing.
     */
    public void stopMuteControls() {
        if (this.dropinMuteController != null && this.publicCallMuteController != null) {
            this.dropinMuteController.queryMuteStatus();

            this.publicCallMuteController.queryMuteStatus();
        }
    }

    /**
     * For each call type it reads the stored mute value, writes the matching label, builds a
     * controller on the option's value TextView and restores its timer. It then queries status and
     * creates the four dialogs. Every dialog callback closes the dialog first and then passes the
     * chosen value to the matching controller.
     */
    private void setupMuteDialogs() {
        // The stored long is cast to int. A missing key gives 0, and 0 is treated as unmuted.
        int muted = (int) new AppPreferences().getLong("dropinMuted", 0);

        if (muted == 0) {
            // For 0 the value is set from the public-call controller's label for option 0, and the
            // next line then overwrites the text with the drop-in label for the same value.
            this.muteDropinsOption.setValue(PublicCallMuteController.getMuteOptionLabel(0));
        }

        this.muteDropinsOption.getValueTextView().setText(DropinMuteController.getMuteOptionLabel(muted));
        this.dropinMuteController = new DropinMuteController(null, this.muteDropinsOption.getValueTextView());
        this.dropinMuteController.restoreMuteTimer();



        // The public-call label comes from the value stored under the "dropinMuted" key, the same
        // key read above.
        muted = (int) new AppPreferences().getLong("dropinMuted", 0);

        if (muted == 0) {
            this.mutePublicCallsOption.setValue(PublicCallMuteController.getMuteOptionLabel(0));
        }

        this.mutePublicCallsOption.getValueTextView().setText(PublicCallMuteController.getMuteOptionLabel(muted));
        this.publicCallMuteController = new PublicCallMuteController(null, this.mutePublicCallsOption.getValueTextView());
        this.publicCallMuteController.restoreMuteTimer();

        // Runs only after both controllers exist, because stopMuteControls skips its queries if
        // either one is null.
        this.stopMuteControls();

        this.dropinMuteDialog = new BlockCallDialog(this.activity, true);
        this.dropinMuteDialog.setTitleResId(R.string.mute_dropins_popup_title);
        this.dropinMuteDialog.setListener(new BlockCallDialog.DurationListener() {
            @Override
            public void onDurationSelected(int seconds) {
                Log.TRACE(TAG, "dropin setMuteItem(" + seconds + ")");
                dropinMuteDialog.dismiss();
                // Order: dismiss the dialog, let the controller apply the choice, then update the
                // stored non-favourites flag. The flag changes only for the values checked in
                // setBlockNonFavsStatusDropin.
                dropinMuteController.onOptionSelected(seconds);
                setBlockNonFavsStatusDropin(seconds);
            }
        });

        this.publicCallMuteDialog = new BlockCallDialog(this.activity);
        this.publicCallMuteDialog.setTitleResId(R.string.mute_publiccall_popup_title);
        this.publicCallMuteDialog.setListener(new BlockCallDialog.DurationListener() {
            @Override
            public void onDurationSelected(int seconds) {
                Log.TRACE(TAG, "public call setMuteItem(" + seconds + ")");
                publicCallMuteDialog.dismiss();
                // Public-call choices go only to the controller. Nothing is written to the
                // non-favourites flag on this path.
                publicCallMuteController.onOptionSelected(seconds);
            }
        });

        this.dropinUnmuteDialog = new UnblockCallDialog(this.activity);
        this.dropinUnmuteDialog.setListener(new UnblockCallDialog.UnmuteListener() {
            @Override
            public void onUnmute(int seconds) {
                Log.TRACE(TAG, "dropin setMuteItem(" + seconds + ")");
                dropinUnmuteDialog.dismiss();
                // Unmuting a drop-in goes through the same controller and flag path as muting one,
                // using the value the unmute dialog reports.
                dropinMuteController.onOptionSelected(seconds);
                setBlockNonFavsStatusDropin(seconds);
            }
        });

        this.publicCallUnmuteDialog = new UnblockCallDialog(this.activity);
        this.publicCallUnmuteDialog.setListener(new UnblockCallDialog.UnmuteListener() {
            @Override
            public void onUnmute(int seconds) {
                Log.TRACE(TAG, "public call setMuteItem(" + seconds + ")");
                publicCallUnmuteDialog.dismiss();
                publicCallMuteController.onOptionSelected(seconds);
            }
        });
    }

    /**
     * Only 6 and 7 change anything: 6 stores true and 7 stores false under "BLOCK_DROPIN_NONFAVS"
     * in the default SharedPreferences. Any other value leaves the flag unchanged. apply() writes
     * asynchronously, and onBlockNonFavsChanged is then called with the same value.
     */
    private void setBlockNonFavsStatusDropin(int seconds) {
        if(seconds == 6) {
            SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this.activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BLOCK_DROPIN_NONFAVS", true);
            editor.apply();
            this.onBlockNonFavsChanged(true);
        }
        else if(seconds == 7) {
            SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this.activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BLOCK_DROPIN_NONFAVS", false);
            editor.apply();
            this.onBlockNonFavsChanged(false);
        }
    }

    /**
     * Called after the non-favourites flag is stored. This class gives it an empty body, so
     * overriding it is the only way to react to the change.
     */
    public void onBlockNonFavsChanged(boolean value) {

    }

    /**
     * Opens nothing and shows a toast unless the XMPP connection is connected and authenticated.
     * The mute state is read from the displayed label. Any text other than the label for 0
     * (compared case-insensitively) counts as muted and opens the unmute dialog. Changing how the
     * label is written therefore changes which dialog opens.
     */
    private void showDropinMuteDialog() {
        Log.TRACE(TAG, "User clicked to open the mute dropin popup");

        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            if (!this.muteDropinsOption.getValueTextView().getText().toString().equalsIgnoreCase(PublicCallMuteController
                    .getMuteOptionLabel(0))) {
                Log.DEBUG(TAG, "Dropin already muted. Showing Unmute popup");
                if (this.dropinUnmuteDialog != null) {
                    this.dropinUnmuteDialog.show();
                }
            } else {
                Log.DEBUG(TAG, "Dropin not yet muted. Showing Mute popup");
                if (this.dropinMuteDialog != null) {
                    this.dropinMuteDialog.show();
                }
            }
        } else {
            Toast.makeText(this.activity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Works the same way as the drop-in version, but for the public-call label and dialogs. Both
     * compare against the public-call controller's label for 0.
     */
    private void showPublicCallMuteDialog() {
        Log.TRACE(TAG, "User clicked to open the mute public call popup");

        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            if (!this.mutePublicCallsOption.getValueTextView().getText().toString().equalsIgnoreCase(PublicCallMuteController
                    .getMuteOptionLabel(0))) {
                Log.DEBUG(TAG, "Public call already muted. Showing Unmute popup");
                if (this.publicCallUnmuteDialog != null) {
                    this.publicCallUnmuteDialog.show();
                }
            } else {
                Log.DEBUG(TAG, "public call not yet muted. Showing Mute popup");
                if (this.publicCallMuteDialog != null) {
                    this.publicCallMuteDialog.show();
                }
            }
        } else {
            Toast.makeText(this.activity, getString(R.string.no_internet_connection), Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Stores the following and followers counts, then redraws both from preferences. A null
     * argument skips the store, and the counts on screen are refreshed from whatever was saved
     * before.
     */
    public void setUserProfileInfo(OtherUserProfileInfo userProfileInfo) {
        if (userProfileInfo != null) {
            AppPreferences aPreferences = new AppPreferences();
            aPreferences.edit().putInt("key_following", userProfileInfo.followingsCount).commit();
            aPreferences.edit().putInt("key_followers", userProfileInfo.followersCount).commit();
        }
        this.refreshFollowCounts();
    }

    /**
     * Passes the user id and the current profile picture, names and username from the session to
     * the post list. CLEAR_TOP brings an existing instance back instead of stacking a new one.
     */
    public void openPostList() {
        Intent intent = new Intent(this.activity, OncamProfilePostListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("userid", OncamApplication.getInstance().getSession().getUserId());

        intent.putExtra("userImage", OncamApplication.getInstance().getSession().getUser().getProfilePicture());
        intent.putExtra("firstname", OncamApplication.getInstance().getSession().getUser().getFirstName());
        intent.putExtra("lastname", OncamApplication.getInstance().getSession().getUser().getLastName());
        intent.putExtra("username", OncamApplication.getInstance().getSession().getUser().getUserName());

        this.activity.startActivity(intent);
    }

    /**
     * OncamFollowActivity receives the same user id here and in openFollowing. Only the boolean
     * extra ("followers" here, "following" there) selects the list.
     */
    public void openFollowers() {
        Log.TRACE(TAG, "followers counter clicked");
        Intent intent = new Intent(this.activity, OncamFollowActivity.class);
        intent.putExtra("userid", OncamApplication.getInstance().getSession().getUserId());
        intent.putExtra("followers", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(intent);
    }

    public void openFollowing() {
        Log.DEBUG(TAG, "following counter clicked");
        Intent intent = new Intent(this.activity, OncamFollowActivity.class);
        intent.putExtra("userid", OncamApplication.getInstance().getSession().getUserId());
        intent.putExtra("following", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(intent);
    }

    /**
     * SINGLE_TOP reuses the notification-type screen if it is already on top. The aggregated_type
     * extra is a fixed value.
     */
    public void openNotificationTypes() {
        Log.DEBUG(TAG, "user clicked followers header icon");
        Intent intent = new Intent(this.activity, OncamNotificationTypeListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("aggregated_type", 115);

        this.activity.startActivity(intent);
    }

    /**
     * Opens the notification list and then marks "NEW_FOLLOWERS" as read. The badge on this screen
     * is not updated here; refreshNotificationBadge or startListening re-reads the count later.
     */
    public void openNewFollowersNotifications() {
        Log.DEBUG(TAG, "user clicked followers header icon");
        Intent intent = new Intent(this.activity, OncamNotificationsListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(intent);
        CommonUtils.markNotificationAsRead(this.activity, "NEW_FOLLOWERS");
    }

    /**
     * Only totalpoint is used, and totalObjective is ignored. For example, 42 shows "42", while -1
     * shows empty text and keeps taps on the score layout ignored.
     */
    public void setStreamScore(int totalObjective, int totalpoint) {
        this.streamScore = totalpoint;
        if (this.streamScore >= 0) {
            this.noOfLiveViewsTextView.setText("" + this.streamScore);
        } else {
            this.noOfLiveViewsTextView.setText("");
        }
    }


    /**
     * Handles the result of the crop screen. On RESULT_OK it decodes the cropped file, rotates it
     * to match the recorded orientation and uploads it. The saving overlay stays up until an
     * upload callback hides it. Any other result code only hides the overlay.
     */
    public void onCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The overlay goes up before decoding, so the avatar is disabled during the
                // decode, rotate and upload steps, which run on the calling thread.
                this.showSavingProgress();
                final Uri resultUri = Crop.getOutput(result);
                // decodeFile returns null for an unreadable file. That null then fails in the
                // rotation or upload step, and the catch below turns the failure into an alert.
                Bitmap bitmapImage = BitmapFactory.decodeFile(resultUri.getEncodedPath());
                // check orientation of the input image to rotate if needed
                File pictureFile = new File(resultUri.getEncodedPath());
                // The value is passed to postRotate as degrees. For example, 90 produces a bitmap
                // whose width and height are swapped, and 0 skips rotation entirely.
                int orientation = CommonUtils.getImageOrientation(pictureFile.getAbsolutePath());
                if (orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    // The last argument enables filtering, so the rotated pixels are smoothed
                    // rather than sampled.
                    bitmapImage = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth(),
                            bitmapImage.getHeight(), matrix, true);
                }
                this.uploadAvatar(bitmapImage);
            } catch (Exception error) {
                Log.ERROR(TAG, "Error preparing profile photo: " + error.getMessage());
                OncamApplication.exceptionTrap(error);
                OncamApplication.alert(this.getString(R.string.cant_locate_image));
                hideSavingProgress();
            }
        } else {
            hideSavingProgress();
        }
    }


    /**
     * Disabling the avatar stops a second photo change from starting. Any older dialog is
     * dismissed first, so only one exists. The dialog is indeterminate and not cancelable, so only
     * hideSavingProgress removes it.
     */
    private void showSavingProgress() {
        this.userAvatarImageView.setEnabled(false);
        this.loaderContainer.setVisibility(View.VISIBLE);
        if (this.savingProgressDialog != null) {
            if (this.savingProgressDialog.isShowing()) {
                this.savingProgressDialog.dismiss();
            }
            this.savingProgressDialog = null;
        }
        this.savingProgressDialog = ProgressDialog.show(this.activity,
                "",
                this.getResources().getString(R.string.saving_picture),
                true, false);
    }

    /**
     * Reverses showSavingProgress. Each step checks its own state, so a second call after the
     * dialog is gone has no further effect.
     */
    private void hideSavingProgress() {
        this.loaderContainer.setVisibility(View.GONE);
        if (this.savingProgressDialog != null) {
            if (this.savingProgressDialog.isShowing()) {
                this.savingProgressDialog.dismiss();
            }
            this.savingProgressDialog = null;
        }
        this.userAvatarImageView.setEnabled(true);
    }

    /**
     * Ignores every result except RESULT_OK. For the camera, the photo must exist at the temp
     * path, or the user is alerted. For the gallery, the returned URI is used, and a missing
     * intent or URI ends in the alert. Both paths only start cropping, and the cropped image comes
     * back separately through onCropResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_TAKE_IMAGE) {
                File f = new File(STORAGE_DIR, TEMP_IMAGE_FILE_NAME);
                if (!f.exists()) {
                    OncamApplication.alert(this.getString(R.string.cant_locate_image));
                    return;
                }
                this.startCrop(Uri.fromFile(f));
            } else if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                try {
                    this.startCrop(data.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                    OncamApplication.alert(this.getString(R.string.cant_locate_image));
                    hideSavingProgress();
                }
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 25 on the 0 to 100 scale and sends the bytes
     * through the service with the current session. The response arrives through an AIDL Stub, so
     * the callbacks may run off the UI thread. That is why every view change below is posted with
     * runOnUiThread.
     */
    private void uploadAvatar(Bitmap bm) {
        Log.DEBUG(TAG, "going to apply user avatar from " + bm);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 25, stream);
        byte[] byteArray = stream.toByteArray();

        // Now try to call the WS
        Log.DEBUG(TAG, "Calling webservice to upload profile photo");
        try {
            OncamApplication.getInstance().getService()
                    .v4_uploadCustomerProfileImage(true, OncamApplication.getInstance().getSession(),
                            byteArray, null, new IOncamHTTPResponse.Stub() {
                                @Override
                                public void onResult(boolean success,
                                                     HTTPObject requestIn, final Bundle extraData)
                                        throws RemoteException {
                                    Log.TRACE(TAG, "onResult");
                                    // The overlay is hidden as soon as any result arrives, before
                                    // the URL is checked, so a failed upload does not leave the
                                    // screen locked.
                                    ProfileView.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.TRACE(TAG, "run");
                                            OncamSession session = OncamApplication.getInstance().getSession();

                                            hideSavingProgress();

                                        }
                                    });
                                    // Success is judged only by a non-empty "newUrl" in extraData,
                                    // and the success argument is not consulted. The lookup
                                    // defaults to "" when the key is missing.
                                    String newUrl = extraData.getString("newUrl", "");
                                    if (newUrl != null && newUrl.length() > 0) {
                                        final String finalUrl = newUrl;
                                        Log.DEBUG(TAG, "User profile photo was uploaded. New photo url: " +
                                                finalUrl);
                                        ProfileView.this.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Order of updates: the session user, a confirmation
                                                // alert, the XMPP profile-image update, the stored
                                                // preference, the on-screen avatar, and finally the
                                                // "profile_picture_updated" broadcast to other
                                                // listeners.
                                                Log.DEBUG(TAG, "Updating user profile photo local data");
                                                OncamApplication.getInstance().getSession()
                                                        .getUser().setProfilePictureUrl(finalUrl);
                                                Log.DEBUG(TAG, "Profile photo was updated successfully");
                                                OncamApplication
                                                        .alert(ProfileView.this.
                                                                getString(R.string.profile_image_updated));

                                                XmppRequests.getInstance().sendProfileImageUpdate(finalUrl);

                                                UserInfoPrefs prefs = new UserInfoPrefs(OncamApplication
                                                        .getInstance());
                                                prefs.setProfilePictureUrl(finalUrl);

                                                ImageLoader.getInstance()
                                                        .displayImage(finalUrl, userAvatarImageView,
                                                                displayOptions);

                                                Intent i = new Intent("profile_picture_updated");
                                                activity.sendBroadcast(i);

                                                hideSavingProgress();

                                            }
                                        });
                                    } else {
                                        // With no URL the view only logs. Its overlay was already
                                        // hidden by the first posted runnable.
                                        Log.ERROR(TAG, "Error uploading profile photo.");
                                    }
                                }

                                // This view does not use bulk results, so the method has an empty
                                // body.
                                @Override
                                public void onBulkResult(boolean success, HTTPObject[] requestIn,
                                                         Bundle extraData)
                                        throws RemoteException {
                                }

                                @Override
                                public void onError(ParcelableException e) throws RemoteException {
                                    // The overlay is hidden on the UI thread, and the wrapped
                                    // exception is logged and reported.
                                    ProfileView.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.TRACE(TAG, "run");
                                            hideSavingProgress();
                                        }
                                    });
                                    Log.ERROR(TAG, "Error uploading profile photo: " +
                                            e.getException().getMessage());
                                    OncamApplication.exceptionTrap(e.getException());
                                }
                            });
        } catch (RemoteException e) {
            // Reached when the service call itself throws. The overlay is hidden the same way as
            // in onError, so the avatar becomes usable again.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.TRACE(TAG, "run");
                    hideSavingProgress();
                }
            });
            Log.ERROR(TAG, "Exception when trying to call webservice: " +
                    e.getMessage());
            OncamApplication.exceptionTrap(e);
        }
    }

    class ProfileClickListener implements View.OnClickListener {
        /**
         * Branches on the view id. Ids that are not listed fall through the switch and do nothing.
         */
        public void onClick(View v) {
            android.util.Log.v(TAG, "[JORDAN] onClick(1) -:- v ==> " + v);
            switch (v.getId()) {
                case R.id.userAvatarRoundedImageView:
                    Log.TRACE(ProfileView.TAG, "User clicked option to edit profile photo");
                    // Toggles the photo-source options between VISIBLE and INVISIBLE. INVISIBLE
                    // keeps the layout space, so the surrounding views do not shift.
                    if(editImageOptionsContainer.getVisibility() == View.VISIBLE) {
                        ProfileView.this.editImageOptionsContainer.setVisibility(View.INVISIBLE);
                    }
                    else {
                        ProfileView.this.editImageOptionsContainer.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.editProfileImageView:
                    Intent intent = new Intent(ProfileView.this.activity, OncamEditProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ProfileView.this.activity.startActivity(intent);
                    break;

                case R.id.noti_follower_container:
                    ProfileView.this.openNewFollowersNotifications();
                    break;
                case R.id.myQrIconImageView:
                    try
                    {
                        // The QR icon and the QR option open the same screen. A failure is printed
                        // and the tap is dropped.
                        UiUtils.openQRDetailsScreenForAppOwner(activity);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case R.id.streamScoreLayout:
                    // Does nothing until setStreamScore has replaced the initial -1. The score
                    // shown is passed along as "totalPoint".
                    if (ProfileView.this.streamScore != -1) {
                        Intent i = new Intent(ProfileView.this.activity, OncamStreamScoreActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("totalPoint", streamScore);
                        ProfileView.this.activity.startActivity(i);
                    }
                    break;
                case R.id.followersProfileOption:
                    ProfileView.this.openFollowers();
                    break;
                case R.id.followingProfileOption:
                    ProfileView.this.openFollowing();
                    break;
                case R.id.settingsProfileOption:
                    Intent intent2 = new Intent(ProfileView.this.activity, OncamSettingsActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ProfileView.this.activity.startActivity(intent2);
                    break;
                case R.id.muteDropinsProfileOption:
                    ProfileView.this.showDropinMuteDialog();
                    break;
                case R.id.mutePublicCallsProfileOption:
                    ProfileView.this.showPublicCallMuteDialog();
                    break;
                case R.id.qrCodeProfileOption:
                    try
                    {
                        UiUtils.openQRDetailsScreenForAppOwner(activity);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case R.id.myPostProfileOption:
                    ProfileView.this.openPostList();
                    break;
                case R.id.logoutOption:
                    ProfileView.this.showLogoutDialog();
                    break;
            }
        }
    }

    /**
     * Re-reads the profile, the follow counts and the new-follower badge from the session and
     * preferences, so calling it when the screen returns picks up changes made elsewhere.
     */
    public void startListening() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("GotNewFollower");
        this.populateProfile();

        this.refreshFollowCounts();

        this.updateNotificationBadge("NEW_FOLLOWERS", this.notiFollowerContainer,
                this.followersCountTextView);
    }

    /**
     * Dismisses whichever of the four mute dialogs are showing. Null checks cover calls made
     * before setupMuteDialogs has run.
     */
    public void dismissDialogs() {
        if (this.dropinMuteDialog != null) {
            if (this.dropinMuteDialog.isShowing()) {
                this.dropinMuteDialog.dismiss();
            }
        }

        if (this.publicCallMuteDialog != null) {
            if (this.publicCallMuteDialog.isShowing()) {
                this.publicCallMuteDialog.dismiss();
            }
        }

        if (this.dropinUnmuteDialog != null) {
            if (this.dropinUnmuteDialog.isShowing()) {
                this.dropinUnmuteDialog.dismiss();
            }
        }

        if (this.publicCallUnmuteDialog != null) {
            if (this.publicCallUnmuteDialog.isShowing()) {
                this.publicCallUnmuteDialog.dismiss();
            }
        }
    }

    /**
     * Requires a session whose user is not null. The username is shown with an "@" prefix. The bio
     * is hidden (GONE, so it takes no space) when it is null or equal to "" ignoring case, and
     * shown otherwise.
     */
    private void populateProfile() {
        OncamSession session = OncamApplication.getInstance().getSession();

        ImageLoader.getInstance().displayImage(session.getUser().getProfilePictureUrl(),
                this.userAvatarImageView, this.displayOptions);

        this.usernameTextView.setText("@" + session.getUser().getUserName());

        String realname = session.getUser().getRealname();
        UiUtils.setFullName(this.realnameTextView, realname);

        if (session.getUser().getShortBio() != null && !session.getUser().getShortBio().equalsIgnoreCase("")) {
            this.shortBioTextView.setVisibility(View.VISIBLE);
            this.shortBioTextView.setText(session.getUser().getShortBio());
        } else {
            this.shortBioTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Missing counts default to 0. For example, a stored following count of 12 makes the following
     * option's title "12". Both options are forced visible each time.
     */
    private void refreshFollowCounts() {
        AppPreferences aPreferences = new AppPreferences();

        int followingCount = aPreferences.getInt("key_following", 0);
        int followersCount = aPreferences.getInt("key_followers", 0);

        this.followingOption.setVisibility(View.VISIBLE);
        this.followingOption.setTitle("" + followingCount);

        this.followersOption.setVisibility(View.VISIBLE);
        this.followersOption.setTitle("" + followersCount);
    }

    /**
     * The crop always writes to the same "cropped" file in the cache directory, replacing the
     * previous crop. asSquare fixes a 1:1 ratio, and the result is delivered to the host activity,
     * which must forward it to onCropResult.
     */
    public void startCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(this.activity.getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(this.activity);
    }

    /**
     * Reads the count stored under itemName in the default SharedPreferences. 0 or a missing key
     * hides notificationsLayout. Any other value shows it with a "+" prefix, for example 3 becomes
     * "+3". subContainer is accepted but plays no part in the visibility change.
     */
    public void updateNotificationBadge(String itemName, ViewGroup subContainer,
                                        TextView counterTextView) {
        int notificationCount = PreferenceManager.getDefaultSharedPreferences(this.activity).getInt(itemName, 0);
        if (notificationCount == 0) {
            this.notificationsLayout.setVisibility(View.GONE);
        } else {
            this.notificationsLayout.setVisibility(View.VISIBLE);
            counterTextView.setText("+" + notificationCount);
        }
    }

    public void refreshNotificationBadge() {
        this.updateNotificationBadge("NEW_FOLLOWERS", this.notiFollowerContainer,
                this.followersCountTextView);
    }

    /**
     * Does the same as the outer touch handler, but can be called directly, for example when the
     * screen loses focus.
     */
    public void hideEditOptions() {
        if(this.editImageOptionsContainer != null && this.editImageOptionsContainer.getVisibility() == View.VISIBLE) {
            this.editImageOptionsContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The list items come from R.array.logout_options, and the item index picks the action. Index
     * 0 runs logout, which clears local data before logging off. Index 1 dispatches the log-off
     * state directly without clearing anything. Index 2 and any other index only close the dialog.
     */
    public void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setIcon(R.drawable.icon);
        builder.setItems(R.array.logout_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        logout();
                        dialog.dismiss();
                        break;

                    case 1:
                        OncamApplication.getInstance().
                            getFSM().dispatchState(AppStateFlow.logOffState, activity);
                        dialog.dismiss();
                        break;
                    case 2:
                        dialog.dismiss();
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void logout() {
        // The clearing runs on the database executor. Because the log-off is in finally, it is
        // always posted, even when clearing a DAO throws.
        DbTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {

                try {
                    CommonUtils.clearDownloadDao();
                    CommonUtils.clearVideoRecordingDao();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    // Media directory removal and the log-off state change run on the named
                    // network thread, after the database work has finished.
                    AsyncNetworkThread.getInstance(
                            AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    CommonUtils.removeOncamMediaDirs();
                                    OncamApplication.getInstance().
                                        getFSM().dispatchState(AppStateFlow.logOffState, activity);
                                }
                            }
                    );
                }
            }
        });
    }

    private class PhotoSourceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Capture a photo with the camera
                case R.id.tv_take_image:
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(STORAGE_DIR,
                            TEMP_IMAGE_FILE_NAME)));
                    ProfileView.this.activity.startActivityForResult(intent, REQUEST_CODE_TAKE_IMAGE);
                    ProfileView.this.editImageOptionsContainer.setVisibility(View.INVISIBLE);
                    break;
                // Pick a photo from one of the other apps
                case R.id.tv_choose_image:
                    Intent intent2 = new Intent(Intent.ACTION_PICK, android.provider.MediaStore
                            .Images.Media.EXTERNAL_CONTENT_URI);
                    intent2.setType("image/*");
                    ProfileView.this.activity.startActivityForResult(Intent.createChooser(intent2,
                            ProfileView.this.
                                    getString(R.string.select_file)), REQUEST_CODE_PICK_IMAGE);
                    ProfileView.this.editImageOptionsContainer.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }
}
