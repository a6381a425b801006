/*
 * Hosts the invite-contacts fragment declared in the layout and passes two user actions to it.
 * Tapping the select-all row selects everything on the current page, and the send menu item
 * invites the current page's selection. The activity finishes on resume when the application
 * reports a null state.
 */
package com.ixlavio.android.ui.v4;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.OncamInviteContactsFragment;

public class OncamInviteContactsActivity extends OncamFragmentBaseActivity {

	private RelativeLayout selectAllLayout;
    private OncamInviteContactsFragment contactsFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_oncam_invite_layout);
		selectAllLayout = (RelativeLayout)findViewById(R.id.rel_select_all);
		// The fragment comes from the inflated layout, so this lookup must follow setContentView.
		// The click listener below depends on it.
		contactsFragment = (OncamInviteContactsFragment)getSupportFragmentManager().findFragmentById(R.id.v4_invite_fragment);
        // Passes the launch intent through onNewIntent, so the first intent takes the same path as
        // any later one.
        onNewIntent(getIntent());
		selectAllLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				contactsFragment.selectAllOnCurrentPage();

			}
		});
		
	}

    @Override
    protected void onResume() {
        super.onResume();
        OncamApplication app = (OncamApplication)getApplication();
        // Closes the screen when the application reports a null state on return.
        if (app.isAppNullState()) {
            finish();
        }
    }
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        // The title is set after creation has finished rather than in onCreate.
        getActionBar().setTitle(R.string.invite_contacts);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.send_menu_item:
	        	// Any other item id falls through to the superclass.
	        	contactsFragment.inviteSelectedOnCurrentPage();
	            break;
	    }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.invite_contact_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

}
