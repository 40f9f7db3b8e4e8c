/*
 * Small helpers for network state, null-tolerant string comparison and dp-to-pixel conversion.
 */
package com.zenrirex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

public class Utils {
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the device counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean safeEquals(String a, String b) {
        // Two nulls count as equal; null never equals a non-null string.
        return a == null ? b == null : a.equals(b);
    }

    public static int dpToPx(int dp, Context context) {
        // For example, 16 dp at density 2.0 gives 32 px; fractional results are rounded to the
        // nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
