/*
 * Shows a map centred on a place whose name, weather text and coordinates arrive as intent extras.
 * onCreate reads the extras and asks for the map asynchronously. onMapReady then places a
 * captioned marker and moves the camera there, but only when the API level is below 23 or coarse
 * location permission is granted.
 */
package com.prilato.anss;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class CurrentLocationMapActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    private String locationName, weatherString;
    /**
     * These stay 0.0 when no extras arrive, so the marker then sits at latitude 0, longitude 0.
     */
    double latitude, longitude;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The my-location layer needs the location permission on API 23+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
            this.googleMap.setMyLocationEnabled(true);
            LatLng latLng = new LatLng(latitude,longitude);
            // With name "Oslo" and weather "Rain" the caption is "Oslo, Rain"; if either extra is
            // missing, Java string concatenation prints "null" in its place.
            MarkerOptions options = new MarkerOptions().position(latLng).title(locationName+", "+weatherString);
            this.googleMap.addMarker(options).showInfoWindow();
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            // This second move replaces the first one, leaving the camera on the same point at
            // zoom 14.
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,14.0F));
            this.googleMap.getUiSettings().d(true);
            this.googleMap.getUiSettings().c(true);
            this.googleMap.getUiSettings().b(true);
            this.googleMap.getUiSettings().a(true);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_location_map);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is not ready yet; onMapReady receives it later.
        mapFragment.getMapAsync(this);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            locationName = extras.getString("locationName");
            weatherString = extras.getString("weatherString");
            latitude = extras.getDouble("lat");
            longitude = extras.getDouble("lon");
        }

        // This is null if there were no extras or no "locationName" key.
        setTitle(locationName);

    }
}
