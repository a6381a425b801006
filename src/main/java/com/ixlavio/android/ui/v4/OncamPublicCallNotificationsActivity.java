package com.ixlavio.android.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * The roster page the fragment asks for comes back from the connection as a "publicNotificationData"
 * broadcast, which is handed to the fragment while this screen shows.
 */
public class OncamPublicCallNotificationsActivity extends OncamFragmentBaseActivity {

    private static final String TAG = OncamPublicCallNotificationsActivity.class.getSimpleName();

    private OncamPublicCallNotificationsFragment fragment;

    private final BroadcastReceiver followingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fragment.onResponseReceived(intent.getStringExtra("publicdataset_id"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");
        setContentView(R.layout.v4_oncam_follow_layout);
        findViewById(R.id.content_loader).setVisibility(View.GONE);
        // The fragment reads its userId from the extras of this activity's intent.
        fragment = new OncamPublicCallNotificationsFragment();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.v4_oncam_layout_placeholder, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Checking if app is in null state or not
        if (((OncamApplication) getApplication()).isAppNullState()) {
            finish();
            return;
        }
        registerReceiver(followingReceiver, new IntentFilter("publicNotificationData"));
    }

    @Override
    protected void onPause() {
        try {
            unregisterReceiver(followingReceiver);
        } catch (IllegalArgumentException e) {
            Log.ERROR(TAG, "Receiver was not registered.");
        }
        super.onPause();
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
