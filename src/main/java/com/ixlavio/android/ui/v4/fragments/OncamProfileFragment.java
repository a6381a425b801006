/*
 * Shows a user's profile (avatar, cover image, names, location, follower and following counts) and
 * wires the buttons for contacting that user, following them, joining their live call and toggling
 * the contact permissions granted to them. The hosting OncamProfileActivity drives it: bindProfile
 * fills the views and installs the click listeners, loadPermissions supplies the five permission
 * codes that refreshButtons turns into button states, and handleFollowStatus reacts to follow
 * results. Toggle clicks change the shared permissions object in place. Turning a toggle off is
 * sent at once, while turning one on sets an active flag and starts a 15-second countdown whose
 * end, or onDestroy, reports the flags back. Receivers registered between onResume and onPause
 * refresh the join-live button and the avatar, and picked photos pass through one temp file and a
 * crop screen before being scaled and uploaded.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.Conversation;
import com.ixlavio.android.model.OtherUserProfileInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.ui.v4.OncamCropImageActivity;
import com.ixlavio.android.ui.v4.OncamFollowActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.dataset.DataSetManager;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.jivesoftware.smackx.packet.AdHocCommandData;

/**
 * Fragment for displaying profile of current or other user.
 * The associated data is loaded in {@link com.ixlavio.android.ui.v4.OncamProfileActivity}
 * and bound using {@link #bindProfile} method.
 */
public class OncamProfileFragment extends BaseFragment{


    /**
     * Tag used by every log call in this class, taken from the simple class name.
     */
    private static final String TAG = OncamProfileFragment.class.getSimpleName();

    /**
     * Codes for the action a click has started. Only one is held at a time, in pendingAction.
     * handleFollowStatus compares against ACTION_FOLLOW; the other codes are stored by their click
     * handlers but not read in this class.
     */
    private static final int ACTION_PRIV_CALL = 1001,
            ACTION_PRIV_CHAT = 1002,
            ACTION_PUB_CALL = 1003,
            ACTION_DROP_IN = 1004,
            ACTION_FOLLOW = 1005;

    /**
     * Follow button backgrounds: blue while the viewer does not follow the user, grey while they
     * do. Both bindProfile and refreshButtons choose between them from profileInfo.isFollow.
     */
    private final int blueButtonResId = R.drawable.btn_circular_blue;
    private final int greyButtonResId = R.drawable.btn_circular_grey;

    /**
     * Set in onCreate and used only by the text chat button to load cached conversations for
     * userId before opening the conversation screen.
     */
    private DataSetManager conversationDataset = null;
    /**
     * -1 means no action is pending. The toggle click handlers set it, and handleFollowStatus
     * resets it to -1 after every status it receives.
     */
    private int pendingAction = -1;

    /**
     * Set true when the matching toggle is switched on and false when it is switched off. onFinish
     * of the countdown and onDestroy pass all three flags to updateProfilePermissions; only
     * onFinish clears them back to false afterwards.
     */
    private boolean privateCallActive = false;
    private boolean privateChatActive = false;
    private boolean dropInActive = false;

    private static final int AVATAR_SIZE_PX = 300;
    /**
     * Edge length of the square avatar produced by processCroppedPhoto. The cropped image is
     * scaled to 300 by 300 whatever its aspect ratio, so a non-square crop is stretched.
     */
    private static final int PHOTO_SIZE_PX = 300;

    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions backgroundOptions;

    /**
     * At most one countdown runs at a time; startLiveCountdown cancels the previous one before
     * creating another, and cancelLiveCountdown nulls it so a second cancel does nothing.
     */
    private CountDownTimer liveCountdown;

    /**
     * Cast from getActivity in onCreate, so the fragment must be hosted by OncamProfileActivity or
     * onCreate throws ClassCastException.
     */
    private OncamProfileActivity profileActivity;

    /**
     * Id of the user whose profile is shown. bindProfile reads it from the "userid" extra and
     * falls back to the current user's id, so comparing it with the session user decides whether
     * this is the viewer's own profile.
     */
    private int userId;
     /**
      * callType and groupId are filled by updateJoinLiveButton from the cached live contact and
      * passed to joinLiveCall. When the user is not live they are not cleared and keep any earlier
      * values.
      */
     private  String callType ;
     private String groupId ;
    private ImageView backgroundImage;
    private RoundedImageView avatarImage;
    private TextView fullNameText;
    private TextView nicknameText;
    private TextView locationText;
    private View reverseToolbar;
    private View liveViewsContainer;
    private View followersContainer;
    private View followingContainer;
    private ImageView publicMarkImage;
    private ImageView chatButton;
    private ImageView videoButton;
    private ImageView dropInButton;
    private TextView liveViewsText;
    private TextView followersText;
    private TextView followingText;
    private View followBar;
    private  TextView followText;
    private View forwardToolbar;
    private TextView forwardToolbarTitle;
    private ImageView privateCallButton;
    private ImageView privateChatButton;
    private ImageView publicCallButton;
    private ImageView dropInCallButton;
    private ImageView       joinLiveButton;
    private TextView        unusedText;
    private TextView        postsText;
    private TextView        qrCodeText;
    /**
     * Created once with the fragment so that the same instance registered in onResume is the one
     * unregistered in onPause.
     */
    private RefreshRecentListReceiver refreshRecentReceiver = new RefreshRecentListReceiver();

    /**
     * Null until bindProfile gets non-null data. refreshButtons and the QR code listener check for
     * null before reading it.
     */
    private OtherUserProfileInfo profileInfo;
    /**
     * Null until loadPermissions runs. Every click handler that reads or changes it returns early
     * while it is null, so buttons do nothing until permissions arrive.
     */
    private AdHocCommandData.ItemForDropInPermission permissions;

    /**
     * Listens for the "Profile_PhotoFilter" broadcast so the avatar can be reloaded when a new
     * photo URL is published for this profile.
     */
    public ProfileChangeBroadcsatReceiver photoChangeReceiver = new ProfileChangeBroadcsatReceiver();

    /**
     * Called from outside to show the live view count. It does nothing if onCreateView has not yet
     * found the view; otherwise it makes the label visible and formats the number with
     * CommonUtils.getHumanReadableInt.
     */
    public void setLiveViewCount(int count) {
        if (liveViewsText != null) {
            liveViewsText.setVisibility(View.VISIBLE);
            liveViewsText.setText(CommonUtils.getHumanReadableInt(count));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.INFO(TAG, "");
        super.onCreate(savedInstanceState);

        // Dataset manager for loading conversation info from cache
        conversationDataset = DataSetManager.getInstance(OncamApplication.getInstance());

        // Kept as a field so listeners and callbacks can reach activity methods such as
        // sendPermissionUpdate and showMessageDialog without casting each time.
        profileActivity = (OncamProfileActivity) getActivity();

        // Options for avatar images
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Options for cover images
        backgroundOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_profilebg)
                .showImageOnFail(R.drawable.default_profilebg)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * Reuses the view returned by BaseFragment when it provides one and only inflates the profile
     * layout otherwise. Inflating with a null parent means the root's layout params are not
     * applied from a parent here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        Log.INFO(TAG, "");
        ViewGroup rootView =
                (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.v4_oncam_profile_fragment, null);
        }

        backgroundImage = (ImageView) rootView.findViewById(R.id.img_canvas);
        avatarImage = (RoundedImageView) rootView.findViewById(R.id.rimg_profile_avatar);
        fullNameText = (TextView) rootView.findViewById(R.id.txt_fullname);
        nicknameText = (TextView) rootView.findViewById(R.id.txt_nickname);
        locationText = (TextView) rootView.findViewById(R.id.txt_location);
        reverseToolbar = rootView.findViewById(R.id.view_reverse_toolbar);
        liveViewsContainer = rootView.findViewById(R.id.view_live_views);
        followersContainer = rootView.findViewById(R.id.view_followers);
        followingContainer = rootView.findViewById(R.id.view_following);
        publicMarkImage = (ImageView) rootView.findViewById(R.id.img_public_mark);
        chatButton = (ImageView) rootView.findViewById(R.id.img_chat);
        videoButton = (ImageView) rootView.findViewById(R.id.img_video);
        dropInButton = (ImageView) rootView.findViewById(R.id.img_dropin);
        liveViewsText = (TextView) rootView.findViewById(R.id.txt_live_views);
        followersText = (TextView) rootView.findViewById(R.id.txt_followers);
        followingText = (TextView) rootView.findViewById(R.id.txt_following);
        followBar = rootView.findViewById(R.id.view_followbar);
        followText = (TextView) rootView.findViewById(R.id.txt_follow);
        forwardToolbar = rootView.findViewById(R.id.view_forward_toolbar);
        forwardToolbarTitle = (TextView) rootView.findViewById(R.id.txt_forward_toolbar_title);
        privateCallButton = (ImageView) rootView.findViewById(R.id.img_private_call);
        privateChatButton = (ImageView) rootView.findViewById(R.id.img_private_text_chat);
        publicCallButton = (ImageView) rootView.findViewById(R.id.img_public_call);
        dropInCallButton = (ImageView) rootView.findViewById(R.id.img_drop_in_call);
        joinLiveButton = (ImageView) rootView.findViewById(R.id.join_live);
        postsText = (TextView) rootView.findViewById(R.id.txt_posts);
        qrCodeText = (TextView) rootView.findViewById(R.id.my_qr_code);

        // All three bars stay hidden until bindProfile knows whether the shown profile belongs to
        // the viewer; only then are they shown for other users.
        reverseToolbar.setVisibility(View.GONE);
        followBar.setVisibility(View.GONE);
        forwardToolbar.setVisibility(View.GONE);

        // Installed here rather than in bindProfile so the QR code label responds even before
        // profile data is bound; the listener itself handles a missing profile with a toast.
        qrCodeText.setOnClickListener( new QrCodeClickListener() );
        return rootView;
    }

    @Override
    public void onResume() {
        // Action strings must match the ones the senders broadcast. These registrations are undone
        // in onPause, so broadcasts sent while the fragment is paused are not received.
        getActivity().registerReceiver(refreshRecentReceiver, new IntentFilter("RefreshRecentList"));
        getActivity().registerReceiver(photoChangeReceiver, new IntentFilter("Profile_PhotoFilter"));
        // Rechecks the cache every time the fragment returns to the foreground, since the user may
        // have gone live or stopped while another screen was shown.
        updateJoinLiveButton();


        // Starting a call, drop-in or chat disables the other contact buttons to block a second
        // action. Coming back to this screen turns all three on again; each is null-checked
        // because onResume can run before the views exist.
        if( videoButton != null )
            videoButton.setEnabled(true);

        if( chatButton!=null)
            chatButton.setEnabled(true);

        if( dropInButton!=null)
            dropInButton.setEnabled(true);

        super.onResume();

        Log.TRACE(TAG, "");
    }

    @Override
    public void onPause() {
        // Must mirror onResume exactly: unregistering a receiver that is not registered throws
        // IllegalArgumentException, so registration and removal stay paired in these two
        // callbacks.
        getActivity().unregisterReceiver(refreshRecentReceiver);
        getActivity().unregisterReceiver(photoChangeReceiver);
        super.onPause();
        Log.TRACE(TAG, "");
    }

    @Override
    public void onDestroy() {
        Log.INFO(TAG, "");

        // Reports the current active flags before the fragment goes away, so a toggle switched on
        // within the last 15 seconds is not lost when the countdown is cancelled on the next line.
        profileActivity.updateProfilePermissions(privateChatActive, privateCallActive, dropInActive);

        // Cancelled after reporting so onFinish cannot fire later against a destroyed fragment and
        // report the same flags a second time.
        cancelLiveCountdown();
        super.onDestroy();
    }

    /**
     * Looks up cached contacts in the recent section whose moderator id is the shown user and
     * whose owner is the current user, and returns the first one marked live, or null. For
     * example, with two matches where only the second is live, the second is returned.
     */
    private UserContact findLiveContact() {
        Log.DEBUG(TAG, "currentUserID" + userId);
        List<UserContact> list = CacheHelper
                .getInstance(getActivity())
                .getUserContactDao()
                .queryBuilder()
                .where(UserContactDao.Properties.Section.eq(CacheHelper.RECENTSECTION),
                        UserContactDao.Properties.ModeratorId.eq(this.userId),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())))
                .list();
        // Order is whatever the query returns; no sort is applied, so with several live entries
        // the first in that order wins.
        for (UserContact u : list) {
            if (u.isLive()) {
                return u;
            }
        }
        return null;
    }

    /**
     * Shows the join-live button only for another user who has a live entry in the recent contacts
     * cache. The viewer's own profile always hides it.
     */
    private void updateJoinLiveButton() {
        if (isOwnProfile()) {
            joinLiveButton.setVisibility(View.GONE);
        } else {
            UserContact u = findLiveContact();
            if (u != null && u.isLive()) {
                // Stored for the join-live click, which passes both values to
                // OncamLiveChat.joinLiveCall.
                callType = u.getCalltype();
                groupId = u.getGroupId();
                Log.DEBUG(TAG, "user is live. Call type: " + callType + ", groupId: " + groupId);
                joinLiveButton.setVisibility(View.VISIBLE);
            } else {
                Log.DEBUG(TAG, "user isnt live");
                joinLiveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Recomputes the join-live button whenever a "RefreshRecentList" broadcast arrives while the
     * fragment is resumed.
     */
    private class RefreshRecentListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateJoinLiveButton();
        }
    }
    /**
     * Binds profile data of user to this fragment
     *
     * @param intent       Intent carrying the user id
     * @param profileInfo  Profile data
     */
    public void bindProfile(Intent intent, final OtherUserProfileInfo profileInfo) {
        Log.INFO(TAG, "");
        // With null data the method returns before userId is read or any listener is attached, so
        // the buttons keep no click handlers until a later call succeeds.
        if (profileInfo == null) {
            Log.ERROR(TAG, "Error: ProfileFeedUserData is null");
            return;
        }
        // When the intent has no "userid" extra the current user's id is used, which makes
        // isOwnProfile true and hides the contact toolbars below.
        userId = intent.getIntExtra("userid", OncamApplication.getInstance().getSession().getCurrentUserId());
        this.profileInfo = profileInfo;

        // Each show method fills one view from the new data; images load in the background through
        // ImageLoader.
        showAvatar(this.profileInfo.profilePicture);
        displayBackground(this.profileInfo.canvasImage);
        showUserName(this.profileInfo.userName);
        showFullName(this.profileInfo.firstName, this.profileInfo.lastName);
        showLocation(this.profileInfo.location);

        // The title is built from a string resource with the user name as its argument; skipped
        // when the host activity reference is missing.
        if (profileActivity != null) {
            forwardToolbarTitle.setText(profileActivity.getString(
                    R.string.profile_control_how_he_can_contact_you,
                    this.profileInfo.userName));
        }

        // showLiveViews only logs the count; the label is filled through setLiveViewCount instead.
        showLiveViews(this.profileInfo.views);
        showFollowersCount(this.profileInfo.followersCount);
        showFollowingCount(this.profileInfo.followingsCount);

        // Contact and follow bars appear only when viewing someone else, matching the hidden state
        // set in onCreateView.
        if (isOwnProfile()) {
            reverseToolbar.setVisibility(View.GONE);
            followBar.setVisibility(View.GONE);
            forwardToolbar.setVisibility(View.GONE);
        } else {
            reverseToolbar.setVisibility(View.VISIBLE);
            followBar.setVisibility(View.VISIBLE);
            forwardToolbar.setVisibility(View.VISIBLE);
        }

        // Joining a live call needs the id of the most recent call with this user from the call
        // history cache; without a usable id the user sees a toast instead.
        joinLiveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View view ) {
                Log.DEBUG(TAG, "user clicked the join live button");
                // "0" is the fallback that makes the check below show the toast; it stays "0" when
                // the query finds nothing or throws.
                String lastCallId = "0";
                // get the call id of the last call with this user
                try {
                    // Newest call history entry owned by the current user with the shown user,
                    // ordered by timestamp descending and limited to one row.
                    List<CallHistoryDto> callItems = CacheHelper
                            .getInstance( profileActivity )
                            .getCallHistoryDao()
                            .queryBuilder()
                            .where(CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())), CallHistoryDao.Properties.User_H.eq(userId))
                            .orderDesc(CallHistoryDao.Properties.Timestamp_H)
                            .limit(1)
                            .list();

                    if( callItems != null && !callItems.isEmpty() ) {
                        CallHistoryDto itemTemp = callItems.get(0);
                        if( itemTemp != null )
                            lastCallId = itemTemp.getCallHistoryCallid();
                        else
                            lastCallId = "0";
                    }
                    else
                        lastCallId = "0";

                }
                catch(Exception e) {
                }
                // Proceeds only for an id that is non-null, not blank and not "0" or "-1" after
                // trimming. For example " -1 " trims to "-1" and ends in the toast, while "57"
                // starts the join.
                if( lastCallId != null && lastCallId.trim().length() !=0 && !lastCallId.trim().equals("0") && !lastCallId.trim().equals("-1")) {

                    // Blocks the other contact actions while the join starts; onResume enables
                    // them again when the user returns.
                    videoButton.setEnabled(false);
                    chatButton.setEnabled(false);
                    dropInButton.setEnabled(false);
                    // The picture argument for the join call is prepared from the profile picture
                    // by UiUtils.prepareLiveCallXmppMessage.
                    String myCartoonPic = UiUtils.prepareLiveCallXmppMessage(OncamProfileFragment.this.profileInfo.profilePicture);

                    OncamLiveChat.joinLiveCall(
                            OncamProfileFragment.this.getActivity(),
                            userId,
                            OncamProfileFragment.this.profileInfo == null ? null : OncamProfileFragment.this.profileInfo.userName,
                            myCartoonPic,
                            lastCallId,
                            callType,
                            groupId );
                } else
                    UiUtils.showToast( profileActivity, R.string.unable_to_join_call );

            }
        } );

        // Followers counter click listener
        followersContainer.setOnClickListener(new View.OnClickListener() {
            // Opens the follow list in followers mode for the shown user. It is started through
            // the activity with request code 101, so the result goes to OncamProfileActivity
            // rather than this fragment.
            @Override
            public void onClick(View view) {
                Log.TRACE(TAG, "followers counter clicked");
                Intent launchIntent=new Intent(getActivity(),OncamFollowActivity.class);
                launchIntent.putExtra("userid", userId);
                launchIntent.putExtra("followers", true);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((OncamProfileActivity)(getActivity())).startActivityForResult(launchIntent,101);
            }
        });

        // Following counter click listener
        followingContainer.setOnClickListener(new View.OnClickListener() {
            // Same as the followers counter but with the "following" extra, so the follow screen
            // lists the accounts this user follows.
            @Override
            public void onClick(View view) {
                Log.DEBUG(TAG, "following counter clicked");
                Intent launchIntent=new Intent(getActivity(),OncamFollowActivity.class);
                launchIntent.putExtra("userid", userId);
                launchIntent.putExtra("following", true);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((OncamProfileActivity)(getActivity())).startActivityForResult(launchIntent,101);
            }
        });

        // Public mark click listener
        publicMarkImage.setOnClickListener(new View.OnClickListener() {
            // Opening posts needs permissions to be loaded; until then the click is ignored.
            @Override
            public void onClick(View view) {
                if (permissions == null)
                    return;
                profileActivity.openPostActivity();
            }
        });

        // Copied once at bind time; the listeners below use this copy for the user name rather
        // than rereading profileInfo.
        final String userName = profileInfo.userName;

        // Initiate video call
        videoButton.setOnClickListener(new View.OnClickListener() {
            // Starts a call to the shown user. The address is the numeric user id with a fixed
            // chat domain suffix, and the profile picture is passed for both image arguments.
            @Override
            public void onClick(View view) {
                Log.TRACE(TAG, "initiate call button clicked");

                if (permissions == null)
                    return;

                // Only the other two contact buttons are disabled; the video button itself stays
                // enabled, and onResume re-enables all of them.
                chatButton.setEnabled(false);
                dropInButton.setEnabled(false);

                OncamLiveChat.startCall(
                        OncamProfileFragment.this.getActivity(),
                        1,
                        OncamProfileFragment.this.userId + "@chat.example",
                        userName,
                        OncamProfileFragment.this.profileInfo.firstName,
                        OncamProfileFragment.this.profileInfo.lastName,
                        OncamProfileFragment.this.profileInfo.profilePicture,
                        OncamProfileFragment.this.profileInfo.profilePicture,
                        null,
                        null);
            }
        });

        // Initiate drop-in
        dropInButton.setOnClickListener(new View.OnClickListener() {
            // Starts a drop-in to the shown user, passing whether the XMPP connection reports the
            // user name as online.
            @Override
            public void onClick(View view) {
                Log.TRACE(TAG, "initiate drop-in button clicked");

                if (permissions == null)
                    return;

                videoButton.setEnabled(false);
                chatButton.setEnabled(false);

                OncamLiveChat.startDropIn(
                        OncamProfileFragment.this.getActivity(),
                        OncamXmppConnection.isUserOnline(userName),
                        OncamProfileFragment.this.userId + "@chat.example",
                        userName,
                        OncamProfileFragment.this.profileInfo.firstName,
                        OncamProfileFragment.this.profileInfo.lastName,
                        OncamProfileFragment.this.profileInfo.profilePicture,
                        OncamProfileFragment.this.profileInfo.profilePicture,
                        false);
            }
        });

        // Initiate text chat
        chatButton.setOnClickListener(new View.OnClickListener() {
            // Opens a text conversation, but only when the private chat code is exactly "3"; any
            // other value shows a dialog asking the viewer to turn private text on first.
            @Override
            public void onClick(View view) {
                Log.TRACE(TAG, "initiate text chat button clicked");

                if (permissions == null)
                    return;

                if (!permissions._p_priv_chat.equals("3")) {
                    profileActivity.showMessageDialog(R.string.toggle_on_for_sending_private_txt);
                    return;
                }

                videoButton.setEnabled(false);
                dropInButton.setEnabled(false);

                // Conversations for userId load asynchronously; the activity is started from the
                // callback, so the screen opens only after loading finishes.
                conversationDataset.loadConversations(new DataSetManager.SimpleCallback<Conversation>() {
                    @Override
                    public void onResults(int count, Conversation[] conversations,
                                          Object... args) {
                        Log.TRACE(TAG, "onResult");
                        // Finding no conversation only raises a debug toast; the conversation
                        // screen is still opened with the empty or null array.
                        if (conversations == null || conversations.length == 0) {
                            OncamApplication.debugToast(
                                    "failed to find any conversation info with " + userName);
                        }

                        // Passes the same identity data as the call buttons, with the user id in
                        // its chat address form under "userid".
                        getActivity().startActivity(
                                new Intent(getActivity(), OncamConversationActivity.class)
                                        .addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .putExtra("conversation",
                                                conversations)
                                        .putExtra("userid",
                                                userId + "@chat.example")
                                        .putExtra("username", userName)
                                        .putExtra("firstname", OncamProfileFragment.this.profileInfo.firstName)
                                        .putExtra("lastname", OncamProfileFragment.this.profileInfo.lastName)
                                        .putExtra("userimage1", OncamProfileFragment.this.profileInfo.profilePicture)
                                        .putExtra("userimage2", OncamProfileFragment.this.profileInfo.profilePicture));
                    }

                    @Override
                    public void onError(Exception ex) {
                        Log.TRACE(TAG, "onError");
                        // Load failures go to the application's exception trap and no screen is
                        // opened.
                        OncamApplication.exceptionTrap(ex);
                    }

                }, userId);
            }
        });

        // Follow/Unfollow button clicked
        followText.setOnClickListener(new View.OnClickListener() {
            // Flips the follow state locally, updates the follow code and the UI, tells other
            // screens and the activity, then updates the XMPP roster. Server confirmation arrives
            // later through handleFollowStatus.
            @Override
            public void onClick(View v) {
                if (permissions == null)
                    return;

                pendingAction = ACTION_FOLLOW;

                // The flip happens before the code mapping, so the branches below test the new
                // state.
                OncamProfileFragment.this.profileInfo.isFollow = !OncamProfileFragment.this.profileInfo.isFollow;

                // Unfollowing maps the follow code 0, 1 and 2 to "0" and 3 to "2". Following maps
                // 0 and 1 to "1" and 2 and 3 to "3". For example, following while the code is "2"
                // yields "3".
                if (!OncamProfileFragment.this.profileInfo.isFollow) {
                    if (permissions._p_follow.equals("0")) {
                        permissions._p_follow = "0";
                    } else
                    if (permissions._p_follow.equals("1")) {
                        permissions._p_follow = "0";
                    } else
                    if (permissions._p_follow.equals("2")) {
                        permissions._p_follow = "0";
                    } else
                    if (permissions._p_follow.equals("3")) {
                        permissions._p_follow = "2";
                    }
                } else {
                    if (permissions._p_follow.equals("0")) {
                        permissions._p_follow = "1";
                    } else
                    if (permissions._p_follow.equals("1")) {
                        permissions._p_follow = "1";
                    } else
                    if (permissions._p_follow.equals("2")) {
                        permissions._p_follow = "3";
                    } else
                    if (permissions._p_follow.equals("3")) {
                        permissions._p_follow = "3";
                    }
                }

                // Redraws the follow button text, colour and background from the new isFollow
                // value.
                refreshButtons();

                // Broadcast so a contacts search screen can update this user's follow state, keyed
                // by user name.
                Intent intent=new Intent("UpdateContactsSearchResult");
                intent.putExtra("follow",OncamProfileFragment.this.profileInfo.isFollow);
                intent.putExtra("username",OncamProfileFragment.this.profileInfo.userName);
                profileActivity.sendBroadcast(intent);
                // The activity sends the new follow state; handleFollowStatus later reloads the
                // profile when this follow action is still pending.
                profileActivity.setFollowState((OncamProfileActivity) getActivity(),OncamProfileFragment.this.profileInfo.isFollow);
                // Unfollowing removes the user from the roster and refreshes the people info;
                // following asks the server for the user's roster entry by numeric id.
                if(!OncamProfileFragment.this.profileInfo.isFollow)
                {
                    OncamXmppConnection.getInstance().removeUserFromRoster(userId + "@chat.example");
                    OncamXmppConnection.getInstance().refreshPeopleInfos();
                }else{
                    OncamXmppConnection.getInstance().sendXmppToGetUserRoster(""+userId);
                }
            }
        });

        // Private call button clicked
        privateCallButton.setOnClickListener(new View.OnClickListener() {
            // Toggles private call: 0 and 1 swap, and 2 and 3 swap. Values 1 and 3 mark the toggle
            // selected, and 2 and 3 show the video button, so a flip changes selection but never
            // button visibility.
            @Override
            public void onClick(View v) {
                if (permissions == null)
                    return;

                pendingAction = ACTION_PRIV_CALL;

                if (permissions._p_priv_call.equals("0")) {
                    permissions._p_priv_call = "1";
                } else
                if (permissions._p_priv_call.equals("1")) {
                    permissions._p_priv_call = "0";
                } else
                if (permissions._p_priv_call.equals("2")) {
                    permissions._p_priv_call = "3";
                } else
                if (permissions._p_priv_call.equals("3")) {
                    permissions._p_priv_call = "2";
                }

                // Turning private call on also turns private chat on. For example, call "2" and
                // chat "2" become call "3" and chat "3".
                if (permissions._p_priv_call.equals("1") || permissions._p_priv_call.equals("3")) {
                    // When enabling private call - automatically enable text chat
                    if (permissions._p_priv_chat.equals("0")) {
                        permissions._p_priv_chat = "1";
                    } else
                    if (permissions._p_priv_chat.equals("1")) {
                        permissions._p_priv_chat = "1";
                    } else
                    if (permissions._p_priv_chat.equals("2")) {
                        permissions._p_priv_chat = "3";
                    } else
                    if (permissions._p_priv_chat.equals("3")) {
                        permissions._p_priv_chat = "3";
                    }
                }

                // Update UI
                refreshButtons();

                // Switching off is sent at once. Switching on is not sent here; the flag is set
                // and reported when the countdown ends or in onDestroy.
                if (!permissions._p_priv_call.equals("1") && !permissions._p_priv_call.equals("3")) {
                    // Private call turned off - send it right away
                    privateCallActive = false;
                    profileActivity.sendPermissionUpdate("p_priv_call", false);
                } else {
                    privateCallActive = true;
                    startLiveCountdown();
                }
            }
        });

        // Private chat button clicked
        privateChatButton.setOnClickListener(new View.OnClickListener() {
            // Toggles private chat, with one exception: while the viewer follows the user and
            // private chat is already on, the click only shows a confirmation about unfollowing.
            @Override
            public void onClick(View v) {
                if (permissions == null)
                    return;

                // Follow codes "1" or "3" count as following, and chat codes "1" or "3" count as
                // on, matching the selection rule in refreshButtons.
                if ((permissions._p_follow.equals("1") || permissions._p_follow.equals("3"))
                        && (permissions._p_priv_chat.equals("1")
                        || permissions._p_priv_chat.equals("3"))) {
                    profileActivity.showConfirmDialog(
                            R.string.profile_private_text_chat,
                            R.string.you_will_unfollow_this_user,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // On confirm the user is marked unfollowed and the follow code
                                    // maps 0 and 1 to "0", 2 and 3 to "2". The chat code is not
                                    // changed by this path.
                                    pendingAction = ACTION_FOLLOW;
                                    OncamProfileFragment.this.profileInfo.isFollow = false;
                                    if (permissions._p_follow.equals("0")) {
                                        permissions._p_follow = "0";
                                    } else
                                    if (permissions._p_follow.equals("1")) {
                                        permissions._p_follow = "0";
                                    } else
                                    if (permissions._p_follow.equals("2")) {
                                        permissions._p_follow = "2";
                                    } else
                                    if (permissions._p_follow.equals("3")) {
                                        permissions._p_follow = "2";
                                    }
                                    refreshButtons();
                                    OncamProfileFragment.this.profileActivity.setFollowState(
                                            (OncamProfileActivity)
                                                    OncamProfileFragment.this.getActivity(),
                                            OncamProfileFragment.this.profileInfo.isFollow);
                                }
                            });
                    // Returns whichever choice the user makes in the dialog, so this click never
                    // flips the chat toggle.
                    return;
                }

                // Reached when not following or when private chat is off; the same 0/1 and 2/3
                // swap as the other toggles follows.
                pendingAction = ACTION_PRIV_CHAT;

                if (permissions._p_priv_chat.equals("0")) {
                    permissions._p_priv_chat = "1";
                } else
                if (permissions._p_priv_chat.equals("1")) {
                    permissions._p_priv_chat = "0";
                } else
                if (permissions._p_priv_chat.equals("2")) {
                    permissions._p_priv_chat = "3";
                } else
                if (permissions._p_priv_chat.equals("3")) {
                    permissions._p_priv_chat = "2";
                }

                // Turning private chat off also turns private call off, the reverse of the call
                // handler's coupling. For example, chat "3" to "2" takes call "3" to "2".
                if (permissions._p_priv_chat.equals("0") || permissions._p_priv_chat.equals("2")) {
                    // When turning off - also turn off private call
                    if (permissions._p_priv_call.equals("0")) {
                        permissions._p_priv_call = "0";
                    } else
                    if (permissions._p_priv_call.equals("1")) {
                        permissions._p_priv_call = "0";
                    } else
                    if (permissions._p_priv_call.equals("2")) {
                        permissions._p_priv_call = "2";
                    } else
                    if (permissions._p_priv_call.equals("3")) {
                        permissions._p_priv_call = "2";
                    }
                }

                // Update UI
                refreshButtons();

                // As with private call, switching off is sent right away while switching on waits
                // for the countdown or onDestroy.
                if (!permissions._p_priv_chat.equals("1") && !permissions._p_priv_chat.equals("3")) {
                    // Private chat turned off - send it right away
                    privateChatActive = false;
                    profileActivity.sendPermissionUpdate("p_priv_chat", false);
                } else {
                    privateChatActive = true;
                    startLiveCountdown();
                }
            }
        });

        // Public call button clicked
        publicCallButton.setOnClickListener(new View.OnClickListener() {
            // Toggles public call with the same 0/1 and 2/3 swap. Unlike the other toggles it
            // sends the new state straight away whether on or off and starts no countdown.
            @Override
            public void onClick(View v) {
                if (permissions == null)
                    return;

                pendingAction = ACTION_PUB_CALL;

                if (permissions._p_pub_call.equals("0")) {
                    permissions._p_pub_call = "1";
                } else
                if (permissions._p_pub_call.equals("1")) {
                    permissions._p_pub_call = "0";
                } else
                if (permissions._p_pub_call.equals("2")) {
                    permissions._p_pub_call = "3";
                } else
                if (permissions._p_pub_call.equals("3")) {
                    permissions._p_pub_call = "2";
                }

                refreshButtons();

                // The boolean is true for codes "1" and "3", the same rule refreshButtons uses to
                // select the toggle.
                profileActivity.sendPermissionUpdate(
                        "p_pub_call",
                        permissions._p_pub_call.equals("1") || permissions._p_pub_call.equals("3"));
            }
        });

        // Drop-in button clicked
        dropInCallButton.setOnClickListener(new View.OnClickListener() {
            // Toggles drop-in with the same swap. It has no coupling to other permissions: on sets
            // dropInActive and starts the countdown, off is sent immediately.
            @Override
            public void onClick(View v) {
                if (permissions == null)
                    return;

                pendingAction = ACTION_DROP_IN;

                if (permissions._p_dropin.equals("0")) {
                    permissions._p_dropin = "1";
                } else
                if (permissions._p_dropin.equals("1")) {
                    permissions._p_dropin = "0";
                } else
                if (permissions._p_dropin.equals("2")) {
                    permissions._p_dropin = "3";
                } else
                if (permissions._p_dropin.equals("3")) {
                    permissions._p_dropin = "2";
                }

                refreshButtons();

                if (permissions._p_dropin.equals("1") || permissions._p_dropin.equals("3")) {
                    // Enable drop-in
                    dropInActive = true;
                    startLiveCountdown();
                } else {
                    // Drop-in turned off - send it right away
                    dropInActive = false;
                    profileActivity.sendPermissionUpdate("p_dropin", false);
                }
            }
        });

        // Switch to posts section
        postsText.setOnClickListener(new View.OnClickListener() {
            // Opens the posts list through the host activity; no permissions are needed for this.
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to go to Posts section");
                profileActivity.openPostListActivity();
            }
        });

        // Set initial state for follow button and others
        followText.setText   ( this.profileInfo.isFollow ? R.string.unfollow : R.string.follow);
        // Same follow button state rules as refreshButtons. The text colour needs getResources,
        // which fails on a detached fragment, so it is set only while an activity is attached.
        followText.setBackgroundResource( this.profileInfo.isFollow ? greyButtonResId : blueButtonResId);
        if( getActivity() != null )
            followText.setTextColor(this.profileInfo.isFollow ? getResources().getColor(R.color.text_gray) : getResources().getColor(R.color.white));

        // Shown only when viewing another user; nothing here hides the label for the viewer's own
        // profile.
        if( userId != OncamApplication.getInstance().getSession().getCurrentUserId() )
            qrCodeText.setVisibility(View.VISIBLE);

    }

    /**
     * Loads permissions received in the intent and refreshes the buttons
     */
    public synchronized void loadPermissions(Intent intent) {
        // Builds a fresh permission object from the intent extras, using "0" for any code that is
        // missing. Synchronized with handleFollowStatus so the two activity callbacks do not
        // interleave.
        Log.INFO(TAG, "");
        AdHocCommandData.ItemForDropInPermission dropInPermissions = new AdHocCommandData.ItemForDropInPermission();
        dropInPermissions._p_priv_call = intent.getExtras().getString("p_priv_call","0");
        dropInPermissions._p_pub_call = intent.getExtras().getString("p_pub_call","0");
        dropInPermissions._p_follow = intent.getExtras().getString("p_follow","0");
        dropInPermissions._p_priv_chat = intent.getExtras().getString("p_priv_chat","0");
        dropInPermissions._p_dropin = intent.getExtras().getString("p_dropin","0");
        // The whole object is replaced only after all five codes are set, so click handlers never
        // see a partly filled one.
        permissions = dropInPermissions;

        refreshButtons();
    }


    /**
     * A missing "status" extra counts as "failed". A failure always reloads the profile to undo
     * the optimistic change; a success reloads only when a follow click is pending. Either way the
     * pending action is then cleared.
     */
    public synchronized void handleFollowStatus(Intent intent) {
        Log.INFO(TAG, "");

        String followStatus = intent.getExtras().getString("status","failed");

        if(followStatus.equals("failed"))
        {
            ((OncamProfileActivity)getActivity()).reloadProfile();
        }else{
            if (pendingAction == ACTION_FOLLOW)
            {
                ((OncamProfileActivity)getActivity()).reloadProfile();
            }
        }


        pendingAction = -1;
    }

    /**
     * Redraws the follow button and all permission controls from profileInfo and permissions.
     * permissions must already be set, as loadPermissions and the click handlers that checked it
     * for null ensure.
     */
    public void refreshButtons() {
        Log.INFO(TAG, "");
        if (profileInfo != null) {
            followText.setText   ( profileInfo.isFollow ? R.string.unfollow : R.string.follow);
            followText.setBackgroundResource( profileInfo.isFollow ? greyButtonResId : blueButtonResId);
            followText.setTextColor(profileInfo.isFollow ? getResources().getColor(R.color.text_gray) : getResources().getColor(R.color.white));
        }

        // A toggle is selected for codes "1" and "3". For example, "3" selects the private call
        // toggle and also shows the video button below.
        privateCallButton.setSelected(permissions._p_priv_call.equals("1")
                || permissions._p_priv_call.equals("3"));
        privateChatButton.setSelected(permissions._p_priv_chat.equals("1")
                || permissions._p_priv_chat.equals("3"));
        publicCallButton.setSelected(permissions._p_pub_call.equals("1")
                || permissions._p_pub_call.equals("3"));
        dropInCallButton.setSelected(permissions._p_dropin.equals("1")
                || permissions._p_dropin.equals("3"));

        // Each toggle gets the on/off selector background, which draws from the selected state set
        // just above.
        privateCallButton.setBackgroundResource(R.drawable.bg_onoff_selector);
        privateChatButton.setBackgroundResource(R.drawable.bg_onoff_selector);
        publicCallButton.setBackgroundResource(R.drawable.bg_onoff_selector);
        dropInCallButton.setBackgroundResource(R.drawable.bg_onoff_selector);

        // Contact buttons are visible for codes "2" and "3" and gone otherwise. For example, a
        // private chat code of "1" selects the chat toggle but hides the chat button.
        videoButton.setVisibility(permissions._p_priv_call.equals("2")
                || permissions._p_priv_call.equals("3") ? View.VISIBLE : View.GONE);
        chatButton.setVisibility(permissions._p_priv_chat.equals("2")
                || permissions._p_priv_chat.equals("3") ? View.VISIBLE : View.GONE);
        dropInButton.setVisibility(permissions._p_dropin.equals("2")
                || permissions._p_dropin.equals("3") ? View.VISIBLE : View.GONE);
    }

    private void updateFollowPermission() {
        Log.INFO(TAG, "");
        if ((profileInfo != null)
                && (profileInfo.isFollow)
                && (permissions != null)
                && (!permissions._p_follow.equals("1"))) {
            pendingAction = ACTION_FOLLOW;
            permissions._p_follow = "1";
            profileActivity.setFollowState((OncamProfileActivity) getActivity(),profileInfo.isFollow);
        }
    }

    /**
     * Logs the number of live views
     *
     * @param count Number of views
     */
    private void showLiveViews(final int count) {
        // Only logs; the view count label is filled by setLiveViewCount instead.
        Log.DEBUG(TAG, "Displaying live views: " + count);
    }

    /**
     * Displays number of followers on the "Followers" counter
     *
     * @param count Number of followers
     */
    private void showFollowersCount(final int count) {
        Log.DEBUG(TAG, "Displaying number of followers: " + count);
        // The count is formatted by CommonUtils.getHumanReadableInt before display.
        followersText.setText(CommonUtils.getHumanReadableInt(count));
    }

    /**
     * Displays number of followings on the "Following" counter
     *
     * @param count Number of followings
     */
    private void showFollowingCount(final int count) {
        Log.DEBUG(TAG, "Displaying number of followings: " + count);
        followingText.setText(CommonUtils.getHumanReadableInt(count));
    }

    /**
     * Starts background download of the avatar image
     *
     * @param url Avatar image URL
     */
    private void showAvatar(final String url) {
        // Initial display keeps cached copies, so the avatar may come straight from the memory or
        // disc cache.
        Log.INFO(TAG, "");
        displayAvatar(url,false);
    }

    /**
     * Starts background download of the avatar image
     *
     * @param url     Avatar image URL
     * @param refresh Whether cached copies of the image are removed first
     */
    public void displayAvatar(final String url , boolean refresh) {
        // With refresh true, the URL's entries are first removed from both the memory and the disc
        // cache, so a new image under an unchanged URL is downloaded again instead of served
        // stale.
        Log.DEBUG(TAG, "Displaying avatar image from url: " + url);
        if(refresh) {
            MemoryCacheUtil.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
            DiscCacheUtil.removeFromCache(url, ImageLoader.getInstance().getDiscCache());
        }
        // Loads in the background; the default avatar drawable is shown for an empty URL or a
        // failed load, as set in avatarOptions.
        ImageLoader.getInstance().displayImage(url, avatarImage, avatarOptions);
    }

    /**
     * Displays avatar bitmap in the view
     *
     * @param bitmap Avatar bitmap
     */
    public void setAvatarBitmap(final Bitmap bitmap) {
        Log.INFO(TAG, "");
        avatarImage.setImageBitmap(bitmap);
    }

    /**
     * Starts background download of the background cover image
     *
     * @param url Background cover image URL
     */
    public void displayBackground(final String url) {
        // Empty URLs and failed loads fall back to the default profile background, as configured
        // in backgroundOptions.
        Log.DEBUG(TAG, "Displaying background image from url: " + url);
        ImageLoader.getInstance().displayImage(url, backgroundImage, backgroundOptions);
    }

    /**
     * Displays background bitmap in the view
     *
     * @param bitmap Background bitmap
     */
    public void setBackgroundBitmap(final Bitmap bitmap) {
        Log.INFO(TAG, "");
        backgroundImage.setImageBitmap(bitmap);
    }

    /**
     * Displays full name of the user
     *
     * @param firstName User's first name
     * @param lastName  User's second name
     */
    public void showFullName(final String firstName, final String lastName) {
        Log.DEBUG(TAG, "Displaying full name: " + firstName + " " + lastName);
        // The action bar title shows only the first name, and is skipped when no activity or
        // action bar is present.
        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(firstName);
        }
        // The full name label is formatted by UiUtils.setFullName from both parts.
        UiUtils.setFullName(fullNameText, firstName, lastName);
    }

    /**
     * Displays user name of the user (@some_nickname)
     *
     * @param userName user name (nickname)
     */
    public void showUserName(final String userName) {
        Log.DEBUG(TAG, "Displaying userName: " + userName);
        // The nickname gets an "@" prefix, so "anna" is shown as "@anna".
        nicknameText.setText("@" + userName);
    }

    /**
     * Displays location of the user
     *
     * @param location Location
     */
    public void showLocation(final String location) {
        Log.DEBUG(TAG, "Displaying location: " + location);
        locationText.setText(location);
    }

    /**
     * True when the bound user id equals the session's current user id, which is also the case
     * when the intent had no "userid" extra.
     */
    private boolean isOwnProfile() {
        return userId == OncamApplication.getInstance().getSession().getCurrentUserId();
    }

    /**
     * Restarts a 15-second window on each call. For example, turning on private call at 0 s and
     * drop-in at 10 s reports both flags together once, at 25 s, because the second call cancels
     * the first timer.
     */
    private void startLiveCountdown() {
        cancelLiveCountdown();

        liveCountdown = new CountDownTimer(15*1000, 3*1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks every 3 seconds but only log; all the work happens in onFinish.
                Log.TRACE(TAG, "");
            }

            @Override
            public void onFinish() {
                Log.TRACE(TAG, "");
                // Reports the three flags together and then clears them, so each toggle turned on
                // is reported once by this path.
                profileActivity.updateProfilePermissions(privateChatActive, privateCallActive, dropInActive);
                privateChatActive = false;
                privateCallActive = false;
                dropInActive = false;
            }
       };
       liveCountdown.start();
    }

    /**
     * Safe to call repeatedly: the field is nulled after cancelling, so later calls find nothing
     * to cancel.
     */
    private void cancelLiveCountdown() {
        if (liveCountdown != null) {
            liveCountdown.cancel();
            liveCountdown = null;
        }
    }

    /**
     * Request codes matched in onActivityResult: gallery pick, camera capture and the crop screen
     * started by startCrop.
     */
    private static final int IMAGE_FROM_GALLERY_MODE = 55;
    private static final int IMAGE_FROM_CAMERA_MODE = 56;
    private static final int CROP_MODE = 57;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three cases form a chain: gallery or camera produce a file path, startCrop hands it
        // to the crop screen, and the crop result is processed on return.
        switch (requestCode) {
            case IMAGE_FROM_GALLERY_MODE:
                // Resolves the returned content URI to a file path through the MediaStore DATA
                // column.
                if (requestCode == IMAGE_FROM_GALLERY_MODE
                        && resultCode == Activity.RESULT_OK && data != null) {
                    final Uri uri = data.getData();
                    final String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    final Cursor cursor = getActivity().getContentResolver().query(uri,
                            filePathColumn, null, null, null);
                    final String filePath;
                    try {
                        // Only the first row is read; the query asks for the single DATA column.
                        cursor.moveToFirst();
                        final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    } finally {
                        // Closed in finally so the cursor is released even when reading the path
                        // throws.
                        cursor.close();
                    }
                    // The path is copied to the shared temp file before cropping.
                    startCrop(filePath);
                }
                break;
            case IMAGE_FROM_CAMERA_MODE:
                if (resultCode != Activity.RESULT_OK)
                    break;
                // The camera result is read from temp.jpg on external storage, the same path
                // startCrop uses as its destination, so no copy is made for camera photos.
                final File file = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/temp.jpg");
                try {
                    startCrop(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Only a successful crop is processed; a cancelled crop leaves the avatar unchanged.
            case CROP_MODE:
                if (resultCode == Activity.RESULT_OK)
                    processCroppedPhoto();
                break;
        }
    }

    /**
     * Shown through the child fragment manager so the dialog belongs to this fragment;
     * setShowAllOptions(false) limits the choices it offers.
     */
    public void showPictureDialog() {
        final PhotoPickerDialogFragment photoPickerDialog = new PhotoPickerDialogFragment();
        photoPickerDialog.setShowAllOptions(false);
        photoPickerDialog.show(getChildFragmentManager(), "picture dialog");
    }

    // Image crop operations

    private void startCrop(String filePath) {
        // Copies the chosen image to the shared temp path unless it already is that file. The crop
        // screen gets no extras, and processCroppedPhoto reads the result back from this same
        // path.
        String destinationPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/temp.jpg";
        if (!destinationPath.equals(filePath)) {
            CommonUtils.copyFile(filePath, destinationPath);
        }
        startActivityForResult(new Intent(getActivity(), OncamCropImageActivity.class), CROP_MODE);
    }

    /**
     * Decodes the temp file, scales it to 300 by 300 with filtering, compresses it as JPEG at
     * quality 90, shows it in the avatar view at once and passes the scaled bitmap to the activity
     * for upload.
     */
    private void processCroppedPhoto() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final String tempPath =
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg";
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeFile(tempPath), PHOTO_SIZE_PX, PHOTO_SIZE_PX, true);
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        // Displayed locally before the upload, so the new avatar appears without waiting for the
        // server.
        setAvatarBitmap(scaledBitmap);
        profileActivity.uploadProfilePhoto((OncamProfileActivity) getActivity(),scaledBitmap);
    }

    /**
     * Reloads the avatar with cache removal when a photo URL is broadcast for the user shown here.
     * Broadcasts for other users, or missing URL or user extras, are ignored.
     */
    public class ProfileChangeBroadcsatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("Profile_PhotoFilter"))
            {
                String photoUrl = intent.getStringExtra("Profile_PhotoUrl");
                String userId = intent.getStringExtra("userId");
                // The user id extra is a string, so it is compared with the numeric id turned into
                // text: for shown user 42, only "42" matches.
                if(photoUrl!=null && userId!=null && userId.equals(""+OncamProfileFragment.this.userId) )
                {
                    OncamProfileFragment.this.displayAvatar(photoUrl,true);
                }

            }
        }
    }
    /**
     * Opens the QR details screen with the user's id, photo and full name joined by a space, or
     * shows a toast while no profile is bound.
     */
    class QrCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if( profileInfo == null )
            {
                Toast.makeText(profileActivity,profileActivity.getString(R.string.unable_to_load_profile_details_please_try_again),Toast.LENGTH_SHORT).show();
            }
            else
            {
                String userFullName = profileInfo.firstName + " " + profileInfo.lastName;
                String userPhoto = profileInfo.profilePicture;
                UiUtils.openQRDetailsScreen( profileActivity, userId, userPhoto, userFullName );
            }
        }
    }
}
