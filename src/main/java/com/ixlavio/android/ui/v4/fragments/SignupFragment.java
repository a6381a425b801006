/*
 * Runs the sign-up screen: it validates the form, saves the entered details locally and sends a
 * signup request through the application's remote service. After a successful registration it logs
 * in with the same email and password, stores the returned user details and then opens the main
 * activity or asks the user to register a phone. The signup and login flows each have a 90-second
 * timeout, a retry count and an attempt counter. Responses are handed to the thread named by
 * MAIN_THREAD_NAME and dropped unless their captured attempt number still matches the current one.
 * When saved sign-up details exist, opening the screen prefills the form and first tries a login,
 * and a failed login of that kind continues into signup.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.SignUpInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SignupFragment extends BaseFragment {
	private static final String TAG = SignupFragment.class.getSimpleName();

	private EditText emailField, passwordField, retypePasswordField, usernameField,
			firstNameField, lastNameField;
	private Button signupButton, birthdayButton;
	private String email, username, password, retypedPassword, firstName, lastName;
	/**
	 * "-1" means no gender chosen; the spinner listener stores "1" or "0" for positions 1 and 2
	 * and "-1" for anything else.
	 */
	private String gender = "-1";

	/**
	 * selectedMonth keeps the DatePicker's zero-based month; maxBirthYear is recomputed each time
	 * the picker opens, as the current year minus 13.
	 */
	private int selectedYear = 0, selectedMonth = 0, selectedDay = 0,
			maxBirthYear;
	private RelativeLayout preloaderLayout = null;
	private RelativeLayout rootLayout = null;
	/**
	 * Signup and login use separate handlers so that removeCallbacksAndMessages(null) on one
	 * cancels only that flow's pending timeout and leaves the other's runnable in place.
	 */
	private Handler signupTimeoutHandler = new Handler();
	private Handler loginTimeoutHandler = new Handler();
	/**
	 * The attempt counters are increased only by the timeout runnables. Each response listener
	 * captures the value at request time, so a late reply to a request that has already timed out
	 * no longer matches and is ignored.
	 */
	private int signupAttempt = 0, loginAttempt = 0;
	/**
	 * The timeout runnables check these flags and do nothing once the matching response has
	 * succeeded.
	 */
	private boolean signupSucceeded = false, loginSucceeded = false;
	/**
	 * With maxRetries at 2, one flow can send up to three requests before the connection-problem
	 * popup appears: the first request plus two retries, each after a 90-second wait.
	 */
	private int signupRetries = 0, loginRetries = 0, maxRetries = 2;
	private ConnectionDetector connectionDetector = new ConnectionDetector();

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The base fragment may supply the view; only when it returns null is the signup layout
		// inflated here. Inflating with a null parent means the root element's layout parameters
		// are not applied.
		ViewGroup v = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);
		if (v == null) {
			v = (ViewGroup) inflater.inflate(
					R.layout.v4_oncam_signup_fragment, null);
		}
		preloaderLayout = (RelativeLayout) v
				.findViewById(R.id.preloaderlayout);
		rootLayout = (RelativeLayout) v.findViewById(R.id.rootlayout);

		emailField = (EditText) v.findViewById(R.id.v4_oncam_signup_email);
		passwordField = (EditText) v
				.findViewById(R.id.v4_oncam_signup_password);
		// Both password fields use the inner masking transformation, so every typed character is
		// displayed as an asterisk.
		passwordField
				.setTransformationMethod(new PasswordMaskTransformation());
		retypePasswordField = (EditText) v
				.findViewById(R.id.v4_oncam_signup_retype_password);
		retypePasswordField
				.setTransformationMethod(new PasswordMaskTransformation());
		usernameField = (EditText) v
				.findViewById(R.id.v4_oncam_signup_username);
		firstNameField = (EditText) v
				.findViewById(R.id.v4_oncam_signup_first_name);
		lastNameField = (EditText) v
				.findViewById(R.id.v4_oncam_signup_last_name);
		birthdayButton = (Button) v.findViewById(R.id.v4_oncam_signup_birthday);
		Spinner genderSpinner = (Spinner) v
				.findViewById(R.id.v4_oncam_signup_gender);
		signupButton = (Button) v.findViewById(R.id.v4_oncam_signup_button);
		emailField.setHintTextColor(getResources().getColor(
				R.color.graycolor));
		passwordField.setHintTextColor(getResources().getColor(
				R.color.graycolor));
		retypePasswordField.setHintTextColor(getResources().getColor(
				R.color.graycolor));
		usernameField.setHintTextColor(getResources().getColor(
				R.color.graycolor));
		firstNameField.setHintTextColor(getResources().getColor(
				R.color.graycolor));
		lastNameField.setHintTextColor(getResources().getColor(
				R.color.graycolor));
		// populate the gender spinner
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this.getActivity(), R.array.genders,
				R.layout.select_gender_spinner_title);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);
		genderSpinner.setOnItemSelectedListener(new GenderSpinnerListener());

		// birthday picker dialog listeners
		birthdayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				// The picker opens on January 1 of the latest year allowed for a 13-year-old
				// (month argument 0, day argument 1).
				maxBirthYear = c.get(Calendar.YEAR) - 13;

				new DatePickerDialog(SignupFragment.this.getActivity(),
						dateSetListener, maxBirthYear, 0, 1).show();
			}
		});
		// sign up button
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a button press resets the retry counts. Retries triggered by the timeout
				// call attemptSignup directly, so they share the counts from this press.
				signupRetries = 0;
				loginRetries = 0;
				attemptSignup();
			}
		});

		// check whether signup details were saved earlier
		SignUpInfo signupinfo = SignUpInfo
				.loadSignupInfo(getActivity());
		// The details saved by an earlier signup attempt are used only if all five values are
		// present; otherwise the form stays empty.
		if (signupinfo != null) {
			String un = signupinfo.getUsername();
			String em = signupinfo.getEmail();
			String ps = signupinfo.getPass();
			String fn = signupinfo.getFirstName();
			String ln = signupinfo.getLastName();
			if (un != null && em != null && ps != null && fn != null
					&& ln != null) {
				usernameField.setText(un);
				emailField.setText(em);
				passwordField.setText(ps);
				retypePasswordField.setText(ps);
				firstNameField.setText(fn);
				lastNameField.setText(ln);
				// try to log in with the saved details
				if (connectionDetector.isConnectingToInternet()) {
					// loginWithEmail reads the email and password fields, so they must be set
					// first. Passing true shows the preloader and marks this as the saved-details
					// login, whose failure falls through to attemptSignup.
					email = em;
					password = ps;
					loginWithEmail(true);
				}
			}
		}
		return v;
	}

	/**
	 * Needs a live remote service; without one the activity is finished and the app moves to the
	 * reopen state. Nothing is sent when validateInputs rejects the form, and in that case the
	 * alert it shows is the only feedback.
	 */
	private void attemptSignup() {
		if (OncamApplication.getInstance().getService() != null) {
			if (validateInputs()) {
				// The button stays unclickable until a signup failure, or the timeout giving up,
				// makes it clickable again.
				signupButton.setClickable(false);
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus can be null, in which case a null window token is passed instead
				// of dereferencing it.
				imm.hideSoftInputFromWindow(
						getActivity().getCurrentFocus() == null ? null
								: getActivity().getCurrentFocus()
										.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				// show the preloading screen
				preloaderLayout.setVisibility(RelativeLayout.VISIBLE);
				rootLayout.setVisibility(RelativeLayout.GONE);
				// The timeout is posted before the remote call, so it still fires and retries even
				// if the call throws RemoteException, which is only printed.
				startSignupTimeout();

				// birthday and gender are sent as fixed values
				selectedDay = 1;selectedMonth = 1;selectedYear = 1990;gender="0";
				
				// make the api call to sync new user
				try {
					TelephonyManager telephonyManager = (TelephonyManager) getActivity()
							.getSystemService(Context.TELEPHONY_SERVICE);
					String deviceId = telephonyManager.getDeviceId();
					String imei = telephonyManager.getDeviceId();
					// The details are saved before the request goes out, so a later visit to this
					// screen can prefill the form and try logging in with them.
					SignUpInfo.saveSignupInfo(getActivity(), new SignUpInfo(
							username, email, password, firstName, lastName));
					// The month is sent as selectedMonth + 1, turning the zero-based value into
					// one-based. The listener captures the current signupAttempt so that replies
					// from superseded requests are discarded.
					OncamApplication
							.getInstance()
							.getService()
							.signupOncam(
									username,
									email,
									password,
									firstName,
									lastName,
									selectedDay,
									(selectedMonth + 1),
									selectedYear,
									gender,
									deviceId,
									imei,
									"",
									new SignupResponseListener(signupAttempt));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.ERROR(TAG,
					"The webservices process has not been initialized properly or has been killed");
			moveToReopenState();
		}
	}

	/**
	 * Validates the picked birthday against the 13-year minimum and shows it on the button as
	 * MM/dd/yyyy followed by a space.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			selectedYear = year;
			selectedMonth = monthOfYear;
			selectedDay = dayOfMonth;
			// A year after maxBirthYear clears both the selection and the button text. A year
			// equal to or before it is checked to the day by calculateAge; when that check fails,
			// an alert is shown and the button text is left as it was.
			if (selectedYear <= maxBirthYear) {
				if (calculateAge(selectedYear, selectedMonth, selectedDay) >= 13) {
					// Month and day are zero-padded to two digits. For example, month index 2 and
					// day 5 give "03/05/", followed by the year and a space.
					if (selectedMonth + 1 < 10 && selectedDay < 10)
						birthdayButton.setText("0" + (selectedMonth + 1) + "/"
								+ "0" + selectedDay + "/" + selectedYear + " ");
					else if (selectedMonth + 1 < 10 && selectedDay >= 10)
						birthdayButton.setText("0" + (selectedMonth + 1) + "/"
								+ selectedDay + "/" + selectedYear + " ");
					else if (selectedDay < 10 && selectedMonth + 1 >= 10)
						birthdayButton.setText((selectedMonth + 1) + "/" + "0"
								+ selectedDay + "/" + selectedYear + " ");
					else
						birthdayButton.setText((selectedMonth + 1) + "/"
								+ selectedDay + "/" + selectedYear + " ");
				} else {
					showResourceAlert(R.string.age_alert, "", false);
				}
			} else {
				birthdayButton.setText("");
				selectedYear = 0;
				selectedMonth = 0;
				selectedDay = 0;
				showResourceAlert(R.string.age_alert, "", false);
			}

		}

	};

	/**
	 * Takes birthMonth as zero-based, as GregorianCalendar expects. The age is the difference in
	 * years, minus one if this year's birthday is still ahead. For example, with the same birth
	 * month as today, a birth day of 10 and today the 9th, sameMonthLaterDay is true and one year
	 * is subtracted.
	 */
	private static int calculateAge(int birthYear, int birthMonth, int birthDay) {
		Calendar cal = new GregorianCalendar(birthYear, birthMonth,
				birthDay);
		Calendar today = new GregorianCalendar();

		// Get age based on difference in years
		int age = today.get(Calendar.YEAR)
				- cal.get(Calendar.YEAR);

		// if this year's birthday has not been reached yet, subtract 1
		// from the age
		boolean laterMonth = cal.get(Calendar.MONTH) > today
				.get(Calendar.MONTH);
		boolean sameMonthLaterDay = cal.get(Calendar.MONTH) == today
				.get(Calendar.MONTH)
				&& cal.get(Calendar.DAY_OF_MONTH) > today
						.get(Calendar.DAY_OF_MONTH);

		return laterMonth || sameMonthLaterDay ? age - 1 : age;
	}

	/**
	 * Masks every character of a password field's display as '*' while keeping the real text in
	 * the field.
	 */
	public class PasswordMaskTransformation extends
			PasswordTransformationMethod {
		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return new MaskedCharSequence(source);
		}

		/**
		 * length matches the wrapped text so the cursor and selection positions line up with the
		 * real characters, while charAt always returns the mask character.
		 */
		private class MaskedCharSequence implements CharSequence {

			private CharSequence wrappedText;

			public MaskedCharSequence(CharSequence text) {
				this.wrappedText = text;
			}

			public char charAt(int index) {
				return '*'; // every character is shown as an asterisk
			}

			public int length() {
				return this.wrappedText.length();
			}

			public CharSequence subSequence(int start, int end) {
				return this.wrappedText.subSequence(start, end);
			}
		}

	};

	/**
	 * Maps the spinner position to the gender code sent with signup; position 0, and any position
	 * other than 1 or 2, means no selection.
	 */
	private class GenderSpinnerListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			((TextView) parent.getChildAt(0)).setTextColor(0xff999999);
			if (position == 1)
				gender = "1";
			else if (position == 2)
				gender = "0";
			else
				gender = "-1";
			Log.DEBUG(TAG, "User selected gender "
					+ (String) parent.getItemAtPosition(position) + " (" + gender
					+ ") in the dropdown list");
		}

		public void onNothingSelected(AdapterView<?> parent) {
			gender = "-1";
			Log.DEBUG(TAG, "User unselected gender from the dropdown list");
		}
	}

	/**
	 * Shows a non-cancelable alert built from a string resource, formatting strToAppend into it
	 * when that string is non-empty. When retryLogin is true, OK starts a login without the
	 * preloader; registration success uses this. The dialog is built on the parent activity when
	 * the host activity is embedded in one, and nothing is shown once the fragment is detached.
	 */
	private void showResourceAlert(int errorStringResourceId, String strToAppend, final boolean retryLogin) {
		if(getActivity() != null) {
			AlertDialog.Builder builder;
			if (getActivity().getParent() == null)
				builder = new AlertDialog.Builder(getActivity());
			else
				builder = new AlertDialog.Builder(getActivity().getParent());

			builder.setCancelable(false);
	
			if(strToAppend != null && strToAppend.length() > 0)
				builder.setMessage(getString(errorStringResourceId, strToAppend));
			else
				builder.setMessage(errorStringResourceId);
	
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(retryLogin) {
								loginWithEmail(false);
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Shows a non-cancelable alert with the given text. If finishOnOk is true, OK finishes the
	 * host activity instead of only dismissing the dialog; the invalid-login alert uses this.
	 */
	private void showMessageAlert(String errorDescription,
			final boolean finishOnOk) {

		if (getActivity() != null) {
			AlertDialog.Builder builder;
			if (getActivity().getParent() == null)
				builder = new AlertDialog.Builder(getActivity());
			else
				builder = new AlertDialog.Builder(getActivity().getParent());

			builder.setCancelable(false);

			builder.setMessage(errorDescription);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (finishOnOk)
								getActivity().finish();
							else
								dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Each call posts a new runnable, and a retry posts the next one through attemptSignup.
	 * cancelSignupPreloader removes all of them.
	 */
	private void startSignupTimeout() {
		// If no signup response arrives within 1 min 30 sec, the signup is
		// retried, or the connection problem popup is shown once the
		// retries are used up

		signupTimeoutHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// check if the timeout was reached before the response for
				// webservice API. If it was, give error, or try
				// again
				if (!signupSucceeded) {
					// When the activity is gone or finishing, the timeout ends with no retry and
					// no popup.
					if (getActivity() != null && !getActivity().isFinishing()) {
						// timeout reached before signup established
						Log.DEBUG(TAG,
								"Timeout reached before signup established");
						// The counter is increased before retrying so that the reply to the
						// timed-out request, which carries the old number, is ignored.
						signupAttempt++;
						// Tracing maxRetries 2: the first timeout sets signupRetries to 1 and
						// retries, the second sets it to 2 and retries, and the third shows the
						// popup, about 270 seconds after the press.
						if (signupRetries < maxRetries) {
							signupRetries++;
							attemptSignup();
						} else {
							ConnectionProblemDialogFragment cpdf = ConnectionProblemDialogFragment
									.newInstance();
							try {
								cpdf.show(SignupFragment.this.getFragmentManager(),
										"connection_problem_popup");
							} catch (IllegalStateException e) {
								Log.DEBUG(
										TAG,
										"No need to show connection problem popup: the activity isn't in foreground. Exception: "
												+ e.getMessage());
							}
							signupButton.setClickable(true);
							cancelSignupPreloader();
						}
					}
				}

			}
		}, 90 * 1000);
	}

	/**
	 * Cancels preloader screen
	 */
	private void cancelSignupPreloader() {
		Log.TRACE(TAG, "cancelPreloader");
		// Clearing every pending signup timeout stops a retry or popup from appearing after the
		// preloader has already been dismissed.
		signupTimeoutHandler.removeCallbacksAndMessages(null);
		if (preloaderLayout != null && rootLayout != null) {
			preloaderLayout.setVisibility(RelativeLayout.GONE);
			rootLayout.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	/**
	 * showPreloader is true only for the saved-details login at startup and false for the login
	 * after a successful registration. The listener receives it as isEmailLogin and uses it to
	 * choose between falling back to signup and showing the invalid-login alert. A missing service
	 * sends the app to the reopen state.
	 */
	private void loginWithEmail(final boolean showPreloader) {

		if (OncamApplication.getInstance().getService() != null) {
			if (showPreloader && preloaderLayout != null
					&& rootLayout != null) {
				preloaderLayout.setVisibility(RelativeLayout.VISIBLE);
				rootLayout.setVisibility(RelativeLayout.GONE);
			}
			startLoginTimeout(showPreloader);

			Log.DEBUG(TAG, "Trying to login user via email");
			try {
				// The session token request and the login share one try block, so a
				// RemoteException from the first call also skips the login.
				OncamApplication.getInstance().getService()
						.requestSessionToken(0);
				OncamApplication
						.getInstance()
						.getService()
						.login(email, password,
								new LoginResponseListener(loginAttempt,
										showPreloader));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.ERROR(TAG,
					"The webservices process has not been initialized properly or has been killed");
			moveToReopenState();
		}
	}

	/**
	 * Handles login replies for one attempt number. isEmailLogin carries loginWithEmail's
	 * showPreloader flag.
	 */
	private class LoginResponseListener extends IOncamHTTPResponse.Stub {
		// logic to allow only one login response to be processed, even if
		// multiple login requests are sent in parallel
		private int attemptNumber;
		private boolean isEmailLogin;

		public LoginResponseListener(int attemptNumber, boolean isEmailLogin) {
			this.attemptNumber = attemptNumber;
			this.isEmailLogin = isEmailLogin;
		}

		@Override
		public void onResult(boolean success, final HTTPObject object,
				Bundle metaInfo) throws RemoteException {

			// Stub callbacks run on a binder thread, so the handling is posted to the thread named
			// by MAIN_THREAD_NAME before any UI or fragment fields are touched.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
					new Runnable() {
						public void run() {
							Log.DEBUG(TAG, "attempt: " + attemptNumber
									+ ", currentAttemptForLogin: " + loginAttempt);
							if (attemptNumber == loginAttempt) {
								Log.DEBUG(TAG, "Success logging in user via email");
								// remove the saved signup details
								SignUpInfo.clearSigupInfo(OncamApplication.getInstance());
								loginTimeoutHandler.removeCallbacksAndMessages(null);

								// Setting loginSucceeded makes any login timeout still queued do
								// nothing.
								loginSucceeded = true;

								UserInfo u = (UserInfo) object;
								OncamApplication.getInstance().getSession().setUserInfo(u);

								AppPreferences ap = new AppPreferences();

								// Each value is written through its own editor and committed
								// separately.
								ap.edit().putInt("signedInByEmailUserId", u.getUserId()).commit();
								ap.edit().putString("signedInByEmailName", u.getRealname()).commit();
								ap.edit().putString("signedInByEmailJabber", u.getJabberPassword()).commit();

								// move to the main screen
								if (u.getPhoneRegistered()) {
									Log.DEBUG(TAG, "User is phone registered");
									if (getActivity() != null) {
										startActivity(new Intent(
												getActivity(),
												OncamMainActivity.class)
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
														| Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK));
										getActivity().finish();
									}
								} else {
									Log.DEBUG(TAG, "User isn't phone registered");
									// phone isn't registered so need to ask
									// user
									// to register phone
									if (getActivity() != null) {
										FragmentManager fm = getActivity().getFragmentManager();
										// The dialog's argument is the inverse of getFbLink: true
										// for users without a Facebook link.
										ForceSyncDialog settingsDialog = ForceSyncDialog.newInstance(u.getFbLink() ? false : true);
										Log.DEBUG(TAG, "Displaying popup asking to register mobile number to email logged in " + (u.getFbLink() ? "fb linked" : "not fb linked") + " user.");
										settingsDialog.setCancelable(false);
										settingsDialog.show(fm, "fragment_edit_name");
									}
								}
							}
						}
					});
		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] arg1,
				Bundle metaInfo) throws RemoteException {
		}

		@Override
		public void onError(final ParcelableException exception)
				throws RemoteException {
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
					new Runnable() {
						public void run() {
							Log.DEBUG(TAG, "attempt: " + attemptNumber
									+ ", currentAttemptForLogin: " + loginAttempt);
							if (attemptNumber == loginAttempt) {
								// a failed login with the saved details
								// continues with the signup
								if (isEmailLogin) {
									// cancel the preloader
									cancelLoginPreloader();
									attemptSignup();
								} else {
									Log.DEBUG(
											TAG,
											"Invalid email login attempt.");
									cancelLoginPreloader();

									if (getActivity() != null) {
										// show the error
										if (connectionDetector.checkConnectionWithFailureMessage()) {
											showMessageAlert(
													getString(R.string.invalid_login_alert),
													true);
										}

										// The stack trace is printed only when the exception text
										// contains the invalid-login message.
										if (exception
												.toString()
												.contains(
														SignupFragment.this.getResources()
																.getString(
																		R.string.invalid_login_alert))) {
											exception.getException()
													.printStackTrace();
										}
									}
								}
							}
						}
					});
		}
	}

	/**
	 * Handles signup replies for one attempt number. Success is judged by the bundle's "response"
	 * string, not by the success flag.
	 */
	private class SignupResponseListener extends IOncamHTTPResponse.Stub {
		// logic to allow only one response to be processed, even if
		// multiple requests are sent in parallel
		private int attemptNumber;

		public SignupResponseListener(int attemptNumber) {
			this.attemptNumber = attemptNumber;
		}

		@Override
		public void onResult(boolean success, HTTPObject object, final Bundle bundle)
				throws RemoteException {
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
					new Runnable() {
						public void run() {
							Log.DEBUG(TAG, "attempt: " + attemptNumber
									+ ", currentAttempt: " + signupAttempt);
							// A missing bundle leaves the response empty. Any text other than the
							// exact success message counts as a failure and is shown to the user
							// as the alert text.
							if (attemptNumber == signupAttempt) {
								Log.DEBUG(TAG, "checking response of signup");
								String response = "";
								if (bundle != null) {
									response = bundle.getString("response", "");
								}
								Log.DEBUG(TAG, "Response from server: "
										+ response);
								if (response != null
										&& response.equals("Successfully Registered.")) {
									Log.DEBUG(TAG, "successfully registered");
									signupTimeoutHandler
											.removeCallbacksAndMessages(null);
									// On success the preloader is left visible. The alert's OK
									// button starts loginWithEmail(false), and the preloader is
									// only hidden if that login later fails or times out.
									signupSucceeded = true;
									showResourceAlert(
											R.string.register_success_alert, "", true);
								} else {
									Log.WARNING(TAG,
											"not successfully registered");
									signupButton.setClickable(true);
									cancelSignupPreloader();
									showMessageAlert(response, false);
								}
							}
						}
					});
		}

		@Override
		public void onBulkResult(boolean success, HTTPObject[] arg1,
				Bundle metaInfo) throws RemoteException {
		}

		@Override
		public void onError(ParcelableException exception)
				throws RemoteException {
			// The stack trace is printed on the binder thread before the attempt check, so it also
			// appears for stale replies.
			exception.getException().printStackTrace();
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
					new Runnable() {
						public void run() {
							Log.DEBUG(TAG, "attempt: " + attemptNumber
									+ ", currentAttempt: " + signupAttempt);
							if (attemptNumber == signupAttempt) {
								Log.ERROR(TAG, "not successfully registered");
								signupButton.setClickable(true);
								cancelSignupPreloader();
								// The error alert is shown only when the connection check passes.
								if (connectionDetector.checkConnectionWithFailureMessage()) {
									showResourceAlert(R.string.error_alert, "",
											false);
								}
							}
						}
					});
		}
	}

	/**
	 * Starts the login timeout. If the user has not been logged in within
	 * 1 min 30 sec, the login is retried, or the connection problem popup is
	 * shown once the retries are used up
	 */
	private void startLoginTimeout(final boolean showPreloader) {
		Log.TRACE(TAG, "");
		loginTimeoutHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// check if the timeout was reached before the response for
				// webservice API. If it was, try again
				if (!loginSucceeded) {

					if (getActivity() != null && !getActivity().isFinishing()) {
						// timeout reached before login established
						Log.DEBUG(TAG,
								"Timeout reached before email login established");
						// The increase makes the in-flight LoginResponseListener stale. Retries
						// reuse showPreloader, so a saved-details login still falls back to signup
						// after a retry.
						loginAttempt++;
						if (loginRetries < maxRetries) {
							loginRetries++;
							loginWithEmail(showPreloader);
						} else {
							ConnectionProblemDialogFragment cpdf = ConnectionProblemDialogFragment
									.newInstance();
							try {
								cpdf.show(SignupFragment.this.getFragmentManager(),
										"connection_problem_popup");
							} catch (IllegalStateException e) {
								Log.DEBUG(
										TAG,
										"No need to show connection problem popup: the activity isn't in foreground. Exception: "
												+ e.getMessage());
							}
							// Once the retries are used up, the preloader is hidden with no signup
							// fallback; the signup button's clickable state is not changed here.
							cancelLoginPreloader();
						}
					}
				}
			}
		}, 90 * 1000);
	}

	/**
	 * Cancels preloader screen
	 */
	private void cancelLoginPreloader() {
		Log.TRACE(TAG, "");
		// Clears every pending login timeout so that none of them can retry or show the popup
		// later.
		loginTimeoutHandler.removeCallbacksAndMessages(null);
		if (preloaderLayout != null && rootLayout != null) {
			preloaderLayout.setVisibility(RelativeLayout.GONE);
			rootLayout.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	/**
	 * Trims every field and writes the trimmed text back into the form, then checks the fields in
	 * a fixed order. The first failing check shows one alert, usually moves focus to that field,
	 * and the method returns false. Passing values leave the trimmed strings in the fields that
	 * attemptSignup sends.
	 */
	private boolean validateInputs() {
		boolean valid = false;
		email = emailField.getText().toString().trim();
		username = usernameField.getText().toString().trim();
		password = passwordField.getText().toString().trim();
		retypedPassword = retypePasswordField.getText().toString().trim();
		firstName = firstNameField.getText().toString().trim();
		lastName = lastNameField.getText().toString().trim();
		emailField.setText(email);
		usernameField.setText(username);
		passwordField.setText(password);
		retypePasswordField.setText(retypedPassword);
		firstNameField.setText(firstName);
		lastNameField.setText(lastName);

		if (firstName.length() == 0) {
			showResourceAlert(R.string.fname_length_zero_alert, "", false);
			firstNameField.requestFocus();
		} else if (firstName.indexOf(" ") != -1) {
			showResourceAlert(R.string.fname_space_alert, "", false);
			firstNameField.requestFocus();
		} else if (!CommonUtils.isValidFirstLastName(firstName)) {
			showResourceAlert(R.string.fname_length_validation_alert, "", false);
			firstNameField.requestFocus();
		} else if (lastName.length() == 0) {
			showResourceAlert(R.string.lname_length_zero_alert, "", false);
			lastNameField.requestFocus();
		} else if (lastName.indexOf(" ") != -1) {
			showResourceAlert(R.string.lname_space_alert, "", false);
			lastNameField.requestFocus();
		} else if (!CommonUtils.isValidFirstLastName(lastName)) {
			showResourceAlert(R.string.lname_length_validation_alert, "", false);
			lastNameField.requestFocus();
		} else if (username.length() < 1 || username.length() > 15) {
			showResourceAlert(R.string.user_name_length_alert, "", false);
			usernameField.requestFocus();
		} else if (!(username.indexOf(" ") == -1)) {
			showResourceAlert(R.string.user_name_space_alert, "", false);
		} else if (!CommonUtils.isValidName(username)) {
			showResourceAlert(R.string.user_name_validation_alert, "", false);
		} else if (!CommonUtils.isValidEmail(email)) {
			showResourceAlert(R.string.email_client_length_zero_alert, "", false);
			emailField.requestFocus();
		} else if (password.length() <= 5 || password.length() > 20) {
			showResourceAlert(R.string.pass_length_zero_alert, "", false);
			passwordField.requestFocus();
		} else if (!CommonUtils.isCheckValidString(
				CommonUtils.Regex_Format_Password, password)) {
			showResourceAlert(R.string.pass_validation_alert, "", false);
			passwordField.requestFocus();
		} else if (!retypedPassword.equals(password)) {
			showResourceAlert(R.string.pass_not_equal, "", false);
			retypePasswordField.requestFocus();
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Finishes the activity and moves the app to the reopen state
	 */
	private void moveToReopenState() {
		// Requires an attached fragment. The application object is read before finish() so the
		// state machine can still be reached afterwards.
		OncamApplication app = (OncamApplication) getActivity()
				.getApplication();
		getActivity().finish();
		app.getFSM().dispatchState(AppStateFlow.reOpenState);

		Log.DEBUG(TAG, "Moving to reopen state");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.TRACE(TAG, "");

		// Checked on every resume, because the remote service can go away while the screen is in
		// the background.
		if (OncamApplication.getInstance().getService() == null) {
			Log.ERROR(TAG,
					"The webservices process has not been initialized properly or has been killed");
			moveToReopenState();
		}

	}
}
