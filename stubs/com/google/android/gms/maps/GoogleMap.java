// Stand-in for Google Maps' GoogleMap: it draws nothing and keeps what it is handed (markers,
// camera, my-location layer, marker-click listener) in public fields.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public final List<Marker> markers = new ArrayList<>();
    public CameraUpdate camera;
    public boolean myLocationEnabled;
    public OnMarkerClickListener markerClickListener;
    private final UiSettings uiSettings = new UiSettings();

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only records the flag, unlike Google Maps, which throws SecurityException when location
        // permission is missing.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
