package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Base class for database table accessors.
 * Provides common SQL generation and bulk-insert/update helpers.
 */
public abstract class BaseTable {
    private final SQLiteDatabase database;
    private final String tableName;

    protected BaseTable(SQLiteDatabase db, String name) {
        this.database = db;
        this.tableName = name;
    }

    protected final SQLiteDatabase getDatabase() {
        return this.database;
    }

    protected final String getTableName() {
        return this.tableName;
    }

    /** Build "SELECT * FROM &lt;table&gt;" string. */
    public final String selectQuery() {
        return "SELECT * FROM ".concat(this.tableName);
    }

    /** Build "INSERT INTO &lt;table&gt;" string. */
    public final String insertQuery() {
        return "INSERT INTO ".concat(this.tableName);
    }

    /** Build "DELETE FROM &lt;table&gt;" string. */
    public final String deleteQuery() {
        return "DELETE FROM ".concat(this.tableName);
    }

    /** Build "UPDATE &lt;table&gt;" string. */
    public final String updateQuery() {
        return "UPDATE ".concat(this.tableName);
    }

    /** Build a query to check whether this table already exists in sqlite_master. */
    public final String tableExistsQuery() {
        // The table name is concatenated into the SQL text, so it must be a plain identifier
        // without quotes.
        return "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='"
                .concat(this.tableName).concat("';");
    }

    /** Insert a single row, adding creation/modification timestamps automatically. */
    protected final long insertValues(ContentValues values, Object caller) {
        // Adds _created, _update_class and _modified to the caller's ContentValues before the
        // insert.
        applyTimestamps(values, caller, true);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        return this.database.insert(this.tableName, null, values);
    }

    /** Bulk-insert rows from a 2-D list using a compiled statement (not in a transaction). */
    protected final void bulkInsert(String sql, List<List<String>> rows, Object caller) {
        SQLiteStatement stmt = null;
        try {
            stmt = this.database.compileStatement(sql);
            for (List<String> row : rows) {
                // Appends to the caller's row list in place, so each list must be mutable and will
                // gain three entries.
                List<String> values = appendTimestamps(row, caller, true);
                // Bind indexes are 1-based, so value i-1 goes to placeholder i.
                for (int i = 1; i <= values.size(); i++) {
                    String value = values.get(i - 1);
                    // Nulls are stored as empty strings, not SQL NULL.
                    stmt.bindString(i, value != null ? value : "");
                }
                stmt.executeInsert();
            }
        } catch (Exception e) {
            Logger.d();
            // Rethrown after logging; rows already inserted stay, because no transaction is used
            // here.
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Bulk-insert rows inside a transaction using a compiled statement.
     */
    protected final void bulkInsertInTransaction(String sql, List<List<String>> rows, Object caller) {
        // The transaction makes the whole batch all-or-nothing. endTransaction without
        // setTransactionSuccessful rolls everything back.
        this.database.beginTransaction();
        SQLiteStatement stmt = null;
        try {
            stmt = this.database.compileStatement(sql);
            for (List<String> row : rows) {
                List<String> values = appendTimestamps(row, caller, true);
                for (int i = 1; i <= values.size(); i++) {
                    String value = values.get(i - 1);
                    stmt.bindString(i, value != null ? value : "");
                }
                stmt.executeInsert();
            }
            // Reached only if every row inserted; an exception skips it, so the finally block
            // rolls back.
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.d();
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            // Always paired with beginTransaction, even on failure, so the database is not left
            // holding an open transaction.
            this.database.endTransaction();
        }
    }

    /**
     * Bulk-update rows inside a transaction using a compiled statement.
     */
    protected final void bulkUpdate(String sql, List<List<String>> rows, Object caller, List<List<String>> extra) {
        this.database.beginTransaction();
        SQLiteStatement stmt = null;
        try {
            stmt = this.database.compileStatement(sql);
            for (int i = 0; i < rows.size(); i++) {
                List<String> row = rows.get(i);
                // Update rows gain only _update_class and _modified. The SQL must place those two
                // placeholders right after the row's own values.
                List<String> values = appendTimestamps(row, caller, false);
                // When extra is non-empty, it must have one entry per row; its values are bound
                // after the timestamps, e.g. as WHERE arguments.
                if (extra != null && 0 < extra.size()) {
                    values.addAll(extra.get(i));
                }
                for (int j = 1; j <= values.size(); j++) {
                    String value = values.get(j - 1);
                    stmt.bindString(j, value != null ? value : "");
                }
                stmt.executeUpdateDelete();
            }
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            // Rethrown after logging, as in bulkInsertInTransaction; the batch is rolled back.
            Logger.d();
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            this.database.endTransaction();
        }
    }

    /** Update rows matching the given WHERE clause/args with timestamps. */
    protected final long updateValues(ContentValues values, String whereClause, String[] whereArgs, Object caller) {
        applyTimestamps(values, caller, false);
        new StringBuilder("update tableName:").append(this.tableName).append(" values:").append(values)
                .append(" whereClause:").append(whereClause).append(" args_no:").append(whereArgs.length).toString();
        Logger.b();
        // Returns the number of rows affected.
        return this.database.update(this.tableName, values, whereClause, whereArgs);
    }

    /** Delete all rows from this table; the arguments are not used. */
    protected final long deleteRows(String whereClause, String[] whereArgs) {
        // Passing null as the where clause removes every row regardless of the arguments.
        return this.database.delete(this.tableName, null, null);
    }

    /** Execute a raw SQL query and return the cursor. */
    protected final Cursor rawQuery(String sql) {
        return this.database.rawQuery(sql, null);
    }

    /**
     * _created is written only for new rows, so updates keep the original creation time.
     */
    private static void applyTimestamps(ContentValues values, Object caller, Boolean isNew) {
        if (isNew) {
            values.put("_created", DateUtils.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        }
        values.put("_update_class", caller.toString());
        // _created and _modified come from separate clock reads, so on insert they can differ by a
        // few milliseconds.
        values.put("_modified", DateUtils.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
    }

    /**
     * Order matters for positional binding: [_created,] _update_class, _modified.
     */
    private static List<String> appendTimestamps(List<String> values, Object caller, Boolean isNew) {
        if (isNew) {
            values.add(DateUtils.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        }
        values.add(caller.toString());
        values.add(DateUtils.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        return values;
    }
}
