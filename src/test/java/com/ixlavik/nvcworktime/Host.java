package com.ixlavik.nvcworktime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.ixlavik.nvcgeofence.GeofenceBroadcastReceiver;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

/** Plays the Dart side's and Play services' parts for the tests and the start example. */
public final class Host {
    public static final String NOT_IMPLEMENTED = "not implemented";

    /** Sends a call on channel nvcgeofence as the Dart side does and returns its answer. */
    public static Object call(BinaryMessenger dart, String method, Object arguments) {
        Object[] answer = new Object[1];
        dart.send("nvcgeofence", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer[0];
    }

    /** The startmonitoring argument: a region of radius 100 m per name, as the standard codec yields it. */
    public static ArrayList<HashMap<String, Object>> regions(String... names) {
        ArrayList<HashMap<String, Object>> regions = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            HashMap<String, Object> region = new HashMap<>();
            region.put("id", "r" + i);
            region.put("name", names[i]);
            region.put("lat", 47.5 + i);
            region.put("lon", 19.04);
            region.put("radius", 100.0);
            regions.add(region);
        }
        return regions;
    }

    /** Broadcasts a geofence transition for one region to the receiver, as Play services does. */
    public static void deliverTransition(Context context, int transition, String name, boolean mockLocation) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder()
                .setRequestId(name)
                .setCircularRegion(47.5, 19.04, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        Location location = new Location("fused");
        location.setLatitude(47.5);
        location.setLongitude(19.04);
        location.setMock(mockLocation);
        deliver(context, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
    }

    /** Broadcasts Play services' event intent to the receiver and lets it run. */
    public static void deliver(Context context, Intent event) {
        context.sendBroadcast(event.setClass(context, GeofenceBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
