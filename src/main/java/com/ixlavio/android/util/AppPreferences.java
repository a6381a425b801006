package com.ixlavio.android.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixlavio.android.OncamApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's default SharedPreferences, reached without a Context. Values are read and written
 * with the keys the screens use ("firstOncamBtn", "twitterToken", "dropinMuted", ...).
 */
public class AppPreferences {

    /**
     * One lock object per notification counter key. Code that reads, changes and writes a
     * counter synchronizes on its key's object, so concurrent updates of the same counter are
     * not lost.
     */
    public static final Map<String, Object> NOTIFICATION_TYPES;
    static {
        Map<String, Object> types = new HashMap<String, Object>();
        types.put("KEY_MISSED_CALL", new Object());
        types.put("KEY_NEW_REQUESTED_AUTO_RECORD", new Object());
        types.put("NEW_REQUESTED_SNAPPING", new Object());
        types.put("NEW_GRANTED_DROPINS", new Object());
        types.put("NEW_REQUESTED_DROPINS", new Object());
        types.put("NEW_FOLLOWERS", new Object());
        NOTIFICATION_TYPES = Collections.unmodifiableMap(types);
    }

    private final SharedPreferences prefs;

    public AppPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(OncamApplication.getInstance());
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
}
