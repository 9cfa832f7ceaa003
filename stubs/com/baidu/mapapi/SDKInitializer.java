// Stand-in for Baidu's map SDK, which no registry here serves: the map is drawn by the Dart side,
// so there is nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
