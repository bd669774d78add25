/*
 * Hosts the member-category screens as six tabs, each running its own activity from an intent with
 * a custom indicator view. The header title follows the selected tab through onTabChanged, which
 * matches the tags id1 to id6 given when the tabs were added. An ad banner loads only when
 * HomeScreenActivity.ADMOB is set; onResume resumes it or pauses and hides it, and onDestroy
 * releases it. The search button opens SearchMembersActivity.
 */
package net.alrolor.mydating;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MembersActivityMod extends TabActivity implements
		TabHost.OnTabChangeListener {
	TabHost tabhost;
	ImageButton searchbtn;
	TextView title;
	private AdView mAdView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.members);
		
		mAdView   = (AdView) findViewById(R.id.admob);
	        
	    // With ADMOB off no ad is requested, and onResume then pauses and hides the view.
	    if(HomeScreenActivity.ADMOB){
	   	    AdRequest adRequest = new AdRequest.Builder().build();
	   	    mAdView.loadAd(adRequest);
	    }

		tabhost = getTabHost();
		searchbtn = (ImageButton) findViewById(R.id.Search_Button);
		title = (TextView) findViewById(R.id.membersscreentitle);
		// Set by hand because the first tab is shown before the change listener is registered.
		title.setText("NEW MEMBERS");

		// The call order sets the tab order; the first tab added is the one shown at start.
		setNewTab();
		setOnlineTab();
		setMyWatchTab();
		setFeaturedTab();
		setBookmarkTab();
		setFriendsTab();

		searchbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MembersActivityMod.this, SearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});
		tabhost.setOnTabChangedListener(this);

	}

	/**
	 * Each tab setter follows the same pattern: an indicator inflated against the tab widget
	 * without attaching it, a tag that must match onTabChanged, and an intent as content.
	 */
	void setNewTab() {
		Intent i = new Intent(this, NewMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = LayoutInflater.from(this).inflate( R.layout.tab_newmembers, getTabWidget(), false);
		TabHost.TabSpec spec = tabhost.newTabSpec("id1");
		spec.setIndicator(view);
		spec.setContent(i);
		tabhost.addTab(spec);
	}

	void setOnlineTab() {
		Intent i = new Intent(this, OnlineMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = LayoutInflater.from(this).inflate(R.layout.tab_onlinemembers, getTabWidget(), false);
		TabHost.TabSpec spec = tabhost.newTabSpec("id2");
		spec.setIndicator(view);
		spec.setContent(i);
		tabhost.addTab(spec);
	}

	void setMyWatchTab() {
		Intent i = new Intent(this, MyWatchesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = LayoutInflater.from(this).inflate(R.layout.tab_mywatches, getTabWidget(), false);
		TabHost.TabSpec spec = tabhost.newTabSpec("id3");
		spec.setIndicator(view);
		spec.setContent(i);
		tabhost.addTab(spec);

	}
	
	void setFeaturedTab() {
		Intent i = new Intent(this, FeaturedMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = LayoutInflater.from(this).inflate(R.layout.tab_featuredmembers, getTabWidget(), false);
		TabHost.TabSpec spec = tabhost.newTabSpec("id4");
		spec.setIndicator(view);
		spec.setContent(i);
		tabhost.addTab(spec);
	}
	
	void setBookmarkTab() {
		Intent i = new Intent(this, BoomarksMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = LayoutInflater.from(this).inflate(R.layout.tab_bookmarkedmembers, getTabWidget(), false);
		TabHost.TabSpec spec = tabhost.newTabSpec("id5");
		spec.setIndicator(view);
		spec.setContent(i);
		tabhost.addTab(spec);
	}
	

	void setFriendsTab() {
		Intent i = new Intent(this, FriendsMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = LayoutInflater.from(this).inflate(R.layout.tab_friendsmembers, getTabWidget(), false);
		TabHost.TabSpec spec = tabhost.newTabSpec("id6");
		spec.setIndicator(view);
		spec.setContent(i);
		tabhost.addTab(spec);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// HomeScreenActivity is started, and then the event still goes on to the default
			// handling below.
			startActivity(new Intent(this, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTabChanged(String tabname) {
		// An unknown tag leaves the title unchanged.
		if (tabname.equals("id1"))
			title.setText("NEW MEMBERS");
		else if (tabname.equals("id2"))
			title.setText("ONLINE MEMBERS");
		else if (tabname.equals("id3"))
			title.setText("VISITORS");
		else if(tabname.equals("id4"))
			title.setText("FEATURED");
		else if(tabname.equals("id5"))
			title.setText("BOOKMARKS");
		else if(tabname.equals("id6"))
			title.setText("FRIENDS");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	if(HomeScreenActivity.ADMOB){
    		mAdView.resume();
    	}
    	else
    		admobGone();
    }
    
    /**
     * Pauses and hides the banner. The null check covers a layout without the ad view.
     */
    private void admobGone(){
    	if(mAdView!=null){
    		mAdView.pause();
    		mAdView.setVisibility(View.GONE);
    	}
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(mAdView != null)
    		mAdView.destroy();
    }
}
