// Stand-in for Google Maps' MarkerOptions: a position and, through a(), a title.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }
}
