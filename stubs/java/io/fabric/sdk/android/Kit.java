// Stand-in for a Fabric kit: the Fabric/Crashlytics crash-report service is not served and absent here.
package io.fabric.sdk.android;

public abstract class Kit {
}
