/*
 * Checks what GeofenceBroadcastReceiver posts by broadcasting Play-services-shaped intents through
 * Host and reading Robolectric's shadow notification manager. Each test starts with the secure
 * mock_location setting at "0". The first test expects enter and exit transitions to post
 * auto-cancel notifications that open MainActivity. The second expects four kinds of event to post
 * nothing.
 */
package com.ixlavik.nvcgeofence;

import static com.ixlavik.nvcworktime.Host.deliver;
import static com.ixlavik.nvcworktime.Host.deliverTransition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.location.Geofence;
import com.ixlavik.nvcworktime.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void device() {
        // A device has the setting; Robolectric leaves it unset.
        Settings.Secure.putString(context.getContentResolver(), "mock_location", "0");
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
    }

    @Test
    public void enterAndExitNotifyAndTapOpensTheApp() throws Exception {
        // "Iroda" becomes the geofence request id that Host builds, and false leaves the
        // triggering location not flagged as mock. The test expects the region name as the title
        // and the notification under id 1.
        deliverTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "Iroda", false);
        Notification enter = notifications.getNotification(1);
        assertEquals("Iroda", enter.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("BELÉPÉS", enter.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("NVCGeoFence", enter.getChannelId());
        assertTrue((enter.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Sending the content intent plays the user's tap, and Robolectric records the activity it
        // would start.
        enter.contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // An unset setting is expected to let the event through, the same as "0".
        Settings.Secure.putString(context.getContentResolver(), "mock_location", null); // absent
        deliverTransition(context, Geofence.GEOFENCE_TRANSITION_EXIT, "Otthon", false);
        List<Notification> posted = notifications.getAllNotifications();
        // Only the exit notification is expected to remain after both transitions.
        assertEquals(1, posted.size());
        assertEquals("Otthon", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("KILÉPÉS", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void droppedEventsPostNothing() {
        // Each delivery below carries one reason to drop it: the setting at "1", a gms error code,
        // a location flagged as mock, and a dwell transition.
        Settings.Secure.putString(context.getContentResolver(), "mock_location", "1");
        deliverTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "Iroda", false);
        Settings.Secure.putString(context.getContentResolver(), "mock_location", "0");
        deliver(context, new Intent().putExtra("gms_error_code", 1000));
        deliverTransition(context, Geofence.GEOFENCE_TRANSITION_ENTER, "Iroda", true);
        deliverTransition(context, Geofence.GEOFENCE_TRANSITION_DWELL, "Iroda", false);
        // size() counts every posted notification, so a post from any one of the four deliveries
        // fails here.
        assertEquals(0, notifications.size());
    }
}
