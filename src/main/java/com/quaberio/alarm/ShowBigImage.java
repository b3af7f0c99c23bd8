/*
 * Shows a horizontal Gallery of full-size images whose paths arrive as the "imglist" string-list
 * extra. onCreate fills the static placeholder bitmap and handler, then binds ImageShowAdapter to
 * the Gallery. For each position, getView first shows the placeholder resource. It then replaces
 * it with a bitmap that Tools reads from local storage, turning landscape bitmaps upright, or
 * hands the view to getBitmap2 for an asynchronous load when nothing is stored. getBitmap2 is
 * static and reads the static fields, so it depends on onCreate having run.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.quaberio.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class ShowBigImage extends Activity {

	private ImageSwitcher mImageSwitcher;
	private Gallery mGallery;
	private ImageShowAdapter mSimpleAdapter;
	private List<String> imglist = new ArrayList<String>();

	/**
	 * Static so the static getBitmap2 can reach it; each onCreate overwrites it, so the latest
	 * instance's bitmap is the one the loader receives.
	 */
	public static Bitmap defaulIcon;
	public static Handler handler;
	public Context con;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.showbigimg);
		handler = createHandler();
		mGallery = (Gallery) findViewById(R.id.gallery);
		// getStringArrayListExtra returns null when the extra is absent, and getCount reads this
		// list's size, so callers must send "imglist".
		imglist =getIntent().getStringArrayListExtra("imglist");
		defaulIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.auto_serial_image_bg);
		mSimpleAdapter = new ImageShowAdapter(this, R.layout.big_gallery_item, imglist);
		mGallery.setAdapter(mSimpleAdapter);
	}

	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				}
			}
		};
		return handler;
	}

	public class ImageShowAdapter extends ArrayAdapter<String> {
		private List<String> items;
		private final Context context;

		public ImageShowAdapter(Context context, int textViewResourceId, List<String> items) {
			super(context, textViewResourceId, items);
			// getCount and getItem read this field rather than the list held by ArrayAdapter, so
			// setItems changes what they return.
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<String> getItems() {
			return items;
		}

		public void setItems(List<String> items) {
			this.items = items;
		}

		@Override
		public String getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;

			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				itemView = inflater.inflate(R.layout.big_gallery_item, null);
			}
			ImageView img = (ImageView) itemView.findViewById(R.id.image);

			String imgurl = items.get(position);

			img.setImageResource(R.drawable.auto_serial_image_bg);
			String imagename = Tools.getImageName(imgurl);
			Bitmap tembitmap = Tools.ReadBitmap(imagename);
			if (tembitmap !=null) {
				// 横图旋转为竖图显示
				if(tembitmap.getWidth()>tembitmap.getHeight()){
					// Example: an 800x600 bitmap has width greater than height, so it is rotated
					// 90 degrees about its centre (400, 300), and createBitmap with this matrix
					// returns a 600x800 bitmap.
					Matrix matrix = new Matrix(); 
					matrix.postScale(1F, 1F); //保持原图比例 
					//旋转90度 
					matrix.postRotate(90f,tembitmap.getWidth()>>1,tembitmap.getHeight()>>1); 
					Bitmap resizedBitmap = Bitmap.createBitmap( 
							tembitmap,0,0, tembitmap.getWidth(), tembitmap.getHeight(), 
					matrix, true); 
					
					BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
					img.setImageDrawable(bmd);
				}else{
					img.setImageBitmap(tembitmap);
				}
			} else {
				getBitmap2(imgurl, img);
			}
			return itemView;
		}

	}

	/**
	 * 单利图片加载器
	 * 
	 * @param picurl
	 * @param img
	 */
	public static void getBitmap2(String picurl, ImageView img) {
		// A path not starting with "http" gets TimeData's server string prefixed, so "/a.jpg"
		// becomes server + "/a.jpg"; "https" URLs also pass unchanged. The loader receives only
		// the view and the placeholder, so the full URL reaches it through the view's tag set
		// below.
		if (!picurl.startsWith("http")) {
			StringBuffer stringb = new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl = stringb.toString();
		}
		img.setTag(picurl);
		AsynImageLoader2 mImageAsynLoader = new AsynImageLoader2(handler);
		mImageAsynLoader.loadBitmap(img, defaulIcon);
	}

}
