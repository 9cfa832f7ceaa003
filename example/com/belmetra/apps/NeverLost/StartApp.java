// The start: Robolectric plays Android, and this class plays the rest of the host as Android and
// the Dart app do when a user opens the app. Run it with: mvn -q test -Dtest=StartApp
package com.belmetra.apps.NeverLost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.belmetra.apps.NeverLost.service.BackgroundService;

import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // What the user allows when asked, and Bluetooth switched on
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.READ_PHONE_STATE);
        // Bluetooth is switched on before the service and activity are built, so both find it on
        // from the start.
        app.getSystemService(BluetoothManager.class).getAdapter().enable();

        // Android creates the service and hands its binder to bindService
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        // The binder is registered before the activity is set up, because MainActivity binds
        // during setup and finds this binder only if it is already there.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                service.get().onBind(new Intent(app, BackgroundService.class)));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();

        // The Dart side of the channel
        MethodChannel dart = new MethodChannel(activity.get().getFlutterEngine().getDartExecutor().getDartSide(),
                "com.belmetra.apps.NeverLost/plugins");
        // Calls from the platform are only printed; nothing is answered back to them.
        dart.setMethodCallHandler((call, result) -> System.out.println("platform -> dart: " + call.method + " " + call.arguments));
        for (String method : new String[]{"isOpenBluetooth", "requestDeviceInfo", "readRingtone"}) {
            // Each call's answer or error code and message is printed by this Result.
            dart.invokeMethod(method, null, new MethodChannel.Result() {
                @Override
                public void success(Object answer) {
                    System.out.println("dart -> platform: " + method + " answered " + answer);
                }

                @Override
                public void error(String code, String message, Object details) {
                    System.out.println("dart -> platform: " + method + " failed " + code + " " + message);
                }
            });
        }

        // A few seconds of the app running: its timers in real time, the main looper beside them
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 100 ms give about 4 s on both clocks. The sleep lets the app's timer
            // threads run, and idleFor moves the main looper on by the same step.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The activity is torn down before the service it is bound to.
        activity.pause().stop().destroy();
        service.destroy();
    }
}
