package com.ixlavio.android.service.http;

public class HTTPServiceAPI {
	/**
	 * 30 * 1000 = 30000; read as milliseconds, this is a 30 second period.
	 */
	public static final long CHECKIN_PING_PERIOD = 30 * 1000;
	
	/**
	 * Method name with no matching expression in this class.
	 */
	public static String REGISTER_NOTIFICATION = "register_notification";
	
	/**
	 * Plain key name, not a server path.
	 */
	public static String ACCESS_TOKEN = "accesstoken";

	/**
	 * Base address for method calls, using HTTPS, unlike DOWNLOAD_URL below, which uses plain
	 * HTTP.
	 */
	public static String URL = "https://www.videoapp.example/mservice/index";

	public static String DOWNLOAD_URL = "http://downloads.videoapp.example/";
	
	/**
	 * The app id and build number are kept as strings rather than numbers, so they can be sent as
	 * text without conversion.
	 */
	public static String APP_ID = "1234567890";
	public static String BUILD_NUM = "2001";
	
	public static String GET_TOKEN = "getToken";
	/**
	 * The expression repeats the method name as the middle path segment and ends in a wildcard,
	 * matching the children under that method's node.
	 */
	public static String GET_TOKEN_EXPRESSION = "/CS_Mservice_Main/getToken/*";
	/**
	 * A bare element name rather than a full path, unlike the other expression strings.
	 */
	public static String GET_TOKEN_RESPONSE = "response";
	
	public static String rsvp = "RSVP";
	public static String rsvpexp = "/CS_Mservice_Main/RSVP/*";
		
	// Contact invite
	public static String MOBILE_INVITE_CONTACTS = "mobileInviteByContacts";
	public static String MOBILE_INVITE_BYCONTACTS_EXPRESSION = "/CS_Mservice_Main/mobileInviteByContacts/*";
	
	//Email Invite
	public static String MOBILE_INVITE_BYEMAIL = "mobileInviteByEmail";
	public static String MOBILE_INVITE_BYEMAIL_EXPRESSION = "/CS_Mservice_Main/mobileInviteByEmail/*";
	/**
	 * userping has no expression of its own; only the check-in method has one, usercheckexp.
	 */
	public static String usercheck = "userCheckInAndroid"; 
	public static String userping ="updateLastPingedTime";
	public static String usercheckexp = "/CS_Mservice_Main/userCheckInAndroid/*";
	
	/**
	 * Same value as LINK_TW_USER_AND_GET_INFO further down, so either field names the same server
	 * method.
	 */
	public static String LinkTWTUserAndGetInfo = "LinkTWTUserAndGetInfo";
	public static String LinkTWTUserAndGetInfoexp = "/CS_Mservice_Main/LinkTWTUserAndGetInfo/*";
	
	public static String deleteevent = "deleteEvent";
	public static String deleteeventexp = "/CS_Mservice_Main/deleteEvent/*";
		
	public static String fbvideorecoff = "videoRecordingFBpostOff";
	public static String fbvideorecoffexp = "/CS_Mservice_Main/videoRecordingFBpostOff/*";
	/**
	 * Same value as UNLINK_TWITTER further down.
	 */
	public static String untwit = "unlinkTwitter";
	public static String untwitexp ="/CS_Mservice_Main/unlinkTwitter/*";
	
	public static String myvideooff = "videoRecordPrivacyOff";
	public static String myvideooffexp = "/CS_Mservice_Main/videoRecordPrivacyOff/*";
	
	public static String myvideon = "videoRecordPrivacyOn";
	public static String myvideonexp = "/CS_Mservice_Main/videoRecordPrivacyOn/*";
	
	public static String fbvideorecon = "videoRecordingFBpostOn";
	public static String fbvideoreconexp = "/CS_Mservice_Main/videoRecordingFBpostOn/*";
	
	public static String twtvideorecoff = "videoRecordingTWTpostOff";
	public static String twtvideorecoffexp = "/CS_Mservice_Main/videoRecordingTWTpostOff/*";
	
	public static String twtvideorecon = "videoRecordingTWTpostOn";
	public static String twtvideoreconexp = "/CS_Mservice_Main/videoRecordingTWTpostOn/*";
	
	public static String unlinkyoutube = "unlinkYoutube";
	public static String unlinkyoutubeexp = "/CS_Mservice_Main/unlinkYoutube/*";
	
	public static String linkyoutube = "linkYoutube";
	public static String linkyoutubeexp = "/CS_Mservice_Main/linkYoutube/*";
	
	
	/**
	 * Method and expression share the RSVP prefix with rsvp above but name a separate server
	 * method.
	 */
	public static String rsvpfb = "RSVPnotifyFB";
	public static String rsvpfbexp = "/CS_Mservice_Main/RSVPnotifyFB/*";
	
	public static String TOKENISVALID = "tokenIsvalid";  
	public static String TOKENISVALID_EXPRESSION = "/CS_Mservice_Main/tokenIsvalid/*";
	
	public static String GETEVENTCATEGORIES = "getEventCategories";
	public static String GETEVENTCATEGORIES_EXPRESSION = "/CS_Mservice_Main/getEventCategories/*";
	
	public static String GETCATEGORYNAME = "getCategoryByName";
	public static String GETCATEGORYNAME_EXPRESSION = "/CS_Mservice_Main/getCategoryByName/*";
	
	public static String GETSEARCHEVENTPEOPLE = "getSearchEventPeople";
	public static String GETSEARCHEVENTPEOPLE_EXPRESSION = "/CS_Mservice_Main/getSearchEventPeople/*";
	
	public static String GETPEOPLEBYCATEGORY = "findPeopleByCategories";
	public static String GETPEOPLEBYCATEGORY_EXPRESSION = "/CS_Mservice_Main/findPeopleByCategories/*";
	
	public static String GETEVENTBYCATEGORY = "findEventByCategories";
	public static String GETEVENTBYCATEGORY_EXPRESSION = "/CS_Mservice_Main/findEventByCategories/*";
	
	public static String GETTOPEVENTS = "getTopEventsNew";
	public static String GETTOPEVENTS_EXPRESSION = "/CS_Mservice_Main/getTopEventsNew/*";
	
	public static String GETFOLLOWERS = "getFollowersById";
	/**
	 * This expression adds a "followers" segment before the wildcard, so it matches one level
	 * deeper than the usual pattern; GETFOLLOWINGS does the same.
	 */
	public static String GETFOLLOWERS_EXPRESSION = "/CS_Mservice_Main/getFollowersById/followers/*";
	
	public static String CREATEEVENT = "createEventAndroid";
	public static String CREATEEVENT_EXPRESSION = "/CS_Mservice_Main/createEventAndroid/*";
	
	public static String GETFOLLOWINGS = "getFollowings";
	public static String GETFOLLOWINGS_EXPRESSION = "/CS_Mservice_Main/getFollowings/followers/*";
	
	public static String getSuggestedPeople = "getSuggestedPeople";
	public static String getSuggestedPeople_EXPRESSION = "/CS_Mservice_Main/getSuggestedPeople/*";
	
	public static String GETUPCOMINGEVENTS = "getUpcomingEventsByHostId";
	public static String GETUPCOMINGEVENTS_EXPRESSION = "/CS_Mservice_Main/getUpcomingEventsByHostId/*";
	
    public static String GETFRIENDSEVENTS = "getFriendsEvents";
	public static String GETFRIENDSEVENTS_EXPRESSION = "/CS_Mservice_Main/getFriendsEvents/*";
	
	public static String GET_USER_INFO = "getUserInfo";
	public static String GET_USER_INFO_EXPRESSION = "/CS_Mservice_Main/getUserInfo/*";
	
	public static String UPLOAD_PROFILE_IMAGE = "uploadCustomerProfileImage";
	public static String UPLOAD_PROFILE_IMAGE_EXPRESSION = "/CS_Mservice_Main/uploadCustomerProfileImage/*";
	
	public static String UPLOAD_EVENT_IMAGE = "uploadEventImage";
	public static String UPLOAD_EVENT_IMAGE_EXPRESSION = "/CS_Mservice_Main/uploadEventImage/*";
	
	public static String SIGNUP = "signup";
	public static String SIGNUP_EXPRESSION = "/CS_Mservice_Main/signup/*";

	public static String LOGIN = "login";
	/**
	 * The login path runs through a "getUserInfo" segment rather than ending at the method name.
	 */
	public static String LOGIN_EXPRESSION = "/CS_Mservice_Main/login/getUserInfo/*";
	
	public static String LOGOUT = "logoutAndroid";
	/**
	 * The method value is "logoutAndroid", but the expression's segment is "logout", so the two do
	 * not share a name as most pairs here do.
	 */
	public static String LOGOUT_EXPRESSION = "/CS_Mservice_Main/logout/getUserInfo/*";
	
	public static String GETVIDEOS = "getVideoByUserId";
	/**
	 * Adds a "video" segment before the wildcard.
	 */
	public static String GETVIDEOS_EXPRESSION = "/CS_Mservice_Main/getVideoByUserId/video/*";
	
	public static String MobileVerify = "MobileVerify";
	public static String MobileVerifyexp = "/CS_Mservice_Main/MobileVerify/*";
	
	public static String getMobileTokenAndroid = "getMobileTokenAndroid";
	public static String getMobileTokenAndroidexp = "/CS_Mservice_Main/getMobileTokenAndroid/*";
	
	public static String GETVIDEOINFO = "getVideoInfo";
	public static String GETVIDEOINFO_EXPRESSION = "/CS_Mservice_Main/getVideoInfo/*";
	
	public static String REGISTERDEVICE = "registerDeviceAndroid";
	public static String REGISTERDEVICE_EXPRESSION = "/CS_Mservice_Main/registerDeviceAndroid/*";
	
	public static String UNREGISTERDEVICE = "unregisterDeviceAndroid"; 
	public static String UNREGISTERDEVICE_EXPRESSION = "/CS_Mservice_Main/unregisterDeviceAndroid/*";
	
	/**
	 * The field is named for uploading, but its value is the "getContacts" method name, and the
	 * expression uses that same name.
	 */
	public static String UPLOAD_CONTACTS = "getContacts";
	public static String UPLOAD_CONTACTS_EXPRESSION = "/CS_Mservice_Main/getContacts/*";
	
	public static String MOBILENOTIFICATION = "mobileNotification";
	public static String MOBILENOTIFICATION_EXPRESSION = "/CS_Mservice_Main/mobileNotification/*";
	
	public static String GETDETAILPROFILEINFOBYID = "getDetailProfileInfoById";
	public static String GETDETAILPROFILEINFOBYID_EXPRESSION = "/CS_Mservice_Main/getDetailProfileInfoById/*";
	
	public static String getsettingsandroid = "getSettingsAndroid";
	public static String getsettingsandroidexp = "/CS_Mservice_Main/getSettingsAndroid/*";
	
	public static String GETONLINEUSER = "isUserOnline";
	public static String GETONLINEUSER_EXPRESSION = "/CS_Mservice_Main/isUserOnline/*";
	
	/**
	 * A different method from UPLOAD_CONTACTS: its value carries the "Android" suffix.
	 */
	public static String MYCNTS = "getContactsAndroid"; 
	public static String MYCNTS_EXPRESSION = "/CS_Mservice_Main/getContactsAndroid/*"; 
	
	/**
	 * The method value ends in "1", and the expression adds a "userInfo" segment before the
	 * wildcard.
	 */
	public static String CHECKFBUSERANDGETINFO = "checkFBUserAndGetInfo1";
	public static String CHECKFBUSERANDGETINFO_EXPRESSION = "/CS_Mservice_Main/checkFBUserAndGetInfo1/userInfo/*";
	
	public static String FOLLOWUSERBYID = "followUserById";
	public static String FOLLOWUSERBYID_EXPRESSION = "/CS_Mservice_Main/followUserById/*";
	
	public static String UNFOLLOWUSERBYID = "unfollowUserById";
	public static String UNFOLLOWUSERBYID_EXPRESSION = "/CS_Mservice_Main/unfollowUserById/*";
	
	public static String GETEVENT = "getEvent";
	public static String GETEVENT_EXPRESSION = "/CS_Mservice_Main/getEvent/*";
	
	public static String UPDATEPROFILEINFO = "updateProfileInfo";
	public static String UPDATEPROFILEINFO_EXPRESSION = "/CS_Mservice_Main/updateProfileInfo/*";

	/**
	 * From here down, the method names have no matching expression fields.
	 */
	public static String LINK_FB_USER_AND_GET_INFO = "LinkFBUserAndGetInfo";

	public static String LINK_TW_USER_AND_GET_INFO = "LinkTWTUserAndGetInfo";

    public static String UNLINK_FACEBOOK = "unlinkFacebook";

	public static String UNLINK_TWITTER = "unlinkTwitter";

	/**
	 * Starts with "?", so it is shaped as a query string appended to a base address rather than a
	 * bare method name like the others.
	 */
	public static String UPLOAD_FILE = "?method=s3upload";
}
