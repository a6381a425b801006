/*
 * Stand-in for the Facebook Android SDK's LoginManager (com.facebook.login.LoginManager): it
 * signs in the one local account named in the stand-in's settings (com.facebook.LocalAccount)
 * with the asked permissions, and reports the result to the registered callback on the main
 * thread, as the SDK does after its login screen.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalAccount;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        LocalAccount.signOut();
    }

    private void logIn(final Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken before = AccessToken.getCurrentAccessToken();
                AccessToken token = LocalAccount.signIn(permissions);
                Set<String> granted = new HashSet<String>(permissions);
                if (before != null) {
                    granted.removeAll(before.getPermissions());
                }
                if (target != null) {
                    target.onSuccess(new LoginResult(token, granted, new HashSet<String>()));
                }
            }
        });
    }
}
