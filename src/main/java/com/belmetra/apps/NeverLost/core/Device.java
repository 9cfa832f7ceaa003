/*
 * Keeps one tracked device's user settings together with its runtime state. The settings come from
 * a JSON file at path through load(), or are copied from another Device through merge(). The
 * runtime fields (online, RSSI, power, lost-tracking flags, last history item) are set from
 * outside, and toMap() reports them. Raw power readings pass through setPower, which smooths them
 * with a queue of recent values. setOnline(false) empties that queue, so the next reading after a
 * reconnect starts the history afresh.
 */
package com.belmetra.apps.NeverLost.core;

import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    private String name = "";
    private String mac = "";
    /**
     * The defaults below stay in effect until load() or merge() overwrites them.
     */
    private boolean isAntiLostMode = true;
    private boolean isDeviceWarnMode = false;
    private boolean isPhotoWarnMode = true;
    private boolean isPowerWarnMode = true;
    private int disconnectDevicePeriod = 5;
    private int disconnectPhotoPeriod = 5;
    private int powerWarnLevel = 10;
    private String path;

    private boolean isOnline = false;
    private int rssi = 0;
    private long loseTimePeriod = 0L;
    private boolean didLogLost = false;
    private boolean didSendNotification = false;
    private long clickedTime = 0L;
    private boolean didConnected = false;
    private int lastPower = -1;
    private int currentPower = -1;
    private int overPowerCount = 0;
    private double overPowerValue = 5d;
    private float POWER_FACTOR = 0.5f;
    private boolean isCalling = false;
    private int power = -1;
    /**
     * Holds at most maxPowerQueue recent readings; setPower refills it whole in its reset
     * branches.
     */
    private Queue<Integer> powerQueue = new LinkedList<>();
    /**
     * Must stay at least 7: setPower copies from index (maxPowerQueue - 1) / 2 - 3, and a negative
     * start makes Arrays.copyOfRange throw.
     */
    private int maxPowerQueue = 15;
    /**
     * Independent of isOnline; setOnline never changes it.
     */
    private boolean isConnected = false;
    private HistoryItem lastHistoryItem;

    public HistoryItem getLastHistoryItem() {
        return lastHistoryItem;
    }

    public void setLastHistoryItem(HistoryItem lastHistoryItem) {
        this.lastHistoryItem = lastHistoryItem;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isAntiLostMode() {
        return isAntiLostMode;
    }

    public void setAntiLostMode(boolean antiLostMode) {
        isAntiLostMode = antiLostMode;
    }

    public boolean isDeviceWarnMode() {
        return isDeviceWarnMode;
    }

    public void setDeviceWarnMode(boolean deviceWarnMode) {
        isDeviceWarnMode = deviceWarnMode;
    }

    public boolean isPhotoWarnMode() {
        return isPhotoWarnMode;
    }

    public void setPhotoWarnMode(boolean photoWarnMode) {
        isPhotoWarnMode = photoWarnMode;
    }

    public int getDisconnectDevicePeriod() {
        return disconnectDevicePeriod;
    }

    public void setDisconnectDevicePeriod(int disconnectDevicePeriod) {
        this.disconnectDevicePeriod = disconnectDevicePeriod;
    }

    public int getDisconnectPhotoPeriod() {
        return disconnectPhotoPeriod;
    }

    public void setDisconnectPhotoPeriod(int disconnectPhotoPeriod) {
        this.disconnectPhotoPeriod = disconnectPhotoPeriod;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Every key is required, and the getters throw JSONException on a missing key, so a failure
     * partway leaves the earlier setters already applied. Path.read returns "" for a missing file,
     * which JSONObject rejects with JSONException.
     */
    public void load() throws JSONException {
        String json = Path.read(new File(path));
        Log.v("JSON", json);
        JSONObject jsonObject = new JSONObject(json);
        setName(jsonObject.getString("name"));
        setMac(jsonObject.getString("mac"));
        setAntiLostMode(jsonObject.getBoolean("isAntiLostMode"));
        setDeviceWarnMode(jsonObject.getBoolean("isDeviceWarnMode"));
        setPhotoWarnMode(jsonObject.getBoolean("isPhotoWarnMode"));
        setPowerWarnMode(jsonObject.getBoolean("isPowerWarnMode"));
        setDisconnectDevicePeriod(jsonObject.getInt("disconnectDevicePeriod"));
        setDisconnectPhotoPeriod(jsonObject.getInt("disconnectPhotoPeriod"));
        setPowerWarnLevel(jsonObject.getInt("powerWarnLevel"));
    }

    /**
     * Copies only path and the persisted settings; online state, RSSI, power, the flags and
     * lastHistoryItem keep this object's values.
     */
    public void merge(Device device) {
        setPath(device.getPath());
        setName(device.getName());
        setMac(device.getMac());
        setAntiLostMode(device.isAntiLostMode());
        setDeviceWarnMode(device.isDeviceWarnMode());
        setPhotoWarnMode(device.isPhotoWarnMode());
        setPowerWarnMode(device.isPowerWarnMode());
        setDisconnectDevicePeriod(device.getDisconnectDevicePeriod());
        setDisconnectPhotoPeriod(device.getDisconnectPhotoPeriod());
        setPowerWarnLevel(device.getPowerWarnLevel());
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
        // Only going offline resets anything; power itself keeps its last value, which is why
        // toMap reports -1 for an offline device.
        if (!isOnline) {
            lastPower = -1;
            currentPower = -1;
            powerQueue.clear();
        }
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("mac", getMac());
        map.put("online", isOnline());
        map.put("rssi", getRssi());
        // Reports -1 while offline, because setOnline(false) leaves the stale smoothed value in
        // power.
        map.put("power", isOnline() ? getPower() : -1);
        map.put("isCalling", isCalling());

        if (getLastHistoryItem() != null) {
            // The key is left out entirely when no history item is set.
            map.put("lastHistory", getLastHistoryItem().toMap());
        }

        return map;
    }

    public int getPowerWarnLevel() {
        return powerWarnLevel;
    }

    public void setPowerWarnLevel(int powerWarnLevel) {
        this.powerWarnLevel = powerWarnLevel;
    }

    public boolean isPowerWarnMode() {
        return isPowerWarnMode;
    }

    public void setPowerWarnMode(boolean powerWarnMode) {
        isPowerWarnMode = powerWarnMode;
    }

    public long getLoseTimePeriod() {
        return loseTimePeriod;
    }

    public void setLoseTimePeriod(long period) {
        loseTimePeriod = period;
    }

    /**
     * Accumulates, e.g. 3000 then 2000 gives 5000.
     */
    public void addLoseTimePeriod(long extraPeriod) {
        setLoseTimePeriod(loseTimePeriod + extraPeriod);
    }

    public int getPower() { return power; }

    public void setPower(int power) {
        // Only readings from 200 to MAX_POWER + 50 (920 with the shown constant) are accepted;
        // anything else is dropped and leaves power and the queue untouched.
        if (power > PowerConstraint.MAX_POWER + 50 || power < 200) { return; }

        // A full reading, at or above MAX_POWER, saturates the queue so the average reads
        // MAX_POWER at once.
        if (power >= PowerConstraint.MAX_POWER) {
            powerQueue.clear();
            while(powerQueue.size() < maxPowerQueue) { powerQueue.add(PowerConstraint.MAX_POWER); }
            this.power = PowerConstraint.MAX_POWER;
            return;
        }

        // A reading that rises above the current value but stays below ALERT_POWER resets the
        // history so the value follows it at once, e.g. power 650 and reading 680 gives 680. power
        // starts at -1, so the first valid reading below ALERT_POWER also lands here.
        if (power > this.power && power < PowerConstraint.ALERT_POWER) {
            powerQueue.clear();
            while(powerQueue.size() < maxPowerQueue) { powerQueue.add(power); }
            this.power = power;
            return;
        }

        // Reached when going offline has emptied the queue; the queue is seeded with the first
        // reading at ALERT_POWER or above.
        if (powerQueue.isEmpty()) {
            while(powerQueue.size() < maxPowerQueue) { powerQueue.add(power); }
            this.power = power;
            return;
        }

        // Drops the oldest values so that, after the add, the queue holds exactly maxPowerQueue
        // readings.
        while(powerQueue.size() >= maxPowerQueue) { powerQueue.poll(); }
        powerQueue.add(power);

        // Average of the six values around the median of the sorted readings
        int middle = (maxPowerQueue - 1) / 2;
        Integer[] powerArray = powerQueue.toArray(new Integer[0]);
        Arrays.sort(powerArray);
        // With maxPowerQueue 15, middle is 7 and the range is indices 4 to 9 of the sorted array.
        List<Integer> powerList = Arrays.asList(Arrays.copyOfRange(powerArray, middle - 3, middle + 3));
        int totalPower = 0;
        for (int p : powerList) {
            totalPower += p;
        }
        // Integer division truncates, e.g. six values summing to 4201 give 700.
        this.power = totalPower / powerList.size();
    }

    public boolean isDidLogLost() {
        return didLogLost;
    }

    public void setDidLogLost(boolean didLogLost) {
        this.didLogLost = didLogLost;
    }

    public long getClickedTime() {
        return clickedTime;
    }

    public void setClickedTime(long clickedTime) {
        this.clickedTime = clickedTime;
    }

    public boolean isDidConnected() {
        return didConnected;
    }

    public void setDidConnected(boolean didConnected) {
        this.didConnected = didConnected;
    }

    public boolean isDidSendNotification() {
        return didSendNotification;
    }

    public void setDidSendNotification(boolean didSendNotification) {
        this.didSendNotification = didSendNotification;
    }

    public boolean isCalling() {
        return isCalling;
    }

    public void setCalling(boolean calling) {
        isCalling = calling;
    }

    @Override
    public String toString() {
        // Prints power through getPower, so this shows the smoothed value rather than the raw
        // reading.
        return "Device{" +
                "name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", isAntiLostMode=" + isAntiLostMode +
                ", isDeviceWarnMode=" + isDeviceWarnMode +
                ", isPhotoWarnMode=" + isPhotoWarnMode +
                ", isPowerWarnMode=" + isPowerWarnMode +
                ", disconnectDevicePeriod=" + disconnectDevicePeriod +
                ", disconnectPhotoPeriod=" + disconnectPhotoPeriod +
                ", powerWarnLevel=" + powerWarnLevel +
                ", path='" + path + '\'' +
                ", isOnline=" + isOnline +
                ", rssi=" + rssi +
                ", loseTimePeriod=" + loseTimePeriod +
                ", power=" + getPower() +
                ", didLogLost=" + didLogLost +
                ", didSendNotification=" + didSendNotification +
                ", clickedTime=" + clickedTime +
                ", didConnected=" + didConnected +
                ", lastHistoryItem=" + lastHistoryItem +
                '}';
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }
}
