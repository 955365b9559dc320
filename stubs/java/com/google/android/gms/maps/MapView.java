// Stand-in for com.google.android.gms.maps.MapView of Google Play services (maps), which needs the
// Google Play services app on the device: a plain View, usable from layouts, that owns a GoogleMap
// stand-in (getMap()) and draws nothing but its background.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleMap getMap() {
		return map;
	}
}
