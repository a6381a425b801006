/*
 * Shows the end-user license agreement layout under an action bar titled with its string resource,
 * and both Up and the menu's done item simply close it.
 */
package com.ixlavio.android.ui.v4;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.R;
import com.ixlavio.android.util.Log;

public class OncamIntroAgreementActivity extends OncamFragmentBaseActivity {
	private static final String logTag = OncamIntroAgreementActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(logTag, "onCreate");

		setContentView(R.layout.v4_oncam_intro_agreement_layout);

		Log.TRACE(logTag, "onCreate - exiting");
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(R.string.end_user_license);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.intro_agreement_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
		case android.R.id.home:
		// Up and done share one action: finish without setting a result, so a caller waiting for a
		// result receives RESULT_CANCELED.
		case R.id.done:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
