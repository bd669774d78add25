/*
 * Shows the signed-in member's news feed and lets them like, comment on and open the people and
 * pictures in its entries. GetValuesNewsfeed fetches News_Feed_View for MY_PROFILE_ID and
 * SESSION_KEY, builds a Newsfeed from each JSON entry, wraps it in a row class chosen by feed type
 * and hands the list to a new FeedAdapter. newslist is the shared state: each click handler reads
 * an Integer tag from the clicked view as a position in newslist to find its Newsfeed. Likes go to
 * the server on a worker thread and update the model and adapter back on the UI thread, and
 * madePost counts comments posted elsewhere by the same index. The refresh button empties the list
 * and loads it again.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import net.alrolor.mydating.adapters.FeedAdapter;
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.enums.NewsfeedAction;
import net.alrolor.mydating.enums.NewsfeedEntity;
import net.alrolor.mydating.newsfeed.actions.Comment;
import net.alrolor.mydating.newsfeed.actions.Interest;
import net.alrolor.mydating.newsfeeds.rows.FeedAnonymous;
import net.alrolor.mydating.newsfeeds.rows.FeedBlog;
import net.alrolor.mydating.newsfeeds.rows.FeedEvents;
import net.alrolor.mydating.newsfeeds.rows.FeedFriendAdd;
import net.alrolor.mydating.newsfeeds.rows.FeedImageUpload;
import net.alrolor.mydating.newsfeeds.rows.FeedRow;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.GifView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NFeedActivity extends Activity implements Comment.CommentStats {

	LayoutInflater inflater;
	final int like = R.drawable.like, unlike = R.drawable.unlike;
	ListView newsfeed_List;

	/**
	 * Holds the server's "count" first, then the length of the "result" array, which decides how
	 * many rows are built.
	 */
	int total_feeds;
	ArrayList<FeedRow> newslist;
	FeedAdapter newsfeedAdapter;
	SimpleDateFormat format, pformat;

	ImageView refresh;

	Hashtable<String, Integer> pool;

	final String TAG = "NFeedActivity";
	boolean commented = false;
	AlertDialog.Builder alerter;



	private AdView mAdView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsfeed);

		mAdView = (AdView) findViewById(R.id.admob);

		// Ads are requested only when the ADMOB flag is set; otherwise onResume pauses and hides
		// the ad view.
		if (HomeScreenActivity.ADMOB) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		alerter = new AlertDialog.Builder(this);
		refresh = (ImageView) findViewById(R.id.newsfeed_refresh);

		newsfeed_List = (ListView) findViewById(R.id.list_newsfeed);
		newslist = new ArrayList<FeedRow>();

		// Registers this activity, until it is destroyed, so that madePost is called when a comment
		// is posted. The index passed back has to be a position in newslist.
		Comment.addCommentListener(this);
		inflater = getLayoutInflater();

		format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		pformat = new SimpleDateFormat("MMM dd HH:mm");

		// The first load starts as soon as the views are bound, with newslist still empty.
		new GetValuesNewsfeed().execute("");

		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list has to be emptied before reloading because onPostExecute appends to
				// newslist instead of replacing it; invalidating the adapter stops the ListView
				// from drawing rows that were just removed.
				newslist.clear();
				if (newsfeedAdapter != null) {
					newsfeedAdapter.notifyDataSetInvalidated();
				}
				if (newslist != null) {
					newslist.clear();
				}
				new GetValuesNewsfeed().execute("");
			}

		});

	}

	/**
	 * It will display simple alert dialog box with sent Title and message;
	 *
	 * @param Title
	 * @param Message
	 * @param instance
	 */
	void invokeAlertDialog(String Title, String Message,
			AlertDialog.Builder instance) {
		// The one shared Builder is reused, so each call overwrites the title, message and button
		// set by the previous call; it is not cancelable, so only OK closes it, and a null builder
		// shows nothing.
		if (instance != null) {

			instance.setTitle(Title);
			instance.setCancelable(false);
			instance.setMessage(Message);
			instance.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			instance.show();
		}

	}




	@Override
	protected void onResume() {

		super.onResume();

		// Resumes the ad when ads are on, otherwise pauses it and removes it from the layout.
		if (HomeScreenActivity.ADMOB) {
			mAdView.resume();
		} else {
			admobGone();
		}
	}

	private void admobGone() {
		if (mAdView != null) {
			mAdView.pause();
			mAdView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}

		if (newsfeedAdapter != null) {
			newsfeedAdapter.notifyDataSetInvalidated();
		}
		if (newslist != null) {
			newslist.clear();
		}
		// A comment posted later must not reach this screen's emptied list.
		Comment.addCommentListener(null);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	/**
	 * The clicked view's parent holds the Like/Unlike text at index LIKE_BUTTON.ordinal(), and
	 * that text's tag must be the row's position in newslist. The text is hidden and a GifView
	 * spinner added while the request runs. Only a response whose "Message" equals "success",
	 * ignoring case, changes the like count and the label.
	 */
	public void onLikeClick(View view) {
		LinearLayout layout = (LinearLayout) view.getParent();
		final TextView item = (TextView) layout
				.getChildAt(NewsfeedAction.LIKE_BUTTON.ordinal());

		item.setVisibility(View.GONE);

		final GifView likeProgress = new GifView(NFeedActivity.this);
		likeProgress.setResource(R.drawable.likeprogress);

		layout.addView(likeProgress);

		int position = (Integer) item.getTag();

		final Newsfeed data = newslist.get(position).getFeedData();

		// An empty like status means the member has not liked this entry yet, so a like is sent;
		// any other value sends an unlike.
		if (data.getLikeStatus().length() < 1) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					final String resp = Interest.makeLike(data.getFeedID());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Parsing happens on the UI thread because the same block updates the
							// model, the label and the adapter.
							try {
								JSONObject js = new JSONObject(resp);
								if (js.getString("Message").equalsIgnoreCase(
										"success")) {

									data.addLike();

									item.setText("Unlike");
									item.setVisibility(View.VISIBLE);
									newsfeedAdapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
							} finally {
								// Runs on success, on any other message and on a parse failure, so
								// the label always comes back and the spinner is always removed.
								try {
									item.setVisibility(View.VISIBLE);
									layout.removeView(likeProgress);
								} catch (Exception e) {
								}
							}
						}
					});
				}
			}).start();
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					final String resp = Interest.unLike(data.getFeedID());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								JSONObject js = new JSONObject(resp);
								if (js.getString("Message").equalsIgnoreCase(
										"success")) {

									data.removeLike();

									item.setText("Like");
									item.setVisibility(View.VISIBLE);
									newsfeedAdapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
							} finally {
								try {
									item.setVisibility(View.VISIBLE);
									layout.removeView(likeProgress);
								} catch (Exception e) {
								}
							}
						}
					});
				}
			}).start();
		}
	}

	public void onCommentClick(View view) {
		// Both the feed id ($eid) and the row position ($pos) go to the comment screen.
		int pos = (Integer) view.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		startActivity(new Intent(NFeedActivity.this, Newsfeed_Comment.class)
				.addFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("$eid", data.getFeedID()).putExtra("$pos", pos));
	}

	public void onProfileClick(View view) {
		int pos = (Integer) view.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		// The entry's author opens the member's own profile when it is the signed-in member,
		// otherwise the other member's profile with that member id.
		if (data.getMemberId().equals(MainActivity.MY_PROFILE_ID)) {
			Intent in = new Intent(NFeedActivity.this, MyProfileActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			in.putExtra("$from", MainActivity._FROMNEWSFEED);
			startActivity(in);
		} else {
			Intent in = new Intent(NFeedActivity.this,
					OtherMemberProfileActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			in.putExtra("$from", MainActivity._NEWSFEED);
			in.putExtra("$memberid", data.getMemberId());
			startActivity(in);
		}

	}

	public void onOtherProfileClick(View view) {
		int pos = (Integer) view.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		// Same routing as onProfileClick, but for the entry's second party, read through
		// getFriendId.
		if (data.getFriendId().equals(MainActivity.MY_PROFILE_ID)) {
			Intent in = new Intent(NFeedActivity.this, MyProfileActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			in.putExtra("$from", MainActivity._FROMNEWSFEED);
			startActivity(in);
		} else {
			Intent in = new Intent(NFeedActivity.this,
					OtherMemberProfileActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			in.putExtra("$from", MainActivity._NEWSFEED);
			in.putExtra("$memberid", data.getFriendId());
			startActivity(in);
		}

	}

	public void onUploadedImageClick(View view) {
		int pos = (Integer) view.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		startActivity(new Intent(NFeedActivity.this, ViewUploadedPic.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("$picpath",
						data.getActionImage()));
	}

	public void onLikeCountClick(View view) {
		int pos = (Integer) view.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		// The list of likers opens only when the entry has at least one like; zero does nothing.
		if (data.getLikeCount() > 0) {
			startActivity(new Intent(NFeedActivity.this, Like_details.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
							"$feedID", data.getFeedID()));
		}
	}

	/**
	 * Shows a progress dialog and hides the refresh button for the whole request, so no second
	 * load can be started from that button meanwhile.
	 */
	class GetValuesNewsfeed extends AsyncTask<String, Void, String> {
		ProgressDialog alert;

		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(NFeedActivity.this, null,
					"Loading feeds");
			refresh.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			return ConnectToNetwork.getData("News_Feed_View/?pid="
					+ MainActivity.MY_PROFILE_ID + "&skey="
					+ MainActivity.SESSION_KEY, true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Dismissed before parsing so the dialog closes even when the response cannot be
				// parsed.
				alert.dismiss();
				JSONObject js = new JSONObject(result);
					total_feeds = js.getInt("count");
					// The declared count only gates reading "result"; the rows built follow the
					// array length, so a count of 5 with 3 array entries yields 3 rows, and a
					// count of 0 shows the "no feeds" alert without reading the array.
					if (total_feeds > 0) {
						JSONArray jarr = js.getJSONArray("result");
						total_feeds = jarr.length();
						if (total_feeds > 0) {
						for (int i = 0; i < total_feeds; i++) {
							js = jarr.getJSONObject(i);

							Newsfeed feed = new Newsfeed(js);
							// Feed types are compared with NewsfeedEntity ordinals, so the enum's
							// order must match the server's numeric codes; event_add, group_join
							// and forum_add_topic share FeedEvents, and any type not listed falls
							// back to FeedAnonymous.
							if (feed.getFeedType() == NewsfeedEntity.blog_post_add
									.ordinal()) {
								newslist.add(new FeedBlog(inflater, feed));
							} else if (feed.getFeedType() == NewsfeedEntity.friend_add
									.ordinal()) {
								newslist.add(new FeedFriendAdd(inflater, feed));
							} else if (feed.getFeedType() == NewsfeedEntity.event_add
									.ordinal()
									|| feed.getFeedType() == NewsfeedEntity.group_join
											.ordinal()
									|| feed.getFeedType() == NewsfeedEntity.forum_add_topic
											.ordinal()) {
								newslist.add(new FeedEvents(inflater, feed));
							} else if (feed.getFeedType() == NewsfeedEntity.photo_upload
									.ordinal()) {
								newslist.add(new FeedImageUpload(inflater, feed));
							} else {

								newslist.add(new FeedAnonymous(inflater, feed));
							}
						}
						refresh.setVisibility(View.VISIBLE);
						// A new adapter is built on every successful load, including each refresh.
						newsfeedAdapter = new FeedAdapter(newslist,
								NFeedActivity.this);
						newsfeed_List.setAdapter(newsfeedAdapter);
					} else {
						refresh.setVisibility(View.VISIBLE);
						invokeAlertDialog("Sorry",
								"You do not have any feeds to view", alerter);
					}

				} else {
					refresh.setVisibility(View.VISIBLE);
					invokeAlertDialog("Sorry",
							"You do not have any feeds to view.", alerter);
				}
			} catch (Exception e) {
				// Any exception, such as a null response, a missing key or a bad entry, sends the
				// raw response to CheckJSON.investigateCause; rows already added before the
				// failure stay in newslist.
				refresh.setVisibility(View.VISIBLE);
				CheckJSON.investigateCause(result, NFeedActivity.this);
			}

		}

	}

	@Override
	public void madePost(int index) {
		// Increments the comment count of the row at index and redraws the list.
		Newsfeed feed = newslist.get(index).getFeedData();
		feed.addComment();
		newsfeedAdapter.notifyDataSetChanged();
	}
}
