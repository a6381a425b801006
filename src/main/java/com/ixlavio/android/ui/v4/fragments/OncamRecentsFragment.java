/*
 * Shows the signed-in user's cached contacts as one scrolling list split into four sections:
 * recents, favorites, private rooms and secret contacts, each led by a collapsible header row.
 * RecentsAdapter.filterPeople rebuilds the four shared lists from the UserContact cache using the
 * search text, and getCount, getItem, getView and the item-click listener all derive row positions
 * from those list sizes. Tapping an entry loads its conversation through DataSetManager or opens a
 * chat room, while the row's buttons start calls or drop-ins. The floating button opens a popup
 * for a result, and the chosen option starts a host call, a call with the recents and favorites
 * contacts, or a call with the users picked in the popup. Lists must be refilled before
 * notifyDataSetChanged so every position calculation sees the same sizes.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.Conversation;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamAddPrivateGroupActivity;
import com.ixlavio.android.ui.v4.OncamChatRoomActivity;
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.OncamPublicPopUpActivity;
import com.ixlavio.android.ui.v4.dataset.DataSetManager;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the SearchView listener so typed text refilters the sections. It also implements
 * ResultForwarder so the hosting screen can push a filter query, or a request to dismiss the
 * keyboard, through forward.
 */
public class OncamRecentsFragment extends BaseFragment implements SearchView.OnQueryTextListener, ResultForwarder {

    private static final String TAG = OncamRecentsFragment.class.getSimpleName();

    /**
     * Fetched once when the fragment is constructed, from the application-wide instance. The
     * item-click listener uses it to load a contact's conversations before opening the
     * conversation screen.
     */
    private final DataSetManager conversationStore = DataSetManager.getInstance(OncamApplication.getInstance());

    private RecentsAdapter adapter;
    private ListView listView;
    private SearchView searchView;

    /**
     * These four lists are cleared and refilled together by RecentsAdapter.filterPeople. Each
     * section spans size + 1 rows when non-empty and a single header row when empty. Every
     * position calculation below recomputes those spans from the current sizes.
     */
    private ArrayList<PeopleInfo> recentPeople = new ArrayList<PeopleInfo>();
    private ArrayList<PeopleInfo> favoritePeople = new ArrayList<PeopleInfo>();
    private ArrayList<PeopleInfo> secretPeople = new ArrayList<PeopleInfo>();
    private ArrayList<PrivateRoomInfo> privateRooms = new ArrayList<PrivateRoomInfo>();

    private ImageView oncamButton;
    /**
     * Built in onCreate. It shows the avatar drawable while loading, for an empty URI and on
     * failure, and caches images in memory and on disk. Every avatar, including room images, is
     * loaded with it.
     */
    private DisplayImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageOptions = new DisplayImageOptions.Builder() //
                .showImageOnLoading(R.drawable.avatar) //
                .showImageForEmptyUri(R.drawable.avatar) //
                .showImageOnFail(R.drawable.avatar) //
                .cacheInMemory(true) //
                .cacheOnDisc(true) //
                .build();

        // Created in onCreate, before onCreateView attaches it to the ListView and before
        // onActivityCreated calls refreshPeopleList through it. Both of those calls need it to
        // exist.
        adapter = new RecentsAdapter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base class may already supply a view. This fragment's own layout is inflated only
        // when that call returns null.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        Log.TRACE(TAG, "");

        if (view == null) {
            // Inflated without a parent, so the root does not take layout parameters from the
            // container.
            view = (ViewGroup) inflater.inflate(R.layout.v4_oncam_recents_fragment, null);

        }

        LinearLayout topview = (LinearLayout) view.findViewById(R.id.listfrag_topview);

        // Forces the top strip to full width, content height and no margins. A new-group button is
        // then built in code and appended to it, with its height taken from the image_medium
        // dimension. Each call to onCreateView adds one more such button to whatever view the base
        // class returned.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.setMargins(0, 0, 0, 0);

        topview.setLayoutParams(params2);

        Button newGroupButton = new Button(getActivity());
        int buttonHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.image_medium);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        newGroupButton.setLayoutParams(params);

        newGroupButton.setBackgroundResource(R.drawable.addgroup_background);
        newGroupButton.setTextColor(getResources().getColor(R.color.blue));
        newGroupButton.setText(R.string.newgroupbtn_lbl);
        topview.setVisibility(View.VISIBLE);
        topview.addView(newGroupButton);

        newGroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the private-group creation screen. CLEAR_TOP reuses an existing instance
                // that is already on the back stack instead of stacking another one.
                startActivity(new Intent(getActivity(), OncamAddPrivateGroupActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

            }
        });

        listView = (ListView) view.findViewById(android.R.id.list);
        // Removes the list dividers entirely. The row layout provides its own spacing between
        // entries.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        searchView = (SearchView) view.findViewById(R.id.view_search);
        // Text changes go to onQueryTextChange and submits go to onQueryTextSubmit, both of which
        // funnel into forward.
        searchView.setOnQueryTextListener(this);

        oncamButton = (ImageView) view.findViewById(R.id.v4_home_oncammain_button);
        oncamButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPublicPopUp();
            }
        });

        // Maps a flat list position back to a section using the same span rule as getCount.
        // Example: recents 2, favorites 0, rooms 3, secret 1 gives rcount 3, fcount 1, pcount 4
        // and scount 2. Position 0 is the recents header, 1 to 2 are recent people, 3 is the
        // favorites header, 4 is the rooms header, 5 to 7 are rooms, 8 is the secret header and 9
        // is the single secret contact.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.TRACE(TAG, "onItemClick");
                int rcount;

                if (recentPeople.size() > 0) {
                    rcount = recentPeople.size() + 1;
                } else {
                    rcount = 1;
                }
                int fcount;
                if (favoritePeople.size() > 0) {
                    fcount = favoritePeople.size() + 1;
                } else {
                    fcount = 1;
                }
                int pcount;
                if (privateRooms.size() > 0) {
                    pcount = privateRooms.size() + 1;
                } else {
                    pcount = 1;
                }

                int scount;
                if (secretPeople.size() > 0) {
                    scount = secretPeople.size() + 1;
                } else {
                    scount = 1;
                }

                // A tap on a section's first row flips that section's expanded flag and redraws
                // the list. Collapsing only hides each entry's contact layout in getView; the
                // entries still occupy their positions, so these span calculations stay valid.
                if (position < rcount) {
                    if (position == 0) {
                        adapter.recentsExpanded = adapter.recentsExpanded ? false : true;
                        adapter.notifyDataSetChanged();
                    } else {
                        // For recents, getItem returns recentPeople.get(position - 1), because the
                        // header takes index 0.
                        final PeopleInfo peopleInfo = (PeopleInfo) adapter.getItem(position);

                        Log.TRACE(TAG, "valid");
                        // The loader answers through the callback, keyed by the contact's id. The
                        // conversation screen opens even when results are null or empty; that case
                        // only adds a debug toast. The last-contacted date is formatted with the
                        // "MMM d, yyyy" pattern, and errors go to the application exception trap.
                        conversationStore.loadConversations(new DataSetManager.SimpleCallback<Conversation>() {

                            @Override
                            public void onResults(int reqId, Conversation[] results, Object... extras) {
                                if (results == null || results.length == 0) {
                                    OncamApplication.debugToast("failed to find any conversation info with " + peopleInfo.username);
                                }
                                startActivity(new Intent(getActivity(), OncamConversationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) //
                                        .putExtra("conversation", results) //
                                        .putExtra("userid", peopleInfo.userid) //
                                        .putExtra("username", peopleInfo.username) //
                                        .putExtra("firstname", peopleInfo.firstName) //
                                        .putExtra("lastname", peopleInfo.lastName) //
                                        .putExtra("userimage1", peopleInfo.getUrl1()) //
                                        .putExtra("userimage2", peopleInfo.getUrl2()) //
                                        .putExtra("onlineofflinestatus", peopleInfo.onlineOfflinestatus) //
                                        .putExtra("lastContacted",
                                                DateUtils2.formatMillis(peopleInfo.getLastContacted().getTime(), "MMM d, yyyy")));
                            }

                            @Override
                            public void onError(Exception e) {
                                OncamApplication.exceptionTrap(e);
                            }
                        }, peopleInfo.id);
                    }
                } else if (position < rcount + fcount) {
                    if (position == rcount) {
                        adapter.favoritesExpanded = adapter.favoritesExpanded ? false : true;
                        adapter.notifyDataSetChanged();
                    } else {
                        final PeopleInfo peopleInfo = (PeopleInfo) adapter.getItem(position);

                        Log.TRACE(TAG, "valid");
                        conversationStore.loadConversations(new DataSetManager.SimpleCallback<Conversation>() {

                            @Override
                            public void onResults(int reqId, Conversation[] results, Object... extras) {
                                if (results == null || results.length == 0) {
                                    OncamApplication.debugToast("failed to find any conversation info with " + peopleInfo.username);
                                }
                                startActivity(new Intent(getActivity(), OncamConversationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) //
                                        .putExtra("conversation", results) //
                                        .putExtra("userid", peopleInfo.userid) //
                                        .putExtra("username", peopleInfo.username) //
                                        .putExtra("firstname", peopleInfo.firstName) //
                                        .putExtra("lastname", peopleInfo.lastName) //
                                        .putExtra("userimage1", peopleInfo.getUrl1()) //
                                        .putExtra("userimage2", peopleInfo.getUrl2()) //
                                        .putExtra("onlineofflinestatus", peopleInfo.onlineOfflinestatus) //
                                        .putExtra("lastContacted",
                                                DateUtils2.formatMillis(peopleInfo.getLastContacted().getTime(), "MMM d, yyyy")));
                            }

                            @Override
                            public void onError(Exception e) {
                                OncamApplication.exceptionTrap(e);
                            }
                        }, peopleInfo.id);

                    }

                } else if (position < rcount + fcount + pcount) {
                    if (position == rcount + fcount) {
                        adapter.roomsExpanded = adapter.roomsExpanded ? false : true;
                        adapter.notifyDataSetChanged();
                    } else {
                        // Room entries skip the conversation loader and open the chat room screen
                        // directly. The room id travels in the "userid" extra and the room name in
                        // "username", alongside the avatar URL and the moderator id.
                        PrivateRoomInfo pinfo = (PrivateRoomInfo) adapter.getItem(position);
                        startActivity(new Intent(getActivity(), OncamChatRoomActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) //
                                .putExtra("userid", pinfo.roomId) //
                                .putExtra("username", pinfo.name) //
                                .putExtra("roomavatar", pinfo.url) //
                                .putExtra("moderatorId", pinfo.moderatorId));
                    }
                } else if (position < rcount + fcount + pcount + scount) {
                    if (position == rcount + fcount + pcount) {
                        adapter.secretExpanded = adapter.secretExpanded ? false : true;
                        adapter.notifyDataSetChanged();
                    } else {
                        // Secret entries key the conversation lookup by the numeric user id taken
                        // from the JID. Integer.valueOf throws before the loader is called if that
                        // part is not numeric; the catch logs it and no screen opens. The intent
                        // carries peopleInfo.name as "username" and omits the status and
                        // last-contacted extras.
                        final PeopleInfo peopleInfo = (PeopleInfo) adapter.getItem(position);
                        if (peopleInfo != null) {
                            Log.TRACE(TAG, "valid");
                            try {
                                conversationStore.loadConversations(new DataSetManager.SimpleCallback<Conversation>() {

                                    @Override
                                    public void onResults(int reqId, Conversation[] results, Object... extras) {
                                        if (results != null && results.length == 0) {
                                        }
                                        startActivity(new Intent(getActivity(), OncamConversationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) //
                                                .putExtra("conversation", results) //
                                                .putExtra("userid", peopleInfo.userid) //
                                                .putExtra("username", peopleInfo.name) //
                                                .putExtra("firstname", peopleInfo.firstName) //
                                                .putExtra("lastname", peopleInfo.lastName) //
                                                .putExtra("userimage1", peopleInfo.getUrl1()) //
                                                .putExtra("userimage2", peopleInfo.getUrl2()));
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        OncamApplication.exceptionTrap(e);
                                    }
                                }, Integer.valueOf(UiUtils.getUserIdFromJid(peopleInfo.userid)));

                            } catch (Exception e) {
                                CommonUtils.printStackTrace(e);
                            }

                        } else {
                            Log.TRACE(TAG, "null");
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(TAG, "");

        // Asks the XMPP connection to refresh people info, then immediately rebuilds the lists
        // from the cache using the remembered filter text.
        OncamXmppConnection.getInstance().refreshPeopleInfos();

        refreshPeopleList();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.TRACE(TAG, "onResume");

        // Hides the soft keyboard and drops focus from the search box whenever the fragment
        // resumes. The null check is needed because searchView is assigned only in onCreateView.
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.TRACE(TAG, "onPause");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 10000 is handled; openPublicPopUp uses that code to start the popup.
        // Data is read without a null check, so a RESULT_OK reply must carry an Intent. A missing
        // "popupRetKey" defaults to 10005, and that value is treated as no choice, so
        // handlePopupResult is skipped.
        switch (requestCode) {
        case 10000:
            if (resultCode == Activity.RESULT_OK) {
                int popupRet = data.getIntExtra("popupRetKey", 10005);

                if (popupRet != 10005) {
                    handlePopupResult(data);
                }
            }
            break;
        }
    }

    public void refreshPeopleList() {
        // Reapplies the last filter text stored by filterPeople, so a refresh keeps the user's
        // current search.
        Log.DEBUG(TAG, "refreshPeopleList (search: " + adapter.filterText + ")");
        adapter.filterPeople(adapter.filterText);
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches the subviews of one recycled row. Header and contact parts live in the same row
     * layout, and getView picks which one shows by toggling visibility.
     */
    private class ViewHolder {
        TextView titleView;
        LinearLayout contactLayout;
        RelativeLayout titleRow;
        RoundedImageView avatarView;
        TextView popupView;
        TextView textView;
        ImageView activityMarkView;
        ImageView videoButton;
        ImageView dropInButton;
        ImageView titleIcon;
        TextView adminView;
        TextView durationView;
        ProgressBar progressView;
    }

    @Override
    public boolean forward(boolean online, boolean recents, String filterQuery, ActivityResultListener listener) {
        if (online) {
            if (adapter.filterPeople(filterQuery)) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (searchView != null) {

                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                }
                searchView.clearFocus();
            }
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.DEBUG(TAG, "onQueryTextChange(" + newText + ")");
        // Refilters on every keystroke. Returning false leaves the SearchView's default handling
        // of text changes in place.
        forward(true, false, newText, null);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.DEBUG(TAG, "onQueryTextSubmit(" + query + ")");
        // Submitting only dismisses the keyboard. Because forward returns true, the SearchView
        // treats the submit as handled and skips its default action.
        return forward(false, false, query, null);
    }

    private void openProfile(PeopleInfo peopleInfo) {

        try {

            // Takes the part of the JID before '@' as an int user id; for example, "42@host" gives
            // 42. A non-numeric or null value throws, the exception is printed, and no profile
            // opens. Unlike the conversation intents, the profile screen receives the id as an
            // int.
            int userId = Integer.parseInt(peopleInfo.userid.split("@")[0]);
            startActivity(new Intent(getActivity(), OncamProfileActivity.class) //
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) //
                    .putExtra("userid", userId) //
                    .putExtra("username", peopleInfo.username) //
                    .putExtra("firstname", peopleInfo.firstName) //
                    .putExtra("lastname", peopleInfo.lastName) //
                    .putExtra("photourl", peopleInfo.getUrl2()) //
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Flattens the four section lists into a single list for the ListView. Header rows are
     * synthesized per position rather than stored, and all four sections start expanded.
     */
    class RecentsAdapter extends BaseAdapter {

        /**
         * Starts empty and is replaced at the end of each filterPeople call. refreshPeopleList
         * reads it to repeat the current search.
         */
        private String filterText = ""; // remember the last search text

        private boolean secretExpanded = true;
        private boolean roomsExpanded = true;
        private boolean recentsExpanded = true;
        private boolean favoritesExpanded = true;

        /**
         * One instance is shared by every row. getView stores each row's PeopleInfo as the
         * button's tag, and the click reads it back, so recycled rows act on the contact they
         * currently show.
         */
        private final View.OnClickListener videoClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "onClick");
                PeopleInfo peopleInfo = (PeopleInfo) v.getTag();

                if (peopleInfo != null) {
                    Log.TRACE(TAG, "valid");
                    OncamLiveChat.startCall(getActivity(), peopleInfo.onlineOfflinestatus, peopleInfo.userid, peopleInfo.username, peopleInfo.firstName,
                            peopleInfo.lastName, peopleInfo.getUrl1(), peopleInfo.getUrl2(), null,
                            null);
                } else {
                    Log.TRACE(TAG, "null");
                }

            }
        };

        private final View.OnClickListener dropInClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "onClick");
                PeopleInfo peopleInfo = (PeopleInfo) v.getTag();

                if (peopleInfo != null) {
                    Log.TRACE(TAG, "valid");

                    // Drop-in receives an online boolean derived from status code 1, while the
                    // video call listener passes the raw status value.
                    boolean online = peopleInfo.onlineOfflinestatus == 1;

                    OncamLiveChat.startDropIn(getActivity(), online, peopleInfo.userid, peopleInfo.username, peopleInfo.firstName, peopleInfo.lastName,
                            peopleInfo.getUrl1(), peopleInfo.getUrl2(), false);
                } else {
                    Log.TRACE(TAG, "null");
                }

            }
        };

        @Override
        public int getCount() {
            // Each section adds its entry count plus one header, or just one header when empty.
            // For example, four empty sections give 4, and recents 2 with the rest empty gives 6.
            int count = 0;
            if (recentPeople.size() > 0) {
                count += (recentPeople.size() + 1);
            } else {
                count += 1;
            }
            if (favoritePeople.size() > 0) {
                count += (favoritePeople.size() + 1);
            } else {
                count += 1;
            }
            if (privateRooms.size() > 0) {
                count += (privateRooms.size() + 1);
            } else {
                count += 1;
            }
            if (secretPeople.size() > 0) {
                count += (secretPeople.size() + 1);
            } else {
                count += 1;
            }

            return count;
        }

        @Override
        public Object getItem(int position) {

            // Uses the same span rule as getCount and the click listener; all three must stay in
            // step or positions will point into the wrong list. Header positions return a new
            // PeopleInfo that carries only a title and a visible flag.
            int rcount;

            int pcount;
            if (privateRooms.size() > 0) {
                pcount = privateRooms.size() + 1;
            } else {
                pcount = 1;
            }

            int scount;
            if (secretPeople.size() > 0) {
                scount = secretPeople.size() + 1;
            } else {
                scount = 1;
            }

            int fcount;
            if (favoritePeople.size() > 0) {
                fcount = favoritePeople.size() + 1;
            } else {
                fcount = 1;
            }

            if (recentPeople.size() > 0) {
                rcount = recentPeople.size() + 1;
            } else {
                rcount = 1;
            }

            Object obj = null;

            if (position < rcount) {
                if (position == 0) {
                    PeopleInfo info = new PeopleInfo();
                    info.setTitle(PeopleInfo.TITLE_RECENT);
                    info.setVisible(true);
                    obj = info;
                } else {
                    obj = recentPeople.get(position - 1);
                }
            } else if (position < rcount + fcount) {
                if (position == rcount) {
                    PeopleInfo info = new PeopleInfo();
                    info.setTitle(PeopleInfo.TITLE_FAVOURITES);
                    info.setVisible(true);
                    obj = info;
                } else {
                    // Favorites index = position - rcount - 1. For example, with rcount 3,
                    // position 4 maps to index 0.
                    obj = favoritePeople.get(position - rcount - 1);
                }
            } else if (position < rcount + fcount + pcount) {
                if (position == rcount + fcount) {
                    PeopleInfo info = new PeopleInfo();
                    info.setTitle(PeopleInfo.TITLE_ROOMCAT);
                    info.setVisible(true);
                    obj = info;
                } else {
                    // Room index = position - rcount - fcount - 1. For example, with rcount 3 and
                    // fcount 1, position 5 maps to privateRooms index 0.
                    obj = privateRooms.get(position - 1 - rcount - fcount);
                }
            } else if (position < rcount + fcount + pcount + scount) {

                if (position == rcount + pcount + fcount) {
                    PeopleInfo info = new PeopleInfo();
                    info.setTitle(4);
                    info.setVisible(true);
                    obj = info;
                } else {
                    // Secret index = position - rcount - fcount - pcount - 1. With spans 3, 1 and
                    // 4, position 9 maps to secretPeople index 0.
                    obj = secretPeople.get(position - rcount - fcount - pcount - 1);
                }
            }
            // Positions at or past the total span fall through every branch and return null.
            return obj;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across refilters or
            // expand/collapse changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // A new row is inflated only when the ListView has none to recycle. The shared video
            // and drop-in listeners are attached once per inflated row, and the holder is stored
            // as the row's tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_basic_recent_contact_list_element, null);
                holder = new ViewHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.list_item_title);

                holder.contactLayout = (LinearLayout) convertView.findViewById(R.id.list_contact_parent);

                holder.titleRow = (RelativeLayout) convertView.findViewById(R.id.rel_item_title);
                holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.list_item_avatar);
                holder.popupView = (TextView) convertView.findViewById(R.id.txt_popup_msg);
                holder.textView = (TextView) convertView.findViewById(R.id.list_item_text);
                holder.activityMarkView = (ImageView) convertView.findViewById(R.id.list_item_activity_mark);
                holder.videoButton = (ImageView) convertView.findViewById(R.id.button_vedio);
                holder.dropInButton = (ImageView) convertView.findViewById(R.id.button_dropin);
                holder.titleIcon = (ImageView) convertView.findViewById(R.id.title_icon);
                holder.adminView = (TextView) convertView.findViewById(R.id.txt_admin_title);
                holder.durationView = (TextView) convertView.findViewById(R.id.txt_duration);
                holder.progressView = (ProgressBar) convertView.findViewById(R.id.progress_loading);

                holder.videoButton.setOnClickListener(videoClickListener);

                holder.dropInButton.setOnClickListener(dropInClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Resets the admin label, duration and progress views on every bind, because recycled
            // rows keep the visibility of their previous use. bindUnreadStatus may turn duration
            // or progress back on.
            holder.adminView.setVisibility(View.GONE);
            holder.durationView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);

            int rcount;
            if (recentPeople.size() > 0) {
                rcount = recentPeople.size() + 1;
            } else {
                rcount = 1;
            }
            int fcount;
            if (favoritePeople.size() > 0) {
                fcount = favoritePeople.size() + 1;
            } else {
                fcount = 1;
            }

            int pcount;
            if (privateRooms.size() > 0) {
                pcount = privateRooms.size() + 1;
            } else {
                pcount = 1;
            }

            int scount;
            if (secretPeople.size() > 0) {
                scount = secretPeople.size() + 1;
            } else {
                scount = 1;
            }

            // Same span rule again. A header hides the contact layout, shows the title row, and
            // picks the arrow icon from the section's expanded flag.
            if (position < rcount) {
                if (position == 0) {
                    holder.contactLayout.setVisibility(View.GONE);
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleRow.setVisibility(View.VISIBLE);
                    holder.titleView.setText(R.string.recents);

                    if (recentsExpanded) {
                        holder.titleIcon.setBackgroundResource(R.drawable.ic_arrow_collapse);
                    } else {
                        holder.titleIcon.setBackgroundResource(R.drawable.ic_arrow_expand);
                    }

                } else {
                    final PeopleInfo peopleInfo = (PeopleInfo) getItem(position);
                    if (peopleInfo != null) {

                        holder.contactLayout.setVisibility(View.VISIBLE);
                        holder.titleView.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                        // Contact-layout visibility is set several times in this branch. The
                        // setting from recentsExpanded further down runs last and decides the
                        // final state.
                        if (peopleInfo.isVisible()) {
                            holder.contactLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.contactLayout.setVisibility(View.GONE);
                        }

                        // Unread entries are keyed by the full JID for recents and favorites, by
                        // room id for rooms, and by the stripped user id for secret contacts.
                        UnreadConversation unreadMessage = OncamApplication.getInstance().getSession().getUnreadStore().getUnreadMessage(peopleInfo.userid);

                        bindUnreadStatus(holder, unreadMessage);
                        // In recents, drop-in shows only when the dropin field is "2" or "3".
                        // INVISIBLE rather than GONE keeps the button's space, so the row layout
                        // does not shift.
                        if (peopleInfo.dropin != null && (peopleInfo.dropin.equals("2") || peopleInfo.dropin.equals("3"))) {
                            holder.dropInButton.setVisibility(View.VISIBLE);
                        } else {
                            holder.dropInButton.setVisibility(View.INVISIBLE);
                        }

                        holder.activityMarkView.setVisibility(View.VISIBLE);
                        if (peopleInfo.onlineOfflinestatus == 1) {
                            holder.activityMarkView.setImageResource(R.drawable.online_indicator);
                        } else {
                            holder.activityMarkView.setImageResource(R.drawable.normal);
                        }

                        String abbreviatedName = UiUtils.abbreviateFullName(peopleInfo.firstName, peopleInfo.lastName);
                        UiUtils.setFullName(holder.textView, abbreviatedName);

                        // Prefers the first image URL and falls back to the second when the first
                        // is null or empty.
                        String imgurl = peopleInfo.getUrl1();
                        if (imgurl == null || imgurl.isEmpty() || imgurl.equals("")) {
                            imgurl = peopleInfo.getUrl2();
                        }
                        ImageLoader.getInstance().displayImage(imgurl, holder.avatarView, imageOptions);

                        holder.videoButton.setVisibility(View.VISIBLE);
                        // Sets the tags that the shared video and drop-in listeners read on click.
                        holder.videoButton.setTag(peopleInfo);
                        holder.dropInButton.setTag(peopleInfo);

                        // A fresh listener is created on each bind, capturing this row's
                        // PeopleInfo. It replaces any listener left on a recycled avatar view.
                        holder.avatarView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.TRACE(TAG, "onClick");

                                openProfile(peopleInfo);
                            }
                        });
                        if (recentsExpanded) {
                            holder.contactLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.contactLayout.setVisibility(View.GONE);
                        }

                    }

                }

            } else if (position < rcount + fcount) {
                if (position == rcount) {
                    holder.contactLayout.setVisibility(View.GONE);
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleRow.setVisibility(View.VISIBLE);
                    holder.titleView.setText(R.string.oncam_favorites);

                    if (favoritesExpanded) {
                        holder.titleIcon.setBackgroundResource(R.drawable.ic_arrow_collapse);
                    } else {
                        holder.titleIcon.setBackgroundResource(R.drawable.ic_arrow_expand);
                    }

                } else {
                    final PeopleInfo peopleInfo = (PeopleInfo) getItem(position);
                    if (peopleInfo != null) {
                        holder.contactLayout.setVisibility(View.VISIBLE);
                        holder.titleView.setVisibility(View.GONE);
                        holder.titleRow.setVisibility(View.GONE);
                        if (peopleInfo.isVisible()) {
                            holder.contactLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.contactLayout.setVisibility(View.GONE);
                        }

                        UnreadConversation unreadMessage = OncamApplication.getInstance().getSession().getUnreadStore().getUnreadMessage(peopleInfo.userid);

                        bindUnreadStatus(holder, unreadMessage);
                        // Favorites decide drop-in visibility from getFromMe being "1" instead of
                        // the dropin field used for recents.
                        if (peopleInfo.getFromMe() != null && peopleInfo.getFromMe().equals("1")) {
                            holder.dropInButton.setVisibility(View.VISIBLE);
                        } else {
                            holder.dropInButton.setVisibility(View.INVISIBLE);
                        }

                        holder.activityMarkView.setVisibility(View.VISIBLE);
                        if (peopleInfo.onlineOfflinestatus == 1) {
                            holder.activityMarkView.setImageResource(R.drawable.online_indicator);
                        } else {
                            holder.activityMarkView.setImageResource(R.drawable.normal);
                        }

                        String abbreviatedName = UiUtils.abbreviateFullName(peopleInfo.firstName, peopleInfo.lastName);
                        UiUtils.setFullName(holder.textView, abbreviatedName);

                        String imgurl = peopleInfo.getUrl1();
                        if (imgurl == null || imgurl.isEmpty() || imgurl.equals("")) {
                            imgurl = peopleInfo.getUrl2();
                        }
                        ImageLoader.getInstance().displayImage(imgurl, holder.avatarView, imageOptions);

                        holder.videoButton.setVisibility(View.VISIBLE);
                        holder.videoButton.setTag(peopleInfo);
                        holder.dropInButton.setTag(peopleInfo);

                        holder.avatarView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.TRACE(TAG, "onClick");

                                openProfile(peopleInfo);
                            }
                        });
                        if (favoritesExpanded) {
                            holder.contactLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.contactLayout.setVisibility(View.GONE);
                        }

                    }
                }
            } else if (position < rcount + fcount + pcount) {
                if (position == rcount + fcount) {
                    holder.contactLayout.setVisibility(View.GONE);
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleRow.setVisibility(View.VISIBLE);
                    holder.titleView.setText(R.string.room_cat);

                    if (roomsExpanded) {
                        holder.titleIcon.setBackgroundResource(R.drawable.ic_arrow_collapse);
                    } else {
                        holder.titleIcon.setBackgroundResource(R.drawable.ic_arrow_expand);
                    }
                } else {
                    // Room rows hide the call buttons and the online marker but keep their space.
                    // The admin label appears when moderatorId equals the session's own user id
                    // rendered as a string.
                    final PrivateRoomInfo roomInfo = (PrivateRoomInfo) getItem(position);
                    holder.contactLayout.setVisibility(View.VISIBLE);
                    holder.titleView.setVisibility(View.GONE);
                    holder.titleRow.setVisibility(View.GONE);
                    holder.popupView.setVisibility(View.GONE);
                    holder.dropInButton.setVisibility(View.INVISIBLE);
                    holder.videoButton.setVisibility(View.INVISIBLE);
                    holder.activityMarkView.setVisibility(View.INVISIBLE);

                    if (roomInfo.moderatorId != null && roomInfo.moderatorId.equals("" + OncamApplication.getInstance().getSession().getMyUserId())) {
                        holder.adminView.setVisibility(View.VISIBLE);
                    } else {
                        holder.adminView.setVisibility(View.GONE);
                    }

                    UnreadConversation unreadMessage = OncamApplication.getInstance().getSession().getUnreadStore().getUnreadMessage(roomInfo.roomId);
                    bindUnreadStatus(holder, unreadMessage);

                    if (roomsExpanded) {
                        holder.contactLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.contactLayout.setVisibility(View.GONE);
                    }

                    ImageLoader.getInstance().displayImage(roomInfo.url, holder.avatarView, imageOptions);

                    // An empty room name falls back to showing the room id.
                    if (roomInfo.name.equals("")) {
                        holder.textView.setText(roomInfo.roomId);
                    } else {
                        holder.textView.setText(roomInfo.name);
                    }

                    // Clears the avatar click so a recycled row does not open a profile left over
                    // from an earlier contact binding.
                    holder.avatarView.setOnClickListener(null);

                }

            } else if (position < rcount + fcount + pcount + scount) {

                if (position == rcount + pcount + fcount) {
                    holder.contactLayout.setVisibility(View.GONE);
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleRow.setVisibility(View.VISIBLE);
                    holder.titleView.setText(R.string.secret_cat);

                    if (secretExpanded) {
                        holder.titleIcon.setBackgroundResource(R.drawable.ic_arrow_collapse);
                    } else {
                        holder.titleIcon.setBackgroundResource(R.drawable.ic_arrow_expand);
                    }
                } else {
                    // Secret rows show the online marker but keep both call buttons invisible. The
                    // avatar still opens the profile through openProfile.
                    final PeopleInfo peopleInfo = (PeopleInfo) getItem(position);
                    UnreadConversation unreadMessage = OncamApplication.getInstance().getSession().getUnreadStore()
                            .getUnreadMessage(UiUtils.getUserIdFromJid(peopleInfo.userid));
                    bindUnreadStatus(holder, unreadMessage);

                    holder.contactLayout.setVisibility(View.VISIBLE);
                    holder.titleView.setVisibility(View.GONE);
                    holder.titleRow.setVisibility(View.GONE);
                    holder.popupView.setVisibility(View.GONE);

                    holder.dropInButton.setVisibility(View.INVISIBLE);
                    holder.videoButton.setVisibility(View.INVISIBLE);
                    holder.activityMarkView.setVisibility(View.VISIBLE);

                    if (peopleInfo.onlineOfflinestatus == 1) {
                        holder.activityMarkView.setImageResource(R.drawable.online_indicator);
                    } else {
                        holder.activityMarkView.setImageResource(R.drawable.normal);
                    }

                    holder.contactLayout.setVisibility(View.GONE);

                    String imgurl = peopleInfo.getUrl1();
                    if (imgurl == null || imgurl.isEmpty() || imgurl.equals("")) {
                        imgurl = peopleInfo.getUrl2();
                    }
                    ImageLoader.getInstance().displayImage(imgurl, holder.avatarView, imageOptions);
                    String abbreviatedName = UiUtils.abbreviateFullName(peopleInfo.firstName, peopleInfo.lastName);

                    UiUtils.setFullName(holder.textView, abbreviatedName);

                    holder.avatarView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.TRACE(TAG, "onClick");

                            openProfile(peopleInfo);

                        }
                    });

                    if (secretExpanded) {
                        holder.contactLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.contactLayout.setVisibility(View.GONE);
                    }

                }

            } else {
                // getCount returns this same span sum, so the positions the ListView requests stay
                // inside the branches above.
                convertView = null;
            }
            return convertView;
        }

        /**
         * Clears all four lists, then runs four cache queries that differ only by Section value
         * "0" to "3", mapped to recents, favorites, rooms and secret. Each query is limited to
         * rows owned by the current user whose FullName contains the search text. It always
         * returns true, and callers must call notifyDataSetChanged afterwards.
         */
        public boolean filterPeople(String searchText) {
            Log.TRACE(TAG, "performFilter(" + searchText + ")");

            recentPeople.clear();
            favoritePeople.clear();
            privateRooms.clear();
            secretPeople.clear();
            List<UserContact> tempContacts;
            // Queries run on the calling thread. Here that is the UI thread, because the callers
            // are lifecycle methods and search listeners.
            UserContactDao userContactDao = CacheHelper.getInstance(getActivity()).getUserContactDao();

            { // Recents section retrieval

                // ContactOwner is compared as text, so the numeric user id is converted to a
                // String for the match. The search text is wrapped in % on both sides for a
                // substring LIKE match.
                tempContacts = userContactDao
                        .queryBuilder()
                        .where(UserContactDao.Properties.Section.eq("0"), //
                                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                                UserContactDao.Properties.FullName.like("%" + searchText + "%")).list();

                if (tempContacts != null) {
                    for (UserContact userContact : tempContacts) {

                        recentPeople.add(new PeopleInfo(userContact));
                    }
                } else {
                    Log.DEBUG(TAG, "null peopleInfos");
                }

            }

            { // Favorites section retrieval

                tempContacts = userContactDao
                        .queryBuilder()
                        .where(UserContactDao.Properties.Section.eq("1"), //
                                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                                UserContactDao.Properties.FullName.like("%" + searchText + "%")).list();

                if (tempContacts != null) {
                    for (UserContact userContact : tempContacts) {

                        favoritePeople.add(new PeopleInfo(userContact));
                    }
                } else {
                    Log.DEBUG(TAG, "null peopleInfos");
                }

            }

            { // PrivateRoom section retrieval

                tempContacts = userContactDao
                        .queryBuilder()
                        .where(UserContactDao.Properties.Section.eq("2"), //
                                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                                UserContactDao.Properties.FullName.like("%" + searchText + "%")).list();

                if (tempContacts != null) {
                    for (UserContact userContact : tempContacts) {

                        // Rooms come from the same UserContact table, converted through the
                        // PrivateRoomInfo constructor instead of PeopleInfo.
                        privateRooms.add(new PrivateRoomInfo(userContact));
                    }
                } else {
                    Log.DEBUG(TAG, "null peopleInfos");
                }

            }

            { // Secret section retrieval

                tempContacts = userContactDao
                        .queryBuilder()
                        .where(UserContactDao.Properties.Section.eq("3"), //
                                UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                                UserContactDao.Properties.FullName.like("%" + searchText + "%")).list();

                if (tempContacts != null) {
                    for (UserContact userContact : tempContacts) {

                        secretPeople.add(new PeopleInfo(userContact));
                    }
                } else {
                    Log.DEBUG(TAG, "null peopleInfos");
                }

            }

            // Stored only after the lists are rebuilt, so refreshPeopleList repeats this exact
            // search.
            filterText = searchText;

            return true;
        }

        /**
         * Chooses the row's unread display. No unread entry shows the avatar and hides the popup.
         * A null or empty type is a text message shown in the popup. Audio and video show a
         * progress spinner until the media file exists locally, then its duration. A call log only
         * hides the popup. Any other type leaves earlier visibility settings untouched.
         */
        private void bindUnreadStatus(final ViewHolder holder, final UnreadConversation unreadMessage) {
            if (unreadMessage != null) {
                if (unreadMessage.messageType == null || unreadMessage.messageType.equals("")) {

                    holder.avatarView.setVisibility(View.VISIBLE);
                    holder.durationView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);

                    holder.popupView.setText(unreadMessage.lastmessage);
                    holder.popupView.setVisibility(View.VISIBLE);

                } else if (unreadMessage.messageType.equals("audio")) {
                    // Audio files are stored and checked in the same directory as video files,
                    // named from the last part of the media URL.
                    final String fileName = CommonUtils.getFileNameFromUrl(unreadMessage.mediaUrl);
                    final String dirPath = CommonUtils.getVideoFileDirPath();
                    boolean bDownloaded = CommonUtils.isDownloadedMediaFile(dirPath, fileName);
                    if (!bDownloaded) {
                        holder.avatarView.setVisibility(View.GONE);
                        holder.durationView.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);

                        // Downloads on a background thread. onPostExecute runs on the UI thread
                        // and redraws the whole list, and the next bind finds the file and
                        // switches the row from the spinner to the duration.
                        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                CommonUtils.downloadFileByUrl(unreadMessage.mediaUrl, dirPath);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                OncamRecentsFragment.this.adapter.notifyDataSetChanged();
                            }
                        };
                        task.execute();
                    } else {
                        holder.avatarView.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.GONE);

                        holder.durationView.setVisibility(View.VISIBLE);
                        holder.durationView.setText(unreadMessage.mediaDuration);
                    }

                    holder.popupView.setVisibility(View.VISIBLE);
                    holder.popupView.setText(R.string.press_hold_open);

                    // Returning false leaves the long press unconsumed, so it passes on to any
                    // other long-click handling.
                    holder.avatarView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });

                } else if (unreadMessage.messageType.equals("video")) {
                    final String fileName = CommonUtils.getFileNameFromUrl(unreadMessage.mediaUrl);
                    final String dirPath = CommonUtils.getVideoFileDirPath();
                    boolean bDownloaded = CommonUtils.isDownloadedMediaFile(dirPath, fileName);
                    if (!bDownloaded) {
                        holder.avatarView.setVisibility(View.GONE);
                        holder.durationView.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.VISIBLE);

                        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                CommonUtils.downloadFileByUrl(unreadMessage.mediaUrl, dirPath);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                OncamRecentsFragment.this.adapter.notifyDataSetChanged();
                            }
                        };
                        task.execute();
                    } else {
                        holder.avatarView.setVisibility(View.GONE);
                        holder.progressView.setVisibility(View.GONE);

                        holder.durationView.setVisibility(View.VISIBLE);
                        holder.durationView.setText(unreadMessage.mediaDuration);
                    }

                    holder.popupView.setVisibility(View.VISIBLE);
                    holder.popupView.setText(R.string.press_hold_open);

                    holder.avatarView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });

                } else if (unreadMessage.messageType.equals("calllog")) {
                    holder.avatarView.setVisibility(View.VISIBLE);
                    holder.durationView.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.popupView.setVisibility(View.GONE);
                }
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.durationView.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.GONE);

                holder.popupView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Depends on onCreateView having assigned oncamButton. Calling this or showOncamButton earlier
     * dereferences null.
     */
    public void hideOncamButton() {
        oncamButton.setVisibility(View.GONE);

    }

    public void showOncamButton() {
        oncamButton.setVisibility(View.VISIBLE);

    }

    private void openPublicPopUp() {
        // Starts the popup with request code 10000, which onActivityResult matches. The cast
        // requires the host activity to be OncamMainActivity.
        Intent intent = new Intent((OncamMainActivity) getActivity(), OncamPublicPopUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 10000);
    }

    /**
     * Reads the first-use flag, defaulting to true, before animating. It then rotates the button
     * from 0 to 225 degrees around its centre over 200 ms. The chosen action runs only when the
     * animation ends, and only if the activity is not finishing.
     */
    private void handlePopupResult(final Intent popupResult) {

        AppPreferences sharedPrefs = new AppPreferences();
        final boolean firstUse = sharedPrefs.getBoolean("firstOncamBtn", true);

        Log.DEBUG(TAG, "User clicked ON button");

        RotateAnimation anim = new RotateAnimation(0f, 225f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (!((OncamMainActivity) (getActivity())).isFinishing()) {
                    Log.DEBUG(TAG, "starting live call as host");

                    // Read again from the same Intent, defaulting to 10005, which matches none of
                    // the cases below.
                    int popupRet = popupResult.getIntExtra("popupRetKey", 10005);

                    switch (popupRet) {
                    case 10001:
                        // On first use a confirmation dialog appears instead of a call. Confirming
                        // stores false and calls handlePopupResult again, which replays the
                        // animation. This time firstUse is false, so the host call starts;
                        // cancelling does nothing.
                        if (firstUse) {
                            showFirstUseDialog(oncamButton, popupResult);
                        } else {

                            OncamLiveChat.startHostCall((OncamMainActivity) getActivity(), null, null);
                        }
                        break;
                    case 10002:
                        // Gathers the recents and favorites contacts and starts a one-to-one or
                        // group call.
                        startFavoritesCall();

                        break;
                    case 10003:

                        // Uses the user ids picked in the popup screen's static selection.
                        startSelectedUsersCall();
                        break;
                    case 10004:

                        if ((OncamPublicPopUpActivity.selectedUserIds != null) && (OncamPublicPopUpActivity.selectedUserIds.size() > 0)) {

                        }

                        break;
                    }

                } else {
                    Log.DEBUG(TAG, "Activity finished before animation has finished");
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        oncamButton.startAnimation(anim);
    }

    private void showFirstUseDialog(final ImageView v, final Intent popupResult) {

        AlertDialog.Builder builder = new AlertDialog.Builder((OncamMainActivity) getActivity());
        builder.setMessage(R.string.first_onbutton_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {

                AppPreferences sharedPrefs = new AppPreferences();
                // Commits the false flag before re-entering handlePopupResult, so the second pass
                // reads it and goes straight to the host call.
                sharedPrefs.edit().putBoolean("firstOncamBtn", false).commit();
                handlePopupResult(popupResult);

            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // cancelled

            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Parses each selected id to an int and drops parse failures, the user's own id and
     * duplicates. For example, ["7", "7", "x", own id] gives [7]. One remaining id starts a
     * one-to-one call, and several start a group call with code 2005. No valid ids, or no
     * selection at all, shows an info dialog.
     */
    private void startSelectedUsersCall() {
        Log.TRACE(TAG, "");

        if ((OncamPublicPopUpActivity.selectedUserIds != null) && (OncamPublicPopUpActivity.selectedUserIds.size() > 0)) {

            ArrayList<Integer> sel_memberids = new ArrayList<Integer>();

            // -1 marks a failed parse, so a selected id that is literally "-1" is dropped as well.
            int tmp_id = -1;
            for (int i = 0; i < OncamPublicPopUpActivity.selectedUserIds.size(); i++) {
                try {
                    tmp_id = Integer.parseInt(OncamPublicPopUpActivity.selectedUserIds.get(i));

                } catch (Exception ex) {
                    ex.printStackTrace();
                    tmp_id = -1;
                }
                if ((tmp_id != -1) && (tmp_id != OncamApplication.getInstance().getSession().getMyUserId())) {
                    if (!sel_memberids.contains(tmp_id)) {
                        sel_memberids.add(tmp_id);
                    }

                }

            }// for

            if (sel_memberids.size() > 0) {

                // Copies the Integer list into an int array through the raw iterator, unboxing
                // each element.
                int[] selectedIds = new int[sel_memberids.size()];
                Iterator itr = sel_memberids.iterator();
                for (int i = 0; i < selectedIds.length; i++) {
                    selectedIds[i] = (Integer) itr.next();
                }

                // selectedIds is never empty here, so this branch means exactly one guest.
                if (selectedIds.length <= 1) {
                    Log.DEBUG(TAG, "only one guest");
                    String tmp_uname = "";
                    String tmp_fname = "";
                    String tmp_lname = "";
                    String tmp_url1 = "";
                    String tmp_url2 = "";

                    // Builds the guest JID from the numeric id plus the fixed messaging domain
                    // suffix used elsewhere in this class.
                    String jid = selectedIds[0] + "@messaging.example";

                    int tmp_uid = -1;

                    // Looks up the guest's names and images among the recents and favorites
                    // sections only, matching any full name. If no contact matches, empty strings
                    // are passed to the call.
                    ArrayList<PeopleInfo> allcontacts = new ArrayList<PeopleInfo>();
                    UserContactDao userContactDao = CacheHelper.getInstance((OncamMainActivity) getActivity()).getUserContactDao();

                    List<UserContact> usercontacts = userContactDao
                            .queryBuilder()
                            .where(UserContactDao.Properties.Section.eq("0"), //
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                                    UserContactDao.Properties.FullName.like("%" + "%")).list();

                    if (usercontacts != null) {
                        for (UserContact userContact : usercontacts) {

                            allcontacts.add(new PeopleInfo(userContact));
                        }
                    } else {
                        Log.DEBUG(TAG, "null peopleInfos");
                    }

                    usercontacts = null;

                    usercontacts = userContactDao
                            .queryBuilder()
                            .where(UserContactDao.Properties.Section.eq("1"), //
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                                    UserContactDao.Properties.FullName.like("%" + "%")).list();

                    if (usercontacts != null) {
                        for (UserContact userContact : usercontacts) {

                            allcontacts.add(new PeopleInfo(userContact));
                        }
                    } else {
                        Log.DEBUG(TAG, "null peopleInfos");
                    }

                    // Compares the numeric part of each contact's JID with the selected id. The
                    // first match wins and ends the loop.
                    for (int i = 0; i < allcontacts.size(); i++) {

                        try {
                            tmp_uid = Integer.parseInt(allcontacts.get(i).userid.split("\\@")[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tmp_uid = -1;
                        }

                        if (tmp_uid == selectedIds[0]) {
                            tmp_uname = allcontacts.get(i).username;
                            tmp_fname = allcontacts.get(i).firstName;
                            tmp_lname = allcontacts.get(i).lastName;
                            tmp_url1 = allcontacts.get(i).getUrl1();
                            tmp_url2 = allcontacts.get(i).getUrl2();
                            break;
                        }

                    }

                    Log.DEBUG(TAG, "guest params: " + jid + ", " + tmp_uname + ", " + tmp_fname + ", " + tmp_lname + ", " + tmp_url1 + ", " + tmp_url2);

                    // Passes status 1 for the guest without consulting the contact's recorded
                    // online status.
                    OncamLiveChat.startCall((OncamMainActivity) getActivity(), 1, jid, tmp_uname, tmp_fname, tmp_lname, tmp_url1, tmp_url2, null,
                            null);

                } else {
                    Log.DEBUG(TAG, "more than one guest");
                    OncamLiveChat.startGroupCall((OncamMainActivity) getActivity(), null, selectedIds, 2005, null, null);

                }

            } // invalid selected users

            else {
                Log.ERROR(TAG, "invalid selected users");
                UiUtils.showInfoDialog(getString(R.string.invalid_selected_users), null, (OncamMainActivity) getActivity(), null);
            }

        } else {
            Log.ERROR(TAG, "no selected users");
            UiUtils.showInfoDialog(getString(R.string.no_selected_users), null, (OncamMainActivity) getActivity(), null);
        }

    }

    /**
     * Collects contacts from both the recents (Section "0") and favorites (Section "1") queries
     * and keeps unique, parseable ids other than the user's own. Two or more ids start a group
     * call with code 2004, exactly one starts a one-to-one call, and none shows an info dialog.
     */
    private void startFavoritesCall() {
        Log.TRACE(TAG, "");

        ArrayList<PeopleInfo> temppeople = new ArrayList<PeopleInfo>();
        List<UserContact> tempContacts;
        UserContactDao userContactDao = CacheHelper.getInstance(getActivity()).getUserContactDao();

        tempContacts = userContactDao
                .queryBuilder()
                .where(UserContactDao.Properties.Section.eq("0"), //
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                        UserContactDao.Properties.FullName.like("%" + "%")).list();

        if (tempContacts != null) {
            for (UserContact userContact : tempContacts) {

                temppeople.add(new PeopleInfo(userContact));
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        tempContacts = null;

        tempContacts = userContactDao
                .queryBuilder()
                .where(UserContactDao.Properties.Section.eq("1"), //
                        UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId())),
                        UserContactDao.Properties.FullName.like("%" + "%")).list();

        if (tempContacts != null) {
            for (UserContact userContact : tempContacts) {

                temppeople.add(new PeopleInfo(userContact));
            }
        } else {
            Log.DEBUG(TAG, "null peopleInfos");
        }

        ArrayList<Integer> fav_memberids = new ArrayList<Integer>();

        int tmp_id = -1;

        String tmp_uname = "";
        String tmp_fname = "";
        String tmp_lname = "";
        String tmp_url1 = "";
        String tmp_url2 = "";
        int firstMemberId = 0;
        // Guards the capture of details so only the first accepted contact is recorded. Recents
        // are scanned before favorites, so a recent contact is preferred.
        boolean tmpset = false;

        for (int i = 0; i < temppeople.size(); i++) {
            try {
                tmp_id = Integer.parseInt(temppeople.get(i).userid.split("\\@")[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                tmp_id = -1;
            }
            if ((tmp_id != -1) && (tmp_id != OncamApplication.getInstance().getSession().getMyUserId())) {
                if (!fav_memberids.contains(tmp_id)) {
                    fav_memberids.add(tmp_id);
                    if (!tmpset) {

                        firstMemberId = tmp_id;
                        tmpset = true;

                        tmp_uname = temppeople.get(i).username;
                        tmp_fname = temppeople.get(i).firstName;
                        tmp_lname = temppeople.get(i).lastName;
                        tmp_url1 = temppeople.get(i).getUrl1();
                        tmp_url2 = temppeople.get(i).getUrl2();

                    }
                }

            }

        }// for

        if (fav_memberids.size() > 0) {

            int[] memberIds = new int[fav_memberids.size()];
            Iterator itr = fav_memberids.iterator();
            for (int i = 0; i < memberIds.length; i++) {
                memberIds[i] = (Integer) itr.next();
            }

            // When more than one member remains, only the id array is sent. The captured details
            // of the first member are used only on the single-member path.
            if (memberIds.length > 1) {
                Log.DEBUG(TAG, "more than one guest");

                OncamLiveChat.startGroupCall((OncamMainActivity) getActivity(), null, memberIds, 2004, null, null);

            } else {

                Log.DEBUG(TAG, "guest params: " + firstMemberId + "@messaging.example, " + tmp_uname + ", " + tmp_fname + ", " + tmp_lname + ", " + tmp_url1 + ", "
                        + tmp_url2);

                // The single guest's JID is built from firstMemberId plus the same domain suffix,
                // with status 1 and the details captured during the scan.
                OncamLiveChat.startCall((OncamMainActivity) getActivity(), 1, firstMemberId + "@messaging.example", tmp_uname, tmp_fname, tmp_lname, tmp_url1, tmp_url2,
                        null,
                        null);

            }

        } else {
            // Reached when every contact was unparseable, was the user's own id, or both sections
            // were empty.
            Log.ERROR(TAG, "empty member infos");
            UiUtils.showInfoDialog(getString(R.string.favorite_member_list_is_empty), null, (OncamMainActivity) getActivity(), null);

        }

    }

}
