package com.jalvavex.arguido;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's light font.
 */
public class TextViewLight extends TextView {

	public TextViewLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(App.font_HNLight);
	}
}
