// Stand-in for Google Maps' Marker.
package com.google.android.gms.maps.model;

public class Marker {

    public final LatLng position;
    private final String title;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only sets a flag; Google Maps displays the window.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
