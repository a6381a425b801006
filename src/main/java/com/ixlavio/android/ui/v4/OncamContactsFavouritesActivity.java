/*
 * Shows followers, phone contacts and, outside the China locale, a Facebook sync page in a
 * ViewPager driven by action bar tabs. onCreate builds the pages array and the adapter,
 * onPostCreate adds one tab per page and selects the start page, and the pager's page listener and
 * the tab listener keep the two in step. The pages array is shared state: the adapter swaps in the
 * fragment instances it really shows, and the page listener, onActivityResult and the invite menu
 * item cast those entries to reach the live fragments. Intents marked as coming from a mobile sync
 * switch to the contacts tab and show a success dialog.
 */
package com.ixlavio.android.ui.v4;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.FacebookSyncFragment;
import com.ixlavio.android.ui.v4.fragments.FollowersListFragment;
import com.ixlavio.android.ui.v4.fragments.OncamContactsFragment;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

/**
 * This class is used for displaying list of followers, list of contacts and
 * (outside China locale) a Facebook page with tab navigation.
 */
public class OncamContactsFavouritesActivity extends OncamFragmentBaseActivity {
    /**
     * When true, the screen jumps to the contacts tab and shows the sync success dialog.
     */
    public static final String EXTRA_FROM_SYNC =          "fromSync";
    /**
     * Page index to open first; without it the followers page is used.
     */
    public static final String EXTRA_START_FROM_PAGE =    "start_from_page";

    private static final String TAG = OncamContactsFavouritesActivity.class.getSimpleName();

    /**
     * Page indexes - define page positions (order)
     */
    public static final class PageIndex {
        /**
         * Each value is at once an index into pages, a pager position and a tab position, which
         * only holds while tabs are added in this order.
         */
        public static final int PAGE_USERS = 0;
        public static final int PAGE_CONTACTS = 1;
        public static final int PAGE_FACEBOOK = 2;
    }

    /**
     * Immutable, so the adapter replaces a whole entry when it gets a different fragment instance.
     */
    private class PageInfo {
        public final int position;
        public final CharSequence title;
        public final Fragment fragment;

        public PageInfo(int position, CharSequence title, Fragment fragment) {
            super();
            this.position = position;
            this.title = title;
            this.fragment = fragment;
        }
    }

    /**
     * Indexed by PageIndex, with length 2 in the China locale and 3 elsewhere.
     */
    private PageInfo[] pages;

    /**
     * Assigned in onPostCreate; it is null before then, which onNewIntent checks for.
     */
    private ActionBar actionBar;
    /**
     * Created even in the China locale, where it is never paged. The adapter replaces it with
     * whichever Facebook fragment instance it shows.
     */
    private FacebookSyncFragment facebookFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
        setContentView(R.layout.v4_oncam_favourite_layout);

        final Fragment followers = new FollowersListFragment();
        final Fragment contacts = new OncamContactsFragment();
        facebookFragment = new FacebookSyncFragment();

        // In the China locale the Facebook page is dropped. All pages share one title string.
        if (CommonUtils.isChinaLocale(this)) {
            pages = new PageInfo[] {
                    new PageInfo(PageIndex.PAGE_USERS, getString(R.string.add_contacts_title), followers),
                    new PageInfo(PageIndex.PAGE_CONTACTS, getString(R.string.add_contacts_title), contacts) };
        } else {
            pages = new PageInfo[] {
                    new PageInfo(PageIndex.PAGE_USERS, getString(R.string.add_contacts_title), followers),
                    new PageInfo(PageIndex.PAGE_CONTACTS, getString(R.string.add_contacts_title), contacts),
                    new PageInfo(PageIndex.PAGE_FACEBOOK, getString(R.string.add_contacts_title), facebookFragment),
                    };
        }

        // Create the adapter and initialize the ViewPager
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter stores the fragments it actually shows (built above or restored) in pages, so
        // the casts on pages[...].fragment reach the same instances the pager shows.
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        // A limit of 3 on each side covers every page (at most 3), so no page fragment is
        // destroyed while swiping and the casts below keep reaching live fragments.
        viewPager.setOffscreenPageLimit(3);

        // Set title to first page title
        getActionBar().setTitle(pages[0].title);

        // Attach listener to view pager page changes
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.DEBUG(TAG, "onPageSelected: new position: " + position);
                // Keeps the selected tab in step with swipes; the tab listener then sets the pager
                // to the page it already shows.
                getActionBar().setSelectedNavigationItem(position);
                getActionBar().setTitle(pages[position].title);

                // Tell the other list fragment to switch off its search UI and update tab icons
                switch (position) {
                case PageIndex.PAGE_CONTACTS:
                    ((FollowersListFragment) pages[PageIndex.PAGE_USERS].fragment).clearSearch();
                    actionBar.getTabAt(PageIndex.PAGE_USERS).setIcon(R.drawable.ic_user_normal);
                    actionBar.getTabAt(PageIndex.PAGE_CONTACTS).setIcon(R.drawable.ic_contact_pressed);
                    if (!CommonUtils.isChinaLocale(OncamContactsFavouritesActivity.this)) {
                        actionBar.getTabAt(PageIndex.PAGE_FACEBOOK).setIcon(R.drawable.ic_facebook_tab);
                    }
                    break;
                case PageIndex.PAGE_USERS:
                    ((OncamContactsFragment) pages[PageIndex.PAGE_CONTACTS].fragment).clearSearch();
                    actionBar.getTabAt(PageIndex.PAGE_USERS).setIcon(R.drawable.ic_user_pressed);
                    actionBar.getTabAt(PageIndex.PAGE_CONTACTS).setIcon(R.drawable.ic_contact_normal);
                    if (!CommonUtils.isChinaLocale(OncamContactsFavouritesActivity.this)) {
                        actionBar.getTabAt(PageIndex.PAGE_FACEBOOK).setIcon(R.drawable.ic_facebook_tab);
                    }
                    break;
                case PageIndex.PAGE_FACEBOOK:
                    actionBar.getTabAt(PageIndex.PAGE_USERS).setIcon(R.drawable.ic_user_normal);
                    actionBar.getTabAt(PageIndex.PAGE_CONTACTS).setIcon(R.drawable.ic_contact_normal);
                    if (!CommonUtils.isChinaLocale(OncamContactsFavouritesActivity.this)) {
                        actionBar.getTabAt(PageIndex.PAGE_FACEBOOK).setIcon(R.drawable.ic_facebook_pressed);
                    }
                    // Opening the Facebook page lets that fragment show its popup when the user is
                    // already authenticated.
                    facebookFragment.showPopupIfAuthenticated();
                    break;
                }

            }
        });
    }

    /**
     * Set in onCreate and used by the tab listener to move pages.
     */
    private ViewPager viewPager;

    /**
     * Adapter that hosts the page fragments
     */
    private class PageAdapter extends FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Hands out the fragments built in onCreate; these are used only when no saved
            // fragment is restored.
            return pages[position].fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment the FragmentManager restored from saved state rather
            // than the one from getItem. Such an instance is also stored as facebookFragment so
            // that activity results reach the shown page.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            pages[position] = new PageInfo(pages[position].position, pages[position].title, f);
            if (f instanceof FacebookSyncFragment) {
                facebookFragment = (FacebookSyncFragment) f;
            }
            return f;
        }

        @Override
        public int getCount() {
            // 2 or 3, so the pager never asks for a Facebook page that was not built.
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages[position].title;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.TRACE(TAG, "");
        // Closes a resumed screen when the application reports its null state.
        if (((OncamApplication) getApplication()).isAppNullState()) {
            finish();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.TRACE(TAG, "onPostCreate");
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // Tabs mode must be set before tabs are added.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                Log.DEBUG(TAG, "onTabSelected: new position: " + tab.getPosition());
                // The menu is rebuilt on each tab change, so onCreateOptionsMenu runs again.
                viewPager.setCurrentItem(tab.getPosition());
                invalidateOptionsMenu();
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        // Tabs are added in PageIndex order so that a tab's position equals its page index. The
        // first tab starts pressed to match page 0.
        actionBar.addTab(actionBar.newTab()
                .setIcon(R.drawable.ic_user_pressed)
                .setTabListener(tabListener));

        actionBar.addTab(actionBar.newTab()
                .setIcon(R.drawable.ic_contact_normal)
                .setTabListener(tabListener));

        if (!CommonUtils.isChinaLocale(this)) {
            actionBar.addTab(actionBar.newTab()
                    .setIcon(R.drawable.ic_facebook_tab)
                    .setTabListener(tabListener));
        }

        // Applied after the tabs exist, so the page listener can update tab selection and icons
        // for the start page.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_START_FROM_PAGE, PageIndex.PAGE_USERS));

        // Runs intent handling after actionBar is set, so a sync launch can select the contacts
        // tab.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.TRACE(TAG, "onNewIntent");
        if (intent.getBooleanExtra(EXTRA_FROM_SYNC, false)) {
            Log.DEBUG(TAG, "User comes automatically from successful mobile sync.");
            if (actionBar != null) {
                Log.DEBUG(TAG, "Auto-selecting contacts tab");
                // Selecting the tab drives the pager to the contacts page through onTabSelected.
                actionBar.setSelectedNavigationItem(PageIndex.PAGE_CONTACTS);
            }
            UiUtils.showInfoDialog(getString(R.string.mobile_sync_contacts_success), null, this, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.TRACE(TAG, "");
        // Codes 1 and 2 belong to the contacts fragment and go to its live instance from pages.
        // Any other code goes to the Facebook fragment if one exists, and is otherwise only
        // logged.
        switch (requestCode) {
        case 1:
            ((OncamContactsFragment) pages[PageIndex.PAGE_CONTACTS].fragment).onActivityResult(requestCode, resultCode, data);
            break;

        case 2:
            ((OncamContactsFragment) pages[PageIndex.PAGE_CONTACTS].fragment).onActivityResult(requestCode, resultCode, data);
            break;

        default:
            if (facebookFragment != null) {
                Log.DEBUG(TAG, "calling onActivityResult in fb api");
                facebookFragment.propagateActivityResult(requestCode, resultCode, data);
            } else {
                Log.DEBUG(TAG, "no active fb handler");
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.contacts_invite_screen_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home closes this screen instead of navigating up to a parent.
            finish();
            result = true;
            break;

        case R.id.invite:
            ((OncamContactsFragment) pages[PageIndex.PAGE_CONTACTS].fragment).invitePending();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
