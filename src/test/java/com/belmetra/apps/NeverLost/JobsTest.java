/*
 * Exercises each of the app's jobs once through AppHarness, with a fresh harness per test and
 * stop() after each. Tests assert on what the app sent to Dart, wrote to the fake tag, showed in
 * its notification or played. Most tests start the app, move the tag or phone through a few states
 * with idle or run, then read the result. The update-devices test also subscribes itself to the
 * service's EventBus to see which thread posts the tick.
 */
package com.belmetra.apps.NeverLost;

import static com.belmetra.apps.NeverLost.AppHarness.ALERT;
import static com.belmetra.apps.NeverLost.AppHarness.ALERT_SERVICE;
import static com.belmetra.apps.NeverLost.AppHarness.MAC;
import static com.belmetra.apps.NeverLost.AppHarness.TAG_SERVICE;
import static com.belmetra.apps.NeverLost.AppHarness.WARN;
import static com.belmetra.apps.NeverLost.AppHarness.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.belmetra.apps.NeverLost.core.EventMessage;
import com.belmetra.apps.NeverLost.core.EventMessageType;
import com.belmetra.apps.NeverLost.core.HistoryItem;
import com.belmetra.apps.NeverLost.core.Path;
import com.belmetra.apps.NeverLost.plugins.QsPlugin;
import com.belmetra.apps.NeverLost.service.BackgroundService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One test for each job of the app, driven as the host and the Dart app drive it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Replaced in every setUp, so permissions, the adapter and player recording are set up again
     * and no test sees an earlier test's players.
     */
    private AppHarness host;

    @Before
    public void setUp() {
        host = new AppHarness();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails or never started the app, in which case stop() returns at
        // once.
        host.stop();
    }

    @Test
    public void startRunsTheServiceInTheForegroundAndAttachesThePlugin() {
        host.start();
        // Checks that the service runs in the foreground with its running notification and was
        // started, not only bound. It also checks that the engine carries the plugin and that
        // receivers exist for screen-on and Bluetooth state changes.
        Notification running = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("NeverLost is running", running.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BackgroundService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertNotNull(host.activity.get().getFlutterEngine().getPlugins().get(QsPlugin.class));
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void scanAnswersTheITagsAdvertisingFfe0() throws Exception {
        host.start();
        // Three advertisers: only the first has both the iTAG name and the ffe0 service. The
        // second lists ffe0 under another name and the third is an iTAG without ffe0, so doneScan
        // lists one tag.
        host.advertise(MAC, "iTAG", true);
        host.advertise("FF:FF:10:20:30:41", "Watch", true);
        host.advertise("FF:FF:10:20:30:42", "iTAG", false);
        host.call("scan");
        // By 6100 ms of looper time the scan has ended and doneScan has been sent exactly once.
        host.idle(6100);

        List<Object> done = host.sent("doneScan");
        assertEquals(1, done.size());
        JSONArray tags = new JSONArray((String) done.get(0));
        assertEquals(1, tags.length());
        assertEquals(MAC, tags.getJSONObject(0).getString("mac"));
        assertEquals("iTAG", tags.getJSONObject(0).getString("name"));
        assertEquals(-60, tags.getJSONObject(0).getInt("rssi"));
    }

    @Test
    public void bindConnectsTheTagAndAnswersDoneBind() {
        host.bindTag();
        // After binding, doneBind answers "mac,1", the warn characteristic holds {0} and the click
        // descriptor holds the enable-notification value.
        assertEquals(Collections.singletonList(MAC + ",1"), host.sent("doneBind"));
        assertEquals(true, host.deviceInfo().get("online"));
        assertArrayEquals(new byte[]{0}, host.written(TAG_SERVICE, WARN));
        assertArrayEquals(android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                host.gatt().getService(TAG_SERVICE).getCharacteristic(AppHarness.CLICK)
                        .getDescriptor(AppHarness.uuid("2902")).getValue());
    }

    @Test
    public void savedTagsAreConnectedAndListedInTheNotification() {
        host.start();
        host.writeDevice(json("Key", true, false, true, 5));
        host.call("reloadDevice");
        // Before the tag connects, a saved tag is listed as lost in the notification.
        assertEquals("\nKey lost. ", host.notificationText());
        host.idle(2500);
        host.connectTag(800);
        host.idle(300);
        assertEquals(true, host.deviceInfo().get("online"));
        assertEquals("\nAll tags are connected", host.notificationText());

        // A stopped service connects no more.
        host.stop();
        // After stop, 3000 ms of looper time bring no new GATT to the tag, so the earlier
        // connection stays the only one.
        host.idle(3000);
        assertEquals(1, host.tag().getBluetoothGatts().size());
    }

    /**
     * Set from onEvent, which EventBus calls on the posting thread by default, so it records which
     * thread posted UpdateDevices.
     */
    private Thread updatePoster;

    @Subscribe
    public void onEvent(EventMessage message) {
        if (message.getType() == EventMessageType.UpdateDevices) {
            updatePoster = Thread.currentThread();
        }
    }

    @Test
    public void theBoundActivityGetsUpdateDevicesEveryTwoSeconds() throws Exception {
        // Written before start, so the service has the device from creation and lists it in
        // updateDevices.
        host.writeDevice(json("Key", true, false, true, 5));
        host.start();
        BackgroundService.getEventBus().register(this);
        // run, not idle, because the tick follows real time; 2300 ms is 46 steps of 50 and spans
        // at least one two-second tick.
        host.run(2300);
        // Unregistered as soon as the waiting is over, so later posts no longer reach this test.
        BackgroundService.getEventBus().unregister(this);
        // The tick works on the main thread, as the events that change the same devices do.
        assertSame(Looper.getMainLooper().getThread(), updatePoster);
        List<Object> updates = host.sent("updateDevices");
        assertFalse(updates.isEmpty());
        // Only the newest update is checked. The tag was saved but never connected, so it shows no
        // alert and NormalMode.
        JSONObject status = new JSONObject((String) updates.get(updates.size() - 1));
        assertEquals(MAC, status.getJSONArray("devices").getJSONObject(0).getString("mac"));
        assertFalse(status.getBoolean("isAlerting"));
        assertEquals("NormalMode", status.getString("mode"));
        assertFalse(status.getBoolean("isBleError"));
    }

    @Test
    public void callDeviceWritesTheAlertLevelAndAnswersDoneCall() {
        host.bindTag();
        // data 1 is written unchanged to the alert characteristic, and doneCall answers "mac,1".
        host.call("callDevice", "mac", MAC, "data", 1);
        host.idle(500);
        assertArrayEquals(new byte[]{1}, host.written(ALERT_SERVICE, ALERT));
        assertEquals(Collections.singletonList(MAC + ",1"), host.sent("doneCall"));
        assertEquals(true, host.deviceInfo().get("isCalling"));
    }

    @Test
    public void writeDeviceWarnWritesTheDistanceWarning() {
        host.bindTag();
        host.call("writeDeviceWarn", "mac", MAC, "data", 1);
        host.idle(500);
        assertArrayEquals(new byte[]{1}, host.written(TAG_SERVICE, WARN));
    }

    @Test
    public void aLowBatteryIsShownAskedAboutAndSpokenAtMostEveryFourHours() throws Exception {
        host.writeDevice(json("Key", true, false, true, 5));
        host.start();
        host.idle(2500);
        // A battery of 650 is read back as power 650 and makes the app ask Dart once through
        // showPowerDialog.
        host.connectTag(650);
        host.idle(500);
        assertEquals(650, host.deviceInfo().get("power"));
        assertEquals(Collections.singletonList(MAC), host.sent("showPowerDialog"));

        // A minute of looper time brings both the low-battery notification text and the
        // power_en.mp3 voice.
        host.idle(60000);
        assertEquals("\nKey connected, battery low. ", host.notificationText());
        assertTrue(host.isPlaying("power_en.mp3"));

        // With the list cleared, a second minute that creates no player shows the voice is not
        // repeated within that time.
        host.players.clear();
        host.idle(60000);
        assertTrue(host.players.isEmpty());
    }

    @Test
    public void aTagGonePastItsPeriodRaisesTheLostAlert() throws Exception {
        host.start();
        host.loseTag();
        assertEquals(false, host.deviceInfo().get("online"));
        assertEquals("\nKey lost. ", host.notificationText());
        assertTrue(host.vibrating());
        assertTrue(host.isPlaying("default_alert.mp3"));
        // Any update that was alerting in LostMode counts, not only the last one sent.
        boolean alerted = false;
        for (Object update : host.sent("updateDevices")) {
            JSONObject status = new JSONObject((String) update);
            alerted |= status.getBoolean("isAlerting") && "LostMode".equals(status.getString("mode"));
        }
        assertTrue(alerted);
    }

    @Test
    public void aLossIsLoggedWithThePlaceAndShownWithItsTime() throws Exception {
        host.start();
        host.loseTag();
        // The location that arrives after the loss is written to MAC's lost-history file and shown
        // with its time in the notification. lastHistory gives the coordinates as strings.
        host.simulateLocation(31.25, 121.5);

        HistoryItem logged = HistoryItem.from(Path.getLastLine(host.lostHistory().getPath()));
        assertEquals(31.25, logged.getLatitude(), 0);
        assertEquals(121.5, logged.getLongitude(), 0);
        assertTrue(host.notificationText().startsWith("\nKey lost, time："));
        @SuppressWarnings("unchecked")
        Map<String, String> last = (Map<String, String>) host.deviceInfo().get("lastHistory");
        assertEquals("31.25", last.get("latitude"));

        // Once the notification is cleared and 2100 ms of real time pass, a new location does not
        // post it again.
        host.app.getSystemService(android.app.NotificationManager.class).cancelAll();
        host.run(2100);
        host.simulateLocation(31.5, 121.5);
        assertNull(host.notificationText());
    }

    @Test
    public void cancelLostNotificationStopsTheAlarm() throws Exception {
        host.start();
        host.loseTag();
        // Both the vibration and the alert sound raised by loseTag stop.
        host.call("cancelLostNotification");
        assertFalse(host.vibrating());
        assertFalse(host.isPlaying("default_alert.mp3"));
    }

    @Test
    public void twoClicksWithinASecondRingThePhoneAndTheNextStopsIt() throws Exception {
        host.bindTag();
        // The clicks run back to back with only idle(0) between them, so the first two count as
        // one double click. The third click, just as close behind, stops the ringing.
        host.click();
        host.click();
        assertEquals(1, host.sent("findDevice").size());
        assertTrue(host.isPlaying("en_here.ogg"));
        host.click();
        assertFalse(host.isPlaying("en_here.ogg"));
    }

    @Test
    public void ringtonesAreListedAndPlayedByName() {
        host.ringtones("Chime", "Bell");
        host.start();
        // The provider returned Chime, then Bell; the answer puts Default first and Bell before
        // Chime.
        assertEquals(Arrays.asList("Default", "Bell", "Chime"), host.call("readRingtone"));
        host.call("playRingtone", "name", "Chime");
        ShadowMediaPlayer player = host.players.get(host.players.size() - 1);
        // Chime has id 1 in the fake provider, so playing it by name uses INTERNAL_CONTENT_URI/1.
        assertEquals(DataSource.toDataSource(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/1"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        host.call("playRingtone", "name", "Bell");
        // Playing another name ends the previous player.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void reloadedGlobalSettingsTurnTheLostAlertOff() throws Exception {
        host.start();
        // The global settings are written and reloaded before the loss. With isAntiLostMode false,
        // the drop brings no vibration and creates no player at all.
        Path.writeGlobalSettings(host.app, "{\"isAntiLostMode\":false,\"isWifiMode\":false,"
                + "\"photoRingTone\":\"Default\",\"accessWifiNameList\":[]}");
        host.call("reloadGlobalSettings");
        host.loseTag();
        assertEquals(false, host.deviceInfo().get("online"));
        assertFalse(host.vibrating());
        assertTrue(host.players.isEmpty());
    }

    @Test
    public void getUserLocationAnswersTheLastFix() throws Exception {
        host.start();
        // The answer is null until a location has been received, then it gives the latitude and
        // longitude as strings.
        assertNull(host.call("getUserLocation"));
        host.run(300);
        host.simulateLocation(31.25, 121.5);
        JSONObject location = new JSONObject((String) host.call("getUserLocation"));
        assertEquals("31.25", location.getString("latitude"));
        assertEquals("121.5", location.getString("longitude"));
    }

    @Test
    public void switchingBluetoothIsToldInTheNotification() {
        host.start();
        // true because the harness enabled the adapter. The broadcasts go to the receiver
        // registered for ACTION_STATE_CHANGED, and idle(0) lets the resulting main-thread work
        // run.
        assertEquals(true, host.call("isOpenBluetooth"));
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.idle(0);
        assertEquals("Bluetooth is off, tags cannot be watched", host.notificationText());
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.idle(0);
        assertEquals("Bluetooth is on", host.notificationText());
    }

    @Test
    public void locationAndGoogleMapChecksAnswerThePhoneState() {
        host.start();
        // isLocationEnabled follows the secure LOCATION_MODE setting, which is switched here both
        // ways.
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertEquals(false, host.call("isLocationEnabled"));
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals(true, host.call("isLocationEnabled"));

        // checkGoogleMap answers false until a package named com.google.android.gms is installed.
        assertEquals(false, host.call("checkGoogleMap"));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(host.app.getPackageManager()).installPackage(playServices);
        assertEquals(true, host.call("checkGoogleMap"));
    }

    @Test
    public void disconnectForgetsTheTagAndClosesTheConnection() {
        host.bindTag();
        // Kept so the connection can be checked as closed after the app has forgotten the tag.
        android.bluetooth.BluetoothGatt gatt = host.gatt();
        host.call("disconnect", "mac", MAC);
        host.idle(500);
        assertEquals(null, host.deviceInfo());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void tappingTheNotificationOpensTheAppAndALanguageChangeRebuildsIt() throws Exception {
        host.bindTag();
        android.app.NotificationManager notifications = host.app.getSystemService(android.app.NotificationManager.class);
        // Sending the notification's content intent ends with MainActivity started under
        // FLAG_ACTIVITY_NEW_TASK.
        notifications.getActiveNotifications()[0].getNotification().contentIntent.send();
        host.idle(0);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        notifications.cancelAll();
        // With every notification cancelled, a configuration change makes the service post its
        // notification again with the current text.
        host.service.get().onConfigurationChanged(new Configuration());
        assertEquals("\nAll tags are connected", host.notificationText());
    }
}
