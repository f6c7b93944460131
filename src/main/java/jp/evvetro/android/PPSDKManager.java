/*
 * Static entry point that forwards ad-service, beacon, Wi-Fi, geofence, tag, notification and
 * conversion calls to SdkManager and ConversionTracker, and reads stored state from
 * PermissionFlags, CommonDataStore and SettingsStore. The Activity overloads first check runtime
 * permissions on Android 6.0 (API 23) and later. If any permission is missing, they show the
 * system dialog and return without starting anything, so the app must call again after the user
 * responds. The Context overloads skip that check and start at once. Conversion validation
 * compares a token held in the "pp_ad_manager.cfg" preferences with the launch URL and records a
 * successful match there.
 */
package jp.evvetro.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.helper.ConversionPrefs;
import jp.evvetro.android.obfuscated.helper.StringUtil;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.sdkcontrol.ConversionTracker;
import jp.evvetro.android.obfuscated.sdkcontrol.SdkManager;
import jp.evvetro.android.obfuscated.util.Logger;

public final class PPSDKManager {

    /**
     * Request code used by the beacon, Wi-Fi and geofence Activity overloads when they ask for
     * fine location; the app gets it back in its permission result callback.
     */
    public static final int PERMISSION_LOCATION_REQUEST_CODE = 62301;
    /**
     * serviceStartWithAppId(Activity, ...) sends one combined request under this code, whether
     * that request holds storage, location or both, so the result handler must match this code for
     * both cases.
     */
    public static final int PERMISSION_STORAGE_REQUEST_CODE = 62302;

    /**
     * 広告配信の開始を行います。
     * @param activity Activity
     * @param appId アプリケーションID
     * @param ppSDKManagerListener リスナー
     *
     * @see PPSDKManagerListener
     */
    public static void serviceStartWithAppId(final Activity activity, final String appId, final PPSDKManagerListener ppSDKManagerListener) {
        // Obtained before the checks, but startSdk below runs only if no early return happens.
        final SdkManager sdkManager = SdkManager.getInstance();
        // The dialog path runs only while PermissionFlags reports the service as not started; once
        // it is started, a later call goes straight to startSdk without checking permissions
        // again.
        if (!PermissionFlags.isServiceStarted(activity.getApplicationContext())) {
            // Below API 23 permissions are granted at install time, so control falls through to
            // startSdk with no check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    int locationPermissionFlag;
                    int storagePermissionFlag;

                    // 外部ストレージに対するデバイス権限ダイアログを表示します。
                    List<String> missingPermissions = new ArrayList<String>();
                    // Only PERMISSION_DENIED adds the permission; a granted result leaves the list
                    // unchanged.
                    storagePermissionFlag = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (storagePermissionFlag == PackageManager.PERMISSION_DENIED) {
                        missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    // 位置情報を利用する場合はダイアログを表示します。
                    boolean isLocationSource = PPLogger.getDataSourceCfg(activity.getApplicationContext(), "location");
                    // Location is checked only when the "location" or "auto" data source is
                    // enabled in PPLogger's config; otherwise only storage can be requested.
                    if (isLocationSource || PPLogger.getDataSourceCfg(activity.getApplicationContext(), "auto")) {
                        locationPermissionFlag = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION);
                        if (locationPermissionFlag == PackageManager.PERMISSION_DENIED) {
                            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                    }

                    // Example: storage denied, "auto" enabled and location denied gives a
                    // two-element array and a single dialog; if both are granted the list is empty
                    // and startSdk runs.
                    if (missingPermissions.size() > 0) {
                        String[] permissions = missingPermissions.toArray(new String[0]);
                        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_STORAGE_REQUEST_CODE);
                        // Nothing is started here and the listener is not called; starting depends
                        // on the app calling this method again after the grant.
                        return;
                    }

                } catch (Exception e) {
                    e.getLocalizedMessage();
                    Logger.logException();
                }
            }
        }

        // The application context is passed rather than the Activity, so the SDK keeps no
        // reference to the Activity.
        sdkManager.startSdk(activity.getApplicationContext(), appId, ppSDKManagerListener);
    }

    /**
     * 広告配信の開始を行います。
     * @param context コンテキスト
     * @param appId アプリケーションID
     * @param ppSDKManagerListener リスナー
     *
     * @see PPSDKManagerListener
     */
    public static void serviceStartWithAppId(final Context context, final String appId, final PPSDKManagerListener ppSDKManagerListener) {
        // No permission check happens here; the caller must hold any permissions the SDK needs.
        SdkManager.getInstance().startSdk(context, appId, ppSDKManagerListener);
    }

    /**
     * 広告配信の終了を行います。
     * @param context コンテキスト
     */
    public static void serviceStop(final Context context) {
        SdkManager.getInstance().stopSdk(context);
    }

    /**
     * beacon検知を開始します。
     * @param activity Activity
     */
    public static void startBeaconDetection(final Activity activity) {
        // A null activity returns silently before any check or start.
        final SdkManager sdkManager = SdkManager.getInstance();
        if (activity == null) {
            return;
        }
        // Used both for the permission check and for the start call, so the scanner is given the
        // application context.
        final Context appContext = activity.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // 位置情報に対するデバイス権限ダイアログを表示します。
                int locationPermissionFlag = ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                // When fine location is denied, the dialog is shown under
                // PERMISSION_LOCATION_REQUEST_CODE and detection is not started; the app must call
                // again once permission is granted.
                if (locationPermissionFlag == PackageManager.PERMISSION_DENIED) {
                    String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
                    ActivityCompat.requestPermissions(activity, permissions, PERMISSION_LOCATION_REQUEST_CODE);
                    return;
                }
            } catch (Exception e) {
                // An exception while checking is logged and detection starts anyway.
                e.getLocalizedMessage();
                Logger.logException();
            }
        }
        // Reached when location is granted, below API 23, or after a failed check.
        sdkManager.startBeaconDetection(appContext);
    }

    /**
     * beacon検知を開始します。
     * @param context コンテキスト
     */
    public static void startBeaconDetection(final Context context) {
        // Starts directly with no permission check, unlike the Activity overload.
        SdkManager.getInstance().startBeaconDetection(context);
    }

    /**
     * beacon検知を終了します。
     * @param context コンテキスト
     */
    public static void stopBeaconDetection(final Context context) {
        SdkManager.getInstance().stopBeaconDetection(context);
    }

    /**
     * Wi-Fi検知を開始します。
     * @param activity Activity
     */
    public static void startWifiDetection(final Activity activity) {
        final SdkManager sdkManager = SdkManager.getInstance();
        // Same null guard and location-gated start as the beacon overload, ending in
        // startWifiScan.
        if (activity == null) {
            return;
        }
        final Context appContext = activity.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // 位置情報に対するデバイス権限ダイアログを表示します。
                int locationPermissionFlag = ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                // A denied location permission means a dialog and an early return, so no Wi-Fi
                // scan starts on this call.
                if (locationPermissionFlag == PackageManager.PERMISSION_DENIED) {
                    String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
                    ActivityCompat.requestPermissions(activity, permissions, PERMISSION_LOCATION_REQUEST_CODE);
                    return;
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.logException();
            }
        }
        sdkManager.startWifiScan(appContext);
    }

    /**
     * Wi-Fi検知を開始します。
     * @param context コンテキスト
     */
    public static void startWifiDetection(final Context context) {
        // No permission check; the scan starts right away.
        SdkManager.getInstance().startWifiScan(context);
    }

    /**
     * Wi-Fi検知を終了します。
     * @param context コンテキスト
     */
    public static void stopWifiDetection(final Context context) {
        SdkManager.getInstance().stopWifiScan(context);
    }

    /**
     * PPUUIDを取得します。
     * @param context コンテキスト
     * @return PPUUID
     */
    public static String getPPUUID(final Context context) {
        SdkManager.getInstance();
        // Returns the UUID kept in CommonDataStore; this method does not create one.
        return CommonDataStore.getUuid(context);
    }

    /**
     * Geoareaの監視を開始します。
     * @param activity Activity
     */
    public static void startGeofenceMonitoring(final Activity activity) {
        final SdkManager sdkManager = SdkManager.getInstance();
        // Same null guard and location-gated start as the beacon overload, ending in startGeoScan.
        if (activity == null) {
            return;
        }
        final Context appContext = activity.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // 位置情報に対するデバイス権限ダイアログを表示します。
                int locationPermissionFlag = ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                // A denied location permission means a dialog and an early return, so geo
                // monitoring does not start on this call.
                if (locationPermissionFlag == PackageManager.PERMISSION_DENIED) {
                    String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
                    ActivityCompat.requestPermissions(activity, permissions, PERMISSION_LOCATION_REQUEST_CODE);
                    return;
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.logException();
            }
        }
        sdkManager.startGeoScan(appContext);
    }

    /**
     * Geoareaの監視を開始します。
     * @param context コンテキスト
     */
    public static void startGeofenceMonitoring(final Context context) {
        // No permission check; monitoring starts right away.
        SdkManager.getInstance().startGeoScan(context);
    }

    /**
     * Geoareaの監視を終了します。<br>
     * @param context コンテキスト
     */
    public static void stopGeofenceMonitoring(final Context context) {
        SdkManager.getInstance().stopGeoScan(context);
    }

    /**
     * タグの通知を送信します。<br>
     * @param context コンテキスト
     * @param ppTagInf 送信するタグ
     * @param ppNotificationListener リスナー
     */
    public static void sendTagNotification(final Context context, final PPTagInf ppTagInf, final PPNotificationListener ppNotificationListener) {
        // The tag, context and listener are handed unchanged to SdkManager.startTagNotification.
        SdkManager.getInstance().startTagNotification(context, ppTagInf, ppNotificationListener);
    }

    /**
     * コールバックURLを指定してコンバージョンURLを開きます。<br>
     * @param context コンテキスト
     * @param callbackUrl コールバックURL
     * @return コンバージョン成功／失敗
     */
    public static boolean openConversionUrlWithCallbackUrl(final Context context, final String callbackUrl) {
        // null stands for no custom parameters; this variant calls openConversionUrl.
        return ConversionTracker.getInstance().openConversionUrl(context, callbackUrl, null);
    }

    /**
     * コールバックURLを指定してコンバージョンURLを一度だけ開きます。
     * @param context コンテキスト
     * @param callbackUrl コールバックURL
     * @return コンバージョン成功／失敗
     */
    public static boolean openConversionUrlOnceWithCallbackUrl(final Context context, final String callbackUrl) {
        // The "once" variants call sendConversion rather than openConversionUrl.
        return ConversionTracker.getInstance().sendConversion(context, callbackUrl, null);
    }

    /**
     * コールバックURLを指定してコンバージョンURLを取得します。<br>
     * @param context コンテキスト
     * @param callbackUrl コールバックURL
     * @return コンバージョンURL
     */
    public static String getConversionUrlWithCallbackUrl(final Context context, final String callbackUrl) {
        // Builds and returns the URL without opening it; null means no custom parameters.
        return ConversionTracker.getInstance().buildConversionUrl(context, callbackUrl, null);
    }

    /**
     * コールバックURLを指定してコンバージョンURLを開きます。<br>
     * 独自パラメータを付与することが可能です。<br>
     * @param context コンテキスト
     * @param callbackUrl コールバックURL
     * @param customParamDict 独自パラメータ
     * @return コンバージョン成功／失敗
     */
    public static boolean openConversionUrlWithCallbackUrl(final Context context, final String callbackUrl, final HashMap<String, String> customParamDict) {
        // The caller's map is passed through as is to openConversionUrl.
        return ConversionTracker.getInstance().openConversionUrl(context, callbackUrl, customParamDict);
    }

    /**
     * コールバックURLを指定してコンバージョンURLを一度だけ開きます。<br>
     * 独自パラメータを付与することが可能です。<br>
     * @param context コンテキスト
     * @param callbackUrl コールバックURL
     * @param customParamDict 独自パラメータ
     * @return コンバージョン成功／失敗
     */
    public static boolean openConversionUrlOnceWithCallbackUrl(final Context context, final String callbackUrl, final HashMap<String, String> customParamDict) {
        // Same as the two-argument form, but sendConversion also receives the custom parameters.
        return ConversionTracker.getInstance().sendConversion(context, callbackUrl, customParamDict);
    }

    /**
     * コールバックURLを指定してコンバージョンURLを取得します。<br>
     * 独自パラメータを付与することが可能です。<br>
     * @param context コンテキスト
     * @param callbackUrl コールバックURL
     * @param customParamDict 独自パラメータ
     * @return コンバージョンURL
     */
    public static String getConversionUrlWithCallbackUrl(final Context context, final String callbackUrl, final HashMap<String, String> customParamDict) {
        // The custom parameters are given to buildConversionUrl along with the callback URL.
        return ConversionTracker.getInstance().buildConversionUrl(context, callbackUrl, customParamDict);
    }

    /**
     * URLスキームで起動されたIntentを用いてコンバージョンを検証します。<br>
     * @param context コンテキスト
     * @param intent コンバージョンが発生したタイミングのIntent
     * @return コンバージョン成功／失敗
     */
    public static boolean validateConversionWithApplicationOpenUrl(final Context context, final Intent intent) {
        ConversionTracker.getInstance();
        // A null intent or an intent without a data URI always yields false.
        if (intent != null && null != intent.getData()) {
            // An already recorded conversion returns true before any token check, so repeated
            // launches keep returning true.
            if (ConversionPrefs.isConversionSent(context)) {
                return true;
            }
            // The file name and keys must match where the token is written.
            SharedPreferences sharedPreferences = context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE);
            // The default "" makes a missing key fall into the isEmpty check and return false.
            String token = sharedPreferences.getString("pp_latest_token_for_conversion", "");
            if (TextUtils.isEmpty(token)) {
                return false;
            }

            // クエリパラメータ "t" と保存済みトークンを変換した値を照合します。
            boolean isValid;
            // The URL's "t" parameter must equal the saved token after StringUtil.md5; the
            // raw token is never compared.
            String queryParameter = intent.getData().getQueryParameter("t");
            // A URL without a "t" query parameter is treated as invalid.
            if (queryParameter != null && token != null) {
                String encodedToken = StringUtil.md5(token);
                // A null hash result counts as a mismatch rather than throwing.
                isValid = encodedToken != null && encodedToken.equals(queryParameter);
            } else {
                isValid = false;
            }
            if (!isValid) {
                return false;
            }

            // Reached only after a match; writes the success flag into the same preferences file
            // the token came from.
            SharedPreferences.Editor editor = context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE).edit();
            editor.putBoolean("pp_is_sent_conversion_correct", true);
            // commit writes synchronously, so the flag is persisted before true is returned.
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * サービスの開始状態を返します。<br>
     * @param context コンテキスト
     * @return サービスの開始状態
     */
    public static boolean isServiceStarted(final Context context) {
        // Reports the stored service-started flag, not whether Android permissions are granted.
        return PermissionFlags.isServiceStarted(context);
    }

    /**
     * beacon検知の開始状態を返します。<br>
     * @param context コンテキスト
     * @return beacon検知の開始状態
     */
    public static boolean isBeaconStarted(final Context context) {
        // Reads the beacon-started flag kept by PermissionFlags.
        return PermissionFlags.isBeaconStarted(context);
    }

    /**
     * Geoareaの開始状態を返します。<br>
     * @param context コンテキスト
     * @return Geoareaの開始状態
     */
    public static boolean isGeoAreaStarted(final Context context) {
        // Reads the geoarea-started flag kept by PermissionFlags.
        return PermissionFlags.isGeoareaStarted(context);
    }

    /**
     * Wi-Fiの開始状態を返します。<br>
     * @param context コンテキスト
     * @return Wi-Fi検知の開始状態
     */
    public static boolean isWifiStarted(final Context context) {
        // Reads the Wi-Fi-started flag kept by PermissionFlags.
        return PermissionFlags.isWifiStarted(context);
    }

    /**
     * Wi-Fiに対するアプリケーション通知を呼び出します<br>
     * @param context コンテキスト
     * @param bssid BSSID
     * @param listener リスナー
     */
    public static void callNotificationForWifi(final Context context, final String bssid, final PPSDKManagerListener listener) {
        // The BSSID and listener are forwarded to startAppNotification with no validation here.
        SdkManager.getInstance().startAppNotification(context, bssid, listener);
    }

    /**
     * ユーザーがアプリケーション通知をクリックしてアプリを開いたことを計測します。
     * @param context コンテキスト
     * @param noticeId 通知ID
     * @param listener リスナー
     */
    public static void didClickUserAppNotification(final Context context, final String noticeId, final PPSDKClickUserAppNotificationListener listener) {
        // The notice ID and listener go straight to handleClickUserApp; results arrive through the
        // listener.
        SdkManager.getInstance().handleClickUserApp(context, noticeId, listener);
    }

    /**
     * 【GCM】プッシュ通知を受け取る senderId とイベントを受け取るレシーバークラスを登録します<br>
     * @param context コンテキスト
     * @param senderIdAndClassList senderId と レシーバークラス の組から構成される データ構造
     * @throws IllegalArgumentException 引数が不正な場合
     */
    public static void registerSenderIdOfGCM(@NonNull final Context context,
                                             @NonNull final HashMap<String, Class<? extends BroadcastReceiver>> senderIdAndClassList)
        throws IllegalArgumentException {
        // Argument checks and any IllegalArgumentException come from registerSenderIds.
        SdkManager.getInstance().registerSenderIds(context, senderIdAndClassList);
    }


    /**
     * 【GCM】登録した senderId の登録を解除します<br>
     * @param context コンテキスト
     * @param senderIdList senderIdList
     * @throws IllegalArgumentException 引数が不正な場合
     */
    public static void unregisterSenderIdOfGCM(@NonNull final Context context,
                                               @NonNull final List<String> senderIdList) throws IllegalArgumentException {
        // Unregistration calls unregisterSenderIds with the list of senderIds to remove.
        SdkManager.getInstance().unregisterSenderIds(context, senderIdList);
    }

    /**
     * 【GCMプッシュ通知用】登録トークンを取得します(id)。<br>
     * @param context コンテキスト
     * @return GCM登録トークン
     */
    public static String getDeviceToken(final Context context) {
        // Returns the GCM registration ID stored in CommonDataStore; no registration is triggered
        // here.
        return CommonDataStore.getGcmRegistrationId(context);
    }

    /**
     * 通知の設定状態を返します。<br>
     * @param context コンテキスト
     * @return 設定の状態
     */
    public static boolean isActiveNotification(final Context context) {
        // Returns the notification setting saved through SettingsStore.
        return SettingsStore.getActiveNotification(context);
    }
}
