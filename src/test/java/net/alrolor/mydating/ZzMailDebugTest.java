package net.alrolor.mydating;
import org.junit.Test;
import org.robolectric.Robolectric;
public class ZzMailDebugTest extends WithSite {
	@Test
	public void dbg() throws Exception {
		signIn("ben");
		SearchMembersActivity tabs = Robolectric.buildActivity(SearchMembersActivity.class).setup().get();
		System.out.println("DBG cur=" + tabs.getCurrentActivity() + " tag=" + tabs.getTabHost().getCurrentTabTag() + " id1=" + tabs.getLocalActivityManager().getActivity("id1"));
		tabs.getTabHost().setCurrentTab(1);
		System.out.println("DBG cur=" + tabs.getCurrentActivity() + " id2=" + tabs.getLocalActivityManager().getActivity("id2")+ " id1=" + tabs.getLocalActivityManager().getActivity("id1"));
	}
}
