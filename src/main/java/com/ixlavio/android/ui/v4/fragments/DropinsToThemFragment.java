/*
 * Shows a pull-to-refresh list of people in two sections, granted entries first and non-granted
 * entries after them, filled from the lists held by the OncamXmppConnection singleton and sorted
 * by name. reloadPeople rebuilds both lists from the connection's current lists, filtered by
 * searchQuery. requestRoster and the scroll listener send roster fetches, and onPeopleListUpdated
 * merges the entries that come back. The request button sends a command IQ on a shared network
 * thread behind a progress dialog, which onDropinResponse or a failed send dismisses. The
 * grantedLoaded and nonGrantedLoaded flags gate paging, and the scroll listener clears
 * nonGrantedLoaded after each page request until the next non-granted update.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.network.DropinsHelper;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinsActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.components.PullToRefreshBase;
import com.ixlavio.android.ui.v4.components.PullToRefreshListView;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;

public class DropinsToThemFragment extends BaseFragment {
    private static final String TAG = DropinsToThemFragment.class.getSimpleName();
    private PullToRefreshListView pullToRefreshList;
    private ProgressDialog progressDialog;
    private ListView listView;
    private PeopleAdapter adapter;
    /**
     * Shared worker taken from AsyncNetworkThread.getInstance("_xmpp") in the constructor;
     * requestDropIn posts its send task here so the packet is not written on the UI thread.
     */
    private AsyncNetworkThread networkThread;
    private ScrollListener scrollListener;
    /**
     * Set when a request button is tapped; onDropinResponse compares the local part of its userid
     * with the userid in the response before marking it.
     */
    private PeopleInfo selectedPerson;
    private OncamDropinsActivity activity;
    private DisplayImageOptions imageOptions;
    private boolean loading;
    /**
     * True once the granted list has been filled; both flags must be true before
     * onPeopleListUpdated stops the refresh indicator and before onScroll may request another
     * page.
     */
    private boolean grantedLoaded;
    private boolean nonGrantedLoaded;
    /**
     * The adapter maps positions across both lists, granted then non-granted: with 3 granted and 5
     * non-granted, position 4 is nonGrantedList.get(1).
     */
    private ArrayList<PeopleInfo> grantedList = new ArrayList<>();
    private ArrayList<PeopleInfo> nonGrantedList = new ArrayList<>();
    /**
     * Non-granted page number: reloadPeople resets it to 1, onScroll increments it before each
     * fetch, and requestRoster sends it only for the non-granted list.
     */
    private int page = 1;
    /**
     * Ensures the scroll listener is attached once, on the first non-granted update, so paging
     * cannot start before the first page has arrived.
     */
    private boolean scrollListenerAttached = false;
    /**
     * Set by filterPeople and applied by reloadPeople; null, empty or whitespace-only means every
     * entry is kept.
     */
    private String searchQuery = "";

    public DropinsToThemFragment() {
        networkThread = AsyncNetworkThread.getInstance("_xmpp");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default avatar is shown while loading, for a missing URL and on failure; images are
        // cached both in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // The hosting activity must be an OncamDropinsActivity or this cast throws; its query
        // field feeds requestRoster, the add methods and paging.
        activity = (OncamDropinsActivity) getActivity();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }

        // Built here without the indeterminate flag; showProgress builds its own only if this
        // field is still null.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        // Runs after onCreateView in the fragment lifecycle, so adapter, scrollListener and
        // pullToRefreshList already exist; reloadPeople dereferences all three.
        reloadPeople();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v4_oncam_dropin_view, null);
        TextView help = (TextView) v.findViewById(R.id.txt_help);
        help.setText(R.string.dropin_on_them_help_new);

        adapter = new PeopleAdapter();
        pullToRefreshList = (PullToRefreshListView) v.findViewById(R.id.list);
        // A pull-down only sends new roster requests; the indicator is stopped later by
        // reloadPeople or by onPeopleListUpdated once both lists are loaded.
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.INFO(TAG, "onRefresh");
                requestRoster();
            }
        });
        listView = pullToRefreshList.getRefreshableView();
        listView.setAdapter(adapter);
        // A transparent drawable with zero height removes the visible row dividers.
        listView.setDivider(getResources().getDrawable(R.drawable.transperent_color));
        listView.setDividerHeight(0);
        // Created here but attached to the list only in onPeopleListUpdated.
        scrollListener = new ScrollListener();
        return v;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtils.hideViewIfChinaLocale(getActivity(), view.findViewById(R.id.txt_help));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume marks the notification as read and rebuilds both lists from the connection's
        // current data.
        CommonUtils.markNotificationAsRead(getActivity(), "NEW_GRANTED_DROPINS");
        reloadPeople();
    }

    public void reloadPeople() {
        UiUtils.logLn("PM : 3182 : OncamDropInToThemListFragment : initLoadData");
        this.loading = true;
        this.grantedList.clear();
        this.nonGrantedList.clear();
        // The adapter is told about the cleared lists at once, so the list never draws positions
        // that no longer exist.
        adapter.notifyDataSetChanged();
        this.page = 1;
        // Resetting the high-water mark lets the scroll listener treat the refilled list as new
        // growth.
        scrollListener.maxVisibleItem = 0;

        // request the granted and non-granted people lists

        OncamXmppConnection.getInstance().getPeopleListGranted("ThemGranted");
        // Both lists are asked for, then filled from whatever the connection's lists hold after
        // these calls.
        OncamXmppConnection.getInstance().getPeopleListGranted("ThemNonGranted");

        // An entry matches when the lowercased "first last" contains the lowercased query, or the
        // username contains the lowercased query; for example query "Ann" matches first name
        // "ANNA", last name "Lee", because "anna lee" contains "ann".
        if (searchQuery != null && searchQuery.trim().length() != 0) {
            List<PeopleInfo> grantedPeople = OncamXmppConnection.getInstance().getThemGrantedPeopleList();
            List<PeopleInfo> nonGrantedPeople = OncamXmppConnection.getInstance().getThemNonGrantedPeopleList();
            // keep only people matching the search query
            for (PeopleInfo p : grantedPeople) {
                if ((p.firstName.toLowerCase(Locale.US) + " " + p.lastName.toLowerCase(Locale.US)).contains(searchQuery.toLowerCase(Locale.US))
                        || p.username.contains(searchQuery.toLowerCase(Locale.US))) {
                    grantedList.add(p);
                }
            }

            for (PeopleInfo p : nonGrantedPeople) {
                if ((p.firstName.toLowerCase(Locale.US) + " " + p.lastName.toLowerCase(Locale.US)).contains(searchQuery.toLowerCase(Locale.US))
                        || p.username.contains(searchQuery.toLowerCase(Locale.US))) {
                    nonGrantedList.add(p);
                }
            }
        } else {
            // Without a query every entry from the connection is copied.
            this.grantedList.addAll(OncamXmppConnection.getInstance().getThemGrantedPeopleList());
            this.nonGrantedList.addAll(OncamXmppConnection.getInstance().getThemNonGrantedPeopleList());
        }
        ListSorter.sortByName(grantedList);
        ListSorter.sortByName(nonGrantedList);
        // Both flags are set so the scroll listener can page again without waiting for an update.
        this.grantedLoaded = true;
        this.nonGrantedLoaded = true;
        pullToRefreshList.onRefreshComplete();
    }

    /**
     * The granted list is always fetched with page 0 and the non-granted list with the current
     * page, both with the activity's query.
     */
    public void requestRoster() {
        DropinsHelper.sendXmppMessageForFetchingRoster("ThemGranted", activity.query, 0);
        DropinsHelper.sendXmppMessageForFetchingRoster("ThemNonGranted", activity.query, page);
    }

    /**
     * When a SearchView is given and the text was not submitted, the keyboard is hidden and focus
     * moves to the list. Returns false only while the adapter does not exist yet; otherwise it
     * stores the query, rebuilds the lists and returns true.
     */
    public boolean filterPeople(boolean queryTextSubmit, boolean reset, String query, ActivityResultListener activityResultListener, SearchView searchView) {
        if (searchView != null) {
            if (queryTextSubmit == false) {
                InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
                pullToRefreshList.requestFocus();
            }
        }
        if (adapter == null) return false;
        // reload
        this.searchQuery = query;

        reloadPeople();

        return true;

    }

    /**
     * Builds an ad-hoc command IQ of type SET, addressed to the local part of the person's userid
     * on a fixed host, then posts the send to the network thread; the reply is expected to reach
     * onDropinResponse.
     */
    private void requestDropIn(PeopleInfo p) {
        Log.INFO(TAG, "");
        IQ xmpp = new IQ() {
            public String getChildElementXML() {
                String xml = "<command xmlns='http://jabber.org/protocol/commands' " +
                        "node='dropincall' " +
                        "action='execute'><x xmlns='jabber:x:data' type='submit'>" +
                        "<field var='dropval'>" +
                        "<value>" +
                        "2" +
                        "</value>" +
                        "</field>" +
                        "</x>" +
                        "</command>";
                return xml;

            }
        };
        IQ.setDefaultXmlns("jabber:client");
        // Only the part before "@" is kept, so "1234@host" becomes "1234"; a userid without "@" is
        // used whole.
        String userName = p.userid.split("@")[0];
        xmpp.setTo(userName + "@dropincall.chatweb.example");
        xmpp.setType(IQ.Type.SET);
        Log.INFO(TAG, "IQ xml : " + xmpp.toXML());
        // call delegates to send; a thrown exception is routed to onException, which hides the
        // dialog so the screen is not left blocked.
        AsyncNetworkThread.ResultTask r = new AsyncNetworkThread.ResultTask() {


            public Object call() throws Exception {
                return send();
            }

            public Void send() throws Exception {
                // With no connection, the packet is dropped and no response will arrive, so the
                // progress dialog is hidden here.
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(xmpp);
                } else {
                    hideProgressOnUiThread();
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
                hideProgressOnUiThread();
            }
        };
        networkThread.post(r);
    }

    /**
     * The dialog must be dismissed on the UI thread, so both failure paths of the network task go
     * through runOnUiThread here.
     */
    private void hideProgressOnUiThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
    }

    /**
     * Synchronized on the fragment. For the given type, each entry in the connection's matching
     * list is merged through addGranted or addNonGranted, which first drop any entry with the same
     * userid from both lists, so a person who moves between lists appears only once; the list is
     * then re-sorted and its loaded flag set.
     */
    public synchronized void onPeopleListUpdated(String type) {
        Log.INFO(TAG, "");
        // rebuild people list
        if (type.equals("ThemGranted")) {
            Log.DEBUG(TAG, "ThemGranted size: " + OncamXmppConnection.getInstance().getThemGrantedPeopleList().size());
            for (int i = 0; i < OncamXmppConnection.getInstance().getThemGrantedPeopleList().size(); i++) {
                addGranted(OncamXmppConnection.getInstance().getThemGrantedPeopleList().get(i));
            }
            ListSorter.sortByName(grantedList);
            grantedLoaded = true;
        } else if (type.equals("ThemNonGranted")) {
            Log.DEBUG(TAG, "ThemNonGranted size: " + OncamXmppConnection.getInstance().getThemNonGrantedPeopleList().size());
            for (int i = 0; i < OncamXmppConnection.getInstance().getThemNonGrantedPeopleList().size(); i++) {
                addNonGranted(OncamXmppConnection.getInstance().getThemNonGrantedPeopleList().get(i));
            }
            ListSorter.sortByName(nonGrantedList);
            nonGrantedLoaded = true;
        }
        adapter.reset();
        adapter.notifyDataSetChanged();
        // The refresh indicator is stopped only after both lists have reported at least once since
        // the last reset.
        if (grantedLoaded && nonGrantedLoaded) {
            if (adapter.isEmpty()) {
                Log.DEBUG(TAG, "empty adapter");
                // A blank entry sits in grantedList only while onRefreshComplete runs; it is
                // removed right after and the adapter notified, so the list ends up empty again.
                grantedList.add(new PeopleInfo());
                pullToRefreshList.onRefreshComplete();
                grantedList.remove(0);
                adapter.notifyDataSetChanged();
            } else {
                Log.DEBUG(TAG, "non-empty adapter");
                pullToRefreshList.onRefreshComplete();
            }
        }
        // Paging becomes possible only after the first non-granted page has arrived; the flag
        // keeps the listener from being set again.
        if (type.equals("ThemNonGranted") && !scrollListenerAttached) {
            this.scrollListenerAttached = true;
            listView.setOnScrollListener(scrollListener);
        }
    }

    /**
     * Removes at most one entry from each list, the first whose userid equals p.userid; a null
     * person or a null or empty userid changes nothing.
     */
    private void removePerson(PeopleInfo p) {
        if (p == null || p.userid == null || p.userid.length() <= 0) return;
        int i;
        for (i = 0; i < grantedList.size(); i++) {
            if (p.userid.equals(grantedList.get(i).userid)) {
                grantedList.remove(i);
                break;
            }
        }
        for (i = 0; i < nonGrantedList.size(); i++) {
            if (p.userid.equals(nonGrantedList.get(i).userid)) {
                nonGrantedList.remove(i);
                break;
            }
        }
    }

    /**
     * Any older copy is removed first; if the person no longer matches the activity's query, they
     * end up in neither list.
     */
    private void addGranted(PeopleInfo p) {
        if (p == null || p.userid == null || p.userid.length() <= 0) return;
        removePerson(p);
        if (UiUtils.peopleInfoContainsQuery(p, activity.query)) {
            grantedList.add(p);
        }
    }

    private void addNonGranted(PeopleInfo p) {
        if (p == null || p.userid == null || p.userid.length() <= 0) return;
        removePerson(p);
        if (UiUtils.peopleInfoContainsQuery(p, activity.query)) {
            nonGrantedList.add(p);
        }
    }

    /**
     * Always hides the dialog. On status "true" whose userid equals the local part of
     * selectedPerson's userid (for example "42" against "42@host"), the person's fromMe becomes
     * "2" and is passed to the connection; the notifications redraw rows, so that row shows the
     * pending label.
     */
    public void onDropinResponse(String status, String userid) {
        Log.INFO(TAG, "");
        hideProgress();
        if (status.equals("true")) {
            if (selectedPerson != null && userid != null) {
                String[] parts = selectedPerson.userid.split("@");
                if (parts[0].equals(userid)) {
                    selectedPerson.setFromMe("2");
                    OncamXmppConnection.getInstance().updatePeopleListRequestDropin(selectedPerson);
                }
            }
        }
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * The local part must parse as an int; otherwise the exception is caught and printed and no
     * profile opens. The profile screen receives id, names and the second photo URL, with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void openProfile(PeopleInfo person) {
        Log.INFO(TAG, "");
        try {
            int userid = Integer.parseInt(person.userid.split("@")[0]);
            Intent intent = new Intent(getActivity(), OncamProfileActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("userid", userid)
                    .putExtra("username", person.username)
                    .putExtra("firstname", person.firstName)
                    .putExtra("lastname", person.lastName)
                    .putExtra("photourl", person.getUrl2());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an indeterminate, non-cancelable dialog only if none exists yet, then shows it.
     */
    private void showProgress() {
        Log.INFO(TAG, "");
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
        }
        progressDialog.show();
    }

    /**
     * Dismisses only while the fragment is attached and the dialog is showing, so late responses
     * after detach do nothing.
     */
    private void hideProgress() {
        Log.INFO(TAG, "");
        if (getActivity() != null && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private class ScrollListener implements AbsListView.OnScrollListener {
        /**
         * A page is requested once at most 15 rows remain below the visible window, i.e. when
         * totalItemCount - visibleItemCount <= firstVisibleItem + 15.
         */
        private int loadThreshold = 15;
        /**
         * Largest row count seen so far; reloadPeople resets it to 0.
         */
        private int maxVisibleItem = 0;// updated when the list grows
        private boolean ready = true;//debounce flag

        public ScrollListener() {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public synchronized void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (!grantedLoaded || !nonGrantedLoaded) {
                // no loading until both lists are loaded
                return;
            }
            // Example: the list grows to 40 rows, so ready becomes false and the mark becomes 40.
            // With 10 rows visible starting at 15, 40 - 10 = 30 <= 15 + 15, so page 2 is requested
            // and ready returns to true. Further scrolls at 40 rows request nothing until the list
            // grows past 40.
            if (ready && totalItemCount > maxVisibleItem) {
                ready = false;//disable loading of more entities
                maxVisibleItem = totalItemCount;
            }
            if (!ready) {
                if (totalItemCount - visibleItemCount <= firstVisibleItem + loadThreshold) {//at the threshold
                    ready = true;//re-enable scroll listener
                    Log.INFO(TAG, "");
                    DropinsToThemFragment.this.page++;
                    DropinsHelper.sendXmppMessageForFetchingRoster("ThemNonGranted", activity.query, page);
                    // Blocks further paging until onPeopleListUpdated reports the next non-granted
                    // page.
                    nonGrantedLoaded = false;
                }
            }
        }

    }

    /**
     * Serves granted rows before non-granted rows, drawing a section header on the first row of
     * each non-empty section.
     */
    class PeopleAdapter extends BaseAdapter {
        String[] sections = null;
        ArrayList<String> sectionTitles = new ArrayList<String>();

        public PeopleAdapter() {
        }

        @Override
        public int getCount() {
            int size = 0;
            // Both methods lock grantedList then nonGrantedList in the same order, so the size sum
            // and the index split are read from one consistent state.
            synchronized (grantedList) {
                synchronized (nonGrantedList) {
                    size = grantedList.size() + nonGrantedList.size();
                }
            }
            return size;
        }

        @Override
        public Object getItem(int position) {
            synchronized (grantedList) {
                synchronized (nonGrantedList) {
                    if (position < grantedList.size()) return grantedList.get(position);
                    return nonGrantedList.get(position - grantedList.size());
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position itself, so ids change whenever the lists change.
            return position;
        }


        /**
         * Cached in the row's tag, so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            View separator;
            TextView sectionTitle;
            RoundedImageView avatar;
            TextView fullName;
            TextView username;
            ImageView checkMark;
            TextView requestButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_drop_in_to_them_list_element, null);
                viewHolder = new ViewHolder();
                viewHolder.separator = convertView.findViewById(R.id.view_seperate_title);
                viewHolder.sectionTitle = (TextView) convertView.findViewById(R.id.txt_seperate_title);
                viewHolder.avatar = (RoundedImageView) convertView.findViewById(R.id.rimg_profile_avatar);
                viewHolder.fullName = (TextView) convertView.findViewById(R.id.txt_fullname);
                viewHolder.username = (TextView) convertView.findViewById(R.id.txt_username);
                viewHolder.checkMark = (ImageView) convertView.findViewById(R.id.img_mark);
                viewHolder.requestButton = (TextView) convertView.findViewById(R.id.txt_request);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A recycled row is cleared of image, text and button listener before binding, so a
            // previous person's data or click action cannot carry over.
            viewHolder.avatar.setImageBitmap(null);
            viewHolder.fullName.setText(R.string.empty);
            viewHolder.username.setText(R.string.empty);
            viewHolder.requestButton.setOnClickListener(null);
            final PeopleInfo person = (PeopleInfo) getItem(position);
            if (person == null) return convertView;
            // Header rules: row 0 shows the granted title if grantedList is non-empty, else the
            // follow title if nonGrantedList is non-empty; row grantedList.size() shows the follow
            // title. With 3 granted and 2 non-granted, headers appear on rows 0 and 3.
            if (position == 0) {
                if (grantedList.size() == 0) {
                    viewHolder.separator.setVisibility(View.GONE);
                    if (nonGrantedList.size() > 0) {
                        viewHolder.sectionTitle.setText(R.string.grant_to_people_you_follow);
                        viewHolder.sectionTitle.setTextColor(getResources().getColor(R.color.lightblue));
                        viewHolder.separator.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.sectionTitle.setText(R.string.drop_in_permission_granted);
                    viewHolder.sectionTitle.setTextColor(getResources().getColor(R.color.lightblue));
                    viewHolder.separator.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.separator.setVisibility(View.GONE);
                if (position == grantedList.size() && nonGrantedList.size() > 0) {
                    viewHolder.sectionTitle.setText(R.string.grant_to_people_you_follow);
                    viewHolder.sectionTitle.setTextColor(getResources().getColor(R.color.lightblue));
                    viewHolder.separator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.separator.setVisibility(View.GONE);
                }

            }
            viewHolder.avatar.setTag(person);

            // The first photo URL is preferred, falling back to the second when it is null or
            // empty.
            String url = person.getUrl1();
            if (url == null || url.isEmpty() || url.equals("")) {
                url = person.getUrl2();
            }
            ImageLoader.getInstance().displayImage(url, viewHolder.avatar, imageOptions);

            // dropin "2" or "3" shows the check mark and hides the button; otherwise fromMe "2"
            // shows a gray pending label with no click action, and any other value shows a
            // clickable request button.
            if (person.dropin.equals("2") || person.dropin.equals("3")) {
                viewHolder.checkMark.setVisibility(View.VISIBLE);
                viewHolder.requestButton.setVisibility(View.GONE);

            } else {
                viewHolder.checkMark.setVisibility(View.GONE);
                if (person.getFromMe().equals("2")) {
                    viewHolder.requestButton.setVisibility(View.VISIBLE);
                    viewHolder.requestButton.setText(getResources().getString(R.string.pending_drop_in_caps));
                    viewHolder.requestButton.setTextColor(getResources().getColor(R.color.graycolor));

                    viewHolder.requestButton.setBackground(null);

                } else {
                    viewHolder.requestButton.setVisibility(View.VISIBLE);
                    viewHolder.requestButton.setText(getResources().getString(R.string.request_drop_in_caps));
                    viewHolder.requestButton.setTextColor(getResources().getColor(R.color.lightblue));

                    viewHolder.requestButton.setBackground(getResources().getDrawable(R.drawable.rounded_corners_blue));

                    viewHolder.requestButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The dialog is shown and selectedPerson stored before sending, so
                            // onDropinResponse can match the reply to this person.
                            showProgress();
                            selectedPerson = person;
                            requestDropIn(person);
                        }
                    });

                }
            }
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openProfile(person);
                }
            });
            // The check mark starts a live drop-in, passing online as true only when
            // onlineOfflinestatus is 1.
            viewHolder.checkMark.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    OncamLiveChat.startDropIn(getActivity(), person.onlineOfflinestatus == 1, person.userid, person.username,
                            person.firstName, person.lastName, person.getUrl1(), person.getUrl2(), false);
                }
            });
            UiUtils.setFullName(viewHolder.fullName, person.firstName, person.lastName);
            // The username is shown prefixed with "@".
            viewHolder.username.setText("@" + person.username);

            return convertView;
        }

        private void reset() {
        }

    }
}
