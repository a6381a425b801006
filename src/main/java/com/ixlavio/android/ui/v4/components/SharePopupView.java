/*
 * Shows a share picker that lists a signed-in user's rooms and people from the local contact
 * cache, lets the user toggle them into a selection, and reports the result to a
 * ShareActionListener. loadContacts queries the cache and builds displayItems in this order:
 * special entries, then rooms, then people. It also creates the ContactListAdapter that renders
 * and handles clicks on that list. Selections go into selectedItems, which the SelectedListAdapter
 * shows as a horizontal avatar strip. SearchView text reaches applyFilter through forward, which
 * rebuilds displayItems from fresh queries. parentListener must be set before any click, because
 * the share, close and special-entry clicks call it without a null check.
 */
package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.DaoIdentified;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.ui.v4.fragments.ActivityResultListener;
import com.ixlavio.android.ui.v4.fragments.ResultForwarder;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Acts both as the SearchView query listener and as the ResultForwarder, so typed text and
 * forwarded queries take the same path through forward.
 */
public class SharePopupView extends LinearLayout implements SearchView.OnQueryTextListener, ResultForwarder {
    private static final String LOG_TAG = SharePopupView.class.getSimpleName();
    public ListView cListView;
    private ContactListAdapter cListAdapter;

    private Context context;
    private SelectedListAdapter mAdapter;
    private ListView horizontalListView;

    public LinearLayout bottomBar;
    public Button shareButton;
    public TextView selectedCallers;

    public ShareActionListener parentListener;

    private View action_part;
    private View searchPart;
    private SearchView searchView;

    private ImageView searchCancelIcon;
    private ImageView searchIcon;
    private ImageView closeIcon;
    private ImageView downArrow;

    /**
     * Returns -1 if downArrow is null; otherwise its current width, which is 0 until the view has
     * been laid out.
     */
    public int getDownArrowWidth()
    {return downArrow == null ? -1 : downArrow.getWidth();};

    /**
     * Returns -1 if downArrow is null; otherwise its X position relative to its parent, meaningful
     * only after layout.
     */
    public float getDownArrowX()
    {return downArrow == null ? -1 : downArrow.getX();};

    /** the last query entered in the search view, kept so refreshContacts can reapply it.
     */
    private String currentQuery = "";

    /**
     * Backing list of the contact ListView. Both loadContacts and applyFilter clear and refill it,
     * so adapter positions index straight into this list.
     */
    private ArrayList<DaoIdentified> displayItems = new ArrayList<DaoIdentified>();
    /**
     * People rows rebuilt by loadContacts or filterPeople, kept sorted by sortPeople.
     */
    private ArrayList<PeopleInfo> peopleList = new ArrayList<PeopleInfo>();
    /**
     * Room rows rebuilt by loadContacts or filterRooms, sorted case-insensitively by name.
     */
    private ArrayList<PrivateRoomInfo> roomList = new ArrayList<PrivateRoomInfo>();
    /**
     * Filled by loadSections: the recent title, then initial letters, then the groups and invite
     * titles.
     */
    private ArrayList<String> sectionTitles = new ArrayList<String>();

    /**
     * The current selection. mAdapter holds this same list instance, so any add or remove here is
     * what the avatar strip shows on its next notifyDataSetChanged.
     */
    private ArrayList<DaoIdentified> selectedItems = new ArrayList<DaoIdentified>();


    /**
     * Tells the receiver of a ShareTarget whether the id came from a room (Group) or a person
     * (User).
     */
    public enum ShareTargetType {
        Group,
        User
    }

    /**
     * One entry handed to onShareAction: the id that UiUtils.getUserIdFromJid returns for the
     * item's dao user id, plus its target type.
     */
    public class ShareTarget {
        public String userId;
        public ShareTargetType type;
        public ShareTarget(String uId, ShareTargetType t) {
            userId = uId;
            type = t;
        }
    }

    public SharePopupView(final Context context){
        super(context);
        initViews(context);
    }

    public SharePopupView(final Context context,AttributeSet attrs){
        super(context,attrs);
        initViews(context);
    }

    /**
     * Inflates the layout into this view and looks up every child. It wires the selected-avatar
     * strip, the share, close and search buttons and the query listener, then starts hidden:
     * keyboard closed, dividers off, bottom bar gone. The views have no window when this runs from
     * a constructor, so the size-dependent rotation is deferred to a layout listener.
     */
    private void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.snapping_share_popupview_layout, this, true);

        // the contact list
        cListView = (ListView) findViewById(R.id.contactlist_view);
        selectedCallers = (TextView) this.findViewById(R.id.v4_selected_callers_txt);
        bottomBar = (LinearLayout) this.findViewById(R.id.bottombar_layout);
        shareButton = (Button) this.findViewById(R.id.v4_sharenow_btn);

        // Passing selectedItems itself, not a copy, is what keeps the strip in step with select
        // and deselect.
        mAdapter= new SelectedListAdapter(this.context, selectedItems);

        final LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);
        horizontalListView = (ListView) findViewById(R.id.horizontalListView);
        horizontalListView.setOnItemClickListener(new SelectedItemClickListener());
        horizontalListView.setAdapter(mAdapter);
        mAdapter.setListView(horizontalListView);

        // rotate the vertical list once its container is measured so it scrolls horizontally
        listLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for a layout pass with both sides above zero, then removes itself so the
                // rotation is applied only once.
                float w = listLayout.getWidth();
                float h = listLayout.getHeight();
                if (w > 0 && h > 0) {
                    listLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // A 270-degree rotation turns the vertical ListView into a horizontal strip.
                    // Its height is set to the container width, and it is shifted by half the
                    // difference between the two sides. For example, with w=400 and h=100 the
                    // height becomes 400, translationY is -150 and translationX is 150.
                    horizontalListView.setRotation(270);

                    LayoutParams params = (LayoutParams) horizontalListView.getLayoutParams();
                    params.height = (int) w;
                    horizontalListView.setLayoutParams(params);

                    horizontalListView.setTranslationY( -(w - h) / 2);
                    horizontalListView.setTranslationX((w - h) / 2);
                }
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked();
            }
        });

        searchPart = findViewById(R.id.view_search_part);
        action_part = findViewById(R.id.view_action_part);
        searchView = (SearchView) findViewById(R.id.view_search);
        searchCancelIcon = (ImageView) findViewById(R.id.img_search_cancel);
        searchIcon = (ImageView) findViewById(R.id.img_search);
        closeIcon = (ImageView) findViewById(R.id.img_closepopup);

        downArrow = (ImageView) findViewById(R.id.down_arrow);

        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.DEBUG(LOG_TAG,"user clicked button to close popup");
                onCloseClicked();
            }
        });

        searchView.setOnQueryTextListener(this);

        searchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Swaps the action row for the search row, expands the SearchView and shows the
                // soft keyboard only when no hardware keyboard is present.
                action_part.setVisibility(View.GONE);
                searchView.onActionViewExpanded();
                UiUtils.showSoftKeyboardIfNoHardwareKeyboard(SharePopupView.this.context, searchView);
                searchPart.setVisibility(View.VISIBLE);
            }
        });

        searchCancelIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.DEBUG(LOG_TAG,"User clicked cancel search icon");
                clearSearch();
            }
        });

        // Closes any soft keyboard and drops focus so the popup does not open with the search
        // field active.
        if (null != searchView) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
        }

        cListView.setDivider(null);
        cListView.setDividerHeight(0);

        // The bottom bar with the share button stays hidden until updateSelectedView sees at least
        // one selected item.
        bottomBar.setVisibility(GONE);

        downArrow.getWidth();

        // Pins the down arrow to the parent's right edge, with a right margin taken from the
        // dimen_10dp resource.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) downArrow.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.dimen_10dp), 0);
    }

    /**
     * Reports action 10005 with no targets; the listener decides what closing means.
     */
    private void onCloseClicked() {
         parentListener.onShareAction(10005, null);
    }

    @SuppressWarnings("unchecked")
    private void onShareClicked() {
        Log.TRACE(LOG_TAG,"");
        this.shareSelected(this.selectedItems);
    }

    /**
     * Converts each selected item into a ShareTarget and reports them with action 10003. Rooms
     * become Group targets, people become User targets, and any other type is skipped. An empty
     * list sends nothing at all, so the listener is never called with zero targets.
     */
    private void shareSelected(List<DaoIdentified> items) {
        Log.TRACE(LOG_TAG,"");
        if(items.size() > 0) {
            ArrayList<ShareTarget> shareTargets = new ArrayList<ShareTarget>();
            for(int x=0; x < items.size(); x++){
                DaoIdentified item = items.get(x);
                if(item instanceof PrivateRoomInfo) {
                    shareTargets.add(new ShareTarget( UiUtils.getUserIdFromJid(item.getDao().getUserId()), ShareTargetType.Group ));
                } else if(item instanceof PeopleInfo){
                    shareTargets.add(new ShareTarget(UiUtils.getUserIdFromJid(item.getDao().getUserId()), ShareTargetType.User));
                }
            }
            this.parentListener.onShareAction(10003, shareTargets);
        }
    }

    /**
     * Restores the action row and empties the query. The emptied text reaches onQueryTextChange,
     * which filters with an empty string and so brings the special entries back into the list.
     */
    public void clearSearch() {
        action_part.setVisibility(View.VISIBLE);
        searchPart.setVisibility(View.GONE);
        searchView.setQuery("", false);
        searchView.clearFocus();
    }


    /**
     * Sorts people case-insensitively by "first last", trimmed, so a null last name sorts on the
     * first name alone. If either first name is null, the comparison only ranks null first names
     * after non-null ones; two null first names compare equal. Null entries sort after all others
     * by the same rule. Example: "bob" sorts before "Carl", and "Ann Lee" before "ann zed".
     */
    private void sortPeople(ArrayList<PeopleInfo> peopleInfos){
        Collections.sort(peopleInfos, new Comparator<PeopleInfo>() {
            @Override
            public int compare(PeopleInfo arg0, PeopleInfo arg1) {
                return compareNames(arg0, arg1);
            }

            public int compareNames(PeopleInfo arg0, PeopleInfo arg1){
                if ( null != arg0 && null != arg1 ) {
                    if(arg0.getFirstName() != null && arg1.getFirstName() != null) {
                        String name0 = arg0.getFirstName()+" "+(arg0.getLastName() == null ? "" : arg0.getLastName());
                        String name1 = arg1.getFirstName()+" "+(arg1.getLastName() == null ? "" : arg1.getLastName());
                        return name0.trim().compareToIgnoreCase(name1.trim());
                    }
                    // Gives 1 when only arg0 has no first name, pushing it later; -1 when only
                    // arg1 lacks it; and 0 when both lack it.
                    return (arg0.getFirstName() == null ? 1 : 0) - (arg1.getFirstName() == null ? 1 : 0);
                }
                return (arg0 == null ? 1 : 0) - (arg1 == null ? 1 : 0);
            }
        });
    }

    /**
     * Builds the full unfiltered list for the session user. People come from Section "1" and rooms
     * from Section "2" rows whose ContactOwner is the user's id. Any previous selection is cleared
     * first. A new ContactListAdapter is created each call, and it serves as both the list adapter
     * and the click listener. forward and refreshContacts do nothing to the list until this has
     * run once.
     */
    public void loadContacts() {
        UserContactDao cDao = CacheHelper.getInstance(context).getUserContactDao();

        clearSelected();
        peopleList.clear();

        List<UserContact> peopleUserContacts = cDao.queryBuilder().where(UserContactDao.Properties.Section.eq("1"),
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
        // A null query result is only logged; the list stays empty and the view still shows the
        // special entries.
        if (null != peopleUserContacts) {
            for (UserContact peopleUserContact : peopleUserContacts) {
                peopleList.add(new PeopleInfo(peopleUserContact));
            }
        } else {
            Log.DEBUG(LOG_TAG, "null peopleInfos");
        }
        sortPeople(peopleList);

        roomList.clear();
        List<UserContact> roomUserContacts = cDao.queryBuilder().where(UserContactDao.Properties.Section.eq("2"),
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
        List<PrivateRoomInfo> roomInfoList = new ArrayList<>();
        if (null != roomUserContacts) {
            for (UserContact roomUserContact : roomUserContacts) {
                roomInfoList.add(new PrivateRoomInfo(roomUserContact));
            }
        } else {
            Log.DEBUG(LOG_TAG, "null peopleInfos");
        }

        // Orders rooms case-insensitively by name. A null name sorts after named rooms, and null
        // entries sort last.
        Collections.sort(roomInfoList, new Comparator<PrivateRoomInfo>() {
            @Override
            public int compare(PrivateRoomInfo arg0, PrivateRoomInfo arg1) {
                return compareNames(arg0, arg1);
            }

            public int compareNames(PrivateRoomInfo arg0, PrivateRoomInfo arg1){
                if ( null != arg0 && null != arg1 ) {
                    if(arg0.name != null && arg1.name != null) {
                        return arg0.name.compareToIgnoreCase(arg1.name);
                    }
                    return (arg0.name == null ? 1 : 0) - (arg1.name == null ? 1 : 0);
                }
                return (arg0 == null ? 1 : 0) - (arg1 == null ? 1 : 0);
            }
        });

        roomList.addAll(roomInfoList);

        // Special entries go in first so they always sit at the top of the unfiltered list, above
        // rooms and then people.
        displayItems.clear();
        addSpecialEntries();

        // Now display the contacts
        displayItems.addAll(roomList);
        displayItems.addAll(peopleList);

        cListAdapter = new ContactListAdapter();
        cListView.setAdapter(cListAdapter);
        cListView.setOnItemClickListener(cListAdapter);
    }

    /**
     * Adds the all-followers and all-favorites entries, plus the pay-per-call entry only when
     * isPpvAllowed is true. Callers must add these before rooms and people to keep them on top.
     */
    private void addSpecialEntries() {
        displayItems.add(new PrivateRoomInfo.AllFollowersItem());
        displayItems.add(new PrivateRoomInfo.AllFavoritesItem());

        if  (isPpvAllowed())
            displayItems.add(new PrivateRoomInfo.PayPerCallItem());
    }

    /**
     * Reads is_ppv_call_allowed from the private "ppv_permission" preferences; a missing key
     * counts as false, so the pay-per-call entry is hidden by default.
     */
    private boolean isPpvAllowed() {
        SharedPreferences preferences = context.getSharedPreferences("ppv_permission",0);
        return preferences.getBoolean("is_ppv_call_allowed",false);
    }

    /**
     * Requeries with currentQuery so that rows changed in the cache since the last load show up,
     * then notifies the adapter and rebuilds the section titles. Before loadContacts has run, only
     * the section titles are rebuilt.
     */
    public void refreshContacts() {
        if(this.cListAdapter != null){
            // if we have an existing adapter do a search with previous query to get fresh data (removed
            // contacts etc. won't be included, new ones will be).
            this.applyFilter(this.currentQuery);
            this.cListAdapter.notifyDataSetChanged();
        }
        this.loadSections();
    }

    /**
     * Shows the share bar only while at least one item is selected and blanks the caption in both
     * cases. It then notifies mAdapter, whose override scrolls the avatar strip to its end.
     */
    public void updateSelectedView(){
        if(selectedItems.size() > 0){
            bottomBar.setVisibility(View.VISIBLE);
            selectedCallers.setText("");
        } else {
            selectedCallers.setText("");
            bottomBar.setVisibility(View.GONE);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by the dao's user id rather than by object identity. Rows rebuilt by applyFilter are
     * new objects, yet they still show as selected when they refer to a contact already chosen.
     * The scan is linear in the selection size.
     */
    public boolean isSelected(DaoIdentified item){
        boolean selected = false;
        for(int x=0; x < this.selectedItems.size(); x++){
            if(this.selectedItems.get(x).getDao().getUserId().equals(item.getDao().getUserId())){
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * Removes only the first entry whose dao user id matches; nothing happens when there is no
     * match.
     */
    public void deselect(DaoIdentified contact){
        int index = -1;
        for(int x=0; x < this.selectedItems.size(); x++){
            if(this.selectedItems.get(x).getDao().getUserId().equals(contact.getDao().getUserId())){
                index = x;
                break;
            }
        }
        if(index > -1){
            this.selectedItems.remove(index);
        }
    }

    /**
     * Empties the selection and immediately refreshes the bar and the avatar strip so they cannot
     * show stale items.
     */
    public void clearSelected(){
        selectedItems.clear();
        updateSelectedView();
    }

    /**
     * Appends without checking for duplicates; the contact list's click handler calls isSelected
     * first and only selects when this returns false.
     */
    public void select(DaoIdentified item){
        selectedItems.add(item);
    }

    /**
     * Posts the action to the listener after 500 ms on a Handler bound to the calling thread's
     * Looper, with no targets.
     */
    private void notifyActionDelayed(final int action) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharePopupView.this.parentListener.onShareAction(action, null);
            }
        }, 500L);
    }

    /**
     * Handles taps on an avatar in the selected strip. It takes the tapped item out of the
     * selection, then redraws the contact list so that row's selected state updates, and refreshes
     * the bar.
     */
    private class SelectedItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            DaoIdentified contact = selectedItems.remove(i);
            deselect(contact);
            cListAdapter.notifyDataSetChanged();
            updateSelectedView();
        }
    }

    /**
     * Renders selectedItems as avatars for the rotated strip. Special entries use fixed drawables;
     * rooms and people load their image URL through ImageLoader, which shows the default avatar
     * while loading, on failure or for an empty URI.
     */
    class SelectedListAdapter extends BaseAdapter {
        private Context context;
        private DisplayImageOptions options;
        private ArrayList<DaoIdentified> mList;
        private ListView listView;

        @Override
        public Object getItem(int position) {
            return getContactAt(position);
        }

        /**
         * The list passed in is kept by reference, not copied, so the adapter reflects the
         * caller's later changes.
         */
        public SelectedListAdapter(Context context,ArrayList<DaoIdentified> selectedContact) {
            this.context = context;
            this.mList=selectedContact;
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.avatar)
                    .showImageForEmptyUri(R.drawable.avatar)
                    .showImageOnFail(R.drawable.avatar)
                    .cacheInMemory(true).cacheOnDisc(true).build();
        }

        /**
         * Stores the strip so notifyDataSetChanged can scroll it; until this is called, that
         * scroll is skipped.
         */
        public void setListView(ListView listView){
            this.listView = listView;
        }

        @Override
        public int getCount() {
            return (this.mList == null ? 0:this.mList.size());
        }

        public DaoIdentified getContactAt(int index) {
            return this.mList.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AvatarHolder holder;
            // Standard view recycling: a new row is inflated only when none is offered, and its
            // ImageView is cached in the tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.v4_gallery, null);
                holder = new AvatarHolder();
                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.list_item_avatar);

                holder.avatar.setBackgroundColor(Color.TRANSPARENT);
                convertView.setTag(holder);
            } else {
                holder = (AvatarHolder) convertView.getTag();
            }

            final DaoIdentified contact = getContactAt(position);

            if(contact instanceof PrivateRoomInfo){
                if(contact instanceof PrivateRoomInfo.AllFavoritesItem){
                    holder.avatar.setImageResource(R.drawable.favorites_avatar);
                } else if(contact instanceof PrivateRoomInfo.AllFollowersItem) {
                    holder.avatar.setImageResource(R.drawable.followers_avatar);
                } else if(contact instanceof PrivateRoomInfo.PayPerCallItem) {
                    holder.avatar.setImageResource(R.drawable.ic_ppv);
                } else {
                    PrivateRoomInfo pri = (PrivateRoomInfo) contact;
                    // Rooms without a URL keep whatever image the recycled view already shows.
                    if (null != pri && pri.url != null)
                        ImageLoader.getInstance().displayImage(pri.url, holder.avatar, options);
                }
            } else if(contact instanceof PeopleInfo){
                PeopleInfo pi = (PeopleInfo) contact;

                // People use getUrl2 here, whereas the contact list prefers getUrl1.
                if (null != pi && null != pi.getUrl2())
                   ImageLoader.getInstance().displayImage(pi.getUrl2(), holder.avatar, options);
            }
            return convertView;
        }


        /**
         * After the refresh, it asks the strip to select position mList.size(), one past the last
         * index, so the strip moves to its end, where select appends new items.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if(this.listView != null && this.mList != null){
                listView.setSelection(this.mList.size());
            }
        }
    }

    private static class AvatarHolder {
        ImageView avatar;
    }

    /**
     * Builds section titles: the recent label first, then the distinct uppercase first letters of
     * every named people contact, then the groups and invite labels. A TreeSet drops repeats and
     * keeps the letters sorted. For example, contacts "anna", "Adam Ray" and "bob" give "A" and
     * "B". Contacts whose trimmed full name is empty add no letter.
     */
    private void loadSections() {
        this.sectionTitles.clear();

        this.sectionTitles.add(context.getResources().getString(R.string.recent));

        UserContactDao userContactDao = CacheHelper.getInstance(context).getUserContactDao();
        List<UserContact> allContactsOfPeopleType = userContactDao.queryBuilder().where(UserContactDao.Properties.Section
                .eq("1"), UserContactDao.Properties.ContactOwner.eq(
                String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
        if(allContactsOfPeopleType != null && !allContactsOfPeopleType.isEmpty()) {

            Set<String> sectionTitleCollection = new TreeSet<String>();

            for(UserContact userContact : allContactsOfPeopleType) {
                if(userContact != null) {
                    String fullName = "";
                    if (userContact.getFirstName() != null) {
                        fullName += userContact.getFirstName();
                    }
                    // The space goes in only with a last name, and the trim removes it when the
                    // first name is missing. For example, a null first name and last name "Ray"
                    // yields "Ray".
                    if (userContact.getLastName() != null) {
                        fullName += ( " " + userContact.getLastName() );
                    }
                    fullName = fullName.trim();
                    if( fullName.length() > 0) {
                        sectionTitleCollection.add(fullName.substring(0, 1).toUpperCase());
                    }
                }
            }

            if(!sectionTitleCollection.isEmpty()) {
                this.sectionTitles.addAll(sectionTitleCollection);
            }
        }

        this.sectionTitles.add(context.getResources().getString(R.string.groups));
        this.sectionTitles.add(context.getResources().getString(R.string.invite));
    }

    /**
     * applies the filter on the contacts present in the list
     * @param charSequence - filter string
     * @return always true
     */
    public boolean applyFilter(String charSequence ) {
        // Rebuilds displayItems from fresh queries matching the text. The special entries are
        // added only when the query is null or blank, so any real query hides them. Rooms come
        // before people in both cases. It always returns true, so forward always notifies the
        // adapter after filtering.
        this.displayItems.clear();

        UserContactDao cDao = CacheHelper.getInstance(context).getUserContactDao();
        filterPeople(charSequence, cDao);
        filterRooms(charSequence, cDao);
        if (null == charSequence || charSequence.trim().length() < 1) {
            addSpecialEntries();
        }

        displayItems.addAll(roomList);
        displayItems.addAll(peopleList);

        return true;
    }

    /**
     * Loads people (Section "1") owned by the session user whose FullName contains the query
     * through a SQL LIKE "%query%", then sorts them by name.
     */
    private void filterPeople(String charSequence, UserContactDao cDao) {
        peopleList.clear();

        List<UserContact> peopleUserContacts = cDao.queryBuilder().where(UserContactDao.Properties.Section.eq("1"),
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
                UserContactDao.Properties.FullName.like("%"+charSequence+"%")).list();
        if (null != peopleUserContacts) {
            for (UserContact peopleUserContact : peopleUserContacts) {
                PeopleInfo peopleInfo = new PeopleInfo(peopleUserContact);
                peopleList.add(peopleInfo);
            }
        } else {
            Log.DEBUG(LOG_TAG, "null peopleInfos");
        }
        sortPeople(peopleList);
    }

    /**
     * Loads rooms (Section "2") owned by the session user whose FullName contains the query, then
     * sorts them by name.
     */
    private void filterRooms(final String charSequence, UserContactDao cDao) {
        Log.TRACE(LOG_TAG, "filterRoom(" + charSequence + ")");
        roomList.clear();

        List<UserContact> roomUserContacts = cDao.queryBuilder().where(UserContactDao.Properties.Section.eq("2"),
                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
                UserContactDao.Properties.FullName.like("%" + charSequence + "%")).list();
        List<PrivateRoomInfo> roomInfoList = new ArrayList<>();
        if (null != roomUserContacts) {
            for (UserContact roomUserContact : roomUserContacts) {
                roomInfoList.add(new PrivateRoomInfo(roomUserContact));
            }
        } else {
            Log.DEBUG(LOG_TAG, "null peopleInfos");
        }

        if (null == charSequence || charSequence.trim().length() < 1) {
            Collections.sort(roomInfoList, new Comparator<PrivateRoomInfo>() {
                @Override
                public int compare(PrivateRoomInfo arg0, PrivateRoomInfo arg1) {
                    return compareNames(arg0, arg1);
                }

                public int compareNames(PrivateRoomInfo arg0, PrivateRoomInfo arg1) {
                    if (null != arg0 && null != arg1) {
                        if (arg0.name != null && arg1.name != null) {
                            return arg0.name.compareToIgnoreCase(arg1.name);
                        }
                    }
                    return -1;
                }
            });

            roomList.addAll(roomInfoList);
        } else {

            Collections.sort(roomInfoList, new Comparator<PrivateRoomInfo>() {
                @Override
                public int compare(PrivateRoomInfo arg0, PrivateRoomInfo arg1) {
                    return compareNames(arg0, arg1);
                }

                public int compareNames(PrivateRoomInfo arg0, PrivateRoomInfo arg1) {
                    if (null != arg0 && null != arg1) {
                        if (arg0.name != null && arg1.name != null) {
                            return arg0.name.compareToIgnoreCase(arg1.name);
                        }
                    }
                    return -1;
                }
            });

            roomList.addAll(roomInfoList);
        }
    }

    /**
     * Records the query for refreshContacts in every case. With onlyFilter it refilters and
     * redraws, but only once loadContacts has created the adapter. Otherwise it just closes the
     * keyboard and drops focus from the search field. backPressed and arl are not read, and the
     * result is always true.
     */
    @Override
    public boolean forward(boolean onlyFilter, boolean backPressed, String query, ActivityResultListener arl) {
        this.currentQuery = query;

        if(onlyFilter) {
            if (this.cListAdapter != null) {
                if (applyFilter(query)) {
                    this.cListAdapter.notifyDataSetChanged();
                }
            }
        } else {
            if (searchView != null) {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
            }
        }

        return true;
    }

    /**
     * Live typing only filters. Returning false lets the SearchView carry out its default handling
     * as well.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.DEBUG(LOG_TAG, "onQueryTextChange(" + newText + ")");
        this.forward(true, false, newText, null);
        return false;
    }

    /**
     * A submit only closes the keyboard; the list already matches the text from the change events.
     * Returning true, as forward always does, tells the SearchView the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.DEBUG(LOG_TAG, "onQueryTextSubmit(" + query + ")");

        return this.forward(false, false, query, null);
    }

    /**
     * Renders displayItems and handles their clicks. People and ordinary rooms toggle in and out
     * of the selection. The three special entries instead clear the selection and report their own
     * action at once, without going through the share button.
     */
    private class ContactListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private DisplayImageOptions imageOptions;

        ContactListAdapter() {
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.avatar)
                    .showImageForEmptyUri(R.drawable.avatar)
                    .showImageOnFail(R.drawable.avatar)
                    .cacheInMemory(true).cacheOnDisc(true).build();
        }

        @Override
        public int getCount() {
            return SharePopupView.this.displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return SharePopupView.this.displayItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder temp;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) SharePopupView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.v4_basic_popup_contact_list_element, null);
                temp = new RowViewHolder();
                temp.titleText = (TextView) convertView.findViewById(R.id.list_item_title);
                temp.contactParent = (RelativeLayout) convertView.findViewById(R.id.list_contact_parent);
                temp.titleRow = (RelativeLayout) convertView.findViewById(R.id.rel_item_title);

                temp.avatar = (RoundedImageView) convertView.findViewById(R.id.list_item_avatar);
                temp.itemText = (TextView) convertView.findViewById(R.id.list_item_text);
                temp.facebookInviteIcon = (ImageView) convertView.findViewById(R.id.invite_facebook_contacts);
                temp.syncIcon = (ImageView) convertView.findViewById(R.id.sync_contacts);
                temp.videoButton = (ImageButton) convertView.findViewById(R.id.button_vedio);

                temp.titleIcon = (ImageButton) convertView.findViewById(R.id.title_icon);
                temp.collapseIcon = (ImageView) convertView.findViewById(R.id.title_collapse);

                temp.joinButton = (ImageView) convertView.findViewById(R.id.btn_join);
                temp.liveText = (TextView) convertView.findViewById(R.id.live_text);
                temp.ppvPriceText = (TextView) convertView.findViewById(R.id.ppv_price_text);
                temp.redDot = (ImageView) convertView.findViewById(R.id.ic_red_dot);
                temp.inviteText = (TextView) convertView.findViewById(R.id.invite_txt);
                convertView.setTag(temp);
            } else {
                temp = (RowViewHolder) convertView.getTag();
            }
            // Recycled rows may still show a title row or icon, so both are hidden again before
            // each bind.
            temp.resetRow();
            temp.avatar.setVisibility(View.VISIBLE);
            final DaoIdentified item = SharePopupView.this.displayItems.get(position);
            if(item instanceof PeopleInfo) {
                PeopleInfo peopleInfo = (PeopleInfo) item;
                String fullName = UiUtils.abbreviateFullName(peopleInfo.firstName, peopleInfo.lastName);

                UiUtils.setFullName(temp.itemText, fullName);

                // Uses getUrl1 when present and falls back to getUrl2 when it is null or empty.
                String imageUrl = peopleInfo.getUrl1();
                if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("")) {
                    imageUrl = peopleInfo.getUrl2();
                }
                ImageLoader.getInstance().displayImage(imageUrl, temp.avatar, this.imageOptions);

                // The video button's selected state marks whether this person is in the current
                // selection.
                temp.videoButton.setSelected(isSelected(peopleInfo));
            } else if(item instanceof PrivateRoomInfo) {
                // Special entries can never be selected, so their button is always shown
                // unselected.
                temp.videoButton.setSelected(false);
                PrivateRoomInfo privateRoomInfo = (PrivateRoomInfo)item;
                if(privateRoomInfo instanceof PrivateRoomInfo.AllFollowersItem) {
                    bindFollowers(temp);
                } else if(privateRoomInfo instanceof PrivateRoomInfo.AllFavoritesItem) {
                    bindFavorites(temp);
                } else if(privateRoomInfo instanceof PrivateRoomInfo.PayPerCallItem) {
                    bindPpv(temp);
                } else {
                    temp.videoButton.setSelected(isSelected(privateRoomInfo));
                    bindRoom(temp,privateRoomInfo);
                    temp.videoButton.setSelected(isSelected(privateRoomInfo));
                }
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final DaoIdentified item = SharePopupView.this.displayItems.get(position);
            if(item instanceof PeopleInfo) {
                PeopleInfo peopleInfo = (PeopleInfo) item;
                if(isSelected(peopleInfo)){
                    Log.TRACE(LOG_TAG,"deselecting contact in recent");
                    deselect(peopleInfo);
                } else {
                    Log.TRACE(LOG_TAG,"selecting contact in recent");
                    select(peopleInfo);
                }
                updateSelectedView();
                notifyDataSetChanged();
            } else if(item instanceof PrivateRoomInfo) {
                // rooms and the special entries
                final PrivateRoomInfo proom = (PrivateRoomInfo) getItem(position);
                // Followers, favorites and pay-per-call report actions 10001, 10002 and 10006 with
                // null targets, after the selection has been cleared.
                if(proom instanceof PrivateRoomInfo.AllFollowersItem) {
                    SharePopupView.this.clearSelected();
                    SharePopupView.this.parentListener.onShareAction(10001, null);
                } else if(proom instanceof PrivateRoomInfo.AllFavoritesItem) {
                    SharePopupView.this.clearSelected();
                    SharePopupView.this.parentListener.onShareAction(10002, null);
                } else if(proom instanceof PrivateRoomInfo.PayPerCallItem) {
                    SharePopupView.this.clearSelected();
                    SharePopupView.this.parentListener.onShareAction(10006, null);
                } else {
                    // Ordinary rooms toggle like people: deselect if present, otherwise append.
                    // Then the bar is refreshed and the list redrawn so the button state follows.
                    if(isSelected(proom)){
                        Log.TRACE(LOG_TAG, "deselecting contact in recent");
                        deselect(proom);
                    } else {
                        Log.TRACE(LOG_TAG, "selecting contact in recent");
                        select(proom);
                    }
                    updateSelectedView();
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Sets an abbreviated room name and the room image, then hides every badge a recycled row
         * might still show. A null room leaves the row unchanged.
         */
        private void bindRoom (final RowViewHolder temp, Object item) {
            final PrivateRoomInfo privateRoomInfo = (PrivateRoomInfo) item;

            if (null != privateRoomInfo) {
                String fullName = UiUtils.abbreviateFullName(privateRoomInfo.name);

                UiUtils.setFullName(temp.itemText, fullName);

                ImageLoader.getInstance().displayImage(privateRoomInfo.url, temp.avatar, this.imageOptions);

                hideBadges(temp);
            }
        }

        private void bindPpv(final RowViewHolder temp) {
            temp.avatar.setImageResource(R.drawable.ic_ppv);
            temp.itemText.setText(getResources().getString(R.string.paypercall_title_lowercase));

            hideBadges(temp);
        }

        private void bindFavorites(final RowViewHolder temp) {
            temp.avatar.setImageResource(R.drawable.ic_star);
            temp.itemText.setText(getResources().getString(R.string.allfavorites_title_lowercase));

            hideBadges(temp);
        }

        private void bindFollowers(final RowViewHolder temp) {
            temp.avatar.setImageResource(R.drawable.ic_followers);
            temp.itemText.setText(getResources().getString(R.string.allfollowers_title_lowercase));

            hideBadges(temp);
        }

        /**
         * Hides the red dot, the live text, the join button, the invite icon and text, and the
         * sync icon so recycled rows show none of them.
         */
        private void hideBadges(final RowViewHolder temp) {
            temp.redDot.setVisibility(View.GONE);
            temp.liveText.setVisibility(View.GONE);
            temp.joinButton.setVisibility(View.GONE);
            temp.facebookInviteIcon.setVisibility(View.GONE);
            temp.inviteText.setVisibility(View.GONE);
            temp.syncIcon.setVisibility(View.GONE);
        }
    }
    /**
     * Holds the views of one contact row, found once at inflation and reused on every later bind.
     */
    private static class RowViewHolder {
        private TextView titleText;
        private RelativeLayout contactParent;
        private RelativeLayout titleRow;
        private RoundedImageView avatar;
        private TextView itemText;
        private ImageButton videoButton;
        private ImageButton titleIcon;
        private ImageView collapseIcon;
        private ImageView redDot;
        private TextView liveText;
        private TextView ppvPriceText;
        private ImageView joinButton;
        private ImageView facebookInviteIcon;
        private ImageView syncIcon;
        private TextView inviteText;

        public void resetRow() {
            titleRow.setVisibility(View.GONE);
            titleIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the popup's results as an action code and a target list. Code 10003 carries the
     * selected targets; 10001, 10002, 10005 and 10006 arrive with null.
     */
    public static interface ShareActionListener
    {
        public void onShareAction(int action, List<ShareTarget> shareTargets);
    }

}
