/*
 * Shows one point of interest from the shared track JSON App.tr, using the index passed in the
 * intent. onCreate sets up the header and back buttons, then calls fillData, which copies the
 * point's name and HTML template into the text views. When the point has its own icon file,
 * fillData also turns a blurred, darkened copy of that icon into the background. fillData runs
 * again in onResume, so the screen is refilled from App.tr whenever it comes back to the front.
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
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;

import org.json.JSONObject;

public class ViewPoiActivity extends Activity {
		
	TextView tvName;
	TextView tvDesc;
	Button ib_contextMenu;		
	int poiPos;
	LinearLayout llBackground;
	
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 setContentView(R.layout.activity_viewpoi);
		
		//poi index from the intent, -1 if none was given
		poiPos = getIntent().getIntExtra("poiId", -1);
		
		//font
        ib_contextMenu = (Button)findViewById(R.id.ib_contextMenu);
        // The header button uses the shared font held in App.font_HNLight.
        ib_contextMenu.setTypeface(App.font_HNLight);
        
		//back button
		ImageButton bttBack = (ImageButton)findViewById(R.id.bttBack);		
		bttBack.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				finish();
			}
		});
		
		tvName = (TextView)findViewById(R.id.tvName);
		tvDesc = (TextView)findViewById(R.id.tvDesc);
		
		// The header text depends on whether an index was passed; with -1 the moja_nowa_trasa
		// string is shown instead.
		if ( poiPos != -1 ) {
			try {
				ib_contextMenu.setText(R.string.szczegoly_punktu);
			}
			catch ( Exception e ) { e.printStackTrace(); }
		}
		else {
			ib_contextMenu.setText(R.string.moja_nowa_trasa);
		}
		
		llBackground = (LinearLayout)findViewById(R.id.llBackground);
		
		// On first start Android calls onResume right after onCreate, so fillData runs twice.
		fillData();
		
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
		fillData();
		super.onResume();
	}
	
	private void fillData() {
		try {
			// poiPos indexes the "pois" array of App.tr; with -1 or an index past the end this
			// throws and the catch below leaves the views unfilled.
			JSONObject poi = App.tr.getJSONArray("pois").getJSONObject(poiPos);
			tvName.setText(poi.getString("name"));			
			tvDesc.setText(Html.fromHtml(poi.getString("mainTemplate")));
			
			// Icons that are absent, empty or whose path contains default_photo.png are skipped,
			// so the layout's own background stays.
			if ( poi.has("icon") &&
				!poi.getString("icon").isEmpty() &&
				!poi.getString("icon").contains("default_photo.png")) {
				try {
					// The icon is stored as an absolute path, but openFileInput takes only a file
					// name inside the app's files directory, so that prefix is stripped first.
					FileInputStream fi = openFileInput(poi.getString("icon").replace("/data/data/com.jalvavex.arguido/files/", ""));
	
					//blurred and darkened icon as the background
					Bitmap b = App.fastblur(BitmapFactory.decodeStream(fi), 15);
					fi.close();
					// The result is first filled with gray (180,180,180), then the blurred icon is
					// multiplied onto it. Each channel is scaled by 180/255, about 0.71, so white
					// 255 becomes 180 and 100 becomes about 71.
					Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas tempCanvas = new Canvas(result);
					
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
					
					tempCanvas.drawRGB(180, 180, 180);				
					tempCanvas.drawBitmap(b, 0, 0, paint);
					
					BitmapDrawable bd = new BitmapDrawable(result);
					// b is only the source; result has already been drawn and is what the drawable
					// keeps.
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
