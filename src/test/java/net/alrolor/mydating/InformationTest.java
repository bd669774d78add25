/*
 * Checks the information tabs. The first three tabs each put the site's text into a web view
 * through loadData. The fourth loads the site URL and also starts a browser VIEW intent, and both
 * URLs are then fetched directly to confirm that they serve the site page. With the site stopped,
 * the about tab's page holds the reply text "no network". The tab helper builds
 * InformationActivity and hands it to WithSite's tab.
 */
package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InformationTest extends WithSite {

	@Test
	public void aboutUsTermsAndPrivacyPolicyShowTheSitesTexts() {
		assertTrue(page("id1", AboutusActivity.class).contains("<h2>About us</h2>"));
		assertTrue(page("id2", TermsofUseInformationActivity.class).contains("<h2>Terms of Use</h2>"));
		assertTrue(page("id3", PrivacyPolicyActivity.class).contains("<h2>Privacy Policy</h2>"));
	}

	@Test
	public void fullVersionLoadsTheSiteAndOpensItInTheBrowser() throws Exception {
		FullVersionActivity full = tab("id4", FullVersionActivity.class);
		WebView web = (WebView) full.findViewById(R.id.webview1);
		// The web view loads IMAGE_URL without its trailing slash.
		assertEquals(MainActivity.IMAGE_URL.replaceAll("/$", ""), shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(full).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(MainActivity.SITE_URL, browser.getDataString());
		// Fetches the web view URL and the browser URL through java.net.URL and reads the whole
		// body as UTF-8.
		for (String shown : new String[] { shadowOf(web).getLastLoadedUrl(), browser.getDataString() })
			try (InputStream in = new URL(shown).openStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Dating site</h2>"));
			}
	}

	@Test
	public void unreachableServerLeavesTheReplyOnThePage() {
		site.stop();
		assertEquals("no network", page("id1", AboutusActivity.class));
	}

	private static <T extends Activity> T tab(String tag, Class<T> type) {
		return tab(Robolectric.buildActivity(InformationActivity.class).setup().get(), tag, type);
	}

	/** The text that the tab's page loaded into its web view. */
	private static String page(String tag, Class<? extends Activity> type) {
		WebView web = (WebView) tab(tag, type).findViewById(R.id.webview);
		// The page arrives asynchronously, so the test waits until loadData has been called.
		waitUntil(() -> shadowOf(web).getLastLoadData() != null);
		return shadowOf(web).getLastLoadData().data;
	}
}
