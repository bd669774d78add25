/*
 * Loads MainActivity.IMAGE_URL into the page's WebView, minus one trailing slash, and then at once
 * asks the system to open MainActivity.SITE_URL in whatever app handles ACTION_VIEW for it. Back
 * returns to HomeScreenActivity with the same flags the other screens use.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

public class FullVersionActivity extends Activity
{
	WebView webv;
	String txt;
	public TextView Termsofuse_Label;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullversion);
		
		webv=(WebView)findViewById(R.id.webview1);
		
		txt = MainActivity.IMAGE_URL;
		
		// Only one slash is removed, so "a/b//" becomes "a/b/".
		if (txt.endsWith("/"))
		{
			txt=txt.substring(0, txt.length() - 1);
		}
		
		webv.loadUrl(txt);

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.SITE_URL));
		startActivity(browserIntent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent i = new Intent(this, HomeScreenActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
