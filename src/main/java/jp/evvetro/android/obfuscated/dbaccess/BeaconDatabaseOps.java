/*
 * Reads and writes beacon records held in two SQLite databases. Beacon rows come through
 * PpBeaconDatabaseHelper, and their tag lists come through BeaconDatabaseHelper. Each public
 * method wraps its database work in an anonymous RetryExecutor whose execute() logs and rethrows
 * any exception, then calls executeWithRetry(). The boolean methods turn a null result from that
 * call into false, while the two loaders hand null straight back. Lookups find the beacon row
 * first and only then attach tags, and replaceBeacons opens a transaction on each database before
 * any insert and ends both in its finally block.
 */
package jp.evvetro.android.obfuscated.dbaccess;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.obfuscated.database.BeaconDataTable2;
import jp.evvetro.android.obfuscated.database.BeaconTagDataTable;
import jp.evvetro.android.obfuscated.dbhelper.BaseDatabaseHelper;
import jp.evvetro.android.obfuscated.dbhelper.BeaconDatabaseHelper;
import jp.evvetro.android.obfuscated.dbhelper.PpBeaconDatabaseHelper;
import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.PpBeacon;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Static methods only, with no fields, so no state is kept between calls and each run asks
 * getInstance for its helpers again.
 */
public final class BeaconDatabaseOps {

    /**
     * ビーコンデータが存在するか問い合わせる
     * @param context アプリケーションコンテキスト
     * @return ビーコンデータが存在する場合はtrue
     */
    public static boolean hasBeaconData(final Context context) {
        RetryExecutor<Boolean> executor = new RetryExecutor<Boolean>() {
            @Override
            public Boolean execute() {
                boolean hasData = false;
                try {
                    PpBeaconDatabaseHelper helper = PpBeaconDatabaseHelper.getInstance(context);
                    // A missing helper is an ordinary false result and not a failure, so nothing
                    // is thrown for this case.
                    if (helper == null) {
                        return Boolean.valueOf(hasData);
                    } else{
                        SQLiteDatabase db = helper.getReadableDatabase();
                        BeaconDataTable2 table = new BeaconDataTable2(db);
                        hasData = table.tableExists();
                    }
                } catch (Exception e) {
                    Logger.e();
                    // Rethrowing after logging hands the failure on to executeWithRetry instead of
                    // turning it into false here.
                    throw e;
                }
                return Boolean.valueOf(hasData);
            }
        };
        Boolean response = executor.executeWithRetry();
        // A null from executeWithRetry is reported as no beacon data.
        return (null == response) ? false : response.booleanValue();
    }

    /**
     * 商品番号に紐づく商品データを取得する
     * @param context アプリケーションコンテキスト
     * @param productNo 商品番号
     * @return 指定商品番号の商品データ
     */
    public static PpBeacon loadBeacon(final Context context, final String productNo) {
        // The lookup is a join done in Java: the beacon row is read from one database, then its
        // tags from the other.
        RetryExecutor<PpBeacon> executor = new RetryExecutor<PpBeacon>() {
            @Override
            public PpBeacon execute() {
                PpBeacon data = null;
                try {
                    PpBeaconDatabaseHelper helper = PpBeaconDatabaseHelper.getInstance(context);
                    if (helper == null) {
                        return data;
                    } else{
                        //ビーコンデータ取得
                        SQLiteDatabase dbBeacon = helper.getReadableDatabase();
                        BeaconDataTable2 table = new BeaconDataTable2(dbBeacon);
                        data = table.findByProductNo(productNo);
                        if (data == null) {
                            // When no row matches the product number, null comes back and the tag
                            // database is never opened.
                            return data;
                        }
                        //タグリスト取得
                        BaseDatabaseHelper tagHelper = BeaconDatabaseHelper.getInstance(context);
                        if (tagHelper == null) {
                            // Without the tag helper the whole result is dropped, so a caller
                            // never gets a beacon whose tags were not looked up.
                            data = null;
                            return data;
                        }else {
                            SQLiteDatabase dbTag = tagHelper.getReadableDatabase();
                            BeaconTagDataTable tagTable = new BeaconTagDataTable(dbTag);
                            // Tags are matched on the _beacon_data_id column using the productNo
                            // argument as given, and the found list is assigned to the row
                            // object's tags field.
                            data.tags = tagTable.findTags("_beacon_data_id", productNo);
                        }
                    }

                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
                return data;
            }
        };
        // Unlike the boolean methods, a null from executeWithRetry is returned unchanged to the
        // caller.
        return executor.executeWithRetry();
    }

    /**
     * 名称に紐づく商品情報を取得する
     * @param context アプリケーションコンテキスト
     * @param beaconKey 名称
     * @return 指定商品名のデータ
     */
    public static PpBeacon loadBeaconByName(final Context context, final String beaconKey) {
        RetryExecutor<PpBeacon> executor = new RetryExecutor<PpBeacon>() {
            @Override
            public PpBeacon execute() {
                PpBeacon data = null;
                try {
                    PpBeaconDatabaseHelper helper = PpBeaconDatabaseHelper.getInstance(context);
                    if (helper == null) {
                        return data;
                    } else{
                        //ビーコンデータ取得
                        SQLiteDatabase dbBeacon = helper.getReadableDatabase();
                        BeaconDataTable2 table = new BeaconDataTable2(dbBeacon);
                        // Same flow as loadBeacon, but the row is found by beaconKey.
                        data = table.findByBeaconKey(beaconKey);
                        if (data == null) {
                            return data;
                        }
                        //タグリスト取得
                        BaseDatabaseHelper tagHelper = BeaconDatabaseHelper.getInstance(context);
                        if (tagHelper == null) {
                            data = null;
                            return data;
                        } else {
                            SQLiteDatabase dbTag = tagHelper.getReadableDatabase();
                            BeaconTagDataTable tagTable = new BeaconTagDataTable(dbTag);
                            // The product number comes from the found row, because the caller
                            // supplied only the key; a key whose row holds product P has its tags
                            // read for P.
                            data.tags = tagTable.findTags("_beacon_data_id", data.productNo);
                        }
                    }

                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
                return data;
            }
        };
        return executor.executeWithRetry();
    }
    /**
     * ビーコンデータをデータベースに登録する
     * @param context アプリケーションコンテキスト
     * @param beacons レコード
     * @return データベースへの登録に成功した場合はtrue、失敗した場合はfalse
     */
    public static boolean replaceBeacons(final Context context, final List<PpBeacon> beacons) {
        // A null or empty list returns false before any database is opened, so nothing is written
        // and no transaction is started.
        if (context == null || beacons == null || 0 == beacons.size()) {
            return false;
        }
        RetryExecutor<Boolean> executor = new RetryExecutor<Boolean> () {
            @Override
            public Boolean execute() {
                // Both handles start as null so the finally block ends transactions only on
                // databases that were actually obtained.
                SQLiteDatabase dbBeacon = null;SQLiteDatabase dbTag = null;
                try {
                    PpBeaconDatabaseHelper helper = PpBeaconDatabaseHelper.getInstance(context);
                    BeaconDatabaseHelper tagHelper = BeaconDatabaseHelper.getInstance(context);
                    if (helper == null || tagHelper == null) {
                        return false;
                    } else{
                        dbBeacon = helper.getWritableDatabase();
                        dbTag = tagHelper.getWritableDatabase();
                        // The two databases get separate transactions, and each commits or rolls
                        // back on its own endTransaction, so the pair is not one atomic unit.
                        dbBeacon.beginTransaction();
                        dbTag.beginTransaction();
                        BeaconDataTable2 tableBeacon = new BeaconDataTable2(dbBeacon);
                        // All beacon rows are inserted first, then the tags of each beacon go into
                        // the second database within its own transaction.
                        tableBeacon.insertAll(beacons);
                        for (PpBeacon beacon : beacons) {
                            // Beacons with a null tag list are skipped, and one tag table wrapper
                            // is created for each beacon that has tags.
                            if(beacon.tags != null) {
                                BeaconTagDataTable tableTag = new BeaconTagDataTable(dbTag);
                                tableTag.insertTags(beacon.tags);
                            }
                        }
                        // Both transactions are marked successful only after every insert has
                        // returned, so an exception anywhere leaves both unmarked and
                        // endTransaction rolls each one back.
                        dbBeacon.setTransactionSuccessful();
                        dbTag.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }  finally {
                    // The finally block runs both on success and on the rethrown exception.
                    if( dbBeacon != null ) {
                        dbBeacon.endTransaction();
                    }
                    if( dbTag != null ) {
                        dbTag.endTransaction();
                    }
                }
                return true;
            }
        };
        Boolean response = executor.executeWithRetry();
        return (null == response) ? false : response.booleanValue();
    }

    /**
     * ビーコンデータの日付をデータベースで更新する
     * @param context アプリケーションコンテキスト
     * @param beacon レコード
     * @return データベースの更新に成功した場合はtrue、失敗した場合はfalse
     */
    public static boolean updateBeaconDates(final Context context, final PpBeacon beacon) {
        RetryExecutor<Boolean> executor = new RetryExecutor<Boolean>() {
            @Override
            public Boolean execute() {
                // Holds -1 until updateDates returns its count.
                long updatedRows = -1;
                try {
                    PpBeaconDatabaseHelper helper = PpBeaconDatabaseHelper.getInstance(context);
                    if (helper == null) {
                        return Boolean.FALSE;
                    } else{
                        SQLiteDatabase db = helper.getWritableDatabase();
                        BeaconDataTable2 table = new BeaconDataTable2(db);
                        updatedRows = table.updateDates(beacon);
                        // A count of 0 or less is treated as failure, so a product number with no
                        // stored row fails.
                        if (0 >= updatedRows) {
                            return Boolean.FALSE;
                        }
                    }
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
                return Boolean.TRUE;
            }
        };
        // A null from executeWithRetry counts as a failed update.
        Boolean response = executor.executeWithRetry();
        return (null == response) ? false : response.booleanValue();
    }

    /**
     * ビーコンデータを全て削除する
     * @param context アプリケーションコンテキスト
     * @return レコードの削除に成功した場合はtrue<br>削除に失敗した場合はfalse
     */
    public static boolean deleteAllBeacons(final Context context) {
        // A null context returns false at once, while hasBeaconData and updateBeaconDates pass
        // context straight to getInstance.
        if (context == null) {
            return false;
        }
        RetryExecutor<Boolean> executor = new RetryExecutor<Boolean>() {
            @Override
            public Boolean execute() {
                try {
                    PpBeaconDatabaseHelper helper = PpBeaconDatabaseHelper.getInstance(context);
                    if (helper == null) {
                        return Boolean.FALSE;
                    } else{
                        SQLiteDatabase db = helper.getWritableDatabase();
                        BeaconDataTable2 table = new BeaconDataTable2(db);
                        table.deleteAll();
                    }
                } catch (SQLException e) {
                    Logger.e();
                    throw e;
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
                // true means only that deleteAll() returned without throwing; the number of rows
                // removed is not checked.
                return Boolean.TRUE;
            }
        };
        Boolean response = executor.executeWithRetry();
        return (null == response) ? false : response.booleanValue();
    }

}
