/*
 * On any broadcast it receives, regardless of action, posts CancelLostNotification to the shared
 * event bus, where the background service stops alerts and returns to normal mode.
 */
package com.belmetra.apps.NeverLost.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmetra.apps.NeverLost.core.EventMessage;
import com.belmetra.apps.NeverLost.core.EventMessageType;

public class ScreenOnBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundService.getEventBus().post(new EventMessage(EventMessageType.CancelLostNotification, null, null));
    }
}
