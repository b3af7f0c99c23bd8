/*
 * Shows one waterfall card and loads its picture off the UI thread, reporting back through the
 * shared viewHandler. LoadImage records the item and runs load(true): a worker thread picks a
 * picture, then the handler's thread shows it and posts the placement message. recycle drops the
 * picture, and Reload fetches it again without placing the card again. The handler must be set
 * before LoadImage or a tap, since both post to it. itemWidth must be set before the picture
 * lands, because it scales the reported height.
 */
package com.quaberio.pubu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaberio.alarm.AsynImageLoader;
import com.quaberio.alarm.TimeData;
import com.quaberio.model.ReMenWangYou;

/**
 * One card of the waterfall: a hot item's picture over its title. LoadImage gets the picture
 * (the item's own, the cached or fetched one, else a default picture) on a worker thread, then
 * posts message 1 (obj this, arg2 picture height at the card's width) so the screen places it.
 * A tap posts message 5 with "id" = the item's index in TimeData.remens.
 */
public class FlowView extends LinearLayout implements View.OnClickListener {
	private ImageView imageView;
	private TextView titleView;
	private Handler viewHandler;
	private ReMenWangYou remen;
	private String fileName;
	private Bitmap bitmap;
	private int rowIndex;
	private int columnIndex;
	private int itemWidth;

	public FlowView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(0, 4, 0, 4);
		imageView = new ImageView(context);
		imageView.setAdjustViewBounds(true);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		titleView = new TextView(context);
		addView(titleView);
		setOnClickListener(this);
	}

	public void LoadImage(ReMenWangYou remen) {
		this.remen = remen;
		load(true);
	}

	/** Shows the picture again after recycle(). */
	public void Reload() {
		if (bitmap == null) {
			load(false);
		}
	}

	/** Lets go of the picture while the card is far off screen. */
	public void recycle() {
		imageView.setImageBitmap(null);
		bitmap = null;
	}

	/**
	 * place is true only from LoadImage, so a Reload after recycle shows the picture in the spot
	 * the card already has.
	 */
	private void load(final boolean place) {
		new Thread() {
			@Override
			public void run() {
				Bitmap b = bitmap;
				// A bitmap given by setBitmap is used as is. Otherwise a fileName starting with
				// "http" is fetched directly, and any other name is appended to TimeData.server.
				if (b == null && fileName != null && fileName.length() > 0) {
					String url = fileName.startsWith("http") ? fileName : TimeData.getInstance().server + fileName;
					b = AsynImageLoader.getBitmap(url);
				}
				if (b == null) {
					// The fallback picture is chosen by the view id so that cards differ: id 7 and
					// id -7 both pick defuleimgs[2].
					b = TimeData.getInstance().defuleimgs[Math.abs(FlowView.this.getId()) % 5];
				}
				final Bitmap shown = b;
				viewHandler.post(new Runnable() {
					@Override
					public void run() {
						bitmap = shown;
						imageView.setImageBitmap(shown);
						if (place) {
							// Height at the card's width, keeping the aspect ratio: a 200x300
							// picture at itemWidth 150 gives 300*150/200 = 225.
							int height = shown.getHeight() * itemWidth / shown.getWidth();
							Message.obtain(viewHandler, 1, FlowView.this.getId(), height, FlowView.this).sendToTarget();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		Message msg = viewHandler.obtainMessage(5);
		// indexOf gives -1 when this item is no longer in remens.
		msg.getData().putInt("id", TimeData.getInstance().remens.indexOf(remen));
		msg.sendToTarget();
	}

	public void setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
}
