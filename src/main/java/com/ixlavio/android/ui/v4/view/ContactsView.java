/*
 * Shows the current user's cached contacts as a sorted list with a letter index and a collapsible
 * search bar, and opens a conversation or a wider user search from it. onPrepare inflates the
 * layout, looks up the views and attaches the search footer before the adapter. onUpdate builds
 * the image options, wires the listeners, creates the alphabet index controller and reloads. Every
 * list change goes through ContactsAdapter.filterContacts, which rebuilds the shared peopleList in
 * place; callers then notify the adapter. Because filterContacts calls into sectionHelper,
 * filtering must not run before onUpdate has created it.
 */
package com.ixlavio.android.ui.v4.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.controls.AlphabetIndexController;
import com.ixlavio.android.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.ui.v4.fragments.ActivityResultListener;
import com.ixlavio.android.ui.v4.fragments.ResultForwarder;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens to its own SearchView for query text and also acts as a ResultForwarder, so search input
 * can be pushed in from outside through forward as well.
 */
public class ContactsView extends BaseView implements SearchView.OnQueryTextListener, ResultForwarder {

    /**
     * Class constants
     */
    private final String TAG = ContactsView.class.getSimpleName();
    /**
     * Built in onUpdate and handed to the image loader by getView. Every avatar shows the default
     * avatar drawable while loading, for an empty URI and on failure, and is cached in memory and
     * on disk.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Class Members
     */
    private ListView contactList;

    private ImageView cancelSearchIcon;
    private ImageView searchIcon;
    private View searchPart;
    private View actionPart;
    private TextView chatsText;
    private ImageView callsIcon;
    private SearchView searchView;
    /**
     * Footer row offering a wider user search. It stays hidden until the search icon is tapped or
     * showSearchUsers is called, and cancelling search hides it again.
     */
    private RelativeLayout searchUsersFooter = null;

    private ContactsAdapter adapter;
    /**
     * Backing list shared by the adapter, the section index controller and the row click handler.
     * filterContacts clears and refills this same instance rather than replacing it, so each
     * holder sees every change.
     */
    private ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
    private ListView sectionList;
    private AlphabetIndexController sectionHelper;

    /**
     * Read only when a row view is first inflated, so changing it later affects only rows created
     * after the change.
     */
    private boolean dividerEnabled = false;

    public ContactsView(Context context) {
        super(context);
        Log.INFO(TAG, "");
        refresh();
    }

    public void setEnableDivider(boolean enableDivider) {
        this.dividerEnabled = enableDivider;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        Log.INFO(TAG, "");

        setContentView(R.layout.v4_oncam_contacts_view);
        View header = findViewById(R.id.header_part);
        header.setVisibility(View.GONE);

        contactList = (ListView) findViewById(R.id.list);
        contactList = (ListView) findViewById(android.R.id.list);

        sectionList = (ListView) findViewById(R.id.contactlist_view_section);

        contactList.setDivider(null);
        contactList.setDividerHeight(0);
        adapter = new ContactsAdapter();

        searchUsersFooter = (RelativeLayout) View.inflate(activity, R.layout.v4_search_oncam_users, null);

        // The footer's avatar is sized to the image_submedium dimension in both width and height
        // before the footer joins the list.
        RoundedImageView avatar = (RoundedImageView) searchUsersFooter.findViewById(R.id.list_item_avatar);
        ViewGroup.LayoutParams params = avatar.getLayoutParams();
        params.height = (int) getResources().getDimension(R.dimen.image_submedium);
        params.width = (int) getResources().getDimension(R.dimen.image_submedium);

        avatar.setLayoutParams(params);
        contactList.setDividerHeight(0);
        // The footer is added before setAdapter, an order that older platform versions require for
        // footers. It is then hidden but stays attached, so it can be shown later without touching
        // the adapter.
        contactList.addFooterView(searchUsersFooter);

        contactList.setAdapter(adapter);

        searchUsersFooter.setVisibility(View.GONE);

        cancelSearchIcon = (ImageView) findViewById(R.id.img_search_cancel);
        searchIcon = (ImageView) findViewById(R.id.img_search);

        searchPart = findViewById(R.id.view_search_part);
        actionPart = findViewById(R.id.view_action_part);
        chatsText = (TextView) findViewById(R.id.text_chats);

        searchView = (SearchView) findViewById(R.id.view_search);
        callsIcon = (ImageView) findViewById(R.id.img_calls);

        // Both start hidden; the search icon tap shows the search part instead.
        searchView.setVisibility(View.GONE);
        callsIcon.setVisibility(View.GONE);
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();
        Log.INFO(TAG, "");

        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");

        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Both live text changes and submits arrive here, and each is routed through forward.
        searchView.setOnQueryTextListener(this);

        // Entering search mode swaps the action row and the title for the search part, shows the
        // wider-search footer, and reloads the full contact list with an empty key.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked search icon");
                searchUsersFooter.setVisibility(View.VISIBLE);
                actionPart.setVisibility(View.GONE);
                chatsText.setVisibility(View.GONE);
                searchView.onActionViewExpanded();
                searchPart.setVisibility(View.VISIBLE);
                adapter.searchMode = true;
                resetContacts();
            }
        });

        // Leaving search mode restores the action row and the title, hides the footer, clears the
        // query without submitting it and reloads the unfiltered list. searchMode ends false,
        // because it is set after showAllContacts has set it true.
        cancelSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked cancel search icon");
                chatsText.setVisibility(View.VISIBLE);
                searchUsersFooter.setVisibility(View.GONE);
                actionPart.setVisibility(View.VISIBLE);
                searchPart.setVisibility(View.GONE);
                showAllContacts();
                searchView.setQuery("", false);
                searchView.clearFocus();
                adapter.searchMode = false;
                adapter.filterContacts("");
                adapter.notifyDataSetChanged();
            }
        });

        //Start the search Oncam users actvity when the user clicks this footer
        searchUsersFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked the Search Oncam Users text after searching for " + adapter.searchText);
                // The key of the last filter call is passed on as the search_string extra, so the
                // search screen starts from what the user typed. CLEAR_TOP reuses an existing
                // instance of that screen and finishes any activities above it.
                activity.startActivity(new Intent(activity, OncamContactsSearchActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("search_string", adapter.searchText));
            } //onClick
        });
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The adapter is looked up directly; with no header views, list positions equal
                // peopleList indices. Rows whose id is null open nothing.
                PeopleInfo peopleInfo = (PeopleInfo) ContactsView.this.adapter.getItem(position);
                if (peopleInfo != null && peopleInfo.getId() != null) {
                    startConversation(peopleInfo);
                }
            }
        });


        // The controller is created only here, after the adapter exists. It is first fed the
        // current, possibly empty, list, and reload then fills it through filterContacts.
        sectionHelper = new AlphabetIndexController(activity, sectionList, adapter, contactList);
        sectionHelper.updateItems(peopleList);

        // The first reload uses the adapter's initial empty searchText, so it shows all contacts.
        reload();
    }

    /**
     * Re-queries with an empty key, dropping any active filter. It does nothing if called before
     * onPrepare has created the adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.filterContacts("");
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * filterContacts returns true on every path, so the notify always runs. searchMode is left set
     * to true.
     */
    public void showAllContacts() {
        adapter.searchMode = true;
        if (adapter.filterContacts("")) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes the same steps as showAllContacts. The search icon handler calls it when search opens.
     */
    public void resetContacts() {
        adapter.searchMode = true;
        if (adapter.filterContacts("")) {
            adapter.notifyDataSetChanged();
        }
    }

    public void reload() {
        refreshPeopleList();
    }

    @Override
    public boolean onQueryTextChange(String s) {
        Log.DEBUG(TAG, "onQueryTextChange(" + s + ")");
        forward(true, false, s, null);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        Log.DEBUG(TAG, "onQueryTextSubmit(" + s + ")");
        // forward returns true here, which marks the submit as handled, so the SearchView takes no
        // default action.
        return forward(false, false, s, null);
    }

    /**
     * onTextChanged true means a live text change, which re-filters the list. false means a
     * submit, which only hides the keyboard and drops focus. submit and listener are not read here.
     */
    @Override
    public boolean forward(boolean onTextChanged, boolean submit, String query,
                           ActivityResultListener listener) {
        if(onTextChanged)
        {
            adapter.searchMode = true;
            // Example: typing "an" keeps contacts whose full name contains "an", such as "Anna"
            // and "Dan", and hides the letter index because the key is not empty.
            if(adapter.filterContacts(query))
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            if(searchView != null)
            {
                // A submit only dismisses the soft keyboard and drops focus; the list already
                // reflects the text from the last change.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
            }
        }

        // Returns true on both branches.
        return true;
    }

    /**
     * Re-runs the query with the last key, so an active search filter survives a reload.
     */
    public void refreshPeopleList() {
        Log.DEBUG(TAG, "refreshPeopleList (search: "+adapter.searchText+")");
        adapter.filterContacts(adapter.searchText);
        // The list is refilled and the adapter notified directly on the calling thread.
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the contact's id, names and both image URLs to the conversation screen. It then
     * finishes the hosting activity, so going back does not return to this list.
     */
    private void startConversation(PeopleInfo peopleInfo) {
        activity.startActivity(new Intent(activity, OncamConversationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("userid", peopleInfo.userid)
                .putExtra("username", peopleInfo.username)
                .putExtra("firstname", peopleInfo.firstName)
                .putExtra("lastname", peopleInfo.lastName)
                .putExtra("userimage1", peopleInfo.getUrl1())
                .putExtra("userimage2", peopleInfo.getUrl2()));
        activity.finish();
    }

    /**
     * Adapter over the outer peopleList that also acts as the section indexer, handing section
     * math to sectionHelper. searchText holds the key of the last filterContacts call and starts
     * empty.
     */
    class ContactsAdapter extends BaseAdapter implements SectionIndexer {
        private String searchText = "";
        private boolean showAvatar = true;
        private boolean showName = true;
        private boolean showStatus = true;
        private boolean showTitle = true;
        private boolean showContactParent = true;
        private boolean searchMode = false;

        @Override
        public int getCount() {
            return peopleList.size();
        }

        @Override
        public Object getItem(int position) {
            return peopleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position, so ids are not stable across filtering.
            return position;
        }

        /**
         * Acts on the clicked view's tag. A PeopleInfo starts a one-to-one call with the contact's
         * status, id, names and image URLs. A PrivateRoomInfo starts a room call by its room id. A
         * missing tag or any other type is only logged.
         */
        private final View.OnClickListener callClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "onClick");
                if (v.getTag() == null) {
                    Log.ERROR(TAG, "null");
                } else if (v.getTag() instanceof PeopleInfo) {
                    Log.DEBUG(TAG, "User clicked to start private 1:1 call from chats screen");
                    final PeopleInfo peopleInfo = (PeopleInfo) v.getTag();
                    if (peopleInfo != null) {
                        Log.TRACE(TAG, "valid");
                        OncamLiveChat.startPrivateCall(activity, peopleInfo.onlineOfflinestatus, peopleInfo.userid, peopleInfo.username, peopleInfo.firstName,
                                peopleInfo.lastName, peopleInfo.getUrl1(), peopleInfo.getUrl2(), null, null);
                    } else {
                        Log.ERROR(TAG, "null");
                    }
                } else if (v.getTag() instanceof PrivateRoomInfo) {
                    Log.DEBUG(TAG, "User clicked to start private group call from chats screen");
                    final PrivateRoomInfo privateRoomInfo = (PrivateRoomInfo) v.getTag();
                    if (privateRoomInfo != null) {
                        Log.DEBUG(TAG, "roomId: "+privateRoomInfo.roomId);
                        OncamLiveChat.startRoomCall(activity, privateRoomInfo.roomId, null, 2002, null, null);
                    } else {
                        Log.ERROR(TAG, "null");
                    }
                } else {
                    Log.ERROR(TAG, "unexpected type");
                }
            }
        };

        /**
         * Expects a PeopleInfo tag. The online flag passed on is true only when
         * onlineOfflinestatus equals 1. A null tag is only logged; a tag of another type would
         * fail the cast.
         */
        private final View.OnClickListener chatClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "onClick");
                final PeopleInfo peopleInfo = (PeopleInfo) v.getTag();
                if (peopleInfo != null) {
                    Log.TRACE(TAG, "valid");
                    OncamLiveChat.startLiveChat(activity, (peopleInfo.onlineOfflinestatus == 1), peopleInfo.userid, peopleInfo.username, peopleInfo.firstName, peopleInfo.lastName, peopleInfo.getUrl1(), peopleInfo.getUrl2(), false);
                } else {
                    Log.TRACE(TAG, "null");
                }
            }
        };

        /**
         * Uses the view-holder pattern: a new row is inflated, its child views are looked up once
         * and the holder is stored as the row's tag, while recycled rows reuse that holder. The
         * per-row state below is reset first, because a recycled row may still show another
         * position's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.v4_basic_recent_contact_list_element, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.list_item_title);
                holder.contactParent = (LinearLayout) view.findViewById(R.id.list_contact_parent);
                holder.titleRow = (RelativeLayout) view.findViewById(R.id.rel_item_title);
                holder.avatar = (RoundedImageView) view.findViewById(R.id.list_item_avatar);
                holder.popupMsg = (TextView) view.findViewById(R.id.txt_popup_msg);
                holder.itemText = (TextView) view.findViewById(R.id.list_item_text);
                holder.activityMark = (ImageView) view.findViewById(R.id.list_item_activity_mark);
                holder.videoButton = (ImageView) view.findViewById(R.id.button_vedio);
                holder.dropInButton = (ImageView) view.findViewById(R.id.button_dropin);
                holder.titleIcon = (ImageView) view.findViewById(R.id.title_icon);
                holder.adminTitle = (TextView) view.findViewById(R.id.txt_admin_title);

                holder.notificationCount = (TextView) view.findViewById(R.id.notificationCountTextView);
                holder.durationText = (TextView) view.findViewById(R.id.txt_duration);
                holder.loadingBar = (ProgressBar) view.findViewById(R.id.progress_loading);

                //Hide unused call activity inbox views
                view.findViewById(R.id.timeTextView).setVisibility(View.GONE);
                view.findViewById(R.id.notificationCountTextView).setVisibility(View.GONE);
                holder.notiLayout = view.findViewById(R.id.msgNotiLayout);

                // The divider is made transparent only at inflate time, which is why
                // dividerEnabled affects only new rows.
                if(!dividerEnabled) {
                    View divider = view.findViewById(R.id.item_divider);
                    divider.setBackgroundColor(Color.TRANSPARENT);
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // These resets run for every row, whether new or recycled.
            holder.notiLayout.setVisibility(View.VISIBLE);
            holder.notificationCount.setText("");
            holder.adminTitle.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
            holder.loadingBar.setVisibility(View.GONE);
            holder.durationText.setOnClickListener(null);

            PeopleInfo peopleInfo = (PeopleInfo) getItem(position);

            if (peopleInfo != null) {
                holder.contactParent.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.GONE);
                holder.titleRow.setVisibility(View.GONE);

                if (showContactParent) {
                    holder.contactParent.setVisibility(View.VISIBLE);

                    // Contacts whose isVisible is false collapse to GONE, so they take no space
                    // even though getCount still counts them.
                    if (peopleInfo.isVisible()) {
                        holder.contactParent.setVisibility(View.VISIBLE);
                    } else {
                        holder.contactParent.setVisibility(View.GONE);
                    }
                    if (peopleInfo.getFromMe() != null && peopleInfo.getFromMe().equals("1")) {
                        holder.dropInButton.setVisibility(View.GONE);
                    } else {
                        holder.dropInButton.setVisibility(View.GONE);
                    }
                    UiUtils.setFullName(holder.itemText, peopleInfo.firstName, peopleInfo.lastName);

                    // Check, which of the two URLs points to a valid image URL.
                    String avatarUrl = peopleInfo.getUrl1();
                    // Example: if url1 is null or empty, url2 is used. If both are empty, the
                    // image options fall back to the default avatar.
                    if (avatarUrl == null || avatarUrl.isEmpty() || avatarUrl.equals("")) {
                        avatarUrl = peopleInfo.getUrl2();
                    }
                    ImageLoader.getInstance().displayImage(avatarUrl, holder.avatar, imageOptions);
                    holder.videoButton.setVisibility(View.GONE);
                    // The contact is stored as the button tags so that click listeners can read it
                    // back with getTag.
                    holder.videoButton.setTag(peopleInfo);
                    holder.dropInButton.setTag(peopleInfo);
                } else {
                    holder.contactParent.setVisibility(View.GONE);
                }
            }

            return view;
        }

        /**
         * Rebuilds peopleList from the local contact cache. It keeps rows in section "1" that are
         * owned by the current session user and whose full name contains the key, using SQL LIKE.
         * It then records the key, sorts by name, refreshes the section index and shows the letter
         * index only for an empty key. Callers must call notifyDataSetChanged themselves.
         */
        public boolean filterContacts(String key) {
            Log.TRACE(TAG, "performFilter(" + key + ")");
            List<UserContact> peopleInfos;
            boolean isChanged = false;
            peopleList.clear();

            Set<String> idSet = new HashSet<String>();

            peopleInfos = CacheHelper
                    .getInstance(activity).getUserContactDao()
                    .queryBuilder()

                    .where(UserContactDao.Properties.Section.eq("1"),
                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser()
                                    .getUserId())),
                            UserContactDao.Properties.FullName.like("%" + key + "%")).list();
            if (peopleInfos != null) {
                for (UserContact userContact : peopleInfos) {
                    // Rows are deduplicated by user id, and the first row returned wins. Example:
                    // if two cached rows share one user id, only the first becomes a PeopleInfo.
                    if (!idSet.contains(userContact.getUserId())) {
                        idSet.add(userContact.getUserId());

                        PeopleInfo people = new PeopleInfo(userContact);
                        peopleList.add(people);
                    }
                }
            } else {
                Log.DEBUG(TAG, "null peopleInfos");
            }

            searchText = key;

            // The list is sorted before the index controller receives it, so the controller always
            // works on name order.
            ListSorter.sortByName(peopleList);
            isChanged = true;

            sectionHelper.updateItems(peopleList);
            if(sectionList != null) {
                // Example: the key "jo" hides the letter column, while an empty or null key shows
                // it.
                if(key != null && key.length() > 0) {
                    sectionList.setVisibility(View.GONE);
                } else {
                    sectionList.setVisibility(View.VISIBLE);
                }
            }

            return isChanged;
        }


        @Override
        public Object[] getSections() {
            // Section titles come straight from the controller, which was last updated by
            // filterContacts.
            return sectionHelper.getSectionTitles();
        }

        @Override
        public int getPositionForSection(int i) {
            // The current filtered list is passed in, so the position is found within what the
            // list shows right now.
            return sectionHelper.findPositionForSection(i, peopleList);
        }

        @Override
        public int getSectionForPosition(int i) {
            return sectionHelper.getSectionForPosition(i);
        }

    }

    /**
     * Holds a row's child views so that recycled rows skip the lookups. getView fills the fields
     * when the row is inflated.
     */
    private class ViewHolder {
        TextView titleView;
        LinearLayout contactParent;
        RelativeLayout titleRow;
        RoundedImageView avatar;
        TextView popupMsg;
        TextView itemText;
        ImageView activityMark;
        ImageView videoButton;
        ImageView dropInButton;
        ImageView titleIcon;
        TextView adminTitle;
        TextView notificationCount;
        TextView extraText;
        View notiLayout;
        TextView durationText;
        ProgressBar loadingBar;
    }

    /**
     * Setting the query text to empty, with submit false, still reaches onQueryTextChange through
     * the attached listener, which re-filters with an empty key.
     */
    public void hideSearch() {
        if (searchView != null) {
            UiUtils.hideSoftKeyboard(activity, searchView);
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
    }

    /**
     * The null check allows calling this before onPrepare has inflated the footer.
     */
    public void showSearchUsers() {
        if(searchUsersFooter != null) {
            searchUsersFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The null check allows calling this before onPrepare as well.
     */
    public void hideSearchUsers() {
        if(searchUsersFooter != null) {
            searchUsersFooter.setVisibility(View.GONE);
        }
    }
}
