package com.dorrevia.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the about screen, in the regular weight of the platform font.
 */
public class TextViewRegular extends TextView {

	public TextViewRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
