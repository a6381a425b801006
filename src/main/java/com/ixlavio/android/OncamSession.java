package com.ixlavio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.ixlavio.android.model.FacebookInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.MobileClientAPI;
import com.ixlavio.android.ui.v4.FacebookAuthHelper;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.util.Callback;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.UserInfoPrefs;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-user session data that can be passed between components as a Parcelable. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
public class OncamSession implements Parcelable {
    public static final String TAG = OncamSession.class.getSimpleName();

    private static final int STATE_NONE = 0;
    private static final int STATE_LOGGED_IN = 1;
    /**
     * This has the same value as STATE_LOGGED_IN, so comparing state cannot tell the two apart.
     */
    private static final int STATE_FACEBOOK_SESSION = 1;

    private static final int TIMEOUT_MS = 5000;

    private int state = STATE_NONE;

    private JSONObject facebookUser = null;
    private FacebookInfo facebookInfo = null;

    private String deviceId = "";
    private String simSerialNumber = null;

    private UserInfo user = null;
    protected String oncamToken = null;// The Oncam token
    protected String sessionKey = null;
    protected String sessionId = null;

    private MobileClientAPI apiClient = null;


    public OncamSession(Context context) {
        UiUtils.logLn("PG: TIMESTAMP: OncamSession: OncamSession(Context context) " + System.nanoTime());
        // Reading these identifiers needs the phone-state permission, and either one may come back
        // null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = tm.getDeviceId();
        simSerialNumber = tm.getSimSerialNumber();
        apiClient = MobileClientAPI.forSession(OncamApplication.getInstance());
        user = new UserInfo();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Any change to one method
     * must be mirrored in the other.
     */
    private OncamSession(Parcel in) {
        UiUtils.logLn("PG: TIMESTAMP: OncamSession: OncamSession(Parcel in) " + System.nanoTime());

        state = in.readInt();
        deviceId = in.readString();
        this.oncamToken = in.readString();
        user = in.readParcelable(OncamApplication.class.getClassLoader());


        // The 1 or 0 flag says whether the Facebook info and the user JSON follow. With 0, neither
        // is read and both stay null.
        boolean userinfoFacebookBit = in.readInt() != 0;
        if (userinfoFacebookBit) {
            facebookInfo = in.readParcelable(OncamApplication.class.getClassLoader());
            try {
                // The string is consumed before parsing. A parse failure leaves facebookUser null,
                // and the remaining fields still line up.
                facebookUser = new JSONObject(in.readString());
            } catch (JSONException e) {
                OncamApplication.exceptionTrap(e);
            }
        }
        simSerialNumber = in.readString();
        sessionKey = in.readString();
        sessionId = in.readString();
    }

    /**
     * Created lazily on first call from a random UUID cut to 24 characters. Of the 36-character
     * UUID this keeps the first four groups and the hyphen after them.
     */
    public final String getSessionId() {
        if (sessionId == null)
            sessionId = UUID.randomUUID().toString().substring(0, 24);
        return sessionId;
    }

    public final boolean hasFacebookUser() {
        return (facebookUser != null);
    }

    public final JSONObject getFacebookUser() {
        return facebookUser;
    }

    public final FacebookInfo getFacebookInfo() {
        return facebookInfo;
    }


    /**
     * Checks for an open Facebook session and moves the state machine accordingly.
     */
    public void refreshFacebookSession() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token alone is not enough; the session only counts as open when every required
        // permission was also granted.
        boolean isSessionOpened = ((accessToken != null) && FacebookAuthHelper.hasAllPermissions());

        Log.DEBUG(TAG, "is facebook session opened? " + isSessionOpened);

        if (isSessionOpened) {
            Log.DEBUG(TAG, "Facebook session is opened");

            // If the session is open, make an API call to get user data and define a new callback to handle the response
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse response) {
                            if (user == null) {
                                Log.DEBUG(TAG, "user == null");
                                // A null user from the Graph me request is treated as a failed
                                // Facebook session.
                                OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.facebookSessionFailedState);
                            } else {
                                facebookUser = user;
                                // In createFacebookSessionState the user goes straight to the
                                // login screen with loggedIn set, and no success state is
                                // dispatched.
                                if(OncamApplication.getInstance().getFSM().getCurrentState()==AppStateFlow.createFacebookSessionState){
                                    Log.DEBUG(TAG, "user didn't click on the 'Sign In with Facebook' button, but he is already logged in to the oncam app via fb. So, moving him to the Existing User Screen.");
                                    Intent intent = new Intent(OncamApplication.getInstance(), OncamLoginActivity.class);
                                    // The activity is started from the application context, which
                                    // requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP removes
                                    // activities stacked above an existing login screen.
                                    OncamApplication.getInstance().startActivity(intent.putExtra("loggedIn", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                }
                                else {
                                    Log.DEBUG(TAG, "user clicked on the 'Sign In with Facebook' button and the Facebook API has accepted his login.");
                                    OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.facebookSessionSucceededState, user);
                                }
                            }
                        }
                    }
            );
            request.executeAsync();
        } else {
            Log.DEBUG(TAG, "Facebook session isn't opened");
            // Only the first call reports that no session exists, because state is set below on
            // every call.
            if (STATE_NONE == state) {
                Log.DEBUG(TAG, "STATE_NONE == _state");
                OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.facebookSessionNotExistState);
            }
        }
        // This is set before the asynchronous request completes, so it only marks that a check was
        // made, not that it succeeded.
        state = STATE_FACEBOOK_SESSION;
        Log.DEBUG(TAG, "_state = STATE_FACEBOOK_SESSION");
    }

    /**
     * This is only for fetching a fb user which was already logged in. So no state is
     * dispatched as the action taken is the same independently of the user cancelling or fb credentials being wrong.
     */
    public void fetchFacebookUser(final Callback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isSessionOpened = ((accessToken != null) && FacebookAuthHelper.hasAllPermissions());

        Log.DEBUG(TAG, "is facebook session opened? " + isSessionOpened);

        if (isSessionOpened) {
            Log.DEBUG(TAG, "Facebook session is opened");

            // If the session is open, make an API call to get user data and define a new callback to handle the response
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse response) {
                            // The callback gets exactly one of onError or onResult, and only
                            // when a request is made. With no open session it is never called.
                            if (user == null)
                                callback.onError("user not found");
                            else {
                                facebookUser = user;
                                callback.onResult(user, "user found");
                            }
                        }
                    });
            request.executeAsync();
        } else {
            Log.DEBUG(TAG, "Facebook session isn't opened");
            if (STATE_NONE == state) {
                Log.DEBUG(TAG, "STATE_NONE == _state");
            }
        }
        state = STATE_FACEBOOK_SESSION;
        Log.DEBUG(TAG, "_state = STATE_FACEBOOK_SESSION");
    }

    /**
     * Returns the Oncam token.
     */
    @Override
    public String toString() {
        // Returns null until a token has been received.
        return oncamToken;
    }

    public int getUserId() {
        // 0 stands for no user.
        return user != null ? user.getUserId() : 0;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    // Other names callers use for the signed-in user and his id.
    public UserInfo getCurrentUser() { return getUser(); }
    public UserInfo getUserInfo() { return getUser(); }
    public UserInfo getUserProfile() { return getUser(); }
    public UserInfo getLocalUser() { return getUser(); }
    public int getCurrentUserId() { return getUserId(); }
    public int getLocalUserId() { return getUserId(); }
    public int getUserIdValue() { return getUserId(); }
    public int getMyUserId() { return getUserId(); }
    public int getOwnUserId() { return getUserId(); }
    public int getLoggedInUserId() { return getUserId(); }

    /**
     * The signed-in user becomes the session owner (saved for the next start when not a
     * Facebook user).
     */
    public void setUserInfo(UserInfo user) {
        setSessionOwner(user);
    }

    /**
     * The Oncam token, sent as the access token of web-service calls; null until received.
     */
    public String getAuthToken() {
        return oncamToken;
    }

    public String getLoginSession() {
        return oncamToken;
    }

    public JSONObject getFacebookIdentity() {
        return getFacebookUser();
    }

    /**
     * Starts the Facebook part of the login: the state machine moves on to the Facebook session
     * state that matches what is found.
     */
    public void createFacebookLoginSession() {
        refreshFacebookSession();
    }

    /**
     * Ends the session in memory when the app closes or reopens: state, tokens and user are
     * dropped; what is stored for the next start (user preferences, Facebook login) stays.
     */
    public void close() {
        resetState();
        user = null;
        oncamToken = null;
        sessionKey = null;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSimSerialNumber() {
        return simSerialNumber;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * The web client under its other names: the calls made through getWebService() (contacts
     * upload), getUserManager() (users), getDataManager() (hashtags) and getMessageManager()
     * (unread messages) all go to the same client as getApiClient().
     */
    public MobileClientAPI getWebService() {
        return this.apiClient;
    }

    public MobileClientAPI getUserManager() {
        return this.apiClient;
    }

    public MobileClientAPI getDataManager() {
        return this.apiClient;
    }

    public MobileClientAPI getMessageManager() {
        return this.apiClient;
    }

    public MobileClientAPI getApiClient() {
        return this.apiClient;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        UiUtils.logLn("PG: TIMESTAMP: OncamSession: writeToParcel " + System.nanoTime());
        out.writeInt(state);
        out.writeString(deviceId);
        out.writeString(oncamToken);
        out.writeParcelable(user, flags);
        // facebookInfo is written only together with facebookUser, so a facebookInfo without a
        // facebookUser is dropped from the parcel.
        boolean userinfoFacebookBit = facebookUser != null;
        if (userinfoFacebookBit) {
            out.writeInt(1);
            out.writeParcelable(facebookInfo, flags);
            out.writeString((facebookUser != null) ? facebookUser.toString() : "");
        } else
            out.writeInt(0);
        out.writeString(simSerialNumber);
        out.writeString(sessionKey);
        out.writeString(sessionId);
    }

    public static final Creator<OncamSession> CREATOR = new Creator<OncamSession>() {

        @Override
        public OncamSession createFromParcel(final Parcel src) {
            return new OncamSession(src);
        }

        @Override
        public OncamSession[] newArray(int size) {
            return new OncamSession[size];
        }
    };

    /**
     * Clears identity and tokens and logs out of Facebook. deviceId, sessionId and apiClient are
     * kept.
     */
    public void clear() {
        UiUtils.logLn("PG: TIMESTAMP: OncamSession: clear " + System.nanoTime());
        resetState();
        facebookUser = null;
        facebookInfo = null;
        user = null;
        oncamToken = null;
        simSerialNumber = null;
        sessionKey = null;
        LoginManager.getInstance().logOut();
    }

    public void resetState() {
        state = STATE_NONE;
    }

    /**
     * The session's local store (unread conversations, media, recordings, push bundles, chatters,
     * recent contacts). Its callers reach it under the other names below too.
     */
    public com.ixlavio.android.usercache.SessionCacheHelper getDbHelper() {
        return com.ixlavio.android.usercache.SessionCacheHelper.getInstance(OncamApplication.getInstance());
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getMessageCache() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getRecentCallMediaCache() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getUnreadStore() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getUnreadMessageStore() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getContactStore() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getCacheManager() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getUserCache() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getUnreadStatusManager() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getUnreadMessageTracker() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getUnreadConversationStore() {
        return getDbHelper();
    }

    public com.ixlavio.android.usercache.SessionCacheHelper getRecordingCache() {
        return getDbHelper();
    }

    /**
     * The Facebook flag comes from whether facebookUser is held, so that must be set before
     * calling this. Only non-Facebook users are saved to preferences.
     */
    public void setSessionOwner(UserInfo user) {
        UiUtils.logLn("PG: TIMESTAMP: OncamSession: setSessionOwner " + System.nanoTime());
        this.user = user;
        if (this.user != null) {// Set login method flag as FB or normal
            this.user.setLoggedInAsFB((facebookUser != null));
            if (!this.user.getLoggedInAsFB()) {
                Log.DEBUG(TAG, "no fbIdent");
                UserInfoPrefs userPrefs = new UserInfoPrefs(OncamApplication.getInstance());
                userPrefs.saveUserInfo(this.user);
            } else {
                Log.DEBUG(TAG, "fbIdent found");
            }
        }
    }
}
