/*
 * Holds service, feature-start, remote-stop, permission and negative-off flags as booleans in the
 * "pp_permission_data" preferences file. Every getter goes through PrefsHelper.getBoolean, so an
 * unset flag or a null context reads as false. The beacon, geoarea and wifi start flags can only
 * be cleared here, while the service flag and the permission flags can be set either way. The
 * remote-stop flags and the error-log flag are only read in this class.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * Permission and start/stop flag preference store.
 */
public final class PermissionFlags {

    private PermissionFlags() {
    }

    /**
     * This setter and isServiceStarted share pp_service_start_flag. A write with a null context is
     * dropped by PrefsHelper, so the previous value stays.
     */
    public static void setServiceStartFlag(final Context context, final boolean value) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_service_start_flag", value);
    }

    public static boolean isServiceStarted(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_service_start_flag");
    }

    /**
     * Writes false instead of removing the key, so readers see false either way. The three clear
     * methods each touch only their own feature key.
     */
    public static void clearBeaconStartFlag(final Context context) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_beacon_start_flag", false);
    }

    public static boolean isBeaconStarted(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_beacon_start_flag");
    }

    public static void clearGeoareaStartFlag(final Context context) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_geoarea_start_flag", false);
    }

    public static boolean isGeoareaStarted(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_geoarea_start_flag");
    }

    public static void clearWifiStartFlag(final Context context) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_wifi_start_flag", false);
    }

    public static boolean isWifiStarted(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_wifi_start_flag");
    }

    /**
     * Reads false until something writes true under pp_error_log.
     */
    public static boolean hasErrorLog(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_error_log");
    }

    /**
     * Each of the four remote-stop readers uses its own key and defaults to false. A feature
     * therefore counts as not stopped until true is stored for it.
     */
    public static boolean isRemoteStopPpsdk(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_remote_stop_ppsdk_flag");
    }

    public static boolean isRemoteStopBeacon(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_remote_stop_beacon_flag");
    }

    public static boolean isRemoteStopGeoarea(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_remote_stop_geoarea_flag");
    }

    public static boolean isRemoteStopWifi(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_remote_stop_wifi_flag");
    }

    /**
     * Each feature has a setter and getter on one key. Each write is committed synchronously
     * through PrefsHelper before the call returns.
     */
    public static void setStartPermissionsPpsdk(final Context context, final boolean value) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_start_permissions_ppsdk_flag", value);
    }

    public static boolean isStartPermissionsPpsdk(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_start_permissions_ppsdk_flag");
    }

    public static void setStartPermissionsBeacon(final Context context, final boolean value) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_start_permissions_beacon_flag", value);
    }

    public static boolean isStartPermissionsBeacon(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_start_permissions_beacon_flag");
    }

    public static void setStartPermissionsGeoarea(final Context context, final boolean value) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_start_permissions_geoarea_flag", value);
    }

    public static boolean isStartPermissionsGeoarea(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_start_permissions_geoarea_flag");
    }

    public static void setStartPermissionsWifi(final Context context, final boolean value) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_start_permissions_wifi_flag", value);
    }

    public static boolean isStartPermissionsWifi(final Context context) {
        return PrefsHelper.getBoolean(context, "pp_permission_data", "pp_start_permissions_wifi_flag");
    }

    /**
     * Each of the three negative-off setters writes its own key. The value is committed before the
     * call returns, and a null context drops the write.
     */
    public static void setNegativeOffBeacon(final Context context, final boolean value) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_negative_off_beacon_flag", value);
    }

    public static void setNegativeOffGeoarea(final Context context, final boolean value) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_negative_off_geoarea_flag", value);
    }

    public static void setNegativeOffWifi(final Context context, final boolean value) {
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_negative_off_wifi_flag", value);
    }

}
