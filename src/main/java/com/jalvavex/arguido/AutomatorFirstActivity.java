/*
 * First wizard step: it asks whether to work online or locally. On "next" it sends that choice as
 * an int "mode" inside a new "settings" bundle to AutomatorActivity; back closes the screen. The
 * value picks the city source two screens later.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

public class AutomatorFirstActivity  extends Activity {
		
	RadioGroup rgMode;
		
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_automator1);
		
		// Only the checked id is read, and only when "next" is tapped; changing the selection
		// triggers nothing.
		rgMode = (RadioGroup) findViewById(R.id.rgMode);			
				
		//DECORATION OF ACTIONBAR
		Button ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
		ib_contextMenu.setText(R.string.automator);
		ib_contextMenu.setTypeface(App.font_HNLight);
		
        ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
        bttBack.setOnClickListener(backClick);
        
        LinearLayout llNext = (LinearLayout) findViewById(R.id.llNext);
        llNext.setOnClickListener(nextClick);
	}
	
	OnClickListener nextClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(v.getContext(), AutomatorActivity.class);					
									
			Bundle bundle = new Bundle();			
			
			// 5 = online, 4 = local
			if(rgMode.getCheckedRadioButtonId() == R.id.rbOnline){
				bundle.putInt("mode", 5);
			}else{
				bundle.putInt("mode", 4);
			}
			
			// AutomatorActivity copies "mode" from this key, and AutomatorCityActivity uses it to
			// choose between the database and the network.
			intent.putExtra("settings", bundle);
			
	        startActivity(intent);
		}
	};
	
	OnClickListener backClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
}
