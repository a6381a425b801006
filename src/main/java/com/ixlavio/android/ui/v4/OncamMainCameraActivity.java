/*
 * Shows a live camera preview behind a call-mode popup, and starts a host, group or single-guest
 * live call from the mode the user picks. onCreate wires the views and buttons, hides the popup
 * and builds the camera capture; onPause releases the capture and onResume rebuilds it. The main
 * button springs the popup in. The popup's dispatcher, the close button and the back key all go
 * through onPopupAction, which either springs the popup out or stores the recipients in a static
 * field and runs startLiveCall. startLiveCall rotates the button, and when the rotation ends it
 * routes the chosen action to a first-time dialog, a host call, a favorites call or a
 * selected-users call.
 */
package com.ixlavio.android.ui.v4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.components.PublicCallPopupView;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.video.BaseVideoCapture;
import com.ixlavio.android.video.VideoRenderFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This Activity displays camera feed and popup. popup will appear when user taps on 'On' button.
 */
public class OncamMainCameraActivity extends OncamFragmentBaseActivity{
    // TRACE tag
    private static final String TAG = OncamMainCameraActivity.class.getSimpleName();

    // Video capture view showing the camera feed
    private BaseVideoCapture videoCapture;

    private ImageView closeButton;
    private ImageView mainButton;
    private PublicCallPopupView publicCallPopup;

    /**
     * Dimming layer that is shown and hidden together with the popup and the close button.
     */
    private LinearLayout blackScreen;

    /**
     * Shared by the opening and closing springs, so a new popup animation cannot start while one
     * is still running.
     */
    private boolean animating;

    /**
     * Created in onCreate and kept attached to videoLayout for the activity's lifetime; only the
     * capture view inside it is removed and re-added.
     */
    private FrameLayout videoContainer = null;
    public RelativeLayout videoLayout = null;

    private ImageButton chatViewButton;
    private ImageButton gridViewButton;

    /**
     * Values returned under EXTRA_START_POSITION to the activity that started this one, so it can
     * tell which view the user asked for.
     */
    public static final int RESULT_CHAT_VIEW = 30001;
    public static final int RESULT_GRID_VIEW = 30002;
    public static final String EXTRA_START_POSITION = "StartPostionFlag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "");

        OncamApplication app = (OncamApplication) this.getApplication();
        if (app.isAppNullState()) {
            // App state is lost, hand over to the state machine
            this.finish();
            // finish() only schedules the close, so this dispatch still runs in the same call. No
            // views or camera are set up on this path.
            app.getFSM().dispatchState(AppStateFlow.reOpenState);
        } else {
            // Window features must be requested before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.v4_oncam_mainlivecamera_activity_layout);

            // Here is the popup view, displays options
            publicCallPopup = (PublicCallPopupView) this
                    .findViewById(R.id.v4_publiccall_popup);

            publicCallPopup.loadContacts();

            PublicCallPopupView.CallDispatcher dispatcher = (new PublicCallPopupView.CallDispatcher() {
                @Override
                public void dispatch(final int action, final List<String> recipients) {
                    onPopupAction(action, recipients);
                }
            });

            blackScreen = (LinearLayout) this
                    .findViewById(R.id.v4_oncam_blackscreen);
            // Popup selections reach onPopupAction through this listener as an action code plus
            // the chosen recipient ids.
            publicCallPopup.listener = dispatcher;
            closeButton = (ImageView) this
                    .findViewById(R.id.v4_home_oncamclose_button);

            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Uses the same 10005 close path as the back key, so the popup springs out
                    // instead of vanishing.
                    onPopupAction(10005, null);
                }
            });

            // Button to open the pop-up to start a call
            mainButton = (ImageView) this
                    .findViewById(R.id.v4_home_oncammain_button);

            mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while the popup is already shown, so a second opening spring
                    // cannot run over the first.
                    if (!isPopupVisible())
                        showPopup();
                }
            });

            chatViewButton = (ImageButton) this
                    .findViewById(R.id.v4_goto_chatview_btn);

            chatViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_START_POSITION, RESULT_CHAT_VIEW);
                    // RESULT_OK carries RESULT_CHAT_VIEW (30001) under EXTRA_START_POSITION back
                    // to the caller. The grid button below does the same with 30002.
                    setResult(RESULT_OK, intent);
                    OncamMainCameraActivity.this.finish();
                }
            });

            gridViewButton = (ImageButton) this
                    .findViewById(R.id.v4_goto_grid_btn);
            gridViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_START_POSITION, RESULT_GRID_VIEW);
                    setResult(RESULT_OK, intent);
                    OncamMainCameraActivity.this.finish();
                }
            });

            // The popup, close button and black screen start invisible; they appear only after the
            // main button is tapped.
            hideControls();

            // video container to display video
            videoContainer = new FrameLayout(OncamMainCameraActivity.this);
            videoLayout = (RelativeLayout) findViewById(R.id.videos);

            // initialize video capture
            initVideoCapture();
        }
    }

    // Set-up video capture
    private void initVideoCapture() {
        Log.DEBUG(TAG, "initializing videoCaptureView");
        // The camera used follows the facing that UiUtils reports at creation time; the capture is
        // built here, in onCreate, and again in onResume after a pause released it.
        videoCapture = VideoRenderFactory.createVideoCapture(
                OncamMainCameraActivity.this, UiUtils.getCameraFacing());
        // The capture goes into the container, and the container goes into the layout once.
        // Because of that, onResume only has to add a new capture to the existing container.
        videoContainer.addView(videoCapture);
        videoLayout.addView(videoContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.TRACE(TAG, "");
        // A capture is built only when a pause has released it and onCreate took the normal path;
        // on first start initVideoCapture has already built one.
        if (this.videoCapture == null && this.videoContainer != null) {
            videoCapture = VideoRenderFactory.createVideoCapture(
                    OncamMainCameraActivity.this, UiUtils.getCameraFacing());
            videoContainer.addView(videoCapture);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.TRACE(TAG, "");

        // release the camera
        if (this.videoCapture != null) {
            // The camera is released on every pause and rebuilt on resume; it is also null when
            // onCreate took the lost-state path.
            videoCapture.destroy();
            // The view is removed before the reference is cleared, so the next onResume adds a
            // single fresh capture to an empty container.
            videoContainer.removeView(videoCapture);
            videoCapture = null;
        }
    }

    /**
     * Closes the popup if it is visible, otherwise leaves the activity.
     */
    @Override
    public void onBackPressed() {
        Log.TRACE(TAG, "");
        // Back first closes an open popup, and it leaves the activity only when no popup is
        // showing.
        if (isPopupVisible()) {
            onPopupAction(10005, null);
        } else {
            super.onBackPressed();
        }
    }

    // START CAMERA POP UP FUNCTIONS

    /**
     * @return true if popup is visible. Visibility checked with the top level
     * container of popup.
     */
    public boolean isPopupVisible() {
        // showControls sets VISIBLE before the opening spring starts, so the popup counts as
        // visible for the whole opening animation. hideControls uses INVISIBLE, which counts as
        // hidden.
        return publicCallPopup.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the popup controls and animates the popup view in.
     */
    public void showPopup() {
        if (!animating) {
            showControls();
            animating = true;
            // Height and top are read once, before the spring moves anything, so every update
            // offsets from the same base. A rebound spring starts at 0, so setEndValue(1) drives
            // it from 0 toward 1.
            final int height = publicCallPopup.getHeight();
            final float top = publicCallPopup.getTop();
            Spring spring = SpringSystem.create().createSpring();

            spring.addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    float toScale = value;
                    // Above 1 the spring is overshooting, and squaring makes the bulge stronger.
                    // For example, 1.1 gives a scale of 1.21, while 0.8 stays 0.8.
                    if (value > 1) {
                        toScale = value * value;
                    }
                    publicCallPopup.setScaleX(toScale);
                    publicCallPopup.setScaleY(toScale);
                    // Moves the popup down by half its unscaled height times the missing fraction.
                    // With height 400 and value 0.5, the popup sits at top + 100; at value 1 it
                    // sits at top.
                    value = (1 - value) * height / 2.0f;
                    publicCallPopup.setY(top + value);
                }

                @Override
                public void onSpringAtRest(Spring spring) {
                    animating = false;
                    // If a call action hid the popup while the spring was still moving, the popup
                    // is no longer visible, so the close button stays hidden.
                    if (isPopupVisible()) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                    super.onSpringAtRest(spring);
                }
            });
            spring.setEndValue(1);
        }
    }

    /**
     * Popup allows caller to choose his/her mode to make a call
     *
     * @param action     the chosen call mode; 10005 closes the popup
     * @param recipients selected user ids, if any
     */
    public void onPopupAction(int action, List<String> recipients) {

        // Any action other than 10005 hides the popup at once, without an animation, and starts
        // the call.
        if (action != 10005) {
            hideControls();
            // Clears the guard right away so the popup can be reopened. A still-running opening
            // spring later sets it false again, and because the popup is hidden by then it leaves
            // the close button hidden.
            animating = false;
            // The recipients pass through this static field, which startSelectedUsersCall and the
            // 10004 branch read later.
            OncamPublicPopUpActivity.selectedUserIds = recipients;
            startLiveCall(mainButton, action);
        } else {
            if (!animating) {
                animating = true;

                final int height = publicCallPopup.getHeight();
                final float top = publicCallPopup.getTop();

                Spring spring = SpringSystem.create().createSpring();
                spring.addListener(new SimpleSpringListener() {
                    @Override
                    public void onSpringUpdate(Spring spring) {
                        float value = (float) spring.getCurrentValue();
                        // Mirrors the opening curve, so the scale falls from 1 to 0. If the spring
                        // overshoots past 1, the value goes negative and Math.max holds the scale
                        // at 0. For example, at spring value 0.25 the scale is 0.75 and the popup
                        // sits at top + 0.25 × height / 2.
                        value = 1 - value;
                        float toScale = Math.max(0f, value);
                        if (value > 1) {
                            toScale = value * value;
                        }
                        publicCallPopup.setScaleX(toScale);
                        publicCallPopup.setScaleY(toScale);
                        value = (1 - value) * height / 2.0f;
                        publicCallPopup.setY(top + value);
                    }

                    @Override
                    public void onSpringAtRest(Spring spring) {
                        // Hides the controls only when the spring rests; at that point the scale
                        // is about 0, and the next showPopup grows it again from 0.
                        hideControls();
                        animating = false;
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
    // END CAMERA POP UP FUNCTIONS

    /**
     * Changes visibility of all controls
     */
    private void showControls() {
        closeButton.setVisibility(View.VISIBLE);
        publicCallPopup.setVisibility(View.VISIBLE);
        blackScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Changes visibility of all controls
     */
    private void hideControls() {
        closeButton.setVisibility(View.INVISIBLE);
        publicCallPopup.setVisibility(View.INVISIBLE);
        blackScreen.setVisibility(View.INVISIBLE);
    }

    /**
     * Initialize the chat call.
     */
    private void startLiveCall(ImageView oncamButton, int callType) {

        // Have we pressed the first time, if so, show the dialog.
        final AppPreferences settings = new AppPreferences();
        // The flag defaults to true, so the first use shows the dialog. Only the OK button in
        // showFirstTimeDialog writes false.
        final boolean firstTime = settings.getBoolean("firstOncamBtn", true);

        Log.DEBUG(TAG, "User clicked ON button");
        // Turns the button 225 degrees about its own centre over 200 ms. The call is dispatched
        // only when this animation ends.
        final RotateAnimation rotateAnim = new RotateAnimation(0.0f, 225.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(200);
        final ImageView imageView = oncamButton;
        final int callTypeIdentifier = callType;
        rotateAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The activity can finish during the 200 ms animation, for example through the
                // chat or grid buttons. In that case no call or dialog is started.
                if (!isFinishing()) {
                    Log.DEBUG(TAG, "starting live call as host");
                    switch (callTypeIdentifier) {
                        case 10001:
                            // firstTime was read when this startLiveCall began. Pressing OK in the
                            // dialog stores false and calls startLiveCall again, which rotates the
                            // button once more and then takes the host-call branch.
                            if (firstTime) {
                                showFirstTimeDialog(imageView, callTypeIdentifier);
                            } else {
                                OncamLiveChat.startHostCall(OncamMainCameraActivity.this, null, null);
                            }
                            break;
                        case 10002:
                            OncamMainCameraActivity.this.startFavoritesCall();
                            break;
                        case 10003:
                            OncamMainCameraActivity.this.startSelectedUsersCall();
                            break;
                        case 10004:
                            if (OncamPublicPopUpActivity.selectedUserIds != null
                                    && OncamPublicPopUpActivity.selectedUserIds.size() > 0) {
                                // no action for this mode
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    Log.DEBUG(TAG, "Activity finished before animation has finished");
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        oncamButton.startAnimation(rotateAnim);
    }

    private void startFavoritesCall() {
        Log.TRACE(TAG, "");
        ArrayList<PeopleInfo> peopleInfos = new ArrayList<>();
        CacheHelper cacheHelper = CacheHelper.getInstance(this);
        UserContactDao userContactDao = cacheHelper.getUserContactDao();
        // Reads the current user's cached contacts in section "0". A LIKE pattern of "%%" matches
        // any non-null full name, so rows with a null name are left out.
        List<UserContact> contacts = userContactDao
                .queryBuilder()
                .where(UserContactDao.Properties.Section.eq("0"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance()
                                .getSession().getCurrentUser().getUserId())),
                        UserContactDao.Properties.FullName.like("%%")).list();

        if (contacts != null) {
            for (UserContact contact : contacts) {
                peopleInfos.add(new PeopleInfo(contact));
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        // Section "1" contacts are added after section "0", so a section "0" contact is the one
        // picked for guest details when both qualify.
        contacts = userContactDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("1"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance()
                                .getSession().getCurrentUser().getUserId())),
                        UserContactDao.Properties.FullName.like("%%")).list();
        if (contacts != null) {
            for (UserContact contact : contacts) {
                peopleInfos.add(new PeopleInfo(contact));
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        ArrayList<Integer> favoriteUserIds = new ArrayList<>();

        String guestId = "";
        String guestName = "";
        String guestFirstName = "";
        String guestLastName = "";
        String guestImageUrl160 = "";
        String guestImageUrl75 = "";
        boolean got = false;
        for (int i = 0; i < peopleInfos.size(); i++) {
            int id = -1;
            try {
                // Takes the part before the first '@' as the numeric id; for example, "12@host"
                // gives 12. A non-numeric or null userid throws, the catch leaves id at -1, and
                // the entry is skipped.
                id = Integer.parseInt(peopleInfos.get(i).userid.split("@")[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Skips unparsable entries and the signed-in user. Duplicate ids across both sections
            // are kept only once.
            if (id != -1 && id != OncamApplication.getInstance().getSession().getCurrentUserId()) {
                if (!favoriteUserIds.contains(id)) {
                    favoriteUserIds.add(id);
                    // The first accepted contact supplies the guest details. These are used only
                    // when exactly one id is collected, and then they belong to that same contact.
                    if (!got) {
                        // The guest id is rebuilt from the parsed number plus a fixed suffix, not
                        // copied from the contact's userid.
                        guestId = id + "@messaging.example";
                        guestName = peopleInfos.get(i).username;
                        guestFirstName = peopleInfos.get(i).firstName;
                        guestLastName = peopleInfos.get(i).lastName;
                        guestImageUrl160 = peopleInfos.get(i).getUrl1();
                        guestImageUrl75 = peopleInfos.get(i).getUrl2();
                        got = true;
                    }
                }
            }
        }

        if (favoriteUserIds.size() > 0) {
            // Copies the ids into an int array in the order they were found.
            int[] ids = new int[favoriteUserIds.size()];
            Iterator<Integer> iterator = favoriteUserIds.iterator();
            for (int i = 0; i < ids.length; i++) {
                ids[i] = iterator.next();
            }

            // Two or more distinct ids start a group call with code 2004. A single id starts a
            // one-guest call with the details captured above.
            if (ids.length > 1) {
                Log.DEBUG(TAG, "more than one guest");
                OncamLiveChat.startGroupCall(OncamMainCameraActivity.this, null, ids,
                        2004, null, null);
            } else {
                Log.DEBUG(TAG, "guest params: "
                        + guestId + ", " + guestName + ", "
                        + guestFirstName + ", " + guestLastName + ", "
                        + guestImageUrl160 + ", " + guestImageUrl75);
                OncamLiveChat.startSingleGuestCall(OncamMainCameraActivity.this, 1, guestId,
                        guestName, guestFirstName, guestLastName, guestImageUrl160, guestImageUrl75, null,
                        null);
            }
        } else {
            Log.ERROR(TAG, "empty member infos");
            // Reached when there are no contacts, or every contact was unparsable or the user's
            // own entry.
            UiUtils.showInfoDialog(getString(R.string.favorite_member_list_is_empty), null,
                    OncamMainCameraActivity.this, null);
        }
    }

    private void startSelectedUsersCall() {
        Log.TRACE(TAG, "");
        // The list was stored by onPopupAction just before the rotation animation started.
        if (OncamPublicPopUpActivity.selectedUserIds != null && OncamPublicPopUpActivity.selectedUserIds.size() > 0) {
            ArrayList<Integer> userIds = new ArrayList<>();
            for (int j = 0; j < OncamPublicPopUpActivity.selectedUserIds.size(); j++) {
                int userId = -1;
                try {
                    // Each entry is parsed whole, with no '@' split. For example, "12" gives 12,
                    // but "12@host" throws, stays at -1 and is dropped.
                    userId = Integer.parseInt(OncamPublicPopUpActivity.selectedUserIds.get(j));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (userId != -1 && userId != OncamApplication.getInstance().getSession().getCurrentUserId()) {
                    if (!userIds.contains(userId)) {
                        userIds.add(userId);
                    }
                }
            }

            // This count can be zero even with a non-empty list, which leads to the "invalid"
            // dialog rather than the "no selected users" one.
            if (userIds.size() > 0) {
                int[] ids = new int[userIds.size()];
                Iterator<Integer> iterator = userIds.iterator();
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = iterator.next();
                }

                if (ids.length > 1) {
                    Log.DEBUG(TAG, "more than one guest");
                    // Same shape as the favorites call, but with group code 2005.
                    OncamLiveChat.startGroupCall(OncamMainCameraActivity.this, null, ids,
                            2005, null, null);
                } else {
                    Log.DEBUG(TAG, "only one guest");
                    String guestId = ids[0] + "@messaging.example";
                    String guestName = "";
                    String guestFirstName = "";
                    String guestLastName = "";
                    String guestImageUrl160 = "";
                    String guestImageUrl75 = "";
                    // look up the guest's details among the cached contacts
                    ArrayList<PeopleInfo> peopleInfos = new ArrayList<>();
                    CacheHelper cacheHelper = CacheHelper.getInstance(OncamMainCameraActivity.this);
                    UserContactDao userContactDao = cacheHelper.getUserContactDao();
                    List<UserContact> contacts = userContactDao
                            .queryBuilder()
                            .where(UserContactDao.Properties.Section.eq("0"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication
                                            .getInstance().getSession().getCurrentUser().getUserId())),
                                    UserContactDao.Properties.FullName.like("%%")).list();

                    if (contacts != null) {
                        for (UserContact contact : contacts) {
                            peopleInfos.add(new PeopleInfo(contact));
                        }
                    } else {
                        Log.DEBUG(TAG, "null peopleInfos");
                    }

                    contacts = userContactDao.queryBuilder()
                            .where(UserContactDao.Properties.Section.eq("1"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication
                                            .getInstance().getSession().getCurrentUser().getUserId())),
                                    UserContactDao.Properties.FullName.like("%%")).list();
                    if (contacts != null) {
                        for (UserContact contact : contacts) {
                            peopleInfos.add(new PeopleInfo(contact));
                        }
                    } else {
                        Log.DEBUG(TAG, "null peopleInfos");
                    }

                    // Searches both cached sections for the single guest's display details.
                    for (int i = 0; i < peopleInfos.size(); i++) {
                        int id = -1;
                        try {
                            id = Integer.parseInt(peopleInfos.get(i).userid.split("@")[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Stops at the first match. If no cached contact matches, the name and
                        // image fields stay empty strings and the call still starts.
                        if (id == ids[0]) {
                            guestName = peopleInfos.get(i).username;
                            guestFirstName = peopleInfos.get(i).firstName;
                            guestLastName = peopleInfos.get(i).lastName;
                            guestImageUrl160 = peopleInfos.get(i).getUrl1();
                            guestImageUrl75 = peopleInfos.get(i).getUrl2();

                            break;
                        }
                    }

                    Log.DEBUG(TAG, "guest params: "
                            + guestId + ", " + guestName + ", "
                            + guestFirstName + ", " + guestLastName + ", "
                            + guestImageUrl160 + ", " + guestImageUrl75);
                    OncamLiveChat.startSingleGuestCall(OncamMainCameraActivity.this, 1,
                            guestId, guestName, guestFirstName, guestLastName, guestImageUrl160,
                            guestImageUrl75, null, null);
                }
            } else {
                // The list had entries, but none parsed to an id other than the signed-in user's.
                Log.ERROR(TAG, "invalid selected users");
                String title = getString(R.string.invalid_selected_users);
                UiUtils.showInfoDialog(title, null, OncamMainCameraActivity.this, null);
            }
        } else {
            Log.ERROR(TAG, "no selected users");
            String title = getString(R.string.no_selected_users);
            UiUtils.showInfoDialog(title, null, OncamMainCameraActivity.this, null);
        }
    }

    private void showFirstTimeDialog(final ImageView imageView, final int callTypeIdentifier) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.first_onbutton_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Stores false before retrying, so the retried startLiveCall starts the
                        // host call instead of showing this dialog again.
                        new AppPreferences().edit().putBoolean("firstOncamBtn", false).commit();
                        OncamMainCameraActivity.this.startLiveCall(imageView, callTypeIdentifier);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel changes nothing, so the flag stays true and the dialog appears again
                    // on the next 10001 action.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }
}
