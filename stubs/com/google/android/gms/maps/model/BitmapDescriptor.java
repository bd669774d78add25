// Stand-in for Google Maps' BitmapDescriptor: a marker's icon, drawn by nothing here.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
