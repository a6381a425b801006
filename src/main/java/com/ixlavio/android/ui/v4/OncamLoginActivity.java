/*
 * Chooses the sign-in screen from the "loggedIn" extra. A logged-in user gets
 * ExistingUserFragment. Otherwise the code marks a mobile sync in progress and then either
 * redirects China-locale users to the email login activity or shows FacebookLoginFragment.
 * Activity results are forwarded to that Facebook fragment, found by its tag.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.ExistingUserFragment;
import com.ixlavio.android.ui.v4.fragments.FacebookLoginFragment;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

public class OncamLoginActivity extends OncamFragmentBaseActivity {

    private static final String TAG = OncamLoginActivity.class.getSimpleName();
    /**
     * This tag must match the lookup in onActivityResult, or results are not forwarded.
     */
    private static final String LOGIN_TAG = "login";
    private static final String EXISTING_TAG = "existing";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
        // Called after super.onCreate but still before setContentView, which the window feature
        // request requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v4_oncam_signin_layout);
        if (getIntent().getBooleanExtra("loggedIn", false)){
            Log.DEBUG(TAG,"User is already logged in. Moving him to the Exsiting User Screen");
            ExistingUserFragment f = new ExistingUserFragment();
            // Only on a fresh start. After a restore the fragment manager re-adds the tagged
            // fragment itself.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.v4_oncam_signin_layout_placeholder,f,EXISTING_TAG).commit();
            }
        }else {
            Log.DEBUG(TAG,"User is not logged in. Moving him to the Login Screen");
            AppPreferences appPrefs = new AppPreferences();
            // The preference is written before the locale check, so both login routes start with
            // the flag set.
            appPrefs.edit().putBoolean("inMiddleOfMobileSync", true).commit();

            if (CommonUtils.isChinaLocale(this)){
                Intent emailActivityIntent = new Intent(getApplication(), OncamEmailLoginActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing email login instance and removes
                // the activities above it.
                emailActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(emailActivityIntent);
                // Finishing keeps this empty screen off the back stack.
                finish();
            }else {
                FacebookLoginFragment f = new FacebookLoginFragment();
                if (savedInstanceState == null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.v4_oncam_signin_layout_placeholder,f,LOGIN_TAG).commit();
                }
            }
        }
    }

    /**
     * Only delegates. getIntent still returns the original intent.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.TRACE(TAG, "");
        // forward the result to the login fragment, if present
        final FacebookLoginFragment fbLoginFragment = (FacebookLoginFragment)getSupportFragmentManager().findFragmentByTag(LOGIN_TAG);
        if (fbLoginFragment != null) {
            Log.DEBUG(TAG, "calling onActivityResult in fb api");
            fbLoginFragment.propagateActivityResult(requestCode, resultCode, data);
        }else {
            Log.DEBUG(TAG, "no active fb handler");
        }
    }
}
