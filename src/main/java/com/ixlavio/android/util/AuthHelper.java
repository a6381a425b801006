/*
 * Defines an authorisation check that runs against an activity and reports an integer result code,
 * together with a calling id, through a listener callback.
 */
package com.ixlavio.android.util;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public interface AuthHelper {

    int RESULT_NONE = -1;
    int RESULT_OK = 0;
    int RESULT_FAILED = 1;
    int RESULT_CANCELED = 2;

    void checkAuthorisation(SherlockFragmentActivity parentActivity, boolean fResume, AuthResultListener listener);

    public static interface AuthResultListener {

        void onAuthResult(int callingId, int resultCode);

    }
    
}
