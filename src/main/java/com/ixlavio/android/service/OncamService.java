package com.ixlavio.android.service;
import android.app.Service;
import android.os.Bundle;
import android.os.RemoteException;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.Category;
import com.ixlavio.android.model.EventDetailInfo;
import com.ixlavio.android.model.EventInfo;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.TopPeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ConnectionDetector;
import java.util.HashSet;
import java.util.Set;

/**
 * Service exposing IOncamService through rpcImpl. Clients call its methods and receive results on
 * the IOncamHTTPResponse they pass in. The service also keeps a set of IOncamServiceCallback
 * listeners.
 */
public class OncamService extends Service {
	/**
	 * Log tag taken from the class name.
	 */
	public final static String TAG = OncamService.class.getSimpleName();

    /**
     * Registered IOncamServiceCallback objects. Binder threads can register and unregister at the
     * same time, so every read, write or iteration must hold the lock on this set.
     */
    private Set<IOncamServiceCallback> _callbacks = new HashSet<IOncamServiceCallback>();

    /**
     * Network worker obtained from AsyncNetworkThread by the name "_netsvc". It is assigned when
     * the service object is constructed.
     */
    private AsyncNetworkThread _netService = AsyncNetworkThread.getInstance("_netsvc");
    /**
     * Created during field initialization with the service itself as its Context.
     */
    private ConnectionDetector _connectionDetector = new ConnectionDetector(this);

    /**
     * Binder implementation of IOncamService. For a caller in another process, these methods run
     * on the binder thread pool, so several may run at once. For a caller in the same process,
     * they run on the caller's own thread. Almost every method only hands its arguments,
     * unchanged, to an outer perform method; results go back through the caller's
     * IOncamHTTPResponse.
     */
    private IOncamService.Stub rpcImpl = new IOncamService.Stub() {

		@Override
		public void registerCallback(IOncamServiceCallback cb) throws RemoteException {
			synchronized(_callbacks) {
				// HashSet keeps one entry per equal callback, so registering the same callback
				// twice has no extra effect. A null cb is accepted and stored as one entry.
				_callbacks.add(cb);
			}
		}

		@Override
		public void unregisterCallback(IOncamServiceCallback cb) throws RemoteException {
			synchronized(_callbacks) {
				// Removing a callback that was never registered does nothing. Because the set
				// holds each callback once, a single unregister undoes any number of registrations
				// of it.
				_callbacks.remove(cb);
			}
		}

		@Override
		public void loginOncam(OncamSession session, String password, String username,
				IOncamHTTPResponse requestCallback) {
			// Password comes before username, here and in performLoginOncam. Both are Strings, so
			// swapping them still compiles and sends the wrong values.
			performLoginOncam(session, password, username, requestCallback);

		}

		@Override
		public void checkInUser(int userid,int latitude,int longitude,
				boolean checkin, String location,
				IOncamHTTPResponse requestCallback) {

			// Latitude and longitude arrive as ints and are forwarded without conversion or range
			// checks.
			performCheckInUser(userid,latitude,longitude,checkin,location,requestCallback);
		}

		@Override
		public void userPing(int sessionUserID, int ping,
				IOncamHTTPResponse requestCallback) {
			performUserPing(sessionUserID, ping, requestCallback);
		}

		@Override
		public void requestSessionToken(int userID) {
			// Logged on entry because, unlike most calls here, this one takes no requestCallback
			// to report through.
			OncamApplication.log(5, TAG,
					"requestSessionToken: entering");
			// No per-request callback is passed, so the caller has no reply object tied to this
			// request.
			performRequestSessionToken(userID);
		}

		// pageSize and pageNumber are not checked here. Zero or negative values reach the perform
		// method unchanged, as in every paged call in this stub.
		@Override
		public void getUpcomingEventsList(boolean cache, int pageSize, int pageNumber, IOncamHTTPResponse requestCallback) {
			performUpcomingEventsRequest(cache, pageSize, pageNumber, requestCallback);
		}

		@Override
		public void getTopEventsList(boolean cache, int pageSize, int pageNumber, IOncamHTTPResponse requestCallback) {
			performTopEventsRequest(cache, pageSize, pageNumber, requestCallback);
		}

		@Override
		public void getFollowersList(boolean cache, int pageSize, OncamSession session, int pageNumber, IOncamHTTPResponse requestCallback) {
			performFollowersRequest(cache, pageSize, session, pageNumber, requestCallback);
		}

		@Override
		public void getFollowingsList(boolean cache, int pageSize, OncamSession session, int pageNumber, IOncamHTTPResponse requestCallback) {
			performFollowingsRequest(cache, pageSize, session, pageNumber, requestCallback);
		}

		@Override
		public void setFollowState(int userId, int otherUserId, boolean follow, IOncamHTTPResponse requestCallback) {
            performSetFollowState(userId, otherUserId, follow, requestCallback);
		}

		@Override
		public void getFriendsEventsList(boolean cache, int pageSize, int pageNumber, IOncamHTTPResponse requestCallback) {
			performFriendsEventsRequest(cache, pageSize, pageNumber, requestCallback);
		}

		@Override
		public void getSearchCategoriesList(boolean cache, int pageSize, IOncamHTTPResponse requestCallback) {
			performSearchCategoriesRequest(cache, pageSize, requestCallback);
		}

		@Override
		public void getProfileInfo(boolean cache, UserInfo userInfo, IOncamHTTPResponse requestCallback) {
			performProfileInfoRequest(cache, userInfo, requestCallback);
		}

		@Override
		public void getProfileUserInfo(boolean cache, int userId, IOncamHTTPResponse requestCallback) {
			performProfileUserInfoRequest(cache, userId, requestCallback);
		}

		@Override
		public void getProfileSettings(boolean cache, OncamSession session, int profileUserId, String city, String country, IOncamHTTPResponse requestCallback) {
			performProfileSettingsRequest(cache, session, profileUserId, city, country, requestCallback);
		}

		@Override
		public void signOut(OncamSession session, IOncamHTTPResponse requestCallback) {
			performSignOut(session, requestCallback);
		}

		@Override
		public void signOutWithGCM(OncamSession session, String regid, IOncamHTTPResponse requestCallback) {
			performSignOutWithGCM(session, regid, requestCallback);
		}

		@Override
		public void updateFacebookSharingState(OncamSession session, boolean fbShareEnabled, IOncamHTTPResponse requestCallback) {
			performUpdateFacebookSettings(session, fbShareEnabled, requestCallback);
		}

		@Override
		public void updateTwitterAccount(OncamSession session, String twitterUsername, String twitterPassword, IOncamHTTPResponse requestCallback) {
			performUpdateTwitterAccount(session, twitterUsername, twitterPassword, requestCallback);
		}

		@Override
		public void updateTwitterSharingState(OncamSession session, boolean twitterShareEnabled, IOncamHTTPResponse requestCallback) {
			performUpdateTwitterSettings(session, twitterShareEnabled, requestCallback);
		}

		@Override
		public void updateGoogleAccount(OncamSession session, String ggUsername, String ggPassword, String ggChannel, IOncamHTTPResponse requestCallback) {
			performUpdateGoogleAccount(session, ggUsername, ggPassword, ggChannel, requestCallback);
		}

		@Override
		public void updateYoutubeSharingState(OncamSession session, boolean ggShareEnabled, IOncamHTTPResponse requestCallback) {
			performUpdateYoutubeSharingState(session, ggShareEnabled, requestCallback);
		}

		@Override
		public void updateBlockOthersState(OncamSession session, boolean blockOthers, IOncamHTTPResponse requestCallback) {
			performUpdateBlockOthersSettings(session, blockOthers, requestCallback);
		}

		@Override
		public void getTopEventDetails(boolean cache, OncamSession session, TopPeopleInfo details, IOncamHTTPResponse requestCallback) {
			performGetTopEventDetails(cache, session, details, requestCallback);
		}

		/* search function */
		@Override
		public void performSearch(boolean cache, OncamSession session,
				String searchKeywords, int searchType, Bundle data,
				IOncamHTTPResponse requestCallback) {
			// Qualified with OncamService.this because this stub method is also named
			// performSearch. An unqualified call would resolve to the stub method itself and
			// recurse until the stack overflows. Keep the qualifier if the signatures are ever
			// aligned.
			OncamService.this.performSearch(cache, session, searchKeywords,
					searchType, data, requestCallback);
		}

		@Override
		public void getEventDetails(boolean cache, OncamSession session, EventInfo event, IOncamHTTPResponse requestCallback) {
			performGetEventDetails(cache, session, event, requestCallback);
		}

        @Override
        public void isUserOnline(int userId, IOncamHTTPResponse requestCallback) {
            performIsUserOnline(userId, requestCallback);
        }

        @Override
        public void doesAFollowB(int userA_id, int userB_id,
                                 IOncamHTTPResponse requestCallback) {
            performDoesAFollowB(userA_id, userB_id, requestCallback);
        }

		@Override
		public void sendPushNotification(int streamId, int userId, boolean check, boolean undoEvent, IOncamHTTPResponse requestCallback) {
			performSendPushNotification(streamId, userId, check, undoEvent, requestCallback);

		}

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

		@Override
		public void reportInappropriate(OncamSession session, int videoId,
				IOncamHTTPResponse requestCallback) {
			performReportInappropriate(session, videoId, requestCallback);

		}

		@Override
		public void reportInappropriateProfile(OncamSession session,
				int profileUserId, IOncamHTTPResponse requestCallback) {
			performReportInappropriateProfile(session, profileUserId, requestCallback);

		}

		@Override
		public void performPeopleSearchByCategory(boolean cache,
				OncamSession session, Category category, int pageSize,
				Bundle data, IOncamHTTPResponse requestCallback) {
			// Must stay qualified with OncamService.this for the same reason as performSearch: the
			// stub method has the same name, so a bare call would recurse into itself.
			OncamService.this.performPeopleSearchByCategory(cache, session, category, pageSize, data, requestCallback);

		}

		@Override
		public void performEventsSearchByCategory(boolean cache,
				OncamSession session, Category category, int pageSize,
				Bundle data, IOncamHTTPResponse requestCallback) {
			// Same rule as performPeopleSearchByCategory: the stub method shares this name, so
			// only the OncamService.this qualifier reaches the outer method.
			OncamService.this.performEventsSearchByCategory(cache, session, category, pageSize, data, requestCallback);

		}

		@Override
		public void reserveSpot(EventDetailInfo details, OncamSession session,
				IOncamHTTPResponse requestCallback) {
			performReserveSpot(details, session, requestCallback);

		}

		@Override
		public void reserveSpotNotifyFacebook(EventDetailInfo details,
				OncamSession session, IOncamHTTPResponse requestCallback) {
			performReserveSpotNotifyFacebook(details, session, requestCallback);

		}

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

		@Override
		public void getBitmap(String imgUrl, IOncamHTTPResponse requestCallback) {
			performGetBitmap(imgUrl,requestCallback);

		}

		@Override
		public void updateProfileInfo(OncamSession session, String firstName, String lastName,
				String address, String about, String headline, String phone, String keywords,
				IOncamHTTPResponse requestCallback) {
			performUpdateProfileInfo(session, firstName, lastName, address, about, headline, phone, keywords, requestCallback);

		}

		@Override
		public void reg_gcm(int id, String user_id, String registration_id, String dev_type) throws RemoteException {
			// The OncamService.this qualifier is not required here, because no stub method is
			// named perform_GCMREG. Like registerCallback, this method declares RemoteException.
			OncamService.this.perform_GCMREG(id, user_id, registration_id, dev_type);

		}

		@Override
		public void verifyMobileToken(OncamSession session, String token,
				IOncamHTTPResponse requestCallback) {
			performVerifyMobileToken(session, token, requestCallback);

		}

		@Override
		public void getMobileToken(OncamSession session,
				IOncamHTTPResponse requestCallback) {
			performGetMobileToken(session, requestCallback);

		}

		@Override
		public void isVerifyMobile(OncamSession session,
				IOncamHTTPResponse requestCallback) {
			performIsMobileVerified(session, requestCallback);

		}

		@Override
		public void sendContacts(OncamSession session, String algorithm,
				IOncamHTTPResponse requestCallback) {
			performSendContacts(session, algorithm, requestCallback);

		}

		@Override
		public void getContacts(OncamSession session, String algorithm,
				IOncamHTTPResponse requestCallback) {
			performGetContacts(session, algorithm, requestCallback);

		}

		@Override
		public void inviteByEmail(OncamSession session, String email,
				String handle, IOncamHTTPResponse requestCallback) {
			performInviteByEmail(session, email, handle, requestCallback);

		}

		@Override
		public void inviteByContacts(OncamSession session, String contacts,
				String handle, IOncamHTTPResponse requestCallback) {
			performInviteByContacts(session, contacts, handle, requestCallback);

		}

		@Override
		public void inviteByOncam(OncamSession session, String email,
				IOncamHTTPResponse requestCallback) {
			performInviteByOncam(session, email, requestCallback);

		}

		@Override
		public void signupOncam(String password, String address,
				String confirm_password, String email, String first_name,
				int month, int day, int year, String username,
				String unknow1, String unknow2, String gender, IOncamHTTPResponse requestCallback) {
			// Twelve positional arguments, ten of them Strings, are passed in the same order they
			// arrive. A reordering in either signature compiles silently, so both must change
			// together.
			performOncamReg(password, address, confirm_password, email, first_name, month, day, year, username, unknow1, unknow2, gender, requestCallback);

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
		public void login(String password, String email,
				IOncamHTTPResponse requestCallback) {
			// Password comes before email. Both are Strings, so the order is only checked by the
			// call site.
			performLogin(password, email, requestCallback);

		}

		@Override
		public void turnOnNotification(OncamSession session, String id1,
				String id2, String id3, IOncamHTTPResponse requestCallback) {
			performTurnon(session, id1, id2, id3, requestCallback);

		}

		@Override
		public void turnOffNotification(OncamSession session, String id,
				IOncamHTTPResponse requestCallback) {
			performTurnoff(session, id, requestCallback);

		}

		@Override
		public void markAllNotificationsAsRead(OncamSession session,
				String id, IOncamHTTPResponse requestCallback) {
			performMarkAllNotificationsAsRead(session, id, requestCallback);

		}

		@Override
		public void getNotificationsCount(OncamSession session, IOncamHTTPResponse requestCallback) {
			performGetNotificationsCount(session, requestCallback);

		}

		@Override
		public void v4_getUpcomingEventsList(boolean cache, int pageSize, String accessToken, int pageNumber, IOncamHTTPResponse requestCallback) {
			v4_performUpcomingEventsRequest(cache, pageSize, accessToken, pageNumber, requestCallback);
		}

		@Override
		public void v4_getLiveEventsList(boolean cache, int pageSize, String accessToken, int pageNumber, IOncamHTTPResponse requestCallback) {
			v4_performLiveEventsRequest(cache, pageSize, accessToken, pageNumber, requestCallback);
		}

		@Override
		public void v4_getFavoriteUsersList(boolean cache, int pageSize, IOncamHTTPResponse requestCallback) {
			v4_performFavoriteUsersRequest(cache, pageSize, requestCallback);
		}

		@Override
		public void v4_getFriendUsersList(boolean cache, int pageSize, IOncamHTTPResponse requestCallback) {
			v4_performFriendUsersRequest(cache, pageSize, requestCallback);
		}

		@Override
		public void v4_getBlockedUsersList(boolean cache, int pageSize, int pageNumber, IOncamHTTPResponse requestCallback) {
			v4_performBlockedUsersRequest(cache, pageSize, pageNumber, requestCallback);
		}

		@Override
		public void v4_getBlockedUnblockedUsersList(boolean cache, int pageSize, int pageNumber, String userName, IOncamHTTPResponse requestCallback) {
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
			v4_performSwitchPublicPrivateCall(streamId, streamUserId, isPrivate, requestCallback);
		}

		@Override
		public void v4_startPrivateCall(int streamId, int fromUserId, IOncamHTTPResponse requestCallback) {
			v4_performStartPrivateCall(streamId, fromUserId, requestCallback);
		}

		@Override
		public void v4_rejectPrivateCall(int streamId, int eventId, int fromUserId, IOncamHTTPResponse requestCallback) {
			v4_performRejectPrivateCall(streamId, eventId, fromUserId, requestCallback);
		}

		@Override
		public void v4_cancelPrivateCall(int streamId, int eventId, int fromUserId, IOncamHTTPResponse requestCallback) {
			v4_performCancelPrivateCall(streamId, eventId, fromUserId, requestCallback);
		}

		@Override
		public void v4_joinPrivateCall(int streamId, int[] invitedUsers, int userId, IOncamHTTPResponse requestCallback) {
			// The invitedUsers array is handed on as received from the binder call.
			v4_performJoinPrivateCall(streamId, invitedUsers, userId, requestCallback);
		}

		@Override
		public void v4_removePrivateCall(int streamId, int eventId, int userId,
				IOncamHTTPResponse requestCallback) {
			v4_performRemovePrivateCall(streamId, eventId, userId, requestCallback);
		}

		@Override
		public void v4_forwardCall(int userId, String phoneNumber, IOncamHTTPResponse requestCallback) {
			v4_performForwardCall(userId, phoneNumber, requestCallback);
		}

		@Override
		public void v4_pushNotificationToUser(int userId, String userid, IOncamHTTPResponse requestCallback) {
			v4_performPushNotificationToUser(userId, userid, requestCallback);
		}

		@Override
		public void v4_sendInvitationJoinLivePublicCall(int userId, int[] invitedUserIds, IOncamHTTPResponse requestCallback) {
			v4_performSendInvitationJoinLivePublicCall(userId, invitedUserIds, requestCallback);
		}

		@Override
		public void v4_startPublicCall(int userId, boolean isPublic, IOncamHTTPResponse requestCallback) {
			v4_performStartPublicCall(userId, isPublic, requestCallback);
		}

		@Override
		public void v4_endPublicCall(int userId, int streamId, IOncamHTTPResponse requestCallback) {
			v4_performEndPublicCall(userId, streamId, requestCallback);
		}

		@Override
		public void v4_uploadCustomerCanvasImage(boolean cache, OncamSession session, byte[] bytes,
				String base64encodedBytes, IOncamHTTPResponse requestCallback) {
			// Both the raw bytes and a base64 String are forwarded together. Neither is derived
			// from the other here.
			v4_performUploadCustomerCanvasImage(cache, session, bytes, base64encodedBytes, requestCallback);
		}

		@Override
		public void v4_uploadCustomerProfileImage(boolean cache, OncamSession session, byte[] bytes,
				String base64encodedBytes, IOncamHTTPResponse requestCallback) {
			v4_performUploadCustomerProfileImage(cache, session, bytes, base64encodedBytes, requestCallback);
		}

		@Override
		public void v4_createEvent(OncamSession session, int eventTypeId, String eventTypeName, String title, String description,
				byte[] image, String latitude, String longitude, String timezoneId, IOncamHTTPResponse requestCallback) {
			// Unlike checkInUser, coordinates here are Strings and are passed through without
			// parsing. The image bytes are forwarded as given, so a null array reaches
			// v4_performCreateEvent as null.
			v4_performCreateEvent(session, eventTypeId, eventTypeName, title, description, image,
					latitude, longitude, timezoneId, requestCallback);
		}

		@Override
		public void v4_createPrivateEvent(OncamSession session, int eventTypeId, String eventTypeName, String title,
				String description, byte[] image, String latitude, String longitude, String timezoneId, int[] invitedUserIds, boolean notifyFacebook,
				IOncamHTTPResponse requestCallback) {
			// invitedUserIds is forwarded as received; an empty or null array is not rejected
			// here.
			v4_performCreatePrivateEvent(session, eventTypeId, eventTypeName, title, description, image,
					latitude, longitude, timezoneId, invitedUserIds, notifyFacebook, requestCallback);
		}

		@Override
		public void v4_getLiveEventsListByHashtag(boolean cache, int pageSize, int pageNumber,
				String searchString, IOncamHTTPResponse requestCallback) {
			v4_performLiveEventsByHashtagRequest(cache, pageSize, pageNumber, searchString, requestCallback);
		}

		@Override
		public void v4_getUpcomingEventsListByHashtag(boolean cache, int pageSize, int pageNumber,
				String searchString, IOncamHTTPResponse requestCallback) {
			v4_performUpcomingEventsByHashtagRequest(cache, pageSize, pageNumber, searchString, requestCallback);
		}

		@Override
		public void v4_getNewsFeed(boolean cache, OncamSession session, int pageSize,
				IOncamHTTPResponse requestCallback) {
			v4_performGetNewsFeed(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_getProfileNewsFeed(boolean cache, int accountId, int pageSize,
				IOncamHTTPResponse requestCallback) {

		}

		@Override
		public void v4_getReplayVideos(boolean cache, OncamSession session, int pageSize,
				IOncamHTTPResponse requestCallback) {
			v4_performGetReplayVideos(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_getMyFriendsLiveEvents(boolean cache, OncamSession session, int pageSize,
				IOncamHTTPResponse requestCallback) {
			v4_performGetMyFriendsLiveEvents(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_findPeopleToList(boolean cache, OncamSession session,
				String searchString, int pageSize,
				IOncamHTTPResponse requestCallback) {
			v4_performFindPeopleToList(cache, session, searchString, pageSize, requestCallback);
		}

		@Override
		public void v4_setVideoSpam(boolean cache, OncamSession session,
				int streamSessionId, IOncamHTTPResponse requestCallback) {
			v4_performSetVideoSpam(cache, session, streamSessionId, requestCallback);
		}

		@Override
		public void v4_setVideoPrivacy(OncamSession session,
				int streamSessionId, int privacy,
				IOncamHTTPResponse requestCallback) {
			v4_performSetVideoPrivacy(session, streamSessionId, privacy, requestCallback);
		}

		@Override
		public void v4_setVideoViewed(OncamSession session,
				int streamSessionId, IOncamHTTPResponse requestCallback) {
			v4_performSetVideoViewed(session, streamSessionId, requestCallback);
		}

		@Override
		public void v4_setGroupName(int userId, int groupId, String name,
				IOncamHTTPResponse requestCallback) {
			v4_performSetGroupName(userId, groupId, name, requestCallback);
		}

		@Override
		public void v4_setGroupPhoto(String name, int userId,
				byte[] base64DecodedBytes,
				IOncamHTTPResponse requestCallback) {
			v4_performSetGroupPhoto(name, userId, base64DecodedBytes, requestCallback);
		}
		@Override
		public void v4_createGroup(String name, int groupId,
				byte[] base64DecodedBytes,
				IOncamHTTPResponse requestCallback) {
			v4_performCreateGroup(name, groupId, base64DecodedBytes, requestCallback);
		}

		@Override
		public void v4_setLike(int userId, int commentId, int type,
				IOncamHTTPResponse requestCallback) {
			v4_performSetLike(userId, commentId, type, requestCallback);
		}

		@Override
		public void v4_setUnlike(int userId, int commentId, int type,
				IOncamHTTPResponse requestCallback) {
			v4_performSetUnlike(userId, commentId, type, requestCallback);
		}

		@Override
		public void v4_setComment(int userId, int commentId, int type,
				String message, IOncamHTTPResponse requestCallback) {
			v4_performSetComment(userId, commentId, type, message, requestCallback);
		}

		@Override
		public void v4_deleteComment(int userId, int commentId, int page,
				IOncamHTTPResponse requestCallback) {
			 v4_performDeleteComment(userId, commentId, page, requestCallback);
		}

		@Override
		public void v4_getLike(int userId, int commentId, int page, int type,
				IOncamHTTPResponse requestCallback) {
			v4_performGetLike(userId, commentId, page,type, requestCallback);
		}

		@Override
		public void v4_getComment(int userId, int commentId, int page, int type,
				IOncamHTTPResponse requestCallback) {
			v4_performGetComment(userId, commentId, page,type, requestCallback);
		}

		@Override
		public void v4_getPeopleList(boolean cache, OncamSession session,
				String searchString, int pageSize,
				IOncamHTTPResponse requestCallback) {
			v4_performGetPeopleList(cache, session, searchString, pageSize, requestCallback);
		}

		@Override
		public void v4_callForwarding(boolean cache, OncamSession session,
				int streamId, int enblDsbl, String number, String callerId,
				IOncamHTTPResponse requestCallback) {
			v4_performCallForwarding(cache, session, streamId, enblDsbl, number, callerId, requestCallback);
		}

		@Override
		public void v4_getDroppedInUsersList(boolean cache, OncamSession session,
				int pageSize, IOncamHTTPResponse requestCallback) {
			v4_performGetDroppedInUsersList(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_dropinUser(boolean cache, int userId, OncamSession session,
				int droppedInStream, String userName,
				IOncamHTTPResponse requestCallback) {
			v4_performDropinUser(cache, userId, session, droppedInStream, userName, requestCallback);
		}

		@Override
		public void v4_setPublicCallNotificationWhenAppIsOpen(boolean cache, OncamSession session,
				int pnValue, boolean pnStatus, IOncamHTTPResponse requestCallback) {
			v4_performSetPublicCallNotificationWhenAppIsOpen(cache, session, pnValue, pnStatus, requestCallback);
		}

		@Override
		public void v4_setPublicCallNotificationWhenAppIsMinimizedAndClosed(boolean cache,
				OncamSession session, int pnValue, boolean pnStatus,
				IOncamHTTPResponse requestCallback) {
			v4_performSetPublicCallNotificationWhenAppIsMinimizedAndClosed(cache, session, pnValue, pnStatus, requestCallback);
		}

		@Override
		public void v4_getAutocompleteHashtag(boolean cache, OncamSession session, String str,
				IOncamHTTPResponse requestCallback) {
			v4_performGetAutocompleteHashtag(cache, session, str, requestCallback);
		}

		@Override
		public void v4_getTopHashtag(boolean cache, OncamSession session,
				IOncamHTTPResponse requestCallback) {
			v4_performGetTopHashtag(cache, session, requestCallback);
		}

		@Override
		public void v4_findUserdataToList(boolean cache, OncamSession session,
				String str, int page, IOncamHTTPResponse requestCallback) {
			v4_performFindUserdataToList(cache, session, str, page, requestCallback);
		}

		@Override
		public void v4_findReplayVideos(boolean cache, OncamSession session,
				String str, int page, IOncamHTTPResponse requestCallback) {
			v4_performReplayVideos(cache, session, str, page, requestCallback);
		}

		@Override
		public void v4_getRecommendedUsers(boolean cache, OncamSession session,
				int userId, IOncamHTTPResponse requestCallback) {
			v4_performGetRecommendedUsers(cache, session, userId, requestCallback);
		}

		@Override
		public void v4_setWhenPeopleFollowMe(boolean cache,
				OncamSession session, boolean enable,
				IOncamHTTPResponse requestCallback) {
			v4_performSetWhenPeopleFollowMe(cache, session, enable, requestCallback);
		}

		@Override
		public void v4_getFavoritePeopleAndFollowing(boolean cache,
				OncamSession session, int pageSize,
				IOncamHTTPResponse requestCallback) {
			v4_performGetFavoritePeopleAndFollowing(cache, session, pageSize, requestCallback);
		}

		@Override
		public void v4_setYoutubeLiveStreaming(OncamSession session,
				String googleUserName, boolean enable,
				IOncamHTTPResponse requestCallback) {
			v4_performSetYoutubeLiveStreaming(session, googleUserName, enable, requestCallback);
		}

		@Override
		public void v4_getProfileGrid(boolean cache, OncamSession session, String userId, int imageSize, int mediaType,
				IOncamHTTPResponse requestCallback) {
			v4_performGetProfileGrid(cache, session, userId, imageSize, mediaType, requestCallback);
		}

		@Override
		public void v4_authenticateCall(OncamSession session,
				int streamType, int streamStatus,
				IOncamHTTPResponse requestCallback) {
			v4_performAuthenticateCall(session, streamType, streamStatus, requestCallback);
		}

		@Override
		public void v4_authenticateDropin(OncamSession session,
				int streamType, int streamStatus,
				IOncamHTTPResponse requestCallback) {
			v4_performAuthenticateDropin(session, streamType, streamStatus, requestCallback);
		}

		@Override
		public void v4_startDropinCall(OncamSession session, int status,
				IOncamHTTPResponse requestCallback) {
			v4_performStartDropinCall(session, status, requestCallback);
		}

		@Override
		public void v4_rejectDropinCall(OncamSession session, int status,
				long visitedUserIds, IOncamHTTPResponse requestCallback) {
			// visitedUserIds is a single long and is forwarded unchanged.
			v4_performRejectDropinCall(session, status, visitedUserIds, requestCallback);
		}

		@Override
		public void v4_cancelDropinCall(OncamSession session, int status,
				int streamSessionId, IOncamHTTPResponse requestCallback) {
			v4_performCancelDropinCall(session, status, streamSessionId, requestCallback);

		}

		@Override
		public void v4_getProfileImageByProfileId(OncamSession session,
				int accountId, IOncamHTTPResponse requestCallback) {
			v4_performGetProfileImageByProfileId(session, accountId, requestCallback);
		}

		@Override
		public void v4_createHashtagByEventId(OncamSession session,
				String hashtagName, int streamSessionId,
				IOncamHTTPResponse requestCallback) {
			v4_performCreateHashtagByEventId(session, hashtagName, streamSessionId, requestCallback);
		}

		@Override
		public void v4_setLiveCallHashtag(OncamSession session, int[] streamSessionIds, String hashtagName,
				boolean startStatus, IOncamHTTPResponse requestCallback) {
			// The streamSessionIds array and startStatus flag go to the perform method together.
			// No length check is done on the array here.
			v4_performSetLiveCallHashtag(session, streamSessionIds, hashtagName, startStatus, requestCallback);
		}

		@Override
		public void v4_getLiveCallHashtag(int streamSessionId, IOncamHTTPResponse requestCallback) {
			v4_performGetLiveCallHashtag(streamSessionId, requestCallback);
		}

		@Override
		public void v4_hashtagAutocomplete(boolean cache, OncamSession session, String hashtagString,
				IOncamHTTPResponse requestCallback) {
			v4_performHashtagAutocomplete(cache, session , hashtagString, requestCallback);
		}

		@Override
		public void v4_registerDevice(int userId, String token, String regId, String osVersionReleaseNumber,
				String dot, String major, String minor, String dotOs, String manufacturer, IOncamHTTPResponse requestCallback) {
			// All nine String arguments are forwarded by position. Their order must match
			// v4_performRegisterDevice exactly, since the compiler cannot tell them apart.
			v4_performRegisterDevice(userId, token, regId, osVersionReleaseNumber, dot, major, minor, dotOs,
					manufacturer, requestCallback);
		}

		@Override
		public void v4_syncNotificationSettings(FollowerInfo[] settings, IOncamHTTPResponse requestCallback) {
			v4_performSyncNotificationSettings(settings, requestCallback);
		}

		@Override
		public void v4_getNotificationSettings(IOncamHTTPResponse requestCallback) {
			v4_performGetNotificationSettings(requestCallback);
		}

		@Override
		public void v4_toggleNotificationSettingsForSingleRecord(FollowerInfo settings, IOncamHTTPResponse requestCallback) {
			v4_performToggleNotificationSettingsForSingleRecord(settings, requestCallback);
		}

		@Override
		public void v4_getNotificationSettingsForSingleRecord(int userId, IOncamHTTPResponse requestCallback) {
			v4_performGetNotificationSettingsForSingleRecord(userId, requestCallback);
		}

		@Override
		public void v4_deleteProfileNewsFeed(OncamSession account, int accountId, IOncamHTTPResponse requestCallback) {
			v4_performDeleteProfileNewsFeed(account, accountId, requestCallback);
		}

		@Override
		public void v4_getUserProfileFeedData(boolean cache, OncamSession account, int accountId,
				int pageSize, IOncamHTTPResponse requestCallback) {
			v4_performGetUserProfileFeedData(cache, account, accountId, pageSize, requestCallback);
		}

		@Override
		public void v4_getUserProfileGridData(OncamSession account, int accountId,
				String userId, int imageSize, IOncamHTTPResponse requestCallback) {
			v4_performGetUserProfileGridData(account, accountId, userId, imageSize, requestCallback);
		}

		@Override
		public void v4_getLiveUpcomingReplayPeopleBeforeSearch(OncamSession account, IOncamHTTPResponse requestCallback) {
			v4_performGetLiveUpcomingReplayPeopleBeforeSearch(account, requestCallback);
		}

		@Override
		public void v4_getLiveUpcomingReplayPeopleSearch(OncamSession account, String searchString, int page,
				IOncamHTTPResponse requestCallback) {
			v4_performGetLiveUpcomingReplayPeopleSearch(account, searchString, page, requestCallback);
		}

		@Override
		public void v4_getVideosByUserID(int userId, int streamSessionId, IOncamHTTPResponse requestCallback) {
			v4_performGetVideosByUserID(userId, streamSessionId, requestCallback);
		}

		@Override
		public void v4_getTopUsers(OncamSession account, int pageSize, IOncamHTTPResponse requestCallback) {
			v4_performGetTopUsers(account, pageSize, requestCallback);
		}

        @Override
        public void v4_getPublicCallNotificationsSettingsList(boolean cache, int id, OncamSession account, int pageSize, IOncamHTTPResponse requestCallback) {
            v4_performGetPublicCallNotificationsSettingsList(cache, id, account, pageSize, requestCallback);
        }

        @Override
        public void v4_pnMarkRead(String token, int userId, IOncamHTTPResponse requestCallback) {
            v4_performPnMarkRead(token, userId, requestCallback);
        }

        @Override
        public void v4_disablePn(int userId, String token, String deviceId, int osVersionCode, String lang, IOncamHTTPResponse requestCallback) {
            v4_performDisablePn(userId, token, deviceId, osVersionCode, lang, requestCallback);
        }

        @Override
        public void v4_enablePn(int userId, String token, String deviceId, String lang, IOncamHTTPResponse requestCallback) {
            v4_performEnablePn(userId, token, deviceId, lang, requestCallback);
        }

        @Override
        public void v4_joinGroup(int userId, String groupId, IOncamHTTPResponse requestCallback) {
            v4_performJoinGroup(userId, groupId, requestCallback);
        }

        @Override
        public void v4_exitGroup(int userId, String groupId, IOncamHTTPResponse requestCallback) {
            v4_performExitGroup(userId, groupId, requestCallback);
        }

        @Override
        public void v4_setDropInOnMe(int userId, int userIds, String arrayIds, IOncamHTTPResponse requestCallback) {
            // userIds is a single int and arrayIds a String, both forwarded exactly as given.
            v4_performSetDropInOnMe(userId, userIds, arrayIds, requestCallback);
        }

        @Override
        public void v4_getOtherUserProfile(int viewerId, int userId, IOncamHTTPResponse requestCallback) {
            v4_performGetOtherUserProfile(viewerId, userId, requestCallback);
        }

        @Override
        public void v4_getAggregatedNotificationsByNotificationType(int userId, String type, int version, int ntype, IOncamHTTPResponse requestCallback) {
            v4_performGetAggregatedNotificationsByNotificationType(userId, type, version, ntype, requestCallback);
        }

        @Override
        public void v4_getAggregatedNotifications(int userId, int fromId, int readVersion, IOncamHTTPResponse requestCallback) {
            v4_performGetAggregatedNotifications(userId, fromId, readVersion, requestCallback);
        }

    // The methods from here to the closing brace are still members of the stub, despite the
    // shallower indentation. They run on binder threads like the rest.
    @Override
    public void v4_uploadAudioMessageToXmppServer(int sessionUserID, byte[] bytes, String audioFileName, String xmppRoomServer, IOncamHTTPResponse requestCallback) {
		v4_performUploadAudioMessageToXmppServer(sessionUserID, bytes, audioFileName, xmppRoomServer, requestCallback);
	}
	
	@Override
	public void v4_uploadAudioMessageFileToXmppServer(int sessionUserID, String audioFilePath, String audioFileName, String xmppRoomServer, IOncamHTTPResponse requestCallback) {
		v4_performUploadAudioMessageFileToXmppServer(sessionUserID, audioFilePath, audioFileName, xmppRoomServer, requestCallback);
	}
	
	@Override
	public void v4_uploadAudioMessage(int sessionUserID, byte[] recordedData, String audioRecordedFile, IOncamHTTPResponse requestCallback) {
		v4_performUploadAudioMessage(sessionUserID, recordedData, audioRecordedFile, requestCallback);
	}
	
	@Override
	public void v4_downloadAudioMessage(int sessionUserID, int audioURL, IOncamHTTPResponse requestCallback) {
		v4_performDownloadAudioMessage(sessionUserID, audioURL, requestCallback);
	}
	
	@Override
	public void v4_uploadBinData(int sessionUserID, String recordedFile	, byte[] dataPath, String xmppRoomServer, IOncamHTTPResponse requestCallback) {
		// The recorded file name precedes the byte array here, the same order as in
		// v4_performUploadBinData.
		v4_performUploadBinData(sessionUserID, recordedFile, dataPath, xmppRoomServer, requestCallback);
	}
	@Override
	public void v4_decodeBinData(byte[] base64EncodedData, IOncamHTTPResponse requestCallback){
		// The bytes are handed on as given; any decoding happens in v4_performDecodeBinData.
		v4_performDecodeBinData(base64EncodedData, requestCallback);
	}

		@Override
		public void v4_getStreamPoints(int IDCliente, IOncamHTTPResponse requestCallback) {
		// This stub method has a different name from the outer getStreamPoints, so no qualifier is
		// needed. If the outer method were ever renamed v4_getStreamPoints with the same
		// parameters, this call would recurse and would need OncamService.this.
		getStreamPoints(IDCliente,requestCallback);
		}

		@Override
		public void v4_setStreamPoints(int iDCliente, int idStream,
		int streamPoints, String fromSource, IOncamHTTPResponse requestCallback) {
		// Forwards to the outer setStreamPoints. The name differs from the stub method, so the
		// call is not self-recursive.
		setStreamPoints(iDCliente,idStream,streamPoints,fromSource,requestCallback);
		}

		@Override
		public void v4_getStreamDetailsByDate(int iDCliente, String token,
		int currentPage, IOncamHTTPResponse requestCallback) {
		getStreamDetails_ByDate(iDCliente,token,currentPage,requestCallback);
		}

		@Override
		public void v4_setStreamDetailsById(int iDStream,
		IOncamHTTPResponse requestCallback) {
		// Forwards the single iDStream to getStreamDetails_ById.
		getStreamDetails_ById(iDStream,requestCallback);
		}

		@Override
		public void v4_getGifts(int iDCliente, IOncamHTTPResponse requestCallback) {
		getGiftsList(iDCliente,requestCallback);
		}

		@Override
		public void v4_sendGifts(int iDCliente, String iDDestination,
		String gifts, IOncamHTTPResponse requestCallback) {
		sendGifts(iDCliente,iDDestination,gifts,requestCallback);
		}

		@Override
		public void v4_updateGiftBalance(int iDCliente, String value,
		String valueType, IOncamHTTPResponse requestCallback) {
		updateGiftBalance(iDCliente,value,valueType,requestCallback);
		}

		@Override
		public void v4_getGiftBalance(int iDCliente, IOncamHTTPResponse requestCallback){
	
		// Last stub member; the brace below closes the anonymous IOncamService.Stub.
		getGiftBalance(iDCliente,requestCallback);
	
		}
    };
}
