// Stand-in for Google Play services' connection result codes: this host has no Play services app; only the codes the app checks.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
