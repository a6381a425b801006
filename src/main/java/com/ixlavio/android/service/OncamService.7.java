package com.ixlavio.android.service;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.os.Bundle;
import android.os.RemoteException;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.HashtagData;
import com.ixlavio.android.model.ProfileFeedUserData;
import com.ixlavio.android.model.ProfileGrid;
import com.ixlavio.android.model.ProfileGridUserData;
import com.ixlavio.android.model.ProfileImage;
import com.ixlavio.android.model.SearchFilteredData;
import com.ixlavio.android.model.SearchTopData;
import com.ixlavio.android.model.TopPeopleInfo;
import com.ixlavio.android.model.VideoData;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.ParcelableException;
import java.util.Iterator;
import java.util.List;

/**
 * Runs each API request on the shared network worker and reports the outcome through the caller's
 * IOncamHTTPResponse callback. Every request has the same shape: call() makes the request,
 * onResult maps the value onto onResult or onBulkResult, and onException wraps the error in a
 * ParcelableException before handing it to onError.
 */
public class OncamService extends Service {
    /**
     * Every request in this class is posted to this one named worker instance.
     */
    private AsyncNetworkThread _netService = AsyncNetworkThread.getInstance("_netsvc");

    /**
     * Only v4_performGetPublicCallNotificationsSettingsList checks connectivity first; every other
     * request goes out without a check.
     */
    private ConnectionDetector _connectionDetector = new ConnectionDetector(this);

    /**
     * Delivers a notification to a single registered service callback.
     */
    private interface ServiceCallbackNotifier {
        /**
         * RemoteException is not handled here; the caller of notifyCallback must deal with it.
         */
        void notifyCallback(IOncamServiceCallback callback) throws RemoteException;
    }

    /**
     * Perform call to set When other people follow you setting
     *
     * */
    protected void v4_performSetWhenPeopleFollowMe(final boolean clearData, final OncamSession session, final boolean state,
        final IOncamHTTPResponse response) {

        // The API client comes from the application's current session when the task runs. The
        // session argument only supplies the user id.
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override public Void call() throws Exception {
                OncamApplication.getInstance().getSession().getApiClient()
                    .setWhenPeopleFollowMe(session.getUserId(), state);
                return null;
            }

            @Override public void onResult(Void result) {
                try {
                    // The API call returns nothing, so reaching onResult means it did not throw,
                    // and success is always reported as true.
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    // A RemoteException here means the response callback could not be reached. The
                    // result is only logged and is never retried.
                    e.printStackTrace();
                }
            }

            @Override public void onException(Exception e) {
                try {
                    // Every failure from call() arrives here, including network errors, and is
                    // wrapped so it can go through the callback.
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Function for getting favorite people and following.
     *
     * @param clearData
     */
    protected void v4_performGetFavoritePeopleAndFollowing(final boolean clearData, final OncamSession session, final int pageId,
        final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<List<FollowerInfo>>() {
            @Override public List<FollowerInfo> call() throws Exception {
                // clearData is not sent to the server here. It only travels back to the receiver
                // with the result for page pageId.
                return OncamApplication.getInstance().getSession().getApiClient()
                    .getFavoritePeopleAndFollowingCached(session.getUserId(), pageId);
            }

            @Override public void onResult(List<FollowerInfo> result) {
                // Copies the list into an array of exactly its size, so an empty page gives a
                // zero-length array, not null.
                HTTPObject[] data = result.toArray(new HTTPObject[result.size()]);

                try {
                    response.onBulkResult(clearData, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Function for setting YouTube live streaming.
     */
    protected void v4_performSetYoutubeLiveStreaming(final OncamSession session, final String video_streaming_url,
        final boolean enabled, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override public Void call() throws Exception {
                OncamApplication.getInstance().getSession().getApiClient()
                    .setYoutubeLiveStream(session.getUserId(), video_streaming_url, enabled);
                return null;
            }

            @Override public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Function for getting data of user grid profile images.
     */
    protected void v4_performGetProfileGrid(final boolean clearData, final OncamSession session, final String nextRecordType, final int startFrom, final int profile_id, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<ProfileGrid>() {
            @Override
            public ProfileGrid call() throws Exception {
                // In this request clearData also goes to the API call, not only back with the
                // response.
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getProfileGrid(nextRecordType, startFrom, profile_id, clearData);
            }

            @Override
            public void onResult(ProfileGrid data) {
                try {
                    // The first argument here is clearData, not the success flag that the
                    // call-related methods pass in this position.
                    response.onResult(clearData, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Function for cancel direct call.
     *
     * */
    protected void v4_performCancelDropinCall(final OncamSession session, final int user_profile_id, final int dropin_call_id,
        final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The server's boolean goes straight through as the success flag, so a false
                // answer reaches onResult, not onError.
                return OncamApplication.getInstance().getSession().getApiClient()
                        .cancelDropinCall(session.getUserId(), user_profile_id, dropin_call_id);
            }

            @Override
            public void onResult(Boolean data) {
                try {
                    response.onResult(data, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Function for reject direct call.
     *
     * */
    protected void v4_performRejectDropinCall(final OncamSession session, final int user_profile_id, final long dropin_call_id,
        final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // As with cancel, a false answer from the server is still delivered through
                // onResult.
                return OncamApplication.getInstance().getSession().getApiClient()
                    .rejectDropinCall(session.getUserId(), user_profile_id, dropin_call_id);
            }

            @Override
            public void onResult(Boolean data) {
                try {
                    response.onResult(data, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Perform start direct drop in
     * */
    protected void v4_performStartDropinCall(final OncamSession session, final int user_profile_id, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Returns the id of the new call. The id 0 is read as failure below.
                return OncamApplication.getInstance().getSession().getApiClient()
                        .startDropinCall(session.getUserId(), user_profile_id);

            }

            @Override
            public void onResult(Integer data) {
                try {
                    Bundle bundle = new Bundle();
                    // The id is always put in the bundle, so a failed start still delivers
                    // private_call_id = 0.
                    bundle.putInt("private_call_id", data);

                    // Success comes from the id. For example, 4711 reports true and 0 reports
                    // false.
                    response.onResult(data != 0, null, bundle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Perform authenticate direct drop in
     * */
    protected void v4_performAuthenticateDropin(final OncamSession session, final int user_profile_id, final int dropin_call_id, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The server's boolean becomes the success flag, and a false answer is not treated
                // as an error.
                return OncamApplication.getInstance().getSession().getApiClient()
                        .authenticateDropin(session.getUserId(), user_profile_id, dropin_call_id);

            }

            @Override
            public void onResult(Boolean data) {
                try {
                    response.onResult(data, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Perform authenticate private call
     * */
    protected void v4_performAuthenticateCall(final OncamSession session, final int user_profile_id, final int private_call_id, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // As with the drop-in variant, a false answer is reported through onResult, not
                // onError.
                return OncamApplication.getInstance().getSession().getApiClient()
                        .authenticateCall(session.getUserId(), user_profile_id, private_call_id);

            }

            @Override
            public void onResult(Boolean data) {
                try {
                    response.onResult(data, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Attaches hashtag to event event_id for the current user, and reports true once the API call
     * returns without throwing.
     */
    protected void v4_performCreateHashtagByEventId(final OncamSession session, final String hashtag, final int event_id, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication.getInstance().getSession().getApiClient()
                        .createHashtagByEventId(session.getUserId(), hashtag, event_id);

                return null;
            }

            @Override
            public void onResult(Void data) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }


    /**
     * Sets the hashtag and visibility of a live call for the given receivers, and reports true
     * once the API call returns without throwing.
     */
    protected void v4_performSetLiveCallHashtag(final OncamSession session, final int[] receiverIdsArray, final String hashtag, final boolean isPublic, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                // A null receiver list is sent as an empty array, so the API never gets null
                // receiver ids.
                OncamApplication.getInstance().getSession().getApiClient()
                        .setLiveCallHashtag(session.getUserId(), (receiverIdsArray==null) ? new int[0] : receiverIdsArray, hashtag, isPublic);

                return null;
            }

            @Override
            public void onResult(Void data) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }


    /**
     * Reads the live call hashtag of host_id. The request takes no session because no user id is
     * sent.
     */
    protected void v4_performGetLiveCallHashtag(final int host_id, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<String>() {
            @Override
            public String call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getLiveCallHashtag(host_id);
            }

            @Override
            public void onResult(String data) {
                try {
                    Bundle bundle = new Bundle();
                    // The result goes back under the "hashtag" key, and success is true even when
                    // the server returns null.
                    bundle.putString("hashtag", data);

                    response.onResult(true, null, bundle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * user_profile_id alone selects the image. The session argument is not used in the request.
     */
    protected void v4_performGetProfileImageByProfileId(final OncamSession session, final int user_profile_id, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<ProfileImage>() {
            @Override
            public ProfileImage call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient().getProfileImageByProfileId(user_profile_id);
            }

            @Override
            public void onResult(ProfileImage data) {
                try {
                    response.onResult(true, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches hashtag suggestions for keyword and delivers them as one bulk result.
     */
    protected void v4_performHashtagAutocomplete(final boolean clearData, final OncamSession session, final String keyword, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient()
                        .hashtagAutocompleteCached(session.getUserId(), keyword);
            }

            @Override
            public void onResult(List<String> data) {
                try {
                    // Each suggestion is wrapped together with its position in the list. For
                    // example, ["run", "rain"] becomes (0, "run") and (1, "rain").
                    HashtagData[] dataArr = new HashtagData[data.size()];

                    Iterator<String> iterator = data.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        String hashtag = iterator.next();
                        dataArr[index] = new HashtagData(index, hashtag);
                        index++;
                    }

                    // An empty suggestion list still produces a call, carrying a zero-length
                    // array.
                    response.onBulkResult(clearData, dataArr, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes follower unchanged to the API, and reports true once the call returns without
     * throwing.
     */
    protected void v4_performToggleNotificationSettingsForSingleRecord(final FollowerInfo follower, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication.getInstance().getSession().getApiClient()
                        .toggleNotificationSettingsForSingleRecord(follower);

                return null;
            }

            @Override
            public void onResult(Void data) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    protected void v4_performGetNotificationSettings(final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<FollowerInfo[]>() {
            @Override
            public FollowerInfo[] call() throws Exception {
                // Returns every follower's notification settings in one array. This request has no
                // page parameter.
                return OncamApplication.getInstance().getSession().getApiClient().getNotificationSettings();
            }

            @Override
            public void onResult(FollowerInfo[] data) {
                try {
                    // Always sent with clearData true, because the whole list arrives in a single
                    // response.
                    response.onBulkResult(true, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the settings of every entry in forFollowers in one request, and reports true once it
     * returns without throwing.
     */
    protected void v4_performSyncNotificationSettings(final FollowerInfo[] forFollowers, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication.getInstance().getSession().getApiClient()
                        .syncNotificationSettings(forFollowers);

                return null;
            }

            @Override
            public void onResult(Void data) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    protected void v4_performGetNotificationSettingsForSingleRecord(final int userId, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<FollowerInfo>() {
            @Override
            public FollowerInfo call() throws Exception {
                // Looks up the settings by userId alone, without the session's user id.
                return OncamApplication.getInstance().getSession().getApiClient().getNotificationSettingsForUserId(userId);
            }

            @Override
            public void onResult(FollowerInfo data) {
                try {
                    response.onResult(true, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes news feed entry newsFeedId for the session user, and reports true once the call
     * returns without throwing.
     */
    protected void v4_performDeleteProfileNewsFeed(final OncamSession session, final int newsFeedId, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication.getInstance().getSession().getApiClient()
                        .deleteProfileNewsFeed(session.getUserId(), newsFeedId);

                return null;
            }

            @Override
            public void onResult(Void data) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    protected void v4_performGetUserProfileFeedData(final boolean clearData, final OncamSession session, final int profile_id, final int page, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<ProfileFeedUserData>() {
            @Override
            public ProfileFeedUserData call() throws Exception {
                // clearData also goes to the API here, the same as in v4_performGetProfileGrid.
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getUserProfileFeedData(session.getUserId(), profile_id, page, clearData);
            }

            @Override
            public void onResult(ProfileFeedUserData data) {
                try {
                    response.onResult(clearData, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    protected void v4_performGetUserProfileGridData(final OncamSession session, final int profile_id, final String data_type, final int page, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<ProfileGridUserData>() {
            @Override
            public ProfileGridUserData call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getUserProfileGridData(session.getUserId(), profile_id, data_type, page);
            }

            @Override
            public void onResult(ProfileGridUserData data) {
                try {
                    // Always reports true in the first position, because this request takes no
                    // clearData.
                    response.onResult(true, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    protected void v4_performGetLiveUpcomingReplayPeopleBeforeSearch(final OncamSession session, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<SearchTopData>() {
            @Override
            public SearchTopData call() throws Exception {
                // Takes no search term or page, unlike
                // v4_performGetLiveUpcomingReplayPeopleSearch.
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getLiveUpcomingReplayPeopleBeforeSearch(session.getUserId());
            }

            @Override
            public void onResult(SearchTopData data) {
                try {
                    response.onResult(true, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    protected void v4_performGetLiveUpcomingReplayPeopleSearch(final OncamSession session, final String search, final int page, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<SearchFilteredData>() {
            @Override
            public SearchFilteredData call() throws Exception {
                // The API takes page before search, which is the reverse of this method's
                // parameter order.
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getLiveUpcomingReplayPeopleSearch(session.getUserId(), page, search);
            }

            @Override
            public void onResult(SearchFilteredData data) {
                try {
                    response.onResult(true, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }


    /**
     * Fetches page page of the videos of userId. The request sends no session user id.
     */
    protected void v4_performGetVideosByUserID(final int userId, final int page, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<VideoData>() {
            @Override
            public VideoData call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getVideosByUserID(userId, page);
            }

            @Override
            public void onResult(VideoData data) {
                try {
                    response.onResult(true, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Function for getting top users.
     */
    protected void v4_performGetTopUsers(final OncamSession session, final int page_limit, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {
            @Override
            public List<TopPeopleInfo> call() throws Exception {
                // page_limit is passed as the API's second argument.
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getTopUsersCached(session.getUserId(), page_limit);
            }

            @Override
            public void onResult(List<TopPeopleInfo> result) {
                HTTPObject[] data = result.toArray(new HTTPObject[result.size()]);

                try {
                    // Always sent with clearData true, because this request has no page number to
                    // append to.
                    response.onBulkResult(true, data, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends both userId and the session's user id, together with pageNum, and it is the only
     * request here that checks connectivity before running.
     */
    protected void v4_performGetPublicCallNotificationsSettingsList(final boolean clearData, final int userId, final OncamSession session, final int pageNum, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<FollowerInfo>>() {
            @Override
            public List<FollowerInfo> call() throws Exception {
                // The check runs inside call() on the worker, so being offline is reported through
                // onException like any other request failure.
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    return OncamApplication.getInstance().getSession().getApiClient().getPublicCallNotificationsSettingsList(userId, session.getUserId(), pageNum);
                } else {
                    // Thrown without a message. It reaches onError by the same path as a server
                    // error.
                    throw new NetworkErrorException();
                }
            }

            @Override
            public void onResult(List<FollowerInfo> data) {
                // Unlike the other list requests, a null list is accepted and passed on as a null
                // array rather than an empty one.
                HTTPObject[] followerInfo = null;

                if (data != null)
                    followerInfo = data.toArray(new HTTPObject[data.size()]);

                try {
                    response.onBulkResult(clearData, followerInfo, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
}
