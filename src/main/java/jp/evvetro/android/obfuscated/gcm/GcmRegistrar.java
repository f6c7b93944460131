/*
 * Registers the app with Google Cloud Messaging and reports the outcome to the app's own
 * receivers. The report is an ordered REGISTRATION broadcast carrying either a registration_id or
 * an error extra.
 */
package jp.evvetro.android.obfuscated.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * GCM登録
 */
public final class GcmRegistrar {

    /**
     * Created on first use and reused for later registrations.
     */
    private static GoogleCloudMessaging gcmClient;

    public static void register(Context context, String senderIds) {
        try {
            if (gcmClient == null) {
                gcmClient = GoogleCloudMessaging.getInstance(context);
            }
            // This is a blocking network call, so register must not run on the main thread. An
            // IOException is logged and reported, and no broadcast is sent.
            String id = gcmClient.register(senderIds);
            if (!TextUtils.isEmpty(id)) {
                sendRegistrationBroadcast(context, "registration_id", id);
            } else {
               sendRegistrationBroadcast(context, "error", "Couldn't Get registration ID.");
            }
        } catch (IOException e) {
            Logger.error();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }
    }

    /**
     * put error message or token change into intent and broadcast it.
     */
    private static void sendRegistrationBroadcast(Context context, String key, String value) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.google.android.c2dm.intent.REGISTRATION");
            intent.putExtra(key, value);
            // Limiting the target to the app's own package keeps the broadcast inside this app.
            intent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(intent, null);
        } catch (Exception e ) {
            Logger.error();
        }
    }
}
