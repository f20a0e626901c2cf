/*
 * Runs the whole app once under Robolectric against StandInServer and prints what it ends up
 * showing. Everything the app reads at start is set before the launcher activity is built:
 * permissions, the ANDROID_ID, the time zone, the GPS fix and the geocoder's answer. The public
 * static helpers are shared, and FunFactActivityTest calls startServers, waitUntil and texts.
 * DeviceGeocoder.addresses is static state that setFix writes and every geocoder lookup reads, so
 * it lasts across activities in one run.
 */
package com.prilato.anss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the app the way its host does and plays the device's part: Robolectric creates the
 * application from the manifest and launches the launcher activity, with the location and storage
 * permissions granted, a GPS fix in Melbourne with the geocoder's address for it, the device's
 * clock in Melbourne's time zone, and an ANDROID_ID. The servers are the stand-in in stubs/, reached as the HTTP proxy. When
 * the app's tasks are done it prints the visible texts of the screen and of any open dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started first, so the proxy properties are in place before the app opens any connection.
        StandInServer server = startServers();
        grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setAndroidId("5e1f0c3a9b7d2468");
        // The default time zone is JVM-wide and stays set after this method returns.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Melbourne"));
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "255 Bourke St");
        address.setLocality("Melbourne");
        address.setAdminArea("Victoria");
        address.setPostalCode("3000");
        address.setCountryName("Australia");
        // The fix matches the address above, so the coordinates and the geocoder's answer agree.
        setFix(-37.8136, 144.9631, address);

        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so whichever activity declares the launcher
        // filter is the one started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the first screen is laid
        // out before the wait begins.
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Lets the app's tasks post their results until the screen stays the same for two seconds.
        final String[] screen = {""};
        final long[] changed = {System.currentTimeMillis()};
        waitUntil(30000, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                String now = texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
                if (!now.equals(screen[0])) {
                    screen[0] = now;
                    changed[0] = System.currentTimeMillis();
                }
                // Done once the texts have stayed unchanged for more than 2000 ms; waitUntil still
                // gives up after 30 seconds.
                return System.currentTimeMillis() - changed[0] > 2000;
            }
        });

        System.out.println("=== Screen: " + activity.getClass().getSimpleName() + " ===");
        System.out.print(screen[0]);
        // Only the most recent dialog is looked at, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog ===");
            System.out.print(texts(dialog));
        }
        server.stop();
    }

    /** Starts the stand-in servers and makes them this JVM's HTTP proxy. */
    public static StandInServer startServers() throws Exception {
        // Port 0 is passed, and the port actually used is read back with port().
        StandInServer server = new StandInServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public static void grantPermissions(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public static void setAndroidId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Turns the GPS on with a last known fix at lat/lon, and makes the geocoder answer address. */
    public static void setFix(double lat, double lon, Address address) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is turned on; GpsTracker's last known lookup asks GPS first and finds this fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A null address leaves every lookup answering an empty list.
        DeviceGeocoder.addresses = address == null ? new ArrayList<Address>() : Collections.singletonList(address);
    }

    /** Runs the main looper's tasks one by one, as background tasks post them, until done or timeout. */
    public static boolean waitUntil(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // When the looper is idle, the thread sleeps 20 ms to let background tasks post.
            // Otherwise one task runs and the condition is checked again, so done is seen right
            // after the task that made it true.
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        return true;
    }

    /** The texts that the dialog shows, one a line. */
    public static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    /** The texts of the shown TextViews under view, one a line. */
    public static StringBuilder texts(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited depth first and in order, so the lines follow the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The device's geocoder (named in robolectric.properties): every lookup answers addresses. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The position is ignored, and the copy holds at most maxResults addresses. With one
            // address, maxResults 1 gives that address and maxResults 0 gives an empty list.
            return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
        }
    }

    /** The device's WebView (named in robolectric.properties): each page loads at once, with the client's callbacks. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The success callbacks fire before super records the URL, with no waiting for a real
            // load.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    /** The device has no Google Play services (named in robolectric.properties): binding to them fails. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class DeviceContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // A bind to the Google Play services package returns false without reaching super;
            // every other bind goes through Robolectric's default.
            return !"com.google.android.gms".equals(intent.getPackage()) && super.bindService(intent, connection, flags);
        }
    }
}
