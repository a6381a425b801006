package com.ixlavio.android.ui.v4;

import android.os.Bundle;

import com.ixlavio.android.ui.v4.fragments.SignupFragment;

/**
 * Sign-up screen: hosts SignupFragment, which does the work.
 */
public class OncamSignupActivity extends OncamFragmentBaseActivity {

    private static final String SIGNUP_TAG = "signup";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportFragmentManager().findFragmentByTag(SIGNUP_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SignupFragment(), SIGNUP_TAG).commit();
        }
    }
}
