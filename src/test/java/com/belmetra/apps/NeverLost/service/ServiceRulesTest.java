/*
 * Tests the service's alert rules through AppHarness and Robolectric shadows. They check when an
 * alert is held back: a listed Wi-Fi network in Wi-Fi mode, a ringing phone. They check what stops
 * it: the screen coming on, or a click on a connected tag. They also check what the ongoing
 * notification says, which sound is chosen, and what the service reads back from saved files on
 * start. Every test stops the harness in tearDown.
 */
package com.belmetra.apps.NeverLost.service;

import static com.belmetra.apps.NeverLost.AppHarness.MAC;
import static com.belmetra.apps.NeverLost.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.belmetra.apps.NeverLost.AppHarness;
import com.belmetra.apps.NeverLost.core.GlobalSettings;
import com.belmetra.apps.NeverLost.core.HistoryItem;
import com.belmetra.apps.NeverLost.core.Path;
import com.belmetra.apps.NeverLost.service.bg.CachedData;
import com.belmetra.apps.NeverLost.service.bg.RingtoneManager;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** The rules of the service: when an alert is held back or stopped, what it tells and plays. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    private final AppHarness host = new AppHarness();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aListedWifiHoldsTheAlertBackOnlyInWifiMode() {
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf(host.app.getSystemService(WifiManager.class)).setConnectionInfo(home);
        Path.writeGlobalSettings(host.app, "{\"isAntiLostMode\":true,\"isWifiMode\":true,\"photoRingTone\":\"Default\","
                + "\"accessWifiNameList\":[{\"wifiName\":\"Office\"},{\"wifiName\":\"Home\"}]}");
        CachedData cachedData = new CachedData(host.app);
        assertTrue(cachedData.isIgnoreInWifiMode(host.app));
        cachedData.getGlobalSettings().setWifiMode(false);
        assertFalse(cachedData.isIgnoreInWifiMode(host.app));
    }

    @Test
    public void theAlarmFallsBackToTheBundledSound() {
        host.ringtones("Chime");
        RingtoneManager ringtones = new RingtoneManager(host.app);
        GlobalSettings settings = new GlobalSettings();
        assertEquals("default_alert.mp3", ringtones.getRingtone(null));
        assertEquals("default_alert.mp3", ringtones.getRingtone(settings));
        settings.setPhotoRingtone("Gone");
        assertEquals("default_alert.mp3", ringtones.getRingtone(settings));
        settings.setPhotoRingtone("Chime");
        assertEquals(Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/1"), ringtones.getRingtone(settings));
    }

    @Test
    public void theNotificationTellsOnlyOfAntiLostTags() {
        host.start();
        host.writeDevice(json("Wallet", false, false, true, 5));
        host.call("reloadDevice");
        assertEquals("Watching your tags", host.notificationText());
        Path.writeDevice(host.app, "FF:FF:10:20:30:41", json("Key", true, false, true, 5).replace(MAC, "FF:FF:10:20:30:41"));
        host.call("reloadDevice");
        assertEquals("\nKey lost. ", host.notificationText());
    }

    @Test
    public void theLastLossIsReadBackOnStart() {
        host.writeDevice(json("Key", true, false, true, 5));
        Path.writeLostHistory(host.app, MAC, new HistoryItem("Lane", 31.25, 121.5, 1700000000000L, true).toDataString());
        host.start();
        @SuppressWarnings("unchecked")
        Map<String, String> last = (Map<String, String>) host.deviceInfo().get("lastHistory");
        assertEquals("Lane", last.get("address"));
        assertEquals("1700000000000", last.get("time"));
    }

    @Test
    public void clicksMoreThanASecondApartDoNotRingThePhone() throws Exception {
        host.bindTag();
        host.click();
        Thread.sleep(1100);
        host.click();
        assertTrue(host.sent("findDevice").isEmpty());
        host.click();
        assertEquals(1, host.sent("findDevice").size());
    }

    @Test
    public void theScreenComingOnStopsTheAlarm() throws Exception {
        host.start();
        host.loseTag();
        assertTrue(host.vibrating());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle(0);
        assertFalse(host.vibrating());
        assertFalse(host.isPlaying("default_alert.mp3"));
    }

    @Test
    public void aLossFixPendingWhenTheAppOpensKeepsTheUserLocationComing() throws Exception {
        host.start();
        // A first fix ends the repeat fix in flight, so that the lost fix below is the older one.
        host.run(300);
        host.simulateLocation(30.25, 120.25);
        host.activity.pause();
        host.loseTag();
        host.activity.resume();
        host.run(300);
        host.simulateLocation(31.25, 121.5);
        assertTrue(host.lostHistory().exists());
        host.run(2100);
        host.simulateLocation(30.5, 120.5);
        assertTrue(((String) host.call("getUserLocation")).contains("30.5"));
    }

    @Test
    public void aCallHoldsTheAlarmSoundBackAfterTheServiceStartsAgain() throws Exception {
        host.start();
        host.loseTag();
        host.stop();
        host.start();
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.players.clear();
        host.loseTag();
        assertEquals("\nKey lost. ", host.notificationText());
        assertTrue(host.players.isEmpty());
    }

    @Test
    public void aClickOnAConnectedTagInLostModeStopsTheAlarm() throws Exception {
        host.mac = "FF:FF:10:20:30:41";
        host.bindTag();
        host.mac = MAC;
        host.loseTag();
        assertTrue(host.vibrating());
        host.mac = "FF:FF:10:20:30:41";
        host.click();
        assertFalse(host.vibrating());
        assertTrue(host.sent("findDevice").isEmpty());
    }
}
