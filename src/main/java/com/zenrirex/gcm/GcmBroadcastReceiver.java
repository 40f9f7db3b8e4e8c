package com.zenrirex.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's messages and hands each to the app's GcmListener.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GcmListener listener = ActivityModuleGCM.findListener(context);
        if (listener != null) listener.onMessageReceived(context, ActivityModuleGCM.appVersion(context), intent.getExtras());
    }
}
