/*
 * Logs a user in to the service with their Facebook access token and an email address. onCreate
 * first checks that the remote service is bound and that Facebook authorisation is complete. If
 * the session's Facebook identity has an email, it logs in at once; otherwise it waits for a valid
 * email typed into the form. performLogin sends the request with a LoginResultCallback and starts
 * a 30 second timeout. The canceled and loginCompleted flags are shared by the timeout, failLogin
 * and the callback, so a late timeout or error after an earlier outcome is ignored.
 */
package com.ixlavio.android.ui.v4;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OncamFacebookEmailActivity extends OncamFragmentBaseActivity
{
    private static final String TAG = OncamFacebookEmailActivity.class.getSimpleName();


    private RelativeLayout preloaderLayout = null;
    private RelativeLayout rootLayout = null;
    /**
     * Created on the thread that constructs the activity and holds only the login timeout, so
     * cancelPreloader can drop it by clearing every pending message.
     */
    private Handler handler = new Handler();
    private Button okButton;
    private EditText emailEditText;
    /**
     * Set by failLogin on its first call; failLogin, the timeout and both callback paths test it,
     * so the log-off dispatch happens at most once.
     */
    private boolean canceled = false;
    /**
     * Set when a result arrives; only the timeout reads it, so a success stops a timeout that
     * fires later from failing the login.
     */
    private boolean loginCompleted = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.TRACE(TAG, "onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v4_oncam_fb_email_layout);

        preloaderLayout = (RelativeLayout)findViewById(R.id.preloaderlayout);
        rootLayout = (RelativeLayout)findViewById(R.id.rootlayout);
        okButton = (Button)findViewById(R.id.v4_oncam_fb_email_ok_button);
        emailEditText = (EditText)findViewById(R.id.v4_oncam_fb_email);

        emailEditText.setHintTextColor(getResources().getColor(R.color.graycolor));

        // performLogin dereferences getService(), so with no service the activity goes to the
        // reopen state instead of attempting any login.
        if (OncamApplication.getInstance().getService() == null)
        {
            // there's a dead webservices process
            Log.ERROR(TAG, "The webservices process has not been initialized properly or has been killed");
            moveToReopenState();
        }
        else if (!FacebookAuthHelper.isFullyAuthorised())
        {
            Log.ERROR(TAG, "User isn't authenticated via Facebook or didn't grant all required permissions");
            failLogin();
        }
        else
        {
            String fbEmail = null;

            // If the identity is missing, the activity fails straight away; if it lacks "email" or
            // the value can't be read, fbEmail stays null and the manual entry path is used.
            JSONObject jsonIdentityObject = OncamApplication.getInstance().getSession().getFacebookIdentity();
            if (jsonIdentityObject == null)
            {
                Log.ERROR(TAG, "Null fb json ident object");
                failLogin();
            }
            else
            {
                if (jsonIdentityObject.has("email"))
                {
                    try
                    {
                        fbEmail = jsonIdentityObject.getString("email");
                        Log.DEBUG(TAG, "user fb email: " + fbEmail);
                    }
                    catch (JSONException e)
                    {
                        Log.DEBUG(TAG, "Error getting fb email from json object");
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.DEBUG(TAG, "No fb email available");
                }

                // A null or empty email counts as absent, so the user is asked to type one.
                if (!CommonUtils.isEmptyString(fbEmail))
                {   // log them in with the existing fb email
                    Log.DEBUG(TAG, "FB email exists");
                    performLogin(fbEmail);
                }
                else
                {   // store the entered email and login
                    Log.DEBUG(TAG, "FB email doesnt exist");
                    // The listener is attached only on the manual entry path; when the Facebook
                    // email is used, login starts without waiting for the button.
                    okButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Log.DEBUG(TAG, "OK button clicked.");
                            // they clicked ok for email

                            String enteredEmail = emailEditText.getText().toString().trim();
                            // The text is trimmed before validation, so leading or trailing spaces
                            // don't make a valid address fail.
                            if (CommonUtils.isValidEmail(enteredEmail))
                            {   // login and store the email
                                Log.DEBUG(TAG, "valid email: " + enteredEmail);
                                performLogin(enteredEmail);
                            }
                            else
                            {   // display an error
                                Log.DEBUG(TAG, "invalid email: " + enteredEmail);

                                // No request is sent for an invalid email; the form stays visible
                                // and focus returns to the field for another try.
                                UiUtils.showInfoDialog(getString(R.string.email_client_length_zero_alert), null, OncamFacebookEmailActivity.this, null);
                                emailEditText.requestFocus();
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Perform login, retrieving the access token from Facebook
     */
    private void performLogin(String email)
    {
        Log.DEBUG(TAG, "performLogin(" + email + ")");

        // Show the preloader
        preloaderLayout.setVisibility(View.VISIBLE);
        rootLayout.setVisibility(View.GONE);

        // Checked again here because this method also runs later from the button click, after
        // onCreate's own check.
        if (!FacebookAuthHelper.isFullyAuthorised())
        {
            Log.ERROR(TAG, "User isn't authenticated via Facebook or didn't grant all required permissions");
            failLogin();
        }
        else
        {
            // Grab the Facebook access token:
            String fbToken = AccessToken.getCurrentAccessToken().getToken();
            Log.DEBUG(TAG, "Facebook access token retrieved");

            // Initiate the login request:
            try
            {
                // The request runs asynchronously in the service; its outcome comes back later
                // through LoginResultCallback rather than as a return value.
                OncamApplication.getInstance().getService().loginOncam(
                        OncamApplication.getInstance().getSession(), fbToken, email, new LoginResultCallback());
            }
            catch (RemoteException e)
            {
                Log.ERROR(TAG, "Exception logging in and retrieving UserInfo of fb user.");

                failLogin();
                OncamApplication.exceptionTrap(e);
                // Returning skips startLoginTimeout, so no timer is armed after a request that
                // never went out.
                return;
            }

            // Now establish the login timeout:
            startLoginTimeout();
        }
    }


    /**
     * Timeout for login procedure
     */
    private void startLoginTimeout()
    {
        Log.TRACE(TAG, "");

        // Schedule to timeout after 30 seconds:
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs 30000 ms after the request; it does nothing if the activity is finishing, a
                // result already arrived, or the login was already failed.
                if (!isFinishing() && !loginCompleted && !canceled)
                {   // the login timeout has expired, so fail the login
                    Log.DEBUG(TAG, "Timeout reached before facebook login established");
                    failLogin();
                }
            }
        }, 30000);
    }


    /**
     * Cancel the preload view
     */
    private void cancelPreloader()
    {
        Log.TRACE(TAG, "cancelPreloader");

        // A null token removes every callback and message on the handler, which here means the
        // pending login timeout.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Fail login
     */
    private void failLogin()
    {
        // The guard makes repeated calls no-ops; the first call stops the timeout and sends the
        // app to the log-off state with this activity.
        if (!canceled)
        {
            Log.TRACE(TAG, "");

            canceled = true;
            cancelPreloader();
            OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.logOffState, OncamFacebookEmailActivity.this, false, true);
        }
    }


    /**
     * Move to reopen state
     */
    private void moveToReopenState()
    {
        OncamApplication oncamApplication = (OncamApplication)getApplication();
        // The activity is finished before the reopen state is dispatched.
        finish();
        oncamApplication.getFSM().dispatchState(AppStateFlow.reOpenState);

        Log.DEBUG(TAG, "Moving to reopen state");
    }


    /**
     * Callback for login
     */
    private class LoginResultCallback extends IOncamHTTPResponse.Stub
    {
        @Override
        public void onResult(boolean isSuccess, final HTTPObject objTransferrable, Bundle results) throws RemoteException
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.DEBUG(TAG, "canceled? " + canceled);
                    if (!canceled)
                    {
                        Log.DEBUG(TAG, "Logged in and retrieved UserInfo of fb user.");

                        loginCompleted = true;
                        cancelPreloader();

                        // Every onResult call is handled as a success here without reading
                        // isSuccess; the transferred object is cast to UserInfo and handed to the
                        // login-succeeded state.
                        UserInfo userInfo = (UserInfo) objTransferrable;
                        OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.oncamLoginSucceededState, userInfo);
                    }
                }
            });
        }


        @Override
        public void onBulkResult(boolean isSuccess, HTTPObject[] objTransferrables, Bundle results) throws RemoteException
        {
            // No processing here
        }


        @Override
        public void onError(final ParcelableException exception) throws RemoteException
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.DEBUG(TAG, "canceled? " + canceled);
                    if (!canceled)
                    {
                        Log.ERROR(TAG, "Error logging in and retrieving UserInfo of fb user.");

                        // failLogin sets canceled first, so any later callback or timeout is
                        // ignored.
                        failLogin();
                        exception.getException().printStackTrace();
                    }
                }
            });
        }
    }
}
