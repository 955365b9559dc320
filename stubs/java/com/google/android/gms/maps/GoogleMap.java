// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services (maps), which needs the
// Google Play services app on the device. A plain map: it keeps its markers, the camera's target
// and zoom, and the marker whose info window (title) was tapped, and draws nothing.
// No screen is drawn to tap on, so a test or a user "taps" a marker's title with
// clickInfoWindow(marker) or clickInfoWindow(title), which calls the OnInfoWindowClickListener as
// the real map does when its info window is tapped.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnInfoWindowClickListener infoWindowClickListener;
	private LatLng cameraTarget;
	private float cameraZoom;
	private Marker tappedMarker;

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	// What the stand-in keeps, for tests and the start command to read.

	/** The markers added so far, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** The camera's target of the last moveCamera, null before any. */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	/** The camera's zoom of the last moveCamera. */
	public float getCameraZoom() {
		return cameraZoom;
	}

	/** The marker whose title was tapped last, null before any. */
	public Marker getTappedMarker() {
		return tappedMarker;
	}

	/** Taps the marker's title (its info window): remembers it and calls the listener, if one is set. */
	public void clickInfoWindow(Marker marker) {
		tappedMarker = marker;
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

	/** Taps the title of the first marker with this title; false when no marker has it. */
	public boolean clickInfoWindow(String title) {
		for (Marker m : markers)
			if (title.equals(m.getTitle())) {
				clickInfoWindow(m);
				return true;
			}
		return false;
	}
}
