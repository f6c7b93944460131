/*
 * Reads, adds, updates and deletes send-log rows in the database from SendLogDbHelper, each
 * through SendLogTable. Every method checks its arguments, then runs its table call inside an
 * anonymous RetryExecutor whose execute() logs at debug level and rethrows any exception. Loaders
 * return whatever the table or executeWithRetry gives, null included. saveItem turns a null
 * outcome into -1, and the boolean methods turn null into false.
 */
package jp.evvetro.android.obfuscated.dbaccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.obfuscated.database.SendLogTable;
import jp.evvetro.android.obfuscated.dbhelper.SendLogDbHelper;
import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.ReportBase;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Has no fields or instances, and each call fetches its helper again.
 */
public final class SendLogDatabaseOps {

    /**
     * 送信ログレコードを取得する
     * @param context アプリケーションコンテキスト
     * @return 送信ログレコードリスト
     */
    public static List<ReportBase> loadItemsByType(final Context context, final String type) {
        // A null context gives null without touching the database; type itself is not checked and
        // goes straight to findByType.
        if (context == null) {
            return null;
        }
        RetryExecutor<List<ReportBase>> executor = new RetryExecutor<List<ReportBase>>() {
            @Override
            public List<ReportBase> execute() throws Exception {
                List<ReportBase> list = null;
                try {
                    SendLogDbHelper helper = SendLogDbHelper.getInstance(context);
                    if (helper == null) {
                        // A missing helper returns null, the same value as when findByType itself
                        // returns null, so callers cannot tell the two apart.
                        return null;
                    } else{
                        SQLiteDatabase db = helper.getReadableDatabase();
                        SendLogTable table = new SendLogTable(db);
                        list = table.findByType(type);
                    }

                } catch (Exception e) {
                    Logger.d();
                    // Logged at debug level, then rethrown so executeWithRetry sees the failure.
                    throw e;
                }
                return list;
            }
        };
        // The executor's result is passed through unchanged, null included.
        return executor.executeWithRetry();
    }

    /**
     * 送信ログレコードを取得する
     * @param context アプリケーションコンテキスト
     * @return 送信ログレコードリスト
     */
    public static List<ReportBase> loadAllItems(final Context context) {
        if (context == null) {
            return null;
        }
        RetryExecutor<List<ReportBase>> executor = new RetryExecutor<List<ReportBase>>() {
            @Override
            public List<ReportBase> execute() throws Exception {
                List<ReportBase> list = null;
                try {
                    SendLogDbHelper helper = SendLogDbHelper.getInstance(context);
                    if (helper == null) {
                        return null;
                    } else{
                        SQLiteDatabase db = helper.getReadableDatabase();
                        SendLogTable table = new SendLogTable(db);
                        // Reads every row, whatever its type.
                        list = table.getAll();
                    }

                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return list;
            }
        };
        return executor.executeWithRetry();
    }

    /**
     * 送信ログレコードを取得する
     * @param context アプリケーションコンテキスト
     * @param rowId 番号
     * @return 送信ログレコード
     */
    public static ReportBase loadItem(final Context context, final long rowId) {
        // rowId is not range-checked, so a value with no row gives whatever findById returns.
        if (context == null) {
            return null;
        }
        RetryExecutor<ReportBase> executor = new RetryExecutor<ReportBase>() {
            @Override
            public ReportBase execute() throws Exception {
                ReportBase r = null;
                try {
                    SendLogDbHelper helper = SendLogDbHelper.getInstance(context);
                    if (helper == null) {
                        return null;
                    } else{
                        SQLiteDatabase db = helper.getReadableDatabase();
                        SendLogTable table = new SendLogTable(db);
                        r = table.findById(rowId);
                    }

                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return r;
            }
        };
        return executor.executeWithRetry();
    }

    /**
     * 送信ログレコードを追加する
     * @param context アプリケーションコンテキスト
     * @param param 送信ログレコード
     * @return 番号
     */
    public static long saveItem(final Context context, final ReportBase param) {
        // A missing context or record returns -1 without opening the database.
        if (context == null || param == null) {
            return -1;
        }
        RetryExecutor<Long> executor = new RetryExecutor<Long>() {
            @Override
            public Long execute() throws Exception {
                long rowId = -1;
                try {
                    SendLogDbHelper helper = SendLogDbHelper.getInstance(context);
                    if (helper == null) {
                        // A missing helper yields null here, which is turned into -1 below as
                        // well.
                        return null;
                    } else{
                        SQLiteDatabase db = helper.getWritableDatabase();
                        SendLogTable table = new SendLogTable(db);
                        rowId = table.insert(param);
                    }

                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return rowId;
            }
        };
        Long rowId = executor.executeWithRetry();
        // -1 covers bad arguments, a missing helper and any null from executeWithRetry; otherwise
        // the value from insert is passed on.
        return (null == rowId) ? -1 : rowId.longValue();
    }

    /**
     * 指定されたレコードの送信失敗回数を増やす
     * @param context アプリケーションコンテキスト
     * @param rowId 番号
     * @return レコードの更新に成功した場合はtrue<br>更新に失敗した場合はfalse
     */
    public static boolean incrementFaultCount(final Context context, final long rowId) {
        if (context == null) {
            return false;
        }
        RetryExecutor<Boolean> executor = new RetryExecutor<Boolean>() {
            @Override
            public Boolean execute() throws Exception {
                try {
                    SendLogDbHelper helper = SendLogDbHelper.getInstance(context);
                    if (helper == null) {
                        return Boolean.FALSE;
                    } else{
                        SQLiteDatabase db = helper.getWritableDatabase();
                        SendLogTable table = new SendLogTable(db);
                        // Any result of incrementFaultCount goes unused, so true means only that
                        // no exception escaped, even when rowId matches no row.
                        table.incrementFaultCount(rowId);
                    }
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return Boolean.TRUE;
            }
        };
        Boolean response = executor.executeWithRetry();
        return (null == response) ? false : response.booleanValue();
    }

    /**
     * 指定されたレコードの上限を超えた分のレコードを削除する
     * @param context アプリケーションコンテキスト
     * @param type 送信種別
     * @param limit 上限数
     * @return レコードの削除に成功した場合はtrue<br>削除に失敗した場合はfalse
     */
    public static boolean limitItems(final Context context, final String type, final int limit) {
        // Both a context and a non-empty type are required; limit is passed on unchecked, so zero
        // or negative values reach deleteFailedBefore as given.
        if (context == null || TextUtils.isEmpty(type)) {
            return false;
        }
        RetryExecutor<Boolean> executor = new RetryExecutor<Boolean>() {
            @Override
            public Boolean execute() throws Exception {
                try {
                    SendLogDbHelper helper = SendLogDbHelper.getInstance(context);
                    if (helper == null) {
                        return Boolean.FALSE;
                    } else{
                        SQLiteDatabase db = helper.getWritableDatabase();
                        SendLogTable table = new SendLogTable(db);
                        // deleteFailedBefore decides which rows go; this method reports only
                        // whether it returned without throwing.
                        table.deleteFailedBefore(type, limit);
                    }
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return Boolean.TRUE;
            }
        };
        Boolean response = executor.executeWithRetry();
        return (null == response) ? false : response.booleanValue();
    }

    /**
     * 指定されたレコードを削除する
     * @param context アプリケーションコンテキスト
     * @param rowId 番号
     * @return レコードの削除に成功した場合はtrue<br>削除に失敗した場合はfalse
     */
    public static boolean clearItem(final Context context, final long rowId) {
        if (context == null) {
            return false;
        }
        RetryExecutor<Boolean> executor = new RetryExecutor<Boolean>() {
            @Override
            public Boolean execute() throws Exception {
                try {
                    SendLogDbHelper helper = SendLogDbHelper.getInstance(context);
                    if (helper == null) {
                        return Boolean.FALSE;
                    } else{
                        SQLiteDatabase db = helper.getWritableDatabase();
                        SendLogTable table = new SendLogTable(db);
                        // true is returned even if rowId matched no row, since nothing here checks
                        // how many rows were deleted.
                        table.deleteById(rowId);
                    }
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return Boolean.TRUE;
            }
        };
        Boolean response = executor.executeWithRetry();
        return (null == response) ? false : response.booleanValue();
    }

}
