/*
 * Lists incoming friend requests and lets the user accept, decline or view each one. onCreate
 * binds the list to its adapter, and loadRequests fetches the requests through a loopj
 * AsyncHttpClient with the profile id and session key, turning each JSON row into a string map
 * appended to requests_list. Tapping a row opens a four-choice dialog. Accept and Decline send
 * that row's friendship id to their endpoints and, on success, remove the same map after a short
 * delay; Info opens the member's profile.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.GenderFinder;
import net.alrolor.mydating.util.StringUtility;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestsActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Backing list for the adapter; $friendship_id drives accept and decline, and $pid drives
	 * Info.
	 */
	private ArrayList<HashMap<String, String>> requests_list = null;
	int limit = 0;
	boolean first_Run = true;
	boolean is_Loading = false;
	MemberResultsAdapter requests_adapter = null;
	LayoutInflater inflat = null;
	View footer = null;
	ListView requests_List = null;
	int total;

	/**
	 * Keeps the last choice dialog so the Cancel item can close it.
	 */
	AlertDialog alert = null;
	int scrollstate;
	/**
	 * One client is shared by the load, accept and decline requests.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	protected static final String TAG = FriendRequestsActivity.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendrequests);
		requests_list = new ArrayList<HashMap<String, String>>();
		requests_adapter = new MemberResultsAdapter(this, requests_list);
		requests_List = (ListView) findViewById(R.id.list_bookmarhed_members);
		// The adapter is attached before loading, so rows show up as they are appended.
		requests_List.setAdapter(requests_adapter);

		inflat = getLayoutInflater();

		requests_List.setOnItemClickListener(this);

		loadRequests();

	}

	private void loadRequests() {
		String url = MainActivity.SITE_URL + "RecievedFriendReq/index.php";
		RequestParams params = new RequestParams();

		Log.e(TAG, "URL => " + url);

		params.add("pid", MainActivity.MY_PROFILE_ID);
		params.add("skey", MainActivity.SESSION_KEY);

		// The params go out as a query string carrying pid and skey.
		client.get(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int status, Header[] headers, byte[] bytes,
					Throwable error) {

				// Failure is only logged; the list stays empty and the user sees no message.
				Log.e(TAG, "status: " + status);
				Log.e(TAG, "bytes : " + (bytes != null ? new String(bytes) : ""));

				error.printStackTrace();
			}

			@Override
			public void onSuccess(int status, Header[] headers, byte[] bytes) {

				Log.v(TAG, "status: " + status);
				Log.v(TAG, "bytes : " + (bytes != null ? new String(bytes) : ""));

				JSONObject response;
				try {
					// The bytes are decoded with the platform default charset.
					response = new JSONObject(new String(bytes));

					// Totalrows arrives as a string and is parsed; rows are read only when it is
					// positive.
					int Totalrows = Integer.parseInt(response
							.getString("Totalrows"));

					Log.i(TAG, "Totalrows => " + Totalrows);

					if (Totalrows > 0) {

						JSONArray jsonArray = response.getJSONArray("result");
						JSONObject jsonObject = null;

						for (int i = 0; i < jsonArray.length(); i++) {

							jsonObject = jsonArray.getJSONObject(i);

							HashMap<String, String> friendsEntry = new HashMap<String, String>();

							// Unused fields are still read so a malformed entry fails here
							jsonObject.getString("id");
							String profile_id = jsonObject
									.getString("profile_id");
							jsonObject.getString("friend_id");
							jsonObject.getString("status");
							String friendship_id = jsonObject
									.getString("friendship_id");
							String username = jsonObject.getString("username");
							String sex = jsonObject.getString("sex");
							String Profile_Pic = jsonObject
									.getString("Profile_Pic");
							String DOB = jsonObject.getString("DOB");
							String Country_str_name = jsonObject
									.getString("Country_str_name");
							jsonObject.getString("JoinDate");
							String custom_location = jsonObject
									.getString("custom_location");

							friendsEntry.put("$sex",
									GenderFinder.getGenderFrom(sex));
							// Unlike $sex, this keeps the raw value from the response.
							friendsEntry.put("$sexint", sex);
							friendsEntry.put(
									"$lcity",
									custom_location);
							friendsEntry.put(
									"$lcountry",
									Country_str_name);
							friendsEntry.put("$pid", profile_id);

							// Stored so that accept and decline can send it as the request id.
							friendsEntry.put("$friendship_id", friendship_id);

							friendsEntry.put(
									"$username",
									username);
							friendsEntry.put(
									"$dob",
									DOB);
							friendsEntry
									.put("$picurl",
											Profile_Pic == null ? "" : Profile_Pic);
							
							
							// OnlineStatus is optional, so $onlinestatus is absent from maps whose
							// row lacks it.
							if (jsonObject.has("OnlineStatus")) {
								friendsEntry.put(
										"$onlinestatus",
										StringUtility.stringNullFilter(jsonObject.getString("OnlineStatus")));
							}

							requests_list.add(friendsEntry);
							// The adapter is notified after every row, refreshing the list once
							// per entry.
							requests_adapter.notifyDataSetChanged();

						}
					}

				} catch (JSONException e) {
					// Only JSON errors reach this block, and the raw body is passed to CheckJSON.
					e.printStackTrace();
					CheckJSON.investigateCause(new String(bytes), FriendRequestsActivity.this);
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		// Invalidated before the list is emptied, as the activity goes away.
		if (requests_adapter != null)
			requests_adapter.notifyDataSetInvalidated();
		if (requests_list != null) {
			requests_list.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// No header or footer is added, so the tapped position is the list index.
		synchronized (requests_list) {
			HashMap<String, String> table = requests_list.get(position);

			openSelectionDialog(position);
		}
	}

	/**
	 * Item order fixes the actions: 0 accepts, 1 declines, 2 opens the profile and 3 closes the
	 * dialog.
	 */
	void openSelectionDialog(final int index) {
		final CharSequence[] items = { "Accept request", "Decline Request",
				"Info", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {

					acceptRequest(index);

				} else if (item == 1) {

					declineRequest(index);
				} else if (item == 2) {
					HashMap<String, String> table = requests_list
							.get(index);
					Intent i = new Intent(FriendRequestsActivity.this,
							OtherMemberProfileActivity.class);
					i.putExtra("$from", MainActivity._REQUESTS);
					i.putExtra("$memberid", table.get("$pid").toString());
					startActivity(i);
				} else {
					// alert is assigned right after create, before any item can be clicked, so it
					// refers to this dialog.
					alert.cancel();
				}
			}

		});

		alert = builder.create();
		alert.show();
	}

	private void acceptRequest(final int index) {
		String url = MainActivity.SITE_URL + "AcceptFriendReq/index.php";
		RequestParams params = new RequestParams();

		// The map is taken now, so the success handler removes this entry even if the list changes
		// meanwhile.
		HashMap<String, String> entry = requests_list.get(index);

		Log.e(TAG, "URL => " + url);

		// id carries the friendship id, not a profile id.
		params.add("id", entry.get("$friendship_id"));
		params.add("pid", MainActivity.MY_PROFILE_ID);
		params.add("skey", MainActivity.SESSION_KEY);

		// onSuccess is called for any 2xx reply; the body is only logged and is not parsed.
		client.get(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int status, Header[] headers, byte[] bytes,
					Throwable error) {
				Log.e(TAG, "status: " + status);
				Log.e(TAG, "bytes : " + (bytes != null ? new String(bytes) : ""));

				// On failure the row stays in the list.
				error.printStackTrace();
			}

			@Override
			public void onSuccess(int status, Header[] headers, byte[] bytes) {
				Log.v(TAG, "status: " + status);
				Log.v(TAG, "bytes : " + (bytes != null ? new String(bytes) : ""));

				// The row is removed after 250 ms, by its entry, so that rows removed meanwhile
				// do not shift it.
				requests_List.postDelayed(new Runnable() {

					@Override
					public void run() {
						requests_list.remove(entry);
						requests_adapter.notifyDataSetChanged();

					}
				}, 250);

			}
		});

	}

	/**
	 * Same flow as acceptRequest, but against the decline endpoint.
	 */
	private void declineRequest(final int index) {
		String url = MainActivity.SITE_URL + "DeclineFriendReq/index.php";
		RequestParams params = new RequestParams();
		HashMap<String, String> entry = requests_list.get(index);

		Log.e(TAG, "URL => " + url);

		params.add("id", entry.get("$friendship_id"));
		params.add("pid", MainActivity.MY_PROFILE_ID);
		params.add("skey", MainActivity.SESSION_KEY);

		client.get(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int status, Header[] headers, byte[] bytes,
					Throwable error) {
				Log.e(TAG, "status: " + status);
				Log.e(TAG, "bytes : " + (bytes != null ? new String(bytes) : ""));

				error.printStackTrace();
			}

			@Override
			public void onSuccess(int status, Header[] headers, byte[] bytes) {
				Log.v(TAG, "status: " + status);
				Log.v(TAG, "bytes : " + (bytes != null ? new String(bytes) : ""));

				// As in acceptRequest, the row is removed by its entry after 250 ms, on the list
				// view's thread.
				requests_List.postDelayed(new Runnable() {

					@Override
					public void run() {
						requests_list.remove(entry);
						requests_adapter.notifyDataSetChanged();

					}
				}, 250);
			}
		});

	}

}
