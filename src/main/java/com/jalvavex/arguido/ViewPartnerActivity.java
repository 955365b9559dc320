/*
 * Shows one partner, read from the local "Partner" table by the "partnerId" extra: its name, its
 * HTML description, a news button and, when the partner has an icon file, a darkened and blurred
 * copy of that icon as the page background. fillData does the reading and runs from onCreate and
 * again from each onResume, so the screen refreshes after the user returns from the track list or
 * news screens.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;

public class ViewPartnerActivity extends Activity {

	String city;
	String partnerId;
	
	TextView tvPostalCity, tvName, tvDesc;
	Button ib_contextMenu;
	ImageView icon;
	LinearLayout llBackground;
	
	/**
	 * Taken from the "mode" extra, default 0, and only passed on to TracksListActivity.
	 */
	int mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_viewpartner);
		
		mode = getIntent().getIntExtra("mode", 0);
		city = getIntent().getStringExtra("city");
		partnerId = getIntent().getStringExtra("partnerId");
		
		// ustawienie czcionki w napisach
		ib_contextMenu = (Button)findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setTypeface(App.font_HNLight);
		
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
		
		try {
			ib_contextMenu.setText(city);
			tvPostalCity.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		llBackground = (LinearLayout)findViewById(R.id.llBackground);
		
		fillData();
		
		llShowTracks = (LinearLayout)findViewById(R.id.llShowPois);
		llShowTracks.setOnClickListener(trackListClick);
	}
	
	View.OnClickListener trackListClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {			
			
			// Opens the partner's track list with the same mode and city, passing the partner id
			// under the "id" key.
			Intent i = new Intent(getApplicationContext(), TracksListActivity.class);
			i.putExtra("mode",mode);
			i.putExtra("city",city);
			i.putExtra("id",partnerId);
			startActivityForResult(i, 0);
		}
	};
	
	LinearLayout llShowTracks;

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
		// Because onResume follows onCreate, the first start loads the partner twice.
		fillData();
		super.onResume();
	}
	
	private void fillData() {
		Cursor partner = null;
		try {
			// The column order fixes the indexes used below: 1 is name, 2 is icon, 3 is desc.
			partner = App.myDbHelper.getOpenedDb().query("Partner", new String[]{"_id","name","icon","desc"}, "_id = ?", new String[]{String.valueOf(partnerId)}, null, null, null);
		
			ImageButton ibNews = (ImageButton)findViewById(R.id.ibFacebook);
			
			// With no matching row nothing is filled in, and the news button keeps its layout
			// state.
			if(partner.moveToNext()) {
				tvName.setText(partner.getString(1));
				tvDesc.setText(Html.fromHtml(partner.getString(3)));
				tvPostalCity.setText("");
				ibNews.setImageResource(R.drawable.news);
				ibNews.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getBaseContext(), NewsCategoriesListActivity.class);
						intent.putExtra("partnerId", partnerId);
						startActivity(intent);
					}
				});
				ibNews.setVisibility(View.VISIBLE);			
				
				// An empty icon name or the literal "default_photo.png" leaves the background
				// unchanged.
				if(!partner.getString(2).isEmpty() && !partner.getString(2).equals("default_photo.png")) {
					try
					{
						FileInputStream fi = openFileInput(partner.getString(2));
						Bitmap b = BitmapFactory.decodeStream(fi);
						fi.close();
						// App.fastblur is given 15, and its result replaces b.
						b = App.fastblur(b, 15);
						
						Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
						
						// przyciemnione, rozmyte tlo
						Canvas tempCanvas = new Canvas(result);
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
				        // MULTIPLY over an opaque gray of 180 scales each color channel by
				        // 180/255. A white pixel becomes 180, and a channel of 100 becomes about
				        // 71.
				        tempCanvas.drawRGB(180, 180, 180);
						tempCanvas.drawBitmap(b, 0, 0, paint);

						BitmapDrawable bd = new BitmapDrawable(result);

						// b can be recycled here because result already holds the pixels drawn
						// from it.
						b.recycle();
				        
						llBackground.setBackgroundDrawable(bd);						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// The cursor is closed on every path, including when the query or the reading throws.
			if(partner != null) partner.close();
		}
	}
}
