/*
 * Shows a compose form for a message to one member, in a window 30 pixels narrower than the
 * screen, with a latched warning when the subject or body grows past its limit. The launching
 * intent's extras supply the recipient id, picture URL, gender and display name. The picture is
 * fetched on a background thread and set on the UI thread. Send checks the trimmed fields,
 * URL-encodes them into shared fields and calls ComposeNewMessage on a worker thread. The JSON
 * reply is then handled on the UI thread, either returning to OtherMemberProfileActivity or
 * handing the reply to CheckJSON.investigateCause.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.SetImage;

import org.json.JSONObject;

public class MailToMemberActivity extends Activity {

	EditText sub, content;
	Button send_btn;
	ImageView profile_pic;
	/**
	 * Replaced by the "gender" extra in onCreate and passed to SetImage.getImageResource to pick
	 * the picture.
	 */
	int sex = 0;
	TextView member;
	boolean stopped = false;
	android.app.AlertDialog.Builder alerter;
	boolean contentWarned = false, subjectWarned = false;
	/**
	 * tosendsub and tosendcontent first hold the trimmed text, then are overwritten with its
	 * URL-encoded form before the worker thread reads them to build the request.
	 */
	String mailTo = "", profile_Id = "", pic_url = "", tosendsub = "",
			tosendcontent = "";
	DisplayMetrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailto);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Height wraps the content and width is the screen width less 30 pixels;
		// onConfigurationChanged repeats this so the width follows a rotation.
		getWindow().setLayout(metrics.widthPixels - 30,
				LayoutParams.WRAP_CONTENT);
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws; an empty "$pid" later blocks sending with "Not a valid user".
		profile_Id = getIntent().getExtras().getString("$pid");
		pic_url = getIntent().getExtras().getString("pic");
		sex = getIntent().getExtras().getInt("gender");
		mailTo = getIntent().getExtras().getString("username");

		// One builder is shared by both text watchers; invokeAlertDialog reconfigures it before
		// each show.
		alerter = new AlertDialog.Builder(MailToMemberActivity.this);

		profile_pic = (ImageView) this.findViewById(R.id.mail_to_memberphoto);
		send_btn = (Button) this.findViewById(R.id.mail_to_send);
		sub = (EditText) this.findViewById(R.id.mail_to_subject);
		content = (EditText) this.findViewById(R.id.mail_to_content);
		member = (TextView) this.findViewById(R.id.mail_to_memberbame);
		member.setText(mailTo);

		sub.addTextChangedListener(new TextWatcher() {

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

				int len = s.toString().length();

				// Non-short-circuit & is harmless here, both sides are plain booleans. The subjectWarned
				// flag makes the dialog show once per overrun: at 255 chars it fires, at 256 it is
				// suppressed, and dropping back to 254 or less re-arms it.
				if ((254 - len < 0) & !subjectWarned) {

					invokeAlertDialog(null,
							"You have reached the " + "maximum limit",
							alerter);
					// subjectWarned is always false inside this branch, so this toggle always sets it to
					// true.
					subjectWarned = subjectWarned ? false : true;
				}
				if (254 - len >= 0)
					subjectWarned = false;
			}
		});

		content.addTextChangedListener(new TextWatcher() {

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

				int len = s.toString().length();

				// The body allows one more character than the subject: 255 - 256 = -1 trips the
				// warning at 256 characters, while the subject trips at 255.
				if ((255 - len < 0) & !contentWarned) {

					invokeAlertDialog(null,
							"You have reached the " + "maximum limit",
							alerter);
					// Same once-per-overrun latch as the subject, with contentWarned as the flag.
					contentWarned = contentWarned ? false : true;
				}
				if (255 - len >= 0)
					contentWarned = false;
			}
		});

		// The picture fetch runs off the UI thread, and the bitmap is posted back with
		// runOnUiThread because views may only be touched on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				final Bitmap pic = SetImage.getImageResource(pic_url, sex,
						MailToMemberActivity.this);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						profile_pic.setImageBitmap(pic);
					}
				});
			}
		}).start();

		send_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				tosendsub = sub.getText().toString().trim();
				tosendcontent = content.getText().toString().trim();

				// Checks run in order (both empty, subject, body, recipient id), so only the first
				// failing rule is reported and a request is sent only when all pass.
				if ((tosendsub.length() < 1) & (tosendcontent.length() < 1)) {

					Toast.makeText(MailToMemberActivity.this,
							"Multiple fields are empty.", Toast.LENGTH_LONG)
							.show();
				} else if (tosendsub.length() < 1) {

					Toast.makeText(MailToMemberActivity.this,
							"Sorry, you haven't entered the subject",
							Toast.LENGTH_LONG).show();
				} else if (tosendcontent.length() < 1) {

					Toast.makeText(MailToMemberActivity.this,
							"Sorry, you haven't entered the message body",
							Toast.LENGTH_LONG).show();
				} else if (profile_Id.length() < 1) {

					Toast.makeText(MailToMemberActivity.this,
							"Not a valid user", Toast.LENGTH_LONG).show();
				} else {

					// Shown before the worker starts; every branch of the reply handler dismisses
					// it if still showing.
					final ProgressDialog alert = ProgressDialog.show(
							MailToMemberActivity.this, null,
							"Sending message...");

					// Encoding keeps user text from breaking the query string; for example "a&b c"
					// becomes "a%26b+c", so it cannot start a new parameter.
					tosendsub = URLEncoder.encode(tosendsub);
					tosendcontent = URLEncoder.encode(tosendcontent);

					new Thread(new Runnable() {

						@Override
						public void run() {

							final String resp = ConnectToNetwork
									.getData("ComposeNewMessage/?sender="
											+ MainActivity.MY_PROFILE_ID + "&recipient="
											+ profile_Id + "&sub=" + tosendsub
											+ "&msg=" + tosendcontent + "&skey="
											+ MainActivity.SESSION_KEY, true);

							System.out
									.println("ComposeNewMessage/?sender="
											+ MainActivity.MY_PROFILE_ID + "&recipient="
											+ profile_Id + "&sub=" + tosendsub
											+ "&msg=" + tosendcontent);

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									try {

										if (alert.isShowing())
											alert.dismiss();

										// A reply that is not JSON or lacks "Message" throws here,
										// and the catch below passes the raw reply to
										// CheckJSON.investigateCause.
										JSONObject jobj = new JSONObject(resp);

										if (jobj.getString("Message")
												.equalsIgnoreCase("success")) {

											Toast.makeText(
													MailToMemberActivity.this,
													"Mail sent successfully",
													Toast.LENGTH_LONG).show();
											// CLEAR_TOP with SINGLE_TOP reuses an
											// OtherMemberProfileActivity already in the task and
											// closes the activities above it, including this one.
											startActivity(new Intent(
													MailToMemberActivity.this,
													OtherMemberProfileActivity.class)
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
															| Intent.FLAG_ACTIVITY_SINGLE_TOP));
										} else {

											if (alert.isShowing())
												alert.dismiss();
											CheckJSON
													.investigateCause(
															resp,
															MailToMemberActivity.this);
										}

									} catch (Exception e) {

										if (alert.isShowing())
											alert.dismiss();
										CheckJSON.investigateCause(resp,
												MailToMemberActivity.this);
									}
								}
							});
						}
					}).start();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back navigates the same way as a successful send, and the key is still passed to
		// super.onKeyDown so the default back handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			startActivity(new Intent(MailToMemberActivity.this,
					OtherMemberProfileActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getWindow().setLayout(metrics.widthPixels - 30,
				LayoutParams.WRAP_CONTENT);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A null builder shows nothing. The dialog cannot be cancelled and closes only through its OK
	 * button, and a null title leaves the dialog without one.
	 */
	void invokeAlertDialog(String Title, String Message, AlertDialog.Builder builder) {

		if (builder != null) {
			builder.setTitle(Title);
			builder.setCancelable(false);
			builder.setMessage(Message);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			builder.show();
		}
	}
}
