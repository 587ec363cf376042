/*
 * Receives geofence broadcasts from Google Play services and turns an enter or exit transition
 * into a notification. onReceive drops the event when the device's mock-location setting is on,
 * when the event reports an error, or (API 31+) when the triggering location is flagged as mock.
 * Otherwise it posts a notification that opens the nvcworktime main activity when tapped.
 */
package com.ixlavik.nvcgeofence;

import static android.content.ContentValues.TAG;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked before the event is parsed, so nothing is logged or shown while the
        // mock-location setting is on.
        if (isMockSettingsON(context) == true)
            return;

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceStatusCodes
                    .getStatusCodeString(geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        // Location.isMock exists only from API 31, so older devices rely on the settings check
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Location location = geofencingEvent.getTriggeringLocation();
            if (location.isMock()) {
                return;
            }
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Only the first triggering geofence is reported, even when one event triggers
            // several. Its request id is the region name set by the plugin.
            String fenceName=triggeringGeofences.get(0).getRequestId();
            String transitionName="BEL";
            // The label is chosen by transition type, with one prefix for enter and another for
            // exit, and both get the same suffix.
            if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER)
                transitionName = "KIL";
            transitionName=transitionName+"ÉPÉS";

            Intent launchIntent = new Intent()
                    .setClassName("com.ixlavik.nvcworktime", "com.ixlavik.nvcworktime.MainActivity");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Uses request code 0 with FLAG_IMMUTABLE. The tap intent carries no event data.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            // This channel id must match the one created by the plugin's
            // createNotificationChannel, or the notification is not shown on API 26+.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NVCGeoFence")
                    .setContentTitle(fenceName)
                    .setContentText(transitionName)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.common_full_open_on_phone)
                    .setContentIntent(pendingNotificationIntent)
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The id is fixed at 1, so each new transition replaces the previous notification
            // instead of stacking.
            notificationManager.notify(1, builder.build());
        }
    }

    /**
     * Returns true for any value of the "mock_location" secure setting other than "0". An absent
     * setting counts as off.
     */
    public static boolean isMockSettingsON(Context context) {
        String mockLocation = Settings.Secure.getString(context.getContentResolver(),"mock_location");
        return mockLocation != null && !mockLocation.equals("0");
    }
}
