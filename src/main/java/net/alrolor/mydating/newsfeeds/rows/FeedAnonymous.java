package net.alrolor.mydating.newsfeeds.rows;

import android.view.LayoutInflater;

import net.alrolor.mydating.Newsfeed;
import net.alrolor.mydating.R;

/** Any other kind of entry: whatever title and text it brings. */
public class FeedAnonymous extends FeedRow {

	public FeedAnonymous(LayoutInflater inflater, Newsfeed data) {
		super(inflater, data);
	}

	@Override
	protected void fill(int position) {
		// No type-specific phrase here. Title and text appear only when they are not empty.
		bind(R.id.feed_action, "posted", position);
		show(R.id.feed_title, data.getTitle(), position);
		show(R.id.feed_text, data.getText(), position);
	}
}
