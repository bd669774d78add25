// Stand-in for Google Maps' Marker: one marker the stand-in map holds; shows no info window.
package com.google.android.gms.maps.model;

public class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public boolean isVisible() {
		return options.visible;
	}

	public void showInfoWindow() {
	}
}
