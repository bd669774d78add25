/*
 * Downloads an RSS document asynchronously and parses each item element into an RssFeed. get(url)
 * hands the request to a shared AsyncHttpClient with a new handler. The byte-array success
 * callback turns the body into a string and passes it to the string overload, which builds a DOM,
 * maps each child element name to an XMLTAG, and copies title, description and enclosure url into
 * the item object. Failures are only logged.
 */
package de.belvatro.rss;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RssXml
{
	/**
	 * Maps RSS element names to constants with numeric indexes, and every lookup scans values()
	 * linearly.
	 */
	public enum XMLTAG
	{
		UNKNOWN ("unknown", -1),
		TITLE ("title", 0),
		DESCRIPTION ("description", 1),
		ITEM ("item", 2),
		CHANNEL ("", 3),
		ENCLOSURE ("enclosure", 4),
		PUBDATE ("pubDate", 5),
		LINK ("link", 6);
		
		private String identifier = null;
		private int index = -1;
		
		XMLTAG (String identifier, int idx)
		{
			this.setIdentifier (identifier);
			this.index = idx;
		}
		
		/**
		 * Returns the constant whose index equals idx, or null when none matches, so byIndex(-1)
		 * gives UNKNOWN and byIndex(7) gives null.
		 */
		public static XMLTAG byIndex (int idx)
		{
			for (int i = 0; i < XMLTAG.values().length; i++)
			{
				if (XMLTAG.values()[i].getIndex() == idx)
					return XMLTAG.values()[i];
			}
			return null;
		}
		
		public int getIndex ()
		{
			return index;
		}
		
		/**
		 * Compares names exactly and case-sensitively, so "pubDate" matches PUBDATE, while
		 * "pubdate" and DOM names such as "#text" fall back to UNKNOWN rather than null.
		 */
		public static XMLTAG byIdentifier (String ident)
		{
			for (int idx = 0; idx < XMLTAG.values().length; idx++)
			{
				if (XMLTAG.values()[idx].getIdentifier().compareTo (ident) == 0)
					return XMLTAG.values()[idx];
			}
			return XMLTAG.UNKNOWN;
		}
		
		public String getIdentifier ()
		{
			return identifier;
		}
		
		public void setIdentifier (String identifier)
		{
			this.identifier = identifier;
		}
	}
	
	private static final String TAG = "RssXml";
	/**
	 * One client instance serves every request made through this object.
	 */
	private final AsyncHttpClient client = new AsyncHttpClient ();
	
	public RssXml ()
	{
	}
	
	
	public void get()
	{
		
	}
	
	public void get (String url)
	{
		client.get(url, new HttpRssFeedHandle ());
	}
	
	
	
	/**
	 * Replaces German umlauts and sharp s with HTML entities, for example "Müße" becomes
	 * "M&uuml;&szlig;e".
	 */
	public static String mutatedVowelReplace (String content)
	{
		return content.replace("\u00e4", "&auml;").replace ("\u00c4", "&Auml;").replace ("\u00f6", "&ouml;").replace ("\u00d6", "&Ouml;").
				replace ("\u00fc", "&uuml;").replace ("\u00dc", "&Uuml;").replace ("\u00df", "&szlig;");
	}
	
	
	
	private class HttpRssFeedHandle extends AsyncHttpResponseHandler
	{
		private final static String TAG = "RssXml::HttpRssFeedHandle";
		
		/**
		 * Parses only for status 200, and any other code passed in is dropped without parsing.
		 */
		public void onSuccess (int status, String xmlStr)
		{
			Log.v (TAG, "onSuccess: int=" + status + ", string=" + xmlStr);
			if (status == 200)
			{
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Turning off external general and parameter entities keeps the parser from
					// loading entity content that the feed refers to; a parser that rejects these
					// features still parses, with its defaults.
					try {
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException e)
					{
						// parser does not support these features
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource insrc = new InputSource (new ByteArrayInputStream(xmlStr.getBytes("UTF-8")));
					Document doc = db.parse(insrc);
					NodeList items = doc.getElementsByTagName("item");
					
					Log.v (TAG, "items.length=" + items.getLength());
					ArrayList<RssFeed> newsArray = new ArrayList<RssFeed> (items.getLength());
	
					Node item = null;
					NodeList childs = null;
					Node child = null;
					RssFeed news = null;
					XMLTAG xmltag = XMLTAG.UNKNOWN; 
					
					for (int idx = 0; idx < items.getLength(); idx++)
					{
						item = items.item(idx);
						// Child nodes include whitespace text nodes between elements, which map to
						// UNKNOWN and fall to the default branch.
						childs = item.getChildNodes();
					
						// A fresh RssFeed for each item keeps empty strings for any element that
						// the item lacks.
						news = new RssFeed ();
						for (int cIdx = 0; cIdx < childs.getLength(); cIdx++)
						{
							child = childs.item (cIdx);
							xmltag = XMLTAG.byIdentifier (child.getNodeName());
							switch (xmltag)
							{
								case TITLE:
									news.title = child.getTextContent();
									break;
									
								case DESCRIPTION:
									// Descriptions have umlauts turned into HTML entities, while
									// titles are stored unchanged.
									news.description = mutatedVowelReplace (child.getTextContent());
									break;
								
								case ENCLOSURE:
									// The image address comes from the enclosure's url attribute,
									// not from its text content.
									news.imageUrl = child.getAttributes().getNamedItem("url").getTextContent();
									break;
									
								default: 
									break;
							}
						}
						Log.v (TAG, "imageUrl=" + news.imageUrl);
						newsArray.add(news);
					}
				} catch (ParserConfigurationException e)
				{
					Log.e (TAG, "ParserConfigurationException: " + e.getMessage());
				} catch (SAXException e)
				{
					Log.e (TAG, "SAXException: " + e.getMessage());
				} catch (IOException e)
				{
					Log.e (TAG, "IOException: " + e.getMessage());
				}
			}
		}
	
		
		@Override
		public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			Log.e (TAG, "status: " + statusCode);
			error.printStackTrace();
		}
		
		
		@Override
		public void onSuccess (int statusCode, Header[] headers, byte[] responseBody)
		{
			// Decodes the body with the platform default charset before it is re-encoded as UTF-8
			// for parsing.
			onSuccess (statusCode, new String (responseBody));
		}
	}
}
