// Stand-in for com.google.android.gms.location.FusedLocationProviderApi of Google Play services,
// which needs the Google Play services app on the device. It hands on to Android's LocationManager
// (App.context's LOCATION_SERVICE), GPS provider: the last known GPS fix, and GPS fixes forwarded
// to the listener on the main looper until the request's number of updates is reached.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.jalvavex.arguido.App;

public class FusedLocationProviderApi {

	FusedLocationProviderApi() {
	}

	private static LocationManager manager() {
		return (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation(GoogleApiClient client) {
		try {
			return manager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		final LocationManager lm = manager();
		final int numUpdates = request.getNumUpdates();
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new android.location.LocationListener() {
			int count = 0;

			@Override
			public void onLocationChanged(Location location) {
				if (count >= numUpdates)
					return;
				count++;
				if (count >= numUpdates)
					lm.removeUpdates(this);
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		}, Looper.getMainLooper());
	}
}
