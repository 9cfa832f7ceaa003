/*
 * Drives one Bluetooth LE peripheral, found by its MAC address, through a queue that runs one
 * request at a time on the main looper. Callers queue work with addRequest, and run() starts a 100
 * ms tick. Each tick takes the highest-priority request while no other operation is in flight, and
 * dispatches it to a per-type method that starts a fastble connect, read, write, notify or RSSI
 * call. The fastble callbacks post messages back to the same Handler, or call doneAction directly,
 * which frees the slot for the next tick. After a connect or bind succeeds, the Handler updates
 * the connection state, posts responses on the BackgroundService event bus and schedules the warn
 * write, the click notification and the repeating power and RSSI reads; stop() ends polling and
 * disconnects.
 */
package com.belmetra.apps.NeverLost.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.BleLog;
import com.belmetra.apps.NeverLost.core.Device;
import com.belmetra.apps.NeverLost.service.BackgroundService;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Each instance owns the request queue, connection state, retry counter and RSSI smoothing state
 * for a single device; several fields are read and written both by the main-looper Handler and by
 * fastble callbacks.
 */
public class BleDeviceHandler {

    private static final String TAG = "[NL]";

    /**
     * Codes used as Message.what by the handler below: connection, bind and call results, the
     * polling tick, and the triggers that queue periodic power, RSSI and click-notify requests.
     */
    public class MessageType {
        // 连接
        static final int MSG_CONNECT_REQUEST = 0x00;
        static final int MSG_CONNECT_SUCCESS = 0x01;
        static final int MSG_CONNECT_ERROR = 0x02;
        static final int MSG_CONNECT_DISCONNECT = 0x03;

        // 绑定
        static final int MSG_BIND_REQUEST = 0x04;
        static final int MSG_BIND_SUCCESS = 0x05;
        static final int MSG_BIND_ERROR = 0x06;

        // Call
        static final int MSG_CALL_WRITE_SUCCESS = 0x07;
        static final int MSG_CALL_WRITE_FAILURE = 0x08;




        // 轮询处理请求
        static final int MSG_TIMER_HANDLE = 99;

        /**
         * Each of these triggers queues one request; the power and RSSI triggers also post
         * themselves again, which makes them repeat.
         */
        static final int MSG_REQUEST_READ_POWER = 0x14;
        static final int MSG_REQUEST_READ_RSSI = 0x15;
        static final int MSG_REQUEST_NOTIFY_CLICK = 0x16;

        static final int MSG_REQUEST_CONNECTION_PRIORITY = 0x1E;

        /**
         * Handled by posting an ERROR response only; connection state and the busy flag are left
         * as they are.
         */
        static final int MSG_GATT_ERROR = 0x3C;
    }



    /**
     * Connect, read, write, notify and RSSI calls go through this instance, but
     * requestConnectionPriority reads its setting from the fastble singleton instead.
     */
    private com.clj.fastble.BleManager bleManager;

    /**
     * 蓝牙设备MAC地址
     */
    private String mac;
    /**
     * Read only by requestDeviceWarn to choose the warn byte; when it is null, the warn write
     * sends 0.
     */
    private Device device;
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Stays null until the first connect or bind success message stores the device from the
     * callback.
     */
    public BleDevice getBleDevice() {
        return bleDevice;
    }

    /**
     * 蓝牙对象
     */
    private BleDevice bleDevice;

    /**
     * 连接状态
     */
    private State state = State.DISCONNECT;

    /**
     * 执行队列
     */
    private PriorityBlockingQueue<BleEventRequest> eventRequestList = new PriorityBlockingQueue<>();
    /**
     * Set on every dispatch so that a failed CALL write can requeue the same request object with a
     * raised priority.
     */
    private BleEventRequest currentBleEventRequest;
    /**
     * Gate for the single in-flight operation: the tick sets it before polling, and only
     * doneAction clears it, so if no callback or branch calls doneAction, every later tick returns
     * early and the queue stalls.
     */
    private boolean isBusy = false;
    private long actionOffsetTime = 0;
    private final long actionOffsetPeriod = 100;

    private final int GATT_ERROR_CODE = 133;
    /**
     * 执行队列循环标志
     */
    private boolean isRunning = false;
    /**
     * 1000 * 60 = 60000 ms, so power is read once a minute while the handler runs.
     */
    private final long READ_POWER_PERIOD = 1000 * 60;  // 读电量轮询时间
    private final long READ_RSSI_PERIOD = 2000;        // 读信号强度轮询时间

    private boolean isBackground = false;
    /**
     * Sliding window of the most recent Kalman-filtered RSSI values, at most maxRssiQueue long,
     * used by setRssi.
     */
    private Queue<Integer> rssiQueue = new LinkedList<>();
    private int maxRssiQueue = 5;
    /**
     * Shared by the Kalman filter and the window: it is the filter's prior estimate, and setRssi
     * overwrites it with the window result, so each new filter step starts from the smoothed
     * output; 0 means no reading yet.
     */
    private float mRssi;
    private float mCov;

    /**
     * Cleared on connect success; while it is set, getReconnectTimeout returns 10 regardless of
     * signal.
     */
    private boolean isError = false;

    /**
     * 开始处理请求队列
     */
    public void run() {
        // Calling run() again is harmless, because a second call would start a second tick chain.
        if (isRunning) {
            return;
        }
        isRunning = true;
        // The first tick fires after 100 ms; from then on each tick posts the next one itself.
        handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_TIMER_HANDLE), 100);
    }

    /**
     * 停止处理请求并断开连接
     */
    public void stop() {
        isRunning = false;
        // A tick or poll that is still to come sees isRunning false and is not posted again.

        eventRequestList.clear();

        // The GATT is closed 250 ms after the disconnect request, by looking it up again at that
        // time; if fastble no longer has one, nothing is closed.
        bleManager.disconnect(bleDevice);
        handler.postDelayed(() -> {
            BluetoothGatt bluetoothGatt = bleManager.getBluetoothGatt(bleDevice);
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
        }, 250);
    }

    /**
     * 获取连接状态
     */
    public State getState() {
        return state;
    }

    /**
     * 添加请求队列，已有相同请求时忽略
     */
    public void addRequest(BleEventRequest request) {

        // Connect and bind are only accepted in DISCONNECT, so a second connect while one is
        // pending or up is dropped silently.
        if (request.getType() == BleEventType.CONNECT || request.getType() == BleEventType.BIND) {
            if (state != BleDeviceHandler.State.DISCONNECT) {
                return;
            }
        }

        // Duplicate check over queued items: same type and action, and either both messages are
        // null or their toString() values match. For byte[] messages toString() is Java's identity
        // form, so two distinct arrays with equal contents are not treated as duplicates; for
        // example, two requestDeviceWarn calls both queue a write.
        for (BleEventRequest item : eventRequestList) {
            if (request.getType() == item.getType() && request.getAction() == item.getAction()) {
                if (request.getMessage() == null && item.getMessage() == null) {
                    return;
                }
                if (request.getMessage() != null && item.getMessage() != null
                        && request.getMessage().toString().equals(item.getMessage().toString())) {
                    return;
                }
            }
        }
        // The PriorityBlockingQueue orders items by BleEventRequest's own comparison, so insertion
        // order does not decide which item is polled next.
        eventRequestList.add(request);
    }

    /**
     * 请求分发
     */
    private void handlerRequest(BleEventRequest request) {
        // A null request only logs; the busy flag set by the tick stays set.
        if (request == null) {
            Log.e(TAG, "handle request with null BleEventRequest");
            return;
        }

        currentBleEventRequest = request;


        // Operation handlers either start an asynchronous fastble call, whose callback later calls
        // doneAction, or call doneAction themselves when there is nothing to do.
        switch (request.getType()) {
            case CONNECT:
                handlerConnect();
                break;
            case BIND:
                handlerBind();
                break;
            case CALL:
                handlerCall(request);
                break;
            case RSSI:
                handlerRssi();
                break;
            case POWER:
                handlerPower(request);
                break;
            case DEVICE_WARN:
                hadlerDeviceWarn(request);
                break;
            // ClickDevice has no break and falls into default, which only breaks, so the
            // fall-through has no effect.
            case ClickDevice:
                handleClickDevice(request);
            default:
                break;
        }
    }

    /**
     * 处理连接请求
     */
    private void handlerConnect() {
        // If the state is not DISCONNECT, this returns without calling doneAction.
        if (state != State.DISCONNECT) {
            return;
        }
        // The state moves to CONNECTING before the message is sent, so addRequest rejects further
        // connect and bind requests at once; the actual connect call runs when MSG_CONNECT_REQUEST
        // is handled.
        state = State.CONNECTING;
        handler.sendMessage(handler.obtainMessage(MessageType.MSG_CONNECT_REQUEST));
    }

    /**
     * 处理绑定请求
     */
    private void handlerBind() {
        // 是否需要先断开再连接？
        if (state != State.DISCONNECT) {
            return;
        }
        // Same handover as for connect, but the bind path uses bindCallBack and retries on
        // failure.
        state = State.CONNECTING;
        handler.sendMessage(handler.obtainMessage(MessageType.MSG_BIND_REQUEST));
    }

    /**
     * 处理Call请求
     *
     * @param request Call请求
     */
    private void handlerCall(BleEventRequest request) {

        // Guard shared by the operation handlers: if there is no device or it is not connected,
        // the request is dropped rather than requeued and the slot is released.
        if (bleDevice == null || bleManager.getConnectState(bleDevice) != BluetoothGatt.STATE_CONNECTED) {
            doneAction();
            return;
        }

        BleUUID serviceUUID = BleUUID.BLE_SERVICE_UUID_SEND_ALERT;
        BleUUID characterUUID = BleUUID.BLE_CHARACTER_UUID_SEND_ALERT;

        switch (request.getAction()) {
            case WRITE:
                // The message must be a byte[]; the write result comes back through
                // callWriteCallback, which posts a success or failure message.
                bleManager.write(bleDevice, serviceUUID.getValue(), characterUUID.getValue(), (byte[])request.getMessage(), callWriteCallback);
                break;
            case READ:
                break;
        }
    }

    /**
     * 处理读设备信号的请求
     */
    private void handlerRssi() {
        if (bleDevice == null || bleManager.getConnectState(bleDevice) != BluetoothGatt.STATE_CONNECTED) {
            doneAction();
            return;
        }

        // The result goes to readRssiCallback, which filters it, reports it and releases the slot.
        bleManager.readRssi(bleDevice, readRssiCallback);
    }

    /**
     * 处理读设备电量的请求
     */
    private void handlerPower(BleEventRequest request) {
        if (bleDevice == null || bleManager.getConnectState(bleDevice) != BluetoothGatt.STATE_CONNECTED) {
            doneAction();
            return;
        }

        BleUUID serviceUUID = BleUUID.BLE_SERVICE_UUID_POWER;
        BleUUID characterUUID = BleUUID.BLE_CHARACTER_UUID_POWER;

        switch (request.getAction()) {
            case WRITE:
                break;

            case READ:
                // A one-off read; powerReadCallback converts the bytes with byte2int and posts the
                // value.
                bleManager.read(bleDevice, serviceUUID.getValue(), characterUUID.getValue(), powerReadCallback);
                break;

            case NOTIFY:
                // Subscribes to power changes; later values arrive through onCharacteristicChanged
                // without passing through the queue.
                bleManager.notify(bleDevice, serviceUUID.getValue(), characterUUID.getValue(), powerNotifyCallback);
                break;

        }
    }

    /**
     * Only WRITE starts an operation and returns early, leaving deviceWarnWriteCallback to release
     * the slot; READ and NOTIFY fall through to an immediate doneAction.
     */
    private void hadlerDeviceWarn(BleEventRequest request) {
        if (bleDevice == null || bleManager.getConnectState(bleDevice) != BluetoothGatt.STATE_CONNECTED) {
            doneAction();
            return;
        }

        BleUUID serviceUUID = BleUUID.BLE_SERVICE_UUID_DEVICE_WARN;
        BleUUID characterUUID = BleUUID.BLE_CHARACTER_UUID_DEVICE_WARN;

        switch (request.getAction()) {
            case WRITE:
                bleManager.write(bleDevice, serviceUUID.getValue(), characterUUID.getValue(), (byte[])request.getMessage(), deviceWarnWriteCallback);
                return;
            case READ:
            case NOTIFY:
                break;
        }

        doneAction();
    }

    /**
     * Only NOTIFY subscribes and returns early; the other actions release the slot right away.
     */
    private void handleClickDevice(BleEventRequest request) {
        if (bleDevice == null || bleManager.getConnectState(bleDevice) != BluetoothGatt.STATE_CONNECTED) {
            doneAction();
            return;
        }

        BleUUID serviceUUID = BleUUID.BLE_SERVICE_UUID_CLICK_BUTTON;
        BleUUID characterUUID = BleUUID.BLE_CHARACTER_UUID_CLICK_BUTTON;

        switch (request.getAction()) {
            case NOTIFY:
                bleManager.notify(bleDevice, serviceUUID.getValue(), characterUUID.getValue(), clickDeviceNotifyCallback);
                return;

            case WRITE:
            case READ:
                break;
        }

        doneAction();
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first, using masks so that
     * negative bytes still give 0-f; for example {0x1A, (byte)0xF5} gives "1af5", and an empty
     * array gives "".
     */
    private String byte2String(byte[] raw){
        StringBuilder hex = new StringBuilder();
        //转16进制显示
        for (int i = 0; i <=raw.length-1; i++) {
            char hexChar1 = Character.forDigit((raw[i] >> 4) & 0x0F, 16);
            char hexChar2 = Character.forDigit(raw[i] & 0x0F, 16);
            hex.append(hexChar1);
            hex.append(hexChar2);
        }
        return hex.toString();
    }

    /**
     * Reads the bytes as one big-endian unsigned number through their hex string, so {0x00, 0x64}
     * gives "0064", which is 100. An empty array, or a value above 7fffffff, makes Integer.valueOf
     * throw NumberFormatException.
     */
    private int byte2int(byte[] raw) {
        String  hex = byte2String(raw);
        return Integer.valueOf(hex, 16);
    }



    /**
     * Frees the single-operation slot so that the next tick can poll the queue.
     */
    private void doneAction() {
        actionOffsetTime = 0;
        isBusy = false;
    }

    private void errorDisconnect() {

    }

    /**
     * Sends 1 only when a device is set and both its warn mode and anti-lost mode are on,
     * otherwise 0, queued at HEIGH priority.
     */
    private void requestDeviceWarn() {
        boolean isWarn = false;
        if (device != null) {
            isWarn = device.isDeviceWarnMode() && device.isAntiLostMode();
        }

        addRequest(new BleEventRequest(
                BleEventType.DEVICE_WARN,
                BleEventAction.WRITE,
                BleEventRequest.Priority.HEIGH,
                isWarn ? new byte[] {1} : new byte[] {0}
        ));
    }

    /**
     * 蓝牙主循环
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        // Runs on the main looper, so ticks, connection results and periodic triggers are handled
        // one at a time in arrival order.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MessageType.MSG_TIMER_HANDLE:
                    // This break comes before the try, so the finally block does not run and the
                    // tick chain ends once isRunning is false.
                    if (!isRunning) {
                        break;
                    }
                    try {
                        // While an operation is in flight, the tick skips polling, but the finally
                        // block still schedules the next check.
                        if (isBusy) {
                            return;
                        }
                        isBusy = true;

                        // poll() does not block; it returns null when the queue is empty.
                        BleEventRequest request = eventRequestList.poll();
                        if (request == null) {
                            // With nothing to do, the flag just set is cleared again at once.
                            doneAction();
                        } else {
                            // A click-notify request is put back while not connected, so the
                            // priority queue offers it again on a later tick. The tick is released
                            // first, as nothing is in flight to release it.
                            if (state != State.CONNECTED && request.getType() == BleEventType.ClickDevice) {
                                eventRequestList.put(request);
                                doneAction();
                                return;
                            }


                            // From here the slot stays busy until the dispatched operation or its
                            // guard calls doneAction.
                            handlerRequest(request);
                        }
                    } finally {
                        // The finally block re-posts the 100 ms tick even after an early return or
                        // an exception, so the loop keeps polling until stop().
                        this.sendMessageDelayed(this.obtainMessage(MessageType.MSG_TIMER_HANDLE), 100);
                    }
                    break;

                case MessageType.MSG_CONNECT_ERROR:
                    // A terminal connect failure: the failure is reported with the MAC carried in
                    // msg.obj, and the handler returns to DISCONNECT so that a new connect request
                    // is accepted.
                    BackgroundService.getEventBus().post(new BleEventResponse((String)msg.obj, BleEventType.CONNECT, BleEventAction.NORMAL, false));
                    state = State.DISCONNECT;
                    retryCount = 0;
                    doneAction();
                    break;

                case MessageType.MSG_CONNECT_REQUEST:
                    try {
                        // Only exceptions thrown synchronously by connect are caught here;
                        // asynchronous failures come back through connectCallBack.onConnectFail.
                        bleManager.connect(mac, connectCallBack);
                    } catch (Exception e) {
                        state = State.DISCONNECT;
                        retryCount = 0;
                        doneAction();
                    }
                    break;

                case MessageType.MSG_CONNECT_SUCCESS:
                    // The device object comes from the success callback; operation handlers depend
                    // on it from now on.
                    bleDevice = (BleDevice)msg.obj;

                    BackgroundService.getEventBus().post(new BleEventResponse(mac, BleEventType.CONNECT, BleEventAction.NORMAL, true));

                    state = State.CONNECTED;
                    retryCount = 0;
                    isError = false;

                    // The warn setting is written first at HEIGH priority, then the click
                    // subscription, power and RSSI polling are started; the power and RSSI chains
                    // then post themselves again until isRunning is false or the message queue is
                    // cleared.
                    requestDeviceWarn();

                    // After connect, the click subscription trigger is sent at once; the bind path
                    // delays it by 200 ms.
                    handler.sendMessage(this.obtainMessage(MessageType.MSG_REQUEST_NOTIFY_CLICK));
                    handler.sendMessageDelayed(this.obtainMessage(MessageType.MSG_REQUEST_READ_POWER), 400);
                    handler.sendMessageDelayed(this.obtainMessage(MessageType.MSG_REQUEST_READ_RSSI), 2000);

                    // 连接成功后，读取power

                    doneAction();
                    break;

                case MessageType.MSG_CONNECT_DISCONNECT:
                    // A disconnect is reported with a null payload, and a fresh connect or bind
                    // can then be accepted.
                    BackgroundService.getEventBus().post(new BleEventResponse((String)msg.obj, BleEventType.DISCONNECT, BleEventAction.NORMAL, null));
                    state = State.DISCONNECT;
                    retryCount = 0;
                    doneAction();
                    break;

                // -------------------------------
                case MessageType.MSG_BIND_REQUEST:
                    try {
                        // During bind retries, the state stays CONNECTING and isBusy stays set, so
                        // queued requests wait until bind succeeds or gives up.
                        bleManager.connect(mac, bindCallBack);
                    } catch (Exception e) {
                        state = State.DISCONNECT;
                        retryCount = 0;
                        doneAction();
                    }
                    break;

                case MessageType.MSG_BIND_SUCCESS:
                    bleDevice = (BleDevice) msg.obj;
                    BackgroundService.getEventBus().post(new BleEventResponse(mac, BleEventType.BIND, BleEventAction.NORMAL, true));

                    state = State.CONNECTED;
                    retryCount = 0;

                    requestDeviceWarn();

                    handler.sendMessageDelayed(this.obtainMessage(MessageType.MSG_REQUEST_NOTIFY_CLICK), 200);
                    handler.sendMessageDelayed(this.obtainMessage(MessageType.MSG_REQUEST_READ_POWER), 400);
                    handler.sendMessageDelayed(this.obtainMessage(MessageType.MSG_REQUEST_READ_RSSI), 2000);

                    doneAction();
                    break;

                case MessageType.MSG_BIND_ERROR:
                    // With maxRetryCount 3, retryCount goes 0→1→2→3 over three retries, and the
                    // fourth failure reports failure, so there are four attempts in all.
                    if (retryCount < maxRetryCount) {
                        retryCount++;
                        Log.v(TAG, "mac: " + msg.obj + " , retry bind: " + retryCount);
                        handler.sendMessage(this.obtainMessage(MessageType.MSG_BIND_REQUEST));
                    } else {
                        BackgroundService.getEventBus().post(new BleEventResponse((String)msg.obj, BleEventType.BIND, BleEventAction.NORMAL, false));
                        state = State.DISCONNECT;
                        retryCount = 0;
                        doneAction();
                    }
                    break;

                // -------------------------------
                case MessageType.MSG_CALL_WRITE_SUCCESS:
                    // The written bytes are converted by byte2int and reported as the CALL result.
                    byte[] datas = (byte[])msg.obj;

                    BackgroundService.getEventBus().post(
                            new BleEventResponse(mac, BleEventType.CALL, BleEventAction.WRITE, byte2int(datas)));

                    doneAction();
                    break;

                case MessageType.MSG_CALL_WRITE_FAILURE:
                    // 写失败，调整优先级后重新添加到队列中
                    currentBleEventRequest.upPriority();
                    addRequest(currentBleEventRequest);
                    doneAction();
                    break;

                case MessageType.MSG_GATT_ERROR:
                    BackgroundService.getEventBus().post(new BleEventResponse((String)msg.obj, BleEventType.ERROR, BleEventAction.NORMAL, null));
                    break;

                case MessageType.MSG_REQUEST_READ_POWER:
                    // Without this check, the poll would keep queuing after stop(); the chain ends
                    // by not posting itself again.
                    if (!isRunning) {
                        break;
                    }
                    // LOW priority and the duplicate check mean that at most one pending power
                    // read piles up if the queue is slow to drain.
                    addRequest(new BleEventRequest(BleEventType.POWER, BleEventAction.READ, BleEventRequest.Priority.LOW));
                    handler.sendMessageDelayed(this.obtainMessage(MessageType.MSG_REQUEST_READ_POWER), READ_POWER_PERIOD);
                    break;

                case MessageType.MSG_REQUEST_READ_RSSI:
                    if (!isRunning) {
                        break;
                    }
                    addRequest(new BleEventRequest(BleEventType.RSSI, BleEventAction.READ, BleEventRequest.Priority.LOW));
                    handler.sendMessageDelayed(this.obtainMessage(MessageType.MSG_REQUEST_READ_RSSI), READ_RSSI_PERIOD);
                    break;

                case MessageType.MSG_REQUEST_NOTIFY_CLICK:
                    // Sent with no isRunning check, so it still queues a request after stop(),
                    // although no tick will dispatch it.
                    addRequest(new BleEventRequest(BleEventType.ClickDevice, BleEventAction.NOTIFY, BleEventRequest.Priority.HEIGH));
                    break;
            }
        }
    };

    /**
     * 连接
     */
    private BleGattCallback connectCallBack = new BleGattCallback() {

        @Override
        public void onStartConnect() {

        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {

            Log.v(TAG, "mac: " + mac + " , connect error: " + exception);

            // Clearing every pending message also cancels the power and RSSI polling chains and
            // the pending tick, so the tick is posted again here; the polling only restarts on the
            // next connect or bind success.
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_TIMER_HANDLE), 100);

            // 连接错误
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_CONNECT_ERROR, mac), 200);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

            Log.v(TAG, "mac: " + mac + " , connect success: " + status);

            // Success is handled 200 ms later on the Handler, where the state and device are
            // actually updated.
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_CONNECT_SUCCESS, bleDevice), 200);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

            Log.v(TAG, "mac: " + mac + " , disconnect status: " + status + " by app: " + isActiveDisConnected);

            // The GATT is closed before the handler is reset, so the next connect starts from a
            // new GATT.
            gatt.close();

            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_TIMER_HANDLE), 100);

            // The handler queue was just cleared, so this disconnect message and the new tick are
            // the only pending work.
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_CONNECT_DISCONNECT, mac), 200);
        }

        @Override
        public void onConnectDone(BleDevice bleDevice, BluetoothGatt gatt) {
            // After each completed connect, the connection priority configured in fastble is
            // applied, if it is valid.
            requestConnectionPriority(gatt);
        }

    };

    /**
     * Same flow as connectCallBack, except that failures feed MSG_BIND_ERROR and its retry count,
     * and the disconnect message follows after 50 ms instead of 200 ms.
     */
    private BleGattCallback bindCallBack = new BleGattCallback() {

        @Override
        public void onStartConnect() {

        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {

            Log.v(TAG, "mac: " + mac + " , connect error: " + exception);

            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_TIMER_HANDLE), 100);

            // 连接错误
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_BIND_ERROR, mac), 200);

        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {


            Log.v(TAG, "mac: " + mac + " , connect success: " + status);

            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_BIND_SUCCESS, bleDevice), 200);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

            Log.v(TAG, "mac: " + mac + " , disconnect: " + status + " by app: " + isActiveDisConnected);

            gatt.close();

            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_TIMER_HANDLE), 100);

            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_CONNECT_DISCONNECT, mac), 50);
        }

        @Override
        public void onConnectDone(BleDevice bleDevice, BluetoothGatt gatt) {
            requestConnectionPriority(gatt);
        }
    };

    /**
     * Both outcomes are posted 100 ms later, and the slot is only released when the Handler
     * handles the success or failure message.
     */
    private final BleWriteCallback callWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            Log.v(TAG, "mac: " + mac + " , write call: " + justWrite);
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_CALL_WRITE_SUCCESS, justWrite), 100);
        }

        @Override
        public void onWriteFailure(BleException exception) {
            errorDisconnect();
            Log.v(TAG, "mac: " + mac + " , write call error: " + exception);
            handler.sendMessageDelayed(handler.obtainMessage(MessageType.MSG_CALL_WRITE_FAILURE), 100);
        }
    };

    /**
     * 读信号
     */
    private final BleRssiCallback readRssiCallback = new BleRssiCallback() {
        @Override
        public void onRssiFailure(BleException exception) {
            // If there is no device, only the slot is released and nothing is reported.
            if (bleDevice == null) {
                doneAction();
                return;
            }

            errorDisconnect();

            Log.v(TAG, "mac: " + mac + " , read rssi error: " + exception);

            // -1 marks a failed read in the RSSI response; the filter state is left unchanged.
            BackgroundService.getEventBus().post(
                    new BleEventResponse(
                            mac,
                            BleEventType.RSSI,
                            BleEventAction.READ,
                            -1));

            doneAction();
        }

        @Override
        public void onRssiSuccess(int rssi) {
            if (bleDevice == null) {
                doneAction();
                return;
            }

            // The raw reading goes first through the one-step Kalman filter and then through the
            // median window, and only the window result is reported.
            int rssi_f = getFliterRssi(rssi);
            int rssi_q = setRssi(rssi_f);

            Log.v(TAG, "mac: " + mac + " , read rssi: " + rssi + ", fliter rssi: " + rssi_q);

            BackgroundService.getEventBus().post(
                    new BleEventResponse(
                            mac,
                            BleEventType.RSSI,
                            BleEventAction.READ,
                            rssi_q));

            doneAction();
        }
    };

    /**
     * 读电量
     */
    private final BleReadCallback powerReadCallback = new BleReadCallback() {

        @Override
        public void onReadSuccess(byte[] data) {
            if (bleDevice == null) {
                doneAction();
                return;
            }

            // Power is the whole characteristic value read as an unsigned big-endian number by
            // byte2int.
            int power = byte2int(data);
            Log.v(TAG, "mac: " + mac + " , read power: " + power);

            BackgroundService.getEventBus().post(
                    new BleEventResponse(
                            mac,
                            BleEventType.POWER,
                            BleEventAction.READ,
                            power));

            doneAction();
        }

        @Override
        public void onReadFailure(BleException exception) {
            if (bleDevice == null) {
                doneAction();
                return;
            }

            errorDisconnect();
            Log.v(TAG, "mac: " + mac + " , read power error: " + exception);

            BackgroundService.getEventBus().post(
                    new BleEventResponse(
                            mac,
                            BleEventType.POWER,
                            BleEventAction.READ,
                            -1));

            doneAction();
        }
    };

    /**
     * 电量通知
     */
    private final BleNotifyCallback powerNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            Log.v(TAG, "mac: " + mac + " onNotifySuccess. ");

            doneAction();
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            errorDisconnect();
            Log.v(TAG, "mac: " + mac + " , onNotifyFailure: " + exception);
            // 请求失败，重新添加至队列
            addRequest(new BleEventRequest(
                    BleEventType.POWER,
                    BleEventAction.NOTIFY,
                    BleEventRequest.Priority.LOW
            ));
            doneAction();
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Notifications arrive outside any queued request, so they post a value without
            // touching the busy flag.
            int power = byte2int(data);

            BackgroundService.getEventBus().post(
                    new BleEventResponse(
                            mac,
                            BleEventType.POWER,
                            BleEventAction.NOTIFY,
                            power));
        }
    };

    private final BleWriteCallback deviceWarnWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            if (bleDevice == null) {
                doneAction();
                return;
            }

            Log.v(TAG, "mac: " + mac + " , write device warn: " + byte2String(justWrite));
            doneAction();
        }

        @Override
        public void onWriteFailure(BleException exception) {
            if (bleDevice == null) {
                doneAction();
                return;
            }


            Log.v(TAG, "mac: " + mac + " , write device warn error: " + exception);
            // A failed warn write is queued again with the warn value worked out anew from the
            // device's current modes.
            requestDeviceWarn();
            doneAction();
        }
    };

    private final BleNotifyCallback clickDeviceNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            doneAction();
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            // The retry goes through the Handler, which queues a new HEIGH-priority click-notify
            // request.
            handler.sendMessage(handler.obtainMessage(MessageType.MSG_REQUEST_NOTIFY_CLICK));
            doneAction();
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // The click value is the notified bytes read with byte2int and passed on as is.
            int click = byte2int(data);

            BackgroundService.getEventBus().post(
                    new BleEventResponse(
                            mac,
                            BleEventType.ClickDevice,
                            BleEventAction.NOTIFY,
                            click));
        }
    };

// ------------------------------------------------------------------------
// 信号强度
// ------------------------------------------------------------------------
    public void setBackground(boolean background) {
        isBackground = background;
    }

    /**
     * The cast truncates toward zero, so -63.7 becomes -63.
     */
    public int getRssi() {
        return (int)mRssi;
    }

    /**
     * 增加滤波
     * 一阶卡尔曼滤波
     */
    public int getFliterRssi( int rssi) {
        // A one-step Kalman filter with k=1, u=0 and both noise terms 1. On the first reading
        // (mRssi 0) the estimate is set to the reading and the covariance to 1. After that, mp =
        // mCov + 1 and kg = mp/(mp+1); for example, with mCov 1, estimate -60 and reading -66, mp
        // is 2 and kg is 2/3, so the new estimate is -64 and the new mCov is 2/3. The covariance
        // tends toward about 0.618.
        if (mRssi == 0) {
            mRssi = rssi * 1;
            mCov = 1;
        } else {
            float k = 1;
            float u = 0;
            float mr = k * mRssi + u;
            float mp = k * mCov * k + 1;
            float kg = mp * k * (1 / ((k * mp * k) + 1));
            mRssi = mr + kg * (rssi - (k * mr));
            mCov = mp - (kg * k * mp);
        }
        return getRssi();
    }

    /**
     * The first value fills the window with maxRssiQueue copies of itself. Later values drop the
     * oldest entries until one slot is free, add the new one, sort, and average the two entries at
     * centerIndex-1 and centerIndex. With 5 entries these are the 2nd and 3rd smallest:
     * [-60,-62,-65,-70,-58] sorts to [-70,-65,-62,-60,-58], giving (-65 + -62)/2 = -127/2 = -63 by
     * integer division. maxRssiQueue must be at least 3, or copyOfRange gets a negative start.
     */
    public int setRssi(int rssi) {
        if (rssiQueue.isEmpty()){
            while (rssiQueue.size() < maxRssiQueue) {
                rssiQueue.add(rssi);
            }
            mRssi = rssi;
            return rssi;
        } else {
            while (rssiQueue.size() >= maxRssiQueue) {
                rssiQueue.poll();
            }

            rssiQueue.add(rssi);

            int centerIndex = (maxRssiQueue - 1) / 2;
            Integer[] rssiArray = rssiQueue.toArray(new Integer[0]);
            Arrays.sort(rssiArray);
            List<Integer> midQueue = Arrays.asList(Arrays.copyOfRange(rssiArray, centerIndex - 1, centerIndex + 1));

            int mid = 0;

            for(Integer item : midQueue ) {
                mid += item;
            }

            mRssi = mid / midQueue.size();

            return (int) mRssi;
        }
    }

    /**
     * Maps the smoothed RSSI to a value: isError gives 10; above -60 dBm gives 10; above -70 gives
     * 5; above -80 gives 2; -80 or lower gives 0; a value of 0 or more, including the initial 0
     * before any reading, gives 5. For example, -65 gives 5.
     */
    public int getReconnectTimeout() {
        if (isError) {
            return 10;
        }

        if (mRssi < 0) {
            if (mRssi > -60) {
                return 10;
            } else if(mRssi > -70) {
                return 5;
            } else if(mRssi > -80) {
                return 2;
            }
        } else {
            return 5;
        }

        return 0;
    }

    /**
     * The constructor does not start anything; requests added before run() wait in the queue until
     * the first tick.
     */
    public BleDeviceHandler(com.clj.fastble.BleManager bleManager, String mac) {
        this.bleManager = bleManager;
        this.mac = mac;
    }

    /**
     * The device must be non-null, because its MAC is read right away.
     */
    public BleDeviceHandler(com.clj.fastble.BleManager bleManager, Device device) {
        this(bleManager, device.getMac());
        this.device = device;
    }

    /**
     * Only pending requests are dropped; an operation already in flight still finishes and
     * releases the slot through its callback.
     */
    public void clearRequestList() {
        eventRequestList.clear();
    }

// ------------------------------------------------------------------------
// state
// ------------------------------------------------------------------------
    public enum State {
        /**
         * DISCONNECT is the initial state; CONNECTING is set by handlerConnect or handlerBind
         * before the connect call, and CONNECTED is set by the success messages.
         */
        DISCONNECT,
        CONNECTING,
        CONNECTED,
    }




    // -------------------------------
    // retry
    // -------------------------------
    private int maxRetryCount = 3;
    /**
     * Counts bind retries; it is reset to 0 on every terminal connect, bind or disconnect outcome
     * and on success.
     */
    private int retryCount = 0;

    /**
     * Reads the priority configured in the fastble singleton and applies it only when it is 0, 1
     * or 2, which are the BluetoothGatt connection-priority constants, and only on API 21 or
     * newer; any exception is printed and ignored, so the connection goes on with the default
     * priority.
     */
    private void requestConnectionPriority(BluetoothGatt gatt) {
        try {
            int connectionPriority = com.clj.fastble.BleManager.getInstance().getRequestConnectionPriority();
            if (connectionPriority > -1 && connectionPriority <= 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BleLog.i("requestConnectionPriority: " + connectionPriority);
                    gatt.requestConnectionPriority(connectionPriority);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the MAC, the busy flag and the state, which are the fields that tell whether the
     * queue is moving.
     */
    @Override
    public String toString() {
        return "BleDeviceHandler{" +
                "mac='" + mac + '\'' +
                ", isBusy=" + isBusy +
                ", state=" + state +
                '}';
    }
}
