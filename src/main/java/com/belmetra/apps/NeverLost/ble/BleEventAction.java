/*
 * Kind of operation a BLE request or response stands for: plain, write, read or notify.
 */
package com.belmetra.apps.NeverLost.ble;

public enum  BleEventAction {
    /***
     * 普通
     */
    NORMAL,
    /***
     * 写
     */
    WRITE,
    /***
     * 读
     */
    READ,
    /***
     * 接收通知
     */
    NOTIFY;
}
