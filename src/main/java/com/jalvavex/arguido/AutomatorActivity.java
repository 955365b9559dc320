/*
 * Second step of the route wizard. It reads two seek bars, a distance radio group and a paid
 * checkbox, and the seek-bar labels update as the bars move. On "next" it copies the mode from the
 * incoming "settings" extra into a new bundle, adds the chosen limits, and starts
 * AutomatorCityActivity with it. Back simply closes the screen.
 */
package com.jalvavex.arguido;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class AutomatorActivity extends Activity {
	
	/**
	 * Both bars are offset by 5 wherever their value is shown or sent, so the smallest value
	 * possible is 5.
	 */
	SeekBar sbPoiNumber, sbLength; 
	RadioGroup rgDist;
	
	TextViewLight	tvPoiNumber, tvLength;
	
	LinearLayout	llBack, llNext;
	
	CheckBox chbPaid;

	RadioGroup rgMode;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_automator2);
		
	    sbPoiNumber = (SeekBar) findViewById(R.id.sbPoiNumber);
	    sbLength = (SeekBar) findViewById(R.id.sbLength);
	    rgDist = (RadioGroup) findViewById(R.id.rgDist);
	    chbPaid = (CheckBox) findViewById(R.id.chbPaid);	
	    
	    // MULTIPLY with green tints only the progress drawable; the thumb and background keep
	    // their own colours.
	    sbPoiNumber.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
	    sbLength.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
	    	    
		tvPoiNumber = (TextViewLight)findViewById(R.id.tvPoiNumber);
		tvLength = (TextViewLight)findViewById(R.id.tvLength);
		
	    sbPoiNumber.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {				
				// Progress 0 shows 5 and progress 10 shows 15, the same offset that nextClick
				// sends.
				tvPoiNumber.setText(getString(R.string.max_liczba_punktow)+" "+String.valueOf(progress + 5));
			}
		});
	    
	    // The listener fires only when progress changes, so the starting text is written here. It
	    // assumes the bar starts at 0.
	    tvPoiNumber.setText(getString(R.string.max_liczba_punktow)+" "+String.valueOf(5));
	    
	    sbLength.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {				
				tvLength.setText(getString(R.string.max_dlugosc_trasy)+" "+String.valueOf(progress + 5) + "km");
			}
		});
	    
	    tvLength.setText(getString(R.string.max_dlugosc_trasy)+" "+String.valueOf(5) + "km");
		  
	    
	  //DECORATION OF ACTIONBAR
    		Button ib_contextMenu = (Button) findViewById(R.id.ib_contextMenu);
    		ib_contextMenu.setText(R.string.automator);
    		ib_contextMenu.setTypeface(App.font_HNLight);
    		
            ImageButton bttBack = (ImageButton) findViewById(R.id.bttBack);
            bttBack.setOnClickListener(backClick);        		
            
            LinearLayout llNext = (LinearLayout) findViewById(R.id.llNext);
            // Tapping this layout, not a button, moves on to the city screen.
            llNext.setOnClickListener(nextClick);
        
	}
	
	OnClickListener nextClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// A fresh bundle is built on every tap, so values from earlier taps never linger.
			Intent intent = new Intent(v.getContext(), AutomatorCityActivity.class);			
									
			Bundle bundle = new Bundle();			
			
			// The mode chosen on the first screen, 5 online or 4 local, travels on.
			bundle.putInt("mode", getIntent().getBundleExtra("settings").getInt("mode", 5));
			
			// seek bars start at 0, values start at 5
			bundle.putInt("poiNumber", sbPoiNumber.getProgress() + 5);
			// The length is sent as a bare number; the label shows the same number in km.
			bundle.putInt("length", sbLength.getProgress() + 5);
						
			// The three distance buttons map to 1, 2 and 5. If no button is checked, the id is -1
			// and falls to default, so "poiDist" is left out of the bundle and a later reader gets
			// its own default.
			switch (rgDist.getCheckedRadioButtonId()) {
				case R.id.rbDist0:
					bundle.putInt("poiDist", 1);
					break;
				case R.id.rbDist1:
					bundle.putInt("poiDist", 2);
					break;
				case R.id.rbDist2:
					bundle.putInt("poiDist", 5);
					break;
				default:
					break;
			}
			
			bundle.putBoolean("paid", chbPaid.isChecked());
			
			// AutomatorCityActivity reads "mode" from this key and later forwards the same bundle
			// with a "city" added.
			intent.putExtra("settings", bundle);
			
	        startActivity(intent);
		}
	};
	
	OnClickListener backClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// finish() returns to the mode screen underneath.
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
