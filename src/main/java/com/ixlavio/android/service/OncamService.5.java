package com.ixlavio.android.service;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.os.Bundle;
import android.os.RemoteException;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.NewsFeed;
import com.ixlavio.android.model.PeopleCategory;
import com.ixlavio.android.model.PublicCallInfo;
import com.ixlavio.android.model.TopPeopleInfo;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.ParcelableException;
import java.util.List;

/**
 * Service that turns each request into a task on _netService and reports back through the caller's
 * IOncamHTTPResponse. Every method returns at once, and the outcome arrives later as onResult,
 * onBulkResult or onError.
 */
public class OncamService extends Service {

	/**
	 * Every request in this class is posted to this one AsyncNetworkThread instance, so no API
	 * call runs on the caller's thread.
	 */
	private AsyncNetworkThread _netService = AsyncNetworkThread.getInstance("_netsvc");
	/**
	 * The detector is built with this service as its context while the field is initialised. Only
	 * the methods that call checkConnectionWithFailureMessage consult it; the rest go straight to
	 * the API client.
	 */
	private ConnectionDetector _connectionDetector = new ConnectionDetector(this);

	/**
	 * Notifies a single service callback.
	 */
	private interface CallbackNotifier {
		void notifyCallback(IOncamServiceCallback c) throws RemoteException;
	}

	/**
	 * The private call is switched on the server. Because the task returns Void, success carries
	 * no payload: onResult(true, null, null).
	 */
	protected void v4_performSwitchPublicPrivateCall(final int userId, final int privateCallId, final boolean publicToPrivate, final IOncamHTTPResponse response) {
 		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().switchPublicPrivateCall(userId, privateCallId, publicToPrivate);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
			
					response.onResult(true, null, null);				
				} catch (RemoteException e) {
					// A RemoteException here means the response callback could not be delivered.
					// It is printed and dropped, so the client gets no retry and no second
					// notification.
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception e) {

				try {
					// Every failure from call() is wrapped in ParcelableException so it can go
					// through onError on the response interface.
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}

		});
	}

	/**
	 * The private call id returned by the server is passed back in a Bundle rather than as the
	 * HTTPObject argument.
	 */
	protected void v4_performStartPrivateCall(final int caller_id, final int receiver_id, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Integer>() {

			@Override
			public Integer call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().startPrivateCall(caller_id, receiver_id);
			}

			@Override
			public void onResult(final Integer privateCallId) {
				try {
					Bundle bundle = new Bundle();
					// The client reads the id under the key "private_call_id", so that key must
					// stay in step with the receiving side.
					bundle.putInt("private_call_id", privateCallId);
					response.onResult(true, null, bundle);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	protected void v4_performRejectPrivateCall(final int caller_id, final int receiver_id, final int privateCallId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().rejectPrivateCall(caller_id, receiver_id, privateCallId);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void v4_performCancelPrivateCall(final int inviterUserId, final int privatecallOwnerId, final int privateCallId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().cancelPrivateCall(inviterUserId, privatecallOwnerId, privateCallId);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * receiverIdsArray may be null; null is treated the same as an empty list of receivers.
	 */
	protected void v4_performJoinPrivateCall(final int callerUserId, final int[] receiverIdsArray, final int privateCallId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				// Null is swapped for new int[0] so joinPrivateCall always receives an array.
				OncamApplication.getInstance().getSession().getApiClient().joinPrivateCall(callerUserId, receiverIdsArray == null ? new int[0] : receiverIdsArray, privateCallId);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Unlike the other call methods, the success flag sent back here is the server's Boolean
	 * result, not a constant true.
	 */
	protected void v4_performRemovePrivateCall(final int callerId, final int receiverId, final int privateCallId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().removePrivateCall(callerId, receiverId, privateCallId);
			}

			@Override
			public void onResult(Boolean result) {
				try {
					// The server's answer decides the first argument, so a false from
					// removePrivateCall reaches the client as onResult(false, null, null).
					response.onResult(result.booleanValue(), null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		});
	}
	
	/**
	 * The connection is checked before the push. The status string sent with it is the fixed
	 * literal "Online", not a value from the caller.
	 */
	protected void v4_performPushNotificationToUser(final int to_user_id, final String message, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				
				// When the check fails, a NetworkErrorException is thrown from call(). It then
				// takes the same path as an API failure and reaches the client through onError.
				if(_connectionDetector.checkConnectionWithFailureMessage()) {
					OncamApplication.getInstance().getSession().getApiClient().pushNotificationToUser(to_user_id, "Online", message);
				} else {
					throw new NetworkErrorException();
				}	
			
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	/**
	 * buffer holds the user ids to invite and is passed through unchanged. Unlike joinPrivateCall,
	 * a null here is not replaced with an empty array.
	 */
	protected void v4_performSendInvitationJoinLivePublicCall(final int callerId, final int[] buffer, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				if(_connectionDetector.checkConnectionWithFailureMessage()) {
					OncamApplication.getInstance().getSession().getApiClient().sendInvitationJoinLivePublicCall(callerId, buffer);
				} else {
					throw new NetworkErrorException();
				}
				
				return null;
			}

			@Override
			public void onResult(Void result) {
				
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * publicCallId is a String here, while the private call methods take int ids. The status
	 * argument is again the fixed "Online".
	 */
	protected void v4_performForwardCall(final int userId, final String publicCallId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				
				if(_connectionDetector.checkConnectionWithFailureMessage()) {
					OncamApplication.getInstance().getSession().getApiClient().forwardCall(userId, "Online", publicCallId);
				} else {
					throw new NetworkErrorException();
				}
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * The PublicCallInfo from the server is returned as the HTTPObject argument of onResult, with
	 * no Bundle.
	 */
	protected void v4_performStartPublicCall(final int user_id, final boolean isFan, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<PublicCallInfo>() {

			@Override
			public PublicCallInfo call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().startPublicCall(user_id, isFan);
			}

			@Override
			public void onResult(PublicCallInfo result) {
				try {
					response.onResult(true, result, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onException(Exception exception) {

				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	protected void v4_performEndPublicCall(final int user_id, final int call_id, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {

				OncamApplication.getInstance().getSession().getApiClient().endPublicCall(user_id, call_id);
				return null;
			}


			@Override
			public void onResult(Void result) {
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
	 * The user id comes from the session argument, while the API client comes from the
	 * application-wide session. clearData plays no part in the request.
	 */
	protected void v4_performSetWhenMyContactsTextMessageMe(boolean clearData, final OncamSession session, final boolean status, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().setWhenMyContactsTextMessageMe(session.getUserId(), status);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void v4_performSetWhenMyContactsCreateEvents(boolean clearData, final OncamSession session, final boolean status, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().setWhenMyContactsCreateEvents(session.getUserId(), status);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void v4_performSetWhenMyContactsCallMe(boolean clearData, final OncamSession session, final boolean status, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().setWhenMyContactsCallMe(session.getUserId(), status);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	/**
	 * The same session split applies here: session supplies the user id, and OncamApplication's
	 * session supplies the client.
	 */
	protected void v4_performUnblockUser(final boolean clearData, final OncamSession session, final int block_user_id, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().unblockUser(session.getUserId(), block_user_id);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void v4_performBlockUser(boolean clearData, final OncamSession session, final int block_user_id, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				
				OncamApplication.getInstance().getSession().getApiClient().blockUser(session.getUserId() , block_user_id);			
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * rawImage is sent as raw bytes in one request together with the event fields. The dates are
	 * passed as Strings with no parsing or checks in this class.
	 */
	protected void v4_performCreateEvent(OncamSession session, final int type, final String title, final String startDate, final String endDate, final byte[] rawImage, final String description, final String location, final String mediaPage, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().createEventV4(session.getUserId(), type, title, startDate, endDate, rawImage, description, location, mediaPage);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		});
	}
		
	/**
	 * A null inviteeContacts becomes an empty array, so a private event can be created with no
	 * invitees. sendPushnotification is passed through as given.
	 */
	protected void v4_performCreatePrivateEvent(OncamSession session, final int type, final String title, final String startDate, final String endDate, final byte[] rawImage, final String description, final String location, final String mediaPage, final int[] inviteeContacts, final boolean sendPushnotification,final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().createPrivateEventV4(session.getUserId(), type, title, startDate, endDate, rawImage, description, location, mediaPage, inviteeContacts == null ? new int[0] : inviteeContacts , sendPushnotification);
				return null;
			}

			@Override
			public void onResult(Void result) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * The server returns the URL of the uploaded canvas, and it goes back to the client in a
	 * Bundle.
	 */
	protected void v4_performUploadCustomerCanvasImage(boolean clearData, final OncamSession session, final byte[] rawCanvas, final String defaultUrl, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<String>() {

			@Override
			public String call() throws Exception {
				// A null defaultUrl is replaced before the call, so uploadCustomerCanvasImage
				// never receives null for it.
				return OncamApplication.getInstance().getSession().getApiClient().uploadCustomerCanvasImage(session.getUserId(), rawCanvas, defaultUrl == null ? "" : defaultUrl);
			}

			@Override
			public void onResult(String url) {
				
				try {
					Bundle bundle = new Bundle();
					// The client reads the uploaded image's URL under the key "newUrl". The
					// profile upload uses the same key.
					bundle.putString("newUrl", url);

					response.onResult(true, null, bundle);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Despite its name, profileUrl holds the image bytes. oldUrl is the String that is
	 * null-guarded below.
	 */
	protected void v4_performUploadCustomerProfileImage(boolean clearData, final OncamSession session, final byte[] profileUrl, final String oldUrl, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().uploadCustomerProfileImage(session.getUserId(), profileUrl, oldUrl == null ? "" : oldUrl);
			}

			@Override
			public void onResult(String url) {
				try {
					Bundle bundle = new Bundle();
					bundle.putString("newUrl", url);
					response.onResult(true, null, bundle);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(final Exception exception) {
				
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Paged request: startIndex and pageSize go to the server as given. clearData is echoed to the
	 * client so it can tell whether to replace its list or add to it.
	 */
	protected void v4_performUpcomingEventsByHashtagRequest(final boolean clearData, final int startIndex, final int pageSize, final String keyword, final IOncamHTTPResponse response) {
		
		_netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {

			@Override
			public List<TopPeopleInfo> call() throws Exception {
				List<TopPeopleInfo> result = null;
				
				if(_connectionDetector.checkConnectionWithFailureMessage()) {
					result = OncamApplication.getInstance().getSession().getApiClient().getUpcomingEventsByHashtag(startIndex, pageSize, keyword);
				} else {
					throw new NetworkErrorException();
				}
				
				return result;
			}

			@Override
			public void onResult(List<TopPeopleInfo> list) {
				// onBulkResult takes an array, so the list is copied into an HTTPObject[] of
				// exactly its size. For example, 20 results give HTTPObject[20], filled in place.
				// Each element must be an HTTPObject at runtime or toArray throws
				// ArrayStoreException.
				int size = list.size();
				HTTPObject[] arrayObj = list.toArray(new HTTPObject[size]);

				try {
					response.onBulkResult(clearData, arrayObj, null);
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
	 * Same flow as the upcoming-events request, but for live events. Results go out as one bulk
	 * array tagged with clearData.
	 */
	protected void v4_performLiveEventsByHashtagRequest(final boolean clearData, final int startIndex, final int pageSize, final String keyword, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {

			@Override
			public List<TopPeopleInfo> call() throws Exception {
				List<TopPeopleInfo> result = null;
				
				if(_connectionDetector.checkConnectionWithFailureMessage()) {
					result = OncamApplication.getInstance().getSession().getApiClient().getLiveEventsByHashtag(startIndex, pageSize, keyword);
				} else {
					throw new NetworkErrorException();
				}
				
				return result;
			}

			@Override
			public void onResult(List<TopPeopleInfo> list) {
				int size = list.size();
				HTTPObject[] array = list.toArray(new HTTPObject[size]);

				try {
					response.onBulkResult(clearData, array, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only startIndex is sent for paging here; any page size is decided by the server side.
	 */
	protected void v4_performGetNewsFeed(final boolean clearData, final OncamSession session, final int startIndex, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<NewsFeed>() {

			@Override
			public NewsFeed call() throws Exception {
				NewsFeed result = null;
				
				if(_connectionDetector.checkConnectionWithFailureMessage()) {
					result= OncamApplication.getInstance().getSession().getApiClient().getNewsFeed(session.getUserId(), startIndex);
				} else {
					throw new NetworkErrorException();
				}
				
				return result;
			}

			@Override
			public void onResult(NewsFeed newsFeed) {
				try {
					// Here the first argument of onResult carries clearData, while the
					// single-result methods above pass true in that position.
					response.onResult(clearData, newsFeed, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
		});

	}

	/**
	 * The keyword and startIndex are sent as given. The matching people come back as one
	 * PeopleCategory rather than a bulk array.
	 */
	protected void v4_performFindPeopleToList(final boolean clearData, final OncamSession session, final String keyword, final int startIndex, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<PeopleCategory>() {

			@Override
			public PeopleCategory call() throws Exception {			
				PeopleCategory result = null;
				
				if(_connectionDetector.checkConnectionWithFailureMessage()) {
					result = OncamApplication.getInstance().getSession().getApiClient().findPeopleToList(session.getUserId(), keyword, startIndex);
				} else {
					throw new NetworkErrorException();
				}
				
				return result;
			}

			@Override
			public void onResult(PeopleCategory category) {
				try {
					response.onResult(clearData, category, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * The friends' live events are returned as a list and go through the same list-to-HTTPObject[]
	 * conversion as the hashtag requests.
	 */
	protected void v4_performGetMyFriendsLiveEvents(final boolean clearData, final OncamSession session, final int startIndex, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {

			@Override
			public List<TopPeopleInfo> call() throws Exception {
				List<TopPeopleInfo> result = null;
				
				if(_connectionDetector.checkConnectionWithFailureMessage()) {
					result = OncamApplication.getInstance().getSession().getApiClient().getMyFriendsLiveEvents(session.getUserId(), startIndex);
				}
				else {
					throw new NetworkErrorException();
				}
				
				return result;
			}

			@Override
			public void onResult(List<TopPeopleInfo> topFollowUsersList) {
				int size = topFollowUsersList.size();
				HTTPObject[] array = topFollowUsersList.toArray(new HTTPObject[size]);

				try {
					response.onBulkResult(clearData, array, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception exception) {
				try {
					response.onError(new ParcelableException(exception));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
