/*
 * Stand-in for Google Play Services' GoogleCloudMessaging, which no package registry here serves.
 * Only the members the SDK calls. It hands out a registration id made from the app and the sender
 * ids, and reads a message's type from the intent as the push channel sets it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // The id is made locally, unlike GCM, which gets the id from its server.
        String key = context.getPackageName() + ":" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
