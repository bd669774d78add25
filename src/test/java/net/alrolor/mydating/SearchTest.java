/*
 * Drives the search screens against the site replacement that WithSite starts. Each test signs in
 * a seeded member over the network, fills the new-search form for women of an age range and
 * country, presses search and follows the results activity it starts. The helpers turn spinner
 * choices, tab contents and list rows into plain calls and strings. Each helper either idles the
 * main looper or polls with waitUntil, so background loads finish before anything is asserted.
 */
package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** New search, its results, saving it and the saved searches, against the seed's members. */
public class SearchTest extends WithSite {

	/**
	 * Compares every entry's toString with item in order. Idling the main looper lets any posted
	 * selection callback run before the next field is set. If nothing matches, the test fails, for
	 * example for a country absent from the spinner.
	 */
	private static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("no " + item);
	}

	/**
	 * Builds a fresh tab host each time and starts only the tab with this tag, because
	 * Robolectric's tab host starts none. The tests use id1 for the new search and id2 for the
	 * saved searches.
	 */
	private static <T extends Activity> T searchTab(String tag, Class<T> type) {
		return tab(Robolectric.buildActivity(SearchMembersActivity.class).setup().get(), tag, type);
	}

	/** A man looking for women of the given ages and country, through the new-search tab. */
	private static NewSearchResultsActivity search(String from, String to, String country) {
		NewSearchMembersActivity form = searchTab("id1", NewSearchMembersActivity.class);
		((CheckBox) form.findViewById(R.id.search_look_man)).setChecked(false);
		((CheckBox) form.findViewById(R.id.search_look_woman)).setChecked(true);
		select(form.findViewById(R.id.search_agefrom), from);
		select(form.findViewById(R.id.search_ageto), to);
		select(form.findViewById(R.id.search_country), country);
		form.findViewById(R.id.search_button).performClick();
		// follow asserts that the click started NewSearchResultsActivity and builds it from that
		// same intent, so the form's choices reach it.
		return follow(form, NewSearchResultsActivity.class);
	}

	private static List<String> names(ListView list) {
		// Holds until there is at least one row beyond the footers. An empty result therefore
		// fails after the 10 s limit instead of returning an empty list.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount());
		List<String> names = new ArrayList<>();
		// The last getFooterViewsCount rows are left out; each remaining row's name is read from a
		// fresh view the adapter builds.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.member_results_membername)).getText().toString());
		return names;
	}

	@Test
	public void womenTwentyToThirtyInGermanyAreExactlyTheSeedsMatches() throws Exception {
		signIn("benno");
		// The snapshot lets waitUntilPoolThreadsEnd wait only for pool threads started by this
		// search, and the toast text is read after they end.
		Set<Thread> before = threads();
		NewSearchResultsActivity results = search("20", "30", "Germany");
		ListView list = results.findViewById(R.id.list_newsearchresults);
		assertEquals(List.of("dora"), names(list));
		waitUntilPoolThreadsEnd(before);
		assertEquals("1 result found.", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 0, 0);
		// Clicking the first row must start the member screen with that member's id in the
		// $memberid extra; for dora that is 4.
		assertEquals("4", shadowOf(results).getNextStartedActivity().getStringExtra("$memberid"));
	}

	@Test
	public void savedSearchIsListedAndShowsItsMembers() throws Exception {
		signIn("benno");
		NewSearchResultsActivity results = search("20", "30", "Germany");
		// Called only for its wait: it returns once the list is filled, so Save acts on loaded
		// results.
		names(results.findViewById(R.id.list_newsearchresults));
		results.findViewById(R.id.Save_Button).performClick();
		SaveSearchUi save = follow(results, SaveSearchUi.class);
		((EditText) save.findViewById(R.id.save_field)).setText("Young in Germany");
		save.findViewById(R.id.savesearch_button).performClick();
		// The save screen finishes itself once the site accepts the name.
		waitUntil(save::isFinishing);
		assertEquals("Search results saved", ShadowToast.getTextOfLatestToast());

		// A fresh tab host is built, so the saved list is loaded after the save above and must
		// show it in the first row.
		SavedSearchMembersActivity saved = searchTab("id2", SavedSearchMembersActivity.class);
		waitUntil(() -> saved.getListAdapter() != null);
		assertEquals("Young in Germany", texts(saved.getListAdapter().getView(0, null, saved.getListView())).trim());
		saved.getListView().performItemClick(null, 0, 0);
		SearchFromSavedActivity found = follow(saved, SearchFromSavedActivity.class);
		assertEquals(List.of("dora"), names(found.findViewById(R.id.list_newsearchresults)));
	}

	@Test
	public void noResultsSaysSorry() throws Exception {
		signIn("benno");
		NewSearchResultsActivity results = search("90", "99", "Any");
		// A ProgressDialog is also an AlertDialog, so the wait skips it until the result dialog
		// becomes the latest one.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry", shadowOf(sorry).getTitle().toString());
		sorry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming must take the user back to the search screen; follow fails if anything else
		// was started.
		follow(results, SearchMembersActivity.class);
	}

	@Test
	public void saveRefusesAnEmptyNameAndANameUsedBefore() throws Exception {
		// The second attempt relies on anna already having a search named Men in Berlin on the
		// site.
		signIn("anna");
		NewSearchResultsActivity results = search("20", "30", "Germany");
		results.findViewById(R.id.Save_Button).performClick();
		SaveSearchUi save = follow(results, SaveSearchUi.class);
		// With the name field empty, the refusal comes at once, so no wait is needed before
		// reading the toast.
		save.findViewById(R.id.savesearch_button).performClick();
		assertEquals("Please enter a valid name", ShadowToast.getTextOfLatestToast());
		((EditText) save.findViewById(R.id.save_field)).setText("Men in Berlin");
		save.findViewById(R.id.savesearch_button).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("You already have a search saved"));
		// A refused name must keep the form open for another try.
		assertFalse(save.isFinishing());
	}
}
