/*
 * Shows the signed-in member's friends as a list. onCreate binds a MemberResultsAdapter to
 * friendsmem_list and then calls loadFriends, which fetches friend_list/ without blocking, sending
 * the profile id and session key kept in MainActivity. Each entry of the JSON result becomes a map
 * of "$"-prefixed keys and is appended to the same list the adapter holds, so the adapter is
 * notified rather than replaced. Tapping a row reads that row's "$pid" to open
 * OtherMemberProfileActivity, and Back jumps to HomeScreenActivity instead of finishing.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import net.alrolor.mydating.adapters.MemberResultsAdapter;
import net.alrolor.mydating.util.GenderFinder;
import net.alrolor.mydating.util.StringUtility;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsMembersActivity extends Activity implements AdapterView.OnItemClickListener
{
	protected static final String TAG = FriendsMembersActivity.class.getSimpleName();
	
	/**
	 * Shared by reference with friends_adapter, and rows are only appended in response order, so a
	 * list position always matches an adapter position.
	 */
	private ArrayList<HashMap<String, String>> friendsmem_list = null;
	int total = 0;
	int scrollstate = 0;
	int limit = 0;
	boolean first_Run = true;
	boolean is_Loading = false;
	
	MemberResultsAdapter    friends_adapter = null;
	LayoutInflater          inflat = null;
	View footer=null;
	ListView friends_List = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.friendsmembers);
		
		
		
		friendsmem_list = new ArrayList<HashMap<String, String>>();
		this.friends_adapter = new MemberResultsAdapter(this, friendsmem_list);
		
		friends_List = (ListView) findViewById(R.id.list_bookmarhed_members);
		
		inflat = getLayoutInflater();
		
		friends_List.setAdapter(friends_adapter);
		friends_List.setOnItemClickListener(this);
		
		loadFriends();
	}
	
	private void loadFriends()
	{
		AsyncHttpClient httpclient = new AsyncHttpClient();
		String URL = MainActivity.SITE_URL + "friend_list/";
		RequestParams params = new RequestParams();
		
		Log.e(TAG, "URL => " + URL);
		
		params.add("id", MainActivity.MY_PROFILE_ID);
		params.add("skey", MainActivity.SESSION_KEY);
		
		// The handler runs later on the thread that made this call, here the UI thread, which is
		// why it can change the list and notify the adapter directly.
		httpclient.get(this, URL, params, new AsyncHttpResponseHandler(){
							
							@Override
							public void onFailure(int sc, Header[] h, byte[] b, Throwable t)
							{
								Log.e(TAG, "status: " + sc);
			                    Log.e(TAG, "bytes : " + (b != null ? new String(b) : ""));
			                    t.printStackTrace();
							} /* End of onFailure */
			
							@Override
							public void onSuccess(int sc, Header[] h, byte[] b)
							{
								Log.v(TAG, "status: " + sc);
	                    		Log.v(TAG, "bytes : " + (b != null ? new String(b) : ""));
	                    		HashMap<String, String> map = null;
			    		        
	                    		try
		    		    		{
		    		        		JSONObject js = new JSONObject(new String(b));
		    		        		
		    		        		// getString turns a numeric Totalrows such as 3 into "3",
		    		        		// which parses to 3. A value that is not a decimal integer
		    		        		// raises NumberFormatException, which the JSONException catch
		    		        		// below does not cover.
		    		        		int rows = Integer.parseInt(js.getString("Totalrows"));
		    		        		
		    		        		Log.i(TAG, "Totalrows => " + rows);
		    		        		
		    		        		// Totalrows only decides whether result is read; the rows
		    		        		// added come from result.length(). Totalrows 5 with a
		    		        		// two-entry result adds two rows, and Totalrows 0 adds none.
		    		        		if(rows > 0)
		    		        		{
		    		        			JSONArray result = js.getJSONArray("result");
				        				
				        				for(int idx = 0; idx < result.length(); idx++)
				        				{
				        					JSONObject friend = result.getJSONObject(idx);
											
				        					map = new HashMap<String, String>();
											
				        					// getString throws JSONException when a key is absent,
				        					// which ends the loop at that friend; rows added
				        					// before it stay in the list.
				        					String profile_id = friend.getString("profile_id");
                    						String username = friend.getString("username");
                    						String sex = friend.getString("sex");
                    						// The birthdate value is discarded, but reading it
                    						// still throws if the key is missing, so each friend
                    						// must carry it.
                    						friend.getString("birthdate");
                    						String DOB = friend.getString("DOB");
                    						String Country_str_name = friend.getString("Country_str_name");
                    						String custom_location = friend.getString("custom_location");
                    						String profile_pic = friend.getString("profile_pic");
											
											map.put("$sex", GenderFinder.getGenderFrom(sex));
											map.put("$sexint", sex);
											map.put("$lcity", custom_location);
											map.put("$lcountry", Country_str_name);
											map.put("$pid", profile_id);
											map.put("$username",username);
											map.put("$dob", DOB);
											map.put("$picurl", (profile_pic == null ? "" : profile_pic));

				        					// online is optional, so rows without it have no
				        					// $onlinestatus key.
				        					if(friend.has("online"))
				        					{
				        						map.put("$onlinestatus", StringUtility.stringNullFilter(friend.getString("online")));
				        					}
				        					
				        					friendsmem_list.add(map);
				        					friends_adapter.notifyDataSetChanged();
				        				}
								   }
							   }
							   catch(JSONException e)
							   {
								   e.printStackTrace();
							   }
							}
						});
	} /* End of loadFriends */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// CLEAR_TOP with SINGLE_TOP returns to a running HomeScreenActivity and closes the
			// activities above it, instead of stacking a new home screen. Returning true consumes
			// Back, so the default finish does not also run.
			startActivity(new Intent(this, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		if(friends_adapter != null)
			friends_adapter.notifyDataSetInvalidated();
		
		if(friendsmem_list != null)
			friendsmem_list.clear();
		super.onDestroy();
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes friendsmem_list directly, so list and adapter must stay in the same
		// order.
		synchronized (friendsmem_list)
		{
			HashMap<String, String> map = friendsmem_list.get(position);
			
			Intent i = new Intent(this, OtherMemberProfileActivity.class);
			// 5 tells OtherMemberProfileActivity which screen launched it, and "$memberid" carries
			// the tapped friend's profile id.
			i.putExtra("$from", 5);
			i.putExtra("$memberid", map.get("$pid").toString());
			startActivity(i);
        }
    }
}
