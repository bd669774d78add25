/*
 * Lists members near a location and opens a member's profile when a row is tapped. Coordinates
 * come from the intent extras, with the last network-provider fix used when either is zero;
 * checkGps goes on only when that fix exists and GPS is enabled, and otherwise offers the location
 * settings or a return home. callNearDownloader then sends the position to insertlocation through
 * LocUpdator and fetches maplocation through NearDownloader, paging by the current list size. Each
 * member in the response becomes a HashMap appended to nearbylist, which NearByAdapter shows; the
 * back key returns to HomeScreenActivity instead of closing the screen.
 */
package net.alrolor.mydating;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import net.alrolor.mydating.adapters.NearByAdapter;
import net.alrolor.mydating.checks.CheckJSON;
import net.alrolor.mydating.util.ConnectToNetwork;
import net.alrolor.mydating.util.GenderFinder;
import net.alrolor.mydating.util.StringUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearByActivity extends Activity implements
        AdapterView.OnItemClickListener {

    private static final String TAG = NearByActivity.class.getSimpleName();
    private LocationManager locationManager;
    public Dialog noGpsDialogue;
    public boolean enabled = false;
    /**
     * Request code that ties the settings screen's result back to onActivityResult.
     */
    final int _ACTIONSETTINGS = 453;
    Location loc;
    /**
     * _firstRun decides whether the footer is inflated and the adapter attached; _isLoading is set
     * by downloadmore and cleared only after a load that reported rows.
     */
    boolean _firstRun = true, _isLoading = false;
    double _lat, _long;
    View footer;
    ListView nearbyLV = null;
    NearByAdapter nearbyadapter;
    int scrollstate;

    /**
     * One map per member, keyed $sex, $sexint, $distance, $pid, $username, $dob and $picurl.
     */
    private ArrayList<HashMap<String, String>> nearbylist = null;
    String nearbyurl;

    LayoutInflater inflat;
    TimerTask timerNotificationTask;
    protected Handler handler = new Handler();

    public ImageButton back_button;
    int total;
    private AdView mAdView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby);
        mAdView = (AdView) findViewById(R.id.admob);

        if (HomeScreenActivity.ADMOB) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        nearbylist = new ArrayList<HashMap<String, String>>();
        nearbyadapter = new NearByAdapter(this, nearbylist);

        nearbyLV = (ListView) findViewById(R.id.list_nearby);


        // Bundle.getDouble yields 0.0 for a missing key, which callNearDownloader then replaces
        // with the network fix.
        _lat = getIntent().getExtras().getDouble("$latitude");
        _long = getIntent().getExtras().getDouble("$longitude");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        enabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Loading begins only from checkGps, either at once or after the settings screen returns.
        checkGps();

    }


    public void callNearDownloader() {
        loc = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // A latitude or longitude of exactly 0 counts as missing, and both are then taken from the
        // network fix, which checkGps has found before calling this.
        if (_lat == 0 || _long == 0) {
            _lat = loc.getLatitude();
            _long = loc.getLongitude();
        }
        // Coordinates are appended as Java doubles, so a longitude of 77.5 becomes "lon=77.5"; the
        // server's reply to this update is discarded.
        String locationUrl = "insertlocation/?pid=" + MainActivity.MY_PROFILE_ID
                + "&lon=" + _long + "&lat=" + _lat + "&skey="
                + MainActivity.SESSION_KEY;
        new LocUpdator().execute(locationUrl);

        inflat = getLayoutInflater();

        // start is the number of members already held, 0 on the first call, so a later call
        // continues after the loaded rows; the limit is fixed at 50000.
        nearbyurl = "maplocation/?" + "pid=" + MainActivity.MY_PROFILE_ID
                + "&lon=" + _long + "&lat=" + _lat + "&skey="
                + MainActivity.SESSION_KEY + "&start=" + getSize() + "&limit="
                + 50000;
        System.out.println(nearbyurl);
        new NearDownloader().execute(nearbyurl);

        // The item listener is attached here, so taps are handled only once a load has been
        // started.
        nearbyLV.setOnItemClickListener(this);

    }

    /**
     * The list size serves both as the paging offset and as the test for showing the loading
     * dialog.
     */
    int getSize() {
        return nearbylist.size();
    }

    public void checkGps() {
        loc = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        enabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // If the location could not be acquired, offer the location settings
        if (loc == null || !enabled) {

            // Not cancelable, so the member must choose either the settings or the skip button.
            noGpsDialogue = new Dialog(this);
            noGpsDialogue.setCancelable(false);
            noGpsDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            noGpsDialogue.setContentView(R.layout.locationsettings);
            Button settings = (Button) noGpsDialogue
                    .findViewById(R.id.gotosettings);
            settings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    noGpsDialogue.dismiss();
                    // The result comes back in onActivityResult under _ACTIONSETTINGS, and both
                    // providers and the fix are checked again there.
                    startActivityForResult(new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            _ACTIONSETTINGS);
                }
            });
            Button skipGps = (Button) noGpsDialogue.findViewById(R.id.skip);
            skipGps.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Skipping leaves this screen by returning to HomeScreenActivity with
                    // SINGLE_TOP and CLEAR_TOP.
                    noGpsDialogue.dismiss();
                    startActivity(new Intent(NearByActivity.this,
                            HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
            noGpsDialogue.show();

        } else {
            callNearDownloader();
        }
    }

    public boolean getTraceStats() {
        // Creates the manager if needed and reports true only when both the network and GPS
        // providers are enabled.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        }
        return locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; only the providers' state after returning matters. With both
        // enabled checkGps runs again and may show the dialog again if there is still no network
        // fix, otherwise the member is sent home.
        if (requestCode == _ACTIONSETTINGS) {
            if (getTraceStats()) {
                checkGps();
            } else {
                startActivity(new Intent(NearByActivity.this,
                        HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to HomeScreenActivity and the key is consumed; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(NearByActivity.this,
                    HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Sends the location update in the background; the response is read but not used.
     */
    private class LocUpdator extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            ConnectToNetwork.getData(params[0], true);
            return null;
        }

    }

    private class NearDownloader extends AsyncTask<String, Void, String> {

        ProgressDialog alert;
        JSONObject js;

        @Override
        protected void onPreExecute() {
            // The footer is inflated once on the first run and reused; both branches add it before
            // each load.
            if (_firstRun) {
                footer = inflat.inflate(R.layout.loadmorelistfooter, null);
                nearbyLV.addFooterView(footer, null, false);

            } else {
                nearbyLV.addFooterView(footer, null, false);
            }
            // The dialog exists only when the list is empty, and onPostExecute tests the same
            // condition before dismissing it, which holds because no rows are added until parsing.
            if (getSize() < 1) {
                alert = ProgressDialog.show(NearByActivity.this, null,
                        "Loading members");
            }

        }

        @Override
        protected String doInBackground(String... params) {
            return ConnectToNetwork.getData(params[0], true);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (getSize() < 1) {
                    if (alert.isShowing()) {
                        alert.dismiss();
                    }
                }

                js = new JSONObject(result);
                // When "Total rows" is 0 or less nothing is added, the footer stays and _isLoading
                // is not cleared.
                total = js.getInt("Total rows");
                if (total > 0) {
                    JSONArray jarr = js.getJSONArray("result");
                    for (int i = 0; i < jarr.length(); i++) {
                        js = jarr.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<String, String>();

                        // $sex holds the text from GenderFinder while $sexint keeps the raw
                        // integer as a string.
                        map.put("$sex", GenderFinder.getGenderFrom(js
                                .getString("sex")));

                        map.put("$sexint", String.valueOf(js.getInt("sex")));
                        // Every string field goes through stringNullFilter before it is stored in
                        // the map.
                        map.put("$distance", StringUtility.stringNullFilter(js
                                .getString("D")));
                        map.put("$pid", StringUtility.stringNullFilter(js
                                .getString("profile_id")));
                        map.put("$username", StringUtility.stringNullFilter(js
                                .getString("username")));
                        map.put("$dob", StringUtility.stringNullFilter(js
                                .getString("DOB")));
                        map.put("$picurl", StringUtility.stringNullFilter(js
                                .getString("Profile_Pic")));
                        nearbylist.add(map);
                    }

                    // The adapter is attached only on the first run; later pages just notify it of
                    // the rows appended.
                    if (_firstRun) {
                        nearbyLV.setAdapter(nearbyadapter);
                    }
                    nearbyadapter.notifyDataSetChanged();

                    // Removes the footer until none remain, since onPreExecute adds it again on
                    // each run.
                    while (nearbyLV.getFooterViewsCount() > 0) {
                        nearbyLV.removeFooterView(footer);
                    }
                    _isLoading = false;
                }
            } catch (Exception e) {
                // Any parse failure or missing key passes the raw response to
                // CheckJSON.investigateCause; members added before the failure remain listed.
                CheckJSON.investigateCause(result, NearByActivity.this);
            }
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (HomeScreenActivity.ADMOB) {
            mAdView.resume();
        } else {
            admobGone();
        }
    }

    private void admobGone() {
        if (mAdView != null) {
            mAdView.pause();
            mAdView.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }

        if (nearbyadapter != null) {
            nearbyadapter.notifyDataSetInvalidated();
        }
        if (nearbylist != null) {
            nearbylist.clear();
        }
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // position indexes nearbylist directly; the member's profile_id goes to
        // OtherMemberProfileActivity as $memberid with a $from code of 10.
        synchronized (nearbylist) {
            HashMap<String, String> map = nearbylist.get(position);
            Intent i = new Intent(this,
                    OtherMemberProfileActivity.class);
            i.putExtra("$from", 10);
            i.putExtra("$memberid", map.get("$pid").toString());
            startActivity(i);

        }

    }

    /**
     * Marks a later page, so the existing footer is reused and the adapter is not attached again,
     * and requests members starting after those already held.
     */
    private void downloadmore() {
        _firstRun = false;
        _isLoading = true;
        nearbyurl = "maplocation/?" + "pid=" + MainActivity.MY_PROFILE_ID
                + "&lon=" + _long + "&lat=" + _lat + "&skey="
                + MainActivity.SESSION_KEY + "&start=" + getSize() + "&limit="
                + 50000;
        new NearDownloader().execute(nearbyurl);
    }

}
