/*
 * Runs a two-page explore screen, a live rooms list and a top users list, and keeps action bar
 * tabs and a ViewPager selecting the same page. onPrepare builds both fragments, the tab array and
 * pager adapter, and adds one action bar tab per entry; onUpdate registers a timer callback that
 * re-requests live rooms on a category 5 "SUCCESS" result. Data arrives as "topRooms" and
 * "topUsers" broadcasts, which the receiver turns into fragment load calls. A progress dialog
 * shown when the Live Now page is selected is dismissed only once both fragments report loaded.
 */
package com.ixlavio.android.ui.v4.view;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.ui.v4.fragments.leaderboard.LiveRoomsListFragment;
import com.ixlavio.android.ui.v4.fragments.leaderboard.TopUsersListFragment;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CallbackTimerRegistry;
import com.ixlavio.android.util.Log;

public class ExploreView extends BaseView implements ActionBar.TabListener {
    private static final String TAG = ExploreView.class.getSimpleName();

    /**
     * These indices equal the entries' positions in tabs, which are also the pager and action bar
     * positions.
     */
    private static final int TAB_LIVE_NOW = 0;
    private static final int TAB_LEADERBOARD = 1;

    /**
     * Created once so that unregisterReceivers removes the same instance that registerReceivers
     * added.
     */
    private ExploreReceiver receiver = new ExploreReceiver();
    private ActionBar actionBar;
    private ViewPager pager;
    private ProgressDialog progressDialog;
    private LiveRoomsListFragment liveNowFragment;
    private TopUsersListFragment leaderboardFragment;
    private ExploreTab[] tabs;

    public ExploreView(Context activity) {
        super(activity);

        Log.INFO(TAG, "");
        refresh();
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();

        // Category 5 is the value ExploreMessageListener checks for.
        CallbackTimerRegistry.getInstance().registerCallback(5, new ExploreMessageListener());
    }

    @Override
    public void onPrepare() {
        Log.TRACE(TAG, "");

        setContentView(R.layout.v4_oncam_explore_layout);

        // Set up the Live Now tab
        liveNowFragment = new LiveRoomsListFragment();

        // Set up the leaderboard tab
        leaderboardFragment = new TopUsersListFragment();

        // Build tab array
        tabs = new ExploreTab[]{
            new ExploreTab(TAB_LIVE_NOW, getString(R.string.v4_live_now_caption), liveNowFragment),
            new ExploreTab(TAB_LEADERBOARD, getString(R.string.v4_leaderboard_caption), leaderboardFragment)
        };

        pager = (ViewPager) findViewById(R.id.oncam_dropin_pager);
        pager.setAdapter(new ExplorePagerAdapter(activity.getSupportFragmentManager()));

        // Swiping moves the action bar selection to match. Reaching Live Now clears its loaded
        // flag, shows the dialog and re-requests rooms, so the dialog stays until a fresh
        // "topRooms" broadcast arrives.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.DEBUG(TAG, "User changed to tab " + position);
                // When swiping between pages, select the actionBar item
                actionBar.setSelectedNavigationItem(position);
                pager.setCurrentItem(position);

                if (position == TAB_LIVE_NOW) {
                    showProgress();
                    liveNowFragment.loaded = false;
                    liveNowFragment.sendRequest();
                }
            }
        });

        // onTabSelected moves the pager, so the pager is already set up before any tab is added
        // here.
        actionBar = activity.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (ExploreTab tab : tabs) {
            actionBar.addTab(actionBar.newTab().setText(tab.title).setTabListener(this));
        }
    }

    public void resetView() {
    }

    public void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("topRooms");
        intentFilter.addAction("topUsers");
        activity.registerReceiver(receiver, intentFilter);
    }

    /**
     * Any exception is ignored, so calling this when nothing is registered is harmless.
     */
    public void unregisterReceivers() {
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            // receiver was not registered
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        pager.setCurrentItem(tab.getPosition());

        actionBar.setSelectedNavigationItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.loading));
        }

        progressDialog.show();
    }

    /**
     * Both flags must be true; e.g., after Live Now is reselected, its flag is false until the
     * next "topRooms" load, so a "topUsers" broadcast alone leaves the dialog up. The dismissal is
     * posted to the thread named MAIN_THREAD_NAME.
     */
    private void dismissProgressIfReady() {
        if (liveNowFragment.loaded && leaderboardFragment.loaded) {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    private class ExploreTab {
        public final int index;
        public final CharSequence title;
        public final Fragment fragment;

        public ExploreTab(int index, CharSequence title, Fragment fragment) {
            this.index = index;
            this.title = title;
            this.fragment = fragment;
        }
    }

    /**
     * Returns the prebuilt fragments from tabs rather than creating new ones, so the fields in
     * this view and the pages refer to the same objects; the count is the tab array length, two.
     */
    private class ExplorePagerAdapter extends FragmentPagerAdapter {
        public ExplorePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return tabs[position].fragment;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }
    }

    class ExploreMessageListener implements CallbackTimerRegistry.ResultCallback {
        @Override
        public void onResult(int resultCategory, String messageType) {
            // Only a "SUCCESS" message in category 5 triggers a new live rooms request; other
            // results are ignored.
            if (resultCategory == 5 && messageType.equals("SUCCESS")) {
                liveNowFragment.sendRequest();
            }
        }

    }

    private class ExploreReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast loads the matching fragment, then checks whether both are ready
            // before the dialog is dismissed.
            if (intent.getAction().equals("topRooms")) {
                liveNowFragment.load();
                dismissProgressIfReady();
            } else if (intent.getAction().equals("topUsers")) {
                leaderboardFragment.load();
                dismissProgressIfReady();
            }
        }
    }
}
