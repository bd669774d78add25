package net.alrolor.mydating;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ZzMembersDebugTest extends WithSite {
	@Test
	public void dbg() throws Exception {
		Object at = org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
		System.out.println("DBG sys=" + org.robolectric.util.ReflectionHelpers.getField(at, "mSystemContext"));
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl f = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(new com.android.sdksandbox.flags.FeatureFlagsImpl());
		f.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", f);
		signIn("anna");
		MembersActivityMod m = Robolectric.buildActivity(MembersActivityMod.class).setup().get();
		System.out.println("DBG tab=" + m.getTabHost().getCurrentTab() + " " + m.getTabHost().getCurrentView());
		m.getTabHost().setCurrentTabByTag("id2");
		System.out.println("DBG tab=" + m.getTabHost().getCurrentTab() + " " + m.getLocalActivityManager().getActivity("id2"));
		System.out.println("DBG cur=" + m.getCurrentActivity() + " id1=" + m.getLocalActivityManager().getActivity("id1"));
		try {
			System.out.println("DBG start=" + m.getLocalActivityManager().startActivity("zz", new Intent(m, ReadMore.class)));
			System.out.println("DBG zz=" + m.getLocalActivityManager().getActivity("zz"));
			System.out.println("DBG start=" + m.getLocalActivityManager().startActivity("zz2", new Intent(m, NewMembersActivity.class)));
			System.out.println("DBG zz3=" + m.getLocalActivityManager().startActivity("zz3", new Intent(m, OnlineMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
			System.out.println("DBG zz4=" + m.getLocalActivityManager().startActivity("id3", new Intent(m, MyWatchesActivity.class)));
			System.out.println("DBG zz2=" + m.getLocalActivityManager().getActivity("zz2"));
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}
}
