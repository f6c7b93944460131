/*
 * Records device locations in the tn_location table and reads them back, either as every row
 * stored before a given time or as the newest row for each provider. It also deletes rows older
 * than a given time. Each static method rejects a null context, takes the class-wide lock, opens a
 * fresh PPLoggerLocationDBHelper, runs one statement and closes the helper, and any cursor, in
 * finally. Errors go to PPLoggerErrorLogTask instead of being thrown: reads then return null,
 * while an empty table gives an empty list or map. getLocationValueBeforeDate and
 * delLocationListBeforeDate use the same condition on created, so calling both with one limit
 * reads and then removes the same rows.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

public class PPLoggerLocationDBUtil {

    /**
     * Serializes all methods of this class within the process. It is separate from the config
     * lock, so config and location calls can run at the same time.
     */
    private static final Object LOG_DB_SYNC_OBJ = new Object();
    
    /** 位置情報をセット */
    private static final String SET_LOCATION_VALUE_SQL = " INSERT OR REPLACE INTO tn_location(latitude,longitude,accuracy,provider,created) VALUES (?,?,?,?,?)";

    /** 指定日時以前の位置情報を取得 */
    private static final String GET_LOCATION_LIST_SQL = " SELECT id,latitude,longitude,accuracy,provider,created FROM tn_location WHERE created < ?";

    /** プロバイダ毎の位置情報を取得 */
    private static final String GET_LAST_LOCATION_LIST_SQL = " SELECT DISTINCT id,latitude,longitude,accuracy,provider,created,MAX(id) FROM tn_location GROUP BY provider";

    /** 指定日時以前の位置情報を削除 */
    private static final String DEL_LOC_LIST_SQL = " DELETE FROM tn_location WHERE created < ?";
  
    
	/**
	 * 位置情報をセットする
     * @param context Context
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @param accuracy 精度
	 * @param provider センサ種類
	 * @param created 記録日時
	 */
	public static void setLocationValue(final Context context,final double latitude,final double longitude, final double accuracy, final String provider, final long created) {
	    // A null provider is refused, so every row written here has a provider, which
	    // getLastLocationDBEntityHash uses as its map key. The coordinates are primitives and need
	    // no check.
	    if(context == null || provider == null) {
	        return;
	    }
	    
	    synchronized(LOG_DB_SYNC_OBJ) {
	        PPLoggerLocationDBHelper dbHelper = null;
	        try {
	            dbHelper = new PPLoggerLocationDBHelper(context);
	            
	            SQLiteDatabase db = dbHelper.getWritableDatabase();

	            // Values are bound as objects, which keeps the doubles and the long timestamp out
	            // of the SQL text.
	            db.execSQL(SET_LOCATION_VALUE_SQL, new Object[]{latitude, longitude, accuracy, provider, created});

	        } catch (Exception e) {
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
	 * 日時で位置情報を取得
	 * 
	 * 指定日時以前の情報を取得する。
	 * 
	 * @param context Context
	 * @param limitDate 取得制限日
	 * @return 位置情報List
	 */
	public static List<LocationDBEntity> getLocationValueBeforeDate(final Context context,final long limitDate) {
	    // A null context gives null; a limit earlier than every stored row gives an empty list.
	    if(context == null) {
            return null;
        }
	    synchronized(LOG_DB_SYNC_OBJ) {
            PPLoggerLocationDBHelper dbHelper = null;
            Cursor cursor = null;
            try {
                dbHelper = new PPLoggerLocationDBHelper(context);
                
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
                // The limit is bound as its decimal string. The comparison is strict, so a row
                // whose created equals limitDate is left out.
                cursor = db.rawQuery(GET_LOCATION_LIST_SQL, new String[] { String.valueOf(limitDate) });
                
                List<LocationDBEntity> result = new ArrayList<LocationDBEntity>();
                
                // Indexes are looked up once, by the helper's column constants, before the loop.
                // Reordering the SELECT list therefore does not break the reads below.
                int idIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_ID);
                int latitudeIndex  = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_LATITUDE);
                int longitudeIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_LONGITUDE);
                int accuracyIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_ACCURACY);
                int providerIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_PROVIDER);
                int createdIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_CREATED);
                
                if(cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(idIndex);
                        double latitude = cursor.getDouble(latitudeIndex);
                        double longitude = cursor.getDouble(longitudeIndex);
                        double accuracy = cursor.getDouble(accuracyIndex);
                        String provider = cursor.getString(providerIndex);
                        // created is read back as a long, matching the long passed to
                        // setLocationValue.
                        long created = cursor.getLong(createdIndex);
                        
                        LocationDBEntity entity = new LocationDBEntity();
                        entity.id = id;
                        entity.latitude = latitude;
                        entity.longitude = longitude;
                        entity.accuracy = accuracy;
                        entity.provider = provider;
                        entity.created = created;
                        
                        result.add(entity);
                        
                    } while (cursor.moveToNext());
                }
                
                return result;
            } catch(Exception e) {
                // Errorログ出力
                PPLoggerErrorLogTask.generateErrorLog(context, 
                                ExceptionConverter.wrap(e));
            } finally {
                try {
                    if(cursor != null) {
                        cursor.close();
                    }
                    if(dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    // 無処理
                }
            }
            
            // Reached only when the query or a read failed, since success returns inside the try.
            return null;
        }
    }
	
	
	/**
	 * LastLocationDBEntityのHashを取得
	 * @param context Context
	 * @return プロバイダをキーとした位置情報Hash
	 */
	public static HashMap<String,LocationDBEntity> getLastLocationDBEntityHash(final Context context) {
	    if(context == null) {
            return null;
        }
	    synchronized(LOG_DB_SYNC_OBJ) {
            PPLoggerLocationDBHelper dbHelper = null;
            Cursor cursor = null;
            try {
                dbHelper = new PPLoggerLocationDBHelper(context);
                
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
                // GROUP BY provider gives one row per provider; with MAX(id) SQLite takes the other
                // columns from the row of that id, the newest one stored.
                cursor = db.rawQuery(GET_LAST_LOCATION_LIST_SQL, null);
                
                // Keyed by provider. GROUP BY gives one row per provider, so no entry is
                // overwritten.
                HashMap<String, LocationDBEntity> result = new HashMap<String, LocationDBEntity>();
                
                // The extra MAX(id) column is never read. Columns are picked by name, so it does
                // not shift these indexes.
                int idIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_ID);
                int latitudeIndex  = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_LATITUDE);
                int longitudeIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_LONGITUDE);
                int accuracyIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_ACCURACY);
                int providerIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_PROVIDER);
                int createdIndex = cursor.getColumnIndex(PPLoggerLocationDBHelper.TNC_CREATED);
                
                if(cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(idIndex);
                        double latitude = cursor.getDouble(latitudeIndex);
                        double longitude = cursor.getDouble(longitudeIndex);
                        double accuracy = cursor.getDouble(accuracyIndex);
                        String provider = cursor.getString(providerIndex);
                        long created = cursor.getLong(createdIndex);
                        
                        LocationDBEntity entity = new LocationDBEntity();
                        entity.id = id;
                        entity.latitude = latitude;
                        entity.longitude = longitude;
                        entity.accuracy = accuracy;
                        entity.provider = provider;
                        entity.created = created;
                        
                        // For example, with rows id 1 gps, id 2 network and id 3 gps, the map ends
                        // up holding gps mapped to row 3 and network mapped to row 2.
                        result.put(entity.provider, entity);
                        
                    } while (cursor.moveToNext());
                }
                
                return result;
            } catch(Exception e) {
                // Errorログ出力
                PPLoggerErrorLogTask.generateErrorLog(context, 
                                ExceptionConverter.wrap(e));
            } finally {
                try {
                    if(cursor != null) {
                        cursor.close();
                    }
                    if(dbHelper != null) {
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    // 無処理
                }
            }
            
            // Reached only when the query or a read failed; an empty table returns an empty map
            // from the try instead.
            return null;
        }
	}
	
	  
    /**
     * 指定時点以前の位置情報を削除
     * 
     * @param context Context 
     * @param limitDate 　制限日時
     */
    public static void delLocationListBeforeDate(final Context context,long limitDate) {
        // A null context makes the call a silent no-op.
        if(context == null) {
            return;
        }

        synchronized(LOG_DB_SYNC_OBJ) {
            PPLoggerLocationDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerLocationDBHelper(context);
                
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                
                // Same condition as getLocationValueBeforeDate. With one limitDate this removes
                // the rows that call returned, plus any matching row stored between the two calls,
                // since each call takes the lock separately.
                db.execSQL(DEL_LOC_LIST_SQL, new String[] { String.valueOf(limitDate) });
                
                return;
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
	  
	/** 位置情報DTO */
	public static class LocationDBEntity {
	    /** id */
	    public long id;
	    
	    /** 緯度 */
	    public double latitude;
	    
	    /** 経度 */
	    public double longitude;
	    
	    /** 精度 */
	    public double accuracy;
	    
	    /** センサ */
	    public String provider;
	    
	    /** 作成日時 */
	    public long created;

        /**
         * Builds one line for log output, such as "id:3 latitude:35.0 longitude:139.0
         * accuracy:10.0 provider:gps created:1000".
         */
        @Override
        public String toString() {
            StringBuilder detail = new StringBuilder();
            
            detail.append("id:")
            .append(id)
            .append(" latitude:")
            .append(latitude)
            .append(" longitude:")
            .append(longitude)
            .append(" accuracy:")
            .append(accuracy)
            .append(" provider:")
            .append(provider)
            .append(" created:")
            .append(created);
            
            return detail.toString();
        }
	    
	}
}
