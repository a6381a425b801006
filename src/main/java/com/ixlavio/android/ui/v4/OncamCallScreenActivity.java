/*
 * Shows the video call screen, with the layout drawn under an action bar whose main and stacked
 * backgrounds share one see-through colour. onCreate sets the window, layout and bar, and
 * onPostCreate then removes the up arrow. Each onResume closes the screen when the application
 * reports its null state. Menu items come from an inflated menu, and every selection is passed to
 * the base activity.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;

/**
 * This class is used for displaying Call in progress screen. The action bar
 * is laid over the content with a transparent background.
 */
public class OncamCallScreenActivity extends OncamFragmentBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay feature must be requested before setContentView adds content, or the window
        // rejects it; with it the layout runs under the bar instead of below it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.v4_oncam_call_screen_layout);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.call_screen_transparent_area)));
        // The stacked bar gets the same colour so that no opaque strip appears when tabs wrap
        // under the main bar.
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.call_screen_transparent_area)));
        actionBar.setIcon(R.drawable.call_oncam);
        setTitle(R.string.video_call);
        // The launch intent goes through the same path as later intents, which here only reaches
        // the superclass.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not just at creation, so a screen brought back after the
        // application lost its state closes itself.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // No item is handled here, so every id falls through to the base activity.
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.call_screen_menu, menu);
        // Returning true is what makes the inflated menu show.
        return true;
    }
}
