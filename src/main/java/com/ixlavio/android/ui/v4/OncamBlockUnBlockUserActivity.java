/*
 * Shows the block and unblock layout with the action bar hidden, and finishes when the application
 * reports its null state. onCreate sends its launching intent through onNewIntent, so the first
 * intent and any later one take the same path to updateBlockState.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.UserInfo;

public class OncamBlockUnBlockUserActivity extends OncamFragmentBaseActivity {
    
    private UserInfo targetUser = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_oncam_block_unblock_user_layout);
        onNewIntent(getIntent());
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (((OncamApplication) this.getApplication()).isAppNullState()) {
            this.finish();
        }
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().hide();
    }
    
    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // The intent argument is not read; updateBlockState gets the targetUser field, which
        // nothing in this class assigns, so it receives null.
        updateBlockState(targetUser);
    }
    
    private void updateBlockState(final UserInfo userInfo) {
        
    }
    
}
