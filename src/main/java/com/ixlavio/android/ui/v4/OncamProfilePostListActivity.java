/*
 * Shows the profile posts screen with a send bar that opens the post composer. The composer
 * receives this activity's own extras, so any "userid" and "username" it was started with reach
 * OncamProfilePostActivity unchanged. The action bar shows an up arrow and the profile posts
 * title. The screen closes on resume when the application is in its null state.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class OncamProfilePostListActivity extends OncamFragmentBaseActivity {
	
	private static final String logTag = OncamProfilePostListActivity.class.getSimpleName();
	private TextView replyView;
	private View sendBar;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(logTag, "onCreate");
        
        setContentView(R.layout.v4_oncam_profile_post_list_layout);
        
        replyView = (TextView) findViewById(R.id.txt_reply);
        sendBar = findViewById(R.id.view_sendbar);
        // A tap anywhere on the send bar opens the composer.
        sendBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openPostActivity();
			}
		});
		
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.TRACE(logTag, "onPostCreate");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.profile_posts));
    }

    @Override
    public void onResume() {
        Log.TRACE(logTag, "");
        super.onResume();
        if(((OncamApplication)getApplication()).isAppNullState())
        	finish();
    }

    @Override
    public void onPause() {
        Log.TRACE(logTag, "");
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }
    
    private void openPostActivity() {
    	Intent intent = new Intent(this, OncamProfilePostActivity.class);
        // CLEAR_TOP reuses a composer already in the task instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Copies every extra from this activity's intent, so the composer pre-fills "@username"
        // for another user's profile.
        intent.putExtras(getIntent());
        startActivity(intent);
	}
    
}
