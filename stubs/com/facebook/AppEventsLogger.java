// Stand-in for Facebook's AppEventsLogger (an analytics service, not rebuilt): records nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	/**
	 * Does nothing, unlike Facebook's, which logs an app activation.
	 */
	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
