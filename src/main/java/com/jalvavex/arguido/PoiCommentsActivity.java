/*
 * Shows the comments stored for one point of interest and lets the user post a new one. The poi id
 * and name come from intent extras. GetCommentsTask calls NetHelper.GetComments, then fillData
 * rebuilds commentsList from the local database's Comment table for that id and binds a new
 * CommentAdapter. The add button opens a dialog whose confirm handler stores the text in ctext and
 * runs PostCommentsTask, which sends it under App.Login. When either task completes it calls
 * fillData again, so the list always shows local rows, whatever the server call returned.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiCommentsActivity extends Activity {		
	
	/**
	 * Shared by both tasks: each onPreExecute assigns a new dialog here, and that task's later
	 * callbacks act on whatever this field holds.
	 */
	ProgressDialog pDialog; 
    Dialog dialog;   
    ListView comments;
    TextView tvName;
    Button addComment;
    /**
     * One object per displayed comment with keys "username", "date" and "text"; fillData replaces
     * it on each call.
     */
    JSONArray commentsList = new JSONArray();
    private String poiName;
    private int poiId;
    /**
     * Written by the dialog's confirm handler just before PostCommentsTask starts; the task reads
     * it on its background thread.
     */
    String ctext;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
        setContentView(R.layout.activity_comments);                
        
        comments = (ListView)findViewById(R.id.lvComments);
        
        //ID POI
        poiId = getIntent().getIntExtra("poiId", 0);
        poiName = getIntent().getStringExtra("poiName");
        // The name is only set inside fillData, so it appears once the first task has finished.
        tvName = (TextView)findViewById(R.id.tvName);
        
        // Loading starts at creation; the list is built in this task's onPostExecute through
        // fillData.
        GetCommentsTask task = new GetCommentsTask();    		
		task.execute();		
		
		LinearLayout llArguido = (LinearLayout)findViewById(R.id.ll_topRight);      
        
        llArguido.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {					
				Intent intent;
				intent = new Intent(getBaseContext(), SettingsActivity.class);    			
				startActivity(intent);		    		    	
			}
        });  
                
        addComment = (Button)findViewById(R.id.bttAddComment);
        addComment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {					
				// Each tap builds a new dialog and keeps it in the field so the button handlers
				// below can dismiss it.
				dialog = new Dialog(PoiCommentsActivity.this); 
	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            dialog.setContentView(R.layout.dialog_comment);
	            dialog.show();  
	              
	            Button dialog_btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
	            dialog_btn_yes.setOnClickListener(new OnClickListener() {  
	            	@Override
	                public void onClick(View v) {                     
	            		InputMethodManager imm = (InputMethodManager)
	                            getSystemService(Context.INPUT_METHOD_SERVICE);
		
	                	// Hides the soft keyboard using the tapped button's window token before
	                	// the dialog closes.
	                	imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 	                			            		            		               
	                	
	        			try {
		        			EditText etComment = (EditText) dialog.findViewById(R.id.etComment);			        			
			        		ctext = etComment.getText().toString();
							
							PostCommentsTask task = new PostCommentsTask();    		
						    task.execute();					    
	        			} 
	        			catch (Exception e) {
							e.printStackTrace();
						}
	        			
	        			// The dialog is dismissed even if reading the text or starting the task
	        			// threw.
	        			dialog.dismiss();          
	            	}  
	            });  
	            
	            Button dialog_btn_no = (Button) dialog.findViewById(R.id.btn_no);  
	            dialog_btn_no.setOnClickListener(new OnClickListener() {  
	                @Override  
	                public void onClick(View v) {  
	                	dialog.dismiss();  
	                }  
	            });	            
			}
        });
	}
		
    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		
    }	
	
	private void fillData(){
		// Reset first so each call shows only this query's rows; if an exception stops the loop,
		// the rows read so far are still shown.
		commentsList = new JSONArray();
		Cursor ccomments = null;		
	    try{
	    	
	    	tvName.setText(poiName);
	    	
	    	// Selects all columns of rows whose poiId matches, newest first by the "date" column
	    	// as SQLite orders its stored values.
	    	ccomments = App.myDbHelper.getOpenedDb().query("Comment",
	        		null,
	                "poiId = ?",
	                new String[]{String.valueOf(poiId)},
	                null,
	                null,
	                "date desc");
	        
	        while (ccomments.moveToNext()){  
	        	
	         JSONObject comment = new JSONObject();
	         // Columns are looked up by name; the three keys written here are the ones getView
	         // reads back.
	         comment.put("username",ccomments.getString(ccomments.getColumnIndex("username")));
	         comment.put("date",ccomments.getString(ccomments.getColumnIndex("date")));
	         comment.put("text",ccomments.getString(ccomments.getColumnIndex("text")));
	         
	         commentsList.put(comment);
	        }
	    } 
	    catch (Exception e) {
	     e.printStackTrace();
	    }
	    finally{
	    	// The cursor is closed whether the loop finished or threw.
	    	if(ccomments != null)
	    		ccomments.close();
	    }	    
		
		// A new adapter each call makes the ListView read the replaced commentsList from scratch.
		CommentAdapter ownAdapter = new CommentAdapter(getApplicationContext());
	    comments.setAdapter(ownAdapter);   	    
		
	}
	
	private class CommentAdapter extends BaseAdapter{
	    private LayoutInflater mInflater;
	    private class ViewHolder {

	        TextView nick;
	        TextView date;
	        TextView text;
	    }
	    
	    public CommentAdapter(Context context) {		    	
	        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    
	    }
	    
	    @Override
	    public int getCount() {
	        return commentsList.length();
	    }
	
	    @Override
	    public JSONObject getItem(int position) {	    	
	    	 JSONObject object = null;
	         try {
	              // Returns a parsed copy of the entry, or null on any error such as a position
	              // past the end.
	              object = new JSONObject(commentsList.getString(position));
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
	                	convertView = mInflater.inflate(R.layout.item_comment, null);

	                    vh.nick = (TextView) convertView.findViewById(R.id.tvNick);
	                    vh.date = (TextView) convertView.findViewById(R.id.tvDate);	                 
	                    vh.text = (TextView) convertView.findViewById(R.id.tvText);	               
	                    break;
	            }
	            convertView.setTag(vh);
	        } 
	        else {
	            vh = (ViewHolder) convertView.getTag();
	        }
	        
	        // A null item throws inside this try; the error is printed and the row keeps its
	        // earlier texts.
	        try {
	        	JSONObject item = this.getItem(position);	        		            
	                switch (getItemViewType(position)) {
		                case 1:
		                	vh.nick.setText(item.getString("username"));	
		                	vh.date.setText(item.getString("date"));	
		                	vh.text.setText(item.getString("text"));	
		                			                	
		                	break;	
	                }	                
	        }
	        catch (Exception e) {	
	        	e.printStackTrace();
	        }
	
	        return convertView;
	    }
	}

	class PostCommentsTask extends NetHelper.AsyncTaskP <Void, Integer, Void>{

		int CODE;

		@Override
		protected void onPreExecute(){		
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){				    
			    pDialog = new ProgressDialog(PoiCommentsActivity.this,AlertDialog.THEME_HOLO_LIGHT);
			}
			else{			   
			    pDialog = new ProgressDialog(PoiCommentsActivity.this);
			}
			pDialog.setMessage("Przesyłanie komentarzy ...");
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
			pDialog.setProgress(0);
			pDialog.setIndeterminate(true);
			// The back key cancels but an outside touch does not; cancelling calls cancel(false)
			// and dismisses the dialog.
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
				// Success only when PostComment returns true; false or any exception gives code
				// 11.
				if (NetHelper.PostComment(poiId,App.Login,ctext)){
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
			pDialog.setProgress(values[0]);

			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();						
	        super.onCancelled();
	    }
		
		@Override
		protected void onPostExecute(Void result) {
			// Failure shows a connection toast; success shows nothing.
			pDialog.dismiss();	
			
			switch (CODE) {
		    	case 10:
		    		break;    	
		    	case 11:
		    		Toast.makeText(getBaseContext(),R.string.brak_polacznie_z_serwerem,Toast.LENGTH_LONG).show();	
		    		break;
		    }
			// Whatever the outcome, the list is rebuilt from local rows, not fetched from the
			// server again.
			fillData();
			super.onPostExecute(result);
		}	  	
	}

	class GetCommentsTask extends NetHelper.AsyncTaskP <Void, Integer, Void>{
		
		int CODE;
		
		@Override
		protected void onPreExecute(){		
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){				    
			    pDialog = new ProgressDialog(PoiCommentsActivity.this,AlertDialog.THEME_HOLO_LIGHT);
			}
			else{			   
			    pDialog = new ProgressDialog(PoiCommentsActivity.this);
			}
			pDialog.setMessage(getString(R.string.pobieranie_komentarzy));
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
				// Success only when GetComments returns true; false or any exception gives code
				// 11.
				if (NetHelper.GetComments(poiId,this)){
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
			// Only a toast: fillData is not called here, so the list stays empty and the name
			// unset.
			Toast.makeText(getBaseContext(), R.string.operacja_anulowana, Toast.LENGTH_LONG).show();						
	        super.onCancelled();
	    }
		
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();	
			
			switch (CODE) {
		    	case 10:
		    		break;    	
		    	case 11:
		    		Toast.makeText(getBaseContext(),R.string.brak_polacznie_z_serwerem,Toast.LENGTH_LONG).show();	
		    		break;
		    }
			// Called whatever CODE is, so after a failed fetch the list still shows any rows
			// already stored for this poi.
			fillData();
			super.onPostExecute(result);
		}	  	
	}
}
