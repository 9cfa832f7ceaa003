/*
 * Alerts the user by vibrating and by playing a sound on the alarm audio stream, sharing one
 * vibrator and one media player across the app through a lazily created singleton. alert() first
 * makes sure a call-state listener is registered, then chooses what to do: during a phone call it
 * gives one short vibration and no sound, otherwise it vibrates and plays the sound from either a
 * content Uri or an asset file name. Each new sound releases the previous player first, and
 * cancel() stops both the vibration and the sound. destroy() unregisters the call listener, and
 * the next alert() registers it again.
 */
package com.belmetra.apps.NeverLost.service.bg;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class AlertManager {
    /**
     * In Android's vibration pattern format this is 800 ms off then 200 ms on; vibrate(pattern, 0)
     * repeats it from index 0 until cancelled.
     */
    private final long[] pattern = new long[]{800, 200};

    private MediaPlayer mediaPlayer;
    private Vibrator vib;
    private TelephonyManager telephonyManager;

    /**
     * Written by the listener below and read by alert(), so it only reflects calls after
     * initTelephonyManager has registered the listener.
     */
    private boolean isCalling = false;
    private PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incoming_number) {
            // Both ringing and off-hook count as a call, so an alert that arrives while the phone
            // rings stays silent.
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                isCalling = true;
            } else {
                isCalling = false;
            }
            super.onCallStateChanged(state, incoming_number);
        }
    };

    private static class SingletonFactory {
        private static AlertManager instance = new AlertManager();
    }

    private AlertManager() {
    }

    public static AlertManager getInstance() {
        return SingletonFactory.instance;
    }

    public void destroy() {
        if (telephonyManager != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            // Cleared so that the next alert registers the listener again.
            telephonyManager = null;
        }
    }

    /**
     * sound may be a Uri (a system notification sound) or a String (an asset file name); null or
     * any other type gives vibration only, and during a call repeat is ignored.
     */
    public void alert(Context context, Object sound, boolean repeat) {
        initTelephonyManager(context);
        if (isCalling) {
            vibrate(context, false);
            return;
        }

        vibrate(context, repeat);

        if (sound == null) {
            return;
        }
        if (sound instanceof Uri) {
            play(context, (Uri) sound, repeat);
        } else if (sound instanceof String) {
            play(context, (String) sound, repeat);
        }
    }

    /**
     * Registers the call-state listener once until destroy; later calls reuse the first
     * TelephonyManager and ignore the new context.
     */
    public void initTelephonyManager(Context context) {
        if (telephonyManager == null) {
            telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void cancel() {
        cancelVibrate();
        stopPlay();
    }

    public void vibrate(Context context, boolean repeat) {
        // The vibrator is looked up again after cancelVibrate clears it, so a vibrate call after a
        // cancel still works.
        if (vib == null) {
            vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (repeat) {
            vib.vibrate(pattern, 0);
        } else {
            // A single 800 ms pulse, used for one-shot alerts and while a call is active.
            vib.vibrate(800);
        }
    }

    public void cancelVibrate() {
        if (vib == null) return;
        vib.cancel();
        // Dropping the reference makes the next vibrate fetch the service again; a second
        // cancelVibrate then does nothing.
        vib = null;
    }

    /**
     * Uses the system default notification sound rather than a user choice.
     */
    public void play(Context context, boolean repeat) {
        play(
                context,
                android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
                repeat
        );
    }

    /**
     * Stops and releases any earlier player before replacing it, so two alerts do not overlap;
     * any failure is only logged.
     */
    public void play(Context context, Uri uri, boolean repeat) {
        try {
            stopPlay();

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(repeat);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Sets full volume on both channels, relative to the alarm stream's own volume.
            mediaPlayer.setVolume(1, 1);
        } catch (Exception e0) {
            e0.printStackTrace();
        }
    }

    public void play(Context context, String name, boolean repeat) {
        try {
            stopPlay();
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = context.getAssets().openFd(name);
            // The offset and length select the asset's bytes inside the app package, because
            // assets are stored in one packaged file.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed straight after setDataSource, before prepare, so the player
            // is the only thing still using it.
            afd.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(repeat);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setVolume(1, 1);
        } catch (Exception e0) {
            e0.printStackTrace();
        }
    }

    /**
     * A player that has already finished is only released, since it is stopped only while it is
     * still playing.
     */
    public void stopPlay() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
