package com.ixlavio.android.ui.v4;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixlavio.android.R;
import com.ixlavio.android.util.AuthHelper;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

/**
 * Screen offering a new user to sync contacts with Facebook.
 */
public class OncamNewUserSyncActivity extends OncamFragmentBaseActivity {
    /**
     * Tag for tracer purpose
     */
    private static final String TAG = OncamNewUserSyncActivity.class.getSimpleName();

    /**
     * Stays null until startFacebookSync, so results that arrive earlier are not forwarded.
     */
    private FacebookAuthHelper facebookHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v4_oncam_new_user_sync);
    }

    private void ensureFacebookHelper() {
        Log.TRACE(TAG,"");
        if (this.facebookHelper == null) {
            // Instantiate the helper if necessary
            facebookHelper = new FacebookAuthHelper();
        }
    }

    /**
     * This method is to start syncing contacts with Facebook.
     */
    public void startFacebookSync() {
        Log.TRACE(TAG,"");
        this.ensureFacebookHelper();
        this.facebookHelper.checkAuthorisation(this, false, new FacebookAuthListener());
    }

    /**
     * Forwards activity results to the Facebook helper, if there is one.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.TRACE(TAG,"");
        if (this.facebookHelper != null) {
            Log.DEBUG(TAG,"calling onActivityResult in fb api");
            // Forwarded after super, and only when a sync has been started on this instance.
            this.facebookHelper.propagateActivityResult(requestCode, resultCode, data);
        } else {
            Log.DEBUG(TAG,"no active fb handler");
        }
    }

    /**
     * Class to listen to Facebook callbacks when we sync contacts or publish permissions.
     */
    private class FacebookAuthListener implements AuthHelper.AuthResultListener {

        /**
         * Listen to Facebook authentication and calls back with result code.
         * @param authService The auth service id
         * @param resultCode The resultcode of the operation
         */
        @Override
        public void onAuthResult(final int authService, final int resultCode) {
            // Any non-zero code is treated as failure: an error dialog appears and the user stays
            // on this screen.
            if (resultCode != AuthHelper.RESULT_OK) {
                // error
                Log.DEBUG(TAG, "failed to authenticate to Facebook");
                String errMsg = OncamNewUserSyncActivity.this.getString(R.string.fb_sync_contacts_error);
                UiUtils.showInfoDialog(errMsg, null, OncamNewUserSyncActivity.this, null);
            } else {
                // success
                if (authService == FacebookAuthHelper.READ_SERVICE_ID) {
                    Log.DEBUG(TAG, "authenticated to Facebook successfully with read permissions. Asking publish permissions now");
                    // read permissions granted, request publish permissions as well
                    OncamNewUserSyncActivity.this.ensureFacebookHelper();
                    OncamNewUserSyncActivity.this.facebookHelper.requestPublishPermissions(OncamNewUserSyncActivity.this, false, this);
                } else if (authService == FacebookAuthHelper.PUBLISH_SERVICE_ID) {
                    // fb-login + publish stream permissions
                    Log.DEBUG(TAG, "authenticated to Facebook successfully with read and publish permissions");
                    String infoMsg = OncamNewUserSyncActivity.this.getString(R.string.fb_sync_contacts_success);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.TRACE(TAG, "User clicked OK in the info dialog");

                            // The main screen opens in a cleared task, so back cannot return to
                            // the sync screen; the dialog is dismissed after the start.
                            OncamNewUserSyncActivity.this.startActivity(
                                    new Intent(OncamNewUserSyncActivity.this, OncamMainActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                            dialog.cancel();
                        }
                    };
                    UiUtils.showInfoDialog(infoMsg, null, OncamNewUserSyncActivity.this, listener);
                } else {
                    // Any other service id is only logged and leaves the user on this screen.
                    Log.ERROR(TAG, "invalid auth service");
                }
            }
        }
    }
}
