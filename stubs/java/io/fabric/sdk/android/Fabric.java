// Stand-in for Fabric's entry point: the crash-report service is absent here; with() only records the kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
