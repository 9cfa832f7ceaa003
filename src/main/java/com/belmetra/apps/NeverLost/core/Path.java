/*
 * Maps an Android context to files under the app_flutter directory that sits beside the app's
 * files directory. Those files are device JSON, the global settings, and per-device lost-history
 * logs laid out as year/month/day.log. The generic read, write and append helpers do the I/O. The
 * history helpers also find the newest day log and the last record line in it.
 */
package com.belmetra.apps.NeverLost.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class Path {
    private static final String TAG = "[NL]";

    public static String getFlutterDir(Context context) {
        return context.getFilesDir().getParent() + "/app_flutter";
    }

    public static String getDeviceDir(Context context) {
        return getFlutterDir(context) + "/device";
    }

    /**
     * Returns an empty array when the directory does not exist.
     */
    public static File[] getDeviceFiles(Context context) {
        File deviceDir = new File(getDeviceDir(context));
        if (!deviceDir.exists()) { return new File[0]; }
        return deviceDir.listFiles();
    }

    public static String getSettingsDir(Context context) {
        return getFlutterDir(context) + "/settings";
    }

    public static File getGlobalSettingsFile(Context context) {
        return new File(getSettingsDir(context) + "/GlobalSettings.json");
    }

    /**
     * Returns "" for a missing file and null when reading fails, so callers can tell the two cases
     * apart.
     */
    public static String read(File file) {
        if (!file.exists()) {
            Log.v(TAG, "File is not exist: " + file.getPath());
            return "";
        }

        char[] cbuf = new char[1024];
        StringBuffer sb = new StringBuffer();
        try {
            try (FileReader fileReader = new FileReader(file)) {
                int cur;
                while ((cur = fileReader.read(cbuf)) != -1) {
                    sb.append(cbuf, 0, cur);
                    Arrays.fill(cbuf, (char) 0);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the write fails; the old file is then left as it was.
     */
    public static String write(File file, String data) {
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) { parentDir.mkdirs(); }
        // The data goes to a sibling ".tmp" file first; a trailing newline is added to what is
        // written.
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (FileWriter fileWriter = new FileWriter(temp)) {
                fileWriter.write(data + "\n");
                fileWriter.flush();
            }
            // Deletes only once the new content is complete, so that it fully replaces the old
            // file.
            if (file.exists()) { file.delete(); }
            if (!temp.renameTo(file)) { return null; }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return file.getPath();
    }

    /**
     * Unlike write, this returns the path even when writing fails, so the result says nothing
     * about success.
     */
    public static String append(File file, String data) {
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) { parentDir.mkdirs(); }
        try {
            try (FileWriter fileWriter = new FileWriter(file, true)) {
                fileWriter.write(data);
                fileWriter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file.getPath();
    }

    public static String writeDevice(Context context, String mac, String data) {
        // e.g. "a1:b2:c3:d4:e5:f6" becomes A1B2C3D4E5F6.json.
        String fileName = mac.replace(":", "").toUpperCase();
        File file = new File(getDeviceDir(context) + "/" + fileName + ".json");
        return write(file, data);
    }

    public static String writeGlobalSettings(Context context, String data) {
        return write(Path.getGlobalSettingsFile(context), data);
    }

    public static String readGlobalSettings(Context context) {
        return read(Path.getGlobalSettingsFile(context));
    }

    public static String getLostHistoryDir(Context context) {
        return getFlutterDir(context) + "/lostHistory";
    }

    public static String getLostHistoryFile(Context context, String mac, Calendar calendar) {
        String deviceDir = getLostDeviceHistoryDir(context, mac);

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so 1 is added; month and day are zero-padded, e.g.
        // month index 2 and day 5 give "03/05.log".
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        String m = month < 10 ? ("0" + month) : ("" + month);
        String d = day < 10 ? ("0" + day) : ("" + day);

        return deviceDir + "/" + year + "/" + m + "/" + d + ".log";
    }

    public static String getLostHistoryFile(Context context, String mac) {
        Calendar calendar = new GregorianCalendar();
        return getLostHistoryFile(context, mac, calendar);
    }

    public static String getLostDeviceHistoryDir(Context context, String mac) {
        // Colons are removed but case is kept, unlike the device file name in writeDevice.
        return String.format("%s/%s", getLostHistoryDir(context), mac.replace(":", ""));
    }

    public static void writeLostHistory(Context context, String mac, String data) {
        String filePath = getLostHistoryFile(context, mac);
        // Adds a newline so that each record takes one line of today's log.
        append(new File(filePath), data + "\n");
    }

    public static String readLostHistory(Context context, String mac, Calendar calendar) {
        String filePath = getLostHistoryFile(context, mac, calendar);
        return Path.read(new File(filePath));
    }

    public static String readLostHistory(Context context, String mac) {
        Calendar calendar = new GregorianCalendar();
        return readLostHistory(context, mac, calendar);
    }

    /**
     * Returns null when the device has no history directory. Collections.max throws
     * NoSuchElementException when the directory holds no day files.
     */
    public static String getNewLostHistoryPath(Context context, String mac) {
        List<Integer> fs = new ArrayList<>();
        String deviceDir = getLostDeviceHistoryDir(context, mac);
        File dDir = new File(deviceDir);
        if (!dDir.exists()) { return null; }
        // Files are laid out as year/month/day.log; collect them as yyyyMMdd numbers
        File[] yearRootFiles = dDir.listFiles();
        for (File yearFile : yearRootFiles) {
            if (yearFile.isFile()) { continue; }
            File[] monthRootFiles = yearFile.listFiles();
            for (File monthFile : monthRootFiles) {
                if (monthFile.isFile()) { continue; }
                File[] dayFiles = monthFile.listFiles();
                for (File dayFile : dayFiles) {
                    if (dayFile.isDirectory()) { continue; }
                    // Joins the zero-padded names into a yyyyMMdd number, so the largest number is
                    // the latest day; a non-numeric name throws NumberFormatException.
                    Integer number = Integer.valueOf(yearFile.getName() + monthFile.getName() + dayFile.getName().replace(".log", ""));
                    fs.add(number);
                }
            }
        }

        String filterName = Collections.max(fs).toString();
        // Assumes a four-digit year, since the split positions are fixed.
        String year = filterName.substring(0, 4);
        String month = filterName.substring(4, 6);
        String date = filterName.substring(6);

        return String.format("%s/%s/%s/%s.log", getLostDeviceHistoryDir(context, mac), year, month, date);
    }

    /**
     * Scans backwards for the last line with 4 or 5 comma-separated fields, the same test
     * HistoryItem.from applies. Returns null when the file is missing or no line qualifies.
     */
    public static String getLastLine(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) { return null; }
        String data = Path.read(file);
        String[] lines = data.split("\n");
        for(int i = lines.length - 1; i >= 0; --i) {
            String line = lines[i];
            String[] items = line.split(",");
            if (items.length != 4 && items.length != 5) { continue; }
            return line;
        }
        return null;
    }
}
