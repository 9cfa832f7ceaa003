// Part of a small replacement for the FastBle library (no registry here serves it), written from
// its callers in ble/ over android.bluetooth: LE scan by rule, one GATT connection per MAC, and
// write, read, notify and RSSI operations that each answer on their own callback, or fail after
// the operate time-out. Every callback runs on the main looper.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class BleManager {
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ERROR_TIMEOUT = 100;
    private static final int ERROR_GATT = 101;
    private static final int ERROR_OTHER = 102;

    private static final BleManager instance = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private ScanCallback leScanCallback;
    private Runnable scanTimeout;

    public static BleManager getInstance() {
        return instance;
    }

    /** Reconnecting is left to the caller: no retries of its own. */
    public BleManager setReConnectCount(int count) {
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void init(Application application) {
        context = application;
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        adapter.enable();
    }

    public void disableBluetooth() {
        adapter.disable();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(final BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scanState == BleScanState.STATE_SCANNING) {
            callback.onScanStarted(false);
            return;
        }

        List<ScanFilter> filters = new ArrayList<>();
        if (scanRule.getServiceUuids() != null) {
            for (UUID uuid : scanRule.getServiceUuids()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(() -> {
                    BluetoothDevice device = result.getDevice();
                    if (leScanCallback != this || found.containsKey(device.getAddress())
                            || !scanRule.matchesName(device.getName())) {
                        return;
                    }
                    BleDevice bleDevice = new BleDevice(device, result.getRssi());
                    found.put(device.getAddress(), bleDevice);
                    callback.onScanning(bleDevice);
                });
            }
        };
        scanTimeout = () -> {
            stopScan();
            callback.onScanFinished(new ArrayList<>(found.values()));
        };
        scanState = BleScanState.STATE_SCANNING;
        scanner.startScan(filters, new ScanSettings.Builder().build(), leScanCallback);
        callback.onScanStarted(true);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    /** Stops the scan without an onScanFinished. */
    public void cancelScan() {
        stopScan();
    }

    private void stopScan() {
        if (leScanCallback != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
        handler.removeCallbacks(scanTimeout);
        leScanCallback = null;
        scanState = BleScanState.STATE_IDLE;
    }

    public void connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        Connection connection = new Connection(new BleDevice(device, 0), callback);
        connections.put(mac, connection);
        callback.onStartConnect();
        connection.gatt = device.connectGatt(context, scanRule.isAutoConnect(), connection, BluetoothDevice.TRANSPORT_LE);
        if (connection.gatt == null) {
            connection.fail(new BleException(ERROR_OTHER, "connectGatt refused"));
            return;
        }
        handler.postDelayed(connection.connectTimeout, connectOverTime);
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = find(bleDevice);
        if (connection != null && connection.gatt != null) {
            connection.isActiveDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = find(bleDevice);
        return connection != null ? connection.gatt : null;
    }

    public int getConnectState(BleDevice bleDevice) {
        Connection connection = find(bleDevice);
        return connection != null ? connection.state : BluetoothProfile.STATE_DISCONNECTED;
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, final byte[] data,
                      BleWriteCallback callback) {
        Connection connection = connected(bleDevice);
        final BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        // Sends the data in one write whatever its length, unlike FastBle, which by default splits
        // data longer than 20 bytes into packets and reports each through onWriteSuccess.
        start(connection, "write" + UUID.fromString(characteristicUuid), callback, characteristic != null
                && characteristic.setValue(data) && connection.gatt.writeCharacteristic(characteristic));
    }

    public void read(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        start(connection, "read" + UUID.fromString(characteristicUuid), callback,
                characteristic != null && connection.gatt.readCharacteristic(characteristic));
    }

    /** Turns on the characteristic's notification and its client configuration descriptor. */
    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic != null ? characteristic.getDescriptor(CLIENT_CONFIGURATION) : null;
        boolean sent = descriptor != null && connection.gatt.setCharacteristicNotification(characteristic, true)
                && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                && connection.gatt.writeDescriptor(descriptor);
        if (sent) {
            connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        }
        start(connection, "notify" + UUID.fromString(characteristicUuid), callback, sent);
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        Connection connection = connected(bleDevice);
        start(connection, "rssi", callback, connection != null && connection.gatt.readRemoteRssi());
    }

    /** None is set: -1. */
    public int getRequestConnectionPriority() {
        return -1;
    }

    public void destroy() {
        if (scanState == BleScanState.STATE_SCANNING) {
            stopScan();
        }
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
            connection.gatt.disconnect();
            connection.gatt.close();
        }
        connections.clear();
    }

    private Connection find(BleDevice bleDevice) {
        return bleDevice != null ? connections.get(bleDevice.getMac()) : null;
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = find(bleDevice);
        return connection != null && connection.state == BluetoothProfile.STATE_CONNECTED ? connection : null;
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid,
                                                              String characteristicUuid) {
        BluetoothGattService service = connection != null ? connection.gatt.getService(UUID.fromString(serviceUuid)) : null;
        return service != null ? service.getCharacteristic(UUID.fromString(characteristicUuid)) : null;
    }

    /** Waits for the answer to a sent operation, or fails it at once when it could not be sent. */
    private void start(Connection connection, final String key, final Object callback, boolean sent) {
        if (!sent) {
            fail(callback, new BleException(ERROR_OTHER, connection == null ? "not connected" : "operation refused: " + key));
            return;
        }
        connection.pending.put(key, callback);
        handler.postDelayed(() -> {
            if (connection.pending.remove(key) == callback) {
                fail(callback, new BleException(ERROR_TIMEOUT, "timed out: " + key));
            }
        }, operateTimeout);
    }

    private static void fail(Object callback, BleException exception) {
        if (callback instanceof BleWriteCallback) {
            ((BleWriteCallback) callback).onWriteFailure(exception);
        } else if (callback instanceof BleReadCallback) {
            ((BleReadCallback) callback).onReadFailure(exception);
        } else if (callback instanceof BleNotifyCallback) {
            ((BleNotifyCallback) callback).onNotifyFailure(exception);
        } else if (callback instanceof BleRssiCallback) {
            ((BleRssiCallback) callback).onRssiFailure(exception);
        }
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<String, Object> pending = new HashMap<>();
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_CONNECTING;
        boolean isActiveDisconnect = false;
        boolean closed = false;
        final Runnable connectTimeout = () -> fail(new BleException(ERROR_TIMEOUT, "connect timed out"));

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void close() {
            closed = true;
            handler.removeCallbacks(connectTimeout);
            if (connections.get(bleDevice.getMac()) == this) {
                connections.remove(bleDevice.getMac());
            }
        }

        void fail(BleException exception) {
            close();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            callback.onConnectFail(bleDevice, exception);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            handler.post(() -> {
                if (closed) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (state == BluetoothProfile.STATE_CONNECTING && !this.gatt.discoverServices()) {
                        fail(new BleException(ERROR_GATT, "service discovery refused"));
                    }
                } else if (state == BluetoothProfile.STATE_CONNECTED) {
                    close();
                    state = BluetoothProfile.STATE_DISCONNECTED;
                    callback.onDisConnected(isActiveDisconnect, bleDevice, this.gatt, status);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail(new BleException(ERROR_GATT, "connection failed, status " + status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            handler.post(() -> {
                if (closed || state != BluetoothProfile.STATE_CONNECTING) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(new BleException(ERROR_GATT, "service discovery failed, status " + status));
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                state = BluetoothProfile.STATE_CONNECTED;
                callback.onConnectSuccess(bleDevice, this.gatt, status);
                callback.onConnectDone(bleDevice, this.gatt);
            });
        }

        /** Hands the answer to the operation waiting under the key; none waiting, nothing is done. */
        private void answer(String key, int status, Consumer<Object> action) {
            handler.post(() -> {
                Object waiting = pending.remove(key);
                if (waiting == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    action.accept(waiting);
                } else {
                    BleManager.fail(waiting, new BleException(ERROR_GATT, key + " failed, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] written = characteristic.getValue();
            answer("write" + characteristic.getUuid(), status,
                    waiting -> ((BleWriteCallback) waiting).onWriteSuccess(1, 1, written));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            answer("read" + characteristic.getUuid(), status, waiting -> ((BleReadCallback) waiting).onReadSuccess(value));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            answer("notify" + descriptor.getCharacteristic().getUuid(), status,
                    waiting -> ((BleNotifyCallback) waiting).onNotifySuccess());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
                if (!closed && notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            answer("rssi", status, waiting -> ((BleRssiCallback) waiting).onRssiSuccess(rssi));
        }
    }
}
