package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.Period;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import server.SiteServer;

/** Base of the app's tests: the site replacement on a free loopback port, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithSite {

	protected SiteServer site;

	@Before
	public void startSite() throws Exception {
		System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
		// Port 0 asks for a free port, which getPort reads back.
		site = SiteServer.start(0);
		MainActivity.IMAGE_URL = "http://127.0.0.1:" + site.getPort() + "/";
		MainActivity.SITE_URL = MainActivity.IMAGE_URL + "mobile/";
		MainActivity.PUSH_REG = MainActivity.SITE_URL + "Push_Reg/index.php";
		Signup2Activity.IP_SERVICE_URL = MainActivity.IMAGE_URL + "ip/";
		// These are cleared so each test starts signed out, whatever the test before left.
		MainActivity.MY_PROFILE_ID = "";
		MainActivity.SESSION_KEY = null;
		MainActivity.MY_NOTIFICATIONS_CHAT = 0;
	}

	@After
	public void stopSite() {
		site.stop();
	}

	/** Signs in on the site as SignInActivity does and keeps the answer in MainActivity. */
	protected void signIn(String user) throws Exception {
		// Every member is signed in with the same password, secret12.
		JSONObject js = new JSONObject(ConnectToNetwork.getData(
				"SignIn/index.php?param=login&u=" + user + "&p=secret12&t=1", true));
		MainActivity.USERNAME = MainActivity.PROFILE_NAME = user;
		MainActivity.PASSWORD = "secret12";
		MainActivity.MY_PROFILE_ID = js.getString("profile_id");
		MainActivity.SESSION_KEY = js.getString("skey");
		MainActivity.MY_PROFILE_IMAGE_URL = js.getString("Profile_Pic");
		MainActivity.MY_GENDER = js.getInt("sex");
		MainActivity.SERVER_TIMEZONE = js.getString("Time");
	}

	/** A member's age today, as people count it. */
	protected static int age(String birthdate) {
		// Counts whole years only: the day before a birthday the age is still one less.
		return Period.between(LocalDate.parse(birthdate), LocalDate.now()).getYears();
	}

	/** Runs the main looper and lets background tasks finish until the condition holds (10 s at most). */
	protected static void waitUntil(BooleanSupplier condition) {
		// This uses wall-clock time, not the looper's clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			// This is checked after the condition, so a condition met on the last round still
			// passes.
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			try {
				// Gives background threads time to run between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The threads alive now, to tell later the ones started since. */
	protected static Set<Thread> threads() {
		return new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/** Waits until the pool threads (default names "pool-...") started since then have ended. */
	protected static void waitUntilPoolThreadsEnd(Set<Thread> before) {
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
	}

	/** Starts, as Android would, the activity that the given one started last; asserts its class. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Takes the intent off the queue, so a second call needs another start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		// Compares class names, so an intent to any other activity fails here.
		assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Starts the activity of a tab as the tab host would (Robolectric's tab host starts none). */
	protected static <T extends Activity> T tab(TabActivity host, String tag, Class<T> type) {
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host.getTabHost()).getSpecByTag(tag));
		assertEquals(type.getName(), spec.getContentAsIntent().getComponent().getClassName());
		return Robolectric.buildActivity(type, spec.getContentAsIntent()).setup().get();
	}

	/** All the texts under a view, joined by new lines. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Subclasses such as Button and EditText count too. Hidden texts are skipped, yet the
		// children of a hidden group are still walked.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}
}
