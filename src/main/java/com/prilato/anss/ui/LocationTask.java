package com.prilato.anss.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilato.anss.MainActivity;
import com.prilato.anss.util.GpsTracker;

import java.util.List;
import java.util.Locale;

/**
 * Reads the device position off the UI thread, looks up an address for it, shows both and then
 * starts WeatherTask; on failure it starts a fresh copy of itself after RETRY_DELAY_MS.
 */
public class LocationTask extends AsyncTask<Void, Void, Void> {

    static final long RETRY_DELAY_MS = 5000;

    /**
     * These are static, so every instance shares them and getLocalitySuffix returns whatever the
     * latest successful run stored.
     */
    static Context appContext;
    ProgressBar progressBar;
    TextView latitudeView, longitudeView, addressView;
    static double latitude, longitude;
    static String latitudeText, longitudeText, addressText, localityName;


    View containerView;
    static GpsTracker locationProvider;

    boolean found = false;
    boolean permissionDenied = false;
    /** Set on a retry after a round that found location denied; that round asked, so this one does not. */
    boolean deniedBefore = false;


    //Constructor
    public LocationTask(Context context, ProgressBar progressBar, TextView latitudeView,
                        TextView longitudeView, TextView addressView, View view,
                        GpsTracker tracker) {
        appContext = context;
        this.progressBar = progressBar;
        this.latitudeView = latitudeView;
        this.longitudeView = longitudeView;
        this.addressView = addressView;
        this.containerView = view;
        locationProvider = tracker;

    }

    /**
     * Returns " in Springfield" when localityName is "Springfield", and "-" before any address has
     * been found.
     */
    public static String getLocalitySuffix() {
        String s;
        if (localityName == null) {
            s = "-";
        } else {
            s = " in " + localityName;
        }
        return s;
    }

    //Background

    @Override
    protected Void doInBackground(Void... params) {
        try {
            //test location
            if (!locationProvider.canGetLocation()) {
                // This is only recorded. The coordinates are still read below, and the dialog is
                // raised in onPostExecute.
                permissionDenied = true;
            }
            latitude = locationProvider.getLatitude();
            longitude = locationProvider.getLongitude();

            latitudeText = MainActivity.DECIMAL_FORMAT.format(latitude);
            longitudeText = MainActivity.DECIMAL_FORMAT.format(longitude);

            //Get address
            Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());

            try {
                // An empty result list makes get(0) throw. Control then lands in the catch with
                // found still false.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                String address = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                String postalCode = addresses.get(0).getPostalCode();
                addresses.get(0).getFeatureName();

                localityName = city;

                // A missing part is left out, e.g. "1 Main St, Springfield 12345 Canada".
                StringBuilder parts = new StringBuilder(address + ",");
                for (String part : new String[]{city, state, postalCode, country}) {
                    if (part != null) parts.append(" ").append(part);
                }
                addressText = parts.toString();

                // Set only after the address lookup succeeds, so valid coordinates without an
                // address still count as not found.
                found = true;

            } catch (Exception ex) {
                ex.printStackTrace();
                addressText = MainActivity.DECIMAL_FORMAT.format(latitude) + "," + MainActivity.DECIMAL_FORMAT.format(longitude);
            }

        } catch (Exception ex) {
            // Also catches a null locationProvider; found stays false and onPostExecute retries.
            ex.printStackTrace();
        }

        return null;
    }


    //ShowResult
    @Override
    protected void onPostExecute(Void aVoid) {
        progressBar.setVisibility(View.GONE);

        if (found) {
            latitudeView.setText(latitudeText);
            longitudeView.setText(longitudeText);
            addressView.setText(addressText);

            //Update Weather Info
            new WeatherTask(appContext, progressBar, containerView).execute();

        } else {
            //Cancel AsyncTask Anyway and Run it Again  to Try until a location is found
            this.cancel(true);
            // Retries every RETRY_DELAY_MS until an address is found, so it comes by itself once
            // location is allowed or turned on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LocationTask retry = new LocationTask(appContext, progressBar, latitudeView, longitudeView, addressView, containerView, locationProvider);
                    retry.deniedBefore = permissionDenied;
                    retry.execute();
                }
            }, RETRY_DELAY_MS);

            latitudeView.setText("-");
            longitudeView.setText("-");
            //if there was some problem trying to get location
            if (locationProvider != null) {
                //if location permission is not granted
                if (!locationProvider.canGetLocation()) {

                    addressView.setText("Please allow Location Access for ANSS in Settings !");
                }

            } else {
                addressView.setText("Unable to determine location !");
            }
            //Request for user to grant permission to access device location
            if (permissionDenied && !deniedBefore) {
                new AlertDialog.Builder(appContext)
                        .setMessage(appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()) + " has no access to location services. Please allow location in app settings.")
                        .setPositiveButton("Open Settings",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        GpsTracker.openSettings(appContext);
                                    }
                                })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        }

        super.onPostExecute(aVoid);


    }


    //UI
    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
        addressView.setText("Updating...");
        super.onPreExecute();
    }


}
