/*
 * Shows the session user's blocked users as a paged list, and lets each row be blocked or
 * unblocked through the app service. onActivityCreated wires up the search bar and a footer, then
 * asks for page FIRST_PAGE. BlockedUsersAdapter sends the requests, and its two binder handlers
 * post each reply to the main thread, where it lands in a FilterableUserAdapter. That holder keeps
 * blocked pages in allUsers and server search results in loadedUsers, and applyFilter rebuilds
 * visibleUsers, which is what the list shows. Reaching the last row asks for the next page, typing
 * filters locally, and the footer starts a server search; listPage and searchPage are raised
 * before a request and lowered when a page comes back empty.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.BlockedUserData;
import com.ixlavio.android.model.BlockedUserInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CollectionUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OncamBlockUnBlockUserFragment extends MeasuredListFragment
        implements OnQueryTextListener, ResultForwarder {
    /**
     * Only getView reads this: a last row at position PAGE_SIZE - 1 or later may start the next
     * fetch. No request sends a page size.
     */
    private static final int PAGE_SIZE = 10;
    private static final int FIRST_PAGE = 1;

    private static final String TAG = OncamBlockUnBlockUserFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private ProgressDialog progressDialog;

    private RelativeLayout footerView = null;
    private BlockedUsersAdapter adapter = null;

    /**
     * Page counters for the blocked list and for search. getView raises one before each further
     * request, and the handlers lower it again when that page comes back empty, so it rests on the
     * last page that held data.
     */
    private int listPage = FIRST_PAGE;
    private int searchPage = FIRST_PAGE;

    private DisplayImageOptions imageOptions;

    private ImageView backArrow;

    /**
     * Search-bar views found in the host activity's layout in onActivityCreated, not in this
     * fragment's own view, so the activity must provide these ids.
     */
    View actionPart;
    View searchPart;
    SearchView searchView;
    ImageView cancelSearchButton;
    ImageView searchButton;
    TextView chatsTitle;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without setHasOptionsMenu the fragment gets no menu callbacks, so the home handling in
        // onOptionsItemSelected would never run.
        setHasOptionsMenu(true);
        setMenuVisibility(true);

        // Shared by every row: the default avatar shows while loading, for an empty URL and on
        // failure, and images are cached in memory and on disk.
        imageOptions =
                new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        final Bundle bundle =
                savedInstanceState == null ? getArguments() : savedInstanceState;
        if (bundle == null) {
            final Intent intent = getActivity().getIntent();
            final Bundle extras = intent.getExtras();
        }
        // The dialog has to exist before loadPage, because loadUsers shows it when showDialog is
        // true; the reply handlers dismiss it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);

        // Creates the adapter as a side effect; the click listeners set up below read
        // adapter.users and depend on it being there.
        loadPage(true, "", listPage);

        //Search UI view elements initialization
        cancelSearchButton = (ImageView)this.getActivity().findViewById(R.id.img_search_cancel);
        searchButton = (ImageView)this.getActivity().findViewById(R.id.img_search);
        searchPart = this.getActivity().findViewById(R.id.view_search_part);
        actionPart = this.getActivity().findViewById(R.id.view_action_part);
        this.chatsTitle = (TextView)this.getActivity().findViewById(R.id.text_chats);
        this.backArrow = (ImageView) this.getActivity().findViewById(R.id.backArrow);
        this.searchView = (SearchView) this.getActivity().findViewById(R.id.view_search);

        // Init footer view
        footerView = (RelativeLayout) View.inflate(this.getActivity(), R.layout.v4_search_oncam_users, null);
        // The footer reuses a search-row layout, and its avatar is forced to a square of
        // image_submedium on both sides.
        RoundedImageView avatar = (RoundedImageView) footerView.findViewById(R.id.list_item_avatar);
        ViewGroup.LayoutParams params = avatar.getLayoutParams();
        params.height = (int) getResources().getDimension(R.dimen.image_submedium);
        params.width = params.height;
        avatar.setLayoutParams(params);
        // The footer stays attached to the list but hidden until the search icon is tapped.
        getListView().setDividerHeight(0);
        getListView().addFooterView(footerView);
        footerView.setVisibility(View.GONE);

        // On click on footerView
        footerView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The adapter may be created here if the footer is tapped first. A null or blank
                // query does nothing. Otherwise unfiltered is set so applyFilter shows the server
                // results in loadedUsers rather than filtering allUsers, and the search restarts
                // at FIRST_PAGE with the dialog.
                if(adapter == null) {
                    adapter = new BlockedUsersAdapter();
                    setAdapterSafely(adapter);
                }
                if(adapter.query != null && !adapter.query.trim().isEmpty()) {
                    adapter.users.setUnfiltered(true);
                    searchPage = FIRST_PAGE;
                    adapter.searchUsers(searchPage, adapter.query, true);
                    footerView.setVisibility(View.GONE);
                }
            }
        });

        searchView.setOnQueryTextListener(this);

        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked search icon");
                // unfiltered only takes effect at the next applyFilter, such as when results
                // arrive or the query text changes.
                footerView.setVisibility(View.VISIBLE);
                actionPart.setVisibility(View.GONE);
                chatsTitle.setVisibility(View.GONE);
                searchView.onActionViewExpanded();
                searchPart.setVisibility(View.VISIBLE);
                adapter.users.setUnfiltered(true);
            }
        });
        cancelSearchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked cancel search icon");
                // With unfiltered false and loadedUsers emptied, clearLoaded's applyFilter falls
                // back to allUsers filtered by the stored query, so the list returns to blocked
                // users.
                chatsTitle.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.GONE);
                actionPart.setVisibility(View.VISIBLE);
                searchPart.setVisibility(View.GONE);
                searchView.setQuery("", false);
                searchView.clearFocus();
                adapter.users.setUnfiltered(false);
                adapter.users.clearLoaded();
            }
        });
        backArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Creates and attaches the adapter on first use, then requests a page of the blocked list. q
     * is only stored as the adapter's query, because loadUsers does not send it. The listPage
     * parameter hides the field of the same name.
     */
    private void loadPage(boolean showDialog, String q, int listPage) {
        if(adapter == null) {
            adapter = new BlockedUsersAdapter();
            setAdapterSafely(adapter);
        }
        adapter.loadUsers(listPage, q, showDialog);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Reuses the contacts layout and hides the parts this screen does not use: the search
        // container, the padded view, the QR scan entry and the progress bar.
        final View v = inflater.inflate(R.layout.v4_oncam_contacts_fragment, null);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        v.findViewById(R.id.search_view_container).setVisibility(View.GONE);
        v.findViewById(R.id.view_with_padding).setVisibility(View.GONE);
        v.findViewById(R.id.scan_qr_code).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu_p, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu_p, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();
        switch (id) {
            // Up goes to the parent activity in the same task; other items go to the superclass.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter for the list rows. It keeps its data in a FilterableUserAdapter and draws every row
     * itself. hasMore comes from the latest page reply and decides whether the last row triggers
     * another page.
     */
    class BlockedUsersAdapter extends BaseAdapter {
        /**
         * Data source for every row; places that find it null create a fresh holder first.
         */
        FilterableUserAdapter users = new FilterableUserAdapter();

        /**
         * Last text given to loadUsers, searchUsers or setQuery. getView uses it to pick which
         * request the last row starts, and the list handler uses it to pick which counter to
         * lower.
         */
        String query = null;
        /**
         * Set from each reply: true for a non-empty blocked page, or the server's showMore flag
         * for search.
         */
        boolean hasMore = false;

        /**
         * One handler of each kind serves every request of that kind.
         */
        BlockedUsersListHandler listHandler = new BlockedUsersListHandler();
        BlockedUserDataHandler dataHandler = new BlockedUserDataHandler();

        @Override
        public int getCount() {
            // The adapter is locked while reading, and the holder locks visibleUsers in turn.
            synchronized(this) {
                return users == null ? 0 : users.getCount();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized(this) {
                return users == null ? null : users.getItem(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled view without the avatar child is replaced by a fresh row layout.
            if ((v == null) || (v.findViewById(R.id.list_item_avatar) == null)) {
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                v = inflater.inflate(R.layout.v4_block_unblock_list_element, null);
            }
            // Example: with 10 rows and hasMore true, position 9 passes both tests (10 <= 10 and 9
            // <= 9), so that slot shows the progress layout instead of a user and the next page is
            // requested. With 9 rows, position 8 fails the first test (10 <= 9), so no request
            // starts.
            if(PAGE_SIZE <= position + 1 && getCount() - 1 <= position && hasMore) {

                v = getActivity().getLayoutInflater().inflate(R.layout.mediumprogress, null);

                // An empty query fetches the next blocked page. A query with unfiltered set
                // fetches the next server search page. Any other query calls loadUsers with
                // searchPage, which still asks for the blocked list.
                if(query == null || query.length() == 0) {
                    loadUsers(++listPage, query, false);
                    footerView.setVisibility(View.GONE);
                } else {
                    //If user clicked "more result button"
                    if(users.isUnfiltered()){
                        searchUsers(++searchPage, query, false);
                    }
                    else{
                        loadUsers(++searchPage, query, false);
                    }
                }
            } else {
                final ImageView avatar = (ImageView) v.findViewById(R.id.list_item_avatar);
                final TextView nameTV = (TextView) v.findViewById(R.id.list_item_text);
                final TextView usernameTV = (TextView) v.findViewById(R.id.list_item_text_username);
                final TextView blockTextView = (TextView) v.findViewById(R.id.txt_block_unblock);

                final ProgressBar blockProgress =
                        (ProgressBar) v.findViewById(R.id.progressbar_block_unblock);

                // Rows are recycled, so every field is reset first. A user missing from the holder
                // leaves a blank row with no click listener.
                avatar.setImageResource(R.drawable.avatar);
                nameTV.setText(R.string.empty);
                usernameTV.setText(R.string.empty);

                setBlockButtonState(false, blockTextView);

                blockTextView.setOnClickListener(null);

                // This view tag marks a block request in flight on this view, and it decides
                // whether the spinner or the button shows.
                final Object blockInProgress = blockTextView.getTag(R.id.progressbar_block_unblock);
                final boolean showBlockView = (blockInProgress == null) ? false : ((Boolean) blockInProgress);
                blockProgress.setVisibility(showBlockView ? View.VISIBLE : View.GONE);
                blockTextView.setVisibility(showBlockView ? View.GONE : View.VISIBLE);

                synchronized(this) {
                    if (users != null) {
                        final BlockedUserInfo user = (BlockedUserInfo) users.getItem(position);
                        if (user != null) {
                            UiUtils.setFullName(nameTV, user.name);
                            usernameTV.setText("@" + user.username);
                            if (user.image_url != null) {
                                ImageLoader.getInstance().displayImage(
                                        user.image_url, avatar, imageOptions);
                            }

                            setBlockButtonState(user.blocked, blockTextView);
                            // The btn_follow tag starts as the inverse of the pressed state and is
                            // flipped on each click, alongside user.blocked.
                            blockTextView.setTag(R.id.btn_follow, !blockTextView.isPressed());

                            blockTextView.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(final View v) {
                                    // The change shows at once: the button is disabled and hidden,
                                    // the spinner appears, and user.blocked is flipped before the
                                    // request goes out. block is read before the flip; for
                                    // example, a user that is blocked gives block false, so
                                    // v4_unblockUser is called.
                                    v.setEnabled(false);
                                    blockProgress.setVisibility(View.VISIBLE);
                                    try {
                                        final boolean block = !user.blocked;

                                        v.setTag(R.id.progressbar_block_unblock, true);
                                        v.setVisibility(View.GONE);
                                        final boolean currentState =
                                                (Boolean) v.getTag(R.id.btn_follow);
                                        v.setTag(R.id.btn_follow, !currentState);
                                        user.blocked = !user.blocked;
                                        setBlockButtonState(user.blocked, blockTextView);

                                        final IOncamHTTPResponse.Stub handler =
                                                new IOncamHTTPResponse.Stub() {
                                            @Override
                                            public void onResult(
                                                    boolean isSuccessful, HTTPObject result, Bundle parameters) throws RemoteException {
                                                // The binder callback posts its view work through
                                                // the main-thread AsyncNetworkThread instead of
                                                // touching views itself. On a reply the controls
                                                // come back, the user is removed from allUsers, and
                                                // the list is redrawn.
                                                final Runnable task = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Log.INFO(TAG, "");

                                                        v.setEnabled(true);
                                                        blockProgress.setVisibility(View.GONE);
                                                        v.setVisibility(View.VISIBLE);
                                                        v.setTag(R.id.progressbar_block_unblock, false);
                                                        users.removeUser(user);
                                                        notifyDataSetChanged();
                                                    }
                                                };// task
                                                AsyncNetworkThread.getInstance(
                                                        AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                                                task);
                                            }

                                            @Override
                                            public void onBulkResult(
                                                    boolean isSuccessful, HTTPObject[] result, Bundle parameters) throws RemoteException {
                                            }

                                            @Override
                                            public void onError(ParcelableException exception) throws RemoteException {

                                                // The exception is reported. The posted task then
                                                // restores the controls and flips user.blocked back,
                                                // so the label matches the state before the click.
                                                OncamApplication.exceptionTrap(exception.getException());

                                                final Runnable task = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Log.ERROR(TAG, "");

                                                        v.setEnabled(true);
                                                        blockProgress.setVisibility(View.GONE);
                                                        v.setVisibility(View.VISIBLE);
                                                        v.setTag(R.id.progressbar_block_unblock, false);
                                                        user.blocked = !user.blocked;
                                                        setBlockButtonState(
                                                                user.blocked, blockTextView);
                                                    }
                                                };// task
                                                AsyncNetworkThread.getInstance(
                                                        AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
                                                                task);
                                            }
                                        };
                                        if (block) {
                                            OncamApplication
                                            .getInstance()
                                            .getService()
                                            .v4_blockUser(
                                                    true, OncamApplication
                                                    .getInstance().getSession(),
                                                    user.user_id, handler);
                                        } else {
                                            OncamApplication
                                            .getInstance()
                                            .getService()
                                            .v4_unblockUser(
                                                    true, OncamApplication
                                                    .getInstance().getSession(),
                                                    user.user_id, handler);
                                        }
                                    } catch (final RemoteException ex) {
                                        // If the service call itself throws, the optimistic change
                                        // is undone right here on the click thread, the same way
                                        // onError does it.
                                        OncamApplication.exceptionTrap(ex);
                                        v.setEnabled(true);
                                        blockProgress.setVisibility(View.GONE);
                                        v.setVisibility(View.VISIBLE);
                                        v.setTag(R.id.progressbar_block_unblock, false);
                                        user.blocked = !user.blocked;
                                        setBlockButtonState(user.blocked, blockTextView);
                                    }
                                }
                            });
                        }
                    }
                }
            }
            return v;
        }

        /**
         * Stores q first so getView and the handlers see it, then sends it with the page and the
         * session's user id. Replies go to dataHandler. The first argument is true only for page
         * FIRST_PAGE or lower. The dialog is shown only after the request is sent; a
         * RemoteException is reported and shows no dialog.
         */
        protected void searchUsers(int page, String q, boolean showDialog) {
            try {
                this.query = q;
                OncamApplication
                .getInstance()
                .getService()
                .v4_getBlockedUnblockedUsersList(page <= FIRST_PAGE, OncamApplication.getInstance()
                        .getSession().getUserId(), page, q, dataHandler);
                if(showDialog) {
                    progressDialog.setTitle(R.string.loading_people_data);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.show();
                }

            } catch (final RemoteException ex) {
                OncamApplication.exceptionTrap(ex);
            }
        }

        /**
         * Requests one page of the blocked list for the session user, with replies to listHandler.
         * q is stored as the adapter query but not sent. The first argument is true only for page
         * FIRST_PAGE or lower.
         */
        protected void loadUsers(int page, String q, boolean showDialog) {

            try {
                this.query = q;
                OncamApplication.getInstance()
                .getService()
                .v4_getBlockedUsersList(page <= FIRST_PAGE, OncamApplication.getInstance()
                        .getSession().getUserId(), page, listHandler);
                if(showDialog) {
                    progressDialog.setTitle(R.string.loading_people_data);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.show();
                }
            } catch (final RemoteException ex) {
                OncamApplication.exceptionTrap(ex);
            }
        }

        /**
         * Filters only the rows already loaded, with no request. applyFilter always returns true,
         * so the list is always redrawn.
         */
        public void setQuery(String newQuery) {
            query = newQuery;
            if (users == null) {
                users = new FilterableUserAdapter();
            }
            boolean filtered = users.applyFilter(query);
            if(filtered) {
                notifyDataSetChanged();
            }
        }

        /**
         * Receives blocked-list pages through onBulkResult. onResult only closes the dialog, and
         * onError closes it and reports the exception.
         */
        class BlockedUsersListHandler
        extends IOncamHTTPResponse.Stub {

            @Override
            public void onResult(final boolean finished, final HTTPObject httpObject, final Bundle data) throws RemoteException {

                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                    }
                };// task
                AsyncNetworkThread.getInstance(
                        AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(task);
            }

            @Override
            public void onBulkResult(final boolean finished, final HTTPObject[] users, final Bundle data) throws RemoteException {
                // A null array posts nothing, so the dialog stays open and no counter changes.
                if(users != null) {
                    final HTTPObject[] info = users;
                    final Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // The page has come, empty or not: the loading dialog closes.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (info != null) {
                                ArrayList<BlockedUserInfo> blockedUsers = new ArrayList<BlockedUserInfo>();
                                for (HTTPObject entry : info) {
                                    BlockedUserInfo blockedUser = (BlockedUserInfo) entry;
                                    // Each entry is cast to BlockedUserInfo and marked blocked.
                                    blockedUser.blocked = true;
                                    blockedUsers.add(blockedUser);
                                }
                                if (blockedUsers != null) {
                                    if (BlockedUsersAdapter.this.users == null) {
                                        BlockedUsersAdapter.this.users = new FilterableUserAdapter();
                                    }
                                    // addUsers skips any user already in allUsers by equals, so a
                                    // page that comes back twice adds no duplicates.
                                    BlockedUsersAdapter.this.users.addUsers(blockedUsers);
                                    // An empty page sets hasMore to false, so getView adds no
                                    // loading row.
                                    hasMore = blockedUsers.size() != 0;
                                    if(progressDialog != null){
                                        progressDialog.dismiss();
                                    }
                                    // The counter raised before this request is lowered, so a
                                    // later fetch asks for the same page again; for example,
                                    // listPage 3 comes back empty and goes back to 2. The query
                                    // test matches the one getView used to raise it.
                                    if(blockedUsers.size() == 0) {
                                        if(query == null || query.length() == 0)
                                            listPage--;
                                        else
                                            searchPage--;
                                    }
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    };// task
                    AsyncNetworkThread.getInstance(
                            AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(task);
                }
            }

            @Override
            public void onError(final ParcelableException ex) throws RemoteException {


                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                    }
                };// task
                AsyncNetworkThread.getInstance(
                        AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(task);

                OncamApplication.exceptionTrap(ex.getException());
            }
        }

        class BlockedUserDataHandler
        extends IOncamHTTPResponse.Stub {

            @Override
            public void onResult(final boolean finished, final HTTPObject httpObject, final Bundle data) throws RemoteException {
                if(httpObject != null){
                    // Search results arrive as one BlockedUserData object here, not through
                    // onBulkResult.
                    final BlockedUserData blockedUserData = (BlockedUserData) httpObject;
                    final Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // hasMore follows showMore. Results are appended to loadedUsers, not
                            // allUsers, and keep the blocked flags as received. An empty list
                            // lowers searchPage. A null list leaves the dialog open.
                            ArrayList<BlockedUserInfo> info = blockedUserData.blockedinfolist;
                            hasMore = blockedUserData.showMore;
                            if (info != null) {
                                if (users == null) {
                                    users = new FilterableUserAdapter();
                                }
                                users.appendLoaded(info);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                if (info.size() == 0) {
                                    searchPage--;
                                }
                                notifyDataSetChanged();
                            }
                        }
                    }; // task
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(task);
                }
            }

            @Override
            public void onBulkResult(final boolean finished, final HTTPObject[] users, final Bundle data) throws RemoteException {
                // This path only closes the dialog; any data it carries is not used.
                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                };
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(task);
            }

            @Override
            public void onError(final ParcelableException ex) throws RemoteException {


                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                    }
                };// task
                AsyncNetworkThread.getInstance(
                        AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(task);
                OncamApplication.exceptionTrap(ex.getException());


            }
        }
    }

    /**
     * Called by the search box. textChanged true filters the loaded rows locally. Otherwise a
     * new request starts from FIRST_PAGE. It always returns true.
     */
    @Override
    public boolean forward(boolean textChanged, boolean submitted, String query, ActivityResultListener resultListener) {
        if(textChanged) {
            adapter.setQuery(query);
        } else {
            // loadPage goes through loadUsers, so a submit stores the query and asks for the first
            // blocked-list page with the dialog.
            searchPage = FIRST_PAGE;
            loadPage(true, query, searchPage);
        }
        return true;
    }

    /**
     * Holds three lists: allUsers from blocked pages, loadedUsers from server search, and
     * visibleUsers, which getCount and getItem serve. Each mutator reruns applyFilter with the
     * stored query. Its own getView returns null, because BlockedUsersAdapter draws the rows.
     */
    @SuppressLint("DefaultLocale")
    class FilterableUserAdapter extends BaseAdapter {
        List<BlockedUserInfo> allUsers = new ArrayList<BlockedUserInfo>();
        List<BlockedUserInfo> visibleUsers = new ArrayList<BlockedUserInfo>();
        List<BlockedUserInfo> loadedUsers = new ArrayList<BlockedUserInfo>();

        String query = null;

        /**
         * Set while search is open. It makes applyFilter show loadedUsers as they are, whenever
         * the query is non-empty and loadedUsers has entries.
         */
        boolean unfiltered = false;

        public FilterableUserAdapter(final List<BlockedUserInfo> users) {
            addUsers(users);
        }

        public FilterableUserAdapter() {
        }

        public void setUnfiltered(boolean isIt){
            this.unfiltered = isIt;
        }
        public boolean isUnfiltered(){
            return this.unfiltered;
        }

        public void appendLoaded(List<BlockedUserInfo> users){
            loadedUsers.addAll(users);
            applyFilter(query);
        }
        /**
         * Only allUsers loses the user, so a row shown from loadedUsers stays visible.
         */
        public void removeUser(BlockedUserInfo user){
            allUsers.remove(user);
            applyFilter(query);
        }

        public void clearLoaded(){
            loadedUsers.clear();
            applyFilter(query);
        }

        @Override
        public int getCount() {

            synchronized(visibleUsers) {
                return visibleUsers.size();
            }
        }

        @Override
        public Object getItem(int position) {

            synchronized(visibleUsers) {
                // A position outside visibleUsers throws IndexOutOfBoundsException.
                return visibleUsers.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        /**
         * Appends, in order, only users not already present by equals, then refilters.
         */
        public void addUsers(List<BlockedUserInfo> users) {
            synchronized(allUsers) {
                for(BlockedUserInfo user: users) {
                    if(!allUsers.contains(user)) {
                        allUsers.add(user);
                    }
                }
            }
            applyFilter(query);
        }

        /**
         * Rebuilds visibleUsers. A null or empty query shows all of allUsers. A non-empty query
         * with unfiltered set and loadedUsers non-empty shows loadedUsers unchanged. Otherwise it
         * shows the users in allUsers whose username contains the query, ignoring case in the
         * default locale; for example, query "Cat" keeps username "bobcat22". It stores the query
         * and always returns true.
         */
        public boolean applyFilter(String newQuery) {
                if (newQuery == null || newQuery.length() == 0) {
                    synchronized (visibleUsers) {
                        visibleUsers.clear();
                        synchronized (allUsers) {
                            visibleUsers.addAll(allUsers);
                        }
                    }
                } else {
                    if (isUnfiltered() && !loadedUsers.isEmpty()) {
                        synchronized (visibleUsers) {
                            visibleUsers.clear();
                            synchronized(loadedUsers){
                                visibleUsers.addAll(loadedUsers);
                            }
                        }
                    } else {
                        synchronized (visibleUsers) {
                            visibleUsers.clear();
                            synchronized (allUsers) {
                                final String lowerQuery = newQuery.toLowerCase(Locale.getDefault());
                                visibleUsers.addAll(CollectionUtils.filter(allUsers, newQuery,
                                        new CollectionUtils.BiPredicate<BlockedUserInfo, String>() {
                                            @Override
                                            public boolean test(String arg1, BlockedUserInfo user) {
                                                boolean matched =
                                                        (user != null)
                                                                && (user.username.toLowerCase(Locale.getDefault()).contains(
                                                                        lowerQuery));
                                                return matched;
                                            }
                                        }));
                            }
                        }
                    }
                }
                query = newQuery;
                return true;
        }
    }

    /**
     * A blocked user gets the unblocked_caps label in red, and any other user gets the
     * blocked_caps label in black. getView applies the false state before binding each row.
     */
    private void setBlockButtonState(boolean blocked, TextView blockTextView) {
        if (blocked) {
            blockTextView.setText(R.string.unblocked_caps);
            blockTextView.setTextColor(getResources().getColor(R.color.red));
        } else {
            blockTextView.setText(R.string.blocked_caps);
            blockTextView.setTextColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        // Each keystroke filters locally. Returning false leaves SearchView to its default
        // handling.
        forward(true, false, searchText, null);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submit restarts the request from the first page. forward returns true, which tells
        // SearchView the submit was handled.
        boolean advanced = forward(false, false, query, null);
        return advanced;
    }

    public void showFooter() {
        // footerView exists only after onActivityCreated, so earlier calls do nothing.
        if(footerView!=null){
            footerView.setVisibility(View.VISIBLE);
        }
    }

    public void hideFooter() {
        if(footerView!=null){
            footerView.setVisibility(View.GONE);
        }
    }
}
