package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.alrolor.mydating.adapters.MemberResultsAdapter;
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.GenderFinder;
import net.alrolor.mydating.util.StringUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members matching the filters that NewSearchMembersActivity hands over (the extras that
 * SaveSearchUi reads); Save opens SaveSearchUi with the same extras.
 */
public class NewSearchResultsActivity extends Activity implements AdapterView.OnItemClickListener {

	MemberResultsAdapter adapter;
	ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
	ListView searchList;
	Bundle filters;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsearchresults);
		TextView headline = (TextView) findViewById(R.id.toolbarnewsearchhead);
		headline.setTypeface(MainActivity.Ubuntu(this));
		filters = getIntent().getExtras();
		searchList = (ListView) findViewById(R.id.list_newsearchresults);
		adapter = new MemberResultsAdapter(this, results);
		searchList.setAdapter(adapter);
		searchList.setOnItemClickListener(this);
		findViewById(R.id.Save_Button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(NewSearchResultsActivity.this, SaveSearchUi.class)
						.putExtras(filters));
			}
		});
		new DownloadResults().execute("Search_MembersByLimit/?id=" + MainActivity.MY_PROFILE_ID
				+ "&sex=" + filters.getInt("imgender") + "&matchSex=" + filters.getInt("imlooking")
				+ "&ageRangeFrom=" + filters.getString("matchfrom")
				+ "&ageRangeTo=" + filters.getString("matchto")
				+ "&milesFrom=" + URLEncoder.encode(filters.getString("miles"))
				+ "&zip=" + URLEncoder.encode(filters.getString("zip"))
				+ "&onlineOnly=" + filters.getString("onlinestatus")
				+ "&withPhotoOnly=" + filters.getString("withpicstatus")
				+ "&country_id=" + filters.getString("country") + "&state_id=" + filters.getString("state")
				+ "&city_id=" + filters.getString("city")
				+ "&skey=" + MainActivity.SESSION_KEY + "&start=0&limit=50000");
	}

	private class DownloadResults extends AsyncTask<String, Void, String> {
		ProgressDialog alert;

		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(NewSearchResultsActivity.this, null, "Loading results...");
		}

		@Override
		protected String doInBackground(String... args) {
			return ConnectToNetwork.getData(args[0], true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				alert.dismiss();
				JSONObject js = new JSONObject(result);
				int total = js.getInt("Total rows");
				if (total > 0) {
					JSONArray jarr = js.getJSONArray("result");
					for (int i = 0; i < jarr.length(); i++) {
						js = jarr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("$sex", GenderFinder.getGenderFrom(js.getString("sex")));
						map.put("$sexint", String.valueOf(js.getInt("sex")));
						map.put("$lcity", StringUtility.stringNullFilter(js.getString("custom_location")));
						map.put("$lcountry", StringUtility.stringNullFilter(js.getString("Country_str_name")));
						map.put("$pid", StringUtility.stringNullFilter(js.getString("profile_id")));
						map.put("$username", StringUtility.stringNullFilter(js.getString("username")));
						map.put("$dob", StringUtility.stringNullFilter(js.getString("DOB")));
						map.put("$picurl", StringUtility.stringNullFilter(js.getString("Profile_Pic")));
						results.add(map);
					}
					if (total == 1)
						Toast.makeText(NewSearchResultsActivity.this, "" + total + " result found.", Toast.LENGTH_LONG).show();
					else
						Toast.makeText(NewSearchResultsActivity.this, "Total " + total + " results found.", Toast.LENGTH_LONG).show();
					adapter.notifyDataSetChanged();
				} else {
					new AlertDialog.Builder(NewSearchResultsActivity.this).setTitle("Sorry")
							.setMessage("No serach results available").setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startActivity(new Intent(NewSearchResultsActivity.this, SearchMembersActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
								}
							}).show();
				}
			} catch (Exception e) {
				CheckJSON.investigateCause(result, NewSearchResultsActivity.this);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, OtherMemberProfileActivity.class);
		i.putExtra("$from", 0);
		i.putExtra("$memberid", results.get(position).get("$pid"));
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		adapter.notifyDataSetInvalidated();
		super.onDestroy();
	}
}
