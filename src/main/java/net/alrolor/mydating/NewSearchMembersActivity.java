/*
 * Collects search filters and opens the results screen with them. onCreate fills the age spinners
 * and the country spinner, which is read from a raw XML resource with a parallel adapter of
 * country codes. onItemSelected keeps the chosen ages and place ids in fields and cascades: a
 * country loads its states through loadPlaces, and a state loads its cities. search turns the
 * radio buttons and check boxes into numeric codes and passes every field as an intent extra.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * New-search tab of SearchMembersActivity: the filters that SaveSearchUi carries, with genders,
 * ages and places chosen as in Signup2Activity. Search opens NewSearchResultsActivity.
 */
public class NewSearchMembersActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Bounds for both age spinners. The from-list runs 14 to 99 upward, and the to-list runs down
	 * from 99.
	 */
	final int _MINAGE = 14;
	final int _MAXAGE = 99;
	RadioButton rb1, rb2, rb3, rb4;
	CheckBox c1, c2, c3, c4, online, withphoto;
	EditText miles, zip;
	Spinner matchfromSelector, matchtoSelector, countrySelector, stateSelector, citySelector;
	LinearLayout stateContainer, cityContainer;
	ArrayAdapter<CharSequence> matchto, countryname, statename, cityname;
	/**
	 * Each id adapter is parallel to the name adapter of the same kind. The selected position
	 * indexes both, so entries must always be added in pairs.
	 */
	ArrayAdapter<CharSequence> countryid, stateid, cityid;
	/**
	 * These are the ids sent when no country, state or city is chosen. loadPlaces also puts "SQQ"
	 * and "SQC" at position 0 of the state and city id lists.
	 */
	String _country = "0", _state = "SQQ", _city = "SQC";
	int mfrom = _MINAGE, mto = _MAXAGE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsearchmembers);
		rb1 = (RadioButton) findViewById(R.id.search_iam_man);
		rb2 = (RadioButton) findViewById(R.id.search_iam_woman);
		rb3 = (RadioButton) findViewById(R.id.search_iam_couple);
		rb4 = (RadioButton) findViewById(R.id.search_iam_group);
		c1 = (CheckBox) findViewById(R.id.search_look_man);
		c2 = (CheckBox) findViewById(R.id.search_look_woman);
		c3 = (CheckBox) findViewById(R.id.search_look_couple);
		c4 = (CheckBox) findViewById(R.id.search_look_group);
		online = (CheckBox) findViewById(R.id.search_online);
		withphoto = (CheckBox) findViewById(R.id.search_withphoto);
		miles = (EditText) findViewById(R.id.search_miles);
		zip = (EditText) findViewById(R.id.search_zip);
		matchfromSelector = (Spinner) findViewById(R.id.search_agefrom);
		matchtoSelector = (Spinner) findViewById(R.id.search_ageto);
		countrySelector = (Spinner) findViewById(R.id.search_country);
		stateSelector = (Spinner) findViewById(R.id.search_state);
		citySelector = (Spinner) findViewById(R.id.search_city);
		stateContainer = (LinearLayout) findViewById(R.id.search_state_container);
		cityContainer = (LinearLayout) findViewById(R.id.search_city_container);
		rb1.setChecked(true);
		c1.setChecked(true);

		ArrayAdapter<CharSequence> matchfrom = spinnerAdapter();
		// Gives 86 entries, ages 14 through 99.
		for (int i = _MINAGE; i <= _MAXAGE; i++)
			matchfrom.add(Integer.toString(i));
		matchfromSelector.setAdapter(matchfrom);
		matchto = spinnerAdapter();
		fillMatchTo();
		matchtoSelector.setAdapter(matchto);

		countryname = spinnerAdapter();
		// Position 0 is "Any" with id "0". onItemSelected loads states only for positions above 0.
		countryname.add("Any");
		countryid = spinnerAdapter();
		countryid.add("0");
		statename = spinnerAdapter();
		stateid = spinnerAdapter();
		stateSelector.setAdapter(statename);
		cityname = spinnerAdapter();
		cityid = spinnerAdapter();
		citySelector.setAdapter(cityname);
		try {
			InputStream is = getResources().openRawResource(R.raw.country);
			// Each skadate_location_country element adds its Country_str_name child to the names
			// and its Country_str_code child to the ids. The two lists stay aligned only if every
			// element has exactly one of each.
			NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
					.getElementsByTagName("skadate_location_country");
			for (int j = 0; j < nodeList.getLength(); j++) {
				NodeList fields = nodeList.item(j).getChildNodes();
				for (int i = 0; i < fields.getLength(); i++) {
					Node node = fields.item(i);
					if (node.getNodeName().equalsIgnoreCase("Country_str_name"))
						countryname.add(node.getTextContent());
					else if (node.getNodeName().equalsIgnoreCase("Country_str_code"))
						countryid.add(node.getTextContent());
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		countrySelector.setAdapter(countryname);

		matchfromSelector.setOnItemSelectedListener(this);
		matchtoSelector.setOnItemSelectedListener(this);
		countrySelector.setOnItemSelectedListener(this);
		stateSelector.setOnItemSelectedListener(this);
		citySelector.setOnItemSelectedListener(this);

		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
	}

	ArrayAdapter<CharSequence> spinnerAdapter() {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Rebuilds the to-list from 99 down to the current mfrom, so the upper age can never be below
	 * the lower one. With mfrom 30 it holds 70 entries, 99 to 30, and position 0 is 99.
	 */
	void fillMatchTo() {
		matchto.clear();
		for (int i = _MAXAGE; i >= mfrom; i--)
			matchto.add(Integer.toString(i));
	}

	void search() {
		// The first checked radio button picks the code: rb1 gives 2, rb2 1, rb3 4, and otherwise
		// 8.
		int imgender = rb1.isChecked() ? 2 : rb2.isChecked() ? 1 : rb3.isChecked() ? 4 : 8;
		// The looking-for value is the sum of the checked boxes' codes. For example, boxes c1 and
		// c2 give 2 + 1 = 3.
		int imlooking = 0;
		if (c1.isChecked()) imlooking += 2;
		if (c2.isChecked()) imlooking += 1;
		if (c3.isChecked()) imlooking += 4;
		if (c4.isChecked()) imlooking += 8;
		// With no box checked there is nothing to match, so the user is told and no search starts.
		if (imlooking == 0) {
			new AlertDialog.Builder(this).setMessage("Please select the match you looking for")
					.setPositiveButton("OK", null).show();
			return;
		}
		// Ages and the check boxes go as strings, the two codes as ints. NewSearchResultsActivity
		// reads them back with the same types.
		startActivity(new Intent(this, NewSearchResultsActivity.class)
				.putExtra("imgender", imgender).putExtra("imlooking", imlooking)
				.putExtra("onlinestatus", online.isChecked() ? "1" : "0")
				.putExtra("withpicstatus", withphoto.isChecked() ? "1" : "0")
				.putExtra("matchfrom", String.valueOf(mfrom)).putExtra("matchto", String.valueOf(mto))
				.putExtra("miles", miles.getText().toString().trim())
				.putExtra("zip", zip.getText().toString().trim())
				.putExtra("country", _country).putExtra("state", _state).putExtra("city", _city));
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (parent == matchfromSelector) {
			// A new lower age rebuilds the to-list and moves it to its first entry, 99. mto is
			// reset to match.
			mfrom = Integer.parseInt(parent.getItemAtPosition(pos).toString());
			fillMatchTo();
			matchtoSelector.setSelection(0);
			mto = _MAXAGE;
		} else if (parent == matchtoSelector) {
			mto = Integer.parseInt(parent.getItemAtPosition(pos).toString());
		} else if (parent == countrySelector) {
			// The country position indexes the parallel id list. A new country clears the chosen
			// state and city back to their default ids and hides both rows until new states
			// arrive.
			_country = countryid.getItem(pos).toString();
			_state = "SQQ";
			_city = "SQC";
			if (!statename.isEmpty())
				stateSelector.setSelection(0);
			if (!cityname.isEmpty())
				citySelector.setSelection(0);
			stateContainer.setVisibility(View.GONE);
			cityContainer.setVisibility(View.GONE);
			// Position 0 is "Any", which has no states to load.
			if (pos > 0)
				loadPlaces("getState/?id=" + _country, statename, stateid, "Select State", "SQQ",
						stateContainer);
		} else if (parent == stateSelector) {
			_state = stateid.getItem(pos).toString();
			_city = "SQC";
			if (!cityname.isEmpty())
				citySelector.setSelection(0);
			cityContainer.setVisibility(View.GONE);
			// Position 0 is the "Select State" placeholder, so no cities are requested for it.
			if (pos > 0)
				loadPlaces("getCity/?id=" + _state, cityname, cityid, "Select City", "SQC",
						cityContainer);
		} else if (parent == citySelector) {
			// The city position indexes cityid, whose entry 0 is the "SQC" placeholder.
			_city = cityid.getItem(pos).toString();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/** Fills a state or city spinner from getState/getCity and shows it when it has entries. */
	void loadPlaces(final String url, final ArrayAdapter<CharSequence> names,
			final ArrayAdapter<CharSequence> ids, final String none, final String noneId,
			final LinearLayout container) {
		// The request runs on a plain thread, and the adapters are touched only inside
		// runOnUiThread. The spinners' adapters must not change off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				final String resp = ConnectToNetwork.getData(url, true);
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							JSONArray jarr = new JSONObject(resp).getJSONArray("result");
							// The old entries are dropped only after a reply parses. The
							// placeholder goes first so position 0 always means no selection.
							names.clear();
							ids.clear();
							names.add(none);
							ids.add(noneId);
							for (int i = 0; i < jarr.length(); i++) {
								names.add(jarr.getJSONObject(i).getString("Name"));
								ids.add(jarr.getJSONObject(i).getString("Code"));
							}
							// If the reply has no places, the row stays hidden and only the
							// placeholder remains.
							container.setVisibility(jarr.length() > 0 ? View.VISIBLE : View.GONE);
						} catch (Exception e) {
							// A bad reply shows a toast only when ConnectToNetwork returned "no
							// network" or "timeout"; other failures leave the spinner as it was.
							if (resp.equals("no network") | resp.equals("timeout"))
								Toast.makeText(NewSearchMembersActivity.this,
										"Cannot connect with server", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
