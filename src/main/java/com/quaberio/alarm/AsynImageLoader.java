/*
 * Fetches pictures off the UI thread and hands them back to it. load reads the URL from the view's
 * tag, a shared pool runs getBitmap (disk cache first, then HTTP), and the result is posted
 * through the constructor's handler. Subclasses change only where the default goes, how a picture
 * is shown (show) and what an OutOfMemoryError does (outOfMemory).
 */
package com.quaberio.alarm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.quaberio.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the picture whose URL is the view's tag: the default is shown at once; the picture is read
 * from the image cache or fetched over HTTP (and saved in the cache) on a worker thread, then set
 * as the view's background through the handler, if the view still shows that URL.
 */
public class AsynImageLoader {
	/**
	 * Static, so every loader shares these three workers and at most three fetches run at once.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	protected Handler handler;

	public AsynImageLoader(Handler handler) {
		this.handler = handler;
	}

	public void loadBitmap(ImageView imageView, Bitmap defaultBitmap) {
		if (defaultBitmap != null) {
			imageView.setBackgroundDrawable(new BitmapDrawable(defaultBitmap));
		}
		load(imageView);
	}

	protected void load(final View view) {
		// The tag must already hold the URL; it is read here, on the calling thread, before the
		// task is queued.
		final String url = (String) view.getTag();
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					bitmap = getBitmap(url);
				} catch (OutOfMemoryError e) {
					outOfMemory();
					return;
				}
				// A failed fetch leaves the default picture in place.
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the handler's thread: if a reused list row was re-tagged with
						// another URL while the fetch ran, the stale picture is dropped.
						if (url.equals(view.getTag())) {
							show(view, bitmap);
						}
					}
				});
			}
		});
	}

	protected void show(View view, Bitmap bitmap) {
		view.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}

	protected void outOfMemory() {
		System.out.println("image memory out!");
	}

	/** The cached picture of url, or else the one fetched from url (then cached); null on failure. */
	public static Bitmap getBitmap(String url) {
		String name = Tools.getImageName(url);
		Bitmap bitmap = Tools.ReadBitmap(name);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
		} catch (IOException e) {
			System.out.println("image load failed: " + url);
			return null;
		}
		if (bitmap != null) {
			Tools.SaveBitmap(name, bitmap);
		}
		return bitmap;
	}
}
