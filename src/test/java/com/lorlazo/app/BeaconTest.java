/*
 * Robolectric tests for the beacon monitoring that MainActivity starts. With Bluetooth LE reported
 * as present, a launch registers exactly one monitored region. A region-state callback passed to
 * the manager's notifiers becomes one "beaconEvent" record, and tearing the activity down leaves
 * the manager unbound. Cached data without a beacon UUID never binds the manager at all.
 */
package com.lorlazo.app;

import static com.lorlazo.app.AppTestSupport.events;
import static com.lorlazo.app.AppTestSupport.launch;
import static com.lorlazo.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Runs before each test so that the shadow package manager reports Bluetooth LE; the beacon
     * code in the launched activity sees this feature as present.
     */
    @Before
    public void deviceHasBluetoothLe() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void theRegionStateIsReportedToTheServer() throws Exception {
        ActivityController<MainActivity> controller = launch();
        BeaconManager manager = BeaconManager.getInstanceForApplication(controller.get());
        assertEquals(1, manager.getMonitoredRegions().size());
        Region region = manager.getMonitoredRegions().iterator().next();
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", region.getId1().toString());

        // The event count is taken first, so the wait asks for exactly one new record and reads it
        // at index before, whatever events were logged during launch.
        final int before = events().length();
        // Calls every notifier the manager holds with INSIDE for the monitored region, so the
        // report path runs without any real scan.
        for (MonitorNotifier notifier : manager.getMonitoringNotifiers()) {
            notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
        }
        waitFor(() -> events().length() == before + 1);
        JSONObject event = events().getJSONObject(before);
        assertEquals("beaconEvent", event.getString("type"));
        // The four fields are joined into one string so a single assertion shows all of them on
        // failure: the region's UUID, major 1, minor 2 and inside true.
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6 1 2 true",
                event.getString("uuid") + " " + event.getString("major") + " " + event.getString("minor") + " " + event.getString("inside"));

        // Takes the activity through pause, stop and destroy; the assertion that follows shows the
        // binding is released by then.
        controller.pause().stop().destroy();
        assertFalse(manager.isBound(controller.get()));
    }

    @Test
    public void dataWithoutABeaconUuidNeverBinds() throws Exception {
        // Seeds a cached copy with beaconUuid removed and points the base URL at port 1, so the
        // launch fails to load and runs on that copy.
        MainActivityTest.cacheEarlierData(false);
        MainActivity activity = launch().get();

        assertFalse(BeaconManager.getInstanceForApplication(activity).isBound(activity));
    }
}
