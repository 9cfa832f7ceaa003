/*
 * Turns Bluetooth adapter state broadcasts into events on BackgroundService's event bus. STATE_ON
 * posts OpenBluetooth and STATE_OFF posts CloseBluetooth, while the states in between post
 * nothing. A missing extra is read as ERROR, so it posts nothing either.
 */
package com.belmetra.apps.NeverLost.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmetra.apps.NeverLost.core.EventMessage;
import com.belmetra.apps.NeverLost.core.EventMessageType;

public class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // BackgroundService turns each state into its notification; the states in between are
        // ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            // The bus is reached through a static method on BackgroundService, so this receiver
            // needs no reference to the running service.
            BackgroundService.getEventBus().post(new EventMessage(EventMessageType.OpenBluetooth, null, null));
        } else if (state == BluetoothAdapter.STATE_OFF) {
            BackgroundService.getEventBus().post(new EventMessage(EventMessageType.CloseBluetooth, null, null));
        }
    }
}
