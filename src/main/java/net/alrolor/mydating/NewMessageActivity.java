/*
 * Lists the signed-in member's friends by user name and starts a mail to the one tapped. onCreate
 * sets up the list and starts DownloadFriends, whose onPostExecute turns the friend_list reply
 * into one map per friend in friends and the matching name in names, then either refreshes the
 * list or swaps it for the empty text. onItemClick reads the map at the tapped position and starts
 * the friend's profile and the mail screen in one call.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.alrolor.mydating.adapters.NewMessageAdapter;
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.StringUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New mail: the member's friends by name. A chosen friend's profile opens with the mail screen on
 * top of it, where MailToMemberActivity returns to.
 */
public class NewMessageActivity extends Activity implements AdapterView.OnItemClickListener {
	ListView friendList;
	TextView empty;
	/**
	 * Only the user names go to the adapter. Each name is added together with its map in friends,
	 * so list position i and friends.get(i) always refer to the same friend.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<HashMap<String, String>> friends = new ArrayList<HashMap<String, String>>();
	NewMessageAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmessage);
		friendList = (ListView) findViewById(R.id.list_newmessage);
		empty = (TextView) findViewById(R.id.newmessage_list_empty);
		adapter = new NewMessageAdapter(this, names, new String[] { "$username" },
				new int[] { R.id.newmsg_name });
		friendList.setAdapter(adapter);
		friendList.setOnItemClickListener(this);
		// The friend list is fetched once per onCreate. The session key goes in the query string
		// with the member id.
		new DownloadFriends().execute("friend_list/?id=" + MainActivity.MY_PROFILE_ID
				+ "&skey=" + MainActivity.SESSION_KEY);
	}

	private class DownloadFriends extends AsyncTask<String, Void, String> {
		ProgressDialog alert;

		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(NewMessageActivity.this, null, "Loading friends");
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
				// Totalrows arrives as a string and is parsed here. Zero hides the list and shows
				// the empty text instead; a non-number throws into the catch below.
				if (Integer.parseInt(js.getString("Totalrows")) > 0) {
					JSONArray jarr = js.getJSONArray("result");
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject js1 = jarr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("$pid", js1.getString("profile_id"));
						map.put("$username", js1.getString("username"));
						map.put("$sex", StringUtility.sexNullFilter(js1.getString("sex")));
						map.put("$picurl", StringUtility.stringNullFilter(js1.getString("profile_pic")));
						friends.add(map);
						names.add(map.get("$username"));
					}
					adapter.notifyDataSetChanged();
				} else {
					friendList.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// Any failure lands here, whether a bad reply, a missing key or a parse error, and
				// the raw response is handed to investigateCause.
				CheckJSON.investigateCause(result, NewMessageActivity.this);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> map = friends.get(position);
		Intent profile = new Intent(this, OtherMemberProfileActivity.class)
				.putExtra("$from", 8).putExtra("$memberid", map.get("$pid"));
		Intent mail = new Intent(this, MailToMemberActivity.class)
				.putExtra("$pid", map.get("$pid")).putExtra("pic", map.get("$picurl"))
				.putExtra("gender", Integer.parseInt(map.get("$sex")))
				.putExtra("username", map.get("$username"));
		// The profile intent comes first, so the mail screen opens on top of it and going back
		// from the mail shows that friend's profile.
		startActivities(new Intent[] { profile, mail });
	}
}
