/*
 * Shows one news item passed as JSON in the "json" extra. onCreate parses it, finds the views and
 * calls fillData, which writes the name, content, description and date into text views and starts
 * LoadImageTask to decode the item's Base64 "icon" into the photo view. onResume calls fillData as
 * well, so on first launch the fields are bound twice and two decode tasks start.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailsActivity extends Activity {
	
	JSONObject news;
	LinearLayout llBackground;
	TextView tvTitle, tvShort, tvContent, tvDate;
	ImageView ivPhoto;int poiId;
	Button ib_contextMenu;
	

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_newsdetails);
		
		try {
			// If the extra is not valid JSON, news stays null; fillData then fails inside its own
			// try and the layout keeps its default content.
			news = new JSONObject(getIntent().getStringExtra("json"));
		} catch (JSONException e) {

			e.printStackTrace();
		}

		ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setText(R.string.aktualnosci);
		ib_contextMenu.setTypeface(App.font_HNLight);
		
		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		
		tvContent = (TextView) findViewById(R.id.tvContent);
		tvShort = (TextView) findViewById(R.id.tvShort);
		tvDate = (TextView) findViewById(R.id.tvDate);
		
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);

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

			// getString throws on the first missing key, so the fields after it, the photo
			// included, keep their earlier content.
			tvTitle.setText(news.getString("name"));
			tvContent.setText(news.getString("content"));
			tvShort.setText(news.getString("desc"));
			tvDate.setText(news.getString("date"));
			

			String icon = news.getString("icon");
			
			// The default photo stays in place if decoding yields nothing.
			ivPhoto.setImageResource(R.drawable.default_photo);
			LoadImageTask it = new LoadImageTask();
			it.execute(icon, ivPhoto);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Decodes the same way as the list screens but with no cache and no tag check, since this
	 * screen has a single photo view.
	 */
	private class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {

		String id, icon;
		View target;
		Bitmap decoded;

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bitmap = null;

			target = (View) params[1];
			icon = (String) params[0];

			try {

				if (!icon.equals("")) {

					try {

						byte[] decodedString = Base64.decode(icon, Base64.DEFAULT);
						decoded = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
						bitmap = decoded;

					} catch (Exception ex) {

					}

				}

			} catch (Exception ex) {

			}

			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// decoded is written on the background thread and read here; AsyncTask makes those
			// writes visible on the UI thread. Null means the string was empty, not Base64, or not
			// an image.
			if (decoded != null) {
				((ImageView) target).setImageBitmap(decoded);
			} else {
				((ImageView) target).setImageResource(R.drawable.default_photo);
			}

		}
	};

}
