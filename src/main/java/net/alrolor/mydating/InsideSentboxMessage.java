/*
 * Loads one sent mail by asking SendMailByLimit for a single row starting at "$index" and fills
 * the fields. Only then is Delete enabled, since deleteMsg reads the loaded mail. Deleting asks
 * for confirmation, calls the server on a worker thread, and on success returns the index and
 * finishes. Both requests store their reply in resp before the UI thread parses it.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.TimeUpdate;

import org.json.JSONObject;

/**
 * One sent mail, fetched by its place "$index" in the sent list. Delete removes it as the sent
 * list does and hands that index back to MailboxSentActivity (result 8564, "deldataset").
 */
public class InsideSentboxMessage extends Activity {
	TextView to, subject, time, text;
	Button delete;
	int index;
	JSONObject mail;
	/**
	 * Written on the worker thread and read in the runOnUiThread callback that follows, including
	 * the CheckJSON call on failure.
	 */
	String resp = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insidesentboxmessage);
		index = getIntent().getExtras().getInt("$index");
		to = (TextView) findViewById(R.id.sentmsg_to);
		subject = (TextView) findViewById(R.id.sentmsg_subject);
		time = (TextView) findViewById(R.id.sentmsg_time);
		text = (TextView) findViewById(R.id.sentmsg_text);
		delete = (Button) findViewById(R.id.sentmsg_delete);
		delete.setEnabled(false);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeletion();
			}
		});

		final ProgressDialog alert = ProgressDialog.show(this, null, "Loading mail");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// start is the position in the sent list and limit 1 returns just that mail, so
				// the index must still match the server's order.
				resp = ConnectToNetwork.getData("SendMailByLimit/?id=" + MainActivity.MY_PROFILE_ID
						+ "&skey=" + MainActivity.SESSION_KEY + "&start=" + index + "&limit=1", true);
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							alert.dismiss();
							// The dialog is dismissed before parsing so it closes even when the
							// reply is bad.
							mail = new JSONObject(resp).getJSONArray("result").getJSONObject(0);
							to.setText(mail.getString("username"));
							subject.setText(mail.getString("subject"));
							time.setText(TimeUpdate.timeset(mail.getString("Time")));
							text.setText(mail.getString("text"));
							delete.setEnabled(true);
						} catch (Exception e) {
							CheckJSON.investigateCause(resp, InsideSentboxMessage.this);
						}
					}
				});
			}
		}).start();
	}

	void confirmDeletion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete mail");
		builder.setMessage("Are you sure you want to delete this mail?");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteMsg();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	void deleteMsg() {
		final ProgressDialog alert = ProgressDialog.show(this, null, "Deleting message");
		// A mail whose conversation_number is above 1 is removed through DeleteConversationNew
		// with its conversation id. Otherwise, including when the field is missing and optInt
		// gives 0, DeleteMessageBySender is called with the sender, recipient and conversation
		// ids.
		final String url = mail.optInt("conversation_number") > 1
				? "DeleteConversationNew/?pid=" + MainActivity.MY_PROFILE_ID
						+ "&cid=" + mail.optString("conversation_id")
				: "DeleteMessageBySender/?sid=" + MainActivity.MY_PROFILE_ID
						+ "&rid=" + mail.optString("recipient_id")
						+ "&cid=" + mail.optString("conversation_id");
		new Thread(new Runnable() {
			@Override
			public void run() {
				resp = ConnectToNetwork.getData(url + "&skey=" + MainActivity.SESSION_KEY, true);
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							alert.dismiss();
							// Any other message only closes the dialog and leaves the screen open,
							// with nothing reported.
							if (new JSONObject(resp).getString("Message").equalsIgnoreCase("success")) {
								ArrayList<Integer> deleted = new ArrayList<Integer>();
								deleted.add(index);
								// The list holds exactly one index, this mail's.
								setResult(8564, new Intent().putExtra("deldataset", deleted));
								finish();
							}
						} catch (Exception e) {
							CheckJSON.investigateCause(resp, InsideSentboxMessage.this);
						}
					}
				});
			}
		}).start();
	}
}
