package net.alrolor.mydating.checks;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import net.alrolor.mydating.SessionExpirationActivity;
import net.alrolor.mydating.Suspended;

import org.json.JSONObject;

/**
 * Explains a server reply that its caller could not use: no connection, an ended session, a
 * suspended profile, the server's own message, or an answer of the wrong shape.
 */
public class CheckJSON {

	/**
	 * Only for replies the caller could not use: a null or blank result counts as no connection.
	 */
	public static void investigateCause(String result, Activity activity) {
		String reply = (result == null) ? "" : result.trim();

		// The empty reply and these three markers all mean no contact with the server.
		if (reply.equals("") || reply.equals("no network")
				|| reply.equals("timeout") || reply.equals("exception")) {
			Toast.makeText(activity, "Cannot connect with server. Please try later.",
					Toast.LENGTH_LONG).show();
			return;
		}

		String message;
		// Anything that is not JSON with a string "Message" gets the generic server error.
		try {
			message = new JSONObject(reply).getString("Message");
		} catch (Exception e) {
			Toast.makeText(activity, "Server error occured. Please try later.",
					Toast.LENGTH_LONG).show();
			return;
		}

		// CLEAR_TOP with SINGLE_TOP brings back a running instance and drops the activities above
		// it instead of stacking another.
		if (message.equals("Session expired"))
			activity.startActivity(new Intent(activity, SessionExpirationActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		else if (message.equals("Suspended"))
			activity.startActivity(new Intent(activity, Suspended.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		else
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}
