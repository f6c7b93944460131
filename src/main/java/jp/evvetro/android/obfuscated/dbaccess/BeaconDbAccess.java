/*
 * Reads and writes beacon records and their tags in the database opened through
 * BeaconDatabaseHelper. Every method except findBeacon puts its database work in an anonymous
 * RetryExecutor, runs it with executeWithRetry and casts the returned Object back. Failures inside
 * that work are logged and rethrown to the executor. When getInstance yields no helper, the work
 * returns false or null, and the boolean methods treat a null result as false. findBeacon sits on
 * top of getBeaconData and turns the string keys into a PPAppleiBeacon, which carries the stored
 * name and tags when a record exists.
 */
package jp.evvetro.android.obfuscated.dbaccess;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.obfuscated.visit.BeaconVisitBase;
import jp.evvetro.android.obfuscated.database.BeaconDataTable;
import jp.evvetro.android.obfuscated.database.BeaconTagDataTable;
import jp.evvetro.android.obfuscated.dbhelper.BeaconDatabaseHelper;
import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.util.Logger;

public final class BeaconDbAccess {

    /**
     * Returns the result of tableExists on the beacon data table, read through a readable
     * database. It returns false when no helper exists or the executor returns null.
     */
    public static boolean hasBeaconData(final Context context) {
        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final BeaconDatabaseHelper dbHelper = BeaconDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return false;
                    }
                    db = dbHelper.getReadableDatabase();
                    final BeaconDataTable table = new BeaconDataTable(db);
                    return table.tableExists();
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        };

        Boolean result = (Boolean) executor.executeWithRetry();
        return result != null && result;
    }

    /**
     * Looks up the beacon by its uuid, major and minor strings, then loads its tags by beaconId
     * from the tag table's _beacon_data_id column. Returns null when no helper exists or no beacon
     * matches, and in that case no tag query runs.
     */
    public static BeaconData getBeaconData(final Context context, final String uuid, final String major, final String minor, final String beaconId) {
        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final BeaconDatabaseHelper dbHelper = BeaconDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return null;
                    }
                    db = dbHelper.getReadableDatabase();
                    final BeaconDataTable beaconTable = new BeaconDataTable(db);
                    BeaconData data = beaconTable.findBeacon(uuid, major, minor);
                    if (data != null) {
                        BeaconTagDataTable tagTable = new BeaconTagDataTable(db);
                        // Tags are matched by beaconId, not by uuid, major or minor, so the caller
                        // must pass the id that belongs to the same beacon, as findBeacon does
                        // with getBeaconID.
                        data.tags = tagTable.findTags("_beacon_data_id", beaconId);
                    }
                    return data;
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        };
        return (BeaconData) executor.executeWithRetry();
    }

    /**
     * Returns null rather than throwing for bad input: a major or minor that is null or not an
     * integer, such as "12a", or an empty uuid. The parsed ints build the returned beacon, while
     * the original strings are passed on as lookup keys.
     */
    public static PPiBeacon findBeacon(final Context context, final String uuid, String beaconMajor, String beaconMinor) {
        int major;
        int minor;
        try {
            major = Integer.valueOf(beaconMajor);
            minor = Integer.valueOf(beaconMinor);
        } catch (Exception e) {
            return null;
        }

        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        // This beacon has no name and no tags; it supplies getBeaconID for the tag lookup and is
        // the result when no stored record exists.
        PPiBeacon beacon = new PPAppleiBeacon(uuid, major, minor, null, null);

        BeaconData beaconData = getBeaconData(context, uuid, beaconMajor, beaconMinor, beacon.getBeaconID());
        if (beaconData != null) {
            List tagList = BeaconVisitBase.toBeaconTags(beaconData.tags);
            // The beacon is rebuilt with the same uuid, major and minor, plus the stored name and
            // the tags converted by toBeaconTags.
            beacon = new PPAppleiBeacon(uuid, major, minor, beaconData.beaconName, tagList);
        }

        return beacon;
    }

    /**
     * Tags are matched on the tag id column here, not the beacon data id column used in
     * getBeaconData.
     */
    public static List<BeaconTag> getBeaconTags(final Context context, final String tagId) {
        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final BeaconDatabaseHelper dbHelper = BeaconDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        // Unlike the boolean methods, a missing helper gives null here, so callers
                        // must handle a null list.
                        return null;
                    }
                    db = dbHelper.getReadableDatabase();
                    final BeaconTagDataTable beaconTagTable = new BeaconTagDataTable(db);
                    return beaconTagTable.findTags("_beacon_tag_id", tagId);
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        };
        return (List<BeaconTag>) executor.executeWithRetry();
    }

    /**
     * Inserts all beacons, then each beacon's non-null tags, in one transaction. A null context, a
     * null list or an empty list returns false without touching the database.
     */
    public static boolean saveBeaconData(final Context context, final List<BeaconData> beaconList) {
        if (context == null || beaconList == null || 0 == beaconList.size()) {
            return false;
        }

        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final BeaconDatabaseHelper dbHelper = BeaconDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return false;
                    }
                    db = dbHelper.getWritableDatabase();
                    // The transaction spans every insert, so a failure part-way leaves none of
                    // this attempt's rows written.
                    db.beginTransaction();

                    final BeaconDataTable beaconTable = new BeaconDataTable(db);
                    beaconTable.insertBeacons(beaconList);

                    for (BeaconData beacon : beaconList) {
                        if (beacon.tags != null) {
                            BeaconTagDataTable beaconTagTable = new BeaconTagDataTable(db);
                            beaconTagTable.insertTags(beacon.tags);
                        }
                    }

                    // Marked successful only after every insert. If any insert throws, this line
                    // is skipped and endTransaction in finally rolls the whole batch back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                } finally {
                    // db stays null when getWritableDatabase throws, and this check avoids calling
                    // endTransaction on null.
                    if (db != null) {
                        db.endTransaction();
                    }
                }
                return true;
            }
        };

        Boolean result = (Boolean) executor.executeWithRetry();
        return result != null && result;
    }

    /**
     * Calls deleteAll on the beacon data table only; tags are removed separately through
     * deleteBeaconTags.
     */
    public static boolean deleteAllBeaconData(final Context context) {
        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final BeaconDatabaseHelper dbHelper = BeaconDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return false;
                    }
                    db = dbHelper.getWritableDatabase();

                    final BeaconDataTable beaconTable = new BeaconDataTable(db);
                    beaconTable.deleteAll();
                } catch (final SQLException e) {
                    Logger.e();
                    throw e;
                } catch (final Exception e) {
                    Logger.e();
                    throw e;
                }
                return true;
            }
        };

        Boolean result = (Boolean) executor.executeWithRetry();
        return result != null && result;
    }

    /**
     * Removes tag rows through deleteByKind with the given kind. Returns true once that call
     * completes, and false when no helper exists.
     */
    public static boolean deleteBeaconTags(final Context context, final String kind) {
        RetryExecutor executor = new RetryExecutor() {
            @Override
            public Object execute() throws Exception {
                SQLiteDatabase db = null;
                try {
                    final BeaconDatabaseHelper dbHelper = BeaconDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return false;
                    }
                    db = dbHelper.getWritableDatabase();

                    BeaconTagDataTable beaconTagTable = new BeaconTagDataTable(db);
                    beaconTagTable.deleteByKind(kind);
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
                return true;
            }
        };

        Boolean result = (Boolean) executor.executeWithRetry();
        return result != null && result;
    }
}
