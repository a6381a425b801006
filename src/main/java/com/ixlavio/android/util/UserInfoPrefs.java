/*
 * Persists the signed-in user's profile as key/value pairs in the private "user_info_config"
 * SharedPreferences file and rebuilds a UserInfo from them. Each put method opens a fresh editor
 * and commits synchronously, so every setter, and every field written by saveUserInfo, is its own
 * disk write. saveUserInfo(null) overwrites all keys with empty, zero or false values, and
 * loadUserInfo treats a stored user id of 0 as no user and returns null.
 */
package com.ixlavio.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlavio.android.model.UserInfo;

public class UserInfoPrefs {

    /**
     * Key names in the preferences file; renaming one leaves values saved under the old name
     * unread.
     */
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_REAL_NAME = "real_name";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_SHORT_BIO = "short_bio";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_TIMEZONE = "timezone";
    public static final String KEY_PROFILE_PICTURE_URL = "profile_picture_url";
    public static final String KEY_CANVAS_IMAGE_URL = "canvas_image_url";
    public static final String KEY_PROFILE_URL = "profile_url";
    public static final String KEY_FOLLOWERS_COUNT = "followers_count";
    public static final String KEY_PHONE_REGISTERED = "phone_registered";
    public static final String KEY_IS_VERIFIED = "is_verified";
    public static final String KEY_FACEBOOK_ID = "facebook_id";
    public static final String KEY_JABBER_PASSWORD = "jabber_password";
    public static final String KEY_IS_FOLLOW = "is_follow";

    private final String PREFS_NAME = "user_info_config";

    private SharedPreferences prefs;
    /**
     * Reassigned by every put method, so the editor created in the constructor is only a starting
     * value.
     */
    private SharedPreferences.Editor editor;

    public UserInfoPrefs(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void putInt(String key, int value) {
        // commit writes to disk before returning, so a caller on the main thread waits for the
        // write.
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key, int defaultValue) {
        // Returns the default when the key is absent; SharedPreferences throws ClassCastException
        // if the key holds another type.
        return prefs.getInt(key, defaultValue);
    }

    public void putLong(String key, long value) {
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putString(String key, String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Each typed setter below writes one key through the matching put method and commits at once.
     */
    public void setUserId(int userId) {
        putInt(KEY_USER_ID, userId);
    }

    public void setUserName(String value) {
        putString(KEY_USER_NAME, value);
    }

    public void setRealName(String value) {
        putString(KEY_REAL_NAME, value);
    }

    public void setFirstName(String value) {
        putString(KEY_FIRST_NAME, value);
    }

    public void setLastName(String value) {
        putString(KEY_LAST_NAME, value);
    }

    public void setShortBio(String value) {
        putString(KEY_SHORT_BIO, value);
    }

    public void setLocation(String value) {
        putString(KEY_LOCATION, value);
    }

    public void setTimezone(String value) {
        putString(KEY_TIMEZONE, value);
    }

    public void setProfilePictureUrl(String value) {
        putString(KEY_PROFILE_PICTURE_URL, value);
    }

    public void setCanvasImageUrl(String value) {
        putString(KEY_CANVAS_IMAGE_URL, value);
    }

    public void setProfileUrl(String value) {
        putString(KEY_PROFILE_URL, value);
    }

    public void setFollowersCount(int value) {
        putInt(KEY_FOLLOWERS_COUNT, value);
    }

    public void setPhoneRegistered(boolean value) {
        putBoolean(KEY_PHONE_REGISTERED, value);
    }

    public void setIsVerified(boolean value) {
        putBoolean(KEY_IS_VERIFIED, value);
    }

    public void setFacebookId(long value) {
        putLong(KEY_FACEBOOK_ID, value);
    }

    public void setJabberPassword(String value) {
        putString(KEY_JABBER_PASSWORD, value);
    }

    public void setIsFollow(boolean value) {
        putBoolean(KEY_IS_FOLLOW, value);
    }

    /**
     * saves user info to preferences
     */
    public void saveUserInfo(UserInfo userInfo) {
        // Seventeen separate commits; a crash part-way through can leave old and new fields mixed.
        // A null userInfo stores 0, "", false or null for every key.
        putInt(KEY_USER_ID, userInfo == null ? 0 : userInfo.getUserId());
        putString(KEY_USER_NAME, userInfo == null ? "" : userInfo.getUserName());
        putString(KEY_REAL_NAME, userInfo == null ? "" : userInfo.getRealname());
        putString(KEY_FIRST_NAME, userInfo == null ? "" : userInfo.getFirstName());
        putString(KEY_LAST_NAME, userInfo == null ? "" : userInfo.getLastName());
        putString(KEY_SHORT_BIO, userInfo == null ? "" : userInfo.getShortBio());
        putString(KEY_LOCATION, userInfo == null ? "" : userInfo.getLocation());
        putString(KEY_TIMEZONE, userInfo == null ? "" : userInfo.getTimezone());
        putString(KEY_PROFILE_PICTURE_URL, userInfo == null ? "" : userInfo.getProfilePictureUrl());
        putString(KEY_CANVAS_IMAGE_URL, userInfo == null ? "" : userInfo.getCanvasImageUrl());
        putString(KEY_PROFILE_URL, userInfo == null ? "" : userInfo.getProfileUrl());
        putInt(KEY_FOLLOWERS_COUNT, userInfo == null ? 0 : userInfo.getFollowersCount());
        putBoolean(KEY_PHONE_REGISTERED, userInfo == null ? false : userInfo.getPhoneRegistered());
        putBoolean(KEY_IS_VERIFIED, userInfo == null ? false : userInfo.getIsVerified());
        putLong(KEY_FACEBOOK_ID, userInfo == null ? 0 : userInfo.getFacebookId());
        // putString with null removes the key in SharedPreferences, so after saving null the
        // password reads back as the null default.
        putString(KEY_JABBER_PASSWORD, userInfo == null ? null : userInfo.getJabberPassword());
        putBoolean(KEY_IS_FOLLOW, userInfo == null ? false : userInfo.getIsFollow());
    }

    /**
     * loads user info from preferences
     */
    public UserInfo loadUserInfo() {
        // Defaults here differ from saveUserInfo's null values: missing strings load as null,
        // whereas a saved null profile stores "".
        int userId = getInt(KEY_USER_ID, 0);
        String userName = getString(KEY_USER_NAME, null);
        String realName = getString(KEY_REAL_NAME, null);
        String firstName = getString(KEY_FIRST_NAME, null);
        String lastName = getString(KEY_LAST_NAME, null);
        String shortBio = getString(KEY_SHORT_BIO, null);
        String location = getString(KEY_LOCATION, null);
        String timezone = getString(KEY_TIMEZONE, null);
        String profilePictureUrl = getString(KEY_PROFILE_PICTURE_URL, null);
        String canvasImageUrl = getString(KEY_CANVAS_IMAGE_URL, null);
        String profileUrl = getString(KEY_PROFILE_URL, null);
        int followersCount = getInt(KEY_FOLLOWERS_COUNT, 0);
        boolean phoneRegistered = getBoolean(KEY_PHONE_REGISTERED, false);
        boolean isVerified = getBoolean(KEY_IS_VERIFIED, false);
        long facebookId = getLong(KEY_FACEBOOK_ID, 0);
        String jabberPassword = getString(KEY_JABBER_PASSWORD, null);
        boolean isFollow = getBoolean(KEY_IS_FOLLOW, false);

        UserInfo userInfo = null;
        // The user id alone decides presence. Example: after saveUserInfo(null) the id is 0, so
        // null is returned even though the string keys hold "".
        if (userId != 0) {
            userInfo = new UserInfo();
            userInfo.setUserId(userId);
            userInfo.setUserName(userName);
            userInfo.setRealname(realName);
            userInfo.setFirstName(firstName);
            userInfo.setLastName(lastName);
            userInfo.setShortBio(shortBio);
            userInfo.setLocation(location);
            userInfo.setTimezone(timezone);
            userInfo.setProfilePictureUrl(profilePictureUrl);
            userInfo.setCanvasImageUrl(canvasImageUrl);
            userInfo.setProfileUrl(profileUrl);
            userInfo.setFollowersCount(followersCount);
            userInfo.setPhoneRegistered(phoneRegistered);
            userInfo.setIsVerified(isVerified);
            userInfo.setFacebookId(facebookId);
            userInfo.setJabberPassword(jabberPassword);
            userInfo.setIsFollow(isFollow);
        }

        return userInfo;
    }

}
