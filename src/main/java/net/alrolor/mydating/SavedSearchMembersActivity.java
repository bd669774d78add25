/*
 * Loads the user's saved searches and lists them by name. onCreate starts SavedListDownloader,
 * which shows a progress dialog, calls RetriveSearch with the profile id and session key in the
 * background, and fills arrlist from the "result" array. It then binds a SimpleAdapter to that
 * list. Tapping a row opens SearchFromSavedActivity with that row's criterion id. arrlist is
 * written by the task and read by position in onItemClick, so its order must match the adapter's.
 */
package net.alrolor.mydating;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedSearchMembersActivity extends ListActivity implements AdapterView.OnItemClickListener {
	JSONArray jarr;
	/**
	 * Backing rows for the adapter, one map per saved search with keys criterionid and
	 * criterionname. Index i is list position i.
	 */
	ArrayList<HashMap<String, String>> arrlist;
	public JSONObject json;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savedsearchmembers);

		new SavedListDownloader().execute("");

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
		finish();
		consumed = true;
		}
		else
		consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}
	
	
	
	/**
	 * Dialog before the request, network in the background, parsing and binding on the UI thread
	 * after it.
	 */
	class SavedListDownloader extends AsyncTask<String, Void, String> {
		JSONObject js;
		ProgressDialog alert;

        @Override
        protected void onPreExecute() {
        	alert= ProgressDialog.show(SavedSearchMembersActivity.this, null, "Loading saved searches...");
        }
        
        @Override
        protected String doInBackground(String... params) {
            return ConnectToNetwork.getData("RetriveSearch/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY,true);
        }

        @Override
        protected void onPostExecute(String result) {
        	try{
        	alert.dismiss();
        	js = new JSONObject(result);
			// "count" decides the branch; zero or a negative value shows the "No saved searches"
			// toast and binds no adapter.
			int total = js.getInt("count");
			if(total>0)
			{
				if(total==1)
				Toast.makeText(SavedSearchMembersActivity.this,""+total+" saved search available.",Toast.LENGTH_LONG).show();
				else if(total>1)
				Toast.makeText(SavedSearchMembersActivity.this,""+total+" saved searches available.",Toast.LENGTH_LONG).show();
				
				arrlist = new ArrayList<HashMap<String,String>>();
				
				JSONArray jarr = js.getJSONArray("result");
				// Iterates from the last element to the first, so the server's last entry appears
				// at the top; with 3 entries, the rows show indexes 2, 1, 0.
				for(int i=jarr.length()-1;i>=0;i--)
				{
					// js is reused for each array element and no longer points at the whole
					// response after the loop.
					js = jarr.getJSONObject(i);
	        		HashMap<String, String> map = new HashMap<String, String>();
					map.put("criterionid",js.getString("criterion_id"));
					map.put("criterionname",js.getString("criterion_name"));
					
					arrlist.add(map);
					
				}
        		// Only the name is displayed; the id stays in the map for onItemClick.
        		ListAdapter adapter = new SimpleAdapter(SavedSearchMembersActivity.this, arrlist, R.layout.savedsearchmemberslistitem,
    					new String[] {"criterionname"}, new int[] {R.id.item_title});
					setListAdapter(adapter);
					getListView().setOnItemClickListener(SavedSearchMembersActivity.this);
					
	        	
			}
			else
			{
				Toast.makeText(SavedSearchMembersActivity.this,"No saved searches available",Toast.LENGTH_SHORT).show();
			}
				
       }catch (Exception e) {
			
		   // Reached on any exception, including a missing "count" or "result" key or a result
		   // that is not JSON.
		   CheckJSON.investigateCause(result, SavedSearchMembersActivity.this);
		
        }
        }
      
        
    }


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list has no headers, so the position indexes arrlist directly.
		HashMap<String,String> map = arrlist.get(position);
		// With CLEAR_TOP and SINGLE_TOP, an existing SearchFromSavedActivity at the top of the
		// stack receives onNewIntent instead of being recreated.
		Intent in = new Intent(this,SearchFromSavedActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		in.putExtra("$criterionid", map.get("criterionid").toString());
		startActivity(in);
	}

	/**
	 * Only forwards to super; the new intent is not passed to setIntent.
	 */
	protected void onNewIntent(android.content.Intent intent) {
		 super.onNewIntent(intent);

	}
	

}
