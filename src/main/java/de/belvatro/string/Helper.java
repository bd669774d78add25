package de.belvatro.string;

public class Helper
{
	/**
	 * Truncates the digits after the first comma to length characters, for example ("3,14159", 2,
	 * "-") gives "3,14". Text after a second comma is dropped. An input ending in a comma, such as
	 * "5,", is kept as it is.
	 */
	public static String formatDezimalPlace (String in, int length, String whenEmpty)
	{
		String out = (in != null) ? in : "";
		if (out.contains(","))
		{
			String token[] = out.split(",", -1);
			out = token[0] + "," + ((token[1].length() > length) ? token[1].substring (0, length) : token[1]);
		}
		
		if (out.isEmpty())
			out = (whenEmpty != null) ? whenEmpty : "";
		return out;
	}
	
	
	/**
	 * Groups the integer part with dots, for example "1234567,5" gives "1.234.567,5". Integer
	 * parts over nine digits are left ungrouped. A leading minus sign is kept in front, so
	 * "-123456" becomes "-123.456".
	 */
	public static String formatNumber (String in)
	{
		String out = (in != null) ? in : "";
		String sign = out.startsWith("-") ? "-" : "";
		out = out.substring(sign.length());
		if (out.contains(","))
		{
			String token[] = out.split(",", -1);
			out = token[0];
			if (token[0].length() > 3 && token[0].length() <= 6)
			{
				String behind = token[0].substring (token[0].length() -  3, token[0].length());
				String before = token[0].substring (0, token[0].length() - 3);
				out = before + "." + behind;
			}
			else if (token[0].length() > 6 && token[0].length() <= 9)
			{
				String behind = token[0].substring (token[0].length() -  3, token[0].length());
				String middle = token[0].substring (token[0].length() -  6, token[0].length() - 3);
				String before = token[0].substring (0, token[0].length() - 6);
				out = before + "." + middle + "." + behind;
			}
			out = out + "," + token[1];
		}
		else
		{
			if (out.length() > 3 && out.length() <= 6)
			{
				String behind = out.substring (out.length() -  3, out.length());
				String before = out.substring (0, out.length() - 3);
				out = before + "." + behind;
			}
			else if (out.length() > 6 && out.length() <= 9)
			{
				String behind = out.substring (out.length() -  3, out.length());
				String middle = out.substring (out.length() -  6, out.length() - 3);
				String before = out.substring (0, out.length() - 6);
				out = before + "." + middle + "." + behind;
			}
		}
		return sign + out;
	}
}
