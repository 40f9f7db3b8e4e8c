// Stand-in for a Google Maps marker: this host has no Play services app; the map draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
}
