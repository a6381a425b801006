/*
 * Runs the app's main tabbed screen: five page views sit in a swipeable pager kept in step with a
 * bottom bar, and the calls and contacts pages carry an overlay with a public-call popup and a
 * drop-ins popup that open and close on spring animations. Push payloads, from launch extras or
 * from a bundle cached and read on resume, become call, chat or profile screens once XMPP is
 * connected, and the gcm_parameter extra marks work still pending. Push tokens are registered with
 * the backend service. Receivers and timers are set up in onCreate/onResume and released in
 * onPause/onDestroy.
 */
package com.ixlavio.android.ui.v4;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.ui.YoutubeVideoList;
import com.ixlavio.android.download.DownloadManager;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.NotificationInfo;
import com.ixlavio.android.model.OtherUserProfileInfo;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.ui.v4.components.CustomViewPager;
import com.ixlavio.android.ui.v4.components.PublicCallPopupView;
import com.ixlavio.android.ui.v4.fragments.ExistingUserFragment;
import com.ixlavio.android.ui.v4.view.AutoRecordingPlayerView;
import com.ixlavio.android.ui.v4.view.ContactsView2;
import com.ixlavio.android.ui.v4.view.MediaPlaybackView;
import com.ixlavio.android.ui.v4.view.OncamCallsView;
import com.ixlavio.android.ui.v4.view.OncamDropinsView;
import com.ixlavio.android.ui.v4.view.ProfileView;
import com.ixlavio.android.ui.v4.view.SharePreviewPlayerView;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.usercache.UserDaoUtils;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.CallbackTimerRegistry;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ContactsManager;
import com.ixlavio.android.util.CountryDetector;
import com.ixlavio.android.util.DbTaskExecutor;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.NetworkStatus;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.soundcloud.android.crop.Crop;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.pushy.sdk.Pushy;

import org.json.JSONException;

/**
 * Inherits showProgressDialog, hideProgressDialog and getSupportActionBar from its base classes.
 * The popup, signal-strength and call-button fields are public, so code holding this activity can
 * reach them directly.
 */
public class OncamMainActivity extends OncamFragmentBaseActivity {

    /**
     * TAG for logging
     */
    private final static String TAG = OncamMainActivity.class.getSimpleName();

    public static final String PPV_CALL_ALLOWED_KEY = "is_ppv_call_allowed";

    /**
     * PageIndex
     */
    public final static class PageIndex {
        /**
         * Pager positions of the five pages. They hold only because onCreate adds the pages in
         * this same order. The bottom bar, back handling, badge refreshes and onActivityResult
         * compare against these values or against the same raw numbers.
         */
        public final static int FIRST_PAGE = 0; // Calls tab
        public final static int SECOND_PAGE = 1; // Chat tab
        public final static int THIRD_PAGE = 2; // Camera tab
        public final static int FOURTH_PAGE = 3; // Contacts tab
        public final static int FIFTH_PAGE = 4; // Me tab
    }

    /**
     * The five page views are built once in onCreate and kept for the whole activity. The pager
     * never recreates them, so their lifecycle is driven by the explicit onResume, onPause and
     * onDestroy calls made from this class.
     */
    private com.ixlavio.android.ui.v4.view.RecentChatsView chatsView;
    private com.ixlavio.android.ui.v4.view.OncamCameraSpaceView cameraView;
    /**
     * Built along with the pages but not added to the pager; the activity only registers its
     * receivers on resume and unregisters them on pause.
     */
    private com.ixlavio.android.ui.v4.view.ExploreView roomsView;
    private OncamCallsView callsView;
    private com.ixlavio.android.ui.v4.view.ProfileView profileView;
    private com.ixlavio.android.ui.v4.view.ContactsView2 contactsView;
    /**
     * Set true in initReceivers when the launch intent carried gcm_parameter. When true,
     * handleGcmSwipe shows a delayed in-app call prompt; when false, it rebuilds the launch extras
     * so handleGcmAction can handle them.
     */
    private boolean gcmPending = false;
    private RelativeLayout popupLayout;
    private BottomBar bottomBar;
    private RelativeLayout disableBottomBarLayout;
    /**
     * True while the drop-ins popup spring is running. Together with publicCallAnimating it feeds
     * isAnimating(), so open and close requests that arrive mid-animation return without doing
     * anything.
     */
    private boolean dropinAnimating;
    /**
     * The call-now button's parent container anchors animateSlide and is hidden while the public
     * popup is open; the two close buttons and the drop-ins button swap visibility as the popups
     * open and close.
     */
    private ImageButton dropinButton, dropinCloseButton, callNowCloseButton;
    /**
     * Bound in initViews. Its listener field receives every choice made in the popup, and its
     * callId, moderatorId, url, username, callType, roomName and groupId fields feed the 10007
     * case of animatePopupResult.
     */
    public PublicCallPopupView publicCallPopup;
    public OncamDropinsView dropinsPopup;
    /**
     * Signal strength row shown while a popup is open; getSignalListener writes the network label
     * and icon into the views below.
     */
    public RelativeLayout signalStrengthContainer;
    public ImageView signalStrengthIcon;
    public TextView signalStrengthText;
    public View dropinBackground;
    /**
     * Built lazily by getSignalListener so that onResume adds, and onPause removes, the very same
     * listener object.
     */
    private com.ixlavio.android.util.NetworkStatus.NetworkListener signalStrengthListener;
    public ImageButton callNowButton;
    /**
     * Full-screen layer made visible whenever either popup or the drop-in panel is open, and
     * hidden again when the overlay is reset.
     */
    private View clickableLayer;
    /**
     * Non-null only while the public popup is in YouTube invite mode: onYoutubeVideoSelected sets
     * it and resetPublicPopupFields clears it. handlePopupResult copies both fields into the
     * result intent before they are reset, and moving to any page other than calls closes the
     * invite.
     */
    private String youtubeVideoId;
    private String youtubeVideoTitle;

    /**
     * Receivers are created along with the activity. Those registered in onCreate and
     * initReceivers stay registered until onDestroy; refreshReceiver and the two receivers further
     * down are registered in onResume and removed in onPause.
     */
    ContactsObserver contactsObserver = new ContactsObserver();
    BroadcastReceiver refreshReceiver = new RefreshReceiver();
    XmppConnectedReceiver xmppConnectedReceiver = new XmppConnectedReceiver();
    ContactsRetrievedReceiver contactsRetrievedReceiver = new ContactsRetrievedReceiver();
    ActionReceiver actionReceiver = new ActionReceiver();
    DropinReceiver dropinReceiver = new DropinReceiver();
    MuteReceiver muteReceiver = new MuteReceiver();
    RoomsReceiver roomsReceiver = new RoomsReceiver();
    /**
     * Attached in initReceivers and detached in onDestroy. Its listener asks the camera page to
     * refresh the profile whenever a status change is reported.
     */
    private com.ixlavio.android.ui.v4.components.ComponentLogTags statusHelper = new com.ixlavio.android.ui.v4.components.ComponentLogTags();
    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_netsvc");
    private SharePreviewPlayerView sharePreviewPlayer;
    /**
     * Connection indicator. setProgressHidden shows it when a reconnect broadcast reports
     * ConnectionLost and hides it on a successful rejoin or ping.
     */
    private ProgressBar xmppProgressBar;
    public int pendingTab;
    /**
     * Public so other code can read or change the current page; page changes are handled in the
     * listener set in onCreate.
     */
    public CustomViewPager mPager; // view pager
    private ViewPagerAdapter mPagerAdapter;
    /**
     * Position selected before the current one, or -1 until the first selection. onPageSelected
     * compares against it to spot a move from the camera page (2) to the calls page (0).
     */
    private int lastPage = -1;

    boolean publicCallAnimating = false;
    /**
     * Limits the contacts sync in XmppConnectedReceiver to the first xmppConnectedSuccess this
     * activity instance receives; later reconnects skip it.
     */
    private boolean connectedHandled = false;
    /**
     * Registered in onResume and unregistered in onPause. ppvReceiver is registered only when a
     * pay-per-view call is started from the popup, and it unregisters itself after its first
     * broadcast.
     */
    private XmppEventReceiver xmppEventReceiver = new XmppEventReceiver();
    private RosterSumReceiver rosterSumReceiver = new RosterSumReceiver();
    private PpvReceiver ppvReceiver = new PpvReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.TRACE(TAG, "");
        OncamApplication app = (OncamApplication) getApplication();
        // When the app reports its null state, the activity finishes before setContentView. None
        // of the views, receivers or timers below are created for this instance, and navigation
        // passes to the state machine's reopen state.
        if (app.isAppNullState()) { // app was killed while inactive, relaunch it
            finish();
            app.getFSM().dispatchState(AppStateFlow.reOpenState);
        } else {
            AppPreferences preferences = new AppPreferences();
            // Clears the stored stream_score_open_view flag each time the main screen is created;
            // apply() writes it asynchronously.
            preferences.edit().putBoolean("stream_score_open_view", false).apply();

            // Window features must be requested before setContentView, otherwise the platform
            // throws, so these two calls stay ahead of the layout inflation.
            getWindow().requestFeature(9);
            getWindow().requestFeature(10);

            setContentView(R.layout.v4_oncam_main_layout);
            // This flag indicates user has already gone through login flow.
            OncamApplication.getInstance().setPassedLoginFlow(true);
            // These views come from v4_oncam_main_layout. The popup and call-button views are
            // bound later, in initViews.
            sharePreviewPlayer = (SharePreviewPlayerView) findViewById(R.id.sharePreviewPlayerView);
            xmppProgressBar = (ProgressBar) findViewById(R.id.xmppConStatusProgressBar);
            popupLayout = (RelativeLayout) findViewById(R.id.popupLayout);
            bottomBar = (BottomBar) findViewById(R.id.bottomBar);
            disableBottomBarLayout = (RelativeLayout) findViewById(R.id.view_to_disable_bottom_bar);
            // Background view shown by DropinReceiver while a drop-in call runs and hidden when it
            // ends.
            dropinBackground = findViewById(R.id.dropinBgView);

            // Each page gets the activity as its context. The pages are created before the adapter
            // because the adapter holds a fixed list and never builds views itself.
            chatsView = new com.ixlavio.android.ui.v4.view.RecentChatsView(this);
            cameraView = new com.ixlavio.android.ui.v4.view.OncamCameraSpaceView(this);
            roomsView = new com.ixlavio.android.ui.v4.view.ExploreView(this);
            callsView = new OncamCallsView(this);
            profileView = new ProfileView(this);
            contactsView = new ContactsView2(this);

            // The list order defines the pager positions and must match PageIndex. Reordering here
            // without updating PageIndex and the raw numbers in onPageSelected would make every
            // tab open the wrong page.
            final ArrayList<BaseView> pages = new ArrayList<>();

            pages.add(callsView); // calls screen leftmost
            pages.add(chatsView); // chats screen
            pages.add(cameraView); // camera screen middle
            pages.add(contactsView); // contacts
            pages.add(profileView); // me/profile screen rightmost


            mPager = (CustomViewPager) findViewById(R.id.viewpager);
            mPagerAdapter = new ViewPagerAdapter(pages);
            mPager.setAdapter(mPagerAdapter);
            // A limit of size - 1, here 4, keeps all five pages attached whatever page is current,
            // so the pager does not release them and page state survives swipes.
            mPager.setOffscreenPageLimit(pages.size() - 1);
            // The single place where page changes are handled. It runs alike for bottom-bar taps,
            // swipes and programmatic setCurrentItem calls.
            mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // updateBottomBar reads mPager.getCurrentItem(), which already returns the new
                    // position at this point, so the highlighted tab follows the page.
                    updateBottomBar();
                    // Timers 1 and 5 are stopped on every change. Timer 1, which drives
                    // StreamPointsCallback, is restarted further down only when the calls page is
                    // selected.
                    CallbackTimerRegistry.getInstance().stopTimer(1);
                    CallbackTimerRegistry.getInstance().stopTimer(5);

                    // The popup overlay is shown only on the calls (0) and contacts (3) pages;
                    // onBackPressed handles open popups on the same two pages.
                    if (position == 0 || position == 3) {
                        popupLayout.setVisibility(View.VISIBLE);
                    } else {
                        popupLayout.setVisibility(View.GONE);
                    }
                    Log.DEBUG(TAG, "onPageSelected" + position);
                    // Only the camera page keeps its preview running; any other selection pauses
                    // it.
                    if (position == 2) { // cameraview
                        cameraView.onResume();
                    } else {
                        cameraView.onPause();
                        if (cameraView.isBlackBackgroundVisible()) {
                            Log.DEBUG(TAG, "position: " + position);
                        }
                    }

                    // Arriving on the calls page refreshes history, the public popup and drop-ins,
                    // then restarts the stream points timer, whose timeout is set to 30 seconds at
                    // the end of onCreate. Any other page closes a YouTube invite left open,
                    // because that invite is shown over the calls page.
                    if (position == 0) { // user switch to Calls view from other view
                        refreshRecentTab();
                        CallbackTimerRegistry.getInstance().startTimer(1);
                    } else {
                        onPageIdle();
                        if (hasYoutubeSelection()) {
                            Log.DEBUG(TAG, "position: " + position);
                            closeYoutubeInvitePopup();
                        }
                    }
                   // The action bar is hidden again after each change, as in onPostCreate.
                   getSupportActionBar().hide();
                    // Arriving at the chats page with a search still flagged active switches the
                    // search off and reloads the full list.
                    if (position == 1 && chatsView.isSearchActive()) {
                        chatsView.setSearchActive(false);
                        chatsView.refreshData();
                    }
                    // Hides the soft keyboard, passing a null token when nothing has focus. The
                    // try keeps a failure here from skipping the camera-to-calls handling and the
                    // lastPage update below.
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        Log.ERROR(TAG, "Error hidding keyboard");
                        e.printStackTrace();
                    }

                    // Only the camera-to-calls transition marks camera notifications read and
                    // closes the calls page's plus menu.
                    if (lastPage == 2 && position == 0) { // leaving the camera screen and switching to call view
						/*
                         * notify camera view to mark notifications read
						 */
                        try {
                            if (cameraView != null) {
                                cameraView.markNotificationsRead();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            // If marking fails, lastPage is still updated before the early return,
                            // so the next change compares against the right page; closing the plus
                            // menu is skipped in that case.
                            lastPage = position;
                            return;
                        }
                        try {
                            callsView.closePlusMenu();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    // Recorded last so that every check above sees the page that was showing
                    // before this change.
                    lastPage = position;
                }
            });
            // Opens on the calls page.
            mPager.setCurrentItem(0);
            // initViews binds the popup, button and signal fields that onPageSelected,
            // updateBottomBar and onResume dereference. initReceivers then registers broadcasts
            // and may start push handling, and fetchProfile requests the user's own profile
            // asynchronously.
            initViews();
            initReceivers();
            fetchProfile(this);
            // Registered here and released in onDestroy, so private room updates reach the chats
            // page for the activity's whole life.
            registerReceiver(roomsReceiver, new IntentFilter("favoriterooms"));
            // Passes the launch intent through onNewIntent so a BannerClickPage extra also takes
            // effect on a cold start. This needs mPager, which is set above.
            onNewIntent(getIntent());

            // A bottom-bar tap clears searches on other tabs, moves the pager, marks the tab, then
            // closes any popup state.
            bottomBar.setOnButtonsClickListener(new BottomBar.OnButtonClickListener() {
                @Override
                public void onButtonClick(BottomBar.Tab tab) {
                    // Runs before the switch, so the search of the tab being left is cleared
                    // before its page is hidden.
                    handleTabSelection(tab);
                    switch (tab) {
                        case Chat:
                            mPager.setCurrentItem(PageIndex.SECOND_PAGE);
                            bottomBar.setButtonSelected(tab, true);
                            break;
                        case RecentCall:
                            mPager.setCurrentItem(PageIndex.FIRST_PAGE);
                            bottomBar.setButtonSelected(tab, true);
                            break;
                        case Camera:
                            mPager.setCurrentItem(PageIndex.THIRD_PAGE);
                            bottomBar.setButtonSelected(tab, true);
                            break;
                        case Contacts:
                            mPager.setCurrentItem(PageIndex.FOURTH_PAGE);
                            bottomBar.setButtonSelected(tab, true);
                            break;
                        case Me:
                            mPager.setCurrentItem(PageIndex.FIFTH_PAGE);
                            bottomBar.setButtonSelected(tab, true);
                            break;
                        default:
                            break;
                    }
                    // After the page change, resetBottomBarViews puts the popup overlay straight
                    // back into its closed state, so no popup or plus menu carries over to the new
                    // tab; the profile page's edit options are hidden too.
                    if (callsView != null) {
                        resetBottomBarViews();
                    }
                    if (profileView != null) {
                        profileView.hideEditOptions();
                    }
                }

                private void openProfile() {
                    Intent intent = new Intent(OncamMainActivity.this, OncamProfileActivity.class);
                    intent.putExtra("userid", OncamApplication.getInstance().getSession().getUserIdValue());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                private void openContacts() {
                    Intent intent = new Intent(OncamMainActivity.this, OncamContactsFavouritesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }); // ends bottomBar.setOnButtonsClickListener
            DownloadManager.getInstance();

            // Paired with unregisterCallReceiver in onDestroy.
            callsView.registerCallReceiver();

            // Detection runs asynchronously and its result picks the push provider. For the
            // country code cn a Pushy token is requested; for any other result, null included, the
            // stored GCM registration id is read. A failure leaves the token empty, and
            // registerGcmToken then logs it and sends nothing.
            new CountryDetector(this, new CountryDetector.ResultListener() {

                @Override
                public void onResult(String country, int mcc, int mnc) {
                    String pushToken = "";
                    if (country != null && country.equalsIgnoreCase("cn")) {
                        try {
                            pushToken = Pushy.register(OncamApplication.getInstance());
                        } catch (Exception e) {
                            e.printStackTrace();
                            UiUtils.logLn("PG: PUSHY_GCM: OncamMainActivity: Unable to register Pushy pn");
                        }
                        UiUtils.logLn("PG: PUSHY_GCM: OncamMainActivity: PUSH_TOKEN: PushyToken: OncamXmppConnection: connectCommon: " + pushToken);
                    } else {
                        try {
                            pushToken = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
                        } catch (Exception e) {
                            e.printStackTrace();
                            UiUtils.logLn("PG: PUSHY_GCM: OncamMainActivity: Unable to register GCM pn");
                        }
                        UiUtils.logLn("PG: PUSHY_GCM: OncamMainActivity: PUSH_TOKEN: GCMToken: OncamXmppConnection: connectCommon: " + pushToken);
                    }
                    // The application's push listener is installed before the token is sent to the
                    // backend.
                    OncamApplication.getInstance().setPushListener();
                    registerGcmToken(pushToken);
                }
            }).detect();
            // Timer id 1 is bound to StreamPointsCallback, which fetches stream points on a
            // SUCCESS result. The timeout becomes 30000 ms when the registry has a config for that
            // id; if getTimerConfig returns null, the timeout is left unchanged.
            CallbackTimerRegistry.getInstance()
                    .registerCallback(1, new StreamPointsCallback());
            CallbackTimerRegistry.TimerConfig config = CallbackTimerRegistry.getInstance().getTimerConfig(1);
            if (config != null) {
                config.timeoutMillis = 30000; // 30 secs
            }
        }

    }

    /**
     * Clears the chats search whenever the tapped tab is not Chat, and the contacts search
     * whenever it is not Contacts, so a search survives only when its own tab is tapped again.
     */
    private void handleTabSelection(BottomBar.Tab tab) {
        if (BottomBar.Tab.Chat != tab || BottomBar.Tab.All_Button == tab) {
            chatsView.clearSearch();
        }
        if (BottomBar.Tab.Contacts != tab || BottomBar.Tab.All_Button == tab) {
            contactsView.clearSearch();
        }
    }

    /**
     * These two setters always move popupLayout and disableBottomBarLayout in opposite directions:
     * one becomes visible and the other gone.
     */
    public void showPopupChrome() {
        popupLayout.setVisibility(View.VISIBLE);
        disableBottomBarLayout.setVisibility(View.GONE);
    }

    public void hidePopupChrome() {
        popupLayout.setVisibility(View.GONE);
        disableBottomBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The null check covers an instance that finished early in onCreate, where the camera view is
     * never created.
     */
    public void setDeviceOrientation(int orientaion) {
        if (cameraView != null) {
            cameraView.setDeviceOrientation(orientaion);
        }
    }

    /**
     * Handles reconnect broadcasts passed in from another component. Missing extras read as -1 or
     * null, and each branch below guards against them.
     */
    public void onReconnectReceived(Intent intent) {
        if (intent != null) {
            UiUtils.logLn("RTM: ReConnectBroadcastReceiver : onReceive called : " + intent);
            intent.getIntExtra("RequestCode", -1);
            int reJoinTextChatRoomAndReRegisterPubsub = intent.getIntExtra("TimerResponse", -1);
            String reJoinTextChatRoomAndReRegisterPubsubStr = intent.getStringExtra("msg");
            String pingResponse = intent.getStringExtra("ping_response");
            // TimerResponse is checked first, then the "msg" extra, then the ping response. Given
            // setProgressHidden's argument, a value of 6 and a ping "success" hide the bar, and
            // "ConnectionLost" shows it.
            if (reJoinTextChatRoomAndReRegisterPubsub == 6) {
                UiUtils.logLn("RTM: ReConnectBroadcastReceiver : reJoinTextChatRoomAndReRegisterPubsub : rejoing...");
                setProgressHidden(true);
                // A successful rejoin also closes any dialogs the profile page has open.
                if (profileView != null) {
                    profileView.dismissDialogs();
                }
            } else if (reJoinTextChatRoomAndReRegisterPubsubStr != null && reJoinTextChatRoomAndReRegisterPubsubStr.equalsIgnoreCase("ConnectionLost")) {
                setProgressHidden(false);
            } else if (pingResponse != null && pingResponse.equals("success")) {
                setProgressHidden(true);// ping
            }
        }
    }

    /**
     * Does nothing once the activity is finishing, so a broadcast arriving during shutdown does
     * not touch a window that is going away.
     */
    private void setProgressHidden(boolean hide) {
        if (xmppProgressBar != null) {
            if (!isFinishing()) {
                if (hide) {
                    xmppProgressBar.setVisibility(View.GONE);
                } else {
                    xmppProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called when the calls page is selected. dropinsPopup is dereferenced without a check, so
     * this relies on initViews having run.
     */
    public void refreshRecentTab() {
        callsView.fetchCallHistoryIfFirstPage();
        clearPublicPopupState();
        dropinsPopup.refreshList();
    }

    /**
     * initReceivers2
     */
    private void initReceivers() {
        Log.TRACE(TAG, "");

        /**
         * enqueue GET user info command
         */
        CommonUtils.getTokenInMainProcessAsync(AsyncNetworkThread.getInstance("_clientconnection"), true);
        com.ixlavio.android.util.xmpp.CommandQueueManager.getInstance(OncamApplication.getContext()).enqueueCommand(com.ixlavio.android.util.xmpp.CommandQueueManager.MAIN_ACTIVITY);
        // Users who signed in by email also get a user-info sync, dispatched through the app state
        // machine.
        if (ExistingUserFragment.isSignedInByEmail()) {
            Log.DEBUG(TAG, "syncing UserInfo");
            OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.syncUserInfoState);
        }

        // xmppConnectedReceiver finishes push work deferred for lack of a connection, so it is
        // registered before the push check below can defer anything.
        IntentFilter intentFilter = new IntentFilter("xmppConnectedSuccess");
        registerReceiver(xmppConnectedReceiver, intentFilter);
        registerReceiver(contactsRetrievedReceiver, new IntentFilter("contacts_retrieved"));
        // One receiver handles both the start and the end of a drop-in call.
        IntentFilter liveCallIntentFilter = new IntentFilter("livecall_dropin");
        liveCallIntentFilter.addAction("livecall_dropin_end");
        registerReceiver(dropinReceiver, liveCallIntentFilter);

        // Public-call and drop-in mute states arrive as fetched or updating events, and
        // MuteReceiver tells them apart by action.
        IntentFilter muteIntentFilter = new IntentFilter("Fetched_PublicCallMute");
        muteIntentFilter.addAction("Updating_PublicCallMute");
        muteIntentFilter.addAction("Updating_DropInCallMute");
        muteIntentFilter.addAction("Fetched_DropInCallMute");
        registerReceiver(muteReceiver, muteIntentFilter);

        // These actions drive bottom-bar badges, profile refreshes, drop-in notifications and
        // people-list refreshes in ActionReceiver.
        IntentFilter intentFilterActions = new IntentFilter();
        intentFilterActions.addAction("GotNewFollower");
        intentFilterActions.addAction("GotNewGrantedDropin");
        intentFilterActions.addAction("GotNewRequestedDropin");
        intentFilterActions.addAction("GotNewRequestedSnapping");
        intentFilterActions.addAction("GotNewUnreadConversation");
        intentFilterActions.addAction("ACTION_MISSED_CALL");
        intentFilterActions.addAction("Profile_PhotoFilter");
        registerReceiver(actionReceiver, intentFilterActions);
        // Passing true also reports changes under descendant URIs of the contacts table;
        // ContactsObserver responds by resyncing contacts.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

        statusHelper.addListener(new com.ixlavio.android.ui.v4.components.ComponentLogTags.StatusListener() {

            @Override
            public void onStatusChanged() {
                Log.TRACE(TAG, "" + com.ixlavio.android.ui.v4.components.ComponentLogTags.LOG_TAG);
                cameraView.refreshProfileIfChanged();
            }
        });
        statusHelper.attach(this);

        // gcm_parameter marks a launch from a push notification. The extra stays on the intent
        // until handleGcmAction removes it in its finally block, and XmppConnectedReceiver checks
        // for it to know that work is still pending.
        if (getIntent().hasExtra("gcm_parameter")) {
            Log.DEBUG(TAG, "has extra GCM_Parameter");
            gcmPending = true;

            // type is read here only for logging; handleGcmAction reads it again from the intent.
            String type = getIntent().getExtras().getString("type", null);
            if (type == null) {
                type = "";
            }
            Log.DEBUG(TAG, "GCM_Parameter type is: " + type);

            // A tap on the notification, as opposed to an automatic move, is reported back through
            // v4_pnMarkRead. The token is obtained as in onCreate: Pushy for cn, GCM otherwise. An
            // empty token is sent if either lookup fails.
            if (getIntent().hasExtra("push_notification_clicked")) {
                Log.DEBUG(TAG, "calling pn_mark_read webservice");
                new CountryDetector(getApplicationContext(), new CountryDetector.ResultListener() {

                    @Override
                    public void onResult(String country, int mcc, int mnc) {
                        String pushToken = "";
                        if (country != null && country.equalsIgnoreCase("cn")) {
                            try {
                                pushToken = Pushy.register(OncamApplication.getInstance());
                            } catch (Exception e) {
                                e.printStackTrace();
                                UiUtils.logLn("PG: PUSHY_GCM: unable to register Push pn");
                            }
                            UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamMainActivity: initData: " + pushToken);
                        } else {
                            try {
                                pushToken = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
                            } catch (Exception e) {
                                e.printStackTrace();
                                UiUtils.logLn("PG: PUSHY_GCM: unable to register GCM pn");
                            }
                            UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamMainActivity: initData: " + pushToken);
                        }
                        try {
                            OncamApplication.getInstance().getService().v4_pnMarkRead(pushToken, 1, new IOncamHTTPResponse.Stub() {
                                @Override
                                public void onBulkResult(boolean success, HTTPObject[] contacts, Bundle extras) throws RemoteException {
                                }

                                @Override
                                public void onResult(boolean success, HTTPObject contact, Bundle extras) throws RemoteException {
                                    Log.DEBUG(TAG, "pn_mark_read returned successfully");
                                }

                                @Override
                                public void onError(ParcelableException exception) throws RemoteException {
                                    Log.ERROR(TAG, "ParcelableException thrown while calling pn_mark_read.");
                                    exception.getException().printStackTrace();
                                }
                            });
                        } catch (RemoteException re) {
                            Log.ERROR(TAG, "RemoteException thrown while calling pn_mark_read.");
                            re.printStackTrace();
                        } catch (Exception e) {
                            Log.ERROR(TAG, "Exception thrown while calling pn_mark_read.");
                            e.printStackTrace();
                        }
                    }
                }).detect();
            } else {
                Log.DEBUG(TAG, "Push Notification wasn't clicked (user was moved automatically once Push Notification was received)");
            }

            //wait for connection before performing action
            if (OncamXmppConnection.getInstance().getConnection() == null) {
                Log.DEBUG(TAG, "not yet connected to xmpp. Will perform GCM action once connected");
                showProgressDialog();
            } else {
                Log.DEBUG(TAG, "Already connected to xmpp. Performing GCM action immediatelly now");
                handleGcmAction();
            }
        } else {
            Log.DEBUG(TAG, "no extra GCM_Parameter");
            gcmPending = false;
        }

        // commit() writes synchronously, so the cleared inMiddleOfMobileSync flag is stored before
        // the push prompts start.
        AppPreferences preferences = new AppPreferences();
        preferences.edit().putBoolean("inMiddleOfMobileSync", false).commit();

        Log.DEBUG(TAG, "Checking the need to show pop-up alerts to enable push notifications");
        // Which push prompt to show: dontAskRegisterPush skips all prompts; not registered with
        // pushPopUp unset shows the first prompt; not registered with pushPopUp set shows the
        // third; registered shows none. Example: a user who refused in the second prompt has
        // dontAskRegisterPush true and goes straight to startPushSetup.
        boolean dontAskRegisterPush = preferences.getBoolean("dontAskRegisterPush", false);
        if (dontAskRegisterPush) {
            Log.DEBUG(TAG, "Don't show any pop-up asking to register push during this session");
            startPushSetup();
        } else {
            boolean gcmRegistered = preferences.getBoolean("gcmRegistered", false);
            boolean pushPopUp = preferences.getBoolean("pushPopUp", false);
            if (gcmRegistered == false && pushPopUp == false) {
                Log.DEBUG(TAG, "GCM not registered and 'not recomended' popup not displayed yet");
                showPushAlertOne();
            } else if (gcmRegistered == false && pushPopUp) {
                Log.DEBUG(TAG, "GCM not registered but 'not recomended' popup already displayed");
                showPushAlertThree();
            } else {
                Log.DEBUG(TAG, "User already registered device gcm for oncam.");
                startPushSetup();
            }
        }

    }

    /**
     * Starts a public call for a forwarded call. hostUser becomes a JID by appending the fixed
     * domain, and the json, host name, callerId, callId and YouTube id are passed to
     * OncamLiveChat.startPublicCall. A null callerId aborts with a logged error.
     */
    public void startLiveChat(String json, String hostUser, String hostUserName, String callerId, String senderUsername, String callId, boolean isSwipe, String freshCallLimit, int remainingFreshCalls, String selectedInviteIdsStr, String youtubeVideoId) {
        if (callerId == null) {
            Log.ERROR(TAG, "null forwarderId");
            return;
        }
        OncamLiveChat.startPublicCall(this, callId, json, hostUser + "@xmpp.example", hostUserName, false, false, true, callerId, false, "", 0, "", youtubeVideoId);

    }

    /**
     * Called from onResume to act on a push bundle cached for the current user. The call-history
     * lookup runs on DbTaskExecutor and the UI decision is posted back to the main-thread runner.
     * gcmPending then picks between an in-app prompt and routing through handleGcmAction.
     */
    private void handleGcmSwipe() {
        final Bundle bundle = OncamApplication.getInstance().getSession().getUserCache().getGCMBundleFromCache(CommonUtils.getCurrentUserId());
        UiUtils.printBundle("PG: 3568: OncamMainActivity: Bundle: ", bundle);
        if (bundle != null) {
            // The cache entry is cleared before any check, so a bundle is processed at most once,
            // even when the checks below drop it.
            OncamApplication.getInstance().getSession().getUserCache().updateGCMCache(CommonUtils.getCurrentUserId(), null);

            // Nothing is shown while a call is in progress.
            if (OncamXmppConnection.getInstance().isInCall()) {
                return;
            }

            final NotificationInfo notification = new NotificationInfo(bundle);

            // Bundles outside the 60-second window tested by isWithin60SecsGCM are dropped.
            boolean fromGCMWrapper = CommonUtils.isWithin60SecsGCM(notification);
            if (fromGCMWrapper) {
                UiUtils.logLn("PG: 3568: OncamMainActivity: valid swipe");
            } else {
                UiUtils.logLn("PG: 3568: OncamMainActivity: not a valid swipe");
                return;
            }

            if (OncamXmppConnection.getInstance().isInCall()) {
                UiUtils.logLn("PG: 3568: OncamMainActivity: no need to do anything because call is on progress");
            } else {
                // The history query runs only with an authenticated connection. Without one, the
                // else branch further down either gives up or parks the bundle in the intent.
                if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                    DbTaskExecutor.getInstance().submit(new DbTaskExecutor.DbTask() {
                        @Override
                        public void run() {
                            // Looks for the call in local history: same call id, live flag "1",
                            // owned by the current user, oldest first, one row. No row means the
                            // call is no longer live, and nothing is shown.
                            List<CallHistoryDto> dtos = CacheHelper.getInstance(OncamApplication.getContext())
                                    .getCallHistoryDao()
                                    .queryBuilder()
                                    .where(
                                            CallHistoryDao.Properties.Callid_H.eq(notification.callId),
                                            CallHistoryDao.Properties.IsLive_H.eq("1"),
                                            CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
                                    .orderAsc(CallHistoryDao.Properties.Timestamp_H)
                                    .limit(1)
                                    .list();
                            if (dtos != null && !dtos.isEmpty()) {

                                String senderJid = notification.callerId + "@xmpp.example";
                                String senderId = notification.callerId;
                                String callId = notification.callId;
                                String senderUsername = notification.username;
                                boolean isInvite = false;
                                boolean isForwardCall = false;

                                String groupName = notification.groupName;
                                String groupId = CommonUtils.getPreexistingGroupIdByName(OncamMainActivity.this, groupName);

                                final String youtubeVideoId = notification.youtubeVideoId;

                                // Maps the push type to a call code. public_call, publiccall,
                                // JoinLivePublicCall, publiccallinvite and forward_call give 2003;
                                // groupcall and egroupinvite give 2002; privategroupcallfav and
                                // favcallinvite give 2004; privategroupcall and negroupinvite give
                                // 2005; other types keep -1. Invite variants set isInvite and
                                // forward_call sets isForwardCall. Example: egroupinvite gives
                                // 2002 with isInvite true.
                                int callCode = -1;
                                String senderName = null;
                                String senderNameLast = null;
                                String senderImage = null;
                                if (notification.type.equals("public_call") || notification.type.equals("publiccall") || notification.type.equals("JoinLivePublicCall") || notification.type.equals("publiccallinvite") || notification.type.equals("forward_call")) {
                                    callCode = 2003;
                                    if (notification.type.equals("publiccallinvite")) {
                                        isInvite = true;
                                    } else if (notification.type.equals("forward_call")) {
                                        isForwardCall = true;
                                    }
                                } else if (notification.type.equals("groupcall") || notification.type.equals("egroupinvite")) {
                                    callCode = 2002;

                                    if (notification.type.equals("egroupinvite")) {
                                        isInvite = true;
                                    }
                                } else if (notification.type.equals("privategroupcallfav") ||
                                        notification.type.equals("favcallinvite")) {
                                    callCode = 2004;

                                    if (notification.type.equals("favcallinvite")) {
                                        isInvite = true;
                                    }
                                } else if (notification.type.equals("privategroupcall") ||
                                        notification.type.equals("negroupinvite")) {
                                    callCode = 2005;
                                    if (notification.type.equals("negroupinvite")) {
                                        isInvite = true;
                                    }
                                }


                                // Looks the sender up among the owner's section "1" contacts. The
                                // first match supplies first and last name and a 128-size image
                                // URL.
                                List<UserContact> contacts = CacheHelper.getInstance(OncamMainActivity.this)
                                        .getUserContactDao()
                                        .queryBuilder()
                                        .where(
                                                UserContactDao.Properties.Section.eq("1"),
                                                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())),
                                                UserContactDao.Properties.UserId.eq("" + senderId))
                                        .list();

                                UserContact u;
                                if (contacts != null && !contacts.isEmpty()) {
                                    u = contacts.get(0);
                                    if (u != null) {
                                        senderName = u.getFirstName();
                                        senderNameLast = u.getLastName();
                                        senderImage = CommonUtils.get128URL(u.getUrl1());
                                    }
                                }

                                // Unless both names were found, the username stands in as first
                                // name with an empty last name; a missing image becomes an empty
                                // string.
                                if (senderName != null && senderNameLast != null) {
                                } else {
                                    senderName = senderUsername;
                                    senderNameLast = "";
                                }

                                if (senderImage == null) {
                                    senderImage = "";
                                }

                                // Sender details are joined into a single-quoted object string,
                                // passed as senderJson to checkPublicCallMessage or
                                // joinLiveGroupCall below.
                                String senderJson = "{\'firstname\':\'"
                                        + senderName
                                        + "\',\'lastname\':\'"
                                        + senderNameLast
                                        + "\',\'userImage\':\'"
                                        + ""
                                        + "\',\'username\':\'"
                                        + senderUsername
                                        + "\',\'userImage\':\'"
                                        + senderImage
                                        + "\'"
                                        + "}";
                                // Copied into finals so the posted runnables can capture them.
                                final boolean inviteFlag = isInvite;
                                final boolean forwardFlag = isForwardCall;
                                final int callCodeValue = callCode;

                                final String senderJidFinal = senderJid;
                                final String senderJsonFinal = senderJson;
                                // The query ran on a database thread; this posts the decision back
                                // to the main-thread runner.
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // gcmPending true: the call is offered from inside
                                                // the app. After a 4000 ms delay on the main looper,
                                                // the in-call state and the 60-second window are
                                                // checked again, because either can change during
                                                // the wait.
                                                if (gcmPending) {
                                                    UiUtils.logLn("PG: 3568: OncamMainActivity: eligible for banner notification");
                                                    if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                                                        try {
                                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (OncamXmppConnection.getInstance().isInCall()) {
                                                                        UiUtils.logLn("PG: 3568: OncamMainActivity: no need to do anything because call is on progress (4 sec later)");
                                                                    } else {
                                                                        if (!OncamXmppConnection.getInstance().isInCall()) {
                                                                            UiUtils.logLn("PG: 3568: OncamMainActivity: show banner notification");
                                                                            // Public types and forward_call go to
                                                                            // checkPublicCallMessage with the invite and forward
                                                                            // flags computed above. callinvite counts as a
                                                                            // public invite only if its message contains "to
                                                                            // public call". groupcall, privategroupcallfav,
                                                                            // favcallinvite and egroupinvite join the group call
                                                                            // with the code from above. Other types,
                                                                            // privategroupcall and negroupinvite among them,
                                                                            // trigger nothing here.
                                                                            if (notification.type.equals("public_call") || notification.type.equals("publiccall") ||
                                                                                    notification.type.equals("JoinLivePublicCall") || notification.type.equals("publiccallinvite") ||
                                                                                    notification.type.equals("forward_call")) {
                                                                                if (CommonUtils.isWithin60SecsGCM(notification) && !OncamXmppConnection.getInstance().isInCall()) {
                                                                                    OncamXmppConnection.checkPublicCallMessage(senderJsonFinal, senderJidFinal, senderId, callId, senderUsername, inviteFlag, forwardFlag, false, "", 0, "", youtubeVideoId);
                                                                                }
                                                                            } else if (notification.type.equals("callinvite")) {
                                                                                // public call invite: reopen the live chat screen

                                                                                if (notification.msg.contains("to public call")) {
                                                                                    if (CommonUtils.isWithin60SecsGCM(notification)) {

                                                                                        if (!OncamXmppConnection.getInstance().isInCall()) {
                                                                                            OncamXmppConnection.checkPublicCallMessage(senderJsonFinal, senderJidFinal, senderId, callId, senderUsername, true, false, false, "", 0, "", youtubeVideoId);
                                                                                        }
                                                                                    }

                                                                                }
                                                                            } else if (notification.type.equals("groupcall") || notification.type.equals("privategroupcallfav") ||
                                                                                    notification.type.equals("favcallinvite") || notification.type.equals("egroupinvite")) {
                                                                                if (CommonUtils.isWithin60SecsGCM(notification)) {
                                                                                    if (!OncamXmppConnection.getInstance().isInCall()) {
                                                                                        if (notification.type.equals("favcallinvite") || notification.type.equals("egroupinvite")) {
                                                                                            // A null call id is passed as "-1"; favcallinvite
                                                                                            // and egroupinvite join as invites.
                                                                                            OncamLiveChat.joinLiveGroupCall(OncamMainActivity.this, callId == null ? "-1" : callId, senderUsername, senderJsonFinal, senderJidFinal, groupId, false, true, callCodeValue, youtubeVideoId);
                                                                                        } else {
                                                                                            OncamLiveChat.joinLiveGroupCall(OncamMainActivity.this, callId == null ? "-1" : callId, senderUsername, senderJsonFinal, senderJidFinal, groupId, false, false, callCodeValue, youtubeVideoId);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }, 4000);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        UiUtils.logLn("PG: 3568: OncamMainActivity: no xmpp connection");
                                                    }
                                                } else {
                                                    // gcmPending false: the bundle is merged into the
                                                    // launch intent and marked as clicked, so
                                                    // handleGcmAction treats it like a tapped
                                                    // notification. It runs at once if connected, or
                                                    // after XmppConnectedReceiver fires.
                                                    UiUtils.logLn("PG: 3568: OncamMainActivity: eligible for incoming call screen");
                                                    getIntent().putExtra("gcm_parameter", true);
                                                    getIntent().putExtra("push_notification_clicked", true);
                                                    getIntent().putExtras(bundle);

                                                    if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                                                        UiUtils.logLn("PG: 3568: OncamMainActivity: launching incoming call screen");
                                                        handleGcmAction();
                                                    } else {
                                                        UiUtils.logLn("PG: 3568: OncamMainActivity: no xmpp connection");
                                                        showProgressDialog();
                                                    }
                                                }
                                            }
                                        });

                            } else {   //Call is no longer live
                                UiUtils.logLn("PG: 3568: OncamMainActivity: call is not live");
                            }
                        }
                    });
                } else {
                    // Without a connection, a push that opened the app is dropped. A bundle found
                    // only in the cache is parked in the intent, with the progress dialog shown
                    // until the connection arrives.
                    if (gcmPending) {
                        UiUtils.logLn("PG: 3568: OncamMainActivity: no xmpp connection so we will not display banner notification");
                    } else {
                        UiUtils.logLn("PG: 3568: OncamMainActivity: no xmpp connection so it will check after connection establish");
                        getIntent().putExtra("gcm_parameter", true);
                        getIntent().putExtra("push_notification_clicked", true);
                        getIntent().putExtras(bundle);
                        showProgressDialog();
                    }
                }
            }
        }
    }

    /**
     * Closes the public popup through the close path of handlePopupResult (key 10005) and leaves
     * YouTube invite mode. The fields are cleared right away, while the shrink animation is still
     * running.
     */
    public void closePublicPopup() {
        Log.TRACE(TAG, "");
        handlePopupResult(10005, null);
        resetPublicPopupFields();
    }

    /**
     * Refreshes the public popup's contents; does nothing before initViews binds it.
     */
    public void clearPublicPopupState() {
        Log.TRACE(TAG, "");
        if (publicCallPopup != null) {
            publicCallPopup.refresh();
        }
    }

    /**
     * True while either popup's spring is moving; the open and close methods return early while it
     * holds.
     */
    private boolean isAnimating() {
        return dropinAnimating || publicCallAnimating;
    }

    /**
     * Opens the public popup. The call-now container is hidden in every case. While another spring
     * is running, the animation, the button layout and the search reset are skipped. The signal
     * row is shown either way.
     */
    private void showPublicPopup() {
        Log.INFO(TAG, "");
        ((View) callNowButton.getParent()).setVisibility(View.INVISIBLE);
        // The drop-ins button slides in from the call-now container only when both drop-in buttons
        // are hidden, that is, when no drop-in control is already on screen.
        if (!isAnimating()) {
            if (dropinButton.getVisibility() == View.INVISIBLE && dropinCloseButton.getVisibility() == View.INVISIBLE) {
                animateSlide(dropinButton, true);
            }
            showPopupButtons();
            dropinsPopup.resetSearch();
            publicCallAnimating = true;
            final int popupHeight = publicCallPopup.getHeight();
            final float popupTop = publicCallPopup.getTop();
            Spring spring = SpringSystem.create().createSpring();
            spring.addListener(new SimpleSpringListener() {

                @Override
                public void onSpringUpdate(Spring spring) {
                    // The spring moves from 0 towards 1 and can overshoot; values above 1 are
                    // squared, which exaggerates the bounce. The vertical offset lifts the popup
                    // from half its height below its layout top back to that top. Example: height
                    // 400 and top 100 give y 300 at value 0, y 200 with scale 0.5 at value 0.5,
                    // and y 100 at full size.
                    float value = (float) spring.getCurrentValue();
                    float v = value;
                    if (value > 1) {
                        v = value * value;
                    }
                    publicCallPopup.setScaleX(v);
                    publicCallPopup.setScaleY(v);
                    publicCallPopup.setY((1 - value) * popupHeight / 2f + popupTop);
                }

                @Override
                public void onSpringAtRest(Spring spring) {
                    publicCallAnimating = false;
                    publicCallPopup.refreshFilter();
                    dropinButton.setVisibility(View.VISIBLE);
                    callNowCloseButton.setVisibility(View.VISIBLE);
                    if (youtubeVideoId != null) {
                        dropinButton.setVisibility(View.INVISIBLE);
                        dropinButton.setVisibility(View.INVISIBLE);
                    }
                    callsView.resetPlusMenu();
                    super.onSpringAtRest(spring);
                }
            });
            // A new spring starts at rest at 0, so setting the end value to 1 runs onSpringUpdate
            // through the whole range once.
            spring.setEndValue(1);
        }

        signalStrengthContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Visibility test used by onBackPressed, updateBottomBar and the call-now button handler.
     */
    public boolean isPublicPopupShown() {
        Log.INFO(TAG, "");
        return (publicCallPopup.getVisibility() == View.VISIBLE);
    }

    public boolean isDropinsShown() {
        Log.INFO(TAG, "");
        return (dropinsPopup.getVisibility() == View.VISIBLE);
    }

    /**
     * Sets the open layout for the public popup. Visible: popup, close button, drop-ins button,
     * clickable layer and signal row. Hidden: the drop-ins popup, its close button and the bottom
     * bar. It changes visibility only and does not animate.
     */
    private void showPopupButtons() {
        Log.INFO(TAG, "");
        clickableLayer.setVisibility(View.VISIBLE);
        ((View) callNowButton.getParent()).setVisibility(View.INVISIBLE);

        // show publiccallx
        callNowCloseButton.setVisibility(View.VISIBLE);
        // show dropin
        dropinButton.setVisibility(View.VISIBLE);
        // hide xofdropin
        dropinCloseButton.setVisibility(View.INVISIBLE);
        // show publicpopup
        publicCallPopup.setVisibility(View.VISIBLE);
        // hide dropinspopup
        dropinsPopup.setVisibility(View.INVISIBLE);
        signalStrengthContainer.setVisibility(View.VISIBLE);

        hideBottomBar();
    }

    /**
     * Puts the overlay in its closed state. Both popups and the clickable layer are hidden, the
     * call-now container comes back, popup fields and searches are reset, and the bottom bar is
     * shown. Runs when a close animation ends, after a popup choice, and once from initViews.
     */
    private void resetPopupLayout() {
        Log.INFO(TAG, "");
        clickableLayer.setVisibility(View.GONE);
         ((View) callNowButton.getParent()).setVisibility(View.VISIBLE);
        // hide publiccallx
        callNowCloseButton.setVisibility(View.INVISIBLE);
        // hide popup
        publicCallPopup.setVisibility(View.INVISIBLE);
        // hide dropins popup
        dropinsPopup.setVisibility(View.INVISIBLE);
        signalStrengthContainer.setVisibility(View.INVISIBLE);

        resetPublicPopupFields();
        publicCallPopup.cancelSearch();
        dropinsPopup.resetSearch();
        publicCallPopup.refresh();
        showBottomBar();
    }

    /**
     * Handles both closing and choosing. Key 10005 shrinks the popup with a spring and resets the
     * layout when it stops. Any other key resets at once and passes the choice, with its selected
     * ids and any YouTube video, to animatePopupResult on the call-now button.
     */
    private void handlePopupResult(int popupRetKey, List<String> ids) {
        Log.INFO(TAG, "");
        if (popupRetKey == 10005) {
            if (!isAnimating()) {
                publicCallPopup.cancelSearch();
                // The drop-ins button slides out normally, but in YouTube invite mode it is just
                // hidden.
                if(!hasYoutubeSelection()) {
                    animateSlide(dropinButton, false);
                } else {
                    dropinButton.setVisibility(View.INVISIBLE);
                }
                publicCallAnimating = true;
                final int popupHeight = publicCallPopup.getHeight();
                Spring spring = SpringSystem.create().createSpring();
                spring.addListener(new SimpleSpringListener() {

                    @Override
                    public void onSpringUpdate(Spring spring) {
                        // The value runs from 1 down to 0 as the spring goes from 0 to 1, so the
                        // popup shrinks while moving down by up to half its height. Unlike the
                        // open animation, the layout top is not added. Example: height 400 gives y
                        // 0 at the start and y 200 at the end.
                        float value = 1 - (float) spring.getCurrentValue();
                        float v = value;
                        if (value > 1) {
                            v = value * value;
                        }
                        publicCallPopup.setScaleX(v);
                        publicCallPopup.setScaleY(v);
                        publicCallPopup.setY((1 - value) * popupHeight / 2f);
                    }

                    @Override
                    public void onSpringAtRest(Spring spring) {
                        // The closed layout is applied only once the shrink has finished, and then
                        // the flag is cleared.
                        resetPopupLayout();
                        publicCallAnimating = false;
                        super.onSpringAtRest(spring);
                    }

                    @Override
                    public void onSpringEndStateChange(Spring spring) {
                        super.onSpringEndStateChange(spring);
                    }
                });
                spring.setEndValue(1);
            }
        } else {
            // Captured before resetPopupLayout, which clears both fields through
            // resetPublicPopupFields.
            final String videoId = youtubeVideoId;
            final String videoTitle = youtubeVideoTitle;
            resetPopupLayout();
            publicCallAnimating = false;
            // after animation complete start appropriate call
            OncamPublicPopUpActivity.selectedIds = ids;
            Intent retIntent = new Intent();
            retIntent.putExtra("popupRetKey", popupRetKey);
            // The YouTube extras are added only for a non-empty video id; otherwise
            // animatePopupResult reads them as null.
            if (!CommonUtils.isEmptyString(videoId)) {
                Log.DEBUG(TAG, "appending youtube videoId intent extra with value " + videoId + ", and video title value " + videoTitle);
                retIntent.putExtra("popupYoutubeVideoIdKey", videoId);
                retIntent.putExtra("popupYoutubeVideoTitleKey", videoTitle);
            }
            animatePopupResult(callNowButton, retIntent);
        }
        // Both paths refresh the popup contents and filter immediately, before any animation ends.
        publicCallPopup.refresh();
        publicCallPopup.refreshFilter();
    }

    private boolean isDropinsPopupShown() {
        Log.INFO(TAG, "");
        return (dropinsPopup.getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the drop-ins popup. It does nothing while the calls page's plus menu is visible. While
     * another spring runs, it only hides the drop-ins button and returns.
     */
    private void showDropins() {
        Log.INFO(TAG, "");
        View menuLayout = callsView.findViewById(R.id.plusMenuLayout);
        if (menuLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        dropinButton.setVisibility(View.INVISIBLE);
        if (isAnimating()) {
            return;
        }
        // The popup's receivers are registered on each open; onPause unregisters them.
        dropinsPopup.registerReceivers();
        ((View) callNowButton.getParent()).setVisibility(View.VISIBLE);
        // hide publiccallx
        callNowCloseButton.setVisibility(View.INVISIBLE);
        // hide dropin
        dropinButton.setVisibility(View.INVISIBLE);
        // show dropinx
        dropinCloseButton.setVisibility(View.VISIBLE);
        // show dropinspopup
        dropinsPopup.setVisibility(View.VISIBLE);
        // hide popup
        publicCallPopup.setVisibility(View.INVISIBLE);
        clickableLayer.setVisibility(View.VISIBLE);
        signalStrengthContainer.setVisibility(View.VISIBLE);
        // Opening drop-ins leaves YouTube invite mode and clears any earlier marked selection in
        // the list.
        resetPublicPopupFields();
        dropinsPopup.clearMarkedSelection();
        // Same grow animation as the public popup, guarded by the drop-ins flag. The call-now
        // container and the close button are shown again when the spring rests.
        dropinAnimating = true;
        final int popupHeight = dropinsPopup.getHeight();
        final float popupTop = dropinsPopup.getTop();
        Spring spring = SpringSystem.create().createSpring();
        spring.addListener(new SimpleSpringListener() {

            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                float v = value;
                if (value > 1) {
                    v = value * value;
                }
                dropinsPopup.setScaleX(v);
                dropinsPopup.setScaleY(v);
                dropinsPopup.setY((1 - value) * popupHeight / 2f + popupTop);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                dropinAnimating = false;
                ((View) callNowButton.getParent()).setVisibility(View.VISIBLE);
                dropinCloseButton.setVisibility(View.VISIBLE);
                super.onSpringAtRest(spring);
            }
        });
        spring.setEndValue(1);
    }

    /**
     * Closes the drop-ins popup. The search is reset even when another animation blocks the close.
     * Otherwise the close button slides out, the popup shrinks, and resetPopupLayout runs once the
     * spring rests.
     */
    public void hideDropins() {
        Log.INFO(TAG, "");
        dropinsPopup.resetSearch();
        if (isAnimating()) {
            return;
        }
        animateSlide(dropinCloseButton, false);
        dropinAnimating = true;
        final int popupHeight = dropinsPopup.getHeight();
        Spring spring = SpringSystem.create().createSpring();
        spring.addListener(new SimpleSpringListener() {

            @Override
            public void onSpringUpdate(Spring spring) {
                // Mirrors the public popup close: the value falls from 1 to 0, and no layout top
                // is added to the offset.
                float value = 1 - (float) spring.getCurrentValue();
                float v = value;
                if (value > 1) {
                    v = value * value;
                }
                dropinsPopup.setScaleX(v);
                dropinsPopup.setScaleY(v);
                dropinsPopup.setY((1 - value) * popupHeight / 2f);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                resetPopupLayout();
                dropinAnimating = false;
                super.onSpringAtRest(spring);
            }

            @Override
            public void onSpringEndStateChange(Spring spring) {
                super.onSpringEndStateChange(spring);
            }
        });
        spring.setEndValue(1);
    }

    /**
     * Leaves YouTube invite mode: clears both fields, restores the default title and call icon,
     * and re-enables the pager swiping that onYoutubeVideoSelected disabled.
     */
    private void resetPublicPopupFields() {
        Log.TRACE(TAG, "");
        youtubeVideoId = null;
        youtubeVideoTitle = null;
        publicCallPopup.setTitle(R.string.publicpopup_title);
        publicCallPopup.setBottomBarButtonRes(R.drawable.ic_call);
        if (mPager != null) {
            mPager.enableSwipe();
        }
    }

    /**
     * Slides a button horizontally for 250 ms. The offset is the call-now container's window x
     * minus its width. Example: x 300 and width 120 give 180, so showing starts 180 px right of
     * the button's place and hiding ends there.
     */
    private void animateSlide(final View v, boolean show) {
        int[] location = new int[2];
        ((View) callNowButton.getParent()).getLocationInWindow(location);
        int oncamLeft = ((View) callNowButton.getParent()).getWidth();
        TranslateAnimation anim;
        if (show) {
            v.setVisibility(View.VISIBLE);
            anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, location[0] - oncamLeft, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        } else {
            anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, location[0] - oncamLeft, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the button's space in the layout, so neighbouring views do
                    // not shift when it disappears.
                    v.setVisibility(View.INVISIBLE);
                }
            });
        }
        anim.setDuration(250);
        v.startAnimation(anim);
    }

    /**
     * Reapplies the popup filter; ActionReceiver and RefreshReceiver call it after photo filter
     * changes and refresh broadcasts.
     */
    public void resumePublicPopup() {
        Log.TRACE(TAG, "");
        if (publicCallPopup != null) {
            publicCallPopup.refreshFilter();
        }
    }

    /**
     * Cancels the popup search; ContactsRetrievedReceiver calls it when contacts have been
     * retrieved.
     */
    public void pausePublicPopup() {
        Log.TRACE(TAG, "");
        if (publicCallPopup != null) {
            publicCallPopup.cancelSearch();
        }
    }

    /**
     * Reloads the drop-ins popup data from scratch; ActionReceiver calls it after a
     * Profile_PhotoFilter broadcast.
     */
    public void refreshDropinsAdapter() {
        Log.TRACE(TAG, "");
        UiUtils.logLn(" PG:XMPPData BLOCKED OncamCameraSpaceView: refreshDropinsAdapter ");
        dropinsPopup.loadInitialData();
    }

    public void onDropinEnded() {
        Log.INFO(TAG, "");
    }

    /**
     * Serves the fixed list of page views built in onCreate. Each page view is both the page and
     * its key object, so isViewFromObject is an identity test. No adapter state is saved or
     * restored.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        public ArrayList<BaseView> views;

        public ViewPagerAdapter(ArrayList<BaseView> views) {
            this.views = views;
        }

        /**
         * Removes the view when the pager releases a position; the offscreen limit set in onCreate
         * keeps all five pages attached.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(views.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Adds the existing page view to the pager and returns it as the key; views are reused,
         * not inflated.
         */
        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(views.get(arg1), 0);
            return views.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager restores no adapter state after recreation.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    public boolean hasYoutubeSelection() {
        return youtubeVideoId != null;
    }

    public void closeYoutubeInvitePopup() {
        Log.TRACE(TAG, "");
        closePublicPopup();
    }

    public void onPageIdle() {
    }

    /**
     * Enters YouTube invite mode. Jumps to the calls page without animation and disables swiping
     * so the page cannot change under the invite. Stores the video, switches the popup to the
     * invite title, and opens it with a cleared selection.
     */
    public void onYoutubeVideoSelected(String videoId, String videoTitle) {
        Log.DEBUG(TAG, "onYoutubeVideoSelected(" + videoId + ", " + videoTitle + ")");
        if (mPager.getCurrentItem() != PageIndex.FIRST_PAGE) {
            // go back to first page
            Log.DEBUG(TAG, "current mPager item: " + mPager.getCurrentItem());
            mPager.setCurrentItem(PageIndex.FIRST_PAGE, false);
        }
        // Swiping stays disabled until resetPublicPopupFields re-enables it when the popup closes
        // or a choice is made.
        mPager.disableSwipe();
        youtubeVideoId = videoId;
        youtubeVideoTitle = videoTitle;
        publicCallPopup.setTitle(R.string.publicpopup_title_invite);
        publicCallPopup.setBottomBarButtonRes(R.drawable.ic_call);

        publicCallPopup.clearSelection();
        clearPublicPopupState();
        showPublicPopup();
    }

    /**
     * Passes an event to the drop-ins popup only when it is visible and not animating.
     * RefreshReceiver calls it with a user id and an online status while the calls page is
     * showing.
     */
    public void forwardDropinEvent(int dropinCallType, int dropinCode) {
        if (dropinsPopup.getVisibility() != View.VISIBLE || dropinAnimating) {
            return;
        }
        dropinsPopup.refreshAdapter(dropinCallType, dropinCode);
    }

    /**
     * Forces the closed overlay state at once, without animation, after a bottom-bar tap. Unlike
     * resetPopupLayout, it neither cancels the popup search nor shows the bottom bar.
     */
    public void resetBottomBarViews() {
        // reset call screen bottom bar
        callsView.resetPlusMenu();
        clickableLayer.setVisibility(View.GONE);
        publicCallPopup.setVisibility(View.INVISIBLE);
        dropinsPopup.setVisibility(View.INVISIBLE);
        callNowCloseButton.setVisibility(View.INVISIBLE);
        dropinButton.setVisibility(View.INVISIBLE);
        dropinCloseButton.setVisibility(View.INVISIBLE);
        ((View) callNowButton.getParent()).setVisibility(View.VISIBLE);
        signalStrengthContainer.setVisibility(View.INVISIBLE);
        resetPublicPopupFields();
    }

    /**
     * Binds the overlay views, wires their listeners and leaves the overlay closed.
     */
    private void initViews() {
        callNowButton = (ImageButton) findViewById(R.id.callNowImageButton);
        callNowCloseButton = (ImageButton) findViewById(R.id.callNowCloseImageButton);
        dropinButton = (ImageButton) findViewById(R.id.dropinImageButton);
        dropinCloseButton = (ImageButton) findViewById(R.id.dropinCloseImageButton);
        clickableLayer = findViewById(R.id.clickableLayerLayout);
        publicCallPopup = (PublicCallPopupView) findViewById(R.id.v4_publiccall_popup);
        dropinsPopup = (OncamDropinsView) findViewById(R.id.v4_dropins_popup);
        // Both popups hide their default down arrow and show the one for the call view.
        publicCallPopup.findViewById(R.id.down_arrow).setVisibility(View.GONE);
        publicCallPopup.findViewById(R.id.down_arrow_call_view).setVisibility(View.VISIBLE);

        dropinsPopup.findViewById(R.id.down_arrow).setVisibility(View.GONE);
        dropinsPopup.findViewById(R.id.down_arrow_call_view).setVisibility(View.VISIBLE);

        // Popup contacts start loading as soon as the view is bound.
        publicCallPopup.loadContacts();
        // Every choice made in the public popup arrives here with its key and selected ids; the
        // drop-ins button is hidden afterwards.
        PublicCallPopupView.CallDispatcher dispatcher = new PublicCallPopupView.CallDispatcher() {
            @Override
            public void dispatch(int popupRetKey, List<String> ids) {
                Log.DEBUG(TAG, "Processing selected option in popup");
                handlePopupResult(popupRetKey, ids);
                if(dropinButton.getVisibility() == View.VISIBLE) {
                    dropinButton.setVisibility(View.INVISIBLE);
                }
            }
        };
        publicCallPopup.listener = dispatcher;

        // show/hide dropins popup
        dropinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked dropins button");
                showDropins();
            }
        });
        callNowCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.DEBUG(TAG, "User clicked X button to close popup");
                closePublicPopup();
            }
        });
        dropinCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.DEBUG(TAG, "User clicked X button to close popup");
                hideDropins();
            }
        });
        // Tapping call-now clears the previous selection. It animates the popup open when hidden,
        // or just reapplies the open layout when the popup is already visible.
        callNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.DEBUG(TAG, "user clicked ON button to open popup");
                publicCallPopup.clearSelection();
                clearPublicPopupState();

                if (!isPublicPopupShown()) {
                    showPublicPopup();
                } else {
                    showPopupButtons();
                }
            }
        });

        View mMainView = findViewById(R.id.root_view);
        // Hides the popup buttons while the soft keyboard is up and shows them again when it
        // closes.
        mMainView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityDetector(mMainView, new KeyboardVisibilityDetector.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                setPopupButtonsVisible(true);
            }

            @Override
            public void onKeyboardHidden() {
                setPopupButtonsVisible(false);
            }
        }));

        // initSignalViews must come first, because resetPopupLayout hides signalStrengthContainer.
        initSignalViews();
        resetPopupLayout();
    }

    private void initSignalViews() {
        signalStrengthContainer = (RelativeLayout) findViewById(R.id.signal_strength_container);
        signalStrengthIcon = (ImageView) findViewById(R.id.iv_signal_strength);
        signalStrengthText = (TextView) findViewById(R.id.tv_signal_strength);
    }

    /**
     * The argument is whether the keyboard is shown: true hides the popup button row and the
     * signal row, false shows them.
     */
    private void setPopupButtonsVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.popupButtonLayout).setVisibility(View.GONE);
            if (signalStrengthContainer != null) {
                signalStrengthContainer.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.popupButtonLayout).setVisibility(View.VISIBLE);
            if (signalStrengthContainer != null) {
                signalStrengthContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Once the push prompt flow is done, this only asks the camera page to show the user name.
     */
    private void startPushSetup() {
        Log.TRACE(TAG, "");
        cameraView.showUserName();
    }

    /**
     * Turns the push payload in the intent extras into a screen. Freshness decides between
     * incoming-call screens and call-backs or profile screens. The finally block removes
     * gcm_parameter so the same payload is not handled twice. Any exception, such as a non-numeric
     * callerId, is logged rather than thrown.
     */
    private void handleGcmAction() {
        boolean isInvite = false;
        Log.INFO(TAG, "");

        try {

            final NotificationInfo notification = new NotificationInfo(getIntent().getExtras());
            UiUtils.logLn("PG: Info : " + notification);
            // A null type becomes empty, so the equals chain below runs without null checks.
            if (notification.type == null) {
                notification.type = "";
            }
            String type = notification.type;
            Log.DEBUG(TAG, "GCM_Parameter type is: " + type);

            if (notification != null && notification.callId != null && notification.callId.trim().length() > 0) {
                try {
                    String callId = notification.callId;
                    // A push for the call already active in OncamLiveChat is dropped; an
                    // activeCallId of "-1" counts as no active call.
                    if (OncamLiveChat.activeCallId != null && !OncamLiveChat.activeCallId.equals("-1") && callId.equals(OncamLiveChat.activeCallId)) {
                        getIntent().removeExtra("gcm_parameter");
                        return;
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            boolean fromGCMWrapper = false;
            // A tapped notification counts as fresh only within the 60-second window; a push that
            // moved the user automatically always counts as fresh.
            if (getIntent().hasExtra("push_notification_clicked")) {
                fromGCMWrapper = CommonUtils.isWithin60SecsGCM(notification);
                Log.DEBUG(TAG, "GCM swiped via click " + (fromGCMWrapper ? "BEFORE" : "AFTER") + " 60 secs");
            } else {
                fromGCMWrapper = true;
                Log.DEBUG(TAG, "GCM auto swiped when received");
            }

            String firstName = "";
            String secondName = "";
            if (notification.fullname != null) {
                // Only the first two space-separated words are kept. Example: "Ann Lee Smith"
                // gives first name Ann and second name Lee; "Ann" alone leaves the second name
                // empty.
                String[] nameSplit = notification.fullname.split(" ");
                firstName = nameSplit[0];
                if (nameSplit.length > 1) {
                    secondName = nameSplit[1];
                }
            }

            // Public call types open the public call screen only while fresh; JoinLivePublicCall
            // and publiccallinvite open it as an invite.
            if (type.equals("public_call") || type.equals("publiccall") ||
                    type.equals("JoinLivePublicCall") || type.equals("publiccallinvite")) {
                if (fromGCMWrapper) {
                    boolean isPublicInvite = (type.equals("JoinLivePublicCall") || type.equals("publiccallinvite"));
                    OncamLiveChat.startPublicCall(OncamMainActivity.this, notification.callId, notification.msg, notification.callerId + "@xmpp.example", notification.username, false, isPublicInvite, false, null, false, "", 0, "", notification.youtubeVideoId);
                }

            } else if (type.equals("groupcall") || type.equals("privategroupcall")
                    || type.equals("privategroupcallfav") || type.equals("favcallinvite")
                    || type.equals("egroupinvite") || type.equals("negroupinvite")) {
                // Group types: groupcall and egroupinvite use code 2002 with the group id found by
                // the notification's group name. privategroupcall and negroupinvite use 2005, and
                // privategroupcallfav and favcallinvite use 2004, both with no group id.
                // favcallinvite, egroupinvite and negroupinvite are invites.
                if (fromGCMWrapper) {
                    if (type.equals("favcallinvite") || type.equals("egroupinvite")
                            || type.equals("negroupinvite")) {
                        isInvite = true;
                    }
                    int callCode;
                    String privateGroupId;
                    if (type.equals("groupcall") || type.equals("egroupinvite")) {
                        callCode = 2002;
                        privateGroupId = CommonUtils.getPreexistingGroupIdByName(OncamMainActivity.this, notification.groupName);
                    } else if (type.equals("privategroupcall") || type.equals("negroupinvite")) {
                        callCode = 2005;
                        privateGroupId = null;
                    } else {
                        callCode = 2004;
                        privateGroupId = null;
                    }
                    OncamLiveChat.startIncomingGroupCall(OncamMainActivity.this, notification.callId, notification.username, notification.msg, notification.callerId + "@xmpp.example", privateGroupId, false, isInvite, callCode, notification.youtubeVideoId);
                }
            } else if (type.equals("call")) {
                // A fresh 1:1 call opens the incoming call screen unless a live chat is already
                // open or a live call is running. A stale one starts an outgoing call back to the
                // caller instead.
                if (fromGCMWrapper) {

                    if (!CommonUtils.isActivityOpened(OncamMainActivity.this, OncamLiveChat.class.getSimpleName()) && !OncamApplication.getInstance().isInOncamLiveCall()) {
                        OncamLiveChat.startIncomingCall(OncamMainActivity.this, notification.callId, notification.username, notification.msg, notification.callerId + "@xmpp.example", false, false, false, notification.youtubeVideoId);
                    }
                } else {
                    OncamLiveChat.startOneOnOneCall(OncamMainActivity.this, 1, notification.callerId + "@xmpp.example",
                            notification.username, firstName, secondName, UiUtils.getProfileImageUrl(Integer.parseInt(notification.callerId)),
                            UiUtils.getProfileImageUrl(Integer.parseInt(notification.callerId)), null, null);
                }

            } else if (type.equals("callinvite")) {
                // A callinvite whose message mentions a public call opens a public invite; any
                // other callinvite opens a private group invite with code 2005. Both need a fresh
                // notification.
                if (notification.msg.contains("to public call")) {
                    Log.DEBUG(TAG, "invites me to public call");
                    if (fromGCMWrapper) {
                        OncamLiveChat.startPublicCall(OncamMainActivity.this, notification.callId, notification.msg, notification.callerId + "@xmpp.example", notification.username, false, true, false, null, false, "", 0, "", notification.youtubeVideoId);
                    }
                } else {
                    Log.DEBUG(TAG, "invites me to private call");
                    if (fromGCMWrapper) {
                        OncamLiveChat.startIncomingGroupCall(OncamMainActivity.this, notification.callId, notification.username, notification.msg, notification.callerId + "@xmpp.example", null, false, true, 2005, notification.youtubeVideoId);
                    }
                }
            } else if (type.equals("missed_call")) {
                // A missed call always calls the sender back, with no freshness check.
                OncamLiveChat.startOneOnOneCall(OncamMainActivity.this, 1, notification.callerId + "@xmpp.example",
                        notification.username, firstName, secondName, UiUtils.getProfileImageUrl(Integer.parseInt(notification.callerId)),
                        UiUtils.getProfileImageUrl(Integer.parseInt(notification.callerId)), null, null);

            } else if (type.equals("text_message")) {
                // When the push has no full name, the name is looked up from stored user info by
                // caller id before the conversation opens.
                if (notification.fullname == null) {
                    String fullname = UiUtils.getUserInfoFullName(Integer.parseInt(notification.callerId), OncamMainActivity.this);
                    String nameSplit[] = fullname.split(" ");
                    firstName = nameSplit[0];
                    if (nameSplit.length > 1) {
                        secondName = nameSplit[1];
                    }
                }
                Intent intent = new Intent(OncamMainActivity.this, OncamConversationActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("userid", notification.callerId + "@xmpp.example")
                        .putExtra("username", notification.username)
                        .putExtra("firstname", firstName)
                        .putExtra("lastname", secondName)
                        .putExtra("userimage1", UiUtils.getUserInfoProfileImg1(Integer.parseInt(notification.callerId), OncamMainActivity.this))
                        .putExtra("userimage2", UiUtils.getUserInfoProfileImg2(Integer.parseInt(notification.callerId), OncamMainActivity.this))
                        ;
                startActivity(intent);
            } else if (type.equals("groupchat")) {
                // For group chat the call id field holds the room id; an unknown room opens with
                // empty name, avatar and moderator.
                String roomId = notification.callId;
                PrivateRoomInfo roomInfo = UserDaoUtils.getInstance(OncamMainActivity.this).getPrivateRoomInfoByGroupId(roomId);
                String roomName = "";
                String roomAvatar = "";
                String moderatorId = "";

                if (roomInfo != null) {
                    roomName = roomInfo.name;
                    roomAvatar = roomInfo.url;
                    moderatorId = roomInfo.moderatorId;
                }
                Intent intent = new Intent(OncamMainActivity.this, OncamChatRoomActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("userid", roomId)
                        .putExtra("username", roomName)
                        .putExtra("roomavatar", roomAvatar)
                        .putExtra("moderatorId", moderatorId);
                startActivity(intent);
            } else if (type.equals("dropin_notf")) {
                // SINGLE_TOP reuses the request list screen if it is already on top.
                Intent intent = new Intent(OncamMainActivity.this, OncamDropInMeRequestListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (type.equalsIgnoreCase("grant_txt") || type
                    .equalsIgnoreCase("grant_txt_priv") || type
                    .equalsIgnoreCase("grant_txt_priv_dropin")) {
                // Grant notifications open the sender's profile with the names split above and the
                // profile image URL.
                Intent intent = new Intent(OncamMainActivity.this, OncamProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("userid", Integer.parseInt(notification.callerId));
                intent.putExtra("username", notification.username);
                intent.putExtra("firstname", firstName);
                intent.putExtra("lastname", secondName);
                intent.putExtra("photourl", UiUtils.getProfileImageUrl(Integer.parseInt(notification.callerId)));
                startActivity(intent);
            } else if (type.equalsIgnoreCase("follow")) {
                // Follow notifications open the sender's profile with the user id and username
                // only.
                Intent intent = new Intent(OncamMainActivity.this, OncamProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("userid", Integer.parseInt(notification.callerId));
                intent.putExtra("username", notification.username);
                startActivity(intent);
            } else if (type.equals("dropin") || type.equals("dropinfollowers") ||
                    type.equals("dropinfavorites") || type.equals("dropinprivategroup") ||
                    type.equals("edropininvite") || type.equals("egdropininvite")) {
                // Drop-in pushes act only when the app was closed at receipt and no drop-in
                // service is running. Fresh ones start an incoming drop-in: 1:1 for dropin,
                // otherwise a group drop-in with 2009 for dropinfollowers, 2010 for
                // dropinfavorites and 2011 for the rest. Stale ones open the sender's profile.
                Log.DEBUG(TAG, "User clicked dropin push notification");
                if (getIntent().hasExtra("app_was_closed")) {
                    Log.DEBUG(TAG, "dropin GCM was received when app was closed");
                    if (!OncamApplication.getInstance().isInDropinService()) {
                        if (fromGCMWrapper) {
                            if (type.equals("dropin")) {
                                Log.DEBUG(TAG, "starting incoming 1:1 dropin from click in killed state GCM");
                                OncamLiveChat.startIncomingDropin(OncamMainActivity.this, notification.callId, notification.callerId + "@xmpp.example", notification.username, false, UiUtils.getProfileImageUrl(Integer.parseInt(notification.callerId)), null, firstName, secondName);
                            } else {
                                int callType;
                                if (type.equals("dropinfollowers")) {
                                    callType = 2009;
                                } else if (type.equals("dropinfavorites")) {
                                    callType = 2010;
                                } else {
                                    callType = 2011;
                                }
                                Log.DEBUG(TAG, "starting incoming group dropin (type: " + callType + ") from click in killed state GCM");
                                OncamLiveChat.startIncomingGroupDropin(OncamMainActivity.this, notification.callId, notification.callerId + "@xmpp.example", notification.username, callType, false);
                            }
                        } else {
                            Log.DEBUG(TAG, "starting profile screen");
                            Intent intent = new Intent(OncamMainActivity.this, OncamProfileActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("userid", Integer.parseInt(notification.callerId));
                            intent.putExtra("username", notification.username);
                            intent.putExtra("firstname", firstName);
                            intent.putExtra("lastname", secondName);
                            intent.putExtra("photourl", UiUtils.getProfileImageUrl(Integer.parseInt(notification.callerId)));
                            startActivity(intent);
                        }
                    } else {
                        Log.DEBUG(TAG, "dropin service active");
                    }

                } else {
                    Log.DEBUG(TAG, "dropin GCM was received when app was minimized");
                }

            } else if (type.equals("callinvite_groupcall")) {
                // Opens the room chat only when the room is known locally; otherwise the payload
                // is just logged.
                String roomId = notification.callId;
                PrivateRoomInfo roomInfo = UserDaoUtils.getInstance(OncamMainActivity.this)
                        .getPrivateRoomInfoByGroupId(roomId);

                if (roomInfo != null) {
                    String roomName = roomInfo.name;
                    String roomAvatar = roomInfo.url;
                    String moderatorId = roomInfo.moderatorId;

                    Intent intent = new Intent(OncamMainActivity.this, OncamChatRoomActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("userid", roomId)
                            .putExtra("username", roomName)
                            .putExtra("roomavatar", roomAvatar)
                            .putExtra("moderatorId", moderatorId);
                    startActivity(intent);
                } else {
                    UiUtils.logLn("GCM doesn't have valid room information this shouldn't happen if GCM has correct info:" +
                            notification);
                }
            } else if("snap".equalsIgnoreCase(type)) {
                // Snap pushes switch to the chats page and start a chat with the sender.
                selectTab(1);
                if(chatsView != null) {
                    chatsView.startChatWithUser(notification.callerId);
                }
            }else if("forward_call".equalsIgnoreCase(type)) {
                // Forwarded calls go to forwardCallNotification only while fresh.
                if (fromGCMWrapper) {
                    forwardCallNotification(notification, 0);
                }
            }
        } catch (Exception ex) {
            Log.ERROR(TAG, "Exception moving user from Push Notification action");
            CommonUtils.printStackTrace(ex);
        } finally {
            // Runs on every exit, including the early return for an active call.
            getIntent().removeExtra("gcm_parameter");
        }
    }

    /**
     * Joins a forwarded call. Shows the progress dialog, reads the call's oldest history row off
     * the main thread for host details, and builds a sender string with host fields. Back on the
     * main thread it starts the live chat if not in a call and still fresh. Each branch after the
     * query hides the progress dialog.
     */
    public void forwardCallNotification(final NotificationInfo notification, final int fromId) {
        UiUtils.logLn("PG: 3568: OncamMainActivity: valid swipe");
        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            showProgressDialog();

            DbTaskExecutor.getInstance().submit(new DbTaskExecutor.DbTask() {
                @Override
                public void run() {
                    // Unlike handleGcmSwipe, this history query has no live filter, so an ended
                    // call still supplies host details.
                    List<CallHistoryDto> dtos = CacheHelper.getInstance(OncamApplication.getContext()).getCallHistoryDao().queryBuilder()
                            .where(
                                    CallHistoryDao.Properties.Callid_H.eq(notification.callId), CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
                            .orderAsc(CallHistoryDao.Properties.Timestamp_H).limit(1).list();
                    if (dtos != null && !dtos.isEmpty()) {
                        String hostUser = dtos.get(0).getCallHistoryUser();
                        String hostUserName = dtos.get(0).getCallHistoryUsername();
                        String hostUserFirstName = dtos.get(0).getCallHistoryFirstname();
                        String hostUserLastName = dtos.get(0).getCallHistoryLastname();

                        String senderUsername = notification.username;

                        String callId = notification.callId;
                        final String youtubeVideoId = notification.youtubeVideoId;

                        // This contact lookup is not limited to one section. Names fall back to
                        // the username when either is missing.
                        List<UserContact> contacts = CacheHelper.getInstance(OncamMainActivity.this).getUserContactDao().queryBuilder()
                                .where(UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())), UserContactDao.Properties.UserId.eq("" + notification.callerId))
                                .list();
                        UserContact u;

                        String senderName = null;
                        String senderNameLast = null;

                        if (contacts != null && !contacts.isEmpty()) {
                            u = contacts.get(0);
                            if (u != null) {
                                senderName = u.getFirstName();
                                senderNameLast = u.getLastName();
                            }
                        }

                        if (senderName != null && senderNameLast != null) {
                        } else {
                            senderName = senderUsername;
                            senderNameLast = "";
                        }

                        // The host username and names from the history row go into the sender
                        // string beside the sender's own names.
                        String senderJson = "{\'firstname\':\'"
                                + senderName
                                + "\',\'lastname\':\'"
                                + senderNameLast
                                + "\',\'username\':\'"
                                + senderUsername
                                + "\',\'value_hostUsername\':\'"
                                + hostUserName
                                + "\',\'value_hostFirstname\':\'"
                                + hostUserFirstName
                                + "\',\'value_hostLastname\':\'"
                                + hostUserLastName
                                + "\'"
                                + "}";

                        final String senderJsonFinal = senderJson;
                        final String hostUserFinal = hostUser;
                        final String hostUserNameFinal = hostUserName;
                        final String senderIdFinal = notification.callerId;
                        final String senderUsernameFinal = senderUsername;
                        final String callIdFinal = callId;
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UiUtils.logLn("PG: 3568: OncamMainActivity: eligible for banner notification");
                                        if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                                            try {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (OncamXmppConnection.getInstance().isInCall()) {
                                                            UiUtils.logLn("PG: 3568: OncamMainActivity: no need to do anything because call is on progress (4 sec later)");
                                                        } else {
                                                            UiUtils.logLn("PG: 3568: OncamMainActivity: show banner notification");
                                                            // The 60-second window is checked again at dispatch
                                                            // time, since the database query may have taken a
                                                            // while.
                                                            if (CommonUtils.isWithin60SecsGCM(notification)) {
                                                                startLiveChat(senderJsonFinal, hostUserFinal, hostUserNameFinal, senderIdFinal, senderUsernameFinal, callIdFinal, false, "", 0, "", youtubeVideoId);
                                                            }
                                                        }
                                                        hideProgressDialog();
                                                    }
                                                });
                                            } catch (Exception e) {
                                                hideProgressDialog();
                                                Log.ERROR(TAG, "error in forward call", e);
                                            }
                                        } else {
                                            UiUtils.logLn("PG: 3568: OncamMainActivity: no xmpp connection");
                                            hideProgressDialog();
                                        }

                                    }
                                });

                    } else {
                        UiUtils.logLn("PG: 3568: OncamMainActivity: call history empty");
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                    }
                                });
                    }
                }
            });
        } else {
            UiUtils.logLn("PG: 3568: OncamMainActivity: no xmpp connection so we will not display banner notification");
        }
    }

    /**
     * Back handling, in priority order. While the camera's send-recording view is showing, nothing
     * happens here. Otherwise the YouTube invite, public popup, drop-ins popup and plus menu close
     * in that order. On the calls page callsView gets the press and the activity finishes if it is
     * not consumed; other pages return to calls. super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {
        boolean quick = false;
        if (cameraView != null) {
            boolean showing = cameraView.isSendRecordingShown();
            if (showing) {
                quick = true;
            }
        }
        if (!quick) {
            if (mPager.getCurrentItem() == PageIndex.FIRST_PAGE && hasYoutubeSelection()) {
                Log.DEBUG(TAG, "back button pressed and user is in Youtube Invite popup");
                closeYoutubeInvitePopup();
            } else if (((mPager.getCurrentItem() == PageIndex.FIRST_PAGE || mPager.getCurrentItem() == PageIndex.FOURTH_PAGE)) && isPublicPopupShown()) {
                Log.DEBUG(TAG, "back button pressed and user is in Youtube Invite popup");
                closePublicPopup();
            } else if ((mPager.getCurrentItem() == PageIndex.FIRST_PAGE || mPager.getCurrentItem() == PageIndex.FOURTH_PAGE) && isDropinsShown()) {
                Log.DEBUG(TAG, "back button pressed and user is in Youtube Invite popup");
                hideDropins();
            } else if (mPager.getCurrentItem() == PageIndex.FIRST_PAGE && callsView.isPlusMenuOpen()) {
                Log.DEBUG(TAG, "back button pressed and user is in Youtube Invite popup");
                callsView.closePlusMenu();
            } else {
                if (mPager.getCurrentItem() == PageIndex.FIRST_PAGE) {
                    Log.DEBUG(TAG, "back button pressed and user is in Messages screen");
                    if (callsView != null) {
                        if (callsView.onBackPressed() == false) {
                            finish();
                        }
                    } else {
                        finish();
                    }

                } else {
                    Log.DEBUG(TAG, "back button pressed and user is in Camera screen");
                    mPager.setCurrentItem(PageIndex.FIRST_PAGE, true);
                }
            }
        }
    }

    /**
     * Reports whether the chats page considers the named user online; false before the chats view
     * exists.
     */
    public boolean filterChats(final String name) {
        if (chatsView == null) return false;
        return chatsView.isUserOnline(name);
    }

    /**
     * Releases what onCreate and initReceivers registered. The first group shares one try block.
     * ppvReceiver has its own because it may not be registered at all, and unregistering an
     * unregistered receiver throws IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.TRACE(TAG, "");
        try {
            unregisterReceiver(dropinReceiver);
            unregisterReceiver(xmppConnectedReceiver);
            unregisterReceiver(muteReceiver);
            unregisterReceiver(contactsRetrievedReceiver);
            unregisterReceiver(roomsReceiver);
            unregisterReceiver(actionReceiver);
            getContentResolver().unregisterContentObserver(contactsObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(ppvReceiver);
        } catch (Exception e) {
        }
        statusHelper.detach(this);
        if (callsView != null) {
            callsView.unregisterCallReceiver();
        }

        if (cameraView != null) {
            cameraView.releaseCameraPreview();
        }

        // Timers 1 and 5 are cancelled here, not just stopped as in onPause, so no timer callback
        // reaches the destroyed activity.
        CallbackTimerRegistry.getInstance().cancelCallback(1);
        CallbackTimerRegistry.getInstance().cancelCallback(5);
    }

    /**
     * Mirrors onPause. Page views are resumed and receivers registered, the stream timer restarts
     * on the calls page and badges refresh. The signal listener is added, pending XMPP work runs,
     * and any cached push is handled last.
     */
    @Override
    protected void onResume() {
        // The share preview player is published as the current instance before super.onResume;
        // onPause clears it.
        SharePreviewPlayerView.setCurrentInstance(sharePreviewPlayer);
        com.ixlavio.android.ui.v4.view.OncamCameraSpaceView cameraSpace = cameraView;

        super.onResume();
        // The background notification is cancelled only when the application has no running call
        // to resume.
        if(!OncamApplication.getInstance().resumeCallIfRunning()) {
            CommonUtils.cancelOngoingBGNotification(this);
        }
        updateBottomBar();

        Log.TRACE(TAG, "");
        if (cameraView != null) {
            cameraView.onStart();
        }
        if (chatsView != null) {
            chatsView.refreshData();
        }
        // The drop-ins popup, calls page, explore view and profile page start listening here and
        // stop in onPause.
        dropinsPopup.registerReceivers();
        callsView.onResume();
        roomsView.registerReceivers();
        profileView.startListening();
        contactsView.resetSearch();

        // xmppEventReceiver, rosterSumReceiver and refreshReceiver are registered on every resume
        // and removed in onPause, so they fire only while the activity is in front.
        IntentFilter intnt = new IntentFilter();
        intnt.addAction("xmppConnectedSuccess");
        intnt.addAction("GotNewFollower");
        registerReceiver(xmppEventReceiver, intnt);
        registerReceiver(rosterSumReceiver, new IntentFilter("action_roster_sum"));
        // Registering the same receiver again with another filter adds that filter to the existing
        // registration; the single unregister in onPause removes both.
        registerReceiver(refreshReceiver, new IntentFilter("RefreshRecentList"));
        registerReceiver(refreshReceiver, new IntentFilter("RefreshOnlineStatus"));
        // The stream points timer runs only while the calls page is showing, matching
        // onPageSelected.
        if (mPager.getCurrentItem() == 0) {
            CallbackTimerRegistry.getInstance().startTimer(1);
        } else if (mPager.getCurrentItem() == 3) {
        }

        // Badges refresh on each resume. The signal listener added next is the lazily built
        // instance that onPause removes.
        bottomBar.refreshAllBadges();

        /**
         * register Signal strength listener
         */
        com.ixlavio.android.util.NetworkStatus.getInstance().addListener(getSignalListener());
        /**
         * process pending xmpp tasks
         */
        OncamXmppConnection.getInstance().doPendingXmppTask();

        // Handles a push bundle cached for the current user; see handleGcmSwipe.
        handleGcmSwipe();
    }

    /**
     * Undoes onResume. Each unregister has its own try, so one that fails does not stop the
     * others; the share preview player is released after super.onPause.
     */
    @Override
    protected void onPause() {
        Log.TRACE(TAG, "");
        dropinsPopup.unregisterReceivers();
        // The camera page's onDestroy is called on every pause, while onResume calls its onStart.
        cameraView.onDestroy();
        roomsView.unregisterReceivers();
        callsView.onPause();
        profileView.dismissDialogs();
        SharePreviewPlayerView.clearCurrentInstance();
        MediaPlaybackView.dismissAll();
        AutoRecordingPlayerView.finishCurrent();

        try {
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(xmppEventReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(rosterSumReceiver);
        } catch (Exception e) {
        }
        // Stopped, not cancelled, so onResume can start timer 1 again with the callback registered
        // in onCreate.
        CallbackTimerRegistry.getInstance().stopTimer(1);
        CallbackTimerRegistry.getInstance().stopTimer(5);
        com.ixlavio.android.util.NetworkStatus.getInstance().removeListener(getSignalListener());
        super.onPause();
        sharePreviewPlayer.release();
    }

    /**
     * postDelayedGcmAction
     */
    private void postDelayedGcmAction() {
        // Runs handleGcmAction on the main looper 3000 ms after XMPP reports a connection.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                handleGcmAction();
            }
        }, 3000); //3 sec
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.DEBUG(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            // A selected YouTube video goes to the calls popup invite when requestfrom is 0, and
            // to the camera page otherwise. An empty id or missing data shows the selection error
            // dialog.
            case YoutubeVideoList.REQUEST_CODE_SELECT_VIDEO:
                if (resultCode == RESULT_OK) {
                    Log.DEBUG(TAG, "User selected an youtube video");
                    if (data != null) {
                        int requestFrom = data.getIntExtra("requestfrom", -1);
                        String youtubeVideoId = data.getStringExtra("selectedVideoRetKey");
                        String youtubeVideoTitle = data.getStringExtra("selectedVideoTitleRetKey");
                        Log.DEBUG(TAG, "youtube videoId: " + youtubeVideoId + ", video title: " + youtubeVideoTitle);
                        if (CommonUtils.isEmptyString(youtubeVideoId)) {
                            Log.ERROR(TAG, "invalid youtube videoId");
                            UiUtils.showInfoDialog(getString(R.string.youtube_video_selection_error), null, OncamMainActivity.this, null);
                        } else {
                            Log.DEBUG(TAG, "valid youtube videoId");
                            if (requestFrom == 0) {
                                onYoutubeVideoSelected(youtubeVideoId, youtubeVideoTitle);
                            } else {
                                cameraView.showYoutubeVideo(youtubeVideoId, youtubeVideoTitle);
                            }
                        }
                    } else {
                        Log.ERROR(TAG, "null intent");
                        UiUtils.showInfoDialog(getString(R.string.youtube_video_selection_error), null, OncamMainActivity.this, null);
                    }
                } else {
                    Log.DEBUG(TAG, "User canceled selection of youtube video");
                }
                break;
            case ProfileView.REQUEST_CODE_PICK_IMAGE:
                profileView.onActivityResult(requestCode, resultCode, data);
                break;
            case ProfileView.REQUEST_CODE_TAKE_IMAGE:
                profileView.onActivityResult(requestCode, resultCode, data);
                break;
            // A successful drop-in request result refreshes people info from the XMPP connection.
            case 103:
                if (resultCode == RESULT_OK) {
                    Log.DEBUG(TAG, "Result OK from dropin request Activity");
                    OncamXmppConnection.getInstance().refreshPeopleInfos();
                } else {
                    Log.DEBUG(TAG, "Result not OK from dropin request Activity");
                }
                break;
            // Result of startPublicPopupActivity. A choice other than 10005 is animated from the
            // call-now button on page 0 and from the chats home button on any other page, then
            // dispatched by animatePopupResult.
            case 10000:
                if(resultCode == RESULT_OK && data.getIntExtra("popupRetKey", 10005) != 10005) {
                    ImageView home = chatsView.homeButton;
                    switch (mPager.getCurrentItem()) {
                        case 0:
                            home = callNowButton;
                            break;
                        case 1:
                            home = chatsView.homeButton;
                            break;
                        default:
                            break;
                    }
                    animatePopupResult(home, data);
                }
                break;
            default:
                break;
        }
        // The crop result is checked outside the switch, so this also runs alongside any case above.
        if (requestCode == Crop.REQUEST_CROP) {
            profileView.onCropResult(resultCode, data);
        }
    }

    /**
     * Request code 10000 links the popup activity's result to the matching case in
     * onActivityResult.
     */
    public void startPublicPopupActivity() {
        Log.INFO(TAG, "");
        Intent liveCallIntent = new Intent(this, OncamPublicPopUpActivity.class);
        liveCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(liveCallIntent, 10000);
    }

    private void restoreTab() {
        switch (pendingTab) {
            case 0:
                mPager.setCurrentItem(1);
                break;
            case 3:
                mPager.setCurrentItem(2);
                break;
            default:
                break;
        }
    }

    /**
     * Only tabs 1 and 2 move the pager; any other value is ignored.
     */
    public void selectTab(int tab) {
        if (tab == 1) {
            mPager.setCurrentItem(1);
        } else if (tab == 2) {
            mPager.setCurrentItem(2);
        }
    }

    /**
     * Pay-per-view public calls register ppvReceiver for the joinPpvForFree and joinPpvPaid
     * broadcasts before starting, since joining happens in PpvReceiver when one arrives. Other
     * call types start directly with the group id.
     */
    public void startLiveCallFromPopup(int limitType, String callId, String roomName, String randomKey, String callType, String nickname, String groupId) {
        Log.TRACE(TAG, "");
        if (callType.equalsIgnoreCase("ppvpubliccall")) {
            registerReceiver(ppvReceiver, new IntentFilter("joinPpvForFree"));
            registerReceiver(ppvReceiver, new IntentFilter("joinPpvPaid"));
            OncamLiveChat.startLiveCall(this, limitType, roomName, nickname, randomKey, callId, callType);
        } else {
            OncamLiveChat.startLiveCall(this, limitType, roomName, randomKey, callId, callType, groupId);
        }
    }

    /**
     * Spins the anchor 225 degrees around its centre for 200 ms, then, unless the activity is
     * finishing, starts the call that matches popupRetKey. The firstOncamBtn preference is read
     * before the animation starts.
     */
    public void animatePopupResult(final ImageView anchor, final Intent retIntent) {
        Log.DEBUG(TAG, "");
        AppPreferences preferences = new AppPreferences();
        final boolean firstBtnOn = preferences.getBoolean("firstOncamBtn", true);

        RotateAnimation rotate = new RotateAnimation(0, 225, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(200);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isFinishing()) {
                    int retKey = retIntent.getIntExtra("popupRetKey", 10005);
                    String youtubeVideoId = retIntent.getStringExtra("popupYoutubeVideoIdKey");
                    String youtubeVideoTitle = retIntent.getStringExtra("popupYoutubeVideoTitleKey");
                    Log.DEBUG(TAG, "retKey: " + retKey + ", youtubeVideoId: " + youtubeVideoId + ", youtubeVideoTitle: " + youtubeVideoTitle);
                    switch (retKey) {
                        case 10001:
                            Log.DEBUG(TAG, "OncamPublicPopUpActivity.POPUP_RET_KEY_FOLLOWERS");
                            // The first followers call shows an explanation dialog; its OK button
                            // stores firstOncamBtn false so later followers calls start at once.
                            if (firstBtnOn) {
                                Log.DEBUG(TAG, "Showing first followers call popup");
                                showFirstFollowersDialog(youtubeVideoId, youtubeVideoTitle);
                            } else {
                                Log.DEBUG(TAG, "Starting followers call as host");
                                OncamLiveChat.startFollowersCall(OncamMainActivity.this, youtubeVideoId, youtubeVideoTitle);
                            }
                            break;
                        case 10002:
                            Log.DEBUG(TAG, "OncamPublicPopUpActivity.POPUP_RET_KEY_FAVORITES");
                            startFavoritesCall(youtubeVideoId, youtubeVideoTitle);
                            break;
                        case 10003:
                            Log.DEBUG(TAG, "OncamPublicPopUpActivity.POPUP_RET_KEY_SELECTED");
                            startSelectedUsersCall(youtubeVideoId, youtubeVideoTitle);
                            break;
                        case 10004:
                            Log.DEBUG(TAG, "OncamPublicPopUpActivity.POPUP_RET_KEY_ROOM");
                            // Room calls use the first selected id as the group id. With exactly
                            // one selection, a stored group with a member count of 1 shows an
                            // alert and stops. Counts of 0 or 2 and up, or no stored group, go
                            // ahead. Example: memberNum 1 alerts, memberNum 0 proceeds.
                            if (OncamPublicPopUpActivity.selectedIds != null && OncamPublicPopUpActivity.selectedIds.size() > 0) {

                                Log.DEBUG(TAG, "user clicked to start group call from popup. GroupId is " +
                                        OncamPublicPopUpActivity.selectedIds.get(0));
                                if (OncamPublicPopUpActivity.selectedIds != null && OncamPublicPopUpActivity.selectedIds.size() == 1) {
                                    List<UserContact> contacts = CacheHelper.getInstance(OncamMainActivity.this).getUserContactDao().queryBuilder()
                                            .where(UserContactDao.Properties.ContactType.eq("group"), UserContactDao.Properties.Section.eq("2"),
                                                    UserContactDao.Properties.UserId.eq(OncamPublicPopUpActivity.selectedIds.get(0)), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
                                            .list();
                                    if ((contacts.isEmpty() ? false : contacts.get(0).getMemberNum() < 2) && (contacts.get(0).getMemberNum() != 0)) {
                                        UiUtils.showAlertDialog(OncamMainActivity.this, R.string.no_member_in_group);
                                        break;
                                    }
                                }
                                OncamLiveChat.startGroupCall(OncamMainActivity.this, OncamPublicPopUpActivity.selectedIds.get(0),
                                        null, 2002, youtubeVideoId, youtubeVideoTitle);

                            } else {
                                Log.ERROR(TAG, "Attempt to start group call failed");
                            }
                            break;
                        // Pay-per-view needs both a description and a time. Missing extras open
                        // the dialogs, which add them to the same intent and call
                        // animatePopupResult again, so the anchor spins once per step. CALL_TIME
                        // defaults to 2 if absent.
                        case 10006: {
                            if (retIntent.hasExtra("CALL_DESC")
                                    && retIntent.hasExtra("CALL_TIME")) {
                                String ppvDescription = retIntent.getStringExtra("CALL_DESC");
                                int ppvTime = retIntent.getIntExtra("CALL_TIME", 2);
                                OncamLiveChat.startPpvCall(OncamMainActivity.this, ppvDescription, ppvTime,
                                        youtubeVideoId, youtubeVideoTitle);
                            } else {
                                showPpvDialog(anchor, retIntent);
                            }
                        }
                        break;
                        // Starts a live call from details held by the public popup. callId
                        // defaults to "0", moderatorId is parsed as the limit type, and the url
                        // becomes the random key. A parse failure is logged and nothing starts.
                        case 10007: {
                            try {
                                PublicCallPopupView popup = publicCallPopup;
                                String callId = popup.callId != null ? popup.callId : "0";
                                int limitType = Integer.valueOf(popup.moderatorId);
                                String randomKey = UiUtils.prepareLiveCallXmppMessage(popup.url);
                                startLiveCallFromPopup(limitType, callId, popup.username, randomKey, popup.callType, popup.roomName, popup.groupId);
                            } catch (Exception e) {
                                CommonUtils.printStackTrace(e);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                } else {
                    Log.DEBUG(TAG, "Activity finished before animation has finished");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.DEBUG(TAG, "Rotation animation repeating");
            }

            @Override
            public void onAnimationStart(Animation animation) {
                Log.DEBUG(TAG, "Rotation animation starting");
            }
        });
        anchor.startAnimation(rotate);
    }

    /**
     * Shown for the first followers call only. Cancel leaves the preference set, so the dialog
     * appears again next time.
     */
    private void showFirstFollowersDialog(final String youtubeVideoId, final String youtubeVideoTitle) {
        Log.DEBUG(TAG, "oncamBtnFirstDialog(" + youtubeVideoId + ", " + youtubeVideoTitle + ")");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.first_onbutton_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.DEBUG(TAG, "User clicked OK in the first followers call popup");
                        AppPreferences prefs = new AppPreferences();
                        prefs.edit().putBoolean("firstOncamBtn", false).commit();
                        OncamLiveChat.startFollowersCall(OncamMainActivity.this, youtubeVideoId, youtubeVideoTitle);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.DEBUG(TAG, "User clicked Cancel in the first followers call popup");
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for the missing pay-per-view detail: the description first, then the time.
     */
    private void showPpvDialog(ImageView anchor, Intent retIntent) {
        if (retIntent.hasExtra("CALL_DESC")) {
            showPpvTimeDialog(anchor, retIntent);
        } else {
            showPpvDescDialog(anchor, retIntent);
        }
    }

    /**
     * Lists the time choices. A tap takes the first whitespace-separated word of the item at the
     * list's checked position as an integer, so an item reading "10 something" gives CALL_TIME 10.
     * It then re-runs animatePopupResult and closes. A failed parse is logged and the dialog stays
     * open.
     */
    private void showPpvTimeDialog(final ImageView anchor, Intent retIntent) {
        final Intent intent = retIntent;
        AlertDialog.Builder builder = new AlertDialog.Builder(OncamMainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.v4_oncam_dialog_ppv_time, null);
        final ListView timeList = (ListView) view.findViewById(R.id.ppv_time_list);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        timeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String time = timeList.getItemAtPosition(timeList.getCheckedItemPosition())
                            .toString().split("\\s+")[0];
                    intent.putExtra("CALL_TIME", Integer.parseInt(time));
                    animatePopupResult(anchor, intent);
                    dialog.dismiss();
                } catch (Exception e) {
                    CommonUtils.printStackTrace(e);
                }
            }
        });
        dialog.show();
    }

    /**
     * Collects the description. Next stores it as CALL_DESC and opens the time dialog; Cancel
     * removes it. The soft keyboard opens when no hardware keyboard is present.
     */
    private void showPpvDescDialog(final ImageView anchor, Intent retIntent) {
        final Intent intent = retIntent;
        AlertDialog.Builder builder = new AlertDialog.Builder(OncamMainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.v4_oncam_dialog_ppv_desc, null);
        final EditText descText = (EditText) view.findViewById(R.id.ppv_desc_txt);
        builder.setView(view)
            .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    intent.putExtra("CALL_DESC", descText.getText().toString());
                    showPpvTimeDialog(anchor, intent);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    intent.removeExtra("CALL_DESC");
                }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        UiUtils.showSoftKeyboardIfNoHardwareKeyboard(OncamMainActivity.this, descText, dialog);
    }

    /**
     * Starts a call with the users picked in the popup. Ids are parsed as integers, and
     * unparseable ids, the user's own id and duplicates are dropped. Example: "12", "abc", "12"
     * leave [12]. Two or more ids start a group call with code 2005; one id starts a 1:1 call.
     */
    private void startSelectedUsersCall(final String youtubeVideoId, final String youtubeVideoTitle) {
        Log.DEBUG(TAG, "startSelectedUsersCall(" + youtubeVideoId + ", " + youtubeVideoTitle + ")");
        if (OncamPublicPopUpActivity.selectedIds != null && OncamPublicPopUpActivity.selectedIds.size() > 0) {

            List<Integer> ids = new ArrayList<Integer>();
            int tempId;
            for (int i = 0; i < OncamPublicPopUpActivity.selectedIds.size(); i++) {
                try {
                    tempId = Integer.parseInt(OncamPublicPopUpActivity.selectedIds.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    tempId = -1;
                }
                if (tempId == -1) {
                    continue;
                }
                if (tempId == OncamApplication.getInstance().getSession().getUserIdValue()) {
                    continue;
                }
                if (ids.contains(tempId)) {
                    continue;
                }
                ids.add(tempId);
            }

            if (ids.size() > 0) {

                // The list is copied into a plain int array in the same order for the call APIs.
                int invite_ids[] = new int[ids.size()];
                Iterator<Integer> it = ids.iterator();
                for (int i = 0; i < invite_ids.length; i++) {
                    invite_ids[i] = it.next();
                }

                if (invite_ids.length > 1) { // how many?

                    Log.DEBUG(TAG, "more than one guest");
                    OncamLiveChat.startGroupCall(OncamMainActivity.this,
                            null,
                            invite_ids,
                            2005,
                            youtubeVideoId,
                            youtubeVideoTitle);
                } else { // one guest
                    Log.DEBUG(TAG, "only one guest");
                    // For one guest, the contacts in section "0" (without a moderator id) and
                    // section "1" are searched for a matching id to fill in names and photos. If
                    // none matches, the call starts with empty strings.
                    int i = 0;
                    String callerId = invite_ids[i] + "@xmpp.example";
                    String username = "";
                    String firstname = "";
                    String lastname = "";
                    String photourl1 = "";
                    String photourl2 = "";
                    List<PeopleInfo> peopleInfos = new ArrayList<>();
                    UserContactDao ctcDao = CacheHelper.getInstance(this).getUserContactDao();
                    // The like pattern with an empty term is %%, which matches any non-null full
                    // name, so the query returns the whole section for this owner.
                    List<UserContact> dbList = ctcDao.queryBuilder()
                            .where(UserContactDao.Properties.Section.eq("0"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())),
                                    UserContactDao.Properties.FullName.like("%" + "" + "%"))
                            .list();
                    if (dbList != null) {
                        for (UserContact dto : dbList) {
                            if (dto.getModeratorId() == null) {
                                peopleInfos.add(new PeopleInfo(dto));
                            }
                        }
                    } else {
                        Log.DEBUG(TAG, "null peopleInfos");
                    }
                    dbList = ctcDao.queryBuilder()
                            .where(UserContactDao.Properties.Section.eq("1"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())),
                                    UserContactDao.Properties.FullName.like("%" + "" + "%"))
                            .list();
                    if (dbList != null) {
                        for (UserContact dto : dbList) {
                            peopleInfos.add(new PeopleInfo(dto));
                        }
                    } else {
                        Log.DEBUG(TAG, "null peopleInfos");
                    }

                    // Contact user ids may carry a domain suffix, so only the part before @ is
                    // compared.
                    for (int i2 = 0; i2 < peopleInfos.size(); i2++) {
                        int memberId = -1;
                        try {
                            memberId = Integer.parseInt(peopleInfos.get(i2).userid.split("@")[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            memberId = -1;
                        }
                        if (memberId == -1) {
                            continue;
                        }
                        if (memberId == invite_ids[i]) {
                            username = peopleInfos.get(i2).username;
                            firstname = peopleInfos.get(i2).firstName;
                            lastname = peopleInfos.get(i2).lastName;
                            photourl1 = peopleInfos.get(i2).getUrl1();
                            photourl2 = peopleInfos.get(i2).getUrl2();
                            break;
                        }
                    }
                    Log.DEBUG(TAG, "guest params: " + callerId + ", " + username + ", " + firstname + ", " + lastname + ", " + photourl1 + ", " + photourl2);
                    OncamLiveChat.startOneOnOneCall(OncamMainActivity.this,
                            1,
                            callerId,
                            username,
                            firstname,
                            lastname,
                            photourl1,
                            photourl2,
                            youtubeVideoId,
                            youtubeVideoTitle);
                }
            } else {
                Log.ERROR(TAG, "invalid selected users");
                UiUtils.showInfoDialog(getString(R.string.invalid_selected_users), null, OncamMainActivity.this, null);
            }
        } else {
            Log.ERROR(TAG, "no selected users");
            UiUtils.showInfoDialog(getString(R.string.no_selected_users), null, OncamMainActivity.this, null);
        }
    }

    /**
     * Starts a favorites call with every stored contact in section "0" (without a moderator id)
     * and section "1", minus the user and duplicates. Code 2004 is used even for a single guest.
     * An empty list shows an info dialog instead.
     */
    private void startFavoritesCall(final String youtubeVideoId, final String youtubeVideoTitle) {
        Log.DEBUG(TAG, "startFavoritesCall(" + youtubeVideoId + ", " + youtubeVideoTitle + ")");
        List<PeopleInfo> peopleInfos = new ArrayList<>();
        UserContactDao ctcDao = CacheHelper.getInstance(this).getUserContactDao();
        List<UserContact> dbList = ctcDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())),
                        UserContactDao.Properties.FullName.like("%" + "" + "%"))
                .list();
        if (dbList != null) {
            for (UserContact dto : dbList) {
                if (dto.getModeratorId() == null) {
                    peopleInfos.add(new PeopleInfo(dto));
                }
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }
        dbList = ctcDao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq("1"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())),
                        UserContactDao.Properties.FullName.like("%" + "" + "%"))
                .list();
        if (dbList != null) {
            for (UserContact dto : dbList) {
                peopleInfos.add(new PeopleInfo(dto));
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        List<Integer> ids = new ArrayList<Integer>();
        String callerId = "";
        String username = "";
        String firstname = "";
        String lastname = "";
        String photourl1 = "";
        String photourl2 = "";
        boolean firstFilled = false;
        int tempId;
        for (int i = 0; i < peopleInfos.size(); i++) {
            try {
                tempId = Integer.parseInt(peopleInfos.get(i).userid.split("@")[0]);
            } catch (Exception e) {
                e.printStackTrace();
                tempId = -1;
            }
            if (tempId == -1) {
                continue;
            }
            if (tempId == OncamApplication.getInstance().getSession().getUserIdValue()) {
                continue;
            }
            if (ids.contains(tempId)) {
                continue;
            }
            ids.add(tempId);
            // Details of the first kept guest are recorded only for the log line below; the group
            // call receives just the ids.
            if (firstFilled == false) {
                firstFilled = true;
                callerId = tempId + "@xmpp.example";
                username = peopleInfos.get(i).username;
                firstname = peopleInfos.get(i).firstName;
                lastname = peopleInfos.get(i).lastName;
                photourl1 = peopleInfos.get(i).getUrl1();
                photourl2 = peopleInfos.get(i).getUrl2();
            }
        }
        if (ids.size() > 0) {

            int invite_ids[] = new int[ids.size()];
            Iterator<Integer> it = ids.iterator();
            for (int i = 0; i < invite_ids.length; i++) {
                invite_ids[i] = it.next();
            }
            Log.DEBUG(TAG, "first guest params: " + callerId + ", " + username + ", " + firstname + ", " + lastname + ", " + photourl1 + ", " + photourl2);
            if (invite_ids.length > 1) { // how many?
                Log.DEBUG(TAG, "more than one guest");
            } else {
                Log.DEBUG(TAG, "Only one guest. Start as friends call anyway");
            }
            OncamLiveChat.startGroupCall(OncamMainActivity.this,
                    null,
                    invite_ids,
                    2004,
                    youtubeVideoId,
                    youtubeVideoTitle);
        } else {
            Log.ERROR(TAG, "empty member infos");
            UiUtils.showInfoDialog(getString(R.string.favorite_member_list_is_empty), null, OncamMainActivity.this, null);
        }
    }

    /**
     * Same provider choice as onCreate, but the token goes to registerGcmDevice, which also
     * records the registration in preferences on success.
     */
    private void registerPushToken() {
        new CountryDetector(this, new CountryDetector.ResultListener() {

            @Override
            public void onResult(String country, int mcc, int mnc) {
                String pushToken = "";
                if (country != null && country.equalsIgnoreCase("cn")) {
                    try {
                        pushToken = Pushy.register(OncamApplication.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UiUtils.logLn("PG: PUSHY_GCM: Unable to register Pushy pn");
                    }
                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamXmppConnection: connectCommon: " + pushToken);
                } else {
                    try {
                        pushToken = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UiUtils.logLn("PG: PUSHY_GCM: Unable to register GCM pn");
                    }
                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamXmppConnection: connectCommon: " + pushToken);
                }
                registerGcmDevice(pushToken);
            }
        }).detect();
    }

    /**
     * Sends the push token to the backend when a session with a non-zero user id and the service
     * both exist; an empty token is logged and not sent. The device id and MAC are read on the
     * calling thread, and the request runs on the _netsvc thread.
     */
    private static void registerGcmToken(final String regId) {
        try {
            if (OncamApplication.getInstance().getSession() != null
                    && OncamApplication.getInstance().getSession().getUserIdValue() != 0) {
                if (OncamApplication.getInstance().getService() != null) {
                    final int userId = OncamApplication.getInstance().getSession().getUserIdValue();
                    final AppPreferences preferences = new AppPreferences();
                    TelephonyManager telephonyManager = ((TelephonyManager) OncamApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                    final String uuid = telephonyManager.getDeviceId();
                    UiUtils.logLn("PG: Token: " + regId);
                    if (regId == null || regId.trim().length() == 0) {
                        UiUtils.logLn("OncamApplication: sendPushToken: THIS SHOULD NOT HAPPEN");
                    } else {

                        WifiManager wm = (WifiManager) OncamApplication.getContext().getSystemService(Context.WIFI_SERVICE);
                        final String macAddress = wm.getConnectionInfo().getMacAddress();

                        AsyncNetworkThread.getInstance("_netsvc")
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            OncamApplication.getInstance().getService().v4_registerDevice(userId, regId, "Android", Build.MANUFACTURER, Build.MODEL, macAddress, Locale.getDefault().getISO3Language(), Locale.getDefault().getISO3Country(), uuid,
                                                    new IOncamHTTPResponse.Stub() {

                                                        @Override
                                                        public void onBulkResult(boolean success, HTTPObject[] contacts, Bundle extras) throws RemoteException {
                                                        }

                                                        @Override
                                                        public void onResult(boolean success, HTTPObject contact, Bundle extras) throws RemoteException {
                                                            UiUtils.logLn("PG: Token: token successfully sent: " + success);
                                                            if (success) {
                                                                Log.DEBUG(TAG, "Success registering gcm.");
                                                                // On success, a token that differs from the stored
                                                                // primary gcmRegisteredId is kept as
                                                                // gcmSecondRegisteredId, unless it is already stored
                                                                // there. Example: with primary A, current token B
                                                                // stores B; current token A, or no primary at all,
                                                                // stores nothing.
                                                                String firstRegId = preferences.getString("gcmRegisteredId", null); // gets the initial (primary token)
                                                                UiUtils.logLn("PG: Token: firstToken : " + firstRegId);
                                                                if (firstRegId != null && !regId.equals(firstRegId)) {
                                                                    String secondRegisteredId = preferences.getString("gcmSecondRegisteredId", null);
                                                                    UiUtils.logLn("PG: Token: secondToken: " + secondRegisteredId);
                                                                    if (secondRegisteredId == null || !secondRegisteredId.equals(regId)) {
                                                                        preferences.edit().putString("gcmSecondRegisteredId", regId).commit();
                                                                        UiUtils.logLn("PG: Token: current token is successfully stored as a second token");
                                                                    } else {
                                                                        UiUtils.logLn("PG: Token: second token already stored");
                                                                    }
                                                                } else {
                                                                    UiUtils.logLn("PG: Token: current token and first token are same");
                                                                }
                                                            } else {
                                                                Log.ERROR(TAG, "Error registering gcm.");
                                                            }

                                                        }

                                                        @Override
                                                        public void onError(ParcelableException exception) throws RemoteException {
                                                            Log.ERROR(TAG, "Exception thrown while registering gcm.");
                                                            exception.getException().printStackTrace();
                                                        }

                                                    });
                                        } catch (RemoteException re) {
                                            Log.ERROR(TAG, "Exception thrown while registering gcm.");
                                            re.printStackTrace();
                                        }
                                    }
                                });
                    }
                }
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception thrown while registering gcm.");
            e.printStackTrace();
        }
    }
    /**
     * Registers the device and sets pushActive true before the request is made, so the flag is set
     * even if the request fails. Success stores gcmRegistered true and the token as
     * gcmRegisteredId, which registerGcmToken later treats as the primary token.
     */
    private static void registerGcmDevice(String regId) {
        Log.TRACE(TAG, "");
        /*
         * store the fact gcm is now registered
         */
        AppPreferences preferences = new AppPreferences();
        preferences.edit().putBoolean("pushActive", true).commit();

        final int userId = OncamApplication.getInstance().getSession().getUserIdValue();
        final String regIdFinal = regId;
        TelephonyManager telephonyManager = ((TelephonyManager) OncamApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE));
        final String uuid = telephonyManager.getDeviceId();
        Log.TRACE(TAG, "prepared to register gcm");
        // Runs on the _netsvc thread; exceptions that escape call() arrive in onException and are
        // only logged.
        AsyncNetworkThread.getInstance("_netsvc")
                .post(new AsyncNetworkThread.ResultTask<Object>() {

                    @Override
                    public Object call() throws Exception {
                        Log.TRACE(TAG, "");
                        final String regId = regIdFinal;
                        Log.DEBUG(TAG, "regId:" + regId);

                        WifiManager wm = (WifiManager) OncamApplication.getContext().getSystemService(Context.WIFI_SERVICE);
                        final String macAddress = wm.getConnectionInfo().getMacAddress();

                        Log.DEBUG(TAG, "Calling webservice to register device gcm");
                        try {
                            OncamApplication.getInstance().getService().v4_registerDevice(userId, regId, "Android", Build.MANUFACTURER, Build.MODEL, macAddress, Locale.getDefault().getISO3Language(), Locale.getDefault().getISO3Country(), uuid,
                                    new IOncamHTTPResponse.Stub() {

                                        @Override
                                        public void onBulkResult(boolean success, HTTPObject[] contacts, Bundle extras) throws RemoteException {
                                        }

                                        @Override
                                        public void onResult(boolean success, HTTPObject contact, Bundle extras) throws RemoteException {
                                            if (success) {
                                                Log.DEBUG(TAG, "Success registering gcm.");
                                                /*
                                                 * store gcm regId
                                                 */
                                                AppPreferences prefs = new AppPreferences();
                                                prefs.edit().putBoolean("gcmRegistered", true).commit();
                                                prefs.edit().putString("gcmRegisteredId", regId).commit();
                                            } else {
                                                Log.ERROR(TAG, "Error registering gcm.");
                                            }

                                        }

                                        @Override
                                        public void onError(ParcelableException exception) throws RemoteException {
                                            Log.ERROR(TAG, "Exception thrown while registering gcm.");
                                            exception.getException().printStackTrace();
                                        }

                                    });
                        } catch (RemoteException re) {
                            Log.ERROR(TAG, "Exception thrown while registering gcm.");
                            re.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onException(Exception e) {
                        Log.ERROR(TAG, "Exception thrown while registering gcm.");
                        e.printStackTrace();
                    }
                });
    }

    /**
     * dontAllowMessage.
     */
    private void showPushAlertOne() {
        // First push prompt; it cannot be cancelled. Accepting registers the token and continues
        // setup; declining leads to the second prompt. When the activity is embedded, the dialog
        // is built on the parent.
        Log.TRACE(TAG, "dontAllowMessage");
        AlertDialog.Builder builder;
        if (getParent() == null) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(getParent());
        }
        builder.setCancelable(false);
        builder.setMessage(R.string.v4_pushnotification_alert1_msg);
        builder.setTitle(R.string.v4_pushnotification_alert1_title);

        builder.setPositiveButton(getResources().getString(R.string.v4_pushnotification_alert1_right_option), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "Right button clicked");
                registerPushToken();
                startPushSetup();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.v4_pushnotification_alert1_left_option), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "Left button clicked");
                showPushAlertTwo();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * settingsMessage.
     */
    private void showPushAlertTwo() {
        // Second prompt, after the first was declined. Its right button opens settings; its left
        // button stores pushActive false and dontAskRegisterPush true, so later launches skip all
        // prompts.
        Log.TRACE(TAG, "settingsMessage");
        AlertDialog.Builder builder;
        if (getParent() == null) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(getParent());
        }
        builder.setCancelable(false);
        builder.setMessage(R.string.v4_pushnotification_alert2_msg);
        builder.setTitle(R.string.v4_pushnotification_alert2_title);

        builder.setPositiveButton(getResources().getString(R.string.v4_pushnotification_alert2_right_option), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "Right button clicked");
                startActivity(new Intent(OncamMainActivity.this, OncamSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.v4_pushnotification_alert2_left_option), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "Left button clicked");
                /*
                 * mark pushActive as false so we wont have to make webservice call
				 */
                AppPreferences preferences = new AppPreferences();
                preferences.edit().putBoolean("pushActive", false).commit();

                /*
                 * don't ask about registering push again
				 */
                preferences.edit().putBoolean("dontAskRegisterPush", true).commit();
                startPushSetup();
                dialog.dismiss();
            }
        });
        builder.create().show();

        /*
         * set flag that user has already seen this pop-up
		 */
        AppPreferences prefs = new AppPreferences();
        // pushPopUp is set as soon as this prompt is shown, so later launches with push still
        // unregistered start from the third prompt.
        prefs.edit().putBoolean("pushPopUp", true).commit();
    }

    /**
     * ignoreMessage
     */
    private void showPushAlertThree() {
        // Shown on later launches when push is still unregistered after the second prompt was
        // seen. Accepting registers the token; declining leads to the fourth prompt.
        Log.TRACE(TAG, "ignoreMessage");
        AlertDialog.Builder builder;
        if (getParent() == null) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(getParent());
        }
        builder.setCancelable(false);
        builder.setMessage(R.string.v4_pushnotification_alert3_msg);
        builder.setTitle(R.string.v4_pushnotification_alert3_title);

        builder.setPositiveButton(getResources().getString(R.string.v4_pushnotification_alert3_right_option), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "Right button clicked");
                registerPushToken();
                startPushSetup();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.v4_pushnotification_alert3_left_option), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "Left button clicked");
                showPushAlertFour();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * imSureMessage
     */
    private void showPushAlertFour() {
        // Last prompt. The right button stores the same never-ask flags as the second prompt's
        // left button. The left button just continues setup, so the third prompt returns on the
        // next launch.
        Log.TRACE(TAG, "imSureMessage");
        AlertDialog.Builder builder;
        if (getParent() == null) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(getParent());
        }
        builder.setCancelable(false);
        builder.setMessage(R.string.v4_pushnotification_alert4_msg);
        builder.setTitle(R.string.v4_pushnotification_alert4_title);

        builder.setPositiveButton(getResources().getString(R.string.v4_pushnotification_alert4_right_option), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "Right button clicked");
                /*
                 * mark pushActive as false so we wont have to make webservice call
				 */
                AppPreferences preferences = new AppPreferences();
                preferences.edit().putBoolean("pushActive", false).commit();

                /*
                 * don't ask about registering push again
				 */
                preferences.edit().putBoolean("dontAskRegisterPush", true).commit();
                startPushSetup();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.v4_pushnotification_alert4_left_option), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "Left button clicked");
                startPushSetup();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Passes the new and total stream points to both the calls page and the profile page.
     */
    private void updateStreamPoints(int newPoints, int totalPoints) {
        Log.TRACE(TAG, "");
        callsView.updateStreamScore(newPoints, totalPoints);
        profileView.setStreamScore(newPoints, totalPoints);
    }

    /**
     * Static, with a weak reference, so a pending service callback does not keep the activity
     * alive. Missing extras become -1, and the update is posted to the main-thread runner only if
     * the activity is still reachable.
     */
    private static void fetchStreamPoints(OncamMainActivity activity) {
        final WeakReference<OncamMainActivity> activityRef = new WeakReference<>(activity);
        Log.INFO(TAG, "");
        try {
            OncamApplication.getInstance().getService().v4_getStreamPoints(OncamApplication.getInstance().getSession().getUserIdValue(),
                    new IOncamHTTPResponse.Stub() {
                        @Override
                        public void onResult(boolean success, HTTPObject object, Bundle extras) throws RemoteException {
                            Log.DEBUG(TAG, "webservice for profile page returned success");
                            final int totalPoints = extras.getInt("TotalPoints", -1);
                            final int newPoints = extras.getInt("NewPoints", -1);
                            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (activityRef.get() != null) {
                                        activityRef.get().updateStreamPoints(newPoints, totalPoints);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extras) throws RemoteException {
                        }

                        @Override
                        public void onError(ParcelableException exception) throws RemoteException {
                            Log.ERROR(TAG, "webservice for profile page returned error");
                            OncamApplication.exceptionTrap(exception.getException());
                        }
                    });
        } catch (RemoteException e) {
            Log.ERROR(TAG, "Exception: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Gives the loaded profile to the profile page and, when the calls page and popup exist, to
     * the public popup.
     */
    private void onUserProfileLoaded(OtherUserProfileInfo info) {
        Log.TRACE(TAG, "");
        if (profileView != null) {
            profileView.setUserProfileInfo(info);
        }
        if (callsView != null && publicCallPopup != null) {
            publicCallPopup.setProfileInfo(info);
        }
    }

    /**
     * Requests the user's own profile, passing the session user id as both viewer and target, with
     * the same weak-reference pattern as fetchStreamPoints. Errors go to the application's
     * exception trap.
     */
    private static void fetchProfile(OncamMainActivity activity) {
        final WeakReference<OncamMainActivity> activityRef = new WeakReference<>(activity);
        Log.INFO(TAG, "");
        try {
            OncamApplication.getInstance().getService().v4_getOtherUserProfile(OncamApplication.getInstance().getSession().getUserIdValue(),
                    OncamApplication.getInstance().getSession().getUserIdValue(), new IOncamHTTPResponse.Stub() {
                        @Override
                        public void onResult(boolean success, final HTTPObject object, Bundle extras) throws RemoteException {
                            Log.DEBUG(TAG, "webservice for profile page returned success");
                            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (activityRef.get() != null) {
                                        OtherUserProfileInfo info = (OtherUserProfileInfo) object;
                                        activityRef.get().onUserProfileLoaded(info);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extras) throws RemoteException {
                        }

                        @Override
                        public void onError(ParcelableException exception) throws RemoteException {
                            Log.ERROR(TAG, "webservice for profile page returned error");
                            OncamApplication.exceptionTrap(exception.getException());
                        }
                    });
        } catch (RemoteException e) {
            Log.ERROR(TAG, "Exception: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Timer callback for id 1: only response code 1 with the description SUCCESS triggers a stream
     * points fetch.
     */
    class StreamPointsCallback implements CallbackTimerRegistry.ResultCallback {
        @Override
        public void onResult(int responseCode, String description) {
            if (responseCode == 1 && description.equals("SUCCESS")) {
                fetchStreamPoints(OncamMainActivity.this);
            }
        }
    }

    /**
     * Active only between onResume and onPause. A connection refreshes the public popup; a new
     * follower updates the drop-in counts.
     */
    private class XmppEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.INFO(TAG, "BroadcastReceiver Action : " + action);
            if (action.equals("xmppConnectedSuccess")) {
                clearPublicPopupState();
            } else if (action.equals("GotNewFollower")) {
                if (dropinsPopup != null) {
                    dropinsPopup.updateCounts();
                }
            }
        }
    }

    /**
     * Ignores roster sums that have no response id; otherwise updates the drop-in counts on the
     * main-thread runner.
     */
    private class RosterSumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_roster_sum".equals(action)) {
                String responseId = intent.getStringExtra("roster_sum_response_id");
                if (responseId != null) {
                    intent.getIntExtra("roster_sum_response_count", 0);
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    if (dropinsPopup != null) {
                                        dropinsPopup.updateCounts();
                                    }
                                }
                            });
                }
            }
        }
    }


    /**
     * Registered for the activity's whole life. The badge arguments 4, 1 and 0 are the PageIndex
     * numbers of the Me, Chat and Calls pages. A new follower also refreshes the profile badge and
     * reloads the profile.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.INFO(TAG, "BroadcastReceiver Action : " + action);
            if (action.equals("GotNewFollower")) {
                bottomBar.refreshBadge(4);
                if (profileView != null) {
                    profileView.refreshNotificationBadge();
                    fetchProfile(OncamMainActivity.this);
                }
            } else if (action.equals("GotNewUnreadConversation") || action.equals("GotNewRequestedSnapping")) {
                bottomBar.refreshBadge(1);
            } else if (action.equals("GotNewRequestedDropin") || action.equals("GotNewGrantedDropin")) {
                if (callsView != null) {
                    callsView.onDropinNotification(action);
                }
            } else if ("ACTION_MISSED_CALL".equals(action)) {
                bottomBar.refreshBadge(0);
            } else if ("Profile_PhotoFilter".equals(action)) {
                // A photo filter change reloads the drop-ins data, reapplies the popup filter, and
                // refreshes the chats and contacts people lists on the main-thread runner.
                if (callsView != null) {
                    refreshDropinsAdapter();
                    resumePublicPopup();
                }
                if (chatsView != null) {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    chatsView.refreshPeopleList();
                                }
                            });
                }
                if (contactsView != null) {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    contactsView.refreshPeopleList();
                                }
                            });
                }
            }
        }
    }

    /**
     * Joins the pay-per-view call announced by the broadcast. joinPpvForFree passes status active
     * and any other action inactive; the duration defaults to 5, and the host details come from
     * OncamLiveChat's static ppv fields. It unregisters itself, so each registration serves one
     * broadcast.
     */
    private class PpvReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "");
            int ppvDuration = intent.getIntExtra("ppvDuration", 5);
            String ppvDescription = intent.getStringExtra("ppvDescription");
            String callId = intent.getStringExtra("call_id");
            String status = intent.getAction().equals("joinPpvForFree") ? "active" : "inactive";
            OncamLiveChat.joinPpvCall(OncamMainActivity.this, callId, "",
                    String.valueOf(OncamLiveChat.ppvHostId) + "@xmpp.example", OncamLiveChat.ppvHostUsername, OncamLiveChat.ppvHostName, false,
                    false, false, "", true, ppvDescription, ppvDuration, status, true, "");
            unregisterReceiver(ppvReceiver);
        }
    }

    /**
     * Applies mute states; a missing ts or mute_time value reads as "0" and means no mute.
     */
    private class MuteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.INFO(TAG, "action : " + action);
            if (action.equals("Fetched_PublicCallMute")) {
                // ts is an absolute time in seconds, and remaining = ts - now. Example: ts = now +
                // 600 gives 600 s. With no saved block time (-1), it saves 600 / 60 = 10 minutes,
                // and the timer runs for 600000 ms. A non-numeric ts is logged.
                String timestamp = intent.getExtras().getString("ts", "0");
                if (!timestamp.equals("0")) {
                    try {
                        long remainingSeconds = Long.parseLong(timestamp) - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        if (profileView.publicCallMuteController.readBlockTime("KEY_BLOCK_PUBLIC_CALL") == -1L) {
                            long minutes = remainingSeconds / 60L;
                            profileView.publicCallMuteController.saveBlockTime(minutes);
                        }
                        profileView.publicCallMuteController.startMuteTimer(remainingSeconds * 1000L);
                    } catch (Exception e) {
                        CommonUtils.printStackTrace(e);
                    }
                }
            } else if (action.equals("Updating_PublicCallMute")) {
                // A successful update restarts the timer from the saved block minutes. Example: 15
                // minutes gives 900000 ms.
                if (intent.hasExtra("success")) {
                    long millis = profileView.publicCallMuteController.readBlockTime("KEY_BLOCK_PUBLIC_CALL") * 60L * 1000L;
                    profileView.publicCallMuteController.startMuteTimer(millis);
                } else if (intent.hasExtra("failed") && intent.hasExtra("desc")) {
                }
            } else if (action.equals("Fetched_DropInCallMute")) {
                // Same computation as the public-call case, using mute_time and the drop-in
                // controller.
                String muteTime = intent.getExtras().getString("mute_time", "0");
                if (!muteTime.equals("0")) {
                    try {
                        long remainingSeconds = Long.parseLong(muteTime) - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        if (profileView.dropinMuteController.readBlockTime("KEY_BLOCK_DROP_IN_CALL") == -1L) {
                            long minutes = remainingSeconds / 60L;
                            profileView.dropinMuteController.saveBlockTime(minutes);
                        }
                        profileView.dropinMuteController.startMuteTimer(remainingSeconds * 1000L);
                    } catch (Exception e) {
                        CommonUtils.printStackTrace(e);
                    }
                }
            } else if (action.equals("Updating_DropInCallMute")) {
                // Here mute_time is a count of minutes, not an absolute time: 30 gives 1800000 ms.
                // A parse failure is ignored.
                String muteTime = intent.getExtras().getString("mute_time", "0");
                try {
                    long millis = Integer.parseInt(muteTime) * 60L * 1000L;
                    profileView.dropinMuteController.startMuteTimer(millis);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Frees the camera and the chats page for a drop-in call and restores them when it ends, with
     * a background view shown in between.
     */
    public class DropinReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("livecall_dropin_end")) {
                chatsView.onResume();
                cameraView.restoreCamera();
                onDropinEnded();
                dropinBackground.setVisibility(View.GONE);
            } else if (action.equals("livecall_dropin")) {
                chatsView.onDetach();
                cameraView.releaseCamera();
                callsView.resetPlusMenu();
                dropinBackground.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created with a null Handler, so onChange runs on the thread that delivers the notification,
     * not the main thread. Each change in the contacts provider triggers a resync.
     */
    private class ContactsObserver extends ContentObserver {
        public ContactsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // contacts changed
            ContactsManager.INSTANCE.syncContacts(getApplicationContext());
        }
    }

    /**
     * Passes a non-null rooms list from the favoriterooms broadcast to the chats page.
     */
    private class RoomsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList arrayList = (ArrayList) intent.getSerializableExtra("rooms");
            if (arrayList != null) {
                chatsView.onPrivateRoomsUpdated(arrayList);
            }
        }
    }

    /**
     * A message extra of rosterquery takes precedence over the action and refreshes people info.
     * RefreshRecentList refreshes the people lists, hides the camera share popup and refreshes the
     * public popup. RefreshOnlineStatus with both values present updates the chats page on page 1,
     * or the drop-ins popup on page 0.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "onReceive");
            String action = intent.getAction();
            String msg = intent.getExtras().getString("message");
            if (msg != null && msg.equalsIgnoreCase("rosterquery")) {
                OncamXmppConnection.getInstance().refreshPeopleInfos();
            } else if (action.equalsIgnoreCase("RefreshRecentList")) {
                Log.DEBUG(TAG, "refresh broadcast received");
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                    @Override
                    public void run() {
                        chatsView.refreshPeopleList();
                    }
                });
                cameraView.hideSharePopup();
                clearPublicPopupState();
                resumePublicPopup();
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                    @Override
                    public void run() {
                        contactsView.refreshPeopleList();
                    }
                });

            } else if (action.equalsIgnoreCase("RefreshOnlineStatus")) {
                int userId = intent.getIntExtra("userid", -1);
                int onlinestatus = intent.getIntExtra("onlineofflinestatus", -1);
                if (userId != -1 && onlinestatus != -1) {
                    if (mPager.getCurrentItem() == 1) {
                        chatsView.updateOnlineStatus(userId, onlinestatus);
                    } else if (mPager.getCurrentItem() == 0) {
                        forwardDropinEvent(userId, onlinestatus);
                    }
                }
            }
        }

    }

    /**
     * XmppConnectedReceiver
     */
    private class XmppConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for the activity's whole life. On connection it hides the progress dialog
            // and schedules any pending push action. It syncs contacts on the first connection
            // only, and refreshes call history every time.
            String action = intent.getAction();
            Log.INFO(TAG, "action : " + action);
            if (action.equals("xmppConnectedSuccess")) {
                hideProgressDialog();
                if (getIntent().hasExtra("gcm_parameter")) {
                    Log.DEBUG(TAG, "xmpp connection established now and there is a pending GCM action. Performing the GCM action now.");
                    postDelayedGcmAction();
                }

                if (!connectedHandled) {
                    connectedHandled = true;
                    syncContacts();
                }

                callsView.fetchCallHistoryIfFirstPage();
            }
        }

    }

    private class ContactsRetrievedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "");

            pausePublicPopup();
        }
    }

    /**
     * Syncs phone contacts on the _syncctc thread when ContactsManager reports no earlier sync.
     * Success shows an info dialog via the main-thread runner; failures are only logged.
     */
    private void syncContacts() {
        if (ContactsManager.hasSyncedContacts() == false) {
            Log.TRACE(TAG, "");
            AsyncNetworkThread.getInstance("_syncctc").post(new AsyncNetworkThread.ResultTask<Void>() {
                @Override
                public Void call() throws Exception {
                    Log.TRACE(TAG, "call");
                    try {
                        ContactsManager.syncPhoneContacts(OncamMainActivity.this);
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.DEBUG(TAG, "run");
                                if (OncamMainActivity.this != null) {
                                    UiUtils.showInfoDialog(OncamMainActivity.this.getString(R.string.mobile_sync_contacts_success), null, OncamMainActivity.this, null);
                                }
                            }
                        });
                    } catch (JSONException ex) {
                        Log.ERROR(TAG, "JSONException while syncing contacts");
                    } catch (Exception ex) {
                        Log.ERROR(TAG, "Exception while syncing contacts");
                    }
                    return null;
                }

                @Override
                public void onException(Exception e) {
                    Log.ERROR(TAG, "onException while syncing contacts");
                }
            });
        }

    }

    /**
     * GONE takes the bar out of the layout, unlike INVISIBLE, which would keep its space.
     */
    public void showBottomBar() {
        if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideBottomBar() {
        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    public SharePreviewPlayerView getSharePreviewPlayer() {
        return sharePreviewPlayer;
    }

    /**
     * The label is the network type followed by the strength, shown with the strength's icon;
     * updates with a null type or strength are ignored.
     */
    private NetworkStatus.NetworkListener getSignalListener() {
        if (signalStrengthListener == null) {
            signalStrengthListener = new NetworkStatus.NetworkListener() {
                @Override
                public void onNetworkChanged(NetworkStatus.NetworkType type, NetworkStatus.SignalLevel strength) {
                    UiUtils.logLn(TAG + " [SP][3118] getSignalStrengthListener(1) -:- networkType ==> " + type + " -:- strength ==> " + strength);
                    if (type == null || strength == null) { // may be null
                        return;
                    }
                    StringBuilder signalInfo = new StringBuilder();
                    signalInfo.append(type.getLabel());
                    signalInfo.append(strength.getLabel());
                    signalStrengthIcon.setImageResource(strength.getIconRes());
                    UiUtils.logLn(TAG + " [SP][3118] getSignalStrengthListener(1) -:- builder.toString() ==> "  + signalInfo.toString());
                    signalStrengthText.setText(signalInfo.toString());
                }
            };
        }

        return signalStrengthListener;
    }

    /**
     * Opening the drop-in panel shows the clickable layer and hides the popup layout;
     * hideDropinPanel reverses both.
     */
    public void showDropinPanel() {
        clickableLayer.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.GONE);
    }

    public void hideDropinPanel() {
        clickableLayer.setVisibility(View.GONE);
        popupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the bar and marks the tab of the current page. The bar is hidden on the camera page,
     * and on any page while a popup or the plus menu is open.
     */
    public void updateBottomBar() {
        if (mPager != null && bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            final int currentPageIndex = mPager.getCurrentItem();
            // When a tab is clicked, mark the tab selected
            if (PageIndex.SECOND_PAGE == currentPageIndex) {
                bottomBar.setButtonSelected(BottomBar.Tab.Chat, true);
            } else if (currentPageIndex == PageIndex.FIRST_PAGE) {
                bottomBar.setButtonSelected(BottomBar.Tab.RecentCall, true);
            } else if (PageIndex.THIRD_PAGE == currentPageIndex) {
                bottomBar.setButtonSelected(BottomBar.Tab.Camera, true);
                bottomBar.setVisibility(View.GONE);
            } else if (PageIndex.FIFTH_PAGE == currentPageIndex) {
                bottomBar.setButtonSelected(BottomBar.Tab.Me, true);
            } else if (PageIndex.FOURTH_PAGE == currentPageIndex){
                bottomBar.setButtonSelected(BottomBar.Tab.Contacts, true);
            }
            if (isDropinsPopupShown() || isPublicPopupShown() || callsView.isPlusMenuOpen()) {
                hideBottomBar();
            }
        }
    }

    /**
     * Only a BannerClickPage value of 1, the chats page, moves the pager; other values are
     * ignored. setIntent is not called, so getIntent keeps returning the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int startPageIndex = intent.getIntExtra("BannerClickPage", -1);

        if(startPageIndex != -1) {
            if(PageIndex.SECOND_PAGE == startPageIndex) {
                mPager.setCurrentItem(PageIndex.SECOND_PAGE);
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // The action bar is hidden once the base class has finished its post-create setup.
        super.onPostCreate(savedInstanceState);
        // Hide the ActionBar
        getSupportActionBar().hide();
    }
}
