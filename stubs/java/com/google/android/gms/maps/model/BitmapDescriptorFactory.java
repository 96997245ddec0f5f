// Stand-in for Google Play services' marker icon factory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromAsset(String assetName) {
		return new BitmapDescriptor(assetName);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
