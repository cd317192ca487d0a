/*
 * Keeps one process-wide helper that registers a single platform listener with LocationManager and
 * forwards each fix to the LocationListener set last. start and stop add and remove that same
 * listener object. deliver reads the listener field at every fix, so a listener set after start
 * still receives updates.
 */
package eldano.sinde.baselibrary.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Position updates from the platform LocationManager, handed to one LocationListener on the main
 * thread. The caller holds the location permissions.
 */
public class LocationHelper {
    private static LocationHelper instance;

    private final LocationManager locationManager;
    private LocationListener listener;
    private final android.location.LocationListener updates = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton does not keep an activity alive.
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * Starts updates from the GPS provider (gps true) or the network provider, at most one every
     * intervalSeconds. A last known position is delivered at once.
     */
    public void start(boolean gps, int intervalSeconds) {
        String provider = gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // Seconds are multiplied as a long, so large intervals cannot overflow int. A minimum
            // distance of 0 lets fixes arrive however little the phone moves, and callbacks run on
            // the main looper.
            locationManager.requestLocationUpdates(provider, intervalSeconds * 1000L, 0f, updates, Looper.getMainLooper());
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                deliver(last);
            }
        } catch (SecurityException e) {
            // Without the permission the request throws SecurityException; it is logged and
            // nothing is delivered.
            LogUtil.debug(getClass(), "no location permission: " + e.getMessage());
        }
    }

    public void stop() {
        locationManager.removeUpdates(updates);
    }

    private void deliver(Location location) {
        if (listener != null) {
            // No address lookup is done, so address is always null.
            listener.onLocationChanged(location.getLatitude(), location.getLongitude(), null);
        }
    }
}
