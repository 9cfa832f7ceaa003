// Part of a small replacement for the FastBle library (no registry here serves it), written from
// its callers in ble/ over android.bluetooth.
package com.clj.fastble.utils;

import android.util.Log;

public final class BleLog {
    private BleLog() {
    }

    public static void i(String msg) {
        Log.i("FastBle", msg);
    }
}
