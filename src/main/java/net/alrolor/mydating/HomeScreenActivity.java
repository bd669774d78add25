/*
 * Wires each home button to a prebuilt intent and registers the device for GCM pushes on a worker
 * thread, reporting the registration id to PUSH_REG. On every resume it shows the cached chat
 * count at once, then replaces it with the server's count. onLoggedOff is reached through the
 * listener registered on Suspended.LogOff.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.net.URLEncoder;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONObject;

/**
 * The signed-in member's home: a button for each part of the app and the number of members
 * waiting with chat messages. Registers the device for pushes and leaves when the profile is
 * logged off.
 */
public class HomeScreenActivity extends Activity implements Suspended.SignOutListener {

	/** Whether the screens with a banner load ads. */
	public static boolean ADMOB = true;

	private static final String SENDER_ID = "mydating";

	TextView chatCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen);

		chatCount = (TextView) findViewById(R.id.home_chat_count);

		open(R.id.home_members, new Intent(this, MembersActivityMod.class));
		open(R.id.home_search, new Intent(this, SearchMembersActivity.class));
		open(R.id.home_mailbox, new Intent(this, MailboxActivity.class));
		open(R.id.home_myprofile, new Intent(this, MyProfileActivity.class)
				.putExtra("$from", MainActivity._FROMHOMESCREEN));
		open(R.id.home_myphotos, new Intent(this, MyPhotoGallery.class));
		open(R.id.home_nearby, new Intent(this, NearByActivity.class)
				.putExtra("$latitude", 0d).putExtra("$longitude", 0d));
		open(R.id.home_newsfeed, new Intent(this, NFeedActivity.class));
		open(R.id.home_requests, new Intent(this, FriendRequestsActivity.class));
		open(R.id.home_chat, new Intent(this, NotificationActivity.class));
		open(R.id.home_information, new Intent(this, InformationActivity.class));

		// Registers this screen so that onLoggedOff runs when the profile is logged off.
		Suspended.LogOff.addLogOffListener(this);

		new Thread(new Runnable() {
			public void run() {
				// register blocks on the network, hence the worker thread. The id is URL-encoded
				// because it goes into the query string.
				String regId = GoogleCloudMessaging.getInstance(HomeScreenActivity.this)
						.register(SENDER_ID);
				ConnectToNetwork.getData(MainActivity.PUSH_REG + "?id="
						+ MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY
						+ "&regId=" + URLEncoder.encode(regId), false);
			}
		}).start();
	}

	/**
	 * The intent is built once in onCreate and reused, so every press calls startActivity with the
	 * same intent and extras.
	 */
	private void open(int id, final Intent intent) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored count appears immediately. The thread below fetches the current count and
		// writes it back to MainActivity.MY_NOTIFICATIONS_CHAT on the UI thread.
		chatCount.setText(String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT));

		new Thread(new Runnable() {
			public void run() {
				final String result = ConnectToNetwork.getData("Chat_Notifications/?pid="
						+ MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY, true);
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							MainActivity.MY_NOTIFICATIONS_CHAT = new JSONObject(result).getInt("count");
							chatCount.setText(String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT));
						} catch (Exception e) {
							// A reply without an integer count leaves the stored value and the
							// label unchanged and goes to CheckJSON.
							CheckJSON.investigateCause(result, HomeScreenActivity.this);
						}
					}
				});
			}
		}).start();
	}

	/** The profile was logged off (suspended): the saved login is forgotten. */
	@Override
	public void onLoggedOff() {
		MainActivity.deleteLoginCredentials(this);
		finish();
	}
}
