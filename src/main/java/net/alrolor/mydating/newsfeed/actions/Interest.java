package net.alrolor.mydating.newsfeed.actions;

import net.alrolor.mydating.MainActivity;
import net.alrolor.mydating.util.ConnectToNetwork;

/** Like and unlike of a feed entry; both block, so call them off the UI thread. */
public class Interest {

	public static String makeLike(String feedID) {
		return send("Newsfeed_Like", feedID);
	}

	public static String unLike(String feedID) {
		return send("Newsfeed_Unlike", feedID);
	}

	/**
	 * Both calls differ only in endpoint. feedID is inserted unencoded, as in Comment.post.
	 */
	private static String send(String endpoint, String feedID) {
		return ConnectToNetwork.getData(endpoint + "/?pid=" + MainActivity.MY_PROFILE_ID
				+ "&eid=" + feedID + "&skey=" + MainActivity.SESSION_KEY, true);
	}
}
