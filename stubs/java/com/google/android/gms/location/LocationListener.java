// Stand-in for com.google.android.gms.location.LocationListener of Google Play services, which needs
// the Google Play services app on the device: receives the fixes of
// LocationServices.FusedLocationApi.requestLocationUpdates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
