// Stand-in for com.google.android.gms.location.LocationServices of Google Play services, which needs
// the Google Play services app on the device: the location API token for GoogleApiClient.Builder
// and FusedLocationApi, which hands on to Android's LocationManager, GPS provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
