/*
 * Shows a full-screen about screen. The action-bar button is relabelled as the screen title, the
 * back button finishes the activity, and the two text views receive the app name and a version
 * line formatted from the versionName that PackageManager reports for the app's own package.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * About screen: the app's name and the version name that PackageManager reports.
 */
public class AppInfoActivity extends Activity {
	
	TextView tvAppName;
	TextView tvVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_appinfo);
		
		Button ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setText(R.string.o_aplikacji);
		ib_contextMenu.setTypeface(App.font_HNLight);
		
		ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
		bttBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		tvAppName = (TextView) findViewById(R.id.tvAppName);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		
		tvAppName.setText(R.string.app_name);
		// The lookup is for the app's own package name. If it throws NameNotFoundException, the
		// version view keeps whatever text the layout gives it.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			tvVersion.setText(getString(R.string.wersja_aplikacji, pInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
