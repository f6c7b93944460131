/*
 * Reports an SDK exception together with a snapshot of device state: location, Bluetooth and Wi-Fi
 * status, the push setting, which SDK features are started, the network type and storage. Each
 * state helper returns a string flag. The flag falls back to "0" when the context is null, a
 * required permission is missing or the lookup inside its try block throws. The error fields come
 * from the SdkException plus an optional extra message. Error helpers that can yield null are
 * wrapped in emptyIfNull, so those parameters are sent as empty values.
 */
package jp.evvetro.android.obfuscated.network;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.common.StorageStats;
import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.NetworkHelper;

public final class ErrorEvent extends BaseEvent {
    /**
     * May be null; every error-field helper then returns null.
     */
    private final SdkException throwable;
    /**
     * Extra text joined to the exception message; it is null with the two-argument constructor.
     */
    private final String message;

    public ErrorEvent(Context context, SdkException e) {
        super(context);
        throwable = e;
        message = null;
    }

    public ErrorEvent(Context context, SdkException e, String msg) {
        super(context);
        throwable = e;
        message = msg;
    }

    @Override
    protected final String getType() {
        return "error";
    }

    /**
     * Each state value is read here, on the first getUrl call, so it reflects the device at that
     * moment rather than at construction.
     */
    @Override
    protected final void buildParams() {
        uriBuilder.appendQueryParameter("cp_tccm", getVersionCode());
        uriBuilder.appendQueryParameter("cp_act", "ppm2_error");
        uriBuilder.appendQueryParameter("cp_loc_pm", getLocationState());
        uriBuilder.appendQueryParameter("cp_sdk_push_pm", getPushState());
        uriBuilder.appendQueryParameter("cp_bl_pm", getBluetoothState());
        uriBuilder.appendQueryParameter("cp_wf_pm", getWifiState());
        uriBuilder.appendQueryParameter("sdk_started", getSdkStarted());
        uriBuilder.appendQueryParameter("beacon_started", getBeaconStarted());
        uriBuilder.appendQueryParameter("geoarea_started", getGeoareaStarted());
        uriBuilder.appendQueryParameter("wifi_started", getWifiStarted());
        uriBuilder.appendQueryParameter("network_state", getNetworkState());
        uriBuilder.appendQueryParameter("total_storage_capacity", getTotalStorage());
        uriBuilder.appendQueryParameter("free_storage_capacity", getFreeStorage());
        uriBuilder.appendQueryParameter("stack_trace", emptyIfNull(getStackTraceText()));
        uriBuilder.appendQueryParameter("error_code", emptyIfNull(getErrorCode()));
        uriBuilder.appendQueryParameter("error_name", emptyIfNull(getErrorName()));
        uriBuilder.appendQueryParameter("error_message", emptyIfNull(getErrorMessage()));
        // Sent as a constant zero by this class.
        uriBuilder.appendQueryParameter("duplicate_count", "0");
    }

    /**
     * Yields "0" with no context, with neither location permission, or when the provider check
     * throws. It yields "2" when both the network and GPS providers are off and "3" when at least
     * one is on; for example, GPS on with network off gives "3".
     */
    protected final String getLocationState() {
        String result = "0";
        if (null == context) {
            return result;
        }
        if (DeviceInfo.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                || DeviceInfo.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isNetworkProviderEnable = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean isGPSProviderEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isNetworkProviderEnable && !isGPSProviderEnable) {
                    result = "2";
                } else {
                    result = "3";
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * There is no null-context check here. A failure in the settings lookup is caught and leaves
     * "0"; otherwise the result is "1" when notifications are active.
     */
    protected final String getPushState() {
        String result = "0";
        try {
            if (SettingsStore.getActiveNotification(context)) {
                result = "1";
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Requires both BLUETOOTH and BLUETOOTH_ADMIN. The result is "1" only when the default adapter
     * exists and is enabled, and "0" in every other case, including an exception.
     */
    protected final String getBluetoothState() {
        String result = "0";
        if (null == context) {
            return result;
        }
        try {
            // バージョンコードが443未満の場合は判定しない
            if (DeviceInfo.getOsVersionCode() < 443) {
                return result;
            }
            if (DeviceInfo.hasPermission(context, "android.permission.BLUETOOTH")
                    && DeviceInfo.hasPermission(context, "android.permission.BLUETOOTH_ADMIN")) {
                BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                if (null != bluetooth) {
                    if (bluetooth.isEnabled()) {
                        result = "1";
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Needs both Wi-Fi permissions; the result is "1" only when the Wi-Fi manager exists and
     * reports Wi-Fi enabled.
     */
    protected final String getWifiState() {
        String result = "0";
        if (null == context) {
            return result;
        }
        if (DeviceInfo.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")
                && DeviceInfo.hasPermission(context, "android.permission.CHANGE_WIFI_STATE")) {
            try {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (null != manager) {
                    if (manager.isWifiEnabled()) {
                        result = "1";
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Like the three helpers after it, reads a started flag and maps true to "1". Anything else,
     * including a null context or an exception, gives "0".
     */
    protected final String getSdkStarted() {
        String result = "0";
        if (null == context) {
            return result;
        }
        try {
            if (PermissionFlags.isServiceStarted(context)) {
                result = "1";
            }
        } catch (Exception e) {
        }
        return result;
    }

    protected final String getBeaconStarted() {
        String result = "0";
        if (null == context) {
            return result;
        }
        try {
            if (PermissionFlags.isBeaconStarted(context)) {
                result = "1";
            }
        } catch (Exception e) {
        }
        return result;
    }

    protected final String getGeoareaStarted() {
        String result = "0";
        if (null == context) {
            return result;
        }
        try {
            if (PermissionFlags.isGeoareaStarted(context)) {
                result = "1";
            }
        } catch (Exception e) {
        }
        return result;
    }

    protected final String getWifiStarted() {
        String result = "0";
        if (null == context) {
            return result;
        }
        try {
            if (PermissionFlags.isWifiStarted(context)) {
                result = "1";
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Passes the integer network type from NetworkHelper through as text. "0" is also returned
     * when the context is null or the lookup throws.
     */
    protected final String getNetworkState() {
        String result = "0";
        if (null == context) {
            return result;
        }
        try {
            int connection = NetworkHelper.getNetworkType(context);
            result = String.valueOf(connection);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns null if the size query throws.
     */
    protected static String getTotalStorage() {
        String result = null;
        try {
            long storage = StorageStats.getTotalKb();
            result = String.valueOf(storage);
        } catch (Exception ignored) {
        }
        return result;
    }

    protected static String getFreeStorage() {
        String result = null;
        try {
            long storage = StorageStats.getAvailableKb();
            result = String.valueOf(storage);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Starts with the exception class name, then adds each non-null frame preceded by the literal
     * characters %2d. For example, class X with frames a and b gives X%2da%2db. Returns null when
     * there is no exception or no stack trace array.
     */
    protected final String getStackTraceText() {
        if (null == throwable || null == throwable.getStackTrace()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        sb.append(throwable.getClassName());
        for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
            if (null != stackTraceElement) {
                sb.append("%2d");
                sb.append(stackTraceElement.toString());
            }
        }
        return sb.toString();
    }

    /**
     * The exception's numeric code as text; null only when there is no exception.
     */
    protected final String getErrorCode() {
        if (null == throwable)
            return null;
        return String.valueOf(throwable.getCode());
    }

    protected final String getErrorName() {
        if (null == throwable || null == throwable.getClassName())
            return null;
        return throwable.getClassName();
    }

    /**
     * With exception message boom and extra text ctx, the result is boom, a newline, then ctx.
     * With a null exception message it is a newline followed by ctx. Without extra text, the
     * exception message is returned as it is, possibly null.
     */
    protected final String getErrorMessage() {
        if (null == throwable)
            return null;

        // The extra message goes on a new line after the exception message, which may be null.
        if (null != message) {
            StringBuilder sb = new StringBuilder(emptyIfNull(throwable.getMessage()));
            sb.append("\n");
            sb.append(message);
            return sb.toString();
        }
        return throwable.getMessage();
    }
}
