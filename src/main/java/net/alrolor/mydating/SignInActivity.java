/*
 * Collects a username, a password and, with the signin layout, a site address, checks them on the
 * UI thread, then sends the credentials to the SignIn endpoint through an AsyncTask. The click
 * handler, the task and the dialogs share the fields username, password, wait and stopped. The
 * handler fills the credentials and resets stopped, the progress dialog's dismiss listener sets
 * it, and the task reads it before requesting and before applying a result. A successful answer is
 * copied into static fields of MainActivity and the credentials into the "ALROLOR" preferences
 * before HomeScreenActivity starts. Any failure shows an alert and makes the sign-in button
 * clickable again.
 */
package net.alrolor.mydating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.URLEncoder;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONObject;

public class SignInActivity extends Activity {

	/** For debugging and Testing */
	private static final String TAG = SignInActivity.class.getSimpleName();

	/**
	 * emailField holds the username; urlField is only looked up when the signin layout is used and
	 * stays null with signin_custom.
	 */
	private EditText emailField, passField, urlField;

	/**
	 * ImageButton for signIn
	 */
	private ImageButton signinButton;

	/** Alert Dialog to notify connection */
	private AlertDialog.Builder alerter;

	/**
	 * TextView for create , forgot password button
	 */
	private TextView signUp, forgotPassword;

	/**
	 * Filled by the sign-in click and read by the background task, so they must be set before the
	 * task is executed.
	 */
	private String username, password;

	/**
	 * Progress dialog for the running attempt; it stays null until the first submission that
	 * passes validation.
	 */
	private ProgressDialog wait;

	/**
	 * Set when the progress dialog is dismissed and cleared on each click and new intent; while
	 * true the task skips both the request and the success handling.
	 */
	private boolean stopped = false;
	private SharedPreferences prefs = null;
	/**
	 * Set only by the Yes button of the exit dialog; onResume then ends the process.
	 */
	protected boolean systemExit = false;

	/**
	 * Attached to each progress dialog, so a user cancel (the dialog is cancelable) marks the
	 * attempt as stopped.
	 */
	DialogInterface.OnDismissListener onDismissed = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			stopped = true;

		}
	};

	/**
	 * The layout follows MainActivity.isUrlCustomized: when it returns false, the signin layout
	 * with its site URL field is used and the typed URL becomes the base of all requests;
	 * otherwise signin_custom is used and the existing URLs are left as they are.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		
		Boolean useUrl = !MainActivity.isUrlCustomized();
		setContentView(useUrl ? R.layout.signin : R.layout.signin_custom);
		
		// Private preferences that receive the credentials after a successful login.
		prefs = getSharedPreferences("ALROLOR", Context.MODE_PRIVATE);

		Log.e(TAG, "useUrl=" + useUrl);
		Log.e(TAG, "R.layout.signin=" + R.layout.signin);
		Log.e(TAG, "R.layout.signin_custom=" + R.layout.signin_custom);
		
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		/**
		 * Getting info's from the Fields
		 */
		emailField = (EditText) findViewById(R.id.et_email);

		passField = (EditText) findViewById(R.id.et_pass);

		passField.setTypeface(Typeface.DEFAULT);
		// set the font used to default
		passField.setTransformationMethod(new PasswordTransformationMethod());
		// set password* string characters

		forgotPassword = (TextView) findViewById(R.id.label_forgot);
		// label forgot password Textview
		forgotPassword.setTypeface(MainActivity.UbuntuBold(this));

		signUp = (TextView) findViewById(R.id.Signup_Button);

		/**
		 * Sign in Button
		 */
		signinButton = (ImageButton) findViewById(R.id.big_signin);

		/** Alert Dialog to connect the User to the site */
		alerter = new AlertDialog.Builder(this);

		/** Adding Listener to the EditField based on character length */
		emailField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// The notice appears on every edit once the length reaches 32, the 32nd character
				// included; this listener does not cut the text, and invokeAlertDialog also makes
				// the sign-in button clickable.
				if (emailField.getText().toString().length() >= 32) {
					invokeAlertDialog(null,
							"You have reached the maximum limit(32 characters)",
							alerter);

				}
			}
		});

		passField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (passField.getText().toString().length() >= 32) {
					invokeAlertDialog(null,
							"You have reached the maximum limit(32 characters)",
							alerter);

				}
			}
		});

		// Calling the ForgotPasswordActivity when clicked
		forgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// CLEAR_TOP with SINGLE_TOP brings an existing ForgotPasswordActivity forward and
				// removes the activities above it instead of stacking a new instance.
				startActivity(new Intent(SignInActivity.this,
						ForgotPasswordActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP));

			}
		});

		// The anonymous click listener can only capture a final local, so tempUrl carries the URL
		// field; it is null without useUrl, and the listener reads it only under useUrl.
		EditText tempUrl = null;
		
		if(useUrl) {
		
		urlField = (EditText) findViewById(R.id.et_siteurl);

		urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Done on the URL field submits the form; returning false leaves the default Done
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					signinButton.performClick();

				}
				return false;
			}
		});

		tempUrl = urlField;
		}

		final EditText tempUriField = tempUrl;

		signinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button stays disabled for the whole attempt; invokeAlertDialog or
				// onPostExecute enables it again.
				signinButton.setClickable(false);

				// Only the username is trimmed, so spaces in the password count toward its length.
				username = emailField.getText().toString().trim();

				password = passField.getText().toString();

				stopped = false;

				// Minimum length is 4: "abc" is rejected, "abcd" passes.
				if (username.length() < 4)
					invokeAlertDialog(null,
							"Username requires minimum 4 characters", alerter);
				else if (password.length() < 4)
					invokeAlertDialog(null,
							"Password requires minimum 4 characters", alerter);
				else {
					
					if(useUrl) {

					String siteurl = tempUriField.getText().toString().trim();

					// Patterns.WEB_URL also matches a bare host such as "example.com", which is
					// why a scheme is added below when none is present.
					if (siteurl.length() < 1
							|| !Patterns.WEB_URL.matcher(siteurl).matches()) {
						invokeAlertDialog(null,
								"Please enter a valid site url.", alerter);
						return;
					}

					if ((!siteurl.toLowerCase().contains("http://"))
							&& (!siteurl.toLowerCase().contains("https://"))) {
						siteurl = "https://" + siteurl;
					}

					MainActivity.IMAGE_URL = siteurl + "/";

					MainActivity.SITE_URL = MainActivity.IMAGE_URL + "mobile/";

					MainActivity.PUSH_REG = MainActivity.SITE_URL + "Push_Reg/index.php";

					}

					wait = ProgressDialog.show(SignInActivity.this, null,
							"Connecting...");

					// Cancelable, so a back press dismisses it and fires onDismissed.
					wait.setCancelable(true);

					wait.setOnDismissListener(onDismissed);

					wait.setCanceledOnTouchOutside(false);

					// The string passed to execute is ignored; doInBackground takes the
					// credentials from the fields.
					if (stopped == false) {
						signinButton.requestFocus();
						new SignInValidation().execute("");
					}
				}
			}
		});

		signUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SignInActivity.this,
						SignUp1Activity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});

	}

	/**
	 * Reached when another screen returns here with CLEAR_TOP and SINGLE_TOP, as Suspended does: a
	 * showing progress dialog is closed and both credential fields are emptied, and the catch
	 * empties them again if dismissing throws.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		stopped = false;

		try {
			if (wait != null) {
				if (wait.isShowing())
					wait.dismiss();

			}
			
			emailField.setText("");
			passField.setText("");
		} catch (Exception e) {
			emailField.setText("");
			passField.setText("");
			e.printStackTrace();
		}

		super.onNewIntent(intent);
	}

	@Override
	/** Asks for confirmation before exiting when the back button is pressed */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("Are you sure you want to exit?");
			alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// Exit the application
					finish();
					// finish is called first, then the flag is set for onResume to check.
					systemExit = true;
				}
			});
			alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
				}
			});
			alertbox.setIcon(R.drawable.icon);
			alertbox.show();
			return true; // Pretend we've processed it
		} else
			// Any other key is handled as usual.
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (systemExit)
			System.exit(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Overwrites the shared builder's title, message and OK button on each call, so every alert is
	 * built from the same builder; with or without a builder, the sign-in button becomes clickable
	 * again.
	 */
	void invokeAlertDialog(String title, String message,
			AlertDialog.Builder builder) {

		// Set the signIn button to be clickable when the error is occurred
		// (enabled)

		if (builder != null) {
			builder.setTitle(title);
			builder.setCancelable(false);
			builder.setMessage(message);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					});

			builder.show();

			signinButton.setClickable(true);
		} else {
			signinButton.setClickable(true);
		}

	}

	/*
	 * Performs the login request off the UI thread
	 */
	private class SignInValidation extends AsyncTask<String, Void, String> {
		/**
		 * Only relabels the progress dialog while it is still showing.
		 */
		@Override
		protected void onPreExecute() {
			try {

				if (wait != null)
					if (wait.isShowing())
						wait.setMessage("Logging In...");

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		@Override
		protected String doInBackground(String... params) {
			// Stays empty when stopped, so the JSON parse in onPostExecute throws and the
			// no-response alert is shown.
			String updateResult = "";
			System.out.println("SignIn/index.php?param=login&u=" + URLEncoder.encode(username)
			+ "&p=***"
			+ "&t=" + 1);
			if (!stopped) {

				// The password goes in the query encoded with URLEncoder.encode(String), which
				// uses the platform default charset: "a b@c" becomes "a+b%40c".
				updateResult = ConnectToNetwork.getData("SignIn/index.php?param=login&u="
						+ URLEncoder.encode(username)
						+ "&p="
						+ URLEncoder.encode(password)
						+ "&t=" + 1, true);
			System.out.println("SignIn/index.php?param=login&u=" + URLEncoder.encode(username)
			+ "&p=***"
			+ "&t=" + 1);
			}
			return updateResult;
		}

		@Override
		protected void onPostExecute(final String result) {

			// Enabled again before parsing, so the button works whatever the outcome.
			signinButton.setClickable(true);

			JSONObject jsonData = null;

			try {

				if (wait != null)
					if (wait.isShowing())
						wait.dismiss();

				// Keys read: profile_id, then Message on rejection, or skey, Profile_Pic, sex and
				// Time on success; a missing key throws into the catch below.
				jsonData = new JSONObject(result);

				// A profile_id of "NULL", in any letter case, means the server rejected the
				// credentials.
				if (jsonData.getString("profile_id").equalsIgnoreCase(
						"NULL")) {

					invokeAlertDialog("Authentication failed",
							jsonData.getString("Message"), alerter);

				} else {

					// The answer's values are copied into MainActivity's statics only while the
					// attempt is not stopped.
					if (stopped == false) {

						MainActivity.USERNAME = username;
						MainActivity.PASSWORD = password;

						MainActivity.MY_PROFILE_ID = jsonData
								.getString("profile_id");

						MainActivity.SESSION_KEY = jsonData
								.getString("skey");

						MainActivity.MY_PROFILE_IMAGE_URL =

						jsonData.getString("Profile_Pic");

						MainActivity.PROFILE_NAME = username;

						// getInt throws on a non-numeric sex value, and the statics assigned above
						// stay set when that happens.
						MainActivity.MY_GENDER = jsonData.getInt("sex");
						
						MainActivity.SERVER_TIMEZONE = jsonData
								.getString("Time");

						// Two separate commits, each written synchronously, store the USERNAME and
						// PASSWORD keys.
						prefs.edit().putString("USERNAME", username)
								.commit();

						prefs.edit().putString("PASSWORD", password)
								.commit();

						Intent i = new Intent(SignInActivity.this,
								HomeScreenActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP);

						startActivity(i);
					}

				}
			} catch (Exception e) {

				// If dismissing or the alert itself throws, for example when wait is null, the
				// connect-failure alert is shown instead, but only if the attempt was not stopped.
				try {

					if (wait.isShowing())
						wait.dismiss();

					invokeAlertDialog("Authentication failed",
							"Did not receive any response from server. Check the username/password you entered",
							alerter);

				} catch (Exception e1) {

					if (stopped == false)
						invokeAlertDialog("Authentication failed",
								"Couldn't connect to server. Try again later",
								alerter);

				}
			}
		}
	}
}
