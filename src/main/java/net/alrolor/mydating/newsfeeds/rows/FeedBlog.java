/*
 * Fills a kept feed row for a blog entry with a fixed action phrase, then the title and text, each
 * made visible only when it is non-empty.
 */
package net.alrolor.mydating.newsfeeds.rows;

import android.view.LayoutInflater;

import net.alrolor.mydating.Newsfeed;
import net.alrolor.mydating.R;

/** A blog post: its title and text. */
public class FeedBlog extends FeedRow {

	public FeedBlog(LayoutInflater inflater, Newsfeed data) {
		super(inflater, data);
	}

	@Override
	protected void fill(int position) {
		bind(R.id.feed_action, "wrote a blog post", position);
		show(R.id.feed_title, data.getTitle(), position);
		show(R.id.feed_text, data.getText(), position);
	}
}
