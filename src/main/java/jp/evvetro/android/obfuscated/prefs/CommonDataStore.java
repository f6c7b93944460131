/*
 * Stores shared string values and a device UUID in preferences. The UUID is written through
 * encodeUuid and read back through decodeUuid, which reverse each other on the first hex digit
 * only. The UUID lives in the "tccm.cfg" file, while common data and the GCM registration id share
 * "pp_common_data".
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;
import android.text.TextUtils;

/**
 * Common data and UUID preference store.
 */
public final class CommonDataStore {

    private CommonDataStore() {
    }

    public static void saveCommonData(final Context context, final String key, final String value) {
        PrefsHelper.putString(context, "pp_common_data", key, value);
    }

    /**
     * If encodeUuid fails on an empty string or a non-hex first character, null is passed to
     * putString for the key.
     */
    public static void saveUuid(final Context context, final String value) {
        PrefsHelper.putString(context, "tccm.cfg", "uuid", encodeUuid(value));
    }

    public static String getUuid(final Context context) {
        String uuid = PrefsHelper.getString(context, "tccm.cfg", "uuid");

        // A missing or empty value skips decoding and is returned as read, so an absent UUID comes
        // back null.
        if (!TextUtils.isEmpty(uuid)) {
            uuid = decodeUuid(uuid);
        }

        return uuid;
    }

    /**
     * Shifts the first hex digit up by 7 modulo 16 and keeps the rest. For example, "0f.." becomes
     * "7f.." and "a1.." becomes "11..". toHexString emits lowercase, so an uppercase first digit
     * comes back lowercase. Returns null for an empty string or a non-hex first character.
     */
    private static String encodeUuid(final String uuid) {
        String ret = null;
        try {
            int top = Integer.parseInt(uuid.substring(0, 1), 16);
            top = (top + 7) & 0x0f;

            ret = Integer.toHexString(top) + uuid.substring(1);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
        }
        return ret;
    }

    /**
     * Inverse of encodeUuid: (1 - 7) & 0x0f = 10, so "11.." decodes to "a1..". The mask turns a
     * negative difference back into 0..15.
     */
    private static String decodeUuid(final String uuid) {
        String ret = null;
        try {
            int top = Integer.parseInt(uuid.substring(0, 1), 16);
            top = (top - 7) & 0x0f;

            ret = Integer.toHexString(top) + uuid.substring(1);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
        }
        return ret;
    }

    public static void saveGcmRegistrationId(final Context context, final String value) {
        // A null context is ignored here, and also in putString.
        if (null == context) {
            return;
        }
        PrefsHelper.putString(context, "pp_common_data", "gcm_registration_id", value);
    }

    public static String getGcmRegistrationId(final Context context) {
        return PrefsHelper.getString(context, "pp_common_data", "gcm_registration_id");
    }

}
