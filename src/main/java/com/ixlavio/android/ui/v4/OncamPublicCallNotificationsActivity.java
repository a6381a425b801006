package com.ixlavio.android.ui.v4;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.OncamPublicCallNotificationsFragment;
import com.ixlavio.android.util.Log;

/**
 * Hosts the list of people the user follows, with a toggle per person for the notifications of
 * their public calls. The fragment shows its own progress dialog, so the layout's loader is hidden.
 */
public class OncamPublicCallNotificationsActivity extends OncamFragmentBaseActivity {

    private static final String TAG = OncamPublicCallNotificationsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
        setContentView(R.layout.v4_oncam_follow_layout);
        findViewById(R.id.content_loader).setVisibility(View.GONE);
        // The fragment reads its userId from the extras of this activity's intent.
        OncamPublicCallNotificationsFragment fragment = new OncamPublicCallNotificationsFragment();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.v4_oncam_layout_placeholder, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Checking if app is in null state or not
        if (((OncamApplication) getApplication()).isAppNullState()) {
            finish();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.allow_public_calls_from));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
