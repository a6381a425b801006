/*
 * Shows a pull-to-refresh news list that merges two sources into one shared items list. One source
 * is pages of web-service news (NewsFeedActionPair) fetched by loadNewsFeed. The other is XMPP
 * feed posts (ItemForFeedPost), requested with ad-hoc command IQs and collected when a
 * FetchedProfilePostList broadcast arrives. The XMPP side runs in two stages, self posts then
 * following posts, tracked by feedState and xmppState; together with feedPending they gate scroll
 * paging and the final date sort. NewsAdapter renders each item by type and wires play, RSVP and
 * option dialogs whose calls go to the app service. onResume registers the broadcast receiver and
 * onPause removes it and releases the media player.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.NewsFeed;
import com.ixlavio.android.model.NewsFeedActionPair;
import com.ixlavio.android.model.ProfileFeedUserData;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.model.VideoInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.OncamVideoPlayer;
import com.ixlavio.android.ui.dialog.PrivacyDialog;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.components.LinkifiedTextView;
import com.ixlavio.android.ui.v4.components.PullToRefreshBase;
import com.ixlavio.android.ui.v4.components.PullToRefreshListView;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.AdHocCommandData;

public class OncamNewsListFragment extends BaseFragment {

    private static final String TAG = OncamNewsListFragment.class.getSimpleName();

    /**
     * Wrapper view that draws the pull gesture; its inner ListView comes from getRefreshableView
     * and is kept in listView, which receives the adapter and the scroll listener.
     */
    private PullToRefreshListView refreshList;
    private ListView listView;
    /**
     * Created once in onCreate and reused by the privacy choice of showVideoOptions, which presets
     * the selected privacy and the video id before showing it.
     */
    private PrivacyDialog privacyDialog;
    private NewsAdapter adapter;

    /**
     * Built in onCreate; each option set shows one fixed drawable while loading, for an empty uri
     * and on failure, and caches images in memory and on disc.
     */
    private DisplayImageOptions newsImageOptions;
    private DisplayImageOptions avatarImageOptions;

    /**
     * The three values shared by feedState and xmppState. feedState moves to profileLoadingState
     * when the XMPP self request is sent and to feedLoadedState when its posts arrive. xmppState
     * then moves from idleState through profileLoadingState to feedLoadedState for the following
     * request. Paging and the final sort wait until both hold feedLoadedState.
     */
    private final int idleState = -1;
    private final int profileLoadingState = 11;
    private final int feedLoadedState = 12;

    /**
     * Worker threads looked up by name suffix: netThread runs the video duration lookups and the
     * player release, xmppThread sends the IQ packets.
     */
    private AsyncNetworkThread netThread = AsyncNetworkThread.getInstance("_netpld");
    private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");
    /**
     * True until onFeedLoaded has added a web-service page; while true, scroll paging and the sort
     * in refreshIfLoaded are held back. A pull to refresh sets it again.
     */
    private boolean feedPending = true;
    /**
     * Both start idle, so no FetchedProfilePostList broadcast is taken up until
     * xmppConnectedSuccess or a refresh sets feedState to profileLoadingState.
     */
    private int feedState = idleState;
    private int xmppState = idleState;

    /**
     * Holds both NewsFeedActionPair and AdHocCommandData.ItemForFeedPost objects. NewsAdapter
     * reads it by position, so each change made in this class is followed by notifyDataSetChanged.
     */
    private ArrayList<Object> items = new ArrayList<Object>();

    /**
     * One-based page counters, reset to 1 on refresh and raised together when scrolling near the
     * end. feedPage goes to v4_getNewsFeed; xmppPage sets the start and offset fields of the IQ.
     */
    private int feedPage = 1;
    private int xmppPage = 1;
    /**
     * Ids of items deleted in this session. getView draws a placeholder row for a pair whose
     * video_id is in deletedVideoIds or whose actionId is in deletedEventIds. Entries are only
     * ever added, so they still apply after a refresh.
     */
    private List<Integer> deletedVideoIds = new ArrayList<Integer>();
    private List<Integer> deletedEventIds = new ArrayList<Integer>();

    /**
     * Shared by every duration lookup. onPause sets the field to null and releases the old
     * instance on netThread; onResume creates a new one when the field is null.
     */
    private MediaPlayer player = new MediaPlayer();

    /**
     * Reads the duration of the video at the given uri as minutes:seconds.
     */
    private String getVideoDuration(String uri) {
        String duration = "00:00";
        try {
            // reset returns the shared player to its idle state so a new data source can be set
            // after an earlier lookup.
            player.reset();
            player.setDataSource(uri);
            // prepare blocks until the media is ready, which is why getView only calls this method
            // from a task posted to netThread.
            player.prepare();

            final int videoDuration = player.getDuration();
            // Only the seconds are zero-padded: 65,000 ms gives "1:05" and 600,000 ms gives "10:00".
            // Only the failure fallback has the "00:00" form.
            duration = String.format(
                    Locale.getDefault(),
                    "%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(videoDuration),
                    TimeUnit.MILLISECONDS.toSeconds(videoDuration) % 60);
        }
        catch (Exception e) {
            // On any failure the exception is trapped and the method returns the initial "00:00".
            OncamApplication.exceptionTrap(e);
        }
        return duration;
    }

    @Override
    public void onResume() {
        Log.TRACE(TAG, "");
        // onPause leaves the field null, so a fresh player is needed before the next duration
        // lookup.
        if (player == null) {
            player = new MediaPlayer();
        }
        // One receiver instance is registered for both actions; the single unregisterReceiver call
        // in onPause removes both registrations.
        getActivity().registerReceiver(postReceiver, new IntentFilter("xmppConnectedSuccess"));
        getActivity().registerReceiver(postReceiver, new IntentFilter("FetchedProfilePostList"));

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.TRACE(TAG, "");
        // The player is released on netThread, after any running lookup, and recreated in
        // onResume; see the player field.
        final MediaPlayer released = player;
        // Because the field is nulled before the release is posted, a lookup that starts
        // afterwards hits no player, fails inside its try block and returns "00:00".
        player = null;
        netThread.post(new Runnable() {
            @Override
            public void run() {
                released.release();
            }
        });
        // Broadcasts sent while paused are missed; feedState and xmppState keep the values they
        // had.
        getActivity().unregisterReceiver(postReceiver);
        super.onPause();
    }

    protected void playVideo(VideoInfo receptorVideoInfo) {
        Intent video = new Intent(getActivity(), OncamVideoPlayer.class);
        video.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The video path travels under the "uri" extra; the intent also carries the CLEAR_TOP and
        // CLEAR_TASK flags.
        video.putExtra("uri", receptorVideoInfo.video_path);
        getActivity().startActivity(video);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_news_big_image)
                .showImageForEmptyUri(R.drawable.default_news_big_image)
                .showImageOnFail(R.drawable.default_news_big_image)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        avatarImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // The listener dismisses the dialog if it is showing, then sends the chosen privacy for
        // secondary_id to v4_setVideoPrivacy. secondary_id is the video id given through
        // setSecondary. Both outcomes are only logged.
        privacyDialog = new PrivacyDialog(getActivity());
        privacyDialog.setListener(new PrivacyDialog.PrivacyListener() {
            @Override
            public void onPrivacySelected(int secondary_id, int privacy) {
                Log.DEBUG(TAG, "setPrivacyItemSelet");
                if ((privacyDialog != null) && privacyDialog.isShowing()) {
                    privacyDialog.dismiss();
                }
                try {
                    OncamApplication.getInstance().getService().v4_setVideoPrivacy(OncamApplication.getInstance().getSession(), privacy,
                            secondary_id, new IOncamHTTPResponse.Stub() {
                                public void onResult(boolean success, final HTTPObject result, final Bundle data) throws RemoteException {
                                    Log.DEBUG(TAG, "v4_setVideoPrivacy : success");
                                }

                                public void onError(final ParcelableException e) throws RemoteException {
                                    Log.DEBUG(TAG, "v4_setVideoPrivacy : fail");
                                }

                                @Override
                                public void onBulkResult(boolean success, final HTTPObject[] results, final Bundle data) throws RemoteException {}
                            });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extras) {
        Log.INFO(TAG, "");

        // Inflated without a parent; the returned view becomes the fragment's root.
        View v = inflater.inflate(R.layout.v4_oncam_news_list_refresh, null);
        refreshList = (PullToRefreshListView) v.findViewById(R.id.list);

        // A pull empties the list at once, resets both pages to 1 and sets feedPending again. It
        // puts the states back to the start of the XMPP sequence so the receiver takes the next
        // FetchedProfilePostList as the self stage. Then it reloads the web feed and sends the
        // self IQ.
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            public void onRefresh() {
                items.clear();

                // Notifying right after clear keeps the adapter from reporting positions of the
                // emptied list.
                adapter.notifyDataSetChanged();

                feedPage = 1;
                xmppPage = 1;

                feedPending = true;
                feedState = profileLoadingState;
                xmppState = idleState;

                loadNewsFeed();
                requestNewsFeedXmpp(true);
            }
        });

        // Paging is driven by this scroll listener; refresh is driven by the pull listener above.
        listView = refreshList.getRefreshableView();
        listView.setOnScrollListener(new NewsScrollListener());

        adapter = new NewsAdapter();
        listView.setAdapter(adapter);

        // Only the web feed is requested here; the XMPP self request waits for
        // xmppConnectedSuccess or a pull to refresh. The adapter is set first because onFeedLoaded
        // notifies it.
        loadNewsFeed();
        return v;
    }

    /**
     * Requests the next page of both sources when the user scrolls near the end, at most once each
     * time the list grows.
     */
    public class NewsScrollListener implements AbsListView.OnScrollListener {
        /**
         * Paging starts once no more than this many items lie below the visible window.
         */
        private int prefetchThreshold = 25;
        private int lastItemCount = 0;
        /**
         * ready and lastItemCount form a latch. ready turns false only when the list has grown
         * past the count seen last, and turns true again right after a page is requested, so one
         * growth allows one request.
         */
        private boolean ready = true;

        public NewsScrollListener() {}

        @Override
        public void onScroll(AbsListView view, int firstItem, int visibleItems, int totalItems) {
            if (ready && totalItems > lastItemCount) {
                ready = false;
                lastItemCount = totalItems;
            }
            // Paging also needs the web page in (feedPending false) and both XMPP stages loaded.
            if (!ready && !feedPending) {
                if (feedState == feedLoadedState && xmppState == feedLoadedState) {
                    // The items below the window number totalItems - visibleItems - firstItem.
                    // With 40 items, 5 visible and the first at 10, the test is 35 <= 35, so the
                    // next page is requested; with the first at 9 it is 35 <= 34 and nothing
                    // happens.
                    if (totalItems - visibleItems <= firstItem + prefetchThreshold) {
                        Log.INFO(TAG, "");
                        feedPage++;
                        xmppPage++;
                        // The states go back to the start of the XMPP sequence before the self IQ
                        // is sent, so the receiver treats the next broadcast as the self stage.
                        feedState = profileLoadingState;
                        xmppState = idleState;
                        requestNewsFeedXmpp(true);
                        loadNewsFeed();
                        ready = true;
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    }

    /**
     * Adapter over the shared items list; the row layout depends on the item's type and on the
     * deleted id lists.
     */
    private class NewsAdapter extends BaseAdapter {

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
            // Every row reports id 0, and the adapter does not claim stable ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row instead of reusing convertView, so no listener, tag or
            // visibility from an earlier row carries over.
            final Object obj = getItem(position);

            if (obj instanceof NewsFeedActionPair) {
                Log.INFO(TAG, "getView() : NewsFeedActionPair");

                final NewsFeedActionPair pair = (NewsFeedActionPair) obj;
                if (pair == null) {
                    Log.ERROR(TAG, "null action pair found.");
                    convertView = OncamNewsListFragment.this.getLayoutInflater(getArguments()).inflate(R.layout.nulluserlistitem, null);
                }
                else if ((pair.receptorVideoInfo != null) && deletedVideoIds.contains(pair.receptorVideoInfo.video_id)) {
                    // Rows for deleted videos or deleted posts use the placeholder layout; the
                    // items stay in the list, so positions do not shift.
                    convertView = OncamNewsListFragment.this.getLayoutInflater(getArguments()).inflate(R.layout.nulluserlistitem, null);
                }
                else if (deletedEventIds.contains(pair.actionId)) {
                    convertView = OncamNewsListFragment.this.getLayoutInflater(getArguments()).inflate(R.layout.nulluserlistitem, null);
                }
                else {
                    convertView = OncamNewsListFragment.this.getLayoutInflater(getArguments()).inflate(R.layout.v4_basic_event_list_element, null);

                    LinearLayout footerSub = (LinearLayout) convertView.findViewById(R.id.v4_basic_event_list_element_footer_description_sub);
                    final ImageView bigAvatar = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_big_avatar_image);
                    final ImageView leftAvatar = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_left_avatar_image);
                    final ImageView rightAvatar = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_right_avatar_image);
                    ImageView footerAvatar = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_footer_avatar_image);

                    final RelativeLayout imageLayout = (RelativeLayout) convertView.findViewById(R.id.v4_basic_event_list_element_image_layout);
                    final ImageView image = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_image);
                    final TextView viewCounter = (TextView) convertView.findViewById(R.id.txt_view_counter);
                    final TextView eventTitle = (TextView) convertView.findViewById(R.id.v4_basic_event_list_element_description_title);
                    final TextView eventDetail = (TextView) convertView.findViewById(R.id.v4_basic_event_list_element_description_detail);
                    LinkifiedTextView description = (LinkifiedTextView) convertView.findViewById(R.id.v4_basic_event_list_element_description);
                    LinkifiedTextView footerDescription = (LinkifiedTextView) convertView.findViewById(R.id.v4_basic_event_list_element_footer_description);
                    final Button moreButton = (Button) convertView.findViewById(R.id.v4_basic_event_list_element_footer_more_options);
                    final Button rsvpButton = (Button) convertView.findViewById(R.id.v4_basic_event_list_element_rsvp);
                    final Button playButton = (Button) convertView.findViewById(R.id.v4_basic_event_list_element_play);
                    final TextView duration = (TextView) convertView.findViewById(R.id.v4_basic_event_list_element_duration);

                    RelativeLayout descriptionLayout = (RelativeLayout) convertView.findViewById(R.id.v4_basic_event_list_element_description_layout);
                    TextView date = (TextView) convertView.findViewById(R.id.v4_basic_event_list_element_date);

                    // set text
                    description.setText(pair.getDescription(getActivity()), TextView.BufferType.SPANNABLE);
                    footerDescription.setText(pair.getFooterDescription(getActivity()), TextView.BufferType.SPANNABLE);

                    // The date text is formatted by NewsFeedActionPair.getDateRight from
                    // actionDate.
                    date.setText(NewsFeedActionPair.getDateRight(getActivity(), pair.actionDate));

                    // The text was set as SPANNABLE, so getText returns a Spannable that the name
                    // spans can be added to.
                    Spannable descriptionSpan = (Spannable) description.getText();

                    // namePosArray holds the start offset of the actor name, then of the receptor
                    // name, within the description. The trimmed name lengths set how far each span
                    // reaches.
                    if (pair.namePosArray.size() > 0) {
                        int startPos = pair.namePosArray.get(0);
                        descriptionSpan = applyNameSpans(descriptionSpan, startPos, pair.actorFullName.trim().length(),
                                pair.actorUserName.trim().length(), pair.actorUserId);
                    }

                    if (pair.namePosArray.size() > 1) {
                        int startPos = pair.namePosArray.get(1);
                        descriptionSpan = applyNameSpans(descriptionSpan, startPos, pair.receptorFullName.trim().length(),
                                pair.receptorUserName.trim().length(), pair.receptorUserId);
                    }
                    description.setText(descriptionSpan);

                    Spannable footerSpan = (Spannable) footerDescription.getText();
                    // A footer name is styled only at an offset above 0 and only when the event
                    // owner's username is known. Passing 0 as the user name length styles the name
                    // alone.
                    if (pair.footerNamePos > 0 && pair.receptorEventInfo.username != null) {
                        int startPos = pair.footerNamePos;
                        footerSpan = applyNameSpans(footerSpan, startPos, pair.receptorEventInfo.username.trim().length(), 0, pair.receptorEventInfo.user_id);
                    }
                    footerDescription.setText(footerSpan);

                    // show image; action type 6 is a video post
                    if (pair.actionType == 6) {
                        ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, bigAvatar, avatarImageOptions);
                        // Video posts hide the event description block.
                        descriptionLayout.setVisibility(View.GONE);

                        if (pair.receptorVideoInfo != null) {
                            ImageLoader.getInstance().displayImage(pair.receptorVideoInfo.thumbnail_path, image, newsImageOptions);
                            duration.setVisibility(View.VISIBLE);
                            // Cleared first; it stays blank until a duration is known.
                            duration.setText(R.string.empty);

                                // The count is formatted through CommonUtils.getHumanReadableInt
                                // before it goes into the views string.
                                viewCounter.setVisibility(View.VISIBLE);
                                viewCounter.setText(getActivity().getString(R.string.newsfeed_views_counter,
                                        CommonUtils.getHumanReadableInt(pair.receptorVideoInfo.views)));

                            // A stored duration is shown unless it is null, empty or "0";
                            // otherwise it is looked up in the background.
                            if ((pair.receptorVideoInfo.duration != null) && (pair.receptorVideoInfo.duration.length() > 0)
                                    && !"0".equals(pair.receptorVideoInfo.duration)) {
                                duration.setText(" " + pair.receptorVideoInfo.duration + " ");
                            }
                            else {
                                // No duration known yet: read it in the background and show it
                                // if this row still shows the same video
                                final VideoInfo video = pair.receptorVideoInfo;
                                // The tag ties this TextView to this VideoInfo by reference. Both
                                // checks below skip the lookup or the write if the view has since
                                // been tagged with another video.
                                duration.setTag(video);
                                netThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (duration.getTag() == video) {
                                            // The result is stored on the VideoInfo itself, so a
                                            // later getView for this item shows it directly and
                                            // skips the lookup.
                                            pair.receptorVideoInfo.duration = getVideoDuration(pair.receptorVideoInfo.video_path);
                                            try {
                                                // TextViews may only be changed on the UI thread; a
                                                // failure while posting there is trapped.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (duration.getTag() == video) {
                                                            duration.setText(" " + pair.receptorVideoInfo.duration + " ");
                                                        }
                                                    }
                                                });
                                            }
                                            catch (Exception e) {
                                                OncamApplication.exceptionTrap(e);
                                            }
                                        }
                                    }
                                });
                            }

                            playButton.setVisibility(View.VISIBLE);
                            playButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.DEBUG(TAG, "User clicked to play video (video_id: " + pair.receptorVideoInfo.video_id + ").");
                                    playVideo(pair.receptorVideoInfo);
                                    pair.receptorVideoInfo.views++; // visually update views on this object... we won't get real/updated values until we refresh
                                    // Redraws the rows so the raised view count shows at once.
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            // For videos the footer row shows only the more-options button, with
                            // its avatar and text hidden.
                            footerSub.setVisibility(View.VISIBLE);
                            footerAvatar.setVisibility(View.GONE);
                            footerDescription.setVisibility(View.GONE);
                            moreButton.setVisibility(View.VISIBLE);
                            moreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.DEBUG(TAG, "User clicked more options button (video_id: " + pair.receptorVideoInfo.video_id + ").");
                                    showVideoOptions(pair);
                                }
                            });
                        }
                    }
                    else if (pair.actionType == 5 || pair.actionType == 3) {
                        if (pair.receptorEventInfo != null) {
                            ImageLoader.getInstance().displayImage(pair.receptorEventInfo.event_image, image, newsImageOptions);
                            eventTitle.setText(pair.receptorEventInfo.name);
                            eventDetail.setText(pair.receptorEventInfo.news_from_date.toString());
                            rsvpButton.setVisibility(View.VISIBLE);
                            // An RSVP'd event shows the done look. The owner of an event not yet
                            // answered gets no button. Anyone else gets a clickable RSVP button.
                            if (pair.receptorEventInfo.rsvp) {
                                rsvpButton.setBackgroundResource(R.drawable.btn_square_rsvpd);
                                rsvpButton.setText(R.string.rsvpd_button_text);
                            }
                            else {
                                if (OncamApplication.getInstance().getSession().getUserId() == pair.receptorEventInfo.user_id) {
                                    rsvpButton.setVisibility(View.GONE);
                                }
                                else {
                                    rsvpButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The button is disabled and shown as done before the
                                            // request is sent; RsvpCallback restores it if the
                                            // request fails.
                                            v.setEnabled(false);
                                            Log.DEBUG(TAG, "User clicked to RSVP event " + pair.receptorEventInfo.name + " (event id: "
                                                    + pair.receptorEventInfo.entity_id + ")");
                                            v.setBackgroundResource(R.drawable.btn_square_rsvpd);
                                            ((Button) v).setText(R.string.rsvpd_button_text);
                                            try {
                                                OncamApplication.getInstance().getService().reserveSpot(pair.receptorEventInfo,
                                                        OncamApplication.getInstance().getSession(), new RsvpCallback(pair.receptorEventInfo.entity_id, v));
                                            }
                                            catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        // Type 3 puts the actor in the left avatar and the receptor in the footer
                        // avatar; the right avatar is visible only when actor and receptor differ.
                        if (pair.actionType == 3) {
                            bigAvatar.setVisibility(View.GONE);
                            footerSub.setVisibility(View.VISIBLE);
                            leftAvatar.setVisibility(View.VISIBLE);
                            if (pair.actorUserId != pair.receptorUserId) {
                                rightAvatar.setVisibility(View.VISIBLE);
                            }
                            else {
                                rightAvatar.setVisibility(View.GONE);
                            }
                            ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, leftAvatar, avatarImageOptions);
                            ImageLoader.getInstance().displayImage(pair.receptorUserImageUrl, footerAvatar, avatarImageOptions);
                        }
                        else {
                            ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, bigAvatar, avatarImageOptions);
                        }

                        if (pair.receptorEventInfo != null) {
                            // When the footer row is not yet visible, as for type 5, it is shown
                            // with its avatar and text hidden so the more-options button has a
                            // place.
                            if (footerSub.getVisibility() != View.VISIBLE) {
                                footerSub.setVisibility(View.VISIBLE);
                                footerAvatar.setVisibility(View.GONE);
                                footerDescription.setVisibility(View.GONE);
                            }
                            moreButton.setVisibility(View.VISIBLE);
                            moreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.DEBUG(TAG, "User clicked more options button (event id: " + pair.receptorEventInfo.item_id + ").");
                                    showEventOptions(pair);
                                }
                            });
                        }
                    }
                    else {
                        // Other action types have no image. Type 2 shows the actor's big avatar;
                        // any other type shows the left and right avatars, the right one only for
                        // two different users.
                        imageLayout.setVisibility(View.GONE);

                        if (pair.actionType == 2) {
                            ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, bigAvatar, avatarImageOptions);
                        }
                        else {
                            bigAvatar.setVisibility(View.GONE);
                            leftAvatar.setVisibility(View.VISIBLE);

                            if (pair.actorUserId != pair.receptorUserId) {
                                rightAvatar.setVisibility(View.VISIBLE);
                            }
                            else {
                                rightAvatar.setVisibility(View.GONE);
                            }

                            ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, leftAvatar, avatarImageOptions);
                            ImageLoader.getInstance().displayImage(pair.receptorUserImageUrl, rightAvatar, avatarImageOptions);
                        }
                    }
                }
            }
            else if (obj instanceof AdHocCommandData.ItemForFeedPost) {
                Log.INFO(TAG, "getView() : ItemForFeedPost");

                final AdHocCommandData.ItemForFeedPost post = (AdHocCommandData.ItemForFeedPost) obj;
                convertView = OncamNewsListFragment.this.getLayoutInflater(getArguments()).inflate(R.layout.v4_oncam_news_list_item_xmpp, null);

                ImageView avarta = (ImageView) convertView.findViewById(R.id.img_profile_avatar);
                final TextView fullName = (TextView) convertView.findViewById(R.id.txt_fullname);
                final TextView nickname = (TextView) convertView.findViewById(R.id.txt_nickname);
                TextView desc = (TextView) convertView.findViewById(R.id.txt_desc);
                TextView time = (TextView) convertView.findViewById(R.id.txt_time);

                ImageLoader.getInstance().displayImage(post._url2, avarta, avatarImageOptions);

                // Null name parts show as empty text, so the nickname of a post without a username
                // reads "@".
                final String firstName = (post._fname == null) ? "" : post._fname;
                final String lastName = (post._lname == null) ? "" : post._lname;
                final String userName = (post._username == null) ? "" : post._username;
                UiUtils.setFullName(fullName, firstName, lastName);
                nickname.setText("@" + userName);

                desc.setText(post._body);

                // _ts is parsed with the pattern yyyy-MM-dd HH:mm:ss before the relative date is
                // formatted.
                time.setText(NewsFeedActionPair.getDateRight(getActivity(), DateUtils2.parseDate(post._ts, "yyyy-MM-dd HH:mm:ss")));

                // If any name part is missing or empty, the profile is fetched by _userid. The
                // answer is written back into the post and updates this row's name views on the
                // main thread. Once all parts have arrived, later rows for the post skip the
                // fetch.
                if ((post._username == null || post._username.equals("")) ||
                        (post._fname == null || post._fname.equals("")) ||
                        (post._lname == null || post._lname.equals(""))) {

                    try {
                        OncamApplication.getInstance().getService().getProfileUserInfo(false, CommonUtils.toInt(post._userid), new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean success, final HTTPObject result, final Bundle data) throws RemoteException {
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new AsyncNetworkThread.ResultTask<Object>() {
                                    @Override
                                    public Object call() throws Exception {
                                        Log.TRACE(TAG, "State_SyncUserInfo : call()");

                                        // The result is cast to UserInfo, and both URL fields take
                                        // its profile url.
                                        UserInfo userInfo = (UserInfo) result;

                                        post._username = userInfo.getUserName();
                                        post._fname = userInfo.getFirstName();
                                        post._lname = userInfo.getLastName();

                                        post._url1 = userInfo.getProfileUrl();
                                        post._url2 = userInfo.getProfileUrl();

                                        UiUtils.setFullName(fullName, (post._fname == null) ? "" : post._fname,
                                                (post._lname == null) ? "" : post._lname);
                                        nickname.setText("@" + post._username);
                                        return null;
                                    }
                                });
                            }

                            @Override
                            public void onError(final ParcelableException e) throws RemoteException {
                                Log.ERROR(TAG, "getProfileUserInfo : onError");
                                e.getException().printStackTrace();
                            }

                            @Override
                            public void onBulkResult(boolean arg0, HTTPObject[] arg1, Bundle arg2) throws RemoteException {
                                Log.TRACE(TAG, "getProfileUserInfo : onBulkResult");
                            }

                        });
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            return convertView;
        }

        /**
         * Marks a name in span. The fullNameLen characters from startPos get a ProfileSpan for
         * userId and a blue color. When userNameLen is above 0, the next userNameLen + 2
         * characters turn grey at 0.8 size. For startPos 4, a 7-character full name and a
         * 3-character user name, the link covers 4 to 11 and the grey part 11 to 16.
         */
        public Spannable applyNameSpans(Spannable span, int startPos, int fullNameLen, int userNameLen, int userId) {
            ForegroundColorSpan fullNameSpan = new ForegroundColorSpan(Color.parseColor("#2EBAE9"));
            ForegroundColorSpan userNameSpan = new ForegroundColorSpan(Color.parseColor("#8E8E8E"));
            RelativeSizeSpan userNameSizeSpan = new RelativeSizeSpan(0.8f);

            // The span is changed in place and also returned; offsets past the end of the text
            // make setSpan throw.
            span.setSpan(createProfileSpan(userId), startPos, startPos + fullNameLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(fullNameSpan, startPos, startPos + fullNameLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (userNameLen > 0) {
                span.setSpan(userNameSpan, startPos + fullNameLen, startPos + fullNameLen + userNameLen + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(userNameSizeSpan, startPos + fullNameLen, startPos + fullNameLen + userNameLen + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return span;
        }
    }

    /**
     * Keeps the event's entity_id and the clicked button, so the result can update matching items
     * or restore the button.
     */
    private class RsvpCallback extends IOncamHTTPResponse.Stub {
        private int eventId;
        private View rsvpButton;

        public RsvpCallback(int eventId, View rsvpButton) {
            this.eventId = eventId;
            this.rsvpButton = rsvpButton;
        }

        @Override
        public void onResult(boolean success, final HTTPObject result, final Bundle data) throws RemoteException {
            // The handling is posted to the main thread, where items and views are changed.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        Log.DEBUG(TAG, "Event (id: " + eventId + ") successfully RSVP'd");
                        if (items != null) {
                            boolean modified = false;
                            // Every pair whose event has this entity_id is marked, not only the
                            // first; the list is redrawn once, and only if something changed.
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i) instanceof NewsFeedActionPair
                                        && ((NewsFeedActionPair) items.get(i)).receptorEventInfo != null
                                        && ((NewsFeedActionPair) items.get(i)).receptorEventInfo.entity_id == eventId) {
                                    Log.DEBUG(TAG, "Event (id: " + eventId + ") marked locally as RSVP'd");
                                    ((NewsFeedActionPair) items.get(i)).receptorEventInfo.rsvp = true;
                                    modified = true;
                                }
                            }

                            if (modified) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    else {
                        Log.ERROR(TAG, "Error RSVP'd event (id: " + eventId + ")");
                        // A failed RSVP turns the button back to its clickable state and look.
                        rsvpButton.setEnabled(true);
                        rsvpButton.setBackgroundResource(R.drawable.btn_square_rsvp);
                        ((Button) rsvpButton).setText(R.string.rsvp_button_text);
                    }
                }
            });
        }

        @Override
        public void onBulkResult(boolean success, HTTPObject[] results, Bundle data) throws RemoteException {}

        @Override
        public void onError(ParcelableException e) throws RemoteException {
            e.getException().printStackTrace();
            // Errors are handled as a failed result, which restores the button.
            onResult(false, null, null);
        }
    }

    /**
     * Requests page feedPage of the web-service feed. A result is unwrapped on the main thread,
     * passed to onFeedLoaded, and then the pull-to-refresh spinner stops. A bulk result, an error
     * or a failed call only stops the spinner, leaving items and feedPending as they were.
     */
    private void loadNewsFeed() {
        Log.INFO(TAG, "");
        IOncamHTTPResponse.Stub callback = new IOncamHTTPResponse.Stub() {
            @Override
            public void onResult(boolean success, final HTTPObject result, final Bundle data) throws RemoteException {
                Log.INFO(TAG, "News feed was retrieved.");
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is either a ProfileFeedUserData wrapping a NewsFeed or a NewsFeed itself
                        NewsFeed newsFeed = (result instanceof ProfileFeedUserData) ? ((ProfileFeedUserData) result).newsFeed : (NewsFeed) result;
                        // onFeedLoaded appends and sorts before the spinner is stopped.
                        onFeedLoaded(newsFeed);
                        finishRefresh();
                    }
                });
            }

            @Override
            public void onBulkResult(boolean success, final HTTPObject[] results, final Bundle data) throws RemoteException {
                finishRefresh();
            }

            @Override
            public void onError(ParcelableException e) throws RemoteException {
                Log.ERROR(TAG, "Error retrieving news feed.");
                OncamApplication.exceptionTrap(e.getException());
                finishRefresh();
            }
        };

        try {
            Log.INFO(TAG, "Calling web service to retrieve news feed");
            OncamApplication.getInstance().getService().v4_getNewsFeed(true, OncamApplication.getInstance().getSession(), feedPage, callback);
        }
        catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
            finishRefresh();
        }
        catch (Exception e) {
            OncamApplication.exceptionTrap(e);
            finishRefresh();
        }
    }

    /**
     * Posted to the main thread because it is called from service callbacks. refreshList is null
     * until onCreateView has run.
     */
    private void finishRefresh() {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                if (refreshList != null) {
                    refreshList.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Asks the service to reload the signed-in user's profile grid; deleteVideo calls it after a
     * successful delete, and the result is only logged.
     */
    private void refreshProfileGridCache() {
        Log.DEBUG(TAG, "refreshing cache of profile grid");
        try {
            OncamApplication.getInstance().getService().v4_getProfileGrid(true,
                    OncamApplication.getInstance().getSession(),
                    null,
                    0,
                    OncamApplication.getInstance().getSession().getUserId(), new IOncamHTTPResponse.Stub() {

                        @Override
                        public void onResult(boolean success, HTTPObject arg1, Bundle arg2) throws RemoteException {
                            Log.DEBUG(TAG, "cache of profile grid successfully refreshed");
                        }

                        @Override
                        public void onBulkResult(boolean success, HTTPObject[] arg1, Bundle arg2) throws RemoteException {}

                        @Override
                        public void onError(ParcelableException e) throws RemoteException {
                            OncamApplication.exceptionTrap(e.getException());
                            Log.ERROR(TAG, "Error refreshing profile grid cache");
                        }
                    });
        }
        catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Asks for page 1 of the signed-in user's profile feed; both delete methods call it after
     * success, and the result is only logged.
     */
    private void refreshProfileFeedCache() {
        Log.DEBUG(TAG, "refreshing cache of profile news feed");
        try {
            OncamApplication.getInstance().getService().v4_getUserProfileFeedData(true,
                    OncamApplication.getInstance().getSession(),
                    OncamApplication.getInstance().getSession().getUserId(),
                    1, new IOncamHTTPResponse.Stub() {

                        @Override
                        public void onResult(boolean success, HTTPObject arg1, Bundle arg2) throws RemoteException {
                            Log.DEBUG(TAG, "cache of profile news feed successfully refreshed");
                        }

                        @Override
                        public void onBulkResult(boolean success, HTTPObject[] arg1, Bundle arg2) throws RemoteException {}

                        @Override
                        public void onError(ParcelableException e) throws RemoteException {
                            OncamApplication.exceptionTrap(e.getException());
                            Log.ERROR(TAG, "Error refreshing profile news feed cache");
                        }
                    });
        }
        catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Sends an ad-hoc command IQ to the feeds node, asking for self posts when home is true and
     * following posts otherwise, ten per page. Nothing here reads a reply. Posts are taken from
     * OncamXmppConnection's profile post list when FetchedProfilePostList arrives.
     */
    private void requestNewsFeedXmpp(final boolean home) {
        Log.INFO(TAG, "");
        final IQ iq = new IQ() {

            @Override
            public String getChildElementXML() {
                String stanza = "<command xmlns='http://jabber.org/protocol/commands' " +
                        "node='feeds' " +
                        "action='execute'>" +
                        "<x xmlns='jabber:x:data' " +
                        "type='submit'>" +
                        "<field var='post_type'>" +
                        "<value>";
                stanza += home ? "self" : "following";
                stanza += "</value>" +
                        "</field>" +
                        "<field var='start'>" +
                        "<value>";
                // xmppPage is read when the XML is built, not when the IQ is created, so each
                // toXML call uses the page at that moment. Page 1 sends start 0 and offset 9; page
                // 3 sends start 20 and offset 29.
                stanza += (xmppPage - 1) * 10;
                stanza += "</value>" +
                        "</field>" +
                        "<field var='offset'>" +
                        "<value>";
                stanza += (xmppPage * 10 - 1);
                stanza += "</value>" +
                        "</field>" +
                        "</x>" +
                        "</command>";

                return stanza;
            }
        };

        // This is a static call on IQ, so it sets the default namespace for IQ packets in general,
        // not only for this one.
        IQ.setDefaultXmlns("jabber:client");
        iq.setTo("feeds@storage.chat.example");
        iq.setType(IQ.Type.GET);
        Log.INFO(TAG, "IQ xml : " + iq.toXML());

        // The packet goes out on xmppThread. Without a connection the send is skipped without
        // notice, and a send failure is only logged.
        xmppThread.post(new AsyncNetworkThread.ResultTask<Object>() {
            public Object call() throws Exception {
                return sendPacket();
            }

            private Void sendPacket() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                return null;
            }

            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Sorts and redraws only when both XMPP stages are loaded and the web page has arrived; the
     * method is synchronized on the fragment.
     */
    private synchronized void refreshIfLoaded() {
        Log.INFO(TAG, "");
        if (feedState == feedLoadedState && xmppState == feedLoadedState) {
            if (!feedPending) {
                ListSorter.sortFeedItemsByDate(items);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Appends the page's pairs, if any, clears feedPending and sorts the whole merged list by
     * date, XMPP posts included. An empty page still clears feedPending and sorts.
     */
    private void onFeedLoaded(NewsFeed feed) {
        Log.INFO(TAG, "");
        NewsFeedActionPair[] pairs = feed.toActionPairArray();
        if (pairs != null && pairs.length != 0) {
            Log.DEBUG(TAG, "One or more news found.");
            Collections.addAll(items, pairs);
        }

        feedPending = false;
        ListSorter.sortFeedItemsByDate(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reports the given id as inappropriate; both option dialogs pass pair.receptorEventId. The
     * outcome is only logged on the main thread, and an error is logged as a failed result.
     */
    private void reportNewsFeed(final int news_feed_id) {
        Log.TRACE(TAG, "Calling webservice to report inappropriate (newsfeed id: " + news_feed_id + ")");
        try {

            OncamApplication.getInstance().getService().reportInappropriate(OncamApplication.getInstance().getSession(), news_feed_id, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean success, HTTPObject result, Bundle data) throws RemoteException {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Log.DEBUG(TAG, "Successfully reported (newsfeed id: " + news_feed_id + ")");
                            }
                            else {
                                Log.ERROR(TAG, "Error reporting (newsfeed id: " + news_feed_id + ")");
                            }
                        }
                    });
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    OncamApplication.exceptionTrap(e.getException());
                    onResult(false, null, null);
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] results, Bundle data) throws RemoteException {}
            });
        }
        catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Deletes the video on the service. On success its id goes into deletedVideoIds, so its rows
     * become placeholders, and both profile caches are refreshed. On failure or error an alert is
     * shown.
     */
    private void deleteVideo(final VideoInfo video) {
        Log.TRACE(TAG, "Calling webservice to delete video (video id: " + video.video_id + ")");
        try {
            OncamApplication.getInstance().getService().deleteVideo(OncamApplication.getInstance().getSession(), video.video_id, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean success, HTTPObject result, Bundle data) throws RemoteException {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Log.DEBUG(TAG, "Successfully deleted video (video id: " + video.video_id + ")");
                                deletedVideoIds.add(video.video_id);
                                Log.DEBUG(TAG, "Video (id: " + video.video_id + ") marked locally as deleted");
                                adapter.notifyDataSetChanged();
                            }
                            else {
                                Log.ERROR(TAG, "Error deleting video (video id: " + video.video_id + ")");
                                OncamApplication.alert(getString(R.string.error_while_deleting_video));
                            }
                        }
                    });
                    // The cache refreshes run on the callback's own thread, outside the posted
                    // runnable.
                    if (success) {
                        refreshProfileGridCache();
                        refreshProfileFeedCache();
                    }
                }
                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    OncamApplication.exceptionTrap(e.getException());
                    onResult(false, null, null);
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] results, Bundle data) throws RemoteException {}
            });
        }
        catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Offers four choices: delete for the owner or report for others, share, edit privacy and
     * cancel. At click time the choice index is checked against ownership again. Cancel falls to
     * default and only dismisses.
     */
    private void showVideoOptions(final NewsFeedActionPair pair) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // This local array hides the items field inside this method.
        CharSequence[] items = new CharSequence[4];

        if (pair.receptorVideoInfo.user_id == OncamApplication.getInstance().getSession().getUserId()) {
            Log.DEBUG(TAG, "delete option");
            items[0] = getActivity().getString(R.string.moreoption_delete);
        }
        else {
            Log.DEBUG(TAG, "report option");
            items[0] = getActivity().getString(R.string.moreoption_report);
        }
        items[1] = getActivity().getString(R.string.moreoption_share);
        items[2] = getActivity().getString(R.string.privacy_edit);
        items[3] = getActivity().getString(R.string.moreoption_cancel);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.TRACE(TAG, "User clicked option " + i + " in the pop-up");
                switch (i) {
                case 0:
                    if (pair.receptorVideoInfo.user_id == OncamApplication.getInstance().getSession().getUserId()) {
                        confirmDelete(pair);
                    }
                    else {
                        reportNewsFeed(pair.receptorEventId);
                    }
                    break;
                case 1:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Shares the plain text of the description through the system chooser.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, pair.getDescription(getActivity()));
                    sendIntent.setType("text/plain");
                    OncamNewsListFragment.this.getActivity().startActivity(Intent.createChooser(sendIntent, "Share Text"));
                    break;
                case 2:
                    // Only the owner opens the privacy dialog, preset to the current privacy and
                    // aimed at receptorVideoId; anyone else gets a toast.
                    if (OncamApplication.getInstance().getSession().getUserId() == pair.receptorVideoInfo.user_id) {
                        privacyDialog.setSelected(pair.receptorVideoInfo.privacy);
                        privacyDialog.setSecondary(pair.receptorVideoId);
                        privacyDialog.show();
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.privacy_permission, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
                }
                dialogInterface.dismiss();
            }
        });

        dialog.create().show();
    }

    /**
     * Works like showVideoOptions for events, with three choices and no privacy entry.
     */
    private void showEventOptions(final NewsFeedActionPair pair) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        CharSequence[] items = new CharSequence[3];
        if (pair.receptorEventInfo.user_id == OncamApplication.getInstance().getSession().getUserId()) {
            Log.DEBUG(TAG, "delete option");
            items[0] = getActivity().getString(R.string.moreoption_delete);
        }
        else {
            Log.DEBUG(TAG, "report option");
            items[0] = getActivity().getString(R.string.moreoption_report);
        }
        items[1] = getActivity().getString(R.string.moreoption_share);
        items[2] = getActivity().getString(R.string.moreoption_cancel);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.TRACE(TAG, "User clicked option " + i + " in the pop-up");
                switch (i) {
                case 0:
                    if (pair.receptorEventInfo.user_id == OncamApplication.getInstance().getSession().getUserId()) {
                        confirmDelete(pair);
                    }
                    else {
                        reportNewsFeed(pair.receptorEventId);
                    }
                    break;
                case 1:
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, pair.getDescription(getActivity()));
                    sendIntent.setType("text/plain");
                    OncamNewsListFragment.this.getActivity().startActivity(Intent.createChooser(sendIntent, "Share Text"));
                    break;
                default:
                    break;
                }
                dialogInterface.dismiss();
            }
        });

        dialog.create().show();
    }

    /**
     * Asks for confirmation before deleting. Type 6 deletes the video, types 3 and 5 delete the
     * event. Any other type gets no title, and confirming only closes the dialog. The same confirm
     * and cancel labels serve videos and events.
     */
    private void confirmDelete(final NewsFeedActionPair pair) {
        Log.TRACE(TAG, "deleteEventOrVideoAttempt");
        if (pair != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (pair.actionType == 6) {
                Log.DEBUG(TAG, "delete video attempt");
                builder.setTitle(R.string.v4_video_delete_prompt);
            }
            else if (pair.actionType == 3 || pair.actionType == 5) {
                Log.DEBUG(TAG, "delete event attempt");
                builder.setTitle(R.string.v4_event_delete_prompt);
            }
            builder.setPositiveButton(R.string.v4_confirm_delete_video, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (pair.actionType == 6) {
                        Log.TRACE(TAG, "User clicked to confirm delete of video (video id: " + pair.receptorVideoInfo.video_id + ")");
                        deleteVideo(pair.receptorVideoInfo);
                    }
                    else if (pair.actionType == 3 || pair.actionType == 5) {
                        Log.TRACE(TAG, "User clicked to confirm delete of event (event id: " + pair.receptorEventInfo.item_id + ")");
                        deleteEvent(pair);

                    }
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.v4_cancel_delete_video, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.TRACE(TAG, "User clicked to cancel delete");
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Deletes the event by receptorEventId but records pair.actionId in deletedEventIds, because
     * getView hides posts by actionId. On success only the profile feed cache is refreshed; a
     * failure shows an alert.
     */
    private void deleteEvent(final NewsFeedActionPair pair) {
        Log.TRACE(TAG, "Calling webservice to delete event (event id: " + pair.receptorEventInfo.item_id + ")");
        try {
            OncamApplication.getInstance().getService().deleteEvent(OncamApplication.getInstance().getSession(), pair.receptorEventId, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean success, HTTPObject result, Bundle data) throws RemoteException {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Log.DEBUG(TAG, "Successfully deleted event (event id: " + pair.receptorEventId + ")");
                                deletedEventIds.add(pair.actionId);
                                Log.DEBUG(TAG, "Post (id: " + pair.actionId + ") marked locally as deleted");
                                adapter.notifyDataSetChanged();
                            }
                            else {
                                Log.ERROR(TAG, "Error deleting event (event id: " + pair.receptorEventId + ")");
                                OncamApplication.alert(getString(R.string.error_while_deleting_event));
                            }
                        }
                    });
                    if (success) {
                        refreshProfileFeedCache();
                    }
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    OncamApplication.exceptionTrap(e.getException());
                    onResult(false, null, null);
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] results, Bundle data) throws RemoteException {}
            });
        }
        catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Created with the fragment, so onResume and onPause register and unregister the same
     * instance.
     */
    private PostListBroadCastReceiver postReceiver = new PostListBroadCastReceiver();

    /**
     * Drives the XMPP load sequence. In the self stage (feedState loading, xmppState idle) a
     * FetchedProfilePostList broadcast appends the posts, marks the self stage loaded and sends
     * the following request. In the following stage (feedState loaded, xmppState loading) it
     * appends, marks both loaded and tries the final sort. In any other state the broadcast is
     * ignored.
     */
    public class PostListBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.INFO(TAG, "PostListBroadCastReceiver action is : " + action);

            if (action.equals("FetchedProfilePostList")) {
                if (feedState == profileLoadingState && xmppState == idleState) {
                    // The shared list is cleared after copying, so a later broadcast does not
                    // append the same posts again.
                    items.addAll(OncamXmppConnection.getInstance().getProfilePostList());
                    OncamXmppConnection.getInstance().getProfilePostList().clear();
                    adapter.notifyDataSetChanged();
                    feedState = feedLoadedState;
                    xmppState = profileLoadingState;
                    requestNewsFeedXmpp(false);
                }
                else if (feedState == feedLoadedState && xmppState == profileLoadingState) {
                    items.addAll(OncamXmppConnection.getInstance().getProfilePostList());
                    OncamXmppConnection.getInstance().getProfilePostList().clear();
                    adapter.notifyDataSetChanged();
                    xmppState = feedLoadedState;
                    refreshIfLoaded();
                }
            }
            else if (action.equals("xmppConnectedSuccess")) {
                // A new XMPP connection drops posts left in the shared list and restarts the
                // sequence with the self request at the current xmppPage.
                OncamXmppConnection.getInstance().getProfilePostList().clear();
                feedState = profileLoadingState;
                xmppState = idleState;
                requestNewsFeedXmpp(true);
            }
        }
    }

    /**
     * Returns a ProfileSpan; applyNameSpans uses it for every name link it sets.
     */
    public ClickableSpan createProfileSpan(int userId) {
        return new ProfileSpan(userId);
    }

    /**
     * Opens the profile of userId in OncamProfileActivity, passing it as the "userid" extra with
     * CLEAR_TOP.
     */
    private class ProfileSpan extends ClickableSpan {
        private final int userId;

        public ProfileSpan(int userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            Log.TRACE(TAG, "User clicked name link in news feed to go to profile page of userId " + userId);
            startActivity(new Intent(getActivity(), OncamProfileActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("userid", userId));
        }

        @Override
        public void updateDrawState(final TextPaint textPaint) {
            super.updateDrawState(textPaint);
        }
    }
}
