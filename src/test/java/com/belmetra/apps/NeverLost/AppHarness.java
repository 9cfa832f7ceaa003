/*
 * Drives the app end to end under Robolectric. The constructor grants permissions, enables
 * Bluetooth and records every media player. start() creates the service and activity and listens
 * on the Dart side of the plugin channel. The other helpers act as Dart (call), as the tag
 * (advertise, connectTag, dropTag, click) or as the phone (location, ringtones), or they read back
 * what the app did. Time moves only through idle, for main-looper handlers, and run, for real-time
 * timers. stop() tears down the activity, then the service, then AlertManager, and does nothing
 * before start().
 */
package com.belmetra.apps.NeverLost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.belmetra.apps.NeverLost.core.Path;
import com.belmetra.apps.NeverLost.service.BackgroundService;
import com.belmetra.apps.NeverLost.service.bg.AlertManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host as the start example does (Android's part and the Dart side of the channel), and
 * the tag through Robolectric's Bluetooth shadows.
 */
public class AppHarness {
    /**
     * The tag's address. json, writeDevice and lostHistory always use this constant, while tag()
     * and gatt() follow the mac field instead.
     */
    public static final String MAC = "FF:FF:10:20:30:40";
    /**
     * Full 128-bit UUIDs built by uuid() from the short ids of the services and characteristics
     * that connectTag gives the fake tag.
     */
    public static final UUID ALERT_SERVICE = uuid("1802");
    public static final UUID ALERT = uuid("2a06");
    public static final UUID BATTERY_SERVICE = uuid("180f");
    public static final UUID BATTERY = uuid("2a19");
    public static final UUID TAG_SERVICE = uuid("ffe0");
    public static final UUID CLICK = uuid("ffe1");
    public static final UUID WARN = uuid("ffe2");

    public final android.app.Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * Both stay null until start(); stop() checks service to tell whether there is anything to
     * tear down.
     */
    public ServiceController<BackgroundService> service;
    public ActivityController<MainActivity> activity;
    /** The tag that the tag helpers play. */
    public String mac = MAC;
    /** The calls that the platform made on the Dart side. */
    public final List<MethodCall> toDart = new ArrayList<>();
    /** Every sound player that the app made. */
    public final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, so uuid("1802") gives
     * 00001802-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Builds the saved-device JSON for MAC with power warnings on and with disconnectDevicePeriod
     * 5 and powerWarnLevel 10 fixed. For example, json("Key", true, false, true, 1) gives a device
     * named Key with a one-second disconnectPhotoPeriod, as loseTag uses.
     */
    public static String json(String name, boolean antiLost, boolean deviceWarn, boolean photoWarn, int photoPeriod) {
        return "{\"name\":\"" + name + "\",\"mac\":\"" + MAC + "\",\"isAntiLostMode\":" + antiLost
                + ",\"isDeviceWarnMode\":" + deviceWarn + ",\"isPhotoWarnMode\":" + photoWarn
                + ",\"isPowerWarnMode\":true,\"disconnectDevicePeriod\":5,\"disconnectPhotoPeriod\":"
                + photoPeriod + ",\"powerWarnLevel\":10}";
    }

    /**
     * Runs before any app code, so the service and activity find the permissions granted and
     * Bluetooth enabled when they start.
     */
    public AppHarness() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.READ_PHONE_STATE);
        adapter.enable();
        // Every media source reports a 1000 ms duration and no preparation delay, so players the
        // app prepares are ready at once without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every player the app creates is recorded here for isPlaying and the tests to search;
        // clearing the list hides the older players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // An asset is told by its place in the resource file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /**
     * Saves the JSON under MAC through the app's own Path store, where the service picks up saved
     * tags.
     */
    public void writeDevice(String json) {
        Path.writeDevice(app, MAC, json);
    }

    public void start() {
        // The service is created and its binder registered before the activity is set up, so the
        // activity's bindService is answered with this service. idle(0) then runs the main-thread
        // work posted during setup.
        service = Robolectric.buildService(BackgroundService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                service.get().onBind(new Intent(app, BackgroundService.class)));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        // The Dart-side handler is installed after setup, so toDart holds only the platform calls
        // made from here on.
        new MethodChannel(activity.get().getFlutterEngine().getDartExecutor().getDartSide(),
                "com.belmetra.apps.NeverLost/plugins").setMethodCallHandler((call, result) -> toDart.add(call));
    }

    public void stop() {
        if (service == null) {
            return;
        }
        // The activity is torn down before the service it is bound to.
        activity.pause().stop().destroy();
        service.destroy();
        // AlertManager is reached through getInstance(), outside the service's lifecycle, so its
        // alert is cancelled here as well.
        AlertManager.getInstance().cancel();
        // EventBus deliveries still queued for the main thread are drained, so the next test starts clean.
        idle(0);
        // Cleared so that a second stop() returns at once, for example from tearDown after a test
        // already stopped the app.
        service = null;
    }

    /** Dart's call; the answer, or the error's code as "error:code". */
    public Object call(String method, Object... keysAndValues) {
        // Arguments come as key, value pairs: call("callDevice", "mac", MAC, "data", 1) sends
        // {mac=MAC, data=1}. An odd count throws on the missing value.
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A one-element array, because the anonymous Result can only write into an effectively
        // final local.
        Object[] answer = new Object[1];
        new MethodChannel(activity.get().getFlutterEngine().getDartExecutor().getDartSide(),
                "com.belmetra.apps.NeverLost/plugins").invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String code, String message, Object details) {
                answer[0] = "error:" + code;
            }
        });
        // Read as soon as invokeMethod returns, so it holds a reply only if the platform answered
        // within that call; otherwise it is null.
        return answer[0];
    }

    /** Arguments of the platform's calls of the method on the Dart side, in order. */
    public List<Object> sent(String method) {
        List<Object> found = new ArrayList<>();
        // Iterates over a copy, so a platform call appended to toDart during the loop cannot
        // change the list being walked.
        for (MethodCall call : new ArrayList<>(toDart)) {
            if (call.method.equals(method)) {
                found.add(call.arguments);
            }
        }
        return found;
    }

    /** The tag advertises its name, with or without the tag service ffe0, for the next scan. */
    public void advertise(String address, String name, boolean tagService) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{2, 1, 6, 3, 3,
                tagService ? (byte) 0xe0 : 0x0f, tagService ? (byte) 0xff : 0x18});
        // The scan result carries an RSSI of -60, which the scan test expects to find in doneScan.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -60, 0));
    }

    /** The first device of Dart's requestDeviceInfo, or null when there is none. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> deviceInfo() {
        // Returns null after a disconnect, when the app lists no device.
        List<Map<String, Object>> devices = (List<Map<String, Object>>) call("requestDeviceInfo");
        return devices.isEmpty() ? null : devices.get(0);
    }

    public boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /** Main-looper time, as the app's handlers count it. */
    public void idle(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due. idle(0) runs
        // only work that is already due, such as posted EventBus deliveries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Real time, as the app's timers count it, with the main looper kept running. */
    public void run(long millis) throws InterruptedException {
        // Sleeps and idles in 50 ms steps, so real-time timers and looper time advance together.
        // millis is rounded up to whole steps, so run(2130) lasts 2150 ms.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            idle(50);
        }
    }

    public ShadowBluetoothDevice tag() {
        // Follows the mac field, so changing mac points tag(), gatt(), connectTag and click at
        // another device.
        return shadowOf(adapter.getRemoteDevice(mac));
    }

    /** The newest GATT that the app opened to the tag. */
    public BluetoothGatt gatt() {
        // Robolectric keeps every GATT opened to the device. The last one is the app's current
        // connection, and null means the app has not connected yet.
        List<BluetoothGatt> gatts = tag().getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** The tag answers the newest connection with its services; battery as the tag reads it. */
    public BluetoothGatt connectTag(int battery) {
        BluetoothGatt gatt = gatt();
        // The services are built and added before the connection is reported, so they are present
        // when the app discovers services after STATE_CONNECTED.
        BluetoothGattService alert = new BluetoothGattService(ALERT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alert.addCharacteristic(new BluetoothGattCharacteristic(ALERT, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattService power = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // Two bytes, high byte first: 800 becomes {3, 32} and 650 becomes {2, (byte) 138}. The app
        // reads this back as its power value.
        level.setValue(new byte[]{(byte) (battery >> 8), (byte) battery});
        power.addCharacteristic(level);
        BluetoothGattService tag = new BluetoothGattService(TAG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic click = new BluetoothGattCharacteristic(CLICK, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        click.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        tag.addCharacteristic(click);
        tag.addCharacteristic(new BluetoothGattCharacteristic(WARN, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(alert);
        shadowOf(gatt).addDiscoverableService(power);
        shadowOf(gatt).addDiscoverableService(tag);
        // Lets the app's request for notifications on the click characteristic succeed, which
        // click() relies on.
        shadowOf(gatt).allowCharacteristicNotification(click);
        // Reports the connection through the app's GATT callback; idle(300) then lets the
        // follow-up work the app posts to the main looper run.
        tag().simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(300);
        return gatt;
    }

    public void dropTag() {
        tag().simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(300);
    }

    /** The value last written to a characteristic of the tag. */
    public byte[] written(UUID service, UUID characteristic) {
        // Reads the characteristic on the newest GATT, whose value holds what the app last set on
        // it.
        return gatt().getService(service).getCharacteristic(characteristic).getValue();
    }

    /** A click on the tag's button. */
    public void click() {
        BluetoothGatt gatt = gatt();
        // Calls the app's own callback directly, as a notification of {1} from the tag would. Only
        // idle(0) follows, so two click() calls in a row fall within the same instant of looper
        // time.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                gatt.getService(TAG_SERVICE).getCharacteristic(CLICK), new byte[]{1});
        idle(0);
    }

    public void simulateLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(0);
    }

    /** Text of the app's notification as it stands now. */
    public String notificationText() {
        // The app posts its notification under id 0xff01; the result is null once that
        // notification is cancelled or if it was never shown.
        Notification notification = shadowOf((android.app.NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0xff01);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    public boolean isPlaying(String asset) throws Exception {
        // Opening the asset gives its offset in the resource file. The transform set in the
        // constructor turns this into the same "asset@offset" source the app's player received, so
        // equals() matches players of that asset.
        AssetFileDescriptor fd = app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        for (ShadowMediaPlayer player : players) {
            if (source.equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** Start, then Dart binds the tag and the tag connects. */
    public void bindTag() {
        start();
        call("bind", "mac", mac);
        // idle(200) lets the app open its GATT before connectTag looks for it; connectTag(800)
        // reports a battery of 800.
        idle(200);
        connectTag(800);
        idle(500);
    }

    /** In the started app, a saved tag with a one-second period connects, drops and stays away past it. */
    public void loseTag() throws InterruptedException {
        // Needs start() first, because call goes through the activity's engine. The one-second
        // period makes the loss due soon after the drop. idle(2500) lets the app open its GATT to
        // the saved tag. After the drop, 7000 ms of looper time and 2600 ms of real time pass, so
        // both the handlers and the timers run past the period.
        writeDevice(json("Key", true, false, true, 1));
        call("reloadDevice");
        idle(2500);
        connectTag(800);
        idle(500);
        dropTag();
        idle(7000);
        run(2600);
    }

    /** The phone's notification sounds, as its media store lists them. */
    public void ringtones(String... titles) {
        // A static field, so the provider instance that Robolectric creates sees the titles; it is
        // registered under the media authority that MediaStore uses.
        Ringtones.titles = titles;
        Robolectric.setupContentProvider(Ringtones.class, "media");
    }

    public static class Ringtones extends ContentProvider {
        static String[] titles = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns follow the caller's projection, and any URI but INTERNAL_CONTENT_URI gets an
            // empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                return cursor;
            }
            // Ids start at 1 in title order, so ringtones("Chime", "Bell") yields (1, Chime) and
            // (2, Bell). Every column other than _id holds the title.
            for (int id = 1; id <= titles.length; id++) {
                Object[] row = new Object[projection.length];
                for (int column = 0; column < projection.length; column++) {
                    row[column] = "_id".equals(projection[column]) ? (Object) id : titles[id - 1];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; the write methods below change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public File lostHistory() {
        // Always the history file of MAC, never of the mac field.
        return new File(Path.getLostHistoryFile(app, MAC));
    }
}
