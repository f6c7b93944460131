/*
 * Stores SDK configuration values in the private SharedPreferences file "pp_settings_data" through
 * static setter and getter pairs, each keyed by the name() of a constant from one of the private
 * enums. Most setters do nothing for a null context or an out-of-range value, so the previously
 * stored value stays in place. Getters fall back to a fixed default when the key is absent, and
 * most also return it for a null context. Every write uses commit(), which blocks the calling
 * thread until the file is written. setCustomId also pushes its change to PPLogger, and
 * getDecisionTime can write a corrected value back.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

import jp.evvetro.android.logger.PPLogger;

public final class SettingsStore {
  /**
   * The constants of every key enum here serve only as key strings through name(). Renaming a
   * constant changes the stored key, so values saved under the old name would no longer be read.
   */
  private enum ErrorSettingKey {
    PP_ERROR_LIMIT_COUNT,
    PP_ERROR_INTERVAL_TIME
  }
  
  /**
   * Most of these keys are written through putIntSetting with its 0 to 86400 range. PP_SEND_ERROR
   * uses a wider cap, and the two create-visit keys repeat the same check inline.
   */
  private enum SendSettingKey {
    PP_CREATE_VISIT, 
    PP_SEND_BEACONSTART, 
    PP_SEND_ARRIVE, 
    PP_SEND_VISIT, 
    PP_SEND_DEPART, 
    PP_SEND_IMP, 
    PP_SEND_CLICK, 
    PP_SEND_GEOAREASTART, 
    PP_SEND_GEO_AT, 
    PP_SEND_GEO_LEFT, 
    PP_CREATE_WIFI_VISIT, 
    PP_SEND_WIFISTART, 
    PP_SEND_WIFI_ARRIVE, 
    PP_SEND_WIFI_VISIT, 
    PP_SEND_WIFI_DEPART, 
    PP_SEND_ERROR;
  }
  
  /**
   * The two RSSI keys accept -100 to 0. Each of the other keys has its own range in its setter.
   */
  private enum ScanSettingKey {
    PP_ARRIVE_RSSI,
    PP_DEPART_RSSI,
    PP_EXECUTION_TIME,
    PP_INTERVAL_TIME,
    PP_DECISION_TIME;
  }
  
  /**
   * The setters for these keys store any value as given, with no range check.
   */
  private enum WifiSettingKey {
    PP_WIFI_LOW_SCAN_INTERVAL, 
    PP_WIFI_HIGH_SCAN_INTERVAL, 
    PP_WIFI_NO_CREATE_VISIT_LOG, 
    PP_WIFI_CREATE_SEND_DETECT_LOG;
  }
  
  private enum AppSettingKey {
    PP_ACTIVE_NOTIFICATION,
    PP_NOTIFICATION_SMALL_ICON,
    PP_NOTIFICATION_LARGE_ICON,
    PP_CUSTOM_ID,
    PP_APP_VALUE,
    PP_DETAIL_LOC_VALUE;
  }

  /**
   * Only negative values are rejected and there is no upper bound, so 0 and very large counts are
   * both stored.
   */
  public static void setErrorLimitCount(Context context, int v) {
    if (context == null) {
      return;
    }
    if (v < 0) {
      return;
    }
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(ErrorSettingKey.PP_ERROR_LIMIT_COUNT.name(), v).commit();
  }

  /**
   * Accepts 0 to 86400 inclusive: 86400 is stored, while 86401 or -1 leaves the old value
   * untouched.
   */
  public static void setErrorIntervalTime(Context context, int v) {
    if (context == null) {
      return;
    }
    if (0 > v) {
      return;
    }
    if (86400 >= v) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(ErrorSettingKey.PP_ERROR_INTERVAL_TIME.name(), v).commit();
    }
  }

  public static void setWifiLowScanInterval(Context context, int v) {
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(WifiSettingKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), v).commit();
  }

  /**
   * The same default of 600 is returned for a null context and for a key that was never written.
   */
  public static int getWifiLowScanInterval(Context context) {
    if (context == null) {
      return 600;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(WifiSettingKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), 600);
  }

  public static void setWifiHighScanInterval(Context context, int v) {
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(WifiSettingKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), v).commit();
  }

  public static int getWifiHighScanInterval(Context context) {
    if (context == null) {
      return 60;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(WifiSettingKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), 60);
  }

  /**
   * The context must be non-null, because it is dereferenced with no check, as in the other Wi-Fi
   * setters.
   */
  public static void setWifiNoCreateVisitLog(Context context, boolean v) {
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putBoolean(WifiSettingKey.PP_WIFI_NO_CREATE_VISIT_LOG.name(), v).commit();
  }

  public static boolean getWifiNoCreateVisitLog(Context context) {
    if (context == null) {
      return false;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getBoolean(WifiSettingKey.PP_WIFI_NO_CREATE_VISIT_LOG.name(), false);
  }

  public static void setWifiCreateSendDetectLog(Context context, boolean v) {
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putBoolean(WifiSettingKey.PP_WIFI_CREATE_SEND_DETECT_LOG.name(), v).commit();
  }

  /**
   * Unlike the other Wi-Fi getters, this one needs a non-null context; it returns false only when
   * the key is absent.
   */
  public static boolean getWifiCreateSendDetectLog(Context context) {
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getBoolean(WifiSettingKey.PP_WIFI_CREATE_SEND_DETECT_LOG.name(), false);
  }

  /**
   * Accepts -100 to 0 inclusive. For example, -70 is stored, while -101 and 5 are both ignored.
   */
  public static void setArriveRssi(Context context, int v) {
    if (context == null) {
      return;
    }
    if (-100 > v) {
      return;
    }
    if (v <= 0) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(ScanSettingKey.PP_ARRIVE_RSSI.name(), v).commit();
    }
  }

  /**
   * The default of 1 is a value setArriveRssi never stores, because it only writes values of 0 or
   * below.
   */
  public static int getArriveRssi(Context context) {
    if (context == null) {
      return 1;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(ScanSettingKey.PP_ARRIVE_RSSI.name(), 1);
  }

  public static void setDepartRssi(Context context, int v) {
    if (context == null) {
      return;
    }
    if (-100 > v) {
      return;
    }
    if (v <= 0) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(ScanSettingKey.PP_DEPART_RSSI.name(), v).commit();
    }
  }

  /**
   * As with getArriveRssi, the default of 1 lies outside what setDepartRssi will write.
   */
  public static int getDepartRssi(Context context) {
    if (context == null) {
      return 1;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(ScanSettingKey.PP_DEPART_RSSI.name(), 1);
  }

  /**
   * Accepts 1 to 600. Unlike the interval setters, 0 is rejected here.
   */
  public static void setExecutionTime(Context context, int v) {
    if (context == null) {
      return;
    }
    if ((0 < v) && (600 >= v)) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(ScanSettingKey.PP_EXECUTION_TIME.name(), v).commit();
    }
  }

  public static int getExecutionTime(Context context) {
    if (context == null) {
      return 5;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(ScanSettingKey.PP_EXECUTION_TIME.name(), 5);
  }

  /**
   * Same 0 to 86400 inclusive check as setErrorIntervalTime, applied to the scan interval key.
   */
  public static void setIntervalTime(Context context, int v) {
    if (context == null) {
      return;
    }
    if (0 > v) {
      return;
    }
    if (86400 >= v) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(ScanSettingKey.PP_INTERVAL_TIME.name(), v).commit();
    }
  }

  public static int getIntervalTime(Context context) {
    if (context == null) {
      return 5;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(ScanSettingKey.PP_INTERVAL_TIME.name(), 5);
  }

  /**
   * Only 60 to 1800 inclusive is written. For example, 59 or 1801 leaves the previous value, or
   * the getter's default, in effect.
   */
  public static void setDecisionTime(Context context, int v) {
    if (context == null) {
      return;
    }
    if ((60 <= v) && (1800 >= v)) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(ScanSettingKey.PP_DECISION_TIME.name(), v).commit();
    }
  }

  public static int getDecisionTime(Context context) {
    if (context == null) {
      return 60;
    }
    // The default of 60 equals the setter's lower bound, so an unset key needs no correction.
    int v = context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(ScanSettingKey.PP_DECISION_TIME.name(), 60);
    // A stored value below the minimum is replaced by the minimum of 60.
    if (60 > v) {
      v = 60;
      // setDecisionTime accepts 60, so the correction is persisted and later reads return 60
      // without writing again. A stored 30, which setDecisionTime itself would never write, yields
      // 60 here.
      setDecisionTime(context, v);
    }
    return v;
  }

  /**
   * Uses the same null and 0 to 86400 checks as putIntSetting, written out inline.
   */
  public static void setCreateVisit(Context context, int v) {
    if (context == null) {
      return;
    }
    if (0 > v) {
      return;
    }
    if (86400 >= v) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(SendSettingKey.PP_CREATE_VISIT.name(), v).commit();
    }
  }

  /**
   * The default of 10 applies to a null context and to an unset key alike.
   */
  public static int getCreateVisit(Context context) {
    if (context == null) {
      return 10;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_CREATE_VISIT.name(), 10);
  }

  public static void setCreateWifiVisit(Context context, int v) {
    if (context == null) {
      return;
    }
    if (0 > v) {
      return;
    }
    if (86400 >= v) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(SendSettingKey.PP_CREATE_WIFI_VISIT.name(), v).commit();
    }
  }

  public static int getCreateWifiVisit(Context context) {
    if (context == null) {
      return 10;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_CREATE_WIFI_VISIT.name(), 10);
  }

  /**
   * Shared guard for the send setters: a null context, a negative value or a value above 86400
   * returns without writing. The key arrives already converted to a string.
   */
  private static void putIntSetting(Context context, String key, int v) {
    if (context == null) {
      return;
    }
    if (0 > v) {
      return;
    }
    if (86400 >= v) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(key, v).commit();
    }
  }

  public static void setSendBeaconStart(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_BEACONSTART.name(), v);
  }

  /**
   * The default of 86400 equals the largest value putIntSetting accepts. The other beacon, geo and
   * Wi-Fi send getters use the same default.
   */
  public static int getSendBeaconStart(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_BEACONSTART.name(), 86400);
  }

  public static void setSendArrive(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_ARRIVE.name(), v);
  }

  public static int getSendArrive(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_ARRIVE.name(), 86400);
  }

  public static void setSendVisit(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_VISIT.name(), v);
  }

  public static int getSendVisit(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_VISIT.name(), 86400);
  }

  public static void setSendDepart(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_DEPART.name(), v);
  }

  public static int getSendDepart(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_DEPART.name(), 86400);
  }

  public static void setSendImp(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_IMP.name(), v);
  }

  /**
   * Defaults to 0, unlike the 86400 default of most send getters; getSendClick does the same.
   */
  public static int getSendImp(Context context) {
    if (context == null) {
      return 0;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_IMP.name(), 0);
  }

  public static void setSendClick(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_CLICK.name(), v);
  }

  public static int getSendClick(Context context) {
    if (context == null) {
      return 0;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_CLICK.name(), 0);
  }

  public static void setSendGeoAreaStart(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_GEOAREASTART.name(), v);
  }

  public static int getSendGeoAreaStart(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_GEOAREASTART.name(), 86400);
  }

  public static void setSendGeoAt(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_GEO_AT.name(), v);
  }

  public static int getSendGeoAt(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_GEO_AT.name(), 86400);
  }

  public static void setSendGeoLeft(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_GEO_LEFT.name(), v);
  }

  public static int getSendGeoLeft(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_GEO_LEFT.name(), 86400);
  }

  public static void setSendWifiStart(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_WIFISTART.name(), v);
  }

  public static int getSendWifiStart(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_WIFISTART.name(), 86400);
  }

  public static void setSendWifiArrive(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_WIFI_ARRIVE.name(), v);
  }

  public static int getSendWifiArrive(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_WIFI_ARRIVE.name(), 86400);
  }

  public static void setSendWifiVisit(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_WIFI_VISIT.name(), v);
  }

  public static int getSendWifiVisit(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_WIFI_VISIT.name(), 86400);
  }

  public static void setSendWifiDepart(Context context, int v) {
    putIntSetting(context, SendSettingKey.PP_SEND_WIFI_DEPART.name(), v);
  }

  public static int getSendWifiDepart(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_WIFI_DEPART.name(), 86400);
  }

  /**
   * The upper bound here is 2592000, thirty times the 86400 cap of putIntSetting. For example,
   * 100000 is stored by this setter but would be dropped by the other send setters.
   */
  public static void setSendError(Context context, int v) {
    if (context == null) {
      return;
    }
    if (0 > v) {
      return;
    }
    if (2592000 >= v) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(SendSettingKey.PP_SEND_ERROR.name(), v).commit();
    }
  }

  /**
   * The default of 86400 sits well inside this key's wider accepted range.
   */
  public static int getSendError(Context context) {
    if (context == null) {
      return 86400;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(SendSettingKey.PP_SEND_ERROR.name(), 86400);
  }

  public static void setActiveNotification(Context context, boolean v) {
    if (context == null) {
      return;
    }
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putBoolean(AppSettingKey.PP_ACTIVE_NOTIFICATION.name(), v).commit();
  }

  /**
   * Returns true when the key is absent or the context is null.
   */
  public static boolean getActiveNotification(Context context) {
    if (context == null) {
      return true;
    }
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getBoolean(AppSettingKey.PP_ACTIVE_NOTIFICATION.name(), true);
  }

  public static void setNotificationSmallIcon(Context context, int v) {
    if (context == null) {
      return;
    }
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(AppSettingKey.PP_NOTIFICATION_SMALL_ICON.name(), v).commit();
  }

  /**
   * The context must be non-null, because it is dereferenced with no check. The result is 0 when
   * no icon was stored.
   */
  public static int getNotificationSmallIcon(Context context) {
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(AppSettingKey.PP_NOTIFICATION_SMALL_ICON.name(), 0);
  }

  public static void setNotificationLargeIcon(Context context, int v) {
    if (context == null) {
      return;
    }
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putInt(AppSettingKey.PP_NOTIFICATION_LARGE_ICON.name(), v).commit();
  }

  /**
   * Same rules as getNotificationSmallIcon: the context must be non-null, and 0 means nothing was
   * stored.
   */
  public static int getNotificationLargeIcon(Context context) {
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getInt(AppSettingKey.PP_NOTIFICATION_LARGE_ICON.name(), 0);
  }

  /**
   * The context must be non-null, because getCustomId dereferences it. A call that changes nothing
   * skips both the write and the logger update. For example, with "a" stored, setCustomId("a")
   * does nothing, and setCustomId(null) with nothing stored also does nothing.
   */
  public static void setCustomId(Context context, String id) {
    String old = getCustomId(context);
    // Clearing removes the key rather than storing null, and it also resets the logger's "exid"
    // user data.
    if ((id == null) && (old != null)) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().remove(AppSettingKey.PP_CUSTOM_ID.name()).commit();
      PPLogger.getLogger(context).setUserData("exid", null);
    } else if ((id != null) && (!id.equals(old))) {
      context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putString(AppSettingKey.PP_CUSTOM_ID.name(), id).commit();
      PPLogger.getLogger(context).setUserData("exid", id);
    }
  }

  /**
   * Returns null when no id has been stored; setCustomId relies on this to detect the cleared
   * state.
   */
  public static String getCustomId(Context context) {
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getString(AppSettingKey.PP_CUSTOM_ID.name(), null);
  }

  public static void setAppValue(Context context, String appValue) {
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putString(AppSettingKey.PP_APP_VALUE.name(), appValue).commit();
  }

  /**
   * Returns null when nothing has been stored; the context must be non-null.
   */
  public static String getAppValue(Context context) {
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getString(AppSettingKey.PP_APP_VALUE.name(), null);
  }

  public static void setDetailLocValue(Context context, boolean detailLoc) {
    if (context == null) {
      return;
    }
    context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).edit().putBoolean(AppSettingKey.PP_DETAIL_LOC_VALUE.name(), detailLoc).commit();
  }

  /**
   * Defaults to true when unset. Unlike setDetailLocValue, it needs a non-null context.
   */
  public static boolean getDetailLocValue(Context context) {
    return context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE).getBoolean(AppSettingKey.PP_DETAIL_LOC_VALUE.name(), true);
  }
}
