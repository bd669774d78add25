/*
 * Hosts a two-tab mailbox, with inbox and sent tabs that each run their own activity, plus a
 * compose button and an optional banner ad. The tab selected at start comes from
 * MainActivity.SENT_MESSAGETAB. onTabChanged keeps that flag in step with the user's choice, and
 * onDestroy and the back key reset it to the inbox.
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

public class MailboxActivity extends TabActivity implements TabHost.OnTabChangeListener {

    TabHost tabhost;
    TextView headline;
    ImageButton composebutton;
    /**
     * Static, so the last selected tab tag outlives this instance; onDestroy sets it back to
     * "inbox".
     */
    static String currentTab = "inbox";
    private AdView mAdView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mailbox);

        tabhost = this.getTabHost();

        composebutton = (ImageButton) this.findViewById(R.id.compose);

        composebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MailboxActivity.this, NewMessageActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });

        // The order of these calls fixes the indices: inbox is tab 0 and sent is tab 1, which the
        // setCurrentTab calls below depend on.
        setInboxTab();
        setSentTab();
        if (MainActivity.SENT_MESSAGETAB) {
            tabhost.setCurrentTab(1);
            try {
                // Any failure here, such as no child at index 1, is printed and ignored, leaving
                // tab 1 selected by setCurrentTab.
                tabhost.getChildAt(1).performClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tabhost.setCurrentTab(0);
        }
        // Registered after the first selection, so the setCurrentTab calls above do not reach
        // onTabChanged.
        tabhost.setOnTabChangedListener(this);

        mAdView = (AdView) this.findViewById(R.id.admob);
        // Create an ad request.
        if (HomeScreenActivity.ADMOB) {
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad.
            mAdView.loadAd(adRequest);
        }

    }

    void setInboxTab() {

        TabHost.TabSpec spec = tabhost.newTabSpec("inbox");
        // The tab's content is an intent, so the TabHost launches MailboxInboxActivity inside the
        // tab.
        Intent in = new Intent(MailboxActivity.this, MailboxInboxActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        View vw = LayoutInflater.from(MailboxActivity.this).inflate(
                R.layout.tab_inbox, tabhost.getTabWidget(), false);

        spec.setIndicator(vw);
        spec.setContent(in);
        tabhost.addTab(spec);
    }

    void setSentTab() {

        TabHost.TabSpec spec = tabhost.newTabSpec("sent");
        Intent serv = new Intent(MailboxActivity.this,
                MailboxSentActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        View vw = LayoutInflater.from(MailboxActivity.this).inflate(
                R.layout.tab_sent, tabhost.getTabWidget(), false);

        spec.setIndicator(vw);
        spec.setContent(serv);
        tabhost.addTab(spec);
    }

    @Override
    public void onTabChanged(String tabId) {
        currentTab = tabId;

        // Mirrors the chosen tab into SENT_MESSAGETAB so that a new mailbox opens on the same tab.
        if (tabId == "sent")
            MainActivity.SENT_MESSAGETAB = true;
        else
            MainActivity.SENT_MESSAGETAB = false;

    }

    @Override
    protected void onDestroy() {
        currentTab = "inbox";
        MainActivity.SENT_MESSAGETAB = false;
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (HomeScreenActivity.ADMOB)
            mAdView.resume();
        else
            admobGone();
    }

    private void admobGone() {
        // Pause the ad and hide it
        if (mAdView != null) {
            mAdView.pause();
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;
        // Back is consumed (returns true): it clears the sent-tab flag and returns to
        // HomeScreenActivity, closing the activities above it. Other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            MainActivity.SENT_MESSAGETAB = false;
            startActivity(new Intent(MailboxActivity.this, HomeScreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }
}
