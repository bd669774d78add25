/*
 * Fetches the members who liked a feed entry in a background AsyncTask. Each JSON record becomes a
 * map of "$"-keyed strings appended to members, and MemberResultsAdapter draws them. Clicking a
 * row opens the own-profile screen when the member is the signed-in one, and otherwise the
 * other-member profile with that id.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.alrolor.mydating.adapters.MemberResultsAdapter;
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.GenderFinder;
import net.alrolor.mydating.util.StringUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/** The members who like one feed entry (extra "$feedID"); a row opens that member. */
public class Like_details extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Shared with the adapter, which reads these maps. Rows are only appended, and only once per
	 * screen, since LoadLikes runs from onCreate.
	 */
	ArrayList<HashMap<String, String>> members = new ArrayList<HashMap<String, String>>();
	MemberResultsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_likes);
		ListView list = (ListView) findViewById(R.id.likes_list);
		adapter = new MemberResultsAdapter(this, members);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		new LoadLikes().execute(getIntent().getStringExtra("$feedID"));
	}

	@Override
	protected void onDestroy() {
		// Tells the list its data is no longer valid as the screen goes away.
		adapter.notifyDataSetInvalidated();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String member = members.get(position).get("$pid");
		// Comparing with MY_PROFILE_ID sends the signed-in member to their own profile rather than
		// to the view used for other members.
		if (member.equals(MainActivity.MY_PROFILE_ID))
			startActivity(new Intent(this, MyProfileActivity.class).putExtra("$from", MainActivity._FROMNEWSFEED));
		else
			startActivity(new Intent(this, OtherMemberProfileActivity.class).putExtra("$from", MainActivity._NEWSFEED)
					.putExtra("$memberid", member));
	}

	class LoadLikes extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return ConnectToNetwork.getData("Newsfeed_Likes/?pid=" + MainActivity.MY_PROFILE_ID
					+ "&eid=" + params[0] + "&skey=" + MainActivity.SESSION_KEY, true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jarr = new JSONObject(result).getJSONArray("result");
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject js = jarr.getJSONObject(i);
					HashMap<String, String> row = new HashMap<String, String>();
					// The sex field is kept twice: once as GenderFinder's form and once as its raw
					// integer.
					row.put("$sex", GenderFinder.getGenderFrom(js.getString("sex")));
					row.put("$sexint", String.valueOf(js.getInt("sex")));
					// Location, country, birth date and picture pass through stringNullFilter; id,
					// username and online status are taken as they are.
					row.put("$lcity", StringUtility.stringNullFilter(js.getString("custom_location")));
					row.put("$lcountry", StringUtility.stringNullFilter(js.getString("Country_str_name")));
					row.put("$pid", js.getString("profile_id"));
					row.put("$username", js.getString("username"));
					row.put("$dob", StringUtility.stringNullFilter(js.getString("DOB")));
					row.put("$picurl", StringUtility.stringNullFilter(js.getString("Profile_Pic")));
					row.put("$onlinestatus", js.getString("OnlineStatus"));
					members.add(row);
				}
				// A missing field or a bad reply throws, which skips this notify and goes to
				// CheckJSON.
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				CheckJSON.investigateCause(result, Like_details.this);
			}
		}
	}
}
