/*
 * Sends a user's edited profile fields to the background service and, when the reply carries no
 * error marker, copies them into the in-memory session user and the stored user preferences before
 * calling a hook. updateProfile shows a blocking progress dialog and passes a callback stub to the
 * service. onResult and onError move their work onto the UI thread with runOnUiThread before
 * touching the dialog or showing messages. Subclasses react to a completed update by overriding
 * onProfileUpdated. Callers open the concrete edit screen through startEditProfile.
 */
package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.fragments.ExistingUserFragment;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.UserInfoPrefs;

/**
 * Base activity that sends profile changes to the service and, on success, stores the new values in the session and the
 * local user preferences.
 */
public abstract class EditProfileBaseActivity extends OncamFragmentBaseActivity {

    /**
     * Key under which the service's reply Bundle carries a status text; a value containing "ERROR"
     * marks a failed update even when the success flag is true.
     */
    public static final String EDIT_PROFILE_KEY = "editProfile";

    /**
     * Passed to startActivityForResult so the launching activity can recognise the edit screen's
     * result in its onActivityResult.
     */
    public static final int EDIT_PROFILE_REQUEST_CODE = 7;
    private static final String TAG = EditProfileBaseActivity.class.getSimpleName();
    /**
     * Set by updateProfile and cleared by dismissProgressDialog; only one dialog is tracked, so a
     * second updateProfile call replaces the reference to the first.
     */
    private ProgressDialog progressDialog;

    /**
     * Starts the concrete OncamEditProfileActivity, not this abstract class, tagged with
     * EDIT_PROFILE_REQUEST_CODE.
     */
    public static void startEditProfile(Activity activity) {
        Intent intent = new Intent(activity, OncamEditProfileActivity.class);
        activity.startActivityForResult(intent, EDIT_PROFILE_REQUEST_CODE);
    }

    /**
     * Runs on the UI thread after the session and preferences have been updated; the default only
     * shows a confirmation alert, so overriding it without calling super drops that alert.
     */
    protected void onProfileUpdated(String username, String firstname, String lastname, String location, String bio) {
        OncamApplication.alert(getString(R.string.v4_edit_profile_updated));
    }

    /**
     * Safe to call more than once; the reference is cleared only when a showing dialog was
     * dismissed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Requires a session with a user, since the user's date of birth is read to build the call.
     * Bio is passed before location in the service call, the stored date of birth is resent
     * unchanged, and the next argument is null.
     */
    protected void updateProfile(final String username, final String firstname, final String lastname, final String location, final String bio) {

        Log.DEBUG(
                TAG,
                "updateProfileAsync(" + username + ", " + firstname + ", " + lastname + ", " + location + ", " + bio + ")");

        UiUtils.logLn("PG: 3170: updateProfileAsync(" + username + ", " + firstname + ", " + lastname + ", " + location + ", " + bio + ")");

        // Not cancelable, so the user cannot dismiss it while the request is pending; only
        // dismissProgressDialog closes it.
        progressDialog = new ProgressDialog(EditProfileBaseActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        try {
            OncamApplication
                    .getInstance()
                    .getService()
                    .updateProfileInfo(
                            OncamApplication.getInstance().getSession(),
                            username,
                            firstname,
                            lastname,
                            bio,
                            location,
                            OncamApplication.getInstance().getSession().getUser().getDOB(),
                            null,
                            new IOncamHTTPResponse.Stub() {

                                @Override
                                public void onResult(final boolean success, final HTTPObject response, final Bundle context) throws RemoteException {
                                    Log.TRACE(TAG, "onResult");
                                    // Binder callbacks arrive off the UI thread, so dialog and
                                    // view work is posted to it.
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                            if (success) {
                                                // The default "" has no marker and falls through to
                                                // the success branch. Example: "ERROR: Username
                                                // taken" loses "ERROR:" and is shown as the error
                                                // text followed by ":  Username taken".
                                                String info = context.getString(EDIT_PROFILE_KEY, "");
                                                if (info != null && info.contains("ERROR")) {
                                                    String errorMessage = info.replace("ERROR:", "").replace("ERROR", "");
                                                    Log.WARNING(TAG, "Error updating profile info: " + errorMessage);
                                                    UiUtils.showInfoDialog(getString(R.string.v4_edit_profile_error) + ": " + errorMessage, null,
                                                            EditProfileBaseActivity.this, null);
                                                } else {
                                                    Log.DEBUG(TAG, "Updating user local data");

                                                    // Real name is derived as first plus a space plus
                                                    // last, so "Ann" and "Lee" give "Ann Lee", while an
                                                    // empty last name leaves "Ann ".
                                                    OncamApplication.getInstance().getSession().getUser().setUserName(username);
                                                    OncamApplication.getInstance().getSession().getUser().setFirstName(firstname);
                                                    OncamApplication.getInstance().getSession().getUser().setLastName(lastname);
                                                    OncamApplication.getInstance().getSession().getUser()
                                                            .setRealname(firstname + " " + lastname);
                                                    OncamApplication.getInstance().getSession().getUser().setLocation(location);
                                                    OncamApplication.getInstance().getSession().getUser().setShortBio(bio);

                                                    // Persists the same values so they outlast the
                                                    // in-memory session.
                                                    UserInfoPrefs userPrefs = new UserInfoPrefs(OncamApplication.getInstance());
                                                    userPrefs.setUserName(username);
                                                    userPrefs.setFirstName(firstname);
                                                    userPrefs.setLastName(lastname);
                                                    userPrefs.setRealName(firstname + " " + lastname);
                                                    userPrefs.setLocation(location);
                                                    userPrefs.setShortBio(bio);

                                                    // The cached display name is rewritten only for
                                                    // users who signed in by email.
                                                    if (ExistingUserFragment.isSignedInByEmail()) {
                                                        new AppPreferences().edit().putString("signedInByEmailName", firstname + " " + lastname)
                                                                .apply();
                                                    }

                                                    onProfileUpdated(username, firstname, lastname, location, bio);
                                                }

                                            } else {
                                                // A false success flag closes the screen without any
                                                // message and without touching local data.
                                                finish();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onBulkResult(boolean success, HTTPObject[] response, Bundle context) throws RemoteException {
                                    // Dismisses and finishes without updating local data; unlike
                                    // onResult, this runs directly on the binder thread.
                                    dismissProgressDialog();
                                    finish();
                                }

                                @Override
                                public void onError(ParcelableException exception) throws RemoteException {
                                    Log.ERROR(TAG, "Error updating profile info: " + exception.getException().getMessage());
                                    // After finish, the error dialog is shown with the application
                                    // context rather than this activity.
                                    OncamApplication.exceptionTrap(exception.getException());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                            finish();
                                            Log.TRACE(TAG, "run");

                                            UiUtils.showInfoDialog(getString(R.string.v4_edit_profile_error), null, getApplicationContext(), null);
                                        }
                                    });
                                }
                            });
        } catch (RemoteException e) {
            // The call itself failed, so nothing was sent; unlike onError, the activity stays open
            // and the user can retry.
            Log.ERROR(TAG, "Exception when trying to call webservice: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.TRACE(TAG, "run");
                    dismissProgressDialog();
                    UiUtils.showInfoDialog(getString(R.string.v4_edit_profile_error), null, EditProfileBaseActivity.this, null);
                }
            });
        }
    }
}
