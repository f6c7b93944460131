package jp.evvetro.android.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import jp.evvetro.android.logger.db.PPLoggerLocationDBUtil;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.PPLoggerLocationUtil;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

/**
 * ロガーのブロードキャストレシーバー<br>
 * PP_LOGGER_ACTION (alarm) and screen-on run one collection step; boot, package replace and time
 * or time zone changes arm the alarms again, since they are lost on reboot and update.
 */
public class PPLoggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null context or intent is ignored.
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (PPLoggerReceiverControl.PP_LOGGER_ACTION.equals(action)) {
            // A missing extra gives a null source, which collectData then ignores, because a null
            // key reads as false.
            collectData(context, intent.getStringExtra(PPLoggerReceiverControl.EXTRA_DATA_SOURCE));
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // Registered at run time by PPLoggerCooperationManager.startScreenReceiverService.
            collectData(context, "location");
        } else {
            // BOOT_COMPLETED, PACKAGE_REPLACED, TIME_SET, TIMEZONE_CHANGED: startAllTask arms
            // nothing while logging is off.
            PPLoggerReceiverControl.startAllTask(context);
        }
    }

    /**
     * データソース1件分の取得処理<br>
     * Does nothing while logging or the source is off. "location" stores the more accurate of the
     * last known GPS and network locations.
     */
    private static void collectData(Context context, String source) {
        try {
            PPLoggerCfgManager manager = PPLoggerCfgManager.getManager(context);
            // Both flags are read on every delivery. Switching either off stops collection even
            // while its alarm is still armed.
            if (!manager.getSysValue("logger_enable") || !manager.getSysValue(source)) {
                return;
            }
            // Only "location" gathers anything here. Any other source that is on returns having
            // done nothing.
            if ("location".equals(source)) {
                Location location = PPLoggerLocationUtil.getBestLocation(
                        PPLoggerLocationUtil.getLastKnownLocation(context, LocationManager.GPS_PROVIDER),
                        PPLoggerLocationUtil.getLastKnownLocation(context, LocationManager.NETWORK_PROVIDER));
                // The stored time is the current time, not the location's own fix time, so an old
                // last known location is saved as new.
                if (location != null) {
                    PPLoggerLocationDBUtil.setLocationValue(context, location.getLatitude(),
                            location.getLongitude(), location.getAccuracy(), location.getProvider(),
                            System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            // Errorログ出力
            PPLoggerErrorLogTask.generateErrorLog(context, ExceptionConverter.wrap(e));
        }
    }
}
