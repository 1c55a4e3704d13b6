/*
 * Reads the last known fix of every location provider and keeps the one with the latest timestamp,
 * sending it as latitude,longitude under loc and the time spent under loc_t. Without fine or
 * coarse location permission, or when no provider has a fix, a descriptive text is sent under loc
 * instead, and the collector finishes as successful in every case.
 */
package app.collector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import app.hash.HashUtil;

/**
 * This class is used to gather the device's newest last known location.
 */
public class LocationCollector extends BaseCollector {
    /**
     * Kept to check the location permissions and to reach the location service.
     */
    public final Context context;
    /**
     * Milliseconds between the two System.nanoTime readings in collect, as converted by
     * HashUtil.elapsedMillis.
     */
    public float locationElapsed;

    public LocationCollector(Object self, Context context) {
        super(self);
        this.context = context;
    }

    @Override
    public final String getCollectorName() {
        return "Location Collector";
    }

    @Override
    public String getScope() {
        return "LOCAL";
    }

    @Override
    public void collect() {
        String name = DataKey.LOCATION.key;
        long start = System.nanoTime();
        String value;
        // Either permission is enough; the location service is skipped only when both are denied.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            value = "location permission is not granted";
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Providers without a fix are skipped, and only a strictly later time replaces the
                // current pick, so with fixes at 1000 and 2000 the one at 2000 wins and on equal
                // times the first provider listed is kept.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            // Latitude and longitude joined by a comma, for example "51.5,-0.12".
            value = newest == null ? "no last known location" : newest.getLatitude() + "," + newest.getLongitude();
        }
        long end = System.nanoTime();
        locationElapsed = HashUtil.elapsedMillis(start, end);
        addValue(DataKey.LOCATION_ELAPSED_TIME.key, String.valueOf(locationElapsed));
        log("Location: " + value);
        addValue(name, value);
        finish(true, null);
    }
}
