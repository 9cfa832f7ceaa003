/*
 * Hosts the Flutter UI, registers QsPlugin on its engine, and keeps BackgroundService bound only
 * while the activity is in the foreground. On resume it starts the service, as a foreground
 * service on Android O and later, and then binds it. Once connected, it marks the activity as
 * bound, cancels any lost-device notification and runs a throttled Bugly upgrade check. On pause
 * it clears the bound flag and unbinds; the started service is not stopped here.
 */
package com.belmetra.apps.NeverLost;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.belmetra.apps.NeverLost.plugins.QsPlugin;
import com.belmetra.apps.NeverLost.service.BackgroundService;
import com.tencent.bugly.beta.Beta;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FlutterActivity {
    private final String TAG = "[NL]";

    private QsPlugin plugin;
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        plugin = new QsPlugin(this,flutterEngine);

        // 这里将注册插件
        flutterEngine.getPlugins().add(plugin);
    }

    @Override
    protected void onResume()
    {
        Log.v(TAG,"onResume");
        // Binding on every resume pairs with the unbind in onPause, so each foreground period
        // holds one binding.
        bindService();

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Log.v(TAG,"onPause");

        // binder is still null if the connection has not completed yet; the flag is cleared while
        // the binder is still usable, before unbinding.
        if(binder != null){
            binder.setBindActivity(false);
        }

        unbindService(connection);

        super.onPause();
    }

    /**
     * Holds the service's binder between onServiceConnected and onServiceDisconnected; null
     * outside that window.
     */
    BackgroundService.IBackgroundServiceBinder binder;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG,"onServiceConnected: " + service.getClass());

            // The cast relies on BackgroundService returning an IBackgroundServiceBinder; any
            // other binder type would throw ClassCastException here.
            binder = (BackgroundService.IBackgroundServiceBinder)service;
            binder.setBindActivity(true);
            binder.cancelLostNotification();

            // Runs on every connection, that is on every resume, but checkUpdate throttles the
            // actual check to once per period.
            checkUpdate();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG,"onServiceDisconnected");

            if(binder == null){
                return;
            }

            binder = null;
        }
    };

    private void bindService(){
        final Intent intent = new Intent(this,BackgroundService.class);
        // Starting the service before binding keeps it alive after the unbind in onPause; on
        // Android O and later this must be startForegroundService, which obliges the service to
        // call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // BIND_IMPORTANT raises the bound service's importance to that of the foreground activity.
        bindService(new Intent(this, BackgroundService.class), connection, Context.BIND_IMPORTANT);
    }

    /**
     * Zero means no check has run yet, so the first connection always checks.
     */
    private long lastUpdateTime = 0L;
    /**
     * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
     */
    private long checkPeriod = 1000L * 60 * 60;
    private void checkUpdate(){
        long time = new Date().getTime();
        // Example: a check at time T stores T; a reconnect at T + 20 minutes gives a gap of
        // 1,200,000, below 3,600,000, so it returns; at T + 61 minutes it checks again.
        if(lastUpdateTime != 0 && (time - lastUpdateTime < checkPeriod)) {
            return;
        }

        lastUpdateTime = time;

        // The upgrade check is delayed 3 seconds on a new Timer thread, which ends after it. Any
        // exception is ignored, so a failed check never breaks the activity.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     try{
                                         Beta.checkUpgrade(false,false);
                                     }catch (Exception e){
                                     }
                                     timer.cancel();
                                 }
                             }
                ,3000
        );
    }
}
