/*
 * Exercises the member screens against the site: the members tab host and its six lists, the
 * friend-request screen with its accept, decline and info menu, and another member's profile with
 * its bookmark and friend-request actions. Activities are built with Robolectric, and each tab's
 * content activity is started by hand through tab(), since a tab here is only a spec holding an
 * intent. Tests wait for network-loaded content with waitUntil and read a list as the joined text
 * of freshly bound rows through rows(). The field info is shared state: open() sets it to the
 * profile's info tab, and the assertions that follow read from it.
 */
package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MembersTest extends WithSite {

	/**
	 * The info-tab activity of the profile opened last by open(); each call replaces it, so reads
	 * after the second open() in anotherMembersProfile see liam's profile.
	 */
	private Activity info;

	@Test
	public void eachMemberTabListsItsMembers() throws Exception {
		signIn("anna");
		MembersActivityMod members = Robolectric.buildActivity(MembersActivityMod.class).setup().get();
		// Each row holds a tab tag, the expected screen title, the id of the list inside that
		// tab's activity, and a member expected in that list.
		Object[][] tabs = { { "id1", "NEW MEMBERS", R.id.list_featured_members, "liam" },
				{ "id2", "ONLINE MEMBERS", R.id.list_featured_members, "greta" },
				{ "id3", "VISITORS", R.id.list_mywatches, "jack" },
				{ "id4", "FEATURED", R.id.list_featured_members, "kate" },
				{ "id5", "BOOKMARKS", R.id.list_featured_members, "frank" },
				{ "id6", "FRIENDS", R.id.list_bookmarhed_members, "benno" } };
		// Keeps the activity of the loop's last tab, FRIENDS, for the checks after the loop.
		Activity shown = null;
		for (Object[] tab : tabs) {
			members.getTabHost().setCurrentTabByTag((String) tab[0]);
			assertEquals(tab[1], ((TextView) members.findViewById(R.id.membersscreentitle)).getText().toString());
			// Switching tabs only changes the current spec; tab() then starts that tab's activity
			// so its list can load.
			ListView list = (shown = tab(members)).findViewById((Integer) tab[2]);
			waitUntil(() -> rows(list).contains((String) tab[3]));
		}
		ListView friends = shown.findViewById(R.id.list_bookmarhed_members);
		// A friends row reads name, a number in brackets, city and country, one per line, as
		// texts() joins them.
		assertTrue(rows(friends).matches("(?s)benno\n\\(\\d+\\)\nBerlin\nGermany\n.*"));
		TextView name = friends.getAdapter().getView(0, null, friends).findViewById(R.id.member_results_membername);
		// Index 2 of the compound drawables is the right-hand one, where the online dot sits.
		assertNotNull("online dot", name.getCompoundDrawables()[2]);
		// frank is listed under BOOKMARKS but must not appear under FRIENDS.
		assertFalse(rows(friends).contains("frank"));

		friends.performItemClick(null, 0, 0);
		Intent profile = shadowOf(shown).getNextStartedActivity();
		assertEquals(OtherMemberProfileActivity.class.getName(), profile.getComponent().getClassName());
		// Row 0 is benno, whose member id is 2.
		assertEquals("2", profile.getStringExtra("$memberid"));
		members.findViewById(R.id.Search_Button).performClick();
		assertEquals(SearchMembersActivity.class.getName(),
				shadowOf(members).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void friendRequestsAcceptDeclineAndInfo() throws Exception {
		signIn("anna");
		FriendRequestsActivity requests = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
		ListView list = requests.findViewById(R.id.list_bookmarhed_members);
		waitUntil(() -> list.getCount() == 2);
		assertTrue(rows(list).startsWith("emil"));
		// Menu entry 2 on row 0 (emil) opens his profile, member 5, without answering the request.
		choose(list, 2);
		assertEquals("5", follow(requests, OtherMemberProfileActivity.class).getIntent().getStringExtra("$memberid"));

		// Entry 0 accepts emil's request; the row goes after a delay, so count() advances the
		// looper until the list shrinks.
		choose(list, 0);
		waitUntil(() -> count(list) == 1);
		assertTrue(rows(list).startsWith("frank"));
		// Entry 1 declines frank's request, now at row 0, which empties the list.
		choose(list, 1);
		waitUntil(() -> count(list) == 0);

		FriendsMembersActivity friends = Robolectric.buildActivity(FriendsMembersActivity.class).setup().get();
		ListView friendList = friends.findViewById(R.id.list_bookmarhed_members);
		// emil joined anna's friends through the accept, while the declined frank did not.
		waitUntil(() -> friendList.getCount() == 3);
		assertTrue(rows(friendList).contains("emil"));
		assertFalse(rows(friendList).contains("frank"));

		for (String asker : new String[] { "ines", "liam" }) {
			// ines and liam sign in straight through the site API and each send a friend request
			// to profile 1, which is anna's.
			JSONObject js = new JSONObject(ConnectToNetwork.getData("SignIn/?param=login&u=" + asker + "&p=secret12&t=1", true));
			ConnectToNetwork.getData("SendFriendReq/?pid=" + js.getString("profile_id") + "&fid=1&skey=" + js.getString("skey"), true);
		}
		FriendRequestsActivity again = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
		ListView both = again.findViewById(R.id.list_bookmarhed_members);
		waitUntil(() -> both.getCount() == 2);
		// Both rows are answered before any removal runs: row 0 is accepted, then row 1 is
		// declined while it still sits at position 1.
		choose(both, 0, 0);
		choose(both, 1, 1);
		waitUntil(() -> count(both) == 0);
	}

	@Test
	public void anotherMembersProfile() throws Exception {
		signIn("liam");
		// liam opens anna's profile, member 1.
		OtherMemberProfileActivity profile = open("1", "anna");
		String shown = texts(info.findViewById(R.id.info));
		for (String field : new String[] { "Anna Berg", "Books, music and the river", "1995-04-18", "28-45",
				"I am\n" + age("1995-04-18") + "\n" })
			assertTrue(field, shown.contains(field));
		waitUntil(() -> ((ImageView) info.findViewById(R.id.memberphoto)).getDrawable() != null);

		// Tapping the photo moves the host to the photos tab, which tab() then starts; anna has
		// three photos.
		info.findViewById(R.id.memberphoto).performClick();
		GridView grid = tab(profile).findViewById(R.id.other_photos_grid);
		waitUntil(() -> grid.getCount() == 3);

		// Entry 0 bookmarks anna, entry 1 sends her a friend request.
		act(profile, 0, "Bookmarked anna");
		act(profile, 1, "Friend request send!");
		BoomarksMembersActivity bookmarks = Robolectric.buildActivity(BoomarksMembersActivity.class).setup().get();
		ListView marked = bookmarks.findViewById(R.id.list_featured_members);
		// liam's bookmarks list now begins with anna.
		waitUntil(() -> rows(marked).startsWith("anna"));

		// anna's about text is long enough that read more opens ReadMore with the full text.
		info.findViewById(R.id.txt_readmore).performClick();
		ReadMore more = follow(info, ReadMore.class);
		assertTrue(((TextView) more.findViewById(R.id.readmore_text)).getText().toString()
				.startsWith("I love long walks along the Spree"));

		// Viewing a profile records a visit, so anna's visitors list begins with liam.
		signIn("anna");
		MyWatchesActivity visitors = Robolectric.buildActivity(MyWatchesActivity.class).setup().get();
		ListView watched = visitors.findViewById(R.id.list_mywatches);
		waitUntil(() -> rows(watched).startsWith("liam"));
		// liam is member 12, and his info tab gives his own computed age.
		open("12", "liam");
		assertTrue(texts(info.findViewById(R.id.info)).contains("I am\n" + age("1990-12-24") + "\n"));
	}

	@Test
	public void repeatsAreRefusedAndShortTextHasNoReadMore() throws Exception {
		signIn("benno");
		OtherMemberProfileActivity profile = open("9", "ines");
		// ines's text is short, so read more starts nothing.
		info.findViewById(R.id.txt_readmore).performClick();
		assertNull(shadowOf(info).getNextStartedActivity());

		act(profile, 0, "Bookmarked ines");
		// A second bookmark or friend request to the same member is refused with its own toast.
		act(profile, 0, "ines has been bookmarked earlier");
		act(profile, 1, "Friend request send!");
		act(profile, 1, "A friend request between you and ines is already pending");
	}

	/** Opens the profile with its info tab, waits until the tab shows the member's name. */
	private OtherMemberProfileActivity open(String id, String name) throws Exception {
		// The member id picks whose profile loads; the wait below reads the name from the
		// activity's static _membername view, filled once the profile data arrives.
		OtherMemberProfileActivity profile = Robolectric.buildActivity(OtherMemberProfileActivity.class,
				new Intent().putExtra("$from", 1).putExtra("$memberid", id)).setup().get();
		info = tab(profile);
		waitUntil(() -> name.equals(OtherMemberProfileActivity._membername.getText().toString()));
		return profile;
	}

	/** Starts the current tab's activity from the tab's intent (Robolectric's tab host starts none). */
	@SuppressWarnings("unchecked")
	private static Activity tab(TabActivity host) throws Exception {
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()),
				intent).setup().get();
	}

	/**
	 * Opens the profile's action menu, picks an entry by index (0 bookmarks, 1 sends a friend
	 * request, as the toasts show) and waits for the toast that answers it.
	 */
	private static void act(OtherMemberProfileActivity profile, int item, String toast) {
		profile.findViewById(R.id.actionmembers).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Taps row 0 and picks the given menu entry.
	 */
	private static void choose(ListView list, int item) {
		choose(list, 0, item);
	}

	private static void choose(ListView list, int position, int item) {
		// Taps the row at position, then picks the entry from the latest dialog, the one the tap
		// opened.
		list.performItemClick(null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** The list's size once the rows' delayed removal (250 ms) has had its time. */
	private static int count(ListView list) {
		// Each call advances the main looper's clock by 50 ms, so a waitUntil polling this moves
		// simulated time forward until the delayed removal has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.getCount();
	}

	private static String rows(ListView list) {
		// Joins the text of every row, each bound anew without a recycled view; with no adapter
		// yet the result is empty, so contains and startsWith checks simply fail until the list
		// loads.
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			sb.append(texts(adapter.getView(i, null, list)));
		return sb.toString();
	}

}
