/*
 * Keeps one BleDeviceHandler per device MAC and routes requests to it. connect and bind create and
 * run a handler on first use, cache it by MAC, then queue a CONNECT or BIND request. disconnect
 * and stopAll remove handlers and stop them. Requests for a MAC with no cached handler are
 * dropped, and isSomeConnecting lets the caller hold back new connections while a handler is still
 * connecting.
 */
package com.belmetra.apps.NeverLost.ble;

import androidx.annotation.NonNull;

import com.clj.fastble.data.BleDevice;
import com.belmetra.apps.NeverLost.core.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleHandlerManager {
    private final com.clj.fastble.BleManager bleManager;
    // 存储缓存的蓝牙设备 key为mac
    private final Map<String, BleDeviceHandler> handlers = new HashMap<>();

    public BleHandlerManager(com.clj.fastble.BleManager bleManager) {
        this.bleManager = bleManager;
    }

    /**
     * 开始连接
     * 没有对应的 handler 时先创建，再添加最高优先级的连接请求
     */
    public boolean connect(@NonNull Device device) {
        String mac = device.getMac();
        BleDeviceHandler bleDeviceHandler = handlers.get(mac);
        // 缓存中没有这个设备的 handler，这里会添加一个新的对应表
        if (bleDeviceHandler == null) {
            // The new handler is run before it is cached; a later connect for the same MAC reuses
            // it and only adds another request.
            bleDeviceHandler = new BleDeviceHandler(bleManager, device);
            bleDeviceHandler.run();
            handlers.put(mac, bleDeviceHandler);
        }
        // 到这里 bleDeviceHandler 应该有值了，下面将直接调用
        bleDeviceHandler.addRequest(new BleEventRequest(BleEventType.CONNECT, BleEventAction.NORMAL, BleEventRequest.Priority.VERY_HEIGH));
        // Returns true once the request is queued, regardless of whether the connection later
        // succeeds.
        return true;
    }

    /**
     * 开始绑定
     * 根据 mac 地址创建 handler 并添加绑定请求
     */
    public void bind(@NonNull String mac) {
        BleDeviceHandler bleDeviceHandler = handlers.get(mac);
        if (bleDeviceHandler == null) {
            // Uses the MAC-only constructor because bind receives no Device.
            bleDeviceHandler = new BleDeviceHandler(bleManager, mac);
            bleDeviceHandler.run();
            handlers.put(mac, bleDeviceHandler);
        }
        bleDeviceHandler.addRequest(new BleEventRequest(BleEventType.BIND, BleEventAction.NORMAL));
    }

    /**
     * 手动断开连接
     */
    public void disconnect(@NonNull String mac) {
        // Removing before stopping means later requests for this MAC are dropped, and a new
        // connect builds a fresh handler.
        BleDeviceHandler bleDeviceHandler = handlers.remove(mac);
        // 如果 bleDeviceHandler 都没有直接 return
        if (bleDeviceHandler == null) {
            return;
        }
        bleDeviceHandler.stop();
    }

    public void stopAll() {
        for (Map.Entry<String, BleDeviceHandler> e : handlers.entrySet()) {
            e.getValue().stop();
        }
        // Clearing after the loop keeps the map from being changed while its entry set is being
        // iterated.
        handlers.clear();
    }

    /**
     * 向对应设备的 handler 添加请求
     */
    public void request(String mac, @NonNull BleEventRequest eventRequest) {
        BleDeviceHandler bleDeviceHandler = handlers.get(mac);
        // 如果没有处理请求的handler直接 return
        if (bleDeviceHandler == null) {
            return;
        }

        bleDeviceHandler.addRequest(eventRequest);
    }

    public void request(BleDevice device, @NonNull BleEventRequest eventRequest) {
        request(device.getMac(),eventRequest);
    }

    public List<String> getCachedDeviceMac(){
        // Returns a copy of the keys, so callers can iterate it while handlers are added or
        // removed.
        return new ArrayList<>(handlers.keySet());
    }
    public Map<String, BleDeviceHandler> getHandlers(){
        // Returns the live map, not a copy; BleManager reads and iterates it directly.
        return handlers;
    }

    public boolean isSomeConnecting(){
        for (Map.Entry<String, BleDeviceHandler> e : handlers.entrySet()) {
            // Returns on the first CONNECTING handler; an empty map yields false.
            if(e.getValue().getState() == BleDeviceHandler.State.CONNECTING){
                return true;
            }
        }
        return false;
    }
}
