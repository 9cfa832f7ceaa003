/*
 * Records one location fix: address, coordinates, time in milliseconds and an isInChina flag. It
 * serialises to a map of strings or JSON, or to a comma-separated line that from() parses back.
 */
package com.belmetra.apps.NeverLost.core;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HistoryItem {
    private double latitude;
    private double longitude;
    private long time;
    private String address;
    private boolean isInChina;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    public String getAddress() {
        return address;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isInChina() {
        return isInChina;
    }

    public void setInChina(boolean inChina) {
        isInChina = inChina;
    }

    public HistoryItem(String address, double latitude, double longitude, boolean isInChina) {
        // Stamps the item with the current time in epoch milliseconds.
        this(address, latitude, longitude, new Date().getTime(), isInChina);
    }

    public HistoryItem(String address, double latitude, double longitude, long time, boolean isInChina) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.address = address;
        this.isInChina = isInChina;
    }

    public String toJsonString() {
        return new JSONObject(toMap()).toString();
    }

    public String toDataString() {
        // The address must not contain commas: from() splits on them, so an extra comma changes
        // the field count and the line is rejected or misread.
        return String.format("%s,%s,%s,%s,%s", address, "" + latitude, "" + longitude, "" + time, isInChina ? "1" : "0");
    }

    public Map<String, String> toMap() {
        Map<String, String> result = new HashMap<>();
        result.put("address", address);
        result.put("latitude", "" + latitude);
        result.put("longitude", "" + longitude);
        result.put("time", "" + time);
        // The flag is stored as "1" or "0", matching the data-string form.
        result.put("isInChina", isInChina ? "1" : "0");
        return result;
    }

    public static HistoryItem from(String content) {
        String[] items = content.split(",");
        // Lines of 4 or 5 fields are accepted, and a bad number throws NumberFormatException. A
        // 4-field line counts as isInChina true, so "A,1.5,2.5,1000" gives true and
        // "A,1.5,2.5,1000,0" gives false.
        if (items.length != 4 && items.length != 5) { return null; }
        return new HistoryItem(
            items[0],
            Double.valueOf(items[1]),
            Double.valueOf(items[2]),
            Long.valueOf(items[3]),
            items.length != 5 || "1".equals(items[4])
        );
    }
}
