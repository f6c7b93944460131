/*
 * Holds a process-wide credential holder that reads an app auth key, an access key pair, a session
 * token and an expiration from the "pp_common_data" preferences, and resolves a device id.
 * getInstance creates the single instance under LOCK, and the constructor calls loadCredentials,
 * which settles the device id first and then reads the credential strings. The device id lives in
 * two stores: preferences and a per-package "_ppsdk.txt" file under an external "/EvveTro/"
 * directory. Each resolution writes the chosen id to the other store, or to both stores when a new
 * id is created.
 */
package jp.evvetro.android.obfuscated.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

import jp.evvetro.android.obfuscated.handlers.UuidValidationHandler;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.validation.ValidationRunner;

public final class CredentialStore {
    /**
     * LOCK guards both instance creation and the lazy reload in getDeviceId.
     */
    private static final Object LOCK = new Object();
    private static CredentialStore instance;
    private static final Integer SDK_VERSION_CODE = Integer.valueOf(1161);
    private Context context;
    private String deviceId;
    /**
     * Filled from preferences by loadCredentials; because these fields are public, other code can
     * read or overwrite them directly.
     */
    public String appAuthKey;
    public String sessionToken;
    public String accessKeyId;
    public String secretAccessKey;
    public String expiration;

    public static CredentialStore getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new CredentialStore(context);
            } else {
                // A later call keeps the values already loaded and only swaps in the Context used
                // for further preference and file access.
                instance.context = context;
            }
            return instance;
        }
    }

    private CredentialStore(Context context) {
        this.context = context;
        loadCredentials();
    }

    public static Integer getVersionCode() {
        return SDK_VERSION_CODE;
    }

    public static String getVersionName() {
        return "1.16.1";
    }

    private void loadCredentials() {
        // Resolving the id also writes it to preferences and/or the external file as a side
        // effect, before any credential is read.
        loadOrCreateDeviceId();
        this.appAuthKey = PrefsHelper.getString(this.context, "pp_common_data", "app_auth_key");
        this.accessKeyId = PrefsHelper.getString(this.context, "pp_common_data", "access_key_id");
        this.secretAccessKey = PrefsHelper.getString(this.context, "pp_common_data", "secret_access_key");
        this.sessionToken = PrefsHelper.getString(this.context, "pp_common_data", "session_token");
        this.expiration = PrefsHelper.getString(this.context, "pp_common_data", "expiration");
    }

    public final String getDeviceId() {
        synchronized (LOCK) {
            // A null id triggers a full reload, so the credential fields are reread from
            // preferences along with the id.
            if (this.deviceId == null) {
                loadCredentials();
            }
            return this.deviceId;
        }
    }

    // Prefers the id kept in preferences, then the one kept on external storage, else creates a new one.
    public final void loadOrCreateDeviceId() {
        UuidValidationHandler uuidHandler = new UuidValidationHandler();
        String storedUuid = CommonDataStore.getUuid(this.context);
        // A stored id that fails the UUID validation is dropped, so a bad preference entry falls
        // through to the file or to a new id.
        if (!ValidationRunner.validate(this.context, uuidHandler, storedUuid)) {
            storedUuid = null;
        }
        String fileUuid = null;
        // The external file is read only on API 17 and above with both storage permissions
        // granted; otherwise fileUuid stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && DeviceInfo.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")
                && DeviceInfo.hasPermission(this.context, "android.permission.READ_EXTERNAL_STORAGE")) {
            String dirPath = FileUtils.getExternalPath("/EvveTro/");
            if (!TextUtils.isEmpty(dirPath)) {
                List<String> lines = FileUtils.readLines(DeviceInfo.getAppPackageName(this.context) + "_ppsdk.txt", dirPath);
                // Only the first line of the file counts; a missing file, an empty list or a blank
                // first line leaves fileUuid null.
                if (lines != null && 0 != lines.size() && !TextUtils.isEmpty(lines.get(0))) {
                    fileUuid = lines.get(0);
                }
            }
        }
        if (!ValidationRunner.validate(this.context, uuidHandler, fileUuid)) {
            fileUuid = null;
        }
        // Example: preferences hold a valid id and the file holds a different one; the preference
        // id wins and is written to the file.
        if (!TextUtils.isEmpty(storedUuid)) {
            this.deviceId = storedUuid;
            saveDeviceId(storedUuid);
            return;
        }
        if (!TextUtils.isEmpty(fileUuid)) {
            this.deviceId = fileUuid;
            CommonDataStore.saveUuid(this.context, fileUuid);
            return;
        }
        // Neither store had a valid id, so a random UUID is created and saved to both stores.
        String newUuid = UUID.randomUUID().toString();
        this.deviceId = newUuid;
        saveDeviceId(newUuid);
        CommonDataStore.saveUuid(this.context, newUuid);
    }

    private void saveDeviceId(String appUuid) {
        // This uses the same gate as the read in loadOrCreateDeviceId, so without API 17 or the
        // storage permissions the id is kept only in preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && DeviceInfo.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE") && DeviceInfo.hasPermission(this.context, "android.permission.READ_EXTERNAL_STORAGE")) {
            String dirPath = FileUtils.getExternalPath("/EvveTro/");
            if (!TextUtils.isEmpty(dirPath)) {
                FileUtils.appendLine(this.context, DeviceInfo.getAppPackageName(this.context) + "_ppsdk.txt", dirPath, appUuid, false);
                FileUtils.readLines(DeviceInfo.getAppPackageName(this.context) + "_ppsdk.txt", dirPath);
            }
        }
    }
}
