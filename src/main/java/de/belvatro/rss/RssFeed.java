/*
 * Holds one feed item's title, description and image URL as public fields that a parser fills in,
 * and derives short display text from the description.
 */
package de.belvatro.rss;

public class RssFeed
{
	public String title = "", description = "", imageUrl = "";
	
	public RssFeed ()
	{
	}
	
	
	@Override
	public String toString ()
	{
		return this.title;
	}
	
	
	/**
	 * Cuts the description to at most threshold characters, so threshold 3 turns "Hello" into
	 * "Hel", and a shorter description comes back whole.
	 */
	public String shortDescription (int threshold)
	{
		if (description.length() <= threshold)
			return description;
		return description.substring (0, threshold);
	}
	
	
	/**
	 * Takes the first heading tag present, checked from h1 down to h6, then p, and returns the
	 * text between it and the first matching closing tag, falling back to the title;
	 * "<h2>News</h2>" gives "News".
	 */
	public String grepHeadline ()
	{
		String result = "";
		// A closing tag that is missing, or that comes before the opening tag, makes substring
		// throw, and the empty catch then leaves the empty result.
		try {
			if (description.contains ("<h1>"))
				result = description.substring (description.indexOf ("<h1>"), description.indexOf ("</h1>")).replace ("<h1>", "").replace ("</h1>", "");
			else if (description.contains ("<h2>"))
				result = description.substring (description.indexOf ("<h2>"), description.indexOf ("</h2>")).replace ("<h2>", "").replace ("</h2>", "");
			else if (description.contains ("<h3>"))
				result = description.substring (description.indexOf ("<h3>"), description.indexOf ("</h3>")).replace ("<h3>", "").replace ("</h3>", "");
			else if (description.contains ("<h4>"))
				result = description.substring (description.indexOf ("<h4>"), description.indexOf ("</h4>")).replace ("<h4>", "").replace ("</h4>", "");
			else if (description.contains ("<h5>"))
				result = description.substring (description.indexOf ("<h5>"), description.indexOf ("</h5>")).replace ("<h5>", "").replace ("</h5>", "");
			else if (description.contains ("<h6>"))
				result = description.substring (description.indexOf ("<h6>"), description.indexOf ("</h6>")).replace ("<h6>", "").replace ("</h6>", "");
			else if (description.contains ("<p>"))
				result = description.substring (description.indexOf ("<p>"), description.indexOf ("</p>")).replace ("<p>", "").replace ("</p>", "");
			else
				result = title;
		} catch (Exception e)
		{
			
		}
		return result;
	}
}
