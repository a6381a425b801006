/*
 * Shows the user's cached contacts as a searchable, alphabet-indexed list in which rows are either
 * toggled into a member selection or, in chat mode, open a conversation. Contacts are read from
 * the local cache in loadContacts, posted to the UI thread by updateFollowers, stored by
 * refreshFollowers and narrowed by FollowerAdapter.filterFollowers into filteredFollowers, which
 * the adapter and the alphabet index both read. The host activity's flags, read in
 * onActivityCreated, choose the mode, so onCreateView must run first to build the header that
 * holds the group image. Selected ids drive the checkmarks and a collage of up to six avatars that
 * buildGroupBitmaps draws on the UI thread.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.ui.controls.AlphabetIndexController;
import com.ixlavio.android.ui.v4.JoinGroupByPassCodeStepOne;
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.ui.v4.OncamGroupAddMembersActivity;
import com.ixlavio.android.ui.v4.OncamGroupListActivity;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ImageCollage;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lists the user's contacts to pick members for a group or to start a private chat.
 */
public class OncamGroupAddMembersFragment extends ListWithTopViewFragment
        implements AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener {
    private static final String TAG = OncamGroupAddMembersFragment.class.getSimpleName();

    /**
     * Read once when the fragment is built, so the id stays fixed for this fragment's lifetime.
     */
    protected int currentUserId = OncamApplication.getInstance().getSession().getUserId();

    protected FollowerAdapter followerAdapter = new FollowerAdapter();
    /**
     * Master list of every loaded contact. It is wrapped so each call locks on the list itself,
     * and refreshFollowers and filterFollowers also lock on it while they read or rewrite the
     * whole list.
     */
    protected List<FollowerInfo> allFollowers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the same list object as allFollowers, so clearing through the reference changes the
     * list the lookups scan.
     */
    protected AtomicReference<List<FollowerInfo>> allFollowersRef = new AtomicReference<>(allFollowers);
    public AlphabetIndexController sectionAdapter;
    public ListView contactListView;
    /**
     * What the rows show: the contacts left after removing existing members and applying the
     * search query, sorted by name. Positions in onItemClick and the section index refer to this
     * list.
     */
    protected List<FollowerInfo> filteredFollowers = new ArrayList<>();
    protected AtomicReference<List<FollowerInfo>> filteredFollowersRef = new AtomicReference<>(filteredFollowers);

    protected String query = null;
    private EditText searchEditText = null;
    public boolean chatMode = false;
    /**
     * User ids currently checked. When members are being added to a group, it starts with the
     * group's existing members.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    private List<Integer> excludedIds = new ArrayList<>();
    private Bitmap groupBitmap;
    private TextView selectedUserText;
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Cropped avatars for the group collage, keyed by user id. buildGroupBitmaps puts the current
     * user first and stops adding at six entries.
     */
    Map<Integer, Bitmap> avatarBitmaps = new HashMap<>();
    /**
     * True only when the host activity is not in private chat mode, and it gates updateGroupImage.
     */
    private boolean addMembersEnabled = false;
    private Button joinGroupButton;
    public String groupName;
    public String groupId;
    private Button selectGroupButton;
    public String imageUrl = "";
    private RoundedImageView groupImageView;
    private DisplayImageOptions imageOptions;
    private ProgressDialog progressDialog;
    private LinearLayout topView;
    private LinearLayout searchLayout;
    private SearchView searchView;

    /**
     * Entry point for contact data from any thread. Exceptions, including a missing activity after
     * detach, are handed to the application's exception trap.
     */
    public void updateFollowers(final List<FollowerInfo> followers) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshFollowers(followers);
                }
            });
        } catch (Exception ex) {
            OncamApplication.exceptionTrap(ex);
        }
    }

    /**
     * Replaces the master list with the given contacts under its lock, then filters again with the
     * current query, lowercased and trimmed, so the visible rows follow the latest search.
     */
    protected void refreshFollowers(List<FollowerInfo> followers) {
        synchronized (allFollowers) {
            allFollowersRef.get().clear();
            allFollowersRef.get().addAll(followers);
        }
        // A null query becomes an empty string because filterFollowers calls isEmpty on its
        // argument.
        followerAdapter.filterFollowers(query != null ? query.toLowerCase().trim() : "");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (searchEditText != null) {
            searchEditText.clearFocus();
        }
        // The alphabet index is fed the filtered list the adapter shows.
        if (sectionAdapter != null) {
            sectionAdapter.updateItems(filteredFollowers);
        }
    }

    /**
     * Reads contacts owned by the given user whose section is "1" or "0" and whose type is not
     * "group". When this runs on the UI thread, as it does from onActivityCreated, the update
     * posted by updateFollowers runs at once.
     */
    protected void loadContacts(final int userId) {
        UserContactDao dao ;
        String[] sections;
        List<UserContact> favorites;
        CacheHelper cacheHelper = CacheHelper.getInstance(getActivity());
        dao = cacheHelper.getUserContactDao();
        sections = new String[]{"1", "0"};
        favorites = dao.queryBuilder()
                .where(UserContactDao.Properties.Section.in(sections),
                        UserContactDao.Properties.ContactType.notEq("group"),
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(userId))).list();

        List<FollowerInfo> fuseList = new ArrayList<>(favorites != null ? favorites.size() : 0);
        // Keyed by user id, so duplicate contacts collapse into one entry and the last one read
        // wins. Two cached rows for user 42, for example, yield a single row.
        Map<Integer, FollowerInfo> fuseMap = new HashMap<>();

        if (favorites != null && !favorites.isEmpty()) {
            for (UserContact userContact: favorites) {
                try {
                    FollowerInfo followerInfo = new FollowerInfo(userContact);
                    fuseMap.put(followerInfo.user_id, followerInfo);
                } catch (Exception ex) {
                    // A contact that cannot be converted is logged and skipped, so one bad row
                    // does not stop the rest from loading.
                    CommonUtils.printStackTrace(ex);
                }
            }

            // The map's values are copied into a new list before they cross to the UI thread.
            updateFollowers(new CopyOnWriteArrayList<FollowerInfo>(fuseMap.values()));
        } else {
            // On an empty or null result no update is posted, so the list keeps its current state.
            // The progress dialog is still dismissed.
            Log.DEBUG(TAG, "null favorites list");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView go on with its default submit handling after the
        // list is filtered.
        this.query = query;
        followerAdapter.filterFollowers(this.query != null ? this.query.toLowerCase().trim() : "");
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters on every keystroke. Returning true marks the change as handled.
        this.query = query;
        followerAdapter.filterFollowers(this.query != null ? this.query.toLowerCase().trim() : "");
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        setMenuVisibility(true);

        // Every avatar load shows the default avatar drawable while loading, for an empty URL and
        // on failure, and results are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * Sets up the list, starts loading, wires search, builds the alphabet index and then picks the
     * mode from the host activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if( args == null ) {
            args = getActivity().getIntent().getExtras();
        }

        // Shown before loading and non-cancelable. It is dismissed once loading finishes.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        progressDialog.setCancelable(false);

        getListView().setFastScrollEnabled(false);
        getListView().setDivider(getResources().getDrawable(R.drawable.transperent_color));
        // The adapter is attached before loadContacts so the rows appear as soon as the filtered
        // list is filled.
        setAdapterSafely(followerAdapter);
        loadContacts(currentUserId);

        getListView().setOnItemClickListener(this);

        searchView = (SearchView) getView().findViewById(R.id.searchView);
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
        //open search view listener
        getView().findViewById(R.id.searchTextView).setOnClickListener(new SearchOpenListener());
        //search view opened trigger
        searchView.setOnSearchClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getView().findViewById(R.id.searchTextView).setVisibility(View.GONE);
                    }
                });

        //search view closed trigger
        searchView.setOnCloseListener(
                new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        getView().findViewById(R.id.searchTextView).setVisibility(View.VISIBLE);
                        return false;
                    }
                });
        // alphabetical index list

        contactListView = (ListView) getView().findViewById(R.id.contactlist_view_section);

        // The index reads section data from followerAdapter and scrolls the main list, while the
        // separate contactListView shows the letters.
        sectionAdapter = new AlphabetIndexController(getActivity(), contactListView, followerAdapter, getListView());

        sectionAdapter.updateItems(filteredFollowers);

        joinGroupButton = (Button) getView().findViewById(R.id.joinGroupButton);
        selectGroupButton = (Button) getView().findViewById(R.id.selectGroupButton);
        if(!imageUrl.isEmpty() && !imageUrl.equals("")){
            ImageLoader.getInstance().displayImage(imageUrl, groupImageView, imageOptions);
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof OncamGroupAddMembersActivity) {
            // A new group shows the button for choosing an existing group and links both buttons
            // to other screens. Private chat turns on chatMode. In any other case the group's
            // existing members are preselected.
            if( ((OncamGroupAddMembersActivity) activity).isCreatingNewGroup() ) {
                selectGroupButton.setVisibility(View.VISIBLE);
                joinGroupButton.setOnClickListener(new JoinByPassCodeListener());
                selectGroupButton.setOnClickListener(new GroupListOpenListener());
            } else if( ((OncamGroupAddMembersActivity) activity).isPrivateChat() ) {
                chatMode = true;
            }else{
                for(RoomMemberInfo member: ((OncamGroupAddMembersActivity) getActivity()).existingMembers){
                    // Member jids are parsed as integer user ids, so a jid that is not a number
                    // throws NumberFormatException here.
                    selectedIds.add(Integer.parseInt(member.jid));
                }
            }
              addMembersEnabled = true;

            // Checked after addMembersEnabled is set, so private chat always ends with adding
            // disabled and chatMode on.
            if( ((OncamGroupAddMembersActivity) activity).isPrivateChat() ){

                chatMode = true;
                addMembersEnabled = false;
            }
        }
    }

    /**
     * Creates the list view with the selected users overview and the search bar
     * @param inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The header and search bar are inflated into the base layout's containers.
        // onActivityCreated later finds the search views and buttons by id.
        topView = (LinearLayout) view.findViewById(R.id.listfrag_topview);

        View overview = inflater.inflate(R.layout.layout_to_show_selected_user, null);
        selectedUserText = (TextView) overview.findViewById(R.id.selectedUserTextView);
        groupImageView = (RoundedImageView) overview.findViewById(R.id.groupImageView);
        selectedUserText.setMovementMethod(android.text.method.ScrollingMovementMethod.getInstance());
        // Lets the selected-users text scroll inside a scrolling parent. On press the parent is
        // stopped from taking the gesture, and on release it may take it again. The listener then
        // passes the event to the view and consumes it.
        selectedUserText.setOnTouchListener(new View.OnTouchListener() {

            // Setting on Touch Listener for handling the touch inside the scrolling text
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                v.onTouchEvent(event);
                return true;

            }
        });
        // The header is added while the container is visible, then the container and the header
        // are both hidden until something shows them.
        topView.setVisibility(View.VISIBLE);
        topView.addView(overview);
        topView.setVisibility(View.GONE);
        overview.setVisibility(View.GONE);

        searchLayout = (LinearLayout) view.findViewById(R.id.searchLinearLayout);
        View searchViewOverview = inflater.inflate(R.layout.v4_search_layout, null);
        searchLayout.addView(searchViewOverview);
        searchLayout.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setFastScrollEnabled(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Positions index filteredFollowers, the list the adapter renders, not the master list.
        if (chatMode) {
            FollowerInfo item = filteredFollowers.get(pos);
            // Opens a conversation with the tapped contact. The chat address is the user id joined
            // with a fixed domain suffix, and the profile image extras come from UiUtils.
            getActivity().startActivity(new Intent(getActivity(), OncamConversationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("userid", item.user_id + "@chat.example")
                    .putExtra("username", item.username)
                    .putExtra("firstname", item.firstName)
                    .putExtra("lastname", item.lastName)
                    .putExtra("userimage1", UiUtils.getUserInfoProfileImg1(item.user_id, getActivity()))
                    .putExtra("userimage2", UiUtils.getUserInfoProfileImg2(item.user_id, getActivity())));
        } else {
            toggleMember(filteredFollowers.get(pos).user_id);
        }
    }

    /**
     * Adds the id if absent, otherwise removes it. Removing also drops the id from excludedIds and
     * its cached avatar, and clears bitmapList so the next collage build starts from
     * avatarBitmaps. Adding builds no avatar; that waits until updateGroupImage runs.
     */
    private void toggleMember(int userId) {
        if (selectedIds.contains(userId)) {
            // Integer.valueOf makes this remove the object and not the element at index userId.
            selectedIds.remove(Integer.valueOf(userId));
            if (excludedIds.contains(userId)) {
                excludedIds.remove(Integer.valueOf(userId));
            }
            if (avatarBitmaps.containsKey(userId)) {
                avatarBitmaps.remove(userId);
                bitmapList.clear();
            }
        } else {
            selectedIds.add(Integer.valueOf(userId));
        }
        // Redraws the rows so the checkmark follows the new selection.
        adapter.notifyDataSetChanged();
    }

    class SearchOpenListener implements View.OnClickListener
    {
        @Override
        public void onClick(View arg0)
        {
            // Opens the SearchView as if its icon had been tapped and gives it focus, then hides
            // the placeholder text.
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
            getView().findViewById(R.id.searchTextView).setVisibility(View.GONE);
        }
    }

    class GroupListOpenListener implements View.OnClickListener
    {
        @Override
        public void onClick(View arg0)
        {
            getActivity().startActivity(new Intent(getActivity(), OncamGroupListActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    class JoinByPassCodeListener implements View.OnClickListener
    {
        @Override
        public void onClick(View arg0)
        {
            Intent intent = new Intent(getActivity(), JoinGroupByPassCodeStepOne.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Rebuilds the collage only while adding members and while fewer than six avatars are cached.
     * Once six are cached, later selections do not change the image.
     */
    public void updateGroupImage() {
        if( addMembersEnabled ) {
            if (avatarBitmaps.size() < 6) {
                buildGroupBitmaps(true);
            }
        }
    }

    /**
     * Runs on the UI thread. When the cache is empty, the current user's avatar goes in first. It
     * then adds avatars for selected ids not yet cached until six entries exist and redraws the
     * grid when something changed or showSpinner is set. Both callers pass true.
     */
    private void buildGroupBitmaps(final boolean showSpinner) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean changed = false;

                    if( avatarBitmaps.isEmpty() ) {
                        Bitmap scaledAvatar, avatarForPadding = UiUtils.loadBitMapImage(currentUserId, getActivity());
                        if (avatarForPadding == null) {
                            // A user without a stored avatar gets the bundled user drawable, so
                            // the collage always has an image for each slot.
                            avatarForPadding = BitmapFactory.decodeResource(getActivity().getResources(),
                                    R.drawable.ic_user_pressed);
                        }

                        // first scale bitmap to the large canvas
                        scaledAvatar = Bitmap.createScaledBitmap(avatarForPadding, 660, 660, false);

                        // now decide on where to crop the bitmap to fit the small canvas

                        int calcX = (scaledAvatar.getWidth() - ImageCollage.CANVAS_SIDE) / 2;
                        // Centers a CANVAS_SIDE square inside the 660-pixel scaled image. With a
                        // side of 600, for example, calcX and calcY are both 30, keeping the
                        // middle 600 by 600 area. A side larger than 660 would make the offsets
                        // negative and createBitmap would throw.
                        int calcY = (scaledAvatar.getHeight() - ImageCollage.CANVAS_SIDE) / 2;

                        Bitmap croppedAvatar = Bitmap.createBitmap(scaledAvatar, calcX, calcY, ImageCollage.CANVAS_SIDE, ImageCollage.CANVAS_SIDE);
                        // scale the cropped bitmap back to the large canvas
                        final Bitmap preAvatar = Bitmap.createScaledBitmap(croppedAvatar, 660, 660, false);

                        avatarBitmaps.put(currentUserId, preAvatar);
                    }

                    // The loop stops at six cached avatars, so with the current user included at
                    // most five selected users appear. Ids are taken in selection order.
                    for (int i = 0; i < selectedIds.size() && avatarBitmaps.size() < 6; i++) {
                        if (!avatarBitmaps.containsKey(selectedIds.get(i))) {
                            Bitmap avatar = UiUtils.loadBitMapImage(selectedIds.get(i), getActivity());
                            if (avatar == null) {
                                avatar = BitmapFactory.decodeResource(getActivity().getResources(),
                                        R.drawable.ic_user_pressed);
                            }
                            changed = true;
                            // first scale bitmap to the large canvas
                            Bitmap scaledAvatar = Bitmap.createScaledBitmap(avatar, 660, 660, false);

                            // now decide on where to crop the bitmap to fit the small canvas

                            int calcX = (scaledAvatar.getWidth() - ImageCollage.CANVAS_SIDE) / 2;
                            int calcY = (scaledAvatar.getHeight() - ImageCollage.CANVAS_SIDE) / 2;

                            Bitmap croppedAvatar = Bitmap.createBitmap(scaledAvatar, calcX, calcY, ImageCollage.CANVAS_SIDE, ImageCollage.CANVAS_SIDE);
                            // scale the cropped bitmap back to the large canvas
                            final Bitmap preAvatar = Bitmap.createScaledBitmap(croppedAvatar, 660, 660, false);

                            avatarBitmaps.put(selectedIds.get(i), preAvatar);
                        }
                    }
                    bitmapList.clear();
                    bitmapList.addAll(avatarBitmaps.values());
                    // A collage is never drawn from an empty list. The default drawable stands in
                    // when no avatar is cached.
                    if(bitmapList.isEmpty()){
                        Bitmap avatar = BitmapFactory.decodeResource(getActivity().getResources(),
                                R.drawable.ic_user_pressed);
                        bitmapList.add(avatar);
                    }
                    if (changed || showSpinner) {

                        groupBitmap = ImageCollage.drawGrid(bitmapList);
                    }
                }
            });
        } catch (Exception ex) {
            OncamApplication.exceptionTrap(ex);
        }
    }

    /**
     * When called on the UI thread, runOnUiThread runs the build at once, so groupBitmap may
     * already be set by the second check. From another thread the build is queued and the image is
     * set only on a later call.
     */
    public void showGroupImage() {
        if (groupBitmap == null) {
            buildGroupBitmaps(true);
        }
        if (groupBitmap != null) {
            groupImageView.setImageBitmap(groupBitmap);
        }
    }

    public List<String> getSelectedUserIds() {
        List<String> selectedUserIdsList = new ArrayList<>();
        for(int index = 0; index < selectedIds.size(); index++)
        {
            selectedUserIdsList.add(String.valueOf(selectedIds.get(index)));
        }
        return selectedUserIdsList;
    }

    /**
     * Returns the last word of each selected contact's full name. For "First Middle Last" the text
     * after the final space, trimmed, gives "Last". Names with no space, and ids not found in
     * allFollowers, add nothing, so the result can be shorter than the selection.
     */
    public List<String> getSelectedNames() {
        List<String> namesList = new ArrayList<>();
        for(int index = 0; index < selectedIds.size(); index++)
        {
            String fullname = getNameForId(selectedIds.get(index));
            String lastName = "";
            if(fullname != null && fullname.lastIndexOf(" ") != -1) {
                lastName = fullname.substring(fullname.lastIndexOf(" ")).trim();
            }
            if(lastName != null && lastName.length() > 0) {
                namesList.add(lastName);
            }
        }
        return namesList;
    }

    /**
     * Linear scan of the master list. The first match wins and an unknown id yields an empty
     * string.
     */
    private String getNameForId(int id) {
        String name = "";
        for (FollowerInfo follower : allFollowers) {
            if (follower.user_id == id) {
                name = follower.name;
                break;
            }
        }
        return name;
    }

    private FollowerInfo findFollower(int id) {
        FollowerInfo followerInfo = null;
        for (FollowerInfo follower : allFollowers) {
            if (follower.user_id == id) {
                followerInfo = follower;
                break;
            }
        }
        return followerInfo;
    }

    /**
     * Falls back to the current user's stored avatar when no collage has been built, and keeps it
     * so later calls return the same bitmap.
     */
    public Bitmap getGroupBitmap() {
        if( groupBitmap == null )
            groupBitmap = UiUtils.loadBitMapImage(currentUserId, getActivity());
        return groupBitmap;
    }

    /**
     * Renders filteredFollowers through filteredFollowersRef and supplies section data from the
     * alphabet index.
     */
    class FollowerAdapter extends BaseAdapter implements SectionIndexer {
        @Override
        public int getCount() {
            return filteredFollowersRef.get().size();
        }

        @Override
        public Object getItem(int i) {
            return filteredFollowersRef.get().get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.v4_addgroup_followings_list_element, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) view.findViewById(R.id.list_item_avatar);
                holder.nameText = (TextView) view.findViewById(R.id.list_item_text);
                holder.usernameText = (TextView) view.findViewById(R.id.list_item_text_username);
                holder.activityMark = (ImageView) view.findViewById(R.id.list_item_activity_mark);
                if( chatMode )
                    holder.activityMark.setVisibility(View.GONE);
                holder.usernameText.setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.nameText.setText(R.string.empty);
            holder.activityMark.setVisibility(View.VISIBLE);

            final FollowerInfo follower = (FollowerInfo) getItem(i);
            if (follower == null) return view;

            ImageLoader.getInstance().displayImage(follower.thumbimage, holder.avatar, imageOptions);

            // The checkmark's selected state mirrors selectedIds. Tapping the mark toggles the
            // same selection that a row tap does outside chat mode.
            holder.activityMark.setSelected(selectedIds.contains(follower.user_id));
            holder.activityMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMember(follower.user_id);
                }
            });
            if( chatMode )
                holder.activityMark.setVisibility(View.GONE);

            UiUtils.setFullName(holder.nameText, follower.name);

            return view;
        }

        /**
         * Rebuilds filteredFollowers from the master list. It first keeps only contacts whose id
         * is not among the host activity's existing members, then keeps those whose name,
         * username, first name, last name or "first last" contains the query. Callers pass a
         * lowercased, trimmed, non-null query. The host must be an OncamGroupAddMembersActivity,
         * or the cast throws.
         */
        public boolean filterFollowers(String query) {
            filteredFollowers.clear();
            synchronized (allFollowersRef.get()) {
                List<FollowerInfo> allFollowers = allFollowersRef.get();
                List<RoomMemberInfo> existingMembers= ((OncamGroupAddMembersActivity) getActivity()).existingMembers;
                List<FollowerInfo> removedMembers = new ArrayList<>();
                // With no existing-members list, every contact is a candidate.
                if(existingMembers != null) {
                    for (int i = 0; i < allFollowers.size(); i++) {
                        boolean isExist = false;
                        if (existingMembers != null) {
                            for (int x = 0; x < existingMembers.size(); x++) {
                                if (existingMembers.get(x).jid.equals(String.valueOf(allFollowers.get(i).user_id))) {
                                    isExist = true;
                                    break;
                                }
                            }
                        }
                        if (!isExist) {
                            removedMembers.add(allFollowers.get(i));
                        }
                    }
                }else{
                    removedMembers.addAll(allFollowers);
                }
                if (!query.isEmpty()) {
                    for (int i = 0; i < removedMembers.size(); i++) {
                        FollowerInfo f = removedMembers.get(i);
                        String name = f.name != null ? f.name.toLowerCase() : "";
                        String username = f.username != null ? f.username.toLowerCase() : "";
                        String firstName = f.firstName != null ? f.firstName.toLowerCase() : "";
                        String lastName = f.lastName != null ? f.lastName.toLowerCase() : "";

                        // Matching "first last" lets a query that spans both names hit. For
                        // example "jo sm" matches first name "John" with last name "Smith".
                        if (name.contains(query) || username.contains(query) || firstName.contains(query)
                                || lastName.contains(query)
                                || (firstName + " " + lastName).contains(query)) {

                            filteredFollowers.add(f);
                        }
                    }
                } else {
                    filteredFollowers.addAll(removedMembers);
                }

                // Sorting happens after filtering, so positions stay in name order, which is the
                // order the alphabet index uses.
                FollowerInfo.sortListByFirstNameLastName(filteredFollowers);
            }

            notifyDataSetChanged();
            if (contactListView != null) {
                // The letter index is hidden while a query is active and shown again when the
                // query is empty.
                if (query != null && query.length() > 0) {
                    contactListView.setVisibility(View.GONE);
                } else {
                    contactListView.setVisibility(View.VISIBLE);
                }
            }
            return true;
        }

        @Override
        public Object[] getSections() {
            return sectionAdapter.getSectionTitles();
        }

        @Override
        public int getPositionForSection(int section) {
            return sectionAdapter.findPositionForSection(section, filteredFollowers);
        }

        @Override
        public int getSectionForPosition(int position) {
            return sectionAdapter.getSectionForPosition(position);
        }

        class ViewHolder {
            ImageView avatar;
            TextView nameText;
            TextView usernameText;
            ImageView activityMark;
        }
    }
}
