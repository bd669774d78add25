/*
 * Lists the members with unread chat messages. Each resume runs LoadNotifications, which replaces
 * the list from the Chat_Notifications reply and stores the overall count in the shared
 * MainActivity.MY_NOTIFICATIONS_CHAT. Tapping a row opens ChatActivity for that member, using the
 * values saved in the row's map.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The members with unread chat messages and how many each; one opens the chat with that member.
 * The list and MainActivity.MY_NOTIFICATIONS_CHAT are reloaded whenever the screen shows.
 */
public class NotificationActivity extends Activity implements AdapterView.OnItemClickListener {

	ArrayList<HashMap<String, String>> members = new ArrayList<HashMap<String, String>>();
	SimpleAdapter adapter;
	TextView empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_notifications);
		empty = (TextView) findViewById(R.id.notifications_empty);
		ListView list = (ListView) findViewById(R.id.notifications_list);
		adapter = new SimpleAdapter(this, members, R.layout.chat_notification_item, new String[] {
				"$username", "$count" }, new int[] { R.id.notification_item_name,
				R.id.notification_item_count });
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here, not in onCreate, refreshes the counts each time the user returns from a
		// chat.
		new LoadNotifications().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> member = members.get(position);
		// With CLEAR_TOP plus SINGLE_TOP, an existing ChatActivity in the task is brought forward
		// with the new intent, and the activities above it are closed, instead of stacking a
		// second chat.
		startActivity(new Intent(this, ChatActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("profile_id", member.get("$pid")).putExtra("pic", member.get("$picurl"))
				.putExtra("gender", Integer.parseInt(member.get("$sexint")))
				.putExtra("name", member.get("$username")));
	}

	class LoadNotifications extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return ConnectToNetwork.getData("Chat_Notifications/?pid=" + MainActivity.MY_PROFILE_ID
					+ "&skey=" + MainActivity.SESSION_KEY, true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject js = new JSONObject(result);
				JSONArray jarr = js.getJSONArray("result");
				// Rows are cleared first because onResume reloads repeatedly.
				members.clear();
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject member = jarr.getJSONObject(i);
					HashMap<String, String> row = new HashMap<String, String>();
					row.put("$pid", member.getString("profile_id"));
					row.put("$username", member.getString("username"));
					row.put("$sexint", String.valueOf(member.getInt("sex")));
					row.put("$picurl", member.getString("Profile_Pic"));
					row.put("$count", member.getString("count"));
					members.add(row);
				}
				// The total comes from the reply's top-level count, not from the rows, and is
				// stored for other screens to read.
				MainActivity.MY_NOTIFICATIONS_CHAT = js.getInt("count");
				adapter.notifyDataSetChanged();
				empty.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
			} catch (Exception e) {
				// On any failure the old rows stay on screen.
				CheckJSON.investigateCause(result, NotificationActivity.this);
			}
		}
	}
}
