/*
 * Answers questions about the host app. It checks whether the app holds a given permission, and it
 * reads a boolean sandbox flag from the app's manifest meta-data. isSandbox loads the meta-data
 * once into a static map and reuses it. getPackageName relies on that flag to add a ".sandbox"
 * suffix.
 */
package jp.evvetro.android.logger.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class PPLoggerAppConfig {
	/**
	 * Key of the boolean in the application's manifest meta-data.
	 */
	public static final String PP_SANDBOX_KEY = "PP_SANDBOX";

	/**
	 * This stays null until meta-data is found. If the app has no meta-data it stays null, and
	 * every isSandbox call repeats the package lookup.
	 */
	private static HashMap<String,Object> metaMap;

	public static boolean isPermissionGranted(Context context, String permission) {
		if(context == null) {
			return false;
		}

		PackageManager packageManager = context.getPackageManager();

		// The permission is checked against the calling app's own package.
		if( PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(permission,context.getPackageName())){
			return true;
		}

		return false;
	}

	public static String getPackageName(Context context) throws Exception {
		if(context == null) {
			return null;
		}

		String packageName = context.getPackageName();

		// For example, "com.example.app" becomes "com.example.app.sandbox", so sandbox builds get
		// names separate from release builds.
		if(isSandbox(context)) {
			StringBuilder sb = new StringBuilder();
			sb.append(packageName);
			sb.append(".sandbox");

			packageName = sb.toString();
		}

		return packageName;
	}

	public static boolean isSandbox(Context context) throws Exception {
		//metaデータの取得
		initializeMeta(context);

		// An app with no meta-data counts as not sandbox.
		if(metaMap == null) {
			return false;
		}

		// The value was stored through getBoolean, which gives false for a missing key, so this
		// unboxing never meets null.
		return (Boolean)metaMap.get(PP_SANDBOX_KEY);
	}

	/**
	 * A NameNotFoundException from getApplicationInfo is not caught and reaches the caller of
	 * isSandbox or getPackageName.
	 */
	private static void initializeMeta(Context context) throws Exception {

		if(metaMap != null) {
			return;
		}

		PackageManager packageManager;
		packageManager = context.getPackageManager();

		ApplicationInfo app = null;

		int flags = PackageManager.GET_META_DATA;

		//パッケージ情報の取得
		app = packageManager.getApplicationInfo(context.getPackageName(), flags);

		// Returning here leaves metaMap null, so the next call tries again.
		if(app == null || app.metaData == null) {
			return;
		}

		//パッケージ情報の値をMapセット
		metaMap = new HashMap<String,Object>();
		metaMap.put(PP_SANDBOX_KEY, app.metaData.getBoolean(PP_SANDBOX_KEY));
	}
}
