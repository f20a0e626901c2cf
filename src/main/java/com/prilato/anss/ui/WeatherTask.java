/*
 * Fetches the current weather for the device position off the UI thread and fills the weather
 * panel with it. onPreExecute shows the progress bar and blanks the panel. doInBackground checks
 * connectivity and location, then queries a weather service by latitude and longitude and a time
 * zone service, parsing both replies into string fields. onPostExecute reads those fields on the
 * UI thread to fill labels and load the icon, so the fields carry results between the two threads
 * in AsyncTask's fixed call order. The heading's place name comes from LocationTask's static
 * locality.
 */
package com.prilato.anss.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;
import com.prilato.anss.ApiConstants;
import com.prilato.anss.R;
import com.prilato.anss.util.ApiClient;
import com.prilato.anss.util.AppStorage;
import com.prilato.anss.util.GpsTracker;
import com.prilato.anss.util.NetworkChecker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherTask extends AsyncTask<Void, Void, Void> {

    ImageLoader imageLoader;
    /**
     * True only after every value below has been parsed; it alone picks which branch onPostExecute
     * takes.
     */
    boolean dataLoaded = false;
    boolean noLocation = false;
    /**
     * Turned false when the device reports no connection; no service call is made in that case.
     */
    boolean hasInternet = true;
    /**
     * These default to empty strings, so a partly filled response never leaves null text behind,
     * though they are shown only when dataLoaded is true.
     */
    String temperature = "";
    String description = "";
    String iconUrl;
    String main = "";
    String tempRange = "";
    String cloudsHumidity = "";
    String country = "";
    String cityId = "";
    String sunrise = "";
    String sunset = "";
    Context context;
    View view;
    GpsTracker locationProvider;
    private static final String TAG = WeatherTask.class.getSimpleName();
    ProgressBar progressBar;
    /**
     * Time zone ID from the time zone service, used both to localise sunrise and sunset times and
     * as the shown zone label.
     */
    String zoneName = "";
    /**
     * Decimal text of the tracker's coordinates, passed unchanged to both service calls.
     */
    String latText, lonText;
    NetworkChecker networkChecker;
    /**
     * Looks for a locally stored copy of the weather icon, keyed by its URL.
     */
    AppStorage fileCache;

    /**
     * Reads position from its own new GpsTracker, not the caller's, and initialises the shared
     * ImageLoader singleton with its default configuration on each construction.
     */
    public WeatherTask(Context con, ProgressBar bar, View v) {
        context = con;
        progressBar = bar;
        view = v;
        locationProvider = new GpsTracker(context);
        networkChecker = new NetworkChecker(context);
        fileCache = new AppStorage(context);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    /**
     * Fills the result fields in a fixed order and returns null, since results travel through the
     * fields and not the return value.
     */
    @Override
    protected Void doInBackground(Void... params) {

        if (networkChecker.isConnected()) {
            if (!locationProvider.canGetLocation()) {
                noLocation = true;
            } else {
                latText = String.valueOf(locationProvider.getLatitude());
                lonText = String.valueOf(locationProvider.getLongitude());

                ApiClient client = new ApiClient();
                try {
                    final JSONObject jsonObject = client.getWeatherByLatLon(latText, lonText);

                    // The code is compared as text, so a reply with any other code, or no reply at
                    // all, leaves dataLoaded false.
                    if (jsonObject != null && jsonObject.getString("cod").contentEquals("200")) {
                        cityId = jsonObject.getString("id");
                        // Retry the time zone request once if it returned nothing

                        JSONObject timezoneObject = client.getTimeZoneByLatLng(latText, lonText);
                        // A second request is made only when the first returned null.
                        if (timezoneObject == null) {
                            timezoneObject = client.getTimeZoneByLatLng(latText, lonText);
                        }
                        // optString with an empty default makes a missing status count the same as
                        // a failed one.
                        if (timezoneObject.optString("status", "").contentEquals("OK")) {
                            zoneName = timezoneObject.optString("zoneName");
                            // Java maps an ID it does not recognise to GMT rather than failing.
                            TimeZone tZone = TimeZone.getTimeZone(zoneName);

                            JSONObject sysObj = jsonObject.getJSONObject("sys");
                            country = sysObj.getString("country");


                            // Weekday and standalone month abbreviations in English, day of month
                            // without padding, four-digit year, all rendered in the place's zone.
                            SimpleDateFormat format = new SimpleDateFormat("EEE,d LLL yyyy", Locale.US);
                            format.setTimeZone(tZone);

                            // Sunrise and sunset come as Unix seconds.
                            int sunriseSeconds = sysObj.getInt("sunrise");
                            int sunsetSeconds = sysObj.getInt("sunset");

                            // The 1000L makes the product long; current epoch seconds times 1000
                            // exceed the int maximum of 2,147,483,647.
                            Date sunriseDate = new Date(sunriseSeconds * 1000L);
                            Date sunsetDate = new Date(sunsetSeconds * 1000L);

                            // A calendar in the place's zone makes HOUR_OF_DAY and MINUTE local to
                            // that place; with zone UTC, 18000 seconds gives 05:00.
                            Calendar calendarSet = Calendar.getInstance(tZone);
                            calendarSet.setTime(sunriseDate);

                            // Hours and minutes are zero-padded to two digits; converting the
                            // parsed HTML back to a String drops the small-text styling, leaving
                            // plain text.
                            sunrise = "" + Html.fromHtml("<small>" + String.format("%02d", calendarSet.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendarSet.get(Calendar.MINUTE)) + " " + format.format(calendarSet.getTime()) + "</small>");
                            // The same calendar is reused, so sunset must be read after sunrise
                            // has been formatted.
                            calendarSet.setTime(sunsetDate);
                            sunset = "" + Html.fromHtml("<small>" + String.format("%02d", calendarSet.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendarSet.get(Calendar.MINUTE)) + " " + format.format(calendarSet.getTime()) + "</small>");


                            JSONArray weatherArray = jsonObject.getJSONArray("weather");

                            // Only the first weather entry is shown, even when the reply lists
                            // several.
                            JSONObject weatherObj = weatherArray.getJSONObject(0);

                            // The icon code plus ".png" forms the URL, which also serves as the
                            // local cache key.
                            iconUrl = ApiConstants.weatherIconUrl + weatherObj.optString("icon") + ".png";

                            description = weatherObj.getString("description");
                            main = weatherObj.optString("main");


                            JSONObject mainObj = jsonObject.getJSONObject("main");
                            temperature = mainObj.getString("temp");

                            // Both limits get the degree Celsius sign appended, matching the
                            // current temperature label.
                            tempRange = "Max : " + mainObj.getString("temp_max") + "\u2103; " + "Min : " + mainObj.getString("temp_min") + "\u2103";

                            String humidity = mainObj.getString("humidity");

                            JSONObject cloudObj = jsonObject.getJSONObject("clouds");
                            // The clouds value is a percentage of sky covered, joined with
                            // humidity into one label.
                            cloudsHumidity = cloudObj.getString("all") + "% Clouds; " + humidity + "% Humidity";


                            // Set last, so an exception at any earlier step leaves every value
                            // label unfilled in onPostExecute.
                            dataLoaded = true;

                        } else {
                            // dataLoaded stays false here, so the panel shows the failure
                            // messages.
                            Log.i("timezone", "error");
                        }

                    }


                } catch (Exception ex) {
                    // A missing JSON key or failed request lands here; fields set before the
                    // failure stay filled but go unused because dataLoaded is still false.
                    ex.printStackTrace();
                }

            }
        } else {
            // hasInternet starts true, so it ends false exactly when the device was offline.
            hasInternet = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        progressBar.setVisibility(View.GONE);

        // When offline dataLoaded is also false, so this dialog appears along with the failure
        // texts below.
        if (!hasInternet) {
            new android.support.v7.app.AlertDialog.Builder(context)
                    .setMessage("Enable Mobile Data or connect to WiFi.")
                    .setTitle("No Internet Connection")
                    .setPositiveButton("Ok", null)
                    .show();
        }

        // When this is false, the two "Updating..." placeholders from onPreExecute are replaced by
        // messages that the details could not be had.
        if (dataLoaded) {

//          Reset texts for labels

            ((TextView) view.findViewById(R.id.tvCountryHeader)).setText("Country");
            ((TextView) view.findViewById(R.id.tvCityHeader)).setText("CityID");
            ((TextView) view.findViewById(R.id.tvLatLonHeader)).setText("Lat/Lon");
            ((TextView) view.findViewById(R.id.tvSunriseHeader)).setText("Sunrise");
            ((TextView) view.findViewById(R.id.tvSunsetHeader)).setText("Sunset");
            ((TextView) view.findViewById(R.id.tvTimeZoneHeader)).setText("Time Zone");


            ((TextView) view.findViewById(R.id.tvMain)).setText(main);

            ((TextView) view.findViewById(R.id.tvTempCurrent)).setText(temperature + "\u2103");


            ((TextView) view.findViewById(R.id.tvDesc)).setText(description);
            ((TextView) view.findViewById(R.id.tvCloudsHumidity)).setText(cloudsHumidity);

            ((TextView) view.findViewById(R.id.tvWeatherInfoHeading)).setText("Weather Info" + LocationTask.getLocalitySuffix());
            ((TextView) view.findViewById(R.id.tvMaxMinTemp)).setText(tempRange);


            //Loads the icon into the ImageView from the server, or from the file stored locally.
            if (!fileCache.getDataFile(iconUrl).exists()) {

                // No stored copy exists, so the icon is loaded from the network.
                Picasso.with(context)
                        .load(iconUrl)
                        .into(((ImageView) view.findViewById(R.id.ivWeatherIcon)));
            } else {
                // The stored file is loaded instead, avoiding a network request.
                Picasso.with(context)
                        .load(fileCache.getDataFile(iconUrl))
                        .into(((ImageView) view.findViewById(R.id.ivWeatherIcon)));
            }

            ((TextView) view.findViewById(R.id.tvCountry)).setText(": " + country);
            ((TextView) view.findViewById(R.id.tvCityId)).setText(": " + cityId);
            ((TextView) view.findViewById(R.id.tvLatLon)).setText(": " + locationProvider.getLatitude() + "/" + locationProvider.getLongitude());
            ((TextView) view.findViewById(R.id.tvSunrise)).setText(": " + sunrise);
            ((TextView) view.findViewById(R.id.tvSunset)).setText(": " + sunset);

            ((TextView) view.findViewById(R.id.tvTimeZone)).setText(": " + zoneName);


        } else {
            ((TextView) view.findViewById(R.id.tvSunrise)).setText("Unable to get Location Details !");
            ((TextView) view.findViewById(R.id.tvCloudsHumidity)).setText("Unable to get Weather Details !");
        }

        super.onPostExecute(aVoid);
    }

    @Override
    protected void onPreExecute() {
        // Shown here and hidden first in onPostExecute, whichever branch follows.
        progressBar.setVisibility(View.VISIBLE);
        //Show Off a Loading State through dummy texts.
        ((TextView) view.findViewById(R.id.tvSunrise)).setText("Updating...");
        ((TextView) view.findViewById(R.id.tvCountry)).setText("");
        ((TextView) view.findViewById(R.id.tvCityId)).setText("");
        ((TextView) view.findViewById(R.id.tvLatLon)).setText("");
        ((TextView) view.findViewById(R.id.tvSunset)).setText("");
        ((TextView) view.findViewById(R.id.tvTimeZone)).setText("");

        ((TextView) view.findViewById(R.id.tvCloudsHumidity)).setText("Updating...");
        ((TextView) view.findViewById(R.id.tvMain)).setText("");
        ((TextView) view.findViewById(R.id.tvTempCurrent)).setText("");

        ((TextView) view.findViewById(R.id.tvDesc)).setText("");
        ((TextView) view.findViewById(R.id.tvWeatherInfoHeading)).setText("");
        ((TextView) view.findViewById(R.id.tvMaxMinTemp)).setText("");


        ((ImageView) view.findViewById(R.id.ivWeatherIcon)).setImageDrawable(null);
        super.onPreExecute();
    }
}
