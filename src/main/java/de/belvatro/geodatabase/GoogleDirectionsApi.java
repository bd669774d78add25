/*
 * Sends requests to the Google Directions web service through one shared asynchronous HTTP client.
 * Both get and post build the same URL by putting origin and destination into BASE_URL's
 * placeholders. Results arrive in the caller's response handler.
 */
package de.belvatro.geodatabase;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class GoogleDirectionsApi {

	private static final String TAG = "GoogleDirectionsApi";

	public static final String BASE_URL = "http://maps.googleapis.com/maps/api/directions/json?origin=##ORIGIN##&destination=##DEST##&region=de&sensor=false&alternatives=true&units=metric&language=de";
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String origin, String dest, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(origin, dest), params, responseHandler);
	}

	public static void post(String origin, String dest, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		Log.v(TAG, "POST -> " + params.toString() + ", URL="
				+ getAbsoluteUrl(origin, dest));
		client.post(getAbsoluteUrl(origin, dest), params, responseHandler);
	}

	private static String getAbsoluteUrl(String origin, String dest) {
		Log.i(TAG, "ORIGIN=" + origin + ", DEST=" + dest);
		// Values go in as given, so origin "Berlin" and destination "Hamburg" yield
		// origin=Berlin&destination=Hamburg.
		return BASE_URL.replace("##ORIGIN##", origin).replace("##DEST##", dest);
	}

}
