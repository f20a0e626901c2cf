/*
 * Keeps the latest position reported by the GPS and network providers. startTracking registers
 * this object as the listener of each enabled provider, and onLocationChanged stores every fix in
 * a shared field. The coordinate getters read that field; without a stored fix they fall back to
 * the providers' last known location, and without that they return 0.0. Every provider call is
 * gated on fine or coarse location permission, and stopTracking must be called to unregister,
 * because the registrations keep this object referenced.
 */
package com.prilato.anss.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * Follows the device position through the GPS and network providers. Until a fix arrives, the
 * providers' last known location stands in for it.
 */
public class GpsTracker implements LocationListener {

    /**
     * Order matters: GPS is registered, and asked for a last known location, before the network
     * provider.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /**
     * Passed to requestLocationUpdates as the minimum time (60 seconds) and minimum distance (10
     * metres) between updates.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * Written by the listener callback and read by the getters, possibly on other threads;
     * volatile makes a new fix visible to those threads.
     */
    private volatile Location location;

    public GpsTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when location permission is held and the GPS or the network provider is on.
     */
    public boolean canGetLocation() {
        return hasPermission() && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public double getLatitude() {
        Location fix = getLocation();
        // 0.0 when permission is missing or when neither a fix nor a last known location exists.
        return fix == null ? 0.0 : fix.getLatitude();
    }

    public double getLongitude() {
        Location fix = getLocation();
        return fix == null ? 0.0 : fix.getLongitude();
    }

    public void startTracking() {
        if (!hasPermission()) return;
        for (String provider : PROVIDERS) {
            // Only providers that are on at this moment are registered; onProviderEnabled does
            // nothing, so a provider switched on later is not added until startTracking runs
            // again.
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            }
        }
    }

    public void stopTracking() {
        // Removes this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
    }

    /**
     * Opens this app's details page in the system settings, where location access is granted.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Needed when context is not an Activity, because starting an activity from any other
        // context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private Location getLocation() {
        // A stored fix wins over any last known location. Without permission, the stored value,
        // possibly null, is returned without asking the providers.
        if (location != null || !hasPermission()) return location;
        for (String provider : PROVIDERS) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) return last;
        }
        return null;
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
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
}
