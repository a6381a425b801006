package com.ixlavio.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.android.BuildConfig;
import com.ixlavio.android.OncamActivityLifecycleCallbacks;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.country.Country;
import com.ixlavio.android.country.CountryDatabase;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.NotificationInfo;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.DownloadDao;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.usercache.VideoRecordingDao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Static helpers shared by the screens, the services and the XMPP layer: the endpoint settings,
 * the current user, media directories and files, notification counters, audio state, validation
 * of user input and small conversions.
 */
public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();

    public static final String Regex_Format_Email = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$";
    public static final String Regex_Format_Phone = "^\\+?[0-9]{6,15}$";
    /**
     * Six to twenty characters without white space. The length is checked before, with its own
     * message.
     */
    public static final String Regex_Format_Password = "^\\S{6,20}$";

    /**
     * The one settings place shipped with the app: src/main/assets/config.properties. Each key
     * may be overridden by a system property of the same name.
     */
    private static final String CONFIG_ASSET = "config.properties";
    private static final String KEY_XMPP_HOST = "oncam.xmpp.host";
    private static final String KEY_API_URL = "oncam.api.url";
    private static final String KEY_WS_URL = "oncam.ws.url";
    private static final String KEY_DOWNLOAD_URL = "oncam.download.url";

    private static final String MEDIA_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/oncam";

    /** Id of the ongoing notification posted while a drop-in runs in the background. */
    private static final int ONGOING_BG_NOTIFICATION_ID = 7001;

    private static final String KEY_GIFT_POINTS_BALANCE = "giftPointsBalance";
    private static final String KEY_SECRET_SECTION_ENABLED = "secretSectionEnabled";

    /** Seconds between 1900-01-01 (NTP era 0) and 1970-01-01. */
    private static final long NTP_UNIX_OFFSET_SECONDS = 2208988800L;

    /** Broadcast sent after each notification counter changes, so badges refresh. */
    private static final Map<String, String> NOTIFICATION_ACTIONS = new HashMap<String, String>();
    static {
        NOTIFICATION_ACTIONS.put("KEY_MISSED_CALL", "ACTION_MISSED_CALL");
        NOTIFICATION_ACTIONS.put("KEY_NEW_REQUESTED_AUTO_RECORD", "GotNewRequestedAutoRecord");
        NOTIFICATION_ACTIONS.put("NEW_REQUESTED_SNAPPING", "GotNewRequestedSnapping");
        NOTIFICATION_ACTIONS.put("NEW_GRANTED_DROPINS", "GotNewGrantedDropin");
        NOTIFICATION_ACTIONS.put("NEW_REQUESTED_DROPINS", "GotNewRequestedDropin");
        NOTIFICATION_ACTIONS.put("NEW_FOLLOWERS", "GotNewFollower");
    }

    private static RedirectConfig redirectConfig;
    private static int usIndexIsoItem = 0;
    private static final Random random = new Random();

    /**
     * Marker for callbacks that a {@link CallbackRunnable} carries.
     */
    public interface Callback {
    }

    /**
     * Receives the YUV frame made from a user's profile picture.
     */
    public interface YuvFrameListener {
        void onYuvReceived(byte[] yuv, int width, int height);
    }

    // ---------------------------------------------------------------- settings

    /**
     * Reads the endpoints from the settings asset into a RedirectConfig and applies them to the
     * web service client and the XMPP connection. A system property of the same name overrides
     * each value.
     */
    public static void setUpConfig() {
        Properties props = loadConfig();
        RedirectConfig config = new RedirectConfig(
                System.getProperty(KEY_XMPP_HOST, props.getProperty(KEY_XMPP_HOST)),
                System.getProperty(KEY_API_URL, props.getProperty(KEY_API_URL)),
                System.getProperty(KEY_WS_URL, props.getProperty(KEY_WS_URL)),
                System.getProperty(KEY_DOWNLOAD_URL, props.getProperty(KEY_DOWNLOAD_URL)));

        // A value missing from both places leaves the current one in force.
        if (config.getApi() != null) {
            HTTPServiceAPI.URL = config.getApi();
        }
        if (config.getOsp() != null) {
            HTTPServiceAPI.DOWNLOAD_URL = config.getOsp();
        }
        if (config.getXmpp() != null) {
            OncamXmppConnection.HOST = config.getXmpp();
        }
        redirectConfig = config;
        UiUtils.logLn("setUpConfig: api=" + HTTPServiceAPI.URL + " downloads=" + HTTPServiceAPI.DOWNLOAD_URL
                + " xmpp=" + OncamXmppConnection.HOST + " ws=" + config.getWs());
    }

    /**
     * One value of the settings asset (the servers behind the served client libraries: YouTube's
     * Data API, Twitter), a system property of the same name overriding it; null when unset.
     */
    public static String getConfig(String key) {
        return System.getProperty(key, loadConfig().getProperty(key));
    }

    private static Properties loadConfig() {
        Properties props = new Properties();
        Context context = OncamApplication.getInstance();
        if (context != null) {
            InputStream in = null;
            try {
                in = context.getAssets().open(CONFIG_ASSET);
                props.load(in);
            } catch (IOException e) {
                Log.ERROR(TAG, "Unable to read " + CONFIG_ASSET + ": " + e);
            } finally {
                closeQuietly(in);
            }
        }
        return props;
    }

    // ---------------------------------------------------------------- current user and session

    public static String getCurrentUserId() {
        return String.valueOf(getCurrentUserIdInt());
    }

    public static int getCurrentUserIdInt() {
        return OncamApplication.getInstance().getSession().getUserId();
    }

    /**
     * Fetches the session token in this process and blocks until it arrives. Unless forced, a
     * token already held is kept. The token goes to the session through the service callback, as
     * a token from the service would.
     */
    public static void getTokenInMainProcessSync(boolean force) {
        OncamApplication app = OncamApplication.getInstance();
        OncamSession session = app.getSession();
        if (!force && session.toString() != null) {
            return;
        }
        try {
            String token = session.getApiClient().getToken(session.getUserId(), app.getVersion(), session.getSessionId());
            if (token != null) {
                app.getServiceCallback().onOncamToken(token);
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Unable to get the session token: " + e);
        }
    }

    /**
     * Same as getTokenInMainProcessSync, run on the given thread.
     */
    public static void getTokenInMainProcessAsync(AsyncNetworkThread thread, final boolean force) {
        thread.post(new Runnable() {
            @Override
            public void run() {
                getTokenInMainProcessSync(force);
            }
        });
    }

    // ---------------------------------------------------------------- app and call state

    public static boolean isAppOpened() {
        return OncamActivityLifecycleCallbacks.appOpened;
    }

    /**
     * Closed means no activity of the app is alive; minimized means some are, but none shows.
     */
    public static boolean isAppClosed(Context context) {
        return OncamApplication.getInstance().getNoOfActivityInStack() <= 0;
    }

    /**
     * True when an activity with the given simple class name is the top of a running task.
     */
    public static boolean isActivityOpened(Context context, String activitySimpleName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
            if (tasks != null) {
                for (ActivityManager.RunningTaskInfo task : tasks) {
                    if (task.topActivity != null && task.topActivity.getClassName().endsWith("." + activitySimpleName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        return false;
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.inKeyguardRestrictedInputMode();
    }

    /**
     * The user is in a phone call.
     */
    public static boolean isUserInCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                return true;
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * The user is in a live call or a drop-in of the app.
     */
    public static boolean isOncamLive(Context context) {
        OncamApplication app = OncamApplication.getInstance();
        return app.isInOncamLiveCall() || app.isInDropin();
    }

    public static boolean isConnectingToInternet(Context context) {
        return new ConnectionDetector(context).isConnectingToInternet();
    }

    /**
     * A push counts as fresh when it arrived at most 60 seconds ago.
     */
    public static boolean isWithin60SecsGCM(NotificationInfo info) {
        if (info == null || info.receivedUnixTimestamp == null || info.receivedUnixTimestamp <= 0) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000L;
        return now - info.receivedUnixTimestamp <= 60;
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        return BuildConfig.VERSION_NAME;
    }

    public static boolean isSecretSectionEnabled() {
        return new AppPreferences().getBoolean(KEY_SECRET_SECTION_ENABLED, true);
    }

    // ---------------------------------------------------------------- locale

    public static boolean isChinaLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null && "CN".equalsIgnoreCase(locale.getCountry());
    }

    /**
     * The China locale that keeps its own services (Youku, Chinese country names): Chinese in
     * China.
     */
    public static boolean isChinaLocaleToKeep(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return isChinaLocale(context) && locale != null && "zh".equalsIgnoreCase(locale.getLanguage());
    }

    /**
     * The countries of the iso_code table, sorted by their display name. The index of the default
     * country (dial code 1, or 86 for the kept China locale) is kept for getUsIndexIsoItem.
     */
    public static ArrayList<Country> readIsoList(Context context) {
        ArrayList<Country> isoList = new ArrayList<Country>();
        CountryDatabase.getInstance(context);
        boolean china = isChinaLocaleToKeep(context);
        String nameColumn = china ? "chinese_country_name" : "country_name";
        String defaultCode = china ? "86" : "1";
        usIndexIsoItem = 0;

        Cursor cursor = CountryDatabase.readableDb.query("iso_code", null, null, null, null, null, nameColumn);
        int nameIndex = cursor.getColumnIndex(nameColumn);
        while (cursor.moveToNext()) {
            Country c = new Country();
            String name = cursor.getString(nameIndex >= 0 ? nameIndex : 0);
            if (name != null) {
                c.setName(name);
            }
            if (cursor.getString(1) != null) {
                c.setDialCode(cursor.getString(1));
            }
            if (cursor.getString(2) != null) {
                c.setIsoCode(cursor.getString(2));
                if (cursor.getString(2).equalsIgnoreCase(defaultCode)) {
                    usIndexIsoItem = isoList.size();
                }
            }
            isoList.add(c);
        }
        cursor.close();
        return isoList;
    }

    public static int getUsIndexIsoItem() {
        return usIndexIsoItem;
    }

    // ---------------------------------------------------------------- ids and numbers

    /**
     * A numeric call id: the current user id (when asked) followed by the time in milliseconds
     * and three random digits.
     */
    public static String generateUniqueCallId(boolean withUserId) {
        String id = System.currentTimeMillis() + String.format(Locale.US, "%03d", random.nextInt(1000));
        if (!withUserId)
            return id;
        // the media engine takes the call id as a long: the time's first digits give way to the user id
        String userId = getCurrentUserId();
        return userId + id.substring(Math.max(0, id.length() - Math.max(1, 18 - userId.length())));
    }

    public static String generateUniqueMsgId() {
        return UUID.randomUUID().toString();
    }

    public static boolean isDigit(String value) {
        if (value == null) {
            return false;
        }
        String s = value.trim();
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The numeric user of a JID or id string, or -1 when there is none.
     */
    public static int parseUserId(String user) {
        if (user == null) {
            return -1;
        }
        try {
            return Integer.parseInt(user.split("@")[0].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * 1234567 gives "1,234,567".
     */
    public static String getHumanReadableInt(int value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    /**
     * 950 gives "950", 1500 gives "1.5K", 2300000 gives "2.3M".
     */
    public static String getAbbreviatedNumber(int value) {
        DecimalFormat format = new DecimalFormat("#.#");
        if (Math.abs(value) >= 1000000) {
            return format.format(value / 1000000.0) + "M";
        } else if (Math.abs(value) >= 1000) {
            return format.format(value / 1000.0) + "K";
        }
        return String.valueOf(value);
    }

    public static String convertMillisToSecs(int millis) {
        return String.valueOf(millis / 1000.0);
    }

    /**
     * The current time as NTP seconds (since 1900) with milliseconds.
     */
    public static String getNtpTimestampString() {
        return getNtpTimestampString(System.currentTimeMillis() / 1000.0 + NTP_UNIX_OFFSET_SECONDS);
    }

    public static String getNtpTimestampString(double ntpSeconds) {
        return String.format(Locale.US, "%.3f", ntpSeconds);
    }

    /**
     * How long before now the given date time was, e.g. "5 minutes ago".
     */
    public static String timeDiff(Date now, String dateTime, String pattern) {
        try {
            Date then = new SimpleDateFormat(pattern, Locale.US).parse(dateTime);
            return DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (Exception e) {
            printStackTrace(e);
            return dateTime;
        }
    }

    /**
     * A date just outside the ten days that count as recent.
     */
    public static Date getBackDate() {
        return new Date(System.currentTimeMillis() - 11 * DateUtils.DAY_IN_MILLIS);
    }

    public static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            printStackTrace(e);
            return "";
        }
    }

    /**
     * YouTube video ids are 11 characters long; any other id is a Youku one (e.g. "XMTIzNDU2Nzg5Mg==").
     */
    public static boolean isYouku(String videoId) {
        return videoId != null && videoId.length() > 0 && videoId.length() != 11;
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.trim().length() == 0 || value.equalsIgnoreCase("null");
    }

    public static void printStackTrace(Exception e) {
        if (e != null) {
            Log.ERROR(TAG, android.util.Log.getStackTraceString(e));
        }
    }

    // ---------------------------------------------------------------- validation

    public static boolean isCheckValidString(String regex, String value) {
        return value != null && value.matches(regex);
    }

    public static boolean isValidEmail(String email) {
        return email != null && isCheckValidString(Regex_Format_Email, email.trim());
    }

    /**
     * Digits with an optional leading "+"; spaces, dashes, dots and brackets are ignored.
     */
    public static boolean isValidPhoneNumber(String number) {
        if (number == null) {
            return false;
        }
        return isCheckValidString(Regex_Format_Phone, number.replaceAll("[\\s\\-().]", ""));
    }

    /**
     * User names: letters, digits, "_" and ".".
     */
    public static boolean isValidName(String name) {
        return isCheckValidString("^[A-Za-z0-9_.]+$", name);
    }

    /**
     * First and last names: letters of any script, "'", "-" and ".".
     */
    public static boolean isValidFirstLastName(String name) {
        return isCheckValidString("^[\\p{L}\\p{M}'.\\-]+$", name);
    }

    public static boolean isValidNameLength(String name) {
        return name != null && name.length() >= 1 && name.length() <= 20;
    }

    // ---------------------------------------------------------------- people and groups

    /**
     * The list without repeated users (by the user part of the JID), first entry kept.
     */
    public static ArrayList<PeopleInfo> getUniquePeopleList(List<PeopleInfo> people) {
        ArrayList<PeopleInfo> unique = new ArrayList<PeopleInfo>();
        Set<String> seen = new HashSet<String>();
        if (people == null) {
            return unique;
        }
        for (PeopleInfo p : people) {
            if (p == null) {
                continue;
            }
            String key = p.userid == null ? "#" + p.id : UiUtils.getUserIdFromJid(p.userid);
            if (seen.add(key)) {
                unique.add(p);
            }
        }
        return unique;
    }

    private static List<PrivateRoomInfo> getStoredGroups(Context context) {
        List<PrivateRoomInfo> rooms = new ArrayList<PrivateRoomInfo>();
        UserContactDao dao = CacheHelper.getInstance(context).getUserContactDao();
        List<UserContact> list = dao.queryBuilder()
                .where(UserContactDao.Properties.Section.eq(CacheHelper.GROUPSECTION),
                        UserContactDao.Properties.ContactOwner.eq(getCurrentUserId())).list();
        if (list != null) {
            for (UserContact contact : list) {
                rooms.add(new PrivateRoomInfo(contact));
            }
        }
        return rooms;
    }

    private static boolean sameGroupId(PrivateRoomInfo room, String groupId) {
        return groupId.equals(room.groupId) || groupId.equals(room.roomId)
                || groupId.equals(UiUtils.getUserIdFromJid(room.groupId));
    }

    public static String getPreexistingGroupIdByName(Context context, String groupName) {
        if (groupName == null) {
            return null;
        }
        try {
            for (PrivateRoomInfo room : getStoredGroups(context)) {
                if (groupName.equals(room.name)) {
                    return room.groupId;
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        return null;
    }

    /**
     * The stored name of the group, or, when asked, the plain group word if it is unknown.
     */
    public static String getPreexistingGroupNameById(Context context, String groupId, boolean defaultIfMissing) {
        String name = getPreexistingGroupNameByIdThreadSafe(context, groupId);
        if (name == null && defaultIfMissing) {
            name = context.getString(R.string.group_suffix);
        }
        return name;
    }

    public static synchronized String getPreexistingGroupNameByIdThreadSafe(Context context, String groupId) {
        if (groupId == null) {
            return null;
        }
        try {
            for (PrivateRoomInfo room : getStoredGroups(context)) {
                if (sameGroupId(room, groupId)) {
                    return room.name;
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        return null;
    }

    public static synchronized boolean isPreexistingGroupIdThreadSafe(Context context, String groupId) {
        if (groupId == null) {
            return false;
        }
        try {
            for (PrivateRoomInfo room : getStoredGroups(context)) {
                if (sameGroupId(room, groupId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            printStackTrace(e);
        }
        return false;
    }

    /**
     * Fetches the profile of a follower who sent a snap, stores the follower as a recent media
     * contact (the sender's row on the Chats page) and moves the conversation up the recent list.
     */
    public static void getSnapFollowerContactInfo(final Context context, final String senderId) {
        final int userId = parseUserId(senderId);
        if (userId < 0) {
            return;
        }
        try {
            OncamApplication.getInstance().getService().getProfileUserInfo(false, userId, new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean success, HTTPObject result, Bundle entities) throws RemoteException {
                    // the service answers with the cache flag it was asked with (false), not a success flag
                    if (!(result instanceof UserInfo)) {
                        return;
                    }
                    final UserContact contact = new UserContact((UserInfo) result);
                    contact.setContactType(CacheHelper.MEDIACONTACT);
                    contact.setSection(CacheHelper.RECENTSECTION);
                    contact.setLastContacted(System.currentTimeMillis());
                    DbTaskExecutor.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CacheHelper.getInstance(context).getUserContactDao().insertOrReplace(contact);
                            } catch (Exception e) {
                                printStackTrace(e);
                            }
                            OncamXmppConnection.getInstance().updateRecentListFromMessage(senderId);
                        }
                    });
                }

                @Override
                public void onBulkResult(boolean success, HTTPObject[] results, Bundle entities) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException e) throws RemoteException {
                    Log.ERROR(TAG, "getSnapFollowerContactInfo failed for " + senderId);
                }
            });
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    // ---------------------------------------------------------------- points and gifts

    /**
     * Awards stream points: to the user watched, from the local user, for the given source.
     * Failures are only logged.
     */
    public static void updateStreamPoints(int points, int toUserId, Integer fromUserId, String fromSource) {
        try {
            OncamApplication.getInstance().getService().v4_setStreamPoints(toUserId,
                    fromUserId == null ? 0 : fromUserId, points, fromSource, new IOncamHTTPResponse.Stub() {
                        @Override
                        public void onResult(boolean success, HTTPObject result, Bundle entities) throws RemoteException {
                            UiUtils.logLn("updateStreamPoints: " + success);
                        }

                        @Override
                        public void onBulkResult(boolean success, HTTPObject[] results, Bundle entities) throws RemoteException {
                        }

                        @Override
                        public void onError(ParcelableException e) throws RemoteException {
                            Log.ERROR(TAG, "updateStreamPoints failed");
                        }
                    });
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    public static int getGiftPointsBalance() {
        return new AppPreferences().getInt(KEY_GIFT_POINTS_BALANCE, 0);
    }

    public static void setGiftPointsBalance(int balance) {
        new AppPreferences().edit().putInt(KEY_GIFT_POINTS_BALANCE, balance).commit();
    }

    // ---------------------------------------------------------------- notification counters

    private static Object lockFor(String key) {
        Object lock = AppPreferences.NOTIFICATION_TYPES.get(key);
        return lock != null ? lock : AppPreferences.NOTIFICATION_TYPES;
    }

    private static void broadcastCounterChange(Context context, String key) {
        String action = NOTIFICATION_ACTIONS.get(key);
        if (action != null) {
            context.sendBroadcast(new Intent(action));
        }
    }

    /**
     * Subtracts from the counter of the key, never below zero, and broadcasts the change.
     */
    public static void decreaseNotificationByNum(Context context, String key, int num) {
        synchronized (lockFor(key)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int count = prefs.getInt(key, 0) - num;
            prefs.edit().putInt(key, count < 0 ? 0 : count).apply();
        }
        broadcastCounterChange(context, key);
    }

    public static void markNotificationAsRead(Context context, String key) {
        synchronized (lockFor(key)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, 0).apply();
        }
        broadcastCounterChange(context, key);
    }

    public static int getAutoRecordCount(Context context, String key) {
        synchronized (lockFor(key)) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
        }
    }

    public static void decrementAutoRecordCount(Context context, String key) {
        decreaseNotificationByNum(context, key, 1);
    }

    // ---------------------------------------------------------------- notifications

    /**
     * Ongoing notification that brings the drop-in back; tapping it starts the given intent.
     */
    public static void notifyWhenInBackGround(Context context, Intent intent, String title, String text, String ticker) {
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setSmallIcon(R.drawable.logo_oncam_notification)
                .setOngoing(true)
                .setContentIntent(pending);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ONGOING_BG_NOTIFICATION_ID, builder.build());
    }

    /**
     * Same, bringing back the screen that posts it.
     */
    public static void notifyWhenInBackGround(Context context, String title, String text, String ticker) {
        notifyWhenInBackGround(context, new Intent(context, context.getClass()), title, text, ticker);
    }

    public static void cancelOngoingBGNotification(Context context) {
        cancelOngoingBGNotification(context, ONGOING_BG_NOTIFICATION_ID);
    }

    public static void cancelOngoingBGNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notificationId);
        }
    }

    // ---------------------------------------------------------------- audio

    public static void setMicMuteState(Context context, boolean mute) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setMicrophoneMute(mute);
    }

    public static void setSpeakerMuteState(Context context, boolean mute) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamMute(AudioManager.STREAM_VOICE_CALL, mute);
    }

    public static boolean isSilentMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * The speaker is ours when audio focus is granted; the listener hears later changes.
     */
    public static boolean isSpeakerAvailable(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The microphone is free when a recording can start on it.
     */
    public static boolean isMicrophoneAvailable(Context context) {
        AudioRecord recorder = null;
        try {
            int rate = 8000;
            int size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size > 0 ? size : 1024);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            recorder.startRecording();
            boolean recording = recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            recorder.stop();
            return recording;
        } catch (Exception e) {
            printStackTrace(e);
            return false;
        } finally {
            if (recorder != null) {
                recorder.release();
            }
        }
    }

    // ---------------------------------------------------------------- media directories and files

    private static String mediaDir(String name) {
        File dir = new File(MEDIA_ROOT, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getImageFileDirPath() {
        return mediaDir("images");
    }

    public static String getAudioFileDirPath() {
        return mediaDir("audio");
    }

    public static String getVideoFileDirPath() {
        return mediaDir("videos");
    }

    public static String getVideoThumbnailFileDirPath() {
        return mediaDir("thumbnails");
    }

    public static String getLogFileDirPath() {
        return mediaDir("logs");
    }

    /**
     * Removes the media directories (images, audio, videos, thumbnails), as at log off.
     */
    public static void removeOncamMediaDirs() {
        deleteDir(getImageFileDirPath());
        deleteDir(getAudioFileDirPath());
        deleteDir(getVideoFileDirPath());
        deleteDir(getVideoThumbnailFileDirPath());
    }

    /**
     * Deletes the directory and everything in it.
     */
    public static boolean deleteDir(String path) {
        if (path == null) {
            return false;
        }
        return deleteRecursive(new File(path));
    }

    private static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteMediaFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    public static boolean isMediaExists(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * With the type "thumbnail", the name is looked up in the thumbnail directory.
     */
    public static boolean isMediaExists(String name, String type) {
        if (name == null || name.length() == 0) {
            return false;
        }
        if ("thumbnail".equals(type)) {
            return new File(getVideoThumbnailFileDirPath(), name).exists();
        }
        return isMediaExists(name);
    }

    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static boolean isDownloadedMediaFile(String dirPath, String fileName) {
        if (dirPath == null || fileName == null) {
            return false;
        }
        File file = new File(dirPath, fileName);
        return file.exists() && file.length() > 0;
    }

    /**
     * Downloads the URL into the directory under its own file name, blocking until done. Returns
     * the file's path, or null on failure.
     */
    public static String downloadFileByUrl(String url, String dirPath) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File target = new File(dirPath, getFileNameFromUrl(url));
        File partial = new File(dirPath, target.getName() + ".part");
        try {
            new File(dirPath).mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() / 100 != 2) {
                Log.ERROR(TAG, "download failed: " + connection.getResponseCode() + " " + url);
                return null;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partial);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            if (!partial.renameTo(target)) {
                return null;
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            printStackTrace(e);
            partial.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void copyFile(String sourcePath, String targetPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourcePath);
            out = new FileOutputStream(targetPath);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            printStackTrace(e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static String getAudioFileNameWithTime() {
        return "audio_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".m4a";
    }

    /**
     * A new file path in the images directory, e.g. "MUSTACHE_20240101_120000.jpg", or null when
     * the directory can't be made.
     */
    public static String getPathForSavingImage(Context context, String prefix, String suffix) {
        File dir = new File(getImageFileDirPath());
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, prefix + stamp + suffix).getAbsolutePath();
    }

    /**
     * Makes the thumbnail of the first video that exists and stores it in the thumbnail
     * directory. Returns its file name, or null when no thumbnail could be made.
     */
    public static String getVideoThumbnailName(String mediaPath, String mediaPath1) {
        String video = isMediaExists(mediaPath) ? mediaPath : (isMediaExists(mediaPath1) ? mediaPath1 : null);
        if (video == null) {
            return null;
        }
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(video, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbnail == null) {
            return null;
        }
        String name = new File(video).getName() + ".jpg";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(getVideoThumbnailFileDirPath(), name));
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return name;
        } catch (IOException e) {
            printStackTrace(e);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    public static void clearDownloadDao() {
        CacheHelper.getInstance(OncamApplication.getInstance()).getDownloadDao().deleteAll();
    }

    public static void clearVideoRecordingDao() {
        CacheHelper.getInstance(OncamApplication.getInstance()).getVideoRecordingDao().deleteAll();
    }

    /**
     * Drops the downloads and the recordings of the given media ids.
     */
    public static void clearDownloadAndVideoRecording(List<String> mediaIds) {
        if (mediaIds == null || mediaIds.isEmpty()) {
            return;
        }
        CacheHelper cache = CacheHelper.getInstance(OncamApplication.getInstance());
        DownloadDao downloadDao = cache.getDownloadDao();
        downloadDao.deleteInTx(downloadDao.queryBuilder().where(DownloadDao.Properties.Download_Id.in(mediaIds)).list());
        VideoRecordingDao recordingDao = cache.getVideoRecordingDao();
        recordingDao.deleteInTx(recordingDao.queryBuilder().where(VideoRecordingDao.Properties.id.in(mediaIds)).list());
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    // ---------------------------------------------------------------- images

    /**
     * The rotation in degrees written in the image's EXIF data.
     */
    public static int getImageOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            printStackTrace(e);
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap rotateBitmap(Bitmap source, int degrees) {
        return rotateBitmap(source, (float) degrees);
    }

    /**
     * Mirrors the bitmap left to right.
     */
    public static Bitmap flipBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap getResizedBitmap(Bitmap source, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }

    /**
     * The 128x128 variant of a profile image URL ("/WxH/" in its path becomes "/128x128/").
     */
    public static String get128URL(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceFirst("/\\d+x\\d+/", "/128x128/");
    }

    public static DisplayImageOptions getStandartAvatarOptions() {
        return new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * Loads the user's profile picture and hands it to the listener as a YUV 4:2:0 planar frame.
     */
    public static void reqForYuvOfProfilePic(Activity activity, final YuvFrameListener listener, int userId) {
        if (listener == null) {
            return;
        }
        ImageLoader.getInstance().loadImage(UiUtils.getProfileImageUrl(userId), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                UiUtils.logLn("reqForYuvOfProfilePic: failed " + imageUri);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                int width = bitmap.getWidth() & ~1;
                int height = bitmap.getHeight() & ~1;
                listener.onYuvReceived(toI420(bitmap, width, height), width, height);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    private static byte[] toI420(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int uIndex = width * height;
        int vIndex = uIndex + uIndex / 4;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[j * width + i] = (byte) Math.max(0, Math.min(255, y));
                if (j % 2 == 0 && i % 2 == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    yuv[uIndex++] = (byte) Math.max(0, Math.min(255, u));
                    yuv[vIndex++] = (byte) Math.max(0, Math.min(255, v));
                }
            }
        }
        return yuv;
    }

    // ---------------------------------------------------------------- follow state

    public static void changeImageForFollow(Activity activity, boolean following, ImageView view) {
        view.setImageResource(following ? R.drawable.ic_following : R.drawable.ic_follow);
    }

    public static void changeImageForFollow(Activity activity, Boolean following, ImageView view) {
        changeImageForFollow(activity, following != null && following.booleanValue(), view);
    }

    /**
     * "Following" in gray, or "Follow" in the normal text color.
     */
    public static void changeUIFollowGrayTextView(Activity activity, boolean following, TextView view) {
        view.setText(following ? R.string.following : R.string.follow);
        view.setTextColor(following ? Color.GRAY : Color.BLACK);
    }

    // ---------------------------------------------------------------- animations

    /**
     * A hide ends GONE, or INVISIBLE when its caller made the view so (the camera page's panel):
     * that view keeps the slid-out animation, with which Android still hands it the touches where
     * it sits, so that the panel's slide listener can bring it back. A view that holds a kept
     * animation (the panel, from its layout's slide-in) keeps its show's too (its end is the
     * view's own place), so it still takes touches when its caller hides it with no animation.
     */
    private static void slide(View view, float fromX, float toX, float fromY, float toY, int endVisibility) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(300);
        final int end = view.getVisibility() == View.INVISIBLE && endVisibility == View.GONE ? View.INVISIBLE : endVisibility;
        Animation kept = view.getAnimation();
        animation.setFillAfter(end == View.INVISIBLE || kept != null && kept.getFillAfter());
        final View target = view;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                if (end != View.INVISIBLE)
                    target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation a) {
                target.setVisibility(end);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        if (end != View.INVISIBLE)
            view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public static void animationShowFromBottom(View view) {
        slide(view, 0f, 0f, 1f, 0f, View.VISIBLE);
    }

    public static void animationHideToBottom(View view) {
        slide(view, 0f, 0f, 0f, 1f, View.GONE);
    }

    /**
     * Slides in from the right; the distance is the view's width times the factor.
     */
    public static void animationShowFromRight(View view, int factor) {
        slide(view, factor, 0f, 0f, 0f, View.VISIBLE);
    }

    public static void animationHideToRight(View view, int factor) {
        slide(view, 0f, factor, 0f, 0f, View.GONE);
    }
}
