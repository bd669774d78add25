/*
 * The first sign-up step checks the user name and password lengths and passes both on as extras to
 * Signup2Activity. Each failed check shows an alert through invokeAlertDialog, and nothing is
 * saved at this step.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * First step of signing up: the user name and password, handed on to Signup2Activity.
 */
public class SignUp1Activity extends Activity {

	private EditText nameField, passField;

	private AlertDialog.Builder alerter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup1);

		nameField = (EditText) findViewById(R.id.signup_et_username);
		passField = (EditText) findViewById(R.id.signup_et_password);
		alerter = new AlertDialog.Builder(this);

		((Button) findViewById(R.id.signup_next)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user name is trimmed but the password is not. For example, " ab " gives "ab"
				// and fails, while a password of four spaces passes.
				String username = nameField.getText().toString().trim();
				String password = passField.getText().toString();

				if (username.length() < 4)
					invokeAlertDialog("Username requires minimum 4 characters");
				else if (password.length() < 4)
					invokeAlertDialog("Password requires minimum 4 characters");
				else
					startActivity(new Intent(SignUp1Activity.this, Signup2Activity.class)
							.putExtra("$user_name", username)
							.putExtra("$password", password));
			}
		});
	}

	/**
	 * The one builder is reused, so each call replaces the message and shows a new dialog.
	 */
	void invokeAlertDialog(String message) {
		alerter.setMessage(message);
		alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alerter.show();
	}
}
