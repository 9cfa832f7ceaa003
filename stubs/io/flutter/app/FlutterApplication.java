// Stand-in for Flutter's io.flutter.app.FlutterApplication (the engine is the host and no
// registry here serves it): a plain Application.
package io.flutter.app;

public class FlutterApplication extends android.app.Application {
}
