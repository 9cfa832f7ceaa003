/*
 * Turns two clicks on a device within one second into a "here" sound and a FindDevice event; while
 * that alert is on, the next click stops it.
 */
package com.belmetra.apps.NeverLost.service.bg.alert;

import com.belmetra.apps.NeverLost.core.Device;
import com.belmetra.apps.NeverLost.core.EventMessage;
import com.belmetra.apps.NeverLost.core.EventMessageType;
import com.belmetra.apps.NeverLost.service.BackgroundService;
import com.belmetra.apps.NeverLost.service.bg.AlertManager;

import java.util.Date;

public class NormalMode implements AlertMode {
    private boolean isAlerting = false;

    @Override
    public void handleClickDevice(BackgroundService service, Device d) {
        // A null device is ignored, so the flag and the stored times stay as they are.
        if (d == null) return;
        AlertManager alertManager = AlertManager.getInstance();
        long time = new Date().getTime();
        // While alerting, any click stops the sound and resets the stored time, so stopping never
        // counts as half of a new double click.
        if (isAlerting) {
            isAlerting = false;
            alertManager.cancel();
            d.setClickedTime(0L);
        } else if (time - d.getClickedTime() < 1000) {
            // second click within one second: start the "here" alert
            isAlerting = true;
            // Only the language code "zh" selects the Chinese clip; every other locale gets
            // English.
            alertManager.play(service, "zh".equals(BackgroundService.getSystemLocale().getLanguage()) ? "zh_here.ogg" : "en_here.ogg", true);
            d.setClickedTime(0L);
            BackgroundService.getEventBus().post(new EventMessage(EventMessageType.FindDevice, null, null));
        } else {
            // A first click, or one more than a second after the last, is stored; e.g. clicks at
            // 5000 and 5600 ms differ by 600, so the second one triggers.
            d.setClickedTime(time);
        }
    }

    @Override
    public boolean isAlerting() {
        return isAlerting;
    }

    @Override
    public void closeAlerting() {

    }

    public String getName() {
        return "NormalMode";
    }
}
