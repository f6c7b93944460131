/*
 * Broadcasts geo-area enter ("at") and leave results to the host app's package under one action,
 * with the extra key naming the event. On Android M and later, it first checks fine-location
 * permission at runtime. If that permission is denied, it stops geo scanning through SdkManager
 * and sends nothing.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.sdkcontrol.SdkManager;
import jp.evvetro.android.obfuscated.util.Logger;

public final class GeoAreaBroadcaster {

    public static void notifyGeoAreaAt(Context context, PPGeoAreaResult result) {
        sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_at", result);
    }

    public static void notifyGeoAreaLeft(Context context, PPGeoAreaResult result) {
        sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_left", result);
    }

    private static void sendGeoAreaBroadcast(Context context, String action, PPGeoAreaResult result) {
        // Runtime permission checks apply only from Android M onward, so older versions skip
        // straight to the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // 動的パーミッションチェック
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    // 位置情報の許可が得られなかった場合は位置情報スキャン停止
                    SdkManager.getInstance().stopGeoScan(context);
                    return;
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
                Logger.logException();
            }
        }

        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.GEOAREA");
        intent.putExtra(action, result);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
