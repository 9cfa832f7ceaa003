// Stand-in for Bugly's upgrade client: its server can't be reached here, so no upgrade is found.
package com.tencent.bugly.beta;

public class Beta {
    public static boolean autoCheckUpgrade = true;

    public static void checkUpgrade(boolean isManual, boolean isSilence) {
    }
}
