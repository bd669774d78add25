/*
 * Shows the comments on one feed entry and posts new ones. LoadComments fetches Newsfeed_Comments
 * for the entry id and rebuilds the list. PostComment sends the trimmed text through Comment.post,
 * and on a "success" message it clears the field, calls Comment.posted with the feed position and
 * runs LoadComments again, so the new comment appears from the server's copy.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.newsfeed.actions.Comment;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.TimeUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The comments on one feed entry (extras "$eid" and "$pos", its feed position) and a field to add
 * one; a posted comment is passed on to the feed through Comment.
 */
public class Newsfeed_Comment extends Activity {

	String eid;
	/**
	 * This is the entry's position in the feed. It defaults to 0 when the extra is missing.
	 */
	int pos;
	ArrayList<HashMap<String, String>> comments = new ArrayList<HashMap<String, String>>();
	SimpleAdapter adapter;
	ListView list;
	TextView empty;
	EditText field;
	Button post;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_comments);
		eid = getIntent().getStringExtra("$eid");
		pos = getIntent().getIntExtra("$pos", 0);
		list = (ListView) findViewById(R.id.comment_list);
		empty = (TextView) findViewById(R.id.comment_empty);
		field = (EditText) findViewById(R.id.comment_text);
		post = (Button) findViewById(R.id.comment_post);
		adapter = new SimpleAdapter(this, comments, R.layout.feed_comment_item, new String[] {
				"$username", "$text", "$time" }, new int[] { R.id.comment_item_name,
				R.id.comment_item_text, R.id.comment_item_time });
		list.setAdapter(adapter);

		post.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is trimmed before checking, so a comment of only spaces counts as empty
				// and is never sent.
				String text = field.getText().toString().trim();
				if (text.length() < 1)
					Toast.makeText(Newsfeed_Comment.this, "Please write a comment",
							Toast.LENGTH_LONG).show();
				else
					new PostComment().execute(text);
			}
		});
		new LoadComments().execute();
	}

	class LoadComments extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return ConnectToNetwork.getData("Newsfeed_Comments/?pid=" + MainActivity.MY_PROFILE_ID
					+ "&eid=" + eid + "&skey=" + MainActivity.SESSION_KEY, true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jarr = new JSONObject(result).getJSONArray("result");
				// The list is cleared before refilling, because LoadComments runs again after each
				// post and would otherwise duplicate rows.
				comments.clear();
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject js = jarr.getJSONObject(i);
					HashMap<String, String> row = new HashMap<String, String>();
					row.put("$username", js.getString("username"));
					row.put("$text", js.getString("text"));
					// The server's Time value goes through TimeUpdate.timeset before display.
					row.put("$time", TimeUpdate.timeset(js.getString("Time")));
					comments.add(row);
				}
				adapter.notifyDataSetChanged();
				// The empty text is shown only when the reply held no comments.
				empty.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
			} catch (Exception e) {
				CheckJSON.investigateCause(result, Newsfeed_Comment.this);
			}
		}
	}

	class PostComment extends AsyncTask<String, Void, String> {
		ProgressDialog alert;

		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(Newsfeed_Comment.this, null, "Posting comment");
		}

		@Override
		protected String doInBackground(String... params) {
			// The network call runs off the UI thread; its raw reply is checked in onPostExecute.
			return Comment.post(eid, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			alert.dismiss();
			try {
				// Only a Message of "success", in any case, counts as posted. Any other value and
				// any parse failure fall through to investigateCause below.
				if (new JSONObject(result).getString("Message").equalsIgnoreCase("success")) {
					field.setText("");
					// This runs only after the server accepted the comment, so the feed entry's
					// count is not raised for a failed post.
					Comment.posted(pos);
					new LoadComments().execute();
					return;
				}
			} catch (Exception e) {
			}
			CheckJSON.investigateCause(result, Newsfeed_Comment.this);
		}
	}
}
