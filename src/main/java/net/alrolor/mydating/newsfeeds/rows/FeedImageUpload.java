/*
 * Fills a feed row for a photo upload: action phrase, text when present, and the picture view made
 * visible.
 */
package net.alrolor.mydating.newsfeeds.rows;

import android.view.LayoutInflater;
import android.widget.ImageView;

import net.alrolor.mydating.Newsfeed;
import net.alrolor.mydating.R;

/** An uploaded photo; a tap on it opens it full size. */
public class FeedImageUpload extends FeedRow {

	/**
	 * fill runs on every getView, but the row's view is kept, so one download is enough; the flag
	 * stops later ones.
	 */
	private boolean loaded;

	public FeedImageUpload(LayoutInflater inflater, Newsfeed data) {
		super(inflater, data);
	}

	@Override
	protected void fill(int position) {
		bind(R.id.feed_action, "uploaded a photo", position);
		show(R.id.feed_text, data.getText(), position);
		ImageView image = image(R.id.feed_image, position);
		if (!loaded) {
			loaded = true;
			loadImage(image, data.getActionImage(), 101);
		}
	}
}
