/*
 * Shows the unregister layout. Back notifies the registered SignOutListener, if one is set, and
 * returns to SignInActivity with CLEAR_TOP and SINGLE_TOP, whose onNewIntent then empties the
 * credential fields.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class Suspended extends Activity {

	/**
	 * Static, so only one listener is held per process; LogOff.addLogOffListener replaces any
	 * earlier one.
	 */
	static SignOutListener logOffListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.unregisterview);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (logOffListener != null)
				logOffListener.onLoggedOff();

			startActivity(new Intent(Suspended.this, SignInActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true; // Pretend we've processed it
		} else
			// Any other key is handled as usual.
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public static class LogOff {
		static void addLogOffListener(SignOutListener listener) {

			logOffListener = listener;

		}
	}

	public interface SignOutListener {
		public void onLoggedOff();
	}

}
