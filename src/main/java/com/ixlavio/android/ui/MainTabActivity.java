/*
 * Hosts the app's five-tab home screen once a user id is known, and registers the device for push
 * notifications. onCreate first resolves a user id from the intent extra or the session. With
 * none, it hands control to the app state machine and finishes; otherwise it posts a push-token
 * registration to the shared network thread. It then builds the TabEntry list, which onPostCreate
 * turns into real tabs, each wrapped in an OncamActivityGroup. Tab switches are recorded in
 * navigationHistory so that back steps through earlier tabs. The static
 * MobileClientAPI.PushnotificationStatus flag, set by the background registration, decides whether
 * selecting the "TopEvent" tab shows the push-notification prompt.
 */
package com.ixlavio.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.service.MobileClientAPI;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CountryDetector;
import com.ixlavio.android.util.NavigationHistory;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import me.pushy.sdk.Pushy;

public class MainTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
    private static final int REQUEST_NONE = 0;
    /**
     * Request code for the phone-verification screen opened from onPostCreate's dialog;
     * onActivityResult answers it by showing the tutorial overlay.
     */
    private static final int REQUEST_PHONE_VERIFY = 1;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_stream");

    private TabHost tabHost;
    private TabWidget tabWidget;

    Stack<OncamActivityGroup> activityStack = new Stack<OncamActivityGroup>();
    /**
     * Records the TabEntry of each visited tab; onBackPressed pops from it to go back to an
     * earlier tab, or to exit when it is empty.
     */
    NavigationHistory navigationHistory = new NavigationHistory();

    /**
     * Filled in index order 0 to 4 in onCreate and read in onPostCreate; an ArrayList keeps that
     * order, so the first iterated entry is tab 0.
     */
    private Collection<TabEntry> tabs = new ArrayList<TabEntry>();
    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_netsvc");

    /**
     * Inflates one tab indicator and sets the given drawable as its image background; the view is
     * stored in the TabEntry and used by onPostCreate as the tab's indicator.
     */
    private View createTabView(final int tabImageDrawableResourceId) {
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.tabviewitem, null);
        ((ImageView) view.findViewById(R.id.TabImage)).setBackgroundResource(tabImageDrawableResourceId);
        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);


        // The device id is sent with the push token so the server can pair the user with this
        // handset.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String deviceIdStr = manager.getDeviceId();

        // Verify user ID found in intent, or in session if its available
        int userIdSent = getIntent().getIntExtra("userId",
                OncamApplication.getInstance().getSession() != null ? OncamApplication.getInstance().getSession().getUserId() : 0);

        // No user ID available: hand over to the state machine and close this activity
        if ( userIdSent == 0 ) {
            // Without a user id the state machine chooses the next screen and this activity
            // closes; the tab list below is still built, because onCreate keeps running after
            // finish().
            OncamApplication.getInstance().getFSM().dispatchState(
                    AppStateFlow.createFacebookSessionState, this);
            finish();
        } else {
            if (OncamApplication.getInstance().getSession().getLoginSession() != null) {
            }

            // Valid user ID found, register device for notifications
            registerPushToken(this, userIdSent, deviceIdStr);
        }

        // The first constructor argument must equal the tab's position in the host:
        // setupLiveChatTab overrides the click on position 2, the push alert jumps to position 4,
        // and onBackPressed restores a tab by this index.
        tabs.add(new TabEntry(0, R.drawable.tab_1, getString(R.string.maintab_label1),
                              createTabView(R.drawable.tab_1),
                              new Intent(this, OncamLiveChat.class)));
        tabs.add(new TabEntry(1, R.drawable.tab_2,  getString(R.string.maintab_label2),
                              createTabView(R.drawable.tab_2),
                              new Intent(this, OncamLiveChat.class).putExtra("showTutorial", true).putExtra("hideBackButton", true)));
        tabs.add(new TabEntry(2, R.drawable.tab_3,  getString(R.string.maintab_label3),
                              createTabView(R.drawable.tab_3),
                              new Intent(this, OncamLiveChat.class)));
        tabs.add(new TabEntry(3, R.drawable.tab_4,  getString(R.string.maintab_label4),
                              createTabView(R.drawable.tab_4),
                              new Intent(this, OncamLiveChat.class)));
        // The last tab opens the chat screen in its settings mode, and CLEAR_TOP brings back an
        // existing instance instead of stacking a new one.
        tabs.add(new TabEntry(4, R.drawable.tab_5,  getString(R.string.maintab_label5),
                              createTabView(R.drawable.tab_5),
                              new Intent(this, OncamLiveChat.class).putExtra("showMySettings", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so the overlay is offered whether or not verification
        // finished.
        switch (requestCode) {
        case REQUEST_PHONE_VERIFY:
            showTutorialOverlay();
            break;
        }
    }

    /**
     * Runs the registration off the UI thread: a CountryDetector lookup picks the push provider,
     * and the resulting token goes to the service's reg_gcm together with the user and device ids.
     */
    private void registerPushToken(final Context context,
            final int userId, final String deviceId) {
        networkThread.post(new AsyncNetworkThread.ResultTask<Object>() {

            @Override
            public Object call() throws Exception {
                new CountryDetector(context, new CountryDetector.ResultListener() {
                    @Override
                    public void onResult(final String country, int units, int precision) {
                        // Starts empty, so when the provider call throws, reg_gcm still receives
                        // "" and the status flag stays false.
                        String pushToken = "";

                        // Devices in China register with Pushy, all others with GCM
                        if ( country != null && country.equalsIgnoreCase("cn") ) {
                            try {
                                pushToken = Pushy.register(OncamApplication.getInstance());
                            } catch (Exception e) {
                                e.printStackTrace();
                                UiUtils.logLn("PG: PUSHY_GCM: unable to register pushy: " + e);
                            }
                            UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamMain: " + pushToken);
                        } else {
                            try {
                                pushToken = GCMRegistrar.getRegistrationId(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                                UiUtils.logLn("PG: PUSHY_GCM: unable to register GCM: " + e);
                            }
                            UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamMain: " + pushToken);
                        }

                        try {
                            // Called even with an empty token; only a non-empty token marks push
                            // as working.
                            OncamApplication.getInstance().getService().reg_gcm(userId,
                                deviceId, pushToken, "Android");
                            // Set only once reg_gcm returns without a RemoteException and the
                            // token was not empty; onTabChanged reads it to decide whether to prompt.
                            if (pushToken != null && pushToken.length() > 0) {
                                MobileClientAPI.PushnotificationStatus = true;
                            }
                        } catch (RemoteException e) {
                            // A failed service call is only logged, so PushnotificationStatus
                            // stays false and the prompt in onTabChanged can still appear.
                            e.printStackTrace();
                        }
                    }
                }).detect();
                // The task's return value is not used; the work happens in the detector callback.
                return null;
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Valid here because onPostCreate runs after onCreate has set the content view and filled
        // the tab list.
        tabHost = getTabHost();
        tabWidget = getTabWidget();

        // Rebuilds the widget's current width and height as FrameLayout layout params before
        // reassigning them.
        FrameLayout.LayoutParams frameParams =
            new FrameLayout.LayoutParams(tabWidget.getLayoutParams());
        tabWidget.setLayoutParams(frameParams);

        RelativeLayout border = (RelativeLayout) findViewById(R.id.bottomlayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) border.getLayoutParams();
        border.setLayoutParams(params);

        for (TabEntry tabEntry : tabs) {
            // Each tab's content is an OncamActivityGroup that receives the real screen intent
            // under "embed" and its target class name under "embedId"; all five entries target
            // OncamLiveChat, so embedId is the same for each.
            Intent intent =
                new Intent(this, OncamActivityGroup.class)
                .putExtra("embed", tabEntry.getIntent())
                .putExtra("embedId", tabEntry.getIntent().getComponent().getClassName());
            // The tab tag is the label string, which onTabChanged matches back to an entry; if two
            // labels were equal, the first entry with that tag would always win.
            tabHost.addTab(tabHost.newTabSpec(tabEntry.getTag())
                           .setIndicator(tabEntry.getIndicatorView())
                           .setContent(intent));
        }

        // Tab 0 is selected before the listener is attached, so this selection does not fire
        // onTabChanged, and its entry is pushed by hand instead. This keeps the starting tab
        // recorded exactly once.
        navigationHistory.clearHistoryStack();
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(this);
        navigationHistory.pushActivityToHistoryStack(tabs.iterator().next());

        // Needs the tabs added above, because it looks up the child view at position 2.
        setupLiveChatTab();

        // An unregistered phone gets a non-cancelable prompt. OK opens verification and reaches
        // the overlay through onActivityResult; Cancel goes to the overlay at once.
        if (!OncamApplication.getInstance().getSession().getUserInfo().getPhoneRegistered()) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.oncam_title)
                .setMessage(R.string.mobile_verification_prompt)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                        dialog.cancel();
                        startActivityForResult(new Intent(
                                                   MainTabActivity.this, OncamLiveChat.class).setFlags(
                                                   Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                               REQUEST_PHONE_VERIFY);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                        dialog.cancel();
                        showTutorialOverlay();
                    }
                 })
                .create().show();
        } else {
            showTutorialOverlay();
        }
    }

    /**
     * The preference defaults to true and is set to false before the overlay is scheduled, so the
     * tutorial appears at most once per stored preference, even if more than one path calls this.
     * The overlay starts 2000 ms later on the calling thread's Handler.
     */
    private void showTutorialOverlay() {
        // Show the ON button tutorial overlay only once
        AppPreferences appPreferences = new AppPreferences();
        boolean showTutorialOverlay =
            appPreferences.getBoolean("showONButtonTutorialOverlay", true);
        if (showTutorialOverlay) {
            appPreferences.edit().putBoolean("showONButtonTutorialOverlay", false).commit();
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MainTabActivity.this, OncamOverlay.class)
                            .putExtra("resource", R.layout.tutorial_oncam_main)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                      Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                }, 2000);
        }
    }

    /**
     * Replaces the tab widget's own click handling on the tab at position 2, so tapping it opens a
     * separate chat screen with the session's user id as "host_userId" instead of switching tabs.
     * That tab therefore never becomes current through a tap. The intent and its user id are fixed
     * when this runs.
     */
    private void setupLiveChatTab() {
        final Intent liveChatTabIntent = new Intent(this, OncamLiveChat.class);
        liveChatTabIntent.putExtra("host_userId", OncamApplication.getInstance().getSession().getUserId());
        tabWidget.getChildTabViewAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(liveChatTabIntent);
            }
        });
    }

    @Override
    public void onTabChanged(String tabName) {
    	// The flag is set asynchronously by registerPushToken, so switching tabs before
    	// registration finishes can still show the prompt.
    	if(!MobileClientAPI.PushnotificationStatus){
    		if(tabName.equals("TopEvent")){
    			showPushAlert(getResources().getString(R.string.pushnotification_alert_title), getResources().getString(R.string.pushnotification_alert_mesg));
    		} 
    	}

        // A linear search by tag; a tag with no matching entry leaves the history unchanged.
        for (TabEntry tabEntry : tabs) {
            if (tabName.equals(tabEntry.getTag())) {
                navigationHistory.pushActivityToHistoryStack(tabEntry);
                return;
            }
        }
    }
    /**
     * Shows a non-cancelable prompt, built on the parent activity when this one is embedded. "Fix"
     * sets PushnotificationFixStatus and switches to tab 4; that switch fires onTabChanged and is
     * recorded in the history. "Ignore" opens showPushConfirmAlert with a different message
     * resource.
     */
    public void showPushAlert(String title,String mesg) {
		AlertDialog.Builder alertbox;
		if (getParent() == null) {
			alertbox = new AlertDialog.Builder(MainTabActivity.this);
		} else {
			alertbox = new AlertDialog.Builder(getParent());
		}
		alertbox.setCancelable(false);
		alertbox.setMessage(mesg);
		alertbox.setTitle(title);
		alertbox.setPositiveButton(getResources().getString(R.string.pushnotification_alert_fix), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				MobileClientAPI.PushnotificationFixStatus = true;
				tabHost.setCurrentTab(4);
				arg0.dismiss();
			}
		});
		alertbox.setNegativeButton(getResources().getString(R.string.pushnotification_alert_ignore), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String exist_title =getResources().getString(R.string.pushnotification_alert_title);
						String exist_msg = getResources().getString(R.string.pushnotification_alert_msg);
						showPushConfirmAlert(exist_title,exist_msg);
						arg0.dismiss();
					}
				});
		alertbox.create().show();
	}
	public void showPushConfirmAlert(String title,String mesg) {
		AlertDialog.Builder alertbox;
		if (getParent() == null) {
			alertbox = new AlertDialog.Builder(MainTabActivity.this);
		} else {
			alertbox = new AlertDialog.Builder(getParent());
		}
		alertbox.setCancelable(false);
		alertbox.setMessage(mesg);
		alertbox.setTitle(title);
		alertbox.setPositiveButton(getResources().getString(R.string.pushnotification_alert_imsure), new DialogInterface.OnClickListener() {
			
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
		alertbox.setNegativeButton(getResources().getString(R.string.pushnotification_alert_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String exist_title =getResources().getString(R.string.pushnotification_alert_title);
						String exist_msg = getResources().getString(R.string.pushnotification_alert_mesg);
						showPushAlert(exist_title, exist_msg);
						arg0.dismiss();
					}
				});
		alertbox.create().show();
	}

    @Override
    public void onBackPressed() {
        // The history returns null when there is nothing left to go back to; that case is handed
        // to the state machine's exit-attempt state instead of finishing directly.
        TabEntry tabEntry = (TabEntry) navigationHistory.popActivityFromHistoryStack();
        if (tabEntry == null) {
            OncamApplication.getInstance().getFSM().dispatchState(
                    AppStateFlow.exitAttemptState, this);

        } else {
            // The listener is detached while the tab is restored, so going back does not push the
            // restored tab onto the history again.
            tabHost.setOnTabChangedListener(null);
            tabHost.setCurrentTab(tabEntry.getIndex());
            tabHost.setOnTabChangedListener(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed to onBackPressed, so the default handling never
        // finishes the activity.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // A NullPointerException thrown while the framework saves state is logged and dropped, so
        // saving state does not crash the activity.
        try {
            super.onSaveInstanceState(savedState);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        OncamApplication.getInstance().onResume();
    }

    /**
     * A history entry that packs index, icon, tag and indicator view into extras in that order;
     * each getter reads its value by position, so the constructor and the getters must keep the
     * same order.
     */
    public class TabEntry extends NavigationHistory.HistoryEntry<Activity> {
        protected TabEntry(int index, int icon, String tag,
                           View indicatorView, Intent intent) {
            super(index, null, intent, new Object[] {index, icon, tag, indicatorView});
        }

        public final int getIndex() { return (Integer) extras[0]; }
        public final int getIconResId() { return (Integer) extras[1]; }
        public final String getTag() { return (String) extras[2]; }
        public final View getIndicatorView() { return (View) extras[3]; }
        public final Intent getIntent() { return intent; }
    }
}
