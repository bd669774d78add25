// Stand-in for Google Maps' CameraUpdateFactory: builds the stand-in's camera updates (zoom -1: unchanged).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, null, 0, zoom);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, bounds, padding, -1);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, null, 0, zoom);
	}
}
