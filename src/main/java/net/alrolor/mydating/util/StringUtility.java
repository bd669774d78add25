/*
 * Small string helpers for server values in which the literal text "null" stands for missing data.
 */
package net.alrolor.mydating.util;

public class StringUtility
{
	public static String stringNullFilter(String _str)
	{
		if(_str.equalsIgnoreCase("null") || _str.length()<1)
		{
			return "";
		}
		else 
		{
			return _str;
		}
	}
	
	public static String sexNullFilter(String _str)
	{
		// An empty string has length 0 and so passes through unchanged; only "null" or text longer
		// than one character becomes "0".
		if(_str.equalsIgnoreCase("null") || _str.length()>1)
		{
			return "0";
		}
		else 
		{
			return _str;
		}
	}
	
	public static String replaceAll(String source, String pattern, String replace)
	{

		if (source == null)
			return "";

		int len = pattern.length();

		// An empty pattern gives "", not the source.
		if(len == 0)
			return "";

		StringBuffer sb = new StringBuffer();
		int found = -1, start = 0;
		// Matches are replaced left to right without overlap, so replacing "aa" with "b" in "aaa"
		// gives "ba".
		while ((found = source.indexOf(pattern, start)) != -1)
		{
			sb.append(source.substring(start, found)).append(replace);
			start = found + len;
		}

		sb.append(source.substring(start));
		return sb.toString();
	}

	// ignore case
	public static boolean contains(String fullString, String searchedString)
	{
		// An empty fullString gives false even for an empty search string, and exceptions such as
		// a null search string also give false.
		if(fullString.length() > 0)
		{
			try
			{
				return (fullString.toLowerCase().indexOf(searchedString.toLowerCase()) != -1);
			}
			catch(Exception e)
			{
			}
		}
		
		return false;
	}
	
}
