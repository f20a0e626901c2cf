/*
 * Shows a list of banks or other places for one city as markers on a Google map, with a details
 * dialog per marker. onCreate reads the category number and the list from the launching intent's
 * extras, fills the header texts and asks for the map. When the map is ready, onMapReady plots the
 * list that matches that number, or closes the screen if the list is empty. Marker taps are then
 * matched back to list items by name to build a dialog whose "More" button opens the spot in an
 * external map app.
 */
package com.prilato.anss;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prilato.anss.model.Bank;
import com.prilato.anss.model.City;
import com.prilato.anss.model.Place;

import java.util.ArrayList;

public class FunFactPlotActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap map;
    private City city;
    private ArrayList<Bank> banks = new ArrayList<>();
    private ArrayList<Place> places = new ArrayList<>();
    private ImageView backButton;
    /**
     * Category chosen in onCreate: 0 for banks, 1 to 5 for the place kinds. It stays -1 when the
     * intent has no extras, so onMapReady then plots nothing.
     */
    private int type = -1;
    private TextView titleView, subtitleView;
    /**
     * Category last passed to plotPlaces or plotBanks; the place dialog uses it to pick its icon.
     */
    private int iconIndex;

    /**
     * Maps a category number to its marker-dialog drawable, falling back to the launcher icon for
     * any other value. For example iconFor(3) gives anss_bar and iconFor(7) gives ic_launcher.
     */
    private int iconFor(int index) {
        int id = R.mipmap.ic_launcher;
        switch (index) {
            case 0: // Bank
                id = R.drawable.anss_bank;
                break;
            case 1: // Cafe
                id = R.drawable.anss_cafe;
                break;
            case 2: // Deli
                id = R.drawable.anss_chicken;
                break;
            case 3: // Bar
                id = R.drawable.anss_bar;
                break;
            case 4: // Restaurants
                id = R.drawable.anss_rest;
                break;
            case 5: // Clubs
                id = R.drawable.anss_clubs;
                break;

        }
        return id;
    }

    /**
     * Adds one titled marker per place and opens its info window. Latitude and longitude are
     * stored as strings and parsed here. For an empty list it shows a toast and finishes the
     * activity instead.
     */
    private void plotPlaces(int index) {
        iconIndex = index;
        if (places.size() > 0) {
            for (Place p : places) {
                LatLng loc = new LatLng(Double.parseDouble(p.getLatitude()), Double.parseDouble(p.getLongitude()));
                map.addMarker(new MarkerOptions()
                        .position(loc)
                        .title(p.getName()))
                        .showInfoWindow();
                // The camera moves for every marker, so after the loop it is centred on the last
                // place at zoom 14.
                map.moveCamera(CameraUpdateFactory.newLatLng(loc));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 14));
            }
        } else {
            Toast.makeText(getApplicationContext(), "No data to show.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Same plotting as plotPlaces, but for the bank list.
     */
    private void plotBanks(int index) {
        iconIndex = index;
        if (banks.size() > 0) {
            for (Bank b : banks) {
                LatLng loc = new LatLng(Double.parseDouble(b.getLatitude()), Double.parseDouble(b.getLongitude()));
                map.addMarker(new MarkerOptions()
                        .position(loc)
                        .title(b.getName()))
                        .showInfoWindow();
                map.moveCamera(CameraUpdateFactory.newLatLng(loc));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 14));
            }
        } else {
            Toast.makeText(getApplicationContext(), "No data to show.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * The map callback arrives on the main thread after onCreate has returned, so type and the
     * lists are already filled from the extras. Each category number selects which list to plot.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        switch (type) {
            case 0: // Bank
                plotBanks(0);
                break;
            case 1: // Cafe
                plotPlaces(1);
                break;
            case 2: // Deli
                plotPlaces(2);
                break;
            case 3: // Bar
                plotPlaces(3);
                break;
            case 4: // Restaurants
                plotPlaces(4);
                break;
            case 5: // Clubs
                plotPlaces(5);
                break;
        }
        this.map.getUiSettings().d(true);
        this.map.getUiSettings().c(true);
        this.map.getUiSettings().b(true);
        this.map.getUiSettings().a(true);
        // The first marker click only installs the listener that shows the details dialog.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                FunFactPlotActivity.this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker m) {
                        m.showInfoWindow();
                        String title = m.getTitle();
                        Bank b = null;
                        Place p = null;
                        // Banks are searched first whenever that list is non-empty; places are
                        // searched only when there are no banks. The first item whose name equals
                        // the marker title wins, so duplicate names always open the first item.
                        if (banks.size() > 0) {
                            for (Bank bank : banks) {
                                if (title.contentEquals(bank.getName())) {
                                    b = bank;
                                    break;
                                }
                            }
                        }
                        else if (places.size() > 0) {
                            for (Place place : places) {
                                if(title.contentEquals(place.getName())) {
                                    p = place;
                                    break;
                                }
                            }
                        }
                        else {
                            // With both lists empty there is nothing to look up, and no dialog is
                            // shown below.
                            m.showInfoWindow();
                        }

                        if (b != null) {
                            // Copied into locals so the "More" click handler can capture them.
                            double lat = Double.parseDouble(b.getLatitude()), lng = Double.parseDouble(b.getLongitude());
                            String name = b.getName();
                            new AlertDialog.Builder(FunFactPlotActivity.this)
                                    .setIcon(R.drawable.anss_bank)
                                    .setTitle(b.getName())
                                    .setMessage("Address:" + b.getAddress() + "\nOpens:" + b.getOpens() + "\nCloses:" + b.getCloses())
                                    .setPositiveButton("More", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Builds a geo URI with a labelled query. For lat
                                            // 40.5, lng -3.2 and name "Foo Bar" this gives
                                            // geo:40.5,-3.2?q=40.5%2C-3.2(Foo%20Bar)&z=16, since
                                            // Uri.encode escapes the comma and the space but keeps
                                            // the parentheses.
                                            String uri = "geo:" + lat + "," + lng;
                                            Uri loc = Uri.parse(uri + "?q=" + Uri.encode(lat + "," + lng + "(" + name + ")") + "&z=" + 16);
                                            Intent i = new Intent(Intent.ACTION_VIEW, loc);
                                            // Any installed app that handles ACTION_VIEW for geo
                                            // URIs shows the location; the slide animations apply
                                            // to this transition.
                                            startActivity(i);
                                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    })
                                    .setNegativeButton("Dismiss", null)
                                    .show();
                        }
                        else if (p != null) {
                            double lat = Double.parseDouble(p.getLatitude()), lng = Double.parseDouble(p.getLongitude());
                            String name = p.getName();
                            new AlertDialog.Builder(FunFactPlotActivity.this)
                                    .setIcon(iconFor(iconIndex))
                                    .setTitle(p.getName())
                                    .setMessage("Address:" + p.getAddress() + "\n")
                                    .setPositiveButton("More", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String uri = "geo:" + lat + "," + lng;
                                            Uri loc = Uri.parse(uri + "?q=" + Uri.encode(lat + "," + lng + "(" + name + ")") + "&z=" + 16);
                                            Intent i = new Intent(Intent.ACTION_VIEW, loc);
                                            startActivity(i);
                                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    })
                                    .setNegativeButton("Dismiss", null)
                                    .show();
                        }
                        // Returning true consumes the tap, so the map's default marker handling is
                        // skipped, which is why showInfoWindow is called explicitly. A title that
                        // matches nothing gives no dialog but is still consumed.
                        return true;
                    }
                });
                // Also consumed, so the first tap only shows the info window.
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fun_fact_plot);
        // The back image simply closes this screen.
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tvTitle);
        subtitleView = (TextView) findViewById(R.id.tvSubtitle);
        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing "type" key reads as 0, the bank category.
            type = bundle.getInt("type");
            city = (City) bundle.getSerializable("currentCity");
            switch (type) {
                case 0: // Bank
                    // The "data" extra must hold a serialized list of the type expected for this
                    // category: banks for 0, places for 1 to 5. The subtitle count is taken from
                    // that list.
                    banks = (ArrayList<Bank>) bundle.getSerializable("data");
                    titleView.setText("Banks in " + city.getName());
                    subtitleView.setText("Showing " + banks.size() + " Banks");
                    break;

                case 1: // Cafe
                    // Categories 1 to 5 all fill the shared places list and differ only in their
                    // header wording.
                    places = (ArrayList<Place>) bundle.getSerializable("data");
                    titleView.setText("Cafes in " + city.getName());
                    subtitleView.setText("Showing " + places.size() + " Cafes");
                    break;
                case 2: // Deli
                    places = (ArrayList<Place>) bundle.getSerializable("data");
                    titleView.setText("Delis in " + city.getName());
                    subtitleView.setText("Showing " + places.size() + " Delis");
                    break;
                case 3: // Bar
                    places = (ArrayList<Place>) bundle.getSerializable("data");
                    titleView.setText("Bars in " + city.getName());
                    subtitleView.setText("Showing " + places.size() + " Bars");
                    break;
                case 4: // Restaurants
                    places = (ArrayList<Place>) bundle.getSerializable("data");
                    titleView.setText("Restaurants in " + city.getName());
                    subtitleView.setText("Showing " + places.size() + " Restaurants");
                    break;
                case 5: // Clubs
                    places = (ArrayList<Place>) bundle.getSerializable("data");
                    titleView.setText("Clubs in " + city.getName());
                    subtitleView.setText("Showing " + places.size() + " Clubs");
                    break;
            }
        }
    }

}
