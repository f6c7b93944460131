/*
 * Posts the device's registration details and user segment presets to a push service endpoint and
 * reports whether it answered with status code 2000. sendUserInput sets the URL, has
 * buildInitPayload append the JSON body to the inherited requestBodies, adds a form content-type
 * header and sends the request.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import jp.evvetro.android.obfuscated.common.CredentialStore;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.http.UrlSigner;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.prefs.UserSegmentReader;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInputRequest extends BaseRequest {

    public UserInputRequest(Context context) {
        super(context);
    }

    /**
     * device_token becomes JSON null when no registration id is stored. Preset maps each segment
     * key to a one-element array, so {"k":"v"} becomes {"k":["v"]}, and a null segment map gives a
     * null Preset. Because the body is added last, any exception while building leaves no body
     * added.
     */
    private void buildInitPayload() {
        JSONObject args = null;

        try {
            args = new JSONObject();
            args.put("os", "android");
            args.put("app_id", DeviceInfo.getAppPackageName(appContext));
            args.put("uuid", CredentialStore.getInstance(appContext).getDeviceId());
            args.put("time_zone", DeviceInfo.getTimezoneOffset());
            args.put("sdk_ver", String.valueOf(CredentialStore.getVersionCode()));
            args.put("pp_ver", "2");
            String token = CommonDataStore.getGcmRegistrationId(appContext);
            if (TextUtils.isEmpty(token)) {
                args.put("device_token", JSONObject.NULL);
            } else {
                args.put("device_token", CommonDataStore.getGcmRegistrationId(appContext));
            }
            args.put("member_id", SettingsStore.getAppValue(appContext));

            final HashMap<String, String> userSegments = UserSegmentReader.getUserSegments(appContext);
            if (userSegments != null) {
                final JSONObject settingsJson = new JSONObject();
                for (final Map.Entry<String, String> entry : userSegments.entrySet()) {
                    final JSONArray jsonArray = new JSONArray();
                    jsonArray.put(entry.getValue());
                    settingsJson.put(entry.getKey(), jsonArray);
                }
                args.put("Preset", settingsJson);
            } else {
                args.put("Preset", JSONObject.NULL);
            }

            String body = args.toString();

            requestBodies.add(body);
        } catch (Exception e) {
            e.getMessage();
            e.fillInStackTrace();
            Logger.d();
        }
    }

    /**
     * Returns false on an empty body, any other status, unparseable JSON, or any caught exception.
     */
    public boolean sendUserInput() {
        if (appKey != null) {
            this.url = UrlSigner.resolveHost("https://asns.push-service.example/asns/user/input");
        }

        buildInitPayload();

        headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));

        boolean successFlag = false;
        try {
            String responseBody = apiClient.requestWithURL(null, requestBodies, url, null, null);
            // Success means a non-empty JSON object body with status code 2000.
            if (!TextUtils.isEmpty(responseBody)) {
                JSONObject json = new JSONObject(responseBody);
                // Comparing the literal "2000" against the flattened value gives false, not an
                // exception, when status_code is missing.
                successFlag = "2000".equals(JsonUtils.flattenJson(json).get("status_code"));
            }
        } catch (JSONException e) {
            // NOP
        } catch (Exception e) {
            ErrorReporter.report(appContext, ExceptionConverter.wrap(e));
        }

        return successFlag;
    }
}
