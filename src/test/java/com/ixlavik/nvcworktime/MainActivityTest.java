/*
 * Launches MainActivity under Robolectric and sends calls over the engine's messenger on channel
 * nvcgeofence through Host.call, as the Dart side would. Every test builds its own activity and
 * engine in launch(). The tests expect a notification channel to exist at startup and answers for
 * the known methods. They also expect not implemented for other methods and after the activity is
 * destroyed.
 */
package com.ixlavik.nvcworktime;

import static com.ixlavik.nvcworktime.Host.NOT_IMPLEMENTED;
import static com.ixlavik.nvcworktime.Host.regions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> app;
    private BinaryMessenger dart;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so onCreate builds the engine and attaches the
        // plugin before any call.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        dart = app.get().getFlutterEngine().getDartExecutor();
    }

    private Object call(String method, Object arguments) {
        return Host.call(dart, method, arguments);
    }

    @Test
    public void startAttachesThePlugin() {
        NotificationManager notifications =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("NVCGeoFence"));
        assertEquals("test ok", call("test", null));
        assertEquals(true, call("initlocation", null));
    }

    @Test
    public void startMonitoringTakesEachChangedList() {
        // The counts go 0 before any call, 2 after two regions, 2 again (not 4) for the same pair,
        // and 1 after a single region. So each startmonitoring replaces the monitored set instead
        // of adding to it.
        assertEquals(0, call("monitoredregioncount", null));
        assertEquals(true, call("startmonitoring", regions("Iroda", "Otthon")));
        assertEquals(2, call("monitoredregioncount", null));
        assertEquals(true, call("startmonitoring", regions("Iroda", "Otthon")));
        assertEquals(2, call("monitoredregioncount", null));
        assertEquals(true, call("startmonitoring", regions("Iroda")));
        assertEquals(1, call("monitoredregioncount", null));
    }

    @Test
    public void stopMonitoringClearsTheRegions() {
        call("startmonitoring", regions("Iroda", "Otthon"));
        assertEquals(true, call("stopmonitoring", null));
        assertEquals(0, call("monitoredregioncount", null));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // A method the plugin does not handle is expected to reach notImplemented(), which Host
        // returns as NOT_IMPLEMENTED.
        assertEquals(NOT_IMPLEMENTED, call("getlocation", null));
    }

    @Test
    public void closingTheAppDetachesThePlugin() {
        // The messenger answers not implemented only when no handler is set on the channel, so
        // this checks that destroying the activity removes the plugin's handler.
        app.destroy();
        assertEquals(NOT_IMPLEMENTED, call("test", null));
    }
}
