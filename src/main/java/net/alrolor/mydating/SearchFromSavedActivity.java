/*
 * Runs a saved search by criterion id and lists the matching members. onCreate reads the id,
 * prepares the list, its empty backing list and its adapter, hides the save button, and calls
 * setContentsOfSearch. That method requests Fetch_SearchByLimit starting at the current row count.
 * DownloadSearches adds a loading footer, appends parsed rows to _newsearcharraylist, attaches the
 * adapter on the first run, and removes the footer afterwards. firstRun and isLoading are flags
 * shared between downloadmore and the task. Tapping a row opens that member's profile.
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

import net.alrolor.mydating.adapters.MemberResultsAdapter;
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.GenderFinder;
import net.alrolor.mydating.util.StringUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFromSavedActivity extends Activity implements AdapterView.OnItemClickListener {

	MemberResultsAdapter _newSearchAdapter;
	ArrayList<HashMap<String,String>> _newsearcharraylist;
	private TextView SaveButton;
	AlertDialog.Builder alerter;
	String criterionid,savesearchnamevalue;
	/**
	 * firstRun stays true until downloadmore runs. It decides whether the footer is inflated and
	 * whether the toast and setAdapter happen. isLoading is set by downloadmore and cleared only
	 * when a page with rows arrives.
	 */
	boolean isLoading = false,firstRun=true;
	ListView searchList;
	LayoutInflater inflat;
	int scrollstate;
	View footer;
	/**
	 * Holds the most recent request path.
	 */
	String searchurl="";
	/**
	 * total holds "Total rows" from the latest response.
	 */
	int total;TextView headline;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsearchresults);

		this.headline = (TextView) this.findViewById(R.id.toolbarnewsearchhead);
		this.headline.setTypeface(MainActivity.UbuntuBold(this));
		
		criterionid = getIntent().getExtras().getString("$criterionid");
		alerter = new AlertDialog.Builder(SearchFromSavedActivity.this);
		
		searchList = (ListView)findViewById(R.id.list_newsearchresults);
	    searchList.setFooterDividersEnabled(false);
	    _newsearcharraylist = new ArrayList<HashMap<String,String>>();
		_newSearchAdapter = new MemberResultsAdapter(this, _newsearcharraylist);

		this.SaveButton = (TextView) findViewById(R.id.Save_Button);
		this.SaveButton.setVisibility(View.GONE);
		
		 inflat = getLayoutInflater();
		 
		
		setContentsOfSearch();
		searchList.setOnItemClickListener(this);
	}
	
	void setContentsOfSearch()
	{
		
		// The start offset is the number of rows already held, so a later request continues where
		// the list ends. After 20 rows, start=20. The limit is fixed at 50000.
		searchurl = "Fetch_SearchByLimit/?id="+criterionid+"&pid="+
		MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+getArraySize()+"&limit="+50000;
		new DownloadSearches().execute(searchurl);	
			
	}
	
	/**
	 * The row count serves as the paging offset and as the test for showing and dismissing the
	 * progress dialog.
	 */
	int getArraySize()
	{
		return _newsearcharraylist.size();
	}
	
	/**
	 * Fills the given builder with the title, the message and an OK button that only dismisses,
	 * then shows it. A null builder does nothing.
	 */
	void invokeAlertDialog(String Title,String Message,AlertDialog.Builder _instance)
	{
		if(_instance!=null)
		{
			_instance.setTitle(Title);
        	_instance.setMessage(Message);
        	_instance.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		
    			}

    		});

    		_instance.show();
		}
	}

	@Override
	protected void onDestroy() {
			// Invalidates the adapter before clearing its backing list, so the list is not left
			// showing rows that no longer exist.
			if (_newSearchAdapter != null) {
				this._newSearchAdapter.notifyDataSetInvalidated();
			}
			if (_newsearcharraylist != null) {
				this._newsearcharraylist.clear();
			}
	super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
		// Back does not finish this activity; it brings SearchMembersActivity forward, and
		// CLEAR_TOP finishes the activities above it in the task.
		startActivity(new Intent(this,SearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
		consumed = true;
		}
		else
		consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}


	class DownloadSearches extends
	AsyncTask<String, Void, String> {
		JSONObject js;ProgressDialog alert;
		

		@Override
		protected void onPreExecute()
		{
							
			 // The footer is inflated only on the first run and reused later, so any later call
			 // depends on the first run having set footer.
			 if(firstRun)
			 {
				 footer = inflat.inflate(R.layout.loadmorelistfooter, null);
				searchList.addFooterView(footer, null, false);
			 }
			 else
			 {
				searchList.addFooterView(footer, null, false);
			 }
		
			 // The dialog appears only while the list is empty. onPostExecute dismisses it under
			 // the same test, so the two checks must stay in step or alert will be null.
			 if(getArraySize()<1)
			 {
				 alert = ProgressDialog.show(SearchFromSavedActivity.this, null, "Loading results...");
			 }
			 
		}
		

		@Override
		protected String doInBackground(String... args) {
			return ConnectToNetwork.getData(args[0],true);
		}

		@Override
		protected void onPostExecute(String result) 
		{

			try{
				

				if(getArraySize()==0){
				alert.dismiss();
				}
			
				js = new JSONObject(result);
				//extract data from returned json object
				total = js.getInt("Total rows");
				if(total>0)
				{
					JSONArray jarr = js.getJSONArray("result");

					
					for(int i=0;i<jarr.length();i++)
					{
						js = jarr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						// Sex is stored twice: as display text from GenderFinder and as the raw
						// int in string form.
						map.put("$sex", GenderFinder.getGenderFrom(js.getString("sex")));
						map.put("$sexint", String.valueOf(js.getInt("sex")));
						map.put("$lcity", StringUtility.stringNullFilter(js.getString("custom_location")));
		        			  map.put("$lcountry", StringUtility.stringNullFilter(js.getString("Country_str_name")));
		        		
						map.put("$pid", StringUtility.stringNullFilter(js.getString("profile_id")));
						map.put("$username", StringUtility.stringNullFilter(js.getString("username")));			
						map.put("$dob", StringUtility.stringNullFilter(js.getString("DOB")));
						map.put("$picurl", StringUtility.stringNullFilter(js.getString("Profile_Pic")));
						
						_newsearcharraylist.add(map);
						
					}
					
					// Only the first page shows the count toast and attaches the adapter; later
					// pages rely on notifyDataSetChanged.
					if(firstRun)
					{
						if(total==1)
							Toast.makeText(SearchFromSavedActivity.this, ""+total+" result found.", Toast.LENGTH_LONG).show();
						else if(total>1)
							Toast.makeText(SearchFromSavedActivity.this, "Total "+total+" results found.", Toast.LENGTH_LONG).show();
						
					 	
						searchList.setAdapter(_newSearchAdapter);
					}
					
				    _newSearchAdapter.notifyDataSetChanged();
					 
					 // A footer is added on every request, so removal loops until the ListView
					 // reports none left.
					 while (searchList.getFooterViewsCount() > 0) 
						   {
						   	searchList.removeFooterView(footer);
						   }
					 
					 isLoading = false;
					
				}
				
				else
				{
					
					
					// With zero rows, a non-cancelable dialog appears, and its OK button returns
					// to SearchMembersActivity.
					AlertDialog.Builder alert = new AlertDialog.Builder(SearchFromSavedActivity.this);
				  alert.setTitle("Sorry");
				  alert.setMessage("No serach results available");
				  alert.setCancelable(false);
				  alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
				          dialog.dismiss();
				          startActivity(new Intent(SearchFromSavedActivity.this,SearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
				          }
				    });
				 

				alert.show();
				
				
				}
			
			}catch (Exception e) {
			
			    // Any exception lands here, including a missing key or a response that is not
			    // JSON.
			    CheckJSON.investigateCause(result, SearchFromSavedActivity.this);
				
			}
			
	}

}
	
	/**
	 * Marks later pages and sets isLoading. Because the offset is the current row count, a second
	 * call before rows arrive would repeat the same start.
	 */
	private void downloadmore() {
		firstRun=false; isLoading = true;
		
	    searchurl = "Fetch_SearchByLimit/?id="+criterionid+"&pid="+
	    		MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+getArraySize()+"&limit="+(50000);
	    new DownloadSearches().execute(searchurl);

		
	}
	


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Footers are added as not selectable, so positions map straight to rows in
		// _newsearcharraylist.
		synchronized(_newsearcharraylist){
			HashMap<String,String> map = _newsearcharraylist.get(position);
			Intent i = new Intent(this,OtherMemberProfileActivity.class);
			i.putExtra("$from", MainActivity._SEARCH);
			i.putExtra("$memberid", map.get("$pid").toString());
			startActivity(i);
		}
		
	}
	

	/**
	 * Only forwards to super; getIntent keeps returning the intent from onCreate.
	 */
	protected void onNewIntent(android.content.Intent intent) {
		 super.onNewIntent(intent);

	}

}
