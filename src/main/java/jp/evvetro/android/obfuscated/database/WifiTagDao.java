/*
 * Writes, clears and reads the wifi_tag_data table, which holds tag id and tag name pairs per wifi
 * id that WifiDataDao joins on _wifi_id. Inserts go to bulkInsertInTransaction in one batch, and
 * deletes run the statement from deleteQuery. Lookups read only rows whose _ng_flag is 1, the
 * value insertWifiTags writes for every row.
 */
package jp.evvetro.android.obfuscated.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.StringRecord;

public final class WifiTagDao extends BaseTable {

	public WifiTagDao(SQLiteDatabase pSqliteDb) {
		super(pSqliteDb, "wifi_tag_data");
	}

	/**
	 * Adds one row per StringRecord in a single bulk transaction; _ng_flag is set to "1" for each
	 * row, and values follow the column order below.
	 */
	public final void insertWifiTags(List<StringRecord> pTagEntryList) {
		List<List<String>> paramaters = new ArrayList<List<String>>();
		List<String> tmp;
		for (StringRecord wte : pTagEntryList) {
			tmp = new ArrayList<String>();

			// key, value and type fill _wifi_id, _wifi_tag_id and _wifi_tag_name, so these four
			// values line up with the first four of the seven columns named below.
			tmp.add(wte.key);
			tmp.add(wte.value);
			tmp.add(wte.type);
			tmp.add("1");

			paramaters.add(tmp);
		}

		StringBuilder insertSql = new StringBuilder();
		insertSql.append(insertQuery()).append(" (").append("_wifi_id").append(",")
				.append("_wifi_tag_id").append(",")
				.append("_wifi_tag_name").append(",").append("_ng_flag")
				.append(",").append("_created").append(",")
				.append("_update_class").append(",").append("_modified")
				.append(") ").append(" VALUES(?,?,?,?,?,?,?);");

		bulkInsertInTransaction(insertSql.toString(), paramaters, getClass().getCanonicalName());
	}

	/**
	 * Runs deleteQuery() once and closes the statement even if execution throws.
	 */
	public final void deleteAll() {
		StringBuilder sql = new StringBuilder();
		sql.append(deleteQuery()).append(";");

		SQLiteStatement statement = null;

		try {
			statement = getDatabase().compileStatement(sql.toString());
			statement.execute();
		} catch (Exception e) {
			throw e;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

    /**
     * Returns the name of the first _ng_flag = 1 row whose _wifi_tag_id equals pTagId, or null
     * when none matches. If several rows share the id, SQLite decides which one comes first. The
     * id is quoted by sqlEscapeString, so t1 becomes 't1'.
     */
    public final String getTagNameById(String pTagId) {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ").append("_wifi_tag_name").append(" FROM ")
                .append(getTableName()).append(" WHERE ");

        sql.append("_ng_flag").append(" = 1");

        sql.append(" AND ").append("_wifi_tag_id").append(" = ");
        sql.append(DatabaseUtils.sqlEscapeString(pTagId));

        sql.append(" ;");

        Cursor cur = null;
        String tagName = null;

        try {
            cur = getDatabase().rawQuery(sql.toString(), null);
            if (cur.moveToFirst()) {
                tagName = cur.getString(cur.getColumnIndex("_wifi_tag_name"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return tagName;
    }
}
