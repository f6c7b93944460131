package jp.evvetro.android.obfuscated.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, in memory, the task keys that were (re)scheduled and the value given with each.
 */
public final class TaskTracker {

    /**
     * Process-wide and in memory only; lost when the process ends.
     */
    private static final Map<String, String> tasks = new HashMap<String, String>();

    private TaskTracker() {
    }

    /**
     * A repeated key replaces its earlier value.
     */
    public static synchronized void update(String taskKey, String value) {
        tasks.put(taskKey, value);
    }
}
