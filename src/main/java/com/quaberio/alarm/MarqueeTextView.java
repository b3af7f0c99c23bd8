/*
 * Lets several of these views scroll at once, since the marquee runs only while focused and focus
 * normally sits on one view at a time.
 */
package com.quaberio.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always counts as focused, so its marquee keeps running.
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
