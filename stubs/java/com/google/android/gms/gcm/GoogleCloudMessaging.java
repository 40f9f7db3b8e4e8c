// Stand-in for the GCM push service: not served and absent here; it makes registration tokens and delivers messages as the service's broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static String registrationId;

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("MISSING_SENDER");
        }
        String token = senderIds[0] + ":" + UUID.randomUUID();
        registrationId = token;
        return token;
    }

    public static String getRegistrationId() {
        return registrationId;
    }

    public static void deliver(Context context, Bundle extras) {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName()).putExtras(extras));
    }
}
