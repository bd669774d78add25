/*
 * Keeps one conversation on screen by rebuilding the message list from the Chat_Messages reply
 * each time. This happens once at start, after each sent message, and every 4000 ms from the
 * UpdateChat thread. Every fetch runs off the UI thread, and every change to messages and the
 * adapter is posted back to it. The volatile stopped flag, set in onDestroy, is what ends the
 * polling.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.SetImage;
import net.alrolor.mydating.util.TimeUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat with one member (extras "profile_id", "pic", "gender", "name"): the messages both ways,
 * oldest first, and a field to send one. New messages are looked for every few seconds until the
 * screen is destroyed.
 */
public class ChatActivity extends Activity {

	String memberId, memberName;
	/**
	 * Each entry is {sender_id, text, formatted time}, the order in which ChatAdapter reads them.
	 */
	ArrayList<String[]> messages = new ArrayList<String[]>();
	ChatAdapter adapter;
	ListView list;
	EditText field;
	Button send;
	/**
	 * Volatile because onDestroy writes it on the UI thread while UpdateChat reads it on its own
	 * thread.
	 */
	volatile boolean stopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		memberId = getIntent().getStringExtra("profile_id");
		memberName = getIntent().getStringExtra("name");
		final String pic = getIntent().getStringExtra("pic");
		final int gender = getIntent().getIntExtra("gender", 0);
		((TextView) findViewById(R.id.chat_name)).setText(memberName);
		final ImageView picture = (ImageView) findViewById(R.id.chat_pic);
		list = (ListView) findViewById(R.id.chat_list);
		field = (EditText) findViewById(R.id.chat_text);
		send = (Button) findViewById(R.id.chat_send);
		adapter = new ChatAdapter();
		list.setAdapter(adapter);

		// The member's picture is fetched on a worker thread and set on the UI thread; a null
		// bitmap leaves the view as it is.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Bitmap bmp = SetImage.getImageResource(pic, gender, ChatActivity.this);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (bmp != null)
							picture.setImageBitmap(bmp);
					}
				});
			}
		}).start();

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = field.getText().toString().trim();
				if (text.length() < 1)
					Toast.makeText(ChatActivity.this, "Please write a message", Toast.LENGTH_LONG).show();
				else
					new SendMessage().execute(text);
			}
		});
		new LoadMessages().execute();
		new UpdateChat().start();
	}

	@Override
	protected void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	/**
	 * This is a blocking network call, so it is used only from doInBackground and the polling
	 * thread.
	 */
	String fetch() {
		return ConnectToNetwork.getData("Chat_Messages/?pid=" + MainActivity.MY_PROFILE_ID + "&rid="
				+ memberId + "&skey=" + MainActivity.SESSION_KEY, true);
	}

	/** Shows the messages of a Chat_Messages reply; false when the reply is not one. */
	boolean show(String result) {
		try {
			JSONArray jarr = new JSONObject(result).getJSONArray("result");
			// A reply without a result array throws before the clear and leaves the shown messages
			// untouched. Otherwise the whole list is replaced and the view scrolls to the last
			// entry.
			messages.clear();
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject js = jarr.getJSONObject(i);
				messages.add(new String[] { js.getString("sender_id"), js.getString("text"),
						TimeUpdate.ChatTime(js.getString("Time")) });
			}
			adapter.notifyDataSetChanged();
			list.setSelection(messages.size() - 1);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	class LoadMessages extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return fetch();
		}

		@Override
		protected void onPostExecute(String result) {
			if (!show(result))
				CheckJSON.investigateCause(result, ChatActivity.this);
		}
	}

	class SendMessage extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// The text is URI-encoded because it travels in the query string.
			return ConnectToNetwork.getData("Chat_Send/?pid=" + MainActivity.MY_PROFILE_ID + "&rid="
					+ memberId + "&msg=" + Uri.encode(params[0]) + "&skey="
					+ MainActivity.SESSION_KEY, true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// On success the field is emptied and the whole conversation is reloaded, so the
				// new message appears as the server stored it.
				if (new JSONObject(result).getString("Message").equalsIgnoreCase("success")) {
					field.setText("");
					new LoadMessages().execute();
					return;
				}
			} catch (Exception e) {
			}
			CheckJSON.investigateCause(result, ChatActivity.this);
		}
	}

	/** Polls every 4000 ms while the screen lives, as MyProfileActivity's UpdateNotif does. */
	private class UpdateChat extends Thread {

		public void run() {
			while (true) {
				try {
					sleep(4000);
				} catch (InterruptedException e) {
				}
				// Checked after the sleep, so polling stops within one interval of onDestroy.
				// Failed poll replies are ignored here, because show's false result is not
				// reported.
				if (stopped)
					break;
				final String result = fetch();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Checked again on the UI thread because the screen may be destroyed while
						// fetch runs.
						if (!stopped)
							show(result);
					}
				});
			}
		}
	}

	class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout item = (LinearLayout) convertView;
			if (item == null)
				item = (LinearLayout) getLayoutInflater().inflate(R.layout.chat_item, parent, false);
			String[] message = messages.get(position);
			// A message is the member's own when its sender id equals MY_PROFILE_ID. Own messages
			// sit right and are labelled "Me"; the other member's messages sit left under their
			// name. Each side has its own background colour.
			boolean mine = message[0].equals(MainActivity.MY_PROFILE_ID);
			item.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			item.findViewById(R.id.chat_item_box).setBackgroundColor(mine ? 0xFFD8F0C8 : 0xFFE4E4E4);
			((TextView) item.findViewById(R.id.chat_item_who)).setText(mine ? "Me" : memberName);
			((TextView) item.findViewById(R.id.chat_item_text)).setText(message[1]);
			((TextView) item.findViewById(R.id.chat_item_time)).setText(message[2]);
			return item;
		}
	}
}
