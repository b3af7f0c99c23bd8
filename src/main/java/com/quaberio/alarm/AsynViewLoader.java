/*
 * Routes both the default and the fetched picture through show, so each gets corners of radius 5
 * from Tools.toRoundCorner and is placed as the button's top compound drawable.
 */
package com.quaberio.alarm;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.quaberio.util.Tools;

/**
 * AsynImageLoader for a Button: the picture, with rounded corners, becomes its top icon.
 */
public class AsynViewLoader extends AsynImageLoader {

	public AsynViewLoader(Handler handler) {
		super(handler);
	}

	public void loadBitmap(Button button, Bitmap defaultBitmap) {
		if (defaultBitmap != null) {
			show(button, defaultBitmap);
		}
		load(button);
	}

	@Override
	protected void show(View view, Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(Tools.toRoundCorner(bitmap, 5));
		// Compound drawables are drawn only with bounds.
		drawable.setBounds(1, 1, 100, 100);
		((Button) view).setCompoundDrawables(null, drawable, null, null);
	}
}
