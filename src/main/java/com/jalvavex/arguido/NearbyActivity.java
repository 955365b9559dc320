/*
 * Lists the points within the chosen radius of the user, nearest first. onCreate takes a position
 * from App.loc or the last GPS fix; without one it shows an empty list. Online, NearbyTask gets
 * server ids from GetNearbyPois and reads each stored row through readPoi. Offline, offlinePois
 * joins POI, POI_Track and Track for each chosen category and keeps the rows within range. Both
 * paths sort by the "distance" field that readPoi adds, then publish the result in App.nearbyPois
 * before the adapter binds it. Each row opens PoiDescActivityNav with its index in that array.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The points within the chosen distance of the user, nearest first. Online the server finds them
 * (GetNearbyPois stores them in the database); offline they are the stored points of the chosen
 * categories. The list is kept in App.nearbyPois, which PoiDescActivityNav reads.
 */
public class NearbyActivity extends Activity {
	Button ib_contextMenu;
	ListView pois;
	ProgressDialog pDialog;
	/**
	 * The category ids are strings: "0", "-1" or a partner id. An absent extra becomes an empty
	 * list, which gives no offline points at all.
	 */
	ArrayList<String> categories;
	// The seek bar's steps, 200 m each.
	int distance;
	boolean online;
	Location loc;
	/**
	 * With the pattern "0.00", 1534.2 m divided by 1000 prints as 1.53. The separator comes from
	 * the device locale, so some devices print 1,53.
	 */
	DecimalFormat kmFormat = new DecimalFormat("0.00");

	OnClickListener contentClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), PoiDescActivityNav.class);
			i.putExtra("nearbyPois", true);
			// "nr" is the row's index in App.nearbyPois.
			i.putExtra("nr", (Integer) v.getTag());
			startActivity(i);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_nearby);

		categories = getIntent().getStringArrayListExtra("categories");
		if (categories == null)
			categories = new ArrayList<String>();
		// The default is one step. The radius in metres is distance * 200, so 5 steps give 1000 m.
		distance = getIntent().getIntExtra("distance", 1);
		online = getIntent().getBooleanExtra("online", false);

		pois = (ListView) findViewById(R.id.lvTrackPois);
		ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setTypeface(App.font_HNLight);
		ib_contextMenu.setText(R.string.w_poblizu);

		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The shared list is reset before any early return, so a screen without a position never
		// shows, or hands to PoiDescActivityNav, the previous search's points.
		App.nearbyPois = new JSONArray();
		// The position NearbyCategoriesActivity keeps in App.loc, else the last GPS fix.
		loc = App.loc;
		if (loc == null)
			try {
				loc = App.locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		// With no position no distance can be computed. The screen returns before either search
		// and shows the empty view.
		if (loc == null) {
			Toast.makeText(getBaseContext(), R.string.brak_pozycji, Toast.LENGTH_LONG).show();
			fillData();
			return;
		}

		if (online)
			new NearbyTask().execute();
		else {
			// The offline search reads only the local database and runs right here in onCreate,
			// with no task or progress dialog.
			App.nearbyPois = sortByDistance(offlinePois());
			fillData();
		}
	}

	/**
	 * The stored points of the chosen categories within the distance: "0" the points of AGM
	 * tracks, "-1" those of OWNED and AUTOMATOR tracks, any other id those of the tracks of that
	 * partner.
	 */
	private ArrayList<JSONObject> offlinePois() {
		ArrayList<JSONObject> ret = new ArrayList<JSONObject>();
		// The seen set spans all chosen categories. DISTINCT removes duplicates only within one
		// query, so without the set a point in two chosen categories would be listed twice.
		HashSet<Long> seen = new HashSet<Long>();
		for (String cat : categories) {
			String where;
			String[] args;
			if (cat.equals("0")) {
				where = "Track.owner = ?";
				args = new String[]{"AGM"};
			} else if (cat.equals("-1")) {
				where = "Track.owner = ? OR Track.owner = ?";
				args = new String[]{"OWNED", "AUTOMATOR"};
			} else {
				where = "Track.partnerId = ?";
				args = new String[]{cat};
			}
			// Only the fixed WHERE text is concatenated into the query. The category id and owner
			// names go in as bound arguments.
			Cursor c = App.myDbHelper.getOpenedDb().rawQuery("SELECT DISTINCT POI._id FROM POI JOIN POI_Track ON POI_Track.poiId = POI._id JOIN Track ON Track._id = POI_Track.trackId WHERE " + where, args);
			while (c.moveToNext()) {
				if (seen.add(c.getLong(0))) {
					JSONObject poi = readPoi("_id = ?", String.valueOf(c.getLong(0)));
					// optDouble gives NaN when "distance" is missing, and NaN <= x is false, so
					// such a row is dropped. With distance 3, points up to 600.0 m are kept.
					if (poi != null && poi.optDouble("distance") <= distance * 200.0)
						ret.add(poi);
				}
			}
			c.close();
		}
		return ret;
	}

	/**
	 * One POI row as the object PoiDescActivityNav reads (name, desc, icon, sourceId,
	 * mainTemplate, couponId), with its position and its distance from the user in metres, or
	 * null when the row is missing.
	 */
	private JSONObject readPoi(String selection, String arg) {
		Cursor tpoi = null, lpoi = null;
		try {
			// Null columns return every column of POI. The selection is either "_id = ?" or
			// "sourceId = ?", and only the first matching row is used.
			tpoi = App.myDbHelper.getOpenedDb().query("POI", null, selection, new String[]{arg}, null, null, null);
			if (!tpoi.moveToFirst())
				return null;
			JSONObject poi = new JSONObject();
			poi.put("_id", tpoi.getLong(tpoi.getColumnIndex("_id")));
			poi.put("sourceId", tpoi.getLong(tpoi.getColumnIndex("sourceId")));
			poi.put("name", tpoi.getString(tpoi.getColumnIndex("name")));
			poi.put("desc", tpoi.getString(tpoi.getColumnIndex("description")));
			poi.put("latitude", tpoi.getDouble(tpoi.getColumnIndex("latitude")));
			poi.put("longitude", tpoi.getDouble(tpoi.getColumnIndex("longitude")));
			poi.put("mainTemplate", tpoi.getString(tpoi.getColumnIndex("mainTemplate")));
			// couponId is a TEXT column read as an int, so a NULL value reads as 0.
			poi.put("couponId", tpoi.getInt(tpoi.getColumnIndex("couponId")));
			String icon = tpoi.getString(tpoi.getColumnIndex("icon"));
			// A NULL or empty icon becomes the placeholder name. The adapter checks for that name
			// and shows the camera drawable instead of opening a file.
			if (icon == null || icon.isEmpty())
				icon = "default_photo.png";
			poi.put("icon", icon);
			// Texts in the device's language, as NetHelper.GetTrack reads them.
			if (!App.culture.equals("pl")) {
				// A locale row for the device language overrides name with name, desc with
				// shortdesc and mainTemplate with desc. Without such a row the POI row's own texts
				// stay.
				lpoi = App.myDbHelper.getOpenedDb().query("PoiLocale", null, "poiId = ? and locale = ?", new String[]{String.valueOf(poi.getLong("_id")), App.culture}, null, null, null);
				if (lpoi.moveToFirst()) {
					poi.put("name", lpoi.getString(lpoi.getColumnIndex("name")));
					poi.put("desc", lpoi.getString(lpoi.getColumnIndex("shortdesc")));
					poi.put("mainTemplate", lpoi.getString(lpoi.getColumnIndex("desc")));
				}
			}
			// The distance is measured from the loc field, which must be set before readPoi runs;
			// onCreate returns earlier when it is null.
			double dist = DescActivity.distance(new LatLng(loc.getLatitude(), loc.getLongitude()), new LatLng(poi.getDouble("latitude"), poi.getDouble("longitude")));
			poi.put("distance", dist);
			return poi;
		} catch (JSONException e) {
			// JSONObject.put rejects NaN and infinite doubles, so a row with such a coordinate or
			// distance is treated like a missing row.
			e.printStackTrace();
			return null;
		} finally {
			// The finally block closes both cursors, also when the method returns null early
			// because no row matched.
			if (tpoi != null)
				tpoi.close();
			if (lpoi != null)
				lpoi.close();
		}
	}

	private JSONArray sortByDistance(ArrayList<JSONObject> list) {
		// Double.compare sorts ascending, so the nearest point comes first. Collections.sort is
		// stable, so points at equal distances keep their input order.
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
			}
		});
		return new JSONArray(list);
	}

	private void fillData() {
		pois.setEmptyView(findViewById(R.id.tvEmpty));
		pois.setAdapter(new POIsAdapter(App.nearbyPois));
	}

	/**
	 * Asks the server for the points within the distance (GetNearbyPois stores them and answers
	 * their server ids), then reads them from the database. CODE 10 means an answer came, 11 no
	 * connection to the server.
	 */
	class NearbyTask extends NetHelper.AsyncTaskP<Void, Integer, Void> {
		int CODE;
		/**
		 * The background thread fills this list, and onPostExecute reads it only after
		 * doInBackground has returned.
		 */
		ArrayList<JSONObject> found = new ArrayList<JSONObject>();

		@Override
		protected void onPreExecute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				pDialog = new ProgressDialog(NearbyActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				pDialog = new ProgressDialog(NearbyActivity.this);
			}
			pDialog.setMessage(getString(R.string.wyszukiwanie_punktow));
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setProgress(0);
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NearbyTask.this.cancel(false);
					dialog.dismiss();
				}
			});
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The distance goes in metres; partner points are asked for when "-1" is chosen.
				ArrayList<String> ids = NetHelper.GetNearbyPois(String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()), String.valueOf(distance * 200), categories.contains("-1"), this);
				// A null result means no answer from the server and gives CODE 11. An empty list
				// is an answer that simply has no points.
				if (ids != null) {
					for (String id : ids) {
						// The ids are server ids, matched against sourceId. An id with no stored
						// row is skipped.
						JSONObject poi = readPoi("sourceId = ?", id);
						if (poi != null)
							found.add(poi);
					}
					CODE = 10;
				} else {
					CODE = 11;
				}
			} catch (Exception e) {
				e.printStackTrace();
				CODE = 11;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setIndeterminate(false);
			pDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
			// A cancelled search closes the whole screen instead of showing a partial list.
			finish();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			if (CODE == 11)
				Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
			// The list is published even with CODE 11. It then holds only the rows read before the
			// failure, usually none, so the empty view shows.
			App.nearbyPois = sortByDistance(found);
			fillData();
		}
	}

	private class POIsAdapter extends BaseAdapter {
		private JSONArray items;
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public POIsAdapter(JSONArray items) {
			this.items = items;
		}

		public int getCount() {
			return items.length();
		}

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
			TextView name, desc;
			ImageView icon;
			LinearLayout llContent;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_poi, null);
				vh.name = (TextView) convertView.findViewById(R.id.tvName);
				vh.desc = (TextView) convertView.findViewById(R.id.tvDesc);
				vh.icon = (ImageView) convertView.findViewById(R.id.icon);
				vh.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject a = getItem(position);
				vh.name.setText(a.getString("name"));
				// Same form as DescActivity: whole metres under 1 km, else km with two decimals.
				double dist = a.getDouble("distance");
				// The check uses the unrounded value, so 999.6 m shows as "[1000m]" while 1000.4 m
				// shows as "[1.00km]".
				if (dist < 1000)
					vh.desc.setText("[" + String.valueOf(Math.round(dist)) + "m]");
				else
					vh.desc.setText("[" + kmFormat.format(dist / 1000) + "km]");
				// Only names other than the placeholder are opened as app-private files. A file
				// that cannot be opened or decoded falls back to the camera drawable.
				if (!a.getString("icon").equals("default_photo.png")) {
					try {
						FileInputStream fi = openFileInput(a.getString("icon"));
						vh.icon.setImageBitmap(BitmapFactory.decodeStream(fi));
						fi.close();
					} catch (Exception e) {
						vh.icon.setImageResource(R.drawable.camera);
					}
				} else {
					vh.icon.setImageResource(R.drawable.camera);
				}
				vh.llContent.setOnClickListener(contentClick);
				// The position is set on every bind, because a recycled row still carries the
				// index of the row it showed before.
				vh.llContent.setTag(position);
			} catch (Exception e) {
			}
			return convertView;
		}
	}
}
