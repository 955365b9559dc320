/*
 * Lets the user choose point categories and a maximum distance, then starts NearbyActivity with
 * those choices. onCreate wires the distance seek bar and its label, the online switch, the back
 * button and the new-point row, and connects a location client whose callbacks store the current
 * location in App.loc. fillData rebuilds catList, a JSONArray that the adapter, the checkbox
 * listener and the launch handler all read by position. Each row has a "type": 0 is a selectable
 * category, 1 is a separator and 2 is a partner with an icon. Ticking a checkbox writes "selected"
 * back into catList, and the launch handler sends the ids of the selected rows.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyCategoriesActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	long trackId;
	ListView pois;
	LinearLayout llNewPOI;
	Integer poiPos;
	Dialog dialog;
	Button ib_contextMenu;
	SeekBar sbLength;
	SwitchCompat swOnline;
	TextViewThin tvLength;
	int selIdx=-1;
	GoogleApiClient locationClient;
	/**
	 * Rows in display order. Every row has "name" and "type"; rows of types 0 and 2 also have "id"
	 * and "selected", and type 2 rows also have "icon".
	 */
	JSONArray catList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        setContentView(R.layout.activity_nearbylist);
        // Connects at once so that onConnected can request a fresh fix before the user starts a
        // search.
        ConnectLocationClient();

    	pois= (ListView) findViewById(R.id.lvTrackPois);
        sbLength=(SeekBar) findViewById(R.id.sbLength);
        sbLength.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		tvLength=(TextViewThin) findViewById(R.id.tvLength);
		sbLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows progress+1 steps of 200 m, switching to kilometres from five
				// steps: progress 2 gives 3 steps, 600m; progress 4 gives 1.0km; progress 9 gives
				// 2.0km.
				if(progress+1<5)
					tvLength.setText(getString(R.string.max_odleglosc)+String.format("%.0f",(progress+1)*200.0)+"m");
				else
					tvLength.setText(getString(R.string.max_odleglosc)+String.format("%.1f",((progress+1)/5.0))+"km");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

        swOnline=(SwitchCompat) findViewById(R.id.swOnline);
        swOnline.setTypeface(App.font_HNThin);
        swOnline.setSwitchMinWidth(40);
        swOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				fillData();
			}
		});
        // The listener is attached first, so if this changes the switch's state, the list is
        // rebuilt in online mode.
        swOnline.setChecked(true);
        ib_contextMenu=(Button) findViewById(R.id.ib_contextMenu);
        ib_contextMenu.setTypeface(App.font_HNLight);
        ib_contextMenu.setText(R.string.w_poblizu);

		ImageButton bttBack=(ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        // Builds the list even when setChecked did not fire the listener.
        fillData();
        llNewPOI=(LinearLayout) findViewById(R.id.llNewPOI);
		llNewPOI.setOnClickListener(newPOIClick);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Ignores the request and result codes and rebuilds the list, which resets every selection to
	 * its default.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		fillData();	
	}
	
	/**
	 * Replaces catList with a new array on every call, so earlier ticks are lost. Tourist points
	 * start selected and the second row starts unselected.
	 */
	private void fillData()
	{
		try {
		catList=new JSONArray();
		{
			JSONObject tmp=new JSONObject();
			tmp.put("name",getString(R.string.punkty_turystyczne));
			tmp.put("id","0");
			tmp.put("selected",true);
			tmp.put("type",0);
			catList.put(tmp);
		}
		{
			JSONObject tmp=new JSONObject();
			// Only the label of the second row depends on the mode; its id stays "-1" in both.
			if(swOnline.isChecked())
				tmp.put("name",getString(R.string.punkty_partnerow));
			else
				tmp.put("name",getString(R.string.punkty_wlasne));
			tmp.put("id","-1");
			tmp.put("selected",false);
			tmp.put("type",0);
			catList.put(tmp);
		}
		// In offline mode, adds partners from the local Partner table sorted by name. The
		// separator row is added only if the table has at least one partner. Each partner row's id
		// is the table's _id.
		if(!swOnline.isChecked()) {
			Cursor partner = App.myDbHelper.getOpenedDb().query("Partner", new String[]{"_id", "name", "icon"}, null, null, null, null, "name");
			if(partner.getCount() > 0)
			{
				JSONObject tmp=new JSONObject();
				tmp.put("name",getString(R.string.punkty_partnerow)+":");
				tmp.put("type",1);
				catList.put(tmp);
			}
			while (partner.moveToNext())
			{
				JSONObject tmp=new JSONObject();
				tmp.put("name",partner.getString(1));
				tmp.put("id",partner.getString(0));
				tmp.put("icon",partner.getString(2));
				tmp.put("selected",false);
				tmp.put("type",2);
				catList.put(tmp);
			}
			partner.close();
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new adapter is created after catList is replaced, because the adapter reads the field
		// directly and has no copy of its own.
		CategoriesAdapter adapt = new CategoriesAdapter(getApplicationContext());
		pois.setAdapter(adapt);
	}

	CompoundButton.OnCheckedChangeListener checkListener= new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The tag is the row position set in getView and indexes catList directly. Any
			// failure, such as a missing tag, is ignored, so the tick is simply not stored.
			int position=(Integer)buttonView.getTag();
			try {
				catList.getJSONObject(position).put("selected",isChecked);
			} catch (Exception e) {
			}
		}
	};

	private class CategoriesAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public CategoriesAdapter(Context context) {
			this.mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {
            return catList.length();
		}
		public JSONObject getItem(int position) {
			JSONObject it=null;
			try {
                it= catList.getJSONObject(position);
			} catch (Exception e) {
			}
			return it;
		}
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A missing or unreadable "type" counts as 0. Values must stay between 0 and 2 to match
		 * getViewTypeCount.
		 */
		@Override
		public int getItemViewType(int position) {
			int type=0;
			try{
				type=catList.getJSONObject(position).getInt("type");
			} catch (Exception e) { }
				return type;
		};

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The list recycles only views of the same view type, so a reused view already has the
			// layout and holder fields that this row's type needs.
			if (convertView == null) {
				holder = new ViewHolder();
				switch(getItemViewType(position))
				{
					case 0:
						convertView = mInflater.inflate(R.layout.item_nearby_category, null);
						holder.name=(TextView) convertView.findViewById(R.id.tvName);
						holder.name.setTypeface(App.font_HNThin);
						holder.selected=(CheckBox) convertView.findViewById(R.id.chbSelected);
						holder.vColor=convertView.findViewById(R.id.vColor);
						holder.icon=null;
					break;
					case 1:
						convertView = mInflater.inflate(R.layout.item_catseparator, null);
						holder.name=(TextView) convertView.findViewById(R.id.tvName);
						holder.name.setTypeface(App.font_HNLight);
						holder.selected=null;
						holder.vColor=null;
						holder.icon=null;
					break;
					case 2:
						convertView = mInflater.inflate(R.layout.item_partner, null);
						holder.name=(TextView) convertView.findViewById(R.id.tvName);
						holder.name.setTypeface(App.font_HNThin);
						holder.icon=(ImageView) convertView.findViewById(R.id.icon);
						holder.selected=(CheckBox) convertView.findViewById(R.id.chbSelected);
						holder.vColor=null;
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject item = getItem(position);
				switch(getItemViewType(position))
				{
					case 0:
						holder.name.setText(item.getString("name"));
						// As for partner rows, the listener and tag are set before setChecked, so a
						// recycled view writes this row's value to this row's position.
						holder.selected.setOnCheckedChangeListener(checkListener);
						holder.selected.setTag(position);
						if(item.has("selected")&&item.getBoolean("selected"))
							holder.selected.setChecked(true);
						else
							holder.selected.setChecked(false);
					break;
					case 1:
						holder.name.setText(item.getString("name"));
					break;
					case 2:
						holder.name.setText(item.getString("name"));
						holder.selected.setOnCheckedChangeListener(checkListener);
						holder.selected.setTag(position);
						if(item.has("selected")&&item.getBoolean("selected"))
							holder.selected.setChecked(true);
						else
							holder.selected.setChecked(false);
						// A non-empty icon is read as a file name from the app's private storage.
						// An empty name, or any read or decode failure, shows the default photo.
						if(!item.getString("icon").isEmpty())
							try {
								FileInputStream fi =openFileInput(item.getString("icon"));
								holder.icon.setImageBitmap(BitmapFactory.decodeStream(fi));
								fi.close();
							} catch (Exception e) {
								holder.icon.setImageResource(R.drawable.default_photo);
							}
						else
							holder.icon.setImageResource(R.drawable.default_photo);
					break;
				}
				

			} catch (Exception e) {
	        }

			return convertView;
		}
		private class ViewHolder {
			TextView name;
			View vColor;
			ImageView icon;
			CheckBox selected;
		}

		/**
		 * Must equal the number of distinct "type" values (0, 1 and 2) used by getItemViewType.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}
	}
	
	View.OnClickListener newPOIClick= new View.OnClickListener() {
        @Override
		public void onClick(View v) {
        	// Checks run in a fixed order: online mode needs an internet connection, then the
        	// device must support the required features, and then GPS must be on. Only after all
        	// three does the handler build the intent.
        	if(swOnline.isChecked()&&!App.isConnectingToInternet())
        	{
        		Toast.makeText(getBaseContext(),R.string.tryb_online, Toast.LENGTH_LONG).show();
        		return;
        	}
        	if(!App.checkFeatures())
        	{
        		Toast.makeText(getBaseContext(),R.string.ar_not_supported,Toast.LENGTH_LONG).show();
        	}
        	else
			if (!App.locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				App.enforceEnablingGPS((Activity)v.getContext());
			else
				try {
					ArrayList<String> l=new ArrayList<String>();
					// Collects the ids of rows whose "selected" is true. Separator rows have no
					// "selected" key and are skipped.
					for(int i=0;i<catList.length();i++)
						if(catList.getJSONObject(i).has("selected")&&catList.getJSONObject(i).getBoolean("selected"))
							l.add(catList.getJSONObject(i).getString("id"));
						Intent intent=new Intent(v.getContext(), NearbyActivity.class);
						intent.putStringArrayListExtra("categories",l);
						// Sends the step count (1-based), not metres. By the label's scale, each
						// step is 200 m.
						intent.putExtra("distance",sbLength.getProgress()+1);
						intent.putExtra("online",swOnline.isChecked());
						startActivity(intent);
				} catch (Exception e) { }
        }
	};

	@Override
	public void onLocationChanged(Location location) {
		// Stores the latest fix in shared application state, where other screens can read it.
		App.loc=location;
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) { }

	@Override
	public void onConnectionSuspended(int cause) {	}
	
	private void ConnectLocationClient()
	{
		// Registers this activity for connection and failure callbacks. The connection is made
		// asynchronously, and onConnected runs once it is ready.
		locationClient = new GoogleApiClient.Builder(this)
		.addApi(LocationServices.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this).build();
		locationClient.connect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The last known location can be null if no fix exists yet. The request then asks for a
		// single high-accuracy update, which arrives in onLocationChanged.
		App.loc = LocationServices.FusedLocationApi.getLastLocation(locationClient);
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setNumUpdates(1);
		LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, mLocationRequest, this);
	}
}
