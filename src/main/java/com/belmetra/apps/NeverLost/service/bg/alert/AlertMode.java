/*
 * Defines how a device click is handled in one mode, and lets callers check and end that mode's
 * alerting state.
 */
package com.belmetra.apps.NeverLost.service.bg.alert;

import com.belmetra.apps.NeverLost.core.Device;
import com.belmetra.apps.NeverLost.service.BackgroundService;

public interface AlertMode {
    void handleClickDevice(BackgroundService service, Device device);

    boolean isAlerting();

    void closeAlerting();

    String getName();
}
