/*
 * Shows an incoming push message and lets the user either open live chat with the sending user or
 * dismiss it. onCreate reads the sender id and text from intent extras, and onPostCreate binds the
 * views and buttons.
 */
package com.ixlavio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.util.CommonUtils;

public class OncamPushnotificationAlert extends OncamBaseAppActivity {
	public static final String TAG = OncamPushnotificationAlert.class.getSimpleName();
	private Button cancelButton;
	private Button goOnButton;
	private TextView messageView;
	private String userName;
	private String userId;
	private String message;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oncampushalert);
		
		Intent intent = getIntent();
		// The extras are read once here; a missing extra leaves its field null.
		userId =  intent.getStringExtra("push_user_id");
		userName  = intent.getStringExtra("push_user_name");
		message = intent.getStringExtra("push_msg");
		
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		cancelButton = (Button) findViewById(R.id.cancel);
		goOnButton = (Button) findViewById(R.id.goon);
		messageView = (TextView) findViewById(R.id.msg);
		messageView.setText(message);
		
		goOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			try	{
					Intent intent = new Intent(OncamPushnotificationAlert.this, OncamLiveChat.class);
					// The id extra is parsed as an int; if it is null or not numeric, the
					// exception is logged, no chat opens, and the activity still finishes.
					intent.putExtra("host_userId", Integer.parseInt(userId));
					startActivity(intent);
				}catch (Exception e) {
				   CommonUtils.printStackTrace(e);
				}
				
				finish();				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}
}
