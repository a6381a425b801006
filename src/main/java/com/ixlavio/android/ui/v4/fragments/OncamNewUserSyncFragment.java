/*
 * Shows the new-user screen with two ways to link the account: Facebook, handled by the host
 * activity, or a mobile number, which opens the registration activity. When
 * CommonUtils.isChinaLocale is true, the Facebook button and the "or" text are hidden, the prompt
 * changes to the phone-only message, and the Facebook button gets no listener. The mobile button
 * is wired in every case.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamMobileRegistrationActivity;
import com.ixlavio.android.ui.v4.OncamNewUserSyncActivity;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

public class OncamNewUserSyncFragment extends BaseFragment {
	private final static String TAG = OncamNewUserSyncFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Reuses a view supplied by the base class if there is one, and otherwise inflates this
		// screen's layout.
		ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		Log.TRACE(TAG, "onCreateView");
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.v4_oncam_new_user_sync_fragment,
					null);
		}

        // Common button initializer
		Button syncWithFBButton = (Button) rootView.findViewById(R.id.v4_sync_with_fb_button);

        Button syncWithMobileButton = (Button) rootView.findViewById(R.id.v4_sync_with_mobile_button);

        // In the China locale the Facebook option is hidden rather than disabled, and the prompt
        // text is swapped.
        if (CommonUtils.isChinaLocale(getActivity())) {
            syncWithFBButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.v4_text_or).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.v4_text_link_fb_or_phone)).setText(R.string.msg_link_phone);
        } else {
            syncWithFBButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Assumes the host activity is OncamNewUserSyncActivity, which runs the
                    // Facebook flow.
                    Log.TRACE(TAG, "User clicked sync with FB button");
                    ((OncamNewUserSyncActivity) getActivity()).startFacebookSync();

                }
            });
        }

		syncWithMobileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Log.TRACE(TAG, "User clicked sync with mobile button");
				// Opens mobile registration in a new task and clears the current one, so Back does
				// not return to this screen.
				Intent i = new Intent(getActivity(),
                        OncamMobileRegistrationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		});

		return rootView;
	}
}
