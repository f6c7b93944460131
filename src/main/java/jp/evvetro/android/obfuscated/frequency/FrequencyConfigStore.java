/*
 * Persists a FrequencyConfig through PropertiesFiles as pp_app_frequency_config.xml under
 * "/ppsdk2/frequency", and restores it. Loading accepts the file only when all seven keys exist,
 * then parses each number independently with a per-field fallback. Without a complete file, a
 * fresh default config is built instead. dailyNoticeCount and excludedDates are not in the saved
 * set, so they come back at their Java defaults.
 */
package jp.evvetro.android.obfuscated.frequency;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.Properties;

import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.PropertiesFiles;

/**
 * 抑制設定データ保存クラス
 */
public final class FrequencyConfigStore {

    /*
     * 抑制設定データファイル名
     */
    private static final String CONFIG_FILE = "pp_app_frequency_config.xml";

    /*
     * 抑制設定データプロパティKEY
     */
    private static final String KEY_MAX_NOTICE_COUNT_DAILY = "max_notice_count_daily";
    private static final String KEY_NG_START_TIME = "ng_start_time";
    private static final String KEY_NG_END_TIME = "ng_end_time";
    private static final String KEY_USER_PUSH_INTERVAL_TIME = "user_push_interval_time";
    private static final String KEY_PUSH_LIMIT = "push_limit";
    private static final String KEY_PUSH_INTERVAL_TIME = "push_interval_time";
    private static final String KEY_CONFIG_UPDATE_DAY = "config_update_day";

    /**
     * 抑制設定データ取得
     *
     * @param context アプリケーションコンテキスト
     * @return 抑制設定データ
     */
    public static FrequencyConfig loadFrequencyConfig(Context context) {

        Properties props = PropertiesFiles.loadProperties(CONFIG_FILE, "/ppsdk2/frequency", context);
        // A file missing even one key is ignored entirely and replaced by defaults, not merged.
        if (props != null && hasRequiredKeys(props)) {
            return parseFrequencyConfig(props);
        }
        // These defaults are exactly what FrequencyChecker.isDefaultConfig accepts, and
        // configUpdateDay stays null.
        FrequencyConfig config = new FrequencyConfig();
        config.setMaxNoticeCountDaily(0);
        config.setUserPushIntervalTime(0);
        config.setNgStartTime("00:00");
        config.setNgEndTime("00:00");
        config.setPushLimit(0);
        config.setPushIntervalTime(0);
        return config;
    }

    /**
     * 抑制設定データ保存
     *
     * @param config データモデル
     * @param context アプリケーションコンテキスト
     */
    public static void saveFrequencyConfig(FrequencyConfig config, Context context) {
        Properties props = new Properties();
        props.setProperty(KEY_MAX_NOTICE_COUNT_DAILY, String.valueOf(config.getMaxNoticeCountDaily()));
        props.setProperty(KEY_USER_PUSH_INTERVAL_TIME, String.valueOf(config.getUserPushIntervalTime()));
        // Properties is a Hashtable and throws NullPointerException on a null value, so both NG
        // times must be non-null before saving.
        props.setProperty(KEY_NG_START_TIME, config.getNgStartTime());
        props.setProperty(KEY_NG_END_TIME, config.getNgEndTime());
        props.setProperty(KEY_PUSH_INTERVAL_TIME, String.valueOf(config.getPushIntervalTime()));
        props.setProperty(KEY_PUSH_LIMIT, String.valueOf(config.getPushLimit()));
        // Uses the same pattern that parseFrequencyConfig parses, so the date round-trips to the
        // millisecond.
        props.setProperty(KEY_CONFIG_UPDATE_DAY, DateUtils.formatDate(config.getConfigUpdateDay(), "yyyy/MM/dd HH:mm:ss.SSS"));

        PropertiesFiles.saveProperties(props, CONFIG_FILE, "/ppsdk2/frequency", context);
    }

    /***
     * 必要なキーがあるかのチェック
     */
    private static boolean hasRequiredKeys(Properties props){
        // All seven keys must be present. The check covers presence only, not whether the values
        // parse.
        if(props.containsKey(KEY_MAX_NOTICE_COUNT_DAILY)
                && props.containsKey(KEY_NG_START_TIME)
                && props.containsKey(KEY_NG_END_TIME)
                && props.containsKey(KEY_USER_PUSH_INTERVAL_TIME)
                && props.containsKey(KEY_PUSH_INTERVAL_TIME)
                && props.containsKey(KEY_PUSH_LIMIT)
                && props.containsKey(KEY_CONFIG_UPDATE_DAY)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * プロパティより抑制設定データへ変換
     *
     * @param properties プロパティ
     * @return データモデルデータ
     */
    private static FrequencyConfig parseFrequencyConfig(Properties properties) {

        // 1日の通知上限数
        int maxNoticeCountDaily = 1;
        // Unlike the other counts, this falls back to 1, not 0. An empty value, or text that
        // Integer.valueOf rejects such as "abc" or "2147483648", leaves it at 1.
        try {
            String value = PropertiesFiles.getProperty(properties, KEY_MAX_NOTICE_COUNT_DAILY);
            if (!TextUtils.isEmpty(value)) {
                maxNoticeCountDaily = Integer.valueOf(value);
            }
        } catch (NumberFormatException ignored) {
        }

        // 1ユーザーあたりの通知間隔
        int userPushIntervalTime = 0;
        // Each number is parsed in its own try, so one bad value resets only that field to 0 and
        // the rest still load.
        try {
            String value = PropertiesFiles.getProperty(properties, KEY_USER_PUSH_INTERVAL_TIME);
            if (!TextUtils.isEmpty(value)) {
                userPushIntervalTime = Integer.valueOf(value);
            }
        } catch (NumberFormatException ignored) {
        }

        // 通知同士の送信間隔
        int pushIntervalTime = 0;
        try {
            String value = PropertiesFiles.getProperty(properties, KEY_PUSH_INTERVAL_TIME);
            if (!TextUtils.isEmpty(value)) {
                pushIntervalTime = Integer.valueOf(value);
            }
        } catch (NumberFormatException ignored) {
        }

        // 通知送信上限数
        int pushLimit = 0;
        try {
            String value = PropertiesFiles.getProperty(properties, KEY_PUSH_LIMIT);
            if (!TextUtils.isEmpty(value)) {
                pushLimit = Integer.valueOf(value);
            }
        } catch (NumberFormatException ignored) {
        }

        // 通知停止する時間帯
        String ngStartTime = PropertiesFiles.getProperty(properties, KEY_NG_START_TIME);
        // The NG times are copied as raw text with no format check.
        String ngEndTime = PropertiesFiles.getProperty(properties,
                KEY_NG_END_TIME);

        // コンフィグを取得した日
        String dateValue = PropertiesFiles.getProperty(properties, KEY_CONFIG_UPDATE_DAY);
        Date configUpdateDay = null;
        // If parsing throws, configUpdateDay stays null and only a warning is logged; the load
        // still succeeds.
        try {
            configUpdateDay = DateUtils.parseDate(dateValue, "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            e.getLocalizedMessage();
            Logger.warn();
        }

        // Each call builds a new object, so callers never share an instance.
        FrequencyConfig config = new FrequencyConfig();
        config.setMaxNoticeCountDaily(maxNoticeCountDaily);
        config.setUserPushIntervalTime(userPushIntervalTime);
        config.setNgStartTime(ngStartTime);
        config.setNgEndTime(ngEndTime);
        config.setPushIntervalTime(pushIntervalTime);
        config.setPushLimit(pushLimit);
        config.setConfigUpdateDay(configUpdateDay);
        return config;
    }
}
