package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamEmailLoginActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;

/**
 *
 * This Class will reset Password of the user based from their email address or phone number
 *
 */
public class ResetPasswordFragment extends BaseFragment
{
	/**
	 * Tag for every log line written by this fragment.
	 */
	private final static String TAG = ResetPasswordFragment.class.getSimpleName();
	
	/**
	 * Runs the reset timeout. cancelPreloader clears every callback on it, so it should carry
	 * nothing else.
	 */
	private Handler handler = new Handler();
	/**
	 * Generation counter for reset requests. Each request handler keeps the value it was sent
	 * with, and a timeout increments this value. A reply that arrives after its timeout then no
	 * longer matches and is dropped.
	 */
	private int currentAttempt = 0;
	private RelativeLayout preloaderLayout = null;
	private RelativeLayout rootLayout = null;
	private Button continueButton;
	/**
	 * Set once a reply for the current attempt is handled, so the pending timeout does nothing.
	 */
	private boolean responseReceived = false;
	
    /** Called when the fragment is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	
    	// Uses the view supplied by BaseFragment when there is one, and inflates the reset layout
    	// only when it returns null.
    	ViewGroup root = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
    	if (root == null)
    	{
    		root = (ViewGroup)inflater.inflate(R.layout.v4_oncam_signin_password_reset_fragment, null);
    	}    	
    	
    	preloaderLayout = (RelativeLayout)root.findViewById(R.id.preloaderlayout);
    	rootLayout = (RelativeLayout)root.findViewById(R.id.rootlayout);
    	
        // initializing the editText fields used in the xml
        final EditText addressField = (EditText) root.findViewById(R.id.v4_oncam_signin_password_reset_address);
        addressField.setHintTextColor(getResources().getColor(R.color.graycolor));
       
        // enabling the continue button used to continue with forgot password process
        continueButton = (Button)root.findViewById(R.id.v4_oncam_signin_password_reset_continue_button);
        
        continueButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// The service can be gone if its process was killed. The screen then leaves
				// through the reopen state instead of sending.
				if (OncamApplication.getInstance().getService() == null) 
				{
					Log.ERROR(TAG,"The webservices process has not been initialized properly or has been killed");
					moveToReopenState();
				}
				else
				{
					String emailId = addressField.getText().toString();
					boolean validForgotPassword = true;
					
					// validating the regex of the email address or phone number entered by the user
					if(CommonUtils.isCheckValidString(CommonUtils.Regex_Format_Email, emailId) || CommonUtils.isCheckValidString(CommonUtils.Regex_Format_Phone, emailId))
						validForgotPassword = true;
					else
						validForgotPassword = false;
					
					// if not valid, show invalid message alert
					if(!validForgotPassword)
					{
						showMessageDialog(R.string.invalid_email_phone_alert, false);
					}
					
					// if valid regex for email address(username) then do the forgot password process
					else
					{
						// Blocks a second submit while a request is pending. It is re-enabled on
						// timeout or on a recognised error reply.
						continueButton.setClickable(false);
						
						// hiding the keyboard displayed
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// With nothing focused there is no window token, so null is passed.
						imm.hideSoftInputFromWindow((getActivity().getCurrentFocus() == null) ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						
						preloaderLayout.setVisibility(View.VISIBLE);
						rootLayout.setVisibility(View.GONE);
				    	// The timeout is armed before the call, so it also covers a call that
				    	// never answers.
				    	startTimeout();
				    	try {
							// Passes the current generation so the reply can be matched against
							// later timeouts.
							OncamApplication.getInstance().getService().retrievePassOncam(emailId, new ResetResponseHandler(currentAttempt));
						} 
				        catch (RemoteException e) {
							e.printStackTrace();
				        }
					}
				}
			}
        });
              
        return root;
    }
    
       
    /**
	 * Method which will show the alert message displayed to the user
	 * @param messageStringId - variable containing message id
	 * @param finish - variable which determines whether to call finish() or not
	 */ 	
	private void showMessageDialog(int messageStringId, final boolean finish)
	{
		AlertDialog.Builder alertDialog = null;
		
		// checking for if the activity has no parent
		if(getActivity().getParent() == null)
		{
			alertDialog = new AlertDialog.Builder(getActivity());
		}
		// if the activity has parents
		else
		{
			alertDialog = new AlertDialog.Builder(getActivity().getParent());
		}
		
		// The dialog cannot be dismissed by back or an outside tap; only OK closes it.
		alertDialog.setCancelable(false);
		
		alertDialog.setMessage(messageStringId);

		// performing method based from selection of "OK" button
		alertDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if(finish)
				{
					// finish this screen and move to previous sign in activity
					Intent intent = new Intent(getActivity(), OncamEmailLoginActivity.class);
					// Returns to an existing login activity and clears the activities above it,
					// instead of stacking a new login screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					getActivity().finish();
					dialog.dismiss();
				}
				else
				{
					dialog.dismiss();
				}	
			}
		});
			
		// show the alert message
		alertDialog.create().show();
	}

	/**
	 * Method which will show the alert message displayed to the user and can perform two different action based from the selection of "OK" button
	 * @param message - variable containing message
	 * @param finish - variable which determines whether to call finish() or not
	 */ 
	private void showMessageDialog(String message, final boolean finish)
	{
		AlertDialog.Builder alertDialog = null;
		
		// checking for if the activity has no parent
		if(getActivity().getParent() == null)
		{
			alertDialog = new AlertDialog.Builder(getActivity());
		}
		
		// if the activity has parents
		else
		{
			alertDialog = new AlertDialog.Builder(getActivity().getParent());
		}
		
		alertDialog.setCancelable(false);
		
		
		alertDialog.setMessage(message);

		// performing method based from selection of "OK" button
		alertDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if(finish)
				{
					// finish this screen and move to previous sign in activity
					Intent intent = new Intent(getActivity(), OncamEmailLoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					getActivity().finish();
					dialog.dismiss();
				}
				else
				{
					dialog.dismiss();
				}
			}
		});

		// show the alert message
		alertDialog.create().show();
	}
    
    /**
     * Receives the service callbacks. Replies are posted to the main-thread runner before touching
     * views or the shared fields.
     */
    private class ResetResponseHandler extends IOncamHTTPResponse.Stub {
        private int attempt;
    	public ResetResponseHandler(int attemptToUse){
    	   attempt = attemptToUse;
    	}
		@Override
		public void onResult(boolean success, HTTPObject result, Bundle requestInfo) throws RemoteException {
		    // Any reply for the current attempt shows the reset-sent alert and returns to login on
		    // OK, whatever success holds.
		    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable(){
				@Override
				public void run() {
					Log.DEBUG(TAG,"attempt: "+attempt+", currentAttempt: "+currentAttempt);
					// responses of outdated attempts are ignored
					if(attempt!=currentAttempt){
						return;
					}
					Log.DEBUG(TAG, "success reseting password");
					// Drops the pending timeout so no connection-problem popup follows the result.
					handler.removeCallbacksAndMessages(null);
					responseReceived = true;
					// The fragment may already be detached when the reply is posted; nothing is
					// shown then.
					if(getActivity()!=null){
						showMessageDialog(R.string.email_password_reset_alert, true);
					}
				}});
		}
		
		@Override
		public void onBulkResult(boolean success, HTTPObject[] result, Bundle requestInfo) throws RemoteException {}
		
		@Override
		public void onError(final ParcelableException exception) throws RemoteException {
			
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable(){
				@Override
				public void run() {
					Log.DEBUG(TAG,"attempt: "+attempt+", currentAttempt: "+currentAttempt);
					if(attempt!=currentAttempt){
						return;
					}
					Log.DEBUG(TAG,"checking response of reset password");
					if(getActivity()!=null){
						// Error replies are classified by searching the exception text for
						// localized strings. A change in either string changes which branch runs.
						if(exception.toString().contains(getResources().getString(R.string.status_alert)))
						{
							// Only the two recognised "not found" errors keep the user on this
							// screen with the form restored.
							continueButton.setClickable(true);
							cancelPreloader();
							showMessageDialog(R.string.email_id_not_in_db_alert, false);
						}
						else if (exception.toString().contains(getResources().getString(R.string.email_id_not_in_alert)))
						{
							continueButton.setClickable(true);
							cancelPreloader();
							showMessageDialog(R.string.email_id_not_in_alert, false);
						}
						else if (exception.toString().contains("success")) {
							handler.removeCallbacksAndMessages(null);
							responseReceived = true;
							showMessageDialog(R.string.email_password_reset_alert, true);
						}
						else {
							continueButton.setClickable(true);
							cancelPreloader();
							try {
								ConnectionProblemDialogFragment.newInstance().show(getFragmentManager(), "connection_problem_popup");
							} catch (IllegalStateException e) {
								Log.DEBUG(TAG, "No need to show connection problem popup: the activity isn't in foreground. Exception: "+e.getMessage());
							}
						}
					}
					}
				});
					
				
			// Printed on the callback thread for every error, including errors from outdated
			// attempts.
			exception.getException().printStackTrace();
		}
		
	}
    
	/**
	 * Arms a 30000 ms (30 s) timeout. If no reply was handled by then, the attempt is abandoned
	 * and the form restored.
	 */
	private void startTimeout() {
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(!responseReceived && getActivity()!=null && !getActivity().isFinishing()){ // timeout occurred
            		Log.DEBUG(TAG, "Timeout reached before reset pass web service call returned");
	                // Invalidates the in-flight handler, so a late reply for this attempt is
	                // ignored.
	                currentAttempt++;
	                
                	ConnectionProblemDialogFragment popup =
    					ConnectionProblemDialogFragment.newInstance();
    				// show throws IllegalStateException after the activity has saved its state.
    				// The popup is then skipped instead of crashing.
    				try {
    					popup.show(getFragmentManager(), "connection_problem_popup");
    				} catch (IllegalStateException e) {
    					Log.DEBUG(TAG, "No need to show connection problem popup: the activity isn't in foreground. Exception: "+e.getMessage());
    				}	
        			
        			continueButton.setClickable(true);
        			cancelPreloader();
            	}
				
			}
			
		}, 30000);
            
    }
	
	/**
	 * This method ensures that no more timeout are processed
	 */
	private void cancelPreloader()
	{
		Log.TRACE(TAG, "cancelPreloader");
		// Also removes the pending timeout, so no timeout is processed after this.
		handler.removeCallbacksAndMessages(null);
		// The views exist only after onCreateView, so they may still be null here.
		if(preloaderLayout!=null && rootLayout!=null)
		{
			preloaderLayout.setVisibility(View.GONE);
			rootLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void moveToReopenState() {
		// The application object is taken before finish while getActivity is still usable.
		OncamApplication app = (OncamApplication)getActivity().getApplication();
		getActivity().finish();
		app.getFSM().dispatchState(AppStateFlow.reOpenState);
		Log.DEBUG(TAG,"Moving to reopen state");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.TRACE(TAG, "");
		
		// The service may have been killed while this screen was in the background, so the check
		// is repeated on every resume.
		if (OncamApplication.getInstance().getService() == null) 
		{
			Log.ERROR(TAG,"The webservices process has not been initialized properly or has been killed");
			moveToReopenState();
		}
	}
}
