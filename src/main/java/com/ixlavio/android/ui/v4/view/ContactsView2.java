/*
 * Shows the signed-in user's cached contacts in a sorted, alphabet-indexed list with an inline
 * search bar, and opens profiles, favourites, a wider user search or calls from it. onPrepare
 * inflates the layout, finds the views and builds the adapter and search footer; onUpdate reads
 * those views, so it needs onPrepare to have run first, and then wires the listeners, creates the
 * AlphabetIndexController and loads the list. The view and its inner adapter share the people
 * list: filterPeople clears and refills it from the local contact cache, sorts it, passes it to
 * the section index and notifies the adapter. Search state lives in the adapter's searchText and
 * searchMode fields, which the query callbacks, the search icons and refreshPeopleList read or
 * write.
 */
package com.ixlavio.android.ui.v4.view;

import android.content.Context;
import android.content.Intent;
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
import com.ixlavio.android.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.android.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.ui.v4.fragments.ActivityResultListener;
import com.ixlavio.android.ui.v4.fragments.ResultForwarder;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsView2 extends BaseView implements SearchView.OnQueryTextListener, ResultForwarder {
    private final String TAG = ContactsView2.class.getSimpleName();

    private ListView listView, sectionListView;
    private ContactsAdapter adapter;
    private AlphabetIndexController sectionHelper;
    private DisplayImageOptions displayOptions;

    private RelativeLayout searchResultsFooter;
    private SearchView searchView;
    /**
     * Backing list for the adapter and the section index; filterPeople clears and refills this
     * same list object rather than assigning a new one.
     */
    private ArrayList<PeopleInfo> people = new ArrayList<PeopleInfo>();
    private ImageView cancelSearchIcon, searchIcon, callsIcon;
    private View searchPart, actionPart;
    private TextView chatsLabel;


    public ContactsView2(Context context) {
        super(context);
        Log.INFO(TAG, "");
        refresh();
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        Log.INFO(TAG, "");

        setContentView(R.layout.v4_oncam_contacts_view);
        listView = (ListView)findViewById(R.id.list);
        // This second lookup overwrites the first, so the ListView actually used is the one with
        // android.R.id.list.
        listView = (ListView) findViewById(android.R.id.list);
        sectionListView = (ListView) findViewById(R.id.contactlist_view_section);

        listView.setDivider(null);
        listView.setDividerHeight(0);

        adapter = new ContactsAdapter();

        // Footer row that leads to the wider user search; it is inflated with no parent and its
        // avatar is resized to the image_submedium dimension on both sides.
        searchResultsFooter = (RelativeLayout) View.inflate(activity, R.layout.v4_search_oncam_users, null);
        RoundedImageView avatar = (RoundedImageView) searchResultsFooter.findViewById(R.id.list_item_avatar);
        ViewGroup.LayoutParams layoutParams = avatar.getLayoutParams();
        layoutParams.height = (int) getResources().getDimension(R.dimen.image_submedium);
        layoutParams.width = (int) getResources().getDimension(R.dimen.image_submedium);
        avatar.setLayoutParams(layoutParams);

        listView.setDividerHeight(0);
        // The footer is added before setAdapter, which older ListView versions require for a
        // footer to be shown.
        listView.addFooterView(searchResultsFooter);
        listView.setAdapter(adapter);
        // The footer stays hidden until the search icon puts the screen into search mode.
        searchResultsFooter.setVisibility(View.GONE);

        cancelSearchIcon = (ImageView) findViewById(R.id.img_search_cancel);
        searchIcon = (ImageView) findViewById(R.id.img_search);
        searchPart = findViewById(R.id.view_search_part);
        actionPart = findViewById(R.id.view_action_part);
        chatsLabel = (TextView) findViewById(R.id.text_chats);
        searchView = (SearchView) findViewById(R.id.view_search);
        callsIcon = (ImageView) findViewById(R.id.img_calls);
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();
        Log.INFO(TAG, "");

        // The same placeholder avatar is used while loading, for an empty URL and on failure;
        // images are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar) // resource or drawable
                .showImageForEmptyUri(R.drawable.avatar) // resource or drawable
                .showImageOnFail(R.drawable.avatar) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        searchView.setOnQueryTextListener(this);

        // Switches the header from the action row to the search row, shows the footer, sets
        // searchMode and reloads the full list through refreshFilter's empty constraint.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked search icon");
                searchResultsFooter.setVisibility(View.VISIBLE);
                actionPart.setVisibility(View.GONE);
                chatsLabel.setVisibility(View.GONE);
                searchView.onActionViewExpanded();
                searchPart.setVisibility(View.VISIBLE);
                adapter.searchMode = true;
                refreshFilter();
            }
        });

        // Restores the action row and hides the footer. setQuery passes false so nothing is
        // submitted, and filterPeople("") brings back the unfiltered list and its section index.
        cancelSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked cancel search icon");
                chatsLabel.setVisibility(View.VISIBLE);
                searchResultsFooter.setVisibility(View.GONE);
                actionPart.setVisibility(View.VISIBLE);
                searchPart.setVisibility(View.GONE);
                searchView.setQuery("", false);
                searchView.clearFocus();
                adapter.searchMode = false;
                adapter.filterPeople("");
            }
        });

        // Hands the adapter's last filter text to the search screen as "search_string".
        searchResultsFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked the Search Oncam Users text after searching for " + adapter.searchText);
                activity.startActivity(new Intent(activity, OncamContactsSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("search_string", adapter.searchText));
            }
        });


        // Opens the tapped contact's profile. The id is stored as a string and parsed here, so a
        // non-numeric id would throw NumberFormatException.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                PeopleInfo peopleInfo = (PeopleInfo) adapter.getItem(position);
                if (peopleInfo != null && peopleInfo.getId() != null) {
                    searchView.clearFocus();
                    int peopleId = Integer.parseInt(peopleInfo.getId());
                    intent = new Intent(activity, OncamProfileActivity.class);
                    intent.putExtra("userid", peopleId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }
        });

        callsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFavourites();
            }
        });

        // The index controller is given both list views and the adapter, and is seeded with the
        // current people list before the first load fills it.
        sectionHelper = new AlphabetIndexController(activity, sectionListView, adapter, listView);
        sectionHelper.updateItems(people);

        // Runs filterPeople with the current searchText, which is "" on first load and so shows
        // every contact.
        loadPeople();
    }

    /**
     * Reloads the full contact list without touching the text in the SearchView.
     */
    public void resetSearch() {
        if (adapter != null) {
            adapter.filterPeople("");
        }
    }

    /**
     * filterPeople always returns true and already notifies the adapter, so notifyDataSetChanged
     * then runs a second time here.
     */
    private void enableSearchMode() {
        adapter.searchMode = true;

        if (adapter.filterPeople("")) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads every contact through an empty constraint; the boolean result is not used.
     */
    private void refreshFilter() {
        if (adapter.filterPeople("")) {
        }
    }

    public void loadPeople() {
        refreshPeopleList();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.DEBUG(TAG, "onQueryTextChange(" + newText + ")");
        forward(true, false, newText, null);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.DEBUG(TAG, "onQueryTextSubmit(" + query + ")");
        return forward(false, false, query, null);
    }

    @Override
    public boolean forward(boolean searching, boolean submitted, String query, ActivityResultListener listener) {
        if (searching) {
            adapter.searchMode = true;
            if (adapter.filterPeople(query)) {
            }
        } else {
            // Hide keyboard
            if (searchView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
            }
        }
        return true;
    }

    /**
     * Re-runs the current filter so the list reflects the cache while keeping the text the user
     * has typed.
     */
    public void refreshPeopleList() {
        Log.DEBUG(TAG, "refreshPeopleList (search: " + adapter.searchText + ")");
        adapter.filterPeople(adapter.searchText);
    }

    private void openFavourites() {
        Intent intent = new Intent(activity, OncamContactsFavouritesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public void clearSearch() {
        if (searchView != null) {
            UiUtils.hideSoftKeyboard(activity, searchView);
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
    }

    /**
     * Reads the outer people list directly and answers SectionIndexer calls by delegating to the
     * AlphabetIndexController.
     */
    class ContactsAdapter extends BaseAdapter implements SectionIndexer {
        private String searchText = "";
        /**
         * searchText holds the last constraint passed to filterPeople. showContactInfo decides
         * whether getView fills a row or hides it, and searchMode is set by the search controls.
         */
        private boolean showNames = true, showStatus = true, showCalls = true, showAvatars = true, showContactInfo = true, searchMode = false;

        @Override
        public int getCount() {
            return people.size();
        }

        @Override
        public Object getItem(int position) {
            return people.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        /**
         * Uses the view-holder pattern: child views are looked up once per inflated row and reused
         * when the ListView recycles it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContactViewHolder holder;

            if (convertView == null) {
                // Listeners are attached only here, once per inflated row; the contact for each
                // bind reaches them through the button tags.
                convertView = activity.getLayoutInflater().inflate(R.layout.v4_basic_recent_contact_list_element, null);
                holder = new ContactViewHolder();

                holder.title = (TextView )convertView.findViewById(R.id.list_item_title);
                holder.container = (LinearLayout) convertView.findViewById(R.id.list_contact_parent);
                holder.titleRow = (RelativeLayout) convertView.findViewById(R.id.rel_item_title);
                holder.avatar = (RoundedImageView) convertView.findViewById(R.id.list_item_avatar);
                holder.popupMessage = (TextView) convertView.findViewById(R.id.txt_popup_msg);
                holder.text = (TextView) convertView.findViewById(R.id.list_item_text);
                holder.activityMark = (ImageView) convertView.findViewById(R.id.list_item_activity_mark);
                holder.videoButton = (ImageView) convertView.findViewById(R.id.button_vedio);
                holder.dropInButton = (ImageView) convertView.findViewById(R.id.button_dropin);
                holder.titleIcon = (ImageView) convertView.findViewById(R.id.title_icon);
                holder.adminTitle = (TextView) convertView.findViewById(R.id.txt_admin_title);
                holder.notificationCount = (TextView)convertView.findViewById(R.id.notificationCountTextView);
                holder.duration = (TextView)convertView.findViewById(R.id.txt_duration);
                holder.progress = (ProgressBar)convertView.findViewById(R.id.progress_loading);

                // Hide unwanted elements
                convertView.findViewById(R.id.timeTextView).setVisibility(View.GONE);
                convertView.findViewById(R.id.notificationCountTextView).setVisibility(View.GONE);

                holder.msgNotiLayout = convertView.findViewById(R.id.msgNotiLayout);

                holder.videoButton.setOnClickListener(callClickListener);
                holder.dropInButton.setOnClickListener(callClickListenerSimple);

                convertView.findViewById(R.id.item_divider).setBackgroundColor(0x00000000);

                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder)convertView.getTag();
            }

            // A recycled row keeps whatever state the previous contact left, so these fields are
            // reset on every bind.
            holder.msgNotiLayout.setVisibility(View.VISIBLE);
            holder.notificationCount.setText("");
            holder.adminTitle.setVisibility(View.GONE);
            holder.duration.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.duration.setOnClickListener(null);

            PeopleInfo item = (PeopleInfo)getItem(position);

            if (item != null) {
                holder.container.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE); // hide by default
                holder.titleRow.setVisibility(View.GONE); // hide by default
                if (showContactInfo) {
                    holder.container.setVisibility(View.VISIBLE);
                    // An item whose isVisible is false still occupies a position in people, but
                    // its row collapses to nothing.
                    if (item.isVisible()) {
                        holder.container.setVisibility(View.VISIBLE);
                    } else {
                        holder.container.setVisibility(View.GONE);
                    }

                    // Both branches use INVISIBLE rather than GONE, so the button's space in the
                    // row is kept whatever getFromMe returns.
                    if (item.getFromMe() != null && item.getFromMe().equals("1")) {
                        holder.dropInButton.setVisibility(View.INVISIBLE);
                    } else {
                        holder.dropInButton.setVisibility(View.INVISIBLE);
                    }

                    UiUtils.setFullName(holder.text, item.firstName, item.lastName);

                    // Uses url1 unless it is null or empty, otherwise url2; if both are missing,
                    // displayOptions shows the placeholder avatar.
                    String imgUrl = item.getUrl1();
                    if (imgUrl == null || imgUrl.isEmpty() || imgUrl.equals("")) {
                        imgUrl = item.getUrl2();
                    }

                    ImageLoader.getInstance().displayImage(imgUrl, holder.avatar, displayOptions);

                    holder.videoButton.setVisibility(View.VISIBLE);

                    // The tags let the shared click listeners find the contact belonging to this
                    // row.
                    holder.videoButton.setTag(item);
                    holder.dropInButton.setTag(item);
                } else {
                    holder.container.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Rebuilds people from cached contacts in section "1" owned by the current user whose full
         * name contains the constraint (SQL LIKE "%" + constraint + "%"; for "an", both "Dana" and
         * "Ian" match). It needs sectionHelper, created in onUpdate, and a session user, and it
         * always returns true.
         */
        public boolean filterPeople(String constraint) {
            Log.TRACE(TAG, "performFilter(" + constraint + ")");

            people.clear();

            // Keeps only the first contact per user id; if the query returns the same userId
            // twice, the second is skipped.
            Set<String> addedUsers = new HashSet<String>();

            List<UserContact> contacts1 = CacheHelper.getInstance(activity).getUserContactDao().queryBuilder().where(
                    UserContactDao.Properties.Section.eq("1"),
                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                    UserContactDao.Properties.FullName.like("%" + constraint + "%")
            ).list();

            if (contacts1 != null) {
                for (UserContact obj : contacts1) {
                    if (!addedUsers.contains(obj.getUserId())) {
                        people.add(new PeopleInfo(obj));
                        addedUsers.add(obj.getUserId());
                    }
                }
            } else {
                Log.DEBUG(TAG, "null peopleInfos");
            }

            // Stored so refreshPeopleList and the search footer reuse the same text.
            searchText = constraint;

            // Sorting happens before the index update so that section positions match the order
            // the rows are shown in.
            ListSorter.sortByName(people);
            sectionHelper.updateItems(people);

            // The letter index is shown only for the unfiltered list; any non-empty constraint
            // hides it.
            if (sectionListView != null) {
                if (constraint != null && constraint.length() > 0) {
                    sectionListView.setVisibility(View.GONE);
                } else {
                    sectionListView.setVisibility(View.VISIBLE);
                }
            }
            // The outer adapter field is this same instance, so this notifies the list view that
            // owns it.
            adapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public Object[] getSections() {
            return sectionHelper.getSectionTitles();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            return sectionHelper.findPositionForSection(sectionIndex, people);
        }

        @Override
        public int getSectionForPosition(int itemIndex) {
            return sectionHelper.getSectionForPosition(itemIndex);
        }

        /**
         * Dispatches on the tag type: a PeopleInfo starts a private 1:1 call, and a
         * PrivateRoomInfo starts a group call for its room. Rows in this adapter tag the button
         * with a PeopleInfo.
         */
        private final View.OnClickListener callClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "onClick");
                if (v.getTag() == null) {

                    Log.ERROR(TAG, "null");
                } else if (v.getTag() instanceof PeopleInfo) {
                    Log.DEBUG(TAG, "User clicked to start private 1:1 call from chats screen");
                    PeopleInfo item = (PeopleInfo) v.getTag();
                    if (item != null) {
                        Log.TRACE(TAG, "valid");
                        OncamLiveChat.startPrivateCall(
                                activity,
                                item.onlineOfflinestatus,
                                item.userid,
                                item.username,
                                item.firstName,
                                item.lastName,
                                item.getUrl1(),
                                item.getUrl2(),
                                null,
                                null
                        );
                    } else {
                        Log.ERROR(TAG, "null");
                    }
                } else if (v.getTag() instanceof PrivateRoomInfo) {
                    Log.DEBUG(TAG, "User clicked to start private group call from chats screen");
                    PrivateRoomInfo item = (PrivateRoomInfo) v.getTag();
                    if (item != null) {
                        Log.DEBUG(TAG, "roomId: " + item.roomId);
                        OncamLiveChat.startGroupCall(activity, item.roomId, null, 2002, null, null);
                    } else {
                        Log.ERROR(TAG, "null");
                    }
                } else {
                    Log.ERROR(TAG, "unexpected type");
                }
            }
        };

        /**
         * Casts the tag straight to PeopleInfo, so any other tag type throws ClassCastException.
         * The online flag it passes is whether onlineOfflinestatus equals 1.
         */
        private final View.OnClickListener callClickListenerSimple = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "onClick");
                PeopleInfo item = (PeopleInfo) v.getTag();

                if (item != null) {
                    Log.TRACE(TAG, "valid");
                    OncamLiveChat.startDirectCall(
                            activity,
                            item.onlineOfflinestatus == 1,
                            item.userid,
                            item.username,
                            item.firstName,
                            item.lastName,
                            item.getUrl1(),
                            item.getUrl2(),
                            false
                    );
                } else {
                    Log.TRACE(TAG, "null");
                }
            }
        };
    }

    /**
     * Holds the child views found in getView so that recycled rows skip findViewById.
     */
    private class ContactViewHolder {
        TextView title, text, adminTitle, notificationCount, timeLabel, popupMessage, duration;
        RoundedImageView avatar;
        ImageView activityMark, videoButton, dropInButton, titleIcon;
        LinearLayout container;
        RelativeLayout titleRow;
        ProgressBar progress;
        View msgNotiLayout;
    }
}
