package net.alrolor.mydating.newsfeed.actions;

import android.net.Uri;

import net.alrolor.mydating.MainActivity;
import net.alrolor.mydating.util.ConnectToNetwork;

/**
 * Posts comments on feed entries and tells the feed screen, so that its count follows. Only the
 * feed screen registered last is told.
 */
public class Comment {

	public interface CommentStats {
		void madePost(int index);
	}

	/**
	 * Static: each registration replaces the last, and the listener stays referenced until
	 * replaced.
	 */
	private static CommentStats listener;

	public static void addCommentListener(CommentStats stats) {
		listener = stats;
	}

	/** Sends the comment and returns the reply text; blocks, so call it off the UI thread. */
	public static String post(String feedID, String text) {
		// Only the text is URI-encoded; feedID and the session key go in as given.
		return ConnectToNetwork.getData("Newsfeed_AddComment/?pid=" + MainActivity.MY_PROFILE_ID
				+ "&eid=" + feedID + "&text=" + Uri.encode(text) + "&skey="
				+ MainActivity.SESSION_KEY, true);
	}

	/** On the UI thread, after a post on the entry at that feed position went through. */
	public static void posted(int position) {
		// With nothing registered, a post changes no count.
		if (listener != null)
			listener.madePost(position);
	}
}
