/*
 * Collects a country and phone number, asks the user to confirm them, then requests a mobile token
 * from the app service while a preloader hides the form. Each request carries the value of
 * currentAttempt. Callbacks act only when their id still matches that value, and a 30-second
 * timeout on the shared handler increments it, so late replies are ignored. On success the
 * verification screen opens in a fresh task. A reply saying the number is in use, an error, or the
 * timeout restores the form through cancelPreloader, which also clears the timeout.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.country.Country;
import com.ixlavio.android.country.CountryAdapter;
import com.ixlavio.android.country.CountryDatabase;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamMobileRegistrationActivity;
import com.ixlavio.android.ui.v4.OncamVerificationCodeActivity;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;

public class OncamMobileRegistrationFragment extends BaseFragment {
	/**
	 * The callback compares the response bundle's "token" value with this exact text to detect a
	 * number that is already taken.
	 */
	private static final String ERROR_NUMBER_IN_USE = "Sorry, that number is already in use by a different person.";

	private static final int REQUEST_VERIFY_CODE = 111;

	private RelativeLayout preloaderLayout = null;

	private RelativeLayout rootLayout = null;
	private TextView countryCodeText;

	private EditText phoneNumberInput;

	private Fragment unusedFragment;

	private TextView loginDifferentAccountText;

	private static final String TAG = OncamMobileRegistrationFragment.class
			.getSimpleName();

	private AlertDialog confirmDialog;
	private Spinner countrySpinner;

	/**
	 * Holds only the connection timeout runnable. removeCallbacksAndMessages(null) clears it on
	 * success and in cancelPreloader.
	 */
	private Handler handler = new Handler();

	/**
	 * Id of the request whose reply is still wanted. Example: a request is sent with id 0, the
	 * timeout at 30 s raises currentAttempt to 1, a reply tagged 0 that arrives later is dropped,
	 * and the next confirm sends id 1.
	 */
	private int currentAttempt = 0;
	
	/**
	 * Set on success and never reset in this class; the timeout does nothing once it is true.
	 */
	private boolean tokenReceived = false;
	
	/**
	 * Service callback tied to one attempt id. The onResult and onError paths post their work to
	 * the UI thread because they touch views and start activities.
	 */
	private class TokenResponseCallback extends IOncamHTTPResponse.Stub {
		/**
		 * Id of the connection attempt this callback belongs to
		 */
		private int attemptId;

		public TokenResponseCallback(int attemptId) {
			this.attemptId = attemptId;
		}

		@Override
		public void onResult(boolean success, HTTPObject info, final Bundle data)
				throws RemoteException {
			FragmentActivity activity = getActivity();
			// A detached fragment has no activity, and the reply is then dropped without any UI
			// change.
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.DEBUG(TAG, "attempt: " + attemptId
							+ ", currentAttempt: " + currentAttempt);
					// Ignores replies from attempts the timeout has already abandoned.
					if (attemptId == currentAttempt) {						
						// The success flag is not read here. Any reply without a bundle or without
						// a "token" value falls to the success branch, because getString defaults
						// to "".
						if (data != null && data.getString("token", "").equals(ERROR_NUMBER_IN_USE)) {
							Log.DEBUG(TAG, "Number already in use.");
							
							NumberInUseDialogFragment
									.newInstance()
									.show(getFragmentManager(), "number_in_use_popup");
							cancelPreloader();
						} else {
							Log.DEBUG(TAG, "Success getting mobile token.");
							// Cancels the pending timeout so it cannot show the connection problem
							// dialog after navigation.
							handler.removeCallbacksAndMessages(null);
							tokenReceived = true;
							// These flags start verification in a new task and clear the existing
							// one, so Back does not return to this screen.
							startActivity(new Intent(getActivity(),
									OncamVerificationCodeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_CLEAR_TASK));
						}
					}
				}
			});

		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] info,
				Bundle data) throws RemoteException {
			// Unlike onResult, this opens verification directly, with no attempt check and no post
			// to the UI thread.
			startActivity(new Intent(getActivity(),
					OncamVerificationCodeActivity.class));

		}

		@Override
		public void onError(final ParcelableException error)
				throws RemoteException {
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.DEBUG(TAG, "attempt: " + attemptId
							+ ", currentAttempt: " + currentAttempt);
					// Only the current attempt restores the form, but the error is reported
					// through exceptionTrap even for stale attempts.
					if (attemptId == currentAttempt) {
						Log.ERROR(TAG, "Error getting mobile token.");
						cancelPreloader();
					}

					error.getException().printStackTrace();
					OncamApplication.exceptionTrap(error.getException());
				}
			});
		}
	}

	/**
	 * Set in onCreateView from CommonUtils.getUsIndexIsoItem; loadCountryList also overwrites it.
	 */
	private int defaultCountryIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses a view supplied by the base class if there is one, and otherwise inflates this
		// screen's layout.
		ViewGroup rootView = (ViewGroup) super.onCreateView(inflater,
				container, savedInstanceState);

		if (rootView == null)

			rootView = (ViewGroup) inflater.inflate(
					R.layout.v4_oncam_mobile_registration_fragment, null);

		preloaderLayout = (RelativeLayout) rootView
				.findViewById(R.id.preloaderlayout);
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootlayout);

		countrySpinner = (Spinner) rootView.findViewById(R.id.text_country);
		countryCodeText = (TextView) rootView.findViewById(R.id.country_code);
		phoneNumberInput = (EditText) rootView
				.findViewById(R.id.edit_phone_number);
		final Button doneButton = (Button) rootView
				.findViewById(R.id.button_done);
		loginDifferentAccountText = (TextView) rootView
				.findViewById(R.id.loginWithDifferentAccount);

		loginDifferentAccountText
				.setOnClickListener(new DifferentAccountClickListener());

		TextView policyLink = (TextView) rootView.findViewById(R.id.i_agree);

		policyLink.setLinkTextColor(Color.BLUE);
		policyLink.setMovementMethod(LinkMovementMethod.getInstance());

		policyLink.setText(Html.fromHtml(getString(R.string.agree_with_policy)));

		// Spinner positions index into this same list, which the selection listener reads to
		// update the code text.
		final ArrayList<Country> countries = CommonUtils
				.readIsoList(getActivity().getApplicationContext());

		CountryAdapter countryAdapter = new CountryAdapter(getActivity(),
				countries);

		defaultCountryIndex = CommonUtils.getUsIndexIsoItem();

		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setSelection(defaultCountryIndex, true);
		countryCodeText.setText(countries.get(defaultCountryIndex)
				.getIsoCode());

		countrySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long selectedId) {

						// Shows "+" followed by the entry's getIsoCode value. confirmPhoneNumber
						// uses this text as the number's prefix.
						countryCodeText.setText("+"
								+ countries.get(position).getIsoCode());

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmPhoneNumber();
			}
		});

		return rootView;
	}

	/**
	 * Reads the iso_code table sorted by the name column for the locale, taking name, dial code
	 * and iso code from columns 0, 1 and 2. The default is the row whose column 2 equals "1", or
	 * "86" in the China locale. Example: if that match is the third row read, isoList.size() is 2
	 * at that moment, so defaultCountryIndex becomes 2.
	 */
	public ArrayList<Country> loadCountryList() {
		ArrayList<Country> isoList = new ArrayList<Country>();

		// Called only for its effect; the query below goes through the static
		// CountryDatabase.readableDb.
		CountryDatabase.getInstance(getActivity().getApplicationContext());

		String countryCode = "1";

		String lang = "country_name";

		if (CommonUtils.isChinaLocaleToKeep(getActivity()
				.getApplicationContext())) {
			lang = "chinese_country_name";
			countryCode = "86";
		}

		Cursor cursor = CountryDatabase.readableDb.query("iso_code", null,
				null, null, null, null, lang);

		int chineseNameIndex = cursor.getColumnIndex("chinese_country_name");

		while (cursor.moveToNext()) {
			Country c = new Country();

			if (cursor.getString(0) != null) {
				if (CommonUtils.isChinaLocaleToKeep(getActivity()
						.getApplicationContext())) {

					c.setName(cursor.getString(chineseNameIndex).toString());
				} else {
					c.setName(cursor.getString(0).toString());
				}
			}

			if (cursor.getString(1) != null) {
				c.setDialCode(cursor.getString(1).toString());
			}

			if (cursor.getString(2) != null) {
				c.setIsoCode(cursor.getString(2).toString());
			}

			// equalsIgnoreCase returns false for a null column, so such rows never become the
			// default.
			if (countryCode.equalsIgnoreCase(cursor.getString(2))) {
				defaultCountryIndex = isoList.size();
			}

			isoList.add(c);

		}

		cursor.close();

		return isoList;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_VERIFY_CODE:

			Intent i = new Intent(getActivity(),
					OncamVerificationCodeActivity.class);
			startActivity(i);

			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void confirmPhoneNumber() {

		// Input that is empty or only whitespace is rejected. The trim applies only to this check,
		// and the untrimmed text is used afterwards.
		if (phoneNumberInput.getEditableText().toString().trim().length() == 0) {
			UiUtils.showInfoDialog(
					getString(R.string.popup_please_enter_number), null,
					getActivity(), null);

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
		
			View view = inflater.inflate(
					R.layout.v4_oncam_dialog_number_confirmation, null);

			TextView numberText = (TextView) view
					.findViewById(R.id.text_number);

			// This is the same prefix-plus-input string that is later stored as the session key.
			numberText.setText(countryCodeText.getText().toString()
					+ phoneNumberInput.getEditableText().toString());

			builder.setView(view)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									OncamSession s = OncamApplication
											.getInstance().getSession();
									// The key is set before the call because the service receives
									// this session object.
									s.setSessionKey(countryCodeText.getText()
											.toString()
											+ phoneNumberInput
													.getEditableText()
													.toString());

									try {
										// If this call throws, the exception is trapped and the
										// flow goes on: the preloader shows, and the timeout
										// restores the form after 30 s.
										OncamApplication.getInstance()
												.getService()
												.getMobileToken(
														s,
														new TokenResponseCallback(
																currentAttempt));
									} catch (Exception e) {
										OncamApplication.exceptionTrap(e);
									}
									confirmDialog.dismiss();
									
									// Assumes the host is OncamMobileRegistrationActivity. The
									// skip item stays hidden while waiting, and cancelPreloader
									// shows it again.
									if (((OncamMobileRegistrationActivity)getActivity()).skipMenuItem != null) {
										((OncamMobileRegistrationActivity)getActivity()).skipMenuItem.setVisible(false);
									}
									
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													Activity.INPUT_METHOD_SERVICE);
									// With no focused view a null token is passed.
									imm.hideSoftInputFromWindow(
											getActivity().getCurrentFocus() == null ? null
													: getActivity()
															.getCurrentFocus()
															.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
									preloaderLayout.setVisibility(View.VISIBLE);
									rootLayout.setVisibility(View.GONE);
									
									// The timeout starts only once the request has been sent and
									// the preloader is showing.
									scheduleConnectionTimeout();
								}
							})
					.setNegativeButton(R.string.edit,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									confirmDialog.dismiss();

								}
							});

			confirmDialog = builder.create();
			confirmDialog.show();
			

		}
	}
	
	/**
	 * After 30000 ms (30 s) with no token, and only while the activity is alive, this raises
	 * currentAttempt so any reply to the abandoned request is ignored, then shows a dialog and
	 * restores the form.
	 */
	private void scheduleConnectionTimeout() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!tokenReceived && getActivity() != null && !getActivity().isFinishing()) {
					Log.DEBUG(TAG, "Timeout reached before mobile token was got");
					currentAttempt++;
					ConnectionProblemDialogFragment connectionProblemDialog = ConnectionProblemDialogFragment.newInstance();
					try {
						// show throws IllegalStateException once the activity has saved its state.
						// The exception is caught here, so the preloader is still cancelled.
						connectionProblemDialog.show(getFragmentManager(), "connection_problem_popup");
					} catch (IllegalStateException ex) {
						Log.DEBUG(TAG, "No need to show connection problem popup: the activity isn't in foreground. Exception: " + ex.getMessage());
					}

					cancelPreloader();
				}
				
			}
		}, 30000);
	}
	

	private void cancelPreloader() {
		Log.TRACE(TAG, "cancelPreloader");
		// Removes the pending timeout as well, so a number-in-use reply or an error also stops the
		// timer.
		handler.removeCallbacksAndMessages(null);
		// The views are null before onCreateView has run.
		if (preloaderLayout != null && rootLayout != null) {
			preloaderLayout.setVisibility(View.GONE);
			rootLayout.setVisibility(View.VISIBLE);
		}		
		
		if (((OncamMobileRegistrationActivity)getActivity()).skipMenuItem != null) {
			((OncamMobileRegistrationActivity)getActivity()).skipMenuItem.setVisible(true);
		}
	}

	/**
	 * Sends the app state machine to the log-off state; it does nothing if the fragment is
	 * detached.
	 */
	class DifferentAccountClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {

			FragmentActivity activity = getActivity();

			if (activity != null) {
				OncamApplication.getInstance()
						.getFSM()
						.dispatchState(AppStateFlow.logOffState,
								activity);
			}
		}

	}
}
