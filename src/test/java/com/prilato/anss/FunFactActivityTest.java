/*
 * Drives FunFactActivity, SelectCityMap and FunFactPlotActivity under Robolectric, with server
 * answers coming from StandInServer through AppStart's proxy. Most tests begin with start(): it
 * holds the AsyncTask queue while the activity lays out, then releases it and waits until
 * Melbourne's details and fun facts are in. Waiting relies on the serial AsyncTask executor:
 * settle() queues empty tasks until the server's request count stops growing. The map, markers,
 * camera and markerClickListener fields read here expose what the app did to each GoogleMap, so
 * tests can drive marker clicks directly.
 */
package com.prilato.anss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.prilato.anss.model.Bank;
import com.prilato.anss.model.City;
import com.prilato.anss.model.Place;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FunFactActivityTest {

    private StandInServer server;
    /**
     * Read when the test object is built, before any test changes the default. tearDown restores
     * it because TimeZone.setDefault holds for the whole JVM.
     */
    private final TimeZone machineZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own StandInServer, set as the HTTP proxy before any activity starts.
        server = AppStart.startServers();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(machineZone);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 20-second timeout fails the test instead of returning false.
        assertTrue(AppStart.waitUntil(20000, done));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(Activity activity) {
        // Idling the main looper first lets pending getMapAsync callbacks run, so markers and
        // camera are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map)).map;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Titles come in the order the markers were added.
        for (Marker marker : map.markers) titles.add(marker.getTitle());
        return titles;
    }

    /** Fun facts as the drawer opens them, once a city's details and fun facts are in. */
    private FunFactActivity start() throws Exception {
        return start(Robolectric.buildActivity(FunFactActivity.class)).get();
    }

    private ActivityController<FunFactActivity> start(ActivityController<FunFactActivity> controller) throws Exception {
        // As on a device, the screen is laid out before the server answers.
        CountDownLatch answer = holdTasks();
        // setup() creates and resumes the activity while the queue is held, so the tasks it starts
        // wait behind the held one.
        controller.setup();
        // Releasing the latch lets the queued tasks run and reach the server.
        answer.countDown();
        awaitCity(controller.get(), "Melbourne, Australia");
        return controller;
    }

    /** Holds the app's task queue until the latch is counted down. */
    private static CountDownLatch holdTasks() {
        final CountDownLatch answer = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time in order, so every task the app queues after
        // this blocking one waits until the latch opens.
        runInBackground(() -> {
            try {
                answer.await();
            } catch (InterruptedException ex) {
                // Runnable cannot throw InterruptedException, so it is rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }, () -> { });
        return answer;
    }

    /** Runs work on the app's task queue, after the tasks queued before it, then done on the main thread. */
    private static void runInBackground(Runnable work, Runnable done) {
        // onPostExecute is delivered through the main looper, so done runs only while waitUntil is
        // running looper tasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                work.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.run();
            }
        }.execute();
    }

    private void awaitCity(FunFactActivity activity, String title) throws InterruptedException {
        // The header changes first; the fun facts come from later requests, which settle waits
        // for.
        await(() -> text(activity, R.id.tvCityCountry).equals(title));
        settle();
        // Checked after settle, so the toast that comes with the fun-facts result has already been
        // shown.
        assertEquals("Received City Fun Facts", ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the tasks queued so far, and those they start, have posted their results. */
    private void settle() throws InterruptedException {
        int before;
        // Each round queues an empty task and waits for its done callback. If the server saw new
        // requests in the meantime, tasks have started more tasks and another round runs. For
        // example, 3 requests before and 5 after repeats the round, while 5 before and 5 after
        // stops it.
        do {
            before = server.requests.size();
            final boolean[] done = {false};
            runInBackground(() -> { }, () -> done[0] = true);
            await(() -> done[0]);
        } while (server.requests.size() != before);
    }

    private static Intent clickCategory(FunFactActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // The click goes through performItemClick with a null view and the position as id; the
        // return value is null when no activity was started.
        grid.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> names(Intent plot) {
        List<String> names = new ArrayList<>();
        for (Object entry : (ArrayList<?>) plot.getSerializableExtra("data")) {
            // Entries that are not a Bank are cast to Place, so a list of any other type fails
            // here.
            names.add(entry instanceof Bank ? ((Bank) entry).getName() : ((Place) entry).getName());
        }
        return names;
    }

    /** The first click on a marker shows its title; the next one opens its details. */
    private static AlertDialog openDetails(GoogleMap map, int marker) {
        map.markerClickListener.onMarkerClick(map.markers.get(marker));
        map.markerClickListener.onMarkerClick(map.markers.get(marker));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int imageOf(Activity activity, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which the tests
        // compare with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void citiesLoadAndTheFirstCityShowsWithItsFunFacts() throws Exception {
        // The device's day is not Melbourne's: 22 or 23 hours behind it, or late there 3 or 4 ahead.
        int melbourneHour = Calendar.getInstance(TimeZone.getTimeZone("Australia/Melbourne")).get(Calendar.HOUR_OF_DAY);
        // Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14, because the Etc zones reverse the sign.
        // For example, at 10:00 in Melbourne under UTC+10 it is 00:00 UTC and 12:00 the previous
        // day at UTC-12, so a weekday taken from the device's own day would be wrong.
        TimeZone.setDefault(TimeZone.getTimeZone(melbourneHour < 21 ? "Etc/GMT+12" : "Etc/GMT-14"));
        FunFactActivity activity = start();

        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // Three cities come from the server, and the first is selected at start.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("San Francisco", spinner.getAdapter().getItem(2));
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("4,936,000", text(activity, R.id.tvPopulation));
        assertEquals("18.5\u00B0C, light rain", text(activity, R.id.tvWeather));
        String localTime = text(activity, R.id.tvLocalTime);
        // The local time reads like "Sunday, 07:45 PM": a weekday, two-digit hours and minutes,
        // then AM or PM.
        assertTrue(localTime, localTime.matches("\\w+, \\d\\d:\\d\\d (AM|PM)"));
        SimpleDateFormat day = new SimpleDateFormat("EEEE", Locale.getDefault());
        day.setTimeZone(TimeZone.getTimeZone("Australia/Melbourne"));
        // The weekday must be Melbourne's, formatted in the default locale; the zone set above
        // makes it differ from the device's own day.
        assertTrue(localTime.startsWith(day.format(new Date())));
        assertEquals(R.drawable.melbourne, imageOf(activity, R.id.ivCityImage));
        GoogleMap map = map(activity);
        assertTrue(titles(map).contains("Melbourne"));
        // The camera is centred on Melbourne's latitude, within 1e-9.
        assertEquals(-37.8136, map.camera.target.latitude, 1e-9);
    }

    @Test
    public void offlineTheConnectionToastShowsAndThePlaceholderStays() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkChecker.isConnected return false.
        shadowOf(manager).setActiveNetworkInfo(null);

        // Built directly instead of through start(), since no server answer is awaited.
        FunFactActivity activity = Robolectric.buildActivity(FunFactActivity.class).setup().get();

        assertEquals("No Internet Connection !", ShadowToast.getTextOfLatestToast());
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // The spinner keeps its single placeholder entry because no city list arrives.
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals("Updating...", spinner.getAdapter().getItem(0));
    }

    @Test
    public void choosingAnotherCityInTheSpinnerReloadsItsDetails() throws Exception {
        FunFactActivity activity = start();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);

        // San Francisco is chosen before Singapore's fun facts are in.
        CountDownLatch answer = holdTasks();
        // With the queue held, Singapore's fun-facts tasks cannot run before San Francisco is
        // chosen.
        spinner.setSelection(1);
        // Only the header is awaited, so Singapore's remaining tasks are still queued behind the
        // held one.
        await(() -> text(activity, R.id.tvCityCountry).equals("Singapore, Singapore"));
        spinner.setSelection(2);
        // On release, Singapore's queued tasks and San Francisco's all run; the checks below
        // require that San Francisco's results are what ends on screen.
        answer.countDown();

        awaitCity(activity, "San Francisco, United States");
        assertEquals("12.3\u00B0C, clear sky", text(activity, R.id.tvWeather));
        assertEquals("873,965", text(activity, R.id.tvPopulation));
        assertEquals(R.drawable.sanfranscio, imageOf(activity, R.id.ivCityImage));
        assertTrue(titles(map(activity)).contains("San Francisco"));
        // The bank list comes from the fun facts of the city chosen last.
        assertEquals(Arrays.asList("Market Street Bank", "Mission Credit Union"), names(clickCategory(activity, 0)));
    }

    @Test
    public void theLocationIconPicksACityOnTheMap() throws Exception {
        FunFactActivity activity = start();

        activity.findViewById(R.id.ivLocation).performClick();
        // The click starts SelectCityMap for a result, and the picker is built here from that
        // intent with its cities extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectCityMap.class.getName(), started.intent.getComponent().getClassName());
        SelectCityMap picker = Robolectric.buildActivity(SelectCityMap.class, started.intent).setup().get();
        GoogleMap map = map(picker);
        // Markers follow the order of the server's city list.
        assertEquals(Arrays.asList("Melbourne", "Singapore", "San Francisco"), titles(map));
        // Tapping the second marker, Singapore, finishes the picker with that City as its result.
        map.markerClickListener.onMarkerClick(map.markers.get(1));

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Singapore", ((City) result.getSerializableExtra("city")).getName());
        // Handing the result back to the first activity moves the spinner to Singapore and reloads
        // its details.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        awaitCity(activity, "Singapore, Singapore");
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("30.4\u00B0C, scattered clouds", text(activity, R.id.tvWeather));
        assertEquals(Arrays.asList("Raffles Place Bank"), names(clickCategory(activity, 0)));
    }

    @Test
    public void categoriesOpenThePlotScreenWithTheirEntries() throws Exception {
        FunFactActivity activity = start();

        // Position 0 is banks, sent as type 0.
        Intent banks = clickCategory(activity, 0);
        assertEquals(FunFactPlotActivity.class.getName(), banks.getComponent().getClassName());
        assertEquals(0, banks.getIntExtra("type", -1));
        assertEquals("Melbourne", ((City) banks.getSerializableExtra("currentCity")).getName());
        assertEquals(Arrays.asList("Collins Street Bank", "Docklands Savings"), names(banks));
        // A place whose type names two categories shows in both.
        String[][] places = {{}, {}, {"Degraves Espresso", "Lygon Deli and Cafe"}, {"Lygon Deli and Cafe"},
                {"Rooftop Bar", "Chapel Street Club"}, {"Flinders Lane Kitchen"}, {"Chapel Street Club"}};
        // places is indexed by grid position. Positions 0 and 1 are empty, because banks are
        // checked above and transport opens a dialog. Each place category sends type position - 1,
        // so position 4 sends type 3.
        for (int position = 2; position <= 6; position++) {
            Intent plot = clickCategory(activity, position);
            assertEquals(position - 1, plot.getIntExtra("type", -1));
            assertEquals(Arrays.asList(places[position]), names(plot));
        }
    }

    @Test
    public void transportListsTheCitysTransports() throws Exception {
        FunFactActivity activity = start();

        // Transport, at position 1, opens a dialog listing the city's transports instead of the
        // plot screen.
        clickCategory(activity, 1);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppStart.texts(dialog).contains("Transports in Melbourne"));
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(3, items.getCount());
        assertEquals("Trams", items.getItem(0).toString());
    }

    @Test
    public void categoryClicksWhileFunFactsLoadAskToWait() throws Exception {
        FunFactActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // Waiting only for the header leaves the fun facts still loading when the grid is clicked.
        await(() -> text(activity, R.id.tvCityCountry).equals("Singapore, Singapore"));

        // No activity starts while the fun facts load.
        assertEquals(null, clickCategory(activity, 0));
        assertEquals("Please wait !", ShadowToast.getTextOfLatestToast());

        // Once they are in, the same click opens Singapore's banks.
        awaitCity(activity, "Singapore, Singapore");
        assertEquals(Arrays.asList("Raffles Place Bank"), names(clickCategory(activity, 0)));
    }

    @Test
    public void menuExitClosesAndTheSubtitleShowsTheDate() throws Exception {
        ActivityController<FunFactActivity> controller = start(Robolectric.buildActivity(FunFactActivity.class));
        FunFactActivity activity = controller.get();
        // The subtitle is today's date in the default zone and locale, formatted as weekday, day,
        // month name and year.
        assertEquals(new SimpleDateFormat("EEEE, d MMMM yyyy").format(new Date()),
                activity.getSupportActionBar().getSubtitle().toString());
        controller.pause();
        // The count is 0 after a pause and 1 after resume, pause and resume again, so each resume
        // registers one receiver and each pause removes it.
        assertEquals(0, MainActivityTest.timeTickReceivers());
        controller.resume().pause().resume();
        assertEquals(1, MainActivityTest.timeTickReceivers());

        // The exit menu item finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.action_exit);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void plotScreenMarksEachBankAndMarkerClicksLeadToDetails() throws Exception {
        // Position 0 opens the plot screen for Melbourne's banks.
        Intent intent = clickCategory(start(), 0);
        FunFactPlotActivity plot = Robolectric.buildActivity(FunFactPlotActivity.class, intent).setup().get();
        GoogleMap map = map(plot);

        assertEquals("Banks in Melbourne", text(plot, R.id.tvTitle));
        assertEquals("Showing 2 Banks", text(plot, R.id.tvSubtitle));
        assertEquals(Arrays.asList("Collins Street Bank", "Docklands Savings"), titles(map));
        // The camera is centred at this longitude at zoom 14.
        assertEquals(144.9483, map.camera.target.longitude, 1e-9);
        assertEquals(14f, map.camera.zoom, 0f);

        AlertDialog dialog = openDetails(map, 0);
        String texts = AppStart.texts(dialog);
        // Each detail line is a label followed directly by its value, with no space between them.
        assertTrue(texts, texts.contains("Collins Street Bank\nAddress:120 Collins St\nOpens:9:30 AM\nCloses:4:00 PM"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent more = shadowOf(plot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // The geo URI puts the bank's coordinates in both the path and q, encodes the comma as %2C
        // and spaces as %20, and sets zoom 16.
        assertEquals("geo:-37.8145,144.9702?q=-37.8145%2C144.9702(Collins%20Street%20Bank)&z=16", more.getDataString());

        // The back icon finishes the plot screen.
        plot.findViewById(R.id.ivBack).performClick();
        assertTrue(plot.isFinishing());
    }

    @Test
    public void placeDetailsShowTheCategoryIcon() throws Exception {
        // Position 4 is bars.
        Intent intent = clickCategory(start(), 4);
        FunFactPlotActivity plot = Robolectric.buildActivity(FunFactPlotActivity.class, intent).setup().get();
        GoogleMap map = map(plot);
        assertEquals("Bars in Melbourne", text(plot, R.id.tvTitle));
        assertEquals("Showing 2 Bars", text(plot, R.id.tvSubtitle));

        // Marker 1 is the second bar, Chapel Street Club.
        AlertDialog dialog = openDetails(map, 1);
        String texts = AppStart.texts(dialog);
        assertTrue(texts, texts.contains("Chapel Street Club\nAddress:400 Chapel St"));
        // The dialog's icon is the bar category's drawable.
        assertEquals(R.drawable.anss_bar, shadowOf(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anEmptyCategoryShowsNoDataAndCloses() throws Exception {
        FunFactActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        awaitCity(activity, "Singapore, Singapore");
        // Position 3 is delis, and Singapore has none.
        Intent delis = clickCategory(activity, 3);

        FunFactPlotActivity plot = Robolectric.buildActivity(FunFactPlotActivity.class, delis).setup().get();
        // Idling lets the plot screen finish its map setup before the toast and finishing are
        // checked.
        map(plot);

        assertEquals("Showing 0 Delis", text(plot, R.id.tvSubtitle));
        assertEquals("No data to show.", ShadowToast.getTextOfLatestToast());
        assertTrue(plot.isFinishing());
    }
}
