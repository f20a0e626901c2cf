/*
 * Gives static helpers for device identity: a readable name from the build's manufacturer and
 * model strings, and the secure ANDROID_ID setting read through a Context.
 */
package com.prilato.anss.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceUtils {

    /**
     * Returns the consumer friendly device name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The test is case-sensitive. Manufacturer "google" with model "Pixel 7" becomes "Google
        // Pixel 7". When the model already starts with the manufacturer, only the model is used.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    public static String getAndroidId(Context context){
    	return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
    }
    
    /**
     * A letter is upper-cased only at the start or after whitespace. Digits don't clear the flag,
     * so "4g phone" becomes "4G Phone". Null or empty input is returned as it is.
     */
    private static String capitalizeWords(String s) {
        if (TextUtils.isEmpty(s)) return s;
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }
}
