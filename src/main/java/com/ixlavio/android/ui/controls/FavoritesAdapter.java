/*
 * Backs a searchable favorites list where the user ticks people and sends call invitations. The
 * host is either the live-chat screen or the drop-in activity, fixed by the constructor used.
 * initViews finds the host's views, wires up the search field and the cancel and invite buttons,
 * and attaches this adapter to the list. allUsers holds the deduplicated favorites sorted by real
 * name, and applyFilter rebuilds the displayed filteredUsers from it on every search change. A
 * tick is stored in each UserInfo's publishing flag and mirrored in selectedUsers. The invite
 * button sends the ids of ticked users who are not already in the call to the host's
 * onInviteUsers.
 */
package com.ixlavio.android.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FavoritesAdapter extends BaseAdapter {
    private final static String TAG = FavoritesAdapter.class.getSimpleName();

    /**
     * Every favorite, deduplicated by user id and sorted by real name. It is the source for
     * filtering, counting ticks and resetting the selection.
     */
    private List<UserInfo> allUsers = new ArrayList<UserInfo>();
    /**
     * Id lookup used to reject duplicate favorites; it is always cleared and filled together with
     * allUsers.
     */
    public Map<Integer, UserInfo> usersById = new HashMap<Integer, UserInfo>();

    /**
     * Rows actually shown; rebuilt from allUsers by applyFilter and read by getCount, getItem and
     * getView.
     */
    private List<UserInfo> filteredUsers = new ArrayList<UserInfo>();
    /**
     * Ticked users, kept in step with each user's publishing flag; the invite button reads this
     * list.
     */
    private List<UserInfo> selectedUsers = new ArrayList<UserInfo>();

    private String searchQuery = "";

    private RelativeLayout inviteLayout = null;
    private EditText searchEditText = null;
    private TextView inviteButton = null;

    private DisplayImageOptions displayOptions;

    /**
     * Set once by whichever constructor is used; it chooses which host supplies the views and
     * receives the invitations.
     */
    private final boolean fromDropin;
    private OncamLiveChat liveChat;
    private OncamDropinTransparentActivity dropinActivity;

    /**
     * Orders favorites by lower-cased real name, for example alice before Bob. A null real name
     * throws NullPointerException during the sort.
     */
    Comparator<UserInfo> userComparator =
        new Comparator<UserInfo>() {

           @Override
           public int compare(UserInfo object1, UserInfo object2) {
              // Compare by real name the user entries
              return compareByRealname(object1, object2);
           }

           public int compareByRealname(UserInfo object1, UserInfo object2) {

              return object1.getRealname().toLowerCase()
                 .compareTo(object2.getRealname().toLowerCase());
           }
        };

    /**
     * Live-chat host. The views are looked up in that activity, so its content view must already
     * hold the favorites ids, or the list setup in initViews fails.
     */
    public FavoritesAdapter(OncamLiveChat liveChat) {
        Log.TRACE(TAG, "");

        this.liveChat = liveChat;
        this.fromDropin = false;

        initViews();
    }

    /**
     * Drop-in host; the same view-lookup requirement applies to this activity.
     */
    public FavoritesAdapter(OncamDropinTransparentActivity dropinActivity) {
        Log.TRACE(TAG, "");

        this.dropinActivity = dropinActivity;
        this.fromDropin = true;

        initViews();
    }

    /**
     * Besides the wiring, it builds image options that show the avatar drawable while loading, for
     * an empty uri and on failure, with memory and disk caching.
     */
    private void initViews() {

        inviteLayout = (RelativeLayout) getHostActivity().findViewById(R.id.favoriteslayout);
        searchEditText = (EditText) getHostActivity().findViewById(R.id.favoriteslistsearch);
        TextView cancelSearchButton = (TextView) getHostActivity().findViewById(R.id.favoriteslistcancelsearchbutton);
        TextView cancelButton = (TextView) getHostActivity().findViewById(R.id.favoriteslistcancel);
        ListView userListView = (ListView) getHostActivity().findViewById(R.id.favoritesuserlist);
        userListView.setFastScrollEnabled(false);
        userListView.setVerticalScrollBarEnabled(false);
        userListView.setHorizontalScrollBarEnabled(false);
        inviteButton = (TextView) getHostActivity().findViewById(R.id.favoriteslistinvite);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.INFO(TAG, "Cancel favorites UI button clicked");

                // Clearing the text also fires the text watcher, so the filter shows every
                // favorite again before the panel is hidden.
                searchEditText.setText("");
                setSearchQuery(searchEditText.getText().toString());
                hideInviteLayout();

                UiUtils.hideSoftKeyboard(getHostActivity(), searchEditText);
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.INFO(TAG, "Confirm invite favorites button clicked");     

                UiUtils.hideSoftKeyboard(getHostActivity(), searchEditText);
                // Hiding first means the live-chat callbacks in hideInviteLayout run before the
                // invitations go out.
                hideInviteLayout();

                // send invites only to the marked users who are not already in the call
                UserInfo user;
                List<Integer> listOfInvitedUsers = new ArrayList<Integer>();   

                // Example: if ids 5 and 9 are ticked and 9 is already in the host's call user
                // list, only 5 is invited.
                for(int i = 0; i < selectedUsers.size(); i ++) {
                    user = selectedUsers.get(i);
                    if (user.getIsPublishing()) {
                        if (getCallState().containsUser(user.getUserId()) == false) {
                            Log.DEBUG(TAG, "Inviting favorite user " + user.getUserName() + " (id = " + user.getUserId() + ").");
                            listOfInvitedUsers.add(user.getUserId());    
                        } else {
                            Log.DEBUG(TAG, "Do nothing: favorite user " + user.getUserName() + " (id = " + user.getUserId() + ") already present in the call.");    
                        }
                    }
                }

                // Copied into an int array because both hosts' onInviteUsers take int[]. Nothing
                // is sent when the list is empty.
                if (listOfInvitedUsers.size() > 0) {
                    int[] arrayOfInvitedUsersIds = new int[listOfInvitedUsers.size()];
                    for (int i = 0; i < listOfInvitedUsers.size(); i++) {
                        arrayOfInvitedUsersIds[i] = listOfInvitedUsers.get(i);
                    }

                    if (fromDropin) {
                        dropinActivity.onInviteUsers(arrayOfInvitedUsersIds);
                    } else {
                        liveChat.onInviteUsers(arrayOfInvitedUsersIds); 
                    }
                } else {
                    Log.DEBUG(TAG, "no users to be invited"); 
                }
            }
        });

        cancelSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.INFO(TAG, "Favorites list cancel search button clicked");
                searchEditText.setText("");
                setSearchQuery(searchEditText.getText().toString());
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the keyboard search action is consumed. It hides the keyboard and reapplies
                // the filter; other actions return false so the default handling proceeds.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                    setSearchQuery(searchEditText.getText().toString());

                    result = true;
                }

                return result;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
            }

            // Filters on every edit, so typing narrows the list as the user types.
            @Override
            public void afterTextChanged(Editable editable) {
                setSearchQuery(searchEditText.getText().toString());
            }
        });

        userListView.setAdapter(this);

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true)
                .build();
    }

    /**
     * Both hosts are treated as an Activity through this cast. The host chosen at construction
     * serves every view lookup, string and system service.
     */
    private Activity getHostActivity() {
        return fromDropin ? (Activity) dropinActivity : (Activity) liveChat;
    }

    /**
     * Call membership comes from the host's userListAdapter, which is checked by user id when
     * inviting.
     */
    private UserListAdapter getCallState() {
        return fromDropin ? dropinActivity.userListAdapter : liveChat.userListAdapter;
    }

    @Override
    public int getCount() {
        return (filteredUsers == null) ? 0 : filteredUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ItemViewHolder {
        public ImageView markView;
        public TextView usernameView;
        public TextView fullnameView;
        public ImageView avatarView;
        public ImageView onlineView;
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemViewHolder holder;

        final UserInfo user = filteredUsers.get(position);

        // Rows with a null user or null username are shown as an empty, untagged placeholder view.
        if (user != null && user.getUserName() != null) {

            LayoutInflater inflater = LayoutInflater.from(getHostActivity());

            // A view without a tag is a placeholder from the else branch below. It is never reused
            // as a row; a fresh row is inflated instead.
            if (convertView == null || convertView.getTag() == null) {

                holder = new ItemViewHolder();

                convertView = inflater.inflate(R.layout.v4_livecall_favoriteslistitem, null);
                holder.markView = (ImageView) convertView.findViewById(R.id.markbutton);
                holder.usernameView = (TextView) convertView.findViewById(R.id.username);
                holder.fullnameView = (TextView) convertView.findViewById(R.id.fullname);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
                holder.onlineView = (ImageView) convertView.findViewById(R.id.list_item_online_mark);

                convertView.setTag(holder);

            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            // Only an online value of exactly 1 shows the indicator.
            if (user.getIsOnline() == 1) {
                holder.onlineView.setImageResource(R.drawable.online_indicator);
            } else {
                holder.onlineView.setImageResource(R.drawable.normal);
            }

            holder.usernameView.setText("@" + user.getUserName());
            UiUtils.setFullName(holder.fullnameView, user.getRealname());

            ImageLoader.getInstance().displayImage(user.getProfilePic(), holder.avatarView, displayOptions);

            // The checkbox image reflects the publishing flag, which here holds the tick.
            if (user.getIsPublishing() == true) {
                holder.markView.setBackgroundResource(R.drawable.green_checked);
            } else {
                holder.markView.setBackgroundResource(R.drawable.checkbox);
            }

            // A new listener is set on every bind so that it captures this row's current user. A
            // tap flips the flag, adds or removes the user in selectedUsers and redraws the list.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (user.getIsPublishing() == true) {
                        // mark user to be excluded from invitation list
                        Log.DEBUG(TAG, "User clicked to unmark favorite user " + user.getUserName() + " (id = " + user.getUserId() + ")");
                        user.setIsPublishing(false);
                        if (selectedUsers.contains(user)) {
                            selectedUsers.remove(user);
                        }
                        notifyDataSetChanged();
                    } else {
                        // mark user to be included into invitation list
                        Log.DEBUG(TAG, "User clicked to mark favorite user " + user.getUserName() + " (id = " + user.getUserId() + ")");
                        user.setIsPublishing(true);
                        if (!selectedUsers.contains(user)) {
                            selectedUsers.add(user);
                        }
                        notifyDataSetChanged();
                    }

                    // The count comes from the flags in allUsers, so ticked users hidden by the
                    // search still count.
                    updateInviteCount(countSelected());
                }
            });
        } else {
            // A plain view with no tag, which the tag check above relies on.
            convertView = new View(getHostActivity());
        }

        return convertView;
    }

    /**
     * Ignores null, the signed-in user and any id already present. A new entry starts unticked,
     * and allUsers is sorted again.
     */
    public void addFavorite(UserInfo favorite) {

        if (favorite != null) {

            // prevent list duplication
            if (favorite.getUserId() == OncamApplication.getInstance().getSession().getCurrentUserId()) 
                return;
            if (usersById.get(favorite.getUserId()) != null) 
                return;

            Log.DEBUG(TAG, "Adding user " + favorite.getUserName() + " (id = " + favorite.getUserId() + ") to the favorites list");

            favorite.setIsPublishing(false);    // mark user to be excluded from invitation list

            usersById.put(favorite.getUserId(), favorite);
            allUsers.add(favorite);

            Collections.sort(allUsers, userComparator);

            notifyDataSetChanged();
        }
    }

    /**
     * Replaces all state. Every list is cleared, only the first entry for each id is kept, the
     * result is sorted and the whole sorted list is shown. A null argument throws when iterated.
     */
    public void setFavorites(ArrayList<UserInfo> favorites) {

        Log.TRACE(TAG, "");

        this.allUsers.clear();
        this.usersById.clear();
        this.filteredUsers.clear();
        this.selectedUsers.clear();

        for (UserInfo favorite : favorites) {
            if (usersById.get(favorite.getUserId()) == null) {
                usersById.put(favorite.getUserId(), favorite);
                this.allUsers.add(favorite);
            }
        }

        Collections.sort(allUsers, userComparator);

        this.filteredUsers.addAll(allUsers);

        notifyDataSetChanged();
    }

    public void clearFavorites() {

        Log.TRACE(TAG, "");

        allUsers.clear();
        usersById.clear();
        this.filteredUsers.clear();
        selectedUsers.clear();

        notifyDataSetChanged();
    }

    /**
     * Clears every tick and sets the button label to zero before showing the panel.
     */
    public void showInviteLayout() {
        Log.TRACE(TAG, "");

        this.resetSelection();
        inviteLayout.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the panel's space in the layout. Only the live-chat host receives the hidden
     * and refresh callbacks.
     */
    public void hideInviteLayout() {
        Log.TRACE(TAG, "");

        inviteLayout.setVisibility(View.INVISIBLE);
        if (!fromDropin) {
            liveChat.onFavoritesLayoutHidden();
            liveChat.refreshCallLayout();
        }
    }

    public boolean isInviteLayoutVisible() {

        return (inviteLayout.getVisibility() == View.VISIBLE) ? true : false;
    }

    /**
     * The panel's layout params must be RelativeLayout params, or the cast fails. Setting them
     * again makes the panel lay out at the new height.
     */
    public void setInviteLayoutHeight(int height) {
        Log.DEBUG(TAG, "setInviteLayoutHeight(" + height + ")");

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inviteLayout.getLayoutParams();
        layoutParams.height = height;
        inviteLayout.setLayoutParams(layoutParams);
    }

    /**
     * Clears the flag on every favorite, not only the visible ones, so hidden ticks are dropped
     * too.
     */
    private void resetSelection() {

        Log.TRACE(TAG, "");

        for (int i = 0; i < allUsers.size(); i++) {
            allUsers.get(i).setIsPublishing(false);
        }
        selectedUsers.clear();
        notifyDataSetChanged();

        updateInviteCount(0);
    }

    /**
     * The label is the send-invitation string followed by the count in brackets; for example, a
     * count of 3 adds " (3)".
     */
    private void updateInviteCount(int numOfUsers) {

        Log.INFO(TAG, "Refreshing number of users to send invitation. numOfUsers = " + numOfUsers);

        String titleValue = getHostActivity().getString(R.string.livecall_favorites_send_invitation) + " (" + numOfUsers + ")";
        inviteButton.setText(titleValue);
    }

    /**
     * Every search path ends here, so the stored query and the shown rows always change together.
     */
    private void setSearchQuery(String query) {
        searchQuery = query;
        applyFilter();
    }

    /**
     * Keeps users whose user name or real name contains the query as a substring, lower-casing
     * both with Locale.US. Example: the query jo keeps user name JoeK and real name Mary Jones. An
     * empty query keeps everyone. Both names must be non-null.
     */
    private void applyFilter() {

        filteredUsers.clear();

        if (searchQuery.length() > 0) {
            for (UserInfo user : allUsers) {

                if (user.getUserName().toLowerCase(Locale.US).contains(searchQuery.toLowerCase(Locale.US))
                        || user.getRealname().toLowerCase(Locale.US)
                                .contains(searchQuery.toLowerCase(Locale.US))) {

                    filteredUsers.add(user);
                }
            }
        } else {
            filteredUsers.addAll(allUsers);
        }

        notifyDataSetChanged();
    }

    /**
     * Counts the ticked flags across allUsers, whatever the current search shows.
     */
    private int countSelected() {
        int result = 0;
        for (int i = 0; i < allUsers.size(); i++) {
            if (allUsers.get(i).getIsPublishing() == true) {
                result++;
            }
        }

        return result;
    }
}
