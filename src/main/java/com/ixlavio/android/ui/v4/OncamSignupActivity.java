package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.SignupFragment;
import com.ixlavio.android.util.Log;

/**
 * Sign up activity class which hosts the sign up fragment
 */
public class OncamSignupActivity extends OncamFragmentBaseActivity {

    private static final String TAG = OncamSignupActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v4_oncam_signin_layout);
        // A new fragment replaces the placeholder content on every onCreate, including recreation.
        SignupFragment fragment = new SignupFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.v4_oncam_signin_layout_placeholder, fragment).commit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
