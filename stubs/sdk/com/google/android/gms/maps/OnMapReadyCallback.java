/* Stand-in for the Google Maps Android API: callback handed the map by SupportMapFragment.getMapAsync. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
