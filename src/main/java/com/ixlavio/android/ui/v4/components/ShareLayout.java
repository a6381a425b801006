/*
 * Share panel shown before a call starts, with close, start and decline buttons, a call
 * description field and Facebook and Twitter share toggles. Each toggle's state is stored in the
 * preferences under "facebookActive" or "twitterActive" and is mirrored in the view's tag as "1"
 * or "0". The click handlers read that tag to decide the next state or whether to send a share
 * notification. Every button reports to the public listener, so the listener must be set before
 * any click. localUserSettings must also be set before the Twitter toggle is used, and the context
 * must be a SherlockFragmentActivity for both toggles.
 */
package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.Settings;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.FacebookAuthHelper;
import com.ixlavio.android.ui.v4.TwitterAuthDialog;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AuthHelper;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

public class ShareLayout extends RelativeLayout {

    private static final String TAG = ShareLayout.class.getSimpleName();
    private int hostUserId;
    private AppPreferences preferences = new AppPreferences();
    /**
     * Called without a null check by the close, start and decline handlers.
     */
    public ShareActionListener listener;
    private ImageView declineButton;
    private ImageButton startCallButton;
    private TextView callDescriptionView;
    private ImageView facebookButton;
    private ImageView closeButton;
    private ImageView twitterButton;
    /**
     * Filled only when the start button is clicked, so it stays null until then.
     */
    private String savedCallDescription;
    private Settings localUserSettings;

    public static final int RESULT_START = 0;
    public static final int RESULT_CLOSE = 1;
    public static final int RESULT_DECLINE = 2;
    public FacebookAuthHelper facebookAuthHelper = null;



    public ShareLayout(Context context) {
        super(context);
        init(context);
    }

    public ShareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both enable and disable leave the button visible; only its enabled state changes.
     */
    public void enableTwitter(){
        this.twitterButton.setEnabled(true);
        this.twitterButton.setVisibility(VISIBLE);
    }

    public void disableTwitter(){
        this.twitterButton.setEnabled(false);
        this.twitterButton.setVisibility(VISIBLE);
    }

    /**
     * Applies the same locale rule that init applies once, for callers that need to recheck it
     * later.
     */
    public void updateFacebookVisibility(){
        if(CommonUtils.isChinaLocale(getContext())){
            this.facebookButton.setVisibility(GONE);
        }else {
            this.facebookButton.setVisibility(VISIBLE);
        }
    }

    public void showKeyboard(){
        UiUtils.showSoftKeyboardIfNoHardwareKeyboard(getContext(), this.callDescriptionView, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Returns the text captured at the last start click, not the live field, so text set through
     * setCallDescription is not seen until start is clicked.
     */
    public String getCallDescription(){
        return this.savedCallDescription;
    }

    public interface ShareActionListener {
        void onAction(int result);
    }

    public void setHostUserId(int id){
        this.hostUserId = id;
    }

    public void setLocalUserSettings(Settings settings) {
        this.localUserSettings = settings;
    }

    public void setCallDescription(String text) {
        this.callDescriptionView.setText(text);
    }

    /**
     * The view lookups depend on the ids in R.layout.sharelayout, and each cast must match the
     * widget type in that layout.
     */
    private void init(final Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sharelayout, this, true);

        this.closeButton = (ImageView) this.findViewById(R.id.close);
        this.callDescriptionView = (TextView) this.findViewById(R.id.call_description);
        this.facebookButton = (ImageView) this.findViewById(R.id.share_facebook);
        this.twitterButton = (ImageView) this.findViewById(R.id.share_twitter);
        this.startCallButton = (ImageButton) this.findViewById(R.id.start_call);
        this.declineButton  = (ImageView) this.findViewById(R.id.declineImageView);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
                listener.onAction(RESULT_CLOSE);
            }
        });

        // The tags are read here, at click time, so whatever the toggles show when start is
        // clicked decides which services are notified. The notification call is asynchronous, and
        // the panel is hidden and RESULT_START reported without waiting for it.
        startCallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                savedCallDescription = callDescriptionView.getText().toString();
                if(facebookButton.getTag().equals("1") || twitterButton.getTag().equals("1")){
                    sendPushNotification(facebookButton.getTag().equals("1"), twitterButton.getTag().equals("1"));
                }
                hide();
                listener.onAction(RESULT_START);
            }
        });

        // Unlike close and start, decline reports to the listener without hiding the panel.
        declineButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "");
                listener.onAction(RESULT_DECLINE);
            }
        });

        // The toggles start from the stored preferences and default to off, which also sets the
        // initial tags that the click handlers rely on.
        final boolean twitterActive = preferences.getBoolean("twitterActive", false);
        updateTwitterIcon(twitterActive);
        twitterButton.setOnClickListener(twitterClickListener);

        final boolean facebookActive = preferences.getBoolean("facebookActive", false);
        updateFacebookIcon(facebookActive);
        facebookButton.setOnClickListener(facebookClickListener);

        if(CommonUtils.isChinaLocale(getContext())){
            this.facebookButton.setVisibility(GONE);
        }else {
            this.facebookButton.setVisibility(VISIBLE);
        }

    }

    private void ensureFacebookHelper() {
        Log.TRACE(TAG, "");
        if (facebookAuthHelper == null)
            facebookAuthHelper = new FacebookAuthHelper();
    }

    /**
     * The icon and tag change only if the preference commit succeeds, so the tag never shows a
     * state that was not saved.
     */
    private void setFacebookActive(final boolean facebookActive) {
        if (preferences.edit().putBoolean("facebookActive", facebookActive).commit()) {
            updateFacebookIcon(facebookActive);
        }
    }

    private void updateFacebookIcon(boolean active){
        updateIcon(facebookButton, R.drawable.ic_share_facebook_pressed,
                R.drawable.ic_share_facebook_normal, active);
    }

    private void updateTwitterIcon(boolean active) {
        updateIcon(twitterButton, R.drawable.ic_share_twitter_pressed,
                R.drawable.ic_share_twitter_normal, active);
    }

    // The view tag holds the share state: "1" active, "0" inactive.
    private void updateIcon(ImageView icon, int pressedRes, int normalRes, boolean active) {
        if (active) {
            icon.setTag("1");
            icon.setImageResource(pressedRes);
        } else {
            icon.setTag("0");
            icon.setBackgroundResource(normalRes);
        }
    }

    private OnClickListener facebookClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.INFO(TAG, "Facebook icon clicked");

            // A tag of "0" means the toggle is off now, so active holds the state being requested.
            final boolean active = facebookButton.getTag().equals("0");
            // Turning the toggle on takes two steps: authorisation must succeed, then publish
            // permission must be granted. A failure at either step only logs, and the toggle stays
            // off.
            if (active) {
                Log.DEBUG(TAG, "User is trying to turn fb push setting on");
                ensureFacebookHelper();
                facebookAuthHelper.checkAuthorisation((SherlockFragmentActivity) getContext(), false,
                        new AuthHelper.AuthResultListener() {
                            @Override
                            public void onAuthResult(int requestCode, int resultCode) {
                                if (resultCode != AuthHelper.RESULT_OK) {
                                    Log.ERROR(TAG, "failed to authenticate to fb");
                                } else {
                                    Log.DEBUG(TAG, "user authenticated to fb successfully. Requesting fb publish permissions now");
                                    ensureFacebookHelper();
                                    facebookAuthHelper.requestPublishPermissions((SherlockFragmentActivity) getContext(), false,
                                            new AuthHelper.AuthResultListener() {
                                                @Override
                                                public void onAuthResult(int requestCode, int resultCode) {
                                                    if (resultCode != AuthHelper.RESULT_OK) {
                                                        Log.ERROR(TAG, "failed to allow fb publish permissions");
                                                    } else {
                                                        Log.DEBUG(TAG, "user accepted fb publish permissions");
                                                        setFacebookActive(active);
                                                    }
                                                }
                                            });
                                }
                            }
                        });
            } else {
                // Turning the toggle off needs no authorisation; the off state is written
                // directly.
                Log.DEBUG(TAG, "User is trying to turn fb push setting off");
                setFacebookActive(active);
            }
        }
    };

    private OnClickListener twitterClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.INFO(TAG, "Twitter icon clicked");

            final TwitterAuthDialog twitterAuth = new TwitterAuthDialog();
            // Unlike the Facebook toggle, every Twitter click goes through authorisation,
            // whichever way the toggle is being switched.
            twitterAuth.checkAuthorisation((SherlockFragmentActivity) getContext(),
                    !localUserSettings.twitterLink,
                    new AuthHelper.AuthResultListener() {
                        @Override
                        public void onAuthResult(int requestCode, int resultCode) {
                            if (resultCode == AuthHelper.RESULT_OK) {
                                // After a successful result the account is marked as linked, so
                                // the next click passes false as the second argument.
                                localUserSettings.twitterLink = true;
                                final String newTwitterActiveState = (String) twitterButton.getTag();
                                // The new state is the opposite of the current tag: "0" stores
                                // true. The icon is updated only if the commit succeeds.
                                if (preferences.edit().putBoolean("twitterActive",
                                        newTwitterActiveState.equals("0")).commit()) {
                                    updateTwitterIcon(newTwitterActiveState.equals("0"));
                                }
                            }
                        }
                    }
            );
        }
    };

    public void hide(){
        Log.TRACE(TAG, "");
        clearAnimation();
        setVisibility(View.GONE);
        final InputMethodManager manager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the description field's window token to close the soft keyboard that may have been
        // opened for that field.
        manager.hideSoftInputFromWindow(this.callDescriptionView.getWindowToken(), 0);
    }

    /**
     * Sends the signed-in user's id, hostUserId and the two flags to the application service. The
     * result only reaches the callback, which logs it.
     */
    private void sendPushNotification(final boolean facebookNotify, final boolean twitterNotify) {

        IOncamHTTPResponse.Stub callback = new IOncamHTTPResponse.Stub() {
            @Override
            public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {

                if(!success){
                    Log.ERROR(TAG, "Error sending 'push/share' notification. Parameters: fbNotify = " +
                            facebookNotify + ", twtNotify = " + twitterNotify);
                } else {
                    Log.DEBUG(TAG, "'push/share' notification sent successfully. Parameters: fbNotify = " +
                            facebookNotify + ", twtNotify = " + twitterNotify);
                }
            }

            @Override
            public void onBulkResult(boolean success, HTTPObject[] result, Bundle data) throws RemoteException {
            }

            @Override
            public void onError(ParcelableException e) throws RemoteException {
                // Sends errors through onResult with success false, so they are logged the same
                // way as a failed result.
                e.getException().printStackTrace();
                onResult(false, null, null);
            }
        };

        try {
            Log.DEBUG(TAG, "Sending 'push/share' notification. Parameters: fbNotify = " +
                    facebookNotify + ", twtNotify = " + twitterNotify);
            OncamApplication.getInstance().getService().sendPushNotification(
                    OncamApplication.getInstance().getSession().getUserId(), hostUserId,
                    facebookNotify, twitterNotify, callback);

        } catch (RemoteException e) {
            // A RemoteException is caught here, so the start click handler still hides the panel
            // and notifies the listener.
            e.printStackTrace();
        }
    }
}
