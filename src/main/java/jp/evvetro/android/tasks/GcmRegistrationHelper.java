/*
 * Registers the app for push messages under a comma-joined list of sender IDs. registerGcm reads a
 * stored receiver map and hands its keys to registerGcmSenders. registerGcmSenders first calls
 * isGcmAvailable, which checks the required permissions and then Google Play Services
 * availability, and it stops with a warning if that check fails. The SDK's own sender ID goes
 * first only when four stored notification flags allow it, and the caller's IDs follow. No
 * registration call is made when the joined string ends up empty.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Set;

import jp.evvetro.android.notification.time.PPTimeNotificationReceiver;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.gcm.GcmRegistrar;
import jp.evvetro.android.obfuscated.gcm.ReceiverRegistry;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * GCM 登録ヘルパー。
 * 必要なパーミッションと GooglePlayServices の利用可否を確認し、
 * sender ID をカンマ区切りで組み立てて GCM に登録する。
 */
public final class GcmRegistrationHelper {

    /**
     * GCM への登録処理。
     * 保存済みのレシーバーマップのキーを sender ID として登録する。
     *
     * @param context アプリケーションコンテキスト
     */
    public static void registerGcm(Context context) {
        // The map is a raw HashMap whose keys are used as sender IDs. A null map is handled like
        // an empty set, so only the SDK sender ID can still be registered.
        HashMap receiverMap = ReceiverRegistry.loadReceiverMap(context);
        if (receiverMap != null) {
            Set<String> senderIds = receiverMap.keySet();
            registerGcmSenders(context, senderIds);
        } else {
            registerGcmSenders(context, null);
        }
    }

    /**
     * 指定した sender ID セットで GCM に登録する。
     * sender ID 文字列をカンマ区切りで組み立て、空でなければ登録する。
     *
     * @param context   アプリケーションコンテキスト
     * @param senderIds 登録対象の sender ID セット
     */
    public static void registerGcmSenders(Context context, Set<String> senderIds) {
        if (!isGcmAvailable(context)) {
            Logger.logWarning();
            return;
        }

        // The builder is filled in order: the SDK ID when enabled, then each non-null key. For
        // example, with the flags on and keys {a, b}, the result is "<SDK ID>,a,b"; with the flags
        // off it is "a,b". The order of the keys follows the iteration order of the set.
        StringBuilder regIdList = new StringBuilder();
        // 通知条件が揃っている場合は SDK の sender ID を先頭に追加する
        if (PermissionFlags.isServiceStarted(context)
                && SettingsStore.getActiveNotification(context)
                && !PermissionFlags.isRemoteStopPpsdk(context)
                && !AppMetaData.isDisuseGcmFlag(context)) {
            regIdList.append(PPTimeNotificationReceiver.PP_GCM_SENDER_ID);
        }
        if (senderIds != null) {
            for (String id : senderIds) {
                // A HashMap may hold a null key, and it is skipped here rather than appended as
                // the text "null".
                if (id == null) continue;
                // A comma is written only when something already precedes this ID, so the string
                // never starts with a comma when the SDK ID was left out.
                if (0 < regIdList.length()) {
                    regIdList.append(",");
                }
                regIdList.append(id);
            }
        }

        String regIds = regIdList.toString();
        // With the flags off and no usable keys the string is empty, and GcmRegistrar.register is
        // not called at all.
        if (0 < regIds.length()) {
            GcmRegistrar.register(context, regIds);
        }
   }

    /**
     * GCM が利用可能かを確認する。
     * 必要なパーミッションの取得と GooglePlayServices の利用可否を確認する。
     *
     * @param context アプリケーションコンテキスト
     * @return GCM 利用可能なら true
     */
    private static boolean isGcmAvailable(Context context) {
        String packageName = context.getPackageName();
        // The C2D_MESSAGE permission name is derived from this app's own package name, so it
        // differs per application.
        String c2dmPermission = packageName + ".permission.C2D_MESSAGE";
        String receivePermission = "com.google.android.c2dm.permission.RECEIVE";

        // パーミッションの取得確認
        boolean hasPermission = false;
        // On API 15 (Ice Cream Sandwich MR1) and below, GET_ACCOUNTS is also required. Newer
        // versions check only INTERNET and the two messaging permissions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            hasPermission = DeviceInfo.hasPermission(context, android.Manifest.permission.GET_ACCOUNTS)
                    && DeviceInfo.hasPermission(context, android.Manifest.permission.INTERNET)
                    && DeviceInfo.hasPermission(context, c2dmPermission)
                    && DeviceInfo.hasPermission(context, receivePermission);
        } else {
            hasPermission = DeviceInfo.hasPermission(context, android.Manifest.permission.INTERNET)
                    && DeviceInfo.hasPermission(context, c2dmPermission)
                    && DeviceInfo.hasPermission(context, receivePermission);
        }
        // A single missing permission returns false before Play Services is queried.
        if (!hasPermission) {
            return false;
        }
        // GoogleService が接続可能か
        try {
            // Any result other than SUCCESS falls through to return false.
            int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (ConnectionResult.SUCCESS == available) {
                return true;
            }
        } catch (Exception e) {
            // An exception thrown by the availability check is reported and logged, then treated
            // as unavailable rather than propagated.
            ErrorReporter.reportError(context, ExceptionConverter.wrap(e));
            Logger.logError();
        }
        return false;
    }
}
