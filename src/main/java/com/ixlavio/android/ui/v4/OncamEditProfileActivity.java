/*
 * Lets the user edit their profile in a layout fragment, using the screen's own save and back
 * views in place of the hidden action bar. The result starts as canceled; back, no fragment, no
 * changes and a failed validation all end without RESULT_OK. On save with valid changes, missing
 * fields are filled from the session's user and passed to updateProfile from the base class. When
 * onProfileUpdated is called, the five values go back to the caller under the *_KEY extras with
 * RESULT_OK, and the screen closes. Results of activities started from here are forwarded to the
 * editor fragment, and showLoader and hideLoader toggle the progress overlay.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.OncamEditProfileFragment;
import com.ixlavio.android.util.Log;

public class OncamEditProfileActivity extends EditProfileBaseActivity {
	
    /**
     * These keys name the extras of the RESULT_OK intent that callers read back.
     */
    public static final String USER_NAME_KEY = "userName";
    public static final String FIRST_NAME_KEY = "firstName";
    public static final String LAST_NAME_KEY = "lastName";
    public static final String LOCATION_KEY = "location";
    public static final String SHORT_BIO_KEY = "shortBio";
    
    private static final String TAG = OncamEditProfileActivity.class.getSimpleName();
    
	private TextView saveButton;
	private ImageView homeArrow;
	
	private FrameLayout loaderContainer;
	private ProgressBar progressBar;
	
	@Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.v4_oncam_edit_profile_layout );
        
        // Canceled is the default, so every exit other than onProfileUpdated returns
        // RESULT_CANCELED.
        setResult( RESULT_CANCELED );
        
        saveButton = (TextView)findViewById(R.id.tvSaveProfile);
        homeArrow = (ImageView)findViewById(R.id.ivHomeArrow);
        
        ProfileButtonClickListener listener = new ProfileButtonClickListener();
        loaderContainer = (FrameLayout)findViewById(R.id.loader_container);
        progressBar = (ProgressBar)findViewById(R.id.profiledetails_progressBar);
        
        saveButton.setOnClickListener(listener);
        homeArrow.setOnClickListener(listener);
    }
	
	@Override
    protected void onResume()
    {
        super.onResume();
        // close the activity in case of app null state
	     if ( ( (OncamApplication)getApplication()).isAppNullState() ) {
	         finish();
	     }
    }
	
	@Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The action bar is hidden because the layout supplies its own save and back views.
        getSupportActionBar().hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onProfileUpdated(String userName,
                                    String firstName,
                                    String lastName,
                                    String location,
                                    String shortBio) {
    	// The base class handles the update first; then the values are returned to the caller and
    	// the screen closes.
    	super.onProfileUpdated(userName, firstName, lastName, location, shortBio);
    	
    	Intent data = new Intent();
    	
    	data.putExtra(USER_NAME_KEY, userName);
    	data.putExtra(FIRST_NAME_KEY, firstName);
    	data.putExtra(LAST_NAME_KEY, lastName);
    	data.putExtra(LOCATION_KEY, location);
    	data.putExtra(SHORT_BIO_KEY, shortBio);
    	
    	// The result is set before finish so it reaches the calling activity.
    	setResult( RESULT_OK, data );
    	finish();
    }
    
	private void cancelEdit() {
		setResult( RESULT_CANCELED );
    	finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed to the editor fragment; if that fragment is not present they are
		// dropped.
		OncamEditProfileFragment fragment = (OncamEditProfileFragment) getSupportFragmentManager().findFragmentById( R.id.v4_profile_editor_fragment );
    	if ( fragment != null ) {
    		fragment.onActivityResult(requestCode, resultCode, data);
    	}
	}

	class ProfileButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvSaveProfile:
				OncamEditProfileFragment fragment = (OncamEditProfileFragment) getSupportFragmentManager().findFragmentById( R.id.v4_profile_editor_fragment );
				// With no editor fragment the screen just closes, and the result stays canceled.
				if ( fragment == null ) {
					Log.DEBUG(TAG, "null OncamEditProfileFragment");
					finish();
					break;
				}
				
				// An unchanged form closes without sending an update and keeps the canceled
				// result.
				if ( !fragment.hasChanges() ) {
					Log.DEBUG(TAG, "User didn't change any field");
			        finish();
					break;
				}
				
				Log.DEBUG(TAG, "User edited one or more fields");
				
				// If validation fails, nothing is sent and the screen stays open.
				if ( fragment.validateFields() ) {
					Log.DEBUG(OncamEditProfileActivity.TAG, "All fields are filled");
					
					String userName = fragment.getUserName();
					String firstName = fragment.getFirstName();
					String lastName = fragment.getLastName();
					String location = fragment.getLocation();
					String shortBio = fragment.getShortBio();
					
					// fall back to the session's profile values for missing fields
					userName = userName == null ? OncamApplication.getInstance().getSession().getUser().getUserName() : userName;
					firstName = firstName == null ? OncamApplication.getInstance().getSession().getUser().getFirstName() : firstName;
					lastName = lastName == null ? OncamApplication.getInstance().getSession().getUser().getLastName() : lastName;
					location = location == null ? OncamApplication.getInstance().getSession().getUser().getLocation() : location;
					shortBio = shortBio == null ? OncamApplication.getInstance().getSession().getUser().getShortBio() : shortBio;
					
					// The result is set only when onProfileUpdated is called, not here.
					updateProfile(userName, firstName, lastName, location, shortBio);
		        }
				
				break;
				
			case R.id.ivHomeArrow:
				// The back arrow always cancels, even when fields have been changed.
				cancelEdit();
				break;
			}
			
		}

	}
	
	/**
	 * The container and the progress bar are shown and hidden together.
	 */
	public void showLoader() {
		loaderContainer.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void hideLoader() {
	    loaderContainer.setVisibility(View.GONE);
	    progressBar.setVisibility(View.GONE);
	}
}
