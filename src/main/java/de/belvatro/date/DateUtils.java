package de.belvatro.date;

import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

/**
 * Converts between epoch milliseconds and German-style "DD.MM.YYYY" strings, always using a
 * Calendar built with Locale.GERMANY in the device's default time zone.
 */
public class DateUtils {

	/**
	 * @param time
	 *            , in milliseconds
	 * @return time string in format DD.MM.YYYY
	 */
	public static String time2GermanyString(long time) {
		Calendar c = Calendar.getInstance(Locale.GERMANY);
		c.setTimeInMillis(time);

		String YY = String.valueOf(c.get(Calendar.YEAR));
		String MM;
		// Calendar.MONTH is zero-based, so values 0..8 (January..September) print as "01".."09"
		// after adding one; e.g. MONTH 2 gives "03".
		if (c.get(Calendar.MONTH) < 9) {
			MM = "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
		} else {
			MM = String.valueOf(c.get(Calendar.MONTH) + 1);
		}
		String DD = "";

		// Days below 10 get a leading zero so the result always has two day digits, e.g. day 7
		// gives "07".
		if (c.get(Calendar.DAY_OF_MONTH) < 10) {
			DD = "0" + String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		} else {
			DD = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		}

		return DD + "." + MM + "." + YY;

	}

	/**
	 * @param dateStr
	 *            , in format DD.MM.YYYY
	 * @return time, in milliseconds
	 */
	public static long germanyString2Time(String dateStr) {
		// Returns 0 when dateStr is null; only NullPointerException is caught, so a non-numeric
		// field still throws NumberFormatException.
		long time = 0;
		try {
			String[] fields = dateStr.split("\\.");
			Calendar cal = Calendar.getInstance(Locale.GERMANY);
			Log.e("DateUtils", "fields=" + fields);
			Log.i("DateUtils", "getTime=" + cal.getTime().getTime());
			Log.i("DateUtils", "getTimeInMillies=" + cal.getTimeInMillis());

			// Anything other than exactly three dot-separated fields leaves the calendar at the
			// current moment, so the current time is returned instead of 0.
			if (fields != null && fields.length == 3) {
				// Only year, month and day are set; hour, minute, second and millisecond keep the
				// current time's values. e.g. "05.03.2020" becomes 5 March 2020 at the time of day
				// of the call.
				cal.set(Integer.parseInt(fields[2]),
						Integer.parseInt(fields[1]) - 1,
						Integer.parseInt(fields[0]));
			}
			Log.e("DateUtils", "getTime=" + cal.getTime().getTime());
			Log.e("DateUtils", "getTimeInMillies=" + cal.getTimeInMillis());
			time = cal.getTimeInMillis();

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return time;

	}

	/**
	 * @param dateStr
	 *            , in format DD.MM.YYYY
	 * @param delemiter
	 *            , to divide months and years
	 * @return text of format MM{delemiter}YYYY
	 */
	public static String germanyString2MMYYYY(String dateStr, String delemiter) {
		String MMYYYY = "";
		try {
			String[] fields = dateStr.split("\\.");
			// Fields are copied verbatim without validation; e.g. "05.03.2020" with "_" gives
			// "03_2020". Any other field count or null input yields "".
			if (fields != null && fields.length == 3) {
				MMYYYY = fields[1] + delemiter + fields[2];
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return MMYYYY;
	}

	/**
	 * @param mm_yyyy
	 *            format MM_YYYY
	 * @param regexDelemiter
	 *            e.g. "-" or "_"
	 * @return time, in milliseconds
	 */
	public static long MMYYYY2time(String mm_yyyy, String regexDelemiter) {
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		cal.setTimeInMillis(System.currentTimeMillis());
		try {
			// The delimiter is passed to String.split as a regular expression, so characters such
			// as "." or "|" must be escaped.
			String[] fields = mm_yyyy.split(regexDelemiter);

			// Only month and year are replaced; day and time stay at the current moment, the day
			// capped at the month's last, and on malformed input the current time is returned.
			if (fields != null && fields.length == 2) {
				int day = cal.get(Calendar.DAY_OF_MONTH);
				cal.set(Calendar.MONTH, Integer.parseInt(fields[0]) - 1);
				cal.set(Calendar.YEAR, Integer.parseInt(fields[1]));
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cal.getTimeInMillis();
	}

	/**
	 * @return time string of today in format DD.MM.YYYY
	 */
	public static String todayGermany() {
		Calendar c = Calendar.getInstance(Locale.GERMANY);
		c.setTimeInMillis(System.currentTimeMillis());
		String today = "";

		try {
			String YY = String.valueOf(c.get(Calendar.YEAR));
			String MM;
			if (c.get(Calendar.MONTH) < 9) {
				MM = "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
			} else {
				MM = String.valueOf(c.get(Calendar.MONTH) + 1);
			}
			String DD = "";

			if (c.get(Calendar.DAY_OF_MONTH) < 10) {
				DD = "0" + String.valueOf(c.get(Calendar.DAY_OF_MONTH));
			} else {
				DD = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
			}

			today = DD + "." + MM + "." + YY;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return today;
	}
}
