/*
 * Drives the news feed screen against the site's seeded feed of seven entries: each kind of row,
 * opening profiles from names, liking and unliking, the comment screen, the list of members who
 * like an entry, and the full-size uploaded picture. Tests reach into the activity's fields
 * newsfeed_List, newsfeedAdapter and refresh, and read rows as the text of freshly bound views.
 * The last test points SITE_URL at a local HTTP server that answers every request with an empty
 * feed, to reach the no-feeds dialog.
 */
package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.alrolor.mydating.adapters.FeedAdapter;
import net.alrolor.mydating.enums.NewsfeedAction;
import net.alrolor.mydating.util.GifView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The news feed: rows of every kind, likes, comments, likes list, uploaded picture. */
public class NewsFeedTest extends WithSite {

	/**
	 * The opened feed screen; feedScreen is its controller, kept so that a test can destroy the
	 * screen.
	 */
	NFeedActivity feed;
	ActivityController<NFeedActivity> feedScreen;

	/** Signs anna in and opens the feed; the seed's entries, newest first, are at positions 0 to 6. */
	private void openFeed() throws Exception {
		signIn("anna");
		feed = (feedScreen = Robolectric.buildActivity(NFeedActivity.class).setup()).get();
		waitUntil(() -> feed.newsfeedAdapter != null);
	}

	private View row(int position) {
		// A new view for the position, bound without a recycled one, so it reflects the data held
		// now.
		return feed.newsfeed_List.getAdapter().getView(position, null, feed.newsfeed_List);
	}

	@Test
	public void feedShowsEachKindOfEntryAndRefreshReloads() throws Exception {
		openFeed();
		assertEquals(7, feed.newsfeed_List.getAdapter().getCount());
		String[] expected = { "benno\nposted\n", "anna\nuploaded a photo\n", "jack\nstarted a forum topic\n",
				"greta\njoined a group\n", "frank\nadded an event\n", "anna\nis now friends with\nbenno\n",
				"dora\nwrote a blog post\n" };
		for (int i = 0; i < expected.length; i++)
			assertTrue(texts(row(i)), texts(row(i)).startsWith(expected[i]));
		// benno's profile-update entry has no likes yet.
		assertTrue(texts(row(0)), texts(row(0)).contains("\nProfile update\nupdated his profile\nLike\n0 likes\n"));
		assertTrue(texts(row(6)).contains("My trip to the Alps\nThree days of hiking"));
		// anna already likes dora's blog post, so its bar offers Unlike.
		assertTrue(texts(row(6)).endsWith("Unlike\n2 likes\nComment\n2 comments\n"));
		// The uploaded-photo entry shows its image.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.feed_image).getVisibility());

		FeedAdapter before = feed.newsfeedAdapter;
		feed.refresh.performClick();
		// Refresh reloads the feed into a new adapter object.
		waitUntil(() -> feed.newsfeedAdapter != before);
		assertEquals(7, feed.newsfeed_List.getAdapter().getCount());
	}

	@Test
	public void namesOpenTheirProfiles() throws Exception {
		openFeed();
		// anna is the signed-in member, so her name opens her own profile with "$from" 23, while
		// benno's name opens his, member 2.
		row(5).findViewById(R.id.feed_name).performClick();
		Intent mine = shadowOf(feed).getNextStartedActivity();
		assertEquals(MyProfileActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(23, mine.getIntExtra("$from", 0));
		row(5).findViewById(R.id.feed_friend).performClick();
		Intent other = shadowOf(feed).getNextStartedActivity();
		assertEquals(OtherMemberProfileActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("2", other.getStringExtra("$memberid"));
	}

	@Test
	public void likeAndUnlikeChangeTheRow() throws Exception {
		openFeed();
		ViewGroup bar = (ViewGroup) row(6).findViewById(R.id.feed_like).getParent();
		// The like button is the bar's child at the LIKE_BUTTON ordinal.
		TextView like = (TextView) bar.getChildAt(NewsfeedAction.LIKE_BUTTON.ordinal());
		like.performClick();
		// While the request runs, the button is hidden and a GifView is appended as the bar's last
		// child.
		assertEquals(View.GONE, like.getVisibility());
		assertTrue(bar.getChildAt(bar.getChildCount() - 1) instanceof GifView);
		waitUntil(() -> like.getVisibility() == View.VISIBLE);
		// Unliking drops the count to the singular "1 like".
		assertTrue(texts(row(6)).endsWith("Like\n1 like\nComment\n2 comments\n"));
		like.performClick();
		waitUntil(() -> like.getVisibility() == View.VISIBLE);
		assertTrue(texts(row(6)).endsWith("Unlike\n2 likes\nComment\n2 comments\n"));
		// Four children after two rounds shows that each GifView is removed when its request ends.
		assertEquals(4, bar.getChildCount());
	}

	@Test
	public void commentsAreShownAndAPostIsCounted() throws Exception {
		openFeed();
		row(6).findViewById(R.id.feed_comments).performClick();
		Newsfeed_Comment comments = follow(feed, Newsfeed_Comment.class);
		waitUntil(() -> comments.comments.size() == 2);
		assertTrue(texts(comments.list.getAdapter().getView(0, null, comments.list))
				.startsWith("greta\nLooks wonderful!\n"));

		// Text of only spaces counts as empty and is refused.
		comments.field.setText("  ");
		comments.post.performClick();
		assertEquals("Please write a comment", ShadowToast.getTextOfLatestToast());

		comments.field.setText("Me too");
		comments.post.performClick();
		waitUntil(() -> comments.comments.size() == 3);
		// The new comment is appended last under anna's name, and the feed row's count follows it.
		assertTrue(texts(comments.list.getAdapter().getView(2, null, comments.list)).startsWith("anna\nMe too\n"));
		assertTrue(texts(row(6)).endsWith("3 comments\n"));

		// With the feed screen destroyed, a further comment must still post.
		feedScreen.pause().stop().destroy();
		comments.field.setText("And again");
		comments.post.performClick();
		waitUntil(() -> comments.comments.size() == 4);
	}

	@Test
	public void likeCountOpensTheMembersWhoLike() throws Exception {
		openFeed();
		row(4).findViewById(R.id.feed_likes).performClick();
		// The event row's like count opens nothing, while dora's opens Like_details.
		assertNull(shadowOf(feed).getNextStartedActivity());
		row(6).findViewById(R.id.feed_likes).performClick();
		Like_details likes = follow(feed, Like_details.class);
		ListView list = (ListView) likes.findViewById(R.id.likes_list);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("kate\n"));
		shadowOf(list).performItemClick(1);
		// kate, the second liker, is member 11.
		assertEquals("11", shadowOf(likes).getNextStartedActivity().getStringExtra("$memberid"));
	}

	@Test
	public void uploadedPictureOpensFullSize() throws Exception {
		openFeed();
		row(1).findViewById(R.id.feed_image).performClick();
		ViewUploadedPic picture = follow(feed, ViewUploadedPic.class);
		assertEquals("userfiles/photo_1_102_1.png", picture.getIntent().getStringExtra("$picpath"));
		ImageView image = (ImageView) picture.findViewById(R.id.uploaded_pic);
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void emptyFeedSaysSorry() throws Exception {
		// Loopback server on a free port; every path gets a count of 0 and an empty result.
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.createContext("/", ex -> {
			byte[] body = "{\"count\":0,\"result\":[]}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		empty.start();
		MainActivity.SITE_URL = "http://127.0.0.1:" + empty.getAddress().getPort() + "/mobile/";
		try {
			feed = Robolectric.buildActivity(NFeedActivity.class).setup().get();
			// The refresh button showing again marks the end of the load; the server is stopped
			// either way.
			waitUntil(() -> feed.refresh.getVisibility() == View.VISIBLE);
		} finally {
			empty.stop(0);
		}
		assertEquals("You do not have any feeds to view.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// With no entries, no adapter is set.
		assertNull(feed.newsfeedAdapter);
	}
}
