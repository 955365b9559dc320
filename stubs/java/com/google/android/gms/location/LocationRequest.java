// Stand-in for com.google.android.gms.location.LocationRequest of Google Play services, which needs
// the Google Play services app on the device: the priority and the number of fixes asked of
// LocationServices.FusedLocationApi.requestLocationUpdates (no limit unless setNumUpdates is called).
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int priority = 102;
	private int numUpdates = Integer.MAX_VALUE;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		this.numUpdates = numUpdates;
		return this;
	}

	public int getNumUpdates() {
		return numUpdates;
	}
}
