// Stand-in for the Google Maps UI settings: this host has no Play services app; the map draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
