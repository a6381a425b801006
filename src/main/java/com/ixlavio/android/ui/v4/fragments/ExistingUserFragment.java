/*
 * Shows a "continue as <name>" screen for a user whose sign-in persisted, and starts the continue
 * flow by itself as soon as the view is built. It picks one of three paths: a session already in
 * memory, a sign-in by email kept in preferences, or a Facebook user held in the session. The
 * email path requests a session token and the profile under a 30-second timeout. The Facebook path
 * dispatches a state-machine event at most once per attempt. `currentAttempt` is shared by the
 * timeout runnable, the Facebook dispatch guard and `UserInfoCallback`, so replies from an attempt
 * that already timed out are ignored. When the web service or the session data is missing, the
 * activity is finished and the reopen state is dispatched.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;

public class ExistingUserFragment extends BaseFragment {
private static final String TAG = ExistingUserFragment.class.getSimpleName();

    private Button continueButton;
    private RelativeLayout preloaderLayout = null;
    private RelativeLayout rootLayout = null;
    
    private Handler handler = new Handler();
    /**
     * Changed only when a timeout fires. Each profile request is tagged with the value current at
     * send time, so a late reply is dropped. Example: attempt 0 times out, the counter becomes 1,
     * and an `onResult` still carrying 0 does nothing.
     */
    private int currentAttempt = 0;
    /**
     * Set once the current email-path profile arrives; from then on a pending timeout runnable
     * returns without acting.
     */
    private boolean userInfoRetrieved = false;
    /**
     * The attempt for which the Facebook session request was last dispatched; -1 means none.
     */
    private int dispatchedAttempt = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
    }
   
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the base class view when it supplies one, and inflates this screen's own layout
        // only when it returns null.
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState); 
        
        Log.TRACE(TAG, "onCreateView");
        
        if(null == rootView){
            rootView = (ViewGroup) inflater.inflate(R.layout.v4_oncam_signin_existing_fragment, null);
        }
        
        preloaderLayout = (RelativeLayout) rootView.findViewById(R.id.preloaderlayout);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootlayout);
        
        continueButton = (Button) rootView.findViewById(R.id.v4_oncam_signin_existing_continue_button);
        
        TextView notYouText =  (TextView) rootView.findViewById(R.id.v4_oncam_signin_existing_not_you);
        
        TextView signUpNowText =  (TextView) rootView.findViewById(R.id.v4_oncam_signup_now);
        
        TextView continueAsText =  (TextView) rootView.findViewById(R.id.v4_oncam_signin_existing_continue_as);
        
        OncamApplication application = ((OncamApplication) getActivity().getApplication());
        // show existing user information
        if (OncamApplication.getInstance().getService() == null) {
            Log.ERROR(TAG, "The webservices process has not been initialized properly or has been killed");

            moveToReopenState();
        }
        else {
            String firstName;
            
            // The display name comes from the first source that is present: the in-memory session,
            // then the name stored for email sign-in, then the Facebook user's `name` field. With
            // none of these, the screen reopens and returns early, and no listeners are wired.
            if (!application.isAppNullState()) {
                Log.DEBUG(TAG, "Session exists in RAM memory");

                firstName = OncamApplication.getInstance().getSession().getUserInfo().getRealname();
            }
            else if (isSignedInByEmail()) {
                Log.DEBUG(TAG, "Session does not exist in RAM but user is logged in via email");

                firstName = new AppPreferences().getString("signedInByEmailName", "");
            }
            else if (OncamApplication.getInstance().getSession().getFacebookUser() == null) {
                Log.ERROR(TAG, "Seems memory of app has been partially cleared by Android OS while app was in background");

                moveToReopenState();
                return rootView;
            }
            else {
                Log.DEBUG(TAG, "Session does not exist in RAM but user is logged in via Facebook");

                firstName = OncamApplication.getInstance().getSession().getFacebookUser().optString("name");
            }
            Log.DEBUG(TAG, "Showing Existing User Screen to user " + firstName);

            // The text from the layout is the format pattern, and the resolved name is its one
            // argument.
            continueAsText.setText(String.format((String) continueAsText.getText(), firstName));
            final String name = firstName;
            
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onContinueClicked(name);
                        
                    }
                });

            notYouText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.DEBUG(TAG, "not you? text clicked.");
                    // "Not you?" and "Sign up now" dispatch the same log-off state and differ only
                    // in the final boolean (false here, true below).
                    OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.logOffState, getActivity(), false);
                }
            });

            signUpNowText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.DEBUG(TAG, "Sign up now text clicked.");
                    OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.logOffState, getActivity(), true);
                }
            });
            
            // The continue flow starts at once during view creation. The button only matters again
            // after a timeout or error re-enables it.
            onContinueClicked(name);
        }

        return rootView;
    }
    
    /**
     * Locks the button and swaps the content for the preloader before branching. Only the timeout
     * or an error on the current attempt undoes this. The branch order mirrors the name lookup in
     * `onCreateView`.
     */
    private void onContinueClicked(String name) {
        
        continueButton.setClickable(false);
        
        // Show preloader
        preloaderLayout.setVisibility(View.VISIBLE);
        rootLayout.setVisibility(View.GONE);
        
        Log.DEBUG(TAG, "User " + name + " clicked the continue button.");
        
        OncamApplication application = ((OncamApplication) getActivity().getApplication());
        if (OncamApplication.getInstance().getService() == null) {
            Log.ERROR(TAG, "The webservices process has not been initialized properly or has been killed");
            moveToReopenState();
        }
        else {
            if (!application.isAppNullState()) {
                Log.DEBUG(TAG, "Session exists in RAM memory");

                try {
                    // Navigation follows straight after the token request, without waiting for a
                    // reply and without a timeout; a `RemoteException` is passed to the trap and
                    // navigation still happens.
                    OncamApplication.getInstance().getService().requestSessionToken(OncamApplication.getInstance().getSession().getUserId());
                }
                catch (RemoteException e) {
                    OncamApplication.exceptionTrap(e);
                }
                // move to user's dashboard
                navigateAfterSignIn();
            }
            else if (isSignedInByEmail()) {
                // The timeout is posted before the requests so it covers both of them.
                scheduleTimeout();
                
                // `isSignedInByEmail` returned true, so this stored id is not the -1 sentinel.
                int userId = new AppPreferences().getInt("signedInByEmailUserId", -1);
                
                Log.DEBUG(TAG, "Calling web service to populate the session of already logged in via email" + " user.");

                try {
                    OncamApplication.getInstance().getService().requestSessionToken(userId);
                    // The callback is tagged with the current attempt, so its reply is honoured
                    // only if no timeout has fired since.
                    OncamApplication.getInstance().getService().getProfileUserInfo(true, userId, new UserInfoCallback(currentAttempt));
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            else {
                if (OncamApplication.getInstance().getSession().getFacebookUser() == null) {
                    Log.ERROR(TAG, "Seems memory of app has been partially cleared by Android OS while app was in background");

                    moveToReopenState();
                }
                else {
                    // A timeout is posted on every pass. The dispatch below runs only when this
                    // attempt has not yet dispatched, so a new dispatch needs a timeout to have
                    // bumped `currentAttempt` first.
                    scheduleTimeout();
                 // avoid race conditions
                    if (dispatchedAttempt != currentAttempt) {
                        dispatchedAttempt = currentAttempt;
                        Log.DEBUG(TAG, "Calling web service to populate the session of already logged in via fb" + " user.");
    
                        OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.facebookSessionSucceededState);
                    }
                }
            }          
        }
    }
    
    /**
     * If the stored mobile-sync flag is set, shows a non-cancellable `ForceSyncDialog` and stays
     * on this screen. Otherwise it opens the main activity in a fresh task. It reads the session's
     * user info, so that must already be set.
     */
    private void navigateAfterSignIn() {
        
        if(isInMiddleOfMobileSync()){
            Log.DEBUG(TAG, "User was in middle of mobile sync.");
            
            FragmentManager fm = getActivity().getFragmentManager();
            // True only for email users whose user info has no Facebook link.
            boolean registerWithFacebook = isSignedInByEmail() && !OncamApplication.getInstance().getSession().getUserInfo().getFbLink();
            ForceSyncDialog forceSyncDialog = ForceSyncDialog.newInstance(registerWithFacebook);
            
            Log.DEBUG(TAG, "Displaying popup asking to register mobile number to logged in via " + (isSignedInByEmail() ? "email" : "facebook") + " " +
                    (OncamApplication.getInstance().getSession().getUserInfo().getFbLink() ? "fb linked" : "not fb linked") + " user.");

            forceSyncDialog.setCancelable(false);
            
            forceSyncDialog.show(fm, "fragment_edit_name");
            
            return;
        }
        
        Log.DEBUG(TAG, "User (logged in via " + (isSignedInByEmail() ? "email" : "facebook") +") wasn't in middle of mobile sync.");
        
        Intent intent = new Intent(getActivity(), OncamMainActivity.class);

        // Pass GCM data to main activity if user signed in through notification
        if (getActivity().getIntent().hasExtra("gcm_parameter")) {
            intent.putExtras(getActivity().getIntent().getExtras());
        }

        // Clearing the task means this sign-in screen is not left on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        Log.DEBUG(TAG, "Moving user to the landing page.");

        startActivity(intent);
        
    }

    public static boolean isSignedInByEmail() {
        
        // Sign-in by email is detected only by a stored user id other than -1.
        return new AppPreferences().getInt("signedInByEmailUserId", -1) != -1;
    }
    
    public static boolean isInMiddleOfMobileSync() {
        return new AppPreferences().getBoolean("inMiddleOfMobileSync", false);
    }
    
    /**
     * After 30000 ms, unless user info has arrived or the activity is gone or finishing, it bumps
     * `currentAttempt` to void the in-flight request, shows the connection-problem popup,
     * re-enables the button and restores the content.
     */
    private void scheduleTimeout() {     
        
        // 30 second timeout for the email and stored facebook login cases
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (userInfoRetrieved) { //save ourselves from race conditions
                    return;
                }
                
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                
                Log.DEBUG(TAG, "Timeout reached before continue login established");
                
                currentAttempt++;
                
                ConnectionProblemDialogFragment connectProblemPopup = ConnectionProblemDialogFragment.newInstance();
                
                // `show` can throw `IllegalStateException` while the activity is not in the
                // foreground; that is logged and the button and content are still restored.
                try {
                    connectProblemPopup.show(getFragmentManager(), "connection_problem_popup");
                }
                catch(IllegalStateException ex) {
                    Log.DEBUG(TAG, "No need to show connection problem popup: the activity isn't in foreground. Exception: " + ex.getMessage());
                }
                
                continueButton.setClickable(true);
                
                hidePreloader();

            }
        }, 30000);
        
    }

    private void hidePreloader() {
        Log.TRACE(TAG, "cancelPreloader");
        // Passing null removes every runnable on this handler, so any other posted timeouts are
        // cancelled too.
        handler.removeCallbacksAndMessages(null);
        
        // The views are only set in `onCreateView`, hence the guard.
        if (preloaderLayout != null && rootLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private void moveToReopenState() {
        // The application is read before `finish()` so the state machine can still be reached
        // afterwards.
        OncamApplication application = ((OncamApplication) getActivity().getApplication());
        getActivity().finish();
        application.getFSM().dispatchState(AppStateFlow.reOpenState);
        Log.DEBUG(TAG, "Moving to reopen state");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Log.TRACE(TAG, "");
        // Repeats the service check on each resume, because the web service process may have gone
        // while the fragment was paused.
        if (OncamApplication.getInstance().getService() == null) {
            Log.ERROR(TAG, "The webservices process has not been initialized properly or has been killed");
            moveToReopenState();
        }
    }

    /**
     * Receives the email-path profile reply through the service stub. Each handler moves onto the
     * UI thread before touching views or fields, and is skipped when the fragment has no activity.
     */
    private class UserInfoCallback extends IOncamHTTPResponse.Stub {
        
        private int attempt;

        public UserInfoCallback(int attemptNumber) {
            attempt = attemptNumber;
        }

        @Override
        public void onResult(final boolean success, final HTTPObject result, Bundle extra) throws RemoteException {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: " + currentAttempt);
                  if (getActivity() == null) {
                      return;
                  }
                  // Stale replies from an attempt already voided by a timeout fall through here
                  // and are ignored.
                  if(attempt == currentAttempt){ //only use most recent callback, such as in the case of scheduleTimeout
                      Log.DEBUG(TAG, "Retrieved UserInfo of already logged in via email user.");
                      
                      handler.removeCallbacksAndMessages(null);

                      userInfoRetrieved = true;
                      
                      // The result is used as a `UserInfo`. The Jabber password stored at email
                      // sign-in is put back before the session takes it.
                      UserInfo userInfo = (UserInfo) result;
                      
                      userInfo.setJabberPassword(new AppPreferences().getString("signedInByEmailJabber", ""));
   
                      OncamApplication.getInstance().getSession().setUserInfo(userInfo);
                      
                      navigateAfterSignIn();
                  }
                }
            });
           
        }

        /**
         * Bulk results are not used by this request.
         */
        @Override
        public void onBulkResult(boolean success, HTTPObject[] results, Bundle extra) throws RemoteException {
            // No op
            
        }

        @Override
        public void onError(final ParcelableException exception) throws RemoteException {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: " + currentAttempt);
                  // Only the current attempt unlocks the UI; the stack trace is printed for every
                  // attempt.
                  if(attempt == currentAttempt){
                      Log.ERROR(TAG, "Error retrieving UserInfo of already logged in via email user.");
                      
                      continueButton.setClickable(true);
                      
                      // Hide preloader
                      hidePreloader();
                  }
                  exception.getException().printStackTrace();
                }
            });
        }
    }
}
