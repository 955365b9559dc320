/*
 * Fetches a list of tracks for a city and owner from the server, shows it as a checkable list with
 * icons, and imports the checked tracks. onCreate starts TrackListTask, which fills the shared
 * trackList and, on success, attaches a TracksAdapter. Each row checkbox writes a "selected" flag
 * back into trackList's objects. The download button starts DownloadTask, which walks trackList
 * and imports each flagged entry. Both tasks share the pDialog field for their progress dialog,
 * and both close the activity on failure or cancel; DownloadTask also closes it after a finished
 * import.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDownloadListActivity extends Activity {

	int selIdx=-1;
	ListView tracks;
	String city;
	String owner;
	Dialog dialog;
	Button ib_contextMenu;
	LinearLayout llNewPOI;
	Integer poiPos;
	
	void fillData() {
		new TrackListTask().execute();
	}
	
	ProgressDialog pDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_trackdownload);
		tracks = (ListView)findViewById(R.id.lvTrackPois);
		// The "city" and "user" extras are both expected: owner is dereferenced just below, and
		// both are sent with the list request.
		city = getIntent().getStringExtra("city");
		owner = getIntent().getStringExtra("user");
		
		// ustawienie czcionki w napisach
		ib_contextMenu = (Button)findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setTypeface(App.font_HNLight);
		ib_contextMenu.setText(city);
		
		// The header shows the city name unless the list belongs to the logged-in user or the
		// owner is the literal "OWNED"; in those cases it shows the "my tracks" string.
		if(owner.equals(App.Login) || owner.equals("OWNED"))
			ib_contextMenu.setText(R.string.moje_trasy);
		
		ImageButton bttBack = (ImageButton)findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		fillData();
		
		llNewPOI = (LinearLayout)findViewById(R.id.llNewPOI);
		// If pressed before any box is checked, DownloadTask imports nothing, ends with CODE 10
		// and reports success.
		llNewPOI.setOnClickListener(downloadClick);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Shared by the list task, the adapter, the checkbox listener and the import task.
	 * TrackListTask replaces it whole, and its objects carry the per-row "selected" flag.
	 */
	JSONArray trackList = new JSONArray();
	
	/**
	 * Loads trackList in the background and reports through CODE: 10 when a non-null list arrived,
	 * 11 when the list was null or the call threw.
	 */
	class TrackListTask extends NetHelper.AsyncTaskP<Void,Integer,Void>
	{
		int CODE=0;

		@Override
		protected void onPreExecute() {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				pDialog = new ProgressDialog(TrackDownloadListActivity.this,ProgressDialog.THEME_HOLO_LIGHT);	
			else
				pDialog = new ProgressDialog(TrackDownloadListActivity.this);		
			
			pDialog.setMessage(getString(R.string.pobieranie_listy_tras));
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
			pDialog.setProgress(0);
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {		
					// cancel(false) only flags the task and the network call keeps running.
					// AsyncTask then skips onPostExecute and calls onCancelled, which closes the
					// activity.
					cancel(false);
					dialog.dismiss();
				}
			});
			pDialog.show();	
			super.onPreExecute();
		}
		
		
		@Override
		protected Void doInBackground(Void... params) {
			// pobieranie listy tras z serwera
			try {		
				trackList = NetHelper.GetTrackList(city,owner,this);
		
				if(trackList != null)
					CODE=10;
				else
					CODE=11;
				
			} catch (Exception e) {
				e.printStackTrace();
				CODE=11;
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {

			Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
			finish();
			super.onCancelled();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The first progress value takes the bar out of indeterminate mode and shows values[0]
			// as its position.
			pDialog.setIndeterminate(false);
			pDialog.setProgress(values[0]);

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			switch(CODE)
			{
				// The new adapter reads trackList directly, so it sees the list just stored;
				// doInBackground sets CODE to 10 or 11 on every path, so one of these two cases
				// always runs.
				case 10:
					TracksAdapter adapt = new TracksAdapter(getApplicationContext());
					tracks.setAdapter(adapt);
				break;
				case 11:
					Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
					finish();
				break;
			}
			super.onPostExecute(result);
		}
	
	}
	
	/**
	 * Presents trackList as one row per entry with a name, an icon and a checkbox. It keeps no
	 * copy of the list, so getCount and the rows follow whatever trackList currently holds.
	 */
	private class TracksAdapter extends BaseAdapter {

		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/**
		 * The context argument is not kept; the inflater comes from the enclosing activity.
		 */
		public TracksAdapter(Context context) {
			
		}

		@Override
		public int getCount() {
			
			return trackList.length();
					
		}

		@Override
		public JSONObject getItem(int position) {
			JSONObject trackInfo = null;
			try {
				// getString returns the entry's JSON text, so this builds a separate copy and
				// edits to it never reach trackList. That is why the checkbox listener writes
				// through trackList.getJSONObject. A parse failure leaves null.
				trackInfo = new JSONObject(trackList.getString(position));
			} catch (Exception e) {
			}
			return trackInfo;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		
		private class ViewHolder {
			TextView name;
			ImageView icon;
			CheckBox selected;
			LinearLayout llContent;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// create a new view of my layout and inflate it in the row
			ViewHolder vh;
			
			// Rows are recycled: a row is inflated and its views cached in a ViewHolder only when
			// there is no old row to reuse.
			if(convertView==null)
			{
				vh = new ViewHolder();

				switch (getItemViewType(position)) {
					case 1:
						convertView = mInflater.inflate(R.layout.item_download_track, null);

						vh.name = (TextView)convertView.findViewById(R.id.tvName);
						vh.icon = (ImageView)convertView.findViewById(R.id.icon);
						vh.selected = (CheckBox)convertView.findViewById(R.id.chbSelected); 
						vh.llContent = (LinearLayout)convertView.findViewById(R.id.llContent);
						
						break;
	
					default:
						break;
				}

				// ustawia widok jako payload
				convertView.setTag(vh);
			}
			else
			{
				// zwraca payload
				vh = (ViewHolder)convertView.getTag();
			}
			
			try
			{
				JSONObject track = getItem(position);
				
				switch (getItemViewType(position)) {
					case 1:
						vh.name.setText(track.getString("name"));
						vh.icon.setTag(track.optString("icon"));
							
						// A missing or empty icon name, or the literal "default_photo.png", gets
						// the bundled placeholder with no lookup. Otherwise the lookup order is
						// the imgs cache, then a file of that name in app storage, then a network
						// download.
						if(track.has("icon") && !track.getString("icon").isEmpty() && !track.getString("icon").equals("default_photo.png"))
						{
							if(imgs.containsKey(track.getString("icon")))
							{
								vh.icon.setImageBitmap(imgs.get(track.getString("icon")));
							}
							else
							{
								File file = new File(getFilesDir(), track.getString("icon"));
								if(file.exists())
								{						
									// czyta obrazek z pliku
									FileInputStream fi = openFileInput(track.getString("icon"));
									// The decoded bitmap is cached, so later rows with the same
									// icon skip the file read.
									imgs.put(track.getString("icon"), BitmapFactory.decodeStream(fi));
									// zamyka strumien
									fi.close();
									
									vh.icon.setImageBitmap(imgs.get(track.getString("icon")));
								}
								else
								{									
									// The placeholder shows until the download finishes; the bitmap
									// then goes to the view captured here if it still shows this icon.
									vh.icon.setImageResource(R.drawable.default_photo);
									DownloadImageTask dia = new DownloadImageTask();
									dia.execute(track.getString("icon"),vh.icon);
								}
							}
						}
						else
						{
							vh.icon.setImageResource(R.drawable.default_photo);
						}
						
						vh.selected.setOnCheckedChangeListener(checkListener);
						// The tag must hold the new position before setChecked runs. On a recycled
						// row, setChecked fires checkListener, which then writes the row's own
						// stored value back to its own entry. For example, a row reused from
						// position 2 for position 7 writes entry 7's flag onto entry 7, leaving
						// entry 2 untouched.
						vh.selected.setTag(position);
						if(track.has("selected") && track.getBoolean("selected"))
							vh.selected.setChecked(true);
						else
							vh.selected.setChecked(false);
	
					break;
					
					default:
					break;
				}
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), e.toString(),Toast.LENGTH_SHORT).show();
			}
			
			return convertView;
		}
		
		private class DownloadImageTask extends AsyncTask<Object, Void, Bitmap> {

			View view;
			Bitmap bitmap;
			String iconName;
			
		    @Override
		    protected Bitmap doInBackground(Object... params) {
		    	// The target view, the icon name and the bitmap are kept in fields for
		    	// onPostExecute, which is why doInBackground returns null instead of the bitmap.
		    	view = (View)params[1];
		    	iconName = (String)params[0];
		    	try{
		    		bitmap = NetHelper.GetIcon((String)params[0]);	    		
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}	
		    	return null;
		    }

		    @Override
		    protected void onPostExecute(Bitmap result) {
		    	// Only a downloaded bitmap is cached. The view is updated only when its tag still
		    	// names this icon, so a row recycled for another track keeps its own image.
		    	if(bitmap != null)
		    		imgs.put(iconName, bitmap);
		    	if(iconName.equals(view.getTag()))
		    		((ImageView)view).setImageBitmap(bitmap);
		    }
		}
		
		/**
		 * Decoded icons keyed by file name; the cache lives as long as this adapter, so a new
		 * adapter from a later list load starts empty.
		 */
		private Hashtable<String, Bitmap> imgs = new Hashtable<String, Bitmap>();
		
	}

	/**
	 * Uses the position stored in the checkbox tag to set "selected" on that trackList object; a
	 * failed write is ignored.
	 */
	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			try{
				trackList.getJSONObject(position).put("selected", isChecked);
			}catch(Exception e){}		
		}
	};
	
	View.OnClickListener downloadClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			DownloadTask dT = new DownloadTask();
			dT.execute();
		}
	};

	/**
	 * Imports every selected track in list order and stops before the next track once cancelled.
	 * Tracks imported before the cancel are kept. A track that fails to import gives CODE 11.
	 */
	class DownloadTask extends NetHelper.AsyncTaskP<Void,Integer,Void>
	{
		int CODE=0;

		@Override
		protected void onPreExecute() {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				pDialog = new ProgressDialog(TrackDownloadListActivity.this,ProgressDialog.THEME_HOLO_LIGHT);	
			else
				pDialog = new ProgressDialog(TrackDownloadListActivity.this);		
			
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
					cancel(false);
					dialog.dismiss();
				}
			});
			pDialog.show();	
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {		
				for(int i=0;i<trackList.length() && !isCancelled();i++)
				{
					if(trackList.getJSONObject(i).has("selected") && trackList.getJSONObject(i).getBoolean("selected"))
					{
						// The (0, 0, i) triple is the marker that onProgressUpdate reads as
						// "starting entry i", and it opens a fresh dialog titled with that track's
						// name.
						publishProgress(0,0,i);
						
						// A failed import only sets CODE to 11, and the loop goes on. For example,
						// with A, B and C selected and B failing, C is still imported and the
						// result is 11.
						if(!NetHelper.ImportTrack(trackList.getJSONObject(i).getString("id"), "AGM", this))
							CODE=11;
					}
				}
				
				// CODE is still 0 only when no import failed, including when nothing was selected.
				if(CODE == 0)
					CODE=10;
			} catch (Exception e) {
				e.printStackTrace();
				// An exception ends the loop at once, so the selected tracks after it are not
				// imported.
				CODE=11;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {			

			pDialog.setIndeterminate(false);
			
			// Three kinds of update arrive here. A single value only moves the main bar. The (0,
			// 0, i) marker starts a new track. Any other update with two or more values is treated
			// as import progress.
			if(values.length > 1)
			{
				if(values.length > 2 && values[1] == 0 && values[0] == 0)
				{
					// The old dialog is replaced rather than retitled, and the new one is
					// cancelable again, because the branch below turns cancelling off.
					pDialog.dismiss();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						pDialog = new ProgressDialog(TrackDownloadListActivity.this,ProgressDialog.THEME_HOLO_LIGHT);	
					else
						pDialog = new ProgressDialog(TrackDownloadListActivity.this);		
					
					try {
						pDialog.setTitle(trackList.getJSONObject(values[2]).getString("name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pDialog.setMessage(getString(R.string.trwa_pobieranie_trasy));
					pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
					pDialog.setProgress(0);
					pDialog.setIndeterminate(true);
					pDialog.setCancelable(true);
					pDialog.setCanceledOnTouchOutside(false);
					pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {		
							cancel(false);
							dialog.dismiss();
						}
					});
					pDialog.show();
				}
				else
				{				
					// Once import progress arrives, the dialog can't be cancelled until the next
					// track starts. values[0] drives the main bar and values[1] the secondary one;
					// the pair (0, 100) switches the message to the saving text.
					pDialog.setCancelable(false);
					if(values[1] == 100 && values[0] == 0)
						pDialog.setMessage(getString(R.string.zapisywanie_trasy));
					pDialog.setProgress(values[0]);
					pDialog.setSecondaryProgress(values[1]);
				}
			}
			else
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
			// Success and failure both close the activity; only the toast differs.
			switch(CODE)
			{
				case 10:
					Toast.makeText(getBaseContext(), R.string.trasy_pobrane, Toast.LENGTH_LONG).show();
					finish();
				break;
				case 11:
					Toast.makeText(getBaseContext(), R.string.brak_polacznie_z_serwerem, Toast.LENGTH_LONG).show();
					finish();
				break;
			}
			super.onPostExecute(result);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the whole list whenever a started activity returns here.
		fillData();
	}
}
