/*
 * Drives the main screen. onCreate builds the drawer, siddur-library and beacon modules. loadData
 * then fetches the congregation's settings, or falls back to a copy cached in shared preferences,
 * and stores them as location 1 and as zmanim preferences. It also starts beacon monitoring when a
 * beacon UUID is present. cacheData is the shared state: it is restored from the saved-state
 * bundle, replaced by loadData, read by the link handlers and the beacon callback, and written
 * back in onSaveInstanceState. Navigation from intents, links and footer clicks ends in
 * replaceFragment, which blocks internet-only fragments while offline.
 */
package com.lorlazo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.zenrirex.app.FragmentOptions;
import com.zenrirex.app.RBActivity;
import com.zenrirex.app.RBFragment;
import com.zenrirex.data.TableWriter;
import com.zenrirex.gcm.ActivityModuleGCM;
import com.zenrirex.location.RBLocation;
import com.zenrirex.modules.ActivityModuleActionBarDrawer;
import com.zenrirex.net.Request;
import com.zenrirex.siddurlib.ActivityModuleSiddurLib;
import com.zenrirex.siddurlib.SiddurLibHost;
import com.zenrirex.siddurlib.ZmanimFragment;
import com.zenrirex.siddurlib.db.Tables;
import com.zenrirex.siddurlib.prefs.PrefKeys;
import com.zenrirex.testing.RBAppTestService;
import com.zenrirex.util.AppSetup;
import com.zenrirex.util.DialogUtil;
import com.zenrirex.util.IntentUtil;
import com.zenrirex.util.IoUtil;
import com.zenrirex.util.Utils;
import com.lorlazo.app.api.ApiModels;
import com.lorlazo.app.api.SessionApi;
import com.lorlazo.app.model.LorlaZoData;
import com.lorlazo.app1389.R;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends RBActivity implements SiddurLibHost, BeaconConsumer {

    private DrawerLayout drawerLayout;
    private RelativeLayout loadingOverlay;
    private TextView devOverlayText;
    /**
     * Public so other screens can reach the drawer; its drawer-enabled check reads busy.
     */
    public ActivityModuleActionBarDrawer actionBarDrawerModule;
    private ActivityModuleSiddurLib siddurLibModule;
    /**
     * Obtained in onCreate and bound only when the loaded settings carry a beacon UUID, so
     * onBeaconServiceConnect can assume cacheData is populated.
     */
    private BeaconManager beaconManager;

    /**
     * Must run after setContentView, because each lookup searches the inflated activity_main
     * layout.
     */
    private void findViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        loadingOverlay = (RelativeLayout) findViewById(R.id.loadingOverlay);
        devOverlayText = (TextView) findViewById(R.id.tv_development_overlay);
    }

    /**
     * Congregation settings and session, restored from the saved-state bundle or replaced by
     * loadData; a null value means nothing has been loaded yet.
     */
    public LorlaZoData cacheData;
    /**
     * Read by the drawer module: while true, isDrawerEnabled reports the drawer as disabled for
     * every position.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContainerCentralId(R.id.container_center);
        Fabric.with(this, new Crashlytics());
        AppSetup.init(this, "shulcloudapp", 0, true);

        // When Play services are unavailable, onCreate stops here, before any layout is set; the
        // error dialog then finishes the activity on cancel.
        if (!checkPlayServices()) return;

        applyThemeColor();

        setContentView(R.layout.activity_main);
        findViews();

        footerClickListener = new FooterClickListener();

        new ActivityModuleGCM(this);
        // Overrides the drawer check so it depends only on busy, not on which position is asked
        // about.
        actionBarDrawerModule = new ActivityModuleActionBarDrawer(this, this.drawerLayout, R.drawable.drawer_shadow, "Congregation Sample") {
            @Override
            protected boolean isDrawerEnabled(int position) {
                return !busy;
            }
        };

        // The two compared literals are equal, so the negated test is false and siddurOption is
        // null here.
        String siddurOption = !"0".equals("0") ? "0" : null;
        siddurLibModule = new ActivityModuleSiddurLib(this, savedInstanceState, null, true, false, false, 1,
                siddurOption,
                null);

        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Sets a 10000 ms pause between background scans.
        beaconManager.setBackgroundBetweenScanPeriod(10000L);
        // Registers a custom layout string with the beacon library so it recognises this beacon
        // frame format in addition to its defaults.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // After a process or configuration restart the cached settings come back from the bundle
        // written by onSaveInstanceState. Monitoring is re-bound only when they name a beacon
        // UUID, which onBeaconServiceConnect needs.
        if (savedInstanceState != null && savedInstanceState.containsKey("data")) {
            Bundle cachedBundle = savedInstanceState.getBundle("data");
            if (cachedBundle != null) {
                cacheData = LorlaZoData.fromBundle(LorlaZoData.class, cachedBundle);
                if (cacheData != null && cacheData.settings.beaconUuid != null) beaconManager.bind(this);
            }
        }

        // With restored data present, the fragments are left as the system restored them and the
        // launch intent is not handled a second time. Otherwise the main fragment is installed
        // fresh and the intent's link or tracking id is processed.
        if (savedInstanceState == null || cacheData == null) {
            //Replace current fragment (if any) with a new instance using default params.
            replaceFragmentOfClass(R.id.container_center, MainFragment.class, null);

            if (getIntent() != null) handleIntent(getIntent());
        }
    }

    /**
     * Colors the action bar and, on Lollipop and later, the recents-screen entry with the
     * configured primary color; a null color leaves both at their defaults.
     */
    private void applyThemeColor() {
        Integer color = MyApplication.getAppConfig(this).theme.getPrimaryColor();
        if (color != null) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setTaskDescription(new ActivityManager.TaskDescription("Sample", null, color));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Asks for location only when neither fine nor coarse access is granted. The preference
        // flag is written right after the request whatever the user answers, so the prompt appears
        // at most once per install.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_KEY_ASKED_FOR_LOCATION", false)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,}, 1);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("PREF_KEY_ASKED_FOR_LOCATION", true).apply();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) handleIntent(intent);
    }

    private boolean handleIntent(Intent intent) {
        String openedUrl = intent.getData() != null ? intent.getData().toString() : null;
        String trackingUuid = intent.getExtras() != null ? intent.getStringExtra("uuid") : null;
        if (trackingUuid != null) {
            SessionApi.trackNotificationOpen(this, trackingUuid, openedUrl).execute(null);
        }

        if (openedUrl != null) {
            if (openedUrl.startsWith("lorlazo://")) {
                replaceFragment(R.id.container_center, WebFragment.newInstance(openedUrl.replace("lorlazo://", "http://")),
                        new FragmentOptions().withParent(MainFragment.class.getName(), null));
            } else {
                IntentUtil.openUrl(this, openedUrl);
            }
            return true;
        }

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the settings here lets onCreate skip both the fresh fragment setup and the reload
        // after a restart.
        if (cacheData != null) outState.putBundle("data", cacheData.toBundle());
    }

    @Override
    protected void onDestroy() {
        if (RBAppTestService.getInstance() != null) RBAppTestService.detach(this);
        beaconManager.unbind(this);
        super.onDestroy();
    }

    /**
     * Only true once loadData or a restored bundle has produced data whose ready flag is set.
     */
    public boolean isDataReady() {
        return cacheData != null && cacheData.ready;
    }

    @Override
    public void showError(Request.ErrorDetails errorDetails) {
        showErrorDialog(errorDetails, false);
    }

    /**
     * An offline device always gets the no-connection message, even when error details exist.
     * Online, a null or message-less detail falls back to the unknown-error text. With close true
     * the dialog cannot be dismissed by back or outside touches, and OK finishes the activity.
     */
    public void showErrorDialog(Request.ErrorDetails errorDetails, final boolean close) {
        String title = getString(R.string.error);
        String message;
        if (!Utils.isOnline(this)) {
            message = getString(R.string.no_internet_connection_found);
        } else {
            message = errorDetails != null ? errorDetails.getMessage(this) : null;
            if (message == null) message = getString(R.string.unknown_error);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        if (close) {
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
        }
        dialogBuilder.create().show();
    }

    public void showLoading() {
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the matching error and returns false when Play services are missing or out of date;
     * onCreate relies on the false result to abort setup.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            showPlayServicesError(apiAvailability, resultCode);
            return false;
        }
        return true;
    }

    /**
     * A user-resolvable code gets the library's own dialog with request code 0, which has no
     * finish handler. Otherwise a plain dialog's OK button cancels it, and the cancel listener
     * finishes the activity.
     */
    private void showPlayServicesError(final GoogleApiAvailability apiAvailability, final int resultCode) {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };

        if (apiAvailability.isUserResolvableError(resultCode)) {
            apiAvailability.getErrorDialog(this, resultCode, 0).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.install_google_play));
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(cancelListener);
            builder.create().show();
        }
    }

    @Override
    public ActivityModuleSiddurLib getSiddurLibModule() {
        return siddurLibModule;
    }

    /**
     * Both siddur-library loading callbacks map straight onto the overlay, so whichever fires last
     * decides its visibility.
     */
    @Override
    public void onLoadingStateChanged(boolean loading) {
        setLoading(loading);
    }

    @Override
    public void onLoadingStateUpdated(boolean loading) {
        setLoading(loading);
    }

    public void setLoading(boolean loading) {
        if (loading) showLoading(); else hideLoading();
    }

    /**
     * Installs or updates the security provider before any network call, then loads data and runs
     * the callback. On failure the overlay is hidden and the Play services error is shown with the
     * installer's error code.
     */
    public void runWhenProviderReady(final Runnable callback) {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                loadData(callback);
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                hideLoading();
                showPlayServicesError(GoogleApiAvailability.getInstance(), errorCode);
            }
        });
    }

    /**
     * Runs callback only when usable settings end up in cacheData. The settings are then pushed
     * into the session, the location table, the zmanim preferences, beacon monitoring and the
     * left-drawer menu, in that order.
     */
    private void loadData(final Runnable callback) {
        SessionApi.loadAppData(this).execute(new Request.Callback<ApiModels.ApiResponse>() {
            @Override
            public void onResult(ApiModels.ApiResponse response) {
                // A failed or empty response falls back to the JSON string saved after the last
                // good load. If that string is absent or cannot be parsed, cacheData keeps
                // whatever it held before, such as data restored from the bundle.
                if (response == null || response.hasError() || response.getData() == null) {
                    //Weird. Let's see if we have cached data from earlier.
                    String cachedData = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("PREF_KEY_DATA_CACHE", null);
                    if (cachedData != null) {
                        try {
                            JSONObject cachedDataJson = new JSONObject(cachedData);
                            cacheData = LorlaZoData.fromJson(LorlaZoData.class, cachedDataJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    //We got good data. Cache it to disk so we have it later in case of a failure.
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("PREF_KEY_DATA_CACHE", response.getData().toString()).apply();
                    cacheData = LorlaZoData.fromJson(LorlaZoData.class, response.getData());
                }

                // Reached only when neither a fresh response, a cached string nor an earlier value
                // gave data. The blocking error dialog then closes the activity.
                if (cacheData == null) {
                    //We failed to get new data and we have no cache. Uh oh.
                    showErrorDialog(response, true);
                    return;
                }

                // Makes later SessionApi requests use the session from the loaded data.
                SessionApi.setSession(MainActivity.this, cacheData.session);

                // Store the new location in our database
                RBLocation location = new RBLocation();
                // The congregation is always written as location id 1, overwriting the previous
                // row; selectLocation(1) below depends on this id.
                location.id = 1;
                location.selected = false;
                location.gpsBased = false;
                location.type = 1;
                location.custom = false;
                location.name = cacheData.settings.name;
                location.address = cacheData.settings.address;
                location.city = cacheData.settings.city;
                location.state = cacheData.settings.state;
                location.country = cacheData.settings.country;
                location.timeZone = cacheData.settings.timeZone;
                // Latitude, longitude and elevation arrive as strings; Double.valueOf throws if
                // one is missing or not numeric.
                location.latitude = Double.valueOf(cacheData.settings.latitude);
                location.longitude = Double.valueOf(cacheData.settings.longitude);
                location.elevation = Double.valueOf(cacheData.settings.elevation);
                location.inIsrael = Utils.safeEquals(cacheData.settings.country, "IL");
                // A null offset stays null rather than being parsed.
                location.candleLightingOffset = cacheData.settings.candleLightingOffset == null ? null : Integer.valueOf(cacheData.settings.candleLightingOffset);
                new TableWriter(Tables.rb_location.definition()).save(MainActivity.this, location);

                // Check for ashkenazis
                boolean isAshkenazis = Utils.safeEquals(cacheData.settings.ashkenaz, "Y");
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putString(PrefKeys.key("is_ashkenazis"), isAshkenazis ? "0" : "1").apply();

                // Should we automatically set the user's location from this data?
                if (!PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("initial_loc_set", false)) {
                    siddurLibModule.selectLocation(1);
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("initial_loc_set", true).apply();
                }

                // Binding triggers onBeaconServiceConnect, which reads beaconUuid from cacheData,
                // so this check must guard the bind.
                if (cacheData.settings.beaconUuid != null) beaconManager.bind(MainActivity.this);

                if (cacheData.settings.tzaisFormula != null) {
                    // Set the tzais formula (default is 1, index 0)
                    int tzaisFormula = 1;
                    switch (cacheData.settings.tzaisFormula) {
                        case "getTzais36":
                            tzaisFormula = 2;
                            break;
                        case "getTzais42":
                            tzaisFormula = 3;
                            break;
                        case "getTzais45":
                            tzaisFormula = 4;
                            break;
                        case "getTzais50":
                            tzaisFormula = 5;
                            break;
                        case "getTzais95":
                            tzaisFormula = 7;
                            break;
                        case "getTzais6":
                            tzaisFormula = 8;
                            break;
                        case "getTzais72":
                            tzaisFormula = 9;
                            break;
                    }
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putString(PrefKeys.key("tzais_formula"), Integer.toString(tzaisFormula - 1)).apply();
                }

                if (cacheData.settings.alosFormula != null) {
                    // Unlike tzais, the value is stored as is: "getAlos72" saves "2", and
                    // "getAlosHashachar" or any other name saves "1".
                    int alosFormula;
                    switch (cacheData.settings.alosFormula) {
                        case "getAlos72":
                            alosFormula = 2;
                            break;
                        case "getAlosHashachar":
                        default:
                            alosFormula = 1;
                            break;
                    }
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putString(PrefKeys.key("zmanim_formula"), Integer.toString(alosFormula)).apply();
                }

                if (cacheData.settings.tallisFormula != null) {
                    int tallisFormula;
                    // The setting is a minute count. "0", "115", "110" and "100" map to fixed
                    // options 1 to 4. Any other count picks option 5 and also stores the raw
                    // count, e.g. "20" saves tallis_mins "20" and tallis_formula "5".
                    switch (cacheData.settings.tallisFormula) {
                        case "0":
                            tallisFormula = 1;
                            break;
                        case "115":
                            tallisFormula = 2;
                            break;
                        case "110":
                            tallisFormula = 3;
                            break;
                        case "100":
                            tallisFormula = 4;
                            break;
                        default:
                            tallisFormula = 5;
                            // Since we're using custom, also save the actual pref value itself.
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                    .putString(PrefKeys.key("tallis_mins"), cacheData.settings.tallisFormula).apply();
                            break;
                    }
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putString(PrefKeys.key("tallis_formula"), Integer.toString(tallisFormula)).apply();
                }

                // A missing or "0" offset leaves the existing preference untouched instead of
                // overwriting it with zero; havdalah below follows the same rule.
                if (cacheData.settings.candleLightingOffset != null && !Utils.safeEquals(cacheData.settings.candleLightingOffset, "0")) {
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putString(PrefKeys.key("candlelighting_offset"), cacheData.settings.candleLightingOffset).apply();
                }

                if (cacheData.settings.havdalahOffset != null && !Utils.safeEquals(cacheData.settings.havdalahOffset, "0")) {
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putString(PrefKeys.key("havdalah_offset"), cacheData.settings.havdalahOffset).apply();
                }

                // The first load creates the menu in the left drawer. Later loads, such as a
                // retry, ask the existing MenuFragment to rebuild from the new data instead of
                // adding a second one.
                if (findFragmentByContainer(R.id.container_leftDrawer) == null) {
                    replaceFragmentOfClass(R.id.container_leftDrawer, MenuFragment.class, null);
                } else {
                    MenuFragment fragment = (MenuFragment) findFragmentByContainer(R.id.container_leftDrawer);
                    fragment.loadMenu();
                }

                if (callback != null) callback.run();
            }
        });
    }

    @Override
    public void onBeaconServiceConnect() {
        // The notifier must be set before monitoring starts so no region event is missed. Only
        // state changes are reported to the server, with inside set when the state equals
        // MonitorNotifier.INSIDE.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                if (region == null) return;
                Log.i("MainActivity", "I just saw an beacon for the first time!");
                Log.i("MainActivity", "ID1: " + region.getId1());
                Log.i("MainActivity", "ID2: " + region.getId2());
                Log.i("MainActivity", "ID3: " + region.getId3());
            }

            @Override
            public void didExitRegion(Region region) {
                if (region == null) return;
                Log.i("MainActivity", "I no longer see an beacon");
                Log.i("MainActivity", "ID1: " + region.getId1());
                Log.i("MainActivity", "ID2: " + region.getId2());
                Log.i("MainActivity", "ID3: " + region.getId3());
            }

            @Override
            public void didDetermineStateForRegion(int inOrOut, Region region) {
                if (region == null) return;
                // Identifiers may be null when the region matches any value, so each is converted
                // to a string only when present and sent as null otherwise.
                String id1 = region.getId1() != null ? region.getId1().toString() : null;
                String id2 = region.getId2() != null ? region.getId2().toString() : null;
                String id3 = region.getId3() != null ? region.getId3().toString() : null;
                Log.i("MainActivity", "I have just switched from seeing/not seeing beacons: " + inOrOut);
                Log.i("MainActivity", "ID1: " + id1);
                Log.i("MainActivity", "ID2: " + id2);
                Log.i("MainActivity", "ID3: " + id3);
                SessionApi.reportBeaconEvent(MainActivity.this, id1, id2, id3, null, null, null, inOrOut == MonitorNotifier.INSIDE).execute(null);
            }
        });

        try {
            // The UUID string is required; a null major or minor widens the region to match any
            // value. The region's unique id is the app's package-style name, so restarting
            // monitoring with the same id replaces the region instead of adding one.
            Identifier uuid = Identifier.parse(cacheData.settings.beaconUuid);
            Identifier major = cacheData.settings.beaconMajor != null ? Identifier.fromInt(Integer.valueOf(cacheData.settings.beaconMajor)) : null;
            Identifier minor = cacheData.settings.beaconMinor != null ? Identifier.fromInt(Integer.valueOf(cacheData.settings.beaconMinor)) : null;
            beaconManager.startMonitoringBeaconsInRegion(new Region("com.lorlazo.app1389", uuid, major, minor));
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading, don't respond to any user interaction (e.g. menu option).
        if (loadingOverlay.isShown()) return true;

        if (getMainFragment() != null && getMainFragment().onOptionsItemSelected(item)) return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void replaceFragment(@IdRes int targetId, @Nullable Fragment fragment, @Nullable FragmentOptions options) {
        // Only BaseFragment subclasses that declare requiresInternet are checked. When offline the
        // alert is shown and the replacement is dropped, leaving the current fragment in place.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).requiresInternet()) {
            if (!checkInternetConnection()) return;
        }

        super.replaceFragment(targetId, fragment, options);
    }

    /**
     * Returns false after showing the alert, so callers only need to stop on false and not show
     * their own message.
     */
    public boolean checkInternetConnection() {
        // Check if we have an Internet connection
        if (!Utils.isOnline(this)) {
            // Prompt the user
            DialogUtil.showAlert(this, "There has been an error", "Please check your internet connection and try again.", getString(android.R.string.ok));
            return false;
        }

        return true;
    }

    private void openShacharitPdf() {
        AssetManager assetManager = getAssets();
        FileOutputStream out = null;

        // The copy lives in the app's external Docs directory and is made only once, then reused
        // on later calls.
        File file = new File(getExternalFilesDir("Docs"), "Shacharit.pdf");
        if (!file.exists()) {
            // Copy the bundled PDF out of the assets so a viewer app can open it.
            InputStream in = null;
            try {
                in = assetManager.open("Shacharit.pdf");

                out = new FileOutputStream(file);
                IoUtil.copy(in, out, null);
            } catch (Exception e) {
                Log.e("MainActivity", e.getMessage());
                file.delete();
            } finally {
                IoUtil.closeQuietly(in);
                IoUtil.closeQuietly(out);
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Hands the file to an external PDF viewer; startSafely shows the given message when no
        // app can handle the intent.
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        IntentUtil.startSafely(this, intent, "No applications found to open PDF");
    }

    /**
     * Keyword links are matched before URLs, so a link equal to a keyword never opens as a web
     * page. "website" and "seemore" both open the left drawer. The school's siddur page is swapped
     * for the bundled PDF only while offline. Any other non-null link opens in a WebFragment, and
     * a null link does nothing.
     */
    public void handleLink(String link) {
        if (Utils.safeEquals(link, "contact")) {
            openContact();
        } else if (Utils.safeEquals(link, "donate")) {
            openDonate();
        } else if (Utils.safeEquals(link, "website") || Utils.safeEquals(link, "seemore")) {
            openLeftDrawer();
        } else if (Utils.safeEquals(link, "myaccount")) {
            openMyAccount();
        } else if (Utils.safeEquals(link, "share")) {
            shareApp();
        } else if (Utils.safeEquals(link, "zmanim")) {
            openZmanim();
        } else if (Utils.safeEquals(link, "calendar")) {
            openCalendar();
        } else if (Utils.safeEquals(link, "sponsor")) {
            openSponsorLink();
        } else if (Utils.safeEquals(link, "otherapps")) {
            openOtherApps();
        } else if (!Utils.isOnline(this) && "http://www.school.example/siddur.html".equals(link)) {
            openShacharitPdf();
        } else if (link != null) {
            showFragment(WebFragment.newInstance(link));
        }
    }

    /**
     * Both helpers go through replaceFragment, so internet-only fragments get the offline check.
     */
    private void showFragment(RBFragment fragment) {
        replaceFragment(R.id.container_center, fragment, null);
    }

    private void showFragmentOfClass(Class<? extends RBFragment> fragmentClass, Bundle args) {
        replaceFragmentOfClass(R.id.container_center, fragmentClass, args);
    }

    private void openSponsorLink() {
        // An empty or null sponsor URL falls back to the default one. If both are empty, nothing
        // opens.
        String url = TextUtils.isEmpty(cacheData.settings.sponsorUrl) ? cacheData.settings.defaultSponsorUrl : cacheData.settings.sponsorUrl;
        if (TextUtils.isEmpty(url)) return;
        showFragment(WebFragment.newInstance(url));
    }

    private void openCalendar() {
        showFragment(WebFragment.newInstance(MyApplication.getAppConfig(this).site.baseUrl + "cal.php?view=week"));
    }

    private void openOtherApps() {
        showFragment(WebFragment.newInstance("http://www.developer.example/" + "android.php#jewish"));
    }

    private void shareApp() {
        // The two literals are joined before formatting, so the base URL is followed directly by
        // "getapp" in the shared text.
        String message = String.format("Check out %s's mobile app! %s" +
                "getapp", "Congregation Sample", MyApplication.getAppConfig(this).site.baseUrl);
        IntentUtil.share(this, null, message);
    }

    private void openContact() {
        showFragmentOfClass(ContactUsFragment.class, null);
    }

    private void openMyAccount() {
        showFragment(WebFragment.newInstance(MyApplication.getAppConfig(this).site.baseUrl + "members/my-account.php"));
    }

    private void openZmanim() {
        showFragment(ZmanimFragment.newInstance(false));
    }

    private void openDonate() {
        showFragmentOfClass(DonateFragment.class, null);
    }

    @Override
    @NonNull
    public String getScreenName() {
        return "MainActivity";
    }

    /**
     * Maps footer view ids to the same actions as handleLink; clicks on any other id are ignored.
     */
    public class FooterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            handleFooterClick(v.getId());
        }

        /**
         * Public and id-based, so a caller can trigger a footer action without a View.
         */
        public void handleFooterClick(int id) {
            switch (id) {
                case R.id.tvSponsor:
                    openSponsorLink();
                    break;
                case R.id.tvOtherJewishApps:
                    openOtherApps();
                    break;
                case R.id.tvShareAlt:
                    shareApp();
                    break;
                case R.id.ivPoweredByLorlaZo:
                    IntentUtil.openUrl(MainActivity.this, "https://www.vendor.example/");
                    break;
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    private void openLeftDrawer() {
        actionBarDrawerModule.openDrawer(Gravity.LEFT);
    }

    /**
     * Created in onCreate after the layout is set; null before then or when the Play services
     * check aborted setup.
     */
    public FooterClickListener footerClickListener;
}
