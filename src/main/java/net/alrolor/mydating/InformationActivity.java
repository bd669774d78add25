/*
 * Builds a tabbed information screen in which each of four tabs hosts its own activity: about us,
 * terms of use, privacy policy and the full-version page. They are added in that order with tags
 * id1 to id4. Each helper pairs an activity intent with an indicator layout inflated against
 * getTabWidget() without attaching it, so addTab can attach it. Tab changes are listened for but
 * cause no action.
 */
package net.alrolor.mydating;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

public class InformationActivity extends TabActivity implements OnTabChangeListener
{
	TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);
		
		tabHost = getTabHost();
		
		// Add tabs
		Aboutus();
		// The call order fixes the tab order, and the first tab added, about us, is the one shown
		// when the screen opens.
		TermsOfUse();
		PrivacyPolicy();
		FullVersion();
		
		tabHost.setOnTabChangedListener(this);
	}

	void Aboutus()
	{	
		final Intent in = new Intent(this, AboutusActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabSpec spec = tabHost.newTabSpec("id1");
		View vw = LayoutInflater.from(this).inflate(R.layout.tab_aboutus, getTabWidget(), false);
		spec.setContent(in);
		spec.setIndicator(vw);
		tabHost.addTab(spec);
	}

	void TermsOfUse()
	{
		final Intent in = new Intent(this, TermsofUseInformationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabSpec spec = tabHost.newTabSpec("id2");
		View vw = LayoutInflater.from(this).inflate(R.layout.tab_termsuse, getTabWidget(), false);
		spec.setContent(in);
		spec.setIndicator(vw);
		tabHost.addTab(spec);
	}

	void PrivacyPolicy()
	{
		final Intent in = new Intent(this, PrivacyPolicyActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabSpec spec = tabHost.newTabSpec("id3");
		View vw = LayoutInflater.from(this).inflate(R.layout.tab_privacypolicy, getTabWidget(), false);
		spec.setContent(in);
		spec.setIndicator(vw);
		tabHost.addTab(spec);
	}

	void FullVersion()
	{
		final Intent in = new Intent(this, FullVersionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabSpec spec = tabHost.newTabSpec("id4");
		View vw = LayoutInflater.from(this).inflate(R.layout.tab_fullversion, getTabWidget(), false);
		spec.setContent(in);
		spec.setIndicator(vw);
		tabHost.addTab(spec);
	}

	public void onTabChanged(String tabId){}
	 
	@Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }
}
