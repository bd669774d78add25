/*
 * Fetches a URL with an HTTP GET and returns the response body as a string, or a short marker
 * string when the request fails. setErrorLevelOneShot picks the log priority for the debug lines
 * of the next getData call. getData resets that priority to VERBOSE right after logging, so the
 * level must be set just before the call it is meant to affect.
 */
package net.alrolor.mydating.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import net.alrolor.mydating.MainActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectToNetwork 
{
	private static final String TAG = ConnectToNetwork.class.getSimpleName();
	private static final boolean DEBUG = true;
	private static int ERROR_LEVEL = Log.VERBOSE;

	/**
	 * Any value other than the five android.util.Log priorities falls back to VERBOSE.
	 */
	public static void setErrorLevelOneShot(int level)
	{
		switch (level) {
		case Log.DEBUG:
			ERROR_LEVEL = Log.DEBUG;
			break;
		case Log.ERROR:
			ERROR_LEVEL = Log.ERROR;
			break;
		case Log.INFO:
			ERROR_LEVEL = Log.INFO;
			break;
		case Log.VERBOSE:
			ERROR_LEVEL = Log.VERBOSE;
			break;
		case Log.WARN:
			ERROR_LEVEL = Log.WARN;
			break;
		default:
			ERROR_LEVEL = Log.VERBOSE;
			break;
		}
	}
	
	public static String getData(String url, boolean append)
	{		
		HttpParams httpParameters = new BasicHttpParams();
		// Connecting may take up to 10 s, and a wait for data on the socket may take up to 12 s,
		// before the request fails with a timeout.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 12000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpResponse response;

		InputStream instream = null;

		// When append is true, the argument is a path appended to MainActivity.SITE_URL; otherwise
		// it must already be a full URL.
		if (append) {
			url = MainActivity.SITE_URL
					+ url;
		}

		if (DEBUG) {
			Log.println(ERROR_LEVEL, TAG, "Append ==> " + append);
			Log.println(ERROR_LEVEL, TAG, "Url    ==> " + url);
			// the chosen log level only applies to one call
			ERROR_LEVEL = Log.VERBOSE;
		}

		StringBuilder sb = null;

		try {
			// This class represents an HTTP GET request
			HttpGet httpget = new HttpGet(url);

			sb = new StringBuilder();
			response = httpclient.execute(httpget);
			// Any status other than 200 skips reading, so the caller gets an empty string rather
			// than a marker.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					instream = entity.getContent();
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
				try {
					String line = null;

					// readLine drops line terminators, so every line of the result, including the
					// last, ends in a single "\n".
					while ((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
				} catch (IOException e) {
					// a body cut off by a read error is not given as the answer
					return "no network";
				} catch (Exception e) {
					return "exception";
				}
				finally
				{
					try {
						instream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (ConnectTimeoutException e) {
			// A connect timeout gives "timeout", an unknown host or other I/O failure gives "no
			// network", and anything else gives "exception", so callers must compare the result
			// against these strings.
			return "timeout";
		} catch (UnknownHostException e) {
			return "no network";
		} catch (IOException e) {
			return "no network";
		} catch (Exception e) {
			return "exception";
		}
		Log.v(TAG, "Resp   ==> " + sb);

		return sb.toString();
	}
}
