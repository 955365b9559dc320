// Stand-in for com.google.android.gms.maps.model.LatLng of Google Play services (maps), which needs
// the Google Play services app on the device: a latitude/longitude pair in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
