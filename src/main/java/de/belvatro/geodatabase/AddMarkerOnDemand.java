/*
 * A background task that resolves one marker's coordinates and hands the result to
 * AddMarkerManager for drawing. Callers set title, snippet, loc, key, level and colour, then call
 * start, which only queues the task until AddMarkerManager.exec runs it on the pool. run uses an
 * address already set if there is one, then the coordinates cached in GeoDataBaseHelper under the
 * key, and only then the platform Geocoder, whose result it stores in the cache. The map is held
 * weakly, so a task that outlives its map finds the reference empty.
 */
package de.belvatro.geodatabase;

import android.content.ContentValues;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Process;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class AddMarkerOnDemand implements Runnable {

	/**
	 * Level values. INVISIBLE (0) makes AddMarkerManager add the marker hidden, and the default
	 * level of 2 equals VENDOR.
	 */
	public final static int INVISIBLE = 0;
	public final static int FIRST = 1;
	public final static int SECOND = 20;
	public final static int VENDOR = 2;
	public final static int STATIC = 3;
	private static final String TAG = "AddMarkerOnDemand";
	private WeakReference<GoogleMap> mapWeakRef = null;
	private Context context = null;
	private String loc = "";
	private String title = "";
	private String snippet = "";
	private Address addr = null;
	private String adKey = "";
	private String parentId = "";
	private int level = 2;
	private int index = -1;
	private float hueColor = BitmapDescriptorFactory.HUE_GREEN;
	private boolean showInfoWindowByDefault = false;

	public AddMarkerOnDemand(Context ctx, GoogleMap m) {
		this.mapWeakRef = new WeakReference<GoogleMap>(m);
		this.context = ctx;

	}

	public WeakReference<GoogleMap> getMap() {
		return this.mapWeakRef;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Only queues the task; nothing runs until AddMarkerManager.exec is called.
	 */
	public void start() {
		AddMarkerManager.add(this);
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		GeoDataBaseHelper geodb = GeoDataBaseHelper.getInstance(context);

		// An address set before start skips both lookups: its coordinates are written to the cache
		// under adKey, replacing any earlier row for that key.
		if (this.getAddr() != null) {

			geodb.addGeoCode(this.adKey, this.getAddr().getLatitude(),
					this.getAddr().getLongitude());
			geodb.close();
			AddMarkerManager.getInstance().handleState(this,
					AddMarkerManager.DECODE_SUCCESS);
			return;

		} else {
			// A null result means the key is absent, empty or unreadable, and each of these leads
			// to a Geocoder lookup.
			ContentValues cv = geodb.getGeoCode(this.adKey);
			if (cv == null) {
				/*
				 * NOT FOUND IN DB ---> LOOK UP WITH GEOCODER
				 */
				Geocoder geocoder = new Geocoder(this.context, Locale.GERMANY);

				try {
					Log.e(TAG,
							"isPresent="
									+ Geocoder.isPresent()
									+ ", location=" + this.loc);
					// Asks for at most one match for the free-text loc; the first result becomes
					// this marker's address.
					List<Address> addrlist = geocoder.getFromLocationName(
							this.loc, 1);

					if (addrlist != null && addrlist.size() > 0) {

						this.setAddr(addrlist.get(0));

						geodb.addGeoCode(this.adKey, this.getAddr()
								.getLatitude(), this.getAddr().getLongitude());
						/*
						 * Post the Object and the return status to the Handle
						 */

						AddMarkerManager.getInstance().handleState(this,
								AddMarkerManager.DECODE_SUCCESS);
					} else {
						AddMarkerManager.getInstance().handleState(this,
								AddMarkerManager.DECODE_FAILED);

					}

				} catch (IOException e) {
					Log.e(TAG, "IO GeoCoder ---> " + e.getMessage());

					e.printStackTrace();
					AddMarkerManager.getInstance().handleState(this,
							AddMarkerManager.DECODE_FAILED);
				} catch (NullPointerException npe) {
					Log.e(TAG, "NULL GeoCoder ---> " + npe.getMessage());
					AddMarkerManager.getInstance().handleState(this,
							AddMarkerManager.DECODE_FAILED);
				} finally {
					geodb.close();
				}
			} else {
				/*
				 * DB GEO CODE FOUND
				 */
				this.setAddr(new Address(Locale.GERMANY));
				// setAddr must come first, because setLat and setLng write into addr. The new
				// Address carries only these coordinates.
				this.setLat(cv.getAsDouble("lat"));
				this.setLng(cv.getAsDouble("lng"));
				AddMarkerManager.getInstance().handleState(this,
						AddMarkerManager.DECODE_SUCCESS);
				geodb.close();
			}
		}

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public Address getAddr() {
		return addr;
	}

	public void setAddr(Address addr) {
		this.addr = addr;
	}

	public String getKey() {
		return adKey;
	}

	public void setKey(String immoId) {
		this.adKey = immoId;
	}

	/**
	 * Reads addr, so it works only once an address is set; each path in run that reports
	 * DECODE_SUCCESS sets one first.
	 */
	public double getLat() {
		return this.addr.getLatitude();
	}

	public void setLat(double lat) {
		this.addr.setLatitude(lat);
	}

	public double getLng() {
		return this.addr.getLongitude();
	}

	public void setLng(double lng) {
		this.addr.setLongitude(lng);
	}

	public float getHueColor() {
		return hueColor;
	}

	public void setHueColor(float hueColor) {
		this.hueColor = hueColor;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean isShowInfoWindowByDefault() {
		return showInfoWindowByDefault;
	}

	public void setShowInfoWindowByDefault(boolean showInfoWindowByDefault) {
		this.showInfoWindowByDefault = showInfoWindowByDefault;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int idx) {
		this.index = idx;
	}
}
