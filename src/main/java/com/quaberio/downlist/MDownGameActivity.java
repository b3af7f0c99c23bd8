/*
 * Shows a two-page screen: a list of downloads read through a cursor from the shared
 * DownloadManager, and a list of pending updates backed by the shared gmupdatelist. The top radio
 * group and the ViewPager keep each other in step. Checking a button selects a page. Selecting a
 * page checks the matching button and rebinds listView to that page's list and adapter. A thin
 * indicator bar under the tabs slides between tab positions, using widths computed in
 * InitImageView. Update rows post message 0 to the static handler, which downloads the game, drops
 * it from the update list and refreshes both lists and the unread badge.
 */
package com.quaberio.downlist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaberio.alarm.BaseActivity;
import com.quaberio.alarm.R;
import com.quaberio.alarm.TimeData;
import com.quaberio.check.ShowListActivity;
import com.quaberio.model.GameManagement;
import com.quaberio.providers.DownloadManager;
import com.quaberio.util.Tools;
import com.quaberio.view.MyRadioGroup;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MDownGameActivity extends BaseActivity implements
		MyRadioGroup.OnCheckedChangeListener {

	private XListView listView; // 当前页的列表
	/**
	 * Lists only downloads visible in the downloads UI. The activity manages it through
	 * startManagingCursor once the download adapter wraps it.
	 */
	public Cursor mSizeSortedCursor; // 定义游标，用于管理下载的内容

	public static final String SD_DIR = Environment
			.getExternalStorageDirectory() + "/kfdownloadapk/"; // 下载存放的位置
	public DownloadManager mDownloadManager; // 控制下载项
	private DownloadAdapter downloadAdapter; // 定义一个下载项适配器
	private UpDateAdapter updateAdapter; // 定义一个更新项适配器

	/**
	 * Static and shared by every instance; each init decodes it again and replaces it.
	 */
	public static Bitmap defaulIcon;

	private ViewPager viewPager; // viewpager控件
	private List<View> views; // 存放各页的视图
	private View view1, view2, view3; // 下载页和更新页的视图
	private LinearLayout loading;

	private int currIndex = 0; // 当前页卡编号

	/**
	 * Static reference to the newest instance, used as the context for adapters and intents.
	 * onDestroy clears it only if it still points at the instance being destroyed.
	 */
	public static Context con;
	public int viewid = 0; // 当前查看的页，0代表下载页，1代表更新页

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		setContentView(R.layout.downgame);
		// Forces init's switch into the download case, so the first page has its adapter before
		// initViewPager binds it.
		viewid = 0;
		ImageButton return_btn = (ImageButton) findViewById(R.id.kf_return);
		return_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish(); 
			}
		});
		TimeData.getInstance().r = getResources(); 

		// Order matters: init() creates downloadAdapter, which initViewPager() puts on the first
		// list, and InitImageView() sets offset and bmpW, which the page listener reads once when
		// it is built in initViewPager().
		init(); // 初始化
		InitImageView(); // 重新设置動畫效果區域的大小
		initViewPager(); // 初始化下载页和更新页

		System.out.println("init mgame!");
	}

	public void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.qhvpager);  
		views = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		view1 = inflater.inflate(R.layout.mylay1, null);  
		view2 = inflater.inflate(R.layout.mylay2, null);
		views.add(view1);
		views.add(view2);
		MyViewPagerAdapter adapter = new MyViewPagerAdapter(views);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		viewPager.setCurrentItem(0);
		// 给view1中添加各种事件
		listView = (XListView) view1.findViewById(R.id.freeqhlist);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setAdapter(downloadAdapter);
	}



	public void onStart() {
		super.onStart();
	}

	public void onDestroy() {
		super.onDestroy();
		// A newer instance may already have replaced both statics; clearing them unconditionally
		// would cut off that live screen's handler.
		if (con == this) {
			con = null;
			handler = null;
		}
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void init() { 
		// Stored in a static field so adapters can post to this screen; the newest instance
		// replaces it, and it is cleared when that instance is destroyed.
		handler=this.createHandler(); 
		mDownloadManager = TimeData.getInstance().downManager_info.getDownloadManager();

		DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);

		mSizeSortedCursor = mDownloadManager.query(baseQuery);
		MyRadioGroup rg = (MyRadioGroup) this.findViewById(R.id.down_top_radio);
		rg.setOnCheckedChangeListener(this);
		TimeData.getInstance().islogin = true;
		defaulIcon = BitmapFactory.decodeResource(getResources(), R.drawable.auto_serial_image_bg);

		// Called from onCreate, viewid is 0, so only the download adapter is built here; the
		// update adapter is created when page 1 is selected.
		switch (viewid) { 
		case 0:
			// Built once, and only if the query returned a cursor; otherwise downloadAdapter stays
			// null and the first list gets no adapter.
			if (downloadAdapter == null&& mSizeSortedCursor != null) {
				startManagingCursor(mSizeSortedCursor);
				downloadAdapter = new DownloadAdapter(con, mSizeSortedCursor,mDownloadManager);  
			}
			break;
		case 1:
			if (updateAdapter == null) {
				updateAdapter = new UpDateAdapter(con, R.layout.show_updatagame,TimeData.getInstance().gmupdatelist);
			}
			updateAdapter.notifyDataSetChanged();
			break;
		}
		TextView unread_tv =(TextView) this.findViewById(R.id.updata_unread_tv);
		// 点击更新数，显示需要升级的应用
		unread_tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(con, ShowListActivity.class));
			}
		});
		// The badge shows the number of pending updates, e.g. "3" for three entries, and is hidden
		// when the list is empty.
		if(TimeData.getInstance().gmupdatelist.size()>0)
		{   
			unread_tv.setVisibility(View.VISIBLE);
			unread_tv.setText(String.valueOf(TimeData.getInstance().gmupdatelist.size()));
		}
		else
		{
			unread_tv.setVisibility(View.GONE);
		}
	}

	private Handler createHandler() { 
		// Created with no looper argument inside onCreate, so it is bound to the main thread and
		// handleMessage may touch views.
		Handler handler = new Handler() { 
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only code 0 is handled; any other id sent through sendHandlerMessage is ignored.
				switch (msg.what) {  
				case 0:
						GameManagement gm=(GameManagement) msg.obj; 
						gm.setPageindex(3); 
						startDownLoad(gm);  
						// UpDateAdapter keeps this same list object, so removing the game here
						// shortens the update page on the next notify, and the badge recount below
						// sees the new size.
						TimeData.getInstance().gmupdatelist.remove(gm);  
						updateAdapter.notifyDataSetChanged();
						downloadAdapter.notifyDataSetChanged();
						TextView unread_tv =(TextView) findViewById(R.id.updata_unread_tv);
						if(TimeData.getInstance().gmupdatelist.size()>0)
						{     
							unread_tv.setVisibility(View.VISIBLE);
							unread_tv.setText(String.valueOf(TimeData.getInstance().gmupdatelist.size()));
						}
						else
						{
							unread_tv.setVisibility(View.GONE);
						}
					break; 
				}
			}
		};
		return handler;
	}
	public static Handler handler;
	@Override
	public Handler getHandler() { 
		return handler;
	}
	
	/**
	 * When no screen is alive, the message is dropped after a console line.
	 */
	public static void sendHandlerMessage(int id){
		if(handler!=null){
			Message m=new Message();
			m.what=id;
			handler.sendMessage(m);
		}else{
			System.out.println("get mgame false!1111");
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			finish(); 
		}
		// Back is consumed after finish(); every other key goes to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	ImageView imageIndex;
	private int bmpW;// 动画图片宽度
	private int offset = 10;// 动画图片偏移量

	private void InitImageView() {
		imageIndex = (ImageView) findViewById(R.id.top_img_index);
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.qh_jp_0)
				.getWidth()
				+ Tools.getPx(16);// 获取图片宽度

		System.out.println("bmpwW:" + bmpW);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels - Tools.getPx(30);// 获取分辨率宽度
		offset = ((screenW / 2) - bmpW) / 2;// 计算偏移量
		// The bar spans half the usable width less 12 px split over two tabs, e.g. screenW 660
		// gives (660 - 12) / 2 = 324.
		bmpW = (screenW - 12) / 2; // 设置图片大小

		// This value is both the bar's left margin and part of the step the page listener moves
		// by.
		offset = 2;
		System.out.println("offset:" + offset);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bmpW, Tools.getPx(2));
		lp.setMargins(offset, 0, 0, 0);
		imageIndex.setLayoutParams(lp);
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Read once, when the listener is built in initViewPager, so it uses the sizes
		 * InitImageView set. With offset 2 and bmpW 324, one tab step is 2*2 + 324 = 328 px.
		 */
		int one = offset * 2 + bmpW;
		int two = one * 2;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		/**
		 ** arg0 为当前新展示页的索引id
		 **/
		@Override
		public void onPageSelected(int arg0) {
			System.out.println("arg0:" + arg0 + "offset:" + offset);
			
			// Moves from the old tab to the new one, e.g. page 0 to 1 is 0 to 328 px. setFillAfter
			// keeps the bar there, since its layout position never changes.
			Animation animation = new TranslateAnimation(one * currIndex, one* arg0, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			imageIndex.startAnimation(animation);
			// Remembered so the next animation starts where this one ended.
			currIndex = arg0;
			System.out.println("id:" + viewPager.getCurrentItem());
			if (viewPager.getCurrentItem() == 0) {

				// The field is rebound to the visible page's list; onCheckedChanged later sets
				// adapters on whichever list this leaves.
				listView = (XListView) view1.findViewById(R.id.freeqhlist);
				listView.setPullRefreshEnable(false);
				listView.setPullLoadEnable(false);
				listView.setAdapter(downloadAdapter);

				RadioButton btn = (RadioButton) findViewById(R.id.downing);
				btn.setChecked(true);

			} else if (viewPager.getCurrentItem() == 1) {

				listView = (XListView) view2.findViewById(R.id.qhsclist);
				listView.setPullRefreshEnable(false);
				listView.setPullLoadEnable(false);
				// A new adapter is made each time page 1 is shown, so the handler notifies the one
				// currently attached to the update list.
				updateAdapter = new UpDateAdapter(con,R.layout.show_updatagame, TimeData.getInstance().gmupdatelist);
				listView.setAdapter(updateAdapter);
				System.out.println("updata size111:"+TimeData.getInstance().gmupdatelist.size());
				RadioButton btn = (RadioButton) findViewById(R.id.updata);
				btn.setChecked(true);
			}
			TextView unread_tv =(TextView) findViewById(R.id.updata_unread_tv);
			if(TimeData.getInstance().gmupdatelist.size()>0)
			{   
				unread_tv.setVisibility(View.VISIBLE);
				unread_tv.setText(String.valueOf(TimeData.getInstance().gmupdatelist.size()));
			}
			else
			{
				unread_tv.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}

	/**
	 * Serves a fixed list of prebuilt views: instantiateItem adds the view for a position and
	 * destroyItem removes it. The same view objects are reused, so each list keeps its state
	 * across swipes.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object arg2) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			System.out.println("addviewgggg:" + position);
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its view, so matching is identity.
			return arg0 == arg1;
		}
	}

	@Override
	public void onCheckedChanged(MyRadioGroup group, int checkedId) {
		// Ids other than the two tab buttons leave viewid unchanged.
		switch (checkedId) {
		case R.id.downing:
			viewid = 0;
			break;
		case R.id.updata:
			viewid = 1;
			break;
		}
		System.out.println("oncheck!" + viewid);
		switch (viewid) {
		case 0:
			viewPager.setCurrentItem(0);
			break;
		case 1:
			viewPager.setCurrentItem(1);
			break;
		}
		// listView is whichever list was last bound, by initViewPager or the page listener, and
		// gets the adapter matching viewid.
		listView.setPullLoadEnable(false);
		switch (viewid) {
		case 0:
			listView.setAdapter(downloadAdapter);
			break;
		case 1:
			listView.setAdapter(updateAdapter);
			break;
		}
	}
}
