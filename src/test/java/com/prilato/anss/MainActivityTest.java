/*
 * Robolectric tests that drive MainActivity, and the map and settings screens it opens, against a
 * local HTTP server and device state scripted through AppStart: granted permissions, a location
 * fix with its geocoder result, and the device id. Each test builds the activity, then acts
 * through dialogs, drawer items, clicks and main-looper time. It then polls conditions through
 * AppStart.waitUntil and checks views, default shared preferences, the requests and consents the
 * server recorded, and the intents started. setUp and tearDown own the shared state: a new server
 * per test, and the default time zone set to Melbourne and put back afterwards.
 */
package com.prilato.anss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters: assertArrayEquals compares element by element, and the result arrays
     * passed to onRequestPermissionsResult line up with these indices, so index 2 is always the
     * storage permission.
     */
    private static final String[] ASKED = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The text the tests expect in tvFullAddress and in copied texts: the address() fields joined
     * in order, from address line to country.
     */
    private static final String ADDRESS = "255 Bourke St, Melbourne Victoria 3000 Australia";

    /**
     * Created in setUp and stopped in tearDown. Its requests list holds request URIs and its
     * consents list holds key/value maps, read here under "value" and "udid".
     */
    private StandInServer server;
    /**
     * Captured when JUnit builds the instance, before setUp changes the default, so tearDown can
     * put back the zone the machine had.
     */
    private final TimeZone machineZone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the activity reads and writes, so the tests can see and preset
     * the "iagree" and "iagree_pending" flags.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServers();
        // The id the consent request is expected to carry as "udid". One test overrides it before
        // building the activity.
        AppStart.setAndroidId("a1b2c3d4e5f60789");
        // A new empty list, so geocoder results from an earlier test never reach this one.
        AppStart.DeviceGeocoder.addresses = new ArrayList<>();
        // The device is in Melbourne.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Melbourne"));
    }

    @After
    public void tearDown() {
        server.stop();
        // Restoring here keeps the Melbourne zone from leaking into later test classes that format
        // dates.
        TimeZone.setDefault(machineZone);
    }

    /**
     * Passed to AppStart.setFix as the geocoder result for the fix. Leaving out the address line,
     * locality, admin area, postal code or country would break every ADDRESS comparison.
     */
    private static Address address() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "255 Bourke St");
        address.setLocality("Melbourne");
        address.setAdminArea("Victoria");
        address.setPostalCode("3000");
        address.setCountryName("Australia");
        return address;
    }

    /**
     * A 20000 ms limit. The assertion turns a timeout into a test failure rather than letting the
     * test go on with stale views.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue(AppStart.waitUntil(20000, done));
    }

    /**
     * The cast fails with ClassCastException if the id is not a TextView. toString lets
     * assertEquals compare with plain Strings rather than spans.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A first start with permissions and a fix near Melbourne, once the weather panel is filled. */
    private MainActivity startLocated() throws Exception {
        // Both are set before the activity is built, so its first location round already finds
        // permission and a fix. Compare grantingLocationLooksTheAddressUp, where they arrive later
        // through onRequestPermissionsResult.
        AppStart.grantPermissions(ASKED);
        AppStart.setFix(-37.8136, 144.9631, address());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns only once the time zone field is filled, which the tests treat as the sign that
        // the weather and location panels are complete.
        awaitWeather(activity);
        return activity;
    }

    private static void awaitWeather(MainActivity activity) throws InterruptedException {
        // The expected text is the zone name with the ": " prefix the panel puts before each
        // value.
        await(() -> text(activity, R.id.tvTimeZone).equals(": Australia/Melbourne"));
    }

    /** Clicks a button of the latest framework AlertDialog; its listener runs from the main looper. */
    private static void clickButton(int which) throws InterruptedException {
        // Throws NullPointerException if no AlertDialog has been shown yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Waits at most 300 ms for the main looper to go idle. The result is ignored, so a busy
        // looper only delays the next step.
        AppStart.waitUntil(300, () -> shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * In the agreement dialog, agreeing is the negative button and disagreeing the positive one
     * (see disagreeingClosesTheScreen).
     */
    private static void agree() throws InterruptedException {
        clickButton(DialogInterface.BUTTON_NEGATIVE);
    }

    private static void goOffline(boolean serversToo) {
        // Clearing the active network info makes the activity's connectivity check see no network.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        // When set, this property is what the tests rely on to keep requests from getting an
        // answer even though a network is reported. It is not reset in tearDown.
        if (serversToo) System.setProperty("http.proxyPort", "1");
    }

    /**
     * Matches by substring, so "/data/weather" counts a request whatever query string follows it.
     * The count is taken while holding the list's monitor.
     */
    private long requestsTo(String path) {
        synchronized (server.requests) {
            return server.requests.stream().filter(uri -> uri.contains(path)).count();
        }
    }

    /** The date header's receivers of the minute tick. */
    static long timeTickReceivers() {
        // Counts every registered receiver whose filter has ACTION_TIME_TICK. A receiver left over
        // from an earlier resume would show as 2 instead of 1.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(Intent.ACTION_TIME_TICK)).count();
    }

    /**
     * Runs the drawer item's menu action directly, without opening the drawer.
     */
    private static void selectDrawerItem(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Idling runs whatever the item posted to the main looper, such as showing a dialog or
        // closing the drawer, before the caller checks.
        shadowOf(activity.getMainLooper()).idle();
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Throws NullPointerException if nothing was ever copied, so callers first click a copy
        // action.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Intent chosen(Intent chooser) {
        // Fails unless the started intent is a chooser. It then returns the wrapped EXTRA_INTENT,
        // which the callers check in its place.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void startShowsTheScreenWithTodaysDateAndTheAdSlot() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // first-start agreement dialog and permission request have already happened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The expected subtitle is formatted with the Melbourne default from setUp and the default
        // locale, matching the zone the activity formats in.
        assertEquals(new SimpleDateFormat("EEEE, d MMMM yyyy").format(new Date()),
                activity.getSupportActionBar().getSubtitle().toString());
        RelativeLayout adSlot = (RelativeLayout) activity.findViewById(R.id.adViewContainer);
        // The container's first child must be the ad view the activity inserts at start.
        assertTrue(adSlot.getChildAt(0) instanceof com.facebook.ads.AdView);
    }

    @Test
    public void agreeingStoresTheFlagSendsTheConsentAndAsksForPermissions() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start the agreement appears as the About dialog. Its title carries the
        // version name and code.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About ANSS 1.1.2(12)", shadowOf(dialog).getTitle().toString());

        agree();

        // Waits for both effects. The default true means a missing "iagree_pending" key still
        // counts as pending, so only an explicitly cleared flag passes.
        await(() -> server.consents.size() == 1 && !prefs.getBoolean("iagree_pending", true));
        assertTrue(prefs.getBoolean("iagree", false));
        assertEquals("true", server.consents.get(0).get("value"));
        assertEquals("a1b2c3d4e5f60789", server.consents.get(0).get("udid"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ASKED, request.requestedPermissions);
        // Request code 1 is the code the other tests pass back to onRequestPermissionsResult.
        assertEquals(1, request.requestCode);
    }

    @Test
    public void disagreeingClosesTheScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        clickButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        // The default true means this passes only if false was actually stored.
        assertFalse(prefs.getBoolean("iagree", true));
    }

    @Test
    public void offlineTheAgreementStaysPendingAndComesBackOnResume() throws Exception {
        goOffline(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        // Agreement is given while no network is reported and requests go unanswered.
        agree();
        // The condition is never true, so this just sleeps for 2000 ms and gives the failed send
        // time to finish.
        AppStart.waitUntil(2000, () -> false);
        // The pause and resume make the activity show the agreement again because the flag is
        // still pending, which the new dialog instance proves.
        controller.pause().resume();

        assertTrue(prefs.getBoolean("iagree_pending", false));
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(server.consents.isEmpty());
    }

    @Test
    public void drawerAboutAsksAgainAndARefusedConsentStaysPending() throws Exception {
        // With the pending flag stored as false, the start shows no agreement dialog, as asserted
        // below.
        prefs.edit().putBoolean("iagree_pending", false).commit();
        AppStart.setAndroidId("");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        selectDrawerItem(activity, R.id.nav_about);
        assertEquals("About ANSS 1.1.2(12)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The test expects this id to reach the server as a request that is not recorded as a
        // consent, so the activity puts the flag back to pending.
        agree();

        // The default false means this waits for an explicitly stored true.
        await(() -> prefs.getBoolean("iagree_pending", false));
        assertTrue(requestsTo("action=iagree") > 0);
        assertTrue(server.consents.isEmpty());
    }

    @Test
    public void grantingLocationLooksTheAddressUp() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ASKED, request.requestedPermissions);

        AppStart.grantPermissions(ASKED);
        AppStart.setFix(-37.8136, 144.9631, address());
        // All three granted, in the same order as ASKED.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Robolectric records the permission request but never answers it, so the test delivers
        // the result with the same request code 1.
        activity.onRequestPermissionsResult(1, ASKED, granted);

        awaitWeather(activity);
        assertEquals(ADDRESS, text(activity, R.id.tvFullAddress));
    }

    @Test
    public void denyingLocationWhileGrantingStorageShowsTheDeniedDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        // Both location permissions are denied and storage is granted. Location alone decides that
        // the GPS dialog appears.
        int[] results = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(1, ASKED, results);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS Access Required", shadowOf(dialog).getTitle().toString());
        // The positive button asks again, so a new PermissionsRequest object replaces the first.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void addressAndLocationShowForTheFix() throws Exception {
        MainActivity activity = startLocated();

        // Coordinates are shown with two decimals: -37.8136 becomes "-37.81" and 144.9631 becomes
        // "144.96".
        assertEquals("-37.81", text(activity, R.id.tvLat));
        assertEquals("144.96", text(activity, R.id.tvLon));
        assertEquals(ADDRESS, text(activity, R.id.tvFullAddress));
    }

    @Test
    public void withoutAnAddressTheLookupRetriesUntilOneComes() throws Exception {
        AppStart.grantPermissions(ASKED);
        // A fix with no geocoder address.
        AppStart.setFix(-37.8136, 144.9631, null);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sleeps 1 s. Latitude is still "-" because coordinates are shown only once an address is
        // found.
        AppStart.waitUntil(1000, () -> false);
        assertEquals("-", text(activity, R.id.tvLat));
        // The next round waits five seconds.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        AppStart.setFix(-37.8136, 144.9631, address());
        // Moving the main-looper clock 5 s forward runs the delayed retry, which now finds the
        // address set just above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        awaitWeather(activity);
        assertEquals("-37.81", text(activity, R.id.tvLat));
    }

    @Test
    public void withoutPermissionTheAddressSaysSoAndOffersTheSettings() throws Exception {
        // No permissions are granted through AppStart, so even with a "granted" result the
        // activity finds no location access and shows its no-access dialog.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(1, ASKED, granted);

        await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("has no access to location"));
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        // The rounds that follow every five seconds while location stays denied ask no more.
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AppStart.waitUntil(1000, () -> false);
        }
        assertSame(denied, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Please allow Location Access for ANSS in Settings !", text(activity, R.id.tvFullAddress));
        // Clearing earlier started intents makes getNextStartedActivity return the one the button
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        clickButton(DialogInterface.BUTTON_POSITIVE);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for the app's own package.
        assertEquals("package:com.prilato.anss", settings.getDataString());

        // Back from the settings with location allowed, the next round finds the address.
        controller.pause().stop();
        AppStart.grantPermissions(ASKED);
        AppStart.setFix(-37.8136, 144.9631, address());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitWeather(activity);
        assertEquals(ADDRESS, text(activity, R.id.tvFullAddress));
        // The permission recovery shows no new dialog.
        assertSame(denied, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void weatherPanelFillsFromTheNearestCity() throws Exception {
        // Picasso keeps icons in memory for the whole run; this test wants the download.
        Picasso.with(app).invalidate("http://weather.example/img/w/10d.png");
        MainActivity activity = startLocated();

        assertEquals("18.5\u2103", text(activity, R.id.tvTempCurrent));
        assertEquals("Rain", text(activity, R.id.tvMain));
        assertEquals("light rain", text(activity, R.id.tvDesc));
        assertEquals("Max : 21.2\u2103; Min : 16\u2103", text(activity, R.id.tvMaxMinTemp));
        assertEquals("75% Clouds; 77% Humidity", text(activity, R.id.tvCloudsHumidity));
        assertEquals("Weather Info in Melbourne", text(activity, R.id.tvWeatherInfoHeading));
        assertEquals(": AU", text(activity, R.id.tvCountry));
        assertEquals(": 7001", text(activity, R.id.tvCityId));
        assertEquals(": -37.8136/144.9631", text(activity, R.id.tvLatLon));
        // Sunrise and sunset read as hour:minute, then weekday, day, month and year, in the
        // Melbourne zone set in setUp.
        assertEquals(": 05:55 Wed,16 Dec 2026", text(activity, R.id.tvSunrise));
        assertEquals(": 20:40 Wed,16 Dec 2026", text(activity, R.id.tvSunset));
        // Picasso hands the icon over after a batching delay, so the clock is moved on.
        await(() -> {
            // Each poll moves the main-looper clock 100 ms forward so Picasso's batched delivery
            // can reach the ImageView.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) activity.findViewById(R.id.ivWeatherIcon)).getDrawable() != null;
        });
        // Exactly one download proves the icon came from the server, which the invalidate call
        // above made necessary.
        assertEquals(1, requestsTo("/img/w/10d.png"));
    }

    @Test
    public void offlineTheWeatherTaskShowsNoInternetConnection() throws Exception {
        AppStart.grantPermissions(ASKED);
        AppStart.setFix(-37.8136, 144.9631, address());
        // The server is still reachable, yet no weather request is made: the activity checks
        // connectivity first.
        goOffline(false);
        Robolectric.buildActivity(MainActivity.class).setup();

        // AppStart.texts gathers the texts shown in the latest dialog.
        await(() -> AppStart.texts(ShadowDialog.getLatestDialog()).contains("No Internet Connection"));
        assertEquals(0, requestsTo("/data/weather"));
    }

    @Test
    public void unansweredWeatherRequestsSaySoInsteadOfUpdating() throws Exception {
        AppStart.grantPermissions(ASKED);
        AppStart.setFix(-37.8136, 144.9631, address());
        // The network is still reported, so requests are made but get no answer, and each panel
        // shows its own failure text.
        System.setProperty("http.proxyPort", "1");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        await(() -> text(activity, R.id.tvCloudsHumidity).equals("Unable to get Weather Details !"));
        assertEquals("Unable to get Location Details !", text(activity, R.id.tvSunrise));
    }

    @Test
    public void refreshIconsMenuAndLocateMeRerunTheirTasks() throws Exception {
        final MainActivity activity = startLocated();
        int[] icons = {R.id.ivRefreshWeatherDetails, R.id.ivRefreshLocationDetails, R.id.ivRefreshCurrentAddress};
        // Each icon is checked on its own count: before is taken per icon, so exactly one new
        // weather request must follow each click.
        for (int icon : icons) {
            final long before = requestsTo("/data/weather");
            activity.findViewById(icon).performClick();
            await(() -> requestsTo("/data/weather") == before + 1);
        }

        final long beforeMenu = requestsTo("/data/weather");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        await(() -> requestsTo("/data/weather") == beforeMenu + 1);

        final long beforeDrawer = requestsTo("/data/weather");
        selectDrawerItem(activity, R.id.nav_locateme);
        await(() -> requestsTo("/data/weather") == beforeDrawer + 1);
    }

    @Test
    public void refreshWithoutLocationAsksForPermissions() {
        // Without permissions, each refresh icon requests them again, which shows as a new
        // PermissionsRequest object after every click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int icon : new int[]{R.id.ivRefreshWeatherDetails, R.id.ivRefreshLocationDetails, R.id.ivRefreshCurrentAddress}) {
            ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
            activity.findViewById(icon).performClick();
            assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
        }
    }

    @Test
    public void copyIconsAndLongPressPutTheTextsOnTheClipboard() throws Exception {
        MainActivity activity = startLocated();

        activity.findViewById(R.id.ivCopyAddress).performClick();
        assertEquals(ADDRESS, clipboard());
        assertEquals("Address Copied", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.ivCopyLocationInfo).performClick();
        // The location copy has one "Label : value" line per field, each ending in a newline, and
        // its confirmation is a dialog title rather than a toast.
        assertEquals("Address : " + ADDRESS + "\nCountry : AU\nCityID : 7001\nLat/Lon : -37.8136/144.9631"
                + "\nSunrise : 05:55 Wed,16 Dec 2026\nSunset : 20:40 Wed,16 Dec 2026\nTimeZone : Australia/Melbourne\n", clipboard());
        assertEquals("Location Details Copied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        activity.findViewById(R.id.ivCopyWeatherInfo).performClick();
        assertEquals("Address: " + ADDRESS + "\nCurrent Temperature: 18.5\u2103\nWeather: Rain\nDescription: light rain"
                + "\nClouds & Humidity: 75% Clouds; 77% Humidity\nMax/Min Temp: Max : 21.2\u2103; Min : 16\u2103\n", clipboard());
        assertEquals("Weather Details Copied", ShadowToast.getTextOfLatestToast());

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "other"));
        assertTrue(activity.findViewById(R.id.tvFullAddress).performLongClick());
        assertEquals(ADDRESS, clipboard());
    }

    @Test
    public void viewOnMapMarksTheFixOnALaterStart() throws Exception {
        // Stored so no agreement dialog appears at start in this test.
        prefs.edit().putBoolean("iagree_pending", false).commit();
        MainActivity activity = startLocated();
        activity.findViewById(R.id.btnViewGoogleMap).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurrentLocationMapActivity.class.getName(), intent.getComponent().getClassName());

        // The intent started by the button is handed to the map screen as it stands, so the fix
        // travels in its extras.
        CurrentLocationMapActivity map = Robolectric.buildActivity(CurrentLocationMapActivity.class, intent).setup().get();
        // Idling runs the map-ready callback that adds the marker and moves the camera.
        shadowOf(map.getMainLooper()).idle();
        GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).map;
        assertEquals(1, googleMap.markers.size());
        Marker marker = googleMap.markers.get(0);
        // The marker title is the address plus the two-decimal coordinates, as on the main screen.
        assertEquals(ADDRESS + ", -37.81/144.96", marker.getTitle());
        assertEquals(-37.8136, marker.position.latitude, 1e-9);
        assertEquals(144.9631, googleMap.camera.target.longitude, 1e-9);
        // The camera targets the fix at zoom 14.
        assertEquals(14f, googleMap.camera.zoom, 0f);
        assertEquals(ADDRESS, map.getTitle().toString());
    }

    @Test
    public void drawerPrivacyShowsThePageInADialogOnceLoaded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        selectDrawerItem(activity, R.id.nav_privacy);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The dialog's content view is the WebView itself, and it has loaded the privacy page.
        assertEquals("http://anss.example/privacy/", shadowOf((WebView) content).getLastLoadedUrl());

        // A link in the page opens in the same dialog.
        ((WebView) content).loadUrl("http://anss.example/privacy/terms");
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("http://anss.example/privacy/terms", shadowOf((WebView) content).getLastLoadedUrl());
    }

    @Test
    public void drawerOpensFunFactsSettingsAndShare() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        selectDrawerItem(activity, R.id.nav_funfacts);
        assertEquals(FunFactActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        selectDrawerItem(activity, R.id.nav_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Stored after the drawer action but before SettingsActivity is built, so the checkbox
        // reads true when created.
        prefs.edit().putBoolean("iagree", true).commit();
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertTrue(((CheckBoxPreference) settingsActivity.findPreference("iagree")).isChecked());

        selectDrawerItem(activity, R.id.nav_share);
        Intent share = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text names the app and carries its package id for the store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ANSS"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.prilato.anss"));
    }

    @Test
    public void drawerContactOffersEmailFacebookInstagramAndComingSoon() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        selectDrawerItem(activity, R.id.nav_contact);
        ShadowAlertDialog contact = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Four choices, in order: email, page, photo profile and a not-yet-available entry.
        assertEquals(4, contact.getItems().length);

        contact.clickOnItem(0);
        // The email choice sends a bare mailto URI inside a chooser.
        assertEquals("mailto:", chosen(shadowOf(activity).getNextStartedActivity()).getDataString());
        contact.clickOnItem(1);
        assertEquals("https://www.facebook.com/100000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
        contact.clickOnItem(2);
        assertEquals("https://instagram.com/anss.example", shadowOf(activity).getNextStartedActivity().getDataString());
        contact.clickOnItem(3);
        assertEquals("Coming Soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navHeaderSubtitleOpensTheFacebookPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View subtitle = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvSubtitle);

        subtitle.performClick();
        assertEquals("https://www.facebook.com/100000000000000", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the page's app is installed, the same click switches from the web address to the
        // app's own URI scheme.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        subtitle.performClick();
        assertEquals("fb://page/100000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        // The host draws no frames, so the drawer's slide is stepped by hand.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fabSnackbarOkSendsTheFeedbackEmail() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fab shows a snackbar. Idling lets it appear before its action view is looked up.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(activity.getMainLooper()).idle();
        View ok = activity.findViewById(android.support.design.R.id.snackbar_action);

        ok.performClick();
        Intent email = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("ANSS 1.1.2 (12) User Experience", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"feedback@anss.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With activity checking on, starting an intent that nothing resolves throws, and the
        // activity answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ok.performClick();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseStopsAndResumeRestartsTheGpsUpdates() throws Exception {
        AppStart.grantPermissions(ASKED);
        AppStart.setFix(-37.8136, 144.9631, address());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With permission and fix set, resume has registered GPS updates.
        assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        controller.pause();
        // Pause removes the GPS request and unregisters the minute-tick receiver.
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(0, timeTickReceivers());

        // Two resumes with a pause between them still leave exactly one receiver, so every pause
        // unregisters what the resume before it added.
        controller.resume().pause().resume();
        assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, timeTickReceivers());
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(-37.9);
        moved.setLongitude(145.1);
        // The simulated fix reaches the registered listener. After the refresh, the new latitude
        // -37.9 shows with two decimals as "-37.90".
        shadowOf(manager).simulateLocation(moved);
        final MainActivity activity = controller.get();
        activity.findViewById(R.id.ivRefreshCurrentAddress).performClick();
        await(() -> text(activity, R.id.tvLat).equals("-37.90"));
    }
}
