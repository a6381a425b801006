package com.ixlavio.android.service;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.os.Bundle;
import android.os.RemoteException;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.CommentData;
import com.ixlavio.android.model.DropinUserInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.HashtagData;
import com.ixlavio.android.model.LikeUserData;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.RecommendedUserData;
import com.ixlavio.android.model.UserData;
import com.ixlavio.android.model.VideoInfo;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.ParcelableException;
import java.util.List;

/**
 * Bound service that runs each API request on the shared "_netsvc" network thread and reports the
 * outcome to the client's IOncamHTTPResponse. Every v4_perform method follows the same pattern:
 * call() does the request, onResult forwards the result, and onException forwards the error.
 */
public class OncamService extends Service {

    // For networking.
    private AsyncNetworkThread _netService = AsyncNetworkThread
            .getInstance("_netsvc");

    /**
     * The detector is created when the field is initialised, with this service as its argument.
     */
    private ConnectionDetector _connectionDetector = new ConnectionDetector(this);

    /**
     * The method throws RemoteException so an implementation can call straight into a remote
     * callback.
     */
    private interface CallbackNotifier {
        void notifyCallback(IOncamServiceCallback callback)
                throws RemoteException;
    }


    /**
     * Loads one page of replay videos for the session's user. clearData tells the client whether
     * to replace its list or append this page to it.
     */
    protected void v4_performGetReplayVideos(final boolean clearData,
                                             final OncamSession session, final int pageId, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<VideoInfo>>() {

            @Override
            public List<VideoInfo> call() throws Exception {
                // The connectivity check runs on the network thread when the task executes, not
                // when it is posted. A change in connectivity between the two is therefore seen
                // here.
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    // The API client comes from the application's current session, while the user
                    // id comes from the session passed in. The two can differ if the application's
                    // session has changed since the caller captured its own. The user id is read
                    // when the task runs.
                    return OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .getReplayVideos(session.getUserId(), pageId);
                } else {
                    // Without a connection, no request is sent. The failure reaches the client
                    // through onException and onError, the same path as any other failure.
                    throw new NetworkErrorException();
                }
            }

            @Override
            public void onException(Exception e) {
                try {
                    // The exception is wrapped so it can be passed through the remote callback
                    // interface.
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    // A RemoteException here means the callback could not be delivered. The error
                    // is logged and dropped, and nothing is retried.
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(List<VideoInfo> info) {
                // toArray with an HTTPObject[] target needs every element to be an HTTPObject.
                // Otherwise it throws ArrayStoreException. A null list throws here, before
                // onBulkResult is ever called. An empty list produces an empty array.
                HTTPObject[] _info = info
                        .toArray(new HTTPObject[info.size()]);
                try {
                    // The whole page goes out in one bulk callback. The third argument is always
                    // null in this service.
                    response.onBulkResult(clearData, _info, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Marks a video as spam for the session's user. Nothing comes back, so the client only
     * receives a success flag. clearData is accepted but not used in this request.
     */
    protected void v4_performSetVideoSpam(final boolean clearData,
                                              final OncamSession session, final int vvideo_id, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .setVideoSpam(session.getUserId(), vvideo_id);
                    // A Void task has to return null. onResult then ignores the value.
                    return null;
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * This request, and the setters and likes that follow, go straight to the API without a
     * connectivity check. Offline failures arrive as whatever the API client throws, forwarded
     * through onError.
     */
    protected void v4_performSetVideoPrivacy(final OncamSession session,
                                             final int video_id, final int privacy,
                                             final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<String>() {

            @Override
            public String call() throws Exception {
                return OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .setVideoPrivacy(session.getUserId(), video_id, privacy);
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(String result) {
                try {
                    // Clients read the raw server reply from this Bundle under the "response" key.
                    // Renaming the key breaks every caller that reads it.
                    Bundle param = new Bundle();
                    param.putString("response", result);
                    response.onResult(true, null, param);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Records that the session's user viewed the video. The server's string reply is passed back
     * under "response".
     */
    protected void v4_performSetVideoViewed(final OncamSession session,
                                             final int video_id,
                                             final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<String>() {

            @Override
            public String call() throws Exception {
                return OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .setVideoViewed(session.getUserId(), video_id);
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(String result) {
                try {
                    Bundle param = new Bundle();
                    param.putString("response", result);
                    response.onResult(true, null, param);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Renames a group for the given user id. This method takes the user id directly rather than
     * from a session.
     */
    protected void v4_performSetGroupName(final int user_id,
                                                   final int group_id, final String group_name,
                                                   final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<String>() {

            @Override
            public String call() throws Exception {
                return OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .setGroupName(user_id, group_id, group_name);
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(String result) {
                try {
                    Bundle param = new Bundle();
                    param.putString("response", result);
                    response.onResult(true, null, param);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Uploads the photo bytes with the given uid and video_id through setGroupPhoto. The server's
     * reply is returned under "response".
     */
    protected void v4_performSetGroupPhoto(final String uid,
                                                final int video_id, final byte[] video_photo,
                                                final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<String>() {

            @Override
            public String call() throws Exception {
                return OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .setGroupPhoto(uid, video_id, video_photo);
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(String result) {
                try {
                    Bundle param = new Bundle();
                    param.putString("response", result);
                    response.onResult(true, null, param);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Same arguments and reply handling as v4_performSetGroupPhoto, but the call goes to
     * createGroup.
     */
    protected void v4_performCreateGroup(final String uid,
                                        final int video_id, final byte[] video_photo,
                                        final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<String>() {

            @Override
            public String call() throws Exception {
                return OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .createGroup(uid, video_id, video_photo);
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(String result) {
                try {
                    Bundle param = new Bundle();
                    param.putString("response", result);
                    response.onResult(true, null, param);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Sends a like for the given ids with no connectivity check. On success the client gets true
     * with no payload.
     */
    protected void v4_performSetLike(final int userId,
                                         final int like_user_id, final int like_status_id,
                                         final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .setLike(userId, like_user_id, like_status_id);
                return null;
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Mirror of v4_performSetLike that calls setUnlike with the same argument order.
     */
    protected void v4_performSetUnlike(final int userId,
                                     final int unlike_user_id, final int unlike_status_id,
                                     final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .setUnlike(userId, unlike_user_id, unlike_status_id);
                return null;
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Posts the comment text. Nothing from the server response is passed on beyond the success
     * flag.
     */
    protected void v4_performSetComment(final int userId,
                                                        final int comment_user_id, final int comment_status_id,
                                                        final String comment, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .setComment(userId, comment_user_id, comment_status_id, comment);
                return null;
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Deletes a comment. Note the argument order: userId, comment_id, then user_comment_id.
     */
    protected void v4_performDeleteComment(final int userId,
                                         final int comment_id, final int user_comment_id,
                                         final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .deleteComment(userId, comment_id, user_comment_id);
                return null;
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * The API call here takes like_status_id before like_user_id, the reverse of setLike. Keep
     * that order when editing.
     */
    protected void v4_performGetLike(final int userId,
                                                        final int like_status_id, final int like_user_id,
                                                        final int page_id,
                                                        final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<LikeUserData>() {

            @Override
            public LikeUserData call() throws Exception {
                return OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .getLike(userId, like_status_id, like_user_id, page_id);
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(LikeUserData result) {
                try {
                    // A single object result goes through onResult, not onBulkResult, so clearData
                    // does not apply here.
                    response.onResult(true, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Same shape as v4_performGetLike: status id before user id, and one CommentData returned
     * through onResult.
     */
    protected void v4_performGetComment(final int userId,
                                                               final int comment_status_id, final int comment_user_id,
                                                               final int page_id,
                                                               final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<CommentData>() {

            @Override
            public CommentData call() throws Exception {
                return OncamApplication
                        .getInstance()
                        .getSession()
                        .getApiClient()
                        .getComment(userId, comment_status_id, comment_user_id, page_id);
            }

            @Override
            public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResult(CommentData result) {
                try {
                    response.onResult(true, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }


    /**
     * Unlike the other list loaders, clearData is also sent to the API call here, not only to the
     * client callback.
     */
    protected void v4_performGetPeopleList(final boolean clearData,
                                                       final OncamSession session, final String filter,
                                                       final int pageId, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<PeopleInfo>>() {

            @Override
            public List<PeopleInfo> call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    return OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .getPeopleList(session.getUserId(), filter, pageId,
                                    clearData);
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(List<PeopleInfo> info) {
                HTTPObject[] _info = info
                        .toArray(new HTTPObject[info.size()]);
                try {
                    response.onBulkResult(clearData, _info, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Sends the forwarding request after a connectivity check. There is no result body.
     */
    protected void v4_performCallForwarding(final boolean clearData,
                                            final OncamSession session, final int host_user_id,
                                            final int number_user_id, final String private_message,
                                            final String private_state_message,
                                            final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {

                    OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .callForwarding(session.getUserId(), host_user_id, number_user_id,
                                    private_message, private_state_message);
                    return null;
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(Void info) {
                try {
                    // The caller's clearData is passed as the first argument of onResult, where
                    // the setter methods above pass true.
                    response.onResult(clearData, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    protected void v4_performGetDroppedInUsersList(final boolean clearData,
                                                   final OncamSession session, final int pageId,
                                                   final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<DropinUserInfo>>() {

            @Override
            public List<DropinUserInfo> call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    return OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .getDroppedInUsersList(session.getUserId(), pageId);
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(List<DropinUserInfo> info) {
                HTTPObject[] _info = info
                        .toArray(new HTTPObject[info.size()]);
                try {
                    response.onBulkResult(clearData, _info, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Sends the complain text for dropin_user_id on behalf of the session's user. airTrack does
     * not take part in the request.
     */
    protected void v4_performDropinUser(final boolean clearData, final int airTrack,
                                          final OncamSession session, final int dropin_user_id, final String complain,
                                          final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {

                    OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .dropinUser(session.getUserId(), dropin_user_id, complain);
                    return null;
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(Void info) {
                try {
                    // As in v4_performCallForwarding, clearData takes the first argument of
                    // onResult.
                    response.onResult(clearData, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Sends the showCallPage preference for the minimised and closed case.
     * v4_performSetPublicCallNotificationWhenAppIsOpen handles the open case with the same
     * arguments.
     */
    protected void v4_performSetPublicCallNotificationWhenAppIsMinimizedAndClosed(final boolean clearData,
                                        final OncamSession session, final int user_id, final boolean showCallPage,
                                        final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {

                    OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .setPublicCallNotificationWhenAppIsMinimizedAndClosed(session.getUserId(), user_id, showCallPage);
                    return null;
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(Void info) {
                try {
                    response.onResult(clearData, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Counterpart of the minimised and closed setting above.
     */
    protected void v4_performSetPublicCallNotificationWhenAppIsOpen(final boolean clearData,
                        final OncamSession session, final int user_id, final boolean showCallPage,
                        final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {

                    OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .setPublicCallNotificationWhenAppIsOpen(session.getUserId(), user_id, showCallPage);
                    return null;
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(Void info) {
                try {
                    response.onResult(clearData, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Autocomplete suggestions for the hashtag prefix, using the API client's cached variant.
     */
    protected void v4_performGetAutocompleteHashtag(final boolean clearData,
                                                   final OncamSession session, final String hashtag,
                                                   final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<HashtagData>>() {

            @Override
            public List<HashtagData> call() throws Exception {
                // The connectivity check comes before the cached lookup. Offline, this method
                // fails with NetworkErrorException even when a cached answer exists.
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    return OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .getAutocompleteHashtagCached(session.getUserId(), hashtag);
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(List<HashtagData> info) {
                HTTPObject[] _info = info
                        .toArray(new HTTPObject[info.size()]);
                try {
                    response.onBulkResult(clearData, _info, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Top hashtags for the session's user, from the cached API variant. There is no paging, so the
     * client gets the whole list in one call.
     */
    protected void v4_performGetTopHashtag(final boolean clearData,
                                                    final OncamSession session,
                                                    final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<HashtagData>>() {

            @Override
            public List<HashtagData> call() throws Exception {
                // As with autocomplete, the cache is only reached when a connection is reported.
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    return OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .getTopHashtagCached(session.getUserId());
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(List<HashtagData> info) {
                HTTPObject[] _info = info
                        .toArray(new HTTPObject[info.size()]);
                try {
                    response.onBulkResult(clearData, _info, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Searches replay videos by hashtags, one page at a time, through the cached variant. The
     * result is delivered in bulk like v4_performGetReplayVideos.
     */
    protected void v4_performReplayVideos(final boolean clearData,
                                                      final OncamSession session, final String hashtags,
                                                      final int pageId, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<VideoInfo>>() {

            @Override
            public List<VideoInfo> call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    return OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .findReplayVideosCached(session.getUserId(), hashtags, pageId);
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(List<VideoInfo> info) {
                HTTPObject[] _info = info
                        .toArray(new HTTPObject[info.size()]);
                try {
                    response.onBulkResult(clearData, _info, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Keyword search that returns a single UserData, not a list, so the result goes through
     * onResult with clearData as the first argument.
     */
    protected void v4_performFindUserdataToList(final boolean clearData,
                                                       final OncamSession session, final String keyword,
                                                       final int pageId, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<UserData>() {

            @Override
            public UserData call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    return OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .findUserdataToList(session.getUserId(), keyword, pageId);
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(UserData info) {
                try {
                    response.onResult(clearData, info, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Loads one page of recommended users as a single RecommendedUserData object.
     */
    protected void v4_performGetRecommendedUsers(final boolean clearData,
                                                final OncamSession session, final int pageId,
                                                final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<RecommendedUserData>() {

            @Override
            public RecommendedUserData call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    // The last argument to getRecommendedUsers is always false, whatever clearData
                    // the caller passed. clearData only reaches the client callback.
                    return OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .getRecommendedUsers(session.getUserId(), pageId,
                                    false);
                } else {
                    throw new NetworkErrorException();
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

            @Override
            public void onResult(RecommendedUserData info) {
                try {
                    response.onResult(clearData, info, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

}
