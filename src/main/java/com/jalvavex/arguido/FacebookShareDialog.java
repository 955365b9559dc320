package com.jalvavex.arguido;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog-styled screen that shares a track: its name and server id, by which a friend imports it
 * in the friends' tracks list. Started with the "trackId" extra as a String (the track's sourceId).
 */
public class FacebookShareDialog extends Activity {
	
	String trackId;
	String message;
	TextView tvMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_share);
		
		// Put with putString by ViewTrackActivity, so it is read as a String.
		trackId = getIntent().getStringExtra("trackId");
		
		String name = "";
		Cursor track = null;
		try {
			track = App.myDbHelper.getOpenedDb().query("Track", new String[]{"name"}, "sourceId = ?", new String[]{trackId}, null, null, null);
			if (track.moveToNext())
				name = track.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (track != null)
				track.close();
		}
		
		message = getString(R.string.tresc_udostepnienia, name, trackId);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		tvMessage.setText(message);
		
		Button btn_yes = (Button) findViewById(R.id.btn_yes);
		btn_yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				// Prefers the Facebook app. If it is not installed, the same text goes to any app
				// that can send it.
				intent.setPackage("com.facebook.katana");
				try {
					if (intent.resolveActivity(getPackageManager()) != null)
						startActivity(intent);
					else
						shareWithChooser();
				} catch (ActivityNotFoundException ex) {
					shareWithChooser();
				}
				finish();
			}
		});
		
		Button btn_no = (Button) findViewById(R.id.btn_no);
		btn_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void shareWithChooser() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(intent, getString(R.string.udostepnij_przez)));
	}
}
