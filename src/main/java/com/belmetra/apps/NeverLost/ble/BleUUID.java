/*
 * Names BLE service and characteristic UUIDs, each a short value placed in the Bluetooth base
 * UUID. getValue returns the string as written, and getUUID parses it on each call. Several
 * constants share 0000ffe0, so the device, MAC, click and warning entries name one service read
 * through different characteristics. UUID parsing ignores case, so the upper-case MAC service
 * equals the others.
 */
package com.belmetra.apps.NeverLost.ble;

import java.util.UUID;

public enum BleUUID {
    /***
     * iTag
     */
    BLE_SERVICE_UUID_DEVICE("0000ffe0-0000-1000-8000-00805f9b34fb"),

    /***
     * 电池服务
     */
    BLE_SERVICE_UUID_POWER("0000180f-0000-1000-8000-00805f9b34fb"),
    /***
     * 查询电池电量
     */
    BLE_CHARACTER_UUID_POWER("00002a19-0000-1000-8000-00805f9b34fb"),


    /***
     * 获取Mac
     */
    BLE_SERVICE_UUID_MAC("0000FFE0-0000-1000-8000-00805f9b34fb"),
    /***
     * 查询Mac
     */
    BLE_CHARACTER_UUID_MAC("0000FFE3-0000-1000-8000-00805f9b34fb"),
    /***
     * 发送ble蜂鸣器
     */
    BLE_SERVICE_UUID_SEND_ALERT("00001802-0000-1000-8000-00805f9b34fb"),
    /***
     * 发送ble蜂鸣器
     */
    BLE_CHARACTER_UUID_SEND_ALERT("00002A06-0000-1000-8000-00805f9b34fb"),

    /***
     * 为了监听设备的点击
     */
    BLE_SERVICE_UUID_CLICK_BUTTON("0000ffe0-0000-1000-8000-00805f9b34fb"),
    /***
     * 为了监听设备的点击
     */
    BLE_CHARACTER_UUID_CLICK_BUTTON("0000ffe1-0000-1000-8000-00805f9b34fb"),

    /***
     * 为了监听设备超出距离警告
     */
    BLE_SERVICE_UUID_DEVICE_WARN("0000ffe0-0000-1000-8000-00805f9b34fb"),
    /***
     * 为了监听设备超出距离警告
     */
    BLE_CHARACTER_UUID_DEVICE_WARN("0000ffe2-0000-1000-8000-00805f9b34fb");


    private String uuid;
    private BleUUID(String uuid){
        this.uuid = uuid;
    }

    public String getValue() {
        return uuid;
    }
    public UUID getUUID(){
        // A new UUID is parsed on every call; UUID.equals compares values, so results from
        // separate calls still match.
        return UUID.fromString(uuid);
    }
}
