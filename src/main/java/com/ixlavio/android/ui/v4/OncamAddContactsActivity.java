/*
 * Offers two ways to add contacts: syncing phone contacts and, for users signed in by email,
 * authorizing Facebook. Phone sync swaps the button for a loading view and runs
 * ContactsManager.syncPhoneContacts on the "_syncctc" AsyncNetworkThread; on success it opens the
 * favourites screen and finishes, and on failure showSyncError restores the button on the UI
 * thread. The Facebook path creates a FacebookAuthHelper when first needed, asks for read and then
 * publish permissions through FacebookAuthCallback, and relies on onActivityResult to forward
 * results to the helper.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.ExistingUserFragment;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.AuthHelper;
import com.ixlavio.android.util.ContactsManager;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import org.json.JSONException;

public class OncamAddContactsActivity extends OncamFragmentBaseActivity{
	
	private static final String TAG = OncamAddContactsActivity.class.getSimpleName();
	private RelativeLayout facebookLayout;
	private RelativeLayout mobileLayout;
	private RelativeLayout mobileLayoutLoading;
	
    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_syncctc");
    
    /**
     * Stays null until the Facebook option is first used; onActivityResult checks it before
     * forwarding.
     */
    private FacebookAuthHelper facebookHelper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
		setContentView(R.layout.v4_oncam_add_contact_layout);
		facebookLayout = (RelativeLayout) findViewById(R.id.facebook_layout);
		mobileLayout = (RelativeLayout) findViewById(R.id.mobile_layout);
		mobileLayoutLoading = (RelativeLayout) findViewById(R.id.mobile_layout_loading);
		// The Facebook option is hidden for users not signed in by email, and gets a click
		// listener only otherwise.
		if(!ExistingUserFragment.isSignedInByEmail()) {
			Log.DEBUG(TAG, "User is logged in via fb. Dont show sync with fb option");
			facebookLayout.setVisibility(View.GONE);
		} else {
			Log.DEBUG(TAG, "User is logged in via email. Showing sync with fb option");
			facebookLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.TRACE(TAG, "User clicked 'sync with fb' option");
					syncWithFacebook();
				}
			});
		}
		
		mobileLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.TRACE(TAG, "User clicked 'sync with mobile' option");
				// Hiding the button during loading stops repeated taps from starting a second
				// sync; showSyncError brings it back.
				mobileLayout.setVisibility(View.GONE);
				mobileLayoutLoading.setVisibility(View.VISIBLE);
				syncMobileContacts();
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Finishes at once when the application reports its null state.
        if (((OncamApplication) this.getApplication()).isAppNullState()) {
            this.finish();
        }
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.TRACE(TAG, "onPostCreate");
		android.app.ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.TRACE(TAG, "onActivitResult");
		// Results are forwarded only once a helper exists, so results that arrive before the first
		// Facebook tap are only logged.
		if(facebookHelper != null) {
			Log.DEBUG(TAG, "calling onActivityResult in fb api");
			facebookHelper.propagateActivityResult(requestCode, resultCode, data);
		} else {
			Log.DEBUG(TAG, "no active fb handler");
		}
	}
	
	private class FacebookAuthCallback implements AuthHelper.AuthResultListener {
		 @Override
	        public void onAuthResult(final int serviceId, final int result) {
	            // A read success leads to a second request, for publish permissions, with this
	            // same callback, so the publish result comes back here with PUBLISH_SERVICE_ID;
	            // the success dialog is shown only then.
	            if (result != AuthHelper.RESULT_OK) {
	            // It failed. We are done.
	                Log.DEBUG(TAG, "failed to authenticate to Facebook");
	            } else if (serviceId == FacebookAuthHelper.READ_SERVICE_ID) {
	                Log.DEBUG(TAG, "authenticated to Facebook successfully with read permissions. Asking publish permissions now");
	            // It succeeded, but we need publish permissions too...
	                initFacebookHelper();
	                facebookHelper.requestPublishPermissions(OncamAddContactsActivity.this, false, this);
	            } else if (serviceId == FacebookAuthHelper.PUBLISH_SERVICE_ID) {
	            // We have successfully authenticated to both facebook read and publish
	            	Log.DEBUG(TAG, "authenticated to Facebook successfully with read and publish permissions");
	                UiUtils.showInfoDialog(getString(R.string.fb_sync_contacts_success), null, 
	                        OncamAddContactsActivity.this, null);
	            } else {
	                Log.ERROR(TAG, "invalid auth service");
	            }
	        }
	}
	
	private void initFacebookHelper() {
	    Log.TRACE(TAG, "");
	    // One helper is reused so that the read request, the publish request and forwarded
	    // activity results all go to the same instance.
	    if (facebookHelper == null) {
	        facebookHelper = new FacebookAuthHelper();
	    }
    }
	
	private void syncWithFacebook() {
	    Log.TRACE(TAG, "");
	    initFacebookHelper();
        // Perform authorization
        facebookHelper.checkAuthorisation(this, false, new FacebookAuthCallback());
    }
	
	private void syncMobileContacts() {
	    Log.TRACE(TAG, "");
	    // The task body runs off the UI thread; startActivity and finish are called from there,
	    // while UI changes after an error go through showSyncError.
	    networkThread.post(new AsyncNetworkThread.ResultTask() {
        
            @Override
            public Object call() throws Exception {
                return runSync();
            }
            
            public Void runSync() throws Exception {
                //we're going to be hitting the network...
                Log.TRACE(TAG, "call");
                // runSync catches every Exception itself and returns null, so sync failures reach
                // showSyncError through these catch blocks rather than through the task's result.
                try{
                    ContactsManager.syncPhoneContacts(OncamAddContactsActivity.this);
                    Intent i = new Intent(OncamAddContactsActivity.this, OncamContactsFavouritesActivity.class);
                    // CLEAR_TOP removes activities above an existing favourites instance; the
                    // fromSync extra tells that screen the launch follows a sync.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("fromSync", true);
                    startActivity(i);
                    OncamAddContactsActivity.this.finish();
                    
                }catch(JSONException e){
                    
                    Log.ERROR(TAG, "JSONException while syncing contacts");
                    showSyncError(e);
                }catch (Exception e){
                    
                    Log.ERROR(TAG, "Exception while syncing contacts");
                    showSyncError(e);
                }
                return null;
            }

            
            // An exception that the network thread reports for the task also ends in
            // showSyncError.
            @Override
            public void onException(Exception e) {
                Log.ERROR(TAG, "onException while syncing contacts");
                showSyncError(e);
            }

        
        });
    }
	
	/**
	 * Runs on the UI thread because it is called from the network thread; it restores the sync
	 * button, hides the loading view, shows the error dialog and passes the exception to
	 * exceptionTrap.
	 */
	private void showSyncError(final Exception e){
        OncamAddContactsActivity.this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Log.ERROR(TAG, "Error syncing phone contacts.");

                mobileLayout.setVisibility(View.VISIBLE);
        		mobileLayoutLoading.setVisibility(View.GONE);
                UiUtils.showInfoDialog(getString(R.string.mobile_sync_contacts_error), null, 
                        OncamAddContactsActivity.this, null);
                e.printStackTrace();
                OncamApplication.exceptionTrap(e);
            }
        });
    }
}
