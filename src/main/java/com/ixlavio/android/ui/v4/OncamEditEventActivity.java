/*
 * Hosts the event editor fragment declared in its layout and forwards the action bar's send action
 * to that fragment's submitEvent. Home finishes the screen, and a resume while the application is
 * in its null state finishes it too. As a SimpleCallback, onDone tells the same fragment to clear
 * its image.
 */
package com.ixlavio.android.ui.v4;

import android.app.ActionBar;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.callback.SimpleCallback;
import com.ixlavio.android.ui.v4.fragments.OncamEditEventFragment;

/*
 * This is the Activity, which shows a fragment to create a new event
 */
public class OncamEditEventActivity extends OncamFragmentBaseActivity 
									implements SimpleCallback
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_oncam_event_editor_layout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        // close the activity in case of app null state
        if ( ( (OncamApplication)getApplication()).isAppNullState() ) {
            finish();
        }
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		// The title is set after super.onPostCreate, when the action bar is available.
		actionBar.setTitle(getResources().getString(R.string.create_an_event));
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate( R.menu.create_event_menu, menu );
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.send_event:
                // The fragment comes from the layout by id, so it is looked up on each click
                // instead of being stored.
                OncamEditEventFragment fragment = (OncamEditEventFragment) getSupportFragmentManager().findFragmentById( R.id.v4_event_editor_fragment );
                fragment.submitEvent();
                result = true;
                break;
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                // Items other than send and home go to the superclass.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
	@Override
	public void onDone()
	{
		// Called through SimpleCallback; it finds the same layout fragment and clears its image.
		OncamEditEventFragment fragment = (OncamEditEventFragment) getSupportFragmentManager().findFragmentById( R.id.v4_event_editor_fragment );
		fragment.clearImage();
	}
}
