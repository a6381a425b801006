/*
 * Takes a mobile verification code, submits it to the service, and shows a preloader guarded by a
 * 30-second timeout. Each submission carries the value of currentAttempt at the time it was sent.
 * The timeout increments currentAttempt, so a response arriving after the timeout is ignored. A
 * valid code shows a success dialog, deferred until onResume while paused, and then asks whether
 * to import contacts. Either answer ends in OncamMainActivity with the task cleared; OK first
 * starts a contact sync on a background thread. An invalid code or an error restores the input
 * form, with an alert when a message resource is given.
 */
package com.ixlavio.android.ui.v4.fragments;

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
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.components.PolicyTextHelper;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ContactsManager;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import org.json.JSONException;

public class OncamVerificationCodeFragment extends BaseFragment
{
	private static final String TAG = OncamVerificationCodeFragment.class.getSimpleName();

	private EditText codeInput;
	private Button verifyButton;
	private AsyncNetworkThread syncThread;
	private RelativeLayout preloaderLayout = null;
	private RelativeLayout rootLayout = null;
	/**
	 * Runs the timeout on the thread that created the fragment. removeCallbacksAndMessages(null)
	 * cancels it.
	 */
	private Handler handler = new Handler();
	/**
	 * Stamped onto each request. Responses whose stamp differs are dropped.
	 */
	private int currentAttempt = 0;
	/**
	 * Set once verification succeeds. The timeout checks it before reporting a problem.
	 */
	private boolean contactsSynced = false;
	/**
	 * Set when success arrives while paused, so onResume can show the popup.
	 */
	private boolean pendingSuccessPopup = false;
	/**
	 * Starts true, so a result arriving before the first onResume is deferred.
	 */
	private boolean paused = true;

	public OncamVerificationCodeFragment()
	{
		syncThread = AsyncNetworkThread.getInstance( "_syncctc" );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.TRACE( TAG, "onCreateView" );
		View v = inflater.inflate( R.layout.v4_oncam_verification_code_fragment, null );

		preloaderLayout = (RelativeLayout) v.findViewById( R.id.preloaderlayout );
		rootLayout = (RelativeLayout) v.findViewById( R.id.rootlayout );
		codeInput = (EditText) v.findViewById( R.id.verification_code );
		verifyButton = (Button) v.findViewById( R.id.button_verify_code );
		TextView textView = (TextView) v.findViewById( R.id.i_agree );

		PolicyTextHelper.setPolicyText( getActivity(), textView );

		verifyButton.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick( View v )
			{
				Log.TRACE( TAG, "Verify button clicked" );

				try
				{
			        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
			        // Hides the keyboard. When nothing has focus, a null token is passed.
			        imm.hideSoftInputFromWindow( getActivity().getCurrentFocus() != null ? getActivity().getCurrentFocus().getWindowToken() : null, InputMethodManager.HIDE_NOT_ALWAYS );

					preloaderLayout.setVisibility( View.VISIBLE );
					rootLayout.setVisibility( View.GONE );
					
					// Started before the call, so a call that never answers still restores the
					// form after 30 seconds.
					startTimeout();

					Log.DEBUG( TAG, "Calling webservice to verify mobile number" );

					// The handler keeps the attempt number current at this click.
					OncamApplication.getInstance().getService().verifyMobileToken( OncamApplication.getInstance().getSession(),
			                codeInput.getText().toString(), 
			                new VerifyResponseHandler( currentAttempt ) );
				}
				catch( Exception e )
				{
					// A failure to even send the request uses the current attempt. resId 0 means
					// no alert is shown.
					handleError( e, currentAttempt, "Error trying to call webservice", 0 );
				}
			}
		} );

		return v;
	}

	/*
	 * shows the success popup now, or defers it until onResume while paused
	 */
	private void showSuccessPopup()
	{
		if( !paused )
		{
			Log.DEBUG( TAG, "Displaying success popup" );

			UiUtils.showInfoDialog( getString( R.string.phone_reg_success ), null, getActivity(), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick( DialogInterface dialog, int id )
				{
					Log.DEBUG( TAG, "User clicked OK in the mobile verify success popup" );
					// After the success dialog, the user is asked to allow importing contacts.
					// Both buttons lead to navigateToMain.
					UiUtils.showOkCancelDialog( getActivity(), R.string.contact_import_perm, syncOkListener, syncCancelListener );
					dialog.cancel();
				}
			} );
			
			pendingSuccessPopup = false;
		}
		else
		{
			Log.DEBUG( TAG, "Cant display popup now because getActivity() may return null" );
			pendingSuccessPopup = true;
		}
	}

	private View.OnClickListener syncOkListener = new View.OnClickListener()
	{      
		@Override
		public void onClick( View v )
		{
			Log.DEBUG( TAG, "User clicked OK in the sync contacts alert" );
			// The sync runs on syncThread, so navigation does not wait for it.
			syncContacts();
			navigateToMain();
		}
	};

	private View.OnClickListener syncCancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			Log.DEBUG( TAG, "User clicked Cancel in the sync contacts alert" );
			navigateToMain();
		}
	};

	private void syncContacts()
	{
		Log.TRACE( TAG, "" );

		syncThread.post( new AsyncNetworkThread.ResultTask()
		{
			@Override
			public Void call() throws Exception
			{
				Log.TRACE( TAG, "call" );
				try
				{
					// Exceptions are caught inside call, so onException sees only what escapes
					// this block.
					ContactsManager.syncPhoneContacts( getActivity() );
				}
				catch( JSONException e )
				{
					Log.ERROR( TAG, "JSONException while syncing contacts" );
					e.printStackTrace();
				}
				catch( Exception e )
				{
					Log.ERROR( TAG, "Exception while syncing contacts" );
					e.printStackTrace();
				}
				return null;
			}

			@Override
			public void onException( Exception e )
			{
				Log.ERROR( TAG, "onException while syncing contacts" );
				e.printStackTrace();
			}

		} );
	}

	private void navigateToMain()
	{
		Log.TRACE( TAG, "" );
		// CLEAR_TASK with NEW_TASK empties the back stack, so Back does not return to this screen.
		startActivity( new Intent( getActivity(), OncamMainActivity.class ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK )  );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.TRACE( TAG, "" );
		paused = false;
		
		// Replays a success popup that arrived while the fragment was paused.
		if( pendingSuccessPopup )
			showSuccessPopup();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.TRACE( TAG, "" );
		paused = true;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		Log.TRACE( TAG, "onCreate" );
	}

	private void handleError( final Exception e, final int attempt, final String message, final int resId )
	{
		Log.TRACE( TAG, "handleError" );

		// Posted to the main thread because it touches views.
		AsyncNetworkThread.getInstance( AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME ).post( new Runnable()
		{
			@Override
			public void run()
			{
        		Log.DEBUG( TAG, "attempt: " + attempt + ", currentAttempt: " + currentAttempt );

				// Example: attempt 0 times out and currentAttempt becomes 1, so a late error for 0
				// changes nothing.
				if( attempt == currentAttempt )
				{
					Log.ERROR( TAG, message );

					cancelPreloader();

					if( ( resId != 0 ) && ( getActivity() != null ) )
						UiUtils.showAlertDialog( getActivity(), resId );

					if( e != null )
					{
						e.printStackTrace();
						OncamApplication.exceptionTrap( e );
					}
				}
			}
		} );
	}

	private class VerifyResponseHandler extends IOncamHTTPResponse.Stub
	{
		private int attempt;

		public VerifyResponseHandler( int value )
		{
			attempt = value;
		}

		@Override
		public void onBulkResult( boolean success, HTTPObject[] objects, Bundle objectBundle ) throws RemoteException
		{
		}

		@Override
		public void onResult( boolean fromCache, HTTPObject object, Bundle objectBundle ) throws RemoteException
		{
			Log.DEBUG( TAG, "Server returned success in the response of mobile number verification webservice call" );
			
	        // The verdict comes from the "status" boolean in the bundle, not from the object.
	        boolean status = objectBundle.getBoolean( "status" );
	        
	        if( status ) {

				AsyncNetworkThread.getInstance( AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME ).post( new Runnable()
				{
					@Override
					public void run()
					{
						Log.DEBUG( TAG, "attempt: " + attempt + ", currentAttempt: " + currentAttempt );

						// The success only counts when it belongs to the current attempt, not one
						// already abandoned by the timeout.
						if( attempt == currentAttempt )
						{
							Log.DEBUG( TAG, "run" );
							showSuccessPopup();
							
							// Cancels the pending timeout. contactsSynced also stops a timeout run
							// that is already underway from reporting a problem.
							handler.removeCallbacksAndMessages( null );
							contactsSynced = true;
						}
					}
				} );
	        }
	        else {
	        	// A false status is treated as a wrong code and shows the invalid-token alert.
	        	handleError( null, attempt, "Invalid mobile token", R.string.oncam_invalidmobiletoken );
	        }
		}

		@Override
		public void onError( ParcelableException e ) throws RemoteException
		{
			handleError( e.getException(), attempt, "Error verifying mobile token.", 0 );
		}
	}

	private void startTimeout(){
		handler.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				// Fires only when verification has not succeeded and the activity is still alive.
				if ((contactsSynced == false) && (getActivity() != null) && !getActivity().isFinishing())
				{
					Log.DEBUG( TAG, "Timeout reached before phone contacts were synced" );

					// Invalidates the request in flight so its eventual answer is ignored.
					currentAttempt++;

					final ConnectionProblemDialogFragment popup = ConnectionProblemDialogFragment.newInstance();

					try
					{
						popup.show( getFragmentManager(), "connection_problem_popup" );
					}
					catch( IllegalStateException e )
					{
						// show throws IllegalStateException after state is saved. Here that is
						// logged and skipped.
						Log.DEBUG( TAG, "No need to show connection problem popup: the activity isn't in foreground. Exception: " + e.getMessage() );
					}

					cancelPreloader();
				}
			}
		}, 30000 );
	}

	private void cancelPreloader()
	{
		Log.TRACE( TAG, "cancelPreloader" );

		// Removes every pending callback, which cancels the timeout when called from a response.
		handler.removeCallbacksAndMessages( null );

		// The views are null before onCreateView, so the swap is skipped then.
		if( ( preloaderLayout != null ) && ( rootLayout != null ) )
		{
			preloaderLayout.setVisibility( View.GONE );
			rootLayout.setVisibility( View.VISIBLE );
		}
	}
}
