package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InformationTest extends WithSite {

	private InformationActivity info;

	@Test
	public void aboutUsAndPrivacyPolicyShowTheSitesTexts() {
		assertTrue(tab(0, AboutusActivity.class).contains("<h2>About us</h2>"));
		assertTrue(tab(2, PrivacyPolicyActivity.class).contains("<h2>Privacy Policy</h2>"));
	}

	@Test
	public void termsOfUseShowTheSitesTerms() {
		assertTrue(tab(1, TermsofUseInformationActivity.class).contains("<h2>Terms of Use</h2>"));
	}

	@Test
	public void fullVersionLoadsTheSiteAndOpensItInTheBrowser() {
		open();
		info.getTabHost().setCurrentTab(3);
		Activity full = info.getCurrentActivity();
		assertEquals(FullVersionActivity.class, full.getClass());
		WebView web = (WebView) full.findViewById(R.id.webview1);
		assertEquals(MainActivity.IMAGE_URL.replaceAll("/$", ""), shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(MainActivity.SITE_URL, browser.getDataString());
	}

	@Test
	public void unreachableServerLeavesTheReplyOnThePage() {
		site.stop();
		assertEquals("no network", tab(0, AboutusActivity.class));
	}

	private void open() {
		if (info == null)
			info = Robolectric.buildActivity(InformationActivity.class).setup().get();
	}

	/** Shows the tab and returns the text that its page loaded. */
	private String tab(int index, Class<? extends Activity> type) {
		open();
		info.getTabHost().setCurrentTab(index);
		Activity page = info.getCurrentActivity();
		assertEquals(type, page.getClass());
		return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadData().data;
	}
}
