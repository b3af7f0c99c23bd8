/*
 * Adds a horizontal ProgressBar as a child of the WebView and installs a TestWebChromeClient built
 * around a plain WebChromeClient. The bar is public, so other code can set its progress.
 */
package com.quaberio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.quaberio.alarm.TestWebChromeClient;

/**
 * WebView with a thin progress bar along its top that follows the page load.
 */
public class ProgressWebView extends WebView {
	public ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// 3 dp in pixels, truncated.
		int height = (int) (3 * context.getResources().getDisplayMetrics().density);
		// WebView lays out children as an AbsoluteLayout; position 0,0 pins the bar to the top
		// edge at full width.
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, height, 0, 0));
		addView(progressbar);
		setWebChromeClient(new TestWebChromeClient(new WebChromeClient()));
	}
}
