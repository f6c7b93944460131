package jp.evvetro.android.logger.cooperation;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import jp.evvetro.android.logger.PPLoggerReceiver;
import jp.evvetro.android.logger.db.PPLoggerLocationDBUtil;
import jp.evvetro.android.logger.util.PPLoggerDateUtil;
import jp.evvetro.android.logger.util.preferences.PPLoggerCooperationPreferences;

/**
 * 連携マネージャ<br>
 * Takes in locations passed by the cooperating side and keeps the day's request and fix counts in
 * pp_cooperation_data; also runs the screen-on receiver while the logger is started.
 */
public final class PPLoggerCooperationManager {

    private static PPLoggerCooperationManager instance = null;

    private Context context;

    /** 画面ON受信用レシーバー (登録中のみ非null) */
    private PPLoggerReceiver screenReceiver = null;

    /** レシーバーを登録したコンテキスト */
    private Context screenReceiverContext = null;

    private PPLoggerCooperationManager(Context context) {
        this.context = context;
    }

    /**
     * インスタンス取得
     *
     * @param context コンテキスト
     * @return singleton
     */
    public static synchronized PPLoggerCooperationManager getInstance(Context context) {
        // The application context keeps the singleton from holding an Activity. The given context
        // is used only when that is null.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null) {
            instance = new PPLoggerCooperationManager(appContext);
        } else {
            // As in PPLogger.getLogger, a later call swaps the stored context.
            instance.context = appContext;
        }
        return instance;
    }

    /**
     * スクリーンレシーバー開始<br>
     * SCREEN_ON can only be received by a receiver registered at run time; it is registered on
     * the application context, once.
     */
    public synchronized void startScreenReceiverService() {
        // Repeated starts register nothing more, so one stop is enough.
        if (screenReceiver != null) {
            return;
        }
        screenReceiver = new PPLoggerReceiver();
        // The registering context is kept apart because getInstance may later swap context, and
        // unregisterReceiver must go to the one that registered.
        screenReceiverContext = context;
        screenReceiverContext.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    /**
     * スクリーンレシーバー停止
     */
    public synchronized void stopScreenReceiverService() {
        if (screenReceiver == null) {
            return;
        }
        PPLoggerReceiver receiver = screenReceiver;
        // Cleared before unregistering, so a start after a throwing unregister still registers
        // again.
        screenReceiver = null;
        screenReceiverContext.unregisterReceiver(receiver);
    }

    /**
     * 連携先からの位置情報を受け取り、位置情報DBに保存する<br>
     * Every call counts as a request and every stored location as a fix; both counts start again
     * on the first call of a new day (yyyyMMdd).
     *
     * @param location 位置情報
     * @param mode 位置情報種別 (not interpreted here)
     * @return true:保存した / false:位置情報なし
     */
    public boolean sendLocationInfo(Location location, int mode) throws Exception {
        PPLoggerCooperationPreferences preferences = new PPLoggerCooperationPreferences(context);
        String today = PPLoggerDateUtil.getFormattedStringCurrentDate(PPLoggerDateUtil.PP_DATE_FORMAT_YYYYMMDD);
        // A null stored date also differs from today, so the very first call clears the counts and
        // stores the date.
        if (!today.equals(preferences.getGpsCooperationRequestDate())) {
            preferences.clearAllCount();
            preferences.commitGpsCooperationRequestDate(today);
        }
        // The request is counted before the location is checked, so a null location counts as a
        // request but not as a fix.
        preferences.commitGpsRequestCount(preferences.getGpsRequestCount() + 1);

        // setLocationValue drops a location without a provider, so such a location is not sent.
        if (location == null || location.getProvider() == null) {
            return false;
        }
        PPLoggerLocationDBUtil.setLocationValue(context, location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getProvider(), System.currentTimeMillis());
        // Counted only after setLocationValue returns. If that throws, the request stays counted
        // without a fix.
        preferences.commitGpsGetCount(preferences.getGpsGetCount() + 1);
        return true;
    }
}
