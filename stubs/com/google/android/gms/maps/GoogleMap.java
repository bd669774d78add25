// Stand-in for Google Maps' GoogleMap: draws nothing, keeps the markers and camera updates it is given.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<CameraUpdate> camera = new ArrayList<CameraUpdate>();

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		camera.add(update);
	}

	/**
	 * Recorded like moveCamera. The real map animates the camera.
	 */
	public void animateCamera(CameraUpdate update) {
		camera.add(update);
	}

	/** The my-location layer is off: no location. */
	public Location getMyLocation() {
		return null;
	}
}
