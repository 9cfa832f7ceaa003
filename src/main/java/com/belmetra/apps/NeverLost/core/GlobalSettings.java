/*
 * Holds app-wide settings with defaults, which load() overwrites from the global settings JSON
 * file. The allowed Wi-Fi names live in a list that load() refills and getAccessWifiNameList hands
 * out directly.
 */
package com.belmetra.apps.NeverLost.core;

import android.content.Context;
import android.util.Log;

import com.belmetra.apps.NeverLost.service.bg.RingtoneManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSettings {
    private boolean isAntiLostMode = true;
    private boolean isWifiMode = true;
    private List<String> accessWifiNameList = new ArrayList<>();
    /**
     * Stays at the RingtoneManager default until load() reads a stored name.
     */
    private String photoRingtone = RingtoneManager.getDefaultName();

    public boolean isAntiLostMode() {
        return isAntiLostMode;
    }

    public void setAntiLostMode(boolean antiLostMode) {
        isAntiLostMode = antiLostMode;
    }

    public boolean isWifiMode() {
        return isWifiMode;
    }

    public void setWifiMode(boolean wifiMode) {
        isWifiMode = wifiMode;
    }

    public String getPhotoRingtone() {
        return photoRingtone;
    }

    public void setPhotoRingtone(String photoRingtone) {
        this.photoRingtone = photoRingtone;
    }

    /**
     * All four keys are required, and the ringtone is read from "photoRingTone" with a capital T.
     * A missing file yields "", which JSONObject rejects with JSONException.
     */
    public void load(Context context) throws JSONException {
        String json = Path.read(Path.getGlobalSettingsFile(context));
        Log.v("JSON", json);
        JSONObject jsonObject = new JSONObject(json);
        setAntiLostMode(jsonObject.getBoolean("isAntiLostMode"));
        setWifiMode(jsonObject.getBoolean("isWifiMode"));
        setPhotoRingtone(jsonObject.getString("photoRingTone"));
        // Clears the list first so that repeated loads replace its entries instead of duplicating
        // them.
        getAccessWifiNameList().clear();
        JSONArray jsonWifiList = jsonObject.getJSONArray("accessWifiNameList");
        for (int i = 0; i < jsonWifiList.length(); i++) {
            JSONObject jsonWifiNameObject = jsonWifiList.getJSONObject(i);
            // Each array entry is an object with a wifiName key; embedded double quotes are
            // stripped, so "\"Home\"" is stored as Home.
            String wifiName = jsonWifiNameObject.getString("wifiName").replace("\"", "");
            getAccessWifiNameList().add(wifiName);
        }
    }

    /**
     * Returns the live list, so changes a caller makes alter these settings.
     */
    public List<String> getAccessWifiNameList() {
        return accessWifiNameList;
    }
}
