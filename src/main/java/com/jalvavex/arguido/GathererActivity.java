package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Takes the user's GPS position for a POI. Started with "poiPos" (NewPOIActivity's correct-position
 * button) it returns the accepted fix as the "loc" extra; started with no extras
 * (PoiListEditActivity's new-POI button) it opens NewPOIActivity with the fix and passes its
 * RESULT_OK back, so the caller's list refills.
 */
public class GathererActivity extends Activity {
	private static final int NEW_POI = 0;

	Button ib_contextMenu;
	TextView tvLatitude, tvLongitude, tvAccuracy;
	LinearLayout llAccept;
	Location loc;
	boolean correction;

	LocationListener locListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			loc = location;
			fillData();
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

	OnClickListener acceptClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (loc == null) {
				Toast.makeText(getBaseContext(), R.string.brak_pozycji, Toast.LENGTH_LONG).show();
				return;
			}
			if (correction) {
				// NewPOIActivity reads the new position from the "loc" extra of the result.
				Intent data = new Intent();
				Bundle b = new Bundle();
				b.putParcelable("loc", loc);
				data.putExtras(b);
				setResult(RESULT_OK, data);
				finish();
			} else {
				// No "poiPos": NewPOIActivity makes a new point at this position.
				Intent intent = new Intent(v.getContext(), NewPOIActivity.class);
				Bundle b = new Bundle();
				b.putParcelable("loc", loc);
				intent.putExtras(b);
				startActivityForResult(intent, NEW_POI);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_gatherer);

		// NewPOIActivity always sends "poiPos" (-1 for a point not saved yet) with the current
		// position; PoiListEditActivity sends nothing.
		correction = getIntent().hasExtra("poiPos");

		ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setTypeface(App.font_HNLight);
		ib_contextMenu.setText(R.string.pozycja_punktu);

		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvLatitude = (TextView) findViewById(R.id.tvLatitude);
		tvLongitude = (TextView) findViewById(R.id.tvLongitude);
		tvAccuracy = (TextView) findViewById(R.id.tvAccuracy);

		// Until the first fix arrives, the given position or else the last known GPS fix is shown.
		if (getIntent().getExtras() != null && getIntent().getExtras().getParcelable("loc") != null)
			loc = (Location) getIntent().getExtras().getParcelable("loc");
		else
			try {
				loc = App.locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		fillData();

		llAccept = (LinearLayout) findViewById(R.id.llAccept);
		llAccept.setOnClickListener(acceptClick);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			App.locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		App.locManager.removeUpdates(locListener);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A saved point closes this screen too, so PoiListEditActivity refills its list.
		if (requestCode == NEW_POI && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void fillData() {
		if (loc == null) {
			tvLatitude.setText(R.string.czekaj_na_gps);
			tvLongitude.setText("");
			tvAccuracy.setText("");
		} else {
			tvLatitude.setText(getString(R.string.szerokosc_geo, loc.getLatitude()));
			tvLongitude.setText(getString(R.string.dlugosc_geo, loc.getLongitude()));
			tvAccuracy.setText(getString(R.string.dokladnosc, loc.getAccuracy()));
		}
	}
}
