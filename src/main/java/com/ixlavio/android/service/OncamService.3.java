package com.ixlavio.android.service;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.os.Bundle;
import android.os.RemoteException;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.Categories;
import com.ixlavio.android.model.Category;
import com.ixlavio.android.model.DetailedProfileInfo;
import com.ixlavio.android.model.EventCategory;
import com.ixlavio.android.model.EventDetailInfo;
import com.ixlavio.android.model.EventInfo;
import com.ixlavio.android.model.EventPeopleInfo;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.PeopleCategory;
import com.ixlavio.android.model.Settings;
import com.ixlavio.android.model.TopPeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.model.VideoInfo;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.ParcelableException;
import java.util.List;

// Service whose request methods run on a background network thread, then report each
// result or error back to the caller through an IOncamHTTPResponse callback.
public class OncamService extends Service {
    /**
     * Every request method posts its task to this one thread object. How tasks are queued or
     * ordered is decided by AsyncNetworkThread.
     */
    private AsyncNetworkThread _netService = AsyncNetworkThread.getInstance("_netsvc");
    /**
     * Consulted by every task before it contacts the server.
     */
    private ConnectionDetector _connectionDetector = new ConnectionDetector(this);

    private interface CallbackNotifier {
        void notifyCallback(IOncamServiceCallback callback) throws RemoteException;
    }

    /**
     * Fetches one page of TopPeopleInfo for userId and delivers it as a bulk result. clearData is
     * sent to the API client and also echoed back to the caller.
     */
    private void performTopEventsRequest(final boolean clearData, final int userId, final int pageNum,
            final IOncamHTTPResponse callback) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {
            @Override
            public List<TopPeopleInfo> call() throws Exception {
                // This check runs inside call(), so it happens on the network thread when the task
                // executes. When offline, no API call is made and the NetworkErrorException
                // reaches onException like any other failure. Every task below follows this
                // pattern.
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                // The API client always comes from the application-wide session, never from a
                // session argument. Here and in the other tasks, a session argument only supplies
                // ids.
                return OncamApplication.getInstance().getSession()
                        .getApiClient().getTopPeopleInfo(clearData, userId, pageNum);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onResult(List<TopPeopleInfo> result) {
                // The list is copied into an HTTPObject[] because onBulkResult takes an array. A
                // null result fails here at size(). An empty list sends a zero-length array. An
                // element that is not an HTTPObject makes toArray throw ArrayStoreException.
                HTTPObject[] array = new HTTPObject[result.size()];
                // toArray fills the given array only when it is large enough and otherwise returns
                // a new one, so its return value is the one kept.
                array = result.toArray(array);
                try {
                    callback.onBulkResult(clearData, array, null);
                } catch (RemoteException e) {
                    // A RemoteException means the callback could not be reached. It is only
                    // printed, the result is dropped, and nothing retries.
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    // The error is wrapped in ParcelableException before going through the
                    // callback. This covers the NetworkErrorException from the connection check as
                    // well as failures from the API client.
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches one page of FollowerInfo for userId. The viewing user's id is taken from session, so
     * session must be non-null.
     */
    private void performFollowersRequest(final boolean clearData, final int userId, final OncamSession session,
            final int pageNum, final IOncamHTTPResponse callback) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<FollowerInfo>>() {
            @Override
            public List<FollowerInfo> call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().getFollowingInfoUncached(userId, session.getUserId(), pageNum);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onResult(List<FollowerInfo> result) {
                HTTPObject[] array = new HTTPObject[result.size()];
                array = result.toArray(array);
                try {
                    callback.onBulkResult(clearData, array, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same shape as performFollowersRequest. Only the API method called differs, and the list is
     * delivered the same way.
     */
    private void performFollowingsRequest(final boolean clearData, final int userId, final OncamSession session,
    		final int pageNum, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<List<FollowerInfo>>() {
			@Override
			public List<FollowerInfo> call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().getFollowersInfoUncached(userId, session.getUserId(), pageNum);
			}

            @SuppressWarnings("unchecked")
            @Override
            public void onResult(List<FollowerInfo> result) {
                HTTPObject[] array = new HTTPObject[result.size()];
                array = result.toArray(array);
                try {
                    callback.onBulkResult(clearData, array, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Sets whether userId follows followId. The server's string reply is returned in the extras.
     */
    private void performSetFollowState(final int userId, final int followId, final boolean state,
    		final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<String>() {
			@Override
			public String call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().setFollowState(userId, followId, state);
			}

            @Override
            public void onResult(String result) {
                try {
                	Bundle extra = new Bundle();
                	extra.putString("response", result);
                    // The first argument is always true. The raw server string is passed through
                    // untouched under "response".
                    callback.onResult(true, null, extra);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Fetches one page of friends' events as TopPeopleInfo and delivers it as a bulk result.
     */
    private void performFriendsEventsRequest(final boolean clearData, final int userId, final int page,
    		final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {
			@Override
			public List<TopPeopleInfo> call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().getFriendsEvents(userId, page);
			}

            @SuppressWarnings("unchecked")
            @Override
            public void onResult(List<TopPeopleInfo> result) {
                HTTPObject[] array = new HTTPObject[result.size()];
                array = result.toArray(array);
                try {
                    callback.onBulkResult(clearData, array, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Delivers the full Categories object as a single result rather than as a bulk array.
     */
    private void performSearchCategoriesRequest(final boolean clearData, final int page, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Categories>() {
			@Override
			public Categories call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession().getApiClient().getEventCategories();
			}

            @Override
            public void onResult(Categories result) {
                try {
                    callback.onResult(clearData, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Searches people by category and page. The result, clearData and the caller's extra are
     * returned together.
     */
    protected void performPeopleSearchByCategory(final boolean clearData, final OncamSession session, final Category criteria,
    		final int pageNo, final Bundle extra, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<PeopleCategory>() {
			@Override
			public PeopleCategory call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                // People are searched by criteria.value, while performEventsSearchByCategory
                // searches by criteria.id. criteria must be non-null in both.
                return OncamApplication.getInstance().getSession()
                        .getApiClient().findPeopleByCategories(criteria.value, pageNo);
			}

            @Override
            public void onResult(PeopleCategory result) {
                try {
                    // The caller's extra Bundle is handed back unchanged with the result, so any
                    // keys the caller put in it arrive with the answer.
                    callback.onResult(clearData, result, extra);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Searches events by category id and page. The result, clearData and the caller's extra are
     * returned together.
     */
    protected void performEventsSearchByCategory(final boolean clearData, final OncamSession session,
    		final Category criteria, final int pageNo, final Bundle extra, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<EventCategory>() {
			@Override
			public EventCategory call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().findEventByCategories(criteria.id, pageNo);
			}

            @Override
            public void onResult(EventCategory result) {
                try {
                    callback.onResult(clearData, result, extra);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    private void performProfileInfoRequest(final boolean clearData, final UserInfo userInfo, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<DetailedProfileInfo>() {
			@Override
			public DetailedProfileInfo call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                DetailedProfileInfo info = OncamApplication.getInstance().
                        getSession().getApiClient().getDetailedProfileInfo(clearData, userInfo.getUserId());
                // The caller's userInfo replaces whatever the response held in that field, so the
                // callback gets back the object that was passed in. A null info from the API
                // client fails here.
                info.userInfo = userInfo;
                return info;
			}

            @Override
            public void onResult(DetailedProfileInfo result) {
                try {
                    callback.onResult(clearData, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Fetches the UserInfo for userId, passing clearData to the API client along with a fixed
     * false third argument.
     */
    private void  performProfileUserInfoRequest(final boolean clearData, final int userId, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<UserInfo>() {
			@Override
			public UserInfo call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().getUserInfo(userId, clearData, false);
			}

            @Override
            public void onResult(UserInfo result) {
                try {
                    callback.onResult(clearData, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Checks the user in to an event. imageData and the webcam flag go to the server unchanged,
     * and the new check-in id comes back in the extras.
     */
    protected void performCheckInUser(final int userId, final int profileId, final int eventId, final boolean webcamOn,
    		final String imageData, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Integer>() {
			@Override
			public Integer call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().checkInUser(userId, profileId, eventId, webcamOn, imageData);
			}

            @Override
            public void onResult(Integer result) {
                try {
                    Bundle extra = new Bundle();
                    // putInt unboxes the Integer, so a null check-in id throws
                    // NullPointerException here, inside the try that only catches RemoteException.
                    extra.putInt("checkin_id", result);
                    // The first argument is always true and no object is sent. The new check-in id
                    // reaches the caller only through the "checkin_id" extra.
                    callback.onResult(true, null, extra);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Sends a ping for an existing check-in. Only success or failure is reported.
     */
    protected void performUserPing(final int userId, final int checkinId, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                OncamApplication.getInstance().getSession().getApiClient().userPing(userId, checkinId);
                // A Void task returns null, so onResult receives null and only completion is
                // reported.
                return null;
			}

            @Override
            public void onResult(Void result) {
                try {
                    callback.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Requests settings for userId using imei and deviceToken. The session argument plays no part
     * in the request.
     */
    protected void performProfileSettingsRequest(final boolean clearData, final OncamSession session,
    		final int userId, final String imei, final String deviceToken, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Settings>() {
			@Override
			public Settings call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().getSettings(userId, imei, deviceToken);
			}

            @Override
            public void onResult(Settings result) {
                try {
                    Bundle extra = new Bundle();
                    // userId is echoed under "userId" so the receiver can match the settings to
                    // the user they were requested for.
                    extra.putInt("userId", userId);
                    callback.onResult(clearData, result, extra);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                	e.printStackTrace();
                }
            }
		});
    }

    /**
     * Runs a combined event and people search for the session's user. The caller's extra is
     * returned with the result.
     */
    protected void performSearch(final boolean clearData, final OncamSession session, final String search,
    		final int pageNo, final Bundle extra, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<EventPeopleInfo>() {
			@Override
			public EventPeopleInfo call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().getEventPeopleInfo(session.getUserId(), search, pageNo);
			}

            @Override
            public void onResult(EventPeopleInfo result) {
                try {
                    callback.onResult(clearData, result, extra);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    protected void performSignOut(final OncamSession session, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<UserInfo>() {
			@Override
			public UserInfo call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().logout(session.getUserId(), session.getDeviceId());
			}

            @Override
            public void onResult(UserInfo result) {
                try {
                    // Sign-out always reports true as the first argument, along with whatever
                    // UserInfo the logout call returned.
                    callback.onResult(true, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    protected void performSignOutWithGCM(final OncamSession session, final String gcmToken, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<UserInfo>() {
			@Override
			public UserInfo call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().logout(session.getUserId(), gcmToken);
			}

            @Override
            public void onResult(UserInfo result) {
                try {
                    callback.onResult(true, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    protected void performGetEventDetails(final boolean clearData, final OncamSession session, final EventInfo eventInfo, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<EventDetailInfo>() {
			@Override
			public EventDetailInfo call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                EventDetailInfo eventDetail = OncamApplication.getInstance().getSession()
                        .getApiClient().getEvent(session.getUserId(), eventInfo.id);
                // The caller's eventInfo is attached to the detail before returning. eventInfo.id
                // was already read for the request, so eventInfo must be non-null, and a null
                // eventDetail fails here.
                eventDetail.eventInfo = eventInfo;
                return eventDetail;
			}

            @Override
            public void onResult(EventDetailInfo result) {
                try {
                    callback.onResult(clearData, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Asks whether userId is online and reports the answer as a boolean.
     */
    private void performIsUserOnline(final int userId, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
			@Override
			public Boolean call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().isUserOnline(userId);
			}

            @Override
            public void onResult(Boolean result) {
                try {
                    // The answer travels in onResult's first argument, the slot other requests use
                    // for clearData. Unboxing the Boolean makes a null result throw.
                    callback.onResult(result, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Asks whether userAId follows userBId. The order of the two ids matters.
     */
    private void performDoesAFollowB(final int userAId, final int userBId, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
			@Override
			public Boolean call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().doesAFollowB(userAId, userBId);
			}

            @Override
            public void onResult(Boolean result) {
                try {
                    // As in performIsUserOnline, the true/false answer is passed as the first
                    // argument, with no object and no extras.
                    callback.onResult(result, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    protected void performSendPushNotification(final int userId, final int hostUser, final boolean fbNotify, final boolean twtNotify, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                // The "Online" and "Android" string arguments are the same on every call. Only the
                // user ids and the two notify flags vary.
                OncamApplication.getInstance().getSession().getApiClient().mobileNotification(
        				userId, "Online", hostUser, fbNotify, twtNotify, "Android");
                return null;
			}

            @Override
            public void onResult(Void result) {
                try {
                    callback.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		});
    }

    /**
     * Fetches one page of videos for userId and delivers it as a bulk result.
     */
    protected void performGetVideosList(final boolean clearCache, final int userId, final int pageId, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<List<VideoInfo>>() {
			@Override
			public List<VideoInfo> call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().getVideos(userId, pageId);
			}

			@Override
			public void onResult(List<VideoInfo> result) {
				HTTPObject[] array = new HTTPObject[result.size()];
				array = result.toArray(array);
				try {
					// clearCache is passed in the clearData slot of onBulkResult, unchanged.
					callback.onBulkResult(clearCache, array, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
			}
		});
    }

    protected void performDeleteVideo(final OncamSession session, final int videoId, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                OncamApplication.getInstance().getSession()
                        .getApiClient().deleteVideo(session.getUserId(), videoId);
                return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					callback.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception exception) {
                try {
                    callback.onError(new ParcelableException(exception));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
			}
		});
    }
}
