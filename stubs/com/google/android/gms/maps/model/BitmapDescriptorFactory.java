// Stand-in for Google Maps' BitmapDescriptorFactory: the default pin, in any hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

	public static final float HUE_GREEN = 120.0f;

	/**
	 * The hue is ignored. The real pin is tinted.
	 */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor();
	}
}
