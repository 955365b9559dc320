package com.jalvavex.arguido;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's thin font.
 */
public class TextViewThin extends TextView {

	public TextViewThin(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(App.font_HNThin);
	}
}
