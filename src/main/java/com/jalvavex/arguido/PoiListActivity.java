/*
 * Lists the points of interest of one track and lets the user open one, start adding a new one, or
 * open a map of the track. When a trackId extra is given, the track JSON is fetched through
 * NetHelper into the shared App.tr. fillData then binds a new POIsAdapter over App.tr's "pois"
 * array, both in onCreate and whenever an activity started for a result returns. Each row's tag
 * holds its position, which contentClick forwards to ViewPoiActivity.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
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

import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiListActivity extends Activity {
	Dialog dialog;
	
	Button ib_contextMenu;
	
	ListView pois;
	long trackId;
	int selIdx = -1;
	
	LinearLayout llNewPOI;
	
	Integer poiPos;
	
	/**
	 * The "poiId" extra carries the row position taken from the tag that getView sets. The
	 * activity is started for a result so that onActivityResult rebuilds the list when it closes.
	 */
	OnClickListener contentClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), ViewPoiActivity.class);
			i.putExtra("poiId", (Integer) v.getTag());
			startActivityForResult(i, 0);
		}
	};
	
	/**
	 * The AR feature check and the GPS check must both pass. The first one that fails shows a
	 * toast or the GPS prompt and returns; otherwise ObserverActivity receives the current
	 * trackId, which is -1 for a new track.
	 */
	OnClickListener newPOIClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!App.checkFeatures()) {
				Toast toast = Toast.makeText(getBaseContext(), R.string.ar_not_supported, Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			
			if (!App.locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				App.enforceEnablingGPS((Activity) v.getContext());
				return;
			}
				
			Intent intent = new Intent(v.getContext(), ObserverActivity.class);
			intent.putExtra("trackId", trackId);
			startActivity(intent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_poislist);
		
		pois = (ListView) findViewById(R.id.lvTrackPois);
		// -1 marks a track with no id: the title then shows the new-track string, and App.tr is
		// used as it already stands.
		trackId = getIntent().getLongExtra("trackId", -1);
		ib_contextMenu = (Button)findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setTypeface(App.font_HNLight);
		
		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (trackId != -1) {
			try {
				// Replaces the shared App.tr, so fillData and anything else that reads App.tr sees
				// this track.
				App.tr = NetHelper.GetTrack(trackId, "");
				String name = App.tr.getString("name");
				try {
					// Names longer than 20 characters become their first 20 characters plus "...",
					// so a 26-character name shows 20 characters and three dots.
					if (name.length() > 20) name = name.substring(0, 20) + "...";
				} catch (Exception e) {}
				ib_contextMenu.setText(name);
				
				// The ibFacebook slot is reused as the map button and is made visible only after
				// the track has loaded. An exception while loading leaves the button as the layout
				// defines it.
				ImageButton ibMap = (ImageButton) findViewById(R.id.ibFacebook);
				ibMap.setImageResource(R.drawable.map);
				ibMap.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!App.isConnectingToInternet()) {
				            Toast toast = Toast.makeText(getBaseContext(), R.string.wymagany_internet, Toast.LENGTH_LONG);
				            toast.show();
				            return;
				        }
						if (!App.locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							App.enforceEnablingGPS((Activity) v.getContext());
							return;
						}
						Intent intent = new Intent(getBaseContext(), JuveActivity.class);
						intent.putExtra("mode", 0);
						intent.putExtra("trackId", trackId);
						startActivity(intent);
					}
				});
				ibMap.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else 
			ib_contextMenu.setText(R.string.moja_nowa_trasa);
		
		fillData();
		
		llNewPOI = (LinearLayout) findViewById(R.id.llNewPOI);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		fillData();
	}

	private void fillData() {
		JSONArray list = new JSONArray();
		// A track without a "pois" key gets an empty list, so the ListView still receives a fresh,
		// empty adapter.
		if (App.tr.has("pois")) {
			try {
				list = App.tr.getJSONArray("pois");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		POIsAdapter adapt = new POIsAdapter(getApplicationContext(), list);
		pois.setAdapter(adapt);
	}
	
	private class POIsAdapter extends BaseAdapter {
        private JSONArray items;
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
        public POIsAdapter(Context context, JSONArray items) {
        	this.items = items;
        }
        public int getCount() {
            return items.length();
        }

        /**
         * Parses the stored entry again into a new JSONObject on each call, so edits to the result
         * do not reach items. Returns null when the index is out of range or the entry cannot be
         * parsed.
         */
        public JSONObject getItem(int position) {
			JSONObject object = null;
    		try {
				object = new JSONObject(items.getString(position));
			} catch (Exception e) {
			}
    		return object;
        }

        public long getItemId(int position) {
            return position;
        }
        
        private class ViewHolder {
        	TextView name, desc;
        	ImageButton ibEdit, ibDelete;
        	ImageView icon;
        	LinearLayout llContent;
        }
        
        /**
         * Returns type 0 when "t" is "poi" and 1 otherwise. A null item or a missing "t" throws,
         * and the caught exception falls through to 1.
         */
        public int getItemViewType(int position) {
        	try {
        		if (getItem(position).getString("t").equals("poi")) {
        			return 0;
        		}
			} catch (Exception e) {}
			return 1;
        }
        
        public int getViewTypeCount() {
        	return 2;
        }
        
        /**
         * Both view types inflate item_poi and fill the same holder fields, so a recycled row
         * works for either type.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder vh;
        	if (convertView == null) {
    			vh = new ViewHolder();
    			switch (getItemViewType(position)) {
    			case 0:
    				convertView = mInflater.inflate(R.layout.item_poi, null);
					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					vh.desc = (TextView) convertView.findViewById(R.id.tvDesc);
					vh.icon = (ImageView) convertView.findViewById(R.id.icon);
					vh.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
    				break;
    			
				default:
					convertView = mInflater.inflate(R.layout.item_poi, null);
					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					vh.desc = (TextView) convertView.findViewById(R.id.tvDesc);
					vh.icon = (ImageView) convertView.findViewById(R.id.icon);
					vh.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
					break;
				}
    			convertView.setTag(vh);
    		}
    		else {
    			vh = (ViewHolder) convertView.getTag();
    		}
        	try {
        		JSONObject a = getItem(position);
				switch (getItemViewType(position)) {
				case 0:
					vh.name.setText(a.getString("name"));
					
					// Shorten long descriptions at the last word boundary
					String des = a.getString("desc");
					// Example: a 250-character text is cut to 200; if its last space is at index
					// 190, the row shows the first 190 characters plus " ...". With no space at
					// all, the 200 characters show without the marker.
					if (des.length() > 200) {
						des = des.substring(0, 200);
						int ls = des.lastIndexOf(' ');
						if (ls != -1)
							des = des.substring(0, ls) + " ...";
					}
					
					vh.desc.setText(Html.fromHtml(des));
					
					// The file is read only for a set, non-empty icon other than
					// "default_photo.png". Any read or decode failure falls back to the camera
					// drawable.
					if (a.has("icon") && !a.getString("icon").isEmpty() && !a.getString("icon").equals("default_photo.png")) {
						try {
							// openFileInput takes a bare file name, not an absolute path
							FileInputStream fi = openFileInput(a.getString("icon").replace("/data/data/com.jalvavex.arguido/files/", ""));
							vh.icon.setImageBitmap(BitmapFactory.decodeStream(fi));
							fi.close();
						} catch (Exception e) {
							vh.icon.setImageResource(R.drawable.camera);
						}
					} else {
						vh.icon.setImageResource(R.drawable.camera);
					}
					
					vh.llContent.setOnClickListener(contentClick);
					// The tag is reset on every bind so that a recycled row sends its current
					// position to contentClick.
					vh.llContent.setTag(position);
					
					break;
				
				default:
					vh.name.setText(a.getString("name"));
					
					String des2 = a.getString("desc");
					if (des2.length() > 200) {
						des2 = des2.substring(0, 200);
						int ls = des2.lastIndexOf(' ');
						if (ls != -1)
							des2 = des2.substring(0, ls) + " ...";
					}
					
					vh.desc.setText(Html.fromHtml(des2));
					
					if (a.has("icon") && !a.getString("icon").isEmpty() && !a.getString("icon").equals("default_photo.png")) {
						try {
							FileInputStream fi = openFileInput(a.getString("icon").replace("/data/data/com.jalvavex.arguido/files/", ""));
							vh.icon.setImageBitmap(BitmapFactory.decodeStream(fi));
							fi.close();
						} catch (Exception e) {
							vh.icon.setImageResource(R.drawable.camera);
						}
					} else {
						vh.icon.setImageResource(R.drawable.camera);
					}
					
					vh.llContent.setOnClickListener(contentClick);
					vh.llContent.setTag(position);
					
					break;
				}
			} catch (Exception e) {
			}
        	return convertView;
        }
	}
}
