/*
 * Builds the recent-chats screen: one ListView whose inner ChatListAdapter lays out five section
 * lists (searchResults, groupRooms, recentPeople, favouriteRooms, secretContacts) as one flat run
 * of positions, each section being a header position followed by its entries. The filter methods
 * fill those shared lists from the UserContactDao cache for the current user and then notify the
 * adapter. getView binds each position and, for rows with pending media, also starts background
 * downloads and offers in-place playback. List taps open conversation or chat-room screens, and
 * header taps toggle section expansion. onPrepare must run first to create the views and the
 * adapter; onUpdate then attaches listeners and calls refreshData, which reads that adapter.
 */
package com.ixlavio.android.ui.v4.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.Conversation;
import com.ixlavio.android.model.DaoIdentified;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.network.WSFileManager;
import com.ixlavio.android.network.WSPoolManager;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamChatRoomActivity;
import com.ixlavio.android.ui.v4.OncamContactsChatActivity;
import com.ixlavio.android.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.android.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.ui.v4.OncamGroupAddMembersActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.base.BaseView;
import com.ixlavio.android.ui.v4.dataset.DataSetManager;
import com.ixlavio.android.ui.v4.dataset.DataSetManager.SimpleCallback;
import com.ixlavio.android.ui.v4.fragments.ActivityResultListener;
import com.ixlavio.android.ui.v4.fragments.ResultForwarder;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text typed in the SearchView arrives through onQueryTextChange, and filter text from elsewhere
 * can arrive through forward. Both routes end in ChatListAdapter.filterContacts, which rebuilds
 * the section lists this class shares with the adapter.
 */
public class RecentChatsView extends BaseView implements OnQueryTextListener, ResultForwarder {

    private final String logTag = RecentChatsView.class.getSimpleName();

    /**
     * Every tap that opens a person's conversation asks this singleton for Conversation records.
     * The activity is started inside SimpleCallback.onResults, so a screen opens only after the
     * lookup answers, and an error only reaches exceptionTrap.
     */
    private final DataSetManager conversationDataset = DataSetManager.getInstance(OncamApplication.getInstance());

    private TextView chatsTitle;
    private ChatListAdapter adapter;
    private View searchPart;
    private View actionPart;
    private LinearLayout mediaPart;
    private ImageView addFriendsButton;
    public ImageView homeButton;
    private ImageView searchButton, cancelSearchButton;
    private ImageView chatButton;
    private RelativeLayout searchUsersFooter;
    private SearchView searchView;
    private MediaPlaybackView mediaPlayer;
    private DisplayImageOptions avatarOptions;
    private ListView listView;
    /**
     * Read by the first-section branch of the item click handler, which opens the conversation
     * screen only while this is false; onUpdate sets it back to false each time it runs.
     */
    private boolean active;
    /**
     * These five lists are the adapter's data. getCount, getItem, getView and onItemClick all
     * derive positions from their current sizes, so any change to them must be followed by
     * notifyDataSetChanged before the list lays out again. searchResults is typed as DaoIdentified
     * because filterContacts puts both PeopleInfo and PrivateRoomInfo into it.
     */
    private ArrayList<DaoIdentified> searchResults = new ArrayList<>();
    private ArrayList<PeopleInfo> recentPeople = new ArrayList<>();
    private ArrayList<PrivateRoomInfo> groupRooms = new ArrayList<>();
    private ArrayList<PrivateRoomInfo> favouriteRooms = new ArrayList<>();
    private ArrayList<PeopleInfo> secretContacts = new ArrayList<>();
    private boolean initialized = false;
    private int refreshCount = 0;
    /**
     * Formats message times in bindUnreadState on a twelve-hour clock with an AM/PM marker in the
     * configuration locale; for example, a timestamp at 14:05 local time prints as 02:05 PM. The
     * field initializer runs after the BaseView constructor, which is why getResources is already
     * usable here.
     */
    private DateFormat timeFormat = new SimpleDateFormat("hh:mm a", getResources().getConfiguration().locale);

    /**
     * refresh is inherited from BaseView. It is called only after super(context) returns, so every
     * field initializer above has already run.
     */
    public RecentChatsView(Context context) {
        super(context);
        Log.INFO(logTag, "");
        refresh();
    }

    /**
     * Inflates the layout, looks up every view and creates the adapter. It must run before
     * onUpdate, which attaches listeners to these fields and refreshes data through the adapter.
     */
    @Override
    protected void onPrepare() {
        super.onPrepare();
        Log.INFO(logTag, "");
        setContentView(R.layout.v4_oncam_recent_view);
        listView = (ListView) findViewById(android.R.id.list);
        // With no divider and zero height, section headers and collapsed rows that still occupy
        // list positions leave no lines between them.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new ChatListAdapter();
        searchUsersFooter = (RelativeLayout) View.inflate(activity, R.layout.v4_search_oncam_users, null);

        // make the logo a little bit smaller
        RoundedImageView image = (RoundedImageView) searchUsersFooter.findViewById(R.id.list_item_avatar);
        // The footer's avatar is shrunk to the image_submedium dimension for both width and height
        // before the footer is attached to the list.
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        layoutParams.height = (int) getResources().getDimension(R.dimen.image_submedium);
        layoutParams.width = (int) getResources().getDimension(R.dimen.image_submedium);
        image.setLayoutParams(layoutParams);
        // The footer is added before setAdapter. Older Android releases reject addFooterView once
        // an adapter is set, so keep this order.
        listView.addFooterView(searchUsersFooter);
        listView.setAdapter(adapter);
        // Stays hidden until the search button shows it; the cancel button hides it again.
        searchUsersFooter.setVisibility(View.GONE);
        searchPart = findViewById(R.id.view_search_part);
        actionPart = findViewById(R.id.view_action_part);
        searchView = (SearchView) findViewById(R.id.view_search);
        cancelSearchButton = (ImageView) findViewById(R.id.img_search_cancel);
        searchButton = (ImageView) findViewById(R.id.img_search);
        addFriendsButton = (ImageView) findViewById(R.id.img_add_friends);
        homeButton = (ImageView) findViewById(R.id.img_homebtn);
        // Hidden from the start, even though onUpdate still gives it a click listener. The field
        // is public, so code outside this class can change its visibility.
        homeButton.setVisibility(View.GONE);
        chatButton = (ImageView) findViewById(R.id.img_chat);
        mediaPart = (LinearLayout) findViewById(R.id.view_media_part);
        chatsTitle = (TextView) findViewById(R.id.text_chats);
    }

    public void onPrivateRoomsUpdated(List<PrivateRoomInfo> rooms) {
    }

    /**
     * Maps positions onto the five outer section lists in a fixed order: searchResults,
     * groupRooms, recentPeople, favouriteRooms and then secretContacts. Each section takes one
     * header position plus one per element, and a header position remains even when the list is
     * empty. Headers and entries share one row layout; the code toggles visibility between the
     * title part and the contact part.
     */
    class ChatListAdapter extends BaseAdapter {
        /**
         * Last constraint given to a filter method. refreshPeopleList re-applies it, and the
         * footer click passes it on as the search_string extra.
         */
        private String filterText = "";
        /**
         * The expansion flags all start true and are flipped by header taps in onItemClick. A
         * collapsed section keeps its positions, but getView sets its entry rows to GONE.
         */
        private boolean secretExpanded = true;
        private boolean roomsExpanded = true;
        private boolean friendGroupsExpanded = true;
        private boolean recentsExpanded = true;
        private boolean favoritesExpanded = true;
        /**
         * Set by the search button, forward, activateSearch and setSearchActive, and cleared by
         * the cancel button. While it is true, getView hides section titles and
         * addCreateGroupEntry adds nothing.
         */
        private boolean searchMode = false;
        private Handler handler;
        private Runnable pendingRunnable;
        private boolean hidden;

        /**
         * Each section counts its size plus one header, or just 1 when it is empty. With 3
         * searchResults, 0 groupRooms, 2 recentPeople, 0 favouriteRooms and 1 secretContacts, the
         * count is 4 + 1 + 3 + 1 + 2 = 11. The variable names do not match the lists they count,
         * but the total is the same sum that getItem splits up.
         */
        @Override
        public int getCount() {
            int countSearch = recentPeople.size() > 0 ? recentPeople.size() + 1 : 1;
            int countGroups = groupRooms.size() > 0 ? groupRooms.size() + 1 : 1;
            int countRecent = searchResults.size() > 0 ? searchResults.size() + 1 : 1;
            int countSecrets = secretContacts.size() > 0 ? secretContacts.size() + 1 : 1;
            int countFriends = favouriteRooms.size() > 0 ? favouriteRooms.size() + 1 : 1;
            return countRecent + countSearch + countGroups + countFriends + countSecrets;
        }

        /**
         * The position is walked through the sections in order, subtracting earlier section sizes.
         * With the counts from getCount's example (4, 1, 3, 1, 2): 0 is a header, 1 to 3 are
         * searchResults 0 to 2, 4 is the group header, 5 is a header, 6 and 7 are recentPeople 0
         * and 1, 8 is a header, 9 is a header, and 10 is secretContacts.get(10 - 4 - 3 - 1 - 1 -
         * 1), which is index 0.
         */
        @Override
        public Object getItem(int position) {
            int countRecent = searchResults.size() > 0 ? searchResults.size() + 1 : 1;
            int countSearch = recentPeople.size() > 0 ? recentPeople.size() + 1 : 1;
            int countGroups = groupRooms.size() > 0 ? groupRooms.size() + 1 : 1;
            int countFriends = favouriteRooms.size() > 0 ? favouriteRooms.size() + 1 : 1;
            int countSecrets = secretContacts.size() > 0 ? secretContacts.size() + 1 : 1;
            Object item = null;

            if (position < countRecent) {
                // Each header position returns a new PeopleInfo carrying a title number and
                // visible=true on every call. Callers that scan items, such as isUserOnline,
                // therefore meet these placeholder objects too.
                if (position == 0) { // recents get the title
                    PeopleInfo entry = new PeopleInfo();
                    entry.setTitle(1);
                    entry.setVisible(true);
                    item = entry;
                } else {
                    // The minus one skips the header that occupies the section's first position.
                    item = searchResults.get(position - 1);
                }
            } else if (position < countGroups + countRecent) {
                if (position == countRecent) {
                    PeopleInfo entry = new PeopleInfo();
                    entry.setTitle(4);
                    entry.setVisible(true);
                    item = entry;
                } else {
                    item = groupRooms.get(position - 1 - countRecent);
                }
            } else if (position < countGroups + countRecent + countSearch) {
                if (position == countRecent + countGroups) {
                    PeopleInfo entry = new PeopleInfo();
                    entry.setTitle(2);
                    entry.setVisible(true);
                    item = entry;
                } else {
                    item = recentPeople.get(position - 1 - countGroups - countRecent);
                }
            } else if (position < countRecent + countSearch + countGroups + countFriends) {
                if (position == countRecent + countSearch + countGroups) {
                    PeopleInfo entry = new PeopleInfo();
                    entry.setTitle(4);
                    entry.setVisible(true);
                    item = entry;
                } else {
                    item = favouriteRooms.get(position - 1 - countRecent - countSearch - countGroups);
                }
            } else if (position < countRecent + countSearch + countGroups + countFriends + countSecrets) {
                if (position == countRecent + countGroups + countSearch + countFriends) {
                    PeopleInfo entry = new PeopleInfo();
                    entry.setTitle(4);
                    entry.setVisible(true);
                    item = entry;
                } else {
                    item = secretContacts.get(position - countRecent - countSearch - countGroups - countFriends - 1);
                }
            }
            // Positions at or beyond the summed counts, such as the list footer's position, match
            // no branch and return null.
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so an entry's id changes whenever an earlier section
            // grows or shrinks.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            RowHolder holder;

            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.v4_basic_recent_contact_list_element, null);
                holder = new RowHolder();
                holder.titleText = (TextView) view.findViewById(R.id.list_item_title);
                holder.contactRow = (LinearLayout) view.findViewById(R.id.list_contact_parent);
                holder.titleRow = (RelativeLayout) view.findViewById(R.id.rel_item_title);
                holder.avatar = (RoundedImageView) view.findViewById(R.id.list_item_avatar);
                holder.messageText = (TextView) view.findViewById(R.id.txt_popup_msg);
                holder.nameText = (TextView) view.findViewById(R.id.list_item_text);
                holder.statusIcon = (ImageView) view.findViewById(R.id.list_item_activity_mark);
                holder.videoButton = (ImageView) view.findViewById(R.id.button_vedio);
                holder.dropInButton = (ImageView) view.findViewById(R.id.button_dropin);
                holder.titleIcon = (ImageView) view.findViewById(R.id.title_icon);
                holder.adminLabel = (TextView) view.findViewById(R.id.txt_admin_title);
                holder.unreadCountText = (TextView) view.findViewById(R.id.notificationCountTextView);
                holder.durationText = (TextView) view.findViewById(R.id.txt_duration);
                holder.loadingProgress = (ProgressBar) view.findViewById(R.id.progress_loading);
                holder.timeText = (TextView) view.findViewById(R.id.timeTextView);
                holder.notificationLayout = view.findViewById(R.id.msgNotiLayout);

                // Click listeners are attached once per inflated row. They find the person or room
                // from the button's tag, which the bind methods overwrite on every bind.
                holder.videoButton.setOnClickListener(chatClickListener);
                holder.dropInButton.setOnClickListener(callClickListener);
                holder.titleIcon.setEnabled(false);

                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }

            // A recycled row may still show the download, unread or admin state of whatever it
            // displayed before. These resets clear that state before any branch binds new data.
            holder.notificationLayout.setVisibility(View.GONE);
            holder.unreadCountText.setText("");
            holder.adminLabel.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
            holder.loadingProgress.setVisibility(View.GONE);
            holder.durationText.setOnClickListener(null);
            // setOnClickListener(null) still leaves the avatar clickable, so a previous row's
            // click target is removed here. The bind methods then decide whether the avatar should
            // swallow taps.
            holder.avatar.setOnClickListener(null);
            holder.avatar.setClickable(true);
            // Recomputed from the current list sizes with the same formula as getCount and
            // getItem. The three methods must stay in step, or positions will map to the wrong
            // list or past its end.
            int countRecent = searchResults.size() > 0 ? searchResults.size() + 1 : 1;
            int countSecrets = secretContacts.size() > 0 ? secretContacts.size() + 1 : 1;
            int countGroups = groupRooms.size() > 0 ? groupRooms.size() + 1 : 1;
            int countFriends = favouriteRooms.size() > 0 ? favouriteRooms.size() + 1 : 1;
            int countSearch = recentPeople.size() > 0 ? recentPeople.size() + 1 : 1;

            if (position < countRecent) {
                // The first header shows the recents title only outside search mode. Its icon is
                // reset to the expand drawable, and no tap handler toggles this section.
                if (position == 0) { //Recents section
                    holder.contactRow.setVisibility(View.GONE);
                    if (!searchMode) {
                        holder.titleText.setVisibility(View.VISIBLE);
                        holder.titleRow.setVisibility(View.VISIBLE);
                        holder.titleText.setText(R.string.recents);
                        holder.titleIcon.setVisibility(View.GONE);
                    } else {
                        holder.titleText.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                    }

                    holder.titleIcon.setImageResource(R.drawable.ic_expand);
                    holder.titleIcon.setEnabled(false);
                    return view;
                } else {
                    // filterContacts fills searchResults with both people and group-call rooms, so
                    // the entry's type decides the binder. Rooms in this section follow
                    // recentsExpanded rather than roomsExpanded.
                    if (getItem(position) instanceof PeopleInfo) {
                        bindPeopleRow(holder, getItem(position));
                        return view;
                    } else if (getItem(position) instanceof PrivateRoomInfo) {
                        bindRoom(holder, (PrivateRoomInfo) getItem(position), recentsExpanded);
                        return view;
                    }
                }
            } else if (position < countRecent + countGroups) {
                // Title text and icon are set, but the last two calls hide both parts of the row,
                // so this header position renders as an empty row whatever searchMode is.
                if (position == countRecent) {
                    holder.contactRow.setVisibility(View.GONE);
                    if (!searchMode) {
                        holder.titleText.setVisibility(View.VISIBLE);
                        holder.titleRow.setVisibility(View.VISIBLE);
                        holder.titleText.setText(R.string.room_cat);
                    } else {
                        holder.titleText.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                    }

                    if (roomsExpanded) {
                        holder.titleIcon.setImageResource(R.drawable.ic_collapse);
                    } else {
                        holder.titleIcon.setImageResource(R.drawable.ic_expand);
                    }
                    holder.contactRow.setVisibility(View.GONE);
                    holder.titleRow.setVisibility(View.GONE);
                    return view;
                } else {
                    PrivateRoomInfo room = (PrivateRoomInfo) getItem(position);
                    // A roomId of "-1" marks the synthetic entry that addCreateGroupEntry puts at
                    // index 0. It gets the create-group layout, and a tap on it opens the
                    // add-members screen instead of a chat room.
                    if (room.roomId.equals("-1")) {
                        bindCreateGroupRow(holder, room, roomsExpanded);
                        return view;
                    } else {
                        bindRoom(holder, room, roomsExpanded);
                        return view;
                    }
                }
            } else if (position < countRecent + countGroups + countSearch) {
                if (position == countRecent + countGroups) {
                    holder.contactRow.setVisibility(View.GONE);
                    if (!searchMode) {
                        holder.titleText.setVisibility(View.VISIBLE);
                        holder.titleRow.setVisibility(View.VISIBLE);
                        holder.titleText.setText(R.string.oncam_favorites);
                    } else {
                        holder.titleText.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                    }
                    if (favoritesExpanded) {
                        holder.titleIcon.setImageResource(R.drawable.ic_collapse);
                    } else {
                        holder.titleIcon.setImageResource(R.drawable.ic_expand);
                    }
                    holder.contactRow.setVisibility(View.GONE);
                    holder.titleRow.setVisibility(View.GONE);
                    return view;
                } else {
                    // Entries of the recentPeople section. The row is shown only when
                    // favoritesExpanded is true and the person's isVisible flag is set.
                    final PeopleInfo person = (PeopleInfo) getItem(position);
                    if (person != null) {
                        holder.contactRow.setVisibility(View.VISIBLE);
                        holder.titleText.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                        if (favoritesExpanded) {
                            holder.contactRow.setVisibility(View.VISIBLE);

                            if (person.isVisible()) {
                                holder.contactRow.setVisibility(View.VISIBLE);
                            } else {
                                holder.contactRow.setVisibility(View.GONE);
                            }

                            // If the message cache reports pending media for this user, the row
                            // goes through the download and playback path. Otherwise the latest
                            // unread conversation supplies the time, the unread count and the
                            // preview text.
                            if (OncamApplication.getInstance().getSession().getMessageCache().hasPandingMediaMessage(person.userid)) {
                                bindDownloadState(holder, person.userid);
                            } else {
                                bindUnreadState(holder, OncamApplication.getInstance().getSession().getMessageCache().getUnreadMessageFromLast(person.userid));
                            }

                            // Both branches make the drop-in button INVISIBLE, which hides it
                            // while keeping its layout space, unlike GONE.
                            if (person.getFromMe() != null && person.getFromMe().equals("1")) {
                                holder.dropInButton.setVisibility(View.INVISIBLE);
                            } else {
                                holder.dropInButton.setVisibility(View.INVISIBLE);
                            }
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            // A status of 1 shows the online indicator; any other value shows the
                            // normal drawable.
                            if (person.onlineOfflinestatus == 1)
                                holder.statusIcon.setImageResource(R.drawable.online_indicator);
                            else
                                holder.statusIcon.setImageResource(R.drawable.normal);

                            String name = UiUtils.abbreviateFullName(person.firstName, person.lastName);
                            UiUtils.setFullName(holder.nameText, name);
                            // getUrl1 is preferred for the avatar, and getUrl2 is used when it is
                            // null or empty. ImageLoader then shows the avatar placeholder
                            // configured in onUpdate while loading or on failure.
                            String _avatar = person.getUrl1();
                            if (_avatar == null || _avatar.isEmpty() || _avatar.equals("")) {
                                _avatar = person.getUrl2();
                            }
                            ImageLoader.getInstance().displayImage(_avatar, holder.avatar, avatarOptions);

                            // The video button stays hidden, but both buttons are re-tagged with
                            // this person so the shared listeners attached at inflation act on the
                            // current entry.
                            holder.videoButton.setVisibility(View.GONE);
                            holder.videoButton.setTag(person);
                            holder.dropInButton.setTag(person);

                            // The avatar gets its own handler, which opens the conversation for
                            // person.id even when the list-item click would not. An empty or null
                            // result only raises a debug toast, and the screen still opens with
                            // that array as the conversation extra. lastContacted is formatted
                            // with the month-day-year pattern "MMM d, yyyy".
                            holder.avatar.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Log.TRACE(logTag, "onClick");
                                    conversationDataset.loadConversations(new SimpleCallback<Conversation>() {
                                        @Override
                                        public void onResults(int total, Conversation[] results, Object...  object) {
                                            // show the conversation screen
                                            if (results == null || results.length == 0) {
                                                OncamApplication.debugToast("failed to find any conversation info with " + person.username);
                                            }
                                            searchView.clearFocus();
                                            activity.startActivity(new Intent(activity, OncamConversationActivity.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                    .putExtra("conversation", results)
                                                    .putExtra("userid", person.userid)
                                                    .putExtra("username", person.username)
                                                    .putExtra("firstname", person.firstName)
                                                    .putExtra("lastname", person.lastName)
                                                    .putExtra("userimage1", person.getUrl1())
                                                    .putExtra("userimage2", person.getUrl2())
                                                    .putExtra("onlineofflinestatus", person.onlineOfflinestatus)
                                                    .putExtra("lastContacted", DateUtils2.formatMillis(person.getLastContacted().getTime(), "MMM d, yyyy")));
                                        }
                                        @Override
                                        public void onError3(Exception ex) {
                                            OncamApplication.exceptionTrap(ex);
                                        }
                                    }, person.id);
                                }
                            });
                        } else {
                            holder.contactRow.setVisibility(View.GONE);
                        }
                    }

                    return view;
                }
            } else if (position < countRecent + countGroups + countSearch + countFriends) {
                // This header is also hidden in both parts before returning; only the icon state
                // tracks friendGroupsExpanded.
                if (position == countRecent + countSearch + countGroups) {
                    holder.contactRow.setVisibility(View.GONE);
                    if (!searchMode) {
                        holder.titleText.setVisibility(View.VISIBLE);
                        holder.titleRow.setVisibility(View.VISIBLE);
                        holder.titleText.setText(R.string.friends_group);
                    } else {
                        holder.titleText.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                    }

                    if (friendGroupsExpanded) {
                        holder.titleIcon.setImageResource(R.drawable.ic_collapse);
                    } else {
                        holder.titleIcon.setImageResource(R.drawable.ic_expand);
                    }

                    holder.titleRow.setVisibility(View.GONE);
                    holder.contactRow.setVisibility(View.GONE);
                    return view;
                } else {
                    // favouriteRooms entries are bound as private rooms, and then the contact part
                    // is hidden right away. The position still exists, and a tap on it reaches
                    // onItemClick's not-implemented toast.
                    PrivateRoomInfo room = (PrivateRoomInfo) getItem(position);
                    bindPrivateRoom(holder, room);
                    holder.contactRow.setVisibility(View.GONE);
                    return view;
                }
            } else if (position < countSecrets + countRecent + countGroups + countSearch + countFriends) {

                // The secret header is hidden when CommonUtils reports the secret section
                // disabled, and also whenever secretContacts has entries.
                if (position == countRecent + countFriends + countGroups + countSearch) {
                    holder.contactRow.setVisibility(View.GONE);
                    if (!searchMode) {
                        holder.titleText.setVisibility(View.VISIBLE);
                        holder.titleRow.setVisibility(View.VISIBLE);
                        holder.titleText.setText(R.string.secret_cat);
                    } else {
                        holder.titleText.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                    }
                    if (secretExpanded) {
                        holder.titleIcon.setImageResource(R.drawable.ic_collapse);
                    } else {
                        holder.titleIcon.setImageResource(R.drawable.ic_expand);
                    }
                    if (!CommonUtils.isSecretSectionEnabled()) {
                        holder.contactRow.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                    }
                    if (!secretContacts.isEmpty()) {
                        holder.titleRow.setVisibility(View.GONE);
                        holder.contactRow.setVisibility(View.GONE);
                    }
                    return view;
                } else {
                    // The pending-media check uses the full userid, while the unread lookup uses
                    // the id extracted by UiUtils.getUserIdFromJid.
                    final PeopleInfo person = (PeopleInfo) getItem(position);

                    if (OncamApplication.getInstance().getSession().getMessageCache().hasPandingMediaMessage(person.userid)) {
                        bindDownloadState(holder, person.userid);
                    } else {
                        bindUnreadState(holder, OncamApplication.getInstance().getSession().getMessageCache().getUnreadMessageFromLast(UiUtils.getUserIdFromJid(person.userid)));
                    }
                    holder.contactRow.setVisibility(View.VISIBLE);
                    holder.titleText.setVisibility(View.GONE);
                    holder.titleRow.setVisibility(View.GONE);
                    holder.messageText.setVisibility(View.GONE);
                    holder.dropInButton.setVisibility(View.INVISIBLE);
                    holder.videoButton.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.VISIBLE);

                    if (person.onlineOfflinestatus == 1)
                        holder.statusIcon.setImageResource(R.drawable.online_indicator);
                    else
                        holder.statusIcon.setImageResource(R.drawable.normal);


                    // Hidden while binding; the secretExpanded check at the end sets the row's
                    // final visibility.
                    holder.contactRow.setVisibility(View.GONE);
                    String ava = person.getUrl1();
                    if (ava == null || ava.isEmpty() || ava.equals("")) {
                        ava = person.getUrl2();
                    }
                    ImageLoader.getInstance().displayImage(ava, holder.avatar, avatarOptions);
                    String name = UiUtils.abbreviateFullName(person.firstName, person.lastName);
                    UiUtils.setFullName(holder.nameText, name);

                    holder.avatar.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.TRACE(logTag, "onClick");
                            conversationDataset.loadConversations(new SimpleCallback<Conversation>() {
                                @Override
                                public void onResults(int total, Conversation[] results, Object...  object) {
                                    // show the conversation screen
                                    if (results == null || results.length == 0) {
                                        OncamApplication.debugToast("failed to find any conversation info with " + person.username);
                                    }
                                    searchView.clearFocus();
                                    activity.startActivity(new Intent(activity, OncamConversationActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            .putExtra("conversation", results)
                                            .putExtra("userid", person.userid)
                                            .putExtra("username", person.username)
                                            .putExtra("firstname", person.firstName)
                                            .putExtra("lastname", person.lastName)
                                            .putExtra("userimage1", person.getUrl1())
                                            .putExtra("userimage2", person.getUrl2())
                                            .putExtra("onlineofflinestatus", person.onlineOfflinestatus)
                                            .putExtra("lastContacted", DateUtils2.formatMillis(person.getLastContacted().getTime(), "MMM d, yyyy")));
                                }
                                @Override
                                public void onError3(Exception ex) {
                                    OncamApplication.exceptionTrap(ex);
                                }
                            }, person.id);
                        }
                    });

                    if (secretExpanded) {
                        holder.contactRow.setVisibility(View.VISIBLE);
                    } else {
                        holder.contactRow.setVisibility(View.GONE);
                    }

                    return view;
                }
            }

            return null;
        }

        /**
         * Binds the synthetic "-1" entry: a plus icon, the entry's name and a tap-to-create hint.
         * The avatar is made non-clickable so a tap on it falls through to the list item, where
         * onItemClick opens the add-members screen.
         */
        private void bindCreateGroupRow(RowHolder holder, PrivateRoomInfo room, boolean expanded) {
            holder.contactRow.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.GONE);
            holder.titleRow.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.GONE);
            if (expanded) {
                holder.contactRow.setVisibility(View.VISIBLE);
                holder.messageText.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.GONE);
                holder.loadingProgress.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.adminLabel.setVisibility(View.GONE);
                holder.notificationLayout.setVisibility(View.GONE);
                holder.loadingProgress.setVisibility(View.GONE);
                holder.avatar.setImageResource(R.drawable.ic_big_blue_plus);
                UiUtils.setFullName(holder.nameText, room.name);
                holder.messageText.setText(getContext().getString(R.string.tab_to_create_group_chat));
                holder.avatar.setClickable(false);
            } else {
                holder.contactRow.setVisibility(View.GONE);
            }
        }

        /**
         * Binds a room row in the recents or group sections. expanded decides between showing the
         * room and collapsing the row to GONE. The avatar is made non-clickable so taps reach
         * onItemClick, which opens the chat room.
         */
        private void bindRoom(RowHolder holder, final PrivateRoomInfo room, boolean expanded) {
            holder.contactRow.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.GONE);
            holder.titleRow.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.GONE);
            if (expanded) {
                holder.contactRow.setVisibility(View.VISIBLE);
                holder.dropInButton.setVisibility(View.GONE);
                holder.videoButton.setVisibility(View.GONE);
                holder.videoButton.setTag(room);
                holder.statusIcon.setVisibility(View.INVISIBLE);
                // The admin label shows when the room's moderatorId equals the current user id
                // turned into a string; a null moderatorId counts as no match.
                if (room.moderatorId != null && room.moderatorId.equals("" + OncamApplication.getInstance().getSession().getCurrentUserId()))
                    holder.adminLabel.setVisibility(View.VISIBLE);
                else
                    holder.adminLabel.setVisibility(View.GONE);

                // Pending media and unread state for rooms are keyed by roomId, the same key the
                // person rows use with userid.
                if (OncamApplication.getInstance().getSession().getMessageCache().hasPandingMediaMessage(room.roomId)) {
                    bindDownloadState(holder, room.roomId);
                } else {
                    bindUnreadState(holder, OncamApplication.getInstance().getSession().getMessageCache().getUnreadMessageFromLast(room.roomId));
                }
                ImageLoader.getInstance().displayImage(room.url, holder.avatar, avatarOptions);

                // Rooms with an empty name show their roomId instead.
                if (room.name.equals("")) {
                    holder.nameText.setText(room.roomId);
                } else {
                    holder.nameText.setText(room.name);
                }
                holder.avatar.setClickable(false);
            } else {
                holder.contactRow.setVisibility(View.GONE);
            }
        }

        /**
         * Shared by every row's video button and dispatches on the button's tag. A PeopleInfo
         * starts a one-to-one call, except for "media" contacts, which get a toast. A
         * PrivateRoomInfo starts a group call for its roomId. A null tag or any other type is only
         * logged.
         */
        private final OnClickListener chatClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.TRACE(logTag, "onClick");
                if (view.getTag() == null) {
                    Log.ERROR(logTag, "null");
                } else if (view.getTag() instanceof PeopleInfo) {
                    Log.DEBUG(logTag, "User clicked to start private 1:1 call from chats screen");
                    PeopleInfo info = (PeopleInfo) view.getTag();
                    if (info != null) {
                        if (info.getContactType().equalsIgnoreCase("media")) {
                            UiUtils.showToast(activity, R.string.no_followings);
                        } else {
                            Log.TRACE(logTag, "valid");
                            OncamLiveChat.startOneToOneCall(activity, info.onlineOfflinestatus,
                                    info.userid, info.username, info.firstName,
                                    info.lastName, info.getUrl1(), info.getUrl2(),
                                    null, null);
                        }
                    } else {
                        Log.ERROR(logTag, "null");
                    }
                } else if (view.getTag() instanceof PrivateRoomInfo) {
                    Log.DEBUG(logTag, "User clicked to start private group call from chats screen");
                    PrivateRoomInfo info = (PrivateRoomInfo) view.getTag();
                    if (info != null) {
                        Log.DEBUG(logTag, "roomId: " + info.roomId);
                        OncamLiveChat.startGroupCall(activity, info.roomId, null, 2002, null, null);
                    } else {
                        Log.ERROR(logTag, "null");
                    }
                } else {
                    Log.ERROR(logTag, "unexpected type");
                }
            }
        };

        /**
         * Shared by every row's drop-in button. The tag is cast to PeopleInfo, and a call starts
         * with online=true only when onlineOfflinestatus is 1; a null tag is only logged.
         */
        private final OnClickListener callClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(logTag, "onClick");
                PeopleInfo info = (PeopleInfo) v.getTag();
                if (info != null) {
                    Log.TRACE(logTag, "valid");
                    OncamLiveChat.startDropInCall(activity, info.onlineOfflinestatus == 1 ? true : false,
                            info.userid, info.username, info.firstName, info.lastName,
                            info.getUrl1(), info.getUrl2(), false);
                } else {
                    Log.TRACE(logTag, "null");
                }
            }
        };

        /**
         * Binds a favouriteRooms entry. Unlike bindRoom, it reads unread state through
         * getUnreadMessage rather than getUnreadMessageFromLast, follows friendGroupsExpanded, and
         * removes any avatar click handler.
         */
        private void bindPrivateRoom(RowHolder holder, final PrivateRoomInfo room) {
            holder.contactRow.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.GONE);
            holder.titleRow.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.GONE);
            holder.dropInButton.setVisibility(View.GONE);
            holder.videoButton.setVisibility(View.GONE);
            holder.videoButton.setTag(room);
            holder.statusIcon.setVisibility(View.INVISIBLE);
            if (room.moderatorId != null && room.moderatorId.equals("" + OncamApplication.getInstance().getSession().getCurrentUserId()))
                holder.adminLabel.setVisibility(View.VISIBLE);
            else
                holder.adminLabel.setVisibility(View.GONE);

            if (OncamApplication.getInstance().getSession().getMessageCache().hasPandingMediaMessage(room.roomId)) {
                bindDownloadState(holder, room.roomId);
            } else {
                bindUnreadState(holder, OncamApplication.getInstance().getSession().getMessageCache().getUnreadMessage(room.roomId));
            }

            if (friendGroupsExpanded) {
                holder.contactRow.setVisibility(View.VISIBLE);
            } else {
                holder.contactRow.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage(room.url, holder.avatar, avatarOptions);
            if (room.name.equals(""))
                holder.nameText.setText(room.roomId);
            else
                holder.nameText.setText(room.name);

            holder.avatar.setOnClickListener(null);
        }

        /**
         * Binds a person in the first section under recentsExpanded. The status icon is hidden for
         * a "media" contact unless OncamXmppConnection finds that user in its people list. The
         * avatar tap opens the conversation, just as in the recentPeople branch.
         */
        private void bindPeopleRow(RowHolder holder, Object object) {

            final PeopleInfo person = (PeopleInfo) object;
            if (person != null) {
                holder.contactRow.setVisibility(View.VISIBLE);
                holder.titleText.setVisibility(View.GONE);
                holder.titleRow.setVisibility(View.GONE);
                if (recentsExpanded) {
                    holder.contactRow.setVisibility(View.VISIBLE);
                    if (person.isVisible()) {
                        holder.contactRow.setVisibility(View.VISIBLE);
                    } else {
                        holder.contactRow.setVisibility(View.GONE);
                    }

                    if (OncamApplication.getInstance().getSession().getMessageCache().hasPandingMediaMessage(person.userid)) {
                        bindDownloadState(holder, person.userid);
                    } else {
                        bindUnreadState(holder, OncamApplication.getInstance().getSession().getMessageCache().getUnreadMessageFromLast(person.userid));
                    }

                    // Both branches again leave the drop-in button INVISIBLE, whatever dropin
                    // holds.
                    if (person.dropin != null && (person.dropin.equals("2") || person.dropin.equals("3"))) {
                        holder.dropInButton.setVisibility(View.INVISIBLE);
                    } else {
                        holder.dropInButton.setVisibility(View.INVISIBLE);
                    }
                    if (person.getContactType().equalsIgnoreCase("media") && !OncamXmppConnection.getInstance().searchPeopleList(person.userid)) {
                        holder.statusIcon.setVisibility(View.GONE);
                    } else {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        if (person.onlineOfflinestatus == 1)
                            holder.statusIcon.setImageResource(R.drawable.online_indicator);
                        else
                            holder.statusIcon.setImageResource(R.drawable.normal);
                    }

                    String name = UiUtils.abbreviateFullName(person.firstName, person.lastName);
                    UiUtils.setFullName(holder.nameText, name);
                    String _avatar = person.getUrl1();
                    if (_avatar == null || _avatar.isEmpty() || _avatar.equals("")) {
                        _avatar = person.getUrl2();
                    }
                    ImageLoader.getInstance().displayImage(_avatar, holder.avatar, avatarOptions);

                    holder.videoButton.setVisibility(View.GONE);
                    holder.videoButton.setTag(person);
                    holder.dropInButton.setTag(person);

                    holder.avatar.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.TRACE(logTag, "onClick");
                            conversationDataset.loadConversations(new SimpleCallback<Conversation>() {
                                @Override
                                public void onResults(int total, Conversation[] results, Object...  object) {
                                    // show the conversation screen
                                    if (results == null || results.length == 0) {
                                        OncamApplication.debugToast("failed to find any conversation info with " + person.username);
                                    }
                                    searchView.clearFocus();
                                    activity.startActivity(new Intent(activity, OncamConversationActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            .putExtra("conversation", results)
                                            .putExtra("userid", person.userid)
                                            .putExtra("username", person.username)
                                            .putExtra("firstname", person.firstName)
                                            .putExtra("lastname", person.lastName)
                                            .putExtra("userimage1", person.getUrl1())
                                            .putExtra("userimage2", person.getUrl2())
                                            .putExtra("onlineofflinestatus", person.onlineOfflinestatus)
                                            .putExtra("lastContacted", DateUtils2.formatMillis(person.getLastContacted().getTime(), "MMM d, yyyy")));
                                }
                                @Override
                                public void onError3(Exception ex) {
                                    OncamApplication.exceptionTrap(ex);
                                }
                            }, person.id);
                        }
                    });
                } else {
                    holder.contactRow.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Rebuilds only the first section from cached contacts in section "0" that belong to the
         * current user and whose full name contains the constraint. It empties searchResults,
         * recentPeople, groupRooms and secretContacts, so those sections fall back to a bare
         * header; favouriteRooms is left as it was. It always returns true.
         */
        public boolean filterContacts(String constraint) {
            Log.TRACE(logTag, "performFilter(" + constraint + ")");
            searchResults.clear();
            recentPeople.clear();
            groupRooms.clear();
            secretContacts.clear();
            Set<String> pinnedIds = new HashSet<>();
            // The constraint goes inside a SQL LIKE pattern, so an empty constraint matches every
            // non-null name, and % or _ typed by the user act as wildcards. The query orders by
            // LastContacted descending, and ListSorter then sorts the result again.
            List<UserContact> friendsList = CacheHelper.getInstance(activity).getUserContactDao().queryBuilder()
                    .where(UserContactDao.Properties.Section.eq("0"),
                            UserContactDao.Properties.ContactOwner.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId()),
                            UserContactDao.Properties.FullName.like("%" + constraint + "%"))
                    .orderDesc(UserContactDao.Properties.LastContacted).list();
            if (friendsList != null) {
                ListSorter.sortContactsByLastContactedDesc(friendsList);
                for (UserContact uc : friendsList) {
                    // Contacts with a null contact type are skipped, as are types other than the
                    // three handled below.
                    if (uc.getContactType() != null) {
                        // Group contacts are kept only when they are not live and their call type
                        // is exactly "groupcall". They become PrivateRoomInfo entries in the same
                        // list as the people.
                        if (!uc.isLive() && uc.getContactType().equalsIgnoreCase("group") && (uc.getCalltype() != null && uc.getCalltype().equals("groupcall"))) {
                            // live group chats are skipped here
                            if (!pinnedIds.contains("" + uc.getUserId())) {
                                pinnedIds.add("" + uc.getUserId());
                                searchResults.add(new PrivateRoomInfo(uc));
                            }
                        } else if (uc.getContactType().equalsIgnoreCase("media")) {
                            // For media contacts present in the XMPP people list, the cached
                            // online flag is refreshed from the live connection before the row
                            // model is built. The value is stored as a string.
                            if (OncamXmppConnection.getInstance().searchPeopleList(uc.getUserId())) {
                                uc.setIsOnline("" + OncamXmppConnection.getInstance().isFriendOnline(uc.getUserId()));
                            }
                            if (!pinnedIds.contains("" + uc.getUserId())) {
                                pinnedIds.add("" + uc.getUserId());
                                searchResults.add(new PeopleInfo(uc));
                            }
                        } else if (uc.getContactType().equalsIgnoreCase("favorite") && uc.getCalltype() == null) {
                            if (OncamXmppConnection.getInstance().searchPeopleList(uc.getUserId())) {
                                uc.setIsOnline("" + OncamXmppConnection.getInstance().isFriendOnline(uc.getUserId()));
                            }
                            if (!pinnedIds.contains("" + uc.getUserId())) {
                                pinnedIds.add("" + uc.getUserId());
                                searchResults.add(new PeopleInfo(uc));
                            }
                        }
                    }
                }
            } else {
                Log.DEBUG(logTag, "null peopleInfos");
            }


            // The constraint is stored before notifying, so refreshPeopleList and the footer click
            // reuse exactly this text. adapter here is the outer field, which refers to this same
            // instance.
            this.filterText = constraint;
            adapter.notifyDataSetChanged();
            return true;
        }

        /**
         * Fills the first section exactly as filterContacts does, then also loads sections "1",
         * "2" and "3" into recentPeople, groupRooms and secretContacts under the same owner and
         * name filter. It sorts those three lists by name and prepends the create-group entry.
         */
        public boolean filterAllSections(String constraint) {
            Log.TRACE(logTag, "performFilter(" + constraint + ")");
            searchResults.clear();
            recentPeople.clear();
            groupRooms.clear();
            secretContacts.clear();

            Set<String> pids = new HashSet<>();
            UserContactDao userContactDao = CacheHelper.getInstance(activity).getUserContactDao();
            List<UserContact> friendsList = userContactDao.queryBuilder()
                    .where(UserContactDao.Properties.Section.eq("0"),
                            UserContactDao.Properties.ContactOwner.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId()),
                            UserContactDao.Properties.FullName.like("%" + constraint + "%"))
                    .orderDesc(UserContactDao.Properties.LastContacted).list();
            if (friendsList != null) {
                ListSorter.sortContactsByLastContactedDesc(friendsList);
                for (UserContact uc : friendsList) {
                    if (uc.getContactType() != null) {
                        if (!uc.isLive() && uc.getContactType().equalsIgnoreCase("group") && (uc.getCalltype() != null && uc.getCalltype().equals("groupcall"))) {
                            // live group chats are skipped here
                            if (!pids.contains("" + uc.getUserId())) {
                                pids.add("" + uc.getUserId());
                                searchResults.add(new PrivateRoomInfo(uc));
                            }
                        } else if (uc.getContactType().equalsIgnoreCase("media")) {
                            if (OncamXmppConnection.getInstance().searchPeopleList(uc.getUserId())) {
                                uc.setIsOnline("" + OncamXmppConnection.getInstance().isFriendOnline(uc.getUserId()));
                            }
                            if (!pids.contains("" + uc.getUserId())) {
                                pids.add("" + uc.getUserId());
                                searchResults.add(new PeopleInfo(uc));
                            }
                        } else if (uc.getContactType().equalsIgnoreCase("favorite") && uc.getCalltype() == null) {
                            if (OncamXmppConnection.getInstance().searchPeopleList(uc.getUserId())) {
                                uc.setIsOnline("" + OncamXmppConnection.getInstance().isFriendOnline(uc.getUserId()));
                            }
                            if (!pids.contains("" + uc.getUserId())) {
                                pids.add("" + uc.getUserId());
                                searchResults.add(new PeopleInfo(uc));
                            }
                        }
                    }
                }
            } else {
                Log.DEBUG(logTag, "null peopleInfos");
            }

            // SECTIONS:
            Set<String> recentPeopleIds = new HashSet<String>();
            List<UserContact> tmpPeopleInfos = userContactDao.queryBuilder().where(
                    UserContactDao.Properties.Section.eq("1"),
                    UserContactDao.Properties.ContactOwner.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId()),
                    UserContactDao.Properties.FullName.like("%" + constraint + "%")).list();

            if (tmpPeopleInfos != null) {
                for (UserContact uc : tmpPeopleInfos) {
                    if (recentPeopleIds.contains(uc.getUserId())) {
                    } else {
                        recentPeopleIds.add(uc.getUserId());
                        recentPeople.add(new PeopleInfo(uc));
                    }
                }
            } else {
                Log.DEBUG(logTag, "null peopleInfos");
            }

            // Section "2" rows become rooms without any deduplication; the same holds for section
            // "3" below.
            tmpPeopleInfos = userContactDao.queryBuilder().where(
                    UserContactDao.Properties.Section.eq("2"),
                    UserContactDao.Properties.ContactOwner.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId()),
                    UserContactDao.Properties.FullName.like("%" + constraint + "%")).list();

            if (tmpPeopleInfos != null) {
                for (UserContact uc : tmpPeopleInfos) {
                    groupRooms.add(new PrivateRoomInfo(uc));
                }
            } else {
                Log.DEBUG(logTag, "null peopleInfos");
            }

            tmpPeopleInfos = userContactDao.queryBuilder().where(
                    UserContactDao.Properties.Section.eq("3"),
                    UserContactDao.Properties.ContactOwner.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId()),
                    UserContactDao.Properties.FullName.like("%" + constraint + "%")).list();

            if (tmpPeopleInfos != null) {
                for (UserContact uc : tmpPeopleInfos) {
                    secretContacts.add(new PeopleInfo(uc));
                }
            } else {
                Log.DEBUG(logTag, "null peopleInfos");
            }

            // Sorting runs before addCreateGroupEntry, so the synthetic entry stays at index 0
            // instead of being sorted in among the real rooms.
            this.filterText = constraint;
            ListSorter.sortByName(recentPeople);
            ListSorter.sortByName(secretContacts);
            ListSorter.sortRoomsByName(groupRooms);
            addCreateGroupEntry();
            adapter.notifyDataSetChanged();
            return true;
        }

        /**
         * Outside search mode, inserts a PrivateRoomInfo with roomId "-1" at the front of
         * groupRooms. getView and onItemClick both look for that id. Each filter clears groupRooms
         * first, so repeated filtering does not stack copies.
         */
        private void addCreateGroupEntry() {
            if (!searchMode) {
                PrivateRoomInfo entry = new PrivateRoomInfo();
                entry.roomId = "-1";
                entry.name = getContext().getString(R.string.group_chat);
                groupRooms.add(0, entry);
            }
        }

        /**
         * Like filterAllSections but without the section "0" query or any deduplication, so
         * searchResults stays empty and the first section shows only its header.
         */
        private boolean filterRoomsAndGroups(String constraint) {
            Log.TRACE(logTag, "performFilter(" + constraint + ")");

            // clear the section lists
            searchResults.clear();
            recentPeople.clear();
            groupRooms.clear();
            secretContacts.clear();

            UserContactDao userContactDao = CacheHelper.getInstance(activity).getUserContactDao();
            List<UserContact> tmpPeopleInfos = userContactDao.queryBuilder().where(
                    UserContactDao.Properties.Section.eq("1"),
                    UserContactDao.Properties.ContactOwner.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId()),
                    UserContactDao.Properties.FullName.like("%" + constraint + "%")).list();
            if (tmpPeopleInfos != null) {
                for (UserContact uc : tmpPeopleInfos) {
                    recentPeople.add(new PeopleInfo(uc));
                }
            } else {
                Log.DEBUG(logTag, "null peopleInfos");
            }

            tmpPeopleInfos = userContactDao.queryBuilder().where(
                    UserContactDao.Properties.Section.eq("2"),
                    UserContactDao.Properties.ContactOwner.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId()),
                    UserContactDao.Properties.FullName.like("%" + constraint + "%")).list();
            if (tmpPeopleInfos != null) {
                for (UserContact uc : tmpPeopleInfos) {
                    groupRooms.add(new PrivateRoomInfo(uc));
                }
            } else {
                Log.DEBUG(logTag, "null peopleInfos");
            }

            tmpPeopleInfos = userContactDao.queryBuilder().where(
                    UserContactDao.Properties.Section.eq("3"),
                    UserContactDao.Properties.ContactOwner.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId()),
                    UserContactDao.Properties.FullName.like("%" + constraint + "%")).list();
            if (tmpPeopleInfos != null) {
                for (UserContact uc : tmpPeopleInfos) {
                    secretContacts.add(new PeopleInfo(uc));
                }
            } else {
                Log.DEBUG(logTag, "null peopleInfos");
            }

            this.filterText = constraint;
            ListSorter.sortByName(recentPeople);
            ListSorter.sortByName(secretContacts);
            ListSorter.sortRoomsByName(groupRooms);
            addCreateGroupEntry();
            adapter.notifyDataSetChanged();
            return true;
        }

        /**
         * The avatar is replaced by the progress spinner. INVISIBLE on the message text keeps the
         * row's height steady while the download runs.
         */
        private void showDownloadingState(RowHolder holder) {
            holder.avatar.setVisibility(View.GONE);
            holder.loadingProgress.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.INVISIBLE);
        }

        private class PendingMediaEntry {
            UnreadConversation conversation;
            RowHolder holder;
        }

        private ArrayList<PendingMediaEntry> rowEntries = new ArrayList<>();
        private int selectedPosition = 0;
        /**
         * Keyed by the normalized media URL, with the time in milliseconds when its download last
         * started. A ConcurrentHashMap is used because entries are added while binding rows and
         * removed inside the WSPoolManager task.
         */
        private Map<String, Long> mediaDownloadTimes = new ConcurrentHashMap<String, Long>();

        /**
         * Used when a pending media message is already downloaded. The duration badge becomes the
         * tap target, and the preview shows the press-and-hold prompt. A tap plays all of the
         * user's downloaded media.
         */
        private void showPendingMedia(RowHolder holder, final String userId) {
            Log.TRACE(logTag, "");
            holder.durationText.setText("");
            holder.durationText.setBackgroundResource(R.drawable.duration);
            holder.durationText.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(R.string.press_hold_open);

            holder.loadingProgress.setVisibility(View.GONE);
            holder.durationText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    playMediaMessages(userId);
                }
            });
        }

        /**
         * Gets the user's downloaded media through popDownlodedMediaMediaMessage and, if there is
         * any, hides the keyboard, disables pager swipes and hides the bottom bar. It then puts a
         * MediaPlaybackView into mediaPart. Both listener callbacks undo those UI changes and
         * refresh the list. onPendingConversations hands the unplayed items back to the unread
         * list, while onAllFinished removes the user's snap media from recent.
         */
        public void playMediaMessages(final String userId) {
            try {
                final List<UnreadConversation> list = OncamApplication.getInstance().getSession().getMessageCache().popDownlodedMediaMediaMessage(userId);
                if (list != null && list.size() > 0) {
                    int totalDuration = 0;
                    if (activity != null && searchView != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        searchView.clearFocus();
                    }
                    for (int i = 0; i < list.size(); i++) {
                        // Each item's duration string is rounded to whole units, and zero is
                        // raised to 1 so every clip counts. For example, "2.4", "0.3" and "5.6"
                        // round to 2, 0 and 6, and the total becomes 2 + 1 + 6 = 9.
                        int mediaDuration = Math.round(Float.valueOf(list.get(i).mediaDuration));
                        if (mediaDuration == 0)
                            mediaDuration = 1;
                        totalDuration += mediaDuration;
                    }
                    ((OncamMainActivity) activity).mPager.disableSwipe();

                    // The activity is cast to OncamMainActivity here and in the callbacks, so this
                    // playback path assumes the view is hosted by that activity.
                    mediaPlayer = new MediaPlaybackView(activity, list, totalDuration);
                    mediaPlayer.setPlayBackListener(new MediaPlaybackView.PlayBackListener() {

                        @Override
                        public void onTick(long millis) {
                        }

                        @Override
                        public void onPendingConversations(List<UnreadConversation> pendingList) {
                            OncamApplication.getInstance().getSession().getMessageCache().addMediaMessagesToUnreadList(userId, pendingList);
                            mediaPart.removeAllViews();
                            adapter.notifyDataSetChanged();
                            mediaPlayer = null;
                            ((OncamMainActivity) activity).mPager.enableSwipe();
                            ((OncamMainActivity) activity).showBottomBar();
                        }

                        @Override
                        public void onAllFinished() {
                            mediaPart.removeAllViews();
                            adapter.notifyDataSetChanged();
                            mediaPlayer = null;
                            OncamXmppConnection.getInstance().removeSnapMediaFromRecent(userId);
                            ((OncamMainActivity) activity).mPager.enableSwipe();
                            ((OncamMainActivity) activity).showBottomBar();
                        }
                    });
                    mediaPart.addView(mediaPlayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    ((OncamMainActivity) activity).hideBottomBar();
                }
            } catch (Exception ex) {
                // Any exception, including a duration string that does not parse as a float, ends
                // here. The user's snap media is then removed from recent instead of being left in
                // the list.
                ex.printStackTrace();
                OncamXmppConnection.getInstance().removeSnapMediaFromRecent(userId);
            }
        }

        private void onPlayerIdle() {
        }


        /**
         * Both pending-media paths go through startMediaDownload. It either starts a download,
         * shows the spinner for one already under way, or offers playback when nothing is left to
         * fetch.
         */
        private void bindDownloadState(RowHolder holder, final String userId) {
            startMediaDownload(holder, userId);
        }

        // a download of the same url is not retried within two minutes
        private boolean isRecentlyAttempted(String mediaUrl) {
            Long attemptTime = mediaDownloadTimes.get(mediaUrl);
            // True only when a start time is recorded and no more than 120000 ms have passed. An
            // attempt 60 s ago blocks a retry; one 130 s ago, or no entry at all, allows it.
            return (attemptTime == null) ? false : (System.currentTimeMillis() - attemptTime > 120 * 1000) ? false : true;
        }

        /**
         * Takes the next media message that still needs downloading for this user. If there is
         * none, the downloads are done and the row switches to the playback prompt. If its
         * mediaUrl is null, the row keeps the reset state from getView.
         */
        private void startMediaDownload(final RowHolder holder, final String userId) {
            final UnreadConversation conversation = OncamApplication.getInstance().getSession().getMessageCache().getNextDownloadMediaMessage(userId);
            if (conversation != null) {
                if (conversation.mediaUrl != null) {
                    String tempMediaUrl = conversation.mediaUrl;
                    String tempMediaUrl1 = conversation.mediaUrl1;

                    if ((("" + conversation.mediaUrl).toLowerCase().contains("http") ? false : true)) {
                        tempMediaUrl = "http://" + conversation.mediaUrl;
                        tempMediaUrl1 = (conversation.mediaUrl1 != null) ? "http://" + conversation.mediaUrl1 : null;
                    }

                    // A download started under two minutes ago only shows the spinner again. No
                    // second task is posted, so rebinding the row while a download runs does not
                    // duplicate it.
                    if (isRecentlyAttempted(tempMediaUrl)) {
                        showDownloadingState(holder);
                        // not trying again yet.
                    } else {

                        final String mediaUrl = tempMediaUrl;
                        final String mediaUrl1 = tempMediaUrl1;

                        // The start time is recorded before the task is posted, so any rebind that
                        // happens before the task runs already sees the attempt.
                        mediaDownloadTimes.put(mediaUrl, System.currentTimeMillis());
                        WSPoolManager.getInstance().post(new WSPoolManager.WSTask() {

                            @Override
                            public void run() {

                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The spinner update is posted through AsyncNetworkThread
                                        // rather than applied from inside the pool task. It locks
                                        // on the row's holder while changing it.
                                        synchronized (holder) {
                                            showDownloadingState(holder);
                                        }
                                    }
                                });

                                // The attempt counter is raised and stored before the download
                                // begins, so a download that throws still counts toward the
                                // three-attempt limit.
                                conversation.mediaDownloadAttempt++;
                                OncamApplication.getInstance().getSession().getMessageCache().updateMediaMessageDownloadCount(conversation);

                                try {
                                    if (mediaUrl != null) {
                                        String fileDirPath = null;
                                        String fileExtension = "";
                                        // The directory depends on the message type. Only video
                                        // keeps an extension, taken from the last dot in the URL;
                                        // for example, ".../clip.mp4" gives ".mp4". Any other type
                                        // leaves fileDirPath null, so nothing is written, but the
                                        // URL's time entry is still removed below.
                                        if (conversation.messageType.equals("audio")) {
                                            fileDirPath = CommonUtils.getAudioFileDirPath();
                                        } else if (conversation.messageType.equals("video")) {
                                            fileDirPath = CommonUtils.getVideoFileDirPath();
                                            if (mediaUrl.contains(".")) {
                                                fileExtension = mediaUrl.substring(mediaUrl.lastIndexOf("."));
                                            }
                                        } else if (conversation.messageType.equals("image")) {
                                            fileDirPath = CommonUtils.getImageFileDirPath();
                                        }
                                        if (fileDirPath != null) {
                                            File dir = new File(fileDirPath);
                                            if (!dir.exists()) {
                                                dir.mkdirs();
                                            }
                                            // Files are named by System.nanoTime, and the second
                                            // URL is saved as a separate file in the same
                                            // directory with the same extension. The local paths
                                            // are stored on the conversation only after the
                                            // downloads return, then saved through
                                            // updateMediaMessageLocalPath.
                                            File file = new File(dir, System.nanoTime() + fileExtension);
                                            String filepath = file.getAbsolutePath();
                                            new WSFileManager().downloadFileSync(mediaUrl, filepath);
                                            if (mediaUrl1 != null) {
                                                File file1 = new File(dir, System.nanoTime() + fileExtension);
                                                String filepath1 = file1.getAbsolutePath();
                                                new WSFileManager().downloadFileSync(mediaUrl1, filepath1);
                                                conversation.sdCardMediaPath1 = filepath1;
                                            }
                                            conversation.sdCardMediaPath = filepath;
                                            OncamApplication.getInstance().getSession().getMessageCache().updateMediaMessageLocalPath(conversation);
                                        }
                                    }
                                    // Clearing the time entry after a success lets the next bind
                                    // start the user's next download immediately rather than
                                    // waiting out the two-minute window.
                                    mediaDownloadTimes.remove(mediaUrl);
                                } catch (Exception e) {
                                    UiUtils.logLn(e.getMessage());
                                    // On failure the time entry is kept, so the next try waits two
                                    // minutes. The cleanup runs through AsyncNetworkThread and
                                    // removes the message once mediaDownloadAttempt reaches 3. For
                                    // example, failures on attempts 1 and 2 keep the message for a
                                    // retry, and a failure on attempt 3 removes it.
                                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new AsyncNetworkThread.ResultTask() {

                                        @Override
                                        public Object call() throws Exception {
                                            return removeIfFailed();
                                        }

                                        public Void removeIfFailed() throws Exception {
                                            if (conversation.mediaDownloadAttempt >= 3) {
                                                OncamApplication.getInstance().getSession().getMessageCache().removeMediaMessage(conversation);
                                            }
                                            return null;
                                        }
                                    });
                                }

                                // Posted whether the download succeeded or failed, so the affected
                                // rows rebind and choose their new state: the next download, the
                                // playback prompt, or plain unread info.
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                }
            } else {
                showPendingMedia(holder, userId);
            }
        }

        /**
         * Strips a leading and a trailing "null" before parsing, then returns the strings under
         * the "files" array. For example, null{"files":["a","b"]}null gives ["a","b"]. A null
         * input becomes "null", is stripped to "", fails to parse and yields an empty array, as
         * any parse error does.
         */
        private String[] parseFileList(String fileJson) {
            String[] fileList = new String[0];
            try {
                if (("" + fileJson).startsWith("null")) {
                    fileJson = ("" + fileJson).replaceFirst("null", "");
                }
                if (("" + fileJson).endsWith("null")) {
                    fileJson = ("" + fileJson).substring(0, ("" + fileJson).length() - 4);
                }
                JSONObject object = new JSONObject(fileJson);
                JSONArray array = object.getJSONArray("files");
                fileList = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    fileList[i] = array.getString(i);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                fileList = new String[0];
            }
            return fileList;
        }

        /**
         * Unread rows with a count above zero show the count and a light-blue time. Other read
         * states hide the count and show the time in gray. The preview is the last message for
         * untyped conversations, a fixed label for audio or image, and hidden for "calllog". A
         * null conversation hides the preview and leaves the time area as getView reset it.
         */
        private void bindUnreadState(RowHolder holder, UnreadConversation conversation) {
            if (conversation != null) {
                if (conversation.readStatus == 0) {//unread
                    if (conversation.unreadCount > 0) {
                        holder.notificationLayout.setVisibility(View.VISIBLE);
                        holder.unreadCountText.setVisibility(View.VISIBLE);
                        holder.unreadCountText.setText("" + conversation.unreadCount);
                        holder.timeText.setTextColor(RecentChatsView.this.activity.getResources().getColor(R.color.lightblue));
                        holder.timeText.setText("" + timeFormat.format(new Date(conversation.timestamp)));
                    } else {
                        holder.notificationLayout.setVisibility(View.VISIBLE);
                        holder.unreadCountText.setVisibility(View.INVISIBLE);
                        holder.timeText.setTextColor(RecentChatsView.this.activity.getResources().getColor(R.color.graycolor));
                        holder.timeText.setText("" + timeFormat.format(new Date(conversation.timestamp)));
                    }
                } else {
                    holder.notificationLayout.setVisibility(View.VISIBLE);
                    holder.unreadCountText.setVisibility(View.INVISIBLE);
                    holder.timeText.setTextColor(getResources().getColor(R.color.graycolor));
                    holder.timeText.setText("" + timeFormat.format(new Date(conversation.timestamp)));
                }
                holder.messageText.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.GONE);
                holder.loadingProgress.setVisibility(View.GONE);
                if (conversation.messageType == null || conversation.messageType.equals("")) {
                    if (conversation.lastmessage != null && !conversation.lastmessage.isEmpty())
                        holder.messageText.setText("" + conversation.lastmessage);
                    else
                        holder.messageText.setText("");
                } else {
                    if (conversation.messageType.equals("audio")) {
                        holder.messageText.setText(getResources().getString(R.string.incoming_audio_message));
                    } else if (conversation.messageType.equals("image")) {
                        holder.messageText.setText(getResources().getString(R.string.incoming_image_message));
                    } else if (conversation.messageType.equals("calllog")) {
                        holder.messageText.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.avatar.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.GONE);
                holder.loadingProgress.setVisibility(View.GONE);
                holder.messageText.setVisibility(View.GONE);
            }
        }

        /**
         * Caches the row's child views so getView does not repeat findViewById on recycled rows.
         */
        private class RowHolder {
            LinearLayout contactRow;
            RelativeLayout titleRow;
            TextView titleText, messageText, nameText, adminLabel;
            ImageView videoButton, statusIcon, dropInButton, titleIcon;
            RoundedImageView avatar;
            TextView unreadCountText;
            TextView timeText;
            View notificationLayout;
            TextView durationText;
            ProgressBar loadingProgress;
        }
    }

    /**
     * Runs after onPrepare. It builds the avatar image options, wires every button, the search
     * view and list-item clicks, hides the soft keyboard and refreshes the list data. active is
     * reset to false first, which re-enables opening conversations from the first section.
     */
    @Override
    protected void onUpdate() {
        super.onUpdate();
        Log.INFO(logTag, "");
        active = false;
        // The avatar drawable stands in while loading, for an empty URI and on failure. Loaded
        // images are cached in memory and on disk.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).build();
        searchView.setOnQueryTextListener(this);

        // Switches the header into search: it shows the footer, hides the action bar and title,
        // expands the SearchView and sets searchMode. showSearchKeyboard then lists every
        // section-0 contact by filtering with an empty string.
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(logTag, "User clicked search icon");
                searchUsersFooter.setVisibility(View.VISIBLE);
                actionPart.setVisibility(View.GONE);
                chatsTitle.setVisibility(View.GONE);
                searchView.onActionViewExpanded();
                searchPart.setVisibility(View.VISIBLE);
                adapter.searchMode = true;
                showSearchKeyboard();
            }
        });

        addFriendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.TRACE(logTag, "User clicked to go to contacts screen");
                Intent intent = new Intent(activity, OncamContactsFavouritesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });

        // Reverses the search layout and clears the query. It turns searchMode off and refilters
        // with "", which puts back the full first section and leaves the other sections as bare
        // headers.
        cancelSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(logTag, "User clicked cancel search icon");
                chatsTitle.setVisibility(View.VISIBLE);
                searchUsersFooter.setVisibility(View.GONE);
                actionPart.setVisibility(View.VISIBLE);
                searchPart.setVisibility(View.GONE);
                searchView.setQuery("", false);
                searchView.clearFocus();
                adapter.searchMode = false;
                adapter.filterContacts("");
            }
        });

        // The footer hands the current filterText to the user search screen, so a query typed here
        // continues there.
        searchUsersFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(logTag, "User clicked the Search Oncam Users text after searching for " + adapter.filterText);
                activity.startActivity(new Intent(activity, OncamContactsSearchActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("search_string", adapter.filterText));
            }
        });

        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OncamMainActivity) activity).startPublicPopupActivity();
            }
        });

        chatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OncamContactsChatActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });

        // Splits the position with the same per-section counts as getItem. The second and later
        // sections toggle their expansion flag when the header is tapped, and the first section's
        // header is ignored.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.TRACE(logTag, "onItemClick");
                int countRecent = searchResults.size() > 0 ? searchResults.size() + 1 : 1;
                int countSearch = recentPeople.size() > 0 ? recentPeople.size() + 1 : 1;
                int countGroups = groupRooms.size() > 0 ? groupRooms.size() + 1 : 1;
                int countFriends = favouriteRooms.size() > 0 ? favouriteRooms.size() + 1 : 1;
                int countSecrets = secretContacts.size() > 0 ? secretContacts.size() + 1 : 1;

                if (position < countRecent) {
                    if (position == 0) {
                    } else {
                        if (adapter.getItem(position) instanceof PeopleInfo) {
                            final PeopleInfo person = (PeopleInfo) adapter.getItem(position);
                            Log.TRACE(logTag, "valid");

                            // media contacts open only when they are in the people list
                            if (person.getContactType() == null || !person.getContactType().equalsIgnoreCase("media") || OncamXmppConnection.getInstance().searchPeopleList(person.userid)) {
                                // Opens the conversation only after the lookup returns, and only
                                // while active is false.
                                conversationDataset.loadConversations(new SimpleCallback<Conversation>() {
                                    @Override
                                    public void onResults(int total, Conversation[] results, Object...  object) {
                                        // show the conversation screen
                                        if (results == null || results.length == 0) {
                                            OncamApplication.debugToast("failed to find any conversation info with " + person.username);
                                        }
                                        if (!active) {
                                            searchView.clearFocus();
                                            activity.startActivity(new Intent(activity, OncamConversationActivity.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                    .putExtra("conversation", results)
                                                    .putExtra("userid", person.userid)
                                                    .putExtra("username", person.username)
                                                    .putExtra("firstname", person.firstName)
                                                    .putExtra("lastname", person.lastName)
                                                    .putExtra("userimage1", person.getUrl1())
                                                    .putExtra("userimage2", person.getUrl2())
                                                    .putExtra("onlineofflinestatus", person.onlineOfflinestatus)
                                                    .putExtra("lastContacted", DateUtils2.formatMillis(person.getLastContacted().getTime(), "MMM d, yyyy")));
                                        }
                                    }
                                    @Override
                                    public void onError3(Exception ex) {
                                        OncamApplication.exceptionTrap(ex);
                                    }
                                }, person.id);
                            }
                        } else if (adapter.getItem(position) instanceof PrivateRoomInfo) {
                            // Rooms in the first section open the chat-room screen directly with
                            // the room id, name, avatar and moderator id; no conversation lookup
                            // happens.
                            searchView.clearFocus();
                            PrivateRoomInfo room = (PrivateRoomInfo) adapter.getItem(position);
                            activity.startActivity(new Intent(activity, OncamChatRoomActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra("userid", room.roomId)
                                    .putExtra("username", room.name)
                                    .putExtra("roomavatar", room.url)
                                    .putExtra("moderatorId", room.moderatorId));
                        }
                    }
                } else if (position < countGroups + countRecent) {
                    if (position == countRecent) {//rooms header was selected
                        // Flipping the flag and notifying makes getView collapse or expand the
                        // section's rows, while their positions stay the same.
                        adapter.roomsExpanded = (adapter.roomsExpanded) ? false : true;
                        adapter.notifyDataSetChanged();
                    } else {
                        PrivateRoomInfo room = (PrivateRoomInfo) adapter.getItem(position);
                        // The synthetic create-group entry opens the add-members screen in
                        // new-group mode instead of a chat room.
                        if (room.roomId.equals("-1")) {
                            Intent intent = new Intent(activity, OncamGroupAddMembersActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("creatingnewgroup", true);
                            activity.startActivity(intent);
                        } else {
                            searchView.clearFocus();
                            activity.startActivity(new Intent(activity, OncamChatRoomActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra("userid", room.roomId)
                                    .putExtra("username", room.name)
                                    .putExtra("roomavatar", room.url)
                                    .putExtra("moderatorId", room.moderatorId));
                        }
                    }
                } else if (position < countGroups + countRecent + countSearch) {
                    if (position == countRecent + countGroups) {
                        adapter.favoritesExpanded = (adapter.favoritesExpanded) ? false : true;
                        adapter.notifyDataSetChanged();
                    } else {
                        final PeopleInfo person = (PeopleInfo) adapter.getItem(position);
                        Log.TRACE(logTag, "valid");
                        conversationDataset.loadConversations(new SimpleCallback<Conversation>() {
                            @Override
                            public void onResults(int total, Conversation[] results, Object...  object) {
                                // show the conversation screen
                                if (results == null || results.length == 0) {
                                    OncamApplication.debugToast("failed to find any conversation info with " + person.username);
                                }
                                searchView.clearFocus();
                                activity.startActivity(new Intent(activity, OncamConversationActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .putExtra("conversation", results)
                                        .putExtra("userid", person.userid)
                                        .putExtra("username", person.username)
                                        .putExtra("firstname", person.firstName)
                                        .putExtra("lastname", person.lastName)
                                        .putExtra("userimage1", person.getUrl1())
                                        .putExtra("userimage2", person.getUrl2())
                                        .putExtra("onlineofflinestatus", person.onlineOfflinestatus)
                                        .putExtra("lastContacted", DateUtils2.formatMillis(person.getLastContacted().getTime(), "MMM d, yyyy")));
                            }
                            @Override
                            public void onError3(Exception ex) {
                                OncamApplication.exceptionTrap(ex);
                            }
                        }, person.id);
                    }
                } else if (position < countSearch + countRecent + countGroups + countFriends) {
                    if (position == countRecent + countGroups + countSearch) {
                        adapter.friendGroupsExpanded = (adapter.friendGroupsExpanded) ? false : true;
                        adapter.notifyDataSetChanged();
                    } else {
                        // Entries in the favouriteRooms section only show a not-implemented toast.
                        Toast.makeText(activity, activity.getString(R.string.feature_not_implemented_yet), Toast.LENGTH_LONG).show();
                    }
                } else if (position < countSearch + countGroups + countRecent + countSecrets + countFriends) {
                    if (position == countFriends + countRecent + countGroups + countSearch) {
                        adapter.secretExpanded = (adapter.secretExpanded) ? false : true;
                        adapter.notifyDataSetChanged();
                    } else {
                        // Secret contacts are looked up by the numeric id parsed from their JID. A
                        // non-numeric id throws before the lookup and is caught below. This path
                        // sends person.name as the username extra and sends no status or
                        // last-contacted extras.
                        final PeopleInfo person = (PeopleInfo) adapter.getItem(position);
                        if (person != null) {
                            Log.TRACE(logTag, "valid");
                            try {
                                conversationDataset.loadConversations(new SimpleCallback<Conversation>() {
                                    @Override
                                    public void onResults(int total, Conversation[] results, Object...  object) {
                                        // show the conversation screen
                                        if (results != null && results.length == 0) {
                                        }
                                        searchView.clearFocus();
                                        activity.startActivity(new Intent(activity, OncamConversationActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                .putExtra("conversation", results)
                                                .putExtra("userid", person.userid)
                                                .putExtra("username", person.name)
                                                .putExtra("firstname", person.firstName)
                                                .putExtra("lastname", person.lastName)
                                                .putExtra("userimage1", person.getUrl1())
                                                .putExtra("userimage2", person.getUrl2()));
                                    }
                                    @Override
                                    public void onError3(Exception ex) {
                                        OncamApplication.exceptionTrap(ex);
                                    }
                                }, Integer.valueOf(UiUtils.getUserIdFromJid(person.userid)).intValue());
                            } catch (Exception ex) {
                                CommonUtils.printStackTrace(ex);
                            }
                        } else {
                            Log.TRACE(logTag, "null");
                        }
                    }
                }
            }
        });

        // Makes sure the keyboard is closed and the search field unfocused after each update,
        // before the data refresh.
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
        }
        refreshData();
    }

    /**
     * Only delegates to refreshPeopleList.
     */
    public void refreshData() {
        UiUtils.logLn("PG:XMPPData OncamRecentView.refreshData blocked refreshPeopleInfos");
        refreshPeopleList();
    }

    public void onDetach() {
    }

    public void onResume() {
    }

    /**
     * Both branches do the same thing, so this always re-runs filterContacts with the last filter
     * text and leaves the other sections as bare headers.
     */
    public void refreshPeopleList() {
        Log.DEBUG(logTag, "refreshPeopleList (search: " + adapter.filterText + ")");
        if (adapter.searchMode)
            adapter.filterContacts(adapter.filterText);
        else
            adapter.filterContacts(adapter.filterText);
    }


    /**
     * Updates the status in place on matching recentPeople and searchResults entries by numeric
     * id, then redraws. secretContacts entries are not touched, and any exception during either
     * loop is ignored.
     */
    public void updateOnlineStatus(int userId, int onlineofflineStatus) {
        try {
            for (PeopleInfo info : recentPeople) {
                if (info.id == userId) {
                    info.onlineOfflinestatus = onlineofflineStatus;
                }
            }
        } catch (Exception ex) {
        }

        try {
            for (DaoIdentified tempInfo : searchResults) {
                if (tempInfo instanceof PeopleInfo) {
                    PeopleInfo info = (PeopleInfo) tempInfo;
                    if (info.id == userId) {
                        info.onlineOfflinestatus = onlineofflineStatus;
                    }
                }
            }
        } catch (Exception ex) {
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean forward(boolean onTextChanged, boolean submit, String filter, ActivityResultListener listener) {
        if (onTextChanged) {
            adapter.searchMode = true;
            if (adapter.filterContacts(filter)) {
            }
        } else {
            if (searchView != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
            }
        }
        return true;
    }

    /**
     * Enters search mode and resets the first section to every section-0 contact.
     */
    private void activateSearch() {
        adapter.searchMode = true;
        if (adapter.filterContacts("")) {
        }
    }

    /**
     * The keyboard is requested only when UiUtils finds no hardware keyboard, and any failure
     * there is ignored. The empty filter runs regardless.
     */
    private void showSearchKeyboard() {
        try {
            if (searchView != null) {
                UiUtils.showSoftKeyboardIfNoHardwareKeyboard(activity, searchView);
            }
        } catch (Exception ex) {
        }
        if (adapter.filterContacts("")) {
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        Log.DEBUG(logTag, "onQueryTextChange(" + query + ")");
        final String queryText = query.trim();

        if (queryText != null && !queryText.isEmpty() && !queryText.equals("")) {
            forward(true, false, queryText, null);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.DEBUG(logTag, "onQueryTextSubmit(" + query + ")");
        return forward(false, false, query, null);
    }

    // Opens the profile of a person
    private void openProfile(PeopleInfo info) {
        try {
            // The numeric user id is the part of userid before the first "@"; for example,
            // "123@host" gives 123. A non-numeric prefix throws, and the catch only prints the
            // stack trace.
            int userId = Integer.parseInt(info.userid.split("@")[0]);
            Intent intent = new Intent(activity, OncamProfileActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("userid", userId)
                    .putExtra("username", info.username)
                    .putExtra("firstname", info.firstName)
                    .putExtra("lastname", info.lastName)
                    .putExtra("photourl", info.getUrl2());
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans adapter positions in order and answers for the first PeopleInfo whose username
     * matches, ignoring case. Header placeholders and rooms never match, and an unmatched name, a
     * null name or an empty name gives false.
     */
    public boolean isUserOnline(String username) {
        boolean ret = false;
        if (username != null && username.length() > 0 && adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) != null && adapter.getItem(i) instanceof PeopleInfo) {
                    PeopleInfo info = (PeopleInfo) adapter.getItem(i);
                    if (username.equalsIgnoreCase(info.username)) {
                        ret = (info.onlineOfflinestatus == 1) ? true : false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public boolean isSearchActive() {
        // True while searchMode is set; otherwise true only when a non-empty filterText remains
        // from an earlier filter.
        return (adapter != null && ((adapter.searchMode) ? adapter.searchMode : ((adapter.filterText == null || adapter.filterText.isEmpty()) ? false : true)));
    }

    /**
     * Sets the mode and clears both filterText and the query, but does not refilter or notify the
     * adapter.
     */
    public void setSearchActive(boolean active) {
        if (adapter != null) {
            adapter.searchMode = active;
            adapter.filterText = "";
            searchView.setQuery("", false);
        }
    }

    /**
     * Clears the query text and keyboard focus only; searchMode, filterText and the section lists
     * stay as they are.
     */
    public void clearSearch() {
        if (searchView != null) {
            UiUtils.hideSoftKeyboard(activity, searchView);
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
    }

    /**
     * Turns the plain user id into a JID by appending "@" and a fixed domain, then plays that
     * user's downloaded media messages in place.
     */
    public void startChatWithUser(String userid) {
        if (adapter != null && userid != null) {
            adapter.playMediaMessages(userid + "@xmpp.example");
        }
    }
}
