package com.belmetra.apps.NeverLost.ble;

/**
 * The kind of BLE operation or event, shared by requests and responses.
 */
public enum BleEventType {
    /***
     * 扫描
     */
    SCAN,
    /***
     * 连接
     */
    CONNECT,
    /***
     * 绑定
     */
    BIND,
    /***
     * 失去连接
     */
    DISCONNECT,
    /***
     * 电池电量
     */
    POWER,
    /***
     * 对话状态
     */
    CALL,
    /***
     * 手机与设备的距离是否过大
     */
    DEVICE_WARN,
    /***
     * 信号强度
     */
    RSSI,
    /***
     * 点击设备
     */
    ClickDevice,
    /***
     * 错误
     */
    ERROR;
}
