/*
 * Alert mode that starts out alerting; a device click only cancels the service's lost
 * notification, and alerting ends only through closeAlerting.
 */
package com.belmetra.apps.NeverLost.service.bg.alert;

import com.belmetra.apps.NeverLost.core.Device;
import com.belmetra.apps.NeverLost.service.BackgroundService;

public class LostMode implements AlertMode {
    private boolean isAlerting = true;

    @Override
    public void handleClickDevice(BackgroundService service, Device d) {
        // The device is ignored, and the click leaves the alerting flag unchanged.
        service.cancelLostNotification();
    }

    @Override
    public boolean isAlerting() {
        return isAlerting;
    }

    @Override
    public void closeAlerting() {
        isAlerting = false;
    }

    public String getName() {
        return "LostMode";
    }
}
