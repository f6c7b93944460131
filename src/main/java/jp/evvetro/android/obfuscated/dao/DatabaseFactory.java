/*
 * Hands out data-access stores over the geo-area SQLite database, each wrapping either the
 * writable or the readable SQLiteDatabase of the shared GeoAreaDatabaseHelper singleton. Every
 * getter goes through getGeoAreaHelper, so all stores made here work against one helper and one
 * database file. When no helper can be obtained the getters return null instead of throwing, so
 * every caller has to check the result before use.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.obfuscated.database.GeoAreaDao;
import jp.evvetro.android.obfuscated.database.GeoAreaLocationStore;
import jp.evvetro.android.obfuscated.database.GeoAreaTagStore;
import jp.evvetro.android.obfuscated.dbhelper.GeoAreaDatabaseHelper;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.provider.RegionProvider;
import jp.evvetro.android.obfuscated.provider.TagProvider;
import jp.evvetro.android.obfuscated.util.Logger;

public final class DatabaseFactory {

    /**
     * getWritableDatabase opens the file on first use and runs the helper's onCreate when the file
     * has no schema yet; an exception from that open is not caught here and reaches the caller.
     */
    public static RegionProvider getWritableGeoAreaLocationDao(Context context) {
        SQLiteOpenHelper helper = getGeoAreaHelper(context);
        RegionProvider dao = null;
        if (helper != null) {
            dao = new GeoAreaLocationStore(helper.getWritableDatabase());
        }

        return dao;
    }

    /**
     * Same as the writable getter but wraps getReadableDatabase; it returns null under the same
     * condition, when no helper is available.
     */
    public static RegionProvider getReadableGeoAreaLocationDao(Context context) {
        SQLiteOpenHelper helper = getGeoAreaHelper(context);
        RegionProvider dao = null;
        if (helper != null) {
            dao = new GeoAreaLocationStore(helper.getReadableDatabase());
        }
        return dao;
    }

    /**
     * Returns a GeoAreaDao typed as GeoAreaProvider; callers get null if the
     * helper is missing.
     */
    public static GeoAreaProvider getWritableGeoAreaDao(Context context) {
        SQLiteOpenHelper helper = getGeoAreaHelper(context);
        GeoAreaProvider dao = null;
        if (helper != null) {
            dao = new GeoAreaDao(helper.getWritableDatabase());
        }
        return dao;
    }

    public static GeoAreaProvider getReadableGeoAreaDao(Context context) {
        SQLiteOpenHelper helper = getGeoAreaHelper(context);
        GeoAreaProvider dao = null;
        if (helper != null) {
            dao = new GeoAreaDao(helper.getReadableDatabase());
        }
        return dao;
    }

    public static TagProvider getWritableGeoAreaTagDao(Context context) {
        SQLiteOpenHelper helper = getGeoAreaHelper(context);
        TagProvider dao = null;
        if (helper != null) {
            dao = new GeoAreaTagStore(helper.getWritableDatabase());
        }
        return dao;
    }

    public static TagProvider getReadableGeoAreaTagDao(Context context) {
        SQLiteOpenHelper helper = getGeoAreaHelper(context);
        TagProvider dao = null;
        if (helper != null) {
            dao = new GeoAreaTagStore(helper.getReadableDatabase());
        }
        return dao;
    }

    /**
     * Yields null both when getInstance throws, which is only logged, and when getInstance itself
     * returns null because the database directory could not be created; the public getters test
     * for exactly that null.
     */
    private static SQLiteOpenHelper getGeoAreaHelper(Context context) {
        GeoAreaDatabaseHelper helper = null;
        try {
            helper = GeoAreaDatabaseHelper.getInstance(context);
        } catch (Exception e) {
            Logger.warn();
        }
        return helper;
    }
}
