package com.ixlavio.android.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.OncamPublicCallNotificationsFragment;

/**
 * Public call notifications: the people I follow, each with a toggle for being told when they go
 * on air (OncamPublicCallNotificationsFragment). The roster answer of the fragment's request
 * arrives as the "publicNotificationData" broadcast; the search box filters the list.
 */
public class OncamPublicCallNotificationsActivity extends OncamFragmentBaseActivity {

    private OncamPublicCallNotificationsFragment fragment;

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (fragment.isAdded()) {
                fragment.onResponseReceived(intent.getStringExtra("publicdataset_id"));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_oncam_follow_layout);
        findViewById(R.id.content_loader).setVisibility(View.GONE);
        fragment = new OncamPublicCallNotificationsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.v4_oncam_layout_placeholder, fragment).commit();
        setTitle(R.string.allow_public_calls_from);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (((OncamApplication) getApplication()).isAppNullState()) {
            finish();
            return;
        }
        registerReceiver(dataReceiver, new IntentFilter("publicNotificationData"));
    }

    @Override
    protected void onPause() {
        try {
            unregisterReceiver(dataReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.search_menu_item);
        if (item != null && item.getActionView() instanceof SearchView) {
            final SearchView searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return fragment.onSearch(true, true, query, null, searchView);
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Clearing the box lists everybody again.
                    if (query.length() == 0) {
                        return fragment.onSearch(true, true, "", null, searchView);
                    }
                    return false;
                }
            });
        }
        return true;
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
