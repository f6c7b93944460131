/*
 * Hands out at most one partial wake lock per holder object at a time, tracking holders in a
 * static set. The caller keeps the returned lock and passes it back to releaseWakeLock with the
 * same holder. All three methods synchronize on the class, so checks and updates of the set do not
 * interleave.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Wake lock management utility.
 */
public final class WakeLockManager {

    /**
     * Holders currently owning a lock. The set compares by equals and hashCode, so equal holder
     * objects count as one.
     */
    private static Set<Object> activeHolders = new HashSet<Object>();

    private WakeLockManager() {
    }

    public synchronized static PowerManager.WakeLock acquireWakeLock(final Context context, final Object holder) {
        if (context == null || holder == null) {
            return null;
        }
        // A second acquire for a registered holder returns null and leaves the existing lock
        // untouched.
        if (activeHolders.contains(holder)) {
            return null;
        }
        activeHolders.add(holder);
        // A partial wake lock keeps the CPU on but not the screen.
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PP WakeLock");
        wakeLock.acquire();
        return wakeLock;
    }

    public synchronized static void releaseWakeLock(final Object holder, final PowerManager.WakeLock wakeLock) {
        if (holder == null) {
            return;
        }
        // Acts only for a registered holder. A null wakeLock still unregisters the holder, and an
        // unregistered holder's lock is not released.
        if (activeHolders.contains(holder)) {
            activeHolders.remove(holder);
            if (wakeLock == null) {
                return;
            }
            wakeLock.release();
        }
    }

    /**
     * Forgets every holder without releasing any lock. A later releaseWakeLock for a forgotten
     * holder does nothing, so its lock stays acquired.
     */
    public synchronized static void clearActiveHolders() {
        activeHolders.clear();
    }
}
