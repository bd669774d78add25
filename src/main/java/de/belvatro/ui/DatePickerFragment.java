/*
 * Shows a date picker dialog and writes the chosen day into a text field of the host activity as
 * day.month.year, with a two-digit day and month. The field is found through an "id" view id in
 * the fragment arguments. setTitle has to be called before the dialog is built for the title to
 * show. On Jelly Bean and later the positive button delivers the date in place of the constructor
 * listener.
 */
package de.belvatro.ui;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;

import de.belvatro.date.DateUtils;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	public static final String DATE = "Day";
	public static final String MONTH = "Month";
	public static final String YEAR = "Year";
	private static final String TAG = "DatePickerFragment";
	private EditText current_et = null;
	private String title = null;

	@TargetApi(11)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String s;
		// Without an "id" argument, or when the activity has no such view, current_et stays null
		// and a picked date is written nowhere.
		if (getArguments() != null && getArguments().containsKey("id")) {
			current_et = (EditText) getActivity().findViewById(
					getArguments().getInt("id"));
		}

		// s is only logged; the picker always opens on the current date, not on the field's text.
		s = (current_et != null) ? current_et.getText().toString()
				: DateUtils.todayGermany();

		// Use the current date as the default date in the picker
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		cal.setTimeInMillis(System.currentTimeMillis());
		final int y = cal.get(Calendar.YEAR);
		final int m = cal.get(Calendar.MONTH);
		final int d = cal.get(Calendar.DAY_OF_MONTH);

		Log.e(TAG, "d=" + d + ",m=" + m + ", y=" + y + ", dateStr=" + s);

		// Create a new instance of DatePickerDialog and return it
		final DatePickerDialog picker = new DatePickerDialog(getActivity(),
				getConstructorListener(), y, m, d);

		Log.i(TAG, "hasJellyBeanAndAbove=" + hasJellyBeanAndAbove());
		// Here the constructor got a null listener, so OK reads the picker and calls onDateSet
		// itself, while Cancel does nothing.
		if (hasJellyBeanAndAbove()) {
			picker.setButton(DialogInterface.BUTTON_POSITIVE, getActivity()
					.getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DatePicker dp = picker.getDatePicker();
							onDateSet(dp, dp.getYear(), dp.getMonth(),
									dp.getDayOfMonth());
						}
					});
			picker.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity()
					.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
		
		picker.setTitle(title);
		return picker;
	}

	
	private static boolean hasJellyBeanAndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	
	private DatePickerDialog.OnDateSetListener getConstructorListener() {
		// Passing this only below Jelly Bean leaves exactly one path that delivers the date on
		// each platform level.
		return (hasJellyBeanAndAbove()) ? null : this;
	}

	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Log.i(TAG, "PICKER CANCELD");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, so monthOfYear 2 must have one added before it is
		// printed.
		c.set(year, monthOfYear, dayOfMonth);

		if (current_et != null) {
			String YY, MM, DD;
			YY = String.valueOf(c.get(Calendar.YEAR));
			// Month indexes 0 to 8 get a leading zero, so index 2 gives "03", while index 9 gives
			// "10".
			MM = ((c.get(Calendar.MONTH) < 9) ? "0" + String.valueOf(c
					.get(Calendar.MONTH) + 1) : String.valueOf(
					c.get(Calendar.MONTH) + 1));
			// Days below 10 are padded, so day 5 becomes "05".
			DD = ((c.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + String.valueOf(c
					.get(Calendar.DAY_OF_MONTH)) : String.valueOf(c
					.get(Calendar.DAY_OF_MONTH)));
			Log.i(TAG, "picked date=" + DD + "." + MM + "." + YY);
			current_et.setText(DD + "." + MM + "." + YY);
		}
	}

	public void setTitle(String t) {
		title = t;
	}

}
