/*
 * Shows featured members fetched from the server and opens a member's profile when a row is
 * tapped. onCreate builds the shared list and its adapter, then starts a FeaturedMembersDownloader
 * with a query holding the profile id, session key and start offset. The downloader adds a loading
 * footer (plus a progress dialog while the list is empty), fetches text off the UI thread and
 * parses each JSON row into a string map appended to the list. On the first run it then attaches
 * the adapter, and it removes the footer and advances the offset kept in limit.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

public class FeaturedMembersActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Backing list for the adapter; each map holds keys such as $pid, $username and $picurl filled
	 * in onPostExecute.
	 */
	private ArrayList<HashMap<String, String>> featuredmemlist = null;

	/**
	 * Stays true until downloadmore runs; decides whether the footer is inflated and whether the
	 * adapter is attached.
	 */
	boolean first_Run = true;
	boolean is_Loading = false;
	/**
	 * Start offset sent as the start parameter; grows by 20 after each successful parse.
	 */
	int limit = 0;
	int total;
	MemberResultsAdapter featuredmemadapter;
	ListView featured_List = null;
	View footer;
	LayoutInflater inflat;

	int scrollstate;
	String featured_url;
	String endpoint = "Featured_MembersByLimit/";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.featuredmembers);
		featuredmemlist = new ArrayList<HashMap<String, String>>();
		featuredmemadapter = new MemberResultsAdapter(this, featuredmemlist);
		featured_List = (ListView) findViewById(R.id.list_featured_members);


		inflat = getLayoutInflater();

// With limit at 0 the query ends in "&start=0&limit=50000".
featured_url=endpoint+"?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=50000";
new FeaturedMembersDownloader().execute(featured_url);
		
		
		featured_List.setOnItemClickListener(this);
	}
	
	int getSize() {
		return featuredmemlist.size();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// CLEAR_TOP with SINGLE_TOP brings back an existing HomeScreenActivity and finishes
			// what sits above it.
			startActivity(new Intent(this, HomeScreenActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The adapter is invalidated before the list is emptied, so it does not keep showing rows
		// that are being cleared.
		if (featuredmemadapter != null)
			featuredmemadapter.notifyDataSetInvalidated();
		if (featuredmemlist != null) {
			featuredmemlist.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows sit above the footer, so the tapped position is the list index.
		synchronized (featuredmemlist) {
			HashMap<String, String> table = featuredmemlist.get(position);
			Intent i = new Intent(this, OtherMemberProfileActivity.class);
			i.putExtra("$from", MainActivity._FEATURED);
			i.putExtra("$memberid", table.get("$pid").toString());
			startActivity(i);
		}
	}

	private class FeaturedMembersDownloader extends AsyncTask<String, Void, String> {
		ProgressDialog alert;
		JSONObject js;

		

		@Override
		protected	void onPreExecute() {
			if (first_Run) {
				// The footer is inflated only once; later runs add the same view again.
				footer = inflat.inflate(
						R.layout.loadmorelistfooter, null);
				featured_List.addFooterView(footer, null, false);
			}

			else
				featured_List.addFooterView(footer, null, false);

			// The dialog appears only while nothing is listed; onPostExecute tests the same size
			// to dismiss it.
			if (getSize() < 1) {
				alert = ProgressDialog.show(FeaturedMembersActivity.this, null,
						"Loading members");
			}
		}

	
		@Override
	protected	String doInBackground(String... params) {
			return ConnectToNetwork.getData(params[0], true);
		}

		@Override
		protected	void onPostExecute(String result) {
			try {
				// Dismissed before parsing so the dialog closes even when the response is bad.
				if (getSize() < 1)
					alert.dismiss();
				js = new JSONObject(result);
				// The key contains a space; if it is missing, getInt throws and control goes to
				// the catch block.
				total=js.getInt("Total rows");
				if (total> 0) {

				
					JSONArray jarr = js.getJSONArray("result");

					for (int i = 0; i < jarr.length(); i++) {
						js = jarr.getJSONObject(i);

					

						HashMap<String, String> table = new HashMap<String, String>();
						// $sex gets the label from GenderFinder, while $sexint keeps the raw
						// number as text.
						table.put("$sex", GenderFinder.getGenderFrom(js
								.getString("sex")));
						table.put("$sexint",
								String.valueOf(js.getInt("sex")));
						table.put(
								"$lcity",
								StringUtility.stringNullFilter(js
										.getString("custom_location")));
						table.put(
								"$lcountry",
								StringUtility.stringNullFilter(js
										.getString("Country_str_name")));
						table.put("$pid",
								StringUtility.stringNullFilter(js
										.getString("profile_id")));
						table.put("$username",
								StringUtility.stringNullFilter(js
										.getString("username")));
						table.put("$dob",
							StringUtility.stringNullFilter(js
										.getString("DOB")));
						table.put(
								"$picurl",
								StringUtility.stringNullFilter(js
										.getString("Profile_Pic")));
						
						// OnlineStatus is optional, so $onlinestatus is absent from maps whose row
						// lacks it.
						if (js.has("OnlineStatus")) {
							table.put(
									"$onlinestatus",
									StringUtility.stringNullFilter(js.getString("OnlineStatus")));
						}
						
						featuredmemlist.add(table);
						

					}
					
					if (first_Run) {
						// The adapter is attached only after the first page of data has been
						// parsed.
						featured_List.setAdapter(featuredmemadapter);
						
					}
				
					featuredmemadapter.notifyDataSetChanged();

					while (featured_List.getFooterViewsCount() > 0)
						featured_List.removeFooterView(footer);
					is_Loading = false;
					// The offset grows by 20 no matter how many rows came back.
					limit = limit + 20;

				} 
			}catch (Exception e) {
				// Any failure, from bad JSON to a missing key, hands the raw response to
				// CheckJSON.
				CheckJSON.investigateCause(result,FeaturedMembersActivity.this);
			}
		}

	}

	/**
	 * Marks a later run, rebuilds the query with the current offset and starts a new downloader,
	 * which re-adds the existing footer.
	 */
	private void downloadmore() {
		first_Run = false;
		is_Loading = true;

		featured_url=endpoint+"?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=50000";
	
		new FeaturedMembersDownloader().execute(featured_url);
		
	}

}
