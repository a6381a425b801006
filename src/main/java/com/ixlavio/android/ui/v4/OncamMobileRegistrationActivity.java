package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.ExistingUserFragment;
import com.ixlavio.android.util.Log;

/**
 * This class shows the mobile registration screen.
 */
public class OncamMobileRegistrationActivity extends OncamFragmentBaseActivity{
    // TRACE tag
    private static final String TAG = OncamMobileRegistrationActivity.class.getSimpleName();

    // Skip registration menu item
    public MenuItem skipMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.v4_oncam_mobile_registration_layout);
        // The launching intent is routed through onNewIntent, so both ways of delivering an intent
        // share one path.
        onNewIntent(getIntent());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Enable back button
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setDisplayShowTitleEnabled(true);

        // Change title to activity name
        this.getActionBar().setTitle(R.string.mobile_verification);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // ACTION BAR WIRING
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.skip_mobile_registration:
                // "Skip" action selected
                if (ExistingUserFragment.isSignedInByEmail()) {
                    this.startActivity(new Intent(this, OncamNewUserSyncActivity.class)
                            .setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    this.startActivity(new Intent(this, OncamMainActivity.class)
                            .setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                handled = true;
                break;

            default:
                // CALL THE DEFAULT ONOPTIONS ITEM SELECTED ON THE BASE CLASS IF NECESSARY
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Inflates the registration menu and keeps a reference to the skip item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getSupportMenuInflater();

        // Parse a resource ie menu xml; pass the menu reference to the inflator
        inflater.inflate(R.menu.mobile_registration_menu, menu);

        // Reference a specific menu item
        skipMenuItem = menu.findItem(R.id.skip_mobile_registration);

        // The skip item is kept in a public field so it can be reached after the menu is built.
        return super.onCreateOptionsMenu(menu);
    }
    // END ACTION BAR WIRING

    @Override
    public void onResume() {
        Log.TRACE(TAG, "");
        super.onResume();
        OncamApplication app = (OncamApplication) this.getApplication();
        // A lost app state only closes this screen here. No state-machine event is dispatched,
        // unlike the camera screen.
        if (app.isAppNullState()) {
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int req, int result, Intent intent) {
        // A successful result opens the verification screen.
        if (result == RESULT_OK) {
            startActivity(new Intent(this, OncamVerificationCodeActivity.class));
        }
        super.onActivityResult(req, result, intent);
    }
}
