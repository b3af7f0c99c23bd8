/*
 * Keeps one process-wide set of WebSettings and pushes the same fixed options onto each of them
 * when update is called. Nothing is applied by addObserver, so callers add their settings and then
 * call update.
 */
package com.quaberio.alarm;

import android.webkit.WebSettings;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's one set of web view settings: update() applies them to every WebSettings added.
 */
public class BrowserSettings {
	private static BrowserSettings instance;
	/**
	 * Weak keys let a WebSettings drop out of the set once nothing else holds it, with no remove
	 * call needed.
	 */
	private Set<WebSettings> observers = Collections.newSetFromMap(new WeakHashMap<WebSettings, Boolean>());

	public static synchronized BrowserSettings getInstance() {
		if (instance == null) {
			instance = new BrowserSettings();
		}
		return instance;
	}

	public void addObserver(WebSettings settings) {
		observers.add(settings);
	}

	public void update() {
		for (WebSettings settings : observers) {
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setLoadWithOverviewMode(true);
			settings.setDefaultTextEncodingName("utf-8");
		}
	}
}
