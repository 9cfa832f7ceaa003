/*
 * Drives BLE for the cached devices on top of the FastBle library. init configures the library and
 * starts a 500 ms loop on the main looper. Each tick updates every cached device's connected,
 * online and RSSI state and starts at most one connection from a queue of MACs. scan looks for
 * devices advertising the device service, retries empty scans, and posts the unbound results as
 * JSON through the BackgroundService event bus. Bind, disconnect and writes go to
 * BleHandlerManager as requests, and destroy stops the loop, the handlers and the library.
 */
package com.belmetra.apps.NeverLost.ble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.belmetra.apps.NeverLost.core.Device;
import com.belmetra.apps.NeverLost.service.BackgroundService;
import com.belmetra.apps.NeverLost.service.bg.CachedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * 封装扫描、连接以及特征读写等蓝牙操作
 */
public class BleManager {
    private final String TAG = "[NL]";
    /**
     * Library instance returned by the configuration chain in init; null until init runs, so other
     * methods need init first.
     */
    private com.clj.fastble.BleManager bleManager;
    private BleHandlerManager bleHandlerManager;
    /**
     * Guards scan against overlapping runs; cleared when a scan finishes, fails to start, or is
     * cancelled.
     */
    private boolean isScanning = false;
    private CachedData cachedData;
    /**
     * MACs of cached devices that are not connected, in the order they were first seen
     * disconnected; each tick connects at most the head.
     */
    private LinkedList<String> connectQueue = new LinkedList<>();
    private long REPEAT_PERIOD = 500; // 0.5s
    private boolean isBackground = false;

    public void init(Application application,CachedData cachedData) {
        Log.v(TAG,"BleManager init");

        this.cachedData = cachedData;
        // A reconnect count of 0 leaves retries to the loop below; connections time out after
        // 15000 ms and single operations after 5000 ms.
        this.bleManager = com.clj.fastble.BleManager.getInstance()
                .setReConnectCount(0)
                .setConnectOverTime(15000)
                .setOperateTimeout(5000);
        bleManager.init(application);

        bleHandlerManager = new BleHandlerManager(bleManager);
        // 启动
        handler.sendEmptyMessageDelayed(0, 2000);
    }

    public void destroy(){
        Log.v(TAG,"BackgroundService Destroy");
        // cancelScan is only called while a scan is running.
        if (bleManager.getScanSate() == BleScanState.STATE_SCANNING ){
            bleManager.cancelScan();
        }

        // The connect loop stops with the service, so nothing reconnects through the destroyed
        // library.
        handler.removeCallbacksAndMessages(null);
        bleHandlerManager.stopAll();
        bleManager.destroy();
    }

    /**
     * Runs on the main looper and reschedules itself every 500 ms until destroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            repeat();
            // Rescheduling after repeat spaces ticks 500 ms apart plus the time repeat takes;
            // removeCallbacksAndMessages in destroy breaks this chain.
            handler.sendEmptyMessageDelayed(0, REPEAT_PERIOD);
        }
    };

    private void repeat(){
        // A device without a handler counts as DISCONNECT through getDeviceState, so it enters the
        // queue.
        for (Map.Entry<String, Device> e : cachedData.getCachedDevices().entrySet()) {
            String mac = e.getKey();
            Device device = e.getValue();
            if(device == null){
                continue;
            }

            BleDeviceHandler.State state = getDeviceState(mac);
            device.setConnected(state == BleDeviceHandler.State.CONNECTED);
            if(state != BleDeviceHandler.State.CONNECTED){
                BleDeviceHandler handler = bleHandlerManager.getHandlers().get(mac);
                // A missing handler adds no extra reconnect time.
                int reConnectTime = handler != null ? handler.getReconnectTimeout() : 0;
                // Both periods are scaled by 1000 before comparing with the lose time. Example:
                // with a disconnect photo period of 10 and a reconnect timeout of 5, the limit is
                // 15000. Once the lose time passes that, the device goes offline and its pending
                // requests are cleared; before that it stays online with RSSI forced to -110.
                if(device.getLoseTimePeriod() > (device.getDisconnectPhotoPeriod() + reConnectTime) * 1000){
                    device.setOnline(false);
                    if(handler != null){
                        handler.clearRequestList();
                    }
                }else{
                    device.setRssi(-110);
                }

                // Passes one 500 ms tick to the lose-time counter on each tick the device is not
                // connected, whether or not it has gone offline.
                device.addLoseTimePeriod(REPEAT_PERIOD);
            }

            /**
             * 统一连接队列算法
             */
            if(state == BleDeviceHandler.State.CONNECTED){
                // A connected MAC leaves the queue; a disconnected one is appended once and keeps
                // its place if already queued.
                if(connectQueue.contains(mac)){
                    connectQueue.remove(mac);
                }
            }else{
                if(!connectQueue.contains(mac)) {
                    connectQueue.add(mac);
                }
            }
        }

        // Only one connection attempt runs at a time: while any handler is CONNECTING, the queue
        // waits for a later tick.
        if(bleHandlerManager.isSomeConnecting()){
            return;
        }

        if(!connectQueue.isEmpty()){
            // poll removes the head; if the device is still not connected on the next tick, it is
            // appended again at the tail, so waiting devices take turns.
            connect(connectQueue.poll());
        }
    }


    public boolean isOpenBluetooth() {
        return bleManager.isBlueEnable();
    }

    /**
     * 打开蓝牙
     */
    public void enableBluetooth() {
        bleManager.enableBluetooth();
    }

    public void disableBluetooth() {
        bleManager.disableBluetooth();
    }

    /**
     * 开始扫描蓝牙
     */
    public void scan() {
        // A second call while scanning is ignored rather than restarting the scan.
        if(isScanning){
            return;
        }

        isScanning = true;
        // Filters on the device service UUID and the name iTAG, never auto-connects, and ends
        // after 6000 ms.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(new UUID[]{BleUUID.BLE_SERVICE_UUID_DEVICE.getUUID()})
                .setDeviceName(true, "iTAG")
                .setAutoConnect(false)
                .setScanTimeOut(6000)
                .build();

        // The rule is set on the library singleton, the same instance init configured.
        com.clj.fastble.BleManager.getInstance().initScanRule(scanRuleConfig);
        bleManager.scan(scanCallback);
    }

    /**
     * 取消扫描
     */
    public void cancelScan() {
        bleManager.cancelScan();
        isScanning = false;
    }

    private final BleScanCallback scanCallback = new BleScanCallback() {
        private int retryCount = 0;
        private int maxRetryCount = 3;

        @Override
        public void onScanStarted(boolean success) {
            /***
             * 扫描启动失败时不重试
             */
            if (!success) {
                // Clearing the flag lets a later scan call start again; no retry is made here.
                isScanning = false;
                Log.v(TAG, "Failure to start scan");
            }
        }

        @Override
        public void onScanning(BleDevice result) {
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            Log.v(TAG, "Done scan, result size: " + scanResultList.size());
            // An empty result is retried while retryCount is below maxRetryCount: retryCount goes
            // 0, 1, 2, 3, so at most four scans run before an empty list is posted.
            if (scanResultList.size() == 0 && maxRetryCount>retryCount) {
                // isScanning must be false before calling scan, or scan would return at once.
                isScanning = false;
                retryCount++;
                Log.v(TAG, "Done scan, result size: " + scanResultList.size()+", retry: "+retryCount);
                scan();
            }else {
                List<Object> devices = new ArrayList<>();
                try{
                    Map<String, BleDeviceHandler> handlers = bleHandlerManager.getHandlers();

                    for (BleDevice d: scanResultList){
                        Log.v(TAG, "Scan Mac: " + d.getMac());
                        BleDeviceHandler h = handlers.get(d.getMac());
                        Log.v(TAG, "BleDeviceHandler: " + h);
                        // Devices that already have a handler in any state other than DISCONNECT
                        // are left out, so only devices not in use are offered.
                        if(h!=null && h.getState() != BleDeviceHandler.State.DISCONNECT){
                            continue;
                        }

                        Map<String, Object> device = new HashMap<>();
                        device.put("mac",d.getMac());
                        // Any exception in this loop is caught below, and the devices added before
                        // it are still posted.
                        device.put("name",d.getName().trim());
                        device.put("rssi",d.getRssi());

                        devices.add(device);
                    }
                }catch (Exception e){
                    Log.v(TAG, "Done Scan, Error: " + e);
                }

                // The MAC is null because the response covers all found devices; the payload is a
                // JSON array of objects with mac, name and rssi.
                BackgroundService.getEventBus().post(new BleEventResponse(null,BleEventType.SCAN,BleEventAction.NORMAL, new JSONArray(devices).toString()));

                // retryCount is reset only after posting, so the next scan call gets a fresh set
                // of retries.
                retryCount=0;
                isScanning = false;
            }
        }
    };

    /**
     * 连接
     */

    public boolean connect(String mac) {
        // Returns false without queuing anything when Bluetooth is off or the MAC is not among the
        // cached devices.
        if(!isOpenBluetooth()){
            return false;
        }

        Log.v(TAG,"Ready connect mac: " + mac);

        Device device = cachedData.getCachedDevices().get(mac);
        if(device == null){
            return false;
        }

        return bleHandlerManager.connect(device);
    }

    /**
     * 绑定
     */
    public void bind(String mac) {
        Log.v(TAG,"Ready bind mac: " + mac);
        bleHandlerManager.bind(mac);
    }

    /***
     * 手动断开蓝牙连接
     */
    public void disconnect(String mac) {
        Log.v(TAG,"Disconnect Mac: " + mac);
        bleHandlerManager.disconnect(mac);
    }

    /**
     * Writes at NORMAL priority (2).
     */
    public void write(String mac, BleEventType type,BleEventAction action, final byte[] data) {
        write(mac,type,action,BleEventRequest.Priority.NORMAL,data);
    }

    public void write(String mac, BleEventType type,BleEventAction action,int priority, final byte[] data) {
        BleEventRequest eventRequest = new BleEventRequest(type,action,priority,data);
        // Dropped when no handler exists for the MAC, that is before connect or bind, or after
        // disconnect.
        bleHandlerManager.request(mac,eventRequest);
    }

    public BleDeviceHandler.State getDeviceState(String mac){
        BleDeviceHandler bleDeviceHandler = bleHandlerManager.getHandlers().get(mac);
        // A MAC without a handler reports DISCONNECT.
        return  bleDeviceHandler!=null?bleDeviceHandler.getState(): BleDeviceHandler.State.DISCONNECT;
    }

    public void setDeviceForBleHandler(Device device) {
        if(device == null){
            return;
        }

        BleDeviceHandler bleDeviceHandler = bleHandlerManager.getHandlers().get(device.getMac());
        if(bleDeviceHandler == null){
            return;
        }

        // Only an existing handler is updated; a null device or an unknown MAC is ignored.
        bleDeviceHandler.setDevice(device);
    }

    /**
     * 将字节数组转换为字符串
     */
    private String byte2String(byte[] bytesData) {
        StringBuilder stringBuilder = new StringBuilder();
        // Each byte becomes two lowercase hex digits. Masking after the shift drops the sign
        // extension: byte 0xAB (-85) shifted right by 4 is -6, and -6 & 0xF is 10, giving 'a'; the
        // low nibble 0xB gives 'b', so the result is "ab".
        for (int i = 0, size = bytesData.length; i <= size - 1; i++) {
            final char highDit = Character.forDigit(bytesData[i] >> 4 & 0xF,16); //在位运算符的运算过程中，所有的数据皆以补码表示
            final char lowDit = Character.forDigit(bytesData[i] & 0xF,16);
            stringBuilder.append(highDit).append(lowDit);
        }
        return stringBuilder.toString();
    }

    /**
     * 将字节数组转换为整数类型
     */
    private int byte2int(byte[] bytesData) {
        String str = byte2String(bytesData);
        // Parses the hex text as base 16; for example {0x01, 0x2C} gives "012c" and then 300. Four
        // bytes whose first is 0x80 or more exceed Integer.MAX_VALUE and throw
        // NumberFormatException.
        return Integer.valueOf(str, 16);
    }

    public void setConnectionPriority(int priority) {
        // requestConnectionPriority needs API 21; on older versions the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Map.Entry<String, BleDeviceHandler> e : bleHandlerManager.getHandlers().entrySet()) {
                BleDeviceHandler d = e.getValue();
                BluetoothGatt bluetoothGatt = bleManager.getBluetoothGatt(d.getBleDevice());
                // Handlers without an open GATT are skipped.
                if(bluetoothGatt != null){
                    bluetoothGatt.requestConnectionPriority(priority);
                }
            }
        }
    }

    public void setBackground(boolean b) {
        // The flag is stored and pushed to every current handler; handlers created later do not
        // receive it here.
        isBackground = b;
        for (Map.Entry<String, BleDeviceHandler> e : bleHandlerManager.getHandlers().entrySet()) {
            BleDeviceHandler d = e.getValue();
            d.setBackground(b);
        }
    }
}
