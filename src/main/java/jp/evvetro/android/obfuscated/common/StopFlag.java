/*
 * Converts a bit mask of stop flags into a map from each constant's name to whether that flag is
 * set.
 */
package jp.evvetro.android.obfuscated.common;

import java.util.HashMap;

public enum StopFlag {
    PPSDK_STOP(0),
    BEACON_STOP(1),
    GEOAREA_STOP(2),
    WIFI_STOP(4),
    TIME_NOTIFICATION_STOP(8),
    ERROR_LOG_STOP(16);

    private final int mask;

    private StopFlag(int mask) {
        this.mask = mask;
    }

    public static HashMap<String, Boolean> buildStopFlagMap(int flags) {
        HashMap<String, Boolean> flagMap = new HashMap<String, Boolean>();
        StopFlag[] flagValues = values();
        int flagCount = flagValues.length;
        for (int i = 0; i < flagCount; i++) {
            StopFlag flag = flagValues[i];
            // A value of -1 sets every flag. Example: 5 sets BEACON_STOP (1) and WIFI_STOP (4);
            // PPSDK_STOP has mask 0, so it is true only for -1.
            boolean isSet = flags == -1 ? true : (flags & flag.mask) != 0;
            flagMap.put(flag.name(), isSet);
        }
        return flagMap;
    }
}
