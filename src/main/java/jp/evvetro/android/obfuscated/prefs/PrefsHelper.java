/*
 * Wraps SharedPreferences in static typed getters and setters addressed by a file name and a key,
 * with all files opened in MODE_PRIVATE. Every method except removeKey first checks that context
 * is non-null and that file and key are non-empty. When the check fails, setters do nothing and
 * getters return null, false, 0 or the given default. Writes use commit, so each setter blocks
 * until the value is persisted.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences access helper.
 */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    /**
     * The boolean result of commit is ignored, so the caller is not told when a write fails.
     */
    public static void putString(final Context context, final String file, final String key, final String value) {
        if (null != context && !TextUtils.isEmpty(file) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Returns null both when the key is absent and when the arguments fail the check, so callers
     * cannot tell these cases apart.
     */
    public static String getString(final Context context, final String file, final String key) {
        String retValue = null;
        if (null != context && !TextUtils.isEmpty(file) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            retValue = pref.getString(key, null);
        }
        return retValue;
    }

    public static void putBoolean(final Context context, final String file, final String key, final boolean value) {
        if (null != context && !TextUtils.isEmpty(file) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * Defaults to false. A flag that must default to true needs its own read, as
     * AppConfigStore.isGeoareaPolygonEnabled does.
     */
    public static boolean getBoolean(final Context context, final String file, final String key) {
        boolean retValue = false;
        if (null != context && !TextUtils.isEmpty(file) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            retValue = pref.getBoolean(key, false);
        }
        return retValue;
    }

    public static void putLong(final Context context, final String file, final String key, final long value) {
        if (null != context && !TextUtils.isEmpty(file) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }

    /**
     * An absent key gives 0, which looks the same as a stored 0.
     */
    public static long getLong(final Context context, final String file, final String key) {
        long retValue = 0;
        if (null != context && !TextUtils.isEmpty(file) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            retValue = pref.getLong(key, 0);
        }
        return retValue;
    }

    public static void putInt(final Context context, final String file, final String key, final int value) {
        if (null != context && !TextUtils.isEmpty(file) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**
     * Returns the stored int, or defaultValue when the key is absent or the arguments are invalid.
     */
    public static int getInt(final Context context, final String file, final String key, final int defaultValue) {
        int retValue = defaultValue;
        if (null != context && !TextUtils.isEmpty(file) && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            retValue = pref.getInt(key, defaultValue);
        }
        return retValue;
    }

    /**
     * Only context and key are checked here, and file is passed to getSharedPreferences as given.
     */
    public static void removeKey(final Context context, final String file, final String key) {
        if (null != context && !TextUtils.isEmpty(key)) {
            SharedPreferences pref = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key);
            editor.commit();
        }
    }

}
