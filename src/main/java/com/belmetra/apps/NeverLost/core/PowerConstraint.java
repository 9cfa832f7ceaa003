/*
 * Holds the power thresholds that Device.setPower uses; they are static and not final, so
 * reassigning them changes its ranges at run time.
 */
package com.belmetra.apps.NeverLost.core;

public class PowerConstraint {
    public static int MAX_POWER = 870;
    public static int ALERT_POWER = 699;
}
