// Stand-in for Bugly's crash-report client: its server can't be reached here and its AARs need
// resource merging that this build lacks. It reports nothing anywhere.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    public static void init(Context context, String appId, boolean isDebug) {
    }
}
