/*
 * Geocodes map markers on a fixed pool of background threads and places them on a Google map on
 * the main thread. Callers queue AddMarkerOnDemand tasks with add, then exec drains that queue
 * into the pool. Each task reports back through handleState, which posts a message to a
 * main-looper Handler. On DECODE_SUCCESS the handler adds the marker, records it in markerImmoMap
 * and may move the camera; the zoomVisibleToScreen methods later read that map to frame markers by
 * level. All state lives in the one instance built in the static block.
 */
package de.belvatro.geodatabase;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AddMarkerManager {

	final static int DECODE_ADDRESS = 1;
	final static int DECODE_FAILED = -1;
	final static int DECODE_SUCCESS = 2;
	final static int QUEUE_PROCESSED = 3;
	private static final int KEEP_ALIVE_TIME = 1;
	private static final String TAG = "AddMarkerManager";
	private static final int MAXIMUM_POOL_SIZE = 8;
	private static AddMarkerManager sInstance = null;
	private static int NUMBER_OF_CORES = Runtime.getRuntime()
			.availableProcessors();
	private static final int CORE_POOL_SIZE = 8;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	static {
		sInstance = new AddMarkerManager();
	}

	// a queue of Runnables
	private final BlockingQueue<Runnable> runQueue;
	private final ThreadPoolExecutor threadPool;
	/**
	 * Maps each marker placed on the map to the task that produced it. Entries are put only by the
	 * handler, read by getOnDemandMarkerDesc and the zoom methods, and removed only by
	 * clearMarkerImmoMap.
	 */
	private final Hashtable<Marker, AddMarkerOnDemand> markerImmoMap;
	private Handler handle = null;
	/**
	 * Chooses the camera move after the last marker of a batch: 0 centres on that marker at zoom
	 * 12, and any other value leaves the camera alone. It is static and public, so it applies to
	 * every batch.
	 */
	public static int ZOOM_TYPE = 0;

	@SuppressLint("HandlerLeak")
	private AddMarkerManager() {
		Log.e(TAG, "CTOR");
		// Core and maximum size are both 8 and the pool's own queue is unbounded, so the pool never
		// grows beyond eight threads and never rejects tasks.
		runQueue = new LinkedBlockingQueue<Runnable>();
		threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
				KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>());
		markerImmoMap = new Hashtable<Marker, AddMarkerOnDemand>();

		// Bound to the main looper, so the map calls in handleMessage run on the UI thread even
		// though handleState is called from pool threads.
		handle = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				// Only DECODE_SUCCESS and QUEUE_PROCESSED have cases; DECODE_FAILED and any other
				// state fall through, so a failed lookup places no marker.
				switch (inputMessage.what) {
				case DECODE_SUCCESS:
					try {
						AddMarkerOnDemand mod = (AddMarkerOnDemand) inputMessage.obj;
						GoogleMap mp = mod.getMap().get();
						Log.i(TAG, "DECODE_SUCCESS");
						Log.i(TAG, "lat=" + mod.getLat());
						Log.i(TAG, "lng=" + mod.getLng());
						// If the map's weak reference has been cleared, mp is null and this throws
						// NullPointerException, which the catch below logs so the handler keeps
						// running.
						Marker mk = mp.addMarker(new MarkerOptions()
								.position(new LatLng(mod.getLat(), mod.getLng())) //
								.title(mod.getTitle()) //
								.snippet(mod.getSnippet())
								.visible(mod.getLevel() != 0)
								/*
								 * if level ==0 --> hide marker
								 */
								.icon(BitmapDescriptorFactory
										.defaultMarker(mod.getHueColor())));

						if (mod.isShowInfoWindowByDefault()) {
							mk.showInfoWindow();
						}

						/*
						 * set zoom, after last element of marker queue is added
						 * to map
						 */
						markerImmoMap.put(mk, mod);
						// Zooms only when the pool reports no task running at the moment this
						// message is handled, so a success handled while other tasks still run
						// skips this block.
						if (AddMarkerManager.sInstance.threadPool
								.getActiveCount() == 0) {
							Log.e(TAG, "LAST RUNNABLE --> ZOOM");
							switch (ZOOM_TYPE) {
							case 0:
								mp.moveCamera(CameraUpdateFactory
										.newLatLngZoom(new LatLng(mod.getLat(),
												mod.getLng()), 12));
								break;
							default:
								break;
							}

						}
					} catch (NullPointerException npe) {
						Log.e(TAG, "DECODE_SUCCESS::EXCEPTION --> "
								+ npe.getMessage());
					}
					break;
				case QUEUE_PROCESSED:
					Log.e(TAG, "QUEUE_PROCESSED ---> " + inputMessage.arg1);
					break;
				}
			}
		};
	}

	/**
	 * Adds a Runnable to the ThreadPool task queue
	 */
	public static void add(Runnable r) {
		if (AddMarkerManager.sInstance.runQueue != null) {
			AddMarkerManager.sInstance.runQueue.add(r);
		}
	}

	/**
	 * Pull Runnable from the queue and process
	 */
	public static void exec() {
		// Tasks added after this loop has emptied the queue stay there until the next exec call.
		int cnt = 0;
		Runnable r;
		// Draining the queue and handing each task to the pool; cnt reports how many were handed
		// over.
		while (true) {
			r = AddMarkerManager.sInstance.runQueue.poll();
			if (r == null) {
				break;
			} else {
				AddMarkerManager.sInstance.threadPool.execute(r);
				cnt++;
			}
		}
		/**
		 * signal queue is processed
		 */
		AddMarkerManager.sInstance.handle.obtainMessage(QUEUE_PROCESSED, cnt,
				0).sendToTarget();
	}

	/**
	 * Frames visible markers whose level equals level, with 150-pixel padding. The user's location
	 * joins the bounds only if at least one marker matched; with no match the camera does not
	 * move.
	 */
	public static void zoomVisibleToScreen(int level, GoogleMap map) {
		Iterator<Map.Entry<Marker, AddMarkerOnDemand>> it = AddMarkerManager
				.getOnDemandMarkers().iterator();

		LatLngBounds.Builder niceZoomToFocusEta = null;
		while (it.hasNext()) {
			Map.Entry<Marker, AddMarkerOnDemand> entry = it.next();
			if (entry.getValue().getLevel() == level
					&& entry.getKey().isVisible()) {
				if (niceZoomToFocusEta == null) {
					niceZoomToFocusEta = new LatLngBounds.Builder();
				}
				niceZoomToFocusEta = niceZoomToFocusEta.include(entry.getKey()
						.getPosition());
			}
		}

		if (niceZoomToFocusEta != null && map.getMyLocation() != null) {
			niceZoomToFocusEta = niceZoomToFocusEta.include(new LatLng(map
					.getMyLocation().getLatitude(), map.getMyLocation()
					.getLongitude()));
		}
		if (map != null) {

			if (niceZoomToFocusEta != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(
						niceZoomToFocusEta.build(), 150));
				// The fixed zoom of 6 is animated from the bounds' centre and overrides their zoom
				// level.
				map.animateCamera(CameraUpdateFactory.zoomTo(6));
			}
		}
	}

	/**
	 * Like the method above but for levels level1 to level2 inclusive, with 50-pixel padding and
	 * an animated move. The user's location is added once, when the first match creates the
	 * builder. For example, levels 1 to 2 take FIRST and VENDOR markers but not SECOND, whose
	 * level is 20.
	 */
	public static void zoomVisibleToScreen(int level1, int level2,
			GoogleMap map) {
		Iterator<Map.Entry<Marker, AddMarkerOnDemand>> it = AddMarkerManager
				.getOnDemandMarkers().iterator();

		LatLngBounds.Builder niceZoomToFocusEta = null;
		while (it.hasNext()) {
			Map.Entry<Marker, AddMarkerOnDemand> entry = it.next();
			if (entry.getValue().getLevel() >= level1
					&& entry.getValue().getLevel() <= level2
					&& entry.getKey().isVisible()) {
				if (niceZoomToFocusEta == null) {
					niceZoomToFocusEta = new LatLngBounds.Builder();
					Log.e(TAG, "getMyLocation=" + map.getMyLocation());
					if (map.getMyLocation() != null) {
						niceZoomToFocusEta = niceZoomToFocusEta
								.include(new LatLng(map.getMyLocation()
										.getLatitude(), map.getMyLocation()
										.getLongitude()));
					}
				}
				niceZoomToFocusEta = niceZoomToFocusEta.include(entry.getKey()
						.getPosition());
			}
		}

		if (map != null) {

			if (niceZoomToFocusEta != null) {
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(
						niceZoomToFocusEta.build(), 50));
			}
		}
	}
	public static AddMarkerManager getInstance() {
		return sInstance;
	}

	/**
	 * Called from pool threads: the task travels as obj and the state as what, so the task's
	 * fields are read later on the main thread.
	 */
	public void handleState(AddMarkerOnDemand addMarker, int state) {
		handle.obtainMessage(state, addMarker).sendToTarget();

	}

	public static AddMarkerOnDemand getOnDemandMarkerDesc(Marker marker) {
		return AddMarkerManager.sInstance.markerImmoMap.get(marker);
	}

	/**
	 * Empties the lookup only; markers already on the map stay there.
	 */
	public static void clearMarkerImmoMap() {
		AddMarkerManager.sInstance.markerImmoMap.clear();

	}

	/**
	 * Returns the Hashtable's live entry view, not a copy, so it changes as markers are added or
	 * cleared.
	 */
	public static Set<Map.Entry<Marker, AddMarkerOnDemand>> getOnDemandMarkers() {
		return AddMarkerManager.sInstance.markerImmoMap.entrySet();
	}

}
