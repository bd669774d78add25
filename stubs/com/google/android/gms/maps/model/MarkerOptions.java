// Stand-in for Google Maps' MarkerOptions: keeps the place and visibility a marker is made with.
package com.google.android.gms.maps.model;

public class MarkerOptions {

	LatLng position;
	boolean visible = true;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/**
	 * Dropped. The real options keep the title.
	 */
	public MarkerOptions title(String title) {
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
