/*
 * Lets the user enter the numeric code sent to the phone number held as the session key, verifies
 * it through the app service and reports the outcome to the launching screen as a result code.
 * Verify sends the token with the current session and waits for TokenResponseCallback. Skip
 * returns SKIP_RESULT_CODE, while Edit and Back return RESULT_CANCELED so the phone screen stays
 * open for correction.
 */
package com.ixlavio.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.ParcelableException;

public class OncamTokenValidation extends OncamBaseActivity{
	private TextView headingView;
	private Button skipButton;
	private Button verifyButton;
	private Button editButton;
	private EditText tokenField;
	/**
	 * The value 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the phone screen can
	 * tell a skip apart.
	 */
	public static final int SKIP_RESULT_CODE	= 1;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tkn_verification);
		
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		verifyButton = (Button)findViewById(R.id.verify);
		skipButton = (Button)findViewById(R.id.skippp);
		editButton = (Button) findViewById(R.id.edit);
		headingView = (TextView)findViewById(R.id.Heading);
		// Shows the full number that the phone screen stored as the session key.
		headingView.setText(OncamApplication.getInstance().getSession().getSessionKey());
		tokenField  = (EditText) findViewById(R.id.verify_token);
		// Switches the field to numeric input.
		tokenField.setInputType(InputType.TYPE_CLASS_NUMBER);
		progressBar = (ProgressBar)findViewById(R.id.loader);
		
		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field is rejected locally with the wrong-token dialog, and no service
				// call is made.
				if(tokenField.getText().toString().length() > 0){
					progressBar.setVisibility(View.VISIBLE);
					try
					{
						OncamApplication.getInstance().getService().verifyMobileToken(OncamApplication.getInstance().getSession(), tokenField.getText().toString(), new TokenResponseCallback());
					}
					catch (Exception e)
					{
						// If the call cannot be started, the spinner is hidden and a failure
						// dialog shown; otherwise the spinner stays until a callback hides it.
						OncamApplication.exceptionTrap (e);
						progressBar.setVisibility(View.INVISIBLE);
						showErrorDialog(R.string.failed_title, R.string.error_alert);
					}
				}
				else{
					showErrorDialog(R.string.wrong_token_title, R.string.wrong_token_message);
				}
				

			}
		});
		
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(SKIP_RESULT_CODE);
				finish();
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onBackPressed();
			}
		});
		
		
	}
	@Override
    public void onBackPressed() {
    	setResult(Activity.RESULT_CANCELED);
        finish();
    }
	private void showErrorDialog(int titleId, int messageId)	{
		new AlertDialog.Builder(	this)
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(R.string.ok,
	
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
				.create()
				.show();
	}
	
	private class TokenResponseCallback extends	IOncamHTTPResponse.Stub
	{
		
		@Override
		public void onResult(boolean succeeded, HTTPObject httpObject, final Bundle	args) throws RemoteException
		{
			OncamTokenValidation.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progressBar.setVisibility(View.INVISIBLE);
					// Success needs a true "status" boolean in args; a null Bundle or a missing or
					// false flag counts as a wrong token whatever succeeded says, and the user
					// stays on this screen to retry.
					if (args != null && args.getBoolean("status")) {		
						setResult(Activity.RESULT_OK);
						finish();
					}
					else
					 {
						showErrorDialog(R.string.wrong_token_title, R.string.wrong_token_message);
					}
				}
			});
	}

		@Override
		public void onBulkResult(boolean succeeded, HTTPObject[] httpObjects, Bundle args) throws RemoteException {
		}

		@Override
		public void onError(ParcelableException exception) throws RemoteException {
			// The error goes to exceptionTrap on the calling thread, then the UI thread hides the
			// spinner and shows a failure dialog.
			OncamApplication.exceptionTrap (exception.getException());
			OncamTokenValidation.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.INVISIBLE);
					showErrorDialog(R.string.failed_title, R.string.error_alert);
				}
			});
		}
	}
	
}
