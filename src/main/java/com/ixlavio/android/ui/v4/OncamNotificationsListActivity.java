/*
 * Hosts the notifications layout under an action bar with an up button and the notifications
 * title, and keeps no list state of its own.
 */
package com.ixlavio.android.ui.v4;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class OncamNotificationsListActivity extends OncamFragmentBaseActivity {

	private static final String logTag = OncamNotificationsListActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.TRACE(logTag, "onCreate");
		
		setContentView(R.layout.v4_oncam_notifications_list_layout);
		
	}
	
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
        Log.TRACE(logTag, "onPostCreate");
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.notifications));
    }

	@Override
	public void onResume() {
		Log.TRACE(logTag, "");
		super.onResume();

		// If the application state is invalid, back out
		if (((OncamApplication)getApplication()).isAppNullState()) {
			// Leaves the screen when the application reports its null state.
			finish();
		}
	}
	
	@Override
	public void onPause() {
		Log.TRACE(logTag, "");
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The home button closes the screen, and every item reports as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
}
