/*
 * Runs Facebook login through the SDK's LoginManager and reports each outcome to an
 * AuthResultListener as a service id plus 0 (success) or 1 (failure). checkAuthorisation and
 * requestPublishPermissions first record the service id and listener in shared fields. They then
 * either answer at once from the permissions of the current access token or start a login. A login
 * result comes back through one SDK callback registered on a lazily created CallbackManager, so
 * the host activity must pass its activity results to propagateActivityResult. Because the
 * callback reads the fields when the result arrives, a second request made before the first
 * finishes changes which id and listener receive the pending result.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.ixlavio.android.R;
import com.ixlavio.android.util.AuthHelper;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Facebook login helper. Results go to callback.onAuthResult(serviceId, code) with 0 for success
 * and 1 for failure.
 */
public class FacebookAuthHelper implements AuthHelper {
    /**
     * Service id reported for read-permission requests; listeners tell read and publish outcomes
     * apart by comparing against these two constants.
     */
    public static final int READ_SERVICE_ID = 70;
    public static final int PUBLISH_SERVICE_ID = 66;

    private static final String APP_INVITE_LINK = "https://fb.me/YOUR_APP_LINK_ID";
    private static final String APP_INVITE_IMAGE_URL = "http://videochat.example/static/img/slide1_group_call.png";

    private static final String TAG = FacebookAuthHelper.class.getSimpleName();
    /**
     * Both permission lists are fixed-size views from Arrays.asList, so they are only read and
     * compared, never changed.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("email", "user_friends");
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(new String[]{"manage_pages", "publish_actions"});

    private CallbackManager callbackManager;
    private AuthResultListener callback;
    /**
     * Set by whichever request method ran last and read by the shared login callback when the SDK
     * delivers a result; it starts as the read id.
     */
    private int currentService = READ_SERVICE_ID;

    /**
     * With a token that already holds every read permission, the listener is called synchronously
     * inside this call with (70, 0). Otherwise a read-permission login starts, and the answer
     * arrives later through the login callback.
     */
    @Override
    public void checkAuthorisation(SherlockFragmentActivity activity, boolean forceUserInput, AuthResultListener callback) {
        Log.TRACE(TAG, "");
        currentService = READ_SERVICE_ID;
        this.callback = callback;

        if (hasAccessToken()) {
            if (!hasReadPermissions()) {
                Log.DEBUG(TAG, "session detected but not all Facebook read permissions granted");
                logIn(activity, false);
            } else {
                Log.DEBUG(TAG, "session detected with all Facebook read permissions granted");
                triggerCallback(READ_SERVICE_ID, 0);
            }
        } else {
            Log.DEBUG(TAG, "no active Facebook session");
            logIn(activity, false);
        }
    }

    /**
     * Publish permissions are only requested on top of an existing token. With no token this
     * reports (66, 1) immediately and starts no login.
     */
    public void requestPublishPermissions(SherlockFragmentActivity activity, boolean forceUserInput, AuthResultListener callback) {
        Log.TRACE(TAG, "");
        currentService = PUBLISH_SERVICE_ID;
        this.callback = callback;

        if (hasAccessToken()) {
            if (!hasPublishPermissions()) {
                Log.DEBUG(TAG, "User is authenticated with Facebook and didn't accept the Facebook publish permissions yet.");
                logIn(activity, true);
            } else {
                Log.DEBUG(TAG, "User is authenticated with Facebook and have already accepted all the Facebook publish permissions.");
                triggerCallback(PUBLISH_SERVICE_ID, 0);
            }
        } else {
            Log.ERROR(TAG, "User isn't authenticated with Facebook. Don't request Facebook publish permissions now.");
            triggerCallback(PUBLISH_SERVICE_ID, 1);
        }
    }

    /**
     * The callback has to be registered before the login starts, or the SDK would have nowhere to
     * deliver the result.
     */
    private void logIn(SherlockFragmentActivity activity, boolean isPublish) {
        Log.DEBUG(TAG, "isPublish? " + isPublish);

        ensureCallbackRegistered();

        if (isPublish) {
            LoginManager.getInstance().logInWithPublishPermissions(activity, PUBLISH_PERMISSIONS);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
        }
    }

    /**
     * The manager and callback are created once per helper instance; later logins reuse them, and
     * results are routed through the currentService and callback fields at delivery time.
     */
    private void ensureCallbackRegistered() {
        if (callbackManager == null) {
            Log.DEBUG(TAG, "registering CallbackManager");
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, createLoginCallback());
        }
    }

    /**
     * Creates the callback which will be called by the Facebook SDK once the Facebook authentication completed.
     * <p/>
     * Handles login success and error scenarios.
     *
     * @see FacebookCallback#onError
     * @see FacebookCallback#onSuccess
     */
    private FacebookCallback<LoginResult> createLoginCallback() {
        return new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            public void handleLoginResult(LoginResult loginResult) {
                Log.DEBUG(TAG, "onSuccess, currentService: " + currentService);

                // A null result or a result without an access token counts as failure.
                if (loginResult != null && loginResult.getAccessToken() != null) {
                    // verify that the user granted all requested permissions
                    Set<String> deniedPermissions = loginResult.getRecentlyDeniedPermissions();
                    // Any recently denied permission fails the whole request, even if others were
                    // granted. For example, granting email but denying user_friends on a read
                    // login reports (70, 1).
                    if (deniedPermissions != null && !deniedPermissions.isEmpty()) {
                        Log.WARNING(TAG, "user denied the following permissions: " + Arrays.toString(deniedPermissions.toArray()));
                        triggerCallback(currentService, 1);
                    } else {
                        Set<String> grantedPermissions = loginResult.getRecentlyGrantedPermissions();
                        if (grantedPermissions != null) {
                            Log.DEBUG(TAG, "the following permissions were granted: " + Arrays.toString(grantedPermissions.toArray()));
                        }
                        Log.DEBUG(TAG, "Facebook authentication completed successfully");
                        triggerCallback(currentService, 0);
                    }
                } else {
                    Log.ERROR(TAG, "Facebook authentication failed");
                    triggerCallback(currentService, 1);
                }
            }

            @Override
            public void onCancel() {
                Log.DEBUG(TAG, "Facebook authentication canceled, currentService: " + currentService);
                // A cancelled login is reported with the same failure code 1 as an error.
                triggerCallback(currentService, 1);
            }

            @Override
            public void onError(FacebookException exception) {
                Log.ERROR(TAG, "Facebook authentication failed, currentService: " + currentService);

                if (exception != null) {
                    Log.ERROR(TAG, "Error from facebook login manager: " + exception.getMessage());
                    exception.printStackTrace();
                }
                triggerCallback(currentService, 1);
            }
        };
    }

    /**
     * Sends any Activity result to the Facebook SDK, which will determine whether it is a
     * Facebook related Activity result and if so handle the result accordingly.
     */
    public void propagateActivityResult(int requestCode, int resultCode, Intent data) {
        Log.DEBUG(TAG, "propagateActivityResult(" + requestCode + ", " + resultCode + ", data)");

        // Before any login has been started, callbackManager is still null, so results are only
        // logged and not passed on.
        if (callbackManager != null) {
            Log.DEBUG(TAG, "propagating Activity result to Facebook SDK");
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.WARNING(TAG, "no registered CallbackManager");
        }
    }

    /**
     * Calls back the registered callback if any.
     */
    private void triggerCallback(int serviceId, int resultCode) {
        Log.DEBUG(TAG, "triggerCallback(" + serviceId + ", " + resultCode + ")");

        // With no listener set, the result is logged and dropped.
        if (callback != null) {
            Log.DEBUG(TAG, "triggering callback");
            callback.onAuthResult(serviceId, resultCode);
        } else {
            Log.ERROR(TAG, "no registered Callback");
        }
    }

    /**
     * Checks whether there is an active Facebook session.
     *
     * @return true if there is an active Facebook session; false otherwise
     */
    public static boolean hasAccessToken() {
        return (AccessToken.getCurrentAccessToken() != null);
    }

    /**
     * A token with both the read and the publish permissions is required.
     */
    public static boolean isFullyAuthorised() {
        return (hasAccessToken() && hasAllPermissions());
    }

    public static boolean hasReadPermissions() {
        return hasPermissions(READ_PERMISSIONS);
    }

    public static boolean hasPublishPermissions() {
        return hasPermissions(PUBLISH_PERMISSIONS);
    }

    public static boolean hasAllPermissions() {
        return (hasReadPermissions() && hasPublishPermissions());
    }

    /**
     * Returns false without a token. A null or empty list counts as satisfied whenever a token
     * exists. Otherwise the token must contain every listed permission; for example, a token
     * holding only email fails the read check for {email, user_friends}.
     */
    private static boolean hasPermissions(List<String> permissions) {
        boolean result = true;
        if (!FacebookAuthHelper.hasAccessToken()) {
            result = false;
        } else {
            if (permissions != null && !permissions.isEmpty()) {
                if (AccessToken.getCurrentAccessToken().getPermissions() == null ||
                        !AccessToken.getCurrentAccessToken().getPermissions().containsAll(permissions)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Presents the app invite dialog.
     */
    public static boolean showAppInvite(SherlockFragmentActivity activity) {
        // Returns true only when the invite dialog was shown. A null activity returns false. A
        // device that can't show the dialog returns false after showing an info dialog.
        boolean result = false;

        if (activity == null) {
            Log.ERROR(TAG, "null context");
        } else {
            if (AppInviteDialog.canShow()) {
                Log.DEBUG(TAG, "Device meets minimum requirements for Facebook app invites feature");
                AppInviteContent content = new AppInviteContent
                        .Builder()
                        .setApplinkUrl(APP_INVITE_LINK)
                        .setPreviewImageUrl(APP_INVITE_IMAGE_URL)
                        .build();
                AppInviteDialog.show(activity, content);
                result = true;
            } else {
                Log.ERROR(TAG, "Device doesn't meet minimum requirements for Facebook app invites feature");
                UiUtils.showInfoDialog(activity.getString(R.string.fb_app_invites_unsupported), null, activity, null);
            }
        }

        return result;
    }
}
