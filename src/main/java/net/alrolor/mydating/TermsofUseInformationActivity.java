package net.alrolor.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONObject;

public class TermsofUseInformationActivity extends Activity {

	public TextView Text_Aboutus;

	/** The site page shown: its endpoint and its key in the answer. */
	protected String page = "Terms";

	Map<String, String> result = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.aboutus);

		final WebView webView = (WebView)findViewById(R.id.webview);

		// The page is fetched off the UI thread, where the platform allows network calls.
		new Thread(new Runnable() {
			public void run() {
				// The request path and the JSON key are the same name. With the default, the URL
				// is SITE_URL + "Terms" and the text is read from key "Terms".
				String result = ConnectToNetwork.getData(MainActivity.SITE_URL
						+ page, false);

				try {
					JSONObject jsonData = new JSONObject(result);

					result = jsonData.getString(page);

				} catch (Exception e) {
					e.printStackTrace();
				}

				final String text = result;
				// The WebView may only be touched on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						webView.loadData(text, "text/html", "utf-8");
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes to the home screen rather than to the previous activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(TermsofUseInformationActivity.this,
					HomeScreenActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true; // Pretend we've processed it
		} else
			// Any other key is handled as usual.
			return super.onKeyDown(keyCode, event);
	}
}
