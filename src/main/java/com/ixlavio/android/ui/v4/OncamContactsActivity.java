/*
 * Shows the contacts list layout and closes itself on resume whenever the application reports its
 * null state; on creation the launch intent is passed to onNewIntent, which only calls the
 * superclass.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;

/**
 * This class is used for displaying list of contacts.
 */
public class OncamContactsActivity extends OncamFragmentBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_oncam_contacts_layout);
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on each resume so that a stale screen returning to the front is dismissed.
        if (((OncamApplication) getApplication()).isAppNullState()) {
            finish();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
