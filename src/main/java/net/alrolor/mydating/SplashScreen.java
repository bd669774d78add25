/*
 * Plays a fade-in on the splash layout, and when it ends either opens SignInActivity or, if
 * MainActivity.loginFromPrefs returns true, logs in with MainActivity.USERNAME and PASSWORD in the
 * background. A successful answer fills MainActivity's profile statics and opens
 * HomeScreenActivity. A "NULL" profile, an answer that is not JSON or a missing key opens
 * SignInActivity. onResume attaches the animation again and onPause clears it, and the Facebook
 * app event logger is activated and deactivated alongside.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.RelativeLayout;

import com.facebook.AppEventsLogger;

import java.net.URLEncoder;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONObject;

public class SplashScreen extends Activity {
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		startAnimating();
	}

	private void startAnimating() {
		Animation fadeIn = AnimationUtils.loadAnimation(SplashScreen.this,
				R.anim.fade_in);

		LayoutAnimationController controller = new LayoutAnimationController(
				fadeIn);

		RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.Splashlayout);

		splashLayout.setLayoutAnimation(controller);

		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				
				// On the login path the task finishes this activity in its finally block; the else
				// branch finishes it here.
				if (MainActivity.loginFromPrefs(SplashScreen.this.getApplicationContext()))
					new SignInValidationFromSplash().execute("");
				else {
					startActivity(new Intent(SplashScreen.this,
							SignInActivity.class));
					finish();
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();

			// Back finishes the splash and ends the process at once, so no pending login can open
			// another screen.
			System.exit(0);

			return true; // Pretend we've processed it
		} else
			// Any other key is handled as usual.
			return super.onKeyDown(keyCode, event);
	}

	/*
	 * Facebook App Event for on pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);

		// The cleared animation is rebuilt and attached again by onResume.
		RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.Splashlayout);

		splashLayout.clearAnimation();
	}

	/*
	 * Facebook App Event for on resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);

		startAnimating();
	}

	/*
	 * Performs the login with the saved credentials off the UI thread
	 */
	private class SignInValidationFromSplash extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// The credentials come from MainActivity's statics, so those must be filled before
			// this task runs; the request has the same shape as in SignInActivity.
			System.out.println("SignIn/index.php?param=login&u="
					+ URLEncoder.encode(MainActivity.USERNAME)
					+ "&p=***"
					+ "&t=" + 1);

			return ConnectToNetwork.getData("SignIn/index.php?param=login&u="
					+ URLEncoder.encode(MainActivity.USERNAME)
					+ "&p=" + URLEncoder.encode(MainActivity.PASSWORD)
					+ "&t=" + 1, true);
		}

		@Override
		protected void onPostExecute(final String result) {

			JSONObject jsonData = null;

			try {
				jsonData = new JSONObject(result);

				try {

					// The inner try catches a missing key or a non-integer sex value; the outer
					// catch handles a result that is not JSON, such as an empty string.
					if (jsonData.getString("profile_id").equalsIgnoreCase(
							"NULL")) {

						startActivity(new Intent(SplashScreen.this,
								SignInActivity.class));
					} else {

						MainActivity.MY_PROFILE_ID = jsonData
								.getString("profile_id");

						MainActivity.SESSION_KEY = jsonData
								.getString("skey");

						MainActivity.MY_PROFILE_IMAGE_URL =

						jsonData.getString("Profile_Pic");

						MainActivity.PROFILE_NAME = MainActivity.USERNAME;

						MainActivity.MY_GENDER = jsonData.getInt("sex");

						MainActivity.SERVER_TIMEZONE = jsonData
								.getString("Time");

						Intent i = new Intent(SplashScreen.this,
								HomeScreenActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP);

						startActivity(i);

					}
				} catch (Exception e) {
					startActivity(new Intent(SplashScreen.this,
							SignInActivity.class));

				}
			} catch (Exception e) {

				startActivity(new Intent(SplashScreen.this,
						SignInActivity.class));

			} finally {
				// finally closes the splash on every path, so back from the next screen does not
				// return here.
				finish();
			}
		}
	}

}
