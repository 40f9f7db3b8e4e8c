package com.zenrirex.testing;

import android.app.Activity;

/**
 * Hook for an instrumentation test service attached to the running app; none is attached
 * unless a test attaches one.
 */
public class RBAppTestService {
    private static RBAppTestService instance;

    public static RBAppTestService getInstance() {
        return instance;
    }

    public static void detach(Activity activity) {
        instance = null;
    }
}
