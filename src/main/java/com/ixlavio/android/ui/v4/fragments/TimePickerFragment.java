/*
 * Shows a time picker preset to the current time, using the device's 12- or 24-hour setting, and
 * sends the chosen time back to the target fragment. The time goes as an "HH:mm" string extra
 * named "time" in an Intent, together with RESULT_OK and the target request code. The caller has
 * to set a target fragment before showing the dialog, because onTimeSet calls getTargetFragment
 * directly.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.ixlavio.android.ui.v4.OncamEditEventActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener {

	public static final String TIME_FORMAT = "HH:mm";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute,
				DateFormat.is24HourFormat(getActivity()));
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		final Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Today's date is joined to the picked time only so the string matches the parser's
		// pattern, and just the hours and minutes reach the result. "%2d" pads with a space, so
		// minute 5 becomes " 5".
		String date = String.format(Locale.US, "%2d", month + 1) + "/"
				+ String.format(Locale.US, "%2d", day) + "/" + year + " "
				+ String.format(Locale.US, "%2d", hourOfDay) + ":"
				+ String.format(Locale.US, "%2d", minute);

		SimpleDateFormat formatter = new SimpleDateFormat(
				"MM/dd/yyyy HH:mm", Locale.US);
		Date dateFrom = null;
		try {
			dateFrom = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Formatting with HH:mm zero-pads both fields, so picking 9:05 yields "09:05".
		SimpleDateFormat tf = new SimpleDateFormat(TIME_FORMAT,Locale.US);

		// The Intent is never started. It only carries the extra into the target fragment's
		// onActivityResult, which is called directly.
		Intent rslt = new Intent(getActivity(), OncamEditEventActivity.class);
		rslt.putExtra("time", tf.format(dateFrom));
		getTargetFragment().onActivityResult(getTargetRequestCode(),
				Activity.RESULT_OK, rslt);

	}
}
