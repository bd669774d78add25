/*
 * Hosts a new-search tab and a saved-search tab, each running its own activity inside a TabHost.
 * The headline text follows the selected tab through onTabChanged. A banner ad is loaded when
 * HomeScreenActivity.ADMOB is true and resumed in onResume; otherwise it is paused and hidden
 * there.
 */
package net.alrolor.mydating;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SearchMembersActivity extends TabActivity implements TabHost.OnTabChangeListener{
	
	TabHost tabHost;
	TextView headtext;
	private AdView mAdView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchmembers);
		headtext = (TextView) findViewById(R.id.searchmembershead);
		tabHost = getTabHost();
		
		// The order of these calls sets the tab order, so the new-search tab appears first. Their
		// tags "id1" and "id2" are the ones onTabChanged matches.
		addNewSearch(); addSavedSearch();
		
		   tabHost.setOnTabChangedListener(this);
		   
		   // The view is looked up even when ads are off, so admobGone can hide it.
		   mAdView = (AdView) this.findViewById(R.id.admob);

			  if(HomeScreenActivity.ADMOB)
			  {
			 
			  AdRequest adRequest = new AdRequest.Builder().build();	    
			  mAdView.loadAd(adRequest);
			  }
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// ADMOB is read again on each resume, so the choice to show or hide the ad follows its
		// current value.
		if(HomeScreenActivity.ADMOB)
	    mAdView.resume();
	    else
	    this.admobGone();
	}
	
	private void admobGone()
	{
		if(mAdView!=null)
		{
			mAdView.pause();
			mAdView.setVisibility(View.GONE);
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mAdView!=null)
		mAdView.destroy();
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// Any tag other than "id1" or "id2" leaves the headline unchanged.
		if(tabId=="id1")
			headtext.setText("SEARCH FOR MEMBERS");
		else if(tabId=="id2")
			headtext.setText("SAVED SEARCHES");
	}

	

	void addNewSearch(){
		
		
		TabHost.TabSpec spec1 = tabHost.newTabSpec("id1");
		// CLEAR_TOP is set on the intent the tab uses to start its content activity.
		Intent in = new Intent(this,NewSearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Inflated against the tab widget for layout params, but with attachToRoot false; addTab
		// places the indicator itself.
		View tabindicator = LayoutInflater.from(this).inflate(R.layout.tab_newsearch, getTabWidget(), false);
		spec1.setContent(in);
		
		spec1.setIndicator(tabindicator);
		
		tabHost.addTab(spec1);
		
	}
	
	
	void addSavedSearch(){
		
		
		TabHost.TabSpec spec2 = tabHost.newTabSpec("id2");
		Intent in = new Intent(this,SavedSearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View tabindicator = LayoutInflater.from(this).inflate(R.layout.tab_savedsearch, getTabWidget(), false);
		spec2.setContent(in);
		spec2.setIndicator(tabindicator);
		
		tabHost.addTab(spec2);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back finishes the host and, with it, the tab activities it contains.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			this.finish();
			consumed = true;
		}
		else
		consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}

}
