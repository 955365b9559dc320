/*
 * Third wizard step: it lists cities and, on a tap, adds the city to the incoming "settings"
 * bundle and starts PoiCategoryListActivity. Mode 4 fills the list at once from distinct Track
 * cities in the local database. Those rows use CityAdapter, whose icons load lazily through
 * DownloadImageTask into the shared imgs cache. Any other mode fetches names through NetHelper in
 * AutomatorCityListTask behind a cancelable progress dialog, then shows plain rows with
 * CityAdapterOnline. Both paths write the cityList field, and both adapters route taps through
 * contentClick.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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

import java.io.FileInputStream;
import java.util.Hashtable;

import org.json.JSONArray;

public class AutomatorCityActivity extends Activity {
	
	ListView cities;
	
	/**
	 * The dialog is created in onPreExecute and dismissed either in onPostExecute or by its cancel
	 * listener.
	 */
	ProgressDialog pDialog;
	
	/**
	 * 4 selects the local database; every other value takes the online path.
	 */
	int mode = 5;
	
	LinearLayout llBack;
	
	/**
	 * Holds city names as strings. Each fill path replaces the whole array rather than appending
	 * to it.
	 */
	JSONArray cityList = new JSONArray();
	
	/**
	 * Icon cache keyed by city name. DownloadImageTask fills it and CityAdapter reads it, so a row
	 * that scrolls back into view skips the database and file read.
	 */
	private Hashtable<String, Bitmap> imgs = new Hashtable<String, Bitmap>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_automator3);
		cities = (ListView) findViewById(R.id.lvOwnTracks);		
		// Mode is read from the "settings" bundle. Without it, the default 5 selects the online
		// list.
		mode = getIntent().getBundleExtra("settings").getInt("mode", 5);		
		
		// Only the exact value 4 goes local; 5 or any other number loads online.
		if(mode == 4){
				fillDataLocal();
		}else{
				fillDataOnline();
		}
		
		//DECORATION OF ACTIONBAR
    		Button ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
    		ib_contextMenu.setText(R.string.automator);
    		ib_contextMenu.setTypeface(App.font_HNLight);
    		
            ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
            bttBack.setOnClickListener(backClick);        		
	}
	
	
	OnClickListener contentClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(v.getContext(), PoiCategoryListActivity.class);
			
			// The incoming bundle is reused rather than copied, so it still carries mode,
			// poiNumber, length, poiDist and paid from the earlier screens. Tapping another city
			// overwrites "city" in it.
			Bundle b = getIntent().getBundleExtra("settings");
			
			// Both adapters set the tag to the row's city name before this listener can fire.
			b.putString("city", (String) v.getTag());
			
			intent.putExtra("settings", b);
			
	        startActivity(intent);
		}
	};
	OnClickListener backClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	}
	
	
	private void fillDataLocal(){
		Cursor ccities = null;
		
		cityList = new JSONArray();		
		
		// An exception ends the loop early, and the adapter is still built with whatever names
		// were read, possibly none.
		try{		
			// distinct=true with only the city column and ordering by city gives each city once,
			// alphabetically, for rows whose owner is "AGM".
			ccities = App.myDbHelper.getOpenedDb().query(true, "Track",
					new String[] { "city"},
					"owner = ?",new String[] { "AGM" },null, null, "city",null);		
			
			while(ccities.moveToNext()){
				// Blank and missing city names are skipped so that no empty row appears.
				if(!ccities.isNull(0) && !ccities.getString(0).isEmpty())
					cityList.put(ccities.getString(0));
			}
			ccities.close();
		}catch(Exception e){
			
		}finally{
			if(ccities != null)
				ccities.close();
		}
		
		// The local path sets the adapter synchronously, so no dialog is shown.
		CityAdapter cAdapter = new CityAdapter(getApplicationContext(), cityList);
		
		cities.setAdapter(cAdapter);
	}
	
	
	void fillDataOnline(){
		// An AsyncTask instance runs only once, so each call creates a new one.
		AutomatorCityListTask aclt = new AutomatorCityListTask();
		aclt.execute();
	}	
	
	
	class AutomatorCityListTask extends NetHelper.AsyncTaskP<Void, Integer, Void>{

		/**
		 * 10 means the list arrived and 11 means it failed. doInBackground sets it and
		 * onPostExecute reads it on the UI thread.
		 */
		int CODE;		
		@Override
		protected void onPreExecute() {
			// The themed ProgressDialog constructor exists only from Honeycomb on; older devices
			// get the default style.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				pDialog = new ProgressDialog(AutomatorCityActivity.this, ProgressDialog.THEME_HOLO_LIGHT);				
			} else {
				pDialog = new ProgressDialog(AutomatorCityActivity.this);				
			}
			pDialog.setMessage(getString(R.string.pobieranie_listy_miast));
			
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setProgress(0);
			// The bar spins until the first progress update, which switches it to determinate in
			// onProgressUpdate.
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {		
					// cancel(false) does not interrupt the network call. Once it is cancelled,
					// onCancelled runs instead of onPostExecute, so the list is never shown and
					// the screen closes.
					AutomatorCityListTask.this.cancel(false);
					dialog.dismiss();
				}
			});
			
			pDialog.show();
			
			super.onPreExecute();
			
		}
		@Override
		protected Void doInBackground(Void... params) {		
			
			try {
				// The field is written on the worker thread and read only after onPostExecute
				// starts on the UI thread.
				cityList = NetHelper.GetAutomatorCities(this);
			    			    
			    // A null result and a thrown exception both end as 11, so either one shows the
			    // server toast and closes the screen.
			    if(cityList != null){
			    	CODE = 10;
			    }else{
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
			// Leaving the screen on cancel means the user never sees an empty list.
			Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
			finish();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {			
			
			pDialog.dismiss();
			
		    switch(CODE){
			    case 10:
			    {
			    	// Online rows have no icon, so the image cache is not used on this path.
			    	CityAdapterOnline cAdapter = new CityAdapterOnline(getApplicationContext(), cityList);
					cities.setAdapter(cAdapter);					
			    	break;
			    }
			    case 11:
			    	Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
			    	finish();
			    	break;		    				    			    			    			    
			}
			
			super.onPostExecute(result);
	 	}
	};
	
	/**
	 * Text-only adapter for the online list. Each row shows a city name and carries it as its tag
	 * for contentClick.
	 */
	private class CityAdapterOnline extends BaseAdapter {		 
		private LayoutInflater mInflater;
		private JSONArray items;
		
		public CityAdapterOnline(Context context, JSONArray items) {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;		
		}
	
		@Override
		public int getCount() {
			return items.length();
		}
	
		@Override
		public String getItem(int position) {
			// Returns null when the array has no value at that position, and the row then shows
			// empty text.
			String name = null;
			try{
				name = items.getString(position);
			}catch(Exception e){}
			
			return name;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder vh = null;
			
			// New rows are inflated once and their child views are stored in a holder on the tag.
			// Recycled rows only rebind text, listener and tag.
			if (convertView == null) {
				vh = new ViewHolder();
				switch (type) {
				case 1:
					convertView = mInflater.inflate(R.layout.item_city, null);
					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					vh.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);
					break;
				}
				convertView.setTag(vh);				
			} else {
				vh = (ViewHolder) convertView.getTag();				
			}
						
			String item = null;
			
			try{
				item = getItem(position);
				
				switch (type) {
				case 1:		
					vh.name.setText(item);
					vh.llContent.setOnClickListener(contentClick);					
					// The tag changes on every bind, so a recycled row always opens the city it
					// currently shows.
					vh.llContent.setTag(item);
					break;
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
	
			return convertView;
		}
	
		@Override
		public int getViewTypeCount() {
			return 1;
		}
	
		private class ViewHolder {			
			TextView 	name;					
			LinearLayout llContent;			
		}
	}
	
	
	/**
	 * Adapter for the local list. It works like CityAdapterOnline but adds an icon per row, taken
	 * from imgs or loaded in the background.
	 */
	private class CityAdapter extends BaseAdapter {		 
		private LayoutInflater mInflater;
		private JSONArray items;
		
		public CityAdapter(Context context, JSONArray items) {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;		
		}
	
		@Override
		public int getCount() {
			return items.length();
		}
	
		@Override
		public String getItem(int position) {
			String name = null;
			try{
				name = items.getString(position);
			}catch(Exception e){}
			
			return name;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder vh = null;
			
			if (convertView == null) {
				vh = new ViewHolder();
				switch (type) {
				case 1:
					convertView = mInflater.inflate(R.layout.item_city_with_icon, null);
					vh.name = (TextView) convertView.findViewById(R.id.tvName);
					vh.icon = (ImageView) convertView.findViewById(R.id.icon);
					vh.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);
					break;
				}
				convertView.setTag(vh);				
			} else {
				vh = (ViewHolder) convertView.getTag();				
			}
			
			String item = null;
			
			try{
				item = getItem(position);
				
				switch (type) {
				case 1:		
					vh.name.setText(item);
					// This tag lets the background task check, when it finishes, whether the
					// recycled row still shows the same city.
					vh.icon.setTag(item);
				
					// On a cache miss the row shows the placeholder at once. Each bind that misses
					// starts its own task, so fast scrolling can start several tasks for one city.
					if(imgs.containsKey(item)){
						vh.icon.setImageBitmap(imgs.get(item));													
					}else{
						vh.icon.setImageResource(R.drawable.default_photo);
						new DownloadImageTask().execute(item, vh.icon);					
					}
					vh.llContent.setOnClickListener(contentClick);					
					vh.llContent.setTag(item);
					break;
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
	
			return convertView;
		}
	
		@Override
		public int getViewTypeCount() {
			return 1;
		}
	
		private class ViewHolder {
			ImageView icon;		
			TextView 	name;			
			LinearLayout llContent;			
		}
	
		/**
		 * params[0] is the city name and params[1] is the row's ImageView. The bitmap is cached
		 * and shown from onPostExecute on the UI thread.
		 */
		private class DownloadImageTask extends AsyncTask<Object, Void, Bitmap> {
	
			View v;
			String iname;
			Bitmap bitmap;
			
		    @Override
			protected Bitmap doInBackground(Object... params) {
		    	
		    	v = (View)params[1];
		    	iname = (String)params[0];
		    	
		    	Cursor ccities = null;
				
				try {					
					// icon of the first track in this city that has one
					ccities = App.myDbHelper.getOpenedDb().query(true, "Track",
							new String[] { "icon"},
							"city = ? and icon <> '' and owner = ?",new String[] { iname, "AGM" },null, null, null,null);				
					
					while(ccities.moveToNext()){
						if(!ccities.getString(0).isEmpty()){																				
							// openFileInput reads from the app's private files directory, using
							// the name stored in the icon column.
							FileInputStream fi = openFileInput(ccities.getString(0));								
							bitmap = BitmapFactory.decodeStream(fi);					    										
							
							fi.close();
							// It returns on the first decodable row, and the finally block still
							// closes the cursor.
							return bitmap;
						}
					}
					ccities.close();					
	
				} catch (Exception e) {}finally{
					// Any failure, such as a missing file, ends with null, so the row falls back
					// to the placeholder.
					if(ccities != null)
						ccities.close();
				}
		        return null;
		    }
	
		    @Override
		    protected void onPostExecute(Bitmap result) {		    	
		    	
		    	// A loaded bitmap is cached even if the row has moved on, so the next bind of that
		    	// city gets a cache hit.
		    	if(bitmap != null){
		    		imgs.put(iname, bitmap);					
		    		// If the recycled view's tag has changed to another city, it is left alone so
		    		// a late result cannot overwrite the new row.
		    		if(iname.equals(v.getTag()))
		    			((ImageView) v).setImageBitmap(bitmap);
			     }else if(iname.equals(v.getTag())){
			    	 ((ImageView) v).setImageResource(R.drawable.default_photo);
			     }		    	
		    }
		 }
	}
}
