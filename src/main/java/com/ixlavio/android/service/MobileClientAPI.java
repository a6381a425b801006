package com.ixlavio.android.service;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.AggregatedNotification;
import com.ixlavio.android.model.AggregatedNotificationType;
import com.ixlavio.android.model.BlockedUserData;
import com.ixlavio.android.model.BlockedUserInfo;
import com.ixlavio.android.model.Categories;
import com.ixlavio.android.model.CommentData;
import com.ixlavio.android.model.ContactLists;
import com.ixlavio.android.model.DetailedProfileInfo;
import com.ixlavio.android.model.DropinUserInfo;
import com.ixlavio.android.model.EventCategory;
import com.ixlavio.android.model.EventDetailInfo;
import com.ixlavio.android.model.EventPeopleInfo;
import com.ixlavio.android.model.FavoriteUserInfo;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.FriendUserInfo;
import com.ixlavio.android.model.GiftInfo;
import com.ixlavio.android.model.HashtagData;
import com.ixlavio.android.model.LikeUserData;
import com.ixlavio.android.model.NewsFeed;
import com.ixlavio.android.model.OtherUserProfileInfo;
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
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.usercache.SessionCacheHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The web service client of a session: every server operation the app calls through
 * OncamSession.getApiClient(), getWebService(), getUserManager(), getDataManager() and
 * getMessageManager(). Each operation is one request,
 * POST HTTPServiceAPI.URL + "?method=" + name, with the arguments (and the session's accesstoken)
 * as form fields. The server answers with JSON: the result itself, whose object keys are the
 * field names of the model classes, read here with Gson. Any failure (no connection, an HTTP
 * status other than 200, a body that does not parse) throws a WSException, which OncamService
 * reports to the caller through onError. Operations run on the calling thread. The few local
 * operations callers make through getApiClient() and getMessageManager() (unread media, call pushes) go to
 * the session's store instead.
 */
public class MobileClientAPI {
    public static final String TAG = MobileClientAPI.class.getSimpleName();

    /**
     * Set by MainTabActivity once the push registration was sent, and read there so it is sent
     * only once per process.
     */
    public static boolean PushnotificationStatus = false;
    /**
     * Set by MainTabActivity once the push registration fix-up ran.
     */
    public static boolean PushnotificationFixStatus = false;

    private static final int TIMEOUT_MS = 30000;

    /**
     * Thrown for every failed operation. Unchecked, because the callers outside OncamService
     * (ContactsManager, the group screens) let it pass up to their own handlers.
     */
    public static class WSException extends RuntimeException {
        private final int status;

        public WSException(String message, int status) {
            super(message);
            this.status = status;
        }

        public WSException(String message, Throwable cause) {
            super(message, cause);
            this.status = 0;
        }

        /**
         * The HTTP status the server answered with, 0 when no answer came.
         */
        public int getStatus() {
            return status;
        }
    }

    private final OncamApplication app;
    /**
     * Dates travel as milliseconds since the epoch.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                    return json.isJsonNull() ? null : new Date(json.getAsLong());
                }
            })
            .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                @Override
                public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
                    return new JsonPrimitive(date.getTime());
                }
            })
            .create();

    private MobileClientAPI(OncamApplication app) {
        this.app = app;
    }

    public static MobileClientAPI forSession(OncamApplication app) {
        return new MobileClientAPI(app);
    }

    /**
     * The token the server handed out through getToken, sent as accesstoken with every request.
     * Read at each call, because the session may get its token after this client was made.
     */
    private String accessToken() {
        OncamApplication application = app != null ? app : OncamApplication.getInstance();
        OncamSession session = application != null ? application.getSession() : null;
        return session != null ? session.toString() : null;
    }

    /**
     * Sends one operation and returns the parsed JSON answer. fields holds name, value pairs; a
     * null value is left out.
     */
    private JsonElement post(String method, Object... fields) {
        StringBuilder form = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            appendField(form, HTTPServiceAPI.ACCESS_TOKEN, accessToken());
            for (int i = 0; i + 1 < fields.length; i += 2) {
                appendField(form, (String) fields[i], fields[i + 1]);
            }
            URL url = new URL(HTTPServiceAPI.URL + "?method=" + URLEncoder.encode(method, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = form.toString().getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in != null ? new String(readAll(in), "UTF-8") : "";
            if (status != HttpURLConnection.HTTP_OK) {
                throw new WSException(method + ": " + errorText(text, status), status);
            }
            return JsonParser.parseString(text);
        } catch (IOException e) {
            throw new WSException(method + ": " + e.getMessage(), e);
        } catch (RuntimeException e) {
            if (e instanceof WSException) {
                throw e;
            }
            throw new WSException(method + ": " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void appendField(StringBuilder form, String name, Object value) throws IOException {
        if (value == null) {
            return;
        }
        String text;
        if (value instanceof byte[]) {
            text = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        } else if (value instanceof int[]) {
            StringBuilder list = new StringBuilder();
            for (int v : (int[]) value) {
                if (list.length() > 0) {
                    list.append(',');
                }
                list.append(v);
            }
            text = list.toString();
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            text = String.valueOf(value);
        } else {
            text = gson.toJson(value);
        }
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(text, "UTF-8"));
    }

    /**
     * The server's own message when it sent {"error": "..."}, else the status line.
     */
    private String errorText(String body, int status) {
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject() && e.getAsJsonObject().has("error")) {
                return e.getAsJsonObject().get("error").getAsString();
            }
        } catch (RuntimeException ignored) {
            // not JSON: fall through to the status
        }
        return "HTTP " + status;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static byte[] readFile(String path) {
        try {
            return readAll(new FileInputStream(new File(path)));
        } catch (IOException e) {
            throw new WSException(path + ": " + e.getMessage(), e);
        }
    }

    private <T> T read(JsonElement answer, Class<T> type) {
        if (type == byte[].class && answer.isJsonPrimitive()) {
            return type.cast(Base64.decode(answer.getAsString(), Base64.DEFAULT));
        }
        return gson.fromJson(answer, type);
    }

    /**
     * A list answer; never null, since the callers size it without a check.
     */
    private <T> List<T> readList(JsonElement answer, Class<T> type) {
        List<T> list = answer != null && answer.isJsonArray()
                ? gson.<List<T>>fromJson(answer, TypeToken.getParameterized(List.class, type).getType())
                : null;
        return list != null ? list : new ArrayList<T>();
    }

    /*
     * Server operations
     */

    public Boolean authenticateCall(int userId, int profileId, int privateCallId) {
        return read(post("authenticateCall", "userId", userId, "profileId", profileId, "privateCallId", privateCallId), Boolean.class);
    }

    public Boolean authenticateDropin(int userId, int profileId, int dropinCallId) {
        return read(post("authenticateDropin", "userId", userId, "profileId", profileId, "dropinCallId", dropinCallId), Boolean.class);
    }

    public void blockUser(int userId, int blockUserId) {
        post("blockUser", "userId", userId, "blockUserId", blockUserId);
    }

    public void callForwarding(int userId, int hostUserId, int numberUserId, String privateMessage, String privateStateMessage) {
        post("callForwarding", "userId", userId, "hostUserId", hostUserId, "numberUserId", numberUserId, "privateMessage", privateMessage, "privateStateMessage", privateStateMessage);
    }

    public Boolean cancelDropinCall(int userId, int profileId, int dropinCallId) {
        return read(post("cancelDropinCall", "userId", userId, "profileId", profileId, "dropinCallId", dropinCallId), Boolean.class);
    }

    public void cancelPrivateCall(int inviterUserId, int ownerUserId, int privateCallId) {
        post("cancelPrivateCall", "inviterUserId", inviterUserId, "ownerUserId", ownerUserId, "privateCallId", privateCallId);
    }

    public UserInfo checkFacebookUserAndGetInfo(String firstName, String lastName, String facebookId, String userName, String birthday, String email, String gender, String deviceId, String deviceType, String password, String fbAccessToken) {
        return read(post("checkFacebookUserAndGetInfo", "firstName", firstName, "lastName", lastName, "facebookId", facebookId, "userName", userName, "birthday", birthday, "email", email, "gender", gender, "deviceId", deviceId, "deviceType", deviceType, "password", password, "fbAccessToken", fbAccessToken), UserInfo.class);
    }

    public Integer checkInUser(int userId, int profileId, int eventId, boolean webcamOn, String imageData) {
        return read(post("checkInUser", "userId", userId, "profileId", profileId, "eventId", eventId, "webcamOn", webcamOn, "imageData", imageData), Integer.class);
    }

    public Boolean createEvent(int userId, int eventId, String title, String fromDate, String toDate, int categoryId, String image) {
        return read(post("createEvent", "userId", userId, "eventId", eventId, "title", title, "fromDate", fromDate, "toDate", toDate, "categoryId", categoryId, "image", image), Boolean.class);
    }

    public void createEventV4(int userId, int type, String title, String startDate, String endDate, byte[] image, String description, String location, String mediaPage) {
        post("createEventV4", "userId", userId, "type", type, "title", title, "startDate", startDate, "endDate", endDate, "image", image, "description", description, "location", location, "mediaPage", mediaPage);
    }

    public String createGroup(String groupId, int userId, byte[] photo) {
        return read(post("createGroup", "groupId", groupId, "userId", userId, "photo", photo), String.class);
    }

    public void createHashtagByEventId(int userId, String hashtag, int eventId) {
        post("createHashtagByEventId", "userId", userId, "hashtag", hashtag, "eventId", eventId);
    }

    public void createPrivateEventV4(int userId, int type, String title, String startDate, String endDate, byte[] image, String description, String location, String mediaPage, int[] invitees, boolean sendPushnotification) {
        post("createPrivateEventV4", "userId", userId, "type", type, "title", title, "startDate", startDate, "endDate", endDate, "image", image, "description", description, "location", location, "mediaPage", mediaPage, "invitees", invitees, "sendPushnotification", sendPushnotification);
    }

    public byte[] decodeBinData(byte[] data) {
        return read(post("decodeBinData", "data", data), byte[].class);
    }

    public void deleteComment(int userId, int commentId, int commentUserId) {
        post("deleteComment", "userId", userId, "commentId", commentId, "commentUserId", commentUserId);
    }

    public void deleteEvent(int userId, int eventId) {
        post("deleteEvent", "userId", userId, "eventId", eventId);
    }

    public void deleteProfileNewsFeed(int userId, int newsFeedId) {
        post("deleteProfileNewsFeed", "userId", userId, "newsFeedId", newsFeedId);
    }

    public void deleteVideo(int userId, int videoId) {
        post("deleteVideo", "userId", userId, "videoId", videoId);
    }

    public void disablePn(int userId, String locale, String deviceToken, int badge, String platform) {
        post("disablePn", "userId", userId, "locale", locale, "deviceToken", deviceToken, "badge", badge, "platform", platform);
    }

    public Boolean doesAFollowB(int userAId, int userBId) {
        return read(post("doesAFollowB", "userAId", userAId, "userBId", userBId), Boolean.class);
    }

    public String downloadAudioMessage(int messageId, int fileId) {
        return read(post("downloadAudioMessage", "messageId", messageId, "fileId", fileId), String.class);
    }

    public void dropinUser(int userId, int dropinUserId, String complain) {
        post("dropinUser", "userId", userId, "dropinUserId", dropinUserId, "complain", complain);
    }

    public void enablePn(int userId, String locale, String deviceToken, String platform) {
        post("enablePn", "userId", userId, "locale", locale, "deviceToken", deviceToken, "platform", platform);
    }

    public void endPublicCall(int userId, int callId) {
        post("endPublicCall", "userId", userId, "callId", callId);
    }

    public void exitGroup(int userId, String groupId) {
        post("exitGroup", "userId", userId, "groupId", groupId);
    }

    public EventCategory findEventByCategories(int categoryId, int page) {
        return read(post("findEventByCategories", "categoryId", categoryId, "page", page), EventCategory.class);
    }

    public PeopleCategory findPeopleByCategories(String category, int page) {
        return read(post("findPeopleByCategories", "category", category, "page", page), PeopleCategory.class);
    }

    public PeopleCategory findPeopleToList(int userId, String keyword, int page) {
        return read(post("findPeopleToList", "userId", userId, "keyword", keyword, "page", page), PeopleCategory.class);
    }

    public List<VideoInfo> findReplayVideosCached(int userId, String hashtags, int page) {
        return readList(post("findReplayVideosCached", "userId", userId, "hashtags", hashtags, "page", page), VideoInfo.class);
    }

    public UserData findUserdataToList(int userId, String keyword, int page) {
        return read(post("findUserdataToList", "userId", userId, "keyword", keyword, "page", page), UserData.class);
    }

    public void forgotpass(String email) {
        post("forgotpass", "email", email);
    }

    public void forwardCall(int userId, String status, String publicCallId) {
        post("forwardCall", "userId", userId, "status", status, "publicCallId", publicCallId);
    }

    public AggregatedNotification getAggregatedNotifications(int userId, int page, int limit) {
        return read(post("getAggregatedNotifications", "userId", userId, "page", page, "limit", limit), AggregatedNotification.class);
    }

    public AggregatedNotificationType getAggregatedNotificationsByNotificationType(int userId, String activityType, int page, int limit) {
        return read(post("getAggregatedNotificationsByNotificationType", "userId", userId, "activityType", activityType, "page", page, "limit", limit), AggregatedNotificationType.class);
    }

    public List<HashtagData> getAutocompleteHashtagCached(int userId, String hashtag) {
        return readList(post("getAutocompleteHashtagCached", "userId", userId, "hashtag", hashtag), HashtagData.class);
    }

    public BlockedUserData getBlockedUnblockedUsers(int userId, int page, String search) {
        return read(post("getBlockedUnblockedUsers", "userId", userId, "page", page, "search", search), BlockedUserData.class);
    }

    public List<BlockedUserInfo> getBlockedUsers(int userId, int page) {
        return readList(post("getBlockedUsers", "userId", userId, "page", page), BlockedUserInfo.class);
    }

    public CommentData getComment(int userId, int statusId, int statusUserId, int page) {
        return read(post("getComment", "userId", userId, "statusId", statusId, "statusUserId", statusUserId, "page", page), CommentData.class);
    }

    public ContactLists getContacts(int userId, String deviceId) {
        return read(post("getContacts", "userId", userId, "deviceId", deviceId), ContactLists.class);
    }

    public DetailedProfileInfo getDetailedProfileInfo(boolean clearData, int profileId) {
        return read(post("getDetailedProfileInfo", "clearData", clearData, "profileId", profileId), DetailedProfileInfo.class);
    }

    public List<DropinUserInfo> getDroppedInUsersList(int userId, int page) {
        return readList(post("getDroppedInUsersList", "userId", userId, "page", page), DropinUserInfo.class);
    }

    public EventDetailInfo getEvent(int userId, int eventId) {
        return read(post("getEvent", "userId", userId, "eventId", eventId), EventDetailInfo.class);
    }

    public Categories getEventCategories() {
        return read(post("getEventCategories"), Categories.class);
    }

    public EventPeopleInfo getEventPeopleInfo(int userId, String search, int page) {
        return read(post("getEventPeopleInfo", "userId", userId, "search", search, "page", page), EventPeopleInfo.class);
    }

    public List<FollowerInfo> getFavoritePeopleAndFollowingCached(int userId, int page) {
        return readList(post("getFavoritePeopleAndFollowingCached", "userId", userId, "page", page), FollowerInfo.class);
    }

    public List<FavoriteUserInfo> getFavoriteUsers(int userId) {
        return readList(post("getFavoriteUsers", "userId", userId), FavoriteUserInfo.class);
    }

    public List<FollowerInfo> getFollowersInfoUncached(int profileId, int userId, int page) {
        return readList(post("getFollowersInfoUncached", "profileId", profileId, "userId", userId, "page", page), FollowerInfo.class);
    }

    public List<FollowerInfo> getFollowingInfoUncached(int profileId, int userId, int page) {
        return readList(post("getFollowingInfoUncached", "profileId", profileId, "userId", userId, "page", page), FollowerInfo.class);
    }

    public List<FriendUserInfo> getFriendUsers(int userId) {
        return readList(post("getFriendUsers", "userId", userId), FriendUserInfo.class);
    }

    public List<TopPeopleInfo> getFriendsEvents(int userId, int page) {
        return readList(post("getFriendsEvents", "userId", userId, "page", page), TopPeopleInfo.class);
    }

    public Integer getGiftBalance(int userId) {
        return read(post("getGiftBalance", "userId", userId), Integer.class);
    }

    public List<GiftInfo> getGifts(int userId) {
        return readList(post("getGifts", "userId", userId), GiftInfo.class);
    }

    public LikeUserData getLike(int userId, int statusId, int statusUserId, int page) {
        return read(post("getLike", "userId", userId, "statusId", statusId, "statusUserId", statusUserId, "page", page), LikeUserData.class);
    }

    public String getLiveCallHashtag(int hostId) {
        return read(post("getLiveCallHashtag", "hostId", hostId), String.class);
    }

    public List<TopPeopleInfo> getLiveEventsByHashtag(int startIndex, int pageSize, String keyword) {
        return readList(post("getLiveEventsByHashtag", "startIndex", startIndex, "pageSize", pageSize, "keyword", keyword), TopPeopleInfo.class);
    }

    public ProfileGrid getLiveEventsV4(int userId, String recordType, int page) {
        return read(post("getLiveEventsV4", "userId", userId, "recordType", recordType, "page", page), ProfileGrid.class);
    }

    public SearchTopData getLiveUpcomingReplayPeopleBeforeSearch(int userId) {
        return read(post("getLiveUpcomingReplayPeopleBeforeSearch", "userId", userId), SearchTopData.class);
    }

    public SearchFilteredData getLiveUpcomingReplayPeopleSearch(int userId, int page, String search) {
        return read(post("getLiveUpcomingReplayPeopleSearch", "userId", userId, "page", page, "search", search), SearchFilteredData.class);
    }

    public String getMobileToken(int userId, String deviceId, String deviceToken, String phoneNumber, String simSerialNumber) {
        return read(post("getMobileToken", "userId", userId, "deviceId", deviceId, "deviceToken", deviceToken, "phoneNumber", phoneNumber, "simSerialNumber", simSerialNumber), String.class);
    }

    public List<TopPeopleInfo> getMyFriendsLiveEvents(int userId, int page) {
        return readList(post("getMyFriendsLiveEvents", "userId", userId, "page", page), TopPeopleInfo.class);
    }

    public NewsFeed getNewsFeed(int userId, int page) {
        return read(post("getNewsFeed", "userId", userId, "page", page), NewsFeed.class);
    }

    public FollowerInfo[] getNotificationSettings() {
        return read(post("getNotificationSettings"), FollowerInfo[].class);
    }

    public FollowerInfo getNotificationSettingsForUserId(int profileId) {
        return read(post("getNotificationSettingsForUserId", "profileId", profileId), FollowerInfo.class);
    }

    public Integer getNotificationsCount(int userId) {
        return read(post("getNotificationsCount", "userId", userId), Integer.class);
    }

    public OtherUserProfileInfo getOtherUserProfile(int userId, int profileId) {
        return read(post("getOtherUserProfile", "userId", userId, "profileId", profileId), OtherUserProfileInfo.class);
    }

    public List<PeopleInfo> getPeopleList(int userId, String filter, int page, boolean clearData) {
        return readList(post("getPeopleList", "userId", userId, "filter", filter, "page", page, "clearData", clearData), PeopleInfo.class);
    }

    public int[] getPoints(int userId) {
        return read(post("getPoints", "userId", userId), int[].class);
    }

    public List<PointsUserInfo> getPointsDetails(int userId) {
        return readList(post("getPointsDetails", "userId", userId), PointsUserInfo.class);
    }

    public List<PointsUserData> getPointsDetailsByDate(int userId, String date, int page) {
        return readList(post("getPointsDetailsByDate", "userId", userId, "date", date, "page", page), PointsUserData.class);
    }

    public ProfileGrid getProfileGrid(String recordType, int startFrom, int profileId, boolean clearData) {
        return read(post("getProfileGrid", "recordType", recordType, "startFrom", startFrom, "profileId", profileId, "clearData", clearData), ProfileGrid.class);
    }

    public ProfileImage getProfileImageByProfileId(int profileId) {
        return read(post("getProfileImageByProfileId", "profileId", profileId), ProfileImage.class);
    }

    public List<FollowerInfo> getPublicCallNotificationsSettingsList(int profileId, int userId, int page) {
        return readList(post("getPublicCallNotificationsSettingsList", "profileId", profileId, "userId", userId, "page", page), FollowerInfo.class);
    }

    public RecommendedUserData getRecommendedUsers(int userId, int page, boolean clearData) {
        return read(post("getRecommendedUsers", "userId", userId, "page", page, "clearData", clearData), RecommendedUserData.class);
    }

    public List<VideoInfo> getReplayVideos(int userId, int page) {
        return readList(post("getReplayVideos", "userId", userId, "page", page), VideoInfo.class);
    }

    public Settings getSettings(int userId, String imei, String deviceToken) {
        return read(post("getSettings", "userId", userId, "imei", imei, "deviceToken", deviceToken), Settings.class);
    }

    public String getToken(int userId, String version, String sessionId) {
        return read(post("getToken", "userId", userId, "version", version, "sessionId", sessionId), String.class);
    }

    public List<HashtagData> getTopHashtagCached(int userId) {
        return readList(post("getTopHashtagCached", "userId", userId), HashtagData.class);
    }

    public List<TopPeopleInfo> getTopPeopleInfo(boolean clearData, int userId, int page) {
        return readList(post("getTopPeopleInfo", "clearData", clearData, "userId", userId, "page", page), TopPeopleInfo.class);
    }

    public List<TopPeopleInfo> getTopUsersCached(int userId, int limit) {
        return readList(post("getTopUsersCached", "userId", userId, "limit", limit), TopPeopleInfo.class);
    }

    public List<TopPeopleInfo> getUpcomingEventsByHashtag(int startIndex, int pageSize, String keyword) {
        return readList(post("getUpcomingEventsByHashtag", "startIndex", startIndex, "pageSize", pageSize, "keyword", keyword), TopPeopleInfo.class);
    }

    public List<TopPeopleInfo> getUpcomingEventsByHostId(int userId, int page) {
        return readList(post("getUpcomingEventsByHostId", "userId", userId, "page", page), TopPeopleInfo.class);
    }

    public ProfileGrid getUpcomingEventsV4(int userId, String recordType, int page) {
        return read(post("getUpcomingEventsV4", "userId", userId, "recordType", recordType, "page", page), ProfileGrid.class);
    }

    public UserInfo getUserInfo(int userId, boolean clearData, boolean cached) {
        return read(post("getUserInfo", "userId", userId, "clearData", clearData, "cached", cached), UserInfo.class);
    }

    public ProfileFeedUserData getUserProfileFeedData(int userId, int profileId, int page, boolean clearData) {
        return read(post("getUserProfileFeedData", "userId", userId, "profileId", profileId, "page", page, "clearData", clearData), ProfileFeedUserData.class);
    }

    public ProfileGridUserData getUserProfileGridData(int userId, int profileId, String dataType, int page) {
        return read(post("getUserProfileGridData", "userId", userId, "profileId", profileId, "dataType", dataType, "page", page), ProfileGridUserData.class);
    }

    public List<VideoInfo> getVideos(int userId, int page) {
        return readList(post("getVideos", "userId", userId, "page", page), VideoInfo.class);
    }

    public VideoData getVideosByUserID(int userId, int page) {
        return read(post("getVideosByUserID", "userId", userId, "page", page), VideoData.class);
    }

    public List<String> hashtagAutocompleteCached(int userId, String keyword) {
        return readList(post("hashtagAutocompleteCached", "userId", userId, "keyword", keyword), String.class);
    }

    public void inviteByContacts(int userId, String data, String message) {
        post("inviteByContacts", "userId", userId, "data", data, "message", message);
    }

    public void inviteByEmail(int userId, String data, String message) {
        post("inviteByEmail", "userId", userId, "data", data, "message", message);
    }

    public void inviteByOncam(int userId, String data) {
        post("inviteByOncam", "userId", userId, "data", data);
    }

    public Boolean isUserOnline(int userId) {
        return read(post("isUserOnline", "userId", userId), Boolean.class);
    }

    public Boolean isVerifyMobile(int userId) {
        return read(post("isVerifyMobile", "userId", userId), Boolean.class);
    }

    public void joinGroup(int userId, String groupId) {
        post("joinGroup", "userId", userId, "groupId", groupId);
    }

    public void joinPrivateCall(int callerId, int[] receiverIds, int privateCallId) {
        post("joinPrivateCall", "callerId", callerId, "receiverIds", receiverIds, "privateCallId", privateCallId);
    }

    public void linkTwitterUserAndGetInfo(int userId, String firstName, String lastName, String twitterId, String userName, String email, String twitterUserName, String oauthToken, String oauthSecret) {
        post("linkTwitterUserAndGetInfo", "userId", userId, "firstName", firstName, "lastName", lastName, "twitterId", twitterId, "userName", userName, "email", email, "twitterUserName", twitterUserName, "oauthToken", oauthToken, "oauthSecret", oauthSecret);
    }

    public void linkYoutube(int userId, boolean link, String code, String accessToken, String refreshToken) {
        post("linkYoutube", "userId", userId, "link", link, "code", code, "accessToken", accessToken, "refreshToken", refreshToken);
    }

    public UserInfo login(String username, String password) {
        return read(post("login", "username", username, "password", password), UserInfo.class);
    }

    public UserInfo logout(int userId, String deviceId) {
        return read(post("logout", "userId", userId, "deviceId", deviceId), UserInfo.class);
    }

    public void markAllNotificationsAsRead(int userId, String imei) {
        post("markAllNotificationsAsRead", "userId", userId, "imei", imei);
    }

    public void mobileNotification(int userId, String status, int hostUserId, boolean facebook, boolean twitter, String deviceType) {
        post("mobileNotification", "userId", userId, "status", status, "hostUserId", hostUserId, "facebook", facebook, "twitter", twitter, "deviceType", deviceType);
    }

    public void pnMarkRead(String token, int count) {
        post("pnMarkRead", "token", token, "count", count);
    }

    public void pushNotificationToUser(int toUserId, String status, String message) {
        post("pushNotificationToUser", "toUserId", toUserId, "status", status, "message", message);
    }

    public Boolean regGcm(int userId, String imei, String deviceToken, String deviceType) {
        return read(post("regGcm", "userId", userId, "imei", imei, "deviceToken", deviceToken, "deviceType", deviceType), Boolean.class);
    }

    public Boolean registerDevice(int userId, String deviceToken, String osVersion, String deviceMake, String deviceModel, String deviceWifiMac, String deviceLanguage, String deviceLocation, String imei) {
        return read(post("registerDevice", "userId", userId, "deviceToken", deviceToken, "osVersion", osVersion, "deviceMake", deviceMake, "deviceModel", deviceModel, "deviceWifiMac", deviceWifiMac, "deviceLanguage", deviceLanguage, "deviceLocation", deviceLocation, "imei", imei), Boolean.class);
    }

    public Boolean rejectDropinCall(int userId, int profileId, long dropinCallId) {
        return read(post("rejectDropinCall", "userId", userId, "profileId", profileId, "dropinCallId", dropinCallId), Boolean.class);
    }

    public void rejectPrivateCall(int callerId, int receiverId, int privateCallId) {
        post("rejectPrivateCall", "callerId", callerId, "receiverId", receiverId, "privateCallId", privateCallId);
    }

    public Boolean removePrivateCall(int callerId, int receiverId, int privateCallId) {
        return read(post("removePrivateCall", "callerId", callerId, "receiverId", receiverId, "privateCallId", privateCallId), Boolean.class);
    }

    public void reportInappropriate(int userId, int newsFeedId) {
        post("reportInappropriate", "userId", userId, "newsFeedId", newsFeedId);
    }

    public String reportInappropriateProfile(int userId, int profileId) {
        return read(post("reportInappropriateProfile", "userId", userId, "profileId", profileId), String.class);
    }

    public void retrievepass(String email) {
        post("retrievepass", "email", email);
    }

    public String rsvp(int userId, int eventId, int hostId) {
        return read(post("rsvp", "userId", userId, "eventId", eventId, "hostId", hostId), String.class);
    }

    public void rsvpNotifyFacebook(int userId, int eventId) {
        post("rsvpNotifyFacebook", "userId", userId, "eventId", eventId);
    }

    public void sendContacts(int userId, String sessionKey, String deviceId, String data) {
        post("sendContacts", "userId", userId, "sessionKey", sessionKey, "deviceId", deviceId, "data", data);
    }

    public int[] sendGifts(int userId, String giftId, String groupId) {
        return read(post("sendGifts", "userId", userId, "giftId", giftId, "groupId", groupId), int[].class);
    }

    public void sendInvitationJoinLivePublicCall(int callerId, int[] receiverIds) {
        post("sendInvitationJoinLivePublicCall", "callerId", callerId, "receiverIds", receiverIds);
    }

    public void setComment(int userId, int statusUserId, int statusId, String comment) {
        post("setComment", "userId", userId, "statusUserId", statusUserId, "statusId", statusId, "comment", comment);
    }

    public void setDropInOnMe(int userId, int profileId, String state) {
        post("setDropInOnMe", "userId", userId, "profileId", profileId, "state", state);
    }

    public String setFollowState(int userId, int followId, boolean state) {
        return read(post("setFollowState", "userId", userId, "followId", followId, "state", state), String.class);
    }

    public String setGroupName(int userId, int groupId, String groupName) {
        return read(post("setGroupName", "userId", userId, "groupId", groupId, "groupName", groupName), String.class);
    }

    public String setGroupPhoto(String groupId, int userId, byte[] photo) {
        return read(post("setGroupPhoto", "groupId", groupId, "userId", userId, "photo", photo), String.class);
    }

    public void setLike(int userId, int statusUserId, int statusId) {
        post("setLike", "userId", userId, "statusUserId", statusUserId, "statusId", statusId);
    }

    public void setLiveCallHashtag(int userId, int[] receiverIds, String hashtag, boolean isPublic) {
        post("setLiveCallHashtag", "userId", userId, "receiverIds", receiverIds, "hashtag", hashtag, "isPublic", isPublic);
    }

    public void setNotifyMyFollowersWhenIGoOn(int userId, boolean state) {
        post("setNotifyMyFollowersWhenIGoOn", "userId", userId, "state", state);
    }

    public Boolean setPoints(int points, int eventType, int userId, String externalUser) {
        return read(post("setPoints", "points", points, "eventType", eventType, "userId", userId, "externalUser", externalUser), Boolean.class);
    }

    public void setPublicCallNotificationWhenAppIsMinimizedAndClosed(int userId, int profileId, boolean state) {
        post("setPublicCallNotificationWhenAppIsMinimizedAndClosed", "userId", userId, "profileId", profileId, "state", state);
    }

    public void setPublicCallNotificationWhenAppIsOpen(int userId, int profileId, boolean state) {
        post("setPublicCallNotificationWhenAppIsOpen", "userId", userId, "profileId", profileId, "state", state);
    }

    public void setUnlike(int userId, int statusUserId, int statusId) {
        post("setUnlike", "userId", userId, "statusUserId", statusUserId, "statusId", statusId);
    }

    public String setVideoPrivacy(int userId, int videoId, int privacy) {
        return read(post("setVideoPrivacy", "userId", userId, "videoId", videoId, "privacy", privacy), String.class);
    }

    public void setVideoRecordPrivacy(int userId, boolean state) {
        post("setVideoRecordPrivacy", "userId", userId, "state", state);
    }

    public void setVideoRecordingFacebookPost(int userId, boolean state) {
        post("setVideoRecordingFacebookPost", "userId", userId, "state", state);
    }

    public void setVideoRecordingTwitterPost(int userId, boolean state) {
        post("setVideoRecordingTwitterPost", "userId", userId, "state", state);
    }

    public void setVideoRecordingYoutubePost(int userId, boolean state) {
        post("setVideoRecordingYoutubePost", "userId", userId, "state", state);
    }

    public void setVideoSpam(int userId, int videoId) {
        post("setVideoSpam", "userId", userId, "videoId", videoId);
    }

    public String setVideoViewed(int userId, int videoId) {
        return read(post("setVideoViewed", "userId", userId, "videoId", videoId), String.class);
    }

    public void setWhenMyContactsCallMe(int userId, boolean state) {
        post("setWhenMyContactsCallMe", "userId", userId, "state", state);
    }

    public void setWhenMyContactsCreateEvents(int userId, boolean state) {
        post("setWhenMyContactsCreateEvents", "userId", userId, "state", state);
    }

    public void setWhenMyContactsTextMessageMe(int userId, boolean state) {
        post("setWhenMyContactsTextMessageMe", "userId", userId, "state", state);
    }

    public void setWhenPeopleFollowMe(int userId, boolean state) {
        post("setWhenPeopleFollowMe", "userId", userId, "state", state);
    }

    public void setWhenPeopleIFollowGoOn(int userId, boolean state) {
        post("setWhenPeopleIFollowGoOn", "userId", userId, "state", state);
    }

    public void setYoutubeLiveStream(int userId, String streamUrl, boolean enabled) {
        post("setYoutubeLiveStream", "userId", userId, "streamUrl", streamUrl, "enabled", enabled);
    }

    public String signupOncam(String userName, String email, String password, String firstName, String lastName, int day, int month, int year, String gender, String deviceId, String imei, String type) {
        return read(post("signupOncam", "userName", userName, "email", email, "password", password, "firstName", firstName, "lastName", lastName, "day", day, "month", month, "year", year, "gender", gender, "deviceId", deviceId, "imei", imei, "type", type), String.class);
    }

    public Integer startDropinCall(int userId, int profileId) {
        return read(post("startDropinCall", "userId", userId, "profileId", profileId), Integer.class);
    }

    public Integer startPrivateCall(int callerId, int receiverId) {
        return read(post("startPrivateCall", "callerId", callerId, "receiverId", receiverId), Integer.class);
    }

    public PublicCallInfo startPublicCall(int userId, boolean isFan) {
        return read(post("startPublicCall", "userId", userId, "isFan", isFan), PublicCallInfo.class);
    }

    public void switchPublicPrivateCall(int userId, int privateCallId, boolean publicToPrivate) {
        post("switchPublicPrivateCall", "userId", userId, "privateCallId", privateCallId, "publicToPrivate", publicToPrivate);
    }

    public void syncNotificationSettings(FollowerInfo[] settings) {
        post("syncNotificationSettings", "settings", settings);
    }

    public void toggleNotificationSettingsForSingleRecord(FollowerInfo setting) {
        post("toggleNotificationSettingsForSingleRecord", "setting", setting);
    }

    public void turnOffNotification(int userId, String imei) {
        post("turnOffNotification", "userId", userId, "imei", imei);
    }

    public void turnOnNotification(int userId, String imei, String deviceToken, String os) {
        post("turnOnNotification", "userId", userId, "imei", imei, "deviceToken", deviceToken, "os", os);
    }

    public void unblockUser(int userId, int blockUserId) {
        post("unblockUser", "userId", userId, "blockUserId", blockUserId);
    }

    public int[] updateGiftBalance(int userId, String amount, String purchaseId) {
        return read(post("updateGiftBalance", "userId", userId, "amount", amount, "purchaseId", purchaseId), int[].class);
    }

    public String updateProfileInfo(int userId, String userName, String firstName, String lastName, String shortBio, String location, String dob, String website) {
        return read(post("updateProfileInfo", "userId", userId, "userName", userName, "firstName", firstName, "lastName", lastName, "shortBio", shortBio, "location", location, "dob", dob, "website", website), String.class);
    }

    public String uploadAudioMessage(int userId, byte[] data, String toUserId) {
        return read(post("uploadAudioMessage", "userId", userId, "data", data, "toUserId", toUserId), String.class);
    }

    public String uploadAudioMessageFileToXmppServer(int userId, String file, String filePath, String toUserId) {
        return read(post("uploadAudioMessageFileToXmppServer", "userId", userId, "data", readFile(file), "filePath", filePath, "toUserId", toUserId), String.class);
    }

    public String uploadAudioMessageToXmppServer(int userId, byte[] data, String filePath, String toUserId) {
        return read(post("uploadAudioMessageToXmppServer", "userId", userId, "data", data, "filePath", filePath, "toUserId", toUserId), String.class);
    }

    public String uploadBinData(int userId, String contentType, byte[] data, String fileId) {
        return read(post("uploadBinData", "userId", userId, "contentType", contentType, "data", data, "fileId", fileId), String.class);
    }

    public String uploadCustomerCanvasImage(int userId, byte[] image, String oldUrl) {
        return read(post("uploadCustomerCanvasImage", "userId", userId, "image", image, "oldUrl", oldUrl), String.class);
    }

    public String uploadCustomerProfileImage(int userId, byte[] image, String oldUrl) {
        return read(post("uploadCustomerProfileImage", "userId", userId, "image", image, "oldUrl", oldUrl), String.class);
    }

    public void userPing(int userId, int checkinId) {
        post("userPing", "userId", userId, "checkinId", checkinId);
    }

    public Boolean verifyMobileToken(int userId, String token) {
        return read(post("verifyMobileToken", "userId", userId, "token", token), Boolean.class);
    }

    /**
     * getDataManager()'s form: the hashtags for the user given by its UserInfo.
     */
    public List<HashtagData> getAutocompleteHashtagCached(UserInfo user, String hashtag) {
        return getAutocompleteHashtagCached(user != null ? user.getUserId() : 0, hashtag);
    }

    /*
     * Local cache (no request): the session's store keeps the unread media and the call pushes
     */

    private SessionCacheHelper store() {
        OncamApplication application = app != null ? app : OncamApplication.getInstance();
        return application.getSession().getDbHelper();
    }

    /**
     * Keeps a call push (public, group, favourite call invitations, forwarded calls) for the user,
     * so the call can still be joined after the notification is gone.
     */
    public void updateGCMCache(String userId, Bundle pushData) {
        store().updateGCMCache(userId, pushData);
    }

    public int getUnreadMediaMessageCountForType(String type) {
        return store().getUnreadMediaMessageCountForType(type);
    }

    public void removeUnreadConversationForMedia(String type) {
        store().removeUnreadConversationForMedia(type);
    }

    public int getUnreadMediaCallHistoryCountForType(String type) {
        return store().getUnreadMediaCallHistoryCountForType(type);
    }

    public List<String> getUnreadCallHistoryMediaIds(String type) {
        return store().getUnreadCallHistoryMediaIds(type);
    }

    public void removeUnreadConversationForCallHistory(String type) {
        store().removeUnreadConversationForCallHistory(type);
    }

    /**
     * getMessageManager()'s count of unread chat messages: the unread counts of all
     * conversations the session's store holds (its UNREAD_MESSAGE table).
     */
    public int getUnreadMessageCount() {
        Cursor cursor = store().getReadableDatabase().rawQuery("SELECT SUM(UNREAD_COUNT) FROM UNREAD_MESSAGE", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
