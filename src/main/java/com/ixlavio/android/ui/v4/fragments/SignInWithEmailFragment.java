/*
 * Runs the email sign-in screen. A tap on the continue button checks connectivity, the
 * web-services binding and the two fields, then shows a preloader, starts a 90-second timeout and
 * calls requestSessionToken(0) followed by login on the remote service. The login result, handled
 * on the thread that AsyncNetworkThread returns for MAIN_THREAD_NAME, saves the user details and
 * either asks the service whether the mobile number is verified or opens the register-mobile
 * popup. A verified registered phone leads to the main activity. The loginAttempt counter ties
 * each callback to the attempt that created it, and the paused and popupPending flags defer the
 * popup until the fragment is resumed.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.SignUpInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamSignupActivity;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.AsyncNetworkThread.ThreadNameSuffix;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

public class SignInWithEmailFragment extends BaseFragment {

    private static final String TAG = SignInWithEmailFragment.class
            .getSimpleName();

    /**
     * Made unclickable while a login is in flight so repeated taps cannot start overlapping
     * requests; the timeout, the error paths and a failed verify call make it clickable again.
     */
    private Button continueButton;
    /**
     * Shown in place of rootLayout while a login runs; cancelPreloader swaps the two back.
     */
    public RelativeLayout preloaderLayout = null;
    private RelativeLayout rootLayout = null;
    /**
     * Bound to the thread that constructs the fragment. It only ever carries the login timeout,
     * which is why removeCallbacksAndMessages(null) is enough to cancel that timeout.
     */
    private Handler handler = new Handler();
    /**
     * Current login generation. Each callback records the value at the time of the click and acts
     * only if it still matches. For example, the first click creates a callback with 0; if the
     * timeout fires first it raises this to 1, so a late reply tagged 0 is ignored and the next
     * click uses 1.
     */
    private int loginAttempt = 0;

    /**
     * Set once a login result for the current attempt arrives, so the pending timeout does
     * nothing; cleared again if the mobile-verify call cannot be made.
     */
    private boolean emailLoginEstablished = false;

    /**
     * Set when the register-mobile popup was requested while the fragment was paused; onResume
     * replays it.
     */
    private boolean popupPending = false;
    /**
     * Starts true, so a popup requested before the first onResume is deferred rather than shown.
     */
    private boolean paused = true;

    /**
     * Copied from the logged-in UserInfo; the popup is created with its negation.
     */
    private boolean fbLinked = false;
    private boolean unusedFlag = false;

    private ConnectionDetector connectionDetector = new ConnectionDetector();

    /**
     * Opened through an ACTION_VIEW intent when the forgot-password text is tapped.
     */
    private static final String PASSWORD_RECOVERY_URL = "https://api.videochat.example/passwordrecovery";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
    }

    /**
     * Uses the view from the base class when it returns one and inflates this screen's own layout
     * only when it returns null. The method then wires the sign-up, forgot-password and continue
     * listeners. If saved sign-up info exists, it immediately opens the sign-up activity on top.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup sceneLogin = (ViewGroup) super.onCreateView(inflater,
                container, savedInstanceState);
        Log.TRACE(TAG, "onCreateView");
        if (sceneLogin == null) {
            sceneLogin = (ViewGroup) inflater.inflate(
                    R.layout.v4_oncam_signin_with_email_fragment, null);
        }
        preloaderLayout = (RelativeLayout) sceneLogin
                .findViewById(R.id.preloaderlayout);
        rootLayout = (RelativeLayout) sceneLogin.findViewById(R.id.rootlayout);
        final EditText emailField = (EditText) sceneLogin
                .findViewById(R.id.v4_oncam_signin_with_email_address);
        final EditText passwordField = (EditText) sceneLogin
                .findViewById(R.id.v4_oncam_signin_with_email_password);

        // Replaces the default password display with MaskedCharSequence, so each typed character
        // appears as an asterisk.
        passwordField
                .setTransformationMethod(new PasswordMaskTransformation());
        
        emailField.setHintTextColor(getResources().getColor(R.color.graycolor));
        passwordField.setHintTextColor(getResources().getColor(R.color.graycolor));

        continueButton = (Button) sceneLogin
                .findViewById(R.id.v4_oncam_signin_with_email_continue_button);

        TextView forgotPasswordView = (TextView) sceneLogin
                .findViewById(R.id.v4_oncam_signin_with_email_not_you);
        // Keeps the existing paint flags and ORs in underlining, so the text is styled as a link.
        forgotPasswordView.setPaintFlags(forgotPasswordView.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        TextView signUpView = (TextView) sceneLogin
                .findViewById(R.id.v4_oncam_signup_with_email_now);

        // Asks the input method to hide any soft keyboard tied to either field's window.
        InputMethodManager manager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        manager.hideSoftInputFromWindow(
                emailField.getWindowToken(),
                0);

        manager.hideSoftInputFromWindow(
                passwordField.getWindowToken(),
                0);

        signUpView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG,
                        "User clicked Sign up now text");
                // SINGLE_TOP together with CLEAR_TOP reuses an existing sign-up activity in the
                // task instead of stacking a new one.
                startActivity(new Intent(getActivity(),
                        OncamSignupActivity.class)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG,
                        "User clicked Forgot password? text");

                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(PASSWORD_RECOVERY_URL));
                startActivity(i);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: connectivity, then the service binding, then empty
                // fields, then email format. Only input that passes every check reaches the
                // network call.
                if (!connectionDetector.isConnectingToInternet()) {
                    UiUtils.showToast(getActivity(),
                            R.string.no_internet_connection);
                } else {
                    Log.DEBUG(TAG,
                            "User clicked Sign In button");

                    // With no service binding a login cannot be sent, so the activity is finished
                    // and the app state machine moves to its reopen state.
                    if (OncamApplication.getInstance().getService() == null) {
                        Log.ERROR(
                                TAG,
                                "The webservices process has not been initialized properly or has been killed");
                        moveToReopenState();
                    } else {
                        String emailStr = emailField.getText().toString();
                        String passwordStr = passwordField.getText().toString();

                        // Either field being empty triggers the generic login alert; the format
                        // check below runs only when both are filled.
                        if (emailStr.length() == 0 || passwordStr.length() == 0) {
                            Log.DEBUG(TAG,
                                    "User didn't fill all login fields");
                            showErrorDialog(R.string.login_alert);
                        } else {
                            if (CommonUtils.isValidEmail(emailStr)) {
                                continueButton.setClickable(false);
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // getCurrentFocus may return null, in which case a null token is
                                // passed.
                                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                // The preloader and the timeout start before the remote calls, so
                                // the 90-second limit covers the whole request.
                                preloaderLayout.setVisibility(View.VISIBLE);
                                rootLayout.setVisibility(View.GONE);
                                scheduleLoginTimeout();
                                Log.DEBUG(TAG,
                                        "Trying to login user via email");

                                try {
                                    // A session token is requested with argument 0 before login is
                                    // called on the same service instance.
                                    OncamApplication.getInstance().getService()
                                            .requestSessionToken(0);
                                    OncamApplication.getInstance().getService()
                                            .login(
                                                    emailStr,
                                                    passwordStr,
                                                    new EmailLoginCallback(loginAttempt));
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.DEBUG(
                                        TAG,
                                        "User didn't fill email login field correctly");
                                showErrorDialog(R.string.invalid_email_id_alert);
                            }
                        }
                    }
                }
            }
        });

        // Runs on every view creation: stored sign-up info sends the user straight back into the
        // sign-up flow.
        if (SignUpInfo.loadSignupInfo(getActivity()) != null) {
            startActivity(new Intent(getActivity(),
                    OncamSignupActivity.class)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

        return sceneLogin;
    }

    /**
     * Shows a popup with the given error message
     * 
     * @param messageresid the ID of the string for the error message
     */
    private void showErrorDialog(int messageresid) {
        // When the activity is embedded in a parent activity, the dialog is built on the parent's
        // context instead.
        AlertDialog.Builder builder = null;
        
        if (getActivity().getParent() == null) {
            builder = new AlertDialog.Builder(getActivity());
        } else {
            builder = new AlertDialog.Builder(getActivity().getParent());
        }
        
        
        // The dialog cannot be dismissed by Back or an outside tap; only the OK button closes it.
        builder.setCancelable(false);
        builder.setMessage(messageresid);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Start the timer counting   timeout for login process.
     * The timer is relaunched everytime we start a login process and cancelled when we finish it.
     */
    private void scheduleLoginTimeout() {
        // Fires after 90 * 1000 ms, that is 90 seconds. It acts only if no result has arrived and
        // the activity still exists and is not finishing. It bumps loginAttempt so any late reply
        // is ignored, then shows the connection-problem dialog and restores the form.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!emailLoginEstablished
                        && getActivity() != null
                        && !getActivity().isFinishing()) {
                    Log.DEBUG(
                            TAG,
                            "Timeout reached before email login established");
                    loginAttempt++;

                    ConnectionProblemDialogFragment dialogFragment = ConnectionProblemDialogFragment
                            .newInstance();
                    // show throws IllegalStateException when the fragment manager cannot commit,
                    // for example after state has been saved; the dialog is then skipped but the
                    // form is still restored.
                    try {
                        dialogFragment
                                .show(getFragmentManager(),
                                        "connection_problem_popup");
                    } catch (IllegalStateException ie) {
                        Log.DEBUG(
                                TAG,
                                "No need to show connection problem popup: the activity isn't in foreground. "
                                        + "Exception: " + ie.getMessage());
                    }
                    continueButton.setClickable(true);
                    cancelPreloader();
                }
            }
        }, 90 * 1000);
    }

    /**
     * Once a logging process is completed (in success or in failure) the preloader needs to be removed.
     */
    private void cancelPreloader() {
        Log.TRACE(TAG, "cancelPreloader");
        // Also removes the pending timeout runnable, so finishing a login through this method
        // stops the timeout from firing later.
        handler.removeCallbacksAndMessages(null);
        // The layouts are assigned in onCreateView; until then only the handler is cleared.
        if (preloaderLayout != null && rootLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves to the reopen state.
     * Used when the webservices process is not available.
     */
    private void moveToReopenState() {
        // The application reference is taken before finish() so the state machine can still be
        // reached through it afterwards.
        OncamApplication app = (OncamApplication) getActivity()
                .getApplication();
        getActivity().finish();
        app.getFSM().dispatchState(
                AppStateFlow.reOpenState);
        Log.DEBUG(
                TAG,
                "Moving to reopen state");
    }

    /**
     * Shows a non-cancelable ForceSyncDialog when the fragment is resumed, created with true for a
     * user whose account is not Facebook-linked. While paused, it only records popupPending so
     * onResume shows the dialog later.
     */
    private void showRegisterMobilePopup() {
        if (!paused) {
            Log.DEBUG(
                    TAG,
                    "Displaying popup asking to register mobile number to email logged in "
                            + (fbLinked ? "fb linked" : "not fb linked")
                            + " user.");
            FragmentManager fragmentManager = getActivity()
                    .getFragmentManager();
            ForceSyncDialog dialog = ForceSyncDialog
                    .newInstance(!fbLinked);
            dialog.setCancelable(false);
            dialog.show(fragmentManager, "fragment_edit_name");
            popupPending = false;
        } else {
            Log.DEBUG(
                    TAG,
                    "Cant display popup now. Will display once Activity resumes");
            popupPending = true;
        }
    }

    /**
     * Repeats the service-binding check on every resume. Only when the service is bound does it
     * clear paused and show a popup that was deferred.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.TRACE(TAG, "");
        if (OncamApplication.getInstance().getService() == null) {
            Log.ERROR(
                    TAG,
                    "The webservices process has not been initialized properly or has been killed");
            moveToReopenState();
        } else {
            paused = false;
            if (popupPending){
                showRegisterMobilePopup();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.TRACE(TAG, "");
        paused = true;
    }

    /**
     * Binder callback for the login request. Each reply is posted to the AsyncNetworkThread
     * main-named thread before it reads or changes fragment fields and views.
     */
    private class EmailLoginCallback extends IOncamHTTPResponse.Stub {
        private int attempt;

        public EmailLoginCallback(int attempt) {
            this.attempt = attempt;
        }

        @Override
        public void onError(ParcelableException e) throws RemoteException {
            UiUtils.logLn("PG: 3644: HttpResponseCallback: e: " + e);
            AsyncNetworkThread.getInstance(
                    ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                @Override
                public void run() {
                    Log.DEBUG(
                            TAG,
                            "attempt: " + attempt
                                    + ", currentAttempt: " + loginAttempt);
                    if (attempt == loginAttempt) {
                        Log.DEBUG(
                                TAG,
                                "Invalid email login attempt.");
                        continueButton.setClickable(true);
                        cancelPreloader();
                        boolean errorHandled = false;
                        if (getActivity() != null) {
                            Throwable throwable;
                            // Assigns throwable inside the condition; the short-circuit && checks
                            // e, then the throwable, then its message before calling contains.
                            if ((e != null) && (throwable = e.getException()) != null
                                    && throwable.getMessage() != null
                                    && (throwable.getMessage()
                                            .contains(getResources().getString(
                                                    R.string.invalid_login_alert)))) {
                                showErrorDialog(R.string.invalid_login_alert);
                                errorHandled = true;
                            }
                            if (!errorHandled) {
                                    showErrorDialog(R.string.login_failed_please_try_again);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onResult(boolean success, HTTPObject httpObject,
                Bundle headers) throws RemoteException {
            // For the current attempt, the result is taken as a successful login without reading
            // the success flag, and httpObject is cast to UserInfo. The timeout is cancelled, but
            // the preloader stays visible until the mobile check finishes.
            AsyncNetworkThread.getInstance(
                    ThreadNameSuffix.MAIN_THREAD_NAME)
                    .post(new Runnable() {

                        @Override
                        public void run() {
                            Log.DEBUG(
                                    TAG,
                                    "attempt: " + attempt
                                            + ", currentAttempt: " + loginAttempt);

                            if (attempt == loginAttempt) {
                                Log.DEBUG(
                                        TAG,
                                        "Success logging in user via email");
                                handler.removeCallbacksAndMessages(null);
                                emailLoginEstablished = true;
                                // Puts the UserInfo on the application session before the verify
                                // call, because that call passes the same session object.
                                OncamApplication.getInstance().getSession().setUserInfo((UserInfo)httpObject);
                                // Three separate edit-and-commit calls store the user id, real
                                // name and jabber password under their own keys.
                                AppPreferences settings = new AppPreferences();
                                settings.edit().putInt(
                                        "signedInByEmailUserId",
                                        ((UserInfo) httpObject).getUserId())
                                        .commit();
                                settings.edit().putString(
                                        "signedInByEmailName",
                                        ((UserInfo) httpObject).getRealname())
                                        .commit();
                                settings.edit().putString(
                                        "signedInByEmailJabber",
                                        ((UserInfo) httpObject)
                                                .getJabberPassword())
                                        .commit();

                                fbLinked = ((UserInfo) httpObject).getFbLink();

                                // A registered phone still needs a verification check through
                                // MobileVerifiedCallback; an unregistered one goes straight to the
                                // register-mobile popup.
                                if (((UserInfo) httpObject).getPhoneRegistered()) {
                                    Log.DEBUG(TAG,
                                            "User phone registered is it verified?");
                                    MobileVerifiedCallback mvc = new MobileVerifiedCallback();
                                    mvc.setPhoneRegistered(((UserInfo) httpObject)
                                            .getPhoneRegistered());
                                    // Passes on this callback's attempt so the verification result
                                    // is tied to the same login.
                                    mvc.setAttempt(attempt);

                                    try {
                                        OncamApplication
                                                .getInstance()
                                                .getService()
                                                .isVerifyMobile(
                                                        OncamApplication
                                                                .getInstance()
                                                                .getSession(),
                                                        mvc);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        emailLoginEstablished = false;
                                        continueButton.setClickable(true);
                                        cancelPreloader();
                                        if (getActivity() != null) {
                                            showErrorDialog(R.string.login_failed_please_try_again);
                                        }
                                    }

                                } else {
                                    if (getActivity() != null) {
                                        showRegisterMobilePopup();
                                    }
                                }
                            }

                        }
                    });
        }

        /**
         * The login request is not expected to produce a bulk result, so the method is empty.
         */
        @Override
        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle headers)
                throws RemoteException {
        }
    }

    /**
     * Binder callback for the mobile-verification check. It stores the login's phoneRegistered
     * value and combines it with the success flag of the reply to decide between the main activity
     * and the register popup.
     */
    private class MobileVerifiedCallback extends IOncamHTTPResponse.Stub {
        private boolean verified = false;
        private boolean phoneRegistered = false;
        private int attempt;

        public void setAttempt(int attempt) {
            this.attempt = attempt;
        }

        public void setPhoneRegistered(boolean phoneRegistered) {
            this.phoneRegistered = phoneRegistered;
        }

        public void setVerified(boolean verified) {
            this.verified = verified;
        }

        /**
         * Marks the user unverified and restores the form. An invalid-login dialog is shown only
         * when checkConnectionWithFailureMessage returns true; a stack trace is printed when the
         * error's string contains the invalid-login alert text.
         */
        @Override
        public void onError(ParcelableException e) throws RemoteException {
            UiUtils.logLn("PG: 3644: MobileVerifiedCallback: e: " + e);
            setVerified(false);
            AsyncNetworkThread.getInstance(
                    ThreadNameSuffix.MAIN_THREAD_NAME).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.DEBUG(
                                    TAG,
                                    "Invalid email login attempt.");
                            continueButton.setClickable(true);
                            cancelPreloader();
                            if (getActivity() != null) {
                                if (connectionDetector.checkConnectionWithFailureMessage()){
                                    showErrorDialog(R.string.invalid_login_alert);
                                }
                                if (e.toString().contains(getResources()
                                        .getString(R.string.invalid_login_alert))) {
                                    e.getException().printStackTrace();
                                }
                            }
                        }
                    });

        }

        @Override
        public void onResult(boolean success, HTTPObject httpObject,
                Bundle headers) throws RemoteException {
            // The verification result is the success flag of the reply, and it is stored before
            // the runnable reads it.
            setVerified(success);
            AsyncNetworkThread.getInstance(
                    ThreadNameSuffix.MAIN_THREAD_NAME).post(
                    new Runnable() {
                        public void run() {
                            // Both flags must be true to continue into the app; any other
                            // combination leads to the register-mobile popup.
                            if (phoneRegistered && verified) {
                                Log.DEBUG(
                                        TAG,
                                        "User is phone registered");
                                // Without an attached activity there is no context to clear
                                // sign-up info or start the next activity, so the method returns
                                // early.
                                if (getActivity() == null) {
                                    return;
                                }
                                SignUpInfo.clearSigupInfo(getActivity());
                                // NEW_TASK combined with CLEAR_TASK starts the main activity in a
                                // fresh task, so the sign-in screens are no longer behind it.
                                startActivity(new Intent(getActivity(),
                                        OncamMainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                // getActivity is checked again before finishing, because the
                                // activity may have been detached by the time startActivity
                                // returns.
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }

                            } else {

                                Log.DEBUG(
                                        TAG,
                                        "User isn't phone is not verfied");
                                if (getActivity()!= null){
                                    showRegisterMobilePopup();
                                }

                            }
                        }
                    });
        }

        /**
         * A bulk reply is treated as not verified, and no UI update is posted.
         */
        @Override
        public void onBulkResult(boolean success, HTTPObject[] objects, Bundle headers)
                throws RemoteException {
            setVerified(false);
        }
    }

    /**
     * Every index reads as '*', while the length follows the source text. The field therefore
     * shows one asterisk per typed character, and subSequence delegates to the source.
     */
    public class PasswordMaskTransformation extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new MaskedCharSequence(source);
        }

        private class MaskedCharSequence implements CharSequence {
            private CharSequence chars;

            public MaskedCharSequence(CharSequence source) {
                chars = source;
            }

            @Override
            public char charAt(int index) {
                return '*';
            }

            @Override
            public int length() {
                // Reads the source's length on each call rather than caching it.
                return chars.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return chars.subSequence(start, end);
            }
        }
    }
}
