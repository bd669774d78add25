/*
 * Lists the members the signed-in user watches. onCreate creates an empty list and its adapter and
 * starts MyWatchesDownloader; the task shows a loading footer, fetches the watch list, turns each
 * entry into a map with $-prefixed keys, appends it, attaches the adapter on the first run and
 * removes the footer. Tapping a row opens that member's profile by its $pid. downloadmore repeats
 * the request from the current offset, and back returns to the home screen.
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

public class MyWatchesActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * total holds "Total rows" from the latest response; limit is the start offset sent to the
	 * server, raised by 20 after each response that has rows.
	 */
	int scrollstate,total;
	int limit = 0;
	/**
	 * first_Run stays true until downloadmore runs and decides whether the footer is inflated and
	 * the adapter attached; is_Loading is set by downloadmore and cleared after a response with
	 * rows.
	 */
	boolean first_Run = true,is_Loading=false;
	View footer;
	LayoutInflater inflat;
	ListView mywatches_list = null;
	MemberResultsAdapter mywatch_adapter;
    /**
     * Backing list shared with the adapter; rows are only appended, and it is cleared in
     * onDestroy.
     */
    private ArrayList<HashMap<String,String>> mywatchmem_list = null;
    String mywatch_url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mywatches);
        mywatchmem_list = new ArrayList<HashMap<String,String>>();
        mywatch_adapter = new MemberResultsAdapter(MyWatchesActivity.this, mywatchmem_list);
        mywatches_list = (ListView)this.findViewById(R.id.list_mywatches);
        inflat = getLayoutInflater();
        mywatch_url = "MyWatches_ByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=50000";
        new MyWatchesDownloader().execute(mywatch_url);            
        mywatches_list.setOnItemClickListener(this);
    }
    
    int getSize(){
            return mywatchmem_list.size();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
               startActivity(new Intent(MyWatchesActivity.this,HomeScreenActivity.class)
               .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

                handled=true;

        } else {
                 handled = super.onKeyDown(keyCode, event);
             }   
        return handled;
    }

    @Override
    protected void onDestroy() {
        // The adapter is told its data is invalid before its backing list is emptied.
        if(mywatch_adapter!=null) mywatch_adapter.notifyDataSetInvalidated();
        if (mywatchmem_list!=null) mywatchmem_list.clear();
            super.onDestroy();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View myclickview, int position, long id){
            // The row position is used directly as an index into the backing list.
            synchronized(mywatchmem_list) {
                    HashMap<String, String> map = mywatchmem_list.get(position);
                    Intent i = new Intent(MyWatchesActivity.this,OtherMemberProfileActivity.class);
                    i.putExtra("$from", MainActivity._MYWATCH);
                    i.putExtra("$memberid", map.get("$pid").toString());
                    startActivity(i);
            }
    }
    
	/**
	 * Relies on footer already being inflated, which only happens on the first run.
	 */
	private void downloadmore() {
		first_Run=false;
		is_Loading=true;
		mywatch_url = "MyWatches_ByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=50000";
	    new MyWatchesDownloader().execute(mywatch_url);
	}
	
    private class MyWatchesDownloader extends AsyncTask<String, Void, String>{
            JSONObject js;
            ProgressDialog alert;
            
            protected void onPreExecute(){
            	// The footer is inflated once and re-added on later loads, since onPostExecute
            	// removes it after each load with rows.
            	if (first_Run){
            		footer = inflat.inflate(R.layout.loadmorelistfooter, null);
                    mywatches_list.addFooterView(footer,null,false);
            	}else
            		mywatches_list.addFooterView(footer, null,false); 
                
                // The dialog only appears while the list is empty; onPostExecute dismisses it
                // under the same test.
                if(getSize()<1) alert = ProgressDialog.show(MyWatchesActivity.this,null,"Loading members");
            }
            
            protected String doInBackground(String... params) {
                return ConnectToNetwork.getData(params[0],true);
            }
            
            protected void onPostExecute(String result) {
                    // A screen destroyed meanwhile (rotated or left) took the dialog's window with it.
                    if (isDestroyed()) return;
                    try{
                    	 // This test runs before any rows are added, so it matches the condition
                    	 // under which the dialog was shown.
                    	 if(getSize()<1) alert.dismiss();
                        js = new JSONObject(result);
                        total = js.getInt("Total rows");
                        // With zero total rows nothing is added, the footer stays visible and
                        // limit does not move.
                        if(total>0) {
                            JSONArray jarr = js.getJSONArray("result");
                            for (int i = 0; i < jarr.length(); i++) {
                            	js = jarr.getJSONObject(i);
                            	HashMap<String, String> map = new HashMap<String, String>();
                            	map.put("$sex", GenderFinder.getGenderFrom(js.getString("sex")));
                            	map.put("$sexint",String.valueOf(js.getInt("sex")));
                            	map.put("$lcity", StringUtility.stringNullFilter(js.getString("custom_location")));
                            	map.put("$lcountry", StringUtility.stringNullFilter(js.getString("country_str_name")));
                            	map.put("$pid", StringUtility.stringNullFilter(js.getString("profile_id")));
                            	map.put("$username", StringUtility.stringNullFilter(js.getString("username")));
                            	map.put("$dob",StringUtility.stringNullFilter(js.getString("DOB")));
                            	map.put("$picurl", StringUtility.stringNullFilter(js.getString("Profile_Pic")));
                            	// OnlineStatus is optional, so rows without it get no
                            	// "$onlinestatus" key.
                            	if(js.has("OnlineStatus")) map.put("$onlinestatus", StringUtility.stringNullFilter(js.getString("OnlineStatus")));
                            	mywatchmem_list.add(map);
                            }
                            
                            // The footer was added in onPreExecute, before this first setAdapter
                            // call.
                            if (first_Run) mywatches_list.setAdapter(mywatch_adapter);
                            
                            mywatch_adapter.notifyDataSetChanged();
                            
                            // Removes the footer until none is left.
                            while(mywatches_list.getFooterViewsCount() > 0) {
                                    mywatches_list.removeFooterView(footer);
                            }

                            is_Loading=false;
                            limit+=20;
                        }       
                    }catch(Exception e){
						// Any error while parsing hands the raw response to CheckJSON to report.
						CheckJSON.investigateCause(result, MyWatchesActivity.this);
                    }
            }

    }
}
