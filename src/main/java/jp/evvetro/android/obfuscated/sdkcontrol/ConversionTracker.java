/*
 * Sends a conversion by opening an encrypted redirect URL through an ACTION_VIEW intent.
 * sendConversion checks a sent flag and a persisted attempt counter capped by app metadata, then
 * calls openConversionUrl, which gets the URL from buildConversionUrl and starts the activity. The
 * URL content holds the device id from CredentialStore, the package name, the scheme, a random
 * token and optional user categories. That content is AES-encrypted and Base64-encoded into a
 * "content" query parameter. The token joined to the device id is saved in "pp_ad_manager.cfg" as
 * the latest conversion token.
 */
package jp.evvetro.android.obfuscated.sdkcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.helper.ConversionPrefs;
import jp.evvetro.android.obfuscated.helper.StringUtil;
import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.util.AesCrypto;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.obfuscated.util.Logger;

public final class ConversionTracker {
	/**
	 * Created lazily by the synchronized getInstance; the object itself holds no state.
	 */
	private static ConversionTracker instance = null;

	private ConversionTracker() {
	}

	public static synchronized ConversionTracker getInstance() {
		if (instance == null) {
			instance = new ConversionTracker();
		}
		return instance;
	}

	public final boolean sendConversion(Context context, String schemeUrl, HashMap<String, String> userCategoryMap) {
		if (context == null) {
			return false;
		}
		if (!StringUtil.isValidUrl(schemeUrl)) {
			return false;
		}
		// Once ConversionPrefs records a send, the call reports success without opening anything.
		if (ConversionPrefs.isConversionSent(context)) {
			return true;
		}
		SharedPreferences prefs = context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE);
		int countSend = prefs.getInt("pp_count_send_conversion", 0);
		int countMax = AppMetaData.getMaxCountTrySendConversion(context);
		// Example: with a maximum of 3 and a stored count of 3, no URL is opened and true is still
		// returned; the count grows only after openConversionUrl returns true.
		if (countSend < countMax) {
			if (!openConversionUrl(context, schemeUrl, userCategoryMap)) {
				return false;
			}
			countSend++;
			SharedPreferences.Editor editor = context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE).edit();
			editor.putInt("pp_count_send_conversion", countSend);
			editor.commit();
		}
		return true;
	}

	public final boolean openConversionUrl(Context context, String schemeUrl, HashMap<String, String> userCategoryMap) {
		if (context == null) {
			return false;
		}
		if (!StringUtil.isValidUrl(schemeUrl)) {
			return false;
		}
		String conversionUrl = buildConversionUrl(context, schemeUrl, userCategoryMap);
		if (TextUtils.isEmpty(conversionUrl)) {
			return false;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(conversionUrl));
			// FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a non-activity
			// context. Launch failures are logged, and the method still returns true.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.getLocalizedMessage();
			Logger.logError();
		}
		return true;
	}

	public final String buildConversionUrl(Context context, String schemeUrl, HashMap<String, String> userCategoryMap) {
		if (context == null) {
			return null;
		}
		if (!StringUtil.isValidUrl(schemeUrl)) {
			return null;
		}
		String conversionUrl = "https://ads.sdk-vendor.example/ppad/app2rdc";
		// App metadata can switch the base URL to the sandbox host.
		if (AppMetaData.isConversionSandbox(context)) {
			conversionUrl = "https://ads-dev.sdk-vendor.example/ppad/app2rdc";
		}
		StringBuilder contentBuilder = new StringBuilder("");
		// Getting the id can create and persist a new device id through CredentialStore.
		String uuid = CredentialStore.getInstance(context).getDeviceId();
		if (TextUtils.isEmpty(uuid)) {
			return null;
		}
		contentBuilder.append("uuid=").append(uuid);
		String packageName = context.getPackageName();
		if (TextUtils.isEmpty(packageName)) {
			return null;
		}
		contentBuilder.append("&app=").append(packageName);
		contentBuilder.append("&scheme=").append(schemeUrl);
		// The token is always eight digits: 10000000 plus a value from 0 to 89999999 gives a range
		// of 10000000 to 99999999.
		String token = String.valueOf(10000000 + new SecureRandom().nextInt(90000000));
		contentBuilder.append("&token=").append(token);
		// A null or empty map adds nothing, but a map that encodeParams rejects makes the whole
		// URL null.
		if (userCategoryMap != null && 0 < userCategoryMap.size()) {
			String categoryParams = null;
			try {
				categoryParams = encodeParams(userCategoryMap);
			} catch (Exception e) {
				e.getLocalizedMessage();
				Logger.logError();
			}
			if (categoryParams == null) {
				return null;
			}
			contentBuilder.append(categoryParams);
		}
		// Saved before encryption, so the token is stored even if building the URL fails later;
		// for example, token "12345678" and id "abc" are stored as "12345678abc".
		String latestToken = token.concat(uuid);
		SharedPreferences.Editor tokenEditor = context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE).edit();
		tokenEditor.putString("pp_latest_token_for_conversion", latestToken);
		tokenEditor.commit();
		String encryptedContent = null;
		try {
			String contentString = contentBuilder.toString();
			// A null result from encryptAes leaves the content empty, so the check below returns
			// null.
			byte[] encryptedBytes = AesCrypto.encryptAes(contentString.getBytes("UTF-8"));
			if (encryptedBytes != null) {
				// Base64.DEFAULT adds line breaks. appendQueryParameter percent-encodes them.
				encryptedContent = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
			}
		} catch (Exception e) {
			new StringBuilder("PPSdkManager#getEncrypt UnsupportedEncodingException:").append(e.getLocalizedMessage());
			Logger.logError();
		}
		if (TextUtils.isEmpty(encryptedContent)) {
			return null;
		}
		String conversionFullUrl = null;
		try {
			// The base URL goes through UrlSigner.resolveHost before the query is added; any
			// exception here yields null.
			Uri.Builder builder = Uri.parse(UrlSigner.resolveHost(conversionUrl)).buildUpon();
			builder.appendQueryParameter("content", encryptedContent);
			builder.appendQueryParameter("v", "200");
			conversionFullUrl = builder.build().toString();
		} catch (Exception e) {
			e.getLocalizedMessage();
			Logger.logError();
		}
		return conversionFullUrl;
	}

	private static String encodeParams(HashMap<String, String> userCategoryMap) throws PatternSyntaxException, NullPointerException {
		// At most five categories are accepted; six or more reject the whole map.
		if (6 <= userCategoryMap.size()) {
			return null;
		}
		StringBuilder sb = new StringBuilder("");
		for (Map.Entry<String, String> entry : userCategoryMap.entrySet()) {
			if (entry == null) {
				return null;
			}
			String key = entry.getKey();
			String value = entry.getValue();
			if (key == null || value == null) {
				return null;
			}
			// Keys are 1 to 32 letters, digits, underscores or hyphens, and values are 0 to 512 of
			// the same, so a value may be empty and never needs escaping.
			if (!key.matches("[0-9a-zA-Z_\\-]{1,32}")) {
				return null;
			}
			if (!value.matches("[0-9a-zA-Z_\\-]{0,512}")) {
				return null;
			}
			// Keys equal to a fixed parameter name (uuid, app, scheme or token) reject the whole
			// map, so a fixed parameter never appears twice.
			if (key.equals("uuid") || key.equals("app") || key.equals("scheme")) {
				return null;
			}
			if (key.equals("token")) {
				return null;
			}
			// Each pair starts with "&" because it follows the token; for example, {"age":"30"}
			// becomes "&age=30".
			sb.append("&");
			sb.append(key);
			sb.append("=");
			sb.append(value);
		}
		return sb.toString();
	}
}
