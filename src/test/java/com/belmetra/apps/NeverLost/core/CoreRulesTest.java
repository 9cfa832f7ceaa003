/*
 * Tests the data rules of the core package with Robolectric's application context for file paths.
 * Device.setPower seeds from its first reading, drops readings out of range and smooths the rest.
 * HistoryItem reads lost-history lines back. Path lays out and searches the per-day log files.
 * GlobalSettings loads the settings JSON.
 */
package com.belmetra.apps.NeverLost.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the tag's data: battery smoothing, lost-history lines and files, global settings. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The first reading given to a new Device seeds its power.
     */
    private static Device seeded(int power) {
        Device device = new Device();
        device.setPower(power);
        return device;
    }

    @Test
    public void setPowerSeedsWithTheFirstReadingAndDropsReadingsOutOfRange() {
        Device device = seeded(800);
        assertEquals(800, device.getPower());
        device.setPower(150);
        device.setPower(PowerConstraint.MAX_POWER + 51);
        assertEquals(800, device.getPower());
    }

    @Test
    public void setPowerReadsAFullReadingAsMaxPower() {
        Device device = seeded(800);
        device.setPower(880);
        assertEquals(PowerConstraint.MAX_POWER, device.getPower());
        device.setPower(800);
        assertEquals(PowerConstraint.MAX_POWER, device.getPower());
    }

    @Test
    public void setPowerTakesARiseWhileLowAtOnce() {
        Device device = seeded(600);
        device.setPower(650);
        assertEquals(650, device.getPower());
        device.setPower(620);
        assertEquals(650, device.getPower());
    }

    @Test
    public void setPowerAveragesTheSixReadingsAroundTheMedian() {
        Device device = seeded(800);
        device.setPower(500);
        assertEquals(800, device.getPower());
        for (int i = 0; i < 7; i++) {
            device.setPower(500);
        }
        // 7 of 800 and 8 of 500: the six around the median are four of 500 and two of 800
        assertEquals(600, device.getPower());
    }

    @Test
    public void setPowerStartsAfreshAfterGoingOffline() {
        Device device = seeded(800);
        device.setOnline(false);
        device.setPower(750);
        assertEquals(750, device.getPower());
    }

    @Test
    public void historyLinesReadBackWithFourOrFiveFieldsOnly() {
        HistoryItem item = HistoryItem.from(new HistoryItem("Lane", 31.25, 121.5, 1700000000000L, false).toDataString());
        assertEquals("Lane", item.getAddress());
        assertEquals(121.5, item.getLongitude(), 0);
        assertEquals(1700000000000L, item.getTime());
        assertFalse(item.isInChina());
        assertTrue(HistoryItem.from("Lane,31.25,121.5,1700000000000").isInChina());
        assertNull(HistoryItem.from("Lane,31.25,121.5"));
        assertNull(HistoryItem.from("No 1, Lane,31.25,121.5,1700000000000,0"));
    }

    @Test
    public void lostHistoryIsLaidOutByDayAndTheNewestDayIsFound() {
        String mac = "AA:BB:CC:00:00:01";
        assertNull(Path.getNewLostHistoryPath(context, mac));
        String day = Path.getLostHistoryFile(context, mac, new GregorianCalendar(2024, 2, 5));
        assertEquals(Path.getFlutterDir(context) + "/lostHistory/AABBCC000001/2024/03/05.log", day);
        for (GregorianCalendar date : Arrays.asList(new GregorianCalendar(2023, 11, 31),
                new GregorianCalendar(2024, 2, 5), new GregorianCalendar(2024, 1, 28))) {
            Path.append(new File(Path.getLostHistoryFile(context, mac, date)), "x,1,2,3\n");
        }
        assertEquals(day, Path.getNewLostHistoryPath(context, mac));
    }

    @Test
    public void theLastLineIsTheNewestWholeOne() {
        File log = new File(context.getFilesDir(), "day.log");
        Path.write(log, "Lane,1.0,2.0,3\nRoad,4.0,5.0,6,1\nRoad,4.0\n");
        assertEquals("Road,4.0,5.0,6,1", Path.getLastLine(log.getPath()));
        assertNull(Path.getLastLine(new File(context.getFilesDir(), "none.log").getPath()));
    }

    @Test
    public void globalSettingsStripQuotesFromWifiNamesAndNeedEveryKey() throws Exception {
        GlobalSettings settings = new GlobalSettings();
        Path.writeGlobalSettings(context, "{\"isAntiLostMode\":false,\"isWifiMode\":true,\"photoRingTone\":\"Bell\","
                + "\"accessWifiNameList\":[{\"wifiName\":\"\\\"Home\\\"\"},{\"wifiName\":\"Office\"}]}");
        settings.load(context);
        assertFalse(settings.isAntiLostMode());
        assertEquals("Bell", settings.getPhotoRingtone());
        assertEquals(Arrays.asList("Home", "Office"), settings.getAccessWifiNameList());

        Path.writeGlobalSettings(context, "{\"isAntiLostMode\":true,\"isWifiMode\":true,\"photoRingTone\":\"Bell\"}");
        try {
            settings.load(context);
            fail("a missing key is an error");
        } catch (JSONException expected) {
            assertTrue(settings.isAntiLostMode());
        }
    }
}
