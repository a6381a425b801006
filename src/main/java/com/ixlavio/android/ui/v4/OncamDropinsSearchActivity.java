/*
 * Searches users over XMPP, shows the matches in a paged list, and lets the user mark a match as
 * allowed to drop in. Submitting a query clears the list and calls loadListData, which records the
 * request id in pendingRequestId and sends the search IQ from the shared network thread. The reply
 * arrives as a "dropinsSearchAllUsersData" broadcast, which the receiver only gets between
 * onResume and onPause. The receiver keeps only replies whose id matches pendingRequestId, appends
 * them to results and advances offset. InfiniteScrollListener then asks for the next page from
 * offset once the list has grown and the user nears its end. Tapping a row's mark flips the row to
 * allowed at once and sends a permission command, and the row is put back if sending fails.
 */
package com.ixlavio.android.ui.v4;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.OncamSearchPacket;

/**
 * DropinsSearchActivity is the Activity, which, retrieves/parses
 * drop-in users, shows them in the lists and
 * changes their drop-in status to allowed.
 */
public class OncamDropinsSearchActivity extends OncamFragmentBaseActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = OncamDropinsSearchActivity.class.getSimpleName();
    /**
     * Sent as the query's 'offset' attribute, so it is the page length, while the start index goes
     * in 'cursor'.
     */
    private static final int PAGE_SIZE = 10;
 
    /**
     * Id of the most recent search request, set on the UI thread in loadListData; the receiver
     * drops any reply carrying another id.
     */
    private String pendingRequestId;
    /**
     * Shared worker keyed "_xmpp"; every packet this screen sends is posted here instead of being
     * sent from the UI thread.
     */
    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
    private DisplayImageOptions avatarOptions;
    /**
     * Registered in onResume and unregistered in onPause, so search replies that arrive while
     * paused are not received.
     */
    private DropinsResultReceiver resultReceiver = new DropinsResultReceiver();
    private ListView listView;
    private ResultsAdapter resultsAdapter;
    private InfiniteScrollListener scrollListener;
    /**
     * Count of results appended for the current query, used as the cursor of the next page; set
     * back to 0 on each submit.
     */
    private int offset = 0;
    private String searchQuery = "";
    /**
     * Backing list of ResultsAdapter; it is changed only from onQueryTextSubmit and onReceive,
     * both of which run on the main thread.
     */
    private ArrayList<OncamSearchPacket.Item> results = new ArrayList<OncamSearchPacket.Item>();
    private SearchView searchView = null;

    private static final int ACCENT_COLOR = -680958;
    private static final int MUTED_COLOR = -4276547;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.INFO(TAG, "");

        setContentView( R.layout.v4_base_listview );
        
        // The bundled avatar is shown while loading, for an empty URL and on failure, so a row
        // never shows another user's recycled picture.
        avatarOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.avatar)
        .showImageForEmptyUri(R.drawable.avatar)
        .showImageOnFail(R.drawable.avatar).cacheInMemory(true)
        .cacheOnDisc(true).build();
        
        listView = (ListView)findViewById(R.id.list);
        scrollListener = new InfiniteScrollListener();
        // The listener starts in its waiting state, so the empty list requests nothing until a
        // first query is submitted.
        listView.setOnScrollListener( scrollListener );
        
        resultsAdapter = new ResultsAdapter();
        listView.setAdapter( resultsAdapter);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.INFO(TAG, "");
        ActionBar actionBar = getActionBar();
        // The up arrow comes back as android.R.id.home, which onOptionsItemSelected handles by
        // finishing.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        Log.INFO(TAG, "");
        super.onResume();
        // close the activity in case of app null state
        if ( ( (OncamApplication)getApplication()).isAppNullState() ) {
            finish();
        } else {
            // Each resume registers again; the unregister in onPause balances it.
            registerReceiver(resultReceiver, new IntentFilter("dropinsSearchAllUsersData"));
        }
    }

    @Override
    public void onPause() {
        Log.INFO(TAG, "");
        super.onPause();
        try {
            // When onResume took the finish branch the receiver was never registered, and
            // unregisterReceiver then throws IllegalArgumentException; the empty catch keeps
            // onPause from failing in that case.
            unregisterReceiver(resultReceiver);
        } catch (Exception e) { }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.INFO(TAG, "" );
        getSupportMenuInflater().inflate( R.menu.search_menu, menu);
        
        SearchManager searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );
        MenuItem searchMenuItem = menu.findItem(R.id.search_menu_item);
        // Kept in a field because onQueryTextSubmit uses it to hide the keyboard and the
        // suggestion listener reads its cursor.
        searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
            @Override
            public boolean onSuggestionClick(int position) {
                try {
                    // return true if the suggestion was submitted as a query, otherwise false
                    Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                    cursor.moveToPosition(position);
                    String query = cursor.getString( cursor.getColumnIndex( SearchManager.SUGGEST_COLUMN_INTENT_DATA) );
                    onQueryTextSubmit(query);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        
        // The view is expanded and focused so the user can type at once without first tapping the
        // search icon.
        searchView.requestFocus();
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        
        String startQuery = getIntent().getStringExtra("search_string");
        if ( startQuery != null && startQuery.length() > 0 ) {
            Log.DEBUG(TAG, "Activity started with initial query: "+startQuery);
            // Passing true submits the text, which runs onQueryTextSubmit and starts the first
            // page, so an initial search only begins once the options menu has been built.
            searchView.setQuery(startQuery, true);
        } else {
            Log.DEBUG(TAG, "Activity started without initial query");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.INFO(TAG, "");
        // The superclass result is ignored and true is returned for every item, so no item falls
        // through to other handlers.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    // escapes user input before it is placed in an XML attribute
    private static String escapeXml(String value) {
        // A null value stays null; otherwise each of the five XML special characters is replaced
        // by its entity, e.g. a'b<c becomes a&apos;b&lt;c.
        if (value == null) {
            return null;
        }
        // Sized to the input as a starting capacity; the builder grows when entities make the
        // output longer.
        StringBuilder sb = new StringBuilder(value.length());
        for (int idx = 0; idx < value.length(); idx++) {
            char ch = value.charAt(idx);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch); break;
            }
        }
        return sb.toString();
    }

    /**
     * Requests one page of results starting at cursor. The XML is built later on the network
     * thread, so it uses whatever searchQuery holds at send time.
     */
    private void loadListData(final int cursor) {
        Log.DEBUG(TAG, "loadListData("+cursor+")");
        
        // With cursor 20 the child element reads <query cursor='20' offset='10' search='...'
        // xmlns='oncam:search' />, asking for ten results from index 20.
        final IQ iq = new IQ(){
            
              @Override
              public String getChildElementXML() {
                   return "<query cursor='"+cursor+"' offset='"+PAGE_SIZE+"' search='"+escapeXml(searchQuery)+"' xmlns='oncam:search' />";

              }

        };
        // The id is built from the session, a constant suffix and the packet's own id, so each
        // request gets its own id and only the reply to the latest one is taken.
        final String requestId = OncamApplication.getInstance().getSession().getUserId()+":SendIQ:dropins_search_all_users:"+iq.getPacketID();
        // Set before posting, so a late reply to an older request, for example from the previous
        // query, fails the id check in the receiver.
        pendingRequestId = requestId;
        
        networkThread.post(new AsyncNetworkThread.ResultTask() {
            @Override public Void call() throws Exception {

                // The namespace, type and id are set on the network thread just before sending, so
                // iq.toXML() in the log shows the final packet.
                IQ.setDefaultXmlns("jabber:client");
                iq.setType(IQ.Type.GET);
                // Overwriting the packet id with requestId is what lets the reply broadcast carry
                // an id that matches pendingRequestId.
                iq.setPacketID(requestId);
                Log.DEBUG(TAG, "IQ message is : " + iq.toXML());
                OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                return null;
            }

            @Override public void onException(Exception e) {
                // Only logged: nothing is retried, and the scroll listener stays waiting, so no
                // later page is requested for this query until the list grows.
                Log.ERROR(TAG, "error sending xmpp packet");
                e.printStackTrace();
            }
        });

    }
    /**
     * Sends an ad-hoc command setting perm p_dropin to 1 for the given user. Only the part of
     * userId before the first '@' is kept. A null or empty id logs an error and sends nothing.
     * When nothing can be sent, item's drop-in state goes back to the given one.
     */
    private void sendXmppForSetAllowState(final String userId, final OncamSearchPacket.Item item, final String dropin) {
        Log.DEBUG(TAG, "sendXmppForSetAllowState("+userId+")");
        if ( userId != null && userId.length()>0 ){
            
            // The command body names no user; the target user is carried only in the packet's to
            // address.
            final IQ iq = new IQ() {
                @Override
                public String getChildElementXML() {

                    return "<command xmlns='http://jabber.org/protocol/commands' " +
                            "node='perm' " +
                            "action='execute'>" +

                            "<x xmlns='jabber:x:data' type='submit'>" +

                            "<field var='perm'>" +
                            "<value>p_dropin</value>" +
                            "</field>" +

                            "<field var='value'>" +
                            "<value>1</value>" +
                            "</field>" +

                            "</x>" +

                            "</command>";
                }
            };

            IQ.setDefaultXmlns("jabber:client");
            iq.setTo(userId.split("@")[0]+"@access.example");

            iq.setType(IQ.Type.SET);
            // toXML runs here on the UI thread, before the packet is handed to the network thread.
            Log.INFO(TAG, "IQ xml : " + iq.toXML());

            networkThread.post(new AsyncNetworkThread.ResultTask() {

                @Override
                public Void call() throws Exception {
                    // With no connection the packet is dropped and the row, already shown as
                    // allowed, is shown as before.
                    if ( OncamXmppConnection.getInstance().getConnection() != null ) {
                        OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    } else {
                        // Nothing is sent here, so the row is restored as the existing comment
                        // describes.
                        undoAllowOnUiThread(item, dropin);
                    }
                    return null;
                }

                @Override
                public void onException(Exception e) {
                    Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                    e.printStackTrace();
                    // A failed send also restores the row's earlier drop-in value.
                    undoAllowOnUiThread(item, dropin);
                }});
        } else {
            Log.ERROR(TAG, "invalid userId");
        }

    }

    /**
     * Called from the network thread; the restore and notifyDataSetChanged are posted to the UI
     * thread because the adapter's data is read there.
     */
    private void undoAllowOnUiThread(final OncamSearchPacket.Item item, final String dropin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                item.setDropin(dropin);
                resultsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returning false leaves typing to SearchView's default handling; searches only start on
     * submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // no op
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // called on action click on the keyboard
        // hide keyboard
        if ( searchView != null ) {
            // The keyboard is hidden and focus moves to the list so the results are not hidden
            // behind the input method.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
         // transfer focus to results list
            listView.requestFocus();
        }
        //perform a search request for the new value
        
        results.clear();
        // Rows from the previous query are cleared before the new request is sent, so its pages
        // start again at cursor 0.
        offset = 0;
        resultsAdapter.notifyDataSetChanged();
        
        // Assigned before loadListData, whose IQ reads searchQuery only when it is serialized on
        // the network thread.
        searchQuery = query;
        loadListData(offset);
        
        // Resetting loadedCount and waiting again lets the first page's growth in item count
        // re-arm the scroll listener, so the emptied list asks for nothing meanwhile.
        scrollListener.loadedCount = 0;
        scrollListener.awaitingMore = true;
        return false;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, the same thread that
     * changes results and offset elsewhere.
     */
    private class DropinsResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.DEBUG(TAG, "action: "+action);

            if (action!=null && action.equalsIgnoreCase("dropinsSearchAllUsersData")) {
                String id = intent.getStringExtra("dropinssearchdataset_id");

                Log.DEBUG(TAG, "xmppId: " + id);

                // A missing id or one from an earlier request is ignored, so only the page for the
                // latest request is appended.
                if ( id != null && id.equals(pendingRequestId) ) {
                    ArrayList<OncamSearchPacket.Item> packetList = OncamXmppConnection.getInstance().getDropinsSeachAllData();
                    Log.DEBUG(TAG, "response from xmpp server is successfully parsed. Size: "+packetList.size() );
                    // An empty page appends nothing and leaves the item count unchanged, so the
                    // scroll listener stays waiting and paging for this query stops.
                    if ( packetList.size() > 0 ) {
                        results.addAll(packetList);
                        // For example, two full pages move offset from 0 to 10 to 20, and 20 is
                        // the cursor of the next request.
                        offset += packetList.size();
                        resultsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Requests the next page when few rows are left below the visible ones, and allows only one
     * request at a time until the list grows.
     */
    private class InfiniteScrollListener implements AbsListView.OnScrollListener {

        /**
         * Number of rows left below the visible window at which the next page is requested.
         */
        private int prefetchThreshold = 10;
        /**
         * Item count seen when the listener was last re-armed; growth past it means the requested
         * page arrived.
         */
        private int loadedCount = 0;
        /**
         * True while a page request is outstanding; it starts true so the first empty list
         * triggers nothing.
         */
        private boolean awaitingMore = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            
            // A larger item count means a page has been added, so loading is allowed again and the
            // new count becomes the mark.
            if ( awaitingMore && totalItemCount>loadedCount ) {
                awaitingMore = false;
                loadedCount  = totalItemCount;
            }
            
            // Rows hidden below the window (total minus visible) are compared with first visible
            // plus threshold; with total 20, visible 8 and first 3, 12 <= 13, so a page is
            // requested.
            if ( !awaitingMore
                    && (totalItemCount-visibleItemCount) <= (firstVisibleItem+prefetchThreshold) ) {
                // Time to trigger next page load!
                Log.DEBUG(TAG, "Load next page");
                loadListData(offset);
                // Blocks further requests until the item count grows past loadedCount.
                awaitingMore = true;
            }
            
        }

    }

    /**
     * Shows results one row per entry and binds each row's click handlers to the item it currently
     * shows.
     */
    private class ResultsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since results carry no id the adapter uses.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ResultViewHolder holder;
            // Views are inflated only when none is recycled; the holder stored as the tag saves
            // repeated findViewById calls.
            if (convertView == null) {

                convertView = LayoutInflater.from(OncamDropinsSearchActivity.this).inflate(R.layout.v4_basic_follower_list_element,
                        null);
                holder = new ResultViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.list_item_avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.list_item_text);
                holder.usernameText = (TextView)convertView.findViewById(R.id.list_item_text_username);
                holder.followMark = (ImageView)convertView.findViewById(R.id.list_item_activity_mark);
                holder.bottomLine = (ImageView)convertView.findViewById(R.id.list_bottomline);
                
                convertView.setTag(holder);
            } else {

                // get holder back...much faster than inflate
                holder = (ResultViewHolder) convertView.getTag();
                
            }
            
            // The divider is hidden on every bind, including recycled views.
            holder.bottomLine.setVisibility(View.GONE);

            final OncamSearchPacket.Item item = (OncamSearchPacket.Item)getItem(position);

            if (item == null) {
                return convertView;
            }

            String firstName = item.getFirstName();
            String lastName = item.getLastName();
            String fullName = UiUtils.abbreviateFullName(firstName, lastName);

            // set the user's full name
            UiUtils.setFullName(holder.nameText, fullName);

            // The handle is shown as "@" followed by the item's name.
            holder.usernameText.setText("@"+item.getName());
            
            boolean isAllowed = isDropinAllowed(item);
            holder.followMark.setSelected(isAllowed);
            // Selected state and icon both follow isDropinAllowed, so a row changed locally to "4"
            // shows as allowed right away.
            holder.followMark.setImageResource(isAllowed?R.drawable.ic_following:R.drawable.ic_follow);

            String photoUrl = item.getUrl1();
            // When url1 is null or empty, url2 is used instead.
            if (photoUrl == null || photoUrl.isEmpty() || photoUrl.equals("")) {
                photoUrl = item.getUrl2();
            }

            // load the user's image
            ImageLoader.getInstance().displayImage(photoUrl, holder.avatar, avatarOptions);
            
            // Listeners are replaced on every bind so a recycled row acts on the item it now
            // shows, not on its earlier one.
            holder.followMark.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Already-allowed rows ignore taps, so the command is sent at most once per
                    // local state change.
                    if ( !isDropinAllowed(item) ) {
                        Log.DEBUG(TAG, "User clicked to Allow user "+item.getName());
                        // Setting "4" marks the user as allowed locally before the request is
                        // sent. The row flips at once and later taps send nothing; it flips back
                        // if sending fails.
                        String dropin = item.getDropin();
                        item.setDropin("4");
                        notifyDataSetChanged();
                        
                        // The earlier value is passed along so a failed send can restore it.
                        sendXmppForSetAllowState( item.getUser(), item, dropin );
                    }
                    
                }
            });
            
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Log.DEBUG(TAG, "user clicked to go to profile of user "+item.getName());
                    
                    // open other user's profile activity
                    int parsedUserId = -1;
                    try {
                        // The part before '@' must be an integer, e.g. "123@host" gives 123; a
                        // non-numeric value throws, is caught and leaves -1.
                        parsedUserId = Integer.parseInt( item.getUser().split("@")[0] );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    // a negative user id means it could not be parsed
                    if ( parsedUserId<0 ) {
                        Log.ERROR(TAG, "Error: invalid userId");
                    } else {
                        // parsed correctly
                        Intent intent = new Intent(OncamDropinsSearchActivity.this, OncamProfileActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("userid", parsedUserId)
                        .putExtra("username", item.getName())
                        .putExtra("firstname", item.getFirstName())
                        .putExtra("lastname", item.getLastName())
                        .putExtra("photourl", item.getUrl1());
                        
                        startActivity(intent);
                    }
                }
            });
            
            
            return convertView;
        }

        private boolean isDropinAllowed(OncamSearchPacket.Item item) {
            // Matches by substring, so "1", "3" and "4" count as allowed, and so would any longer
            // value containing one of them; null counts as not allowed.
            return item.getDropin()!= null && (item.getDropin().contains("1") || item.getDropin().contains("3") || item.getDropin().contains("4") );
        }

        private class ResultViewHolder {
            private ImageView avatar;
            private TextView nameText;
            private TextView usernameText;
            private ImageView followMark;
            private ImageView bottomLine;
        }
    }

}
