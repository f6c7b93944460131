/*
 * Stores string configuration values in the pp_logger_cfg table, grouped by a type, through a
 * helper opened fresh for each call. Every public method first rejects a null context and other
 * required arguments. It then takes the class-wide lock, opens the database, runs one SQL
 * statement or one transaction, and closes the helper in a finally block. Failures are not thrown
 * to the caller: they are handed to PPLoggerErrorLogTask and the method returns its fallback
 * (nothing, null or false). Because each call opens and closes its own helper, no database handle
 * is kept between calls.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

public class PPLoggerCfgDBUtil {

    /**
     * Single lock shared by all methods of this class, so reads and writes to the config database
     * run one at a time within the process. It does not cover PPLoggerLocationDBUtil, which has
     * its own lock.
     */
    private static final Object LOG_DB_SYNC_OBJ = new Object();
    
    /** Config値をセット */
    private static final String SET_CFG_VALUE_SQL = " INSERT OR REPLACE INTO pp_logger_cfg(type,key,value) VALUES (?,?,?)";

    /** Config値を取得 */
    private static final String GET_CFG_VALUE_SQL = " SELECT key,value FROM pp_logger_cfg WHERE " +
                                                    " type = ?";
    
    /** Config値を削除 */
    private static final String DELETE_CFG_VALUE_SQL = " DELETE FROM pp_logger_cfg WHERE key = ?";
    
    /** 全てのConfigを削除 */
    private static final String DELETE_ALL_SQL = " DELETE FROM pp_logger_cfg";
    
    /**
     * Config設定値をセット
     * 
     * @param type タイプ
     * @param key キー
     * @param value 値
     */
    public static void setCfgValue(Context context,String type,String key,String value) {
        // value is not checked here, so only context, type and key must be non-null. A missing one
        // makes the call a silent no-op.
        if(context == null || type == null || key == null) {
            return;
        }
        synchronized(LOG_DB_SYNC_OBJ) {
            PPLoggerCfgDBHelper dbHelper = null;
            try {
                // A new helper for each call; it is closed in the finally block, so no handle
                // outlives the lock.
                dbHelper = new PPLoggerCfgDBHelper(context);
                
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                
                db.execSQL(SET_CFG_VALUE_SQL, new String[]{type, key, value});
                
            } catch(Exception e) {
                // Errorログ出力
                PPLoggerErrorLogTask.generateErrorLog(context, 
                                ExceptionConverter.wrap(e));
                
            } finally {
                // Errors from close are swallowed, so they cannot escape the method after the
                // write has already run or been logged.
                try {
                    if(dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    // 無処理
                }
            }
        }
    }
    
    

    /**
     * Config設定値リストをセット
     * 
     * @param type タイプ
     * @param valueList 値List
     */
    public static void setCfgValueList(Context context,String type,List<Pair<String,String>> valueList) {
        // An empty list returns early, so no database is opened and no transaction is started.
        if(context == null || type == null || valueList == null || valueList.size() == 0) {
            return;
        }
        
        synchronized(LOG_DB_SYNC_OBJ) {
            PPLoggerCfgDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerCfgDBHelper(context);
                
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                
                // All pairs commit together: if any insert throws, setTransactionSuccessful is
                // skipped and endTransaction rolls the whole batch back. For example, with three
                // pairs where the second fails, none of the three is stored and the error is
                // logged.
                db.beginTransaction();
                try {
                    
                    // Every pair is stored under the same type; first is the key and second the
                    // value.
                    for(Pair<String,String> value : valueList) {
                        db.execSQL(SET_CFG_VALUE_SQL, new String[]{type, value.first, value.second});
                    }
                    
                    db.setTransactionSuccessful();
                } finally{
                    db.endTransaction();
                }
            } catch(Exception e) {
                // Errorログ出力
                PPLoggerErrorLogTask.generateErrorLog(context, 
                                ExceptionConverter.wrap(e));
                
            } finally {
                try {
                    if(dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    // 無処理
                }
            }
        }
    }

    
    
    /**
     * Config設定値リストをHash形式で取得
     * 
     * @param type タイプ
     * @return Config値Hash
     */
    public static HashMap<String,String> getCfgValueHash(Context context,String type) {
        // Bad input yields null, while a type with no rows yields an empty map, so callers can
        // tell the two apart.
        if(context == null || type == null) {
            return null;
        }
        
        synchronized(LOG_DB_SYNC_OBJ) {
            PPLoggerCfgDBHelper dbHelper = null;
            Cursor cursor = null;
            try {
                dbHelper = new PPLoggerCfgDBHelper(context);
                
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
                cursor = db.rawQuery(GET_CFG_VALUE_SQL
                                                , new String[]{type});
                
                HashMap<String,String> result = new HashMap<String,String>();
                
                // moveToFirst is false on an empty result, which skips the column lookup and
                // leaves the map empty.
                if(cursor.moveToFirst()) {
                    int keyColumnIndex = cursor.getColumnIndex("key");
                    int valueColumnIndex = cursor.getColumnIndex("value");
                    
                    do {
                        String key = cursor.getString(keyColumnIndex);
                        String value = cursor.getString(valueColumnIndex);
                        
                        // If two rows share a key, the row read later overwrites the earlier
                        // entry.
                        result.put(key, value);
                    } while (cursor.moveToNext());
                }
                
                return result;
            } catch(Exception e) {
                // Errorログ出力
                PPLoggerErrorLogTask.generateErrorLog(context, 
                                ExceptionConverter.wrap(e));
            } finally {
                try {
                    if(dbHelper != null) {
                        dbHelper.close();
                    }
                    if(cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    // 無処理
                }
            }
            
            // Reached only after an exception, since the try block returns the map on success.
            return null;
        }
    }
    
    /**
     * 全てのConfig設定値を削除
     * 
     * @param context Context
     */
    public static void deleteAll(Context context) {
        if(context == null) {
            return;
        }

       // Removes rows of every type in one statement.
       synchronized(LOG_DB_SYNC_OBJ) {
           PPLoggerCfgDBHelper dbHelper = null;
           try {
               dbHelper = new PPLoggerCfgDBHelper(context);
               
               SQLiteDatabase db = dbHelper.getWritableDatabase();
               
               db.execSQL(DELETE_ALL_SQL);
               
           } catch(Exception e) {
               // Errorログ出力
               PPLoggerErrorLogTask.generateErrorLog(context, 
                               ExceptionConverter.wrap(e));
               
           } finally {
               try {
                   if(dbHelper != null) {
                       dbHelper.close();
                   }
               } catch (Exception e) {
                   // 無処理
               }
           }
       }
    }
    
    /**
     * 指定Cfg値を削除
     * 
     * @param context Context
     * @param key Config Key
     * @return 成功可否
     */
    public static boolean deleteCfgValue(Context context, String key) {
        if(context == null) {
            return false;
        }
        
        // Starts true and turns false only when the delete throws, so a key that matches no row
        // still reports success.
        boolean result = true;
        synchronized(LOG_DB_SYNC_OBJ) {
            PPLoggerCfgDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerCfgDBHelper(context);
                
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                
                db.execSQL(DELETE_CFG_VALUE_SQL, new String[]{key});
                
            } catch (Exception e) {
                result = false;
                // Errorログ出力
                PPLoggerErrorLogTask.generateErrorLog(context, 
                                ExceptionConverter.wrap(e));
                
            } finally {
                try {
                    if(dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    // 無処理
                }
            }
        }
        
        
        return result;
    }
}
