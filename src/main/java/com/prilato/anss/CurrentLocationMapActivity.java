package com.prilato.anss;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.b.p;
import android.support.v4.c.a_2;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.i;

public class CurrentLocationMapActivity extends p implements e {

    private c googleMap;
    private String locationName, weatherString;
    double latitude, longitude;

    @Override
    public void a(c googleMap) {
        this.googleMap = googleMap;
        // The my-location layer needs the location permission on API 23+
        if (Build.VERSION.SDK_INT < 23 ||
                a_2.a(getApplicationContext(),
                        "android.permission.ACCESS_COARSE_LOCATION")== PackageManager.PERMISSION_GRANTED){
            // If the permission is denied on API 23+, none of this runs, so the map gets no marker
            // or settings.
            this.googleMap.a(true);
            LatLng latLng = new LatLng(latitude,longitude);
            // Joins name and weather, e.g. "Paris" and "Sunny" give "Paris, Sunny".
            i options = new i().a(latLng).a(locationName+", "+weatherString);
            this.googleMap.a(options).b();
            this.googleMap.a(b_2.a(latLng));
            this.googleMap.a(b_2.a(latLng,14.0F));
            this.googleMap.a().d(true);
            this.googleMap.a().c(true);
            this.googleMap.a().b(true);
            this.googleMap.a().a(true);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_location_map);
        SupportMapFragment mapFragment = (SupportMapFragment) e().a(R.id.map);
        mapFragment.a(this);

        Bundle extras = getIntent().getExtras();
        // Without extras, the name and weather stay null and the coordinates stay 0.0, so the
        // title is null and the marker text reads "null, null".
        if(extras != null){
            locationName = extras.getString("locationName");
            weatherString = extras.getString("weatherString");
            latitude = extras.getDouble("lat");
            longitude = extras.getDouble("lon");
        }

        setTitle(locationName);

    }
}
