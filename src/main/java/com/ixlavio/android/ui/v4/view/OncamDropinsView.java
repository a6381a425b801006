/*
 * Shows a pull-to-refresh grid of people the current user can drop in on. The grid has three fixed
 * group cells (favorites, followers, pending requests), then people whose dropin value is 2 or 3,
 * then everyone else dimmed, and a trailing search cell while the search field is open.
 * loadInitialData fills both people lists from the roster lists held by the XMPP connection
 * singleton, filtered by searchQuery, and falls back to cached contacts for a list that stays
 * empty. ActionReceiver, attached by registerReceivers and detached by unregisterReceivers, merges
 * later roster broadcasts, request results and pending counts. Holding a granted avatar fills a
 * progress ring and starts a call once it completes, while a short press marks people or a group
 * into a bottom bar from which a single, multi-user or group call can be started. onPrepare builds
 * every view and the adapter that the other methods use, so it has to run before data loads or
 * broadcasts arrive.
 */
package com.ixlavio.android.ui.v4.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.network.DropinsHelper;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropInMeRequestListActivity;
import com.ixlavio.android.ui.v4.OncamDropinsSearchActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.ui.v4.components.PullToRefreshBase;
import com.ixlavio.android.ui.v4.components.PullToRefreshGridView;
import com.ixlavio.android.ui.v4.fragments.ActivityResultListener;
import com.ixlavio.android.ui.v4.fragments.ResultForwarder;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.PeopleListAdapter;
import com.ixlavio.android.util.RoundedImageViewAnimated;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;

/**
 * Implements the SearchView query callbacks itself, and uses ResultForwarder.forward as the one
 * path for search changes, which reloads the people lists from the already stored searchQuery.
 */
public class OncamDropinsView extends BaseView implements SearchView.OnQueryTextListener, ResultForwarder {

    /**
     * ARGB text color of the tappable request label on a non-granted person who has not been sent
     * a request yet.
     */
    private static final int REQUEST_COLOR = 0xfff59c02;

    /**
     * ARGB text color of the status label once fromMe is "2", meaning a request has already been
     * sent.
     */
    private static final int REQUEST_SENT_COLOR = 0xffbebebd;

    private static final String TAG = OncamDropinsView.class.getSimpleName();

    /**
     * Static, so every instance shares it. updateCounts and setsFollowersCount overwrite it, and
     * the followers cell shows it in parentheses only when it is above zero.
     */
    private static int followersCount;

    /**
     * Static and shared like followersCount. It is shown on the favorites cell, not on a friends
     * cell, and only when above zero.
     */
    private static int friendsCount;

    private View searchPartView;

    private View actionPartView;

    private SearchView searchView;

    private ImageView searchCancelIcon;

    private ImageView searchIcon;

    private PullToRefreshGridView peopleGrid;

    private GridView gridView;

    private PeopleGridAdapter adapter;

    private AsyncNetworkThread networkThread;

    /**
     * People whose dropin is 2 or 3. They always take the grid positions right after the three
     * group cells and before nonGrantedPeople, which getItem relies on.
     */
    private final ArrayList<PeopleInfo> grantedPeople = new ArrayList<PeopleInfo>();

    /**
     * Everyone not granted. getView draws them at 0.2 alpha with a request label, and the touch
     * handlers read that alpha to refuse a hold.
     */
    private final ArrayList<PeopleInfo> nonGrantedPeople = new ArrayList<PeopleInfo>();

    /**
     * Cached section-1 contacts that are not already in either people list, deduplicated by id.
     * filterAllFriends rebuilds it, and it is read only as a fallback source by loadInitialData.
     */
    private final ArrayList<PeopleInfo> allFriends = new ArrayList<PeopleInfo>();

    private PagingScrollListener scrollListener;

    /**
     * Page index sent with ThemNonGranted roster fetches. loadInitialData resets it to 1, and the
     * scroll listener increments it before each further fetch.
     */
    private int nextPage;

    /**
     * Ensures the paging listener is attached only once, on the first ThemNonGranted broadcast, so
     * paging cannot start before the first page of that list has arrived.
     */
    private boolean scrollListenerAttached;

    /**
     * Set by the first RequestPending broadcast, so the extra fetch made when that first pending
     * list is empty happens at most once per view.
     */
    private boolean pendingRequestsLoaded;

    /**
     * User id of the last successful single drop-in, or the empty string for none. While it is
     * set, getView hides that person's avatar, and registerReceivers uses it to skip a full reload
     * on return.
     */
    private String lastDropinUserId;

    /**
     * Current filter text, where the empty string means no filter. It is used as a substring test
     * on the roster lists, as a LIKE pattern in cache queries, and as the query in roster fetches.
     */
    private String searchQuery;

    /**
     * Built in onPrepare. It is shown while a drop-in request is in flight and dismissed by
     * onPermissionResult or by a failed send on the network thread.
     */
    private ProgressDialog progressDialog;

    private TextView dropInText;

    private ActionReceiver actionReceiver;

    private LinearLayout bottomBarLayout;

    private TextView selectedNamesText;

    private boolean isLoading;

    private PeopleListAdapter horizontalAdapter;

    private ListView horizontalListView;

    /**
     * Backing list of the bottom-bar adapter. The same instance is passed to PeopleListAdapter, so
     * it is always cleared and refilled in place and then that adapter is notified.
     */
    private final ArrayList<PeopleInfo> bottomBarPeople = new ArrayList<PeopleInfo>();

    /**
     * Person whose drop-in request awaits a DropinRequestUpdated broadcast. onPermissionResult
     * matches it by the part of its userid before the '@'.
     */
    private PeopleInfo pendingPerson;

    private DisplayImageOptions avatarOptions;

    /**
     * Both constructors set the same state before the final refresh() from BaseView, so any of
     * this class's methods it reaches find lastDropinUserId and searchQuery non-null and nextPage
     * at 1.
     */
    public OncamDropinsView(Context context) {
        super(context);
        // Shared network thread named _xmpp. sendDropinRequestIq posts packet sends to it so they
        // run off the UI thread.
        networkThread = AsyncNetworkThread.getInstance("_xmpp");
        nextPage = 1;
        scrollListenerAttached = false;
        pendingRequestsLoaded = false;
        lastDropinUserId = "";
        searchQuery = "";
        actionReceiver = new ActionReceiver();
        Log.INFO(TAG, "");
        refresh();
    }

    /**
     * Same setup as the single-argument constructor, for inflation from XML with attributes.
     */
    public OncamDropinsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        networkThread = AsyncNetworkThread.getInstance("_xmpp");
        nextPage = 1;
        scrollListenerAttached = false;
        pendingRequestsLoaded = false;
        lastDropinUserId = "";
        searchQuery = "";
        actionReceiver = new ActionReceiver();

        Log.INFO(TAG, "");
        refresh();
    }

    /**
     * Static setter, so the value applies to every instance until updateCounts replaces it with
     * the connection's count.
     */
    public static void setsFollowersCount(int zFollowersCount) {
        followersCount = zFollowersCount;
    }

    public static void setsFriendsCount(int zFriendsCount) {
        friendsCount = zFriendsCount;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();

        Log.INFO(TAG, "");
        setContentView(R.layout.v4_oncam_dropins_view);
        peopleGrid = (PullToRefreshGridView) findViewById(R.id.dropins_people_grid);
        // Only pull-down refresh is enabled. More non-granted people are loaded by
        // PagingScrollListener instead.
        peopleGrid.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        gridView = peopleGrid.getRefreshableView();
        adapter = new PeopleGridAdapter();
        gridView.setAdapter(adapter);
        searchPartView = findViewById(R.id.view_search_part);
        actionPartView = findViewById(R.id.view_action_part);
        searchView = (SearchView) findViewById(R.id.view_search);
        searchCancelIcon = (ImageView) findViewById(R.id.img_search_cancel);
        searchIcon = (ImageView) findViewById(R.id.img_search);
        dropInText = (TextView) findViewById(R.id.text_drop_in);

        selectedNamesText = (TextView) findViewById(R.id.v4_selected_callers_txt);
        horizontalListView = (ListView) findViewById(R.id.horizontalListView);
        horizontalListView.setOnItemClickListener(new BottomBarItemClickListener());

        final LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);
        // The bottom-bar adapter wraps bottomBarPeople directly, so changes to that list appear
        // after its notifyDataSetChanged.
        horizontalAdapter = new PeopleListAdapter(getContext(), bottomBarPeople);
        horizontalListView.setAdapter(horizontalAdapter);
        horizontalAdapter.setListView(horizontalListView);
        // The bottom bar is a vertical ListView rotated 270 degrees to scroll sideways. Its size
        // can only be set once listLayout is measured, so this waits for a layout pass with
        // non-zero width and height, and then removes itself so it runs only once.
        listLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float width = listLayout.getWidth();
                float height = listLayout.getHeight();
                if (width > 0 && height > 0) {
                    listLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // rotate the vertical list so it scrolls horizontally
                    horizontalListView.setRotation(270);
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) horizontalListView.getLayoutParams();
                    // After rotation the list's height runs along the container's width, so the
                    // height is set to that width. For example, a 1080 by 200 container gives a
                    // height of 1080.
                    param.height = (int) width;
                    horizontalListView.setLayoutParams(param);
                    // Rotation pivots on the view's centre, so the view is shifted by half the
                    // size difference to line it up with the container. With 1080 by 200 the shift
                    // is (1080 - 200) / 2 = 440, up by 440 and right by 440.
                    horizontalListView.setTranslationY(-(width - height) / 2);
                    horizontalListView.setTranslationX((width - height) / 2);
                }
            }
        });

        bottomBarLayout = (LinearLayout) findViewById(R.id.bottombar_layout);
        // Hidden until something is marked. refreshBottomBar shows it and hides it again.
        bottomBarLayout.setVisibility(View.GONE);

        ImageView startDropinBtn = (ImageView) findViewById(R.id.v4_callnow_btn);
        startDropinBtn.setImageResource(R.drawable.ic_drop_in_parachute_profile);
        // The bar's call button acts on whatever is currently marked, either a group or the
        // selected people, through the adapter's onBottomBarClick.
        startDropinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "user clicked to start dropin call to selected avatars from bottom bar");
                adapter.onBottomBarClick();
            }
        });

        // Created here but attached to the grid only when the first ThemNonGranted broadcast
        // arrives.
        scrollListener = new PagingScrollListener();

        // Every avatar shows the default avatar while loading, for a missing URL and on failure,
        // and the result is cached in memory and on disk.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Not cancelable, so the user waits for the permission result. showProgressDialog builds
        // its own dialog only if this one is null.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
    }

    /**
     * Both arguments are ignored; the call only redraws the grid.
     */
    public void refreshAdapter(int first, int second) {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();

        Log.INFO(TAG, "");

        peopleGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.DEBUG(TAG, "user made pull down to refresh");
                // Reloads from locally held data first so the grid reflects the current state,
                // then asks the server for fresh rosters, whose broadcasts update the lists again.
                reloadPeople();
                sendRosterRequests();
            }
        });

        // Swaps the action area for the search field. The adapter is notified after searchPartView
        // becomes visible because isSearchVisible then adds the trailing search cell.
        searchIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "user clicked search icon");
                actionPartView.setVisibility(View.GONE);
                dropInText.setVisibility(View.GONE);
                searchView.onActionViewExpanded();
                UiUtils.showSoftKeyboardIfNoHardwareKeyboard(activity, searchView);
                searchPartView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });

        searchCancelIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "user clicked search cancel icon");
                // The query is cleared before forward, so that reload runs unfiltered. resetSearch
                // then hides the search field and removes the search cell.
                searchQuery = "";
                searchView.setQuery(searchQuery, false);
                forward(false, false, "", null);
                resetSearch();
            }
        });

        // Binds the field to the activity's searchable configuration so that suggestions come from
        // it.
        if (searchView != null) {
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

            searchView.setOnQueryTextListener(this);
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(final int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(final int position) {
                    Log.TRACE(TAG, "onSuggestionClick(" + position + ")");
                    boolean handled = false;
                    try {
                        final Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                        cursor.moveToPosition(position);
                        final String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
                        onQueryTextSubmit(query);

                        handled = true;
                    } catch (Exception e) {
                        Log.ERROR(TAG, "onSuggestionClick exception");
                        OncamApplication.exceptionTrap(e);
                    }
                    return handled;
                }
            });

            // Hides the keyboard and clears focus so the view does not open with the search field
            // focused.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
        }

        updateCounts();
    }

    /**
     * Restores the normal header and removes the search cell. It does not reload, so the lists
     * keep their last filtered contents until the next reload.
     */
    public void resetSearch() {
        searchQuery = "";
        searchView.setQuery(searchQuery, false);
        actionPartView.setVisibility(View.VISIBLE);
        dropInText.setVisibility(View.VISIBLE);
        searchPartView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds both lists synchronously from what the XMPP connection already holds, then fills
     * any list that is still empty from cached friends. Nothing here waits for the server; fresher
     * data comes in later through ActionReceiver.
     */
    public void loadInitialData() {
        Log.TRACE(TAG, "");

        UiUtils.logLn(" PG:XMPPData OncamDropinsView: initLoadData :");

        // getPeopleListGranted is called for both names first. The lists read below are whatever
        // the connection holds at this moment.
        OncamXmppConnection.getInstance().getPeopleListGranted("ThemGranted");
        OncamXmppConnection.getInstance().getPeopleListGranted("ThemNonGranted");

        // Restarts paging. nextPage goes back to 1 and the listener's lastPage to 0, so the next
        // growth in item count can arm a fetch again.
        grantedPeople.clear();
        nonGrantedPeople.clear();
        nextPage = 1;
        scrollListener.lastPage = 0;
        UiUtils.logLn(" PG:XMPPData OncamDropinsView: initLoadData : Local data");

        // With a query, a person matches when "first last" in lower case contains the lower-cased
        // query, or when the username contains it. For example, query "Ann S" matches first name
        // "Anna" and last name "Smith", because "anna smith" contains "ann s".
        if ((searchQuery != null) && (searchQuery.trim().length() != 0)) {
            List<PeopleInfo> themGrantedPeopleList = OncamXmppConnection.getInstance().getThemGrantedPeopleList();
            List<PeopleInfo> themNonGrantedPeopleList = OncamXmppConnection.getInstance().getThemNonGrantedPeopleList();

            for (PeopleInfo peopleInfo : themGrantedPeopleList) {
                if ((peopleInfo.firstName.toLowerCase(Locale.US) + " " + peopleInfo.lastName.toLowerCase(Locale.US)).contains(searchQuery.toLowerCase(Locale.US))
                        || (peopleInfo.username.contains(searchQuery.toLowerCase(Locale.US)))) {
                    grantedPeople.add(peopleInfo);
                }
            }

            for (PeopleInfo peopleInfo : themNonGrantedPeopleList) {
                if ((peopleInfo.firstName.toLowerCase(Locale.US) + " " + peopleInfo.lastName.toLowerCase(Locale.US)).contains(searchQuery.toLowerCase(Locale.US))
                        || (peopleInfo.username.contains(searchQuery.toLowerCase(Locale.US)))) {
                    nonGrantedPeople.add(peopleInfo);
                }
            }
        } else {
            // Without a query, both roster lists are copied whole.
            grantedPeople.addAll(OncamXmppConnection.getInstance().getThemGrantedPeopleList());
            nonGrantedPeople.addAll(OncamXmppConnection.getInstance().getThemNonGrantedPeopleList());

        }

        // fill missing lists from the cached friends, grouped by dropin permission
        if ((grantedPeople.isEmpty()) || (nonGrantedPeople.isEmpty())) {
            // filterAllFriends skips ids already in either list, so filling only the empty list
            // does not repeat people from the other one.
            filterAllFriends();

            // Groups the cached friends by the key from DropinsHelper.byPeopleInfoByPermission.
            // Keys "2" and "3" go to granted and "0" and "1" to non-granted, the same split
            // loadFromCache and getView apply to dropin. An absent key yields an empty list from
            // the multimap.
            ImmutableListMultimap index = Multimaps.index(allFriends, DropinsHelper.byPeopleInfoByPermission());

            // Only an empty list is filled, so a list the roster already supplied is not mixed
            // with cache rows.
            if (grantedPeople.isEmpty()) {
                grantedPeople.addAll((List<PeopleInfo>) index.get("2"));
                grantedPeople.addAll((List<PeopleInfo>) index.get("3"));
            }

            if (nonGrantedPeople.isEmpty()) {
                nonGrantedPeople.addAll((List<PeopleInfo>) index.get("0"));
                nonGrantedPeople.addAll((List<PeopleInfo>) index.get("1"));
            }
        }

        // Sorting comes after the fallback so that cached and roster entries are ordered together
        // by name.
        ListSorter.sortByName(grantedPeople);
        ListSorter.sortByName(nonGrantedPeople);

        UiUtils.logLn("PM: OncamDropinsView mThemGrantedPeopleList=" + grantedPeople.size()
                + ", mThemNonGrantedPeopleList=" + nonGrantedPeople.size() + ", filteredAllFriends=" + allFriends.size());
        // Ends the pull-to-refresh spinner when this reload came from a pull.
        peopleGrid.onRefreshComplete();

        // updateCounts also notifies the adapter, and that is the only redraw this method
        // triggers.
        updateCounts();
    }

    /**
     * Asks the server for both rosters and the pending requests, and the answers arrive as
     * broadcasts to ActionReceiver. Only ThemNonGranted is sent with nextPage because it is the
     * one list the scroll listener pages; RequestPending ignores the search text.
     */
    private void sendRosterRequests() {
        UiUtils.logLn(" PG:XMPPData OncamDropinsView: initLoadData send XMPP");
        DropinsHelper.sendXmppMessageForFetchingRoster("ThemGranted", searchQuery, 0);
        DropinsHelper.sendXmppMessageForFetchingRoster("ThemNonGranted", searchQuery, nextPage);
        DropinsHelper.sendXmppMessageForFetchingRoster("RequestPending", "", 0);
    }

    /**
     * Fills the lists from cached contacts in sections 0 and 1 owned by the current user whose
     * full name matches searchQuery. It returns at once when the adapter already has people. Each
     * contact goes through addGrantedPerson or addNonGrantedPerson, so a user present in both
     * sections ends up in one list once.
     */
    private void loadFromCache() {
        if (adapter.getPeopleCount() > 0) {
            Log.DEBUG(TAG, "we already have loaded data, so no need to load from cache");
            return;
        }
        Log.DEBUG(TAG, "Loading dropins people data from cache filtered by " + searchQuery);

        CacheHelper cacheHelper = CacheHelper.getInstance(activity);
        UserContactDao contactDao = cacheHelper.getUserContactDao();
        // The query is wrapped in % on both sides as a LIKE pattern, so an empty searchQuery gives
        // %% and matches every non-null full name.
        List<UserContact> sectionZeroUsers = contactDao.queryBuilder().
                where(UserContactDao.Properties.Section.eq("0"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                        UserContactDao.Properties.FullName.like("%" + searchQuery + "%")).list();

        if (sectionZeroUsers != null) {
            for (UserContact contact : sectionZeroUsers) {
                // Section-0 contacts that have a moderator id are skipped; section-1 contacts get
                // no such check.
                if (contact.getModeratorId() == null) {
                    PeopleInfo info = new PeopleInfo(contact);
                    // Contacts with no dropin value are dropped. The values "2" and "3" count as
                    // granted and anything else as non-granted.
                    if (info.dropin != null) {
                        if (info.dropin.equals("2") || info.dropin.equals("3")) {
                            addGrantedPerson(info);
                        } else {
                            addNonGrantedPerson(info);
                        }
                    }
                }
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        List<UserContact> sectionOneUsers = contactDao.queryBuilder().
                where(UserContactDao.Properties.Section.eq("1"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                        UserContactDao.Properties.FullName.like("%" + searchQuery + "%")).list();

        if (sectionOneUsers != null) {
            for (UserContact contact : sectionOneUsers) {
                PeopleInfo info = new PeopleInfo(contact);
                if (info.dropin != null) {
                    if (info.dropin.equals("2") || info.dropin.equals("3")) {
                        addGrantedPerson(info);
                    } else {
                        addNonGrantedPerson(info);
                    }
                }
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        ListSorter.sortByName(grantedPeople);
        ListSorter.sortByName(nonGrantedPeople);
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Rebuilds allFriends from the current user's cached section-1 contacts, excluding one fixed
     * user id. The contacts are filtered by full name only when the trimmed query is non-empty.
     */
    private void filterAllFriends() {
        CacheHelper cacheHelper = CacheHelper.getInstance(this.activity);
        UserContactDao contactDao = cacheHelper.getUserContactDao();
        Log.TRACE(TAG, "filterAllFriends()");
        this.allFriends.clear();
        // A null query counts as empty, and trimming means a query of only spaces returns every
        // friend.
        String query = this.searchQuery == null ? "" : this.searchQuery.trim();
        List<UserContact> allFriends;
        if (query.isEmpty()) {
            allFriends = contactDao.queryBuilder().
                    where(UserContactDao.Properties.UserId.notEq("57939"),
                            UserContactDao.Properties.Section.eq("1"),
                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();
        } else {
            allFriends = contactDao.queryBuilder().
                    where(UserContactDao.Properties.UserId.notEq("57939"),
                            UserContactDao.Properties.Section.eq("1"),
                            UserContactDao.Properties.FullName.like("%" + query + "%"),
                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))).list();
        }
        if (allFriends != null) {
            // Seeded with the ids already shown, so the cached fallback never duplicates a roster
            // entry. Ids are compared before the "@": cached rows carry another domain than the
            // roster's JIDs.
            Set<String> usedUserIds = new HashSet<String>();

            if (!grantedPeople.isEmpty()) {
                for (PeopleInfo granted : grantedPeople) {
                    usedUserIds.add(UiUtils.getUserIdFromJid(granted.userid));
                }
            }
            if (!nonGrantedPeople.isEmpty()) {
                for (PeopleInfo nonGranted : nonGrantedPeople) {
                    usedUserIds.add(UiUtils.getUserIdFromJid(nonGranted.userid));
                }
            }
            // Each id is added to the set as it is taken, which also drops repeats among the
            // cached rows themselves. For example, a granted "12@x" causes a cached "12@y" to be
            // skipped, and a second cached row with id 15 after a first one is skipped as well.
            for (UserContact contact : allFriends) {
                PeopleInfo peopleInfo = new PeopleInfo(contact);
                if (!usedUserIds.contains(UiUtils.getUserIdFromJid(peopleInfo.userid))) {
                    usedUserIds.add(UiUtils.getUserIdFromJid(peopleInfo.userid));
                    this.allFriends.add(peopleInfo);
                }
            }
            usedUserIds.clear();
        } else {
            Log.DEBUG(TAG, "null all friends");
        }
    }

    /**
     * Public redraw hook. The null check covers calls made before onPrepare has created the
     * adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            Log.TRACE(TAG, "");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops every mark and hides the bottom bar through clearMarks. It does nothing before
     * onPrepare.
     */
    public void clearMarkedSelection() {
        if (adapter != null) {
            Log.TRACE(TAG, "");
            adapter.clearMarks();
        }
    }

    /**
     * Asks for confirmation before sending a drop-in request, and OK continues in
     * confirmDropinRequest. The dialog ignores back and outside touches, so one of its two buttons
     * has to be chosen.
     */
    private void requestDropinPermission(final PeopleInfo info) {
        Log.DEBUG(TAG, "User clicked to request dropin permission to user " +
                info.username + ", xmppId: " + info.userid);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.alert_confirm_dropin_request);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.TRACE(TAG, "User clicked OK in the dropin request dialog");
                confirmDropinRequest(info);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.TRACE(TAG, "User clicked Cancel in the dropin request dialog");
                        dialog.cancel();
                    }
                });
        Log.DEBUG(TAG, "Creating AlertDialog");
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        Log.DEBUG(TAG, "displaying dropin request dialog");
        // Any exception from show is ignored, so the tap then has no visible effect.
        try {
            alert.show();
        } catch (Exception e) {
            //DO NOTHING
        }
    }

    /**
     * Order matters here. The progress dialog is shown and pendingPerson is recorded before the
     * request is sent, so that the DropinRequestUpdated broadcast can match its answer to this
     * person.
     */
    private void confirmDropinRequest(final PeopleInfo info) {
        Log.DEBUG(TAG, "User confirmed to request dropin permission to user " +
                info.username + ", xmppId: " + info.userid);
        showProgressDialog();
        pendingPerson = info;
        sendDropinRequestIq(info);
    }

    /**
     * Builds an ad-hoc command IQ of type SET whose submitted data form sets dropval to 2,
     * addresses it to the person's id at the calls domain, and sends it from the network thread.
     */
    private void sendDropinRequestIq(final PeopleInfo info) {
        Log.INFO(TAG, "");
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<command xmlns='http://jabber.org/protocol/commands' node='dropincall' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='dropval'><value>2</value></field></x></command>";
            }
        };
        // setDefaultXmlns is a static call, so it sets the namespace at the IQ class level rather
        // than on this one packet.
        IQ.setDefaultXmlns("jabber:client");
        // Only the part of userid before the '@' is kept, and the domain is replaced. For example,
        // "42@host" becomes "42" at the calls domain.
        String userName = info.userid.split("@")[0];
        iq.setTo(userName + "@calls.xmpp.example");
        iq.setType(IQ.Type.SET);
        Log.INFO(TAG, "IQ xml : " + iq.toXML());
        // With no connection nothing is sent and the dialog is hidden at once, and on any
        // exception it is hidden too. Otherwise it stays up until the permission broadcast
        // arrives.
        networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                } else {
                    hideProgressDialogOnUiThread();
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
                hideProgressDialogOnUiThread();
            }
        });
    }

    /**
     * Dialogs must be touched on the UI thread, so this wraps hideProgressDialog for callers
     * running on the network thread.
     */
    private void hideProgressDialogOnUiThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        });
    }

    /**
     * Merges the connection's current list for the broadcast name into the matching local list and
     * re-sorts it. Each entry goes through addGrantedPerson or addNonGrantedPerson, which first
     * remove the same userid from both lists, so a person whose permission changed moves across
     * instead of appearing twice, and people who do not match searchQuery are dropped.
     */
    private void onRosterLoaded(String listName) {
        Log.INFO(TAG, "");
        if (listName.equals("ThemGranted")) {
            Log.DEBUG(TAG, "ThemGranted size: " + OncamXmppConnection.getInstance().getThemGrantedPeopleList().size());
            int count = OncamXmppConnection.getInstance().getThemGrantedPeopleList().size();
            // The size is read once before the loop, while get(i) fetches the connection's list
            // again on every step.
            for (int i = 0; i < count; i++) {
                addGrantedPerson(OncamXmppConnection.getInstance().getThemGrantedPeopleList().get(i));
            }
            ListSorter.sortByName(grantedPeople);
        } else if (listName.equals("ThemNonGranted")) {
            Log.DEBUG(TAG, "ThemNonGranted size: " + OncamXmppConnection.getInstance().getThemNonGrantedPeopleList().size());
            int count = OncamXmppConnection.getInstance().getThemNonGrantedPeopleList().size();
            for (int i = 0; i < count; i++) {
                addNonGrantedPerson(OncamXmppConnection.getInstance().getThemNonGrantedPeopleList().get(i));
            }
            ListSorter.sortByName(nonGrantedPeople);
        }
        adapter.notifyDataSetChanged();
        peopleGrid.onRefreshComplete();
        // Paging starts only after the first non-granted page has arrived, and the flag prevents a
        // second attach.
        if (listName.equals("ThemNonGranted") && scrollListenerAttached == false) {
            scrollListenerAttached = true;
            gridView.setOnScrollListener(scrollListener);
        }
        adapter.notifyDataSetChanged();
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        peopleGrid.onRefreshComplete();
    }

    /**
     * Removes at most the first entry with an equal full userid from each list. An info that is
     * null, or whose userid is null or empty, changes nothing.
     */
    private void removeFromLists(final PeopleInfo info) {
        if ((info != null) && (info.userid != null) && (info.userid.length() > 0)) {
            for (int i = 0; i < grantedPeople.size(); i++) {
                if (info.userid.equals(grantedPeople.get(i).userid)) {
                    grantedPeople.remove(i);
                    break;
                }
            }
            for (int i = 0; i < nonGrantedPeople.size(); i++) {
                if (info.userid.equals(nonGrantedPeople.get(i).userid)) {
                    nonGrantedPeople.remove(i);
                    break;
                }
            }

        }
    }

    /**
     * Removes first and then adds only on a search match, so a person who no longer matches ends
     * up in neither list.
     */
    private void addGrantedPerson(final PeopleInfo info) {
        if ((info != null) && (info.userid != null) && (info.userid.length() > 0)) {
            removeFromLists(info);
            if (UiUtils.peopleInfoContainsQuery(info, searchQuery)) {
                grantedPeople.add(info);
            }
        }
    }

    /**
     * Same remove-then-add rule as addGrantedPerson, for the non-granted list.
     */
    private void addNonGrantedPerson(final PeopleInfo info) {
        if ((info != null) && (info.userid != null) && (info.userid.length() > 0)) {
            removeFromLists(info);
            if (UiUtils.peopleInfoContainsQuery(info, searchQuery)) {
                nonGrantedPeople.add(info);
            }
        }
    }

    /**
     * Handles DropinRequestUpdated. The result must be non-null, since equals is called on it;
     * "true" marks pendingPerson as requested when userName equals pendingPerson's id before the
     * '@'.
     */
    private void onPermissionResult(final String result, String userName) {

        Log.INFO(TAG, "");
        // Hidden whatever the result, because apart from a failed send this broadcast is the only
        // place the progress dialog from confirmDropinRequest is dismissed.
        hideProgressDialog();
        if (result.equals("true")) {
            Log.DEBUG(TAG, "success setting permission");
            // For example, pendingPerson.userid "42@host" and userName "42" match. fromMe then
            // becomes "2", which getView shows as the sent label and which both click paths check
            // to refuse a second request.
            if ((pendingPerson != null) && (userName != null) && pendingPerson.userid.split("@")[0].equals(userName)) {
                pendingPerson.setFromMe("2");
                OncamXmppConnection.getInstance().updatePeopleListRequestDropin(pendingPerson);
            }
        } else {
            Log.WARNING(TAG, "could not set permission");
        }
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Single reload path shared by pull-to-refresh, search changes and the permission broadcasts.
     */
    private void reloadPeople() {
        Log.TRACE(TAG, "");
        loadInitialData();
    }

    /**
     * Registers one receiver for eight actions, resets the marks and the pending count, and then
     * reloads unless the user is returning from a drop-in. Pair each call with
     * unregisterReceivers.
     */
    public void registerReceivers() {

        Log.INFO(TAG, "");
        // The same receiver instance is registered for every action, so the single
        // unregisterReceiver call in unregisterReceivers removes all of them.
        activity.registerReceiver(actionReceiver, new IntentFilter("ThemGranted"));
        activity.registerReceiver(actionReceiver, new IntentFilter("ThemNonGranted"));
        activity.registerReceiver(actionReceiver, new IntentFilter("DropinRequestUpdated"));
        activity.registerReceiver(actionReceiver, new IntentFilter("RefreshProfilePermission"));
        activity.registerReceiver(actionReceiver, new IntentFilter("RefreshDropinPermission"));
        activity.registerReceiver(actionReceiver, new IntentFilter("xmppConnectedSuccess"));
        activity.registerReceiver(actionReceiver, new IntentFilter("RequestPending"));
        activity.registerReceiver(actionReceiver, new IntentFilter("ProfilePermissionUpdated"));

        clearMarkedSelection();
        adapter.refreshPendingCount();

        // On return from a drop-in, clearing the id makes the hidden avatar visible again on the
        // next redraw, and the reload is skipped.
        if (lastDropinUserId.length() > 0) {// coming back from dropin,
            Log.DEBUG(TAG, "User is coming back after dropin call with user " +
                    lastDropinUserId);
            lastDropinUserId = "";
            adapter.notifyDataSetChanged();
        } else {
            loadInitialData();
        }
        adapter.notifyDataSetInvalidated();
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, for example on a second call,
     * so the exception is caught and only printed.
     */
    public void unregisterReceivers() {

        Log.INFO(TAG, "");
        try {
            activity.unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean forward(boolean textChanged, boolean submitted, String query, ActivityResultListener listener) {
        Log.DEBUG(TAG, "onNewSearchRequest(" + textChanged + ", " + submitted + ", " + query + ")");
        reloadPeople();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        searchQuery = query;
        return forward(false, false, query, null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.DEBUG(TAG, "onQueryTextSubmit(" + query + ")");
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
        }
        searchQuery = query;

        return forward(false, false, query, null);
    }

    /**
     * Rebuilds the dialog only when the one from onPrepare is missing, then shows it.
     */
    private void showProgressDialog() {
        Log.INFO(TAG, "");
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
        }
        progressDialog.show();
    }

    /**
     * Dismisses only while the dialog is showing, so a second call after the failure path or the
     * broadcast has already hidden it does nothing.
     */
    private void hideProgressDialog() {
        Log.INFO(TAG, "");
        if (activity != null && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Copies both counts from the connection into the static fields and redraws, so the favorites
     * and followers titles show them.
     */
    public void updateCounts() {
        followersCount = OncamXmppConnection.getInstance().getsFollowersCount();
        friendsCount = OncamXmppConnection.getInstance().getsFriendsCount();
        adapter.notifyDataSetChanged();
    }

    private final class BottomBarItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The entry is removed first, then unmarked. toggleMark rebuilds bottomBarPeople from
            // the remaining marks.
            PeopleInfo people = bottomBarPeople.remove(position);
            // For people, unmarking the removed userid makes toggleMark rebuild the bar, or reset
            // the type and hide the bar when none are left. For a group placeholder, toggling the
            // marked type unmarks the group, which empties bottomBarPeople and hides the bar.
            if (adapter.markedType == PeopleGridAdapter.TYPE_PEOPLE) {
                adapter.toggleMark(PeopleGridAdapter.TYPE_PEOPLE, people.userid);
            } else {
                adapter.toggleMark(adapter.markedType, null);
            }
            horizontalAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps grid positions to group cells, granted people, non-granted people and the optional
     * search cell. It also holds the marking state, which is either one group type or a set of
     * people ids and never both, and mirrors that state into bottomBarPeople and the bottom bar.
     */
    private class PeopleGridAdapter extends BaseAdapter {

        // Types in this adapter
        private static final int TYPE_NONE = -1;

        /**
         * Group type values 0 to 2 are also their grid positions; getItemViewType returns the
         * position itself for them.
         */
        private static final int TYPE_FAVORITES = 0;

        private static final int TYPE_FOLLOWERS = 1;

        private static final int TYPE_REQUESTS = 2;

        private static final int TYPE_PEOPLE = 3;

        private static final int TYPE_SEARCH = 4;

        /**
         * Five view types, 0 to 4. TYPE_NONE is a marking state only and never a view type.
         */
        private static final int TYPE_COUNT = 5;

        /**
         * Full userids of the marked people in the order they were marked. The list means
         * something only while markedType is TYPE_PEOPLE.
         */
        private List<String> markedUserIds = new ArrayList<String>();

        /**
         * The active kind of selection: TYPE_NONE, TYPE_FAVORITES, TYPE_FOLLOWERS or TYPE_PEOPLE.
         */
        private int markedType = TYPE_NONE;

        /**
         * Count shown on the requests cell, set from the connection by refreshPendingCount.
         */
        private int pendingRequests = 0;

        /**
         * True while a hold on one avatar is running. It blocks a second hold and plain clicks,
         * and clearing it makes the next animation tick reset the ring.
         */
        private boolean isTouching = false;

        @Override
        public int getItemViewType(int position) {
            int type;
            if (position < getGroupCount()) {
                type = position;
            } else if (position < (getPeopleCount() + getGroupCount())) {
                type = TYPE_PEOPLE;
            } else {
                // search item
                type = TYPE_SEARCH;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getCount() {
            int count = getPeopleCount();

            if (isSearchVisible()) {
                count++; // search item
            }
            return count + getGroupCount();
        }

        @Override
        public Object getItem(int position) {
            int viewType = getItemViewType(position);
            Object obj;
            switch (viewType) {
                case TYPE_FAVORITES:
                case TYPE_FOLLOWERS:
                case TYPE_REQUESTS:
                case TYPE_SEARCH:
                    obj = viewType;
                    break;
                default:
                    // people item
                    position = position - getGroupCount();
                    if (position < grantedPeople.size()) {
                        obj = grantedPeople.get(position);
                    } else {
                        obj = nonGrantedPeople.get(position -
                                grantedPeople.size());
                    }
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_FAVORITES:
                case TYPE_FOLLOWERS:
                case TYPE_REQUESTS:
                case TYPE_PEOPLE:
                    if (view == null) {
                        view = activity.getLayoutInflater().inflate(R.layout.v4_dropins_people_cell, null);
                        ViewHolder holder = new ViewHolder();
                        holder.avatarView = (RoundedImageViewAnimated) view.findViewById(R.id.people_cell_avatar);
                        holder.usernameText = (TextView) view.findViewById(R.id.people_cell_username);
                        holder.lastNameText = (TextView) view.findViewById(R.id.people_cell_userlastname);
                        holder.greenDot = (ImageView) view.findViewById(R.id.people_cell_green_dot);
                        holder.statusText = (TextView) view.findViewById(R.id.people_cell_status);

                        holder.selectionOverlay = (RelativeLayout) view.findViewById(R.id.show_selection);
                        holder.requestCountText = (TextView) view.findViewById(R.id.dropin_requests_count);
                        // The click and touch listeners are attached once per new view. They
                        // decide what to act on from the avatar's tag, which is updated on every
                        // bind.
                        holder.avatarView.setOnClickListener(clickListener);
                        holder.avatarView.setOnTouchListener(touchListener);
                        view.setTag(holder);
                    }
                    ViewHolder holder = (ViewHolder) view.getTag();
                    // reset data to avoid duplicated in view cached
                    holder.avatarView.setImageBitmap(null);
                    holder.usernameText.setText(R.string.empty);
                    holder.greenDot.setVisibility(View.GONE);
                    holder.statusText.setText(R.string.empty);
                    holder.selectionOverlay.setVisibility(View.GONE);
                    holder.requestCountText.setVisibility(View.GONE);
                    switch (viewType) {
                        case TYPE_FAVORITES:
                        case TYPE_FOLLOWERS:
                        case TYPE_REQUESTS:
                            holder.avatarView.setVisibility(View.VISIBLE);
                            // An Integer tag marks a group avatar. Both listeners tell groups from
                            // people by the tag's type.
                            holder.avatarView.setTag(viewType);
                            holder.avatarView.setImageResource(
                                    getIconForType(viewType));
                            holder.avatarView.setAlpha((float) 1.0);
                            holder.statusText.setVisibility(View.INVISIBLE);
                            holder.lastNameText.setVisibility(View.GONE);
                            // The requests cell shows the pending count. Favorites and followers
                            // show the selection overlay while that group is marked, and add the
                            // count in parentheses when it is above zero; for example,
                            // friendsCount 7 gives the favorites title followed by " (7)".
                            if (viewType == TYPE_REQUESTS) {
                                holder.usernameText.setText(
                                        getTitleForType(viewType));
                                holder.requestCountText.setVisibility(View.VISIBLE);
                                holder.requestCountText.setText("" +
                                        pendingRequests);
                            } else if (viewType == TYPE_FAVORITES) {
                                if (markedType == TYPE_FAVORITES) {
                                    holder.selectionOverlay.setVisibility(
                                            View.VISIBLE);
                                } else {
                                    holder.selectionOverlay.setVisibility(
                                            View.GONE);
                                }
                                holder.usernameText.setText(getString(
                                        getTitleForType(viewType)) +
                                        ((friendsCount > 0) ? " (" + friendsCount +
                                                ")" : ""));
                            } else if (viewType == TYPE_FOLLOWERS) {
                                if (markedType == TYPE_FOLLOWERS) {
                                    holder.selectionOverlay.setVisibility(
                                            View.VISIBLE);
                                } else {
                                    holder.selectionOverlay.setVisibility(
                                            View.GONE);
                                }
                                holder.usernameText.setText(getString(
                                        getTitleForType(viewType)) +
                                        ((followersCount > 0) ? " (" + followersCount +
                                                ")" : ""));
                            }
                            break;
                        default:
                            final PeopleInfo info = (PeopleInfo) getItem(
                                    position);
                            // The person last dropped in on stays hidden until lastDropinUserId is
                            // cleared. Others show the overlay only while people marking is active
                            // and their id is marked.
                            if (info != null) {
                                if (lastDropinUserId.equals(info.userid))// if was in dropin
                                {
                                    holder.avatarView.setVisibility(View.INVISIBLE);
                                    holder.selectionOverlay.setVisibility(
                                            View.GONE);
                                } else {
                                    holder.avatarView.setVisibility(View.VISIBLE);
                                    if ((markedType == TYPE_PEOPLE) &&
                                            markedUserIds.contains(info.userid)) {
                                        holder.selectionOverlay.setVisibility(
                                                View.VISIBLE);
                                    } else {
                                        holder.selectionOverlay.setVisibility(
                                                View.GONE);
                                    }
                                }

                                holder.avatarView.setTag(info);
                                // Falls back to the second URL when the first is null or empty.
                                // With options set for empty URIs, the loader then shows the
                                // default avatar if that one is missing too.
                                String avatarUrl = info.getUrl1();
                                if ((avatarUrl == null) || avatarUrl.isEmpty() || avatarUrl.equals(
                                        "")) {
                                    avatarUrl = info.getUrl2();
                                }
                                ImageLoader.getInstance().displayImage(
                                        avatarUrl, holder.avatarView, avatarOptions);

                                // The first name is shown abbreviated when present and the
                                // username otherwise. The last name row is shown only when a last
                                // name exists.
                                if ((info.firstName != null) &&
                                        (info.firstName.length() > 0)) {
                                    holder.usernameText.setText(
                                            UiUtils.abbreviateName(
                                                    info.firstName));
                                } else {
                                    holder.usernameText.setText(info.username);
                                }

                                if ((info.lastName != null) &&
                                        (info.lastName.length() > 0)) {
                                    holder.lastNameText.setVisibility(View.VISIBLE);
                                    holder.lastNameText.setText(
                                            UiUtils.abbreviateName(
                                                    info.lastName));
                                } else {
                                    holder.lastNameText.setVisibility(View.GONE);
                                }

                                // The dot was reset to hidden above, so it appears only for status
                                // 1.
                                if (info.onlineOfflinestatus == 1) {
                                    holder.greenDot.setVisibility(View.VISIBLE);
                                }

                                // Granted people (dropin 2 or 3) are fully opaque and others are
                                // drawn at 0.2 alpha. Both listeners read this alpha to choose
                                // between requesting permission and allowing a hold, so changing
                                // it changes behavior.
                                if ((info.dropin.equals("2")) ||
                                        (info.dropin.equals("3"))) {
                                    holder.avatarView.setAlpha((float) 1.0);
                                    holder.statusText.setVisibility(View.INVISIBLE);
                                } else {
                                    holder.avatarView.setAlpha((float) 0.2);
                                    holder.statusText.setVisibility(View.VISIBLE);
                                    // The listener is cleared first so that a recycled label
                                    // cannot keep the previous person's request handler.
                                    holder.statusText.setOnClickListener(null);
                                    // fromMe "2" means a request has already been sent: the label
                                    // says so and gets no click handler.
                                    if (info.getFromMe().equals("2")) {
                                        holder.statusText.setText(R.string.request_sent);
                                        holder.statusText.setTextColor(
                                                REQUEST_SENT_COLOR);
                                    } else {
                                        holder.statusText.setText(
                                                R.string.request_drop_in);
                                        holder.statusText.setTextColor(
                                                REQUEST_COLOR);
                                        holder.statusText.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Log.TRACE(TAG, "user clicked to request dropin");
                                                        // Checked again at click time because fromMe can
                                                        // change after the cell was bound.
                                                        if (!info.getFromMe().equals("2")) {
                                                            requestDropinPermission(
                                                                    info);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                    }
                    break;
                case TYPE_SEARCH:
                    // The listener is set only when the view is first inflated. It reads
                    // searchQuery at click time and opens the search activity with it.
                    if (view == null) {
                        view = activity.getLayoutInflater().inflate(R.layout.v4_dropins_search_cell, null);
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.DEBUG(TAG, "User clicked the Search Brightline " +
                                        "Users text after searching for " + searchQuery);
                                activity.startActivity(
                                        new Intent(activity, OncamDropinsSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
                                                "search_string", searchQuery));
                            }
                        });
                    }
                default:
                    break;
            }
            return view;
        }

        /**
         * Advances the hold ring by 3 every 30 ms while isTouching stays true, and once past 106
         * starts a call for the avatar's tag. For example, from 0 it schedules 36 ticks (0, 3,
         * ..., 105) and completes at 108, about 1080 ms after the press.
         */
        private void animateProgress(final RoundedImageViewAnimated avatar, final int pro) {
            if (isTouching) {
                if (pro > 106) {
                    Log.DEBUG(TAG, "circle completed one cycle");
                    // Cleared before the call starts, so the click listener and other avatars no
                    // longer see a hold in progress.
                    isTouching = false;
                    avatar.setProgress(0);
                    Object tag = avatar.getTag();
                    if (tag instanceof PeopleInfo) {
                        Log.DEBUG(TAG, "real user");
                        startDropinCall((PeopleInfo) avatar.getTag(), avatar);
                    } else if (tag instanceof Integer) {
                        Log.DEBUG(TAG, "group dropin avatar");
                        startGroupCall((Integer) tag);
                    } else {
                        Log.ERROR(TAG, "unexpected type");
                    }
                } else {
                    // Handler() binds to the calling thread's looper, here the UI thread, since
                    // this runs from a touch event and from its own posts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isTouching) {
                                avatar.setProgress(pro);
                                animateProgress(avatar, pro + 3);
                            } else {
                                avatar.setProgress(0);
                            }
                        }
                    }, 30);
                }
            }
        }

        /**
         * A tap on a dimmed person asks for permission unless a request was already sent. A tap on
         * the requests cell opens the request list with request code 103, but only when requests
         * are pending. Granted people and the other group cells act through the touch listener
         * instead.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.TRACE(TAG, "onClick");
                if (isTouching) {
                    Log.DEBUG(TAG, "user is already touching other circle");
                } else {
                    Object tag = view.getTag();
                    if (tag instanceof PeopleInfo) {
                        final PeopleInfo info = (PeopleInfo) view.getTag();
                        Log.DEBUG(TAG, "User clicked in user " +
                                info.username + ", xmppId: " + info.userid);
                        // An alpha below 1 is the non-granted marker set in getView.
                        if (view.getAlpha() < 1.0f) {
                            Log.DEBUG(TAG, "request dropin");
                            if (!info.getFromMe().equals("2")) {
                                requestDropinPermission(info);
                            }
                        } else {
                            Log.DEBUG(TAG, "has permission");
                        }
                    } else if (tag instanceof Integer) {
                        if ((Integer) tag == TYPE_REQUESTS) {
                            Log.DEBUG(TAG, "User clicked to go to dropin " +
                                    "requests Activity. Number of pending requests: " +
                                    pendingRequests);
                            if (pendingRequests > 0) {
                                Intent intent = new Intent(
                                        activity, OncamDropInMeRequestListActivity.class);
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                activity.startActivityForResult(intent, 103);
                            }
                        } else {
                            Log.DEBUG(TAG, "Handled via holding touch");
                        }
                    } else {
                        Log.ERROR(TAG, "unexpected type");
                    }
                }
            }
        };

        /**
         * Press-and-hold starts the progress ring, and lifting marks or unmarks the person or
         * group. Non-granted avatars and the requests cell get false, so their taps reach the
         * click listener.
         */
        private final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean handled = false;

                if (view.getAlpha() < 1.0f) {
                    Log.DEBUG(TAG, "non granted");
                    //person isn't granted, so ignore
                } else {

                    Object tag = view.getTag();
                    boolean peopleItem = true;
                    if (tag instanceof PeopleInfo) {
                        peopleItem = true;
                    } else if (tag instanceof Integer) {
                        peopleItem = false;
                        if ((Integer) tag == TYPE_REQUESTS) {
                            Log.DEBUG(TAG, "dropin requests type");
                            // Returns false so that the requests cell's tap goes to clickListener.
                            return false;
                        }
                    } else {
                        Log.ERROR(TAG, "unexpected type");
                        return false;
                    }
                    // A second press while another hold is running is ignored and returns false.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isTouching) {
                            Log.DEBUG(TAG, "user is already touching other user's circle");
                        } else {
                            if (peopleItem) {
                                PeopleInfo info = (PeopleInfo) tag;
                                Log.DEBUG(TAG, "User touched in user " +
                                        info.username + ", xmppId: " + info.userid);
                            } else {
                                Log.DEBUG(TAG, "User touched in group " +
                                        "dropin option");
                            }
                            isTouching = true;
                            animateProgress((RoundedImageViewAnimated) view, 0);
                            handled = true;
                        }
                    } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP) ||
                            (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
                        if (peopleItem) {
                            PeopleInfo info = (PeopleInfo) tag;
                            Log.DEBUG(TAG, "User stopped touching in user " +
                                    info.username + ", xmppId: " + info.userid);
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                Log.DEBUG(TAG, "marking/unmarking user");
                                toggleMark(TYPE_PEOPLE, info.userid);
                            }
                        } else {
                            Log.DEBUG(TAG, "User stopped touching in group " +
                                    "dropin option");
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                Log.DEBUG(TAG, "marking/unmarking group option");
                                int markType = (Integer) tag;
                                toggleMark(markType, null);
                            }
                        }
                        ((RoundedImageViewAnimated) view).setProgress(0);
                        isTouching = false;
                        handled = true;
                    }
                }
                return handled;
            }
        };

        /**
         * The search cell exists only while searchPartView is visible; the search icon and
         * resetSearch switch that visibility.
         */
        private boolean isSearchVisible() {
            return ((searchPartView != null) &&
                    (searchPartView.getVisibility() == View.VISIBLE));
        }

        /**
         * Types other than the three groups get the default avatar.
         */
        private int getIconForType(int vType) {
            int image;
            switch (vType) {
                case TYPE_FAVORITES:
                    image = R.drawable.favorites_avatar;
                    break;
                case TYPE_FOLLOWERS:
                    image = R.drawable.followers_avatar;
                    break;
                case TYPE_REQUESTS:
                    image = R.drawable.requests_avatar;
                    break;
                default:
                    image = R.drawable.avatar;
            }
            return image;
        }

        /**
         * Starts from the requests title. The followers case falls through into an empty default,
         * so it keeps the followers title.
         */
        private int getTitleForType(int vType) {

            int res = R.string.requests_cell_name;
            switch (vType) {
                case TYPE_FAVORITES:
                    res = R.string.favorites_cell_name;
                    break;
                case TYPE_FOLLOWERS:
                    res = R.string.followers_cell_name;

                default:
            }
            return res;
        }

        /**
         * Fixed number of group cells at the top: favorites, followers and requests.
         */
        private int getGroupCount() {
            return 3;
        }

        private int getPeopleCount() {
            return grantedPeople.size() + nonGrantedPeople.size();
        }

        /**
         * Reads the size of the connection's pending list and redraws so the requests cell shows
         * it.
         */
        private void refreshPendingCount() {
            pendingRequests = OncamXmppConnection.getInstance().getRequestPendingPeopleList().size();
            Log.DEBUG(TAG, "number of pending requests: " + pendingRequests);
            notifyDataSetChanged();
        }

        /**
         * A group toggles as a whole: marking it replaces any other selection, including marked
         * people, and marking it again clears it. People toggle by userid, and the type becomes
         * TYPE_PEOPLE while any id is marked and TYPE_NONE once the last is removed. A null userId
         * for people does nothing.
         */
        private void toggleMark(int type, String userId) {
            Log.DEBUG(TAG, "toggleMark(" + type + ", " + userId + "), " +
                    "markedType: " + markedType);
            switch (type) {
                case TYPE_FAVORITES:
                case TYPE_FOLLOWERS:
                    if (markedType == type) {
                        Log.DEBUG(TAG, "unmarking type " + type);
                        setMarkedType(TYPE_NONE);
                    } else {
                        Log.DEBUG(TAG, "marking type " + type);
                        setMarkedType(type);
                    }
                    refreshBottomBar();
                    break;
                case TYPE_PEOPLE:
                    if (userId != null) {
                        if (markedUserIds.contains(userId)) {
                            Log.DEBUG(TAG, "unmarking user " + userId);
                            markedUserIds.remove(userId);
                        } else {
                            Log.DEBUG(TAG, "marking user " + userId);
                            markedUserIds.add(userId);
                        }
                        if (markedUserIds.size() == 0) {
                            setMarkedType(TYPE_NONE);
                        } else {
                            setMarkedType(TYPE_PEOPLE);
                        }
                        refreshBottomBar();
                    }
                    break;
                default:
                    Log.ERROR(TAG, "unexpected type: " + type);
            }
        }

        /**
         * setMarkedType(TYPE_NONE) clears the selection, and refreshBottomBar then falls to its
         * hiding code.
         */
        private void clearMarks() {

            Log.TRACE(TAG, "");
            setMarkedType(TYPE_NONE);
            refreshBottomBar();
        }

        /**
         * Any type other than TYPE_PEOPLE wipes the people marks and the bar list. A group type
         * then puts one placeholder entry in the bar, userid "-1" for favorites and "-2" for
         * followers, which BottomBarItemClickListener removes when it is tapped.
         */
        private void setMarkedType(int type) {
            Log.DEBUG(TAG, "setMarkedType(" + type + "), markedType: " +
                    markedType);
            markedType = type;

            if (type != TYPE_PEOPLE) {
                markedUserIds.clear();
                bottomBarPeople.clear();
            }

            if (markedType == TYPE_FAVORITES) {
                PeopleInfo people = new PeopleInfo();
                people.userid = "-1";
                bottomBarPeople.add(people);
            } else if (markedType == TYPE_FOLLOWERS) {
                PeopleInfo people = new PeopleInfo();
                people.userid = "-2";
                bottomBarPeople.add(people);
            }

            notifyDataSetChanged();
            horizontalAdapter.notifyDataSetChanged();
        }

        /**
         * Brings the bar in line with markedType. For people it rebuilds bottomBarPeople in mark
         * order and joins the first names with ", ", so marking Ann and then Bob gives "Ann, Bob".
         * Groups show the group title. TYPE_NONE and the empty or unexpected cases fall to the
         * end, which empties and hides the bar.
         */
        private void refreshBottomBar() {
            Log.DEBUG(TAG, "refreshBottomBar(); markedType: " + markedType);
            switch (markedType) {
                case TYPE_NONE:
                    // nothing is marked
                    break;
                case TYPE_PEOPLE:
                    if (markedUserIds.size() > 0) {
                        bottomBarLayout.setVisibility(View.VISIBLE);

                        ArrayList<PeopleInfo> oldValues = new ArrayList<PeopleInfo>(bottomBarPeople);
                        bottomBarPeople.clear();

                        String names = "";
                        for (int i = 0; i < markedUserIds.size(); i++) {
                            PeopleInfo info = findPeopleById(markedUserIds.get(i));
                            // Falls back to the previous bar entry when a reload or search filter
                            // has removed the marked person from both lists, so they stay in the
                            // bar.
                            if (info == null && !oldValues.isEmpty()) {
                                for (PeopleInfo peopleInfo : oldValues) {
                                    if (markedUserIds.get(i).equals(peopleInfo.userid)) {
                                        info = peopleInfo;
                                        break;
                                    }
                                }
                            }
                            if (info != null) {
                                bottomBarPeople.add(info);
                                names = names + info.getFirstName();

                                if (i != (markedUserIds.size() - 1)) {
                                    names = names + ", ";
                                }
                            }
                        }
                        selectedNamesText.setText(names);

                        horizontalAdapter.notifyDataSetChanged();
                        return;
                    } else {
                        bottomBarPeople.clear();
                        horizontalAdapter.notifyDataSetChanged();
                        Log.ERROR(TAG, "no users selected");
                        // Reached when no ids remain: the type is reset and the code after the
                        // switch hides the bar.
                        setMarkedType(TYPE_NONE);
                    }
                    break;
                case TYPE_FAVORITES:
                case TYPE_FOLLOWERS:
                    bottomBarLayout.setVisibility(View.VISIBLE);
                    selectedNamesText.setText(getTitleForType(markedType));
                    return;
                default:
                    Log.ERROR(TAG, "unexpected type: " + markedType);
                    setMarkedType(TYPE_NONE);
            }
            Log.DEBUG(TAG, "hidding bottom bar");
            bottomBarPeople.clear();
            horizontalAdapter.notifyDataSetChanged();
            selectedNamesText.setText("");
            bottomBarLayout.setVisibility(View.GONE);
        }

        /**
         * Exact userid match, searching the granted list first. Returns null for a null id or when
         * no entry matches.
         */
        private PeopleInfo findPeopleById(String users) {
            PeopleInfo info = null;
            List<PeopleInfo> list = grantedPeople;

            List<PeopleInfo> listNonGranted = nonGrantedPeople;
            if (users != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (users.equals(list.get(i).userid)) {
                        info = list.get(i);
                        break;
                    }
                }
                if (info == null) {
                    for (int i = 0; i < listNonGranted.size(); i++) {
                        if (users.equals(listNonGranted.get(i).userid)) {
                            info = listNonGranted.get(i);
                            break;
                        }
                    }
                }
            }
            return info;
        }

        /**
         * Starts a group chat with a fixed mode number per group type and no user ids.
         */
        private void startGroupCall(final int markType) {
            searchView.clearFocus();
            switch (markType) {
                case TYPE_FAVORITES:
                    Log.DEBUG(TAG, "starting favorites dropin call");
                    OncamLiveChat.startChat(activity, 2010, null);
                    break;
                case TYPE_FOLLOWERS:
                    Log.DEBUG(TAG, "starting followers dropin call");
                    OncamLiveChat.startChat(activity, 2009, null);
                    break;
                default:
                    Log.ERROR(TAG, "unexpected type: " + markType);
            }
        }

        /**
         * For people, the marked userids are turned into integer ids, and any id the helper
         * returns below 0 for is skipped. One valid id starts a single drop-in with that person's
         * info, more than one start a multi-user call, and none shows an error dialog.
         */
        private void onBottomBarClick() {
            switch (markedType) {
                case TYPE_FAVORITES:
                case TYPE_FOLLOWERS:
                    Log.DEBUG(TAG, "user clicked in bottom bar to dropin on group type");
                    startGroupCall(markedType);
                    break;
                case TYPE_PEOPLE:
                    List<Integer> intUserIds = new ArrayList<Integer>();
                    for (int i = 0; i < markedUserIds.size(); i++) {
                        int id = UiUtils.getIntUserIdFromJid(markedUserIds.get(i));
                        if (id >= 0) {
                            intUserIds.add(id);
                        }
                    }
                    int selectedUsers = intUserIds.size();
                    Log.DEBUG(TAG, "user clicked to dropin on " + selectedUsers +
                            " selected users");
                    if (selectedUsers == 1) {
                        PeopleInfo selectedInfo = null;
                        for (String markedId : markedUserIds) {
                            // Finds which marked id produced the single valid integer, and the
                            // last match wins. findPeopleById returns null if a reload removed the
                            // person, and startDropinCall then only logs.
                            if (UiUtils.getIntUserIdFromJid(markedId) == intUserIds.get(0)) {
                                selectedInfo = findPeopleById(markedId);
                            }
                        }
                        // No avatar is passed, so nothing is hidden here; lastDropinUserId hides
                        // that person on the next redraw.
                        startDropinCall(selectedInfo, null);
                    } else if (selectedUsers > 1) {
                        startMultiUserCall(intUserIds);
                    } else {
                        Log.ERROR(TAG, "invalid selected users");
                        UiUtils.showInfoDialog(
                                getString(R.string.invalid_selected_users), null,
                                activity, null);
                    }
                    break;
                default:
                    Log.ERROR(TAG, "unexpected type: " + markedType);
            }
        }

        /**
         * Copies the ids into an int array for the multi-user chat start.
         */
        private void startMultiUserCall(List<Integer> userIds) {
            searchView.clearFocus();
            Log.DEBUG(TAG, "starting dropin call to " + userIds.size() + " selected users");
            int[] oncamIds = new int[userIds.size()];
            for (int i = 0; i < userIds.size(); i++) {
                oncamIds[i] = userIds.get(i);
            }
            OncamLiveChat.startChat(activity, 2011, oncamIds);
        }

        /**
         * The person counts as reachable when online (status 1) or when the host's filterChats
         * accepts the username; that needs the activity to be the main activity class, since it is
         * cast to it. Only when startDropinChat returns true is lastDropinUserId set and the
         * avatar hidden.
         */
        private void startDropinCall(final PeopleInfo info, final RoundedImageViewAnimated avatar) {
            if (info == null) {
                Log.ERROR(TAG, "null info");
            } else {
                searchView.clearFocus();
                Log.DEBUG(TAG, "Starting dropin to user " + info.username + ", xmppId: " + info.userid);
                if (OncamLiveChat.startDropinChat(activity, (info.onlineOfflinestatus == 1) ||
                        ((OncamMainActivity) activity).filterChats(info.username), info.userid,
                        info.username, info.firstName, info.lastName, info.getUrl1(),
                        info.getUrl2(), true)) {
                    lastDropinUserId = info.userid;
                    if (avatar != null) {
                        avatar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Child views of one cell, stored as the view's tag so that a reused view skips the
         * findViewById lookups.
         */
        private class ViewHolder {

            private RoundedImageViewAnimated avatarView;

            private TextView usernameText;

            public TextView lastNameText;

            private ImageView greenDot;

            private TextView statusText;

            private RelativeLayout selectionOverlay;

            private TextView requestCountText;
        }
    }

    /**
     * Handles the eight registered actions. The roster names merge lists, DropinRequestUpdated
     * reports a request result, the three permission actions reload, and RequestPending updates
     * the pending count; xmppConnectedSuccess does nothing itself. Every action ends with a
     * redraw.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.INFO(TAG, "BroadcastReceiver Action : " + action);

            if (action.equals("ThemGranted")) {
                onRosterLoaded("ThemGranted");
            } else if (action.equals("ThemNonGranted")) {
                onRosterLoaded("ThemNonGranted");
            } else if (action.equals("DropinRequestUpdated")) {
                String result = intent.getStringExtra("return");
                // The "desc" extra is passed as the user name that onPermissionResult compares
                // with pendingPerson's id.
                String desc = intent.getStringExtra("desc");
                onPermissionResult(result, desc);

            } else if (action.equals("RefreshProfilePermission")) {
                reloadPeople();
            } else if (action.equals("xmppConnectedSuccess")) {

            } else if (action.equals("RequestPending")) {
                // On the first RequestPending broadcast, an empty pending list triggers one more
                // fetch. Later broadcasts only refresh the count.
                if (pendingRequestsLoaded == false) {
                    int pendingRequestsCount = OncamXmppConnection.getInstance().getRequestPendingPeopleList().size();
                    Log.DEBUG(TAG, "first time it loaded pending dropin " +
                            "permissions request number: " + pendingRequestsCount);
                    pendingRequestsLoaded = true;
                    if (pendingRequestsCount <= 0) {
                        DropinsHelper.sendXmppMessageForFetchingRoster("RequestPending", "", 0);
                    }
                }

                adapter.refreshPendingCount();
            } else if (action.equals("ProfilePermissionUpdated")) {
                reloadPeople();
            } else if ("RefreshDropinPermission".equals(action)) {
                reloadPeople();
            }

            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();

            adapter.notifyDataSetInvalidated();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the next ThemNonGranted page once the user scrolls within threshold items of the
     * end. Each onScroll waits one second on a background task and then, on the UI thread, checks
     * the positions captured at that callback.
     */
    private class PagingScrollListener implements AbsListView.OnScrollListener {

        /**
         * How far from the end, in items, scrolling may get before the next page is requested.
         */
        private int threshold = 10;

        /**
         * Item count at which the current fetch was armed. A new fetch is armed only after the
         * count grows past it, so the same list length cannot trigger two fetches.
         */
        private int lastPage = 0;

        /**
         * True when no fetch is armed. It is cleared when the list grows and set again once a
         * fetch is sent.
         */
        private boolean isIdle = true;

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                             final int totalItemCount) {
            Log.TRACE(TAG, "user finished scrolling");
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... objects) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                protected void onPostExecute(Object o) {
                    // Example: with 40 items and lastPage 0, a fetch is armed and lastPage becomes
                    // 40; with 12 visible starting at item 20, 40 - 12 = 28 is at most 20 + 10 =
                    // 30, so the next page is requested. When that page brings the count to 60,
                    // another fetch can be armed.
                    if (isIdle && (totalItemCount > lastPage)) {
                        isIdle = false;
                        lastPage = totalItemCount;
                    }

                    if (!isIdle && (totalItemCount - visibleItemCount <= (firstVisibleItem + threshold))) {
                        Log.INFO(TAG, "");
                        nextPage++;
                        DropinsHelper.sendXmppMessageForFetchingRoster("ThemNonGranted", searchQuery,
                                nextPage);
                        isIdle = true;
                    }
                }
            }.execute();
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {}

    }

}
