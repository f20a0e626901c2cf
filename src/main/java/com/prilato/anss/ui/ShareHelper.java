/*
 * The constructor does all the work and keeps no state. It builds a plain-text ACTION_SEND intent
 * whose subject is the app name and whose text points at the store page of the running package.
 */
package com.prilato.anss.ui;

import android.app.Activity;
import android.content.Intent;

import com.prilato.anss.R;

/**
 * Creating one opens the share chooser with a text naming the app and its store link.
 */
public class ShareHelper {

    public ShareHelper(Activity activity) {
        String appName = activity.getString(R.string.app_name);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, appName);
        share.putExtra(Intent.EXTRA_TEXT, "Find your address, location and weather with " + appName
                + ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // The chooser asks every time instead of going straight to a default sharing app.
        activity.startActivity(Intent.createChooser(share, "Share " + appName));
    }
}
