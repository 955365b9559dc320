/*
 * Shows one coupon for a point of interest: the POI name comes straight from the launching intent,
 * while the coupon's text and image file name are read from the Coupon table row whose _id matches
 * the couponId extra. A named image is decoded from the app's private files directory. A tap on
 * the top-right area opens SettingsActivity.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;

import org.json.JSONObject;

public class PoiCouponActivity extends Activity {
	TextView tvName;
	TextView tvDesc;
	ImageView ivCoupon;
	private String poiName;
	private int couponId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_coupon);
				
		poiName = getIntent().getStringExtra("poiName");
		// -1 when the extra is absent; the query then finds no row, reading the empty cursor
		// throws inside fillData and is caught there, so only the name shows.
		couponId = getIntent().getIntExtra("couponId", -1);
		
		tvName = (TextView) findViewById(R.id.tvName);
		tvDesc = (TextView) findViewById(R.id.tvDesc);
		ivCoupon = (ImageView) findViewById(R.id.ivCoupon);
		
		// Must follow the findViewById calls above, since fillData writes into those views.
		fillData();
		
		LinearLayout llArguido = (LinearLayout) findViewById(R.id.ll_topRight);
		llArguido.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
				startActivity(intent);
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

	
	
	private void fillData() {
		try {
			tvName.setText(poiName);
			
			JSONObject md = new JSONObject();
			try {
				Cursor coupon = null;
				try {
					coupon = App.myDbHelper.getOpenedDb().query("Coupon", 
							null, "_id = ?", new String[] { String.valueOf(couponId) }, null, null, null);
					coupon.moveToFirst();
					
					String cimg = coupon.getString(coupon.getColumnIndex("image"));
					// An empty image column means no picture; the ImageView then keeps what the
					// layout gives it.
					if (!cimg.isEmpty()) {
						FileInputStream fi = openFileInput(cimg);
						ivCoupon.setImageBitmap(BitmapFactory.decodeStream(fi));
						fi.close();
					}
					
					tvDesc.setText(coupon.getString(coupon.getColumnIndex("text")));
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closed in finally so the cursor is released whether or not reading a column
					// or the image file threw.
					if (coupon != null) coupon.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
