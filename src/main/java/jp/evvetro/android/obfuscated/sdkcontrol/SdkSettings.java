/*
 * Holds the public setters for user-facing SDK settings: the notification-active flag, a user ID
 * and key/value user segments. Each setter validates its input, returns early when the stored
 * value would not change, and then persists the new value. The ID and segment setters send the
 * user input to the server through UserInputRequest only when the service has started and has not
 * been stopped remotely. Changing the notification flag instead re-registers GCM on the
 * notification thread, unless the app's metadata disables GCM.
 */
package jp.evvetro.android.obfuscated.sdkcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.fetch.UserInputRequest;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.prefs.PermissionFlags;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.prefs.SettingsStore;
import jp.evvetro.android.obfuscated.util.AppMetaData;
import jp.evvetro.android.tasks.GcmRegistrationHelper;
import jp.evvetro.android.tasks.HandlerThreadPool;

public final class SdkSettings {

    /**
     * 有効フラグを設定し、値が変わった場合はGCMの登録をやり直します。
     *
     * @param context 現在のコンテキスト({@link android.content.Context}のサブクラス)
     * @param isEnable
     *            <b>true to ON</b> <b>false to OFF </b>
     */
    public static void setActiveNotification(Context context, boolean isEnable) {
        // An unchanged flag returns before anything is written or posted.
        boolean active = SettingsStore.getActiveNotification(context);
        if (active == isEnable) {
            return;
        }

        SettingsStore.setActiveNotification(context, isEnable);

        // GCM不使用フラグがtrueの場合は以降の処理を行わない。
        if (AppMetaData.isDisuseGcmFlag(context)){
            return;
        }

        // GCMの登録設定を更新
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // A null context would already have been handed to SettingsStore and
                // HandlerThreadPool before this runs.
                if (context == null) { return; }
                // The stored registration ID is cleared first and registration is then run again,
                // on the notification handler thread rather than the caller's thread.
                CommonDataStore.saveGcmRegistrationId(context, null);
                GcmRegistrationHelper.registerGcm(context);
            }
        };
        HandlerThreadPool.getInstance(context).postToNotificationThread(runnable);
    }

    /**
     * 会員IDを設定します。ID長は128文字まで、使用ができる文字は英数字に限られます。
     *
     * @param context 現在のコンテキスト({@link android.content.Context}のサブクラス)
     * @param id アプリ利用者のID(英数字のみ 128文字まで)
     * @exception IllegalArgumentException
     */
    public static void setUserId(final Context context, String id) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }
        if (id != null) {
            // The regex uses *, so an empty string passes and is stored as a value distinct from
            // null. For example, "abc123" passes and "ab-c" fails. A string of 129 alphanumeric
            // characters fails the length check that follows.
            if (!id.matches("^[0-9A-Za-z]*$")) {
                throw new IllegalArgumentException("Value can only use alphanumeric character.");
            }
            if (id.length() > 128) {
                throw new IllegalArgumentException("Value is longer than 128.");
            }
        }

        String currentId = SettingsStore.getAppValue(context);
        // Two nulls or equal strings return without writing or sending. For example, current "A1"
        // and new "A1" returns early, while current null and new "" is stored.
        if ((id == null && currentId == null) || (currentId != null && currentId.equals(id))) {
            return;
        }

        SettingsStore.setAppValue(context, id);

        // When the service is not running, or has been stopped remotely, the value is only stored
        // locally and nothing is sent.
        if (PermissionFlags.isServiceStarted(context) && !PermissionFlags.isRemoteStopPpsdk(context)) {
            sendUserInputRequest(context);
        }
    }

    /**
     * アプリ利用者のセグメント情報を設定します
     *
     * @param context 現在のコンテキスト({@link android.content.Context}のサブクラス)
     * @param segmentKey
     *            ユーザが設定したいセグメント情報のキー (英数字のみ 9文字まで)
     * @param segmentValue
     *            ユーザが設定したいセグメント情報の値 (英数字のみ 9文字まで)
     * @exception IllegalArgumentException
     */
    public static void setUserSegment(Context context, String segmentKey, String segmentValue) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }
        // The key must be non-empty, unlike the value, which may be null to remove the segment.
        if (TextUtils.isEmpty(segmentKey)) {
            throw new IllegalArgumentException("User segment key is null or empty.");
        }
        if (!segmentKey.matches("^[0-9A-Za-z]*$")) {
            throw new IllegalArgumentException("User segment key can only use alphanumeric character.");
        }
        if (segmentKey.length() > 9) {
            throw new IllegalArgumentException("The length of user segment key is longer than 9.");
        }
        if (segmentValue != null) {
            if (!segmentValue.matches("^[0-9A-Za-z]*$")) {
                throw new IllegalArgumentException("User segment value can only use alphanumeric character.");
            }
            if (segmentValue.length() > 9) {
                throw new IllegalArgumentException("The length of user segment value is longer than 9.");
            }
        }

        // Segments are stored in the "pp_user_segments" preferences file with the segment key as
        // the entry name, so each key holds at most one value.
        String currentValue = PrefsHelper.getString(context, "pp_user_segments", segmentKey);
        if ((segmentValue == null && currentValue == null) || (currentValue != null && currentValue.equals(segmentValue))) {
            return;
        }

        // A null value removes the entry instead of storing null.
        if (segmentValue == null) {
            PrefsHelper.removeKey(context, "pp_user_segments", segmentKey);
        } else {
            PrefsHelper.putString(context, "pp_user_segments", segmentKey, segmentValue);
        }

        if (PermissionFlags.isServiceStarted(context) && !PermissionFlags.isRemoteStopPpsdk(context)) {
            sendUserInputRequest(context);
        }
    }

    /**
     * アプリ利用者のセグメント情報をすべてクリアします
     *
     * @param context Contextは現在のコンテキスト({@link Context}のサブクラス)
     */
    public static void clearUserSegments(Context context) {
        if (context != null) {
            // Clears the entire "pp_user_segments" file that setUserSegment writes. commit()
            // writes synchronously, so the file is already cleared before any request is sent.
            SharedPreferences sharedPreferences = context.getSharedPreferences("pp_user_segments", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.commit();
        }

        // Unlike the setters, this has no unchanged-value check, so it sends even when no segments
        // were stored.
        if (PermissionFlags.isServiceStarted(context) && !PermissionFlags.isRemoteStopPpsdk(context)) {
            sendUserInputRequest(context);
        }
    }

    /**
     * ユーザ入力情報を送信します。
     *
     * @param context コンテキスト
     */
    private static void sendUserInputRequest(Context context) {
        UserInputRequest request = new UserInputRequest(context);
        request.sendUserInput();
    }
}
