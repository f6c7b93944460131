/*
 * Stateless queries on the device's location settings and providers, plus two helpers for choosing
 * a fix and naming a positioning mode. State comes from LocationManager or Settings.Secure on each
 * call. On a SecurityException, getLastKnownLocation logs the error through PPLoggerErrorLogTask
 * and returns null. The two settings checks differ: isGpsEnabled accepts only modes that use GPS,
 * while isLocationEnable accepts any mode other than off.
 */
package jp.evvetro.android.logger.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import jp.evvetro.android.logger.cooperation.PPLoggerCooperationLocationEntity;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * 位置情報に関するユーティリティ群<br>
 */
public class PPLoggerLocationUtil {

    /**
     * 端末の位置情報プロバイダの利用可否状態を取得する
     * @param context
     * @return 利用不可："2" / 利用可能："3"
     * @throws Exception
     */
    public static String getLocationState(final Context context) throws Exception {
        // context must be non-null here, because it is dereferenced without a check.
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        final boolean isEnableNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        final boolean isEnableGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        /*ネットワーク、GPSのどちらも許可がない場合は拒否*/
        if (!isEnableNetwork && !isEnableGPS) {
            // "2" is returned only when both the network and GPS providers are disabled. If either
            // one is on, for example network on and GPS off, the result is "3".
            return "2";
        }

        /*ネットワークかGPSのどちらかの許可がある場合*/
        return "3";
    }

    /**
     * 端末から既に最後に取得済の位置情報を取得する。<br>
     *
     * @param locationProvider
     * @return location
     * @category ジオコード
     */
    public static Location getLastKnownLocation(final Context applicationContext, String locationProvider) {

        Location location = null;
        if (TextUtils.isEmpty(locationProvider)) {
            // An empty or null provider falls back to GPS.
            locationProvider = LocationManager.GPS_PROVIDER;
        }

        try {

            /*最後に取得済の位置情報を取得*/
            final LocationManager lm = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
            // This is null when the provider has no cached fix.
            location = lm.getLastKnownLocation(locationProvider);
        } catch (SecurityException e) {

            // The wrapped exception is logged and location is still null, so callers see the same
            // result as having no fix.
            PPLoggerErrorLogTask.generateErrorLog(applicationContext, ExceptionConverter.wrap(e));
            return location;
        }

        return location;
    }

    /**
     * ネットワーク測位か無線lan測位判定処理を行う。<br>
     *
     * @param networkBundle
     * @return 測位モード
     * @category ジオコード
     */
    public static String judgeNetworkProvider(final Bundle networkBundle) {

        /* デフォルトはネットワーク測位 */
        PPLoggerCooperationLocationEntity.PositioningMode resultProvider = PPLoggerCooperationLocationEntity.PositioningMode.Network;

        /* bundle情報が取得できた場合のみ */
        if (networkBundle != null) {

            /* bundle情報より位置情報の種別を特定 */
            final String locationType = networkBundle.getString("networkLocationType");

            /* 無線lan測位の場合 */
            if (locationType != null && locationType.equals("wifi")) {

                // Only the exact lowercase value "wifi" selects Wifi. Any other value, or a
                // missing key, leaves the default Network.
                resultProvider = PPLoggerCooperationLocationEntity.PositioningMode.Wifi;
            }
        }


        // The result is the mode string of the chosen enum constant.
        return resultProvider.getMode();
    }

    /**
     * 最適LocationInfoを判定。<br>
     *
     * @param location1
     * @param location2
     * @return location
     * @category ジオコード
     */
    public static Location getBestLocation(final Location location1, final Location location2) {

        if (location1 != null && location2 != null) {
            // A smaller accuracy radius means a more precise fix. For example, 12.0 beats 30.0,
            // and on a tie location1 is kept.
            if (location1.getAccuracy() <= location2.getAccuracy()) {

                return location1;
            } else {

                return location2;
            }
        } else if (location1 == null) {

            // If location1 is null, location2 is returned as is, which may itself be null.
            return location2;
        } else if (location2 == null) {

            return location1;
        }

        return null;
    }
    
    /**
     * 端末がGPSが設定上利用可能否かを返す<br>
     * 
     * @param context コンテキスト
     * @return GPS設定上利用可能：true / GPS設定上利用不可：false
     */
    public static boolean isGpsEnabled(final Context context) {
    	
    	int mode = -1;
    	
    	// A null context reports GPS as unavailable.
    	if (context == null) {
    		return false;
    	}
    	
    	try {
	    	// API Level 19 (Android 4.4) 以上
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
	    		try {
	    			// getInt throws SettingNotFoundException when LOCATION_MODE is absent, and
	    			// that case is handled as unavailable below.
	    			mode = Settings.Secure.getInt(
		    			context.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE
		    		);
		    			
		    		// GPSを使用するモードのみ利用可能とする
		    		switch (mode) {
		    		case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
					    // High accuracy uses GPS, so break leaves the switch and reaches the final
					    // return true.
					    break;
		    		case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
					    // Battery saving mode does not use GPS, so it reports false.
					    return false;
		    		case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
		    			// Sensors-only mode means GPS alone, so it reports true.
		    			return true;
		    		case Settings.Secure.LOCATION_MODE_OFF:
		    			return false;
		    		default:
			    		// Any unrecognised mode value is treated as GPS being unavailable.
			    		return false;
		    		}
	    		} catch (Settings.SettingNotFoundException e) {
	    			return false;
	    		}
	    	
	    	// API Level 19 (Android 4.4) 未満
	    	} else { 
	    		
	    		// Before KitKat, the setting is a list of allowed provider names. GPS counts as
	    		// enabled only if that list contains "gps".
	    		final String provider = Settings.Secure.getString(
					context.getApplicationContext().getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED
				);
	    		
	    		if (TextUtils.isEmpty(provider)) {
	    			return false;
	    		} else {
	    			return provider.contains("gps");
	    		}
	    	}
        } catch (Exception e){
            // Any other exception while reading settings is treated as GPS being unavailable.
            return false;
        }
    	
    	// This line is reached only through the high-accuracy case.
    	return true;
    }

    /**
     * 端末で位置情報が取得可能か確認する<br>
     *
     * @param context コンテキスト
     * @return false: 位置情報取得失敗/true 位置情報取得成功
     */
    public static boolean isLocationEnable(final Context context) {

        int mode = -1;

        // API Level 19 (Android 4.4) 未満
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            // Before KitKat, any non-empty list of allowed providers counts as location being
            // enabled, whatever the providers are.
            final String provider =
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            if (TextUtils.isEmpty(provider)) {
                return false;
            } else {

                // 端末が位置情報利用許諾済みの場合
                return true;
            }
        }

        // API Level 19 (Android 4.4) 以上
        try {

            mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);


            // Every mode except off is accepted. An unknown mode value falls through to false.
            if (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
                    mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING ||
                    mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {

                // 端末が位置情報利用許諾済みの場合
                return true;
            }

        } catch (Settings.SettingNotFoundException e) {

            // A missing LOCATION_MODE setting counts as location being unavailable.
            return false;
        }

        return false;
    }
}
