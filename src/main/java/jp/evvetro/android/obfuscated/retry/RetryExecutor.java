package jp.evvetro.android.obfuscated.retry;

import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Retry helper for database operations that may fail transiently due to
 * database locking.
 */
public abstract class RetryExecutor<T> {
    /**
     * Substrings matched against the exception message; any match marks the failure as worth
     * retrying.
     */
    private final String[] lockedMessages = {
            "database is locked",
            "database table is locked",
            "attempt to write a readonly database",
            "database schema has changed"
    };
    private final String[] corruptMessages = {
            "database disk image is malformed",
            "file is encrypted or is not a database"
    };

    /**
     * Overridden by subclasses to perform the database operation.
     */
    public abstract T execute() throws Exception;

    /**
     * Executes {@link #execute()} up to two times, retrying only on lock errors.
     *
     * @return the result of execute(), or null if all attempts failed
     */
    public final T executeWithRetry() {
        // At most two calls to execute(); a lock error on the second call falls through to return
        // null.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                return execute();
            } catch (Exception e) {
                new StringBuilder("【!!!").append(RetryExecutor.class.getSimpleName()).append("】").toString();
                Logger.d();
                // A null message cannot be classified, so the failure is treated as final.
                if (e.getMessage() != null) {
                    boolean isLockedError = false;
                    for (String msg : lockedMessages) {
                        // Matching is a case-sensitive substring search anywhere in the message.
                        if (e.getMessage().indexOf(msg) != -1) {
                            isLockedError = true;
                        }
                    }
                    if (!isLockedError) {
                        for (String msg : corruptMessages) {
                            if (e.getMessage().indexOf(msg) != -1) {
                                isLockedError = false;
                            }
                        }
                    }
                    // Only a lock-type message leads to another attempt; every other exception
                    // ends the loop with null.
                    if (!isLockedError) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
        return null;
    }
}
