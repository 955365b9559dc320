/*
 * Shows who is logged in and offers logging out. fillData chooses the label text and the logout
 * button's visibility from App.Login. It runs once in onCreate and again after logout, so the
 * screen shows the cleared state without being reopened.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the logged-in user and logs out: clears App.Login and the "login" preference that
 * TracksListActivity's LoginTask writes.
 */
public class SettingsActivity extends Activity {
	
	TextView tvLogin;
	Button bttLogout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_settings);
		
		Button ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setText(R.string.ustawienia);
		ib_contextMenu.setTypeface(App.font_HNLight);
		
		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tvLogin = (TextView) findViewById(R.id.tvLogin);
		bttLogout = (Button) findViewById(R.id.bttLogout);
		bttLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// App.Login is cleared before fillData runs, so fillData sees the empty value and
				// hides the button.
				App.Login = "";
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.context);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.remove("login");
				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so contains("login") is already false when it returns.
				editor.apply();
				Toast.makeText(getBaseContext(), R.string.wylogowano, Toast.LENGTH_LONG).show();
				fillData();
			}
		});
		
		fillData();
	}
	
	/**
	 * App.Login must not be null, because equals is called on it directly.
	 */
	private void fillData() {
		// Both an empty login and the literal "undefined" count as not logged in, as in
		// TracksListActivity.
		if (App.Login.equals("") || App.Login.equals("undefined")){
			tvLogin.setText(R.string.nikt_nie_zalogowany);
			bttLogout.setVisibility(View.GONE);
		}
		else{
			// The zalogowany_jako format string gets the login as its argument.
			tvLogin.setText(getString(R.string.zalogowany_jako, App.Login));
			bttLogout.setVisibility(View.VISIBLE);
		}
	}
}
