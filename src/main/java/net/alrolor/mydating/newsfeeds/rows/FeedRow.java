package net.alrolor.mydating.newsfeeds.rows;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.alrolor.mydating.Newsfeed;
import net.alrolor.mydating.R;
import net.alrolor.mydating.util.SetImage;
import net.alrolor.mydating.util.TimeUpdate;

/**
 * One feed row: who, what, when and the like and comment bar. The view is built once and kept,
 * and every clickable view carries the row position as its tag for NFeedActivity's handlers.
 */
public abstract class FeedRow {

	protected final LayoutInflater inflater;
	protected final Newsfeed data;
	/**
	 * Inflated on the first getView and reused for the life of this row.
	 */
	private View row;

	public FeedRow(LayoutInflater inflater, Newsfeed data) {
		this.inflater = inflater;
		this.data = data;
	}

	public Newsfeed getFeedData() {
		return data;
	}

	public View getView(int position) {
		// The member picture loads only when the view is first built.
		if (row == null) {
			row = inflater.inflate(R.layout.feed_row, null);
			loadImage((ImageView) row.findViewById(R.id.feed_pic), data.getMemberPic(), data.getSex());
		}
		// Tags are rewritten on every call because the row's position can change between calls.
		row.findViewById(R.id.feed_pic).setTag(position);
		bind(R.id.feed_name, data.getMemberName(), position);
		bind(R.id.feed_time, TimeUpdate.timeset(data.getTime()), position);
		// An empty like status means not yet liked, so the button offers "Like".
		bind(R.id.feed_like, data.getLikeStatus().length() < 1 ? "Like" : "Unlike", position);
		// Singular only for exactly 1, e.g. "0 likes", "1 like", "2 likes".
		bind(R.id.feed_likes, data.getLikeCount() + (data.getLikeCount() == 1 ? " like" : " likes"), position);
		bind(R.id.feed_comment, "Comment", position);
		bind(R.id.feed_comments, data.getCommentCount()
				+ (data.getCommentCount() == 1 ? " comment" : " comments"), position);
		fill(position);
		return row;
	}

	/** Shows what the member did, in the parts of the row that this kind of entry uses. */
	protected abstract void fill(int position);

	/**
	 * Needs the row built first, so call it only from getView or fill.
	 */
	protected TextView bind(int id, String text, int position) {
		TextView view = (TextView) row.findViewById(id);
		view.setText(text);
		view.setTag(position);
		return view;
	}

	protected void show(int id, String text, int position) {
		// Empty text leaves the view's text, tag and visibility untouched. Null text throws here.
		if (text.length() > 0)
			bind(id, text, position).setVisibility(View.VISIBLE);
	}

	protected ImageView image(int id, int position) {
		ImageView view = (ImageView) row.findViewById(id);
		view.setTag(position);
		view.setVisibility(View.VISIBLE);
		return view;
	}

	/** Fetches the picture off the UI thread and shows it when it arrives. */
	protected void loadImage(final ImageView view, final String path, final int type) {
		// The inflater's context must be an Activity, for the cast and runOnUiThread.
		final Activity activity = (Activity) inflater.getContext();
		// One new thread per picture, with nothing to cancel or limit it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Bitmap bmp = SetImage.getImageResource(path, type, activity);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// On a failed load the view keeps whatever it showed.
						if (bmp != null)
							view.setImageBitmap(bmp);
					}
				});
			}
		}).start();
	}
}
