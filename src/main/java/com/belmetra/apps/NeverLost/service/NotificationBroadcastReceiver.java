package com.belmetra.apps.NeverLost.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmetra.apps.NeverLost.MainActivity;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Tapping a notification opens the app; a receiver has no task, so a new one is asked for.
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every broadcast it gets opens MainActivity; the intent's action and extras are not read.
        context.startActivity(activityIntent);
    }
}
