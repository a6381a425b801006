/*
 * Shows a CropImageView and, when the done menu item is chosen, asks it to crop and save, then
 * returns RESULT_OK. Cancel closes the screen without setting a result. onResume closes the screen
 * if the application is in its null state.
 */
package com.ixlavio.android.ui.v4;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.components.CropImageView;
import com.ixlavio.android.util.Log;

public class OncamCropImageActivity extends OncamFragmentBaseActivity {
	private final String logTag = OncamCropImageActivity.class.getSimpleName();
	private CropImageView cropView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_oncam_crop_image_layout);
		cropView = (CropImageView) findViewById(R.id.crop_img);
		// The view is initialized with this activity right after inflation, before any menu action
		// can call cropAndSave.
		cropView.initialize(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		OncamApplication app = (OncamApplication) getApplication();
		// Unlike the conversation screen, no reopen state transition is requested here; the
		// activity only closes.
		if(app.isAppNullState()){
			finish();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.TRACE(logTag, "onPostCreate");
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.done:
			cropAndFinish();
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.crop_image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void cropAndFinish() {
		// Cropping and saving finish before the result is set, so the caller sees RESULT_OK only
		// after cropAndSave returns.
		cropView.cropAndSave();
		setResult(RESULT_OK);
		finish();
	}
}
