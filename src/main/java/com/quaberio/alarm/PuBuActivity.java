/*
 * Shows fetched news items as a two-column waterfall of cards and switches to a detail page for
 * one item. onCreate starts the first fetch through TimeData's client and installs the static
 * handler, which reacts to message codes: 3 builds the columns, 4 adds the next page, 1 places a
 * finished card in the shortest column, 5 opens a detail page and 6 fills its WebView. The column
 * arrays (heights, row marks, top and bottom indexes) are written when cards are placed and read
 * by the scroll listener, which recycles cards far outside the viewport and reloads them as they
 * come back. The isloading flag keeps a second request from starting while one is pending.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.model.ReMenWangYou;
import com.quaberio.pubu.FlowView;
import com.quaberio.pubu.LazyScrollView;
import com.quaberio.util.Tools;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 瀑布流Activity
 **/
public class PuBuActivity extends Activity {
	/**
	 * Replaced on every onCreate, so sendMessage works only after onCreate has run.
	 */
	public static Handler handler;

	private LazyScrollView waterfall_scroll;
	private Context context;
	private AssetManager asset_manager;
	private final String image_path = "images";
	private List<String> image_filenames;
	private LinearLayout loading;
	/**
	 * Tells onKeyDown which layout is showing; it is 0 until gotoXinWenInfo or gotoXinWen sets it.
	 */
	public int viewid = 0;
	/** 图像容器 */
	private ArrayList<LinearLayout> waterfall_items;
	/** 瀑布流的列数 */
	private int column_count = 2;/** 每一页加载的图片数 */
	private int page_count = 10;/** 初始页 */
	private int current_page = 0;/** 瀑布流中各列的高度 */
	/**
	 * Sum of the heights (msg.arg2) of the cards placed in each column; GetMinValue picks the
	 * shortest column from it.
	 */
	private int column_height[];
	private LinearLayout waterfall_container;
	/** 瀑布流中已加载的图片数 */
	private int loaded_count = 0;
	/** 存放图片信息FlowView */
	private HashMap<Integer, FlowView> iviews;
	/** 存放图片信息 */
	private HashMap<Integer, String> pins;

	private Display display;
	private int item_width;

	/**
	 * pin_mark[k] maps a row number in column k to the column's running height after that card,
	 * which is the card's bottom edge.
	 */
	private HashMap<Integer, Integer>[] pin_mark = null;
	/**
	 * Per column, topIndex is the first card still loaded and bottomIndex the last one loaded;
	 * lineIndex is the last row placed, and -1 means the column is empty.
	 */
	private int[] topIndex;
	private int[] bottomIndex;
	private int[] lineIndex;
	private boolean isloading = false;
	public boolean isexit=false;
	int scroll_height;
	Timer tExit;
	TimerTask task;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pubuview);
		display = getWindowManager().getDefaultDisplay();
		// With a 720 px wide display this gives 720 / 2 - 20 = 340 px per column.
		item_width = (display.getWidth() / column_count) - 20;
		asset_manager = this.getAssets();
		column_height = new int[column_count];
		context = this;
		iviews = new HashMap<Integer, FlowView>();
		pins = new HashMap<Integer, String>();
		pin_mark = new HashMap[column_count];
		lineIndex = new int[column_count];
		bottomIndex = new int[column_count];
		topIndex = new int[column_count];
		for (int i = 0; i < column_count; i++) {
			lineIndex[i] = -1;
			bottomIndex[i] = -1;
			pin_mark[i] = new HashMap<Integer, Integer>();
		}
		loading = (LinearLayout) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
    	// Loads assets img_0.jpg to img_4.jpg into TimeData's five default image slots.
    	for(int i=0;i<5;i++){
    		TimeData.getInstance().defuleimgs[i] = Tools.getImageFromAssets(context, image_path + "/img_"+ i +".jpg");
    	}
		if (!isloading) {
			if (Tools.isNetWork(this)) {
				TimeData.getInstance().androidclient.getReMenWangYou();
				isloading = true;
			} else {
				Toast toast = Toast.makeText(context, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
				loading.setVisibility(View.GONE);
				
			}
		}
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
			}

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return super.sendMessageAtTime(msg, uptimeMillis);
			}

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					FlowView v = (FlowView) msg.obj;
					// Each card carries the waterfall_items list that existed when it was created,
					// and InitLayout builds a new list, so a card from an earlier layout is
					// dropped instead of going into a column that is no longer shown.
					if (v.getTag() != waterfall_items) break;// a card of an earlier layout
					int h = msg.arg2;
					String f = v.getFileName();

					// Example: with heights {300, 250} and h = 120, column 1 is chosen and becomes
					// 370; lineIndex[1] goes from 0 to 1, pin_mark[1] gets 1 → 370, and
					// bottomIndex[1] becomes 1.
					int index = GetMinValue(column_height);// 获取高度最小的列

					v.setColumnIndex(index);
					column_height[index] += h;// 相应列的高度增加
					pins.put(v.getId(), f);
					iviews.put(v.getId(), v);

					waterfall_items.get(index).addView(v);

					lineIndex[index] = lineIndex[index] + 1;
					pin_mark[index].put(lineIndex[index], column_height[index]);
					bottomIndex[index] = lineIndex[index];
					break;
				case 3:
					loading.setVisibility(View.GONE);
					isloading = false;
					InitLayout();
					break;
				case 4:
					loading.setVisibility(View.GONE);
					isloading = false;
					// current_page is incremented before use, so the page after the last one shown
					// is added.
					AddItemToContainer(++current_page, page_count);
					break;
				case 5:
					loading.setVisibility(View.GONE);
					isloading = false;
					// The id is an index into TimeData's remens list.
					int id = msg.getData().getInt("id");
					if (Tools.isNetWork(context)) {
						TimeData.getInstance().ispubuxinwen = true;
						gotoXinWenInfo(TimeData.getInstance().remens.get(id));
						isloading = true;
					} else {
						Toast toast = Toast.makeText(context, "请连接网络!", Toast.LENGTH_SHORT);
						toast.show();
						loading.setVisibility(View.GONE);
					}
					break;
				case 6:
					// Found again because gotoXinWenInfo replaced the content view.
					loading = (LinearLayout) findViewById(R.id.loading);
					loading.setVisibility(View.GONE);
					TimeData.getInstance().islogin = false;
			        WebView wv2 = (WebView)findViewById(R.id.webview);
			        if (null != wv2) {
			            wv2.setBackgroundColor(Color.TRANSPARENT); 
			            wv2.getSettings().setJavaScriptEnabled(true);
			            wv2.getSettings().setSupportZoom(true); 
			            wv2.getSettings().setTextSize(WebSettings.TextSize.NORMAL); 
			            wv2.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			            BrowserSettings.getInstance().addObserver(wv2.getSettings());
			            BrowserSettings.getInstance().update();
			            // Loads ReMenContent as HTML after Tools.changeImageSrc rewrites its image
			            // sources.
			            wv2.loadDataWithBaseURL(null, Tools.changeImageSrc(TimeData.getInstance().ReMenContent), "text/html", "utf-8", null);
			            wv2.invalidate();
			        }
					break;

				}
			}
		};

	}

	/** 瀑布流初始化 */
	private void InitLayout() {
		// Views are looked up again because gotoXinWen may have set the content view anew.
		waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);
		waterfall_scroll.getView();

		waterfall_scroll.setOnScrollListener(new LazyScrollView.OnScrollListener() {

			@Override
			public void onTop() {
				Log.d("LazyScroll", "Scroll to top");

			}

			@Override
			public void onScroll() {
			}

			@Override
			public void onBottom() {
				loading.setVisibility(View.VISIBLE);
				if (!isloading) {
					if (Tools.isNetWork(context)) {
						// Asks for more items, passing the number already fetched.
						TimeData.getInstance().androidclient.updataReMenWangYou(TimeData.getInstance().remens.size());
						isloading = true;
					} else {
						Toast toast = Toast.makeText(context, "请连接网络!", Toast.LENGTH_SHORT);
						toast.show();
						loading.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
				// Keeps cards loaded from two viewport heights above the top to three below it.
				scroll_height = waterfall_scroll.getMeasuredHeight();
				Log.d("MainActivity", "scroll_height:" + scroll_height);
				// Example: with scroll_height 800 and t = 2000, work starts since t > 1600; the
				// next card below reloads once its bottom is ≤ 4400, and the top card is recycled
				// once its bottom is < 400.
				if (t > oldt) {// 下滚
					if (t > scroll_height * 2) {
						for (int k = 0; k < column_count; k++) {
							LinearLayout ll = waterfall_items.get(k);
							// Math.min stops bottomIndex at the last placed row; at most one card
							// per column reloads per scroll event.
							if (pin_mark[k].get(Math.min(bottomIndex[k] + 1,
									lineIndex[k])) <= (scroll_height * 3 + t)) {
								((FlowView) waterfall_items.get(k)
										.getChildAt(Math.min(bottomIndex[k] + 1,
												lineIndex[k]))).Reload();
								bottomIndex[k] = Math.min(bottomIndex[k] + 1,
										lineIndex[k]);
							}
							if (pin_mark[k].get(topIndex[k]) < t
									- scroll_height * 2) {
								int hid = topIndex[k];
								topIndex[k] = topIndex[k] + 1;
								((FlowView) ll.getChildAt(hid)).recycle();
								Log.d("MainActivity", "recycle,k:" + k+ " headindex:" + topIndex[k]);
							}
						}
					}
				} else {
					if (t > scroll_height * 2) {// 上翻
						for (int k = 0; k < column_count; k++) {
							LinearLayout ll = waterfall_items.get(k);

							// Scrolling up, the bottom card is recycled once it lies more than
							// three heights below the top of the view.
							if (pin_mark[k].get(bottomIndex[k]) > (scroll_height * 3 + t)) {
								if (ll != null) {
									if (bottomIndex != null) {
										if (ll.getChildAt(bottomIndex[k]) != null) {
												((FlowView) ll.getChildAt(bottomIndex[k])).recycle();
												bottomIndex[k] = bottomIndex[k] - 1;
										}
									}
								}
							}
							// Math.max keeps topIndex at 0 or above while cards above are
							// reloaded.
							if (pin_mark[k].get(Math.max(topIndex[k] - 1, 0)) >= t- scroll_height * 2) {
								((FlowView) ll.getChildAt(Math.max(
										topIndex[k] - 1, 0))).Reload();
								topIndex[k] = Math.max(topIndex[k] - 1, 0);
							}
						}
					}
				}
			}
		});
		waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
		// InitLayout runs again from gotoXinWen, so the old columns are discarded first.
		waterfall_container.removeAllViews();
		waterfall_items = new ArrayList<LinearLayout>();
		for (int i = 0; i < column_count; i++) {
			LinearLayout itemLayout = new LinearLayout(PuBuActivity.this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					item_width, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemLayout.setPadding(30, 4, 14, 14);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout);
		}
			try {
				image_filenames = Arrays.asList(asset_manager.list(image_path));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Resetting the count makes ids and row numbers start at 1 again.
			loaded_count = 0;
			// the new columns start empty, so their heights, row indexes and row marks start again
			column_height = new int[column_count];
			Arrays.fill(lineIndex, -1);
			Arrays.fill(bottomIndex, -1);
			Arrays.fill(topIndex, 0);
			for (int i = 0; i < column_count; i++) pin_mark[i].clear();
			// Rebuilds every page loaded so far as one block: with current_page 2 and page_count
			// 10, items 0 to 29 are added.
			AddItemToContainer(0, (current_page + 1) * page_count);
	}

	/**
	 * 添加图片显示
	 * 
	 * @param page
	 *            页数 当前第几页
	 * @param pagecount
	 *            每页图片数
	 * */
	private void AddItemToContainer(int page, int pagecount) {
		// Example: page 1 with pagecount 10 covers items 10 to 19; if remens holds only 15, the
		// loop stops after item 14.
		int j = page * pagecount;
		int pageend = (page + 1) * pagecount;
		int imagecount=TimeData.getInstance().remens.size();
		while (j < pageend && j < imagecount) {
			loaded_count++;
			System.out.println("size22:"+TimeData.getInstance().remens.size()+"i:"+j);
				// Row index is ceil(loaded_count / 2), so the 5th card gets row 3; the id is
				// loaded_count itself.
				AddHttpImage(TimeData.getInstance().remens.get(j),
						(int) Math.ceil((double) loaded_count / column_count),
						loaded_count);
			j++;
		}

	}

	/**
	 * 根据热门信息加载图片
	 * 
	 * @param remen
	 *            热门信息
	 * @param rowIndex
	 *            当前行位置
	 * @param id
	 *            图片ID
	 * */
	private void AddHttpImage(ReMenWangYou remen, int rowIndex, final int id) {
		// The card is placed in a column only when message 1 carrying it reaches the handler.
		FlowView item = new FlowView(context);
		item.setRowIndex(rowIndex);
		item.setId(id);
		item.setViewHandler(handler);
		item.setTag(waterfall_items);
		item.setFileName(remen.getLitpic());
		item.setTitle(remen.getTitle());
		item.setBitmap(remen.getGameimg());
		item.setItemWidth(item_width);
		item.LoadImage(remen);
	}

	/**显示信息详细内容*/
	public void gotoXinWenInfo(ReMenWangYou gamenews) {
		// Replaces the waterfall with the detail layout; viewid lets Back return to the list.
		setContentView(R.layout.xinweninfo);
		viewid = R.layout.xinweninfo;
		loading.setVisibility(View.VISIBLE);
        TextView title = (TextView) this.findViewById(R.id.xinwen_title);
        title.setText(gamenews.getTitle());

        TextView time = (TextView) this.findViewById(R.id.xinwen_time);
        // senddate is in seconds; multiplying by 1000L does the arithmetic in long so large values
        // do not overflow int.
        Date date = new Date(gamenews.getSenddate() * 1000L);
        StringBuffer stringBuilder = new StringBuffer();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The time is shown in GMT+8 as yyyy-MM-dd HH:mm.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        stringBuilder.append(format.format(date));
        time.setText(stringBuilder.toString());
		if (!isloading) {
			if (Tools.isNetWork(context)) {
				TimeData.getInstance().androidclient.getXinWenInfo(gamenews.getId());
				isloading = true;
			} else {
				Toast toast = Toast.makeText(context, "请连接网络!",Toast.LENGTH_SHORT);
				toast.show();
				loading.setVisibility(View.GONE);
			}
		}
		ImageButton kf_return = (ImageButton) findViewById(R.id.kf_return);
		kf_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoXinWen(false);
			}
		});
	}
	
    
    /**
     * Posts a message carrying only the code, for the cases that read nothing else.
     */
    public static void sendMessage(int what_id){
    	Message m = new Message();
    	m.what = what_id;
    	handler.sendMessage(m);
    }

	/**
	 * Restores the waterfall from the items already fetched, without a new request.
	 */
	public void gotoXinWen(boolean isupdata) {
		setContentView(R.layout.pubuview);
		viewid = R.layout.pubuview;
		loading = (LinearLayout) findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		isloading = false;
		TimeData.getInstance().ispubuxinwen=false;
		InitLayout();
	}

	/**
	 * Returns the lowest index among equal heights, so {200, 200} gives column 0.
	 */
	private int GetMinValue(int[] array) {
		int m = 0;
		int length = array.length;
		for (int i = 0; i < length; ++i)
			if (array[i] < array[m])
				m = i;
		return m;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the detail page Back returns to the list instead of starting the exit sequence.
			if (viewid == R.layout.xinweninfo) {
				gotoXinWen(false);
			} else {
				// A second Back within 1500 ms exits the process. The timer clears isexit after
				// that time (and ends its thread), so a later press only shows the toast again.
				if(!isexit)
				{
					isexit=true;
					Toast toast = Toast.makeText(this, "再按一次退出!", Toast.LENGTH_SHORT);   
					toast.show();
					tExit=null;
					tExit=new Timer();
					task=null;
					task = new TimerTask(){
						@Override
						public void run() {
							tExit.cancel();
							isexit = false;
						}
						
					};
					tExit.schedule(task, 1500);
				}else{
					isexit=false;
					System.exit(0);
				}
			}

		}
		// Back never reaches the default Activity handling; other keys (volume and the rest) do.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

	}
}
