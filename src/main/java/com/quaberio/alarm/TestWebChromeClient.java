/*
 * Wraps another WebChromeClient: each progress event updates a ProgressWebView's bar and is then
 * forwarded. Any other WebView type only gets the forwarding. Other callbacks use
 * WebChromeClient's defaults.
 */
package com.quaberio.alarm;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quaberio.view.ProgressWebView;

/**
 * WebChromeClient that passes the load progress on to the client it wraps and shows it on a
 * ProgressWebView's bar (hidden once the page is loaded).
 */
public class TestWebChromeClient extends WebChromeClient {
	private WebChromeClient mWrapped;

	public TestWebChromeClient(WebChromeClient wrapped) {
		mWrapped = wrapped;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (view instanceof ProgressWebView) {
			ProgressWebView web = (ProgressWebView) view;
			// The bar hides at 100, and any lower value, e.g. 40 on the next load, shows it again.
			web.progressbar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			web.progressbar.setProgress(newProgress);
		}
		mWrapped.onProgressChanged(view, newProgress);
	}
}
