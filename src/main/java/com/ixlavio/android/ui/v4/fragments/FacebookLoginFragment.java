/*
 * Drives the Facebook sign-in screen: a button click swaps the content for a progress layout and
 * starts read-permission authorisation. The shared FacebookAuthListener then asks for publish
 * permissions, and on full success it starts a 30-second timer and asks the session to refresh its
 * Facebook session. Failures and unknown service ids stop the timer and bring the content back. If
 * the timer fires while the activity is alive, the app state machine is sent to the log-off state.
 * The owning activity must forward its activity results through propagateActivityResult so the
 * helper sees the Facebook login result; a link opens email sign-in, and a stored flag shows a
 * one-time connection-problem dialog.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.FacebookAuthHelper;
import com.ixlavio.android.ui.v4.OncamEmailLoginActivity;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AuthHelper;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.Log;

public class FacebookLoginFragment extends BaseFragment {

    private static final String TAG = FacebookLoginFragment.class.getSimpleName();
    /**
     * Created lazily on the first login click, so it stays null until the user has tried to log
     * in.
     */
    private FacebookAuthHelper facebookAuth = null;
    private RelativeLayout progressLayout = null;
    private RelativeLayout rootLayout = null;
    /**
     * Binds to the looper of the thread that constructs the fragment; it carries only the login
     * timeout, which is why cancelLoginTimeout can clear everything pending on it.
     */
    private Handler timeoutHandler = new Handler();
    private ConnectionDetector connectionDetector = new ConnectionDetector();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        Log.TRACE(TAG, "onCreateView");

        // Falls back to inflating the layout itself when the base class supplies no view.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.v4_oncam_signin_with_facebook_fragment, null);
        }

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.preloaderlayout);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootlayout);

        final Button loginButton = (Button) rootView.findViewById(R.id.v4_oncam_signin_with_facebook_button);

        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A visible progress layout marks a login already in progress, so repeated clicks
                // do not start a second authorisation.
                if (progressLayout.getVisibility() != View.VISIBLE) {
                    Log.DEBUG(TAG, "Facebook loginButton clicked");

                    //show spinning logo
                    progressLayout.setVisibility(View.VISIBLE);
                    rootLayout.setVisibility(View.GONE);

                    initFacebookAuth();
                    facebookAuth.checkAuthorisation((OncamLoginActivity) getActivity(), false, new FacebookAuthListener());
                }
            }
        });


        TextView loginLink = (TextView) rootView.findViewById(R.id.v4_oncam_signin_with_email_button);
        loginLink.setPaintFlags(loginLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        loginLink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.DEBUG(TAG, "Sign In with email text clicked");
                startActivity(new Intent(getActivity(), OncamEmailLoginActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });

        AppPreferences prefs = new AppPreferences();
        // The flag is read on each view creation and cleared before the dialog is shown, so one
        // timed-out login produces the popup only once.
        if (prefs.getBoolean("timeoutFBLogin", false)) {
            Log.DEBUG(TAG, "displaying popup of connection problem after timeout in fb login to the app.");
            prefs.edit().putBoolean("timeoutFBLogin", false).commit(); //reset

            ConnectionProblemDialogFragment fragment = ConnectionProblemDialogFragment.newInstance();
            // show throws IllegalStateException once the fragment manager has saved its state; the
            // popup is then skipped for good, since the flag is already cleared.
            try {
                fragment.show(getFragmentManager(), "connection_problem_popup");
            } catch (IllegalStateException ex) {
                Log.DEBUG(TAG, "No need to show connection problem popup: the activity isn't in foreground. Exception: " + ex.getMessage());
            }
        }

        return rootView;
    }

    private void initFacebookAuth() {
        Log.TRACE(TAG, "");
        if (facebookAuth == null) {
            facebookAuth = new FacebookAuthHelper();
        }
    }

    /**
     * Passes an activity result on to the Facebook auth helper, if there is one.
     */
    public void propagateActivityResult(int requestCode, int resultCode, Intent data) {
        Log.DEBUG(TAG, "propagateActivityResult(" + requestCode + ", " + resultCode + ", data)");
        // The helper exists only after the first login click, so a result arriving earlier is
        // logged and dropped.
        if (facebookAuth != null) {
            Log.DEBUG(TAG, "propagating Activity result to Facebook SDK");
            facebookAuth.propagateActivityResult(requestCode, resultCode, data);
        } else {
            Log.ERROR(TAG, "null facebookAuth");
        }
    }

    /**
     * Multiplied by 1000L in startLoginTimeout, giving a 30000 ms delay for postDelayed.
     */
    private static final int FACEBOOK_LOGIN_TIMEOUT = 30; //seconds

    private void startLoginTimeout() {
        //Starting a timer of 30 secs. If the facebook login is still not established by then,
        //the log off state is dispatched.
        timeoutHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Skips the dispatch when the fragment is detached or its activity is finishing by
                // the time the delay elapses.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Log.ERROR(TAG, "Timeout reached before facebook login established");

                    OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.logOffState, getActivity(), false, true);
                }
            }
        }, FACEBOOK_LOGIN_TIMEOUT * 1000L);
    }

    private void cancelLoginTimeout() {
        Log.TRACE(TAG, "");
        // A null token removes every pending callback and message on this handler, not just one
        // runnable.
        timeoutHandler.removeCallbacksAndMessages(null);

        // The views are null until onCreateView has run, so the visibility swap is skipped before
        // that.
        if (progressLayout != null && rootLayout != null) {
            //revert spinning logo
            progressLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    private class FacebookAuthListener implements AuthHelper.AuthResultListener {

        @Override
        public void onAuthResult(int service, int status) {
            // Any non-zero status counts as failure, whichever service reported it.
            if (status != 0) {
                Log.DEBUG(TAG, "failed to authenticate to Facebook");
                // The timer is cancelled and the content restored first. The connection check then
                // returns true when there is no connection and shows its own message; the early
                // return only ends this branch, since the other branches are already excluded.
                cancelLoginTimeout();

                //if internet is not connected, a specific failure message is displayed
                if (connectionDetector.checkConnectionWithFailureMessage()) {
                    Log.DEBUG(TAG, "Internet not connected");
                    return;
                }
            } else if (service == FacebookAuthHelper.READ_SERVICE_ID) {

                Log.DEBUG(TAG, "authenticated to Facebook successfully with read permissions. Asking publish permissions now");
                // Makes sure a helper exists before the publish request is sent.
                initFacebookAuth();
                // Passing this listener again means the publish result re-enters onAuthResult and
                // lands in the PUBLISH_SERVICE_ID branch.
                facebookAuth.requestPublishPermissions((OncamLoginActivity) getActivity(), false, this);
            } else if (service == FacebookAuthHelper.PUBLISH_SERVICE_ID) {
                Log.DEBUG(TAG, "authenticated to Facebook successfully with read and publish permissions");
                // Nothing in this fragment cancels the timer on success, so 30 s later the log-off
                // state is dispatched unless the activity is gone or finishing by then.
                startLoginTimeout();
                OncamApplication.getInstance().getSession().refreshFacebookSession();
            } else {
                Log.ERROR(TAG, "invalid auth service");
                cancelLoginTimeout();
            }
        }
    }
}
