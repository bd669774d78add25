// Stand-in for Google Maps' CameraUpdate: holds where the camera is to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

	public final LatLng target;
	public final LatLngBounds bounds;
	public final int padding;
	public final float zoom;

	CameraUpdate(LatLng target, LatLngBounds bounds, int padding, float zoom) {
		this.target = target;
		this.bounds = bounds;
		this.padding = padding;
		this.zoom = zoom;
	}
}
