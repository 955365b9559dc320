/*
 * Lets the user tick point-of-interest categories for a city and ask the server to generate a
 * guide from them. onCreate reads the city from the "settings" bundle extra and runs CatListTask,
 * which replaces catList with the server's list and binds a CategoryAdapter to the ListView. Each
 * row's checkbox writes a "selected" flag back into its catList entry through checkListener. The
 * next button runs GenerateGuideTask, which merges the same settings bundle with the ids of the
 * selected entries into one JSON request and, on a positive id, opens EditTrackActivity. Both
 * tasks share the pDialog field, and on failure each shows a connection toast and closes the
 * activity.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiCategoryListActivity extends Activity {	
	
	LinearLayout llBack;
	LinearLayout llNext;
	/**
	 * Shared by both tasks: each onPreExecute assigns a new dialog here, and the later callbacks
	 * of whichever task is running act on the current reference.
	 */
	ProgressDialog pDialog; 
    Dialog dialog;
    String owner;
    
    ListView lvCategories;
    Button ib_contextMenu;
    int selIdx = -1;
    
    String city;
    Integer poiPos;

    /**
     * One JSON object per category, read by the adapter and by GenerateGuideTask; CatListTask
     * replaces the whole array, so flags written before a reload are not kept.
     */
    JSONArray catList = new JSONArray();
    
    /**
     * Set by GenerateGuideTask; a value above zero counts as success and is passed on as the
     * "trackId" extra.
     */
    long retId = -1;
    
    /**
     * Starts a new CatListTask on each call; called from onCreate and from onActivityResult.
     */
    void fillData(){
    	CatListTask task = new CatListTask();
		task.execute();	
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
        setContentView(R.layout.activity_automator4);                
                
    	lvCategories = (ListView) findViewById(R.id.lvTrackPois);
    	
    	//Parametry
        city = getIntent().getBundleExtra("settings").getString("city");        
                
		Button ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);	
		ib_contextMenu.setText(R.string.automator);		
		ib_contextMenu.setTypeface(App.font_HNLight);
		
		
    	ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
    	bttBack.setOnClickListener(backClick);    	
    	
    	
        fillData();   
    	
    	llNext = (LinearLayout) findViewById(R.id.llNext);
    	llNext.setOnClickListener(nextClick);    	
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
		System.gc();
	}

	OnClickListener backClick = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	OnClickListener nextClick = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			
			GenerateGuideTask task = new GenerateGuideTask();
			task.execute();					
			
		}
	};
	
	OnCheckedChangeListener checkListener = new OnCheckedChangeListener() {				
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The position comes from the tag set in getView. The flag is written straight into
			// catList because getItem returns a parsed copy, and changes to that copy would be
			// lost. Errors, such as an out-of-range position, are ignored.
			int position = (Integer)buttonView.getTag();
			try {
				catList.getJSONObject(position).put("selected", isChecked);				
			}
			catch (Exception e) {	
			}
		}
	};
	
	
    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 		
		// Any returning activity, whatever its request or result code, reloads the list from the
		// server and so replaces catList and its selection flags.
		fillData();
    }
 	
	private class CategoryAdapter extends BaseAdapter{
	    private LayoutInflater mInflater;
	    private class ViewHolder {
	        TextView name;	       	      
	        CheckBox selected; 
	        View vColor;
	    }
	    
	    public CategoryAdapter(Context context) {		    	
	        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    
	    }
	    
	    @Override
	    public int getCount() {
	        return catList.length();
	    }
	
	    @Override
	    public JSONObject getItem(int position) {	    	
	    	 JSONObject object = null;
	         try {
	              object = new JSONObject(catList.getString(position));
	         } 
	         catch (Exception e) {	
	         }
	         return object;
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
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {		    		    		
	        ViewHolder vh;
	
	        if (convertView == null) {
	            vh = new ViewHolder();
	            switch (getItemViewType(position)) {
	                case 1:
	                	convertView = mInflater.inflate(R.layout.item_poi_category, null);	                    
	                    vh.name = (TextView) convertView.findViewById(R.id.tvName);	                 
	                    vh.selected = (CheckBox) convertView.findViewById(R.id.chbSelected);
	                    vh.vColor = convertView.findViewById(R.id.vColor);
	                    break;	              
	            }
	            convertView.setTag(vh);
	        } 
	        else {
	            vh = (ViewHolder) convertView.getTag();
	        }
	        
	        // If getItem returned null, the exception is caught here and the row keeps the text
	        // and check state its views already had.
	        try {
	        	JSONObject item = this.getItem(position);	        		            
	                switch (getItemViewType(position)) {
		                case 1:
		                	
		                	vh.name.setText(item.getString("name"));	
		                	
		                	vh.selected.setOnCheckedChangeListener(checkListener);
		                	// The tag must be set before setChecked below. The listener attached
		                	// on the line above fires on that change and reads this tag to pick
		                	// which catList entry to write. A recycled row would otherwise still
		                	// carry its previous position.
		                	vh.selected.setTag(position);
		                	
		                	// An entry with no "selected" key renders unchecked, the same as one
		                	// flagged false.
		                	if (item.has("selected") && item.getBoolean("selected")){
		                		vh.selected.setChecked(true);
		                	}
		                	else{
		                		vh.selected.setChecked(false);
		                	}
		                	
		                	break;
	                }	                
	        }
	        catch (Exception e) {	
	        }
	
	        return convertView;
	    }
	}		

	class CatListTask extends NetHelper.AsyncTaskP <Void, Integer, Void>{
		
		int CODE;
		
		@Override
		protected void onPreExecute(){		
			// Uses the Holo light dialog theme from API 11 on, and the default theme before it.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){				    
			    pDialog = new ProgressDialog(PoiCategoryListActivity.this,AlertDialog.THEME_HOLO_LIGHT);
			}
			else{			   
			    pDialog = new ProgressDialog(PoiCategoryListActivity.this);
			}
			pDialog.setMessage(getString(R.string.pobieranie_kategorii_punktow));
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
			pDialog.setProgress(0);
			pDialog.setIndeterminate(true);
			// The back key cancels but a touch outside does not; cancelling calls cancel(false) on
			// the task and dismisses the dialog.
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
	  	protected Void doInBackground(Void...params) {		

			try {				
				
				// A null result counts as failure (code 11), as does any exception thrown while
				// fetching.
				catList = NetHelper.GetPoiCatList(city, this);
				
				if (catList != null){
					CODE = 10;
				}
				else{
					CODE = 11;
				}				
			}
			catch (Exception e) {	
				e.printStackTrace();	
				CODE = 11;
			}			
	        
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			
			// The first progress value switches the bar from indeterminate to a determinate
			// position of values[0].
			pDialog.setIndeterminate(false);
			pDialog.setProgress(values[0]);

			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			// Cancelling the category load shows a toast and also closes the activity.
			Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();
			finish();
	        super.onCancelled();
	    }
		
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();	
			
			// Code 10 binds a new adapter over the freshly loaded catList; code 11 shows a
			// connection-error toast and closes the activity.
			switch (CODE) {
		    	case 10:	    
		    		CategoryAdapter adapt = new CategoryAdapter(getApplicationContext());		    		
		    	    lvCategories.setAdapter(adapt);    	    
		    		break;	    	
		    	case 11:
		    		Toast.makeText(getBaseContext(),R.string.brak_polacznie_z_serwerem,Toast.LENGTH_LONG).show();
		    		finish();
		    		break;	    	
		    }
			super.onPostExecute(result);
		}	  	
	}
	
	
	class GenerateGuideTask extends NetHelper.AsyncTaskP <Void, Integer, Void>{
		
		int CODE;		
				
		@Override
		protected void onPreExecute(){		
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){				    
			    pDialog = new ProgressDialog(PoiCategoryListActivity.this,AlertDialog.THEME_HOLO_LIGHT);
			}
			else{			   
			    pDialog = new ProgressDialog(PoiCategoryListActivity.this);
			}
			pDialog.setTitle(getString(R.string.generowanie_trasy));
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
	  	protected Void doInBackground(Void...params) {		

			try {	
				JSONObject request = new JSONObject();
				
				//wysylamy wszystkie parametry				
				Bundle settingsBundle = getIntent().getBundleExtra("settings");
				// Bundle.getInt returns 0 for an absent key, so a missing count or distance is
				// sent as 0; the "paid" boolean goes out as 1 or 0.
				request.put("city",settingsBundle.getString("city"));
				request.put("poiNumber",settingsBundle.getInt("poiNumber"));
				request.put("poiDist",settingsBundle.getInt("poiDist"));				
				request.put("length",settingsBundle.getInt("length"));
				if (settingsBundle.getBoolean("paid"))
		    		request.put("paid",1);
		    	else
		    		request.put("paid",0);		
				
				JSONArray categories = new JSONArray();
				// Only entries whose flag is true contribute their "id". Example:
				// [{id:3,selected:true},{id:5},{id:7,selected:false}] yields [3]. With nothing
				// ticked, an empty array is sent.
				for (int i=0; i<catList.length(); i++){
					if (catList.getJSONObject(i).has("selected") &&
						catList.getJSONObject(i).getBoolean("selected")){
						categories.put(catList.getJSONObject(i).getInt("id"));
					}
				}
				request.put("categories",categories);
				retId = NetHelper.GenerateGuide(request, this);	     
				// A returned id of zero or less is treated the same as an exception: code 11.
				if (retId > 0){
					CODE = 10;
				}
				else{
					CODE = 11;
				}			
			}
			catch (Exception e) {	
				e.printStackTrace();	
				CODE = 11;
			}
			
	        
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setIndeterminate(false);									

			// Two-value updates turn off cancelling for the rest of the task and fill the
			// secondary bar. Example: (0,100) switches the message to the saving text, with
			// primary 0 and secondary 100. One value moves only the primary bar.
			if (values.length>1){
				pDialog.setCancelable(false);
				
				if (values[1]==100&&values[0]==0){
					pDialog.setMessage(getString(R.string.zapisywanie_trasy));
				}
				
				pDialog.setProgress(values[0]);
				pDialog.setSecondaryProgress(values[1]);
			}
			else{
				pDialog.setProgress(values[0]);
			}			
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			// Unlike the category load, cancelling here shows the toast but leaves this activity
			// open with its current ticks.
			Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();						
	        super.onCancelled();
	    }
		
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();	
			
			// On success EditTrackActivity gets retId as a long "trackId" extra; this activity is
			// not finished, so going back returns here. Code 11 shows the error toast and closes.
			switch (CODE) {
		    	case 10:
		    		Intent intent = new Intent(getBaseContext(), EditTrackActivity.class);			
					intent.putExtra("trackId", retId);			
					startActivity(intent);	   	
		    		break;	    	
		    	case 11:
		    		Toast.makeText(getBaseContext(),R.string.brak_polacznie_z_serwerem,Toast.LENGTH_LONG).show();	
		    		finish();
		    		break;	    	
		    }
			super.onPostExecute(result);
		}	  	
	}
}
