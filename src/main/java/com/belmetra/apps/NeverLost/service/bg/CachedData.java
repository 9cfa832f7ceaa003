/*
 * Holds the app's in-memory state for background work: the global settings and the known devices,
 * keyed by MAC address. The constructor fills it in a fixed order: settings first, then every
 * device file, then, for each offline device, its latest lost-location history entry. The location
 * step walks the device map, so it has to run after the devices are loaded. isIgnoreInWifiMode
 * then uses the settings to decide whether alerts are skipped while the phone is connected to one
 * of the listed Wi-Fi networks.
 */
package com.belmetra.apps.NeverLost.service.bg;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.belmetra.apps.NeverLost.core.Device;
import com.belmetra.apps.NeverLost.core.GlobalSettings;
import com.belmetra.apps.NeverLost.core.HistoryItem;
import com.belmetra.apps.NeverLost.core.Path;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class CachedData {
    /**
     * Keyed by the MAC read from each device file, so every MAC maps to at most one Device.
     */
    private final Map<String, Device> cachedDevices = new HashMap<>();
    private GlobalSettings globalSettings;

    public CachedData(Context context) {
        //setup GlobalSettings
        loadGlobalSettings(context);

        //load devices data
        loadDevices(context);

        //load device's lost location
        loadDeviceLocation(context);
    }

    public void loadDeviceLocation(Context context) {
        for (Map.Entry<String, Device> entry : cachedDevices.entrySet()) {
            // Only devices that are not online get a last history item; online devices keep
            // whatever they already had.
            if (entry.getValue().isOnline()) {
                continue;
            }

            String path = Path.getNewLostHistoryPath(context, entry.getKey());
            if (path == null) continue;

            // A missing path, an empty file or a line that HistoryItem cannot parse skips that
            // device without failing the others.
            String lastLine = Path.getLastLine(path);
            if (lastLine == null) continue;

            HistoryItem last = HistoryItem.from(lastLine);
            if (last == null) continue;

            entry.getValue().setLastHistoryItem(last);
        }
    }

    public void loadDevices(Context context) {
        // Calling this again merges into the entries already cached instead of replacing them.
        for (File file : Path.getDeviceFiles(context)) {
            try {
                Device device = new Device();
                device.setPath(file.getPath());
                device.load();

                Device existing = cachedDevices.get(device.getMac());
                // When two files share a MAC, the first one loaded is kept and the later one is
                // merged into it.
                if (existing == null) {
                    cachedDevices.put(device.getMac(), device);
                } else {
                    existing.merge(device);
                }
            } catch (JSONException e) {
                Log.v("[NL]", "Failure to load device's data");
            }
        }
    }

    public void loadGlobalSettings(Context context) {
        Log.v("[NL]", "Setup GlobalSettings");
        // A reload reuses the same GlobalSettings object, so callers that hold it see the new
        // values.
        if (globalSettings == null) {
            globalSettings = new GlobalSettings();
        }
        try {
            globalSettings.load(context);
        } catch (JSONException e) {
            Log.v("[NL]", "Failure to load GlobalSetting's data");
        }
    }

    /**
     * Returns the live map, so changes a caller makes also change the cache.
     */
    public Map<String, Device> getCachedDevices() {
        return this.cachedDevices;
    }

    public GlobalSettings getGlobalSettings() {
        return this.globalSettings;
    }

    public Device getDevice(String mac) {
        return this.cachedDevices.get(mac);
    }

    /**
     * Replaces any device already cached under the same MAC with a new, empty one.
     */
    public Device addNewDevice(String macAddress) {
        Device device = new Device();
        device.setMac(macAddress);
        this.cachedDevices.put(macAddress, device);
        return device;
    }

    public Device remove(String macAddress) {
        return this.cachedDevices.remove(macAddress);
    }

    public boolean isIgnoreInWifiMode(Context context) {
        // Returns true only when Wi-Fi mode is on and the connected SSID exactly matches, case
        // included, one entry in the access list.
        if (this.globalSettings.isWifiMode()) {
            String wifiSsid = getConnectWifiSsid(context);
            for (String target : this.globalSettings.getAccessWifiNameList()) {
                if (target.equals(wifiSsid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getConnectWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android reports the SSID wrapped in double quotes, so the first and last characters are
        // cut off: "Home" with quotes becomes Home.
        return wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
    }
}
