/*
 * Edits the POI list held in the shared App.tr track. Tapping one row and then another swaps them,
 * the edit button opens NewPOIActivity for that position, the delete button removes the entry
 * after a yes/no dialog, and the new-POI area opens GathererActivity. Each change is made directly
 * in App.tr's "pois" array and shown by fillData, which binds a new adapter. fillData also runs in
 * onResume and onActivityResult, so returning from either screen refreshes the list. Row tags hold
 * positions and stay valid only until the next rebuild.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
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

public class PoiListEditActivity extends Activity {
	Dialog dialog;
	
	Button ib_contextMenu;
	
	ListView pois;
	long trackId;
	/**
	 * Index of the row picked as the first half of a swap, or -1 when none is picked.
	 */
	int selIdx = -1;
	
	LinearLayout llNewPOI;
	
	/**
	 * Position of the row whose delete dialog is open; it is read when yes is pressed.
	 */
	Integer poiPos;
	
	// First tap selects a row, a tap on another row swaps the two POIs
	OnClickListener contentClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			// Example: with selIdx 2, tapping row 5 makes entries 2 and 5 trade places, clears the
			// selection and rebuilds the list with new tags. Tapping the selected row again only
			// selects it again.
			if (selIdx != -1 && selIdx != position) {
				try {
					// The first entry is held aside because put(selIdx, ...) overwrites it before
					// the second put.
					JSONObject tmpP = App.tr.getJSONArray("pois").getJSONObject(selIdx);
					App.tr.getJSONArray("pois").put(selIdx, App.tr.getJSONArray("pois").getJSONObject(position));
					App.tr.getJSONArray("pois").put(position, tmpP);
					selIdx = -1;
					pois.setSelection(-1);
					fillData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				selIdx = position;
				pois.setSelection(position);
				// Redraws the rows so that getView paints the highlight on the new selIdx.
				pois.invalidateViews();
			}
		}
	};
	
	OnClickListener editClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), NewPOIActivity.class);
			// Started without asking for a result; edits made there appear through onResume when
			// this screen comes back.
			i.putExtra("poiPos", (Integer)v.getTag());
			startActivity(i);
		}
	};
	
	OnClickListener deleteClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			poiPos = (Integer)v.getTag();
			dialog = new Dialog(PoiListEditActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			dialog.show();
			Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
			dialog_btn_yes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// Copies every entry except poiPos into a new array and stores it under
						// "pois" in place of the old one; deleting 1 from [A, B, C] gives [A, C].
						JSONArray newPois = new JSONArray();
						JSONArray pois = App.tr.getJSONArray("pois");
						for (int i=0; i<pois.length(); i++) {
							if (i!=poiPos) newPois.put(pois.getJSONObject(i)); 
						}
						App.tr.put("pois", newPois);
						// A selection at or after the deleted row no longer names the POI it held.
						if (poiPos <= selIdx) selIdx = -1;
					    fillData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
			Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);
			dialog_btn_no.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}
	};
	
	OnClickListener newPOIClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only GPS is checked here. GathererActivity is started for a result so that
			// onActivityResult refreshes the list.
			if (!App.locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				App.enforceEnablingGPS((Activity) v.getContext());
				return;
			}
			Intent intent = new Intent(v.getContext(), GathererActivity.class);
			startActivityForResult(intent, 0);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_trackpois);
		
		pois = (ListView) findViewById(R.id.lvTrackPois);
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
				ib_contextMenu.setText(App.tr.getString("name"));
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
		System.gc();

	}
	
	@Override
	protected void onResume() {
		// Runs on every return to this screen, including right after onCreate, so the list is
		// built twice on first start.
		fillData();
		super.onResume();	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		fillData();
	}

	private void fillData() {
		JSONArray list = new JSONArray();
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
         * Parses the entry again into a new JSONObject, or returns null when the index or the
         * parse fails; getItemViewType then falls back to type 1.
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
         * Rows show the full description, a 0-based position prefix such as "0. Name", and edit
         * and delete buttons tagged with the row's position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder vh;
        	if (convertView == null) {
    			vh = new ViewHolder();
    			switch (getItemViewType(position)) {
    			case 0:
    				convertView = mInflater.inflate(R.layout.item_poi_edit, null);
					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					vh.desc = (TextView) convertView.findViewById(R.id.tvDesc);
					vh.icon = (ImageView) convertView.findViewById(R.id.icon);
					vh.ibEdit = (ImageButton) convertView.findViewById(R.id.ibFav);
					vh.ibDelete = (ImageButton) convertView.findViewById(R.id.ibDelete);
					vh.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
    				break;
    			
				default:
					convertView = mInflater.inflate(R.layout.item_poi_edit, null);
					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					vh.desc = (TextView) convertView.findViewById(R.id.tvDesc);
					vh.icon = (ImageView) convertView.findViewById(R.id.icon);
					vh.ibEdit = (ImageButton) convertView.findViewById(R.id.ibFav);
					vh.ibDelete = (ImageButton) convertView.findViewById(R.id.ibDelete);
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
					vh.name.setText(String.valueOf(position) + ". " + a.getString("name"));
					vh.desc.setText(a.getString("desc"));
					
					if (a.has("icon") && !a.getString("icon").isEmpty() && !a.getString("icon").equals("default_photo.png")) {
						try {
							// The icon value goes to openFileInput exactly as stored. A missing or
							// unreadable file falls back to default_photo.
							FileInputStream fi = openFileInput(a.getString("icon"));
							vh.icon.setImageBitmap(BitmapFactory.decodeStream(fi));
							fi.close();
						} catch (Exception e) {
							vh.icon.setImageResource(R.drawable.default_photo);
						}
					} else {
						vh.icon.setImageResource(R.drawable.default_photo);
					}
					
					// All three listeners read the position from these tags, so the tags are reset
					// on every bind of a recycled row.
					vh.llContent.setOnClickListener(contentClick);
					vh.llContent.setTag(position);
					vh.ibEdit.setOnClickListener(editClick);
					vh.ibEdit.setTag(position);
					vh.ibDelete.setOnClickListener(deleteClick);
					vh.ibDelete.setTag(position);
					
					// The row chosen as swap source gets the highlight colour, and every other row
					// is reset to white, which a recycled row needs.
					if (selIdx == position) vh.llContent.setBackgroundColor(Color.parseColor("#ffa500"));
					else vh.llContent.setBackgroundColor(Color.parseColor("#ffffff"));
					
					break;
				
				default:
					vh.name.setText(String.valueOf(position) + ". " + a.getString("name"));
					vh.desc.setText(a.getString("desc"));
					
					if (a.has("icon") && !a.getString("icon").isEmpty() && !a.getString("icon").equals("default_photo.png")) {
						try {
							FileInputStream fi = openFileInput(a.getString("icon"));
							vh.icon.setImageBitmap(BitmapFactory.decodeStream(fi));
							fi.close();
						} catch (Exception e) {
							vh.icon.setImageResource(R.drawable.default_photo);
						}
					} else {
						vh.icon.setImageResource(R.drawable.default_photo);
					}
					
					vh.llContent.setOnClickListener(contentClick);
					vh.llContent.setTag(position);
					vh.ibEdit.setOnClickListener(editClick);
					vh.ibEdit.setTag(position);
					vh.ibDelete.setOnClickListener(deleteClick);
					vh.ibDelete.setTag(position);

					if (selIdx == position) vh.llContent.setBackgroundColor(Color.parseColor("#ffa500"));
					else vh.llContent.setBackgroundColor(Color.parseColor("#ffffff"));
					
					break;
				}
			} catch (Exception e) {
				// A binding error shows its exception text in a short toast, and the row is
				// returned as far as it was filled.
				Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
			}
        	return convertView;
        }
	}
}
