/*
 * Downloads every received mail in one InboxMailByLimit request and maps each record to a
 * "$"-keyed row for MailboxAdapter. When there are none, the list is swapped for an empty-state
 * text. A long press leads through an item dialog and a confirmation to deleteMsg, which removes
 * the mail on the server from a worker thread and then drops the row locally. Back returns to the
 * existing home screen instead of just leaving the tab.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.alrolor.mydating.adapters.MailboxAdapter;
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.StringUtility;
import net.alrolor.mydating.util.TimeUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inbox tab of MailboxActivity: the received mails, newest first. A row opens the sender's
 * profile; a long press offers to delete the mail.
 */
public class MailboxInboxActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	ListView inboxMailList;
	TextView empty;
	ArrayList<HashMap<String, String>> inboxlist;
	MailboxAdapter inbox_Adapter;
	/**
	 * Holds the last delete reply, written on the worker thread and read by the UI callback.
	 */
	String resp = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox_inbox);
		inboxlist = new ArrayList<HashMap<String, String>>();
		inboxMailList = (ListView) findViewById(R.id.list_mail_inbox);
		empty = (TextView) findViewById(R.id.inboxmail_list_empty);
		inbox_Adapter = new MailboxAdapter(this, inboxlist);
		inboxMailList.setAdapter(inbox_Adapter);
		inboxMailList.setOnItemClickListener(this);
		inboxMailList.setOnItemLongClickListener(this);
		// start 0 with limit 50000 asks for the whole inbox in one request; no further pages are
		// fetched.
		new DownloadInbox().execute("InboxMailByLimit/?id=" + MainActivity.MY_PROFILE_ID
				+ "&skey=" + MainActivity.SESSION_KEY + "&start=0&limit=50000");
	}

	private class DownloadInbox extends AsyncTask<String, Void, String> {
		ProgressDialog alert;

		@Override
		protected void onPreExecute() {
			// Shown before the request and dismissed first in onPostExecute, before any parsing
			// can throw.
			alert = ProgressDialog.show(MailboxInboxActivity.this, null, "Loading mails");
		}

		@Override
		protected String doInBackground(String... params) {
			return ConnectToNetwork.getData(params[0], true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				alert.dismiss();
				JSONObject js = new JSONObject(result);
				// A count of 0 shows the empty text without reading the result array.
				if (js.getInt("Total rows") > 0) {
					JSONArray jarr = js.getJSONArray("result");
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject js1 = jarr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("$mid", js1.getString("message_id"));
						map.put("$conv_id", js1.getString("conversation_id"));
						map.put("$sender_id", js1.getString("sender_id"));
						map.put("$recepient_id", js1.getString("recipient_id"));
						map.put("$subject", js1.getString("subject"));
						String username = StringUtility.stringNullFilter(js1.getString("username"));
						// An empty username becomes a single space so that the row still gets a
						// non-empty name.
						map.put("$username", username.length() < 1 ? " " : username);
						map.put("$text", js1.getString("text"));
						map.put("$time", TimeUpdate.timeset(js1.getString("Time")));
						map.put("$profilepic", StringUtility.stringNullFilter(js1.getString("Profile_Pic")));
						map.put("$sex", StringUtility.sexNullFilter(js1.getString("sex")));
						map.put("$readable", js1.getString("is_readable"));
						// Every row is tagged as coming from the inbox.
						map.put("$from", "inbox");
						inboxlist.add(map);
					}
					inbox_Adapter.notifyDataSetChanged();
				} else {
					showEmpty();
				}
			} catch (Exception e) {
				CheckJSON.investigateCause(result, MailboxInboxActivity.this);
			}
		}
	}

	void showEmpty() {
		inboxMailList.setVisibility(View.GONE);
		empty.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, OtherMemberProfileActivity.class);
		i.putExtra("$from", 8);
		i.putExtra("$memberid", inboxlist.get(position).get("$sender_id"));
		startActivity(i);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		final HashMap<String, String> map = inboxlist.get(position);
		new AlertDialog.Builder(this).setItems(new CharSequence[] { "Delete" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmDeletion(map);
					}
				}).show();
		// Returning true consumes the press, so the normal click that opens the profile does not
		// follow.
		return true;
	}

	void confirmDeletion(final HashMap<String, String> map) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete mail");
		builder.setMessage("Are you sure you want to delete this mail?");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteMsg(map);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * The map is captured by the dialog callbacks, so the mail chosen at long-press time is the
	 * one deleted.
	 */
	void deleteMsg(final HashMap<String, String> map) {
		final ProgressDialog alert = ProgressDialog.show(this, null, "Deleting message");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The message is deleted by its message id, with this member as recipient.
				resp = ConnectToNetwork.getData("DeleteMessageByRecipient/?rid="
						+ MainActivity.MY_PROFILE_ID + "&mid=" + map.get("$mid")
						+ "&skey=" + MainActivity.SESSION_KEY, true);
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							alert.dismiss();
							// A reply other than success only closes the dialog; the row stays and
							// nothing is reported.
							if (new JSONObject(resp).getString("Message").equalsIgnoreCase("success")) {
								// The row is removed by the captured map rather than by position,
								// so rows shifting while the request runs do not remove the wrong
								// mail.
								inboxlist.remove(map);
								inbox_Adapter.notifyDataSetChanged();
								Toast.makeText(MailboxInboxActivity.this,
										"Successfully deleted mail", Toast.LENGTH_SHORT).show();
								// Deleting the last mail switches to the empty text, as an empty
								// download would.
								if (inboxlist.isEmpty())
									showEmpty();
							}
						} catch (Exception e) {
							CheckJSON.investigateCause(resp, MailboxInboxActivity.this);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// CLEAR_TOP with SINGLE_TOP brings a running HomeScreenActivity forward and closes the
			// screens above it, rather than finishing only this tab.
			startActivity(new Intent(this, HomeScreenActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Invalidates the adapter's data as the screen is destroyed.
		inbox_Adapter.notifyDataSetInvalidated();
		super.onDestroy();
	}
}
