package jp.evvetro.android.obfuscated.helper;

import android.content.Context;
import android.content.SharedPreferences;

/** Helper for reading conversion-sent preferences from the shared preferences file. */
public final class ConversionPrefs {

    /** Returns true if a conversion has been successfully sent. */
    public static boolean isConversionSent(Context context) {
        // The preferences file name and key are fixed strings shared with whatever writes them;
        // renaming either here reads a different entry and returns the false default.
        SharedPreferences prefs = context.getSharedPreferences(
                "pp_ad_manager.cfg", Context.MODE_PRIVATE);
        // A missing key counts as not sent.
        return prefs.getBoolean("pp_is_sent_conversion_correct", false);
    }
}
