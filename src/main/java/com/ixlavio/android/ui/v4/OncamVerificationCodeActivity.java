/*
 * Shows the screen where a user waits for a mobile verification token, and lets them ask for it
 * again or go back to mobile registration. requestMobileToken sends the request through the
 * application service with a MobileTokenCallback stamped with the current attemptCount, shows the
 * preloader and schedules a 30-second timeout on the handler. A timeout increments attemptCount,
 * so any later reply from that attempt is ignored. A reply that arrives in time hides the
 * preloader, which also cancels the pending timeout. Callback work is posted to the UI thread, so
 * attemptCount and tokenReceived are read and written there.
 */
package com.ixlavio.android.ui.v4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.fragments.NumberInUseDialogFragment;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;

public class OncamVerificationCodeActivity extends OncamFragmentBaseActivity
{
    private static final String TAG = OncamVerificationCodeActivity.class.getSimpleName();
    /**
     * Exact reply text that the callback treats as the number-in-use case; any other token text
     * counts as success.
     */
    private static final String NUMBER_IN_USE_TOKEN = "Sorry, that number is already in use by a different person.";

    private TextView titleTextView;
    private TextView resendTextView;
    private ImageView backArrowView;
    private MenuItem menuItem;

    /**
     * Generation counter for token requests: it is only incremented when a timeout fires, and each
     * callback compares its stamped value against it. Example: a request is sent with 0, the
     * timeout fires and the counter becomes 1, so a late reply carrying 0 is dropped and the next
     * resend is stamped 1.
     */
    private int attemptCount = 0;

    /**
     * Created in onCreate on the UI thread, so the timeout runnable runs there too; hidePreloader
     * clears every message queued on it.
     */
    private Handler handler;
    /**
     * Set when a token arrives and cleared when a new token is requested, so the timeout only
     * acts on a request that is still waiting.
     */
    private boolean tokenReceived;

    private RelativeLayout preloaderLayout = null;
    private RelativeLayout rootLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_oncam_verification_number_layout);
        handler = new Handler();
        tokenReceived = false;
        preloaderLayout = (RelativeLayout) findViewById(R.id.preloaderlayout);
        rootLayout = (RelativeLayout) findViewById(R.id.rootlayout);

        // Passes the launch intent through onNewIntent, which here only forwards it to the base
        // class.
        onNewIntent(getIntent());

        resendTextView = (TextView) findViewById(R.id.resendVerificationCodeTextView);
        backArrowView = (ImageView) findViewById(R.id.backArrow);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        resendTextView.setOnClickListener(new ButtonClickListener());
        backArrowView.setOnClickListener(new ButtonClickListener());
        // The title shows the session key of the application's current session.
        titleTextView.setText(OncamApplication.getInstance().getSession().getSessionKey());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().hide();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            // Skip is consumed without any action.
            case R.id.skip_mobile_registration:
                break;
            case R.id.resend_mobile_verification:
                requestMobileToken();
                break;
            // Up navigation starts the mobile registration screen and finishes this one instead of
            // relying on the back stack.
            case android.R.id.home:
                Intent intent = new Intent(this, OncamMobileRegistrationActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        // The base call runs first, then the registration screen is started and this one finished,
        // so back always leads to mobile registration.
        super.onBackPressed();
        Intent intent = new Intent(this, OncamMobileRegistrationActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.verification_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Receives the service's reply for one token request and applies it only if that request is
     * still the current attempt.
     */
    private class MobileTokenCallback extends IOncamHTTPResponse.Stub
    {
        /**
         * Value of attemptCount when the request was sent; it is compared on the UI thread to drop
         * replies from attempts that already timed out.
         */
        private int attempt;

        public MobileTokenCallback(int currentAttempt)
        {
            attempt = currentAttempt;
        }

        @Override
        public void onResult(boolean successful, HTTPObject statusObject,
                             final Bundle metaInfo) throws RemoteException
        {
            // Posted to the UI thread so that views, attemptCount and tokenReceived are only
            // touched there.
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: " + attemptCount);
                    // Ignore responses that belong to an attempt which already timed out
                    if (attempt == attemptCount)
                    {

                        // A null metaInfo counts as success, and so does any token other than the
                        // NUMBER_IN_USE_TOKEN text. A missing token reads as "" and also counts as
                        // success. Only an exact match opens the number-in-use dialog.
                        if (metaInfo == null || !(metaInfo.getString("token", ""))
                                .equals(NUMBER_IN_USE_TOKEN))
                        {
                            Log.DEBUG(TAG, "Success getting mobile token.");
                            hidePreloader();
                            // Marks the request as answered; the hidePreloader call above has
                            // already removed the pending timeout.
                            tokenReceived = true;

                        }

                        else
                        {
                            Log.DEBUG(TAG, "Number already in use.");
                            NumberInUseDialogFragment popup = NumberInUseDialogFragment
                                    .newInstance();
                            // Confirming the dialog sends the user back to mobile registration to
                            // enter a different number.
                            popup.setOkListener(new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent = new Intent(OncamVerificationCodeActivity.this,
                                            OncamMobileRegistrationActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            popup.show(getSupportFragmentManager(), "number_in_use_popup");
                            // Also cancels the pending timeout, so it cannot advance attemptCount
                            // after the dialog is shown.
                            hidePreloader();
                        }

                    }
                }
            });

        }

        @Override
        public void onBulkResult(boolean successful, HTTPObject[] statusObjects, Bundle metaInfo)
                throws RemoteException
        {
            // Bulk replies only hide the preloader; unlike onResult they skip the attempt check
            // and leave tokenReceived unchanged.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hidePreloader();
                }
            });

        }

        @Override
        public void onError(final ParcelableException exception) throws RemoteException
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.DEBUG(TAG, "attempt: " + attempt + ", currentAttempt: " + attemptCount);
                    // A stale attempt leaves the UI alone, but its exception is still printed and
                    // passed to the trap below.
                    if (attempt == attemptCount)
                    {
                        Log.ERROR(TAG, "Error getting mobile token.");
                        hidePreloader();
                    }

                    exception.getException().printStackTrace();
                    OncamApplication.exceptionTrap(exception.getException());
                }
            });

        }

    }

    private void requestMobileToken()
    {
        OncamSession oncamSession = OncamApplication.getInstance().getSession();
        tokenReceived = false;
        try
        {
            // The callback is stamped with attemptCount as it stands now. If the service call
            // throws, the preloader and timeout below are still set up, so the screen returns to
            // the form after 30 seconds.
            OncamApplication.getInstance().getService().getMobileToken(oncamSession,
                    new MobileTokenCallback(attemptCount));
        }

        catch (Exception e)
        {
            OncamApplication.exceptionTrap(e);
        }

        // The resend link is hidden while waiting, so it cannot start a second request until
        // hidePreloader shows it again.
        if (null != resendTextView)
            resendTextView.setVisibility(View.GONE);

        // Closes the soft keyboard; a null window token is passed when no view has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        preloaderLayout.setVisibility(View.VISIBLE);
        rootLayout.setVisibility(View.GONE);
        scheduleTimeout();
    }

    /**
     * Arms a 30-second (30000 ms) timeout for the request just sent.
     */
    private void scheduleTimeout()
    {
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                // Acts only if no token has arrived and the activity is not finishing. It then
                // advances attemptCount so a late reply is ignored, and restores the form.
                if (!tokenReceived && OncamVerificationCodeActivity.this != null
                        && !OncamVerificationCodeActivity.this.isFinishing())
                {
                    Log.DEBUG(TAG, "Timeout reached before mobile token was got");
                    attemptCount++;
                    hidePreloader();
                }

            }
        }, 30000);
    }

    private void hidePreloader()
    {
        Log.TRACE(TAG, "cancelPreloader");
        // Removing all callbacks and messages on the handler cancels the outstanding timeout.
        handler.removeCallbacksAndMessages(null);

        if (null != preloaderLayout && null != rootLayout)
        {
            preloaderLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
        }
        if (null != resendTextView)
            resendTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends a resend click to requestMobileToken, and a back-arrow click to the mobile
     * registration screen while finishing this one.
     */
    class ButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (view.getId() == R.id.resendVerificationCodeTextView)
            {
                requestMobileToken();
            }
            else if (view.getId() == R.id.backArrow)
            {
                Intent intent = new Intent(OncamVerificationCodeActivity.this,
                        OncamMobileRegistrationActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
