/*
 * Offers to sync the account with Facebook. The OK button either shows an "already synced" dialog
 * or starts a two-step Facebook authorisation. Read permissions are requested first;
 * `FacebookAuthCallback` then asks for publish permissions and reports the result in a dialog.
 * Views are bound in `onCreateView`, and the click listeners are attached in `onActivityCreated`,
 * which runs after it. The host activity must be an `OncamContactsFavouritesActivity`, and it must
 * forward activity results through `propagateActivityResult`.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.FacebookAuthHelper;
import com.ixlavio.android.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.android.util.AuthHelper;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

public class FacebookSyncFragment extends BaseFragment {
    private static final String TAG = FacebookSyncFragment.class.getSimpleName();

    private TextView okayButton;
    private Button scanQrButton;
    private TextView privacyPolicyText;

    /**
     * Created lazily by `ensureFacebookAuth`. It stays null until the first authorisation starts,
     * so results forwarded earlier are only logged.
     */
    private FacebookAuthHelper facebookAuth = null;

    @Override
    public void onPause() {
        super.onPause();
        Log.TRACE(TAG, "");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.TRACE(TAG, "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.TRACE(TAG, "");

        // Depends on `onCreateView` having already assigned `okayButton` and `privacyPolicyText`.
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "User clicked 'OKAY' button");

                if (isAuthenticatedWithFacebook()) {
                    Log.DEBUG(TAG, "User is authenticated with fb");
                    
                    showAlreadySyncedDialog();
                }
                else {
                    Log.DEBUG(TAG, "User isn't authenticated with fb");
                    
                    startFacebookAuth();
                }
            }
        });
        
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "User clicked 'Privacy Policy' text");
                // The privacy policy address comes from a string resource and opens in whatever
                // app handles `ACTION_VIEW`.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_privacy)));
                startActivity(intent);
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.INFO(TAG, "");

        // The fragment takes part in the options menu while keeping its own items hidden.
        setHasOptionsMenu(true);

        setMenuVisibility(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_oncam_facebook_sync_fragment, null);
        okayButton = (TextView) view.findViewById(R.id.button_okay);
        privacyPolicyText = (TextView) view.findViewById(R.id.bottom_text3);  
        scanQrButton = (Button)view.findViewById(R.id.scan_qr_code);
        scanQrButton.setOnClickListener(new ScanQrClickListener());
        return view;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval = false;

        switch (item.getItemId()) {
            // The home/up item closes the host activity; any other item goes to the base class.
            case android.R.id.home:
                getActivity().finish();
                rval = true;
                break;

            default:
                rval = super.onOptionsItemSelected(item);
                break;
        }
        return rval;
    }

    private void showAlreadySyncedDialog() {
        
        Log.TRACE(TAG, "");

        UiUtils.showInfoDialog(getString(R.string.facebook_sync_already_sync), null, getActivity(), null);
    }

    private void ensureFacebookAuth() {
        
        Log.TRACE(TAG, "");

        if (facebookAuth == null) {
            facebookAuth = new FacebookAuthHelper();
        }
    }
    
    private void startFacebookAuth() {
        
        Log.TRACE(TAG, "");

        ensureFacebookAuth();
        
        // The cast ties this fragment to that host activity. The result arrives in a new
        // `FacebookAuthCallback`.
        facebookAuth.checkAuthorisation((OncamContactsFavouritesActivity)getActivity(), false, new FacebookAuthCallback());
    }

    /**
     * Users signed in with Facebook count as authenticated straight away. Email users also need an
     * access token and every required permission. Example: an email user with a token but missing
     * permissions gets false, so OK starts authorisation.
     */
    private boolean isAuthenticatedWithFacebook() {
        
        boolean isAuthenticatedWithFacebook = false;
        
        if(!ExistingUserFragment.isSignedInByEmail()){
            //if user is logged in via facebook, that means they are authenticated for this purpose
            isAuthenticatedWithFacebook =  true;
            
            Log.DEBUG(TAG, "User is logged in via fb");
        }
        else if (FacebookAuthHelper.hasAccessToken()) {           
            if ( FacebookAuthHelper.hasAllPermissions() ) {
                isAuthenticatedWithFacebook =  true;
                
                 Log.DEBUG(TAG, "Email user is authenticated with fb and already granted all required Facebook permissions");
            }
            else {
                 Log.DEBUG(TAG, "Email user is authenticated with fb but didn't grant all required Facebook permissions yet");
                 
            }
        }
        else {
            Log.DEBUG(TAG, "Email user isn't authenticated with fb");
            
        }

        return isAuthenticatedWithFacebook;
    }

    /**
     * The host forwards `onActivityResult` here so the Facebook SDK flow can finish.
     */
    public void propagateActivityResult(int requestCode, int resultCode, Intent data){
        Log.DEBUG(TAG, "propagateActivityResult(" + requestCode + ", " + resultCode + ", data)");

        if ( facebookAuth != null ) {
            Log.DEBUG(TAG, "propagating Activity result to Facebook SDK");
            //Try to propagate to facebook auth session
            facebookAuth.propagateActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.ERROR(TAG, "null facebookAuth");
        }
    }

    /**
     * Any non-zero `errcode` shows the error dialog. A read success requests publish permissions
     * with this same listener, so the second result returns here as the publish service and shows
     * the success dialog. Any other service id is only logged.
     */
    private class FacebookAuthCallback implements AuthHelper.AuthResultListener {
        @Override
        public void onAuthResult(int service, int errcode) {
            if ( 0 != errcode ) {
                Log.DEBUG(TAG, "failed to authenticate to Facebook");
                UiUtils.showInfoDialog(getString(R.string.fb_sync_contacts_error), null, getActivity(), null);
            }
            else if ( FacebookAuthHelper.READ_SERVICE_ID == service ) {
                Log.DEBUG(TAG, "authenticated to Facebook successfully with read permissions. Asking publish permissions now");
                // Ensures the helper exists before it is used again.
                ensureFacebookAuth();
                facebookAuth.requestPublishPermissions((OncamContactsFavouritesActivity)getActivity(), false, this);
            }
            else if ( FacebookAuthHelper.PUBLISH_SERVICE_ID == service ) {
                Log.DEBUG(TAG, "authenticated to Facebook successfully with read and publish permissions");
                UiUtils.showInfoDialog(getString(R.string.fb_sync_contacts_success), null, getActivity(), null);
            }
            else {
                Log.ERROR(TAG, "invalid auth service");
            }
        }


    }
    
    /**
     * Lets the host show the already-synced dialog, but only when the same check as the OK button
     * passes.
     */
    public void showPopupIfAuthenticated() {
        if (this.isAuthenticatedWithFacebook()) {
            Log.DEBUG(TAG, "User is authenticated with fb. Show popup");
            showAlreadySyncedDialog();
        } else {
            Log.DEBUG(TAG, "User isn't authenticated with fb. Dont show popup");
        }
    }
    
    class ScanQrClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View arg0) {
            // Hands the host activity to the shared QR-scan screen launcher.
            UiUtils.openScanQRCodeScreen(getActivity());
        }
    }

}
