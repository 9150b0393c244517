// Stand-in for the Flutter engine's method channel between the Dart UI and the Android side; the
// UI is no part of this build. The UI's calls reach the handler; invokeMethod, the call toward the
// UI, logs the call under the channel's name.
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(String method, Object arguments);
    }

    public final String name;
    public MethodCallHandler handler;

    /**
     * Takes only a name, unlike Flutter's, which also needs a BinaryMessenger.
     */
    public MethodChannel(String name) { this.name = name; }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** Calls the method on the UI side. */
    public void invokeMethod(String method, Object arguments) {
        Log.i(name, method + " " + arguments);
    }
}
