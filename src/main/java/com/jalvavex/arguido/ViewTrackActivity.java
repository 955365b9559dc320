/*
 * Shows one track. onCreate loads the track by id through NetHelper.GetTrack into the shared
 * App.tr, sets the header and picks either a share action or a map action for the top button.
 * fillData fills the name, description, city and a blurred icon background from App.tr, and it
 * runs again in onResume. The list, guide, share and map handlers open other screens; the list,
 * guide and map ones pass trackId, while share passes the id stored in the button's tag. App.tr
 * stays set after this screen, so other screens such as ViewPoiActivity read the track loaded
 * here.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;

public class ViewTrackActivity extends Activity {
		
	TextView tvName;
	TextView tvLenght;
	TextView tvTime;
	TextView tvDesc;
	TextView tvPostalCity;
	ImageView icon;
	TextView tvPoints;
	Button ib_contextMenu;
	
	/**
	 * Holds -1 when the intent carried no trackId; the click handlers still pass that value on.
	 */
	long trackId;

	LinearLayout llShowPois, llStartGuide;
	LinearLayout llBackground;
	
	//handlers
	View.OnClickListener poiListClick = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			// The point list is started with request code 0.
			Intent i = new Intent(getApplicationContext(), PoiListActivity.class);
			i.putExtra("trackId", trackId);
			startActivityForResult(i, 0);
		}
	};
	
	View.OnClickListener startGuideClick = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			// The checks run in order: first AR feature support, then whether GPS is on.
			// ObserverActivity opens only when both pass.
			if ( !App.checkFeatures() ) {
				//if the feature is not supported
				Toast.makeText(getBaseContext(), R.string.ar_not_supported, Toast.LENGTH_LONG).show();
			}
			else
			if ( !App.locManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
				//if gps off -> menu
				App.enforceEnablingGPS((Activity) v.getContext());
			}
			else {
				Intent intent = new Intent(v.getContext(), ObserverActivity.class);
				intent.putExtra("trackId", trackId);
				startActivity(intent);
			}		
		}
	};
	
	View.OnClickListener shareClick = new View.OnClickListener() {
		@Override
	    public void onClick(View v) {
			
			// The track id sent comes from the button's tag, which onCreate sets to the track's
			// sourceId, not from the trackId field; poiName is empty and mode is "share".
			Intent intent = new Intent(App.context, FacebookShareDialog.class);
			Bundle b = new Bundle();
			b.putString("trackId", v.getTag().toString());
			b.putString("poiName", "");
			b.putString("mode", "share");
			intent.putExtras(b);
			startActivity(intent);
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.activity_viewtrack);
    	
    	//track id from the intent, -1 if none was given
    	trackId = getIntent().getLongExtra("trackId", -1);
    	
		//font
        ib_contextMenu = (Button)findViewById(R.id.ib_contextMenu);
        ib_contextMenu.setTypeface(App.font_HNLight);
        
        //back button
        ImageButton bttBack = (ImageButton)findViewById(R.id.bttBack);		
		bttBack.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				finish();
			}
		});
        
		tvPostalCity = (TextView)findViewById(R.id.tvPostalCity);
		tvName = (TextView)findViewById(R.id.tvName);
		
		tvDesc = (TextView)findViewById(R.id.tvDesc);
		
		if ( trackId != -1 ) {
			try {
				//load the track and set the header texts
				App.tr = NetHelper.GetTrack(trackId, "");
				ib_contextMenu.setText(R.string.szczegoly_trasy);
				
				// fillData, called later in onCreate, replaces this with the uppercased city
				// unless reading the city fails.
				tvPostalCity.setText(App.tr.getString("name"));
								
				//share button for own tracks with a source id, map button otherwise
				if ( !App.tr.getString("sourceId").isEmpty() &&
			    	 !App.tr.getString("sourceId").equals("-1") &&
			    	 !App.tr.getString("sourceId").equals("0") &&
			    	 (App.tr.getString("owner").equals("AUTOMATOR") || App.tr.getString("owner").equals("OWNED"))) {
					ImageButton ibFacebook = (ImageButton)findViewById(R.id.ibFacebook);
					ibFacebook.setOnClickListener(shareClick);
					ibFacebook.setTag(App.tr.getString("sourceId"));
					
					ibFacebook.setVisibility(View.VISIBLE);
				}
				else {
					// The same ibFacebook view is reused here, with the map image swapped in.
					ImageButton ibMap = (ImageButton)findViewById(R.id.ibFacebook);
					ibMap.setImageResource(R.drawable.map);					
					
					ibMap.setOnClickListener(
						new View.OnClickListener() {
							@Override
						    public void onClick(View v) {				
								// The map needs internet first, then GPS. JuveActivity gets mode 0
								// and the trackId field, not sourceId.
								if ( !App.isConnectingToInternet() ) {
									Toast.makeText(getBaseContext(), R.string.wymagany_internet, Toast.LENGTH_LONG).show();									
								}
								else {
									if ( !App.locManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
										//if gps off -> menu
										App.enforceEnablingGPS((Activity) v.getContext());
									}
									else {
										Intent intent = new Intent(getBaseContext(), JuveActivity.class);
										intent.putExtra("mode", 0);
										intent.putExtra("trackId", trackId);
										startActivity(intent);
									}
								}
							}
						}
					);
					
					ibMap.setVisibility(View.VISIBLE);
				}
			}
			catch ( Exception e ) { e.printStackTrace(); }
		}
		else { //in this case this is just a 'New Track' button
			ib_contextMenu.setText(R.string.moja_nowa_trasa);
		}
		
		llBackground = (LinearLayout)findViewById(R.id.llBackground);
		
		fillData();
		
		// The guide and point-list listeners are attached whether or not a trackId was given.
		llStartGuide = (LinearLayout)findViewById(R.id.llStartGuide);
		llStartGuide.setOnClickListener(startGuideClick);				
		
		llShowPois = (LinearLayout)findViewById(R.id.llShowPois);
		llShowPois.setOnClickListener(poiListClick);
		
	}
	    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);    	
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// fillData runs before super.onResume, so the views are refilled from App.tr each time the
		// screen returns.
		fillData();
		super.onResume();
	}
	
	private void fillData() {
		try {
			tvName.setText(App.tr.getString("name"));			
			tvDesc.setText(Html.fromHtml(App.tr.getString("desc")));	
			
			tvPostalCity.setText(App.tr.getString("city").toUpperCase());
			
			if ( App.tr.has("icon") &&
				!App.tr.getString("icon").isEmpty() &&
				!App.tr.getString("icon").equals("default_photo.png")) {
				
				try {
					FileInputStream fi = openFileInput(App.tr.getString("icon"));
	
					//blurred and darkened icon as the background
					Bitmap b = App.fastblur(BitmapFactory.decodeStream(fi), 15);
					fi.close();
					Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas tempCanvas = new Canvas(result);
					
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
					
					// Same darkening as the point screen: gray 180 multiplied onto the blurred
					// icon scales each channel by about 0.71.
					tempCanvas.drawRGB(180, 180, 180);				
					tempCanvas.drawBitmap(b, 0, 0, paint);
					
					BitmapDrawable bd = new BitmapDrawable(result);
					b.recycle();
					llBackground.setBackgroundDrawable(bd);				
				}
				catch ( Exception e ) { e.printStackTrace(); }
			
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}	  
   
}
