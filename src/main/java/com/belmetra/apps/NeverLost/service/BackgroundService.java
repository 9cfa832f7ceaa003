/*
 * Runs as a foreground Android service that keeps Bluetooth tags tracked, raises lost-device and
 * low-battery alerts, and answers Flutter method calls. Requests, BLE responses and internal
 * events all arrive through one static EventBus and are handled on the main thread, as are timer
 * ticks, so the cached devices, the alert mode and the counters are changed from that thread only.
 * Every two seconds a tick scans the cached devices, starts location tracking and alerts for lost
 * ones, and pushes device state to Flutter while an activity is bound. setup must run before any
 * event or tick, and destroyService stops ticks before tearing down BLE.
 */
package com.belmetra.apps.NeverLost.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belmetra.apps.NeverLost.R;
import com.belmetra.apps.NeverLost.ble.BleEventAction;
import com.belmetra.apps.NeverLost.ble.BleEventRequest;
import com.belmetra.apps.NeverLost.ble.BleEventResponse;
import com.belmetra.apps.NeverLost.ble.BleEventType;
import com.belmetra.apps.NeverLost.ble.BleManager;
import com.belmetra.apps.NeverLost.core.Device;
import com.belmetra.apps.NeverLost.core.EventMessage;
import com.belmetra.apps.NeverLost.core.EventMessageType;
import com.belmetra.apps.NeverLost.core.HistoryItem;
import com.belmetra.apps.NeverLost.core.Path;
import com.belmetra.apps.NeverLost.core.PowerConstraint;
import com.belmetra.apps.NeverLost.service.bg.AlertManager;
import com.belmetra.apps.NeverLost.service.bg.CachedData;
import com.belmetra.apps.NeverLost.service.bg.LocationManager;
import com.belmetra.apps.NeverLost.service.bg.NotificationManager;
import com.belmetra.apps.NeverLost.service.bg.RingtoneManager;
import com.belmetra.apps.NeverLost.service.bg.TranslateItem;
import com.belmetra.apps.NeverLost.service.bg.alert.AlertMode;
import com.belmetra.apps.NeverLost.service.bg.alert.LostMode;
import com.belmetra.apps.NeverLost.service.bg.alert.NormalMode;

import io.flutter.plugin.common.MethodCall;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central service object; the bound activity reaches it through BackgroundServiceBinder,
 * everything else through the static event bus.
 */
public class BackgroundService extends Service {
    public static final String TAG = "[NL]";

    /**
     * Shared by the service, the screen-on receiver and other components;
     * throwSubscriberException(true) makes EventBus rethrow a subscriber's exception instead of
     * only logging it.
     */
    private static EventBus eventBus = EventBus.builder()
            .throwSubscriberException(true)
            .build();

    /**
     * Latest location from DoneRepeatLocation; stays null until the first repeat finishes and is
     * returned by getUserLocation.
     */
    private HistoryItem lastLocation;

    private CachedData cachedData;

    private NotificationManager notificationManager;
    private RingtoneManager ringtoneManager;

    /**
     * Current alert mode; swapped between NormalMode and LostMode by changeAlertMode and reported
     * to Flutter in every update.
     */
    private AlertMode mode;
    private BleManager bleManager;

    public static final int CONNECTION_STATE_UN_SUPPORT = -1;
    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_CONNECTED = 1;

    private final Timer timer = new Timer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int taskCount = 0;
    /**
     * Tick length in milliseconds; with 250 the derived time scale is 1000 / 250 = 4 ticks per
     * second, and it must divide 1000 for that scale to be exact.
     */
    private long taskRepeatPeriod = 250;

    private BackgroundServiceBinder binder;

    private boolean isBindActivity = false;
    private DateFormat notificationDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

    private long lastPowerChangeTime = 0;
    /**
     * Four hours in milliseconds (4 * 60 * 60 * 1000 = 14,400,000); sendPowerNotification fires at
     * most once per this period.
     */
    private long powerChangePeriod = 4 * 60 * 60 * 1000;

    private int bleErrorCount = 0;
    private int maxBleErrorCount = 60;
    private long bleErrorTime = 0;
    private long maxBleErrorTime = 60 * 60 * 1000;
    /**
     * Prepends the BLE error text to the status notification while true; a successful BIND or
     * CONNECT clears it.
     */
    private boolean isBleError = false;
    /**
     * One-shot flag: sendEventMessage reports isBleError true once and then clears it.
     */
    private boolean isNeedToSendBleError = false;

    public class BackgroundServiceBinder extends Binder implements IBackgroundServiceBinder {
        @Override
        public void setBindActivity(boolean isBindActivity) {
            BackgroundService.this.setBindActivity(isBindActivity);
        }

        @Override
        public void cancelLostNotification() {
            BackgroundService.this.cancelLostNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created on every bind, each delegating to this same service instance.
        binder = new BackgroundServiceBinder();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setup();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        destroyService();
        super.onDestroy();
    }

    private void setup() {
        Log.v(TAG, "BackgroundService Setup");
        mode = new NormalMode();
        notificationManager = new NotificationManager(this);
        notificationManager.startForegroundNotification(this);
        ringtoneManager = new RingtoneManager(this);
        cachedData = new CachedData(this);
        bleManager = new BleManager();
        bleManager.init(getApplication(), cachedData);

        getEventBus().register(this);

        setupTimer();
    }

    private void destroyService() {
        Log.v(TAG, "BackgroundService Destroy");
        // Cancelling the timer and then clearing the main handler makes sure no queued tick runs
        // against a destroyed BLE manager.
        timer.cancel();
        mainHandler.removeCallbacksAndMessages(null);
        bleManager.destroy();
        AlertManager.getInstance().destroy();
        getEventBus().unregister(this);
    }

    /**
     * Runs on the main thread. Timer ticks are handed to the main thread too, so device state is
     * touched from that thread only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object o) {
        if (o instanceof EventMessage) {
            EventMessage message = (EventMessage) o;
            switch (message.getType()) {
                case Request:
                    handleRequestEvent(message);
                    break;
                case LostDeviceAndUpdateLocation:
                    HistoryItem historyItem = (HistoryItem) message.getMessage();
                    // Each offline device gets the lost location written to its history only once,
                    // since didLogLost is set here and cleared only on reconnect.
                    for (Map.Entry<String, Device> item : cachedData.getCachedDevices().entrySet()) {
                        Device device = item.getValue();
                        if (device.isOnline() || device.isDidLogLost()) {
                            continue;
                        }

                        device.setDidLogLost(true);
                        device.setLastHistoryItem(historyItem);

                        Path.writeLostHistory(this, device.getMac(), historyItem.toDataString());
                    }

                    sendNotification();
                    break;
                case CancelLostNotification:
                    cancelLostNotification();
                    break;
                case DoneRepeatLocation:
                    lastLocation = (HistoryItem) message.getMessage();
                    // Only online devices take the repeated location, so a lost device keeps the
                    // position recorded when it went missing.
                    for (Map.Entry<String, Device> item : cachedData.getCachedDevices().entrySet()) {
                        Device device = item.getValue();
                        if (!device.isOnline()) {
                            continue;
                        }

                        device.setLastHistoryItem(lastLocation);
                    }
                    break;
                case SendNotification:
                    sendNotification();
                    break;
                case OpenBluetooth:
                    notificationManager.sendNotification(this,
                            getString(R.string.runnning_status),
                            getString(R.string.open_bluetooth));
                    break;
                case CloseBluetooth:
                    AlertManager.getInstance().vibrate(this, false);
                    notificationManager.sendNotification(this,
                            getString(R.string.runnning_status),
                            getString(R.string.close_bluetooth));
                    break;
            }

        } else if (o instanceof BleEventResponse) {
            BleEventResponse event = (BleEventResponse) o;
            String mac = event.getMac();
            Device device = cachedData.getDevice(mac);
            switch (event.getType()) {
                case BIND:
                case CONNECT:
                    // A failed bind or connect is ignored; only a true response resets the BLE
                    // error state and updates the device.
                    if (!((Boolean) event.getResponse())) {
                        break;
                    }

                    bleErrorCount = 0;
                    bleErrorTime = 0;
                    isBleError = false;
                    boolean needToSendMessage = true;

                    // A successful connection ends any lost alert and returns to NormalMode before
                    // the device flags are reset.
                    cancelLostNotification();

                    if (event.getType() == BleEventType.BIND) {
                        // BIND registers the MAC first, then hands the new Device to the handler.
                        Device newDevice = cachedData.addNewDevice(mac);
                        newDevice.setOnline(true);
                        newDevice.setDidConnected(true);
                        newDevice.setDidSendNotification(false);
                        newDevice.setLoseTimePeriod(0);
                        newDevice.setDidLogLost(false);

                        if (!newDevice.isAntiLostMode()) {
                            needToSendMessage = false;
                        }

                        // The BLE handler gets the freshly created Device so later responses for
                        // this MAC update the cached instance.
                        bleManager.setDeviceForBleHandler(newDevice);
                    } else if (device != null) {
                        // On CONNECT the notification is refreshed only when an anti-lost device
                        // comes back from offline; for a MAC not in the cache the flag stays true
                        // and the notification is still refreshed.
                        needToSendMessage = !device.isOnline() && device.isAntiLostMode();

                        device.setOnline(true);
                        device.setDidConnected(true);
                        device.setDidSendNotification(false);
                        device.setLoseTimePeriod(0);
                        device.setDidLogLost(false);
                    }

                    if (needToSendMessage) {
                        sendNotification();
                    }

                    break;
                case POWER:
                    if (device == null) {
                        break;
                    }

                    // Non-positive readings are dropped so a failed read never overwrites the
                    // stored battery level.
                    int read = (int) event.getResponse();
                    if (read <= 0) {
                        break;
                    }

                    // The old level is kept before setPower so the rise or fall can be judged
                    // against the value Device reports after the update.
                    int power = device.getPower();
                    device.setPower(read);
                    int newPower = device.getPower();
                    if (device.isPowerWarnMode() && power < PowerConstraint.ALERT_POWER && power > 100) {
                        if (newPower <= power) {
                            Log.v(TAG, "mac: " + device.getMac() + ", read power: " + read + ", new power: " + newPower);
                            // A falling reading alerts with sound only for devices not in
                            // anti-lost mode; a recovery above the alert level refreshes the text
                            // silently.
                            sendPowerNotification(!device.isAntiLostMode());
                        }

                        if (newPower > power && newPower > PowerConstraint.ALERT_POWER) {
                            Log.v(TAG, "mac: " + device.getMac() + ", read power: " + read + ", new power: " + newPower);
                            sendPowerNotification(true);
                        }
                    }

                    break;
                case RSSI:
                    if (device != null) {
                        device.setRssi((int) event.getResponse());
                    }
                    break;
                case ClickDevice:
                    if (device != null) {
                        mode.handleClickDevice(this, device);
                    }
                    break;
            }
        }
    }

    private void handleRequestEvent(EventMessage message) {
        // Anything other than a MethodCall is rejected with an error, and only when a result
        // callback exists to receive it.
        if (!(message.getMessage() instanceof MethodCall)) {
            if (message.getResult() != null) {
                message.getResult().error("MessageEvent", "Bad Message Format", null);
            }
            return;
        }

        MethodCall methodCall = (MethodCall) message.getMessage();
        Object result;
        // Cases that compute a value answer and return; the rest, and any unknown method, fall
        // through to a null success at the end.
        switch (methodCall.method) {
            case "scan":
                bleManager.scan();
                break;
            case "stopScan":
                bleManager.cancelScan();
                break;
            case "bind":
                String bindMac = methodCall.argument("mac");
                bleManager.bind(bindMac);
                break;
            case "disconnect":
                String disconnectMac = methodCall.argument("mac");
                // The device leaves the cache before the BLE disconnect, so the disconnect's later
                // events find no cached device.
                cachedData.remove(disconnectMac);

                bleManager.disconnect(disconnectMac);
                break;
            case "reloadDevice":
                cachedData.loadDevices(this);
                sendNotification();
                break;
            case "reloadGlobalSettings":
                cachedData.loadGlobalSettings(this);
                break;
            case "writeDeviceWarn":
                // The data argument goes through string concatenation and Integer.valueOf, so a
                // missing argument becomes "null" and throws NumberFormatException; a value such
                // as 3 becomes the single byte 3.
                bleManager.write(methodCall.argument("mac"), BleEventType.DEVICE_WARN,
                        BleEventAction.WRITE, new byte[]{
                                Integer.valueOf("" + methodCall.argument("data")).byteValue(),
                        });
                break;
            case "callDevice":
                String callMac = methodCall.argument("mac");
                Device callDevice = cachedData.getDevice(callMac);
                // Data 1 marks the device as calling, any other number clears it; the same number
                // is sent as one byte with high priority.
                Integer data = Integer.valueOf("" + methodCall.argument("data"));

                if (callDevice != null) {
                    callDevice.setCalling(data.intValue() == 1);
                }
                bleManager.write(callMac, BleEventType.CALL,
                        BleEventAction.WRITE, BleEventRequest.Priority.HEIGH, new byte[]{
                                data.byteValue(),
                        });
                break;
            case "readRingtone":
                List<String> ringtones = ringtoneManager.readRingtoneName();
                message.getResult().success(ringtones);
                return;
            case "playRingtone":
                String name = methodCall.argument("name");
                ringtoneManager.playRingtone(this, name);
                break;
            case "getUserLocation":
                // Answers null until the first DoneRepeatLocation has arrived.
                result = lastLocation == null ? null : lastLocation.toJsonString();
                message.getResult().success(result);
                return;
            case "cancelLostNotification":
                cancelLostNotification();
                break;
            case "isOpenBluetooth":
                result = bleManager.isOpenBluetooth();
                message.getResult().success(result);
                return;
            case "requestDeviceInfo":
                result = requestUpdateDevices();
                message.getResult().success(result);
                return;
            case "checkGoogleMap":
                // True only when Google Play services report ConnectionResult.SUCCESS on this
                // device.
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int isAvailable = googleApiAvailability.isGooglePlayServicesAvailable(this);
                message.getResult().success(isAvailable == ConnectionResult.SUCCESS);
                return;
            case "isLocationEnabled":
                message.getResult().success(isLocationEnabled());
                return;
        }
        message.getResult().success(null);
    }

    /**
     * Builds the Flutter update as JSON with the device maps, the alert state and the mode name,
     * and posts it as an UpdateDevices message on the event bus.
     */
    public void sendEventMessage(List<Map> list) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("devices", new JSONArray(list));
            jsonObject.put("isAlerting", mode.isAlerting());
            jsonObject.put("mode", mode.getName());
            if (isNeedToSendBleError) {
                isNeedToSendBleError = false;
                jsonObject.put("isBleError", true);
            } else {
                jsonObject.put("isBleError", false);
            }
            String mapString = jsonObject.toString();

            getEventBus().post(EventMessage.toFlutterMessage(EventMessageType.UpdateDevices,
                    mapString));

            // Called after isAlerting has already been written into the payload, so this update
            // still carries the alert state.
            mode.closeAlerting();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupTimer() {
        // First tick after 200 ms, then one every taskRepeatPeriod; ticks differ only by whether
        // an activity is bound.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The work is done on the main thread, where the events change the same devices.
                mainHandler.post(() -> {
                    if (isBindActivity) {
                        foregroundTask();
                    } else {
                        backgroundTask();
                    }
                });
            }
        }, 200, taskRepeatPeriod);
    }

    private void backgroundTask() {
        // With 250 ms ticks timeScale is 4, so handleTask runs when taskCount % 8 == 0, that is
        // every 2 seconds.
        int timeScale = (int) (1000 / taskRepeatPeriod);
        if (taskCount % (timeScale * 2) == 0) {
            handleTask();
        }

        taskCount += 1;
        // The count is reset every 4 * 60 = 240 ticks (60 seconds); 240 is a multiple of 8, so the
        // 2-second rhythm is not shifted.
        if (taskCount % (timeScale * 60) == 0) {
            taskCount = 0;
        }
    }

    private void foregroundTask() {
        int timeScale = (int) (1000 / taskRepeatPeriod);
        // Same 2-second handleTask as in the background; halfway between, at count % 8 == 4, the
        // battery and RSSI values read since the last scan are sent.
        if (taskCount % (timeScale * 2) == 0) {
            handleTask();
        } else if (taskCount % (timeScale * 2) == 4) {
            // 1秒后更新电量和RSSI数据
            List<Map> list = requestUpdateDevices();
            sendEventMessage(list);
        }

        taskCount += 1;
        if (taskCount % (timeScale * 60) == 0) {
            taskCount = 0;
        }
    }

    /**
     * Online devices and devices that were once connected but are now offline are told apart;
     * devices never connected only appear in the map list.
     */
    private void handleTask() {
        List<Map> list = new ArrayList<>();
        List<Device> onlineDevices = new ArrayList<>();
        List<Device> lostDevices = new ArrayList<>();

        for (Map.Entry<String, Device> item : cachedData.getCachedDevices().entrySet()) {
            Device device = item.getValue();
            if (device == null) {
                continue;
            }

            if (device.isOnline()) {
                onlineDevices.add(device);
            } else if (device.isDidConnected()) {
                lostDevices.add(device);
            }
            list.add(device.toMap());
        }

        if (lostDevices.size() > 0) {
            handleLost(lostDevices);
        }

        // In the background the scan still drives lost handling but sends nothing to Flutter.
        if (!isBindActivity) {
            return;
        }

        sendEventMessage(list);
    }

    /**
     * Snapshot of all cached devices as maps, with null entries skipped.
     */
    private List<Map> requestUpdateDevices() {
        final List<Map> list = new ArrayList<>();
        for (Map.Entry<String, Device> item : cachedData.getCachedDevices().entrySet()) {
            Device device = item.getValue();
            if (device == null) {
                continue;
            }
            list.add(device.toMap());
        }

        return list;
    }

    /**
     * Location tracking starts when any device is offline and its loss is not yet logged; alerts
     * follow only if anti-lost is on globally and the Wi-Fi ignore rule does not apply.
     */
    public void handleLost(final List<Device> devices) {
        int offlineCount = 0;
        for (Device device : devices) {
            if (!device.isOnline() && !device.isDidLogLost()) {
                offlineCount++;
            }
        }
        if (offlineCount > 0) {
            LocationManager.getInstance().startWhenLost(getApplicationContext());
        }

        if (cachedData.getGlobalSettings().isAntiLostMode()) {
            if (cachedData.isIgnoreInWifiMode(this)) {
                return;
            }

            handleLostNotification(devices);
        }
    }

    private void handleLostNotification(final List<Device> devices) {
        for (Device device : devices) {
            // Skips online devices and devices without their own anti-lost mode.
            if (device.isOnline() || !device.isAntiLostMode()) {
                continue;
            }

            // A device that already alerted for this disconnection is skipped until a reconnect
            // clears the flag.
            if (device.isDidSendNotification()) {
                continue;
            }

            // 当蓝牙状态没变时，防丢器异常掉线只提醒一次
            Log.v(TAG, "handleLostNotification: " + device);
            device.setDidSendNotification(true);

            // Switching to LostMode pushes an update to Flutter right away so the UI shows the
            // alert.
            changeAlertMode(new LostMode());
            sendNotification();

            // Any running alert is stopped first, so the new sound or vibration replaces it.
            AlertManager.getInstance().cancel();
            if (device.isPhotoWarnMode()) {
                Object fileName = ringtoneManager.getRingtone(cachedData.getGlobalSettings());
                AlertManager.getInstance().alert(this, fileName, true);
            } else {
                AlertManager.getInstance().vibrate(this, false);
            }
            // At most one device triggers an alert per call; other lost devices are handled on
            // later ticks.
            break;
        }
    }

    /**
     * Builds the persistent status text: a device is listed if it is in anti-lost mode, or if it
     * is online with a battery level in (0, ALERT_POWER].
     */
    private void sendNotification() {
        List<String> lostDeviceInfoList = new ArrayList<>();
        List<String> connectedDeviceInfoList = new ArrayList<>();
        boolean isNoPower = false;
        for (Map.Entry<String, Device> item : cachedData.getCachedDevices().entrySet()) {
            Device device = item.getValue();
            int power = device.getPower();
            if (!device.isAntiLostMode() && !(device.isOnline() && power > 0
                    && power <= PowerConstraint.ALERT_POWER)) {
                continue;
            }

            String name = TranslateItem.convert(this, device.getName());
            if (device.isOnline()) {
                if (power > 0 && power <= PowerConstraint.ALERT_POWER) {
                    isNoPower = true;
                    connectedDeviceInfoList.add(name + " " + getString(R.string.connected_and_no_power)
                            + ". ");
                } else {
                    connectedDeviceInfoList.add(name + " " + getString(R.string.connected) + ". ");
                }
            } else {
                if (device.getLastHistoryItem() == null){
                    lostDeviceInfoList.add(name + " " + getString(R.string.did_lost) + ". ");
                    continue;
                }

                // A lost device with a history item shows that item's time in MM-dd HH:mm:ss form,
                // for example 03-05 14:02:09.
                long milliseconds = device.getLastHistoryItem().getTime();
                Date date = new Date(milliseconds);
                String datetime = notificationDateFormat.format(date);
                lostDeviceInfoList.add(name + " " + getString(R.string.did_lost) + ", "
                        + getString(R.string.datetime) + "："
                        + datetime + ". ");
            }
        }
        if (lostDeviceInfoList.isEmpty() && connectedDeviceInfoList.isEmpty()) {
            return;
        }

        List<String> infoList = new ArrayList<>();
        // With any lost device or low battery, each line is shown, connected ones first; otherwise
        // the lines are replaced by one all-connected summary.
        if (!lostDeviceInfoList.isEmpty() || isNoPower) {
            infoList.addAll(connectedDeviceInfoList);
            infoList.addAll(lostDeviceInfoList);
        } else {
            if (connectedDeviceInfoList.isEmpty()) {
                infoList.add(getString(R.string.no_device));
                return;
            }
            infoList.add(getString(R.string.done_all_connected));
        }

        StringBuffer info = null;
        // Items are joined with blank lines; the first starts on a new line and follows the BLE
        // error line when isBleError is set.
        for (String item: infoList) {
            if (info == null) {
                info = new StringBuffer();
                if (isBleError) {
                    info.append("\n" + getString(R.string.bleError));
                    info.append("\n\n" + item);
                } else {
                    info.append("\n" + item);
                }
            } else {
                info.append("\n\n" + item);
            }
        }

        notificationManager.sendNotification(this,
                getString(R.string.runnning_status),
                info.toString());
    }

    /**
     * Stops any alert sound or vibration and returns the service to NormalMode.
     */
    public void cancelLostNotification() {
        Log.v(TAG, "cancelLostNotification");
        AlertManager.getInstance().cancel();
        changeAlertMode(new NormalMode());
    }

    public void changeAlertMode(AlertMode mode) {
        this.mode = mode;

        if (mode instanceof LostMode) {
            List<Map> list = requestUpdateDevices();
            sendEventMessage(list);
        }
    }

    private void sendPowerNotification(boolean isSilent) {
        long now = (new Date()).getTime();

        // The first call always passes because lastPowerChangeTime starts at 0; after that another
        // notification needs 4 hours to pass.
        if (lastPowerChangeTime == 0 || now - lastPowerChangeTime >= powerChangePeriod) {
            Log.v(TAG, "now: " + now + " lastPowerChangeTime: " + lastPowerChangeTime + " offset: " + (now - lastPowerChangeTime - powerChangePeriod));
            lastPowerChangeTime = now;
            sendNotification();
            if (!isSilent) {
                // The spoken warning file follows the system language: Chinese gets the zh file,
                // any other language the en file.
                String fileName = "zh".equals(getSystemLocale().getLanguage()) ? "power_zh.mp3" :
                        "power_en.mp3";
                AlertManager.getInstance().play(this, fileName, false);
            }
        }
    }

    /**
     * 获取系统语言环境，在 Android 7.0（包括）以上与以下有所不同
     */
    public static Locale getSystemLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android N and later the first entry of the default LocaleList is the user's top
            // language.
            return LocaleList.getDefault().get(0);
        } else {
            return Locale.getDefault();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the status notification so its strings follow a language change.
        sendNotification();
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    public void setBindActivity(boolean isBindActivity) {
        this.isBindActivity = isBindActivity;
        // While bound the location is refreshed on repeat and BLE runs in foreground mode;
        // unbinding stops the repeat and switches BLE to background.
        if (this.isBindActivity) {
            LocationManager.getInstance().repeat(this);
        } else {
            LocationManager.getInstance().stopRepeat();
        }

        bleManager.setBackground(!this.isBindActivity);
    }

    /**
     * Returns CONNECTION_STATE_UN_SUPPORT below Android M, on one manufacturer, when the hidden
     * Bluetooth service is unavailable, or when reflection fails.
     */
    public int getInternalConnectionState(String mac) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return CONNECTION_STATE_UN_SUPPORT;
        }

        if(Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
            return CONNECTION_STATE_UN_SUPPORT;
        }

        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC, and this call is
        // outside the try block.
        BluetoothDevice bleDevice = bleAdapter.getRemoteDevice(mac);

        try {
            @SuppressLint("DiscouragedPrivateApi")
            Field iBluetoothField = BluetoothDevice.class.getDeclaredField("sService");
            iBluetoothField.setAccessible(true);
            Object iBluetoothObject = iBluetoothField.get(null);

            if (iBluetoothObject == null) {
                return CONNECTION_STATE_UN_SUPPORT;
            }

            try {
                Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                isConnectedMethod.setAccessible(true);
                // The hidden isConnected method is tried first; any exception moves to the
                // service-level query below.
                boolean isConnected = (boolean) isConnectedMethod.invoke(bleDevice);
                isConnectedMethod.setAccessible(false);
                return isConnected ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_DISCONNECTED;
            } catch (Exception e) {
                // Fall back to querying the bluetooth service directly
                Method getConnectionStateMethod = iBluetoothObject.getClass().getDeclaredMethod("getConnectionState", BluetoothDevice.class);
                getConnectionStateMethod.setAccessible(true);
                int connectionState = (int) getConnectionStateMethod.invoke(iBluetoothObject, bleDevice);
                getConnectionStateMethod.setAccessible(false);
                // The state is a bit mask: the connected bit may come with encryption bits, so any
                // state other than CONNECTION_STATE_DISCONNECTED (value 0) maps to connected.
                return connectionState != CONNECTION_STATE_DISCONNECTED ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_DISCONNECTED;
            }
        } catch (Exception e) {
            return CONNECTION_STATE_UN_SUPPORT;
        }
    }

    /**
     * Uses the same hidden service field and calls onLeServiceUp when enabling or onBrEdrDown when
     * disabling; an unavailable service returns silently and a failed call is only logged.
     */
    public static void bleEnable(String mac, boolean isEnable) {
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        bleAdapter.getRemoteDevice(mac);

        Object sService;
        try {
            @SuppressLint("DiscouragedPrivateApi") Field deviceSService = BluetoothDevice.class.getDeclaredField("sService");
            deviceSService.setAccessible(true);
            sService = deviceSService.get(null);
            if (sService == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        try {
            if (isEnable) {
                Log.v(TAG, "bleEnable: onLeServiceUp");
                Method serviceMethod = sService.getClass().getDeclaredMethod("onLeServiceUp");
                serviceMethod.setAccessible(true);
                serviceMethod.invoke(sService);
            } else {
                Log.v(TAG, "bleEnable: onBrEdrDown");
                Method serviceMethod = sService.getClass().getDeclaredMethod("onBrEdrDown");
                serviceMethod.setAccessible(true);
                serviceMethod.invoke(sService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLocationEnabled() {
        // From KitKat on the LOCATION_MODE setting decides; a missing setting counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();

                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Before KitKat any non-empty list of allowed providers counts as enabled.
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public interface IBackgroundServiceBinder {
        void setBindActivity(boolean isBindActivity);
        void cancelLostNotification();
    }
}
