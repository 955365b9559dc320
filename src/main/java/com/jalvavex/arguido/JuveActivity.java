package com.jalvavex.arguido;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The map of a track: a marker per POI of App.tr, titled with its name, and the camera on the
 * first. Tapping a marker's title opens PoiDescActivityNav for that POI. Mode 0 maps the track
 * "trackId"; mode 4 (the special event) maps the stored track whose owner is "type", importing it
 * first with ImportTrackJuve when "exists" is false.
 */
public class JuveActivity extends Activity {
	Button ib_contextMenu;
	ProgressDialog pDialog;
	MapView mapView;
	GoogleMap map;
	ArrayList<Marker> markers = new ArrayList<Marker>();
	long trackId;
	int mode;
	String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_map);

		mode = getIntent().getIntExtra("mode", 0);
		trackId = getIntent().getLongExtra("trackId", -1);
		type = getIntent().getStringExtra("type");

		ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setTypeface(App.font_HNLight);

		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mapView = (MapView) findViewById(R.id.mapView);
		map = mapView.getMap();
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The marker's index is the POI's index in App.tr's "pois" array.
				Intent i = new Intent(getApplicationContext(), PoiDescActivityNav.class);
				i.putExtra("nr", markers.indexOf(marker));
				i.putExtra("trackId", trackId);
				startActivity(i);
			}
		});

		if (mode == MainMenuActivity.SPECJAL) {
			if (getIntent().getBooleanExtra("exists", false))
				showStoredTrack();
			else
				new ImportTask().execute();
		} else {
			fillData();
		}
	}

	/**
	 * Mode 4: the stored track whose owner is the event's type.
	 */
	private void showStoredTrack() {
		Cursor c = App.myDbHelper.getOpenedDb().query("Track", new String[]{"_id"}, "owner = ?", new String[]{type}, null, null, null);
		if (c.moveToFirst())
			trackId = c.getLong(0);
		c.close();
		if (trackId == -1)
			Toast.makeText(getBaseContext(), R.string.trasa_nie_istnieje, Toast.LENGTH_LONG).show();
		fillData();
	}

	private void fillData() {
		App.tr = NetHelper.GetTrack(trackId, "");
		try {
			ib_contextMenu.setText(App.tr.getString("name"));
			JSONArray pois = App.tr.getJSONArray("pois");
			for (int i = 0; i < pois.length(); i++) {
				JSONObject poi = pois.getJSONObject(i);
				markers.add(map.addMarker(new MarkerOptions()
						.position(new LatLng(poi.getDouble("latitude"), poi.getDouble("longitude")))
						.title(poi.getString("name"))));
			}
			if (markers.size() > 0)
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the event's track with ImportTrackJuve, then maps it. CODE 10 means it was
	 * stored, 11 no connection to the server.
	 */
	class ImportTask extends NetHelper.AsyncTaskP<Void, Integer, Void> {
		int CODE;

		@Override
		protected void onPreExecute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				pDialog = new ProgressDialog(JuveActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				pDialog = new ProgressDialog(JuveActivity.this);
			}
			pDialog.setTitle(R.string.pobieranie_trasy);
			pDialog.setMessage(getString(R.string.trwa_pobieranie_trasy));
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setProgress(0);
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ImportTask.this.cancel(false);
					dialog.dismiss();
				}
			});
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// ImportTrackJuve takes "GM1" or "GM2" for the owners JUVE2015GM1 and JUVE2015GM2.
				if (NetHelper.ImportTrackJuve(type.replace("JUVE2015", ""), this))
					CODE = 10;
				else
					CODE = 11;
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
			finish();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			if (CODE == 11)
				Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
			else
				showStoredTrack();
		}
	}
}
