/*
 * Fetches lists of events, people, followers, friends, replays, profile grids and search results
 * from a bound IOncamService and hands them to UI callbacks, and also builds a few placeholder
 * data sets locally. Each public load method packs its arguments into a positional requestParams
 * array and calls execute on one private DataLoader. execute skips the work when the service or
 * callback is null and otherwise calls fetch, which sends the service request with an
 * IOncamHTTPResponse stub. That stub casts and reshapes the reply and passes it to deliverResults,
 * or passes failures to deliverError. Those two either run the callback at once or post it to the
 * AsyncNetworkThread registered under the main-thread name, depending on the callback's runsAsync.
 * The callback's canLoadMore and getMaxBatchSize supply the paging flag and the batch size sent
 * with each request.
 */
package com.ixlavio.android.ui.v4.dataset;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.Conversation;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.EventInfo;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.FriendUserInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.ProfileGrid;
import com.ixlavio.android.model.SearchFilteredData;
import com.ixlavio.android.model.SearchTopData;
import com.ixlavio.android.model.TopPeopleInfo;
import com.ixlavio.android.model.VideoInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.IOncamService;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ParcelableException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-request state: every loader field is an anonymous DataLoader with no fields of its
 * own, so any instance returned by getInstance behaves the same. Concurrent loads share nothing
 * here beyond the callbacks passed in.
 */
public final class DataSetManager {
    /** Constants----------------------------------------------------------------------------------- */

    private final static String TAG = DataSetManager.class.getSimpleName();

    /*
        EVENTS FILTERS ( Live, Upcoming, Replays )

        Live = “live”
        Upcoming = “upcoming”
        Replays = “replays”
        Empty: Used for top events
     */
    private final class FilterTypes {
        /**
         * In topEventsLoader the empty filter keeps every item, and it is the value used when
         * requestParams has no second element.
         */
        private final static String EMPTY_FILTER = "";
        /**
         * In topEventsLoader this keeps only the items whose live flag is true.
         */
        private final static String LIVE_FILTER = "live";
        /**
         * Keeps the items whose live flag is false, which is the same test REPLAYS_FILTER applies,
         * so the two filters select identical items.
         */
        private final static String UPCOMING_FILTER = "upcoming";
        /**
         * Selects the non-live items in topEventsLoader. loadReplays and loadReplaySearch also put
         * it in requestParams, but the replay loaders never read it there.
         */
        private final static String REPLAYS_FILTER = "replays";
    }

    /** DataSetManager Init------------------------------------------------------------------------ */

    private static Map<Context, DataSetManager> instances = new HashMap<Context, DataSetManager>();

    /**
     * Returns one manager per Context key and creates it on the first request. The lock on the
     * class object makes the check-then-put atomic, so two threads asking for the same Context get
     * the same instance. Entries are never removed from the map, so every Context passed here
     * stays referenced by the static field.
     */
    public static DataSetManager getInstance(Context c) {
        synchronized (DataSetManager.class) {
            if (instances.get(c) == null) {
                instances.put(c, new DataSetManager());
            }
            return instances.get(c);
        }
    }

    /** Interface----------------------------------------------------------------------------------- */

    public interface DataCallback<V extends HTTPObject> {
        /** onResults() should return all data that
         * could be fetched asynchronously upon a single call **/
        void onResults(int loadId, V[] results, Object... requestParams);
        /**
         * Receives service errors through deliverError, on the same thread choice as results. A
         * RemoteException thrown by the request call itself is passed here directly on the calling
         * thread instead.
         */
        void onError(Exception e);
        /**
         * True makes deliverResults and deliverError post to the main-thread AsyncNetworkThread.
         * False runs the callback on whichever thread invoked the response stub.
         */
        boolean runsAsync();
        /**
         * Loaders pass this to the service as the first argument. Most of them negate it, while
         * friendsLoader, peopleLoader and profileGridLoader pass it as it is, and the search
         * loaders do not send it at all.
         */
        boolean canLoadMore();
        /**
         * Most network loaders send this to the service as the batch size. liveEventsLoader and
         * upcomingEventsLoader use it only when requestParams carries no explicit size.
         */
        int getMaxBatchSize();
        /**
         * The loaders never read this directly; SimpleCallback compares it with getMaxBatchSize to
         * decide what canLoadMore returns.
         */
        int getBatchSize();
    }

    /**
     * Synchronous default callback: results and errors arrive on the delivering thread. With the
     * inherited defaults both batch sizes are 1.
     */
    public static abstract class SimpleCallback<V extends HTTPObject>
            implements DataCallback<V> {
        /**
         * getMaxBatchSize returns getBatchSize by default, so both are 1 and the value the loaders
         * send as the batch size is 1.
         */
        public static final int DEFAULT_BATCH_SIZE = 1;

        @Override
        public boolean canLoadMore() {
            // True whenever the max batch size does not exceed the batch size. With the defaults,
            // 1 <= 1 gives true, so loaders that negate it send false. A subclass that raises
            // getMaxBatchSize to 20 while keeping getBatchSize at 1 gets false here, and those
            // loaders then send true.
            return getMaxBatchSize() <= getBatchSize();
        }
        @Override
        public int getMaxBatchSize() {
            // Defaults to the current batch size, which keeps canLoadMore true unless a subclass
            // overrides only one of the two.
            return getBatchSize();
        }
        @Override
        public int getBatchSize() {
            return DEFAULT_BATCH_SIZE;
        }
        @Override
        public boolean runsAsync(){
            // deliverResults calls onResults right away on the thread that received the service
            // response, so code in a SimpleCallback runs on that thread, not on the
            // AsyncNetworkThread.
            return false;
        }
        // Most callbacks take their errors under the name onError3.
        @Override
        public void onError(Exception e) {
            // Subclasses may override either name. Overriding onError itself means onError3 is
            // never called, as in the anonymous callback inside loadFollowers.
            onError3(e);
        }
        /**
         * Empty by default, so errors are dropped unless a subclass overrides this or onError.
         */
        public void onError3(Exception e) {
        }
    }

    /**
     * List adapter that is also a data callback. Because runsAsync returns true, every delivered
     * result and every service error arrives through a post to the AsyncNetworkThread named as the
     * main thread, rather than on the thread that received the response.
     */
    public static abstract class BaseDataAdapter<V extends HTTPObject>
            extends BaseAdapter
            implements DataCallback<V> {
        @Override
        public boolean runsAsync(){
            return true;
        }
    }

    /**
     * Expandable variant that keeps the same asynchronous delivery as BaseDataAdapter, with the
     * runsAsync override repeated.
     */
    public static abstract class ExpandableDataAdapter<V extends HTTPObject>
            extends BaseDataAdapter<V>
            implements ExpandableListAdapter {
        @Override
        public boolean runsAsync(){
            return true;
        }
    }
    /** implementation ---------------------------------------------------------------------------- */

    /** Base_Loader ------------------------------------------------------------------------------- */

    protected abstract class DataLoader<V extends HTTPObject> {
        /**
         * Entry point for every load. The loadId is echoed to the callback, and requestParams
         * carries the loader-specific values that each fetch reads by position.
         */
        public void execute(int loadId,
                            IOncamService service,
                            DataCallback<V> callback,
                            Object... requestParams) {
            /* If the service was not bound to the application,
             * there is no point in making this call. It will
             * only result in a NullPointer down below */
            if (service != null && callback != null) {
                // When either the service or the callback is null, nothing is requested and
                // neither onResults nor onError is ever called. This also holds for the fake
                // loaders, even though they never use the service.
                fetch(loadId, service, callback, requestParams);
            }
        }

        /**
         * Implementations send the request and route replies through deliverResults or
         * deliverError. The fake loaders call onResults directly instead, which ignores runsAsync.
         */
        public abstract void fetch(int loadId,
                                   IOncamService service,
                                   DataCallback<V> callback,
                                   Object... requestParams);

        /**
         * Wraps the callback call in a Runnable so the same code can run now or later on another
         * thread. Results may be null or empty depending on the loader, and requestParams may
         * differ from the array passed to execute.
         */
        protected void deliverResults(final int loadId,
                                      final DataCallback<V> callback,
                                      final V[] results,
                                      final Object... requestParams){

            final Runnable deliverTask = new Runnable() {
                @Override
                public void run() {
                    callback.onResults(loadId, results, requestParams);
                }
            };

            // Asynchronous callbacks get the task queued on the AsyncNetworkThread instance for
            // the main-thread name. The response stub then returns before the callback runs.
            if (callback.runsAsync()) {
                AsyncNetworkThread
                        .getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                        .post(deliverTask);
            }else{
                // Synchronous callbacks run inside the response stub, so an exception thrown by
                // onResults propagates back out of the stub's onResult or onBulkResult.
                deliverTask.run();
            }
        }

        /**
         * Mirrors deliverResults for failures. The loadId is accepted but not passed to onError,
         * so the callback cannot tell from this call alone which load failed.
         */
        protected void deliverError(final int loadId,
                                    final DataCallback<V> callback,
                                    final Exception error){
            final Runnable deliverTask = new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            };

            // Uses the same thread choice as deliverResults, so the results and errors for one
            // callback arrive on the same kind of thread.
            if (callback.runsAsync()) {
                AsyncNetworkThread
                        .getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                        .post(deliverTask);
            }else{
                deliverTask.run();
            }
        }
    }

    /** DataLoaders ------------------------------------------------------------------------------- */

    private DataLoader<TopPeopleInfo> topEventsLoader = new DataLoader<TopPeopleInfo>() {
        // Reads requestParams[0] as the int page value and sends it with the negated canLoadMore
        // flag and the max batch size. The returned items are then filtered by the string at
        // requestParams[1].
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<TopPeopleInfo> callback,
                          Object... requestParams) {
            try {
                // requestParams[0] must be a boxed Integer. A missing element throws
                // ArrayIndexOutOfBoundsException, a null throws NullPointerException, and another
                // type throws ClassCastException, all before the request is sent and none caught
                // by the RemoteException handler.
                service.getTopEventsList(!callback.canLoadMore(),
                        (int) requestParams[0],
                        callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                // A single response is wrapped in a one-element array so both
                                // reply paths share the filtering in onBulkResult. A null response
                                // becomes a null array and yields an empty result.
                                final HTTPObject[] responses =
                                        response != null ?
                                                new HTTPObject[] {response} : null;
                                onBulkResult(compressed, responses, extras);
                            }
                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {
                                String filterType;
                                // loadTopEvents always supplies the filter at index 1. A caller
                                // that passes only the page value falls back to the empty filter,
                                // which keeps everything.
                                if (requestParams.length > 1){
                                    filterType = (String)requestParams[1];
                                }else{
                                    filterType = FilterTypes.EMPTY_FILTER;
                                }
                                ArrayList<TopPeopleInfo> tInfoArray = new ArrayList<TopPeopleInfo>();
                                if (responses != null) {
                                    for (HTTPObject r: responses) {
                                        TopPeopleInfo info = (TopPeopleInfo) r;
                                        // Each item is cast to TopPeopleInfo, so any other
                                        // response type throws ClassCastException inside the stub.
                                        // With the live filter, items [live, not live, live] give
                                        // two kept items in their original order. A filter string
                                        // outside the four constants keeps nothing.
                                        if (FilterTypes.EMPTY_FILTER.equals(filterType)){
                                            tInfoArray.add(info);
                                        }else if (FilterTypes.LIVE_FILTER.equals(filterType) &&
                                                info.live){
                                            tInfoArray.add(info);
                                        }else if (FilterTypes.REPLAYS_FILTER.equals(filterType) &&
                                                !info.live){
                                            tInfoArray.add(info);
                                        }else if (FilterTypes.UPCOMING_FILTER.equals(filterType) &&
                                                !info.live){
                                            tInfoArray.add(info);
                                        }
                                    }
                                }
                                // An empty array, never null, is delivered even when the response
                                // was null or every item was filtered out.
                                final TopPeopleInfo[] tInfo =
                                        tInfoArray.toArray(new TopPeopleInfo[tInfoArray.size()]);
                                // The caller's original requestParams, filter included, are echoed
                                // back unchanged.
                                deliverResults(loadId, callback, tInfo, requestParams);
                            }
                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                // The wrapped exception is unpacked from the ParcelableException
                                // before it is delivered.
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                // A RemoteException from the request call goes straight to onError on the current
                // thread, bypassing the runsAsync choice that deliverError makes.
                callback.onError(e);
            }
        }
    };

    /**
     * Reads the page value from requestParams[0], an optional string from [3] and an optional int
     * size from [4], which matches the order loadLiveEvents builds. This loader does not read [1]
     * or [2].
     */
    private DataLoader<TopPeopleInfo> liveEventsLoader = new DataLoader<TopPeopleInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<TopPeopleInfo> callback,
                          Object... requestParams) {
            try {
                // An element at index 4 replaces getMaxBatchSize as the size sent to the service.
                // With fewer than five elements the callback's max batch size is used, and with
                // fewer than four the string is sent as null.
                service.v4_getLiveEventsList(!callback.canLoadMore(),
                        (int) requestParams[0],
                        requestParams.length > 3 ? (String) requestParams[3]: null,
                        requestParams.length > 4? (int) requestParams[4] : callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                    @Override
                    public void onResult
                            (boolean compressed,
                             HTTPObject response,
                             Bundle extras) throws RemoteException {

                        // A null response leaves the results null, the cursor empty and the start
                        // at 0, and the callback receives exactly those values.
                        TopPeopleInfo[] peopleInfo = null;
                        String nextRecordType = ""; int startFrom = 0;

                        if (response != null){
                            // The response is cast to ProfileGrid, and all four of its lists are
                            // read below, so each list must be non-null or size() throws.
                            ProfileGrid profileGrid = (ProfileGrid) response;
                            // These two cursor values are passed to the callback in place of the
                            // original requestParams. onResults therefore receives
                            // (nextRecordType, startFrom) rather than the values the caller
                            // supplied.
                            nextRecordType = profileGrid.nextRecordType;
                            startFrom = profileGrid.startFrom;
                            // One flat array holds all four groups, and its length is the sum of
                            // the list sizes. For example, 2 live, 1 top, 0 upcoming and 3
                            // followers give a length of 6, filled with live at 0-1, top at 2 and
                            // followers at 3-5.
                            peopleInfo =
                                    new TopPeopleInfo[profileGrid.upcomingEvents.size() +
                                            profileGrid.liveEvents.size() +
                                            profileGrid.topEvents.size() +
                                            profileGrid.followers.size()];
                            /* TODO: how to handle multiple classes in a single data source? */
                            int index = 0;
                            // The groups are placed in the order live, top, upcoming, followers.
                            // Each item's type is set on the response object itself, so the groups
                            // stay distinguishable inside the single array.
                            for (TopPeopleInfo live_grid: profileGrid.liveEvents) {
                                // live
                                live_grid.setType(TopPeopleInfo.TYPE_LIVE_EVENT);
                                peopleInfo[index] = live_grid;
                                index++;
                            }
                            for (TopPeopleInfo top_grid: profileGrid.topEvents) {
                                // top
                                top_grid.setType(TopPeopleInfo.TYPE_TOP_PEOPLE);
                                peopleInfo[index] = top_grid;
                                index++;
                            }
                            for (TopPeopleInfo upcoming_grid: profileGrid.upcomingEvents) {
                                // upcoming
                                upcoming_grid.setType(TopPeopleInfo.TYPE_UPCOMING_EVENT);
                                peopleInfo[index] = upcoming_grid;
                                index++;
                            }
                            // Each follower is converted to a new TopPeopleInfo, its status is set
                            // to Unfollow and its type is marked as follower.
                            for (FollowerInfo followerInfo : profileGrid.followers) {
                                // follower
                                TopPeopleInfo topPeopleInfo = followerInfo.toTopPeopleInfo();
                                topPeopleInfo.status = "Unfollow";
                                topPeopleInfo.setType(TopPeopleInfo.TYPE_FOLLOWER);
                                peopleInfo[index] = topPeopleInfo;
                                index++;
                            }
                        }

                        // Deliver results
                        deliverResults(loadId,
                                callback,
                                peopleInfo,
                                nextRecordType, startFrom);
                    }
                    // Bulk replies are ignored for this request, so only onResult produces data. A
                    // bulk reply would leave the callback with neither results nor an error.
                    @Override
                    public void onBulkResult(boolean compressed,
                                             HTTPObject[] responses,
                                             Bundle extras) throws RemoteException {
                    }
                    @Override
                    public void onError(ParcelableException e) throws RemoteException {
                        deliverError(loadId, callback, e.getException());
                    }
                });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Sends the page value at requestParams[0] and the hashtag string at [1], with the negated
     * canLoadMore flag and the max batch size. Items pass through without any filtering.
     */
    private DataLoader<TopPeopleInfo> liveHashtagLoader = new DataLoader<TopPeopleInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<TopPeopleInfo> callback,
                          Object... requestParams) {
            try {
                service.v4_getLiveEventsListByHashtag(!callback.canLoadMore(),
                        (int) requestParams[0],
                        callback.getMaxBatchSize(),
                        (String)requestParams[1],
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                final HTTPObject[] responses =
                                        response != null ?
                                                new HTTPObject[] {response} : null;
                                onBulkResult(compressed, responses, extras);
                            }
                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {
                                ArrayList<TopPeopleInfo> tInfoArray = new ArrayList<TopPeopleInfo>();
                                if (responses != null) {
                                    for (HTTPObject r: responses) {
                                        tInfoArray.add((TopPeopleInfo) r);
                                    }
                                }
                                // A null response gives an empty array, and the original
                                // requestParams are echoed to the callback.
                                final TopPeopleInfo[] tInfo =
                                        tInfoArray.toArray(new TopPeopleInfo[tInfoArray.size()]);
                                deliverResults(loadId, callback, tInfo, requestParams);
                            }
                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Same shape as liveHashtagLoader but calls the service's upcoming-by-hashtag request.
     * requestParams[0] must be an Integer and [1] a String.
     */
    private DataLoader<TopPeopleInfo> upcomingHashtagLoader = new DataLoader<TopPeopleInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<TopPeopleInfo> callback,
                          Object... requestParams) {
            try {
                service.v4_getUpcomingEventsListByHashtag(!callback.canLoadMore(),
                        (int) requestParams[0],
                        callback.getMaxBatchSize(),
                        (String)requestParams[1],
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                final HTTPObject[] responses =
                                        response != null ?
                                                new HTTPObject[] {response} : null;
                                onBulkResult(compressed, responses, extras);
                            }
                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {
                                // Every element is cast to TopPeopleInfo and kept in its original
                                // order.
                                ArrayList<TopPeopleInfo> tInfoArray = new ArrayList<TopPeopleInfo>();
                                if (responses != null) {
                                    for (HTTPObject r: responses) {
                                        tInfoArray.add((TopPeopleInfo) r);
                                    }
                                }
                                final TopPeopleInfo[] tInfo =
                                        tInfoArray.toArray(new TopPeopleInfo[tInfoArray.size()]);
                                deliverResults(loadId, callback, tInfo, requestParams);
                            }
                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Reads the page value at requestParams[0], an optional string at [2] and an optional int size
     * at [3]. This matches loadUpcomingEvents, whose params are loadId, filter, hashtag,
     * batchSize.
     */
    private DataLoader<TopPeopleInfo> upcomingEventsLoader = new DataLoader<TopPeopleInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<TopPeopleInfo> callback,
                          Object... requestParams) {
            try {
                // A fourth element replaces getMaxBatchSize as the size sent. With only two
                // elements the string is sent as null.
                service.v4_getUpcomingEventsList(!callback.canLoadMore(),
                        (int) requestParams[0],
                        requestParams.length > 2 ? (String) requestParams[2]: null,
                        requestParams.length > 3? (int) requestParams[3] : callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                    @Override
                    public void onResult
                            (boolean compressed,
                             HTTPObject response,
                             Bundle extras) throws RemoteException {

                        // Same null-response defaults as liveEventsLoader: null results, an empty
                        // cursor and 0.
                        TopPeopleInfo[] peopleInfo = null;
                        String nextRecordType = "";
                        int startFrom = 0;

                        if (response != null){
                            ProfileGrid profileGrid = (ProfileGrid) response;
                            nextRecordType = profileGrid.nextRecordType;
                            startFrom = profileGrid.startFrom;
                            // The array length is the sum of all four lists, as in
                            // liveEventsLoader, but upcoming items are placed first. For example,
                            // 3 upcoming, 1 live, 0 top and 2 followers give upcoming at 0-2, live
                            // at 3 and followers at 4-5.
                            peopleInfo =
                                    new TopPeopleInfo[profileGrid.upcomingEvents.size() +
                                            profileGrid.liveEvents.size() +
                                            profileGrid.topEvents.size() +
                                            profileGrid.followers.size()];
                            /* TODO: how to handle multiple classes in a single data source? */
                            int index = 0;
                            for (TopPeopleInfo upcoming_grid: profileGrid.upcomingEvents) {
                                // upcoming
                                upcoming_grid.setType(TopPeopleInfo.TYPE_UPCOMING_EVENT);
                                peopleInfo[index] = upcoming_grid;
                                index++;
                            }
                            for (TopPeopleInfo live_grid: profileGrid.liveEvents) {
                                // live
                                live_grid.setType(TopPeopleInfo.TYPE_LIVE_EVENT);
                                peopleInfo[index] = live_grid;
                                index++;
                            }
                            for (TopPeopleInfo top_grid: profileGrid.topEvents) {
                                // top
                                top_grid.setType(TopPeopleInfo.TYPE_TOP_PEOPLE);
                                peopleInfo[index] = top_grid;
                                index++;
                            }
                            // Followers become TopPeopleInfo objects marked Unfollow and typed as
                            // followers, as in liveEventsLoader.
                            for (FollowerInfo followerInfo : profileGrid.followers) {
                                // follower
                                TopPeopleInfo topPeopleInfo = followerInfo.toTopPeopleInfo();
                                topPeopleInfo.status = "Unfollow";
                                topPeopleInfo.setType(TopPeopleInfo.TYPE_FOLLOWER);
                                peopleInfo[index] = topPeopleInfo;
                                index++;
                            }
                        }

                        // Deliver results
                        deliverResults(loadId,
                                callback,
                                peopleInfo,
                                nextRecordType, startFrom);
                    }
                    // Bulk replies are ignored here as well, so no callback fires for them.
                    @Override
                    public void onBulkResult(boolean compressed,
                                             HTTPObject[] responses,
                                             Bundle extras) throws RemoteException {
                    }
                    @Override
                    public void onError(ParcelableException e) throws RemoteException {
                        deliverError(loadId, callback, e.getException());
                    }
                });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Reads no requestParams. The request uses the current session, the negated canLoadMore flag
     * and the max batch size, and the params are only echoed back to the callback.
     */
    private DataLoader<VideoInfo> replayVideosLoader = new DataLoader<VideoInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<VideoInfo> callback,
                          Object... requestParams) {
            try {
                service.v4_getReplayVideos(!callback.canLoadMore(),
                        OncamApplication.getInstance().getSession(),
                        callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                // Single responses are wrapped so that onBulkResult does the
                                // casting, and each element must be a VideoInfo.
                                final HTTPObject[] responses =
                                        response != null ?
                                                new HTTPObject[] {response} : null;
                                onBulkResult(compressed, responses, extras);
                            }
                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {
                                ArrayList<VideoInfo> tInfoArray = new ArrayList<VideoInfo>();
                                if (responses != null) {
                                    for (HTTPObject r: responses) {
                                        tInfoArray.add((VideoInfo) r);
                                    }
                                }
                                // Delivers an empty array rather than null when nothing came back.
                                final VideoInfo[] tInfo =
                                        tInfoArray.toArray(new VideoInfo[tInfoArray.size()]);
                                deliverResults(loadId, callback, tInfo, requestParams);
                            }
                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Sends the session, the search term cast from requestParams[0] and the max batch size. A
     * non-String first element throws ClassCastException before the request is sent.
     */
    private DataLoader<VideoInfo> replaySearchLoader = new DataLoader<VideoInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<VideoInfo> callback,
                          Object... requestParams) {
            try {
                service.v4_findReplayVideos(
                        !callback.canLoadMore(),
                        OncamApplication.getInstance().getSession(),
                        (String)requestParams[0],
                        callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                final HTTPObject[] responses =
                                        response != null ?
                                                new HTTPObject[] {response} : null;
                                onBulkResult(compressed, responses, extras);
                            }
                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {
                                ArrayList<VideoInfo> tInfoArray = new ArrayList<VideoInfo>();
                                if (responses != null) {
                                    for (HTTPObject r: responses) {
                                        tInfoArray.add((VideoInfo) r);
                                    }
                                }
                                final VideoInfo[] tInfo =
                                        tInfoArray.toArray(new VideoInfo[tInfoArray.size()]);
                                deliverResults(loadId, callback, tInfo, requestParams);
                            }
                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Builds placeholder data locally and calls onResults directly on the calling thread, so
     * runsAsync is ignored and there is no error path. execute still needs a non-null service
     * before this fetch is reached.
     */
    private DataLoader<PeopleInfo> fakePeopleLoader = new DataLoader<PeopleInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<PeopleInfo> callback,
                          Object... requestParams) {
            callback.onResults(loadId,
                    createFakePeople(loadId),
                    requestParams);
        }
        // Always returns 20 people with ids 0 to 19 and names "0" to "19". The page argument does
        // not change the content, so every page looks the same.
        private PeopleInfo[] createFakePeople(final int peoplePage){
            int amount = 20; // Amount of items added to the data-set
            final PeopleInfo[] fakeResult = new PeopleInfo[amount];
            for (int i = 0; i < fakeResult.length; ++i){
                fakeResult[i] = new PeopleInfo(i, "" + i);
            }
            return fakeResult;
        }
    };

    /**
     * Sends the page value from requestParams[0], the session and the max batch size, with the
     * negated canLoadMore flag.
     */
    private DataLoader<FollowerInfo> followersLoader = new DataLoader<FollowerInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<FollowerInfo> callback,
                          Object... requestParams) {
            try {
                service.getFollowersList(!callback.canLoadMore(),
                        (int) requestParams[0],
                        OncamApplication.getInstance().getSession(),
                        callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                // A single response is wrapped so onBulkResult handles both reply
                                // shapes, and a null response stays null.
                                HTTPObject[] responses = null;
                                if (response != null) {
                                    responses = new HTTPObject[]{response};
                                }
                                onBulkResult(compressed, responses, extras);
                            }

                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {
                                // Unlike the TopPeopleInfo loaders, a null responses array
                                // delivers null rather than an empty array, so callbacks must
                                // check for null.
                                FollowerInfo[] fInfo = null;
                                if (responses != null) {
                                    // The output array matches the response count one to one, and
                                    // each element is cast to FollowerInfo.
                                    fInfo = new FollowerInfo[responses.length];
                                }
                                if (responses != null) {
                                    int j = 0;
                                    for (HTTPObject r : responses) {
                                        fInfo[j] = (FollowerInfo) r;
                                        j++;
                                    }
                                }
                                // The original requestParams, which hold the follower id, are
                                // echoed back.
                                deliverResults(loadId, callback, fInfo, requestParams);
                            }

                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Reads no requestParams. It requests the friends of the session user, passing canLoadMore
     * without negation, and the friendId given to loadFriends serves only as the loadId and the
     * echoed param.
     */
    private DataLoader<FriendUserInfo> friendsLoader = new DataLoader<FriendUserInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<FriendUserInfo> callback,
                          Object... requestParams) {
            try {
                service.v4_getFriendUsersList(
                        callback.canLoadMore(),
                        OncamApplication.getInstance().getSession().getUserId(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                HTTPObject[] responses = null;
                                if (response != null) {
                                    responses = new HTTPObject[]{response};
                                }
                                onBulkResult(compressed, responses, extras);
                            }

                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {
                                // Null responses give a null result array. Otherwise each element
                                // is cast to FriendUserInfo, keeping its position.
                                FriendUserInfo[] fInfo = null;
                                if (responses != null) {
                                    fInfo = new FriendUserInfo[responses.length];
                                }
                                if (responses != null) {
                                    int j = 0;
                                    for (HTTPObject r : responses) {
                                        fInfo[j] = (FriendUserInfo) r;
                                        j++;
                                    }
                                }
                                deliverResults(loadId, callback, fInfo, requestParams);
                            }

                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Sends canLoadMore as it is, the session, the filter string from requestParams[1] (or an
     * empty string when that element is absent) and the max batch size.
     */
    private DataLoader<TopPeopleInfo> peopleLoader = new DataLoader<TopPeopleInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<TopPeopleInfo> callback,
                          Object... requestParams) {
            try {
                service.v4_getPeopleList(callback.canLoadMore(),
                        OncamApplication.getInstance().getSession(),
                        (String)(requestParams.length > 1 ? requestParams[1] : ""),
                        callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                HTTPObject[] responses = null;
                                if (response != null) {
                                    responses = new HTTPObject[]{response};
                                }
                                onBulkResult(compressed, responses, extras);
                            }

                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {
                                // Null responses yield null. Otherwise each element is cast to
                                // PeopleInfo and converted with toTopPeopleInfo, so the callback
                                // receives one converted object per response.
                                TopPeopleInfo[] fInfo = null;
                                if (responses != null) {
                                    fInfo = new TopPeopleInfo[responses.length];
                                }
                                if (responses != null) {
                                    int j = 0;
                                    for (HTTPObject r : responses) {
                                        fInfo[j] = ((PeopleInfo) r).toTopPeopleInfo();
                                        j++;
                                    }
                                }
                                deliverResults(loadId, callback, fInfo, requestParams);
                            }

                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Returns one conversation built locally and delivers it synchronously through onResults,
     * bypassing deliverResults and runsAsync.
     */
    private DataLoader<Conversation> conversationsLoader = new DataLoader<Conversation>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<Conversation> callback,
                          Object... requestParams) {
            callback.onResults(loadId,
                    createFakeConversations(loadId),
                    requestParams);
        }
        // convPage becomes both the conversation id and the id of the other participant in its
        // messages.
        final Conversation[] createFakeConversations(final int convPage){
            final List<ConversationMessage> fakeResult = new ArrayList<ConversationMessage>();
            final Date date = new Date();
            // The start time is one hour before now. Date normalizes an out-of-range hour, so at
            // 00:30 the start becomes 23:30 on the previous day.
            date.setHours(date.getHours() - 1);
            // Creates 50 messages with ids 0 to 49.
            for (int i = 0; i < 50 ; ++i){
                // The sender is picked from round(i * random): an even result uses convPage and an
                // odd one uses the session user. For i = 0 the product is 0, so the first message
                // always comes from convPage. For i = 3 and random 0.6, round(1.8) = 2 also picks
                // convPage.
                int personId =
                        ((int)Math.round(i * Math.random())) % 2 == 0 ?
                                convPage :
                                OncamApplication.getInstance().getSession().getUserId();
                // The text embeds the sender id and the index, for example {7} fake message 3 when
                // convPage is 7 and convPage was picked as sender. The last two arguments are
                // empty strings.
                final ConversationMessage item =
                        new ConversationMessage(
                                i,
                                personId,
                                "{" + personId + "} fake message " + i, // MESSAGE
                                date,
                                "",
                                ""
                        );
                fakeResult.add(item);
                // The same Date instance is passed to every message and advanced by one minute
                // after each message is created.
                date.setMinutes(date.getMinutes() + 1);
            }
            // The result is always a one-element array.
            return new Conversation[]{
                    new Conversation(
                                convPage,
                                fakeResult
                    )
            };
        }
    };

    /**
     * Placeholder events built locally and delivered synchronously through onResults, like the
     * other fake loaders.
     */
    private DataLoader<EventInfo> fakeEventsLoader = new DataLoader<EventInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<EventInfo> callback,
                          Object... requestParams) {
            callback.onResults(loadId,
                    createFakeEvents(loadId),
                    requestParams);
        }
        // Always the same six events, ids 0 to 5 named event0 to event5, all sharing one image
        // address. The argument has no effect.
        final EventInfo[] createFakeEvents(final int convPage){
            final String kDefaultImage =
                    "http://images.example/event_icon_512x512.png";
            return new EventInfo[]{
                new EventInfo(0, "event0", kDefaultImage),
                new EventInfo(1, "event1", kDefaultImage),
                new EventInfo(2, "event2", kDefaultImage),
                new EventInfo(3, "event3", kDefaultImage),
                new EventInfo(4, "event4", kDefaultImage),
                new EventInfo(5, "event5", kDefaultImage)
            };
        }
    };

    /**
     * Reads no requestParams. It sends the negated canLoadMore flag, the session and the max batch
     * size, and echoes the params with the results.
     */
    private DataLoader<TopPeopleInfo> friendsLiveEventsLoader = new DataLoader<TopPeopleInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<TopPeopleInfo> callback,
                          Object... requestParams) {
            try {
                service.v4_getMyFriendsLiveEvents(
                        !callback.canLoadMore(),
                        OncamApplication.getInstance().getSession(),
                        callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                // A null response becomes a null array, which gives an empty
                                // result. Each element must be a TopPeopleInfo.
                                final HTTPObject[] responses =
                                        response != null ? new HTTPObject[] {response} : null;
                                onBulkResult(compressed, responses, extras);
                            }
                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {
                                ArrayList<TopPeopleInfo> tInfoArray = new ArrayList<TopPeopleInfo>();
                                if (responses != null) {
                                    for (HTTPObject r: responses) {
                                        tInfoArray.add((TopPeopleInfo) r);
                                    }
                                }
                                final TopPeopleInfo[] tInfo =
                                        tInfoArray.toArray(new TopPeopleInfo[tInfoArray.size()]);
                                deliverResults(loadId, callback, tInfo, requestParams);
                            }
                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Reads requestParams[0] as a String, which may be null, and [1] and [2] as ints, matching
     * loadProfileGrid's order of data, loadId and followerId. canLoadMore is sent without
     * negation.
     */
    private DataLoader<ProfileGrid> profileGridLoader = new DataLoader<ProfileGrid>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<ProfileGrid> callback,
                          Object... requestParams) {
            try {
                service.v4_getProfileGrid(
                        callback.canLoadMore(),
                        OncamApplication.getInstance().getSession(),
                        (String)requestParams[0],
                        (int) requestParams[1],
                        (int) requestParams[2],
                        new IOncamHTTPResponse.Stub(){
                            @Override
                            public void onResult(boolean compressed,
                                                 HTTPObject response,
                                                 Bundle extras) throws RemoteException {
                                // No requestParams are passed on, so onResults receives an empty
                                // varargs array. A null response arrives as an array holding one
                                // null.
                                deliverResults(loadId, callback, new ProfileGrid[]{(ProfileGrid)response});
                            }
                            // Bulk replies produce no callback for this request.
                            @Override
                            public void onBulkResult(boolean compressed,
                                                     HTTPObject[] responses,
                                                     Bundle extras) throws RemoteException {

                            }
                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /**
     * Takes no requestParams and no paging values; its only input is the current session.
     */
    private DataLoader<SearchTopData> searchTopLoader = new DataLoader<SearchTopData>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<SearchTopData> callback,
                          Object... requestParams) {
            try {
                service.v4_getLiveUpcomingReplayPeopleBeforeSearch(
                        OncamApplication.getInstance().getSession(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean b, HTTPObject httpObject, Bundle bundle) throws RemoteException {
                                // Delivers the single response cast to SearchTopData in a
                                // one-element array, with empty requestParams.
                                deliverResults(loadId,
                                        callback,
                                        new SearchTopData[]{(SearchTopData) httpObject});
                            }

                            @Override
                            public void onBulkResult(boolean b, HTTPObject[] httpObjects, Bundle bundle) throws RemoteException {
                            }

                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };
    /**
     * Sends the session, the search term at requestParams[0] and the max batch size, then keeps
     * only the live section of the filtered search response.
     */
    private DataLoader<EventInfo> liveSearchLoader = new DataLoader<EventInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<EventInfo> callback,
                          Object... requestParams) {
            try {
                   service.v4_getLiveUpcomingReplayPeopleSearch(
                        OncamApplication.getInstance().getSession(),
                        (String)requestParams[0],
                        callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult
                                    (boolean b, final HTTPObject response, Bundle bundle) throws RemoteException {
                                // The response is cast to SearchFilteredData while it is wrapped,
                                // so any other type throws here. A non-null response always yields
                                // a one-element array, so only a null response takes the first
                                // branch.
                                final HTTPObject[] responses = response != null ? new SearchFilteredData[]{(SearchFilteredData) response} : null;
                                if (responses == null || responses.length == 0) {
                                    // A null response delivers null results, not an empty array.
                                    deliverResults(loadId, callback, null);
                                }else {
                                    final SearchFilteredData searchData = (SearchFilteredData) responses[0];
                                    // The live section list is copied into an EventInfo array
                                    // sized to the list, so an empty section delivers an empty
                                    // array.
                                    deliverResults(loadId,
                                            callback,
                                            searchData.liveSection.toArray(new EventInfo[searchData.liveSection.size()]));
                                }
                            }

                            @Override
                            public void onBulkResult(boolean b, HTTPObject[] httpObjects, Bundle bundle) throws RemoteException {
                            }

                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId,
                                        callback,
                                        e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };
    /**
     * Sends the same request as liveSearchLoader, with the same search term and batch size, but
     * keeps the upcoming section.
     */
    private DataLoader<EventInfo> upcomingSearchLoader = new DataLoader<EventInfo>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<EventInfo> callback,
                          Object... requestParams) {
            try {
                service.v4_getLiveUpcomingReplayPeopleSearch(
                        OncamApplication.getInstance().getSession(),
                        (String)requestParams[0],
                        callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult
                                    (boolean b, final HTTPObject response, Bundle bundle) throws RemoteException {
                                final HTTPObject[] responses = response != null ? new SearchFilteredData[]{(SearchFilteredData) response} : null;
                                if (responses == null || responses.length == 0) {
                                    deliverResults(loadId, callback, null);
                                }else {
                                    final SearchFilteredData searchData = (SearchFilteredData) responses[0];
                                    // The upcoming section list is copied into an EventInfo array
                                    // of its own size.
                                    deliverResults(loadId,
                                            callback,
                                            searchData.upcomingSection.toArray(new EventInfo[searchData.upcomingSection.size()]));
                                }
                            }

                            @Override
                            public void onBulkResult(boolean b, HTTPObject[] httpObjects, Bundle bundle) throws RemoteException {
                            }

                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId,
                                        callback,
                                        e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };
    /**
     * Sends the same search request and delivers the whole SearchFilteredData. A caller that needs
     * several sections can use it instead of one section loader per section, each of which makes
     * its own request.
     */
    private DataLoader<SearchFilteredData> filteredSearchLoader = new DataLoader<SearchFilteredData>() {
        @Override
        public void fetch(final int loadId,
                          final IOncamService service,
                          final DataCallback<SearchFilteredData> callback,
                          Object... requestParams) {
            try {
                service.v4_getLiveUpcomingReplayPeopleSearch(
                        OncamApplication.getInstance().getSession(),
                        (String)requestParams[0],
                        callback.getMaxBatchSize(),
                        new IOncamHTTPResponse.Stub() {
                            @Override
                            public void onResult(boolean b, HTTPObject httpObject, Bundle bundle) throws RemoteException {
                                // A null response is delivered as a one-element array holding
                                // null.
                                deliverResults(loadId,
                                        callback,
                                        new SearchFilteredData[]{(SearchFilteredData) httpObject});
                            }

                            @Override
                            public void onBulkResult(boolean b, HTTPObject[] httpObjects, Bundle bundle) throws RemoteException {
                            }

                            @Override
                            public void onError(ParcelableException e) throws RemoteException {
                                deliverError(loadId, callback, e.getException());
                            }
                        });
            } catch (RemoteException e) {
                callback.onError(e);
            }
        }
    };

    /** API----------------------------------------------------------------------------------------- */

    public void loadTopEvents(DataCallback<TopPeopleInfo> callback,
                              int loadId,
                              String hashtag, int batchSize) {
        // The params become loadId, empty filter, hashtag, batchSize. topEventsLoader reads only
        // the first two, so the hashtag and batch size come back in requestParams while the
        // service receives the callback's max batch size.
        topEventsLoader.execute(
                loadId,
                OncamApplication.getInstance().getService(),
                callback,
                loadId,
                FilterTypes.EMPTY_FILTER,
                hashtag, batchSize);
    }

    public void loadLiveEvents(
            DataCallback<TopPeopleInfo> callback,
            int loadId,
            int startFrom,
            String hashtag, int pageSize) {
        // These indexes are fixed by liveEventsLoader: [0] loadId as page, [3] hashtag, [4]
        // pageSize. Inserting a value earlier shifts them, and the casts then fail or read the
        // wrong value.
        liveEventsLoader.execute(
                loadId,
                OncamApplication.getInstance().getService(),
                callback,
                loadId,
                FilterTypes.LIVE_FILTER,
                startFrom,
                hashtag, pageSize);
    }

    public void loadUpcomingEvents(DataCallback<TopPeopleInfo> callback,
                                   int loadId,
                                   String hashtag, int batchSize) {
        // The indexes must match upcomingEventsLoader, which reads [2] as the hashtag and [3] as
        // the size.
        upcomingEventsLoader.execute(
                loadId,
                OncamApplication.getInstance().getService(),
                callback,
                loadId,
                FilterTypes.UPCOMING_FILTER,
                hashtag, batchSize);
    }

    public void loadReplays(DataCallback<VideoInfo> callback,
                            int loadId,
                            String hashtag, int batchSize) {
        // replayVideosLoader reads none of these, so the filter, hashtag and batchSize only come
        // back in requestParams.
        replayVideosLoader.execute(
                loadId,
                OncamApplication.getInstance().getService(),
                callback,
                loadId,
                FilterTypes.REPLAYS_FILTER,
                hashtag, batchSize);
    }

    public void loadLiveHashtagEvents(DataCallback<TopPeopleInfo> callback,
                                      int loadId, String hashTag) {
        // The hashtag must stay at index 1, where liveHashtagLoader reads it, with the Integer
        // loadId at index 0.
        liveHashtagLoader.execute(
                loadId,
                OncamApplication.getInstance().getService(),
                callback,
                loadId,
                hashTag,
                FilterTypes.LIVE_FILTER);
    }

    public void loadUpcomingHashtagEvents(DataCallback<TopPeopleInfo> callback, int loadId,
                                          String hashTag){
        // upcomingHashtagLoader also reads the hashtag from index 1, and the trailing filter
        // string is only echoed.
        upcomingHashtagLoader.execute(
                loadId,
                OncamApplication.getInstance().getService(),
                callback,
                loadId,
                hashTag,
                FilterTypes.LIVE_FILTER);
    }

    public void loadReplaySearch(DataCallback<VideoInfo> callback, int loadId, String searchTerm) {
        // searchTerm must come first because replaySearchLoader reads requestParams[0]. The load
        // id is also echoed at [1].
        replaySearchLoader.execute(
                loadId,
                OncamApplication.getInstance().getService(),
                callback,
                searchTerm,
                loadId,
                FilterTypes.REPLAYS_FILTER);
    }

    /**
     * peoplePage serves as both the loadId and the only param, and the generated list does not
     * depend on it.
     */
    public void loadFakePeople(final DataCallback<PeopleInfo> callback, final int peoplePage){
        fakePeopleLoader.execute(
                peoplePage,
                OncamApplication.getInstance().getService(),
                callback,
                peoplePage);
    }

    public void loadFollowers(final DataCallback<FollowerInfo> callback, final int followerId){
        // followerId is both the loadId and the page value at requestParams[0] that is sent to the
        // service.
        followersLoader.execute(
                followerId,
                OncamApplication.getInstance().getService(),
                callback,
                followerId);
        // Each call also starts a profile-grid request for the same followerId, with null data and
        // 0. Its result only shows a debug toast, and its errors are dropped.
        this.loadProfileGrid(new SimpleCallback<ProfileGrid>() {
            // Overriding onError directly means onError3 is never reached, so failures of this
            // side request are discarded.
            @Override
            public void onError(Exception e) {

            }
            @Override
            public void onResults(int loadId, ProfileGrid[] results, Object... requestParams) {
                OncamApplication.debugToast("got it!");
            }
        }, null, 0, followerId);
    }

    public void loadFriends(final DataCallback<FriendUserInfo> callback, final int friendId){
        // friendsLoader uses friendId only as the loadId and the echoed param.
        friendsLoader.execute(
                friendId,
                OncamApplication.getInstance().getService(),
                callback,
                friendId);
    }

    public void loadPeople(final DataCallback<TopPeopleInfo> callback,
                           final int peopleId,
                           final String filterType){
        // filterType at index 1 is sent as the people filter. A null filterType is sent as null,
        // because the empty default applies only when the element is absent.
        peopleLoader.execute(peopleId,
                OncamApplication.getInstance().getService(),
                callback,
                peopleId, filterType);
    }

    public void loadConversations(final DataCallback<Conversation> callback, final int convId){
        // convId becomes the id of the generated conversation and of its other participant.
        conversationsLoader.execute(
                convId,
                OncamApplication.getInstance().getService(),
                callback,
                convId);
    }

    public void loadFakeEvents(final DataCallback<EventInfo> callback, final int convId){
        // convId is used only as the loadId; the six events are always the same.
        fakeEventsLoader.execute(
                convId,
                OncamApplication.getInstance().getService(),
                callback,
                convId);
    }

    public void loadFriendsLiveEvents(
            DataCallback<TopPeopleInfo> callback,
            int loadId){
        // The loadId is echoed back, but the request itself depends only on the session.
        friendsLiveEventsLoader.execute(
                loadId,
                OncamApplication.getInstance().getService(),
                callback,
                loadId);
    }

    public void loadProfileGrid(
            DataCallback<ProfileGrid> callback,
            String data,
            int loadId,
            int followerId){
        // followerId is used as the loadId, and profileGridLoader reads the three params by
        // position, so data must be a String or null and the two ints must stay in this order.
        profileGridLoader.execute(
                followerId,
                OncamApplication.getInstance().getService(),
                callback,
                data,
                loadId,
                followerId
                );
    }

    public void loadSearchTop( final DataCallback<SearchTopData> callback){
        // The session user id serves as the loadId and there are no params. getSession must return
        // a non-null session both here and again inside the loader.
        searchTopLoader.execute(
                OncamApplication.getInstance().getSession().getUserId(),
                OncamApplication.getInstance().getService(),
                callback);
    }


    public void loadLiveSearch(final DataCallback<EventInfo> callback, String searchTerm){
        // As in loadUpcomingSearch and loadFilteredSearch, the session user id is the loadId and
        // the search term is the only param, at index 0.
        liveSearchLoader.execute(
                OncamApplication.getInstance().getSession().getUserId(),
                OncamApplication.getInstance().getService(),
                callback,
                searchTerm);
    }

    public void loadUpcomingSearch(final DataCallback<EventInfo> callback, String searchTerm){
        // The search term at index 0 is read by upcomingSearchLoader, which delivers only the
        // upcoming section.
        upcomingSearchLoader.execute(
                OncamApplication.getInstance().getSession().getUserId(),
                OncamApplication.getInstance().getService(),
                callback,
                searchTerm);
    }

    public void loadFilteredSearch(final DataCallback<SearchFilteredData> callback, String searchTerm){
        // The search term at index 0 is read by filteredSearchLoader, which delivers the full
        // filtered response.
        filteredSearchLoader.execute(
                OncamApplication.getInstance().getSession().getUserId(),
                OncamApplication.getInstance().getService(),
                callback,
                searchTerm);
    }

}
