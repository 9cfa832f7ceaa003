/*
 * Tags each EventMessage with the kind of request or update it carries.
 */
package com.belmetra.apps.NeverLost.core;

public enum EventMessageType {
    Request,
    UpdateDevices,
    CancelLostNotification,
    FindDevice,
    DoneRepeatLocation,
    LostDeviceAndUpdateLocation,
    SendNotification,
    OpenBluetooth,
    CloseBluetooth,
}
