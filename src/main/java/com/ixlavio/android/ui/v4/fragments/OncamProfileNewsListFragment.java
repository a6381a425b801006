/*
 * Shows one profile's activity as a single pull-to-refresh list built from two sources. The first
 * is pages of the web-service news feed, requested through the app service. The second is pages of
 * profile posts, requested as an XMPP ad-hoc command whose rows arrive later through a broadcast.
 * Two pending flags track the current page of each source: notifyIfLoaded sorts the shared list by
 * date once both have answered, and the endless-scroll listener asks for the next pages only then.
 * Row controls play, delete, report, share, set privacy or RSVP through service callbacks, which
 * post their UI changes to the main-thread queue and mark rows locally instead of reloading the
 * list.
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
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.AdHocCommandData;

/**
 * The list, the page counters and the pending flags are fields shared by the adapter, the scroll
 * listener, the broadcast receiver and the service callbacks. Every change to the list and the
 * flags shown here runs on the UI thread or in a runnable posted to the main-thread queue of
 * AsyncNetworkThread, so the adapter never reads them mid-change.
 */
public class OncamProfileNewsListFragment extends BaseFragment {
    
    private static final String TAG = OncamProfileNewsListFragment.class.getSimpleName();

    /**
     * Set in onCreateView. finishRefreshing checks it for null before stopping the spinner,
     * because it can be called from any callback.
     */
    private PullToRefreshListView refreshListView;
    private ListView listView;
    /**
     * The adapter reads feedItems directly rather than holding a copy, so every change to that
     * list must be followed by notifyDataSetChanged on the UI thread.
     */
    private OncamProfileNewsListFragment.NewsFeedAdapter feedAdapter;
    /**
     * The duration probes and the media player release both run on this queue, so they run one at
     * a time in the order they were posted.
     */
    private AsyncNetworkThread netThread = AsyncNetworkThread.getInstance("_netpld");
    /**
     * Only sends the XMPP packet. The answer does not come back on this queue but as a
     * "FetchedProfilePostList" broadcast handled by postListReceiver.
     */
    private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");
    /**
     * Each flag is set when its request is sent and cleared when its answer arrives, an error
     * included. Paging and sorting wait for both.
     */
    private boolean newsFeedPending = true;
    private boolean postListPending = true;

    /**
     * Holds both NewsFeedActionPair rows from the web feed and AdHocCommandData.ItemForFeedPost
     * rows from XMPP, which is why it is typed Object and getView chooses a layout with
     * instanceof. Pages are appended; the list is emptied only by pull-to-refresh.
     */
    private ArrayList<Object> feedItems = new ArrayList<Object>();
    /**
     * Both page counters start at 1. The scroll listener moves them together, and pull-to-refresh
     * puts them back to 1. xmppPage is turned into a start and end index inside requestXmppFeed.
     */
    private int newsPage = 1;
    private int xmppPage = 1;

    /**
     * Deleted items stay in feedItems. getView draws an empty placeholder for any row whose video
     * id or action id appears in these lists. The lists are not cleared on refresh, so an item
     * deleted earlier stays hidden if a later page brings it back. deletedEventIds holds the row's
     * actionId, not the event id.
     */
    private List<Integer> deletedVideoIds = new ArrayList<Integer>();
    private List<Integer> deletedEventIds = new ArrayList<Integer>();
    
    /**
     * Built once in onCreate and reused for every privacy edit. Its listener sends the chosen
     * privacy to the service.
     */
    private PrivacyDialog privacyDialog;
    
    /**
     * Used only by getVideoDuration. onPause hands it off for release and sets the field to null;
     * onResume creates a new one.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    
    /**
     * Built in onCreate. Both show a fixed drawable while loading, for an empty URI and on
     * failure, and cache images in memory and on disc.
     */
    private DisplayImageOptions thumbnailOptions;
    private DisplayImageOptions avatarOptions;
    
    /**
     * Taken from the "userid" extra, or the session user's own id when the extra is absent.
     * isOwnProfile compares it with the session id.
     */
    private int    profileUserId;
    private String userImage;
    private String firstName;
    private String lastName;
    private String userName;
    
    /**
     * Blocks while the shared player opens and prepares the video at the given path, so it is only
     * called from netThread. The duration in milliseconds becomes minutes and zero-padded seconds.
     * Any exception, whatever step throws it, is reported and the fallback text is returned
     * instead.
     */
    private String getVideoDuration(String videoPath){
        String durationString = "00:00";
        try {
            // The same player is reused for every probe. Resetting puts it back in the idle state,
            // which setDataSource requires after an earlier prepare.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
            int video_duration = mediaPlayer.getDuration();
            // Example: 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as "2:05".
            // Minutes are not wrapped into hours, so 3725000 ms shows as "62:05".
            durationString = String.format(
                    Locale.getDefault(),
                    "%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(video_duration),
                    TimeUnit.MILLISECONDS.toSeconds(video_duration) % 60
            );
        } catch (Exception e) {
            OncamApplication.exceptionTrap(e);
        }
        return durationString;
    }
    
    @Override
    public void onResume(){
        // onPause leaves the field null after handing the old player off for release, so a resumed
        // fragment needs a fresh player before the next probe runs.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        super.onResume();
    }
    
    @Override
    public void onPause(){
        // The player is released on netThread, after any running getVideoDuration call.
        final MediaPlayer released = mediaPlayer;
        // Once the field is null, a probe that runs before onResume fails inside its try block and
        // returns the fallback text.
        mediaPlayer = null;
        netThread.post(new Runnable() {
            @Override
            public void run() {
                released.release();
            }
        });
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver call in onCreateView. Each created view registers the
        // receiver once, so each destroyed view must unregister it once.
        getActivity().unregisterReceiver(postListReceiver);
        super.onDestroyView();
    }

    /**
     * Requests page newsPage of the web feed. The answer has three outcomes, each ending with the
     * refresh spinner stopped. A single result is unwrapped and appended by handleNewsFeed. A bulk
     * result counts as an answered page with no rows. An error is reported and then treated as a
     * bulk result.
     */
    private void loadNewsFeed() {
        Log.INFO(TAG, "");
        IOncamHTTPResponse.Stub newsFeedCallback = new IOncamHTTPResponse.Stub() {
            @Override
            public void onResult(final boolean success, final com.ixlavio.android.model.HTTPObject result, final Bundle data) throws RemoteException {
                Log.INFO(TAG, "News feed was retrieved.");
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                    @Override
                    public void run() {
                        NewsFeed feed = null;
                        // The service may answer with ProfileFeedUserData that wraps the feed, or
                        // with the NewsFeed itself. Any other type fails the cast inside this
                        // runnable.
                        if (result instanceof ProfileFeedUserData) {
                            feed = (((ProfileFeedUserData)result).newsFeed);
                        } else {
                            feed = (NewsFeed) result;
                        }

                        handleNewsFeed(feed);
                        // Stops the spinner only after the rows have been appended and the adapter
                        // notified, because finishRefreshing posts its runnable behind this one.
                        finishRefreshing();
                    }
                });

            }

            @Override
            public void onBulkResult(boolean success, com.ixlavio.android.model.HTTPObject[] result, Bundle data) throws RemoteException {
                // A bulk answer adds no rows, but the page is answered, so the XMPP rows are
                // sorted and paged without waiting for it.
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                    @Override
                    public void run() {
                        newsFeedPending = false;
                        notifyIfLoaded();
                    }
                });
                // Runs on the callback's own thread, which is allowed because finishRefreshing
                // only posts work to the main-thread queue.
                finishRefreshing();
            }

            @Override
            public void onError(ParcelableException e) throws RemoteException {
                Log.ERROR(TAG, "Error retrieving news feed.");
                OncamApplication.exceptionTrap(e.getException());
                // A failed page is handled as one with no rows.
                onBulkResult(false, null, null);
            }
        };

        try {
            Log.INFO(TAG, "Calling web service to retrieve news feed");
            OncamApplication.getInstance().getService().v4_getNewsFeed(true, OncamApplication.getInstance().getSession(), newsPage, newsFeedCallback);
        } catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
            finishRefreshing();
        } catch (Exception e) {
            OncamApplication.exceptionTrap(e);
            finishRefreshing();
        }
    }

    /**
     * Can be called from any thread because it only posts a runnable. The null check covers a call
     * made while the pull-to-refresh view is not set.
     */
    private void finishRefreshing() {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                if (refreshListView != null) {
                    refreshListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Re-requests the session user's own profile grid, passing null and 0 as the other arguments
     * and true as the first. The answer is only logged, and this fragment's list is not touched.
     * deleteVideo calls it after a successful delete.
     */
    private void refreshProfileGridCache() {
        Log.DEBUG(TAG, "refreshing cache of profile grid");

        try {
            OncamApplication.getInstance().getService().v4_getProfileGrid(true, OncamApplication.getInstance().getSession(), null, 0, OncamApplication.getInstance().getSession().getUserId(), new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean success, com.ixlavio.android.model.HTTPObject result, Bundle data)
                        throws RemoteException {
                    Log.DEBUG(TAG, "cache of profile grid successfully refreshed");
                }

                @Override
                public void onBulkResult(boolean success, com.ixlavio.android.model.HTTPObject[] result, Bundle data) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    OncamApplication.exceptionTrap(e.getException());
                    Log.ERROR(TAG, "Error refreshing profile grid cache");
                }
            });
        } catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Re-requests page 1 of the session user's own profile feed data after a delete. The result is
     * only logged and is not merged into feedItems.
     */
    private void refreshProfileNewsCache() {
        Log.DEBUG(TAG, "refreshing cache of profile news feed");

        try {
            OncamApplication.getInstance().getService().v4_getUserProfileFeedData(true, OncamApplication.getInstance().getSession(), OncamApplication
                    .getInstance().getSession().getUserId(), 1, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean success, com.ixlavio.android.model.HTTPObject result, Bundle data)
                        throws RemoteException {
                    Log.DEBUG(TAG, "cache of profile news feed successfully refreshed");
                }

                @Override
                public void onBulkResult(boolean success, com.ixlavio.android.model.HTTPObject[] result, Bundle data) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    OncamApplication.exceptionTrap(e.getException());
                    Log.ERROR(TAG, "Error refreshing profile news feed cache");
                }
            });
        } catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }

    }

    /**
     * Sends a report for the given news feed id. The outcome is only logged and nothing in the
     * list changes.
     */
    private void reportNewsFeedItem(final int newsFeedId) {
        Log.TRACE(TAG, "Calling webservice to report inappropriate (newsfeed id: " + newsFeedId + ")");
        try {
            OncamApplication.getInstance().getService().reportInappropriate(OncamApplication.getInstance().getSession(), newsFeedId, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(final boolean success, com.ixlavio.android.model.HTTPObject result, Bundle data) throws RemoteException {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Log.DEBUG(TAG, "Successfully reported (newsfeed id: " + newsFeedId + ")");
                            } else {
                                Log.ERROR(TAG, "Error reporting (newsfeed id: " + newsFeedId + ")");
                            }
                        }
                    });
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    OncamApplication.exceptionTrap(e.getException());
                    // Routes errors into onResult with success false, so a failure takes the same
                    // logging path as a rejected report.
                    onResult(false, null, null);
                }

                @Override
                public void onBulkResult(boolean success, com.ixlavio.android.model.HTTPObject[] result, Bundle data) throws RemoteException {
                }

            });
        } catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Asks the service to delete the video. On success the video id is recorded and the adapter
     * redrawn, so the row turns into a placeholder without reloading. The profile grid and news
     * caches are then re-requested. On failure an alert is shown.
     */
    private void deleteVideo(final VideoInfo video) {
        Log.TRACE(TAG, "Calling webservice to delete video (video id: " + video.video_id + ")");
        try {
            OncamApplication.getInstance().getService().deleteVideo(OncamApplication.getInstance().getSession(), video.video_id, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(final boolean success, com.ixlavio.android.model.HTTPObject result, Bundle data) throws RemoteException {

                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Log.DEBUG(TAG, "Successfully deleted video (video id: " + video.video_id + ")");
                                // getView checks this list on every draw. Adding the id alone
                                // changes nothing on screen until notifyDataSetChanged runs below.
                                deletedVideoIds.add(video.video_id);
                                Log.DEBUG(TAG, "Video (id: " + video.video_id + ") marked locally as deleted");
                                // Need to update the UI
                                feedAdapter.notifyDataSetChanged();
                            } else {
                                Log.ERROR(TAG, "Error deleting video (video id: " + video.video_id + ")");
                                OncamApplication.alert(getString(R.string.error_while_deleting_video));
                            }
                        }
                    });

                    // Refresh caches here
                    if (success) {
                        refreshProfileGridCache();
                        refreshProfileNewsCache();
                    }
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    OncamApplication.exceptionTrap(e.getException());
                    // Sends errors through onResult with success false, which shows the same alert
                    // as a rejected delete.
                    onResult(false, null, null);
                }

                @Override
                public void onBulkResult(boolean success, com.ixlavio.android.model.HTTPObject[] result, Bundle data) throws RemoteException {
                }

            });
        } catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Builds a four-entry menu for a video row. Entry 0 reads as delete when the session user owns
     * the video and as report otherwise. Entry 1 shares the row text, entry 2 edits privacy and
     * entry 3 cancels. The click handler checks ownership again, so the entry's label and its
     * action follow the same rule.
     */
    private void showVideoOptionsDialog(final NewsFeedActionPair pair) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        CharSequence[] items = new CharSequence[4];
        if ((pair.receptorVideoInfo.user_id == OncamApplication.getInstance().getSession().getUserId())) {
            Log.DEBUG(TAG, "delete option");
            items[0] = getActivity().getString(R.string.moreoption_delete);
        } else {
            Log.DEBUG(TAG, "report option");
            items[0] = getActivity().getString(R.string.moreoption_report);
        }
        items[1] = getActivity().getString(R.string.moreoption_share);
        items[2] = getActivity().getString(R.string.privacy_edit);
        items[3] = getActivity().getString(R.string.moreoption_cancel);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.TRACE(TAG, "User clicked option " + i + " in the pop-up");
                switch (i) {
                    case 0:
                        if (pair.receptorVideoInfo.user_id == OncamApplication.getInstance().getSession().getUserId()) {
                            confirmDeleteItem(pair);
                        } else {
                            reportNewsFeedItem(pair.receptorEventId);
                        }
                        break;
                    case 1:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // Shares the row's plain description through the system chooser as
                        // "text/plain". The chooser title is a literal string, not a resource.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, pair.getDescription(getActivity()));
                        getActivity().startActivity(Intent.createChooser(sendIntent, "Share Text"));
                        break;
                    case 2:
                        // Only the owner may change privacy. Anyone else gets a toast, and the
                        // dialog stays closed.
                        if (OncamApplication.getInstance().getSession().getUserId() != pair.receptorVideoInfo.user_id) {
                            Toast.makeText(getActivity(), R.string.privacy_permission, Toast.LENGTH_SHORT).show();
                        } else {
                            // Preselects the video's current privacy setting and passes the video
                            // id to the dialog before showing it. The listener set in onCreate
                            // sends the new choice to the service.
                            privacyDialog.setSelected(pair.receptorVideoInfo.privacy);
                            privacyDialog.setSecondary(pair.receptorVideoId);
                            privacyDialog.show();
                        }
                        break;
                    // Cancel and any unexpected index do nothing here. The dialog is then
                    // dismissed below like every other choice.
                    case 3:
                    default:

                }
                dialogInterface.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same pattern as the video menu, but with three entries: delete or report, share, and cancel.
     * There is no privacy entry for events.
     */
    private void showEventOptionsDialog(final NewsFeedActionPair pair) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        CharSequence[] items = new CharSequence[3];
        if ((pair.receptorEventInfo.user_id == OncamApplication.getInstance().getSession().getUserId())) {
            Log.DEBUG(TAG, "delete option");
            items[0] = getActivity().getString(R.string.moreoption_delete);
        } else {
            Log.DEBUG(TAG, "report option");
            items[0] = getActivity().getString(R.string.moreoption_report);
        }
        items[1] = getActivity().getString(R.string.moreoption_share);
        items[2] = getActivity().getString(R.string.moreoption_cancel);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.TRACE(TAG, "User clicked option " + i + " in the pop-up");
                switch (i) {
                    case 0:
                        if (pair.receptorEventInfo.user_id == OncamApplication.getInstance().getSession().getUserId()) {
                            confirmDeleteItem(pair);
                        } else {
                            reportNewsFeedItem(pair.receptorEventId);
                        }
                        break;
                    case 1:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, pair.getDescription(getActivity()));
                        getActivity().startActivity(Intent.createChooser(sendIntent, "Share Text"));
                        break;
                    case 2:
                    default:

                }
                dialogInterface.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A null pair shows nothing. A record action gets the video prompt, and RSVP or create-event
     * actions get the event prompt. For any other action type the dialog has no title, and its
     * confirm button only dismisses it, because the click handler below checks the same action
     * types.
     */
    private void confirmDeleteItem(final NewsFeedActionPair pair) {
        Log.TRACE(TAG, "deleteEventOrVideoAttempt");
        if (pair != null) {
            // Dialog for confirming deleting
            AlertDialog.Builder deleteVideoDialog = new AlertDialog.Builder(getActivity());

            if (pair.actionType == NewsFeedActionPair.ACTION_RECORD) {
                Log.DEBUG(TAG, "delete video attempt");
                deleteVideoDialog.setTitle(R.string.v4_video_delete_prompt);
            } else if ((pair.actionType == NewsFeedActionPair.ACTION_RSVP)
                    || (pair.actionType == NewsFeedActionPair.ACTION_CREATE_EVENT)) {
                Log.DEBUG(TAG, "delete event attempt");
                deleteVideoDialog.setTitle(R.string.v4_event_delete_prompt);
            }

            deleteVideoDialog.setPositiveButton(R.string.v4_confirm_delete_video, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Dispatches on the action type again, so record rows delete the video and
                    // event rows delete the event.
                    if (pair.actionType == NewsFeedActionPair.ACTION_RECORD) {
                        Log.TRACE(TAG, "User clicked to confirm delete of video (video id: " + pair.receptorVideoInfo.video_id + ")");
                        deleteVideo(pair.receptorVideoInfo);
                    } else if ((pair.actionType == NewsFeedActionPair.ACTION_RSVP)
                            || (pair.actionType == NewsFeedActionPair.ACTION_CREATE_EVENT)) {
                        Log.TRACE(TAG, "User clicked to confirm delete of event (event id: " + pair.receptorEventInfo.item_id + ")");
                        deleteEvent(pair);
                    }
                    dialogInterface.dismiss();
                }
            });
            deleteVideoDialog.setNegativeButton(R.string.v4_cancel_delete_video, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.TRACE(TAG, "User clicked to cancel delete");
                    dialogInterface.dismiss();
                }
            });
            deleteVideoDialog.create().show();
        }

    }

    /**
     * Deletes the event by pair.receptorEventId. On success it hides this row by its actionId, so
     * other rows about the same event stay visible. Only the news cache is refreshed afterwards,
     * not the profile grid. Errors take the failure path, which shows an alert.
     */
    private void deleteEvent(final NewsFeedActionPair pair) {
        Log.TRACE(TAG, "Calling webservice to delete event (event id: " + pair.receptorEventInfo.item_id + ")");
        try {
            OncamApplication.getInstance().getService().deleteEvent(OncamApplication.getInstance().getSession(), pair.receptorEventId, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(final boolean success, com.ixlavio.android.model.HTTPObject result, Bundle data) throws RemoteException {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Log.DEBUG(TAG, "Successfully deleted event (event id: " + pair.receptorEventId + ")");
                                // Stores the row's actionId because getView matches event
                                // placeholders against pair.actionId, not against the event id.
                                deletedEventIds.add(pair.actionId);
                                Log.DEBUG(TAG, "Post (id: " + pair.actionId + ") marked locally as deleted");
                                // Need to update the UI
                                feedAdapter.notifyDataSetChanged();
                            } else {
                                Log.ERROR(TAG, "Error deleting event (event id: " + pair.receptorEventId + ")");
                                OncamApplication.alert(getString(R.string.error_while_deleting_event));
                            }
                        }

                    });

                    // Refresh caches here - make sure we don't proceed if the error has occurred
                    if (success) {
                        refreshProfileNewsCache();
                    }
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    OncamApplication.exceptionTrap(e.getException());
                    onResult(false, null, null);
                }

                @Override
                public void onBulkResult(boolean success, com.ixlavio.android.model.HTTPObject[] result, Bundle data) throws RemoteException {
                }

            });
        } catch (RemoteException e) {
            OncamApplication.exceptionTrap(e);
        }
    }

    /**
     * Appends the feed's action pairs in the order the feed gives them. A null or empty array adds
     * nothing, but the page still counts as answered, so the pending flag is cleared and the list
     * can be sorted and paged.
     */
    private void handleNewsFeed(NewsFeed feed) {
        Log.INFO(TAG, "");
        NewsFeedActionPair[] pairs = feed.toActionPairArray();

        if (pairs != null && pairs.length != 0) {
            Log.DEBUG(TAG, "One or more news found.");
            Collections.addAll(feedItems, pairs);
        }

        newsFeedPending = false;
        notifyIfLoaded();
    }

    /**
     * Reads feedItems directly. Positions map one to one onto that list, placeholders included.
     */
    private class NewsFeedAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return feedItems.size();
        }

        @Override
        public Object getItem(int position) {
            return feedItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Nothing shown here looks rows up by id.
            return 0;
        }

        /**
         * Inflates a new layout on every call and never reuses the view passed in. Because of
         * that, visibility changes, tags and click listeners set for one row never carry over to
         * another.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            Object item = getItem(position);
            
            if (item instanceof NewsFeedActionPair ) {
                Log.INFO(TAG, "getView() : NewsFeedActionPair");
                final NewsFeedActionPair pair = (NewsFeedActionPair) item;
            
                if (pair == null) {
                    Log.ERROR(TAG, "null action pair found.");
                    convertView = getLayoutInflater(getArguments()).inflate(R.layout.nulluserlistitem, null);
                }else if (pair.receptorVideoInfo != null && deletedVideoIds.contains(pair.receptorVideoInfo.video_id)) {
                    convertView = getLayoutInflater(getArguments()).inflate(R.layout.nulluserlistitem, null);
                }else if (deletedEventIds.contains(pair.actionId)) {
                    convertView = getLayoutInflater(getArguments()).inflate(R.layout.nulluserlistitem, null);
                }else {
                    convertView = getLayoutInflater(getArguments()).inflate(R.layout.v4_basic_event_list_element, null);
                    LinearLayout footerDescriptionSub = (LinearLayout) convertView.findViewById(R.id.v4_basic_event_list_element_footer_description_sub);
    
                    ImageView bigAvatarImageView = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_big_avatar_image);
                    ImageView leftAvatarImageView = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_left_avatar_image);
                    ImageView rightAvatarImageView = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_right_avatar_image);
                    ImageView footerAvatarImageView = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_footer_avatar_image);
    
                    RelativeLayout imageLayout = (RelativeLayout) convertView.findViewById(R.id.v4_basic_event_list_element_image_layout);
                    ImageView eventImageView = (ImageView) convertView.findViewById(R.id.v4_basic_event_list_element_image);
                    final TextView txtViewCounter = (TextView) convertView.findViewById(R.id.txt_view_counter);
                    TextView descriptionTitle = (TextView) convertView.findViewById(R.id.v4_basic_event_list_element_description_title);
                    TextView descriptionDetail = (TextView) convertView.findViewById(R.id.v4_basic_event_list_element_description_detail);
                    TextView descriptionTextView = (LinkifiedTextView) convertView.findViewById(R.id.v4_basic_event_list_element_description);
                    TextView footerDescriptionTextView = (LinkifiedTextView) convertView.findViewById(R.id.v4_basic_event_list_element_footer_description);
                    Button moreOptionsButton = (Button) convertView.findViewById(R.id.v4_basic_event_list_element_footer_more_options);
                    Button rsvpButton = (Button) convertView.findViewById(R.id.v4_basic_event_list_element_rsvp);
                    Button playButton = (Button) convertView.findViewById(R.id.v4_basic_event_list_element_play);
                    final TextView txtDuration = (TextView) convertView.findViewById(R.id.v4_basic_event_list_element_duration);
                    RelativeLayout descriptionLayout = (RelativeLayout) convertView.findViewById(R.id.v4_basic_event_list_element_description_layout);
    
                    TextView dateTextView = (TextView) convertView.findViewById(R.id.v4_basic_event_list_element_date);
    
                    // SPANNABLE makes getText return a Spannable, which the casts below rely on
                    // when they add spans to the text that is already set.
                    descriptionTextView.setText(pair.getDescription(getActivity()), TextView.BufferType.SPANNABLE);
                    footerDescriptionTextView.setText(pair.getFooterDescription(getActivity()), TextView.BufferType.SPANNABLE);
                    dateTextView.setText(NewsFeedActionPair.getDateRight(getActivity(), pair.actionDate));
    
                    Spannable wordtoSpan = (Spannable) descriptionTextView.getText();
                    // The first entry in namePosArray is where the actor's name starts and the
                    // second is where the receptor's name starts. Lengths use trimmed strings.
                    // Example: an actor full name "Ann Lee " at position 0 with username "al"
                    // links characters 0 to 7 and greys the next 4.
                    if (pair.namePosArray.size() > 0) {
                        wordtoSpan = highlightNames(wordtoSpan, pair.namePosArray.get(0), pair.actorFullName.trim().length(), pair.actorUserName.trim().length(),
                                pair.actorUserId);
                    }
                    if (pair.namePosArray.size() > 1) {
                        wordtoSpan = highlightNames(wordtoSpan, pair.namePosArray.get(1), pair.receptorFullName.trim().length(), pair.receptorUserName.trim().length(),
                                pair.receptorUserId);
                    }
                    descriptionTextView.setText(wordtoSpan);
    
                    wordtoSpan = (Spannable) footerDescriptionTextView.getText();
                    // A footer name position of 0 counts as no name. A username length of 0 is
                    // passed, so only the link and colour spans are added.
                    if (pair.footerNamePos > 0) {
                        if (pair.receptorEventInfo.username != null) {
                            wordtoSpan = highlightNames(wordtoSpan, pair.footerNamePos, pair.receptorEventInfo.username.trim().length(), 0, pair.receptorEventInfo.user_id);
                        }
                    }
                    footerDescriptionTextView.setText(wordtoSpan);
    
                    // A record row shows the actor in the big avatar and hides the description
                    // block. When video info is present it also shows the thumbnail, view counter,
                    // duration, play button and an options button.
                    if (pair.actionType == NewsFeedActionPair.ACTION_RECORD) {
                        ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, bigAvatarImageView, avatarOptions);
    
                        descriptionLayout.setVisibility(View.GONE);
                        if (pair.receptorVideoInfo != null) {
                            ImageLoader.getInstance().displayImage(pair.receptorVideoInfo.thumbnail_path, eventImageView, thumbnailOptions);
    
                            txtDuration.setVisibility(View.VISIBLE);
                            txtDuration.setText(R.string.empty);
                            txtViewCounter.setVisibility(View.VISIBLE);
                            txtViewCounter.setText(getActivity().getString(R.string.newsfeed_views_counter, CommonUtils.getHumanReadableInt(pair.receptorVideoInfo.views)));
    
                            // A duration that is null, empty or "0" is read from the video on
                            // netThread. Any other value is shown as it is, padded with a space on
                            // each side.
                            if (pair.receptorVideoInfo.duration == null || pair.receptorVideoInfo.duration.length() <= 0 || "0".equals(pair.receptorVideoInfo.duration)) {
                                final VideoInfo video = pair.receptorVideoInfo;
                                // The tag ties this TextView to the VideoInfo object. Both checks
                                // below compare by identity, so a result only lands in a view
                                // still tagged with the same object.
                                txtDuration.setTag(video);
                                // the duration is read from the video itself off the UI thread
                                netThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (txtDuration.getTag() == video) {
                                            // Stores the result in the model, so the next draw of
                                            // this row takes the else branch. The fallback "00:00"
                                            // is neither empty nor "0", so a failed probe is not
                                            // retried either.
                                            pair.receptorVideoInfo.duration = getVideoDuration(pair.receptorVideoInfo.video_path);
    
                                            try {
                                                // If the fragment has lost its activity by this
                                                // point, the call throws and the exception is
                                                // reported instead of the text being updated.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (txtDuration.getTag() == video) {
                                                            txtDuration.setText(" " + pair.receptorVideoInfo.duration + " ");
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                OncamApplication.exceptionTrap(e);
                                            }
    
                                        }
    
                                    }
                                });
    
                            } else {
                                txtDuration.setText(" " + pair.receptorVideoInfo.duration + " ");
                            }
    
                            playButton.setVisibility(View.VISIBLE);
                            playButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.DEBUG(TAG, "User clicked to play video (video_id: " + pair.receptorVideoInfo.video_id + ").");
                                    playVideo(pair.receptorVideoInfo);
                                    // Adds one view locally after starting the player, so the
                                    // counter shows the extra view straight away without fetching
                                    // the video again.
                                    pair.receptorVideoInfo.views += 1;
                                    notifyDataSetChanged();
                                }
                            });
                            // For video rows the footer keeps only the options button. Its avatar
                            // and text are hidden.
                            footerDescriptionSub.setVisibility(View.VISIBLE);
                            footerAvatarImageView.setVisibility(View.GONE);
                            footerDescriptionTextView.setVisibility(View.GONE);
                            moreOptionsButton.setVisibility(View.VISIBLE);
                            moreOptionsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.DEBUG(TAG, "User clicked more options button (video_id: " + pair.receptorVideoInfo.video_id + ").");
                                    showVideoOptionsDialog(pair);
                                }
                            });
                        }
                    } else if (pair.actionType == NewsFeedActionPair.ACTION_RSVP
                            || pair.actionType == NewsFeedActionPair.ACTION_CREATE_EVENT) {
    
                        // An event row shows the event image, name and date. The RSVP button has
                        // three states: already RSVP'd shows the RSVP'd style, an event owned by
                        // the session user hides the button, and otherwise a tap sends a
                        // reservation.
                        if (pair.receptorEventInfo != null) {
                            ImageLoader.getInstance().displayImage(pair.receptorEventInfo.event_image, eventImageView, thumbnailOptions);
    
                            descriptionTitle.setText(pair.receptorEventInfo.name);
                            descriptionDetail.setText(pair.receptorEventInfo.news_from_date.toString());
                            rsvpButton.setVisibility(View.VISIBLE);
                            if (pair.receptorEventInfo.rsvp) {
                                rsvpButton.setBackgroundResource(R.drawable.btn_square_rsvpd);
                                rsvpButton.setText(R.string.rsvpd_button_text);
                            } else if (OncamApplication.getInstance().getSession().getUserId() == pair.receptorEventInfo.user_id) {
                                rsvpButton.setVisibility(View.GONE);
                            } else {
                                rsvpButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Disables the button and shows the RSVP'd style at once,
                                        // so a second tap cannot send another request while the
                                        // first is pending. The failure path restores it.
                                        view.setEnabled(false);
                                        Log.DEBUG(TAG, "User clicked to RSVP event " +
                                                pair.receptorEventInfo.name +
                                                " (event id: " +
                                                pair.receptorEventInfo.entity_id +
                                                ")");
                                        view.setBackgroundResource(R.drawable.btn_square_rsvpd);
                                        ((Button) view).setText(R.string.rsvpd_button_text);
                                        try {
                                            OncamApplication.getInstance().getService().reserveSpot(pair.receptorEventInfo,
                                                    OncamApplication.getInstance().getSession(),
                                                    new RsvpCallback(pair.receptorEventInfo.entity_id, view));
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Keeps the event's entity id and the tapped button. On
                                    // success every loaded row with that entity id is marked
                                    // RSVP'd, so other rows for the same event also redraw as
                                    // RSVP'd. On failure the button is enabled again and its
                                    // original style and text return.
                                    private class RsvpCallback extends IOncamHTTPResponse.Stub {
                                        
                                        private int entityId;
                                        private View rsvpButton;

                                        public RsvpCallback(int entityId, View rsvpButton) {
                                            this.entityId = entityId;
                                            this.rsvpButton = rsvpButton;
                                        }

                                        @Override
                                        public void onResult(final boolean success, com.ixlavio.android.model.HTTPObject result, Bundle data) throws RemoteException {
                                            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // just set the value here and update the view rather than
                                                    // calling a network request
                                                    if (success) {
                                                        Log.DEBUG(TAG, "Event (id: "
                                                                + RsvpCallback.this.entityId
                                                                + ") successfully RSVP'd");
                                                        boolean needsUpdate = false;
                                                        if (feedItems != null) {
                                                            for (int j = 0; j < feedItems.size(); j++) {
                                                                if (feedItems.get(j) instanceof NewsFeedActionPair) {
                                                                    if (((NewsFeedActionPair) feedItems.get(j)).receptorEventInfo != null) {
                                                                        if (((NewsFeedActionPair) feedItems.get(j)).receptorEventInfo.entity_id == RsvpCallback.this.entityId) {
                                                                            Log.DEBUG(TAG, "Event (id: "
                                                                                    + RsvpCallback.this.entityId
                                                                                    + ") marked locally as RSVP'd");
                                                                            ((NewsFeedActionPair) feedItems.get(j)).receptorEventInfo.rsvp = true;
                                                                            // The adapter is redrawn only if at least one loaded
                                                                            // row matched the entity id.
                                                                            needsUpdate = true;
                                                                        }
                                                                    }
                                                                }

                                                            }
                                                            if (needsUpdate) {
                                                                feedAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    } else {
                                                        Log.ERROR(TAG, "Error RSVP'd event (id: "
                                                                + RsvpCallback.this.entityId
                                                                + ")");
                                                        // The button is re-enabled but keeps the click
                                                        // listener set in getView, so the user can try
                                                        // again.
                                                        rsvpButton.setEnabled(true);
                                                        rsvpButton.setBackgroundResource(R.drawable.btn_square_rsvp);
                                                        ((Button) rsvpButton).setText(R.string.rsvp_button_text);
                                                    }
                                                }

                                            });

                                        }

                                        @Override
                                        public void onError(ParcelableException e) throws RemoteException {
                                            e.getException().printStackTrace();
                                            // Sends errors through onResult with success false,
                                            // which restores the button.
                                            onResult(false, null, null);
                                        }

                                        @Override
                                        public void onBulkResult(boolean success, com.ixlavio.android.model.HTTPObject[] result, Bundle data) throws RemoteException {
                                        }

                                    }
                                });
                            }
                        }
                        // An RSVP row hides the big avatar and shows the actor on the left. The
                        // right avatar appears only when actor and receptor differ, and the
                        // receptor's image goes into the footer avatar. A create-event row shows
                        // the actor in the big avatar instead.
                        if (pair.actionType == NewsFeedActionPair.ACTION_RSVP) {
                            bigAvatarImageView.setVisibility(View.GONE);
                            footerDescriptionSub.setVisibility(View.VISIBLE);
                            leftAvatarImageView.setVisibility(View.VISIBLE);
                            if (pair.actorUserId != pair.receptorUserId) {
                                rightAvatarImageView.setVisibility(View.VISIBLE);
                            } else {
                                rightAvatarImageView.setVisibility(View.GONE);
                            }
                            ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, leftAvatarImageView, avatarOptions);
                            ImageLoader.getInstance().displayImage(pair.receptorUserImageUrl, footerAvatarImageView, avatarOptions);
    
                        } else {
                            ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, bigAvatarImageView, avatarOptions);
                        }
    
                        if (pair.receptorEventInfo != null) {
                            // A create-event row reaches this point with its footer still hidden,
                            // so the footer is shown with only the options button. An RSVP row
                            // keeps the footer avatar and text it set above.
                            if (footerDescriptionSub.getVisibility() != View.VISIBLE) {
                                footerDescriptionSub.setVisibility(View.VISIBLE);
                                footerAvatarImageView.setVisibility(View.GONE);
                                footerDescriptionTextView.setVisibility(View.GONE);
                            }
                            moreOptionsButton.setVisibility(View.VISIBLE);
                            moreOptionsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.DEBUG(TAG, "User clicked more options button (event id: " + pair.receptorEventInfo.item_id + ").");
                                    showEventOptionsDialog(pair);
                                }
                            });
                        }
                    } else {
                        // Any other action type has no image area. A click-on row shows the actor
                        // in the big avatar. Every other type shows the actor on the left and,
                        // when the two users differ, the receptor on the right.
                        imageLayout.setVisibility(View.GONE);
    
                        if (pair.actionType == NewsFeedActionPair.ACTION_CLICK_ON) {
                            ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, bigAvatarImageView, avatarOptions);
                        } else {
                            bigAvatarImageView.setVisibility(View.GONE);
                            leftAvatarImageView.setVisibility(View.VISIBLE);
                            if (pair.actorUserId != pair.receptorUserId) {
                                rightAvatarImageView.setVisibility(View.VISIBLE);
                            } else {
                                rightAvatarImageView.setVisibility(View.GONE);
                            }
                            ImageLoader.getInstance().displayImage(pair.actorUserImageUrl, leftAvatarImageView, avatarOptions);
                            ImageLoader.getInstance().displayImage(pair.receptorUserImageUrl, rightAvatarImageView, avatarOptions);
                        }
                    }
                }
            } else if (item instanceof AdHocCommandData.ItemForFeedPost) {
                Log.INFO(TAG, "getView() : ItemForFeedPost");
                final AdHocCommandData.ItemForFeedPost post = (AdHocCommandData.ItemForFeedPost) item;
                // Post rows from XMPP use their own layout and have no options menu or delete
                // placeholder.
                convertView = getLayoutInflater(getArguments()).inflate(R.layout.v4_oncam_profile_post_list_item, null);

                RoundedImageView userAvatar = (RoundedImageView) convertView.findViewById(R.id.rimg_profile_avatar);
                final TextView txtFullName = (TextView) convertView.findViewById(R.id.txt_fullname);
                final TextView txtNickName = (TextView) convertView.findViewById(R.id.txt_nickname);
                TextView txtDesc = (TextView) convertView.findViewById(R.id.txt_desc);
                TextView txtTime = (TextView) convertView.findViewById(R.id.txt_time);

                ImageLoader.getInstance().displayImage(post._url2, userAvatar, avatarOptions);

                // Missing name fields are shown as empty strings, so the nickname can read as just
                // "@" until the profile lookup below fills it in.
                final String fname = (post._fname == null) ? "" : post._fname;
                final String lname = (post._lname == null) ? "" : post._lname;
                final String username = (post._username == null) ? "" : post._username;

                UiUtils.setFullName(txtFullName, fname, lname);
                txtNickName.setText("@" + username);
                txtDesc.setText(post._body);
                // The post timestamp text is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and
                // then shown as relative date text.
                txtTime.setText(NewsFeedActionPair.getDateRight(getActivity(),com.ixlavio.android.util.DateUtils2.parseDate(post._ts, "yyyy-MM-dd HH:mm:ss")));

                // When any of username, first name or last name is null or empty, the author's
                // profile is fetched by the post's user id. Until an answer is written back into
                // the post, every draw of this row sends the request again.
                if ((post._username == null || post._username.equals("")) || (post._fname == null || post._fname.equals("")) || (post._lname == null || post._lname.equals(""))) {

                    try {
                        OncamApplication.getInstance().getService().getProfileUserInfo(false,CommonUtils.toInt(post._userid), new IOncamHTTPResponse.Stub() {

                            @Override
                            public void onResult(final boolean success, final com.ixlavio.android.model.HTTPObject object, Bundle data) throws RemoteException {
                                // Writes the profile data into the post object, so later draws of
                                // this row read the full names. The captured text views are then
                                // updated. If the row has been redrawn since, these views are no
                                // longer on screen, but the new views already read the updated
                                // post.
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new AsyncNetworkThread.ResultTask<Object>() {

                                    @Override
                                    public Object call() throws Exception {
                                        Log.TRACE(TAG, "State_SyncUserInfo : call()");

                                        UserInfo item = (UserInfo) object;

                                        post._username = item.getUserName();
                                        post._fname = item.getFirstName();
                                        post._lname = item.getLastName();
                                        post._url1 = item.getProfileUrl();
                                        post._url2 = item.getProfileUrl();

                                        UiUtils.setFullName(txtFullName, post._fname, post._lname);
                                        txtNickName.setText("@" + post._username);

                                        return null;
                                    }

                                });
                            }

                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                Log.ERROR(TAG, "getProfileUserInfo : onError");
                                e.getException().printStackTrace();
                            }

                            @Override
                            public void onBulkResult(boolean success, com.ixlavio.android.model.HTTPObject[] result, Bundle data) throws RemoteException {
                                Log.TRACE(TAG, "getProfileUserInfo : onBulkResult");
                            }

                        });
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            return convertView;
        }

        /**
         * Adds a profile link span and a colour span over the name, then a grey span and a 0.8
         * relative-size span over the part that follows it. Example: start 10, nameLength 7 and
         * usernameLength 4 mark characters 10 to 17 as the name and 17 to 23 as the smaller grey
         * part.
         */
        public Spannable highlightNames(Spannable wordtoSpan, int start, int nameLength, int usernameLength, int userId) {
            ForegroundColorSpan blueSelection = new ForegroundColorSpan(Color.parseColor("#2EBAE9"));
            ForegroundColorSpan grayNickName = new ForegroundColorSpan(Color.parseColor("#8E8E8E"));

            RelativeSizeSpan percentSize = new RelativeSizeSpan(0.8f);

            wordtoSpan.setSpan(createProfileLinkSpan(userId), start, start + nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(blueSelection, start, start + nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (usernameLength > 0) {
                // The smaller grey span covers two characters more than the username itself, which
                // the example above counts in.
                wordtoSpan.setSpan(grayNickName, start + nameLength, start + nameLength + usernameLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(percentSize, start + nameLength, start + nameLength + usernameLength + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return wordtoSpan;
        }
    }

    /**
     * Each call makes a new span bound to one user id. Tapping it opens that user's profile
     * activity with CLEAR_TOP and the id in the "userid" extra, the same extra onCreate reads.
     */
    public ClickableSpan createProfileLinkSpan(final int id) {
        return new ClickableSpan() {
            final int userId = id;

            @Override
            public void onClick(View widget) {
                Log.TRACE(TAG, "User clicked name link in news feed to go to profile page of userId " + userId);
                startActivity(new Intent(getActivity(), OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("userid", userId));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }
        };
    }

    /**
     * Starts the player activity with the video's path in the "uri" extra. Both view-count updates
     * happen in the caller.
     */
    protected void playVideo(VideoInfo videoInfo) {
        Intent playVideo = new Intent(getActivity(), OncamVideoPlayer.class);
        playVideo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        playVideo.putExtra("uri", videoInfo.video_path);
        getActivity().startActivity(playVideo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        thumbnailOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_news_big_image)
                .showImageForEmptyUri(R.drawable.default_news_big_image)
                .showImageOnFail(R.drawable.default_news_big_image)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // With no "userid" extra the profile is the session user's own, so isOwnProfile is true
        // and the XMPP request asks for the user's own posts.
        profileUserId = getActivity().getIntent().getIntExtra("userid", OncamApplication.getInstance().getSession().getUserId());

        userImage = getActivity().getIntent().getStringExtra("userImage");
        firstName = getActivity().getIntent().getStringExtra("firstname");
        lastName = getActivity().getIntent().getStringExtra("lastname");
        userName = getActivity().getIntent().getStringExtra("username");
        
        privacyDialog = new PrivacyDialog(getActivity());
        // When a privacy option is picked, the dialog is closed if it is showing and the choice is
        // sent for the given id. The answer is only logged, and the row is not redrawn.
        privacyDialog.setListener(new PrivacyDialog.PrivacyListener() {
            @Override
            public void onPrivacySelected(int selectedPosition, int id) {
                Log.DEBUG(TAG, "setPrivacyItemSelet");
                if (privacyDialog != null && privacyDialog.isShowing()) {
                    privacyDialog.dismiss();
                }

                try {
                    OncamApplication.getInstance().getService().v4_setVideoPrivacy( OncamApplication.getInstance().getSession(), id, selectedPosition,
                            new IOncamHTTPResponse.Stub() {
                                @Override
                                public void onResult(boolean success, com.ixlavio.android.model.HTTPObject object, Bundle data) throws RemoteException {
                                    Log.DEBUG(TAG, "v4_setVideoPrivacy : success");
                                }

                                @Override
                                public void onError(ParcelableException pEx) throws RemoteException {
                                    Log.DEBUG(TAG, "v4_setVideoPrivacy : fail");
                                }

                                @Override
                                public void onBulkResult(boolean success, com.ixlavio.android.model.HTTPObject[] result, Bundle data) throws RemoteException {

                                }

                            });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        });
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.INFO(TAG, "");

        View rootView = inflater.inflate(R.layout.v4_oncam_news_list_refresh, null);

        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                feedItems.clear();
                newsPage = 1;
                xmppPage = 1;
                newsFeedPending = true;
                postListPending = true;

                loadNewsFeed();
                requestXmppFeed();

            }
        });

        // get the list view
        listView = refreshListView.getRefreshableView();

        // add endless scrolling
        listView.setOnScrollListener(new EndlessScrollListener());

        // create adapter
        feedAdapter = new OncamProfileNewsListFragment.NewsFeedAdapter();
        listView.setAdapter(feedAdapter);
        
        // Results of requestXmppFeed arrive only through this broadcast, so it is heard until the
        // view goes, also while a screen covers this one.
        getActivity().registerReceiver(postListReceiver, new IntentFilter("FetchedProfilePostList"));
        // The first page of each source is requested only after the adapter and the receiver are
        // in place, so neither answer can arrive before something is ready to handle it.
        loadNewsFeed();
        requestXmppFeed();
        return rootView;
    }

    /**
     * Asks for the next pages when the user scrolls near the end of the list. loading stays true
     * from a request until the item total grows past previousTotal. A request also needs both
     * pending flags clear, so one source can never get ahead of the other by a page.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 25;
        private int previousTotal = 0;
        private boolean loading = true;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A pull-to-refresh empties the list, so a smaller total starts the count again.
            if (totalItemCount < previousTotal) {
                previousTotal = 0;
            }
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Triggers when no more than visibleThreshold rows lie below the visible area.
            // Example: 40 rows with 8 visible and the first visible at 10 gives 40 - 8 = 32, which
            // is at most 10 + 25 = 35, so the next pages are requested.
            if (!loading && !newsFeedPending && !postListPending && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                Log.INFO(TAG, "");
                // get the next page of videos
                newsPage++;
                xmppPage++;
                newsFeedPending = true;
                postListPending = true;
                loadNewsFeed();
                requestXmppFeed();

                loading = true;
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }
    
    /**
     * Builds an IQ GET carrying a feeds command form and sends it on xmppThread. post_type is
     * "self" on one's own profile and "others" otherwise, and only "others" adds profile_user.
     * Paging is 10 rows: page 1 asks for start 0 and offset 9, and page 3 asks for start 20 and
     * offset 29.
     */
    private void requestXmppFeed() {
        Log.INFO(TAG, "");

        final IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                // The form is built each time the XML is produced, so it reads xmppPage and
                // profileUserId when the packet is logged and sent, not when the IQ object is
                // created.
                return "<command xmlns='http://jabber.org/protocol/commands' " + "node='feeds' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'>"
                        + "<field var='post_type'><value>"
                        + (isOwnProfile() ? "self" : "others") + "</value></field>"
                        + (isOwnProfile() ? "" : "<field var='profile_user'><value>" + profileUserId + "</value></field>")
                        + "<field var='start'><value>"
                        + (xmppPage - 1) * 10
                        + "</value></field>"
                        + "<field var='offset'><value>"
                        + (xmppPage * 10 - 1)
                        + "</value></field>" + "</x>"
                        + "</command>";
            }
        };

        IQ.setDefaultXmlns("jabber:client");
        iq.setTo("feeds.chat.example");
        iq.setType(IQ.Type.GET);

        Log.INFO(TAG, "IQ xml : " + iq.toXML());

        // Only the send happens here. Results come back as the "FetchedProfilePostList" broadcast,
        // which clears postListPending. A failed send clears it through onException.
        xmppThread.post(new AsyncNetworkThread.ResultTask() {
           
            @Override
            public Object call() throws Exception {
                return send();
            }
            
            public Void send() throws Exception {
                // With no connection nothing is sent, and onException ends the wait for the page.
                if (OncamXmppConnection.getInstance().getConnection() != null){
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                } else {
                    throw new IllegalStateException("Not connected to server.");
                }
                return null;
            }

            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                e.printStackTrace();
                // No page comes for an unsent request, so the web rows are sorted and paged
                // without it.
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                    @Override
                    public void run() {
                        // Without this, postListPending would stay set, and both sorting and
                        // paging would wait for a page that can never come.
                        postListPending = false;
                        notifyIfLoaded();
                    }
                });
            }

        });
    }

    /**
     * Handles the broadcast that says the XMPP connection has stored a new page of profile posts.
     * The receiver is registered without a handler, so onReceive runs on the main thread like the
     * other list changes.
     */
    public class PostListBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.INFO(TAG, "PostListBroadCastReceiver action is : " + action);

            // A list with no request out leaves the posts to the list that asked for them.
            if (action.equals("FetchedProfilePostList") && postListPending) {
                // broadcast : refresh list items
                feedItems.addAll(OncamXmppConnection.getInstance().getProfilePostList());

                // Emptying the shared list after copying it means the next broadcast brings only
                // the next page's posts, not this page again.
                OncamXmppConnection.getInstance().getProfilePostList().clear();

                postListPending = false;
                notifyIfLoaded();

            }
        }
    }

    private PostListBroadCastReceiver postListReceiver = new PostListBroadCastReceiver();

    /**
     * Sorts only once both sources have delivered the current page, so both pages are placed by
     * date together. Example: a web page of dates 5, 3, 1 and a post page of 4, 2 become 5, 4, 3,
     * 2, 1. The adapter is redrawn on every call either way.
     */
    private void notifyIfLoaded() {
        Log.INFO(TAG, "");

        // Both sources feed the same list, so it is sorted by date only after each has delivered
        // its page. Until then, new rows are shown unsorted.
        if (!newsFeedPending && !postListPending) { // check other array list is also loaded
            ListSorter.sortFeedItemsByDate(feedItems);
        }
        feedAdapter.notifyDataSetChanged();
    }

    /**
     * True when the profile shown is the session user's own, including when no "userid" extra was
     * passed. It chooses the XMPP post type and whether profile_user is sent.
     */
    private boolean isOwnProfile() {
        return (profileUserId == OncamApplication.getInstance().getSession().getUserId()) ? true : false;
    }
    
}
