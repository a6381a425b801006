package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket.Item;

/**
 * List fragment of the followed users with a toggle for their public call notifications.
 */
public class OncamPublicCallNotificationsFragment extends MeasuredListFragment {

    private static final String TAG = OncamPublicCallNotificationsFragment.class.getSimpleName();

    // Number of items to load per page
    public static final int PAGE_SIZE = 10;

    private FollowingAdapter followingAdapter = null;

    private ProgressDialog progressDialog;

    private DisplayImageOptions imageOptions;

    // Total item count last seen by the scroll listener
    private int lastTotalItemCount;

    public String packetId;

    /**
     * Both network fields are obtained with the same "_xmpp" name.
     */
    private AsyncNetworkThread rosterThread = AsyncNetworkThread.getInstance("_xmpp");

    private AsyncNetworkThread commandThread = AsyncNetworkThread.getInstance("_xmpp");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize imageOptions only once, it will be used for all elements
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog must exist before the adapter is built, because the adapter's constructor
        // shows it immediately.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(R.string.loading);

        // Prefer the saved state, then the fragment arguments.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

        // Fall back to the extras of the activity's intent.
        if (args == null) {
            Activity activity = this.getActivity();
            args = activity.getIntent().getExtras();
        }

        // The session user's id is used when there are no arguments or when the userId key is
        // absent.
        int userId = args != null ? args.getInt("userId", OncamApplication.getInstance().getSession().getUserId()) : OncamApplication
                .getInstance().getSession().getUserId();

        // The constructor sends the first roster request right away.
        followingAdapter = new FollowingAdapter(userId);

        // Set the list adapter for the ListView
        setAdapterSafely(followingAdapter);

        // Disable fast scroll
        getListView().setFastScrollEnabled(false);

        getListView().setOnScrollListener(new ScrollListener());
    }

    @Override
    public void onDestroyView() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /*
     * Responds to a search action by reloading the list with the given input as search term.
     */
    public boolean onSearch(boolean forward, boolean newSearch, String input, SearchItem item, SearchView queryField) {

        // search clears the rows and requests page 0 again.
        followingAdapter.search(input);

        // Reset the scroll listener's item count so the first page will load properly.
        lastTotalItemCount = 0;
        return true;
    }

    /**
     * Reloads the list when the given packet id matches the pending roster request.
     */
    public void onResponseReceived(String response) {
        if (packetId.equals(response)) {
            followingAdapter.loadFollowing();
        }
    }

    private void openProfile(Item item) {
        //Send this person to look at the user's profile.
        try {

            String usernamestring = item.getUser();
            // The local part of the user address is parsed as the numeric user id. A non-numeric
            // value throws, the exception is caught below, and no profile is opened.
            String[] userinfo = usernamestring.split("@");
            int userid = Integer.parseInt(userinfo[0]);
            startActivity(new Intent(getActivity(), OncamProfileActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("userid", userid).putExtra("username", item.getName())
                    .putExtra("firstname", item.getFirstName())
                    .putExtra("lastname", item.getLastName())
                    .putExtra("photourl", item.getUrl2()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Escapes a value for use inside an XML attribute.
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first; otherwise the ampersands added by the later
        // entities would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Internal class to handle displaying information to the listview. In this case,
     * information about the users the user follows.
     */
    class FollowingAdapter extends BaseAdapter {

        private ArrayList<Item> items;
        private ArrayList<Boolean> checked;
        final int userId;
        String searchQuery;
        int pageIndex = 0;

        public FollowingAdapter(int userId) {
            this.items = new ArrayList<Item>();
            this.checked = new ArrayList<Boolean>();
            this.userId = userId;
            searchQuery = "";

            requestRoster(searchQuery, pageIndex, true);
        }

        public void search(String terms) {
            // Clear existing results and search again.
            items.clear();
            checked.clear();
            pageIndex = 0;
            searchQuery = terms;
            notifyDataSetChanged();

            requestRoster(searchQuery, pageIndex, true);
        }

        public void updateChecked(ArrayList<Item> items) {
            //Update the corresponding checked values: needed when scrolling down pages
            for (Item item : items) {
                boolean checked_status = isPublic(item);
                // checked is parallel to items. Each call appends, so it must receive exactly the
                // items just appended to items, in the same order.
                this.checked.add(checked_status);
            }
        }

        public void loadFollowing() {
            ArrayList<Item> val = OncamXmppConnection.getInstance().getFollowingData();

            if (val != null && val.size() > 0) {

                HashMap<String, Item> temphash = new HashMap<String, Item>();
                // The already-loaded items are appended after the fetched ones, so for a duplicate
                // user key the loaded item is the one kept in the map.
                val.addAll(items);

                for (int i = 0; i < val.size(); i++) {
                    temphash.put(val.get(i).getUser(), val.get(i));
                }
                items.clear();
                checked.clear();

                // HashMap values come back in no particular order, so the sort below is what fixes
                // the displayed order.
                items.addAll(temphash.values());
                Collections.sort(items, new Comparator() {
                    public int compare(Object x, Object y) {
                        return compareItems((Item) x, (Item) y);
                    }

                    public int compareItems(Item a, Item b) {
                        // Missing names become empty strings and trim drops the joining space; a
                        // null first name with the last name "Smith" compares as "Smith".
                        String inita = ((a.getFirstName() == null) ? "" : a.getFirstName()) + " " + (a.getLastName() == null ? "" : a.getLastName());
                        String initb = ((b.getFirstName() == null) ? "" : b.getFirstName()) + " " + (b.getLastName() == null ? "" : b.getLastName());

                        return inita.trim().compareToIgnoreCase(initb.trim());
                    }
                });

                // Continue paging from the number of loaded items
                pageIndex = items.size();
                // checked was cleared above, so it is rebuilt here in the sorted order so that
                // each index matches items.
                updateChecked(items);

                //Need to notify to reload it
                notifyDataSetChanged();
            }
            progressDialog.hide();

        }

        protected void requestRoster(final String query, final int page, boolean showProgress) {
            //show progress to indicate that something is happening
            if (showProgress) {
                progressDialog.show();
            }
            final IQ iq = new IQ() {

                @Override
                public String getChildElementXML() {
                    // The query goes inside a single-quoted attribute, so it is escaped; for
                    // example, the query a'b becomes search='a&apos;b'. The cursor carries the
                    // page value and the offset carries PAGE_SIZE.
                    return "<query cursor='" + page + "' offset='" + PAGE_SIZE + "' search='" + escapeXml(query) + "' xmlns='jabber:iq:roster' p_public='1,3' />";
                }
            };

            // Every roster request uses the same id, made from the session user id and a fixed
            // suffix, for example "42:SendIQ:p_calls_following". onResponseReceived compares
            // against this field, so any answer carrying this id triggers a reload.
            packetId = getUserId() + ":SendIQ:p_calls_following";

            rosterThread.post(new AsyncNetworkThread.ResultTask<Void>() {

                public Void call() throws Exception {
                    // The default namespace is set statically on IQ, so it applies to every IQ
                    // built afterwards.
                    IQ.setDefaultXmlns("jabber:client");
                    iq.setType(IQ.Type.GET);
                    iq.setPacketID(packetId);
                    android.util.Log.i("IQ message is : ", iq.toXML());

                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                    return null;
                }

                @Override
                public void onResult(Void result) {

                }

                public void onException(Exception error) {
                    Log.ERROR(TAG, "error sending xmpp packet");
                    // The dialog is hidden through the main-thread queue, and only while the
                    // fragment is still attached to an activity.
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        public void run() {
                            if (getActivity() != null) {
                                progressDialog.hide();
                            }
                        }
                    });


                    error.printStackTrace();
                }
            });
        }

        protected void onRosterPage(boolean reset, ArrayList<Item> list) {

            // The list reset or append and the matching checked update happen under one lock on
            // items. The adapter is notified after the lock is released.
            synchronized (items) {

                if (reset) {
                    //reset the state
                    pageIndex = 1;
                    items.clear();
                    checked.clear();
                } else if (PAGE_SIZE <= list.size()) {
                    // A full page was returned; increment page cursor.
                    ++pageIndex;
                } else {
                    // Fewer items than a full page were returned; no more pages.
                    pageIndex = -1;
                }

                // Add all to our primary collection and list model.
                items.addAll(list);
                updateChecked(list);

            }

            notifyDataSetChanged();

            //hide the progress dialog as this is the last part of the call
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view is reused only if it has the avatar view. Any other layout is
            // replaced by a newly inflated row.
            if (convertView == null || convertView.findViewById(R.id.list_item_avatar) == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());

                view = inflater.inflate(R.layout.v4_basic_public_call_notifications_list_element, null);
            } else {
                view = convertView;
            }

            final ImageView avatar = ((ImageView) view.findViewById(R.id.list_item_avatar));
            final TextView title = ((TextView) view.findViewById(R.id.list_item_text));
            final TextView username = ((TextView) view.findViewById(R.id.list_item_text_username));
            final ImageView checkbox = ((ImageView) view.findViewById(R.id.list_item_check_mark_2));

            // Recycled rows keep the previous row's image, text and click handler, so these are
            // reset before binding.
            avatar.setImageResource(R.drawable.avatar);
            title.setText(R.string.empty);
            username.setText(R.string.empty);

            checkbox.setOnClickListener(null); // Reset click handler.

            final Item rosterItem = (Item) getItem(position);

            if (rosterItem != null) {

                avatar.setTag(rosterItem);

                if (rosterItem.getUrl1() != null) {
                    final String imageUrl = rosterItem.getUrl1();
                    ImageLoader.getInstance().displayImage(imageUrl, avatar, imageOptions);
                }

                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProfile(rosterItem);
                    }
                });

                UiUtils.setFullName(title, UiUtils.abbreviateFullName(rosterItem.getFirstName(), rosterItem.getLastName()));

                username.setText("@" + rosterItem.getName());

                // This reads the checked entry at the same index as the row's item, so both lists
                // must stay equal in length.
                checkbox.setSelected(checked.get(position));
                checkbox.setEnabled(true);
                // The click handler reads the row position back from this tag.
                checkbox.setTag(Integer.valueOf(position));

                checkbox.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (view.getTag() != null) {
                                    int pos = ((Integer) view.getTag()).intValue();
                                    Item item = (Item) getItem(pos);
                                    if (item != null) {
                                        view.setEnabled(true);
                                        // Flip the public call notification setting for this user
                                        boolean checked = FollowingAdapter.this.checked.get(position).booleanValue();
                                        setPublicCall(item.getUser(), "p_pub_call", !checked);
                                        view.setSelected(!checked);
                                        FollowingAdapter.this.checked.remove(position);
                                        FollowingAdapter.this.checked.add(position, Boolean.valueOf(!checked));

                                        Log.DEBUG(TAG, "Minimized checkbox state changed to " + checked);
                                    }
                                }
                            }
                        }
                );
            }
            return view;
        }

        public boolean isPublic(Item item) {
            // A user counts as public when the pub-call string contains "1" or "3", the same
            // values requested through p_public='1,3'. For example, "3" gives true and "2" gives
            // false.
            return ((item.getPubCall().contains("1")) || (item.getPubCall().contains("3")));
        }
    }

    /**
     * Class representing an onscroll listener for the list view, used to implement
     * remote loading
     */
    public class ScrollListener implements AbsListView.OnScrollListener {
        // The minimum amount of items to have below your current scroll position
        // before loading more.
        private int visibleThreshold = 10;
        // Number of times new data has arrived
        private int pageCount = 0;
        // True if we are still waiting for the last set of data to load.
        private boolean loading = true;

        public ScrollListener() {
            super();
        }

        public ScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (loading) {
                // loading stays true until the item count grows past the last count seen. This
                // keeps a second request from being sent before the first page arrives.
                if (totalItemCount > lastTotalItemCount) {
                    loading = false;
                    lastTotalItemCount = totalItemCount;
                    pageCount += 1;
                }
            }
            // This fires when the end of the list is within visibleThreshold rows. With 20 items,
            // 5 visible and a threshold of 10, it fires once the first visible row is 5 or more.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

                // Load the next set of rosters in the background;
                // the result arrives when the server has answered the query
                followingAdapter.requestRoster(followingAdapter.searchQuery, followingAdapter.pageIndex, false);
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { // Implementation purposely left empty, since not required.
        }
    }

    public String getUserId() {
        return String.valueOf(OncamApplication.getInstance().getSession().getUserId());
    }

    public void setPublicCall(String user, final String perm, final boolean enabled) {
        Log.INFO(TAG, "");

        final IQ iq = new IQ() {
            public String getChildElementXML() {
                return "" +
                        "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>" +
                        "<x xmlns='jabber:x:data' type='submit'>" +
                        "<field var='perm'><value>" + perm + "</value></field>" +
                        "<field var='value'><value>" + ((enabled) ? "1" : "0") + "</value></field>" +
                        "</x>" +
                        "</command>";
            }
        };

        IQ.setDefaultXmlns("jabber:client");
        // The command is addressed to the user's local part at the perm domain.
        iq.setTo(user.split("@")[0] + "@perm.xmpp.example");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ xml : " + iq.toXML());

        commandThread.post(new AsyncNetworkThread.ResultTask<Void>() {
            public Void call() throws Exception {
                return sendPacket();
            }

            public void onException(Exception error) {
                    Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                    error.printStackTrace();
            }

            public Void sendPacket() throws Exception {
                // When there is no connection the packet is dropped without an error, and it is
                // not resent.
                if (OncamXmppConnection.getInstance().getConnection() != null)
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                return null;
            }
        });

    }

    // Logs the status and description of an XMPP command result.
    public synchronized void handleResult(Intent intent) {
        Log.INFO(TAG, "");

        Bundle extras = intent.getExtras();
        // A missing status extra is treated as "failed". Both branches below log only the
        // description.
        String status = extras.getString("status", "failed");
        String desc = extras.getString("desc", "no desc");

        if (status.equals("failed")) {
            Log.INFO(TAG, desc);
        } else {
            Log.INFO(TAG, desc);
        }
    }
}
