/*
 * Runs the main screen: a drawer menu, cards for address, location and weather with refresh and
 * copy icons, and an agreement dialog. onCreate inflates the nav header, binds views, creates the
 * GpsTracker and calls loadLocation. That loads the preferences and taps the address refresh icon,
 * which starts a LocationTask or requests permissions; a granted result taps the address view to
 * start one. onResume shows the agreement dialog while its pending flag is set, then starts the
 * minute ticker and location tracking, and onPause stops both. Agreeing sends consent through
 * ConsentTask, which clears the pending flag only on a passing reply.
 */
package com.prilato.anss;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilato.anss.ui.AdLoader;
import com.prilato.anss.ui.DateHeader;
import com.prilato.anss.ui.LocationTask;
import com.prilato.anss.ui.ShareHelper;
import com.prilato.anss.ui.WeatherTask;
import com.prilato.anss.util.ApiClient;
import com.prilato.anss.util.ClipboardHelper;
import com.prilato.anss.util.DeviceUtils;
import com.prilato.anss.util.EmailHelper;
import com.prilato.anss.util.GpsTracker;
import com.prilato.anss.util.NetworkChecker;
import com.prilato.anss.util.SocialLinkHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Log tag for the permission-grant messages in onRequestPermissionsResult.
     */
    private static final String TAG = MainActivity.class.getSimpleName();


    /**
     * The pattern always gives two decimals and no required integer digit, so 0.5 formats as ".50"
     * and 12.345 as "12.35" (DecimalFormat rounds half-even by default).
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.00");

    /**
     * The lat and lon views are handed to LocationTask to fill. mapClickListener reads them back
     * as text for the map screen.
     */
    private TextView latView, lonView, subtitleView;
    private ProgressBar progressBar;

    /**
     * Created in bindListeners, started in onResume and stopped in onPause. Its canGetLocation
     * result decides whether a refresh runs or permissions are requested.
     */
    private GpsTracker locationTracker;



    /**
     * Besides taking user taps, refreshAddressIcon is clicked from code by loadLocation, so it is
     * the shared entry point for fetching the address.
     */
    private ImageView refreshAddressIcon, copyAddressIcon, refreshLocationIcon, copyLocationIcon, refreshWeatherIcon, copyWeatherIcon;
    private Button mapButton;
    private TextView addressView;



    /**
     * Assigned only in loadLocation. The agreement dialog, ConsentTask and onResume all use them,
     * so loadLocation has to run before any of those.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * In the shown code, locationGranted is only ever set to true: by a permission check, a
     * permission result, or a successful canGetLocation. agreementShowing stops onResume from
     * stacking a second agreement dialog on top of one already open.
     */
    private boolean storageGranted = false, allGranted = false, locationGranted = false, agreementShowing = false;


    /**
     * Loads the URL in a WebView that isn't attached to any window yet, showing a cancelable
     * progress dialog while pages load. The WebView is put into its own Dialog the first time a
     * page finishes.
     */
    private void showWebPage(String url) {
        final WebView webView = new WebView(this);
        // Shown on every page start and dismissed on finish or error. Cancelling it destroys the
        // WebView.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait !");
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                webView.destroy();
            }
        });

        // Captured so the anonymous WebView callbacks can reach the activity for progress and
        // toasts.
        final Activity activity = this;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            // A page progress of 0 to 100 is scaled to the window's 0 to 10000 range, so 50
            // becomes 5000.
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // On an error, the loading dialog is closed and a toast shows the error description.
            // This callback opens no page dialog.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            // The page is shown only after it has finished loading, so a partly rendered page
            // never appears. A link followed in the page loads in the dialog already showing it.
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
                if (webView.getParent() == null) {
                    final Dialog dialog = new Dialog(MainActivity.this);
                    dialog.setContentView(webView);
                    dialog.show();
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();
            }
        });

        // Starting the load fires onPageStarted, which shows the progress dialog. Nothing else
        // appears until the page finishes.
        webView.loadUrl(url);
    }


    /**
     * Runs on every onResume, so each resume builds a new AdLoader on the window's root view. The
     * placement id comes from string resources.
     */
    private void loadBannerAd() {
        AdLoader adLoader = new AdLoader(MainActivity.this, getWindow().getDecorView().getRootView());
        adLoader.loadAd(getString(R.string.placementid_banner));
    }

    /**
     * onResume sets its checked item back to the locate-me entry.
     */
    NavigationView navigationView;


    /**
     * Tapping the address view starts a LocationTask without checking canGetLocation.
     * onRequestPermissionsResult also triggers this listener by code once location is granted.
     */
    OnClickListener addressClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new LocationTask(MainActivity.this, progressBar, latView, lonView, addressView, getWindow().getDecorView(), locationTracker).execute();
        }
    };


    /**
     * Refreshes only when the tracker can deliver a location, which records location as granted.
     * Otherwise it asks for the permissions again.
     */
    OnClickListener refreshAddressListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (locationTracker.canGetLocation()) {
                locationGranted = true;
                new LocationTask(MainActivity.this, progressBar, latView, lonView, addressView, getWindow().getDecorView(), locationTracker).execute();
            } else {
                requestLocationPermissions();
            }
        }
    };

    /**
     * Starts the same WeatherTask as the weather refresh icon, with the same permission fallback.
     */
    OnClickListener refreshLocationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (locationTracker.canGetLocation()) {
                new WeatherTask(MainActivity.this, progressBar, getWindow().getDecorView()).execute();
            } else {
                requestLocationPermissions();
            }
        }
    };

    OnClickListener refreshWeatherListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (locationTracker.canGetLocation()) {
                new WeatherTask(MainActivity.this, progressBar, getWindow().getDecorView()).execute();
            } else {
                requestLocationPermissions();
            }
        }
    };

    OnClickListener copyAddressListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The trimmed address text is copied. The toast appears only when the helper reports
            // that the copy succeeded.
            if (ClipboardHelper.copyToClipboard(MainActivity.this, addressView.getText().toString().trim())) {
                Toast.makeText(getApplicationContext(), "Address Copied", Toast.LENGTH_SHORT).show();
            }
        }
    };

    OnClickListener copyLocationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The views are looked up on each click because they aren't bound as fields. Each line
            // is a label followed by the view's current text, ending in a newline.
            String data = "Address : " + ((TextView) findViewById(R.id.tvFullAddress)).getText().toString() + "\nCountry " + ((TextView) findViewById(R.id.tvCountry)).getText().toString() + "\nCityID " + ((TextView) findViewById(R.id.tvCityId)).getText().toString() + "\nLat/Lon " + ((TextView) findViewById(R.id.tvLatLon)).getText().toString() + "\nSunrise " + ((TextView) findViewById(R.id.tvSunrise)).getText().toString() + "\nSunset " + ((TextView) findViewById(R.id.tvSunset)).getText().toString() + "\nTimeZone " + ((TextView) findViewById(R.id.tvTimeZone)).getText().toString() + "\n";
            if (ClipboardHelper.copyToClipboard(MainActivity.this, data)) {
                Toast.makeText(getApplicationContext(), "Location Details Copied", Toast.LENGTH_SHORT).show();
                // The dialog repeats exactly the text that was copied, so the user can see what
                // went to the clipboard.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Location Details Copied")
                        .setMessage(data)
                        .setPositiveButton("Ok", null)
                        .show();
            }
        }
    };

    OnClickListener copyWeatherListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the weather summary the same way, using labels and the current text of the
            // weather views.
            String data = "Address: " + ((TextView) findViewById(R.id.tvFullAddress)).getText().toString() + "\nCurrent Temperature: " + ((TextView) findViewById(R.id.tvTempCurrent)).getText().toString() + "\nWeather: " + ((TextView) findViewById(R.id.tvMain)).getText().toString() + "\nDescription: " + ((TextView) findViewById(R.id.tvDesc)).getText().toString() + "\nClouds & Humidity: " + ((TextView) findViewById(R.id.tvCloudsHumidity)).getText().toString() + "\nMax/Min Temp: " + ((TextView) findViewById(R.id.tvMaxMinTemp)).getText().toString() + "\n";
            if (ClipboardHelper.copyToClipboard(MainActivity.this, data)) {
                Toast.makeText(getApplicationContext(), "Weather Details Copied", Toast.LENGTH_SHORT).show();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Weather Details Copied")
                        .setMessage(data)
                        .setPositiveButton("Ok", null)
                        .show();
            }
        }
    };

    OnLongClickListener addressLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press. Returning false leaves it unconsumed when
            // the copy fails.
            if (ClipboardHelper.copyToClipboard(MainActivity.this, addressView.getText().toString().trim())) {
                Toast.makeText(getApplicationContext(), "Address Copied", Toast.LENGTH_SHORT).show();
                return true;
            } else {
                return false;
            }
        }
    };



    OnClickListener subtitleClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes both the page id and the page URL resources to the helper.
            SocialLinkHelper.open(MainActivity.this, getString(R.string.facebook_page_id), getString(R.string.facebook_page_url));
        }
    };

    OnClickListener mapClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Until some path has set locationGranted, tapping the map button does nothing.
            if (locationGranted) {
                Intent i = new Intent(MainActivity.this, CurrentLocationMapActivity.class);

                i.putExtra("locationName", addressView.getText().toString());
                // The "weatherString" extra carries the displayed lat and lon texts joined by a
                // slash, for example "12.34/56.78".
                i.putExtra("weatherString", latView.getText().toString() + "/" + lonView.getText().toString());
                // The coordinates are the tracker's current values as numbers, not the displayed
                // text.
                i.putExtra("lat", locationTracker.getLatitude());
                i.putExtra("lon", locationTracker.getLongitude());
                startActivity(i);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    };




    /**
     * Must run after navHeader is inflated, because subtitleView is looked up inside the header
     * rather than the content layout.
     */
    private void bindViews() {

        addressView = (TextView) findViewById(R.id.tvFullAddress);
        copyAddressIcon = (ImageView) findViewById(R.id.ivCopyAddress);
        copyLocationIcon = (ImageView) findViewById(R.id.ivCopyLocationInfo);
        copyWeatherIcon = (ImageView) findViewById(R.id.ivCopyWeatherInfo);
        refreshAddressIcon = (ImageView) findViewById(R.id.ivRefreshCurrentAddress);
        refreshLocationIcon = (ImageView) findViewById(R.id.ivRefreshLocationDetails);
        refreshWeatherIcon = (ImageView) findViewById(R.id.ivRefreshWeatherDetails);


        latView = (TextView) findViewById(R.id.tvLat);
        lonView = (TextView) findViewById(R.id.tvLon);


        mapButton = (Button) findViewById(R.id.btnViewGoogleMap);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        subtitleView = (TextView) navHeader.findViewById(R.id.tvSubtitle);
    }

    /**
     * Must follow bindViews, since it wires listeners onto the bound fields. The tracker is
     * created here so the listeners and onResume have one to use.
     */
    private void bindListeners() {

        locationTracker = new GpsTracker(MainActivity.this);

        mapButton.setOnClickListener(mapClickListener);
        subtitleView.setOnClickListener(subtitleClickListener);

        addressView.setOnLongClickListener(addressLongClickListener);
        addressView.setOnClickListener(addressClickListener);

        copyAddressIcon.setOnClickListener(copyAddressListener);
        copyLocationIcon.setOnClickListener(copyLocationListener);
        copyWeatherIcon.setOnClickListener(copyWeatherListener);
        refreshAddressIcon.setOnClickListener(refreshAddressListener);
        refreshLocationIcon.setOnClickListener(refreshLocationListener);
        refreshWeatherIcon.setOnClickListener(refreshWeatherListener);


    }

    /**
     * Called from the toolbar refresh action. When location isn't granted it requests permissions,
     * and a granted result then taps the address view itself.
     */
    private void refresh() {
        try {
            if (locationGranted) {
                progressBar.setVisibility(View.VISIBLE);


                loadLocation();


            } else {
                requestLocationPermissions();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception thrown on this path shows a generic error toast instead of
            // propagating.
            Toast.makeText(getApplicationContext(), "Error !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the default preferences and a fresh editor, then taps the address refresh icon so
     * the fetch goes through refreshAddressListener's permission check. A failure here shows a
     * toast.
     */
    private void loadLocation() {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            prefsEditor = prefs.edit();
            refreshAddressIcon.performClick();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Oops! Something went wrong !", Toast.LENGTH_SHORT).show();
        }
    }

    // Reports the user's agreement and clears the pending flag once the server accepts it.
    private class ConsentTask extends AsyncTask<Void, Void, Void> {


        /**
         * agreed is the value sent to the server. accepted is set in the background step and read
         * in onPostExecute on the main thread, and stays false unless the reply passes.
         */
        boolean agreed, accepted = false;

        public ConsentTask(boolean agreed) {
            this.agreed = agreed;
        }

        /**
         * Runs on the background thread through doInBackground. It sends the agreement, the
         * Android ID, the device model and name, and a fixed build label. A null reply, a missing
         * status key (JSONException) or any status other than "pass" leaves accepted false.
         */
        protected Void fetchConsent(Void... voids) {

            ApiClient apiClient = new ApiClient();
            JSONObject jsonObject = apiClient.iAgree(agreed, DeviceUtils.getAndroidId(MainActivity.this), Build.MODEL, DeviceUtils.getDeviceName(), "1.1.2_12");
            if (jsonObject != null) {
                try {
                    if (jsonObject.getString("status").contentEquals("pass")) {
                        accepted = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        /**
         * The pending flag is written as the inverse of accepted and committed synchronously. A
         * rejected or failed send therefore makes the next onResume show the agreement dialog
         * again.
         */
        protected void handleConsentResult(Void results) {
            super.onPostExecute(results);
            if (accepted) {
                prefsEditor.putBoolean(getString(R.string.iagree_pending), false);
            } else {
                prefsEditor.putBoolean(getString(R.string.iagree_pending), true);
            }
            prefsEditor.commit();
        }

        /**
         * Delegates to fetchConsent, so the network call stays off the main thread.
         */
        @Override
        protected Void doInBackground(Void[] params) {
            return fetchConsent(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleConsentResult(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // When offline, the pending flag is committed as true before the task runs. The task
            // still executes afterwards.
            if (!new NetworkChecker(MainActivity.this).isConnected()) {
                prefsEditor.putBoolean(getString(R.string.iagree_pending), true);
                prefsEditor.commit();
            }
            super.onPreExecute();
        }
    }

    /**
     * The positive button is labelled "I Disagree" and the negative "I Agree", so each label's
     * handler is attached to that button role. The dialog can't be dismissed without choosing.
     */
    private void showAgreementDialog() {
        // Set before the dialog shows, so an onResume while it is open won't open another.
        agreementShowing = true;
        new AlertDialog.Builder(this)
                .setTitle("About " + getApplicationInfo().loadLabel(getPackageManager()).toString() + " 1.1.2(12)")

                .setMessage(R.string.about_message)
                .setPositiveButton("I Disagree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disagreeing stores not-agreed with pending true, then finishes the
                        // activity, so the dialog comes back on the next launch.
                        prefsEditor.putBoolean(getString(R.string.iagree), false);
                        prefsEditor.putBoolean(getString(R.string.iagree_pending), true);
                        prefsEditor.commit();
                        MainActivity.this.finish();
                        agreementShowing = false;
                    }
                })
                .setNegativeButton("I Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefsEditor.putBoolean(getString(R.string.iagree), true);
                        prefsEditor.commit();
                        // The agreement is stored locally at once. The pending flag is cleared
                        // only later, by ConsentTask, once the server accepts.
                        new ConsentTask(true).execute();
                        agreementShowing = false;
                        // After agreeing, the flow moves straight on to the location permission
                        // request.
                        requestLocationPermissions();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * On API levels below 23 this does nothing, because permissions are granted at install there.
     * Either location permission already held sets locationGranted. For example, with fine denied
     * and coarse held, locationGranted becomes true but fine is still requested.
     */
    private void requestLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissionsNeeded = new ArrayList<String>();

            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_DENIED)
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            else locationGranted = true;

            if ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_DENIED)
                permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            else locationGranted = true;

            if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_DENIED)
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            else storageGranted = true;

            if (locationGranted && storageGranted) allGranted = true;

            // When nothing is missing, no request is made and onRequestPermissionsResult won't
            // run, so this path starts no address refresh by itself.
            if (permissionsNeeded.size() > 0)
                askForPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]));
        }
    }

    /**
     * Shown when a permission result grants no location permission. "Grant Access" asks again;
     * "Exit" finishes the activity and ends the process.
     */
    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(MainActivity.this)

                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("GPS Access Required")
                .setMessage("This application will not function unless location access is granted !")
                .setPositiveButton("Grant Access", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestLocationPermissions();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                        System.exit(0);
                    }
                })
                .setCancelable(false)
                .show();
    }



    /**
     * Holds the receiver most recently registered by startTimeTicker, so onPause unregisters that
     * same instance. Each onResume registers a new one.
     */
    private BroadcastReceiver timeTickReceiver;

    /**
     * Shows the date at once and then again on every minute tick. ACTION_TIME_TICK is delivered
     * only to receivers registered in code, not ones declared in the manifest. onPause
     * unregisters the receiver.
     */
    private void startTimeTicker() {
        try {
            DateHeader dateHeader = new DateHeader();
            dateHeader.showDate(getSupportActionBar());
            this.registerReceiver(timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DateHeader dateHeader = new DateHeader();
                    dateHeader.showDate(getSupportActionBar());
                }
            }, new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Request code 1 is the case handled in onRequestPermissionsResult. Any other code falls
     * through to the superclass there.
     */
    public void askForPermissions(String[] permissionsToAsk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsToAsk, 1);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_privacy) {
            String privacyUrl = "http://anss.example/privacy/";
            showWebPage(privacyUrl);
        } else if (id == R.id.nav_locateme) {
            // "Locate me" runs the same loadLocation path as startup.
            loadLocation();
        }
        else if (id == R.id.nav_funfacts) {
            Intent i = new Intent(this, FunFactActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        } else if (id == R.id.nav_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else if (id == R.id.nav_about) {

            // "About" reopens the agreement dialog, so the user can change their choice.
            showAgreementDialog();
        } else if (id == R.id.nav_share) {

            // Constructing the helper is the entire action here; the instance isn't kept.
            new ShareHelper(MainActivity.this);
        } else if (id == R.id.nav_contact) {

            // The array order matches the switch cases 0 to 3 below.
            final String[] items = {"Email Developer", "Open Facebook Page", "Open Instagram Profile", "Open Twitter"};

            new AlertDialog.Builder(this)
                    .setTitle("Connect with ANSS")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    EmailHelper.sendFeedbackEmail(MainActivity.this);
                                    break;
                                case 1:
                                    SocialLinkHelper.open(MainActivity.this, getString(R.string.facebook_page_id), getString(R.string.facebook_page_url));
                                    break;
                                case 2:
                                    SocialLinkHelper.open(MainActivity.this, getString(R.string.instagram_username));
                                    break;
                                case 3:
                                    Toast.makeText(getApplicationContext(), "Coming Soon", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }).show();

        } else if (id == R.id.nav_exit) {
            this.finish();
            System.exit(0);
        }

        // The drawer is closed after every item, including ones that just started another
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }







    /**
     * The inflated navigation header, which holds the subtitle view that bindViews looks up.
     */
    private View navHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout and toolbar come first, then the drawer and header, and
        // only then view binding.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Send an Email to Developer", Snackbar.LENGTH_LONG)
                        .setAction("Ok", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EmailHelper.sendFeedbackEmail(MainActivity.this);
                            }
                        }).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Inflated before bindViews, because subtitleView lives in this header.
        navHeader = navigationView.inflateHeaderView(R.layout.nav_header_main);

        // Exceptions here are only logged. onResume reads prefs and locationTracker, both of which
        // are assigned inside this block.
        try {
            bindViews();
            bindListeners();
            loadLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // "Exit" finishes the activity and then ends the whole process.
        if (id == R.id.action_exit) {
            finish();
            System.exit(0);
            return true;
        } else if (id == R.id.action_refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Stops location updates and the minute tick while the activity is in the background. They
     * pair with startTracking and startTimeTicker in onResume, and errors are only logged.
     */
    @Override
    protected void onPause() {

        try {
            locationTracker.stopTracking();
            // Unregistering a receiver that isn't registered throws, and the catch block absorbs
            // that.
            unregisterReceiver(timeTickReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                try {
                    // The length checks guard against an empty result array, which arrives when
                    // the request is interrupted. The first two results are treated as location
                    // and the third as storage.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, permissions[0] + " granted");
                        locationGranted = true;
                    }
                    if (grantResults.length > 1
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, permissions[0] + " granted");
                        locationGranted = true;
                    }

                    if (grantResults.length > 2
                            && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Log.i(TAG, permissions[0] + " granted");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        storageGranted = true;
                    }

                    if (locationGranted && storageGranted) allGranted = true;

                    // Once location is granted, tapping the address view starts a LocationTask;
                    // otherwise the permission-denied dialog explains and offers a retry.
                    if (locationGranted) addressView.performClick();
                    else showPermissionDeniedDialog();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadBannerAd();
        // The pending flag defaults to true, so a fresh install shows the agreement dialog.
        // agreementShowing avoids stacking a second one.
        if (prefs.getBoolean(getString(R.string.iagree_pending), true) && !agreementShowing) {
            showAgreementDialog();
        }

        startTimeTicker();
        // Resets the drawer selection to "locate me" whenever the screen returns.
        navigationView.setCheckedItem(R.id.nav_locateme);
        try {
            // Pairs with stopTracking in onPause. Errors are only logged.
            locationTracker.startTracking();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



}
