// Stand-in for Google Play services' marker icon: the asset path or bitmap it was made from.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	final Object source;

	BitmapDescriptor(Object source) {
		this.source = source;
	}
}
