/*
 * Keeps the terminal's latest location fix. If fine-location permission is granted, the
 * constructor subscribes this listener to each enabled provider, GPS and network, and seeds
 * location with a last known fix. onLocationChanged then overwrites location as fixes arrive on
 * the main thread. Callers check hasLocation before reading latitude or longitude, use
 * hasLocationProvider and showGpsDialog to get location turned on, and call stopUpdates when done.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.fmlottery.app.R;

/**
 * Last known position of the terminal, sent with each sale when the seller has GPS enabled.
 */
public class LocationService implements LocationListener {
    public Activity activity;
    public LocationManager locationManager;
    public Location location;

    public LocationService(Activity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Permission is checked only here: without it nothing is registered, location stays null
        // and hasLocation is false, even if permission is granted later.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Each update needs at least 10000 ms since the last one and at least 10 m of
                    // movement.
                    locationManager.requestLocationUpdates(provider, 10000, 10, this, Looper.getMainLooper());
                    // GPS is tried first, so the network provider's last known fix is used only
                    // when GPS has none; either one may return null.
                    if (location == null) location = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    public boolean hasLocationProvider() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks the seller to turn location on, and opens its settings.
     */
    public void showGpsDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.gps_need_enabled)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }

    public void stopUpdates() {
        // One call removes both registrations, because the same listener was used for GPS and for
        // network.
        locationManager.removeUpdates(this);
    }

    public boolean hasLocation() {
        return location != null;
    }

    public double getLatitude() {
        // Reads the current fix directly, so this throws a NullPointerException when hasLocation
        // is false.
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix from either provider replaces the previous one.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Provider changes are ignored, so a provider enabled after construction is never subscribed.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
