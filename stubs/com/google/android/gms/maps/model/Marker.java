// Stand-in for Google Maps' Marker: a() gives the title, b() shows the info window.
package com.google.android.gms.maps.model;

public class Marker {

    public final LatLng position;
    private final String title;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public String a() {
        return title;
    }

    public void b() {
        infoWindowShown = true;
    }
}
