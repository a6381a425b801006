/*
 * Collects a country and phone number, asks the user to confirm it, then requests a verification
 * token and hands off to OncamTokenValidation. The screen switches between a phone-entry view and
 * a searchable country list by toggling the visibility of one set of layouts in showPhoneEntry and
 * showCountryList. dialCode is the state that country selection, heading updates and the request
 * all share. It starts empty, is preset from the network country when the country table has a
 * match, and is replaced on each list pick. The request stores dialCode plus number as the session
 * key, and the token screen's result decides in onActivityResult whether this screen finishes.
 */
package com.ixlavio.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.country.Country;
import com.ixlavio.android.country.CountryAdapter;
import com.ixlavio.android.country.CountryDatabase;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class OncamPhoneVerification extends OncamBaseActivity{
	private TextView headingView;
	private LinearLayout numberLayout;
	private LinearLayout numberLabelLayout;
	private EditText searchField;
	private LinearLayout countryListLayout;
	private LinearLayout countryLabelLayout;
	private LinearLayout countryLayout;
	private View dividerView;
	private RelativeLayout headerLayout;
	private TextView countryNameView;
	private Button skipButton;
	private Button okButton;
	private EditText phoneField;
	private ProgressBar progressBar;
	/**
	 * Request code for the token screen; onActivityResult only reacts to results that carry it.
	 */
	public static	final	int		REQUEST_CODE_TOKEN	= 1;
    /**
     * Static, so every instance shares it; onPostCreate replaces it with the list given to the
     * adapter, and the item click handler reads the picked country from it by position.
     */
    public static	List<Country> countryList	= new ArrayList<Country>();
    ListView countryListView;
    /**
     * Holds "+" followed by the chosen country's code, or the empty string until a country is
     * chosen; the OK check treats anything shorter than two characters as no country.
     */
    String dialCode="";
   
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views are looked up here, before onPostCreate wires their listeners, so every field is
		// set before any handler can run.
		setContentView(R.layout.ph_verification);
		phoneField = (EditText)findViewById(R.id.phnumber);
        searchField = (EditText)findViewById(R.id.search);
        countryNameView = (TextView)findViewById(R.id.Country);
        progressBar = (ProgressBar)findViewById(R.id.loader);
        countryListView = (ListView)findViewById(R.id.myListView);
        headingView = (TextView)findViewById(R.id.Heading);
        headerLayout = (RelativeLayout)findViewById(R.id.layout_header);
        countryListLayout = (LinearLayout)findViewById(R.id.layout_list);
        countryLabelLayout = (LinearLayout)findViewById(R.id.layout_test_before_country_name);
        countryLayout = (LinearLayout)findViewById(R.id.layout_country_name);
        numberLabelLayout = (LinearLayout)findViewById(R.id.layout_text_before_number);
        numberLayout = (LinearLayout)findViewById(R.id.layout_number);
        dividerView = findViewById(R.id.line);
        okButton = (Button)findViewById(R.id.ok);
        skipButton = (Button)findViewById(R.id.skp);
		
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty or bare "+" dial code fails here; a picked country gives at least
				// "+" and one digit, e.g. "+1" of length 2.
				if (dialCode.trim().length() < 2){
					showMessageDialog(R.string.select_country_prompt);
					return;
				}
				// A number of fewer than two characters is rejected here; format checking of the
				// full number happens in requestMobileToken.
				if (phoneField.getText().toString().trim().length() < 2){
					showMessageDialog(R.string.enter_phoneno_prompt);
					return;
				}

				requestMobileToken();
			
			}
		});
		
				
		phoneField.addTextChangedListener(new TextWatcher() {  
	    
          
	        public void afterTextChanged(Editable s) {
	        }          
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }          
	        // Refreshes the heading on every keystroke so it mirrors dialCode and the typed
	        // number.
	        public void onTextChanged(CharSequence s, int start, int before, int count) { 
	        	updateHeading();
	        }          
	    });
		
		phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Pressing Done on the keyboard runs the same validation and request path as the
	            // OK button.
	            if(actionId==EditorInfo.IME_ACTION_DONE){
	                return okButton.performClick();
	            }
	            return false;	           
	        }
	    });
		
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				UiUtils.hideSoftKeyboard(OncamPhoneVerification.this, phoneField);
				// Goes through onBackPressed, so skipping while the country list is shown returns
				// to phone entry; otherwise the screen finishes with RESULT_CANCELED.
				onBackPressed();
			}
		});
		
		countryNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryList();		
			}
			});
	
		
		
		
		// The adapter and the static countryList are given the same list returned by
		// CommonUtils.readIsoList.
		ArrayList<Country> countries = CommonUtils.readIsoList(getApplicationContext());
		
		
		    countryList = countries;
	       
	        final CountryAdapter adapter = new CountryAdapter(OncamPhoneVerification.this, countries);
	        countryListView.setAdapter(adapter);

	        searchField.addTextChangedListener(new TextWatcher()
	        {
				@Override
				public void afterTextChanged(Editable arg0)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Filters the country list view by the search text on every change.
					adapter.getFilter().filter(s.toString());
					
				}
	
	        	
			});

	      
	        
	        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	             
	            	  countryNameView.setText(countryList.get(position).getName());
	                  // The dial code is built from the item's ISO-code field with a "+" prefix,
	                  // and the heading is refreshed at once so it shows the new prefix with any
	                  // number already typed.
	                  dialCode="+"+ countryList.get(position).getIsoCode();
	                  updateHeading();
	                UiUtils.hideSoftKeyboard(OncamPhoneVerification.this, phoneField);
	                // Hides the keyboard and swaps the list back out for the phone-entry view.
	                showPhoneEntry();
	            }
	        });

			// Preselects a country from the network's country ISO, looked up case-insensitively in
			// the country table; with no match the name view and dialCode keep their earlier
			// values.
			TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			
			
			String	country = manager.getNetworkCountryIso();
			String	info = findCountryInfo(country);
			if (info != null) {
				// info has the form name + "," + code, as built by findCountryInfo, so parts[1]
				// becomes the dial code after the "+".
				String[] parts = info.split(",");
				countryNameView.setText(parts[0]);
				dialCode="+"+parts[1];
				
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// setResult(resultCode) runs first so this screen forwards the token screen's result;
		// RESULT_CANCELED (from Edit or Back there) falls through the switch without finishing,
		// which leaves the user here to change the number.
		if (requestCode == REQUEST_CODE_TOKEN) {
			setResult(resultCode);
			switch (resultCode) {
			case Activity.RESULT_OK:
				finish();
				break;
			
			// The skip code (1) is replaced by RESULT_CANCELED before finishing, so callers of
			// this screen see a skip as a cancel.
			case OncamTokenValidation.SKIP_RESULT_CODE:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			}
		}
	}
		

	

	// ========================================================
	private void updateHeading() {
		
		String phoneNumber = phoneField.getText().toString();
		// An empty or whitespace-only number shows the default heading instead of a bare dial
		// code.
		if (phoneNumber.trim().isEmpty()) {
			headingView.setText(getString(R.string.mobile_verification_header));
		} else {
			// Trimming drops the leading space when no country is chosen yet: "" + " " + "123"
			// becomes "123".
			String	text = dialCode + " " + phoneNumber;
			headingView.setText(text.trim());
		}
	}

	// ========================================================
	public void	requestMobileToken()	{
		final String	phoneNumber = phoneField.getText().toString().trim();
		// Validation runs on the full international form, e.g. "+49" + "1234567" as "+491234567".
		String item = dialCode + phoneNumber;
		if (!CommonUtils.isValidPhoneNumber(item)) {
			UiUtils.showToast(this, R.string.invalid_phonenumber_alert);
			return;
		}
		
		//=== Construct the confirmation dialog.
		new AlertDialog.Builder(	this)
						.setTitle(getString(R.string.number_confirm_title) + " " + phoneNumber)
						.setMessage(R.string.number_confirm_prompt)
						.setCancelable(false)
			
							.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
										// Yes closes the non-cancelable dialog, shows the spinner
										// and starts the token request; Edit only closes it.
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											progressBar.setVisibility(View.VISIBLE);
											UiUtils.hideSoftKeyboard(OncamPhoneVerification.this, phoneField);
											OncamSession session = OncamApplication.getInstance().getSession();
											// The full number becomes the session key before the
											// service call; the token screen shows this key as its
											// heading, and its verify call passes the same
											// session.
											session.setSessionKey(dialCode+phoneNumber);
											try {
												OncamApplication.getInstance().getService().getMobileToken(session, new TokenRequestCallback());
												} catch (Exception e) {
												progressBar.setVisibility(View.GONE);
												showMessageDialog(R.string.error_alert);
												OncamApplication.exceptionTrap (e);
												}
										}
									})
	
							.setNegativeButton(R.string.edit,
								new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									})
							.create()
							.show();
	}
	

// ========================================================
	private class TokenRequestCallback extends	IOncamHTTPResponse.Stub
	{

		
		
		@Override
		public void onResult(boolean succeeded, HTTPObject httpObject, Bundle	args) throws RemoteException
		{
			// View work is posted to the UI thread because the service callback may arrive on
			// another thread; the token screen opens whatever succeeded or httpObject hold, and
			// only onError keeps the user here.
			OncamPhoneVerification.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				progressBar.setVisibility(View.GONE);
				Intent verifyPhoneIntent = new Intent(OncamPhoneVerification.this, OncamTokenValidation.class);
				startActivityForResult(verifyPhoneIntent, REQUEST_CODE_TOKEN);
			}
		});
		}

		@Override
		public void onBulkResult(boolean succeeded, HTTPObject[] httpObjects, Bundle args) throws RemoteException {
		}

		@Override
		public void onError(ParcelableException exception) throws RemoteException {
			// Prints the wrapped exception, hides the spinner and shows the error dialog on the UI
			// thread, and passes the same exception to exceptionTrap.
			exception.getException().printStackTrace();
			OncamPhoneVerification.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					showMessageDialog(R.string.error_alert);
				}
			});
			OncamApplication.exceptionTrap (exception.getException());
		}
	}

	private void showMessageDialog(int resId)	{
		// When this activity is embedded in a parent activity, the dialog is attached to the
		// parent; otherwise it is attached to this activity.
		Activity	currentActivity = getParent();
		if (currentActivity == null) {
			currentActivity = this;
		}
		new AlertDialog.Builder(	currentActivity)
						.setTitle(resId)
						.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								})
						.create()
						.show();
	}
    /**
     * Builds a Country for every row of the iso_code table: column 0 or the chinese_country_name
     * column as name, chosen by CommonUtils.isChinaLocaleToKeep, column 1 as dial code and column
     * 2 as ISO code; a null column leaves that field unset, and a name is only set when column 0
     * is non-null, even in the localized case.
     */
    public ArrayList<Country> loadCountries() 
    {
        ArrayList<Country> countries = new ArrayList<Country>();
        CountryDatabase.getInstance(this);
      
        Cursor cursor = CountryDatabase.readableDb.query("iso_code", null, null, null, null, null, null);
        int nameColumnIndex = cursor.getColumnIndex("chinese_country_name");
        while(cursor.moveToNext()) {
            Country country = new Country();
            if (cursor.getString(0) != null) {
            	if(CommonUtils.isChinaLocaleToKeep(this)){
                    country.setName(cursor.getString(nameColumnIndex).toString());
            	}else{
            		country.setName(cursor.getString(0).toString());
            	}
            }
            if (cursor.getString(1) != null) {
                country.setDialCode(cursor.getString(1).toString());
            }
            if (cursor.getString(2) != null) {
                country.setIsoCode(cursor.getString(2).toString());
            }
            countries.add(country);
        }
        cursor.close();
        return countries;
    }
    
    
    /**
     * Scans the whole iso_code table and returns column 0 and column 2 joined by a comma for the
     * row whose column 1 equals ccIso ignoring case, or null when nothing matches; the loop does
     * not stop early, so with several matches the last one wins.
     */
    public String findCountryInfo(String ccIso) {
        String info = null;
        CountryDatabase.getInstance(this);
      
        Cursor cursor = CountryDatabase.readableDb.query("iso_code", null, null, null, null, null, null);
        while(cursor.moveToNext()) {
         
            // ccIso must be non-null, since equalsIgnoreCase is called on it.
            if (cursor.getString(1) != null && ccIso.equalsIgnoreCase(cursor.getString(1).toString())) {
            	 info = cursor.getString(0) + "," + cursor.getString(2);
            	
            }
           
        }
        cursor.close();
        return info;
    }
    @Override
    public void onBackPressed() {
    
    	// Back first closes the country list; only from phone entry does it leave the screen with
    	// RESULT_CANCELED.
    	if (countryListLayout.getVisibility() == View.VISIBLE) {
            showPhoneEntry();
    		
    	}else {
    	setResult(Activity.RESULT_CANCELED);
        finish();
    	}
    }
    
    /**
     * Restores every view that showCountryList hides; the two methods toggle the same ten views in
     * opposite directions.
     */
    public void showPhoneEntry() {
        countryListLayout.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);
        countryLabelLayout.setVisibility(View.VISIBLE);
        countryLayout.setVisibility(View.VISIBLE);
        numberLabelLayout.setVisibility(View.VISIBLE);
        numberLayout.setVisibility(View.VISIBLE);
        phoneField.setVisibility(View.VISIBLE);
        countryNameView.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the country list and hides the header, labels, number field, country name, OK
     * button and divider; skipButton and searchField are left as they are.
     */
    public void showCountryList() {
		
        countryListLayout.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE);
        countryLabelLayout.setVisibility(View.GONE);
        countryLayout.setVisibility(View.GONE);
        numberLabelLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        phoneField.setVisibility(View.GONE);
        countryNameView.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
    }
  
}
