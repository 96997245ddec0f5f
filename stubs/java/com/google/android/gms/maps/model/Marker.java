// Stand-in for Google Play services' map marker: one entry of the map's marker list.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.List;

public class Marker {
	private final MarkerOptions options;
	private final List<Marker> owner;
	private final Runnable onChange;
	private Drawable icon;

	// owner is the map's marker list; onChange redraws the map after a removal.
	public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange) {
		this.options = options;
		this.owner = owner;
		this.onChange = onChange;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	// The icon as the map draws it: the app's asset or the bitmap it was made from; null without one.
	public Drawable icon(Context context) {
		Object source = options.icon == null ? null : options.icon.source;
		if (icon == null && source != null) {
			try {
				icon = new BitmapDrawable(context.getResources(), source instanceof Bitmap ? (Bitmap) source
						: BitmapFactory.decodeStream(context.getAssets().open((String) source)));
			} catch (IOException e) {
				throw new IllegalArgumentException("No icon " + source, e);
			}
		}
		return icon;
	}

	public void remove() {
		owner.remove(this);
		onChange.run();
	}
}
