package net.alrolor.mydating.newsfeeds.rows;

import android.view.LayoutInflater;

import net.alrolor.mydating.Newsfeed;
import net.alrolor.mydating.R;
import net.alrolor.mydating.enums.NewsfeedEntity;

/** A new event, a group joined or a forum topic started, with its title and text. */
public class FeedEvents extends FeedRow {

	public FeedEvents(LayoutInflater inflater, Newsfeed data) {
		super(inflater, data);
	}

	@Override
	protected void fill(int position) {
		// The fallback for every type not matched below, so forum_add_topic and any other type
		// read as a forum topic.
		String action = "started a forum topic";
		// Compared by ordinal, the number the server sends as "type".
		if (data.getFeedType() == NewsfeedEntity.event_add.ordinal())
			action = "added an event";
		else if (data.getFeedType() == NewsfeedEntity.group_join.ordinal())
			action = "joined a group";
		bind(R.id.feed_action, action, position);
		show(R.id.feed_title, data.getTitle(), position);
		show(R.id.feed_text, data.getText(), position);
	}
}
