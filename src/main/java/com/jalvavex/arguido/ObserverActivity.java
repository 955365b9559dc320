/*
 * Lists the POIs of the track loaded into App.tr and shows each one's distance and direction from
 * the current GPS position. Two listeners feed the list: GPS fixes replace App.loc, and compass
 * readings replace heading. Each change calls notifyDataSetChanged, so getView recomputes the
 * distance text and the arrow's rotation for the visible rows. onResume registers both listeners
 * and onPause removes them, so updates arrive only while the screen is in the foreground. Tapping
 * a row starts PoiDescActivityNav with the POI's index and the track id.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The guide along a track: the POIs of App.tr with their distance and direction from the user's
 * position. The arrow of a row points at the POI relative to the device's heading, read from the
 * compass where there is one (otherwise it is relative to north). A row opens PoiDescActivityNav.
 */
public class ObserverActivity extends Activity {
	Button ib_contextMenu;
	ListView pois;
	/**
	 * Read from the "trackId" extra, with -1 when the extra is absent. It is used to fetch the
	 * track and is forwarded to PoiDescActivityNav on every row tap.
	 */
	long trackId;
	POIsAdapter adapt;
	/**
	 * Two decimals in the default locale's format, so 1.2345 km is shown as 1.23 (the separator
	 * may be a comma).
	 */
	DecimalFormat kmFormat = new DecimalFormat("0.00");

	SensorManager sensorManager;
	/**
	 * The rotation-vector sensor, or the orientation sensor as a fallback, or null when the device
	 * has neither. When it is null no listener is registered, heading stays 0 and the arrows are
	 * drawn relative to north.
	 */
	Sensor compass;
	// Degrees clockwise from north that the top of the device faces.
	float heading = 0;
	/**
	 * Scratch buffers reused on every compass event: a 3x3 rotation matrix, and azimuth, pitch and
	 * roll in radians.
	 */
	float[] rotation = new float[9];
	float[] orientation = new float[3];

	/**
	 * One listener shared by all rows. It depends on getView having set the row's llContent tag to
	 * the Integer position.
	 */
	OnClickListener contentClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), PoiDescActivityNav.class);
			// "nr" is the POI's index in App.tr's "pois" array.
			i.putExtra("nr", (Integer) v.getTag());
			i.putExtra("trackId", trackId);
			startActivity(i);
		}
	};

	/**
	 * Every fix is stored in the static App.loc and triggers a redraw of the rows.
	 */
	LocationListener locListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			App.loc = location;
			adapt.notifyDataSetChanged();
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
	};

	SensorEventListener compassListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float h;
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				SensorManager.getRotationMatrixFromVector(rotation, event.values);
				SensorManager.getOrientation(rotation, orientation);
				// getOrientation gives the azimuth in radians between -π and π, so h lies between
				// -180 and 180. The orientation sensor gives 0 to 360 instead, but either range
				// rotates the arrow the same way.
				h = (float) Math.toDegrees(orientation[0]);
			} else {
				// TYPE_ORIENTATION gives the azimuth in degrees directly.
				h = event.values[0];
			}
			// The rows are redrawn only when the heading has turned by at least a degree.
			if (Math.abs(h - heading) >= 1) {
				heading = h;
				adapt.notifyDataSetChanged();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * The order matters here: App.tr must be fetched before the adapter is built from its "pois"
	 * array, and the sensors are only looked up here, not registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_observer);

		pois = (ListView) findViewById(R.id.lvTrackPois);
		pois.setEmptyView(findViewById(R.id.tvEmpty));
		trackId = getIntent().getLongExtra("trackId", -1);
		ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setTypeface(App.font_HNLight);

		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The track is kept in the static App.tr, so the "nr" index sent on a row tap refers to
		// this array.
		App.tr = NetHelper.GetTrack(trackId, "");
		try {
			// If the track has no "name", the exception is only printed and the title keeps its
			// layout text.
			ib_contextMenu.setText(App.tr.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Seeds App.loc with the last GPS fix so distances can show before the first update
			// arrives. If there is no fix, App.loc keeps its previous value. A missing permission
			// raises SecurityException, which is only printed.
			Location last = App.locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null)
				App.loc = last;
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		compass = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (compass == null)
			compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		// Starts as an empty array so the adapter never gets null; a track without POIs shows the
		// tvEmpty view.
		JSONArray list = new JSONArray();
		if (App.tr.has("pois")) {
			try {
				list = App.tr.getJSONArray("pois");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapt = new POIsAdapter(list);
		pois.setAdapter(adapt);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			App.locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// SENSOR_DELAY_UI limits how often readings arrive; the one-degree threshold in the
		// listener further limits how often rows are redrawn.
		if (compass != null)
			sensorManager.registerListener(compassListener, compass, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		// Both listeners are removed before super.onPause, mirroring their registration in
		// onResume.
		App.locManager.removeUpdates(locListener);
		if (compass != null)
			sensorManager.unregisterListener(compassListener);
		super.onPause();
	}

	/**
	 * Wraps the POI array directly, so a row's position is the POI's index in the array and also
	 * its item id.
	 */
	private class POIsAdapter extends BaseAdapter {
		private JSONArray items;
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public POIsAdapter(JSONArray items) {
			this.items = items;
		}

		public int getCount() {
			return items.length();
		}

		/**
		 * Returns null when the index is out of range or the entry is not an object; getView's
		 * catch then stops filling that row.
		 */
		public JSONObject getItem(int position) {
			JSONObject object = null;
			try {
				object = items.getJSONObject(position);
			} catch (Exception e) {
			}
			return object;
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView name, distance, arrow;
			LinearLayout llContent;
		}

		/**
		 * Uses the holder pattern: views are looked up once per inflated row and reused through
		 * the tag when the row is recycled. Any JSON error stops filling the row at that step, and
		 * the row is still returned.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_observer, null);
				vh.name = (TextView) convertView.findViewById(R.id.tvName);
				vh.name.setTypeface(App.font_HNLight);
				vh.distance = (TextView) convertView.findViewById(R.id.tvDistance);
				vh.distance.setTypeface(App.font_HNThin);
				vh.arrow = (TextView) convertView.findViewById(R.id.tvArrow);
				vh.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject a = getItem(position);
				vh.name.setText(a.getString("name"));
				if (App.loc != null) {
					// The distance is in metres. For example, 845.6 is shown as "[846m]" and
					// 1234.5 as "[1.23km]".
					double dist = DescActivity.distance(new LatLng(App.loc.getLatitude(), App.loc.getLongitude()), new LatLng(a.getDouble("latitude"), a.getDouble("longitude")));
					// Same form as DescActivity: whole metres under 1 km, else km with two decimals.
					if (dist < 1000)
						vh.distance.setText("[" + String.valueOf(Math.round(dist)) + "m]");
					else
						vh.distance.setText("[" + kmFormat.format(dist / 1000) + "km]");
					// This Location is built only to call bearingTo. For example, a POI due east
					// (bearing 90) with the device facing 30 degrees gives an arrow rotated 60
					// degrees clockwise.
					Location target = new Location(LocationManager.GPS_PROVIDER);
					target.setLatitude(a.getDouble("latitude"));
					target.setLongitude(a.getDouble("longitude"));
					// Bearing to the POI from north, turned by the device's heading.
					vh.arrow.setRotation(App.loc.bearingTo(target) - heading);
					vh.arrow.setVisibility(View.VISIBLE);
				} else {
					// With no position there is no distance or bearing. The arrow becomes
					// INVISIBLE rather than GONE, so it still takes its space in the layout.
					vh.distance.setText(R.string.odleglosc_nieznana);
					vh.arrow.setVisibility(View.INVISIBLE);
				}
				vh.llContent.setOnClickListener(contentClick);
				// The tag is set on every bind, so a recycled row always carries its current
				// position to contentClick.
				vh.llContent.setTag(position);
			} catch (Exception e) {
			}
			return convertView;
		}
	}
}
