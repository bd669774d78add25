package net.alrolor.mydating.newsfeeds.rows;

import android.view.LayoutInflater;

import net.alrolor.mydating.Newsfeed;
import net.alrolor.mydating.R;

/** Two members who became friends; each name opens that member. */
public class FeedFriendAdd extends FeedRow {

	public FeedFriendAdd(LayoutInflater inflater, Newsfeed data) {
		super(inflater, data);
	}

	@Override
	protected void fill(int position) {
		bind(R.id.feed_action, "is now friends with", position);
		// Tagged with the row position like every bound view, so a tap finds this entry.
		show(R.id.feed_friend, data.getFriendName(), position);
	}
}
