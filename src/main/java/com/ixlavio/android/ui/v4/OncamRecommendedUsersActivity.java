package com.ixlavio.android.ui.v4;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.OncamRecommendedFragment;
import com.ixlavio.android.util.Log;

/**
 * Hosts the list of recommended users. The loader stays visible until the fragment has its first
 * page and hides loadingView.
 */
public class OncamRecommendedUsersActivity extends OncamFragmentBaseActivity {

    private static final String TAG = OncamRecommendedUsersActivity.class.getSimpleName();

    public View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
        setContentView(R.layout.v4_oncam_follow_layout);
        loadingView = findViewById(R.id.content_loader);
        OncamRecommendedFragment fragment = new OncamRecommendedFragment();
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
