/*
 * Stores log strings in the tn_logging SQLite table and lets callers read, mark and prune them.
 * Every method opens a fresh PPLoggerLoggingDBHelper, runs one statement or one transaction, and
 * closes the helper in a finally block. All of this happens while holding the shared static lock,
 * so within the process only one of these operations touches the database at a time. A row is
 * inserted with detail and created and with sended left NULL; setSendTimeById fills sended, which
 * moves the row from the unsent query to the sent-before-date query. Times are stored as
 * FORMAT_CREATED strings, so date filters compare text, and most methods report exceptions through
 * PPLoggerErrorLogTask while getLogCountOfLogCpType and deleteOldestLogOfCpType let them reach the
 * caller.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * ログ保存用DB、ログ管理クラス
 *
 */
public class PPLoggerLoggingDBUtil {

    /**
     * 日付フォーマット
     */
    public static final String FORMAT_CREATED = "yyyy-MM-dd HH:mm:ss";

    /**
     * ログ保存用DBの排他アクセス用同期オブジェクト
     */
    private static final Object LOG_DB_SYNC_OBJ = new Object();

    /**
     * ログINSERT用SQL
     */
    private static final String INSERT_SQL = "INSERT INTO tn_logging (detail,created) values (?,?)";

    /**
     * 未送信(sended が NULL)のログを取得するSQL
     */
    private static final String SELECT_FIRST_LOG_SQL = "SELECT id,detail FROM tn_logging "
            + "WHERE sended IS NULL";

    /**
     * 指定した日付以前のログを全て取得するSQL
     */
    private static final String SELECT_ALL_LOG_BEFORE_DATE_SQL = "SELECT id,detail "
            + "FROM tn_logging WHERE created < ?";

    /**
     * 指定した日付より前に送信済みのログを取得するSQL
     */
    private static final String SELECT_SENDED_BEFORE_DATE_SQL = "SELECT id,detail FROM tn_logging "
            + "WHERE sended <  ? ";

    /**
     * 同一種類のログを取得するSQL
     * detail に「cp_type=CP種別値&」を含むログを LIKE 句で検索する
     */
    private static final String SELECT_ALL_LOG_WITH_TYPE_SQL = "SELECT id,detail FROM tn_logging "
            + "WHERE detail LIKE '%cp_type='||?||'&%' ESCAPE '$'";

    /**
     * ログレコードを削除するSQL<br>
     */
    private static final String DELETE_LOG_BY_ID_SQL = "DELETE "
            + " FROM tn_logging WHERE id =  ?";

    /**
     * ログレコードを削除するSQL<br>
     */
    private static final String DELETE_LOG_BEFORE_DATE_SQL = "DELETE "
            + " FROM tn_logging WHERE created <  ?";

    /**
     * 指定レコード群を削除するSQL
     */
    private static final String DELETE_LOG_BY_ID_LIST_SQL = "DELETE "
            + " FROM tn_logging WHERE id in  (%s)";

    /**
     * CP種別値で指定レコード群のうち最古のものを削除するSQL
     */
    private static final String DELETE_OLDEST_LOG_OF_CP_TYPE =
         "DELETE FROM tn_logging WHERE id IN "
            + "(SELECT id FROM tn_logging WHERE detail LIKE '%cp_type='||?||'&%' ESCAPE '$'"
            + " ORDER BY id ASC LIMIT 1)";

    /**
     * ログの送信日時を更新するSQL
     */
    private static final String UPDATE_SEND_LOG_SQL = "UPDATE tn_logging SET sended  ="
            + " ?  WHERE id =  ?";

    /**
     * 指定されたログデータを保存する
     *
     * @param context
     * @param value ログデータ
     */
    public static void saveLogData(Context context, String value) {

        // A null context or value makes the call a no-op: no row is written and no error is
        // reported.
        if (context == null || value == null) {
            /* nop */
            return;
        }

        // Held for the whole open-write-close sequence, so another thread in this process cannot
        // open or close the helper in the middle of this insert.
        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                // A new helper is made for each call and closed in the finally below whatever
                // happens, so no database handle outlives the method.
                dbHelper = new PPLoggerLoggingDBHelper(context);

                //ログ日時 YYYY-MM-DD hh:mm:ss
                SimpleDateFormat sdfForWriteLog = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);
                // The created value is the time of this call, formatted to whole seconds;
                // milliseconds are dropped.
                Date now = new Date();

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                /* data */
                String[] dataArray = new String[2];

                /* URL */
                dataArray[0] = value;

                /* ログ作成時間 */
                dataArray[1] = sdfForWriteLog.format(now);

                // Because every field is zero-padded and runs from year down to second, the text
                // comparisons in the date queries below follow time order; for example, 09:05:00
                // sorts before 10:00:00 on the same day.
                db.execSQL(INSERT_SQL, dataArray);
            } catch (Exception e) {
                // Failures are not thrown to the caller. They are wrapped and handed to the error
                // log task, and the log string is not stored.
                PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter
                        .wrap(e));
            } finally {
                // Errors from close are swallowed so they cannot replace the outcome above.
                try {
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    /* nop */
                }
            }
        }
    }

    /**
     * 送信対象のログ文字列を保存する。
     *
     * @param context Context
     * @param urlList ログ文字列のリスト
     * @param now 現在時刻
     */
    public static void saveLogDataList(Context context, List<String> urlList, Date now) {
        // A null context, a null list or an empty list returns before any database work.
        if (context == null || urlList == null || urlList.size() == 0) {
            /* nop */
            return;
        }

        if (now == null) {
            // A null now falls back to the current time, and every row in the batch gets this same
            // created value.
            now = new Date();
        }

        // This is the same lock every other method uses, held across the whole transaction.
        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                //ログ日時 YYYY-MM-DD hh:mm:ss
                SimpleDateFormat sdfForWriteLog = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);

                // 一括で保存するため、トランザクションを開始する。
                db.beginTransaction();
                // If any insert throws, setTransactionSuccessful is skipped and endTransaction
                // rolls back, so the batch is stored in full or not at all; the exception then
                // reaches the outer catch.
                try {
                    /* データを格納 */
                    for(String log : urlList) {

                        /* data */
                        String[] dataArray = new String[2];

                        /* URL */
                        dataArray[0] = log;

                        /* ログ作成時間 */
                        dataArray[1] = sdfForWriteLog.format(now);

                        db.execSQL(INSERT_SQL, dataArray);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    // Ending the transaction in this inner finally closes it before the helper is
                    // closed in the outer finally.
                    db.endTransaction();
                }
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter
                        .wrap(e));
            } finally {
                try {
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    /* nop */
                }
            }
        }
    }

    /**
     * 送信日時を更新する
     *
     * @param context Context
     * @param sendTime 送信日時
     * @param id ログID
     */
    public static void setSendTimeById(Context context, Date sendTime, long id) {

        // A null sendTime or an id of zero or below is ignored without touching the database.
        if (context == null || sendTime == null || id <= 0l) {
            /* nop */
            return;
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                //ログ日時 YYYY-MM-DD hh:mm:ss
                SimpleDateFormat sdfForWriteLog = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);

                /* data */
                String[] dataArray = new String[2];

                /* 送信日時 */
                dataArray[0] = sdfForWriteLog.format(sendTime);

                /* ログID */
                dataArray[1] = String.valueOf(id);

                // Values are bound in SQL order: the formatted send time for sended, then the id
                // as a string for the WHERE clause. Once sended is set, the row no longer matches
                // the unsent query and can be returned by getLogSendedBeforeDate.
                db.execSQL(UPDATE_SEND_LOG_SQL, dataArray);
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter
                        .wrap(e));
            } finally {
                try {
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    /* nop */
                }
            }

        }
    }

    /**
     * 未送信のログを全て取得する<br>
     *
     * @param context Context
     * @param sendTime 送信日時(未使用)
     * @return 未送信のログのリスト。取得に失敗した場合は null<br>
     */
    public static List<Pair<Long, String>> getLogFirstSend(Context context, Date sendTime) {

        // A null context or null sendTime returns null. sendTime is only checked here and is never
        // bound into the query.
        if (context == null || sendTime == null) {
            /* nop */
            return null;
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            // This stays null if opening the database or running the query fails, so the caller
            // then gets null. Once created, the list is returned even if reading stops partway,
            // holding the rows read before the error.
            List<Pair<Long, String>> logList = null;

            SQLiteDatabase db = null;
            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;

            try {
                /* 送信するログを取得する */
                dbHelper = new PPLoggerLoggingDBHelper(context);
                db = dbHelper.getReadableDatabase();

                // The query has no placeholders, so an empty argument array is passed. No ORDER BY
                // is given, so row order is whatever SQLite returns.
                cursor = db.rawQuery(SELECT_FIRST_LOG_SQL,
                        new String[] {});

                logList = new ArrayList<Pair<Long, String>>();

                // moveToFirst is false for an empty result, which leaves an empty list rather than
                // null.
                if (cursor.moveToFirst()) {
                    do {
                        /* ID */
                        int idIndex = cursor.getColumnIndex("id");
                        long id = cursor.getLong(idIndex);

                        /* detail */
                        int detailIndex = cursor.getColumnIndex("detail");
                        String detail = cursor.getString(detailIndex);

                        logList.add(new Pair<Long, String>(id, detail));

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter
                        .wrap(e));
            } finally {
                // The cursor is closed before the helper so it is released before its database.
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    /* nop */
                }
            }

            // The list is returned inside the synchronized block, after the finally has closed the
            // cursor and helper.
            return logList;
        }
    }


    /**
     * 指定された日付以前のログを取得する
     *
     * @param context Context
     * @param date 日付
     * @return 指定された日付以前の全てのログ
     */
    public static List<Pair<Long, String>> getAllLogBeforeDate(
            Context context, Date date) {

        if (context == null || date == null) {
            /* nop */
            return null;
        }

        // This is formatted outside the lock because the formatter is local to this call. The
        // cutoff is truncated to whole seconds.
        SimpleDateFormat sdfForWriteLog = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);

        String dateStr = sdfForWriteLog.format(date);
        synchronized (LOG_DB_SYNC_OBJ) {

            List<Pair<Long, String>> logList = null;

            SQLiteDatabase db = null;
            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;

            try {
                /* ログを取得する */
                dbHelper = new PPLoggerLoggingDBHelper(context);
                db = dbHelper.getReadableDatabase();

                // created < cutoff is a strict text comparison, so a row whose created string
                // equals the cutoff is not returned.
                cursor = db.rawQuery(SELECT_ALL_LOG_BEFORE_DATE_SQL,
                        new String[] {dateStr});

                logList = new ArrayList<Pair<Long, String>>();

                if (cursor.moveToFirst()) {
                    do {
                        /* ID */
                        int idIndex = cursor.getColumnIndex("id");
                        long id = cursor.getLong(idIndex);

                        /* detail */
                        int detailIndex = cursor.getColumnIndex("detail");
                        String detail = cursor.getString(detailIndex);

                        logList.add(new Pair<Long, String>(id, detail));

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter
                        .wrap(e));
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    /* nop */
                }
            }

            // As in getLogFirstSend, the result is null if the query fails and otherwise holds the
            // rows read.
            return logList;
        }
    }

    /**
     * CP種別値を指定し、該当するログの件数を数え取得する。
     * 該当するログのリストを取得し、その件数を返す。
     *
     * @param context コンテキスト
     * @param cpType 検索するCP種別値
     * @return 該当件数
     * @throws Exception DB処理に於ける例外
     */
    public static int getLogCountOfLogCpType(final Context context,
            final String cpType)
            throws Exception {

        //該当件数
        int countOfTypeCount = 0;

        // A null context or a null or empty cpType yields 0 without touching the database.
        if (context == null || TextUtils.isEmpty(cpType)) {
            /* nop */
            return countOfTypeCount;
        }

        synchronized (LOG_DB_SYNC_OBJ) {
            /* 該当するログを取得する */
            List<Pair<Long, String>> logList = new ArrayList<Pair<Long, String>>();

            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;

            // There is no catch here. A database exception reaches the caller after the finally
            // closes the cursor and helper, so the caller can tell a failure apart from a count of
            // 0.
            try {
                //該当するログを取得するSQLを実行
                dbHelper = new PPLoggerLoggingDBHelper(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // The value must be followed by '&', as in deleteOldestLogOfCpType, so a value of
                // "1" does not match "cp_type=10".
                cursor = db.rawQuery(SELECT_ALL_LOG_WITH_TYPE_SQL,
                        new String[] {cpType});

                //件数を取り出し、保持
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        /* ID */
                        int idIndex = cursor.getColumnIndex("id");
                        long id = cursor.getLong(idIndex);

                        /* detail */
                        int detailIndex = cursor.getColumnIndex("detail");
                        String detail = cursor.getString(detailIndex);

                        //count
                        logList.add(new Pair<Long, String>(id, detail));

                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }

            // The count is the number of matched rows collected into logList; the pairs themselves
            // are not returned.
            countOfTypeCount = logList.size();
        } // synchronized (LOG_DB_SYNC_OBJ)

        return countOfTypeCount;
    }

    /**
     * 指定された日付より前に送信されているログを取得する
     *
     * @param context Context
     * @param date 日付
     * @return 指定された日付より前に送信されているログ
     */
    public static List<Pair<Long, String>> getLogSendedBeforeDate(
            Context context, Date date) {

        // A null context or date returns null.
        if (context == null || date == null) {
            /* nop */
            return null;
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            /* 送信済みのログを取得する */
            List<Pair<Long, String>> logList = null;

            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                SimpleDateFormat sdfForWriteLog = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);
                // The cutoff is formatted the same way setSendTimeById formats sended, so the text
                // comparison follows time order.
                String dateStr = sdfForWriteLog.format(date);

                // A NULL sended never satisfies sended < ?, so unsent logs are left out.
                cursor = db.rawQuery(SELECT_SENDED_BEFORE_DATE_SQL,
                        new String[] {dateStr});

                logList = new ArrayList<Pair<Long, String>>();

                if (cursor.moveToFirst()) {
                    do {
                        /* ID */
                        int idIndex = cursor.getColumnIndex("id");
                        long id = cursor.getLong(idIndex);

                        /* detail */
                        int detailIndex = cursor.getColumnIndex("detail");
                        String detail = cursor.getString(detailIndex);

                        logList.add(new Pair<Long, String>(id, detail));

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter
                        .wrap(e));
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    /* nop */
                }
            }

            return logList;
        }
    }

    /**
     * ログを削除する
     *
     * @param context Context
     * @param id ログID
     */
    public static void deleteLogById(Context context, long id) {

        // An id of zero or below returns without a query.
        if (context == null || id <= 0l) {
            /* nop */
            return;
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;

            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                /* data */
                String[] dataArray = new String[1];

                dataArray[0] = String.valueOf(id);

                // Deleting an id that matches no row changes nothing and raises no error.
                db.execSQL(DELETE_LOG_BY_ID_SQL, dataArray);
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter
                        .wrap(e));
            } finally {
                try {
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    /* nop */
                }
            }
        }
    }

    /**
     * 指定された日付以前のログを削除する
     *
     * @param context Context
     * @param date 日付
     */
    public static void deleteLogBeforeDate(Context context, Date date) {

        if (context == null || date == null) {
            /* nop */
            return;
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;
            // The formatter is local to this call, so it is never shared between threads.
            SimpleDateFormat sdfForWriteLog = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);

            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                /* data */
                String[] dataArray = new String[1];

                dataArray[0] = sdfForWriteLog.format(date);

                // Rows are removed by created time whatever their sended value, so unsent rows
                // older than the cutoff are removed too. The comparison is strict, as in
                // getAllLogBeforeDate.
                db.execSQL(DELETE_LOG_BEFORE_DATE_SQL, dataArray);
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter
                        .wrap(e));
            } finally {
                try {
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    /* nop */
                }
            }
        }
    }

    /**
     * 指定ログIDリストを対象に指定ログ群を削除する
     *
     * @param context Context
     * @param idList 対象のログID
     */
    public static void deleteLogByIdList(Context context,
                    List<Long> idList) {

        // A null or empty list returns early, which also keeps the IN clause from being empty.
        if (context == null || idList == null || idList.size() == 0) {
            return;
        }

        //where句内in指定を可変にするため、ID数分のプレースホルダ文字列を生成
        String[] inItems = new String[idList.size()];
        // There is one placeholder per id, so the ids are bound as arguments instead of being
        // written into the SQL text.
        Arrays.fill(inItems, "?");
        String inString = TextUtils.join(",", inItems);

        synchronized (LOG_DB_SYNC_OBJ) {
            PPLoggerLoggingDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Example: three ids give {"?","?","?"}, which join to "?,?,?", so the statement
                // becomes DELETE FROM tn_logging WHERE id in (?,?,?). The Long array is then bound
                // one value per placeholder, in list order.
                db.execSQL(String.format(DELETE_LOG_BY_ID_LIST_SQL, inString),
                                idList.toArray(new Long[idList.size()]));

            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter
                        .wrap(e));
            } finally {
                try {
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    /* nop */
                }
            }
        }
    }

    /**
     * 指定したCP種別値のログ群のうち最古(ID最小)のものを削除する
     *
     * @param context Context
     * @param cpType 対象のログのCP種別値
     * @throws Exception DB処理に於ける例外
     */
    public static void deleteOldestLogOfCpType(final Context context, final String cpType) throws Exception {
        // A null context or a null or empty cpType returns without deleting anything.
        if (context == null || TextUtils.isEmpty(cpType)) {
            /* nop */
            return;
        }

        synchronized (LOG_DB_SYNC_OBJ) {

            PPLoggerLoggingDBHelper dbHelper = null;
            // There is no catch here. A database exception reaches the caller after the finally
            // closes the helper.
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                /* data */
                String[] dataArray = new String[1];
                dataArray[0] = cpType;

                // The LIKE pattern here requires a '&' right after the value ("cp_type=VALUE&"),
                // as the count query in getLogCountOfLogCpType does. ORDER BY id ASC LIMIT 1
                // removes at most one row, the one with the smallest id.
                db.execSQL(DELETE_OLDEST_LOG_OF_CP_TYPE, dataArray);

            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        } //synchronized
    }

}
