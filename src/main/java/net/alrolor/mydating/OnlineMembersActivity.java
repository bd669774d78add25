package net.alrolor.mydating;

/**
 * A members tab: FeaturedMembersActivity's list from the Online_MembersByLimit endpoint.
 */
public class OnlineMembersActivity extends FeaturedMembersActivity {

	public OnlineMembersActivity() {
		// Set in the constructor so the endpoint is in place before the inherited onCreate runs.
		endpoint = "Online_MembersByLimit/";
	}
}
