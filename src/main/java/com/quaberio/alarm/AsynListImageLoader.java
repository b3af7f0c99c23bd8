/*
 * Keeps the caller's view and bitmap lists index-aligned, because each show appends one entry to
 * both, e.g. the third picture shown sits at index 2 in each list. An OutOfMemoryError on a worker
 * reaches the screen as a handler message instead of a printed line.
 */
package com.quaberio.alarm;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * AsynImageLoader for list rows whose views and bitmaps the screen keeps (to recycle the oldest):
 * each loaded picture is added to the given lists, and an OutOfMemoryError posts message 7 so the
 * screen frees memory and loads again.
 */
public class AsynListImageLoader extends AsynImageLoader {
	private ArrayList<ImageView> viewList;
	private ArrayList<Bitmap> bitmapList;

	public AsynListImageLoader(Handler handler, ArrayList<ImageView> viewList, ArrayList<Bitmap> bitmapList) {
		super(handler);
		this.viewList = viewList;
		this.bitmapList = bitmapList;
	}

	public void loadBitmap(ImageView imageView, int defaultRes) {
		imageView.setBackgroundResource(defaultRes);
		load(imageView);
	}

	@Override
	protected void show(View view, Bitmap bitmap) {
		super.show(view, bitmap);
		// show is posted through the handler, so both lists are only appended to on the handler's
		// thread.
		viewList.add((ImageView) view);
		bitmapList.add(bitmap);
	}

	@Override
	protected void outOfMemory() {
		// Runs on a pool thread; sendEmptyMessage passes the event to the handler's thread.
		handler.sendEmptyMessage(7);
	}
}
