/*
 * Sends startmonitoring with two regions and then the count call over the engine's messenger. Next
 * it broadcasts an enter transition for "Iroda" and reads notification 1 from Robolectric's shadow
 * manager. Nothing is asserted, so a problem shows only as an exception.
 */
package com.ixlavik.nvcworktime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.android.gms.location.Geofence;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app under Robolectric, then plays the Dart side's and Play
 * services' parts once and prints what the app answers and posts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = app.getFlutterEngine().getDartExecutor();
        System.out.println("startmonitoring -> "
                + Host.call(dart, "startmonitoring", Host.regions("Iroda", "Otthon")));
        System.out.println("monitoredregioncount -> " + Host.call(dart, "monitoredregioncount", null));

        // The activity serves as the Context for the broadcast, and false keeps the location from
        // being flagged as mock.
        Host.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, "Iroda", false);
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println("notification on " + posted.getChannelId() + ": "
                + posted.extras.getString(Notification.EXTRA_TITLE) + " - "
                + posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
