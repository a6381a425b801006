/*
 * Shows the screen where the user crops a photo, with its layout drawn under the action bar.
 * onCreate sets the window and layout, onPostCreate removes the up arrow and sets the crop title,
 * and every menu selection is passed to the base activity.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.R;

/**
 * This class is used for displaying Canvas screen, where user is cropping
 * image.
 */
public class OncamCanvasActivity extends OncamFragmentBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView; the overlay lets the crop layout use the full
        // height beneath the bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.v4_oncam_canvas_screen_layout);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        // The title is set here, after the base class has finished its post-create setup, so that
        // setup cannot overwrite it.
        getActionBar().setTitle(getString(R.string.title_crop_photo));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
