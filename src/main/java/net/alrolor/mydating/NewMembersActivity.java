package net.alrolor.mydating;

/**
 * A members tab: FeaturedMembersActivity's list from the New_MembersByLimit endpoint.
 */
public class NewMembersActivity extends FeaturedMembersActivity {

	public NewMembersActivity() {
		// Set in the constructor so the endpoint is in place before the inherited onCreate runs.
		endpoint = "New_MembersByLimit/";
	}
}
