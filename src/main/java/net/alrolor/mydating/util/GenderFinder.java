/*
 * Turns a numeric string holding a bit mask into a comma-separated list of labels, one per set
 * bit. Each label is looked up in a table that is rebuilt on every call.
 */
package net.alrolor.mydating.util;

import java.util.Hashtable;

public class GenderFinder 
{
	static Hashtable<Integer, String> pool;

	public static String getGenderFrom(String gander)
	{
		initializeValuePool();
		String genderVal;
		int atemp=0;
		int gander1=0;
		String gen = "";


		if(gander!=null && !gander.equalsIgnoreCase("null") && gander.length()>=1)
		{
			// Non-numeric text throws NumberFormatException out of this method; negative numbers
			// pass the check but skip the loop and give "".
			gander1=Integer.parseInt(gander);
			if(gander1==0 || gander1>15)
				return "";
		}
		else
			return "";

		atemp=gander1;

		// split the bit mask into its powers of two, highest first
		while(atemp>0)
		{
			// For "5", counting down stops at 4 ("Couple, "), restarts from the remaining 1
			// ("Female, Couple, "), and ends at 0; trimming then gives "Female, Couple".
			if(ispow(atemp))
			{
				genderVal=pool.get(atemp);
				gen=genderVal+", "+gen;
				atemp=gander1-atemp;
				gander1=atemp;
				continue;
			}
			atemp--;
		}

		if(gen.length() > 1)
		{
			gen = trimmer(gen.trim());
		}

		return gen;
	}
	
	static boolean ispow(int val)
	{
		// val-1 & val clears the lowest set bit, which leaves zero only for a power of two.
		return (val!=0) && ((val-1 & val) == 0);
	}
	
	static String trimmer(String str)
	{
		if (str.endsWith(","))
			return str.substring(0, (str.length() - 1));

		return str;
	}

	static void initializeValuePool()
	{
		pool=new Hashtable<Integer, String>();
			
			pool.put(1, "Female");
			pool.put(2, "Male");
			pool.put(4, "Couple");
			pool.put(8, "Group");
	}

}
