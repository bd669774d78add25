/*
 * Shows the user's sent mail as a list filled from a JSON server response, turning each record
 * into a string map that MailboxAdapter renders. The DownloadSent task fetches rows starting at
 * offset limit, appends them to sentlist and advances limit; deletions shrink sentlist, limit and
 * sent_count, and fetch again through downloadmore when fewer than _MAX rows remain but the server
 * total is larger. Rows are deleted in two ways: from the detail screen, which returns the deleted
 * positions to onActivityResult, or by a long press, which confirms and then calls the server on a
 * worker thread. Results are applied back on the UI thread.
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
import android.view.LayoutInflater;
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

public class MailboxSentActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	ListView sentMailList;
	TextView empty;
	ArrayList<HashMap<String, String>> sentlist;
	HashMap<String, String> map;
	MailboxAdapter sent_Adapter;
	int sent_count;
	/**
	 * Refill threshold: when fewer rows than this are held but the server total is larger, another
	 * page is fetched.
	 */
	final int _MAX = 15;
	int scrollstate;
	/**
	 * Request code for the detail screen; onActivityResult acts only on results carrying it.
	 */
	final int VIEW = 34;
	String sent_url;
	LayoutInflater inflater;
	AlertDialog.Builder alerter;
	/**
	 * first_Run stays true until downloadmore runs and decides whether the footer is inflated and
	 * the adapter attached.
	 */
	boolean first_Run = true, is_Loading = false;
	/**
	 * Server offset for the next request: it grows by each page's row count and drops by one for
	 * each delete, so a refetch starts right after the rows still held.
	 */
	int limit = 0;
	/**
	 * Written by the delete worker thread and read by the UI runnable it posts.
	 */
	String resp = "";
	AlertDialog optionsDialog = null;
	View footer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox_sent);
		sentlist = new ArrayList<HashMap<String, String>>();
		sentMailList = (ListView) findViewById(R.id.list_mail_sent);
		empty = (TextView) findViewById(R.id.sentmail_list_empty);
		sent_Adapter = new MailboxAdapter(this, sentlist);
		// limit is 0 here, so the first request starts at the beginning and asks for up to 50000
		// rows.
		sent_url = "SendMailByLimit/?id=" + MainActivity.MY_PROFILE_ID
				+ "&skey=" + MainActivity.SESSION_KEY + "&start=" + limit
				+ "&limit=50000";
		inflater = getLayoutInflater();

		alerter = new AlertDialog.Builder(this);

		new DownloadSent().execute(sent_url);

		sentMailList.setOnItemClickListener(this);
		sentMailList.setOnItemLongClickListener(this);

	}

	int getSize() {
		return sentlist.size();
	}

	/**
	 * Rebuilds the URL from the current limit so the fetch continues after the rows already held.
	 * Clearing first_Run keeps the task from inflating a new footer or attaching the adapter
	 * again.
	 */
	private void downloadmore() {
		first_Run = false;
		is_Loading = true;

		sent_url = "SendMailByLimit/?id=" + MainActivity.MY_PROFILE_ID
				+ "&skey=" + MainActivity.SESSION_KEY + "&start=" + limit
				+ "&limit=50000";
		new DownloadSent().execute(sent_url);

	}

	private class DownloadSent extends AsyncTask<String, Void, String> {
		ProgressDialog alert;
		@Override
		protected void onPreExecute() {
			if (first_Run) {
				// The footer is inflated only on the first run; later runs add the same view
				// again.
				footer = inflater.inflate(R.layout.loadmorelistfooter_mails, null);
				sentMailList.addFooterView(footer, null, false);
			}

			// With an empty list a blocking progress dialog is shown; otherwise the footer row
			// signals loading below the existing mail.
			if (getSize() < 1) {
				alert = ProgressDialog.show(MailboxSentActivity.this,null, "Loading mails");
			} else {
				sentMailList.addFooterView(footer, null, false);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			MainActivity.SENT_MESSAGETAB = true;
			return ConnectToNetwork.getData(params[0], true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Uses the same size check as onPreExecute, so the dialog is dismissed only in the
				// case where it was shown.
				if (getSize() < 1) {
					alert.dismiss();
				}
				
				// A bad response or a missing key throws into the catch below, which strips the
				// footer and passes the raw response to CheckJSON.
				JSONObject js = new JSONObject(result);
				// The server's total count. Later deletes lower it, and it gates further fetches.
				sent_count = js.getInt("Total rows");
				if (sent_count > 0) {
					JSONArray jarr = js.getJSONArray("result");
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject js1 = jarr.getJSONObject(i);
						map = new HashMap<String, String>();
						map.put("$mid", js1.getString("message_id"));
						map.put("$conv_id", js1.getString("conversation_id"));
						map.put("$conv_no", js1.getString("conversation_number"));
						map.put("$sender_id", js1.getString("sender_id"));
						map.put("$recepient_id", js1.getString("recipient_id"));
						map.put("$subject", js1.getString("subject"));
						
						String username = StringUtility.stringNullFilter(js1.getString("username"));
						// A username that is empty after filtering is stored as a single space.
						map.put("$username", username.length() < 1 ? " " : username);
						
						map.put("$text", js1.getString("text"));
						map.put("$LR", js1.getString("LR"));
						map.put("$LS", js1.getString("LS"));
						String time = js1.getString("Time");
						String convertedTime = TimeUpdate.timeset(time);
						map.put("$time", convertedTime);
						map.put("$profilepic",StringUtility.stringNullFilter(js1.getString("Profile_Pic")));
						map.put("$sex",
								StringUtility.sexNullFilter(js1.getString("sex")));

						map.put("$readable", js1.getString("is_readable"));

						// Fixed values that mark each row as sent mail for the shared adapter.
						map.put("$bmread","99");
						map.put("$cnew", "0");
						map.put("$from", "sent");

						sentlist.add(map);
					}
					// The adapter is attached only once, after the first page arrives.
					if (first_Run)
						sentMailList.setAdapter(sent_Adapter);
					sent_Adapter.notifyDataSetChanged();

					// Removes the footer repeatedly until the ListView reports none left.
					while (sentMailList.getFooterViewsCount() > 0)
						sentMailList.removeFooterView(footer);
					is_Loading = false;
					// Example: a first page of 20 rows sets limit to 20, so the next request sends
					// start=20.
					limit += jarr.length();
				} else {
					// A total of 0 hides the list and shows the empty-state text instead.
					sentMailList.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				try{
				while (sentMailList.getFooterViewsCount() > 0)
					sentMailList.removeFooterView(footer);
				}catch(Exception ee){}
				CheckJSON.investigateCause(result, MailboxSentActivity.this);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the sent-tab flag and returns to HomeScreenActivity, clearing activities
		// above it. Returning true stops the default back handling.
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity.SENT_MESSAGETAB = false;
			startActivity(new Intent(this, HomeScreenActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Shows a non-cancelable dialog with a single OK button that dismisses it. A null builder
	 * shows nothing.
	 */
	void invokeAlertDialog(String Title, String Message,AlertDialog.Builder instance) {
		if (null != instance) {
			instance.setTitle(Title);
			instance.setCancelable(false);
			instance.setMessage(Message);
			instance.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					
				}
			});
			instance.show();
		}
	}

	@Override
	protected void onDestroy() {
		if (sent_Adapter != null)
			sent_Adapter.notifyDataSetInvalidated();
		if (sentlist != null)
			sentlist.clear();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Passes the tapped list position as $index so the detail screen knows which row was
		// opened.
		startActivityForResult(new Intent(this,InsideSentboxMessage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("$index", position),VIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only this result code from the VIEW request carries the deleted positions, under the
			// "deldataset" extra.
			if (requestCode == VIEW && resultCode == 8564) {
				@SuppressWarnings("unchecked")
				ArrayList<Integer> deleteSet = (ArrayList<Integer>) data.getExtras().getSerializable("deldataset");
				
				if (deleteSet != null) {

					// Positions are removed one by one in the order given. Each removal shifts
					// later rows down by one, and positions at or beyond the current size are
					// skipped.
					for (int _deletepos : deleteSet) {
						if (_deletepos < getSize()) {
							synchronized (sentlist) {
								sentlist.remove(_deletepos);
							}
						}
					}
					sent_Adapter.notifyDataSetChanged();
					// Both counters drop by the full size of the set, including positions that
					// were skipped.
					sent_count = sent_count - deleteSet.size();
					limit = limit - deleteSet.size();

					// Example: 10 rows left and a server total of 40 triggers downloadmore.
					if ((getSize() < _MAX) & (sent_count > _MAX)) {
						downloadmore();
					}

					if (getSize() < 1) {
						empty.setVisibility(View.VISIBLE);
						sentMailList.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
		// Captures the row and its position now, so the delete acts on what was long-pressed.
		final HashMap<String, String> map = sentlist.get(position);
		final AlertDialog.Builder build = new AlertDialog.Builder(this);
		CharSequence[] items = { "Delete" };
		build.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MailboxSentActivity.this);
					ConfirmDeletioninvokeAlert(alert, map, position);
				} else {
					optionsDialog.cancel();
				}

			}
		});
		optionsDialog = build.create();
		optionsDialog.show();
		return true;
	}

	/**
	 * Builds the confirmation dialog. Delete dismisses it and calls deleteMsg with the captured
	 * row and position. A null builder shows nothing.
	 */
	void ConfirmDeletioninvokeAlert(AlertDialog.Builder _instance,final HashMap<String, String> map, final int position) {
		if (null != _instance) {
			_instance.setTitle("Delete mail");
			_instance.setMessage("Are you sure you want to delete this mail?");
			_instance.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deleteMsg(map, position);
				}
			});
			_instance.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			_instance.show();
		}

	}

	/**
	 * Chooses the endpoint by conversation_number: above 1 deletes the whole conversation,
	 * otherwise only the message sent to the stored recipient. The network call runs on a new
	 * thread, and the list update is posted to the UI thread.
	 */
	void deleteMsg(final HashMap<String, String> map, final int position) {
		final ProgressDialog alert = ProgressDialog.show(MailboxSentActivity.this, null, "Deleting message");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (Integer.parseInt(map.get("$conv_no")) > 1) {
					resp = ConnectToNetwork.getData("DeleteConversationNew/?pid="
											+ MainActivity.MY_PROFILE_ID
											+ "&cid="
											+ map.get("$conv_id").toString()
											+ "&skey="
											+ MainActivity.SESSION_KEY, true);
				} else {
					resp = ConnectToNetwork.getData("DeleteMessageBySender/?sid="
											+ MainActivity.MY_PROFILE_ID
											+ "&rid="
											+ map.get("$recepient_id")
													.toString()
											+ "&cid="
											+ map.get("$conv_id").toString()
											+ "&skey="
											+ MainActivity.SESSION_KEY, true);
				}

				runOnUiThread(new Runnable() {
					public void run() {
						try {
							alert.dismiss();
							// Only a "Message" of success (case ignored) changes the list. Any
							// other value leaves it unchanged with no notice, and a parse failure
							// goes to CheckJSON.
							JSONObject jobj = new JSONObject(resp);
							String processState = jobj.getString("Message");
							if (processState.equalsIgnoreCase("success")) {
								synchronized (sentlist) {
									// Removes the row by the position captured at long press time.
									sentlist.remove(position);
								}
								// Keeps the next request's start offset aligned with the row that
								// was removed.
								limit--;
								if (sentlist.isEmpty()) {
									sentMailList.setVisibility(View.GONE);
									empty.setVisibility(View.VISIBLE);
								}

								sent_Adapter.notifyDataSetChanged();
								Toast.makeText(MailboxSentActivity.this,
										"Successfully deleted mail",
										Toast.LENGTH_SHORT).show();
								if (getSize() < _MAX && sent_count > _MAX)
									downloadmore();

								if (getSize() < 1) {
									empty.setVisibility(View.VISIBLE);
									sentMailList.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							CheckJSON.investigateCause(resp,
									MailboxSentActivity.this);
						}
					}
				});

			}
		}).start();
	}
}
