/*
 * Lets the user pick one of the passed cities on a map. onCreate reads the "cities" extra and asks
 * the fragment for its map. onMapReady runs after onCreate has returned: it adds one marker per
 * city, titled with the city's name, and matches a tapped marker back to its City by that title.
 */
package com.prilato.anss;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prilato.anss.model.City;

import java.util.ArrayList;

/**
 * Shows the "cities" extra as markers. Tapping one finishes with that City as the "city" extra.
 */
public class SelectCityMap extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Starts empty, so a launch without the extra shows a map with no markers instead of failing
     * on null.
     */
    private ArrayList<City> cities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_location_map);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        if (getIntent().hasExtra("cities")) {
            cities = (ArrayList<City>) getIntent().getSerializableExtra("cities");
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        for (City city : cities) {
            // Coordinates are parsed from the City's text; a value that is not a decimal number
            // throws NumberFormatException here.
            LatLng latLng = new LatLng(Double.parseDouble(city.getLatitude()), Double.parseDouble(city.getLongitude()));
            map.addMarker(new MarkerOptions().position(latLng).title(city.getName()));
        }
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                for (City city : cities) {
                    // Matching goes by name, so with two cities of the same name the first in list
                    // order is returned.
                    if (city.getName().contentEquals(marker.getTitle())) {
                        setResult(RESULT_OK, new Intent().putExtra("city", city));
                        finish();
                        break;
                    }
                }
                // True consumes the tap, so the map's default marker behaviour does not run; a tap
                // that matches no city leaves the activity open with no result set.
                return true;
            }
        });
    }
}
