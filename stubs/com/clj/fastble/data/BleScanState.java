// Part of a small replacement for the FastBle library (no registry here serves it), written from
// its callers in ble/ over android.bluetooth.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
