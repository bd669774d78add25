package net.alrolor.mydating;

/**
 * A members tab: FeaturedMembersActivity's list from the Bookmarked_MembersByLimit endpoint.
 */
public class BoomarksMembersActivity extends FeaturedMembersActivity {

	public BoomarksMembersActivity() {
		// Set in the constructor, so it is in place before any lifecycle method of
		// FeaturedMembersActivity runs.
		endpoint = "Bookmarked_MembersByLimit/";
	}
}
