/*
 * Shows details for a chosen city. It fetches the city list from the server into a spinner, and
 * for the selected city it shows an image, a map marker, weather with local time, population and a
 * grid of seven categories. Choosing a city, either in the spinner or through the map picker whose
 * result arrives in onActivityResult, runs loadCityDetails. That method starts WeatherTask and
 * FunFactsTask and asks the map fragment for its map. The tasks fill shared lists that the
 * category grid reads later on the main thread, and loadingFunFacts blocks the grid while facts
 * load. The action-bar date is redrawn every minute by a receiver registered in onResume and
 * removed in onPause.
 */
package com.prilato.anss;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prilato.anss.model.Bank;
import com.prilato.anss.model.Category;
import com.prilato.anss.model.City;
import com.prilato.anss.model.Place;
import com.prilato.anss.model.StringHolder;
import com.prilato.anss.ui.DateHeader;
import com.prilato.anss.util.ApiClient;
import com.prilato.anss.util.NetworkChecker;
import com.prilato.anss.util.ScaleAnimator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that loadCityDetails can pass this activity to getMapAsync and
 * get the map back in onMapReady.
 */
public class FunFactActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = FunFactActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private Spinner citySpinner;
    private ImageView locationIcon;
    private ImageView cityImage;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private GridView categoryGrid;
    private CategoryAdapter categoryAdapter;
    /**
     * Names shown by the spinner. It starts with one placeholder entry, and once cities load it
     * has the same order and size as cities, because the spinner position is used directly as an
     * index into cities.
     */
    private ArrayList<String> cityNames = new ArrayList<>();
    private ArrayAdapter<String> cityAdapter;
    /**
     * City whose details are shown. It is null until the first list arrives, and the background
     * tasks and onMapReady read it at the moment they run, not when they were started.
     */
    private City selectedCity = null;

    /**
     * Backs the category grid. Its order (Banks, Transport, Cafes, Delis, Bars, Restaurants,
     * Clubs) is the order the position switch in categoryClickListener depends on.
     */
    private ArrayList<Category> categories= new ArrayList<>();
    private ArrayList<City> cities = new ArrayList<>();
    /**
     * Filled by FunFactsTask for the selected city and passed to other screens by
     * categoryClickListener.
     */
    private ArrayList<Bank> banks = new ArrayList<>();
    private ArrayList<Place> places = new ArrayList<>();
    private ArrayList<StringHolder> transports = new ArrayList<>();


    // flag for info loading
    private boolean loadingFunFacts = false;

    /**
     * Kept so that onPause unregisters the same instance onResume registered; each onResume makes
     * a new receiver.
     */
    private BroadcastReceiver timeTickReceiver;

    /**
     * Must run after setContentView because it looks views up in the inflated layout. The map is
     * found as a fragment, not as a view.
     */
    private void initViews() {
        citySpinner = (Spinner) findViewById(R.id.spinner);
        locationIcon = (ImageView) findViewById(R.id.ivLocation);
        cityImage = (ImageView) findViewById(R.id.ivCityImage);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        categoryGrid = (GridView) findViewById(R.id.gridView);
    }

    /**
     * Draws the date header once right away, so a resumed screen does not wait up to a minute for
     * the first tick, then again on every tick.
     */
    private void startTimeUpdates(){
        try {
            new DateHeader().showDate(getSupportActionBar());

            // ACTION_TIME_TICK is sent once a minute and can only be received by a receiver
            // registered in code. onPause unregisters it.
            registerReceiver(timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context,Intent intent) {
                    new DateHeader().showDate(getSupportActionBar());
                }
            }, new IntentFilter(Intent.ACTION_TIME_TICK));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Needs initViews first. It runs before any task starts, so the dialog and both adapters exist
     * by the time task callbacks touch them.
     */
    private void setupViews() {
        // initialize progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait !");

        // setup default city spinner
        cityNames.add("Updating...");
        // The adapter wraps cityNames itself, so changes to that list show up after
        // notifyDataSetChanged.
        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cityNames);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports a selection when it is first laid out, while it still shows
                // the placeholder; the size check ignores that call. Indexing cities by position
                // works only while cities and cityNames match.
                if(cities.size()>0){
                    selectedCity = cities.get(position);
                    Toast.makeText(getApplicationContext(),selectedCity.getName() + " Selected",Toast.LENGTH_SHORT).show();
                    loadCityDetails();
                    categoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map picker needs the loaded cities. The list goes as a Serializable extra,
                // and request code 1 is the value onActivityResult checks.
                if(cities.size()>0){
                    Intent intent = new Intent(FunFactActivity.this,SelectCityMap.class);
                    intent.putExtra("cities",cities);
                    startActivityForResult(intent,1);
                    overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                }
            }
        });

        //setup the category grid adapter
        categoryAdapter = new CategoryAdapter(this,R.layout.item_row_gird,categories);
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.setOnItemClickListener(categoryClickListener);
        // Runs after the adapter is attached to the grid, so each notify in addCategories redraws
        // it.
        addCategories();

    }

    /**
     * Adds the seven categories in a fixed order; positions 0 to 6 in categoryClickListener map to
     * them in this order.
     */
    private void addCategories(){

        // add banks category
        categories.add(new Category("Banks",R.drawable.anss_bank));
        categoryAdapter.notifyDataSetChanged();

        // add Transport category
        categories.add(new Category("Transport",R.drawable.anss_transport));
        categoryAdapter.notifyDataSetChanged();

        // add Cafes category
        categories.add(new Category("Cafes",R.drawable.anss_cafe));
        categoryAdapter.notifyDataSetChanged();

        // add Delis category
        categories.add(new Category("Delis",R.drawable.anss_chicken));
        categoryAdapter.notifyDataSetChanged();

        // add Bars category
        categories.add(new Category("Bars",R.drawable.anss_bar));
        categoryAdapter.notifyDataSetChanged();

        // add Restaurants category
        categories.add(new Category("Restaurants",R.drawable.anss_rest));
        categoryAdapter.notifyDataSetChanged();

        // add Clubs category
        categories.add(new Category("Clubs",R.drawable.anss_clubs));
        categoryAdapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds the spinner names from cities, which also drops the placeholder. If the fetch
     * failed or ran offline, cities is empty, the spinner ends up empty and no details load. An
     * existing selection is kept; otherwise the first city is chosen.
     */
    private void refreshCityList(){
        cityNames.clear();
        for(City city:cities){
            cityNames.add(city.getName());
            cityAdapter.notifyDataSetChanged();
        }

        // set the selected city
        if(selectedCity == null && cities.size()>0){
            selectedCity = cities.get(0);
        }

        // load the selected city details
        if(selectedCity != null){
            loadCityDetails();
        }
    }

    /**
     * Refreshes every part of the screen for selectedCity. It is called on first load, on a
     * spinner change and after the map picker returns. It does nothing when no city is chosen.
     */
    private void loadCityDetails(){
        if(selectedCity != null) {

            // animate setting the image
            String image = "melbourne";
            if(selectedCity.getName().contentEquals("Melbourne")){
                image = "melbourne";
            }else if(selectedCity.getName().contentEquals("Singapore")){
                image = "singapore";
            }else if(selectedCity.getName().contentEquals("San Francisco")){
                image = "sanfranscio";
            }
            int id = getResources().getIdentifier(image,"drawable",getPackageName());
            cityImage.setImageResource(id);
            new ScaleAnimator().animateScaleIn(cityImage);

            // The Handler is created on the calling main thread, so the posted runnable runs
            // getMapAsync there, which the map API requires. The worker thread only posts it.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {


                final Runnable r = new Runnable() {
                    public void run() {
                        mapFragment.getMapAsync(FunFactActivity.this);
                    }
                };

                handler.post(r);
            }
            }).start();

            // load the weather and local time details
            new WeatherTask().execute();

            // city title view
            ((TextView)findViewById(R.id.tvCityCountry)).setText(selectedCity.getName() + ", " + selectedCity.getCountry());

            // population view
            ((TextView)findViewById(R.id.tvPopulation)).setText(selectedCity.getPopulation());

            //load fun facts details
            new FunFactsTask().execute();

        }
    }

    /**
     * Called when the map is available. Latitude and longitude are stored as strings and parsed
     * here, and selectedCity is read at callback time, so the marker goes to whichever city is
     * selected when the map arrives.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // mark the selected city and move the camera to it
        LatLng latLng = new LatLng(Double.parseDouble(selectedCity.getLatitude()),Double.parseDouble(selectedCity.getLongitude()));
        googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(selectedCity.getName())).showInfoWindow();
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        // Moves to the same point again at zoom level 14, so the call above only sets the
        // position.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));

    }


    /**
     * Handles the map picker's result. The returned city is matched by name against the loaded
     * list, so selectedCity ends up pointing at the list's own object rather than the deserialized
     * copy.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code shows an error toast. A non-OK result for code 1 does nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                // it should be selected city
                City city = (City) data.getSerializableExtra("city");

                // sync select
                for(City c:cities){
                    if(c.getName().contentEquals(city.getName())){
                        selectedCity = c;
                        // If this moves the spinner to a different position, the spinner fires
                        // onItemSelected, which reloads the details. If the position is unchanged,
                        // no reload happens here.
                        citySpinner.setSelection(cities.indexOf(c));
                        break;
                    }
                }
                Toast.makeText(getApplicationContext(),city.getName() + " Selected",Toast.LENGTH_SHORT).show();

            }
        }else{
            Toast.makeText(getApplicationContext(),"Invalid Request !",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Order matters here: views are bound and the adapters and dialog are set up before the city
     * fetch starts, because the fetch callbacks use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fun_facts);
        initViews();
        setupViews();

        // try to receive city list from server
        NetworkChecker checker = new NetworkChecker(this);
        // When offline, the spinner keeps its placeholder and nothing else loads, because the city
        // fetch is started only here.
        if(checker.isConnected()){
            FetchCitiesTask citiesTask = new FetchCitiesTask();
            citiesTask.execute();
        }else{
            Toast.makeText(getApplicationContext(),R.string.msg_err_connection,Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_funfact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            finish();
        }else if (id == android.R.id.home){
            onBackPressed();
        }

        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, which unregisters the receiver registered here.
        startTimeUpdates();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(timeTickReceiver);
        super.onPause();
    }




    /**
     * Downloads the city list off the main thread and replaces cities with it. Back on the main
     * thread, it rebuilds the spinner.
     */
    private class FetchCitiesTask extends AsyncTask<Void,Void,Void>{
        boolean loaded = false;
        @Override
        protected Void doInBackground(Void... params) {
            // Connectivity is checked again because it may have changed since onPreExecute ran.
            NetworkChecker checker = new NetworkChecker(FunFactActivity.this);
            if(checker.isConnected()){
                ApiClient client = new ApiClient();
                JSONObject response = client.getCities();
                if(response!=null) {
                    try {
                        // Only a status of pass is used. If a field is missing, getString throws
                        // partway through the loop, leaving cities cleared and partly refilled,
                        // and the exception is only printed.
                        if (response.getString("status").contentEquals("pass")) {
                            loaded = true;
                            JSONArray data = response.getJSONArray("data");
                            cities.clear();
                            for (int i = 0; i < data.length(); i++) {
                                // Maps the id, name, address, lat, lon and population fields to
                                // the City constructor in that order, all read as strings.
                                cities.add(new City(data.getJSONObject(i).getString("id"), data.getJSONObject(i).getString("name"), data.getJSONObject(i).getString("address"), data.getJSONObject(i).getString("lat"), data.getJSONObject(i).getString("lon"), data.getJSONObject(i).getString("population")));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Log.i(TAG,"null json");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismisses the dialog even if it was never shown, and refreshCityList runs whatever
            // the outcome.
            progressDialog.dismiss();
            refreshCityList();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // check network
            if(new NetworkChecker(FunFactActivity.this).isConnected()){
                progressDialog.show();
            }else{
                Toast.makeText(getApplicationContext(),R.string.msg_err_connection,Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Fetches current weather for selectedCity and, only if that succeeds, its time zone name.
     * onPostExecute turns both into display text.
     */
    private class WeatherTask extends AsyncTask<Void,Void,Void>{
        String weatherText;
        String zoneName;
        boolean weatherOk = false;
        boolean timeZoneOk = false;
        @Override
        protected Void doInBackground(Void... params) {
            NetworkChecker checker = new NetworkChecker(FunFactActivity.this);
            if(checker.isConnected()){
                ApiClient client = new ApiClient();
                JSONObject response = client.getWeatherByLatLon(selectedCity.getLatitude(), selectedCity.getLongitude());
                if(response!=null){
                    try{
                        // The response code is compared as a string, and only 200 continues. The
                        // first weather entry gives the description and main.temp gives the
                        // temperature, so temp 21.5 with description light rain becomes "21.5°C,
                        // light rain".
                        if(response.getString("cod").contentEquals("200")){
                            JSONObject weather = response.getJSONArray("weather").getJSONObject(0);
                            String description = weather.getString("description");
                            JSONObject main = response.getJSONObject("main");
                            String temperature = main.getString("temp");
                            weatherText = temperature + "\u00B0" + "C, " +  description;
                            weatherOk = true;
                            //load timezone details, retried once

                            JSONObject timeZone = client.getTimeZoneByLatLng(selectedCity.getLatitude(),selectedCity.getLongitude());

                            // The time zone is requested only after the weather succeeds, so a
                            // weather failure also leaves the local time unset. A null reply is
                            // retried exactly once.
                            if(timeZone==null){
                                timeZone = client.getTimeZoneByLatLng(selectedCity.getLatitude(),selectedCity.getLongitude());
                            }

                            // optString with an empty default keeps a missing status from
                            // throwing. Only OK sets timeZoneOk.
                            if(timeZone.optString("status","").contentEquals("OK")){
                                //load timezone name
                                zoneName = timeZone.optString("zoneName");
                                timeZoneOk = true;

                            }else{
                                Log.i("timezone","error");
                            }


                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    Log.i(TAG,"null json");
                }
            }
            return null;
        }
        /**
         * Builds a calendar at the zone's current offset and maps hours 0 to 11 to AM and 12 to 23
         * to PM. For example, 12:30 gives PM and 00:30 gives AM.
         */
        private String getAmPm(String zoneName){
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(getGmtOffset(zoneName)));
            int hours = calendar.get(Calendar.HOUR_OF_DAY);

            String ampm = "AM";
            if (hours > 12) {
                ampm = "PM";
            } else if (hours == 12) {
                ampm = "PM";
            }
            return ampm;
        }

        /**
         * Formats the full weekday name in the device's default locale, at the same offset, so
         * near midnight it can differ from the device's own day.
         */
        private CharSequence getDayName(String zoneName){
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(getGmtOffset(zoneName)));
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
            dayFormat.setTimeZone(calendar.getTimeZone());
            String dayName = dayFormat.format(calendar.getTime());
            return dayName;

        }
        /**
         * Turns a zone name into a fixed offset string valid at this moment, daylight saving
         * included. For +5:30 the offset is 19800000 ms: dividing by 3600000 gives 5 and
         * (19800000/60000)%60 gives 30, so the result is GMT+05:30. For -3:30 both parts come out
         * negative and Math.abs removes the signs, giving GMT-03:30. An unknown name resolves to
         * GMT, giving GMT+00:00.
         */
        private String getGmtOffset(String zoneName) {
            TimeZone zone = TimeZone.getTimeZone(zoneName);
            int offset = zone.getOffset(GregorianCalendar.getInstance(zone).getTimeInMillis());
            String gmtValue = String.format("%02d:%02d", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));
            gmtValue = "GMT" + ((offset >= 0) ? "+" : "-") + gmtValue;
            Log.d("gmtValue",gmtValue);
            return gmtValue;
        }

        public String getLocalTime(String zoneName) {
            // 12-hour clock time in the given zone
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(getGmtOffset(zoneName)));
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);

            // Hours 13 to 23 become 1 to 11, so 15:07 shows as "03:07", and hour 0 shows as 12.
            // Hours 1 to 12 pass through unchanged.
            if (hours > 12) {
                hours -= 12;
            }

            if (hours == 0) {
                hours = 12;
            }

            // DecimalFormat "00" pads to two digits, so 9 hours and 5 minutes give 09:05.
            return new DecimalFormat("00").format(hours) + ":" + new DecimalFormat("00").format(minutes);
        }


        /**
         * Runs on the main thread. A part whose flag is false leaves its view with whatever text
         * it already held.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // All three tasks share this dialog, so the first task to finish hides it while the
            // others may still be running.
            progressDialog.dismiss();

            if(weatherOk){
                TextView weatherTV = (TextView) findViewById(R.id.tvWeather);
                weatherTV.setText(weatherText);
            }

            if(timeZoneOk){
                Log.d("zoneName",zoneName);
                TextView timeTV = (TextView) findViewById(R.id.tvLocalTime);
                // Produces text such as "Monday, 03:07 PM". Each helper reads the clock
                // separately, so the three parts are computed moments apart.
                timeTV.setText(getDayName(zoneName) + ", " + getLocalTime(zoneName) + " " + getAmPm(zoneName));
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // check network
            if(new NetworkChecker(FunFactActivity.this).isConnected()){
                progressDialog.show();
            }else{
                Toast.makeText(getApplicationContext(),R.string.msg_err_connection,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads banks, places and transport lines for selectedCity into the activity's lists.
     * categoryClickListener later passes these lists to other screens.
     */
    private class FunFactsTask extends AsyncTask<Void,Void,Void>{
        private boolean funFactsLoaded = false;

        @Override
        protected Void doInBackground(Void... params) {
        NetworkChecker checker = new NetworkChecker(FunFactActivity.this);
        if(checker.isConnected() && selectedCity!=null){
            // The old lists are cleared here, on the task queue, so a previous city's task that is
            // still adding has finished first.
            FunFactActivity.this.banks.clear();  // old data clear
            places.clear(); // old data clear
            transports.clear(); // old data clear
            ApiClient client = new ApiClient();
            // The three requests run one after another on this thread. The replies are parsed only
            // when all three are non-null.
            JSONObject banks = client.getBanking(selectedCity.getId());
            JSONObject entertainment = client.getEntertainment(selectedCity.getId());
            JSONObject transport = client.getTransport(selectedCity.getId());


            if(banks!=null && (entertainment!=null & transport !=null)){

                // Any status other than pass skips that list, which stays empty after the clear
                // above.
                if(banks.optString("status").contentEquals("pass")){
                    try{
                        JSONArray banksArray = banks.getJSONArray("data");
                        for(int i=0;i<banksArray.length();i++){
                            JSONObject bank = banksArray.getJSONObject(i);
                            // optString returns an empty string for a missing key, so a bank with
                            // absent fields is still added. The entertainment loop below uses
                            // getString, which throws and stops adding at the first incomplete
                            // entry.
                            FunFactActivity.this.banks.add(new Bank(bank.optString("bank_id"),bank.optString("name"),bank.optString("address"),
                                    bank.optString("lat"),bank.optString("lon"),bank.optString("open_hr"),bank.optString("close_hr")));
                        }
                    }catch (JSONException jEx){
                        jEx.printStackTrace();
                    }
                }

                if(entertainment.optString("status").contentEquals("pass")){
                    try {
                        JSONArray entArray = entertainment.getJSONArray("data");
                        for (int i = 0; i < entArray.length(); i++) {
                            JSONObject e = entArray.getJSONObject(i);
                            places.add(new Place(e.getString("name"),e.getString("address"),e.getString("lat"),e.getString("lon"),e.getString("type_name")));
                        }
                    }catch (JSONException jEx){
                        jEx.printStackTrace();
                    }
                }

                if(transport.optString("status").contentEquals("pass")){
                    try {
                        JSONArray transportArray = transport.getJSONArray("data");
                        for (int i = 0; i < transportArray.length(); i++) {
                            JSONObject e = transportArray.getJSONObject(i);
                            FunFactActivity.this.transports.add(new StringHolder(e.optString("name")));
                        }
                    // Set only after the transport list parses. So the success toast depends on
                    // transport alone, whatever happened to banks and places.
                    funFactsLoaded = true;
                    }catch (JSONException jEx){
                        jEx.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared whatever the outcome, which lets the category grid open screens again.
            loadingFunFacts = false;
            progressDialog.dismiss();
            if(funFactsLoaded){
                Toast.makeText(getApplicationContext(),"Received City Fun Facts",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(),"Error while receiving city data !",Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // check network
            if(new NetworkChecker(FunFactActivity.this).isConnected()){
                // The dialog is shown and the loading flag raised before doInBackground starts, so
                // the grid is blocked from this point on.
                progressDialog.show();
                // When offline nothing is cleared, so the previous city's data remains.
                loadingFunFacts = true; // flag for data loading
            }else {
                Toast.makeText(getApplicationContext(), R.string.msg_err_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Draws each Category as a cell with a title and an image. items is the activity's categories
     * list itself, so additions appear after notifyDataSetChanged.
     */
    private class CategoryAdapter extends ArrayAdapter<Category> {

        private Context context;
        private int itemLayout;
        private ArrayList<Category> items;

        public CategoryAdapter(Context context, int itemLayout, ArrayList<Category> items) {
            super(context, itemLayout, items);
            this.context = context;
            this.itemLayout = itemLayout;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = null;
            ViewHolder holder = new ViewHolder(null,null);

            if (v == null) {
                v = LayoutInflater.from(context).inflate(itemLayout, null);
                holder.title = (TextView) v.findViewById(R.id.tvFunFactTitle);
                holder.image = (ImageView) v.findViewById(R.id.ivFunFactImage);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            Category item = items.get(position);
            TextView tvTitle = holder.getTitleView();
            tvTitle.setText(item.getTitle());

            ImageView ivImage= holder.getImageView();
            ivImage.setImageResource(item.getImageResource());
            // The scale-in animation runs every time a cell is drawn, including when the grid
            // redraws after a notify.
            new ScaleAnimator().animateScaleIn(ivImage);


            return v;
        }

        /**
         * Holds a row's two child views, found once at inflation and stored as the row's tag.
         */
        private class ViewHolder {
            TextView title;
            ImageView image;
            public ViewHolder(TextView title, ImageView image) {
                this.title = title;
                this.image = image;
            }

            public TextView getTitleView() {
                return title;
            }

            public ImageView getImageView() {
                return image;
            }
        }

    }

    /**
     * Opens the screen for the tapped category. It is blocked while FunFactsTask is loading or
     * before any city is chosen. Positions follow addCategories, and the type extra counts only
     * the plotted categories: Transport has none, Banks gets 0 and Cafes to Clubs get 1 to 5.
     */
    AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(!loadingFunFacts && selectedCity!=null){
                    Intent plotIntent = new Intent(FunFactActivity.this,FunFactPlotActivity.class);
                    plotIntent.putExtra("currentCity",selectedCity);
                    switch (position){
                        case 0:
                            // Banks
                            plotIntent.putExtra("type",0);
                            // Passes the activity's banks list as a Serializable extra; the list
                            // is empty if no facts were loaded.
                            plotIntent.putExtra("data",banks);
                            startActivity(plotIntent);
                            overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        break;
                        case 1:
                            // Transport
                            String items[] = new String[transports.size()];
                            for (int i=0; i<transports.size(); i++) {
                                StringHolder detail = transports.get(i);
                                Log.i("name",detail.getValue());
                                items[i] = detail.getValue();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(FunFactActivity.this);
                            builder.setTitle("Transports in " + selectedCity.getName())
                                    .setItems(items,null)
                                    .setPositiveButton("Dismiss",null).show();
                        break;
                        case 2:
                            // Cafes
                            plotIntent.putExtra("type",1);
                            ArrayList<Place> cafes = new ArrayList<Place>();
                            for(Place place:places){
                                // contains matches any substring of the type name, so a place
                                // whose type names several kinds appears under each of those
                                // categories.
                                if(place.getTypeName().contains("Cafes")){
                                    cafes.add(place);
                                }
                            }
                            plotIntent.putExtra("data",cafes);
                            startActivity(plotIntent);
                            overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        break;
                        case 3:
                            // Delis
                            plotIntent.putExtra("type",2);
                            ArrayList<Place> delis = new ArrayList<Place>();
                            for(Place place:places){
                                if(place.getTypeName().contains("Delis")){
                                    delis.add(place);
                                }
                            }
                            plotIntent.putExtra("data",delis);
                            startActivity(plotIntent);
                            overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        break;
                        case 4:
                            // Bars
                            plotIntent.putExtra("type",3);
                            ArrayList<Place> bars = new ArrayList<Place>();
                            for(Place place:places){
                                if(place.getTypeName().contains("Bars")){
                                    bars.add(place);
                                }
                            }
                            plotIntent.putExtra("data",bars);
                            startActivity(plotIntent);
                            overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                            break;
                        case 5:
                            // Restaurants
                            plotIntent.putExtra("type",4);
                            ArrayList<Place> rests = new ArrayList<Place>();
                            for(Place place:places){
                                if(place.getTypeName().contains("Restaurants")){
                                    rests.add(place);
                                }
                            }
                            plotIntent.putExtra("data",rests);
                            startActivity(plotIntent);
                            overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                            break;
                        case 6:
                            // Clubs
                            plotIntent.putExtra("type",5);
                            ArrayList<Place> clubs = new ArrayList<Place>();
                            for(Place place:places){
                                if(place.getTypeName().contains("Clubs")){
                                    clubs.add(place);
                                }
                            }
                            plotIntent.putExtra("data",clubs);
                            startActivity(plotIntent);
                            overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                            break;
                    }

            }else{
                Toast.makeText(getApplicationContext(),"Please wait !",Toast.LENGTH_SHORT).show();
            }

        }
    };
}
