/*
 * Fetches JSON from one remote API by building GET URLs from each method's arguments and passing
 * them to a shared JsonFetcher. Each method logs a tag, makes one request and returns the
 * fetcher's result unchanged. Methods hold no state between calls, so they can be called in any
 * order.
 */
package com.prilato.anss.util;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

import com.prilato.anss.ApiConstants;

public class ApiClient {

    final String tag = ApiClient.class.getSimpleName();
    private final JsonFetcher httpClient = new JsonFetcher();

    public JSONObject getCities(){
        Log.i(tag, "get_cities");
        JSONObject response = httpClient.getJson("http://api.example/api/main.php?action=get_cities");
        return response;
    }

    public JSONObject getBanking(String cityId) {
        Log.i(tag, "get_banking");
        JSONObject response = httpClient.getJson("http://api.example/api/main.php?action=get_banking&city_id=" + cityId);
        return response;
    }

    public JSONObject getWeatherByLatLon(String lat, String lon) {
        Log.i(tag, "getWeatherByLatLon:" + lat + "/" + lon);
        // ApiConstants.weatherUrl must already contain a query string, because the coordinates are
        // joined with "&" rather than "?".
        JSONObject response = httpClient.getJson(ApiConstants.weatherUrl + "&lat=" + lat + "&lon=" + lon);
        return response;
    }

    public JSONObject iAgree(boolean agreed, String udid, String deviceModel, String deviceName, String appVersion) {
        Log.i(tag, "i_agree");
        // Only spaces are changed in each value, into underscores, so "Pixel 7" is sent as
        // "Pixel_7". The Date string is handled the same way. Every string argument must be
        // non-null because replace is called on it.
        JSONObject response = httpClient.getJson("http://api.example/api/main.php?action=iagree&value=" + agreed + "&udid=" + udid.replace(" ", "_") + "&device_model=" + deviceModel.replace(" ", "_") + "&device_name=" + deviceName.replace(" ", "_") + "&app_version=" + appVersion.replace(" ", "_") + "&time=" + new Date().toString().replace(" ", "_"));
        return response;
    }

    public JSONObject getEntertainment(String cityId) {
        Log.i(tag, "get_entertainment");
        JSONObject response = httpClient.getJson("http://api.example/api/main.php?action=get_entertainment&city_id=" + cityId);
        return response;
    }

    public JSONObject getTimeZoneByLatLng(String lat, String lng) {
        Log.i(tag, "Lat/Lng:" + lat + "/" + lng);
        // lat is appended straight after ApiConstants.timezoneUrl, so that constant must end with
        // the parameter name that takes the latitude.
        JSONObject response = httpClient.getJson(ApiConstants.timezoneUrl + lat + "&lng=" + lng);
        return response;
    }

    public JSONObject getTransport(String cityId) {
        Log.i(tag, "get_transport");
        JSONObject response = httpClient.getJson("http://api.example/api/main.php?action=get_transport&city_id=" + cityId);
        return response;
    }
}
