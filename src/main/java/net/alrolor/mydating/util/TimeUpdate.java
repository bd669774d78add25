/*
 * Converts a server timestamp in "MM-dd-yyyy HH:mm:ss", read in MainActivity.SERVER_TIMEZONE, into
 * text for display. timeset gives relative wording based on the time elapsed until now. ChatTime
 * gives the clock time, or the date and time. Both return the input unchanged when it does not
 * parse.
 */
package net.alrolor.mydating.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.alrolor.mydating.MainActivity;

public class TimeUpdate 
{
	public static String timeset(String serverTime)
	{
		String serverTimeZone = MainActivity.SERVER_TIMEZONE;
		SimpleDateFormat formatter =new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		Date exdate = null;
		formatter.setTimeZone(TimeZone.getTimeZone(serverTimeZone));
		String convertedTime = null;
		try {
			exdate = formatter.parse(serverTime);
			// Parsing and formatting with the same pattern and zone gives the timestamp back in
			// canonical form; this form is shown once 72 hours or more have passed.
			convertedTime = formatter.format(exdate);
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		String resTime = null;
		Date date2=null;
		long currentDate=0; 
		Date SystemTime = null;
		String timezoneID = TimeZone.getDefault().getID();
		Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone(timezoneID));

		SystemTime = calendar.getTime();
		currentDate=calendar.getTimeInMillis();

		try {
			// An unparsable input is given back as it came.
			date2 = formatter.parse(serverTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return serverTime;
		}

		// Elapsed milliseconds, used below as whole hours and as minutes within the hour.
		long milliseconds = currentDate-date2.getTime();
		if(milliseconds<0)
		{
			resTime="Error In Time";
		}
		long time = milliseconds / 1000;

		String seconds1 = Integer.toString((int)(time % 60));
		String minutes1 = Integer.toString((int)(time % 3600 / 60));
		// total hours elapsed, not limited to one day
		String hours1   = Integer.toString((int)(time / 3600));

		for(int d=0;d<2;d++)
		{
			if(seconds1.length()<2)
				seconds1 = "0"+seconds1;
			if(minutes1.length()<2)
				minutes1 = "0"+minutes1;
			if(hours1.length()<2)
				hours1 = "0"+hours1;
		}
		int hr = Integer.parseInt(hours1);
		int min = Integer.parseInt(minutes1);
		// getDate is the day of the month in the device's default time zone, so this check
		// compares calendar days, not 24-hour spans.
		int dateClient = date2.getDate();
		int systemDate = SystemTime.getDate();

		// A one-day difference with under 24 hours elapsed, such as 23:00 to 01:00 the next day,
		// gives "Yesterday".
		if((systemDate-dateClient == 1) && hr<24)
		{
			resTime="Yesterday";
		}
		else
		{
			if(hr > 24)
			{
				// Hours become whole days: 25 to 47 hours give "Yesterday", 48 to 71 give "2 days
				// ago", and 72 or more give the full timestamp.
				hr = hr/24;
				if(hr>2)
					resTime="" + convertedTime.toString();
				else if(hr == 1)
				{
					resTime="Yesterday";
				}
				else
				{
					resTime=""+ Math.abs(hr) +(" days ago");
				}
			}
			
			else
			{
				// Under one hour only minutes are shown, and under one minute gives "A few seconds
				// ago".
				if(hr==0)
				{
					if(min==0)
					{
						resTime="A few seconds ago";
					}
					else if(min==1)
					{
						resTime=""+Math.abs(min)+(" minute ago");
					}
					else
						resTime=""+Math.abs(min)+(" minutes ago");
				}
				else
				{
					{
						// Example: 90 minutes on the same day give hr 1 and min 30, and so "1 hour
						// ago".
						if(systemDate-dateClient != 1 && hr<24)
						{
							if(hr==1)
							{
								resTime=""+Math.abs(hr)+(" hour ago");
							}
							else
								resTime=""+Math.abs(hr)+(" hours ago");
						}
						else if(hr==24)
						{
							// Exactly 24 hours fails both the day-difference branch and the hr >
							// 24 branch, and ends here.
							resTime="Yesterday";
						}
					}
				}
			}

		}

		return resTime;
	}

	public static String ChatTime(String serverTime)
	{
		String serverTimeZone = MainActivity.SERVER_TIMEZONE;
		SimpleDateFormat formatter =new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone(serverTimeZone));
		Date date2=null;
		String resTime = "";
		Date SystemTime = null;
		String timezoneID = TimeZone.getDefault().getID();
		Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone(timezoneID));
		SystemTime = calendar.getTime();

		try {
			date2 = formatter.parse(serverTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return serverTime;
		}

		int dateClient = date2.getDate();
		int systemDate = SystemTime.getDate();

		// same day: time only, otherwise day, date and time
		if(dateClient == systemDate)
		{
			// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 19
			// are the clock time, and characters 0 to 19 are the weekday, month, day and time.
			resTime = date2.toString().substring(11, 19);
		}
		else
		{
			resTime = date2.toString().substring(0, 19);
		}
		return resTime;
	}
}
