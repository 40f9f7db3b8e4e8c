package com.zenrirex.gcm;

import android.content.Context;
import android.os.Bundle;

/**
 * The app's side of push messaging. The app names its listener class in the manifest, in a
 * meta-data entry called com.zenrirex.gcm.GcmListener.
 */
public interface GcmListener {
    /** Asked off the main thread; updateRequest is true when an earlier app version registered. */
    boolean shouldRegister(Context context, String appVersion, boolean updateRequest);

    String getSenderId(Context context);

    void onMessageReceived(Context context, String appVersion, Bundle extras);
}
