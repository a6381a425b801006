/*
 * Hosts the video search screen: it builds a YoutubeSearchLayout, reads the requesting context
 * from the launch intent and sets up the shared YoutubeFilterController. It keeps the soft
 * keyboard hidden, except on the next resume after requestKeyboardOnResume. When a video list
 * returns a selection it passes that result to its own caller and finishes.
 */
package com.ixlavio.android.Youtube.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.NoTitleActivity;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

public class YoutubeSearchActivity extends NoTitleActivity {

	private final String TAG = YoutubeSearchActivity.class.getSimpleName();
	
	private EditText searchEditText;
	private YoutubeSearchLayout searchController;
	/**
	 * Works as a one-shot flag: 1 means the next onResume re-sets the filters and shows the
	 * keyboard, and it is then set back to 0.
	 */
	private int keyboardOnResume = 0;
	
    public static final String EXTRA_REQUEST_FROM = "requestfrom";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "");

		setContentView(R.layout.v4_youtubesearch_layout);
		
		this.searchController = new YoutubeSearchLayout(this);
		this.searchController.show("play youtube and send invitation");
		
        // Defaults to -1 when the launch intent carries no such extra.
        this.searchController.requestFrom = getIntent().getIntExtra(EXTRA_REQUEST_FROM, -1);
		
		this.searchEditText = (EditText) findViewById(R.id.youtubesearch);
		
		UiUtils.hideSoftKeyboard(this,this.searchEditText);
        keyboardOnResume = 0;

		YoutubeFilterController.init(this);
		YoutubeFilterController.getInstance().setupViews();
		
	}
	
	public YoutubeSearchLayout getSearchController() {
		return this.searchController;
	}
	
	@Override
	protected void onResume() {
		// The filter controller is set up again before the keyboard is shown, because
		// YoutubeVideoList clears the shared instance in its onPause.
		if (this.keyboardOnResume==1) {
	        YoutubeFilterController.init(this);
	        YoutubeFilterController.getInstance().setupViews();
	        YoutubeFilterController.getInstance().showFilterResults();
            if (this.searchEditText!=null) {
                UiUtils.showSoftKeyboardIfNoHardwareKeyboard(this, this.searchEditText, InputMethodManager.SHOW_FORCED);
            }
            this.keyboardOnResume = 0;
		}
		super.onResume();
	}
	
	public void requestKeyboardOnResume() {
		this.keyboardOnResume = 1;
	}
	
	@Override
	protected void onPause() {
        // Hides the keyboard so it does not stay open over the next screen.
        if (this.searchEditText!=null) {
            UiUtils.hideSoftKeyboard(this,this.searchEditText);
        }
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The shared filter controller is cleared and released when this screen goes away.
		YoutubeFilterController.clearInstance();
		YoutubeFilterController.release();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
        // Back first closes any open filter panel; only a second press leaves the screen.
        if (YoutubeFilterController.getInstance().isFilterShowing()) {
            YoutubeFilterController.getInstance().hideAllFilters();
        } else {
            super.onBackPressed();
            Log.TRACE(TAG, "");
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.DEBUG(TAG, "requestCode: "+requestCode+", resultCode: "+resultCode);
        // Only a RESULT_OK for REQUEST_CODE_SELECT_VIDEO is forwarded, with the same intent, so
        // the video id and title reach this activity's caller. A cancelled list leaves the search
        // screen open.
        if (requestCode==YoutubeVideoList.REQUEST_CODE_SELECT_VIDEO && resultCode==Activity.RESULT_OK) {
        	Log.DEBUG(TAG, "user selected youtube video");
        	this.setResult(resultCode, data);
        	this.finish();
        }
    }

}
