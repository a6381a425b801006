package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;

import com.ixlavio.android.ui.v4.components.PublicCallPopupView;
import com.ixlavio.android.util.Log;

import java.util.List;

/**
 * The call-type chooser: hosts the public call popup and returns the chosen kind of call to the
 * screen that opened it (request code 10000) as "popupRetKey": 10001 followers, 10002 all
 * favourites, 10003 the selected people, 10004 a private group, 10005 closed without a choice.
 * The chosen ids stay in the static fields, where the opener reads them once its button
 * animation has ended.
 */
public class OncamPublicPopUpActivity extends OncamFragmentBaseActivity {

    private static final String TAG = OncamPublicPopUpActivity.class.getSimpleName();

    /** Ids picked in the popup: user ids, or the group id for 10004. */
    public static List<String> selectedIds = null;

    /** Ids of the people picked for a call started from the camera screens. */
    public static List<String> selectedUserIds = null;

    private PublicCallPopupView popupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(TAG, "onCreate");

        popupView = new PublicCallPopupView(this);
        setContentView(popupView);

        popupView.listener = new PublicCallPopupView.CallDispatcher() {
            @Override
            public void dispatch(int action, List<String> selectedContacts) {
                Log.DEBUG(TAG, "popup choice " + action);
                selectedIds = selectedContacts;
                selectedUserIds = selectedContacts;

                Intent result = new Intent();
                result.putExtra("popupRetKey", action);
                setResult(RESULT_OK, result);
                finish();
            }
        };
        popupView.loadContacts();
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("popupRetKey", 10005);
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
