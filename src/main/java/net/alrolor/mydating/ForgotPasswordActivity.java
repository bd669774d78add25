/*
 * Lets a user request a password reset by email. When MainActivity reports a customized URL, the
 * custom layout is used, the site field is prefilled with IMAGE_URL and hidden, and Enter in the
 * email box sends the request. Otherwise the user types the site URL, and Enter in that box checks
 * both fields before sending. GetnewPassword normalizes url, calls the Forgot endpoint with the
 * encoded email and shows either the server's Message or an error chosen by checking connectivity.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {

	/**
	 * url is set by the key listeners just before a request and is then rewritten in
	 * doInBackground.
	 */
	public String Email, url;

	private ImageButton RoundedClose;
	public EditText EmailBox, siteurl;
	AlertDialog.Builder alerter;
	TextView content;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// True means the user must type the site URL.
		Boolean useUrl = !MainActivity.isUrlCustomized();

		setContentView((useUrl ? R.layout.forgot_password : R.layout.forgot_password_custom));
		content=(TextView)findViewById(R.id.forgot_label);
		content.setTypeface(MainActivity.UbuntuRegular(this));

		alerter = new AlertDialog.Builder(this);

		RoundedClose = (ImageButton) findViewById(R.id.close);
		EmailBox = (EditText) findViewById(R.id.et_email);
		siteurl = (EditText) findViewById(R.id.site_url1);
		if (!useUrl) {
			// Prefilled so that the hidden field still supplies url for the request.
			siteurl.setText(MainActivity.IMAGE_URL);
			TableRow siteurlRow = (TableRow) findViewById(R.id.site_url1_cont);
			// INVISIBLE hides the row but keeps its space in the layout.
			siteurlRow.setVisibility(View.INVISIBLE);
		}

		EmailBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					// Enter in the email box validates the address; it sends the request only when
					// the site URL box is hidden, otherwise that box sends it.
					if (EmailBox.getEditableText().toString().trim()
							.equals("")) {
						// Blank and malformed addresses get the same message.
						invokeAlertDialog(null, "Please enter a valid email id.",
								alerter);

						return true;
					} else if (!checkEmail(EmailBox.getText().toString().trim())) {
						invokeAlertDialog(null, "Please enter a valid email id.",
								alerter);
						

						return true;
					}

					if (!useUrl) {
						// Read from the prefilled, hidden field.
						url = siteurl.getText().toString().trim();
						new GetnewPassword().execute("");
					}
					return true;
				}
				return false;
			}
		});

		siteurl.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// The email is checked first; a bad one gets the "Sorry" dialog instead of a
					// URL check.
					if (checkEmail(EmailBox.getText().toString().trim())) {
						url = siteurl.getText().toString().trim();
						if (url.length() < 1) {
							// An empty URL gets a toast rather than a dialog.
							Toast.makeText(ForgotPasswordActivity.this,
									"Please enter a valid site url",
									Toast.LENGTH_LONG).show();

						} else {

							// WEB_URL also accepts a bare host such as "example.com"; the scheme
							// is added in doInBackground.
							if (!Patterns.WEB_URL.matcher(url).matches()) {
								invokeAlertDialog(null,
										"Please enter a valid site url.",
										alerter);
								

								return true;
							}

							new GetnewPassword().execute("");

							return true;
						}
					} else {
						invokeAlertDialog("Sorry",
								"Please check the email you have entered",
								alerter);

						
						return true;
					}

					return true;
				}
				return false;
			}

		});

		RoundedClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears only the email box.
				EmailBox.setText("");
			}

		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, SignInActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
	
		super.onPause();
	
	}

	@Override
	protected void onResume() {
	
		super.onResume();
	
	}

	private boolean checkEmail(String email) {
		// matches() requires the whole string to fit the pattern, not just part of it.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();	
	}

	
	
	private class GetnewPassword extends AsyncTask<String, Void, String> {
		ProgressDialog alert;

		protected void onPreExecute() {
			// Shown for the whole request and dismissed in onPostExecute.
			alert = ProgressDialog.show(ForgotPasswordActivity.this, null,
					"Sending...");
		}

		protected String doInBackground(String... params) {
			if (!url.regionMatches(true, 0, "http://", 0, 7)
					&& !url.regionMatches(true, 0, "https://", 0, 8)) {
				url = "https://" + url;
			}

			if (!url.endsWith("/")) {
				url += "/";
			}

			return ConnectToNetwork.getData(url
					+ "mobile/Forgot/index.php?email="
					+ Uri.encode(EmailBox.getText().toString().trim()), false);
		}

		protected void onPostExecute(String result) {
			alert.dismiss();
			JSONObject js;
			try {
				// On success the email box is cleared; a non-JSON body or a missing Message key
				// falls to the catch block.
				js = new JSONObject(result);
				Toast.makeText(ForgotPasswordActivity.this,
						js.getString("Message"), Toast.LENGTH_LONG).show();
				EmailBox.setText("");
			} catch (Exception e) {
				// If a network is up, the failure is blamed on the site URL; otherwise a
				// no-network toast is shown.
				if (checkInternetConnection()) {
					Toast.makeText(ForgotPasswordActivity.this,
							"Invalid site URL", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ForgotPasswordActivity.this,
							"No Network Connection", Toast.LENGTH_LONG).show();
				}
			}
		}

	}
	/**
	 * Reuses one builder, resetting the title, message and OK button before each show; a null
	 * title gives an untitled dialog.
	 */
	void invokeAlertDialog(String Title, String Message, AlertDialog.Builder builder) {
		if(builder!=null) {
			builder.setTitle(Title);
			builder.setMessage(Message);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {

							dialog.dismiss();

						}
					});
			builder.show();
		}
	}

	private boolean checkInternetConnection() {
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// No active network yields false; otherwise it must be both available and connected.
		boolean hasNetwork = connectionManager.getActiveNetworkInfo() != null;
		if (hasNetwork) {
			return connectionManager.getActiveNetworkInfo()
					.isAvailable()
					&& connectionManager.getActiveNetworkInfo().isConnected();
		}
		return hasNetwork;
	}
	
}
