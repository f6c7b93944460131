/*
 * Loads all session records and applies a batch of session changes, both through SessionDataTable
 * on the database from SessionDbHelper, each wrapped in a RetryExecutor whose execute() logs and
 * rethrows failures.
 */
package jp.evvetro.android.obfuscated.dbaccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.List;

import jp.evvetro.android.obfuscated.database.SessionDataTable;
import jp.evvetro.android.obfuscated.dbhelper.SessionDbHelper;
import jp.evvetro.android.obfuscated.retry.RetryExecutor;
import jp.evvetro.android.obfuscated.model.SessionRecord;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * セッションレコードを操作するクラス
 */
public final class SessionDatabaseOps {
    /**
     * Returns null for a null context, a missing helper or a null executor result; otherwise it
     * returns the table's full list.
     */
    public static List<SessionRecord> loadSessions(final Context context) {
        if(context == null)
        {
            return null;
        }

        RetryExecutor<List<SessionRecord>> executor = new RetryExecutor<List<SessionRecord>>()
        {
            @Override
            public List<SessionRecord> execute()
            {
                List<SessionRecord> ret = null;
                try {
                    SessionDbHelper helper = SessionDbHelper.getInstance(context);
                    if (helper == null) {
                        return ret;
                    } else{
                        //セッションレコード取得
                        SQLiteDatabase db = helper.getReadableDatabase();
                        SessionDataTable table = new SessionDataTable(db);
                        ret = table.getAll();
                    }

                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
                return ret;
            }
        };
        return executor.executeWithRetry();
    }

    /**
     * Each pair goes to SessionDataTable.applySessionChanges as it is, and what its Boolean
     * selects is decided there.
     */
    public static boolean applySessionChanges(final Context context, final List<Pair<Boolean, SessionRecord>> pairs) {
        if(context == null)
        {
            return false;
        }
        // A null list is an error and returns false, while an empty list is a successful no-op
        // that returns true and never opens the database.
        if(pairs == null)
        {
            return false;
        }
        if(pairs.size() == 0)
        {
            return true;
        }
        RetryExecutor<Boolean> executor = new RetryExecutor<Boolean>()
        {
            @Override
            public Boolean execute()
            {
                try {
                    //セッションレコード更新
                    SessionDbHelper helper = SessionDbHelper.getInstance(context);
                    if (helper == null) {
                        return Boolean.FALSE;
                    } else{
                        SQLiteDatabase db = helper.getWritableDatabase();
                        SessionDataTable table = new SessionDataTable(db);
                        // The whole list goes in one call, and true depends only on that call
                        // returning without an exception.
                        table.applySessionChanges(pairs);
                    }

                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
                return Boolean.TRUE;
            }
        };
        Boolean response = executor.executeWithRetry();
        // A null executor result becomes false.
        return (null == response) ? false : response.booleanValue();
    }
}
