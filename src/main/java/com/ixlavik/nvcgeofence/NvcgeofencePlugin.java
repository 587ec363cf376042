/*
 * Bridges the Flutter method channel "nvcgeofence" to the Play services geofencing client.
 * onAttachedToEngine must run first: it stores the application context, creates the notification
 * channel the receiver posts to, and builds the client. startmonitoring turns a list of region
 * maps into circular geofences and replaces the registered set only when regionsChanged reports a
 * difference, while stopmonitoring removes the set. currentRegions and geofenceList hold the last
 * accepted regions and their geofences. One cached PendingIntent is shared by every add and
 * remove, so they all address the same registration.
 */
package com.ixlavik.nvcgeofence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Predicate;

/** NvcgeofencePlugin */
public class NvcgeofencePlugin implements FlutterPlugin, MethodCallHandler {
    private GeofencingClient geofencingClient;
    /**
     * Holds the geofences built by the last accepted startmonitoring. It is null before that and
     * after stopmonitoring, and monitoredregioncount reports null as 0.
     */
    private ArrayList<Geofence> geofenceList;
    /**
     * Created lazily and then reused, so removals target the geofences that were added with the
     * same intent.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Holds the raw region maps from Flutter as last registered, which regionsChanged compares
     * against.
     */
    private ArrayList<HashMap> currentRegions;

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        context=flutterPluginBinding.getApplicationContext();
        createNotificationChannel();
        geofencingClient = LocationServices.getGeofencingClient(flutterPluginBinding.getApplicationContext());
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "nvcgeofence");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("test")) {
            result.success("test ok");
            return;
        }

        if (call.method.equals("initlocation")) {
            result.success(true);
            return;
        }

        if (call.method.equals("startmonitoring")) {
            // Each map must hold id and name strings and lat, lon and radius doubles. A missing
            // key or another number type throws during these casts.
            ArrayList<HashMap> newRegions=(ArrayList<HashMap>)call.arguments;
            if (regionsChanged(newRegions)==true) {
                geofenceList = new ArrayList<>();
                for (HashMap region : newRegions) {
                    String id = (String)region.get("id");
                    String name = (String)region.get("name");
                    double lat = (double)region.get("lat");
                    double lon = (double)region.get("lon");
                    double radius = (double)region.get("radius");

                    // The request id is the name, not the id, so the receiver's notification title
                    // shows the name. The radius is narrowed to float metres.
                    Geofence geofence=new Geofence.Builder()
                            .setRequestId(name)
                            .setCircularRegion(lat, lon, (float) radius)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                                    | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build();
                    geofenceList.add(geofence);
                }

                // Old geofences are removed before the new set is added under the same
                // PendingIntent. Neither task is awaited, so Flutter gets true whatever the
                // outcome.
                geofencingClient.removeGeofences(getGeofencePendingIntent());
                currentRegions=newRegions;
                geofencingClient
                        .addGeofences(getGeofencingRequest(), getGeofencePendingIntent());
            }
            // Also reached when the regions are unchanged, in which case nothing is re-registered.
            result.success(true);
            return;
        }

        if (call.method.equals("stopmonitoring")) {
            // Removes every geofence registered with the cached intent, then resets both lists so
            // the next startmonitoring always registers again.
            geofencingClient.removeGeofences(getGeofencePendingIntent());
            if (currentRegions != null)
                currentRegions.clear();
            currentRegions=null;
            if (geofenceList != null)
                geofenceList.clear();
            geofenceList=null;
            result.success(true);
            return;
        }

        // Counts the locally built geofences rather than querying Play services for what is
        // registered.
        if (call.method.equals("monitoredregioncount")) {
            if (geofenceList == null)
                result.success(0);
            else
                result.success(geofenceList.size());
            return;
        }

        result.notImplemented();
    }

    /**
     * Returns true when the new list differs from currentRegions in size, or when any current
     * region matched by id differs in name, lat, lon or radius. Any exception also counts as a
     * change. Example: current [A, radius 100] and new [A, radius 150] reaches the radius check
     * and returns true.
     */
    private boolean regionsChanged(ArrayList<HashMap> newRegions) {
        try {
            if (currentRegions == null)
                return true;
            if (currentRegions.size()!=newRegions.size())
                return true;

            for (HashMap region : currentRegions) {
                String id = (String)region.get("id");
                String name = (String) region.get("name");
                double lat = (double) region.get("lat");
                double lon = (double) region.get("lon");
                double radius = (double) region.get("radius");

				// Selects new regions whose id equals this region's id. A new map with no id
				// throws here, which is reported as a change.
				Predicate<HashMap> criteria=checkRegion -> checkRegion.get("id").equals(region.get("id"));
                // Streams need API 24. Below that this block is skipped, so two lists of the same
                // size are treated as unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    HashMap newRegion = newRegions.stream()
                            .filter(criteria)
                            .findFirst()
                            .orElse(null);
                    if (newRegion==null)
                        return true;
					if (((String)newRegion.get("name")).equals(name)==false)
                        return true;
                    if (((double)newRegion.get("lat"))!=lat)
                        return true;
                    if (((double)newRegion.get("lon"))!=lon)
                        return true;
                    if (((double)newRegion.get("radius"))!=radius)
                        return true;
                }
            }

            // Reached only when the sizes match and every current region found an equal
            // counterpart.
            return false;
        } catch (Exception ex) {
            return true;
        }
    }


    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder=new GeofencingRequest.Builder();
        // No initial-trigger flags are set, so a device already inside a fence at registration
        // gets no immediate enter event.
        builder.setInitialTrigger(0);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        // An explicit intent to the receiver; request code 0 below identifies this single
        // registration.
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 requires a mutability flag. Mutable lets Play services fill in the event
            // extras that GeofencingEvent.fromIntent reads.
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }

    private void createNotificationChannel() {
        // The channel id and name are both NVCGeoFence, the id the receiver's builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelDescription = "NVCGeoFence local notifications";
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelName="NVCGeoFence";
            NotificationChannel channel =
                    new NotificationChannel(channelName, channelName, importance);
            channel.setDescription(channelDescription);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = ContextCompat.getSystemService(context,  NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is cleared. Registered geofences stay active and keep firing the
        // receiver.
        channel.setMethodCallHandler(null);
    }
}
