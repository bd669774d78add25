/*
 * Runs a member search from the filter extras of NewSearchMembersActivity. The list screen comes
 * from SearchFromSavedActivity, which calls setContentsOfSearch to start the download; this class
 * supplies the search URL and shows a Save button that forwards the same extras.
 */
package net.alrolor.mydating;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.net.URLEncoder;

/**
 * Members matching the filters that NewSearchMembersActivity hands over (the extras that
 * SaveSearchUi reads), shown as SearchFromSavedActivity shows a saved search's; Save opens
 * SaveSearchUi with the same extras.
 */
public class NewSearchResultsActivity extends SearchFromSavedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The button is shown only here, after the inherited layout is set up by super.onCreate.
		View save = findViewById(R.id.Save_Button);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(NewSearchResultsActivity.this, SaveSearchUi.class)
						.putExtras(getIntent().getExtras()));
			}
		});
	}

	@Override
	void setContentsOfSearch() {
		// Reads the extras with the types NewSearchMembersActivity put them in: getInt for the two
		// codes, getString for the rest.
		Bundle filters = getIntent().getExtras();
		// Miles and zip are free text typed by the user, so they are URL-encoded. The other values
		// are digits or ids. The start value is whatever getArraySize returns.
		searchurl = "Search_MembersByLimit/?id=" + MainActivity.MY_PROFILE_ID
				+ "&sex=" + filters.getInt("imgender") + "&matchSex=" + filters.getInt("imlooking")
				+ "&ageRangeFrom=" + filters.getString("matchfrom")
				+ "&ageRangeTo=" + filters.getString("matchto")
				+ "&milesFrom=" + URLEncoder.encode(filters.getString("miles"))
				+ "&zip=" + URLEncoder.encode(filters.getString("zip"))
				+ "&onlineOnly=" + filters.getString("onlinestatus")
				+ "&withPhotoOnly=" + filters.getString("withpicstatus")
				+ "&country_id=" + filters.getString("country") + "&state_id=" + filters.getString("state")
				+ "&city_id=" + filters.getString("city")
				+ "&skey=" + MainActivity.SESSION_KEY + "&start=" + getArraySize() + "&limit=50000";
		new DownloadSearches().execute(searchurl);
	}
}
