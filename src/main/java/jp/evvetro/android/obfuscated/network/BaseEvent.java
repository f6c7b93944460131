/*
 * Builds the query-string URL that every event type in this package sends. The constructor appends
 * the shared app, device and time parameters at once. The subclass adds its own parameters through
 * buildParams only on the first getUrl call, and the encoded string is then cached. Because
 * getType runs inside this constructor, it runs before any subclass field is assigned and sees
 * those fields at their defaults.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.net.Uri;
import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.UrlEncoder;

public abstract class BaseEvent {
    protected CredentialStore credentials;
    protected Context context;
    private String cachedUrl = null;

    protected abstract String getType();

    protected abstract void buildParams();

    protected Uri.Builder uriBuilder = new Uri.Builder();

    public BaseEvent(Context context) {
        this.context = context;
        this.credentials = CredentialStore.getInstance(context);
        appendCommonParams();
    }

    /**
     * Synchronized so that concurrent first calls run buildParams only once. Later calls return
     * the cached string even if the builder has changed since.
     */
    public synchronized final String getUrl() {
        if (cachedUrl == null) {
            buildParams();
            String uri = uriBuilder.build().toString();
            cachedUrl = UrlEncoder.encode(uri);
        }
        return cachedUrl;
    }

    protected final void appendCommonParams() {
        uriBuilder.appendQueryParameter("ver", getPlatformVersion());
        // A new random value for each instance, so two events built from the same data still give
        // different URLs.
        uriBuilder.appendQueryParameter("rnd", String.valueOf(Math.random()));
        uriBuilder.appendQueryParameter("os", "android");
        uriBuilder.appendQueryParameter(
                "app_key",
                getAppAuthKey());
        uriBuilder.appendQueryParameter(
                "ckp",
                getDeviceId());
        uriBuilder.appendQueryParameter(
                "cp_app",
                getAppInfo());
        // Time and date are fixed when the event is constructed, not when getUrl runs.
        uriBuilder.appendQueryParameter("cp_time", DateUtils.formatNow("HHmmss"));
        uriBuilder.appendQueryParameter("cp_date", DateUtils.formatNow("yyyyMMdd"));
        uriBuilder.appendQueryParameter("cp_type", getType());
    }

    protected final String getPlatformVersion() {
        return "android" + "-" + CredentialStore.getVersionName();
    }

    protected final String getAppAuthKey() {
        return PrefsHelper.getString(context, "pp_common_data", "app_auth_key");
    }

    protected final String getDeviceId() {
        return credentials.getDeviceId();
    }

    /**
     * Returns an empty string if the version code lookup throws NumberFormatException.
     */
    protected static String getVersionCode() {
        String value = "";
        try {
            value = String.valueOf(CredentialStore.getVersionCode());
        } catch (NumberFormatException e) {
            e.getMessage();
            Logger.logError();
        }
        return value;
    }

    protected final String getAdvertisingId() {
        return DeviceInfo.getAdvertisingId(context);
    }

    protected final String getAppInfo() {
        return DeviceInfo.getAppPackageName(context);
    }

    public static final String emptyIfNull(String text) {
        return text == null ? "" : text;
    }
}
