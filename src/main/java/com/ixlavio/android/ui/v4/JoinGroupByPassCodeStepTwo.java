/*
 * Shows the group found in step one, with its image from the group URL, its pass code and its
 * name, all read from the launching intent's extras. Back and Up both return to step one by
 * starting it with FLAG_ACTIVITY_SINGLE_TOP and finishing this screen.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.R;

public class JoinGroupByPassCodeStepTwo extends OncamFragmentBaseActivity {
	
	private ImageView groupImage;
	private TextView passCodeView;
	private TextView groupNameView;
	private TextView joinButton;
	
	private String groupId;
	private String groupName;
	private String groupUrl;
	private String passCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_group_by_passcode_step_two);
		
		groupImage = (ImageView) findViewById(R.id.group_image);
		passCodeView = (TextView) findViewById(R.id.pass_code);
		groupNameView = (TextView) findViewById(R.id.group_name);
		joinButton = (TextView) findViewById(R.id.join_group);
		
		Intent intent = getIntent();
		// Extras are read once in onCreate; a missing extra stays null, and showGroupDetails then
		// leaves the matching view at its layout default.
		if(intent != null) {
			groupId = intent.getStringExtra("groupId");
			groupName = intent.getStringExtra("groupName");
			groupUrl = intent.getStringExtra("groupURL");
			passCode = intent.getStringExtra("passCode");
		}
		
		joinButton.setOnClickListener(new JoinClickListener());
		
		showGroupDetails();
	}
	
	private void showGroupDetails(){
		// ImageLoader loads the image into groupImage asynchronously; it is only called when a URL
		// was passed.
		if(groupUrl != null)
			ImageLoader.getInstance().displayImage(groupUrl, groupImage);

		if(passCode != null) {
			passCodeView.setText(passCode);
		}
		
		if(groupName != null) {
			groupNameView.setText(groupName);
		}
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		android.app.ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.join_private_group));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	returnToStepOne();
        	return true;
        default:
        	return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Back is overridden to act like Up, so it relaunches step one instead of only closing this
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		returnToStepOne();
	}
	
	private void returnToStepOne() {
		Intent intent = new Intent(this, JoinGroupByPassCodeStepOne.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	
	class JoinClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			
		}
		
	}

}
