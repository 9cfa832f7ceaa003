// Stand-in for Flutter's io.flutter.Log (the engine is the host and no registry here serves it):
// hands on to android.util.Log.
package io.flutter;

public final class Log {
    private Log() {
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }
}
