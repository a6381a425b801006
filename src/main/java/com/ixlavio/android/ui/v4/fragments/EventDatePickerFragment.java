/*
 * Shows a date picker dialog that opens on today's date. Once the user picks a date, it hands the
 * date back to the target fragment's onActivityResult, with RESULT_OK and a "date" extra in
 * SHORT_DATE_PATTERN form. The caller sets the target fragment and request code before showing the
 * dialog, because onDateSet reads both.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import com.ixlavio.android.ui.v4.OncamEditEventActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EventDatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener {

	/**
	 * Format of the string sent back: month, day and a two-digit year, each two digits wide with
	 * leading zeros.
	 */
	public static final String SHORT_DATE_PATTERN = "MM/dd/yy";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {  
		// Create a new instance of DatePickerDialog and return it  
		// Use the current date as the default date in the dialog  
		final Calendar calendar = Calendar.getInstance();
		int yy = calendar.get(Calendar.YEAR);
		int mm = calendar.get(Calendar.MONTH);
		int dd = calendar.get(Calendar.DAY_OF_MONTH);
		// Passing this as the listener routes the user's choice to onDateSet. Calendar months are
		// zero-based, which is the convention the picker expects.
		return new DatePickerDialog(getActivity(), this, yy, mm, dd);  
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// The picker's month is zero-based, so 2 becomes 3. "%2d" pads a single digit with a
		// space, not a zero.
		String strDate = String.format(Locale.US, "%2d", (month + 1)) + "/" +
				 			String.format(Locale.US, "%2d", day) + "/" + year;

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US); 
		Date date = null;
		try {
			date = sdf.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Formatting the parsed Date again turns the four-digit year into two digits.
		SimpleDateFormat dfs = new SimpleDateFormat(SHORT_DATE_PATTERN, Locale.US);
		// The intent only carries the extra into onActivityResult; it is never started.
		Intent intent = new Intent(getActivity(), OncamEditEventActivity.class);  
		intent.putExtra("date", dfs.format(date));
		Fragment targetFragment = this.getTargetFragment();
		targetFragment.onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, intent);
	}
}
