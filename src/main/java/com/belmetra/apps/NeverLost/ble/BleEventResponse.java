/*
 * Result of a BLE event, carrying the device MAC, the event type and action, and an untyped
 * payload; a scan result is posted with a null MAC and a JSON string payload.
 */
package com.belmetra.apps.NeverLost.ble;

public class BleEventResponse {

    private String mac;
    private Object response;
    private BleEventType type;
    private BleEventAction action;

    public BleEventResponse(String mac, BleEventType type, BleEventAction action,Object response){
        this.mac = mac;
        this.type = type;
        this.action = action;
        this.response = response;
    }

    public String getMac() {
        return mac;
    }

    public BleEventType getType() {
        return type;
    }

    public Object getResponse() {
        return response;
    }
}
