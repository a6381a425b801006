/*
 * Shows the email sign-in screen without a title bar, with a SignInWithEmailFragment placed in its
 * placeholder. Back is ignored while that fragment's preloader is on screen, and it works as usual
 * otherwise.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.SignInWithEmailFragment;
import com.ixlavio.android.util.Log;

/**
 * The class OncamEmailLoginActivity provides the activity to enable user to login with email
 */
public class OncamEmailLoginActivity extends OncamFragmentBaseActivity {

    private static final String TAG = OncamEmailLoginActivity.class.getSimpleName();

    private SignInWithEmailFragment signInFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        Log.TRACE( TAG, "onCreate" );
        
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.v4_oncam_signin_layout );
        
        signInFragment = new SignInWithEmailFragment();
        // Each onCreate, including a re-creation, places a new fragment instance, replacing
        // anything already in the placeholder.
        getSupportFragmentManager().beginTransaction().replace(R.id.v4_oncam_signin_layout_placeholder, signInFragment).commit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent( intent );
    }
    
    @Override
    public void onBackPressed() {
        // back is ignored while the preloader is shown
        if ( signInFragment == null || signInFragment.preloaderLayout == null || !signInFragment.preloaderLayout.isShown() ) {
            // If the fragment or its preloader is missing, back behaves normally.
            super.onBackPressed();
        }
    }
    

}
