package jp.evvetro.android.obfuscated.throttle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 同一キーへの連続処理を60秒抑制するスロットル。
 */
public final class RequestThrottle {

    /**
     * Keyed by caller-supplied key; the value is the time recorded when the key was last accepted,
     * not when it was last passed in.
     */
    private static HashMap<String, Long> lastSeen = new HashMap<String, Long>();

    /**
     * 既存key配列を走査して期限切れエントリを削除し、key未登録なら記録して true、既存なら false を返す。
     */
    public static synchronized boolean tryRecord(String key, Long currentDate, boolean isAlert) {
        if (key == null) {
            return false;
        }
        // 最終参照から60秒の範囲外になったキーを削除
        ArrayList<String> keyArray = new ArrayList<String>(lastSeen.keySet());
        // Iterates over a copy of the key set so entries can be removed from the map inside the
        // loop.
        for (String currKey : keyArray) {
            if (currKey != null) {
                Long currValue = lastSeen.get(currKey);
                // Also drops entries whose time is later than currentDate, because the window check
                // requires the reference time to be at or before the current one.
                if (!isWithinWindow(currValue, currentDate)) {
                    lastSeen.remove(currKey);
                }
            }
        }

        // キーに値が保持されない場合は処理対象
        Long lastSeenTime = lastSeen.get(key);
        // A rejected call does not refresh the stored time, so the 60 second window always runs
        // from the last accepted call.
        if (!isWithinWindow(lastSeenTime, currentDate)) {
            lastSeen.put(key, currentDate);
            return true;
        }
        return false;
    }

    /**
     * {@code currentDate} が {@code referenceDate} から60秒以内かを判定する。
     */
    private static boolean isWithinWindow(Long referenceDate, Long currentDate) {
        if (referenceDate == null || currentDate == null) {
            return false;
        }
        // Inclusive on both ends: with reference 1000 ms, current values 1000 through 61000 are
        // inside, 61001 is outside.
        return referenceDate <= currentDate && currentDate <= referenceDate + 60 * 1000;
    }
}
