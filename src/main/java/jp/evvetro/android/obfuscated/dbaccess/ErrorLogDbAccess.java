/*
 * Gives callers static reads and writes over stored error logs. It can list all logs, find an id
 * by message, count logs, insert one, raise the duplicate and send fault counters, and delete by
 * id, by oldest or by expiry date. Every method checks its context, and some check other
 * arguments, before any database work. Each answers a null context with a fixed value: null, -1,
 * 0, false, or nothing for saveErrorLog. Inside each executor, a missing ErrorLogDatabaseHelper
 * yields that method's fallback value, and exceptions are logged with Logger.d and rethrown to
 * executeWithRetry. Results come back as Object and are unboxed, with null mapped to the same
 * fallback.
 */
package jp.evvetro.android.obfuscated.dbaccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.obfuscated.database.ErrorLogDao;
import jp.evvetro.android.obfuscated.dbhelper.ErrorLogDatabaseHelper;
import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.ErrorLog;
import jp.evvetro.android.obfuscated.model.ReportBase;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Static access to the error log store, which goes through ErrorLogDatabaseHelper and ErrorLogDao;
 * each call runs through RetryExecutor.
 */
public final class ErrorLogDbAccess {

    /**
     * Returns the list from getAll unchanged, or null for a null context or a missing helper, so
     * callers must handle null.
     */
    public static List<ReportBase> getErrorLogs(final Context context) {
        if (context == null) {
            return null;
        }

        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final ErrorLogDatabaseHelper dbHelper = ErrorLogDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return null;
                    }
                    db = dbHelper.getReadableDatabase();
                    final ErrorLogDao dao = new ErrorLogDao(db);
                    return dao.getAll();
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        };

        return (List<ReportBase>) executor.executeWithRetry();
    }

    /**
     * Returns the id that findIdByErrorMessage gives for the message. It returns -1 for a null
     * context, a null or empty message, a missing helper or a null result.
     */
    public static int findErrorLogId(final Context context, final String errorMessage) {
        if (context == null || TextUtils.isEmpty(errorMessage)) {
            return -1;
        }

        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final ErrorLogDatabaseHelper dbHelper = ErrorLogDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        // This returns null rather than -1; the unboxing step below turns it into
                        // -1.
                        return null;
                    }
                    db = dbHelper.getReadableDatabase();
                    final ErrorLogDao errorLogDAO = new ErrorLogDao(db);
                    // findIdByErrorMessage escapes the message for the SQL literal itself
                    return errorLogDAO.findIdByErrorMessage(errorMessage);

                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        };
        Integer result = (Integer) executor.executeWithRetry();
        // Unboxing a null Integer would throw NullPointerException, so null is checked first and
        // mapped to -1.
        return (result != null) ? result : -1;
    }

    /**
     * Counts rows with countAll. A null context or a missing helper gives 0, the same as an empty
     * store, so 0 alone does not show that the store was read.
     */
    public static int countErrorLogs(final Context context) throws Exception {
        if (context == null) {
            return 0;
        }

        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final ErrorLogDatabaseHelper dbHelper = ErrorLogDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return 0;
                    }
                    db = dbHelper.getReadableDatabase();
                    final ErrorLogDao errorLogDAO = new ErrorLogDao(db);

                    return errorLogDAO.countAll();
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        };

        Integer result = (Integer) executor.executeWithRetry();
        return (result != null) ? result : 0;
    }

    /**
     * Inserts one error log and discards the executor's result, so the caller learns nothing about
     * whether the insert happened. A null context or a null log returns before any database work.
     */
    public static void saveErrorLog(final Context context, final ErrorLog errorLog) {
        if (context == null || errorLog == null) {
            return;
        }

        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final ErrorLogDatabaseHelper dbHelper = ErrorLogDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return null;
                    }
                    db = dbHelper.getWritableDatabase();
                    final ErrorLogDao errorLogDAO = new ErrorLogDao(db);

                    errorLogDAO.insertErrorLog(errorLog);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return null;
            }
        };
        executor.executeWithRetry();
    }

    /**
     * Calls incrementDuplicateCount on row id; it returns true only when that call completes.
     */
    public static boolean incrementDuplicateCount(final Context context, final int id) {
        if (context == null) {
            return false;
        }

        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final ErrorLogDatabaseHelper dbHelper = ErrorLogDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return false;
                    }
                    db = dbHelper.getWritableDatabase();
                    final ErrorLogDao errorLogDAO = new ErrorLogDao(db);
                    errorLogDAO.incrementDuplicateCount(id);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return true;
            }
        };

        Boolean result = (Boolean) executor.executeWithRetry();
        // A null from the executor and a false from a missing helper both end as false.
        return result != null && result;
    }

    /**
     * Increments the send fault count of row id.
     */
    public static boolean incrementSendFaultCount(final Context context, final long id) {
        if (context == null) {
            return false;
        }
        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final ErrorLogDatabaseHelper dbHelper = ErrorLogDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return false;
                    }
                    db = dbHelper.getWritableDatabase();
                    final ErrorLogDao errorLogDAO = new ErrorLogDao(db);
                    // This method takes a long id, while incrementDuplicateCount takes an int, so
                    // the two counters are addressed with different id types.
                    errorLogDAO.incrementSendFaultCount(id);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return true;
            }
        };

        Boolean result = (Boolean) executor.executeWithRetry();
        return result != null && result;
    }

    /**
     * Deletes the row with the given id through deleteById. true means only that the call returned
     * without throwing, not that a row existed.
     */
    public static boolean deleteErrorLog(final Context context, final long id) {
        if (context == null) {
            return false;
        }

        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final ErrorLogDatabaseHelper dbHelper = ErrorLogDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return false;
                    }
                    db = dbHelper.getWritableDatabase();
                    final ErrorLogDao errorLogDAO = new ErrorLogDao(db);
                    errorLogDAO.deleteById(id);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return true;
            }
        };

        Boolean result = (Boolean) executor.executeWithRetry();
        return result != null && result;
    }

    /**
     * Removes the row that deleteOldest selects. true depends only on deleteOldest returning
     * without an exception.
     */
    public static boolean deleteOldestErrorLog(final Context context) throws Exception {
        if (context == null) {
            return false;
        }

        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final ErrorLogDatabaseHelper dbHelper = ErrorLogDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return false;
                    }
                    db = dbHelper.getWritableDatabase();
                    final ErrorLogDao errorLogDAO = new ErrorLogDao(db);
                    errorLogDAO.deleteOldest();
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return true;
            }
        };

        Boolean result = (Boolean) executor.executeWithRetry();
        return result != null && result;
    }

    /**
     * The duplicateCount argument is not used; deleteExpired is called with the date and a
     * fixed 10.
     */
    public static boolean deleteExpiredErrorLogs(final Context context, final String date, final int duplicateCount) {
        // A null or empty date returns false before any database work, so deleteExpired is never
        // called with an empty date.
        if (context == null || TextUtils.isEmpty(date)) {
            return false;
        }

        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final ErrorLogDatabaseHelper dbHelper = ErrorLogDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return false;
                    }
                    db = dbHelper.getWritableDatabase();
                    final ErrorLogDao errorLogDAO = new ErrorLogDao(db);
                    errorLogDAO.deleteExpired(date, 10);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return true;
            }
        };

        Boolean result = (Boolean) executor.executeWithRetry();
        return result != null && result;
    }
}
