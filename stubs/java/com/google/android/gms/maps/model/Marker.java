// Stand-in for Google Play services' map marker: one entry of the map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
	private final MarkerOptions options;
	private final List<Marker> owner;
	private final Runnable onChange;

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

	public void remove() {
		owner.remove(this);
		onChange.run();
	}
}
