/*
 * Runs the app's background service, which turns remote calls from bound clients into asynchronous
 * web-API requests and sends each outcome back to the caller. onBind hands out the IOncamService
 * stub held in rpcImpl, and nearly every stub method forwards its arguments, by position, to a
 * perform method that posts a ResultTask to the shared _netService. Inside each task, call() asks
 * the API client of the application-wide session to do the work, often after a connectivity check.
 * onResult then packs the outcome into the per-request IOncamHTTPResponse as a single object, an
 * HTTPObject array or a Bundle with fixed keys, and onException wraps the error in a
 * ParcelableException. Clients that register an IOncamServiceCallback also receive broadcasts,
 * which notifyCallbacks delivers from a snapshot of _callbacks; the session token is sent this
 * way.
 */
package com.ixlavio.android.service;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.AggregatedNotification;
import com.ixlavio.android.model.AggregatedNotificationType;
import com.ixlavio.android.model.BlockedUserData;
import com.ixlavio.android.model.BlockedUserInfo;
import com.ixlavio.android.model.Categories;
import com.ixlavio.android.model.Category;
import com.ixlavio.android.model.CommentData;
import com.ixlavio.android.model.ContactLists;
import com.ixlavio.android.model.DetailedProfileInfo;
import com.ixlavio.android.model.DropinUserInfo;
import com.ixlavio.android.model.EventCategory;
import com.ixlavio.android.model.EventDetailInfo;
import com.ixlavio.android.model.EventInfo;
import com.ixlavio.android.model.EventPeopleInfo;
import com.ixlavio.android.model.FavoriteUserInfo;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.FriendUserInfo;
import com.ixlavio.android.model.GiftInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.HashtagData;
import com.ixlavio.android.model.LikeUserData;
import com.ixlavio.android.model.NewsFeed;
import com.ixlavio.android.model.OtherUserProfileInfo;
import com.ixlavio.android.model.ParcelableBitmap;
import com.ixlavio.android.model.PeopleCategory;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PointsUserData;
import com.ixlavio.android.model.PointsUserInfo;
import com.ixlavio.android.model.ProfileFeedUserData;
import com.ixlavio.android.model.ProfileGrid;
import com.ixlavio.android.model.ProfileGridUserData;
import com.ixlavio.android.model.ProfileImage;
import com.ixlavio.android.model.PublicCallInfo;
import com.ixlavio.android.model.RecommendedUserData;
import com.ixlavio.android.model.SearchFilteredData;
import com.ixlavio.android.model.SearchTopData;
import com.ixlavio.android.model.Settings;
import com.ixlavio.android.model.TopPeopleInfo;
import com.ixlavio.android.model.UserData;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.model.VideoData;
import com.ixlavio.android.model.VideoInfo;
import com.ixlavio.android.util.AsyncNetworkThread.ResultTask;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.CountryDetector;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import me.pushy.sdk.Pushy;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

public class OncamService extends Service {
	public final static String TAG = OncamService.class.getSimpleName();

    /**
     * Clients registered through registerCallback, used only for broadcast replies such as the
     * session token. Every read and write is done inside synchronized(_callbacks), because binder
     * threads add and remove entries while notifyCallbacks walks them. Being a set, registering
     * the same callback object twice keeps a single entry, so it is notified once.
     */
    private Set<IOncamServiceCallback> _callbacks = new HashSet<IOncamServiceCallback>();

    /**
     * Worker that every perform method here, and wsCall, hands its ResultTask to. As the tasks are
     * written, call() holds the blocking API work, while onResult and onException turn its outcome
     * into the reply to the client.
     */
    private AsyncNetworkThread _netService = AsyncNetworkThread.getInstance("_netsvc");
    /**
     * Created with the service itself as context when the service object is constructed. Many
     * tasks ask it for checkConnectionWithFailureMessage before calling the API and throw
     * NetworkErrorException from call() when it reports no connection; tasks that skip the check
     * go straight to the API client.
     */
    private ConnectionDetector _connectionDetector = new ConnectionDetector(this);

    /**
     * Binder implementation returned from onBind. Its methods do no work themselves: each one
     * passes its arguments on, by position, to a method of the enclosing service, so a parameter
     * often has another name on the receiving side, and the replies arrive later through the
     * IOncamHTTPResponse the client passed in.
     */
    private IOncamService.Stub rpcImpl = new IOncamService.Stub() {

		// Adds a broadcast listener; the lock matches the one notifyCallbacks takes when it copies
		// the set, so the copy never sees a half-done insert.
		@Override
		public void registerCallback(IOncamServiceCallback cb) throws RemoteException {
			synchronized(_callbacks) {
				_callbacks.add(cb);
			}
		}

		// Removes a broadcast listener under the same lock; removing a callback that was never
		// registered leaves the set unchanged.
		@Override
		public void unregisterCallback(IOncamServiceCallback cb) throws RemoteException {
			synchronized(_callbacks) {
				_callbacks.remove(cb);
			}
		}

		// The stub's password arrives in performLoginOncam as fbAccessToken and its username as
		// email, so a caller must pass the access token and e-mail in those two slots.
		@Override
		public void loginOncam(OncamSession session, String password, String username,
				IOncamHTTPResponse requestCallback) {
			performLoginOncam(session, password, username, requestCallback);

		}

		// Positional forwarding: latitude becomes profileId, longitude becomes eventId, checkin
		// becomes webcamOn and location becomes imageData in performCheckInUser, which is the
		// order checkInUser on the API client takes.
		@Override
		public void checkInUser(int userid,int latitude,int longitude,
				boolean checkin, String location,
				IOncamHTTPResponse requestCallback) {

			performCheckInUser(userid,latitude,longitude,checkin,location,requestCallback);
		}

		// The ping value is received by performUserPing as checkinId, so it should be the check-in
		// id returned earlier by checkInUser under the key checkin_id.
		@Override
		public void userPing(int sessionUserID, int ping,
				IOncamHTTPResponse requestCallback) {
			performUserPing(sessionUserID, ping, requestCallback);
		}

		// Unlike most stub methods, this one takes no per-request callback: the token, or the
		// error, is broadcast to every registered IOncamServiceCallback, so a client must call
		// registerCallback before asking for a token.
		@Override
		public void requestSessionToken(int userID) {
			OncamApplication.log(5, TAG,
					"requestSessionToken: entering");
			performRequestSessionToken(userID);
		}

		// pageSize is forwarded into the userId parameter of performUpcomingEventsRequest, which
		// passes it as the first argument of getUpcomingEventsByHostId, and pageNumber becomes
		// pageNum.
		@Override
		public void getUpcomingEventsList(boolean cache, int pageSize, int pageNumber, IOncamHTTPResponse requestCallback) {
			performUpcomingEventsRequest(cache, pageSize, pageNumber, requestCallback);
		}

		// As with the upcoming list, pageSize is forwarded into the userId slot and ends up as the
		// second argument of getTopPeopleInfo, after the cache flag.
		@Override
		public void getTopEventsList(boolean cache, int pageSize, int pageNumber, IOncamHTTPResponse requestCallback) {
			performTopEventsRequest(cache, pageSize, pageNumber, requestCallback);
		}

		// pageSize lands in the userId parameter of performFollowersRequest, which calls
		// getFollowingInfoUncached with it, the session's user id and the page number.
		@Override
		public void getFollowersList(boolean cache, int pageSize, OncamSession session, int pageNumber, IOncamHTTPResponse requestCallback) {
			performFollowersRequest(cache, pageSize, session, pageNumber, requestCallback);
		}

		// Forwards to performFollowingsRequest, which calls getFollowersInfoUncached; pageSize
		// again fills the userId slot.
		@Override
		public void getFollowingsList(boolean cache, int pageSize, OncamSession session, int pageNumber, IOncamHTTPResponse requestCallback) {
			performFollowingsRequest(cache, pageSize, session, pageNumber, requestCallback);
		}

		@Override
		public void setFollowState(int userId, int otherUserId, boolean follow, IOncamHTTPResponse requestCallback) {
            performSetFollowState(userId, otherUserId, follow, requestCallback);
		}

		// pageSize fills the userId slot and pageNumber the page slot of
		// performFriendsEventsRequest.
		@Override
		public void getFriendsEventsList(boolean cache, int pageSize, int pageNumber, IOncamHTTPResponse requestCallback) {
			performFriendsEventsRequest(cache, pageSize, pageNumber, requestCallback);
		}

		// pageSize is passed to performSearchCategoriesRequest as its page argument; the request
		// itself takes no arguments.
		@Override
		public void getSearchCategoriesList(boolean cache, int pageSize, IOncamHTTPResponse requestCallback) {
			performSearchCategoriesRequest(cache, pageSize, requestCallback);
		}

		// The whole UserInfo is forwarded so the detailed result can carry it back in its userInfo
		// field.
		@Override
		public void getProfileInfo(boolean cache, UserInfo userInfo, IOncamHTTPResponse requestCallback) {
			performProfileInfoRequest(cache, userInfo, requestCallback);
		}

		@Override
		public void getProfileUserInfo(boolean cache, int userId, IOncamHTTPResponse requestCallback) {
			performProfileUserInfoRequest(cache, userId, requestCallback);
		}

		// city and country are received by performProfileSettingsRequest as imei and deviceToken
		// and passed to getSettings in those positions.
		@Override
		public void getProfileSettings(boolean cache, OncamSession session, int profileUserId, String city, String country, IOncamHTTPResponse requestCallback) {
			performProfileSettingsRequest(cache, session, profileUserId, city, country, requestCallback);
		}

		// Signs out with the device id taken from the passed session.
		@Override
		public void signOut(OncamSession session, IOncamHTTPResponse requestCallback) {
			performSignOut(session, requestCallback);
		}

		// Uses the same logout call as signOut, but regid is sent in the place where signOut sends
		// the session's device id.
		@Override
		public void signOutWithGCM(OncamSession session, String regid, IOncamHTTPResponse requestCallback) {
			performSignOutWithGCM(session, regid, requestCallback);
		}

		@Override
		public void updateFacebookSharingState(OncamSession session, boolean fbShareEnabled, IOncamHTTPResponse requestCallback) {
			performUpdateFacebookSettings(session, fbShareEnabled, requestCallback);
		}

		// twitterPassword arrives in performUpdateTwitterAccount as twitterId.
		@Override
		public void updateTwitterAccount(OncamSession session, String twitterUsername, String twitterPassword, IOncamHTTPResponse requestCallback) {
			performUpdateTwitterAccount(session, twitterUsername, twitterPassword, requestCallback);
		}

		@Override
		public void updateTwitterSharingState(OncamSession session, boolean twitterShareEnabled, IOncamHTTPResponse requestCallback) {
			performUpdateTwitterSettings(session, twitterShareEnabled, requestCallback);
		}

		// ggUsername, ggPassword and ggChannel are received as youtubeCode, youtubeAccessToken and
		// youtubeRefreshToken and passed to linkYoutube in that order.
		@Override
		public void updateGoogleAccount(OncamSession session, String ggUsername, String ggPassword, String ggChannel, IOncamHTTPResponse requestCallback) {
			performUpdateGoogleAccount(session, ggUsername, ggPassword, ggChannel, requestCallback);
		}

		@Override
		public void updateYoutubeSharingState(OncamSession session, boolean ggShareEnabled, IOncamHTTPResponse requestCallback) {
			performUpdateYoutubeSharingState(session, ggShareEnabled, requestCallback);
		}

		// The block-others flag is sent through setVideoRecordPrivacy.
		@Override
		public void updateBlockOthersState(OncamSession session, boolean blockOthers, IOncamHTTPResponse requestCallback) {
			performUpdateBlockOthersSettings(session, blockOthers, requestCallback);
		}

		// The TopPeopleInfo is forwarded so the detail result can keep a reference to it in
		// eventInfo, which performReserveSpotNotifyFacebook later depends on.
		@Override
		public void getTopEventDetails(boolean cache, OncamSession session, TopPeopleInfo details, IOncamHTTPResponse requestCallback) {
			performGetTopEventDetails(cache, session, details, requestCallback);
		}

		/* search function */
		@Override
		public void performSearch(boolean cache, OncamSession session,
				String searchKeywords, int searchType, Bundle data,
				IOncamHTTPResponse requestCallback) {
			// OncamService.this is needed because this stub method has the same name and
			// signature; an unqualified call would resolve to the stub method itself and recurse.
			// searchType is received as pageNo.
			OncamService.this.performSearch(cache, session, searchKeywords,
					searchType, data, requestCallback);
		}

		// Forwards the EventInfo so the detail result can carry it back in its eventInfo field.
		@Override
		public void getEventDetails(boolean cache, OncamSession session, EventInfo event, IOncamHTTPResponse requestCallback) {
			performGetEventDetails(cache, session, event, requestCallback);
		}

        // The online state becomes the success flag of onResult rather than a payload.
        @Override
        public void isUserOnline(int userId, IOncamHTTPResponse requestCallback) {
            performIsUserOnline(userId, requestCallback);
        }

        // Whether A follows B is reported as the success flag of onResult.
        @Override
        public void doesAFollowB(int userA_id, int userB_id,
                                 IOncamHTTPResponse requestCallback) {
            performDoesAFollowB(userA_id, userB_id, requestCallback);
        }

		// Positional forwarding: streamId becomes userId, userId becomes hostUser, check becomes
		// fbNotify and undoEvent becomes twtNotify in performSendPushNotification.
		@Override
		public void sendPushNotification(int streamId, int userId, boolean check, boolean undoEvent, IOncamHTTPResponse requestCallback) {
			performSendPushNotification(streamId, userId, check, undoEvent, requestCallback);

		}

		// pageSize fills the userId slot and pageNumber the pageId slot of performGetVideosList.
		@Override
		public void getVideosList(boolean cache, int pageSize, int pageNumber,
				IOncamHTTPResponse requestCallback) {
			performGetVideosList(cache, pageSize, pageNumber, requestCallback);

		}

		@Override
		public void deleteVideo(OncamSession session, int videoId,
				IOncamHTTPResponse requestCallback) {
			performDeleteVideo(session, videoId, requestCallback);

		}

		// The throws clause matches the stub signature; performReportInappropriate only posts a
		// task, so its outcome still arrives through requestCallback.
		@Override
		public void reportInappropriate(OncamSession session, int videoId,
				IOncamHTTPResponse requestCallback) throws RemoteException {
			performReportInappropriate(session, videoId, requestCallback);

		}

		// Forwards the reported profile id; the server's answer comes back as a string under the
		// key response.
		@Override
		public void reportInappropriateProfile(OncamSession session,
				int profileUserId, IOncamHTTPResponse requestCallback) throws RemoteException {
			performReportInappropriateProfile(session, profileUserId, requestCallback);

		}

		@Override
		public void performPeopleSearchByCategory(boolean cache,
				OncamSession session, Category category, int pageSize,
				Bundle data, IOncamHTTPResponse requestCallback) {
			// Qualified with OncamService.this because the stub method shares this name; pageSize
			// is received as pageNo and data is echoed back as the reply Bundle.
			OncamService.this.performPeopleSearchByCategory(cache, session, category, pageSize, data, requestCallback);

		}

		@Override
		public void performEventsSearchByCategory(boolean cache,
				OncamSession session, Category category, int pageSize,
				Bundle data, IOncamHTTPResponse requestCallback) {
			// Same qualification reason as the people search; the category's id field, not its
			// value, is sent for events.
			OncamService.this.performEventsSearchByCategory(cache, session, category, pageSize, data, requestCallback);

		}

		// The EventDetailInfo supplies both the entity id and the host user id sent with the
		// reservation.
		@Override
		public void reserveSpot(EventDetailInfo details, OncamSession session,
				IOncamHTTPResponse requestCallback) {
			performReserveSpot(details, session, requestCallback);

		}

		// The details must carry a TopPeopleInfo in eventInfo, as performGetTopEventDetails
		// produces, because performReserveSpotNotifyFacebook casts it.
		@Override
		public void reserveSpotNotifyFacebook(EventDetailInfo details,
				OncamSession session, IOncamHTTPResponse requestCallback) {
			performReserveSpotNotifyFacebook(details, session, requestCallback);

		}

		// Positional forwarding: description becomes from_date, address becomes to_date,
		// privacyLevel becomes cat_id, timezoneId becomes base64Image and privacy becomes id in
		// performCreateEvent.
		@Override
		public void createEvent(OncamSession session, String title,
				String description, String address, int privacyLevel,
				String timezoneId, int privacy,
				IOncamHTTPResponse requestCallback) {
			performCreateEvent(session, title, description, address, privacyLevel, timezoneId, privacy, requestCallback);

		}

		@Override
		public void deleteEvent(OncamSession session, int eventId,
				IOncamHTTPResponse requestCallback) {
			performDeleteEvent(session, eventId, requestCallback);

		}

		// Accepts http, https, content or plain file paths; performGetBitmap picks the loading
		// route from the prefix.
		@Override
		public void getBitmap(String imgUrl, IOncamHTTPResponse requestCallback) {
			performGetBitmap(imgUrl,requestCallback);

		}

		// Positional forwarding: firstName fills userName, lastName fills firstName, address fills
		// lastName, about fills shortBio, headline fills location, phone fills dob and keywords
		// fills website in performUpdateProfileInfo.
		@Override
		public void updateProfileInfo(OncamSession session, String firstName, String lastName,
				String address, String about, String headline, String phone, String keywords,
				IOncamHTTPResponse requestCallback) {
			performUpdateProfileInfo(session, firstName, lastName, address, about, headline, phone, keywords, requestCallback);

		}

		@Override
		public void reg_gcm(int id, String user_id, String registration_id, String dev_type) throws RemoteException {
			// The arguments become userId, imei, deviceToken and deviceOs; no callback exists, so
			// the client is never told whether registration succeeded.
			OncamService.this.perform_GCMREG(id, user_id, registration_id, dev_type);

		}

		@Override
		public void verifyMobileToken(OncamSession session, String token,
				IOncamHTTPResponse requestCallback) {
			// The token is checked for the session's user; the verdict comes back under the key
			// status.
			performVerifyMobileToken(session, token, requestCallback);

		}

		@Override
		public void getMobileToken(OncamSession session,
				IOncamHTTPResponse requestCallback) throws RemoteException {
			// Goes through country detection before any web call, so the reply is delayed until
			// the detector answers.
			performGetMobileToken(session, requestCallback);

		}

		@Override
		public void isVerifyMobile(OncamSession session,
				IOncamHTTPResponse requestCallback) {
			// The verified state becomes the success flag of onResult.
			performIsMobileVerified(session, requestCallback);

		}

		@Override
		public void sendContacts(OncamSession session, String algorithm,
				IOncamHTTPResponse requestCallback) {
			// algorithm is received as the data payload of performSendContacts.
			performSendContacts(session, algorithm, requestCallback);

		}

		@Override
		public void getContacts(OncamSession session, String algorithm,
				IOncamHTTPResponse requestCallback) {
			// algorithm is received as device_id in performGetContacts.
			performGetContacts(session, algorithm, requestCallback);

		}

		@Override
		public void inviteByEmail(OncamSession session, String email,
				String handle, IOncamHTTPResponse requestCallback) {
			// email becomes data and handle becomes customMsg.
			performInviteByEmail(session, email, handle, requestCallback);

		}

		@Override
		public void inviteByContacts(OncamSession session, String contacts,
				String handle, IOncamHTTPResponse requestCallback) {
			// contacts becomes data and handle becomes customMsg, matching the e-mail invitation.
			performInviteByContacts(session, contacts, handle, requestCallback);

		}

		@Override
		public void inviteByOncam(OncamSession session, String email,
				IOncamHTTPResponse requestCallback) {
			// email is received as data in performInviteByOncam.
			performInviteByOncam(session, email, requestCallback);

		}

		@Override
		public void signupOncam(String userName, String email,
				String password, String firstName, String lastName,
				int day, int month, int year, String gender,
				String deviceId, String imei, String type, IOncamHTTPResponse requestCallback) {
			// All thirteen values are forwarded in the same order performOncamReg declares them.
			performOncamReg(userName, email, password, firstName, lastName, day, month, year, gender, deviceId, imei, type, requestCallback);

		}

		@Override
		public void forgotPassOncam(String email,
				IOncamHTTPResponse requestCallback) {
			performOncamforgotPass(email, requestCallback);

		}

		@Override
		public void retrievePassOncam(String email,
				IOncamHTTPResponse requestCallback) {
			performOncamRetrievePass(email, requestCallback);

		}

		@Override
		public void login(String email, String password,
				IOncamHTTPResponse requestCallback) {
			performLogin(email, password, requestCallback);

		}

		@Override
		public void turnOnNotification(OncamSession session, String imei,
				String deviceToken, String os, IOncamHTTPResponse requestCallback) {
			// Forwards the device identifiers unchanged to performTurnon.
			performTurnon(session, imei, deviceToken, os, requestCallback);

		}

		@Override
		public void turnOffNotification(OncamSession session, String id,
				IOncamHTTPResponse requestCallback) {
			// id is received as imei in performTurnoff.
			performTurnoff(session, id, requestCallback);

		}

		@Override
		public void markAllNotificationsAsRead(OncamSession session,
				String id, IOncamHTTPResponse requestCallback) {
			// id is received as imei; a null requestCallback is tolerated by
			// performMarkAllNotificationsAsRead.
			performMarkAllNotificationsAsRead(session, id, requestCallback);

		}

		@Override
		public void getNotificationsCount(OncamSession session, IOncamHTTPResponse requestCallback) {
			// The count comes back in a Bundle under notif_count; a null callback is tolerated.
			performGetNotificationsCount(session, requestCallback);

		}

		@Override
		public void v4_getUpcomingEventsList(boolean cache, int pageSize, String accessToken, int pageNumber, IOncamHTTPResponse requestCallback) {
			// pageSize fills userId and accessToken fills recordType in
			// v4_performUpcomingEventsRequest.
			v4_performUpcomingEventsRequest(cache, pageSize, accessToken, pageNumber, requestCallback);
		}

		@Override
		public void v4_getLiveEventsList(boolean cache, int pageSize, String accessToken, int pageNumber, IOncamHTTPResponse requestCallback) {
			// pageSize fills userId and accessToken fills recordType, mirroring the upcoming list.
			v4_performLiveEventsRequest(cache, pageSize, accessToken, pageNumber, requestCallback);
		}

		@Override
		public void v4_getFavoriteUsersList(boolean cache, int pageSize, IOncamHTTPResponse requestCallback) {
			// pageSize is received as the userId argument of getFavoriteUsers.
			v4_performFavoriteUsersRequest(cache, pageSize, requestCallback);
		}

		@Override
		public void v4_getFriendUsersList(boolean cache, int pageSize, IOncamHTTPResponse requestCallback) {
			// pageSize is received as the userId argument of getFriendUsers.
			v4_performFriendUsersRequest(cache, pageSize, requestCallback);
		}

		@Override
		public void v4_getBlockedUsersList(boolean cache, int pageSize, int pageNumber, IOncamHTTPResponse requestCallback) {
			// pageSize fills userId and pageNumber fills pageNum.
			v4_performBlockedUsersRequest(cache, pageSize, pageNumber, requestCallback);
		}

		@Override
		public void v4_getBlockedUnblockedUsersList(boolean cache, int pageSize, int pageNumber, String userName, IOncamHTTPResponse requestCallback) {
			// pageSize fills userId, pageNumber fills pageNum and userName is used as the search
			// text.
			v4_performBlockedUnblockedUsersRequest(cache, pageSize, pageNumber, userName, requestCallback);
		}

		@Override
		public void v4_blockUser(boolean cache, OncamSession session, int userId, IOncamHTTPResponse requestCallback) {
			v4_performBlockUser(cache, session, userId, requestCallback);
		}

		@Override
		public void v4_unblockUser(boolean cache, OncamSession session, int userId, IOncamHTTPResponse requestCallback) {
			v4_performUnblockUser(cache, session, userId, requestCallback);
		}

		@Override
		public void v4_setWhenMyContactsCallMe(boolean cache, OncamSession session, boolean enable, IOncamHTTPResponse requestCallback) {
			v4_performSetWhenMyContactsCallMe(cache, session, enable, requestCallback);
		}

		@Override
		public void v4_setWhenMyContactsCreateEvents(boolean cache, OncamSession session, boolean enable, IOncamHTTPResponse requestCallback) {
			v4_performSetWhenMyContactsCreateEvents(cache, session, enable, requestCallback);
		}

		@Override
		public void v4_setWhenMyContactsTextMessageMe(boolean cache, OncamSession session, boolean enable, IOncamHTTPResponse requestCallback) {
			v4_performSetWhenMyContactsTextMessageMe(cache, session, enable, requestCallback);
		}

		@Override
		public void v4_setWhenPeopleIFollowGoOn(boolean cache, OncamSession session, boolean enable, IOncamHTTPResponse requestCallback) {
			v4_performSetWhenPeopleIFollowGoOn(cache, session, enable, requestCallback);
		}

		@Override
		public void v4_setNotifyMyFollowersWhenIGoOn(boolean cache, OncamSession session, boolean enable, IOncamHTTPResponse requestCallback) {
			v4_performSetNotifyMyFollowersWhenIGoOn(cache, session, enable, requestCallback);
		}

		@Override
		public void v4_switchPublicPrivateCall(int streamId, int streamUserId, boolean isPrivate, IOncamHTTPResponse requestCallback) {
			// streamId becomes userId, streamUserId becomes privateCallId and isPrivate becomes
			// publicToPrivate.
			v4_performSwitchPublicPrivateCall(streamId, streamUserId, isPrivate, requestCallback);
		}

		@Override
		public void v4_startPrivateCall(int streamId, int fromUserId, IOncamHTTPResponse requestCallback) {
			// streamId becomes caller_id and fromUserId becomes receiver_id; the new call id
			// returns under private_call_id.
			v4_performStartPrivateCall(streamId, fromUserId, requestCallback);
		}

		@Override
		public void v4_rejectPrivateCall(int streamId, int eventId, int fromUserId, IOncamHTTPResponse requestCallback) {
			// streamId, eventId and fromUserId become caller_id, receiver_id and privateCallId.
			v4_performRejectPrivateCall(streamId, eventId, fromUserId, requestCallback);
		}

		@Override
		public void v4_cancelPrivateCall(int streamId, int eventId, int fromUserId, IOncamHTTPResponse requestCallback) {
			// streamId, eventId and fromUserId become inviterUserId, privatecallOwnerId and
			// privateCallId.
			v4_performCancelPrivateCall(streamId, eventId, fromUserId, requestCallback);
		}

		@Override
		public void v4_joinPrivateCall(int streamId, int[] invitedUsers, int userId, IOncamHTTPResponse requestCallback) {
			// invitedUsers becomes receiverIdsArray and userId becomes privateCallId; a null array
			// is replaced by an empty one downstream.
			v4_performJoinPrivateCall(streamId, invitedUsers, userId, requestCallback);
		}

		@Override
		public void v4_removePrivateCall(int streamId, int eventId, int userId,
				IOncamHTTPResponse requestCallback) {
			// streamId, eventId and userId become callerId, receiverId and privateCallId.
			v4_performRemovePrivateCall(streamId, eventId, userId, requestCallback);
		}

		@Override
		public void v4_forwardCall(int userId, String phoneNumber, IOncamHTTPResponse requestCallback) {
			// phoneNumber is received as publicCallId.
			v4_performForwardCall(userId, phoneNumber, requestCallback);
		}

		@Override
		public void v4_pushNotificationToUser(int userId, String userid, IOncamHTTPResponse requestCallback) {
			// The string userid is received as the message text sent by pushNotificationToUser.
			v4_performPushNotificationToUser(userId, userid, requestCallback);
		}

		@Override
		public void v4_sendInvitationJoinLivePublicCall(int userId, int[] invitedUserIds, IOncamHTTPResponse requestCallback) {
			// invitedUserIds is received as buffer and sent unchanged.
			v4_performSendInvitationJoinLivePublicCall(userId, invitedUserIds, requestCallback);
		}

		@Override
		public void v4_startPublicCall(int userId, boolean isPublic, IOncamHTTPResponse requestCallback) {
			// isPublic is received as isFan in v4_performStartPublicCall.
			v4_performStartPublicCall(userId, isPublic, requestCallback);
		}

		@Override
		public void v4_endPublicCall(int userId, int streamId, IOncamHTTPResponse requestCallback) {
			// userId and streamId become user_id and call_id.
			v4_performEndPublicCall(userId, streamId, requestCallback);
		}

		@Override
		public void v4_uploadCustomerCanvasImage(boolean cache, OncamSession session, byte[] bytes,
				String base64encodedBytes, IOncamHTTPResponse requestCallback) {
			// bytes become rawCanvas and base64encodedBytes is received as defaultUrl, replaced by
			// an empty string when null.
			v4_performUploadCustomerCanvasImage(cache, session, bytes, base64encodedBytes, requestCallback);
		}

		@Override
		public void v4_uploadCustomerProfileImage(boolean cache, OncamSession session, byte[] bytes,
				String base64encodedBytes, IOncamHTTPResponse requestCallback) {
			// bytes become profileUrl and base64encodedBytes is received as oldUrl, replaced by an
			// empty string when null.
			v4_performUploadCustomerProfileImage(cache, session, bytes, base64encodedBytes, requestCallback);
		}

		@Override
		public void v4_createEvent(OncamSession session, int eventTypeId, String eventTypeName, String title, String description,
				byte[] image, String latitude, String longitude, String timezoneId, IOncamHTTPResponse requestCallback) {
			// Forwarded by position: eventTypeName becomes title, title becomes startDate,
			// description becomes endDate, image becomes rawImage, latitude becomes description,
			// longitude becomes location and timezoneId becomes mediaPage.
			v4_performCreateEvent(session, eventTypeId, eventTypeName, title, description, image,
					latitude, longitude, timezoneId, requestCallback);
		}

		@Override
		public void v4_createPrivateEvent(OncamSession session, int eventTypeId, String eventTypeName, String title,
				String description, byte[] image, String latitude, String longitude, String timezoneId, int[] invitedUserIds, boolean notifyFacebook,
				IOncamHTTPResponse requestCallback) {
			// Same positional shift as v4_createEvent, plus invitedUserIds becoming
			// inviteeContacts and notifyFacebook becoming sendPushnotification.
			v4_performCreatePrivateEvent(session, eventTypeId, eventTypeName, title, description, image,
					latitude, longitude, timezoneId, invitedUserIds, notifyFacebook, requestCallback);
		}

		@Override
		public void v4_getLiveEventsListByHashtag(boolean cache, int pageSize, int pageNumber,
				String searchString, IOncamHTTPResponse requestCallback) {
			// pageSize becomes startIndex and pageNumber becomes pageSize in the hashtag request.
			v4_performLiveEventsByHashtagRequest(cache, pageSize, pageNumber, searchString, requestCallback);
		}

		@Override
		public void v4_getUpcomingEventsListByHashtag(boolean cache, int pageSize, int pageNumber,
				String searchString, IOncamHTTPResponse requestCallback) {
			// Same shift as the live hashtag list: pageSize is the start index and pageNumber the
			// page size.
			v4_performUpcomingEventsByHashtagRequest(cache, pageSize, pageNumber, searchString, requestCallback);
		}

		@Override
		public void v4_getNewsFeed(boolean cache, OncamSession session, int pageSize,
				IOncamHTTPResponse requestCallback) {
			// pageSize is received as startIndex for getNewsFeed.
			v4_performGetNewsFeed(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_getProfileNewsFeed(boolean cache, int accountId, int pageSize,
				IOncamHTTPResponse requestCallback) {

		}

		@Override
		public void v4_getReplayVideos(boolean cache, OncamSession session, int pageSize,
				IOncamHTTPResponse requestCallback) {
			// pageSize is received as pageId for getReplayVideos.
			v4_performGetReplayVideos(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_getMyFriendsLiveEvents(boolean cache, OncamSession session, int pageSize,
				IOncamHTTPResponse requestCallback) {
			// pageSize is received as startIndex for getMyFriendsLiveEvents.
			v4_performGetMyFriendsLiveEvents(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_findPeopleToList(boolean cache, OncamSession session,
				String searchString, int pageSize,
				IOncamHTTPResponse requestCallback) {
			// searchString becomes keyword and pageSize becomes startIndex.
			v4_performFindPeopleToList(cache, session, searchString, pageSize, requestCallback);
		}

		@Override
		public void v4_setVideoSpam(boolean cache, OncamSession session,
				int streamSessionId, IOncamHTTPResponse requestCallback) {
			// streamSessionId is received as vvideo_id and marked as spam for the session's user.
			v4_performSetVideoSpam(cache, session, streamSessionId, requestCallback);
		}

		@Override
		public void v4_setVideoPrivacy(OncamSession session,
				int streamSessionId, int privacy,
				IOncamHTTPResponse requestCallback) {
			// streamSessionId becomes video_id; the server's string reply comes back under
			// response.
			v4_performSetVideoPrivacy(session, streamSessionId, privacy, requestCallback);
		}

		@Override
		public void v4_setVideoViewed(OncamSession session,
				int streamSessionId, IOncamHTTPResponse requestCallback) {
			// streamSessionId becomes video_id; the reply string arrives under response.
			v4_performSetVideoViewed(session, streamSessionId, requestCallback);
		}

		@Override
		public void v4_setGroupName(int userId, int groupId, String name,
				IOncamHTTPResponse requestCallback) {
			// Forwards userId, groupId and name in the order setGroupName takes them.
			v4_performSetGroupName(userId, groupId, name, requestCallback);
		}

		@Override
		public void v4_setGroupPhoto(String name, int userId,
				byte[] base64DecodedBytes,
				IOncamHTTPResponse requestCallback) {
			// name becomes uid, userId becomes video_id and the bytes become video_photo.
			v4_performSetGroupPhoto(name, userId, base64DecodedBytes, requestCallback);
		}
		@Override
		public void v4_createGroup(String name, int groupId,
				byte[] base64DecodedBytes,
				IOncamHTTPResponse requestCallback) {
			// name becomes uid, groupId becomes video_id and the bytes become video_photo,
			// matching setGroupPhoto's layout.
			v4_performCreateGroup(name, groupId, base64DecodedBytes, requestCallback);
		}

		@Override
		public void v4_setLike(int userId, int commentId, int type,
				IOncamHTTPResponse requestCallback) {
			// commentId becomes like_user_id and type becomes like_status_id.
			v4_performSetLike(userId, commentId, type, requestCallback);
		}

		@Override
		public void v4_setUnlike(int userId, int commentId, int type,
				IOncamHTTPResponse requestCallback) {
			// commentId becomes unlike_user_id and type becomes unlike_status_id.
			v4_performSetUnlike(userId, commentId, type, requestCallback);
		}

		@Override
		public void v4_setComment(int userId, int commentId, int type,
				String message, IOncamHTTPResponse requestCallback) {
			// commentId becomes comment_user_id, type becomes comment_status_id and message
			// becomes comment.
			v4_performSetComment(userId, commentId, type, message, requestCallback);
		}

		@Override
		public void v4_deleteComment(int userId, int commentId, int page,
				IOncamHTTPResponse requestCallback) {
			 // commentId becomes comment_id and page becomes user_comment_id.
			 v4_performDeleteComment(userId, commentId, page, requestCallback);
		}

		@Override
		public void v4_getLike(int userId, int commentId, int page, int type,
				IOncamHTTPResponse requestCallback) {
			// commentId becomes like_status_id, page becomes like_user_id and type becomes
			// page_id.
			v4_performGetLike(userId, commentId, page,type, requestCallback);
		}

		@Override
		public void v4_getComment(int userId, int commentId, int page, int type,
				IOncamHTTPResponse requestCallback) {
			// commentId becomes comment_status_id, page becomes comment_user_id and type becomes
			// page_id.
			v4_performGetComment(userId, commentId, page,type, requestCallback);
		}

		@Override
		public void v4_getPeopleList(boolean cache, OncamSession session,
				String searchString, int pageSize,
				IOncamHTTPResponse requestCallback) {
			// searchString becomes filter and pageSize becomes pageId; the cache flag also reaches
			// getPeopleList.
			v4_performGetPeopleList(cache, session, searchString, pageSize, requestCallback);
		}

		@Override
		public void v4_callForwarding(boolean cache, OncamSession session,
				int streamId, int enblDsbl, String number, String callerId,
				IOncamHTTPResponse requestCallback) {
			// streamId, enblDsbl, number and callerId become host_user_id, number_user_id,
			// private_message and private_state_message.
			v4_performCallForwarding(cache, session, streamId, enblDsbl, number, callerId, requestCallback);
		}

		@Override
		public void v4_getDroppedInUsersList(boolean cache, OncamSession session,
				int pageSize, IOncamHTTPResponse requestCallback) {
			// pageSize is received as pageId.
			v4_performGetDroppedInUsersList(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_dropinUser(boolean cache, int userId, OncamSession session,
				int droppedInStream, String userName,
				IOncamHTTPResponse requestCallback) {
			// droppedInStream becomes dropin_user_id and userName becomes complain; userId fills
			// airTrack.
			v4_performDropinUser(cache, userId, session, droppedInStream, userName, requestCallback);
		}

		@Override
		public void v4_setPublicCallNotificationWhenAppIsOpen(boolean cache, OncamSession session,
				int pnValue, boolean pnStatus, IOncamHTTPResponse requestCallback) {
			// pnValue becomes user_id and pnStatus becomes showCallPage.
			v4_performSetPublicCallNotificationWhenAppIsOpen(cache, session, pnValue, pnStatus, requestCallback);
		}

		@Override
		public void v4_setPublicCallNotificationWhenAppIsMinimizedAndClosed(boolean cache,
				OncamSession session, int pnValue, boolean pnStatus,
				IOncamHTTPResponse requestCallback) {
			// Same mapping as the open-app setting: pnValue becomes user_id and pnStatus becomes
			// showCallPage.
			v4_performSetPublicCallNotificationWhenAppIsMinimizedAndClosed(cache, session, pnValue, pnStatus, requestCallback);
		}

		@Override
		public void v4_getAutocompleteHashtag(boolean cache, OncamSession session, String hashtag,
				IOncamHTTPResponse requestCallback) {
			// Uses the cached autocomplete lookup for the session's user.
			v4_performGetAutocompleteHashtag(cache, session, hashtag, requestCallback);
		}

		@Override
		public void v4_getTopHashtag(boolean cache, OncamSession session,
				IOncamHTTPResponse requestCallback) {
			// Asks for the cached top hashtags of the session's user.
			v4_performGetTopHashtag(cache, session, requestCallback);
		}

		@Override
		public void v4_findUserdataToList(boolean cache, OncamSession session,
				String keyword, int page, IOncamHTTPResponse requestCallback) {
			// Forwards keyword and page unchanged.
			v4_performFindUserdataToList(cache, session, keyword, page, requestCallback);
		}

		@Override
		public void v4_findReplayVideos(boolean cache, OncamSession session,
				String hashtags, int page, IOncamHTTPResponse requestCallback) {
			// hashtags and page are forwarded as the filter and pageId of findReplayVideosCached.
			v4_performReplayVideos(cache, session, hashtags, page, requestCallback);
		}

		@Override
		public void v4_getRecommendedUsers(boolean cache, OncamSession session,
				int userId, IOncamHTTPResponse requestCallback) {
			// userId is received as pageId for getRecommendedUsers.
			v4_performGetRecommendedUsers(cache, session, userId, requestCallback);
		}

		@Override
		public void v4_setWhenPeopleFollowMe(boolean cache,
				OncamSession session, boolean enable,
				IOncamHTTPResponse requestCallback) {
			// Forwards the follow-notification switch for the session's user.
			v4_performSetWhenPeopleFollowMe(cache, session, enable, requestCallback);
		}

		@Override
		public void v4_getFavoritePeopleAndFollowing(boolean cache,
				OncamSession session, int pageSize,
				IOncamHTTPResponse requestCallback) {
			// pageSize is received as pageId.
			v4_performGetFavoritePeopleAndFollowing(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_setYoutubeLiveStreaming(OncamSession session,
				String googleUserName, boolean enable,
				IOncamHTTPResponse requestCallback) {
			// googleUserName is received as video_streaming_url.
			v4_performSetYoutubeLiveStreaming(session, googleUserName, enable, requestCallback);
		}

		@Override
		public void v4_getProfileGrid(boolean cache, OncamSession session, String userId, int imageSize, int mediaType,
				IOncamHTTPResponse requestCallback) {
			// userId becomes nextRecordType, imageSize becomes startFrom and mediaType becomes
			// profile_id.
			v4_performGetProfileGrid(cache, session, userId, imageSize, mediaType, requestCallback);
		}

		@Override
		public void v4_authenticateCall(OncamSession session,
				int streamType, int streamStatus,
				IOncamHTTPResponse requestCallback) {
			// streamType becomes user_profile_id and streamStatus becomes private_call_id.
			v4_performAuthenticateCall(session, streamType, streamStatus, requestCallback);
		}

		@Override
		public void v4_authenticateDropin(OncamSession session,
				int streamType, int streamStatus,
				IOncamHTTPResponse requestCallback) {
			// streamType becomes user_profile_id and streamStatus becomes dropin_call_id.
			v4_performAuthenticateDropin(session, streamType, streamStatus, requestCallback);
		}

		@Override
		public void v4_startDropinCall(OncamSession session, int status,
				IOncamHTTPResponse requestCallback) {
			// status is received as user_profile_id; success is reported only when the returned
			// call id is not 0.
			v4_performStartDropinCall(session, status, requestCallback);
		}

		@Override
		public void v4_rejectDropinCall(OncamSession session, int status,
				long visitedUserIds, IOncamHTTPResponse requestCallback) {
			// status becomes user_profile_id and the long visitedUserIds becomes dropin_call_id.
			v4_performRejectDropinCall(session, status, visitedUserIds, requestCallback);
		}

		@Override
		public void v4_cancelDropinCall(OncamSession session, int status,
				int streamSessionId, IOncamHTTPResponse requestCallback) {
			// status becomes user_profile_id and streamSessionId becomes dropin_call_id.
			v4_performCancelDropinCall(session, status, streamSessionId, requestCallback);

		}

		@Override
		public void v4_getProfileImageByProfileId(OncamSession session,
				int accountId, IOncamHTTPResponse requestCallback) {
			// accountId becomes user_profile_id; the session is passed along but the lookup uses
			// only the id.
			v4_performGetProfileImageByProfileId(session, accountId, requestCallback);
		}

		@Override
		public void v4_createHashtagByEventId(OncamSession session,
				String hashtagName, int streamSessionId,
				IOncamHTTPResponse requestCallback) {
			// hashtagName becomes hashtag and streamSessionId becomes event_id.
			v4_performCreateHashtagByEventId(session, hashtagName, streamSessionId, requestCallback);
		}

		@Override
		public void v4_setLiveCallHashtag(OncamSession session, int[] streamSessionIds, String hashtagName,
				boolean startStatus, IOncamHTTPResponse requestCallback) {
			// streamSessionIds becomes receiverIdsArray and startStatus becomes isPublic.
			v4_performSetLiveCallHashtag(session, streamSessionIds, hashtagName, startStatus, requestCallback);
		}

		@Override
		public void v4_getLiveCallHashtag(int streamSessionId, IOncamHTTPResponse requestCallback) {
			// streamSessionId is received as host_id; the hashtag comes back under the key
			// hashtag.
			v4_performGetLiveCallHashtag(streamSessionId, requestCallback);
		}

		// Forwards the cache flag, session and hashtag text to the cached autocomplete.
		@Override
		public void v4_hashtagAutocomplete(boolean cache, OncamSession session, String hashtagString,
				IOncamHTTPResponse requestCallback) {
			v4_performHashtagAutocomplete(cache, session , hashtagString, requestCallback);
		}

		@Override
		public void v4_registerDevice(int userId, String token, String regId, String osVersionReleaseNumber,
				String dot, String major, String minor, String dotOs, String manufacturer, IOncamHTTPResponse requestCallback) {
			// Forwarded by position: token becomes deviceToken, regId osVersion,
			// osVersionReleaseNumber deviceMake, dot deviceModel, major deviceWifiMac, minor
			// deviceLanguage, dotOs deviceLocation and manufacturer imei.
			v4_performRegisterDevice(userId, token, regId, osVersionReleaseNumber, dot, major, minor, dotOs,
					manufacturer, requestCallback);
		}

		@Override
		public void v4_syncNotificationSettings(FollowerInfo[] settings, IOncamHTTPResponse requestCallback) {
			// Passes the whole settings array to syncNotificationSettings.
			v4_performSyncNotificationSettings(settings, requestCallback);
		}

		@Override
		public void v4_getNotificationSettings(IOncamHTTPResponse requestCallback) {
			// The stored settings come back as an array through onBulkResult.
			v4_performGetNotificationSettings(requestCallback);
		}

		@Override
		public void v4_toggleNotificationSettingsForSingleRecord(FollowerInfo settings, IOncamHTTPResponse requestCallback) {
			// Sends a single FollowerInfo record to be toggled.
			v4_performToggleNotificationSettingsForSingleRecord(settings, requestCallback);
		}

		@Override
		public void v4_getNotificationSettingsForSingleRecord(int userId, IOncamHTTPResponse requestCallback) {
			// Fetches the notification settings kept for one user id.
			v4_performGetNotificationSettingsForSingleRecord(userId, requestCallback);
		}

		@Override
		public void v4_deleteProfileNewsFeed(OncamSession account, int accountId, IOncamHTTPResponse requestCallback) {
			// accountId is received as newsFeedId.
			v4_performDeleteProfileNewsFeed(account, accountId, requestCallback);
		}

		@Override
		public void v4_getUserProfileFeedData(boolean cache, OncamSession account, int accountId,
				int pageSize, IOncamHTTPResponse requestCallback) {
			// accountId becomes profile_id and pageSize becomes page.
			v4_performGetUserProfileFeedData(cache, account, accountId, pageSize, requestCallback);
		}

		@Override
		public void v4_getUserProfileGridData(OncamSession account, int accountId,
				String userId, int imageSize, IOncamHTTPResponse requestCallback) {
			// accountId becomes profile_id, userId becomes data_type and imageSize becomes page.
			v4_performGetUserProfileGridData(account, accountId, userId, imageSize, requestCallback);
		}

		@Override
		public void v4_getLiveUpcomingReplayPeopleBeforeSearch(OncamSession account, IOncamHTTPResponse requestCallback) {
			// Loads the pre-search overview for the session's user.
			v4_performGetLiveUpcomingReplayPeopleBeforeSearch(account, requestCallback);
		}

		@Override
		public void v4_getLiveUpcomingReplayPeopleSearch(OncamSession account, String searchString, int page,
				IOncamHTTPResponse requestCallback) {
			// searchString and page are forwarded unchanged; the API receives them as page then
			// search.
			v4_performGetLiveUpcomingReplayPeopleSearch(account, searchString, page, requestCallback);
		}

		@Override
		public void v4_getVideosByUserID(int userId, int streamSessionId, IOncamHTTPResponse requestCallback) {
			// streamSessionId is received as page.
			v4_performGetVideosByUserID(userId, streamSessionId, requestCallback);
		}

		@Override
		public void v4_getTopUsers(OncamSession account, int pageSize, IOncamHTTPResponse requestCallback) {
			// pageSize is received as page_limit.
			v4_performGetTopUsers(account, pageSize, requestCallback);
		}

        @Override
        public void v4_getPublicCallNotificationsSettingsList(boolean cache, int id, OncamSession account, int pageSize, IOncamHTTPResponse requestCallback) {
            // id becomes userId and pageSize becomes pageNum, while the session supplies the
            // second user id.
            v4_performGetPublicCallNotificationsSettingsList(cache, id, account, pageSize, requestCallback);
        }

        @Override
        public void v4_pnMarkRead(String token, int userId, IOncamHTTPResponse requestCallback) {
            // userId is received as count for pnMarkRead.
            v4_performPnMarkRead(token, userId, requestCallback);
        }

        @Override
        public void v4_disablePn(int userId, String token, String deviceId, int osVersionCode, String lang, IOncamHTTPResponse requestCallback) {
            // token becomes locale, deviceId becomes deviceToken, osVersionCode becomes badge and
            // lang becomes platform.
            v4_performDisablePn(userId, token, deviceId, osVersionCode, lang, requestCallback);
        }

        @Override
        public void v4_enablePn(int userId, String token, String deviceId, String lang, IOncamHTTPResponse requestCallback) {
            // token becomes locale, deviceId becomes deviceToken and lang becomes platform,
            // mirroring disablePn.
            v4_performEnablePn(userId, token, deviceId, lang, requestCallback);
        }

        @Override
        public void v4_joinGroup(int userId, String groupId, IOncamHTTPResponse requestCallback) {
            // userId and groupId become user_profile_id and group_id.
            v4_performJoinGroup(userId, groupId, requestCallback);
        }

        @Override
        public void v4_exitGroup(int userId, String groupId, IOncamHTTPResponse requestCallback) {
            // userId and groupId become user_profile_id and group_id.
            v4_performExitGroup(userId, groupId, requestCallback);
        }

        @Override
        public void v4_setDropInOnMe(int userId, int userIds, String arrayIds, IOncamHTTPResponse requestCallback) {
            // userIds becomes followingUserId and arrayIds becomes dropInst.
            v4_performSetDropInOnMe(userId, userIds, arrayIds, requestCallback);
        }

        @Override
        public void v4_getOtherUserProfile(int viewerId, int userId, IOncamHTTPResponse requestCallback) {
            // viewerId becomes userId and userId becomes followingUserId.
            v4_performGetOtherUserProfile(viewerId, userId, requestCallback);
        }

        @Override
        public void v4_getAggregatedNotificationsByNotificationType(int userId, String type, int version, int ntype, IOncamHTTPResponse requestCallback) {
            // type becomes activityType, version becomes page and ntype becomes limit.
            v4_performGetAggregatedNotificationsByNotificationType(userId, type, version, ntype, requestCallback);
        }

        @Override
        public void v4_getAggregatedNotifications(int userId, int fromId, int readVersion, IOncamHTTPResponse requestCallback) {
            // fromId becomes page and readVersion becomes limit.
            v4_performGetAggregatedNotifications(userId, fromId, readVersion, requestCallback);
        }

    @Override
    public void v4_uploadAudioMessageToXmppServer(int sessionUserID, byte[] bytes, String audioFileName, String xmppRoomServer, IOncamHTTPResponse requestCallback) {
		// audioFileName becomes filePath and xmppRoomServer becomes to_user_profile_id.
		v4_performUploadAudioMessageToXmppServer(sessionUserID, bytes, audioFileName, xmppRoomServer, requestCallback);
	}
	
	@Override
	public void v4_uploadAudioMessageFileToXmppServer(int sessionUserID, String audioFilePath, String audioFileName, String xmppRoomServer, IOncamHTTPResponse requestCallback) {
		// audioFilePath becomes file, audioFileName becomes filePath and xmppRoomServer becomes
		// to_user_profile_id.
		v4_performUploadAudioMessageFileToXmppServer(sessionUserID, audioFilePath, audioFileName, xmppRoomServer, requestCallback);
	}
	
	@Override
	public void v4_uploadAudioMessage(int sessionUserID, byte[] recordedData, String audioRecordedFile, IOncamHTTPResponse requestCallback) {
		// audioRecordedFile is received as to_user_id.
		v4_performUploadAudioMessage(sessionUserID, recordedData, audioRecordedFile, requestCallback);
	}
	
	@Override
	public void v4_downloadAudioMessage(int sessionUserID, int audioURL, IOncamHTTPResponse requestCallback) {
		// sessionUserID becomes message_id and audioURL becomes file_id.
		v4_performDownloadAudioMessage(sessionUserID, audioURL, requestCallback);
	}
	
	@Override
	public void v4_uploadBinData(int sessionUserID, String recordedFile	, byte[] dataPath, String xmppRoomServer, IOncamHTTPResponse requestCallback) {
		// recordedFile becomes contentTypes, the dataPath bytes become data and xmppRoomServer
		// becomes audioFileId.
		v4_performUploadBinData(sessionUserID, recordedFile, dataPath, xmppRoomServer, requestCallback);
	}
	@Override
	public void v4_decodeBinData(byte[] base64EncodedData, IOncamHTTPResponse requestCallback){
		// Forwards the encoded bytes; the decoded bytes return under decoded_data.
		v4_performDecodeBinData(base64EncodedData, requestCallback);
	}

		@Override
		public void v4_getStreamPoints(int IDCliente, IOncamHTTPResponse requestCallback) {
		// Points come back as TotalPoints and NewPoints in a Bundle.
		getStreamPoints(IDCliente,requestCallback);
		}

		@Override
		public void v4_setStreamPoints(int iDCliente, int idStream,
		int streamPoints, String fromSource, IOncamHTTPResponse requestCallback) {
		// iDCliente becomes points, idStream becomes event_type, streamPoints becomes user_id and
		// fromSource becomes external_user in setStreamPoints.
		setStreamPoints(iDCliente,idStream,streamPoints,fromSource,requestCallback);
		}

		@Override
		public void v4_getStreamDetailsByDate(int iDCliente, String token,
		int currentPage, IOncamHTTPResponse requestCallback) {
		// token is received as date and currentPage as page.
		getStreamDetails_ByDate(iDCliente,token,currentPage,requestCallback);
		}

		@Override
		public void v4_setStreamDetailsById(int iDStream,
		IOncamHTTPResponse requestCallback) {
		// iDStream is received as user_profile_id by getStreamDetails_ById.
		getStreamDetails_ById(iDStream,requestCallback);
		}

		@Override
		public void v4_getGifts(int iDCliente, IOncamHTTPResponse requestCallback) {
		// The gift catalogue comes back through onBulkResult.
		getGiftsList(iDCliente,requestCallback);
		}

		@Override
		public void v4_sendGifts(int iDCliente, String iDDestination,
		String gifts, IOncamHTTPResponse requestCallback) {
		// iDDestination becomes gift_id and gifts becomes group_id_str.
		sendGifts(iDCliente,iDDestination,gifts,requestCallback);
		}

		@Override
		public void v4_updateGiftBalance(int iDCliente, String value,
		String valueType, IOncamHTTPResponse requestCallback) {
		// value becomes amount and valueType becomes purchaseId.
		updateGiftBalance(iDCliente,value,valueType,requestCallback);
		}

		@Override
		public void v4_getGiftBalance(int iDCliente, IOncamHTTPResponse requestCallback){
	
		// The balance arrives under GiftBalance.
		getGiftBalance(iDCliente,requestCallback);
	
		}
    };

    

    /***************************************************************************
     * Utility callbacks
     */
    
    /**
     * Callback notify helper interface.
     */
    private interface CallbackNotifier {
        /**
         * Implemented once per broadcast; a RemoteException thrown here is caught per client by
         * notifyCallbacks so one failing client does not stop delivery to the others.
         */
        public void notifyCallback(IOncamServiceCallback callback) throws RemoteException;
    }
    
    /**
     * Notify all service bound clients of a service callback
     * @param notifier - Notifier interface to call on each client
     */
    private void notifyCallbacks(CallbackNotifier notifier) {
        // Walks a copy of the listener set so clients can register or unregister on binder threads
        // while the loop runs, without a ConcurrentModificationException and without holding the
        // lock during remote calls.
        Set<IOncamServiceCallback> callbacks = null;
        // get a snapshot of the callbacks to avoid concurrent modification problems
        synchronized (_callbacks) {
            callbacks = new HashSet<IOncamServiceCallback>(_callbacks);
        }

        for (IOncamServiceCallback callback : callbacks) {
            try {
                // Called outside the lock, since a binder call can block or re-enter
                // registerCallback.
                notifier.notifyCallback(callback);
            } catch (DeadObjectException ex) {
                // DeadObjectException is a subclass of RemoteException, so it must be caught
                // first; it means the client's process is gone, and that callback is dropped from
                // the live set, under the lock, so later broadcasts skip it.
                ex.printStackTrace();
                synchronized (_callbacks) {
                    _callbacks.remove(callback);
                }
            }
            catch (RemoteException ex) {
                // Other remote failures are only printed; the callback stays registered and
                // receives the next broadcast.
                ex.printStackTrace();
            }
        }
    }
    
    
    
    /********************************************************
     * Version 4 interface
     */
    protected void v4_performRegisterDevice(final int user_id, final String deviceToken, final String osVersion, final String deviceMake, final String deviceModel, final String deviceWifiMac, final String deviceLanguage, final String deviceLocation, final String imei, final IOncamHTTPResponse response) {

        // Registers device details for a user; the success flag sent back is the Boolean that
        // registerDevice returns, with no data Bundle. No connectivity check is made first. A null
        // Boolean would fail in booleanValue inside onResult.
        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();

                return s.getApiClient().registerDevice(user_id, deviceToken, osVersion, deviceMake, deviceModel, deviceWifiMac, deviceLanguage, deviceLocation, imei);
            }

            @Override
            public void onResult(Boolean result) {
                Bundle resultData = null;
                try {
                    // resultData is always null here, so only the success flag reaches the client.
                    response.onResult(result.booleanValue(), null, resultData);
                } catch (RemoteException ex) {
                	// A failed reply is passed to OncamApplication.exceptionTrap as well as
                	// printed.
                	OncamApplication.exceptionTrap(ex);
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                	OncamApplication.exceptionTrap(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

	/********************************************************
	 * Service interface
	 */
	
	protected void performTurnoff(final OncamSession session, final String imei, final IOncamHTTPResponse response) {
		    // Turns notifications off for the passed session's user and device id; the API client
		    // is taken from the application's session, which need not be the one passed in.
		    // Success carries no data; there is no connectivity check.
		    _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			        @Override
			        public Void call() throws Exception {
				            OncamApplication app = OncamApplication.getInstance();
				            OncamSession s = app.getSession();
				           
				            s.getApiClient().turnOffNotification(session.getUserId(),imei);
				            
				            return null;
				        }
			        
			        @Override
			        public void onResult(Void result) {

			            try {
			                    response.onResult(true, null, null);
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			        
			        @Override
			        public void onException(Exception error) {
			            try {
			                response.onError(new ParcelableException(error));
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
                                ex.printStackTrace();
			            }
			        }
			        
			    });
		   
		}
	
	
	/**
	 * Marks every notification read for the session's user. Unlike most replies here, both
	 * onResult and onException check response for null, so a caller may pass no callback and fire
	 * the request without a reply.
	 */
	protected void performMarkAllNotificationsAsRead(final OncamSession session, final String imei, final IOncamHTTPResponse response) {
		    _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			        @Override
			            
			        public Void call() throws Exception {
			            OncamApplication app = OncamApplication.getInstance();
			            OncamSession s = app.getSession();
			           
			            s.getApiClient().markAllNotificationsAsRead(session.getUserId(),imei);
			            
			            return null;
			        }
			        
			        @Override
			        public void onResult(Void result) {
			            
			            try {
                                        // Skips the reply entirely when the client passed no
                                        // callback.
                                        if (response != null) {
			                    response.onResult(true, null, null);
                                        }
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			        
			        @Override

			        public void onException(Exception error) {
			            try {
                                        if (response != null) {
			                    response.onError(new ParcelableException(error));
                                        }
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			        
			    });
		    
		    
		    
		}
	
	/**
	 * Fetches the unread notification count and, when a callback was given, returns it in a Bundle
	 * under notif_count; for example a server count of 3 arrives as notif_count 3 with success
	 * true.
	 */
	protected void performGetNotificationsCount(final OncamSession session, final IOncamHTTPResponse response) {
		    _netService.post(new AsyncNetworkThread.ResultTask<Integer>() {
			        
			        @Override
			        public Integer call() throws Exception {
			            OncamApplication app = OncamApplication.getInstance();
			            OncamSession s = app.getSession();
			            return s.getApiClient().getNotificationsCount(session.getUserId());
			        }
			        
			        @Override
			        public void onResult(Integer result) {
			            
			            try {
			            	if (response != null){
			            		Bundle resultData = new Bundle();
			                	// intValue unboxes the Integer from getNotificationsCount; clients
			                	// read the count by this key.
			                	resultData.putInt("notif_count", result.intValue());
			                	response.onResult(true, null, resultData);}
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			        
			        @Override
			        public void onException(Exception error) {
			            try {
			            	if (response != null){
			            		response.onError(new ParcelableException(error));}
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			    });
		   
		}
	
	
	/**
	 * Turns notifications on for the session's user, sending the device id, push token and OS
	 * name. Success carries no data and the connection is not checked first.
	 */
	protected void performTurnon(final OncamSession session, final String imei, final String deviceToken, final String os, final IOncamHTTPResponse response) {

		    _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			        @Override
			        public Void call() throws Exception {
			            OncamApplication app = OncamApplication.getInstance();
			            OncamSession s = app.getSession();
			           
			            s.getApiClient().turnOnNotification(session.getUserId(),imei, deviceToken, os);
                        return null;

			        }

			        @Override
			        public void onResult(Void result) {
			            
			            try {
			                response.onResult(true, null, null);

			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
                                ex.printStackTrace();
			            }
			        }
			        @Override
			        public void onException(Exception error) {
			            try {
			                response.onError(new ParcelableException(error));
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			    });
		  }
	
	
	
	/**
	 * Signs in with a user name and password and returns the UserInfo from login as the reply
	 * object. It uses the application session's API client and makes no connectivity check.
	 */
	protected void performLogin(final String username, final String password, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<UserInfo>() {
            @Override
            public UserInfo call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                
                return s.getApiClient().login(username, password);
            }
            
            @Override
            public void onResult(UserInfo result) {
                
                try {
                    response.onResult(true, result, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

	
    /**
     * Requests a forgotten-password action for the e-mail; success carries no data.
     */
    protected void performOncamforgotPass(final String email, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().forgotpass(email);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
   
    /**
     * Requests password retrieval for the e-mail through retrievepass; success carries no data.
     */
    protected void performOncamRetrievePass(final String email, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().retrievepass(email);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Creates an account with the full sign-up form. The server's string answer from signupOncam
     * comes back under the key response, so the client parses the outcome from that string.
     */
    protected void performOncamReg(final String user_name, final String email,  final String password, final String firstname, final String lastname, 
    		final int day, final int month, final int year, final String gender, final String device_id, final String imei, final String type,final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<String>() {
            @Override
            public String call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                
                 return s.getApiClient().signupOncam(user_name, email, password, firstname, lastname, day, month, year, gender, device_id, imei, type);
                
            }
            
            @Override
            public void onResult(String result) {
                
                try {
                	Bundle resultData = new Bundle();
                	resultData.putString("response", result);
                    response.onResult(true, null, resultData);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Registers the push token for a user with no reply to any client; failures, including the
     * offline case, are only printed in onException.
     */
    private void perform_GCMREG(final int userId, final String imei, final String deviceToken, final String deviceOs) {
        
        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Stops before the API call when the device is offline by throwing from call().
                if(!_connectionDetector.checkConnectionWithFailureMessage()) {
                	throw new NetworkErrorException();
                }
                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();  
                
                // Sends the literal device type instead of the deviceOs parameter.
                s.getApiClient().regGcm(userId, imei, deviceToken, "Android");
                return null;
            }

            @Override
            public void onException(Exception error) {
                error.printStackTrace();
            }
        });
    }

    
    /**
     * Loads an image for the client and returns it as a ParcelableBitmap. The path prefix picks
     * the loader: http and https are fetched over the network, content URIs are read through
     * MediaStore with a file fallback, and anything else is decoded as a file. BitmapFactory
     * returns null for data it cannot decode, so the wrapped bitmap may be empty.
     */
    protected void performGetBitmap(final String path, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<ParcelableBitmap>() {
            @Override
            public ParcelableBitmap call() throws Exception {
                ParcelableBitmap bitmap;
                
                if (path.startsWith("http://") || path.startsWith("https://")) {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                    // Uri.decode turns percent-escapes into characters before URI.create parses
                    // the result.
                    HttpGet urlreq = new HttpGet(URI.create(Uri.decode(path)));

                    BasicHttpParams params = new BasicHttpParams(); 

                    // Lets the client follow HTTP redirects for this single request.
                    HttpClientParams.setRedirecting(params, true);     
                    urlreq.setParams(params);
                    
                    HttpResponse urlres = httpclient.execute(urlreq);
                    
                    // The stream is closed in the inner finally even if decoding throws.
                    InputStream content = urlres.getEntity().getContent();
                    try {
                        bitmap = new ParcelableBitmap(BitmapFactory.decodeStream(content));
                    } finally {
                        content.close();
                    }
                    } finally {
                        // The outer finally releases the client's connections whether the request,
                        // the read or the decode fails.
                        httpclient.getConnectionManager().shutdown();
                    }
                }
                else if (path.startsWith("content://")) {
                    
                    try {
                        // MediaStore reads the image through the content resolver; any failure
                        // falls through to decoding the string as a file path.
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(
                                getContentResolver(), Uri.parse(path));
                        return new ParcelableBitmap(bmp);
                    } catch (Exception ex) {
                        // fall back to decoding the path as a file
                    }
                    // Reached only when the MediaStore read threw.
                    bitmap = new ParcelableBitmap(BitmapFactory.decodeFile(path));
                    
                } else {
                    // Any path that is neither a web address nor a content URI is treated as a
                    // local file path.
                    bitmap = new ParcelableBitmap(BitmapFactory.decodeFile(path));
                }
                return bitmap;
            }
            
            @Override
            public void onResult(ParcelableBitmap result) {
                try {
                    response.onResult(true, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    // On failure the client first gets the error and then a failed result with no
                    // bitmap, so it receives two calls.
                    response.onError(new ParcelableException(error));
                    response.onResult(false, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }

    
    /**
     * Reserves a spot for the session's user at an event, sending the event's entity_id and host
     * user_id. The server's string reply comes back under the key response.
     */
    protected void performReserveSpot(final EventDetailInfo eventDetails, final OncamSession session, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<String>() {
            @Override
            public String call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                
                return s.getApiClient().rsvp(session.getUserId(), eventDetails.entity_id, eventDetails.user_id);
            }
            
            @Override
            public void onResult(String result) {
                
                try {
                    Bundle resultData = new Bundle();
                    resultData.putString("response", result);
                    response.onResult(true, null, resultData);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Reports a reservation to the sharing service for the session's user. The event id is read
     * from eventDetails.eventInfo, which must hold a TopPeopleInfo such as the one
     * performGetTopEventDetails stores; anything else fails in the cast and reaches onException.
     */
    protected void performReserveSpotNotifyFacebook(final EventDetailInfo eventDetails, final OncamSession session, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                // ClassCastException here if eventInfo is a plain EventInfo, for instance one
                // filled in by performGetEventDetails.
                final TopPeopleInfo ti = (TopPeopleInfo)
                        	(eventDetails.eventInfo);
                s.getApiClient().rsvpNotifyFacebook(session.getUserId(), ti.id);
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
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    /**
     * Loads event details by the TopPeopleInfo's id and attaches that TopPeopleInfo to the result,
     * so later calls can read it back. The caller's clearData flag is returned as the first
     * argument of onResult instead of a success value.
     */
    protected void performGetTopEventDetails(final boolean clearData, final OncamSession session, final TopPeopleInfo eventInfo, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<EventDetailInfo>() {
            @Override
            public EventDetailInfo call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                EventDetailInfo ei = s.getApiClient().getEvent(session.getUserId(), eventInfo.id);
                // Storing the summary on the details is what lets performReserveSpotNotifyFacebook
                // recover the event id later.
                ei.eventInfo = eventInfo;
                return ei;
            }
            
            @Override
            public void onResult(EventDetailInfo result) {
                
                try {
                    response.onResult(clearData, result, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Sets the block-others option through setVideoRecordPrivacy for the session's user; success
     * carries no data.
     */
    protected void performUpdateBlockOthersSettings(final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().setVideoRecordPrivacy(session.getUserId(), state);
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
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    
    /**
     * Links a video account for the session's user, passing true as the enable flag together with
     * the three credential strings. Unlike most methods, failed replies go only to exceptionTrap
     * and are not printed.
     */
    protected void performUpdateGoogleAccount(final OncamSession session, final String youtubeCode, final String youtubeAccessToken, final String youtubeRefreshToken, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().linkYoutube(session.getUserId(), true, youtubeCode, youtubeAccessToken, youtubeRefreshToken);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                try {
                	response.onResult(true, null, null);
                } catch (RemoteException e) {
                	OncamApplication.exceptionTrap(e);
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                	response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                	OncamApplication.exceptionTrap(e);
                }
            }
            
        });
    }
    
    
    /**
     * Switches automatic video posting to that account through setVideoRecordingYoutubePost;
     * success carries no data.
     */
    protected void performUpdateYoutubeSharingState(final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().setVideoRecordingYoutubePost(session.getUserId(), state);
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
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    /**
     * Links a microblog account for the session's user. Fixed consumer credentials held in local
     * strings, the account's user name from the session and blank strings for the unused fields
     * are sent along with the id and handle.
     */
    protected void performUpdateTwitterAccount(final OncamSession session, final String twitterUsername, final String twitterId, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
                String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
                // Argument order for linkTwitterUserAndGetInfo: user id, two blanks, the id, the
                // session user's name, a blank, the handle, then the consumer key and secret.
                s.getApiClient().linkTwitterUserAndGetInfo(session.getUserId(), "", "", twitterId, session.getUser().getUserName(), "", twitterUsername,  consumerKey,  consumerSecret);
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
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    
    /**
     * Switches automatic video posting to the microblog account through
     * setVideoRecordingTwitterPost.
     */
    protected void performUpdateTwitterSettings(final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().setVideoRecordingTwitterPost(session.getUserId(), state);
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
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    
    /**
     * Switches automatic video posting to the social account through
     * setVideoRecordingFacebookPost.
     */
    protected void performUpdateFacebookSettings(final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().setVideoRecordingFacebookPost(session.getUserId(), state);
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
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
   
    /**
     * Requests a session token with the user id, the app version and the application session's id.
     * The outcome is broadcast to every registered IOncamServiceCallback instead of a per-request
     * callback: onOncamToken on success, onError on failure.
     */
    private void performRequestSessionToken(final int userId) {
        
        _netService.post(new AsyncNetworkThread.ResultTask<String>() {
            @Override
            public String call() throws Exception {
            	OncamApplication app = OncamApplication.getInstance();
            	OncamSession s = app.getSession();
                return s.getApiClient().getToken(userId, app.getVersion(), OncamApplication.getInstance().getSession().getSessionId());
            }
            
            @Override
            public void onResult(final String result) {
                // Each registered client receives the token; dead clients are pruned by
                // notifyCallbacks.
                notifyCallbacks(new CallbackNotifier() {
                    @Override
                    public void notifyCallback(IOncamServiceCallback callback) throws RemoteException {
                        callback.onOncamToken(result);
                    }
                });
            }
            
            @Override
            public void onException(final Exception error) {          
                // The same error object is wrapped afresh for each client.
                notifyCallbacks(new CallbackNotifier() {
                    @Override
                    public void notifyCallback(IOncamServiceCallback callback) throws RemoteException {
                        callback.onError(new ParcelableException(error));
                    }
                });
            }
        });
    }
    
    /**
     * Logs in with the social account profile held in the session. Missing profile fields become
     * empty strings, and a null access token is sent as an empty string. The UserInfo from
     * checkFacebookUserAndGetInfo is the reply object.
     */
    private void performLoginOncam(final OncamSession session, final String fbAccessToken, final String email, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<UserInfo>() {
            @Override
            public UserInfo call() throws Exception {
                
                if(!_connectionDetector.checkConnectionWithFailureMessage()) {
                	throw new NetworkErrorException();
                }
                // May be null when no profile was loaded; every field below falls back to an empty
                // string in that case.
                JSONObject user = session.getFacebookUser();
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                // optString yields an empty string for a missing key, so a profile without
                // birthday sends "". first_name is sent twice, in the first and fourth positions.
                return s.getApiClient().checkFacebookUserAndGetInfo(user != null ? user.optString("first_name") : "",
                                                        user != null ? user.optString("last_name") : "",
                                                        user != null ? user.optString("id") : "",
                                                        user != null ? user.optString("first_name"): "",
                                                        user != null ? user.optString("birthday") : "", 
                                                        email, 
                                                        user != null ? user.optString("gender") : "", 
                                                        session.getDeviceId(), "Android", ".",
                                                        fbAccessToken != null ? fbAccessToken : "");
            }
            
            @Override
            public void onResult(UserInfo result) {
                try {
                    response.onResult(true, result, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads upcoming events through getUpcomingEventsByHostId and returns them as an HTTPObject
     * array through onBulkResult, passing the cache flag through.
     */
    private void performUpcomingEventsRequest(final boolean clearData, final int userId, final int pageNum, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {
            
            @Override
            public List<TopPeopleInfo> call() throws Exception {
                
                if(!_connectionDetector.checkConnectionWithFailureMessage()) {
                	throw new NetworkErrorException();
                }
                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                
                return s.getApiClient().getUpcomingEventsByHostId(userId, pageNum);
            }
            
            @Override
            public void onResult(List<TopPeopleInfo> result) {
                // TopPeopleInfo elements are stored into an HTTPObject array, so the list type
                // must be an HTTPObject subtype for toArray to succeed.
                HTTPObject[] homepageData = result.toArray(new HTTPObject[result.size()]);
                
                try {
                    response.onBulkResult(clearData, homepageData, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
            
    }
    
    


    /**
     * Loads one page of top events and returns them as an array through onBulkResult, echoing the
     * cache flag.
     */
    private void performTopEventsRequest(final boolean clearData, final int userId, final int pageNum,
            final IOncamHTTPResponse callback) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {
            @Override
            public List<TopPeopleInfo> call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                // The cache flag is also passed to the API client, ahead of the id and page.
                return OncamApplication.getInstance().getSession()
                        .getApiClient().getTopPeopleInfo(clearData, userId, pageNum);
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
     * Loads one page of the follower list through getFollowingInfoUncached, with the given id, the
     * session's user id and the page. The list is returned as an array.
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
     * Loads one page through getFollowersInfoUncached with the same argument layout as
     * performFollowersRequest.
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
     * Follows or unfollows followId for userId; the server's string reply comes back under the key
     * response.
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
     * Loads a page of friends' events through getFriendsEvents and returns them as an array.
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
     * Loads the event categories; the page argument is not sent. The Categories object is returned
     * with the cache flag in the success position.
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
     * Finds people in a category by the category's value field. The caller's extra Bundle is
     * echoed back with the result, so the client can tell concurrent searches apart.
     */
    protected void performPeopleSearchByCategory(final boolean clearData, final OncamSession session, final Category criteria,
    		final int pageNo, final Bundle extra, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<PeopleCategory>() {
			@Override
			public PeopleCategory call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                return OncamApplication.getInstance().getSession()
                        .getApiClient().findPeopleByCategories(criteria.value, pageNo);
			}

            @Override
            public void onResult(PeopleCategory result) {
                try {
                    // Returns the caller's own Bundle, not a new one.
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
     * Finds events in a category by the category's id field, echoing the caller's extra Bundle.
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

    /**
     * Loads the detailed profile of the given user and attaches the original UserInfo to it before
     * replying, so the client receives both together.
     */
    private void performProfileInfoRequest(final boolean clearData, final UserInfo userInfo, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<DetailedProfileInfo>() {
			@Override
			public DetailedProfileInfo call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                DetailedProfileInfo info = OncamApplication.getInstance().
                        getSession().getApiClient().getDetailedProfileInfo(clearData, userInfo.getUserId());
                // Overwrites whatever userInfo the server result had with the caller's copy.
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
     * Loads a user's basic info; clearData is passed to getUserInfo as its second argument along
     * with a fixed false third.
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
     * Checks a user in with the web-cam state and image data. The check-in id from the server
     * comes back under checkin_id, which the client later passes to userPing.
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
                    // The Integer result is unboxed into the Bundle.
                    extra.putInt("checkin_id", result);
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
     * Pings the server for a check-in; success carries no data.
     */
    protected void performUserPing(final int userId, final int checkinId, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                OncamApplication.getInstance().getSession().getApiClient().userPing(userId, checkinId);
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
     * Loads the profile settings for a user, sending the two device strings. The reply echoes the
     * requested user id under userId so the client can match it.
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
     * Searches events and people for the session's user. pageNo holds whatever the stub passed as
     * the search type; the caller's Bundle is echoed back.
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

    /**
     * Logs out with the session's device id; the UserInfo returned by logout becomes the reply
     * object.
     */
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

    /**
     * Logs out like performSignOut but sends the push token where the device id normally goes.
     */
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

    /**
     * Loads event details and attaches the passed EventInfo to the result. Details from here hold
     * an EventInfo, so they do not meet the TopPeopleInfo cast in
     * performReserveSpotNotifyFacebook.
     */
    protected void performGetEventDetails(final boolean clearData, final OncamSession session, final EventInfo eventInfo, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<EventDetailInfo>() {
			@Override
			public EventDetailInfo call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
                EventDetailInfo eventDetail = OncamApplication.getInstance().getSession()
                        .getApiClient().getEvent(session.getUserId(), eventInfo.id);
                // Replaces the server's summary with the caller's object.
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
     * Asks whether a user is online; the answer is the success flag of onResult, with no data.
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
                    // Boolean unboxes to the flag: true means online, false offline.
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
     * Asks whether A follows B and returns the answer as the success flag.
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
     * Sends a mobile notification with a fixed status string, the host id, the two sharing flags
     * and the fixed platform string.
     */
    protected void performSendPushNotification(final int userId, final int hostUser, final boolean fbNotify, final boolean twtNotify, final IOncamHTTPResponse callback) {
    	_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
                if (!_connectionDetector.checkConnectionWithFailureMessage()) {
                    throw new NetworkErrorException();
                }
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
     * Loads a page of videos through getVideos and returns them as an array.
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

    /**
     * Deletes a video owned by the session's user; success carries no data.
     */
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



	/**
	 * Reports a news-feed item for the session's user. The throws clause comes from the stub
	 * signature; posting the task does not itself throw.
	 */
	protected void performReportInappropriate(final OncamSession session, final int newsfeed_id, final IOncamHTTPResponse response) throws RemoteException {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication
				.getInstance()
				.getSession().getApiClient().reportInappropriate(session.getUserId(), newsfeed_id);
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
	 * Reports a profile; the server's string answer comes back under response.
	 */
	protected void performReportInappropriateProfile(final OncamSession session, final int profile_id, final IOncamHTTPResponse response) throws RemoteException {
		_netService.post(new AsyncNetworkThread.ResultTask<String>() {
			@Override
			public String call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().reportInappropriateProfile(session.getUserId(), profile_id);
			}
			@Override
			public void onResult(String result) {
				try {
					Bundle data = new Bundle();
					data.putString("response", result);
					response.onResult(true, null, data);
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
	 * Creates an event with the legacy signature. call() returns true once createEvent completes,
	 * so a normal reply always reports success; a server failure only shows up through
	 * onException.
	 */
	protected void performCreateEvent(final OncamSession session, final String title, 
			final String from_date, final String to_date, final int cat_id, final String base64Image, final int id, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication
				.getInstance()
				.getSession().getApiClient().createEvent(session.getUserId(), id, title, from_date, to_date, cat_id, base64Image);
				return true;
			}
			@Override
			public void onResult(Boolean result) {
				try {
					response.onResult(result, null, null);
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
	 * Deletes an event and echoes the event id back under eventId so the client knows which entry
	 * to remove.
	 */
	protected void performDeleteEvent(final OncamSession session, final int eventId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication
				.getInstance()
				.getSession().getApiClient().deleteEvent(session.getUserId(), eventId);
				return null;
			}
			@Override
			public void onResult(Void result) {
				try {
					Bundle data = new Bundle();
					data.putInt("eventId", eventId);
					response.onResult(true, null, data);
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
	* Editing user profile info from Web Service call
	*
	* @param session
	* @param userName
	* @param firstName
	* @param lastName
	* @param shortBio
	* @param location
	* @param dob
	* @param website
	* @param response
	*/
	   
	protected void performUpdateProfileInfo(final OncamSession session, final String userName, final String firstName, final String lastName, final String shortBio,final String location, final String dob,final String website, final IOncamHTTPResponse response) {
		// Updates the profile text for the session's user; the server's answer returns under
		// editProfile.
		_netService.post(new AsyncNetworkThread.ResultTask<String>() {
			@Override
			public String call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				// The user name is sent only when it is non-null and differs from the current one;
				// otherwise "" goes out. For example, with current name "ana", passing "ana" sends
				// "" while "ana2" sends "ana2". Every other null field also becomes "".
				return OncamApplication.getInstance()
					.getSession().getApiClient().updateProfileInfo(session.getUserId(), (userName != null && !userName.equals(session.getUser().getUserName())) ? userName : "", firstName != null ? firstName : "",
					    lastName != null ? lastName : "", shortBio != null ? shortBio : "",
					    location != null ? location : "", dob != null ? dob : "",
					    website != null ? website : "");
			}
			@Override
			public void onResult(String result) {
				try {
					Bundle data = new Bundle();
					data.putString("editProfile", result);
					response.onResult(true, null, data);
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
	 * Asks whether the user's mobile number is verified; the answer is the success flag. The user
	 * id is read from session.getUser() here rather than session.getUserId().
	 */
	public void performIsMobileVerified(final OncamSession session, final IOncamHTTPResponse response){
		_netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication.getInstance()
				.getSession().getApiClient().isVerifyMobile(session.getUser().getUserId());
			}
			@Override
			public void onResult(Boolean result) {
				try {
					response.onResult(result, null, null);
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
	 * Checks a verification token; the verdict is placed under status, while the success flag is
	 * always true on a normal reply.
	 */
	public void performVerifyMobileToken(final OncamSession session, final String token, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication.getInstance()
				.getSession().getApiClient().verifyMobileToken(session.getUser().getUserId(), token);
			}
			@Override
			public void onResult(Boolean result) {
				try {
					Bundle data = new Bundle();
					data.putBoolean("status", result);
					response.onResult(true, null, data);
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
	 * Fetches stored contact lists for the session user and device string and returns the
	 * ContactLists object.
	 */
	protected void performGetContacts(final OncamSession session, final String device_id, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<ContactLists>() {
			@Override
			public ContactLists call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication.getInstance()
				.getSession().getApiClient().getContacts(session.getUser().getUserId(), device_id);
			}
			@Override
			public void onResult(ContactLists result) {
				try {
					response.onResult(true, result, null);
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
	 * Uploads contact data together with the session key and device id; success carries no data.
	 */
	protected void performSendContacts(final OncamSession session, final String data, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication.getInstance()
				.getSession().getApiClient().sendContacts(session.getUser().getUserId(), session.getSessionKey(), session.getDeviceId(), data);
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
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Obtains a push registration key before calling the web service. Country detection decides
	 * the provider: an ISO code of "cn", in any case, uses Pushy and anything else, including
	 * null, uses GCMRegistrar. If registration throws, an empty key is sent.
	 */
	public void performGetMobileToken(final OncamSession session, final IOncamHTTPResponse response) throws RemoteException {
		CountryDetector countryDetector = new CountryDetector(this, new CountryDetector.ResultListener() {
			@Override
			public void onResult(String countryISO, int networkSrcId, int locationSrcId) {
				String gcmRegKey = "";
		    	// For example "CN" and "cn" choose Pushy; "us" or null fall to the else branch.
		    	if (countryISO!=null && countryISO.equalsIgnoreCase("cn")) {
	    			try {
		    			// On failure gcmRegKey keeps its empty value and the web call still runs.
		    			gcmRegKey = Pushy.register(OncamApplication.getInstance());
					} catch (Exception e) {
						e.printStackTrace();
						UiUtils.logLn("PG: PUSHY_GCM: unable to register pushy pn: " + e);
					}
		    		UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamService: performGetMobileToken: " + gcmRegKey);
				} else {
			        try {
			            // Reads the stored registration id; on failure the key stays empty.
			            gcmRegKey = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
			        } catch (Exception e) {
						e.printStackTrace();
						UiUtils.logLn("PG: PUSHY_GCM: unable to register GCM pn: ");
			        }
			    	UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamService: performGetMobileToken: " + gcmRegKey);
				}
		        // The web call is made from inside the listener, so no reply reaches the client
		        // until the detector reports a result.
		        wsCall(session, response, gcmRegKey);
			}
		});
		// Starts detection; the client's reply depends on the listener above.
		countryDetector.detect();
    }
    
    /**
     * Requests a mobile token with the registration key obtained by performGetMobileToken, plus
     * the session's user, device id, session key and SIM serial. The token comes back under token.
     */
    private void wsCall(final OncamSession session, final IOncamHTTPResponse response, final String gcmRegKey) {
		_netService.post(new AsyncNetworkThread.ResultTask<String>() {
			@Override
			public String call() throws Exception {
			    if (!_connectionDetector.checkConnectionWithFailureMessage())
                    throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getMobileToken(session.getUser().getUserId(), session.getDeviceId(), gcmRegKey, session.getSessionKey(), session.getSimSerialNumber());
			}
			@Override
			public void onResult(String result) {
				try {
					Bundle data = new Bundle();
					data.putString("token", result);
					response.onResult(true, null, data);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});
    }

	/**
	 * Sends e-mail invitations for the session's user with a custom message; success carries no
	 * data.
	 */
	protected void performInviteByEmail(final OncamSession session, final String data, final String customMsg, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication.getInstance()
				.getSession().getApiClient().inviteByEmail(session.getUser().getUserId(), data, customMsg);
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
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Sends invitations to the given contacts with a custom message.
	 */
	protected void performInviteByContacts(final OncamSession session, final String data, final String customMsg, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication.getInstance()
				.getSession().getApiClient().inviteByContacts(session.getUser().getUserId(), data, customMsg);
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
	 * Sends an in-app invitation; success carries no data.
	 */
	protected void performInviteByOncam(final OncamSession session, final String data, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication.getInstance()
				.getSession().getApiClient().inviteByOncam(session.getUser().getUserId(), data);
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
	 * Loads the upcoming grid through getUpcomingEventsV4 and returns the ProfileGrid object, with
	 * the cache flag in the success position.
	 */
	private void v4_performUpcomingEventsRequest(final boolean clearData, final int userId, final String recordType, final int pageNum, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<ProfileGrid>() {
			@Override
			public ProfileGrid call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getUpcomingEventsV4(userId, recordType, pageNum);
			}
			@Override
			public void onResult(ProfileGrid result) {
				try {
					response.onResult(clearData, result, null);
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
	 * Loads the live grid through getLiveEventsV4 with the same layout as the upcoming grid.
	 */
	private void v4_performLiveEventsRequest(final boolean clearData, final int userId, final String recordType, final int pageNum, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<ProfileGrid>() {
			@Override
			public ProfileGrid call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getLiveEventsV4(userId, recordType, pageNum);
			}
			@Override
			public void onResult(ProfileGrid result) {
				try {
					response.onResult(clearData, result, null);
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
	 * Loads favourite users and returns them as an array.
	 */
	private void v4_performFavoriteUsersRequest(final boolean clearData, final int userId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<List<FavoriteUserInfo>>() {
			@Override
			public List<FavoriteUserInfo> call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getFavoriteUsers(userId);
			}
			@Override
			public void onResult(List<FavoriteUserInfo> result) {
				HTTPObject[] objectResult= result.toArray(new HTTPObject[result.size()]);
				try {
					response.onBulkResult(clearData, objectResult, null);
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
	 * Loads friend users and returns them as an array.
	 */
	private void v4_performFriendUsersRequest(final boolean clearData, final int userId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<List<FriendUserInfo>>() {
			@Override
			public List<FriendUserInfo> call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getFriendUsers(userId);
			}
			@Override
			public void onResult(List<FriendUserInfo> result) {
				HTTPObject[] objectResult= result.toArray(new HTTPObject[result.size()]);
				try {
					response.onBulkResult(clearData, objectResult, null);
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
	 * Loads one page of blocked users and returns them as an array.
	 */
	private void v4_performBlockedUsersRequest(final boolean clearData, final int userId, final  int pageNum, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<List<BlockedUserInfo>>() {
			@Override
			public List<BlockedUserInfo> call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getBlockedUsers(userId,pageNum);
			}
			@Override
			public void onResult(List<BlockedUserInfo> result) {
				HTTPObject[] objectResult= result.toArray(new HTTPObject[result.size()]);
				try {
					response.onBulkResult(clearData, objectResult, null);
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
	 * Loads blocked and unblocked users filtered by the search text and returns a single
	 * BlockedUserData.
	 */
	private void v4_performBlockedUnblockedUsersRequest(final boolean clearData, final int userId, final  int pageNum, final String search, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<BlockedUserData>() {
			@Override
			public BlockedUserData call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getBlockedUnblockedUsers(userId,pageNum, search);
			}
			@Override
			public void onResult(BlockedUserData result) {
				try {
					response.onResult(clearData, result, null);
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
	 * Sets the follow-goes-online notification for the session's user; no connectivity check is
	 * made.
	 */
	protected void v4_performSetWhenPeopleIFollowGoOn(final boolean clearData, final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance()
				.getSession().getApiClient().setWhenPeopleIFollowGoOn(session.getUserId(), state);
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
	 * Sets whether followers are notified when this user goes online.
	 */
	protected void v4_performSetNotifyMyFollowersWhenIGoOn(final boolean clearData, final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance()
				.getSession().getApiClient().setNotifyMyFollowersWhenIGoOn(session.getUserId(), state);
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
	 * Switches a call between public and private; success carries no data and no connectivity
	 * check is made.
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

	/**
	 * Starts a private call; the id returned by startPrivateCall comes back under private_call_id.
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
					// Unboxes the Integer result into the Bundle.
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

	/**
	 * Rejects a private call; success carries no data.
	 */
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

	/**
	 * Cancels a private call with the three ids in the stub's order.
	 */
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
	 * Joins receivers to a private call; a null list is replaced by an empty array so
	 * joinPrivateCall always receives an array.
	 */
	protected void v4_performJoinPrivateCall(final int callerUserId, final int[] receiverIdsArray, final int privateCallId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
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
	 * Removes a private call and reports the API's Boolean as the success flag.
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
	 * Pushes a notification to one user with a fixed status string; the connection is checked
	 * first and an offline device raises NetworkErrorException.
	 */
	protected void v4_performPushNotificationToUser(final int to_user_id, final String message, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {
				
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
	 * Invites users to join a live public call after the connectivity check.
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
	 * Forwards a call with a fixed status string after the connectivity check.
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
	 * Starts a public call and returns the PublicCallInfo as the reply object.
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
	
	/**
	 * Ends a public call; success carries no data.
	 */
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
	 * Sets the contacts-text-me notification; the clearData flag is ignored.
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

	/**
	 * Sets the contacts-create-events notification for the session's user.
	 */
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

	/**
	 * Sets the contacts-call-me notification for the session's user.
	 */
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
	 * Unblocks a user for the session's user; success carries no data.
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

	/**
	 * Blocks a user for the session's user.
	 */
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
	 * Creates an event through createEventV4 with the session user's id first. session is not
	 * declared final but is captured by the task, which the language allows because it is never
	 * reassigned.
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
	 * Creates a private event; a null invitee list is replaced by an empty array before the call.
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
	 * Uploads a canvas image; a null previous URL is sent as "". The new URL from the server comes
	 * back under newUrl.
	 */
	protected void v4_performUploadCustomerCanvasImage(boolean clearData, final OncamSession session, final byte[] rawCanvas, final String defaultUrl, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().uploadCustomerCanvasImage(session.getUserId(), rawCanvas, defaultUrl == null ? "" : defaultUrl);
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
	 * Uploads a profile image the same way, returning the new URL under newUrl.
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
	 * Loads upcoming events matching a hashtag; the connection is checked first. The list returns
	 * as an array through onBulkResult.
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
	 * Loads live events matching a hashtag with the same layout as the upcoming variant.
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
	 * Loads the news feed starting at startIndex; the NewsFeed object returns with the cache flag
	 * in the success position.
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
	 * Finds people by keyword and returns a PeopleCategory object.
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
	 * Loads friends' live events and returns them as an array.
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






    /**
     * Loads a page of replay videos after the connectivity check and returns them as an array.
     */
    protected void v4_performGetReplayVideos(final boolean clearData,
                                             final OncamSession session, final int pageId, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<VideoInfo>>() {

            @Override
            public List<VideoInfo> call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    return OncamApplication
                            .getInstance()
                            .getSession()
                            .getApiClient()
                            .getReplayVideos(session.getUserId(), pageId);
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
     * Marks a video as spam after the connectivity check.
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
     * Sets a video's privacy level; the server's string returns under response.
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
     * Marks a video viewed; the string reply returns under response.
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
     * Renames a group; the string reply returns under response.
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
     * Sets a group's photo; the string reply returns under response.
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
     * Creates a group with a photo; the string reply returns under response.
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
     * Records a like; success carries no data.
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
     * Removes a like; success carries no data.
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
     * Posts a comment; success carries no data.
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
     * Deletes a comment; success carries no data.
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
     * Loads likers for an item and returns LikeUserData as the reply object.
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
                    response.onResult(true, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Loads comments and returns CommentData as the reply object.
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
     * Loads a page of people matching the filter and returns them as an array.
     */
    protected void v4_performGetPeopleList(final boolean clearData,
                                                       final OncamSession session, final String filter,
                                                       final int pageId, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<PeopleInfo>>() {

            @Override
            public List<PeopleInfo> call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    // The cache flag is passed to getPeopleList as its last argument as well as
                    // being echoed back.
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
     * Sets call forwarding for the session's user; the reply reports the cache flag in the success
     * position.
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
                    response.onResult(clearData, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Loads users who dropped in and returns them as an array.
     */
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
     * Drops in on a user with the complain text; airTrack is not sent.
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
                    response.onResult(clearData, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Sets the public-call notification for a minimised or closed app; the cache flag is echoed as
     * the success value.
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
     * Sets the public-call notification while the app is open.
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
     * Loads cached hashtag suggestions and returns them as an array.
     */
    protected void v4_performGetAutocompleteHashtag(final boolean clearData,
                                                   final OncamSession session, final String hashtag,
                                                   final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<HashtagData>>() {

            @Override
            public List<HashtagData> call() throws Exception {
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
     * Loads the cached top hashtags and returns them as an array.
     */
    protected void v4_performGetTopHashtag(final boolean clearData,
                                                    final OncamSession session,
                                                    final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<HashtagData>>() {

            @Override
            public List<HashtagData> call() throws Exception {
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
     * Finds replay videos by hashtags through the cached lookup.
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
     * Finds users by keyword and returns one UserData object.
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
     * Loads recommended users; a fixed false is the last argument of getRecommendedUsers.
     */
    protected void v4_performGetRecommendedUsers(final boolean clearData,
                                                final OncamSession session, final int pageId,
                                                final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<RecommendedUserData>() {

            @Override
            public RecommendedUserData call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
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



    /**
     * Delivers a notification to a single registered service callback.
     */
    private interface ServiceCallbackNotifier {
        void notifyCallback(IOncamServiceCallback callback) throws RemoteException;
    }

    /**
     * Perform call to set When other people follow you setting
     *
     * */
    protected void v4_performSetWhenPeopleFollowMe(final boolean clearData, final OncamSession session, final boolean state,
        final IOncamHTTPResponse response) {

        // Sets the new-follower notification; no connectivity check is made.
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override public Void call() throws Exception {
                OncamApplication.getInstance().getSession().getApiClient()
                    .setWhenPeopleFollowMe(session.getUserId(), state);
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
     * Function for getting favorite people and following.
     *
     * @param clearData
     */
    protected void v4_performGetFavoritePeopleAndFollowing(final boolean clearData, final OncamSession session, final int pageId,
        final IOncamHTTPResponse response) {

        // Loads the cached favourite and following list and returns it as an array.
        _netService.post(new AsyncNetworkThread.ResultTask<List<FollowerInfo>>() {
            @Override public List<FollowerInfo> call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient()
                    .getFavoritePeopleAndFollowingCached(session.getUserId(), pageId);
            }

            @Override public void onResult(List<FollowerInfo> result) {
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

        // Sets live streaming to the video service for the session's user.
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

        // Loads profile grid data; the cache flag is sent to getProfileGrid and also echoed back.
        _netService.post(new AsyncNetworkThread.ResultTask<ProfileGrid>() {
            @Override
            public ProfileGrid call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getProfileGrid(nextRecordType, startFrom, profile_id, clearData);
            }

            @Override
            public void onResult(ProfileGrid data) {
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

    /**
     * Function for cancel direct call.
     *
     * */
    protected void v4_performCancelDropinCall(final OncamSession session, final int user_profile_id, final int dropin_call_id,
        final IOncamHTTPResponse response) {

        // Cancels a drop-in call and reports the API's Boolean as the success flag.
        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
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

        // Rejects a drop-in call with a long call id and reports the Boolean answer.
        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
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

        // Starts a drop-in call; the returned id goes under private_call_id.
        _netService.post(new AsyncNetworkThread.ResultTask<Integer>() {
            @Override
            public Integer call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient()
                        .startDropinCall(session.getUserId(), user_profile_id);

            }

            @Override
            public void onResult(Integer data) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("private_call_id", data);

                    // Success is derived from the id: 0 means failure. For example 42 gives
                    // success true with private_call_id 42, while 0 gives false with 0 in the
                    // Bundle.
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

        // Authenticates a drop-in call; the Boolean answer is the success flag.
        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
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

        // Authenticates a private call; the Boolean answer is the success flag.
        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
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
     * Attaches a hashtag to an event for the session's user.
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
     * Sets the hashtag of a live call; a null receiver array is sent as empty.
     */
    protected void v4_performSetLiveCallHashtag(final OncamSession session, final int[] receiverIdsArray, final String hashtag, final boolean isPublic, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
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
     * Reads a host's live-call hashtag; the string returns under hashtag.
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
     * Loads a profile image by profile id and returns the ProfileImage object.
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
     * Loads cached hashtag suggestions as plain strings and wraps each in a HashtagData whose id
     * is its position.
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
                    // Sized from the list so each string gets one slot.
                    HashtagData[] dataArr = new HashtagData[data.size()];

                    Iterator<String> iterator = data.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        String hashtag = iterator.next();
                        // For example ["fun", "music"] becomes HashtagData(0, "fun") and
                        // HashtagData(1, "music").
                        dataArr[index] = new HashtagData(index, hashtag);
                        index++;
                    }

                    // Sent inside the try so a failed delivery is caught with the others.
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
     * Toggles notifications for one follower record.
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

    /**
     * Loads all notification settings and returns the array directly, with true as the first
     * argument.
     */
    protected void v4_performGetNotificationSettings(final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<FollowerInfo[]>() {
            @Override
            public FollowerInfo[] call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient().getNotificationSettings();
            }

            @Override
            public void onResult(FollowerInfo[] data) {
                try {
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
     * Sends the full settings array to be synchronised.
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

    /**
     * Loads the notification settings for one user id.
     */
    protected void v4_performGetNotificationSettingsForSingleRecord(final int userId, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<FollowerInfo>() {
            @Override
            public FollowerInfo call() throws Exception {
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
     * Deletes a news-feed entry from the session user's profile.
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

    /**
     * Loads profile feed data; the cache flag is sent to the API and also echoed back.
     */
    protected void v4_performGetUserProfileFeedData(final boolean clearData, final OncamSession session, final int profile_id, final int page, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<ProfileFeedUserData>() {
            @Override
            public ProfileFeedUserData call() throws Exception {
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

    /**
     * Loads profile grid data of a given type and page.
     */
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
     * Loads the overview shown before a search.
     */
    protected void v4_performGetLiveUpcomingReplayPeopleBeforeSearch(final OncamSession session, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<SearchTopData>() {
            @Override
            public SearchTopData call() throws Exception {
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

    /**
     * Searches live, upcoming, replay and people results.
     */
    protected void v4_performGetLiveUpcomingReplayPeopleSearch(final OncamSession session, final String search, final int page, final IOncamHTTPResponse response) {

        _netService.post(new AsyncNetworkThread.ResultTask<SearchFilteredData>() {
            @Override
            public SearchFilteredData call() throws Exception {
                // The API takes the page before the search text.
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
     * Loads a user's videos for a page and returns VideoData.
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

        // Loads cached top users and returns them as an array with true as the first argument.
        _netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {
            @Override
            public List<TopPeopleInfo> call() throws Exception {
                return OncamApplication.getInstance().getSession().getApiClient()
                        .getTopUsersCached(session.getUserId(), page_limit);
            }

            @Override
            public void onResult(List<TopPeopleInfo> result) {
                HTTPObject[] data = result.toArray(new HTTPObject[result.size()]);

                try {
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
     * Loads public-call notification settings after the connectivity check.
     */
    protected void v4_performGetPublicCallNotificationsSettingsList(final boolean clearData, final int userId, final OncamSession session, final int pageNum, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<FollowerInfo>>() {
            @Override
            public List<FollowerInfo> call() throws Exception {
                if (_connectionDetector.checkConnectionWithFailureMessage()) {
                    return OncamApplication.getInstance().getSession().getApiClient().getPublicCallNotificationsSettingsList(userId, session.getUserId(), pageNum);
                } else {
                    throw new NetworkErrorException();
                }
            }

            @Override
            public void onResult(List<FollowerInfo> data) {
                // A null list from the API is passed on as a null array rather than an empty one.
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


	/**
	 * Marks push notifications read with a token and count.
	 */
	protected void v4_performPnMarkRead(final String token, final int count, final IOncamHTTPResponse response) {
		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().pnMarkRead(token, count);
				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Disables push notifications with the given device details.
	 */
	protected void v4_performDisablePn(final int userId, final String locale, final String deviceToken, final int badge, final String platform,
			final IOncamHTTPResponse response) {
		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().getApiClient().disablePn(userId, locale, deviceToken, badge, platform);
				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Enables push notifications with the given device details.
	 */
	protected void v4_performEnablePn(final int userId, final String locale, final String deviceToken, final String platform,
			final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {

				OncamApplication.getInstance().getSession().getApiClient().enablePn(userId, locale, deviceToken, platform);

				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});

	}

	/**
	 * Joins a group; success carries no data.
	 */
	protected void v4_performJoinGroup(final int user_profile_id, final String group_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {

				OncamApplication.getInstance().getSession().getApiClient().joinGroup(user_profile_id, group_id);

				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});

	}

	/**
	 * Leaves a group; success carries no data.
	 */
	protected void v4_performExitGroup(final int user_profile_id, final String group_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {

				OncamApplication.getInstance().getSession().getApiClient().exitGroup(user_profile_id, group_id);

				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});

	}

	/**
	 * Sets the drop-in-on-me preference for a followed user.
	 */
	protected void v4_performSetDropInOnMe(final int userId, final int followingUserId, final String dropInst, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {

				OncamApplication.getInstance().getSession().getApiClient().setDropInOnMe(userId, followingUserId, dropInst);

				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loads another user's profile. The task is a NativeWSCallback, whose inherited response field
	 * shadows the method parameter inside the task, so the replies below go through that field and
	 * destroy() clears it afterwards.
	 */
	protected void v4_performGetOtherUserProfile(final int userId, final int followingUserId, final IOncamHTTPResponse response) {

		_netService.post(new NativeWSCallback<OtherUserProfileInfo>(response) {
			@Override
			public OtherUserProfileInfo call() throws Exception {

				return OncamApplication.getInstance().getSession().getApiClient().getOtherUserProfile(userId, followingUserId);
			}

			@Override
			public void onResult(OtherUserProfileInfo result) {
				try {
					response.onResult(true, result, null);

				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					// Drops the callback reference once the reply is sent, in the finally block,
					// so even a failed delivery releases it.
					destroy();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					destroy();
				}
			}
		});

	}

	/**
	 * Loads aggregated notifications of one type for a page and limit.
	 */
	protected void v4_performGetAggregatedNotificationsByNotificationType(final int userId, final String activityType, final int page, final int limit,
			final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<AggregatedNotificationType>() {

			@Override
			public AggregatedNotificationType call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().getAggregatedNotificationsByNotificationType(userId, activityType, page, limit);
			}

			@Override
			public void onResult(AggregatedNotificationType o) {
				try {
					response.onResult(true, o, null);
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
	 * Loads aggregated notifications for a page and limit.
	 */
	protected void v4_performGetAggregatedNotifications(final int userId, final int page, final int limit, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<AggregatedNotification>() {

			@Override
			public AggregatedNotification call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().getAggregatedNotifications(userId, page, limit);
			}

			@Override
			public void onResult(AggregatedNotification o) {
				try {
					response.onResult(true, o, null);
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
	 * Uploads an audio file; the URL returns under url.
	 */
	protected void v4_performUploadAudioMessageFileToXmppServer(final int from_user_profile_id, final String file, final String filePath,
			final String to_user_profile_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient()
						.uploadAudioMessageFileToXmppServer(from_user_profile_id, file, filePath, to_user_profile_id);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					b.putString("url", s);
					response.onResult(true, null, b);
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
	 * Uploads audio bytes; the URL returns under url.
	 */
	protected void v4_performUploadAudioMessageToXmppServer(final int from_user_profile_id, final byte[] data, final String filePath,
			final String to_user_profile_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient()
						.uploadAudioMessageToXmppServer(from_user_profile_id, data, filePath, to_user_profile_id);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					b.putString("url", s);
					response.onResult(true, null, b);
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

	/* Async HTTP server call to upload audio file */
	protected void v4_performUploadAudioMessage(final int user_id, final byte[] data, final String to_user_id, final IOncamHTTPResponse response) {

		// The URL of the uploaded audio returns under url.
		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().uploadAudioMessage(user_id, data, to_user_id);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					b.putString("url", s);
					response.onResult(true, null, b);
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

	/* Async HTTP server call to download an audio message */
	protected void v4_performDownloadAudioMessage(final int message_id, final int file_id, final IOncamHTTPResponse response) {

		// Downloads an audio message; the string reply returns under response.
		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().downloadAudioMessage(message_id, file_id);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					b.putString("response", s);
					response.onResult(true, null, b);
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

	/* Async HTTP server call to upload binary data */
	protected void v4_performUploadBinData(final int user_id, final String contentTypes, final byte[] data, final String audioFileId,
			final IOncamHTTPResponse response) {

		// Uploads binary data; the returned id goes under audio_message_id.
		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().uploadBinData(user_id, contentTypes, data, audioFileId);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					b.putString("audio_message_id", s);
					response.onResult(true, null, b);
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

	/* Async call to decode binary data */
	protected void v4_performDecodeBinData(final byte[] data, final IOncamHTTPResponse response) {

		// Decodes bytes through the API client; the result returns under decoded_data.
		_netService.post(new ResultTask<byte[]>() {

			@Override
			public byte[] call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().decodeBinData(data);
			}

			@Override
			public void onResult(byte[] s) {
				try {
					Bundle b = new Bundle();
					b.putByteArray("decoded_data", s);
					response.onResult(true, null, b);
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
	 * Loads stream points as an int array holding total points at index 0 and new points at index
	 * 1. Success is true only when the total is not 0. The result must have at least two entries.
	 */
	protected void getStreamPoints(final int user_profile_id, final IOncamHTTPResponse response) {

		_netService.post(new NativeWSCallback<int[]>(response) {

			@Override
			public int[] call() throws Exception {

				return OncamApplication.getInstance().getSession().getApiClient().getPoints(user_profile_id);
				
			}

			@Override
			public void onResult(int[] PointsResult) {
				try {
					Bundle b = new Bundle();
					// For example {120, 5} gives TotalPoints 120, NewPoints 5 and success true;
					// {0, 3} gives success false.
					b.putInt("TotalPoints", PointsResult[0]);
					b.putInt("NewPoints", PointsResult[1]);
					boolean Is_Success_Result=false;
					if (PointsResult[0] != 0) {
						Is_Success_Result=true;
					}
					response.onResult(Is_Success_Result, null, b);
					UiUtils.logLn("PG: StreamPoints " + PointsResult[0]+" newPoints "+PointsResult[1]);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					// Releases the callback after the reply, whether or not delivery succeeded.
					destroy();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					destroy();
				}
			}
		});

	}

	/**
	 * Sets points; the Boolean answer from setPoints is the success flag.
	 */
	protected void setStreamPoints(final int points, final int event_type, final int user_id, final String external_user, final IOncamHTTPResponse response1) {

		_netService.post(new ResultTask<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().setPoints(points, event_type, user_id, external_user);
			}

			@Override
			public void onResult(Boolean s) {
				try {
					response1.onResult(s, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response1.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}

		});

	}

	/**
	 * Loads points details for a date and page, logging progress. A null list is sent as a null
	 * array with true as the first argument.
	 */
	protected void getStreamDetails_ByDate(final int user_profile_id, final String date, final int page, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<List<PointsUserData>>() {

			@Override
			public List<PointsUserData> call() throws Exception {
				UiUtils.logLn("PG:v4_getStreamDetailsByDate OncamService ");
				return OncamApplication.getInstance().getSession().getApiClient().getPointsDetailsByDate(user_profile_id, date, page);
			}

			@Override
			public void onResult(List<PointsUserData> s) {
				UiUtils.logLn("PG:v4_getStreamDetailsByDate OncamService Results:"+(s != null ? s.size() : 0));
				// Stays null when the API returned no list.
				HTTPObject[] rv = null;
				if (s != null) {
					rv = s.toArray(new HTTPObject[s.size()]);
				}

				try {
					response.onBulkResult(true, rv, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onException(Exception e) {
				try {
					UiUtils.logLn("PG:v4_getStreamDetailsByDate OncamService Exception:"+e.getMessage());
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}

		});
	}

	/**
	 * Loads points details by id; a null list is sent as a null array.
	 */
	protected void getStreamDetails_ById(final int user_profile_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<List<PointsUserInfo>>() {

			@Override
			public List<PointsUserInfo> call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().getPointsDetails(user_profile_id);
			}

			@Override
			public void onResult(List<PointsUserInfo> s) {
				HTTPObject[] rv = null;
				if (s != null) {
					rv = s.toArray(new HTTPObject[s.size()]);
				}

				try {
					response.onBulkResult(true, rv, null);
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
	 * Loads the gift list; a null list is logged and sent as a null array. Replies go through the
	 * NativeWSCallback field, which destroy() clears afterwards.
	 */
	protected void getGiftsList(final int userId, final IOncamHTTPResponse response1) {
		_netService.post(new NativeWSCallback<List<GiftInfo>>(response1) {

			@Override
			public List<GiftInfo> call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().getGifts(userId);
			}

			@Override
			public void onResult(List<GiftInfo> arg) {
				try {
					HTTPObject[] result = null;
					if (arg != null) {
						result = arg.toArray(new HTTPObject[arg.size()]);
					} else
						UiUtils.logLn("GiftsAPI: result is null ");
					UiUtils.logLn("GiftsAPI: onBulkResult");
					// Reports true even when the array is null.
					response.onBulkResult(true, result, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					destroy();
				}

			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					destroy();
				}
			}
		});

	}

	/**
	 * Loads the gift balance and returns it under GiftBalance.
	 */
	protected void getGiftBalance(final int userId, final IOncamHTTPResponse response1) {
		_netService.post(new NativeWSCallback<Integer>(response1) {

			@Override
			public Integer call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().getGiftBalance(userId);
			}

			@Override
			public void onResult(Integer arg) {
				Bundle result = new Bundle();
				// Unboxes the Integer result; the callback is released in finally.
				result.putInt("GiftBalance", (int)arg);
				try {
					response.onResult(true, null, result);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					destroy();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					destroy();
				}
			}
		});

	}

	/**
	 * Sends gifts and returns the new balance from index 1 of the result under GiftBalance. When
	 * the API returns null, neither onResult nor onError is called, so the client gets no reply.
	 */
	protected void sendGifts(final int userId, final String gift_id, final String group_id_str, final IOncamHTTPResponse response) {
		_netService.post(new ResultTask<int[]>() {

			@Override
			public int[] call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().sendGifts(userId, gift_id, group_id_str);
			}
			@Override
			public void onResult(int[] arg) {
				try {
					if(arg != null)	{
						Bundle result = new Bundle();
						// Index 0 of the result is not sent.
						result.putInt("GiftBalance", arg[1]);
						response.onResult(true, null, result);
					}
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
	 * Updates the gift balance after a purchase and returns both balances. For example {100, 150}
	 * gives BalanceBeforeUpdating 100 and BalanceAfterUpdating 150. A null result sends no reply
	 * at all.
	 */
	protected void updateGiftBalance(final int userId, final String amount, final String purchaseId, final IOncamHTTPResponse response) {
		_netService.post(new ResultTask<int[]>() {

			@Override
			public int[] call() throws Exception {
				return OncamApplication.getInstance().getSession().getApiClient().updateGiftBalance(userId, amount, purchaseId);
			}

			@Override
			public void onResult(int[] arg) {
				try {
						if(arg != null){
							Bundle result = new Bundle();
							result.putInt("BalanceBeforeUpdating", arg[0]);
							result.putInt("BalanceAfterUpdating", arg[1]);
							response.onResult(true, null, result);
						}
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
	 * ResultTask that keeps its own reference to the client callback. As an inner class it also
	 * holds the service, and subclasses call destroy after replying so the task lets go of the
	 * remote callback.
	 */
	private abstract class NativeWSCallback<T> extends ResultTask<T> {
		/**
		 * Inside subclasses this field shadows any outer parameter of the same name, so onResult
		 * and onException use it.
		 */
		public IOncamHTTPResponse response;

		/**
		 * Stores the callback given when the task is created.
		 */
		public NativeWSCallback(IOncamHTTPResponse r) {
			response = r;
		}

		/**
		 * Clears the callback after a reply; the task must not reply again after this.
		 */
		void destroy() {
			response = null;
		}

	}


	/**
	 * Returns the same stub for every binding intent, so all clients share one callback set and
	 * one network worker.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return rpcImpl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * START_STICKY asks Android to recreate the service after the system stops it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

}
