/*
 * Follows the same loading path as AsynImageLoader, but both the default and the fetched picture
 * go through setImageBitmap, so they follow the ImageView's scale type instead of being stretched
 * like a background.
 */
package com.quaberio.alarm;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

/**
 * AsynImageLoader for pictures shown as the ImageView's image (screenshots), not its background.
 */
public class AsynImageLoader2 extends AsynImageLoader {

	public AsynImageLoader2(Handler handler) {
		super(handler);
	}

	@Override
	public void loadBitmap(ImageView imageView, Bitmap defaultBitmap) {
		if (defaultBitmap != null) {
			imageView.setImageBitmap(defaultBitmap);
		}
		load(imageView);
	}

	@Override
	protected void show(View view, Bitmap bitmap) {
		((ImageView) view).setImageBitmap(bitmap);
	}
}
