package com.ixlavio.android.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The details of a signup that was sent but not finished, kept in the private preferences file
 * "signup_info" so that the sign-in screen can send the user back to the signup flow. Cleared
 * once the user gets in.
 */
public class SignUpInfo {

    private static final String PREFS_NAME = "signup_info";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASS = "pass";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";

    private final String username;
    private final String email;
    private final String pass;
    private final String firstName;
    private final String lastName;

    public SignUpInfo(String username, String email, String pass, String firstName, String lastName) {
        this.username = username;
        this.email = email;
        this.pass = pass;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static void saveSignupInfo(Context context, SignUpInfo info) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_USERNAME, info.username)
                .putString(KEY_EMAIL, info.email)
                .putString(KEY_PASS, info.pass)
                .putString(KEY_FIRST_NAME, info.firstName)
                .putString(KEY_LAST_NAME, info.lastName)
                .commit();
    }

    /**
     * The stored signup, or null when none is stored.
     */
    public static SignUpInfo loadSignupInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_USERNAME)) {
            return null;
        }
        return new SignUpInfo(prefs.getString(KEY_USERNAME, ""), prefs.getString(KEY_EMAIL, ""),
                prefs.getString(KEY_PASS, ""), prefs.getString(KEY_FIRST_NAME, ""),
                prefs.getString(KEY_LAST_NAME, ""));
    }

    public static void clearSigupInfo(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPass() {
        return pass;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
