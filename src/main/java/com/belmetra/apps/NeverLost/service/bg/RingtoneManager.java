/*
 * Caches the system notification sounds as a map from title to Uri when it is built, and turns the
 * user's saved choice into something AlertManager can play. getRingtone returns either the bundled
 * asset name (a String) or a cached Uri, the two sound types that AlertManager.alert accepts.
 * readRingtoneName gives the list a picker shows, and playRingtone previews one choice once
 * through the AlertManager singleton.
 */
package com.belmetra.apps.NeverLost.service.bg;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belmetra.apps.NeverLost.core.GlobalSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RingtoneManager {
    private android.media.RingtoneManager ringtoneManager;
    /**
     * Keyed by sound title; when two sounds share a title, the one later in the cursor wins.
     */
    private final Map<String, Uri> cachedRingTones = new HashMap<>();
    private final String defaultAlertName = "default_alert.mp3";
    private boolean isPlayingRingTones = false;

    public RingtoneManager(Context context) {
        ringtoneManager = new android.media.RingtoneManager(context);
        loadRingtone();
    }

    public void loadRingtone() {
        ringtoneManager.setType(android.media.RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = ringtoneManager.getCursor();
        // An empty cursor leaves the cache empty, so every lookup falls back to the bundled
        // default.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        do {
            Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());
            // Column 1 of a RingtoneManager cursor is the title column.
            cachedRingTones.put(cursor.getString(1), uri);
        } while (cursor.moveToNext());
        cursor.close();
    }

    public Uri get(String ringtoneName) {
        return cachedRingTones.get(ringtoneName);
    }

    /**
     * Falls back to the asset name in three cases: no settings, "Default" selected, or a saved
     * title that is no longer in the cache.
     */
    public Object getRingtone(GlobalSettings globalSettings) {
        if (globalSettings == null) {
            return defaultAlertName;
        }
        if (getDefaultName().equals(globalSettings.getPhotoRingtone())) {
            return defaultAlertName;
        }
        Uri uri = get(globalSettings.getPhotoRingtone());
        if (uri == null) {
            return defaultAlertName;
        }
        return uri;
    }

    public List<String> readRingtoneName() {
        List<String> rings = new ArrayList<>(cachedRingTones.keySet());
        // Only the system titles are sorted; "Default" is then put first, so titles Chime and Bell
        // give Default, Bell, Chime.
        Collections.sort(rings);
        rings.add(0, getDefaultName());
        return rings;
    }

    public void playRingtone(Context context, String ringRoneName) {
        if (isPlayingRingTones) return;
        isPlayingRingTones = true;
        AlertManager alert = AlertManager.getInstance();
        if (getDefaultName().equals(ringRoneName)) {
            alert.play(context, defaultAlertName, false);
        } else {
            // An unknown name plays nothing.
            Uri uri = cachedRingTones.get(ringRoneName);
            if (uri != null) {
                alert.play(context, uri, false);
            }
        }
        isPlayingRingTones = false;
    }

    public static String getDefaultName() {
        return "Default";
    }
}
