/*
 * Clears the saved email sign-in details, then chooses where a Facebook-signed-in user goes next.
 * If a mobile sync was left unfinished, it shows a ForceSyncDialog that can't be dismissed so the
 * user can resume. Otherwise it starts the main activity as a fresh task.
 */
package com.ixlavio.android.ui.v4;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.ExistingUserFragment;
import com.ixlavio.android.ui.v4.fragments.ForceSyncDialog;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.Log;

public class OncamFacebookIntermediateActivity extends OncamFragmentBaseActivity
{
    private static final String TAG = OncamFacebookIntermediateActivity.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.TRACE(TAG, "onCreate");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v4_oncam_signin_fb_intermediate_layout);

        // clear the stored email sign-in details
        AppPreferences appPreferences = new AppPreferences();
        // A user id of -1 and empty strings mark that no one is signed in by email; each value is
        // written and committed in its own edit.
        appPreferences.edit().putInt("signedInByEmailUserId", -1).commit();
        appPreferences.edit().putString("signedInByEmailName", "").commit();
        appPreferences.edit().putString("signedInByEmailJabber", "").commit();

        // was user in middle of mobile sync? (then show a popup
        // that allows them to continue the sync)
        if (ExistingUserFragment.isInMiddleOfMobileSync())
        {
            Log.DEBUG(TAG, "User was in middle of mobile sync.");


            FragmentManager fragmentManager = getFragmentManager();
            ForceSyncDialog forceSyncDialog = ForceSyncDialog.newInstance(false);
            Log.DEBUG(TAG, "Displaying popup asking to register mobile number.");

            // Not cancelable, so back or an outside tap won't dismiss it; the user has to respond
            // to the dialog itself.
            forceSyncDialog.setCancelable(false);
            forceSyncDialog.show(fragmentManager, "fragment_edit_name");
        }
        else
        {
            Log.DEBUG(TAG, "User wasn't in middle of mobile sync.");
            // already logged in, send them to landing screen
            Intent oncamApp = new Intent(OncamFacebookIntermediateActivity.this, OncamMainActivity.class);
            // NEW_TASK with CLEAR_TASK replaces the whole task, so this activity is removed and
            // back doesn't return to it.
            oncamApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Log.DEBUG(TAG, "Moving user to the landing page.");
            startActivity(oncamApp);
        }
    }//onCreate
}
