// Stand-in for Google Play services' map renderer: keeps the markers, polylines, camera and map type,
// and draws them as plain text rows (one TextView per marker, with its icon, or polyline) instead of map tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final Context context;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	/**
	 * Only stored; the rows drawn here ignore the type, while the real map switches its tiles.
	 */
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private Location myLocation;
	private OnCameraChangeListener cameraListener;
	private OnMyLocationChangeListener myLocationListener;

	// The map's view: a RelativeLayout holding the rows (id 1) and the my-location button (id 2).
	final FrameLayout view;
	private final LinearLayout rows;

	private final Runnable redraw = new Runnable() {
		public void run() {
			rows.removeAllViews();
			for (Marker m : markers)
				addRow(m.getTitle() + (m.getSnippet() == null ? "" : " - " + m.getSnippet())
						+ " (" + m.getPosition().latitude + ", " + m.getPosition().longitude + ")")
						.setCompoundDrawablesWithIntrinsicBounds(m.icon(context), null, null, null);
			for (PolylineOptions p : polylines)
				addRow("Route: " + p.getPoints().size() + " points");
		}
	};

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (myLocationListener != null)
				myLocationListener.onMyLocationChange(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};

	GoogleMap(Context context) {
		this.context = context;
		view = new FrameLayout(context);
		view.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
		RelativeLayout controls = new RelativeLayout(context);
		view.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setId(1);
		controls.addView(rows, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// This button is added even while my-location is off, unlike the real map, which shows it
		// only with the my-location layer enabled.
		Button myLocationButton = new Button(context);
		myLocationButton.setId(2);
		myLocationButton.setText("Me");
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		controls.addView(myLocationButton, lp);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myLocation != null)
					animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), camera.zoom));
			}
		});
	}

	private TextView addRow(String text) {
		TextView row = new TextView(context);
		row.setTextColor(Color.BLACK);
		row.setText(text);
		rows.addView(row);
		return row;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers, redraw);
		marker.icon(context); // an icon that can't be had fails here, as on the real map
		markers.add(marker);
		redraw.run();
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
		redraw.run();
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		redraw.run();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void animateCamera(CameraUpdate update) {
		// The camera jumps at once and the listener is called before this returns, whereas the
		// real map moves the camera over time.
		camera = update.position;
		if (cameraListener != null)
			cameraListener.onCameraChange(camera);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationListener = listener;
	}

	public Location getMyLocation() {
		return myLocation;
	}

	// Listens to the GPS and network providers while enabled.
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(locationListener);
		if (enabled)
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				try {
					lm.requestLocationUpdates(provider, 1000, 0, locationListener);
				} catch (IllegalArgumentException e) {
					// this device lacks that provider
				}
			}
	}
}
