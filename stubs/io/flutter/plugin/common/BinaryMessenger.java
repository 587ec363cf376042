// Stand-in for Flutter's embedding (no registry serves it): only what this app calls.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries the Dart side's method calls to the handler set under the channel's name. Arguments pass
 * as the Java objects that Flutter's standard codec yields, with no codec.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null)
            handlers.remove(channel);
        else
            handlers.put(channel, handler);
    }

    /** A call from the Dart side; with no handler on the channel it is answered not implemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
            result.notImplemented();
        else
            handler.onMethodCall(call, result);
    }
}
