package com.prilato.anss;

/**
 * Addresses of the weather, time zone and weather icon services that ApiClient and WeatherTask
 * add their parameters to.
 */
public class ApiConstants {

    // Already holds a query, so ApiClient adds lat and lon with '&'.
    public static final String weatherUrl = "http://weather.example/data/weather?units=metric";

    // Ends with the latitude parameter and '=', so the latitude comes right after it.
    public static final String timezoneUrl = "http://timezone.example/v2/get-time-zone?format=json&by=position&lat=";

    // The icon code and ".png" are added to it.
    public static final String weatherIconUrl = "http://weather.example/img/w/";
}
