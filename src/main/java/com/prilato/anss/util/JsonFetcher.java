/*
 * Fetches a URL with a blocking GET and returns its body parsed as a JSONObject, or null on any
 * failure, so callers test for null instead of catching. Because it blocks on the network, it has
 * to run off Android's main thread.
 */
package com.prilato.anss.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JsonFetcher {

    private static final String TAG = JsonFetcher.class.getSimpleName();

    /**
     * GETs the url and parses the body as a JSON object. Any failure (no connection, an HTTP error
     * or a body that is not a JSON object) gives null.
     */
    public JSONObject getJson(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 15 seconds, which ends in the catch and a
            // null result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with '\n'; line breaks are whitespace in JSON, so the parse
                // is unchanged.
                body.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(body.toString());
        } catch (Exception ex) {
            Log.e(TAG, url + ": " + ex);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
