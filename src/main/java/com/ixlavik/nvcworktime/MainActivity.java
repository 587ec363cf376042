/*
 * A plain Flutter host activity, launched when the user taps a geofence notification.
 */
package com.ixlavik.nvcworktime;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
