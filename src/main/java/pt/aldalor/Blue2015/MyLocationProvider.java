/*
 * Tracks the device's latest position as a LatLng by registering listeners with the system
 * LocationManager. The constructor obtains the manager and requests updates with a one-second
 * interval and a ten-metre minimum distance. GPS is preferred, and the network provider is used
 * only when GPS does not exist. Each fix replaces the coordinates that getMyCoord returns.
 */
package pt.aldalor.Blue2015;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

/**
 * Location updates start in the constructor and stop at removeUpdates, which the owner calls when
 * it is destroyed. getMyCoord returns null until the first fix arrives.
 */
public class MyLocationProvider {

    private static final String TAG = "MyLocationProvider";
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10;

    private Context context;

    /**
     * Replaced with a new object on every fix and null before the first one.
     */
    private LatLng myCoords;

    public MyLocationProvider(Context context) {
        this.context = context;

        // The manager must be set before getLocations uses it; field initializers run before this
        // constructor body, so the listener array already exists and the null initializer of
        // mLocationManager does not overwrite the value set here.
        initializeLocationManager();
        getLocations();
    }

    /**
     * Inner class so its callbacks can write the outer myCoords field.
     */
    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;

        public LocationListener(String provider) {
            Log.e(TAG, "LocationListener " + provider);
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "onLocationChanged: " + location);
            mLastLocation.set(location);
            // A new LatLng is built per fix, so a caller holding an earlier value keeps the old
            // position.
            myCoords = new LatLng(location.getLatitude(), location.getLongitude());
            Log.w(TAG, "LAT: " + location.getLatitude() + " LOG: " + location.getLongitude());
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }

    /**
     * Index 0 is the GPS listener and index 1 the network listener; getLocations depends on this
     * order.
     */
    private LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    private LocationManager mLocationManager = null;

    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public LatLng getMyCoord() {
        return myCoords;
    }

    /**
     * Unregisters both listeners, whichever of them getLocations actually registered.
     */
    public void removeUpdates() {
        for (LocationListener listener : mLocationListeners) {
            mLocationManager.removeUpdates(listener);
        }
    }

    private void getLocations() {

        try {
            // Callbacks go to the Looper of the calling thread, so the constructor must run on a
            // thread that has one. A SecurityException from GPS is only logged and does not lead
            // to trying the network provider.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());

            // Fall back to the network provider when there is no GPS provider
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[1]);
            } catch (java.lang.SecurityException exe) {
                Log.i(TAG, "fail to request location update, ignore", exe);
            } catch (IllegalArgumentException exe) {
                Log.d(TAG, "network provider does not exist, " + exe.getMessage());
            }
        }
    }

}
