/*
 * Sets up process-wide services when the Flutter app process starts. It initializes Bugly crash
 * reporting with automatic upgrade checks turned off, then the Baidu map SDK. It then registers
 * two broadcast receivers on the application, so they follow screen on/off and Bluetooth adapter
 * state changes for the life of the process. onTerminate unregisters whichever receivers were
 * created.
 */
package com.belmetra.apps.NeverLost;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.mapapi.SDKInitializer;
import com.belmetra.apps.NeverLost.service.BluetoothStateReceiver;
import com.belmetra.apps.NeverLost.service.ScreenOnBroadcastReceiver;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import io.flutter.Log;
import io.flutter.app.FlutterApplication;

/**
 * 应用启动时初始化 Bugly、百度地图 SDK，并注册屏幕状态和蓝牙状态广播接收器
 */
public class Application extends FlutterApplication {
    private ScreenOnBroadcastReceiver screenOnBroadcastReceiver; // 屏幕监听广播
    private BluetoothStateReceiver bluetoothReceiver; // 蓝牙状态监听广播

    @Override
    public void onCreate() {
        super.onCreate();

        // Bugly
        Beta.autoCheckUpgrade = false;
        // autoCheckUpgrade is set before init so Bugly does not check on its own; MainActivity
        // calls Beta.checkUpgrade itself, at most once an hour.
        Bugly.init(getApplicationContext(),"YOUR_BUGLY_APP_ID",false);

        // baidu map sdk
        SDKInitializer.initialize(this);

        registerScreenOnReceiver();
        registerBluetoothStateOnReceiver();
    }

    // 注册屏幕监听广播
    private void registerScreenOnReceiver(){
        // One filter carries both screen actions, so a single receiver gets both on and off
        // events.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        screenOnBroadcastReceiver = new ScreenOnBroadcastReceiver();
        registerReceiver(screenOnBroadcastReceiver, intentFilter);
    }

    // 注册蓝牙状态监听广播
    private void registerBluetoothStateOnReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        bluetoothReceiver = new BluetoothStateReceiver();
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.v("[NL]","onTerminate");

        // The fields are set only by the register helpers, and unregistering a receiver that was
        // never registered throws IllegalArgumentException, hence the null checks.
        if(screenOnBroadcastReceiver != null){
            unregisterReceiver(screenOnBroadcastReceiver);
        }
        if(bluetoothReceiver != null){
            unregisterReceiver(bluetoothReceiver);
        }
    }
}
