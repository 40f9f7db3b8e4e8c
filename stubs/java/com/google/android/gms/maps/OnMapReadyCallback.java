// Stand-in for the Google Maps ready callback: this host has no Play services app.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
